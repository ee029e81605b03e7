package com.talbero.services.business.rules;

/** Stand-in for the host platform's service rule: only what this module calls. */
public class ServiceRule {
}
