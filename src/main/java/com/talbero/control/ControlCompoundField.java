/*
 * Builds compound metafield ids for dotted paths that go from a field through the fields it refers
 * to. Each constant is made during class initialization by the private helper path. The helper
 * turns every segment into a plain id with MetafieldIdFactory.valueOf and joins them from left to
 * right with getCompoundMetafieldId. Many constants come in sets of three that are prefixes of one
 * chain: the yard field, then yrdFacility, then fcyComplex, then cpxOperator. For example,
 * BCL_FACILITY, BCL_COMPLEX and BCL_OPERATOR grow that chain one step at a time. Each Javadoc
 * spells its path in dotted form, so it must change whenever the arguments change. The helper
 * reads no static field, so the order of the constants does not affect their values.
 */
package com.talbero.control;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/**
 * Compound metafield ids of this module: paths that start at a field of one of its entities and go
 * through the fields of the entities it refers to.
 */
public final class ControlCompoundField {

    /** The path ascmoveYard.yrdFacility.fcyComplex. */
    public static final MetafieldId ASCMOVE_COMPLEX = path("ascmoveYard", "yrdFacility", "fcyComplex");
    /** The path ascmoveYard.yrdFacility. */
    public static final MetafieldId ASCMOVE_FACILITY = path("ascmoveYard", "yrdFacility");
    /** The path ascmoveYard.yrdFacility.fcyComplex.cpxOperator. */
    public static final MetafieldId ASCMOVE_OPERATOR = path("ascmoveYard", "yrdFacility", "fcyComplex", "cpxOperator");
    /** The path ascstepMove.ascmoveYard.yrdFacility.fcyComplex. */
    public static final MetafieldId ASCSTEP_COMPLEX = path("ascstepMove", "ascmoveYard", "yrdFacility", "fcyComplex");
    /** The path ascstepMove.ascmoveYard.yrdFacility. */
    public static final MetafieldId ASCSTEP_FACILITY = path("ascstepMove", "ascmoveYard", "yrdFacility");
    /** The path ascstepMove.ascmoveYard.yrdFacility.fcyComplex.cpxOperator. */
    public static final MetafieldId ASCSTEP_OPERATOR = path("ascstepMove", "ascmoveYard", "yrdFacility", "fcyComplex", "cpxOperator");
    /** The path bclBin.abnName. */
    public static final MetafieldId BCL_BIN_NAME = path("bclBin", "abnName");
    /** The path bclYard.yrdFacility.fcyComplex. */
    public static final MetafieldId BCL_COMPLEX = path("bclYard", "yrdFacility", "fcyComplex");
    /** The path bclYard.yrdFacility. */
    public static final MetafieldId BCL_FACILITY = path("bclYard", "yrdFacility");
    /** The path bclYard.yrdFacility.fcyComplex.cpxOperator. */
    public static final MetafieldId BCL_OPERATOR = path("bclYard", "yrdFacility", "fcyComplex", "cpxOperator");
    /** The path ciWorkQueue.wqYard.yrdFacility.fcyComplex. */
    public static final MetafieldId CI_COMPLEX = path("ciWorkQueue", "wqYard", "yrdFacility", "fcyComplex");
    /** The path ciWorkQueue.wqYard.yrdFacility. */
    public static final MetafieldId CI_FACILITY = path("ciWorkQueue", "wqYard", "yrdFacility");
    /** The path ciWorkQueue.wqYard.yrdFacility.fcyComplex.cpxOperator. */
    public static final MetafieldId CI_OPERATOR = path("ciWorkQueue", "wqYard", "yrdFacility", "fcyComplex", "cpxOperator");
    /** The path ciWorkQueue.wqName. */
    public static final MetafieldId CI_WQ_NAME = path("ciWorkQueue", "wqName");
    /** The path ciWorkQueue.wqFirstRelatedShift.workshiftOwnerPow.pointofworkName. */
    public static final MetafieldId CI_WQ_SHIFT_POW_NAME = path("ciWorkQueue", "wqFirstRelatedShift", "workshiftOwnerPow", "pointofworkName");
    /** The path cswYard.yrdFacility.fcyComplex. */
    public static final MetafieldId CSW_COMPLEX = path("cswYard", "yrdFacility", "fcyComplex");
    /** The path cswYard.yrdFacility. */
    public static final MetafieldId CSW_FACILITY = path("cswYard", "yrdFacility");
    /** The path cswYard.yrdFacility.fcyComplex.cpxOperator. */
    public static final MetafieldId CSW_OPERATOR = path("cswYard", "yrdFacility", "fcyComplex", "cpxOperator");
    /** The path cthYard.yrdFacility.fcyComplex. */
    public static final MetafieldId CTH_COMPLEX = path("cthYard", "yrdFacility", "fcyComplex");
    /** The path cthYard.yrdFacility. */
    public static final MetafieldId CTH_FACILITY = path("cthYard", "yrdFacility");
    /** The path cthYard.yrdFacility.fcyComplex.cpxOperator. */
    public static final MetafieldId CTH_OPERATOR = path("cthYard", "yrdFacility", "fcyComplex", "cpxOperator");
    /** The path diYard.yrdFacility.fcyComplex. */
    public static final MetafieldId DI_COMPLEX = path("diYard", "yrdFacility", "fcyComplex");
    /** The path diYard.yrdFacility. */
    public static final MetafieldId DI_FACILITY = path("diYard", "yrdFacility");
    /** The path diYard.yrdFacility.fcyComplex.cpxOperator. */
    public static final MetafieldId DI_OPERATOR = path("diYard", "yrdFacility", "fcyComplex", "cpxOperator");
    /** The path diPosition.posBin. */
    public static final MetafieldId DI_POS_BIN = path("diPosition", "posBin");
    /** The path diPosition.posBin.abnGkey. */
    public static final MetafieldId DI_POS_BIN_GKEY = path("diPosition", "posBin", "abnGkey");
    /** The path diPosition.posBin.abnName. */
    public static final MetafieldId DI_POS_BIN_NAME = path("diPosition", "posBin", "abnName");
    /** The path diPosition.posLocType. */
    public static final MetafieldId DI_POS_LOC_TYPE = path("diPosition", "posLocType");
    /** The path diWorkAssignment.workassignmentChe. */
    public static final MetafieldId DI_WORK_ASSIGNMENT_CHE = path("diWorkAssignment", "workassignmentChe");
    /** The path diWorkAssignment.workassignmentChe.cheEnergyStateEnum. */
    public static final MetafieldId DI_WORK_ASSIGNMENT_CHE_ENERGY_STATE = path("diWorkAssignment", "workassignmentChe", "cheEnergyStateEnum");
    /** The path diWorkAssignment.workassignmentChe.cheGkey. */
    public static final MetafieldId DI_WORK_ASSIGNMENT_CHE_GKEY = path("diWorkAssignment", "workassignmentChe", "cheGkey");
    /** The path diWorkAssignment.workassignmentChe.chePool. */
    public static final MetafieldId DI_WORK_ASSIGNMENT_CHE_POOL = path("diWorkAssignment", "workassignmentChe", "chePool");
    /** The path diWorkAssignment.workassignmentGkey. */
    public static final MetafieldId DI_WORK_ASSIGNMENT_GKEY = path("diWorkAssignment", "workassignmentGkey");
    /** The path diWorkAssignment.workassignmentMovePurposeEnum. */
    public static final MetafieldId DI_WORK_ASSIGNMENT_MOVE_PURPOSE_ENUM = path("diWorkAssignment", "workassignmentMovePurposeEnum");
    /** The path diWorkAssignment.workassignmentStatusEnum. */
    public static final MetafieldId DI_WORK_ASSIGNMENT_STATUS_ENUM = path("diWorkAssignment", "workassignmentStatusEnum");
    /** The path esqFacility.fcyComplex. */
    public static final MetafieldId ESQ_CPX = path("esqFacility", "fcyComplex");
    /** The path esqFacility.fcyComplex.cpxOperator. */
    public static final MetafieldId ESQ_OPR = path("esqFacility", "fcyComplex", "cpxOperator");
    /** The path itvmoveYard.yrdFacility.fcyComplex. */
    public static final MetafieldId ITVMOVE_CPX = path("itvmoveYard", "yrdFacility", "fcyComplex");
    /** The path itvmoveYard.yrdFacility. */
    public static final MetafieldId ITVMOVE_FCY = path("itvmoveYard", "yrdFacility");
    /** The path itvmoveYard.yrdFacility.fcyComplex.cpxOperator. */
    public static final MetafieldId ITVMOVE_OPR = path("itvmoveYard", "yrdFacility", "fcyComplex", "cpxOperator");
    /** The path lcpChe.cheGkey. */
    public static final MetafieldId LCP_CHE_GKEY = path("lcpChe", "cheGkey");
    /** The path lcpYard.yrdFacility.fcyComplex. */
    public static final MetafieldId LCP_CPX = path("lcpYard", "yrdFacility", "fcyComplex");
    /** The path lcpYard.yrdFacility. */
    public static final MetafieldId LCP_FCY = path("lcpYard", "yrdFacility");
    /** The path lcpYard.yrdFacility.fcyComplex.cpxOperator. */
    public static final MetafieldId LCP_OPR = path("lcpYard", "yrdFacility", "fcyComplex", "cpxOperator");
    /** The path qcmoveYard.yrdFacility.fcyComplex. */
    public static final MetafieldId QCMOVE_COMPLEX = path("qcmoveYard", "yrdFacility", "fcyComplex");
    /** The path qcmoveYard.yrdFacility. */
    public static final MetafieldId QCMOVE_FACILITY = path("qcmoveYard", "yrdFacility");
    /** The path qcmoveYard.yrdFacility.fcyComplex.cpxOperator. */
    public static final MetafieldId QCMOVE_OPERATOR = path("qcmoveYard", "yrdFacility", "fcyComplex", "cpxOperator");
    /** The path rtgmoveYard.yrdFacility.fcyComplex. */
    public static final MetafieldId RTGMOVE_COMPLEX = path("rtgmoveYard", "yrdFacility", "fcyComplex");
    /** The path rtgmoveYard.yrdFacility. */
    public static final MetafieldId RTGMOVE_FACILITY = path("rtgmoveYard", "yrdFacility");
    /** The path rtgmoveYard.yrdFacility.fcyComplex.cpxOperator. */
    public static final MetafieldId RTGMOVE_OPERATOR = path("rtgmoveYard", "yrdFacility", "fcyComplex", "cpxOperator");
    /** The path workassignmentChe.cheGkey. */
    public static final MetafieldId WA_CHE_GKEY = path("workassignmentChe", "cheGkey");
    /** The path workassignmentChe.cheIsAutomated. */
    public static final MetafieldId WA_CHE_IS_AUTOMATED = path("workassignmentChe", "cheIsAutomated");
    /** The path workassignmentChe.cheKindEnum. */
    public static final MetafieldId WA_CHE_KIND_ENUM = path("workassignmentChe", "cheKindEnum");
    /** The path workassignmentChe.cheShortName. */
    public static final MetafieldId WA_CHE_SHORT_NAME = path("workassignmentChe", "cheShortName");
    /** The path wiCheWorkAssignment.workassignmentChe.cheGkey. */
    public static final MetafieldId WI_CHE_WA_CHE_GKEY = path("wiCheWorkAssignment", "workassignmentChe", "cheGkey");
    /** The path wiCheWorkAssignment.workassignmentChe.cheKindEnum. */
    public static final MetafieldId WI_CHE_WA_CHE_KIND_ENUM = path("wiCheWorkAssignment", "workassignmentChe", "cheKindEnum");
    /** The path wiCheWorkAssignment.workassignmentChe.cheShortName. */
    public static final MetafieldId WI_CHE_WA_CHE_SHORT_NAME = path("wiCheWorkAssignment", "workassignmentChe", "cheShortName");
    /** The path wiItvWorkAssignment.workassignmentChe.cheGkey. */
    public static final MetafieldId WI_ITV_WA_CHE_GKEY = path("wiItvWorkAssignment", "workassignmentChe", "cheGkey");
    /** The path wiItvWorkAssignment.workassignmentChe.cheKindEnum. */
    public static final MetafieldId WI_ITV_WA_CHE_KIND_ENUM = path("wiItvWorkAssignment", "workassignmentChe", "cheKindEnum");
    /** The path wiItvWorkAssignment.workassignmentChe.cheShortName. */
    public static final MetafieldId WI_ITV_WA_CHE_SHORT_NAME = path("wiItvWorkAssignment", "workassignmentChe", "cheShortName");
    /** The path wiItvWorkAssignment.workassignmentGkey. */
    public static final MetafieldId WI_ITV_WA_GKEY = path("wiItvWorkAssignment", "workassignmentGkey");
    /** The path wiUyv.uyvUfv.ufvUnit.unitGkey. */
    public static final MetafieldId WI_UYV_UFV_UNIT_GKEY = path("wiUyv", "uyvUfv", "ufvUnit", "unitGkey");
    /** The path wiUyv.uyvUfv.ufvUnit.unitId. */
    public static final MetafieldId WI_UYV_UFV_UNIT_ID = path("wiUyv", "uyvUfv", "ufvUnit", "unitId");
    /** The path zrsYard.yrdFacility.fcyComplex. */
    public static final MetafieldId ZRS_COMPLEX = path("zrsYard", "yrdFacility", "fcyComplex");
    /** The path zrsYard.yrdFacility. */
    public static final MetafieldId ZRS_FACILITY = path("zrsYard", "yrdFacility");
    /** The path zrsYard.yrdFacility.fcyComplex.cpxOperator. */
    public static final MetafieldId ZRS_OPERATOR = path("zrsYard", "yrdFacility", "fcyComplex", "cpxOperator");
    /** The path zvaYard.yrdFacility.fcyComplex. */
    public static final MetafieldId ZVA_COMPLEX = path("zvaYard", "yrdFacility", "fcyComplex");
    /** The path zvaYard.yrdFacility. */
    public static final MetafieldId ZVA_FACILITY = path("zvaYard", "yrdFacility");
    /** The path zvaYard.yrdFacility.fcyComplex.cpxOperator. */
    public static final MetafieldId ZVA_OPERATOR = path("zvaYard", "yrdFacility", "fcyComplex", "cpxOperator");

