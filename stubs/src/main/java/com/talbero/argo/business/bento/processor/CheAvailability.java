package com.talbero.argo.business.bento.processor;

/** Stand-in for the host platform's CHE availability request to the equipment controller: only what this module calls. */
public class CheAvailability {

    private final Long _cheGkey;

    /**
     * @param inCheGkey the CHE whose availability is set
     */
    public CheAvailability(final Long inCheGkey) {
        _cheGkey = inCheGkey;
    }

    /** Tells the equipment controller the CHE is available; not available outside the host platform. */
    public void makeCheAvailable() {
        throw new UnsupportedOperationException("makeCheAvailable needs the host platform");
    }

    /** Tells the equipment controller the CHE is unavailable; not available outside the host platform. */
    public void makeCheUnavailable() {
        throw new UnsupportedOperationException("makeCheUnavailable needs the host platform");
    }
}
