package com.talbero.control.portal.dtm.providers;

/**
 * IManeuverProvider.
 */
public interface IManeuverProvider {
}
