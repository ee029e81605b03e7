package com.talbero.control.timelines.model;

/**
 * LiftMode.
 */
public enum LiftMode {

    ;
}
