package com.talbero.argo.business.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the host platform's equipment-control parameter helpers: only what this module calls.
 * The parameters live in the host's settings store, which this stand-in does not have, so every read fails.
 */
public class ArgoXpsUtils {
    private ArgoXpsUtils() {
    }

    /** The value of an equipment-control parameter. */
    @Nullable
    public static String getEcParameterValue(@NotNull final String inParameterId) {
        throw noHostStore();
    }

    /** Whether trucks and chassis are operated decoupled. */
    public static boolean isDecoupledTruckOperation() {
        throw noHostStore();
    }

    /** The parameter value that stands for the given decoupled-operations choice. */
    @NotNull
    public static String translateDecoupleOperationsEcParameter(final boolean inIsDecoupledOperations) {
        throw noHostStore();
    }

    /** Whether the truck direction is followed. */
    public static boolean isFollowTRKDIR() {
        throw noHostStore();
    }

    /** The truck slot sequence setting. */
    public static int getTRKSSQ() {
        throw noHostStore();
    }

    /** Whether a truck is set on rear first. */
    public static boolean isSetOnTTRearFirst() {
        throw noHostStore();
    }

    /** Whether a truck is lifted from rear first. */
    public static boolean isLiftFromTTRearFirst() {
        throw noHostStore();
    }

    /** The far zone distance of the transfer zone decker, in centimetres. */
    public static double getTzDeckerFarZoneDistanceInCentimeters() {
        throw noHostStore();
    }

    /** Whether rail pins are sent to the transfer zone. */
    public static boolean isRailPinSendtoTZSettingOn() {
        throw noHostStore();
    }

    /** Whether crane instructions are created. */
    public static boolean isCreateCraneInstructionSettingOn() {
        throw noHostStore();
    }

    private static UnsupportedOperationException noHostStore() {
        return new UnsupportedOperationException("the host's equipment-control parameter store is not available in this stand-in");
    }
}
