package com.talbero.extension.handler;

/** Stand-in for the host platform's response of a general code extension: only what this module calls. */
public class GeneralN4CodeExtensionResponse extends AbstractExtensionResponse {

    private Object _result;

    /** @return the result the extension gave */
    public Object getResult() {
        return _result;
    }

    /** Sets the result the extension gave. */
    public void setResult(final Object inResult) {
        _result = inResult;
    }
}
