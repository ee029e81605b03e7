package com.talbero.yard.business.stow;

/** Stand-in for the host platform's IYardStowValidator: only what this module calls. */
public interface IYardStowValidator {
}
