package com.talbero.inventory.business.bento;

/** Stand-in for the host platform's test handler of expert-decker equipment-control messages. */
public class TestXDEcMessageHandler extends XDEcMessageHandler {
}
