package com.talbero.inventory.business.bento;

/** Stand-in for the host platform's test form of its vessel-discharge message handler. */
public class TestVesselDischargeMessageHandler extends VesselDischargeMessageHandler {
}
