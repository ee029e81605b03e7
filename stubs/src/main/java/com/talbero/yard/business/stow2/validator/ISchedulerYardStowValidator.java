package com.talbero.yard.business.stow2.validator;

/** Stand-in for the host platform's ISchedulerYardStowValidator: only what this module calls. */
public interface ISchedulerYardStowValidator {
}
