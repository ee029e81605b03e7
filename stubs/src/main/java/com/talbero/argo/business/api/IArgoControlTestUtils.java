package com.talbero.argo.business.api;

/** Stand-in for the host platform's control test helper contract, which this module implements. */
public interface IArgoControlTestUtils {
}
