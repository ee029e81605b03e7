package com.talbero.argo.business.api;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's compound field ids (paths through related entities): only the ids this module uses. */
public class ArgoCompoundField {
    /** The che last bin field path. */
    public static final MetafieldId CHE_LAST_BIN = MetafieldIdFactory.valueOf("cheLastBin");
    /** The che last bin name field path. */
    public static final MetafieldId CHE_LAST_BIN_NAME = MetafieldIdFactory.valueOf("cheLastBinName");
    /** The che last loc id field path. */
    public static final MetafieldId CHE_LAST_LOC_ID = MetafieldIdFactory.valueOf("cheLastLocId");
    /** The che last loc type field path. */
    public static final MetafieldId CHE_LAST_LOC_TYPE = MetafieldIdFactory.valueOf("cheLastLocType");
    /** The che last slot field path. */
    public static final MetafieldId CHE_LAST_SLOT = MetafieldIdFactory.valueOf("cheLastSlot");
    /** The cvd cv carrier mode field path. */
    public static final MetafieldId CVD_CV_CARRIER_MODE = MetafieldIdFactory.valueOf("cvdCvCarrierMode");
    /** The cvd cv id field path. */
    public static final MetafieldId CVD_CV_ID = MetafieldIdFactory.valueOf("cvdCvId");
    /** The jsp wa status enum field path. */
    public static final MetafieldId JSP_WA_STATUS_ENUM = MetafieldIdFactory.valueOf("jspWaStatusEnum");
    /** The jsp work assignment che field path. */
    public static final MetafieldId JSP_WORK_ASSIGNMENT_CHE = MetafieldIdFactory.valueOf("jspWorkAssignmentChe");
    /** The workassignment che is automated field path. */
    public static final MetafieldId WORKASSIGNMENT_CHE_IS_AUTOMATED = MetafieldIdFactory.valueOf("workassignmentCheIsAutomated");
    /** The workassignment che job step state enum field path. */
    public static final MetafieldId WORKASSIGNMENT_CHE_JOB_STEP_STATE_ENUM = MetafieldIdFactory.valueOf("workassignmentCheJobStepStateEnum");
    /** The workassignment che kind enum field path. */
    public static final MetafieldId WORKASSIGNMENT_CHE_KIND_ENUM = MetafieldIdFactory.valueOf("workassignmentCheKindEnum");
    /** The workassignment che last known pos bin field path. */
    public static final MetafieldId WORKASSIGNMENT_CHE_LAST_KNOWN_POS_BIN = MetafieldIdFactory.valueOf("workassignmentCheLastKnownPosBin");
    /** The workassignment che life cycle state field path. */
    public static final MetafieldId WORKASSIGNMENT_CHE_LIFE_CYCLE_STATE = MetafieldIdFactory.valueOf("workassignmentCheLifeCycleState");
    /** The workassignment che pool field path. */
    public static final MetafieldId WORKASSIGNMENT_CHE_POOL = MetafieldIdFactory.valueOf("workassignmentChePool");
    /** The workassignment che status enum field path. */
    public static final MetafieldId WORKASSIGNMENT_CHE_STATUS_ENUM = MetafieldIdFactory.valueOf("workassignmentCheStatusEnum");

    private ArgoCompoundField() {
    }
}
