package com.talbero.yard.business.decking;

/** Stand-in for the host platform's IDeckingSlotValidator: only what this module calls. */
public interface IDeckingSlotValidator {
}
