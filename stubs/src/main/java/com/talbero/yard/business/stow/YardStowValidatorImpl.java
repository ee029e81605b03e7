package com.talbero.yard.business.stow;

/** Stand-in for the host platform's yard stow validator implementation: only what this module calls (its class, for logging). */
public class YardStowValidatorImpl {

}
