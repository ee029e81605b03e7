package com.talbero.yard.business.stow;

/** Stand-in for the host platform's StowValidationRequest: only what this module calls. */
public class StowValidationRequest {
}
