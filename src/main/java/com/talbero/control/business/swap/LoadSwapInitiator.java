/*
 * BaseLoadSwapConfiguration returns N4 as its allowed initiator.
 */
package com.talbero.control.business.swap;

/**
 * Who initiated a load swap.
 */
public enum LoadSwapInitiator
{
	ECS,
	N4
}
