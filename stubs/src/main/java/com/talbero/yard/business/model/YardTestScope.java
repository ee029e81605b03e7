package com.talbero.yard.business.model;

import com.talbero.argo.business.model.Yard;

/** Stand-in for the host platform's yard test scope (the yard a test runs in): only what this module calls. */
public class YardTestScope extends Yard {

    private final Long _yrdGkey;

    /** Creates the scope of the yard with the given key. */
    public YardTestScope(final Long inYrdGkey) {
        _yrdGkey = inYrdGkey;
    }

    /** @return the key of the yard */
    @Override
    public Long getYrdGkey() {
        return _yrdGkey;
    }
}
