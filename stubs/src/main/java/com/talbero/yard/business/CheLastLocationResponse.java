package com.talbero.yard.business;

/** Stand-in for the host platform's CheLastLocationResponse: only what this module calls. */
public class CheLastLocationResponse {
}
