package com.talbero.argo.webservice.types.v1_0;

/** Stand-in for the host platform's web service message type: only what this module calls. */
public class MessageType {

    private String _message;
    private String _severityLevel;

    /** @return the message text */
    public String getMessage() {
        return _message;
    }

    /** @param inMessage the message text */
    public void setMessage(final String inMessage) {
        _message = inMessage;
    }

    /** @return the severity level */
    public String getSeverityLevel() {
        return _severityLevel;
    }
}
