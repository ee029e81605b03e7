package com.talbero.control.eci.autodb;

import org.jetbrains.annotations.Nullable;

/**
 * All checks are null-safe and return false on null, except isAscPosition. Matching is by
 * case-sensitive prefix (exact match for parking designators), so "cltp-1" is not a Cantilever
 * transfer point and "CLTPX" is.
 */
public final class AutoDbPositionHelper {

    /**
     * Helper function to determine if the position is at ASC block zone.
     *
     * @param inAutoDbLocation the location in teams format
     * @return true if the position is ASC positions (e.g LS-###, WS-###)
     */
    public static boolean isAscPosition(@Nullable String inAutoDbLocation) {
        // ASC is decided by exclusion, so any location none of these eight checks claims counts as
        // ASC. That includes null, the empty string, and prefixes only other checks know, such as
        // WSTP, CLTP, CLRACK or QCSPREADER. A new non-ASC prefix must be added here too.
        return !isVesselPosition(inAutoDbLocation) && !isMaint(inAutoDbLocation) && !isRech(inAutoDbLocation)
                && !isXray(inAutoDbLocation) && !isQcPlatform(inAutoDbLocation) && !isQcTp(inAutoDbLocation)
                && !isRcTp(inAutoDbLocation) && !isRcRack(inAutoDbLocation);
    }

    /**
     * Helper function to find if the position is for a Cantilever transfer point (e.g CLTP-1)
     *
     * @param inAutoDbLocation the location in teams format
     * @return true if the position is Cantilever transfer point
     */
    public static boolean isCantileverTp(@Nullable String inAutoDbLocation) {
        // The prefix "CLTP" does not match "CLRACK", so Cantilever racks are not Cantilever
        // transfer points.
        return inAutoDbLocation != null && (inAutoDbLocation.startsWith("CLTP"));
    }

    /**
     * Helper function to find if the position is a vessel location.
     *
     * @param inAutoDbLocation the location in teams format
     * @return true if the position is a vessel location
     */
    public static boolean isVesselPosition(@Nullable String inAutoDbLocation) {
        return inAutoDbLocation != null && inAutoDbLocation.startsWith("VESSEL");
    }

    /**
     * Helper function to find if the position is x-ray yard.
     *
     * @param inAutoDbLocation the location in teams format
     * @return true if the position is x-ray yard
     */
    public static boolean isXray(@Nullable String inAutoDbLocation) {
        return inAutoDbLocation != null && inAutoDbLocation.startsWith("X-RAY");
    }

    /**
     * Helper function to find if the position is Maintenance.
     *
     * @param inAutoDbLocation the location in teams format
     * @return true if the position is Maintenance
     */
    public static boolean isMaint(@Nullable String inAutoDbLocation) {
        return inAutoDbLocation != null && inAutoDbLocation.startsWith("MAINT");
    }

    /**
     * Helper function to find if the position is Recharge.
     *
     * @param inAutoDbLocation the location in teams format
     * @return true if the position is Recharge
     */
    public static boolean isRech(@Nullable String inAutoDbLocation) {
        return inAutoDbLocation != null && inAutoDbLocation.startsWith("RECH");
    }

    /**
     * Helper function to find if the position is for transfer zone(e.g WSTP-1). Both synchronous and asynchronous
     * transfer zones are considered.
     *
     * @param inAutoDbLocation the location in teams format
     * @return true if the position is for transfer zone.
     */

    public static boolean isTransferZone(@Nullable String inAutoDbLocation) {
        // The synchronous and asynchronous prefix sets share no prefix, so at most one of the two
        // checks is true for a given location.
        return isSynchronousTransferZone(inAutoDbLocation) || isAsynchronousTransferZone(inAutoDbLocation);
    }

    /**
     * Helper function to find if the position is for synchronous transfer zone(e.g WSTP-1) - WSTP, LSTP, CLTP, QCTP and RCTP
     *
     * @param inAutoDbLocation the location in teams format
     * @return true if the position is for synchronous transfer zone
     */
    public static boolean isSynchronousTransferZone(@Nullable String inAutoDbLocation) {
        if (inAutoDbLocation == null) {
            return false;
        }

        // CLTP, QCTP and RCTP go through their own helpers so each prefix is written only once.
        // WSTP and LSTP have no helper and are matched inline.
        return inAutoDbLocation.startsWith("WSTP")
                || inAutoDbLocation.startsWith("LSTP") ||
                isCantileverTp(inAutoDbLocation) || isQcTp(inAutoDbLocation) || isRcTp(inAutoDbLocation);

    }

