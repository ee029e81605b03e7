package com.talbero.inventory.business.moves;

/** Stand-in for the host platform's move time test utils: only what this module calls. */
public class MoveTimeTestUtils {
}
