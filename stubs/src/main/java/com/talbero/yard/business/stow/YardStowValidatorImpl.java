package com.talbero.yard.business.stow;

/** Stand-in for the host platform's YardStowValidatorImpl: only what this module calls. */
public class YardStowValidatorImpl {
}
