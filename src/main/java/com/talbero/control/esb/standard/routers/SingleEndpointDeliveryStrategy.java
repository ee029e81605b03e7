/*
 * Gives the standard routers' package a constructor-only subclass, so every behaviour comes from
 * the TEAMS strategy it extends.
 */
package com.talbero.control.esb.standard.routers;

import org.jetbrains.annotations.NotNull;

/**
 * Delivery strategy that always chooses the same endpoint, whatever the message contents; the standard
 * routers' name for the strategy of the same name in the TEAMS package.
 */
public class SingleEndpointDeliveryStrategy extends com.talbero.control.eci.teams.SingleEndpointDeliveryStrategy {

	/**
	 * @param inEndpoint the endpoint every message is delivered to
	 */
	public SingleEndpointDeliveryStrategy(@NotNull String inEndpoint) {
		// The endpoint name is handed on unchanged.
		super(inEndpoint);
	}
}
