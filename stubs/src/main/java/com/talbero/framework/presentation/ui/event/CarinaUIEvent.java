package com.talbero.framework.presentation.ui.event;

/** Stand-in for the host's UI event: only what this module calls. It names its source. */
public class CarinaUIEvent {

    private final Object _source;

    /** Creates an event of the given source. */
    public CarinaUIEvent(final Object inSource) {
        _source = inSource;
    }

    /** @return the source of the event */
    public Object getSource() {
        return _source;
    }
}