    /**
     * Helper function to find out if the current position is for asynchronous transfer zone(e.g WSRACK-1)- CLRACK, WSRACK, LSRACK and RCRACK.
     *
     * @param inAutoDbLocation the location in teams format
     * @return true if the position is for asynchronous transfer zone
     */
    public static boolean isAsynchronousTransferZone(@Nullable String inAutoDbLocation) {
        if (inAutoDbLocation == null) {
            return false;
        }

        // "RCRACK" appears here and in isRcRack, so a change to the prefix must be made in both
        // places. "RCRACK" does not start with "RCTP", so rc racks never count as synchronous.
        return inAutoDbLocation.startsWith("CLRACK") ||
                inAutoDbLocation.startsWith("WSRACK") ||
                inAutoDbLocation.startsWith("LSRACK") ||
                inAutoDbLocation.startsWith("RCRACK");
    }

    /**
     * Helper function to find if the position is qc spreader.
     *
     * @param inAutoDbLocation the location in teams format
     * @return true if the position is qc spreader
     */
    public static boolean isQcSpreader(@Nullable String inAutoDbLocation) {
        return inAutoDbLocation != null && inAutoDbLocation.startsWith("QCSPREADER");
    }

    /**
     * Helper function to find if the position is qc platform.
     *
     * @param inAutoDbLocation the location in teams format
     * @return true if the position is qc platform
     */
    public static boolean isQcPlatform(@Nullable String inAutoDbLocation) {
        return inAutoDbLocation != null && inAutoDbLocation.startsWith("QCPLATFORM");
    }

    /**
     * Helper function(N4 to TEAMS position transformation) to determine if the position is at ASC spreader.
     *
     * @param inAutoDbLocation the location in teams format
     * @return true if the position is at ASC spreader
     */
    public static boolean isAscSpreader(@Nullable String inAutoDbLocation) {
        return inAutoDbLocation != null && inAutoDbLocation.startsWith("ASCSPREADER");
    }

    /**
     * Helper function to find if the position is for QC transfer point. (e.g QCTP-1)
     *
     * @param inAutoDbLocation the location in teams format
     * @return true if the position is for QC transfer point
     */
    public static boolean isQcTp(@Nullable String inAutoDbLocation) {
        // "QCTP" and "QCPLATFORM" share only "QC", so each location matches at most one of the
        // two.
        return inAutoDbLocation != null && inAutoDbLocation.startsWith("QCTP");
    }


    /**
     * Helper function to find out if the current position is for rc transfer point(eg RCTP-1) -  RCTP
     *
     * @param inAutoDbLocation position location in teams format.
     * @return true if the position is for rc transfer point.
     */
    public static boolean isRcTp(@Nullable String inAutoDbLocation) {
        return inAutoDbLocation != null && inAutoDbLocation.startsWith("RCTP");
    }

    /**
     * Helper function to find out if the current position is for rc rack(eg RCRACK-1) -  RCRACK
     *
     * @param inAutoDbLocation position location in teams format.
     * @return true if the position is for rc rack.
     */
    public static boolean isRcRack(@Nullable String inAutoDbLocation) {
        return inAutoDbLocation != null && inAutoDbLocation.startsWith("RCRACK");
    }

    /**
     * Helper function(N4 to TEAMS position transformation)to find if the designator is one of LS-MAINT, WS-MAINT, LS-PARK and WS-PARK.
     *
     * @param inDesignator the designator to check
     * @return true if the designator is one of LS-MAINT, WS-MAINT, LS-PARK and WS-PARK, false otherwise.
     */
    public static boolean isAscParkingDesignator(@Nullable String inDesignator) {
        // equals is called on the constants, so null gives false. The whole designator must match:
        // "LS-PARK-1" is false here, unlike the startsWith checks.
        return "LS-MAINT".equals(inDesignator) ||
                "LS-PARK".equals(inDesignator) || "WS-MAINT".equals(inDesignator) ||
                "WS-PARK".equals(inDesignator);
    }

    /**
     * Only static helpers exist, so instantiation is blocked.
     */
    private AutoDbPositionHelper() {
        //util class, nothing to create
    }
}
