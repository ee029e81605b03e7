package com.talbero.yard.business.decking;

/** Stand-in for the host platform's RowColumnRange: only what this module calls. */
public class RowColumnRange {
}
