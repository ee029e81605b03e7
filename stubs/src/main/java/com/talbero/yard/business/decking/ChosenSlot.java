package com.talbero.yard.business.decking;

/** Stand-in for the host platform's ChosenSlot: only what this module calls. */
public class ChosenSlot {
}
