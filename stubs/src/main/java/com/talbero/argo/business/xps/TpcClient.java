package com.talbero.argo.business.xps;

/** Stand-in for the host platform's TpcClient: only what this module calls. */
public class TpcClient {
}
