package com.talbero.inventory.business.moves;

/** Stand-in for the host platform's mock ec handler: only what this module calls. */
public class MockEcHandler {
}
