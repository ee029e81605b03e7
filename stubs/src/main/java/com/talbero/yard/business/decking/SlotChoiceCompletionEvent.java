package com.talbero.yard.business.decking;

/** Stand-in for the host platform's SlotChoiceCompletionEvent: only what this module calls. */
public class SlotChoiceCompletionEvent {
}
