package com.talbero.argo;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's metafield ids of its business (non-entity) fields: only the ids this module uses. */
public final class ArgoBizMetafield {

    /** The eventFieldChangeMetafieldId field. */
    public static final MetafieldId EVENT_FIELD_CHANGE_METAFIELD_ID = MetafieldIdFactory.valueOf("eventFieldChangeMetafieldId");
    /** The eventFieldChangeNewValue field. */
    public static final MetafieldId EVENT_FIELD_CHANGE_NEW_VALUE = MetafieldIdFactory.valueOf("eventFieldChangeNewValue");
    /** The eventFieldChangePrevValue field. */
    public static final MetafieldId EVENT_FIELD_CHANGE_PREV_VALUE = MetafieldIdFactory.valueOf("eventFieldChangePrevValue");
    /** The eventGroupId field. */
    public static final MetafieldId EVENT_GROUP_ID = MetafieldIdFactory.valueOf("eventGroupId");
    /** The eventGroupSequence field. */
    public static final MetafieldId EVENT_GROUP_SEQUENCE = MetafieldIdFactory.valueOf("eventGroupSequence");
    /** The eventGroupSize field. */
    public static final MetafieldId EVENT_GROUP_SIZE = MetafieldIdFactory.valueOf("eventGroupSize");
    /** The pointofworkAverageRate field. */
    public static final MetafieldId POINTOFWORK_AVERAGE_RATE = MetafieldIdFactory.valueOf("pointofworkAverageRate");
    /** The pointofworkCurrentRate field. */
    public static final MetafieldId POINTOFWORK_CURRENT_RATE = MetafieldIdFactory.valueOf("pointofworkCurrentRate");
    /** The pointofworkCurrentWorkQueue field. */
    public static final MetafieldId POINTOFWORK_CURRENT_WORK_QUEUE = MetafieldIdFactory.valueOf("pointofworkCurrentWorkQueue");
    /** The pointofworkCurrentWorkQueueGkey field. */
    public static final MetafieldId POINTOFWORK_CURRENT_WORK_QUEUE_GKEY = MetafieldIdFactory.valueOf("pointofworkCurrentWorkQueueGkey");
    /** The pointofworkJobStatus field. */
    public static final MetafieldId POINTOFWORK_JOB_STATUS = MetafieldIdFactory.valueOf("pointofworkJobStatus");
    /** The pointofworkNextWorkQueue field. */
    public static final MetafieldId POINTOFWORK_NEXT_WORK_QUEUE = MetafieldIdFactory.valueOf("pointofworkNextWorkQueue");
    /** The pointofworkTargetRate field. */
    public static final MetafieldId POINTOFWORK_TARGET_RATE = MetafieldIdFactory.valueOf("pointofworkTargetRate");
    /** The threadExternalUserId field. */
    public static final MetafieldId THREAD_EXTERNAL_USER_ID = MetafieldIdFactory.valueOf("threadExternalUserId");
    /** The victimWorkassignmentGkey field. */
    public static final MetafieldId VICTIM_WORKASSIGNMENT_GKEY = MetafieldIdFactory.valueOf("victimWorkassignmentGkey");
    /** The wqMovesRemaining field. */
    public static final MetafieldId WQ_MOVES_REMAINING = MetafieldIdFactory.valueOf("wqMovesRemaining");

    private ArgoBizMetafield() {
    }
}
