package com.talbero.control.portal;

/**
 * TODO
 */
public interface IBollardWaypointProvider {
}
