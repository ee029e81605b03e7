package com.talbero.yard.business.model;

/** Stand-in for the host platform's IDistanceEndpoint: only what this module calls. */
public interface IDistanceEndpoint {
}
