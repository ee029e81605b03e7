package com.talbero.argo.webservice.types.v1_0;

/** Stand-in for the host platform's web service query result type: only what this module calls. */
public class QueryResultType {

    private String _result;

    /** @return the result text */
    public String getResult() {
        return _result;
    }

    /** @param inResult the result text */
    public void setResult(final String inResult) {
        _result = inResult;
    }
}
