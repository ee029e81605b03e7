package com.talbero.argo.business.model;

/** Stand-in for the host platform's BollardLocation: only what this module calls. */
public class BollardLocation {
    private final java.io.Serializable _berthModelGkey;
    private final String _bollardName;
    private final double _offsetCm;

    /** Keeps a bollard and an offset from it on a berth model. */
    public BollardLocation(final java.io.Serializable inBerthModelGkey, final String inBollardName, final double inOffsetCm) {
        _berthModelGkey = inBerthModelGkey;
        _bollardName = inBollardName;
        _offsetCm = inOffsetCm;
    }


}
