package com.talbero.argo.business.xps.model;

/** Stand-in for the host platform's PointOfWork: only what this module calls. */
public class PointOfWork extends PointOfWorkHbr {
    /** Host operation findPointOfWorkByName; not available outside the host platform. */
    public static com.talbero.argo.business.xps.model.PointOfWork findPointOfWorkByName(final String inPowName, final com.talbero.argo.business.model.Yard inYard) {
        throw new UnsupportedOperationException("findPointOfWorkByName needs the host platform");
    }

    /** Host operation findPointOfWorkByName; not available outside the host platform. */
    public static com.talbero.argo.business.xps.model.PointOfWork findPointOfWorkByName(final String inPowName, final java.io.Serializable inYardKey) {
        throw new UnsupportedOperationException("findPointOfWorkByName needs the host platform");
    }


    /** Host operation findCheForPointOfWork; not available outside the host platform. */
    public static com.talbero.argo.business.xps.model.Che findCheForPointOfWork(final com.talbero.argo.business.xps.model.PointOfWork inPow) {
        throw new UnsupportedOperationException("findCheForPointOfWork needs the host platform");
    }

    /** Host operation findPointOfWorkByCheId; not available outside the host platform. */
    public static com.talbero.argo.business.xps.model.PointOfWork findPointOfWorkByCheId(final Long inCheId, final Object inYrdGkey) {
        throw new UnsupportedOperationException("findPointOfWorkByCheId needs the host platform");
    }

    /** Host operation findPointOfWorkByQCCheId; not available outside the host platform. */
    public static com.talbero.argo.business.xps.model.PointOfWork findPointOfWorkByQCCheId(final Long inCheId, final com.talbero.argo.business.model.Yard inThreadYard) {
        throw new UnsupportedOperationException("findPointOfWorkByQCCheId needs the host platform");
    }

    /** Host operation findPowByChe; not available outside the host platform. */
    public static com.talbero.argo.business.xps.model.PointOfWork findPowByChe(final com.talbero.argo.business.xps.model.Che inQcChe) {
        throw new UnsupportedOperationException("findPowByChe needs the host platform");
    }

    /** Host operation hydrate; not available outside the host platform. */
    public static com.talbero.argo.business.xps.model.PointOfWork hydrate(final Object inPowGkey) {
        throw new UnsupportedOperationException("hydrate needs the host platform");
    }

    /** Host operation isIntraBlockPushRateStrategyType; not available outside the host platform. */
    public boolean isIntraBlockPushRateStrategyType() {
        throw new UnsupportedOperationException("isIntraBlockPushRateStrategyType needs the host platform");
    }

    /** Host operation isPushRateStrategyTypeSetToInterOrIntra; not available outside the host platform. */
    public boolean isPushRateStrategyTypeSetToInterOrIntra() {
        throw new UnsupportedOperationException("isPushRateStrategyTypeSetToInterOrIntra needs the host platform");
    }

    /** Host operation isVesselPow; not available outside the host platform. */
    public boolean isVesselPow() {
        throw new UnsupportedOperationException("isVesselPow needs the host platform");
    }

    /** Host operation setAttribute; not available outside the host platform. */
    public void setAttribute(final String inAttributeName, final Object inTransferZone) {
        throw new UnsupportedOperationException("setAttribute needs the host platform");
    }

    /** Host operation updateHasActiveAlarm; not available outside the host platform. */
    public void updateHasActiveAlarm(final Boolean inHasActiveAlarm) {
        throw new UnsupportedOperationException("updateHasActiveAlarm needs the host platform");
    }

    /** Host operation updatePointofworkLastQuayOrRailAccessTime; not available outside the host platform. */
    public void updatePointofworkLastQuayOrRailAccessTime(final java.util.Date inAccessTime) {
        throw new UnsupportedOperationException("updatePointofworkLastQuayOrRailAccessTime needs the host platform");
    }

    /** Host operation updatePointofworkOwnerPool; not available outside the host platform. */
    public void updatePointofworkOwnerPool(final com.talbero.argo.business.xps.model.ChePool inChePool) {
        throw new UnsupportedOperationException("updatePointofworkOwnerPool needs the host platform");
    }

    /** Host operation updateQcLaneOffset; not available outside the host platform. */
    public void updateQcLaneOffset(final Long inQclaneOffsetMm) {
        throw new UnsupportedOperationException("updateQcLaneOffset needs the host platform");
    }
}
