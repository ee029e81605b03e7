package com.talbero.yard.business.decking;

/** Stand-in for the host platform's DeckingDoorOrientationUtils: only what this module calls. */
public class DeckingDoorOrientationUtils {
}
