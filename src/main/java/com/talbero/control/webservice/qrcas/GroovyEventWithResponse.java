/*
 * Extends GroovyEvent with a list that collects Groovy response strings. addResponse ignores null,
 * clearResponses empties the list, and getGroovyResponses exposes it.
 */
package com.talbero.control.webservice.qrcas;

import com.talbero.argo.business.api.Serviceable;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.event.GroovyEvent;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 *
 * Convenience override of {@link GroovyEvent} to hold the groovy responses.
 *
 */

public class GroovyEventWithResponse extends GroovyEvent {
    private final ArrayList<String> _groovyResponses = new ArrayList<>();
    public GroovyEventWithResponse(Event inEvent, Serviceable inServiceable) {
        super(inEvent, inServiceable);
    }

    public void addResponse(@Nullable final String inResponse) {
        if (inResponse != null) {
            _groovyResponses.add(inResponse);
        }
    }

    /**
     * This returns the live list, not a copy, so a later addResponse or clearResponses changes
     * what the caller holds.
     */
    public List<String> getGroovyResponses() {
        return _groovyResponses;
    }

    public void clearResponses() {
        _groovyResponses.clear();
    }
}
