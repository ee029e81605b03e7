package com.talbero.yard.business.stow2.rules;

/** Stand-in for the host platform's AutomatedYardCraneDispatchRule: only what this module calls. */
public class AutomatedYardCraneDispatchRule {
}
