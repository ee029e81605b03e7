package com.talbero.argo.business.xps.model;

/** Stand-in for the host platform's EcEventMapper: only what this module calls. */
public class EcEventMapper {

    /** Host operation getEcEventType; not available outside the host platform. */
    public static Long getEcEventType(final String inEceventTypeDescription) {
        throw new UnsupportedOperationException("getEcEventType needs the host platform");
    }

    /** Host operation getSubEcEventType; not available outside the host platform. */
    public static Long getSubEcEventType(final String inEceventTypeDescription, final String inTrolleyType) {
        throw new UnsupportedOperationException("getSubEcEventType needs the host platform");
    }
}
