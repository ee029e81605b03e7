package com.talbero.spatial.business.model;

import java.io.Serializable;

/** Stand-in for the host platform's bin identity (a bin's key and name): only what this module calls. */
public class BinIdentity implements Serializable {

    private final Long _abnGkey;
    private final String _abnName;

    /** Creates the identity of the bin with the given key and name. */
    public BinIdentity(final Long inAbnGkey, final String inAbnName) {
        _abnGkey = inAbnGkey;
        _abnName = inAbnName;
    }

    /** @return the bin's key */
    public Long getAbnGkey() {
        return _abnGkey;
    }

    /** @return the bin's name */
    public String getAbnName() {
        return _abnName;
    }
}
