package com.talbero.argo.business.model.craneactivity;

import com.talbero.argo.business.reference.CraneDelayTypeBuilder;
import com.talbero.argo.models.N4SetupModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stand-in for the host platform's test model of crane activities: only what this module calls. */
public class CraneActivityModel implements N4SetupModel {

    private final List<CraneActivityBuilder> _activities = new ArrayList<>();

    /**
     * Adds a crane activity of a work shift.
     *
     * @param inWorkShiftPkey the work shift
     * @return the builder of the new activity
     */
    public CraneActivityBuilder createCaForShiftPkey(final Long inWorkShiftPkey) {
        CraneActivityBuilder builder = CraneActivityBuilder.forWorkShift(inWorkShiftPkey);
        _activities.add(builder);
        return builder;
    }

    /**
     * Adds a crane activity before a work queue.
     *
     * @param inWorkQueuePkey the work queue
     * @return the builder of the new activity
     */
    public CraneActivityBuilder createPreWqCaForWq(final Long inWorkQueuePkey) {
        CraneActivityBuilder builder = CraneActivityBuilder.forWorkQueue(inWorkQueuePkey);
        _activities.add(builder);
        return builder;
    }

    /**
     * Adds a crane activity after a work queue.
     *
     * @param inWorkQueuePkey the work queue
     * @return the builder of the new activity
     */
    public CraneActivityBuilder createPostWqCaForWq(final Long inWorkQueuePkey) {
        CraneActivityBuilder builder = CraneActivityBuilder.forWorkQueue(inWorkQueuePkey);
        _activities.add(builder);
        return builder;
    }

    /** Adds a work queue crane delay type; not available outside the host platform. */
    public CraneDelayTypeBuilder createWqCdt(final String inDelayTypeId) {
        throw new UnsupportedOperationException("createWqCdt needs the host platform");
    }

    /** Adds a shift and work queue crane delay type; not available outside the host platform. */
    public CraneDelayTypeBuilder createShiftWqCdt(final String inDelayTypeId) {
        throw new UnsupportedOperationException("createShiftWqCdt needs the host platform");
    }
}
