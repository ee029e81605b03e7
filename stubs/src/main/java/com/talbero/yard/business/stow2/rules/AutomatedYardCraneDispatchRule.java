package com.talbero.yard.business.stow2.rules;

/** Stand-in for the host platform's stow rule for automated yard crane dispatch: only what this module calls. */
public class AutomatedYardCraneDispatchRule {

}
