package com.talbero.control.business.swap;

/**
 * TODO
 */
public enum LoadSwapInitiator
{
	ECS,
	N4
}
