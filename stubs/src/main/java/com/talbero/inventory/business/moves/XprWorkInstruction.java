package com.talbero.inventory.business.moves;

/** Stand-in for the host platform's xpr work instruction: only what this module calls. */
public class XprWorkInstruction {
}
