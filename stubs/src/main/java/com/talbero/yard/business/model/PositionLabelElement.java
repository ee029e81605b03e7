package com.talbero.yard.business.model;

/** Stand-in for the host platform's PositionLabelElement: only what this module calls. */
public class PositionLabelElement {
}
