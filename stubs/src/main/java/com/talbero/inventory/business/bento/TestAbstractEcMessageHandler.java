package com.talbero.inventory.business.bento;

/** Stand-in for the host platform's test abstract ec message handler: only what this module calls. */
public class TestAbstractEcMessageHandler {
}
