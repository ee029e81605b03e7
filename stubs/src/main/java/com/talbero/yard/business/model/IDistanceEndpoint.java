package com.talbero.yard.business.model;

/** Stand-in for the host platform's end point of a distance measure: only what this module calls. */
public interface IDistanceEndpoint {

    /** @return the object (a bin, a bollard, ...) that the end point stands for */
    <T> T getEndpoint();
}
