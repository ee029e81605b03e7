package com.talbero.framework.presentation.ui.event;

/** Stand-in for the host's form value event: only what this module calls. */
public class CarinaFormValueEvent extends CarinaUIEvent {

    /** Creates an event of the given widget. */
    public CarinaFormValueEvent(final Object inSource) {
        super(inSource);
    }
}
