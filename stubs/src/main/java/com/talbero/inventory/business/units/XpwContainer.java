package com.talbero.inventory.business.units;

/** Stand-in for the host platform's xpw container: only what this module calls. */
public class XpwContainer {
}
