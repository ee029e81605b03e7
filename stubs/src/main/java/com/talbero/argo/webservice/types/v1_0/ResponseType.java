package com.talbero.argo.webservice.types.v1_0;

/** Stand-in for the host platform's web service common response type: only what this module calls. */
public class ResponseType {

    private String _status;
    private QueryResultType[] _queryResults;
    private MessageCollectorType _messageCollector;

    /** @return the status */
    public String getStatus() {
        return _status;
    }

    /** @param inStatus the status */
    public void setStatus(final String inStatus) {
        _status = inStatus;
    }

    /** @return the query results */
    public QueryResultType[] getQueryResults() {
        return _queryResults;
    }

    /** @return the message collector */
    public MessageCollectorType getMessageCollector() {
        return _messageCollector;
    }

    /** @param inMessageCollector the message collector */
    public void setMessageCollector(final MessageCollectorType inMessageCollector) {
        _messageCollector = inMessageCollector;
    }
}
