/*
 * Both addCarrierCall overloads always throw, and no calls are kept.
 */
package com.talbero.argo.business.model;

/** Stand-in for the host platform's itinerary of a carrier visit: only what this module calls. */
public class Itinerary {

    /** Adds a port of call; not available outside the host platform. */
    public void addCarrierCall(final String inPointId, final String inCallNumber, final String[] inPointAliases) {
        throw new UnsupportedOperationException("addCarrierCall needs the host platform");
    }

    /** Adds a port of call; not available outside the host platform. */
    public void addCarrierCall(final String inPointId, final String inCallNumber, final String inCallSequence, final String[] inPointAliases) {
        throw new UnsupportedOperationException("addCarrierCall needs the host platform");
    }
}
