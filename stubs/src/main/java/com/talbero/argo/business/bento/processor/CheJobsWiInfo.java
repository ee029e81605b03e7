package com.talbero.argo.business.bento.processor;

/** Stand-in for the host platform's work instruction entry of a CHE job list: only what this module calls. */
public class CheJobsWiInfo {

    private final Long _gkey;
    private final Long _pkey;

    /**
     * @param inGkey the work instruction's gkey
     * @param inPkey the work instruction's pkey
     */
    public CheJobsWiInfo(final Long inGkey, final Long inPkey) {
        _gkey = inGkey;
        _pkey = inPkey;
    }

    /** @return the work instruction's gkey */
    public Long getGkey() {
        return _gkey;
    }

    /** @return the work instruction's pkey */
    public Long getPkey() {
        return _pkey;
    }
}
