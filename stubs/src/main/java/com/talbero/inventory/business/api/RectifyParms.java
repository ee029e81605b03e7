package com.talbero.inventory.business.api;

/** Stand-in for the host platform's rectify parms: only what this module calls. */
public class RectifyParms {
}
