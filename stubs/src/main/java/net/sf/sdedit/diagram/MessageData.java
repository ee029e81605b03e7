/** Stand-in for the sdedit library's message data (not served by a registry): only what this module calls. */
package net.sf.sdedit.diagram;

/**
 * One message of a sequence diagram: from the caller's lifeline to the callee's, with its text.
 */
public class MessageData {

    private String _message;
    private String _caller;
    private String _callee;

    /**
     * @param inMessage the message's text
     */
    public void setMessage(final String inMessage) {
        _message = inMessage;
    }

    /**
     * @return the message's text
     */
    public String getMessage() {
        return _message;
    }

    /**
     * @param inCaller the name of the lifeline the message comes from
     */
    public void setCaller(final String inCaller) {
        _caller = inCaller;
    }

    /**
     * @return the name of the lifeline the message comes from
     */
    public String getCaller() {
        return _caller;
    }

    /**
     * @param inCallee the name of the lifeline the message goes to; unset for a message to the caller itself
     */
    public void setCallee(final String inCallee) {
        _callee = inCallee;
    }

    /**
     * @return the name of the lifeline the message goes to, or null for a message to the caller itself
     */
    public String getCallee() {
        return _callee;
    }
}
