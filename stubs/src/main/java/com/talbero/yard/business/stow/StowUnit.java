package com.talbero.yard.business.stow;

/** Stand-in for the host platform's StowUnit: only what this module calls. */
public class StowUnit {
}
