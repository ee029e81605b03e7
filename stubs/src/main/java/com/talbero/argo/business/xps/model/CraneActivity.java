package com.talbero.argo.business.xps.model;

/** Stand-in for the host platform's CraneActivity: only what this module calls. */
public class CraneActivity extends CraneActivityHbr {
    /** Host operation create; not available outside the host platform. */
    public static com.talbero.argo.business.xps.model.CraneActivity create(final Object inThreadYard, final com.talbero.argo.business.atoms.CaPositioningEnum inPositioningEnum, final com.talbero.argo.business.atoms.CaPlanStatusEnum inCaPlanStatus, final com.talbero.argo.business.atoms.CaKindEnum inCaKind, final com.talbero.argo.business.atoms.CaCategoryEnum inCaCategory, final Object inArg5) {
        throw new UnsupportedOperationException("create needs the host platform");
    }

    /** Host operation describeCraneActivity; not available outside the host platform. */
    public String describeCraneActivity() {
        throw new UnsupportedOperationException("describeCraneActivity needs the host platform");
    }

    /** Host operation findByWorkShiftsOrWorkQueuesBasedOnPositioningActivity; not available outside the host platform. */
    public static java.util.List findByWorkShiftsOrWorkQueuesBasedOnPositioningActivity(final java.util.List inWqPkeys, final java.util.List inWsPkeys, final com.talbero.argo.business.atoms.CaPositioningEnum inCaPositioning1, final com.talbero.argo.business.atoms.CaPositioningEnum inCaPositioning2, final com.talbero.argo.business.atoms.CaPositioningEnum inCaPositioning3) {
        throw new UnsupportedOperationException("findByWorkShiftsOrWorkQueuesBasedOnPositioningActivity needs the host platform");
    }

    /** Host operation findDispatchStoppedCa; not available outside the host platform. */
    public static java.util.List findDispatchStoppedCa(final Object inWorkShiftPkeys, final Object inWorkQueuePkeys) {
        throw new UnsupportedOperationException("findDispatchStoppedCa needs the host platform");
    }

    /** Host operation hydrate; not available outside the host platform. */
    public static com.talbero.argo.business.xps.model.CraneActivity hydrate(final java.io.Serializable inAnchorEntityKey) {
        throw new UnsupportedOperationException("hydrate needs the host platform");
    }
}
