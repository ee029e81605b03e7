package com.talbero.argo.models;

/** Stand-in for the host platform's test setup model contract: only what this module calls. */
public interface N4SetupModel {
}
