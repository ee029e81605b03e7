package com.talbero.yard.business.stow2;

/** Stand-in for the host platform's YardStowValidatorMixin: only what this module calls. */
public interface YardStowValidatorMixin {
}
