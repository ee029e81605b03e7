package com.talbero.services.business.atoms;

/** Stand-in for the host platform's service rule types: the ones this module uses. */
public enum ServiceRuleTypeEnum {
    /** A hold that an event releases. */
    SIMPLE_HOLD,
    /** A permission that an event grants. */
    SIMPLE_PERMISSION
}
