package com.talbero.argo.business.reference;

/** Stand-in for the host platform's UN location code: only what this module calls. */
public class UnLocCode {

    private final String _unlocId;
    private final RefCountry _unlocCntry;

    /**
     * Creates the code; its first two letters name the country.
     *
     * @param inUnlocId the code
     */
    public UnLocCode(final String inUnlocId) {
        _unlocId = inUnlocId;
        _unlocCntry = new RefCountry(inUnlocId.length() >= 2 ? inUnlocId.substring(0, 2) : inUnlocId);
    }

    /** @return the country */
    public RefCountry getUnlocCntry() {
        return _unlocCntry;
    }
}
