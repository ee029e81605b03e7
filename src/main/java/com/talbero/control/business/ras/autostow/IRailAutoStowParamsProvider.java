package com.talbero.control.business.ras.autostow;

import java.util.Map;

/**
 * Provides the penalty parameters of rail auto stow.
 */
public interface IRailAutoStowParamsProvider {

	/**
	 * @return the penalty parameters, by name
	 */
	Map<String, String> getRasPenaltyParams();
}
