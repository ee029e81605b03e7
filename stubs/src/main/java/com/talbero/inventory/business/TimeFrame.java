package com.talbero.inventory.business;

/** Stand-in for the host platform's time frame: only what this module calls. */
public enum TimeFrame {
}
