package com.talbero.inventory.business.bento;

/** Stand-in for the host platform's test vessel discharge message handler: only what this module calls. */
public class TestVesselDischargeMessageHandler {
}
