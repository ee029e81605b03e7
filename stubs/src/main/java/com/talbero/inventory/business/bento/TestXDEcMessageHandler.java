package com.talbero.inventory.business.bento;

/** Stand-in for the host platform's test xdec message handler: only what this module calls. */
public class TestXDEcMessageHandler {
}
