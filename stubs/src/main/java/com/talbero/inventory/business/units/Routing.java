package com.talbero.inventory.business.units;

/** Stand-in for the host platform's routing: only what this module calls. */
public class Routing {
}