    /**
     * The private constructor on this final class stops instances and subclasses. Callers use only
     * the static constants. The helper path is private and static, so it cannot be reached from
     * outside either.
     */
    private ControlCompoundField() {
    }

    /**
     * @return the id of the path through the given fields, the first field first
     */
    private static MetafieldId path(final String... inFieldIds) {
        // The first segment becomes the start of the result. A call with no arguments gives a
        // zero-length array, so index 0 throws ArrayIndexOutOfBoundsException. Every caller is a
        // static field initializer, so that exception would come out as
        // ExceptionInInitializerError and leave the whole class unusable. Each call shown here
        // passes two to five segments.
        MetafieldId result = MetafieldIdFactory.valueOf(inFieldIds[0]);
        // The loop starts at index 1 because segment 0 is already in result. A call with a single
        // segment skips the loop and returns the plain id from valueOf unchanged. With n segments,
        // the loop makes n − 1 compound ids.
        for (int i = 1; i < inFieldIds.length; i++) {
            // Each step makes the path built so far the left side and the next segment the right
            // side, so the nesting always leans left. Take path("diPosition", "posBin",
            // "abnName"). The seed is valueOf("diPosition"). At i = 1, result becomes
            // compound(diPosition, posBin). At i = 2, result becomes compound(compound(diPosition,
            // posBin), abnName). It is never diPosition joined to (posBin, abnName). Swapping the
            // arguments would build a different, reversed shape.
            result = MetafieldIdFactory.getCompoundMetafieldId(result, MetafieldIdFactory.valueOf(inFieldIds[i]));
        }
        // The method returns the outermost compound, whose right side is the last field named. The
        // caller stores it in a static final field, so each path is built once per class
        // initialization and shared from then on.
        return result;
    }
}
