package com.talbero.yard.business.stow2;

/** Stand-in for the host platform's test mixin for yard stow validation: only what this module calls or implements. */
public interface YardStowValidatorMixin {

}
