package com.talbero.argo.business;

/** Stand-in for the host platform's CheUnitHandlingTypeEnum: only what this module calls. */
public enum CheUnitHandlingTypeEnum {
    CARRY, LIFT
}
