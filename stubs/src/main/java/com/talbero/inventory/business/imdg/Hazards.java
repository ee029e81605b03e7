package com.talbero.inventory.business.imdg;

/** Stand-in for the host platform's hazards: only what this module calls. */
public class Hazards {
}
