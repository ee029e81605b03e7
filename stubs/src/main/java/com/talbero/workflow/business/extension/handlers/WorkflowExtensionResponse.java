package com.talbero.workflow.business.extension.handlers;

import com.talbero.extension.handler.AbstractExtensionResponse;

import java.util.Map;

/** Stand-in for the host platform's response of a workflow code extension: only what this module calls. */
public class WorkflowExtensionResponse extends AbstractExtensionResponse {

    private Map<String, Object> _results;

    /** @return the results the extension gave */
    public Map<String, Object> getResults() {
        return _results;
    }

    /** Sets the results the extension gave. */
    public void setResults(final Map<String, Object> inResults) {
        _results = inResults;
    }
}
