/*
 * Holds constants only and cannot be instantiated.
 */
package com.talbero.control.configuration;

/**
 * The ECI adapter types this module has a built-in adapter class for (see {@link EciAdapterHelper#getClassFromType}).
 */
public final class EciAdapterTypes
{
    /**
     * Every built-in adapter type; used to look up adapters whatever their type.
     */
    public static final String[] ALL_ADAPTER_TYPES = {"autodb", "teams", "tls", "dtls", "yardcrane", "base"};

    /**
     * The constructor is private and the class is final, so no instance or subclass can be made.
     */
    private EciAdapterTypes()
    {
        // constants only
    }
}
