package com.talbero.inventory.business.bento;

/** Stand-in for the host platform's vessel discharge message handler: only what this module calls. */
public class VesselDischargeMessageHandler {
}
