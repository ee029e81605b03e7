package com.talbero.framework.presentation.ui.text;

/** Stand-in for the host's text dialog settings: only what this module calls. */
public class DefaultTextDialogConfig {

    private boolean _allowsRefresh;
    private boolean _appendCaptureContext;

    /** Sets whether the dialog offers a refresh. */
    public void setAllowsRefresh(final boolean inAllowsRefresh) {
        _allowsRefresh = inAllowsRefresh;
    }

    /** Sets whether the capture context is added to the text. */
    public void setAppendCaptureContext(final boolean inAppendCaptureContext) {
        _appendCaptureContext = inAppendCaptureContext;
    }
}
