package com.talbero.control.business.decking.rail;

import com.talbero.optimization.portal.api.IDataProvider;

/**
 * Data provider of the rail transfer zone decker.
 */
public interface IRailTransferZoneDeckerDataProvider extends IDataProvider {
}
