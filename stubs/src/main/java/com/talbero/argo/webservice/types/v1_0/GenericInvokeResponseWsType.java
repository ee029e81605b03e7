package com.talbero.argo.webservice.types.v1_0;

/** Stand-in for the host platform's web service generic invoke response type: only what this module calls. */
public class GenericInvokeResponseWsType {

    private ResponseType _commonResponse;

    /** @return the common response */
    public ResponseType getCommonResponse() {
        return _commonResponse;
    }
}
