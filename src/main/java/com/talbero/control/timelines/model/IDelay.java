/*
 * Pairs a delay interval with a cause note that can be changed, and judges whether the delay is
 * uncategorized from the cause set at the time of the call.
 */
package com.talbero.control.timelines.model;

import com.talbero.control.timelines.story.Note;
import com.talbero.control.timelines.story.NoteType;

/**
 * An interval of delay together with a note that names its cause.
 */
public interface IDelay extends IInterval {

    /**
     * @return the note naming the cause of the delay
     */
    Note getCause();

    /**
     * @param inCause the note naming the cause of the delay
     */
    void setCause(Note inCause);

    /**
     * @return whether the cause of the delay is not yet known
     */
    default boolean isUncategorized() {
        // The test is the UNCATEGORIZED_DELAY note type's apply on the current cause, so a later
        // setCause can change the answer.
        return NoteType.UNCATEGORIZED_DELAY.apply(getCause());
    }
}
