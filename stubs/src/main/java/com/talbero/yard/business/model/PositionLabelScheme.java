package com.talbero.yard.business.model;

/** Stand-in for the host platform's PositionLabelScheme: only what this module calls. */
public class PositionLabelScheme {
}
