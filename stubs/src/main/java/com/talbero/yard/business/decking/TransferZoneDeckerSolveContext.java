package com.talbero.yard.business.decking;

/** Stand-in for the host platform's TransferZoneDeckerSolveContext: only what this module calls. */
public class TransferZoneDeckerSolveContext {
}
