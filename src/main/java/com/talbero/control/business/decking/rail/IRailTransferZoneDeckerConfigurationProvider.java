package com.talbero.control.business.decking.rail;

import com.talbero.optimization.portal.api.IConfigurationProvider;

/**
 * Configuration of the rail transfer zone decker.
 */
public interface IRailTransferZoneDeckerConfigurationProvider extends IConfigurationProvider {
}
