package com.talbero.argo.business.reference;

/** Stand-in for the host platform's country reference: only what this module calls. */
public class RefCountry {

    private final String _id;

    /**
     * Creates the country.
     *
     * @param inId the country code
     */
    public RefCountry(final String inId) {
        _id = inId;
    }

    /** @return the country code */
    public String getId() {
        return _id;
    }
}
