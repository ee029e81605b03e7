/*
 * In this stub every status query and stack update throws UnsupportedOperationException, and
 * STACK_STATUS_TEMP_BLOCKED is null. Any code under test that reaches one of them fails outside
 * the host platform.
 */
package com.talbero.argo.business.xps.util;

/** Stand-in for the host platform's StackStatusUtils: only what this module calls. */
public class StackStatusUtils {
    /** Status chars of a temporarily blocked stack; the host's value is not known to this stand-in. */
    public static final String STACK_STATUS_TEMP_BLOCKED = null;

    /** Host operation getMoveKindAllowedString; not available outside the host platform. */
    public static String getMoveKindAllowedString(final com.talbero.argo.business.atoms.WiMoveKindEnum... inMoveKinds) {
        throw new UnsupportedOperationException("getMoveKindAllowedString needs the host platform");
    }



    /** Host operation clearMenWorkingStatusFromStack; not available outside the host platform. */
    public static void clearMenWorkingStatusFromStack(final com.talbero.spatial.business.model.AbstractBin inTp) {
        throw new UnsupportedOperationException("clearMenWorkingStatusFromStack needs the host platform");
    }

    /** Host operation getEmptyStatusChars; not available outside the host platform. */
    public static String getEmptyStatusChars() {
        throw new UnsupportedOperationException("getEmptyStatusChars needs the host platform");
    }

    /** Host operation getImpedimentStatus; not available outside the host platform. */
    public static char getImpedimentStatus(final String inStackStatus) {
        throw new UnsupportedOperationException("getImpedimentStatus needs the host platform");
    }

    /** Host operation getStatusCharsForMenWorking; not available outside the host platform. */
    public static String getStatusCharsForMenWorking(final String inExistingStatus, final boolean inMenWorking) {
        throw new UnsupportedOperationException("getStatusCharsForMenWorking needs the host platform");
    }

    /** Host operation getStatusCharsForTempBlocked; not available outside the host platform. */
    public static String getStatusCharsForTempBlocked(final String inStackstatusStatusChars, final boolean inTempBlocked) {
        throw new UnsupportedOperationException("getStatusCharsForTempBlocked needs the host platform");
    }

    /** Host operation getStatusCharsTransferType; not available outside the host platform. */
    public static String getStatusCharsTransferType(final String inStackStatusChars, final Object inTransferType) {
        throw new UnsupportedOperationException("getStatusCharsTransferType needs the host platform");
    }

    /** Host operation getTpSpecialStatus; not available outside the host platform. */
    public static char getTpSpecialStatus(final String inStackStatus) {
        throw new UnsupportedOperationException("getTpSpecialStatus needs the host platform");
    }

    /** Host operation getUpdatedStatusCharsWithImpedimentApplied; not available outside the host platform. */
    public static String getUpdatedStatusCharsWithImpedimentApplied(final Object inStackStatusChars, final Object inImpedimentChar) {
        throw new UnsupportedOperationException("getUpdatedStatusCharsWithImpedimentApplied needs the host platform");
    }

    /** Host operation isAisle; not available outside the host platform. */
    public static boolean isAisle(final Object inImpedimentChar) {
        throw new UnsupportedOperationException("isAisle needs the host platform");
    }

    /** Host operation isBuilding; not available outside the host platform. */
    public static boolean isBuilding(final Object inImpedimentChar) {
        throw new UnsupportedOperationException("isBuilding needs the host platform");
    }

    /** Host operation isCharging; not available outside the host platform. */
    public static boolean isCharging(final String inStackstatusStatusChars) {
        throw new UnsupportedOperationException("isCharging needs the host platform");
    }

    /** Host operation isHydrant; not available outside the host platform. */
    public static boolean isHydrant(final Object inImpedimentChar) {
        throw new UnsupportedOperationException("isHydrant needs the host platform");
    }

    /** Host operation isMenWorking; not available outside the host platform. */
    public static boolean isMenWorking(final String inStackStatusChars) {
        throw new UnsupportedOperationException("isMenWorking needs the host platform");
    }

    /** Host operation isMoveKindAllowed; not available outside the host platform. */
    public static boolean isMoveKindAllowed(final Object inMoveKindEnum, final Object inMoveKindAllowed) {
        throw new UnsupportedOperationException("isMoveKindAllowed needs the host platform");
    }

    /** Host operation isPhysicalObstruction; not available outside the host platform. */
    public static boolean isPhysicalObstruction(final String inStackStatus) {
        throw new UnsupportedOperationException("isPhysicalObstruction needs the host platform");
    }

    /** Host operation isPole; not available outside the host platform. */
    public static boolean isPole(final Object inImpedimentChar) {
        throw new UnsupportedOperationException("isPole needs the host platform");
    }

    /** Host operation isReeferSlot; not available outside the host platform. */
    public static boolean isReeferSlot(final String inStackStatusChars, final Object inTier) {
        throw new UnsupportedOperationException("isReeferSlot needs the host platform");
    }

    /** Host operation isRoadway; not available outside the host platform. */
    public static boolean isRoadway(final Object inImpedimentChar) {
        throw new UnsupportedOperationException("isRoadway needs the host platform");
    }

    /** Host operation isTempBlocked; not available outside the host platform. */
    public static boolean isTempBlocked(final Object inOriginStackBin) {
        throw new UnsupportedOperationException("isTempBlocked needs the host platform");
    }

    /** Host operation isTpTransferTypeAsync; not available outside the host platform. */
    public static boolean isTpTransferTypeAsync(final Object inStackStatus) {
        throw new UnsupportedOperationException("isTpTransferTypeAsync needs the host platform");
    }

    /** Host operation isTpTransferTypeRack; not available outside the host platform. */
    public static boolean isTpTransferTypeRack(final String inStackStatus) {
        throw new UnsupportedOperationException("isTpTransferTypeRack needs the host platform");
    }

    /** Host operation markStackAsMenWorking; not available outside the host platform. */
    public static void markStackAsMenWorking(final com.talbero.spatial.business.model.AbstractBin inBin) {
        throw new UnsupportedOperationException("markStackAsMenWorking needs the host platform");
    }

    /** Host operation markStackTempBlocked; not available outside the host platform. */
    public static void markStackTempBlocked(final com.talbero.argo.business.model.Yard inThreadYard, final Object inPosBin, final String inReason) {
        throw new UnsupportedOperationException("markStackTempBlocked needs the host platform");
    }

    /** Host operation removeTempBlock; not available outside the host platform. */
    public static void removeTempBlock(final Object inStack) {
        throw new UnsupportedOperationException("removeTempBlock needs the host platform");
    }

    /** Host operation updateGroundStatus; not available outside the host platform. */
    public static void updateGroundStatus(final com.talbero.argo.business.xps.model.StackStatus inStackStatus, final boolean inIsGround) {
        throw new UnsupportedOperationException("updateGroundStatus needs the host platform");
    }

    /** Host operation updateImpedimentStatus; not available outside the host platform. */
    public static void updateImpedimentStatus(final com.talbero.argo.business.xps.model.StackStatus inStatus, final Object inImpedimentChar) {
        throw new UnsupportedOperationException("updateImpedimentStatus needs the host platform");
    }

    /** Host operation updateRackStatus; not available outside the host platform. */
    public static void updateRackStatus(final com.talbero.argo.business.xps.model.StackStatus inStackTPAsync, final boolean inIsRack) {
        throw new UnsupportedOperationException("updateRackStatus needs the host platform");
    }
}
