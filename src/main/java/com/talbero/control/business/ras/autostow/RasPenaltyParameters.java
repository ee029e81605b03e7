/*
 * Holds decking penalty settings as a map from penalty id to string value and converts a stored
 * value to a double on request. preparePenalties fills the map from an extension library looked up
 * by name in the thread's user context. It must run before getDeckingPenalty; otherwise the map
 * stays empty and every lookup throws.
 */
package com.talbero.control.business.ras.autostow;

import com.talbero.argo.ContextHelper;
import com.talbero.external.framework.util.ExtensionUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.business.decking.DeckingPenaltyParametersDataMissingException;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RasPenaltyParameters {
	private Map<String, String> _deckingParametersMap = new HashMap<String, String>();

	public RasPenaltyParameters() {
		super();
	}

	/**
	 * "32767" maps to Double.MAX_VALUE, "N" to 0 and "Y" to 1 (case-insensitive), and anything
	 * else is parsed, so "2.5" gives 2.5 and "abc" throws NumberFormatException. The strategy name
	 * is used only in the error message.
	 */
	public double getDeckingPenalty(@NotNull String inStrategyName, @NotNull String inPenaltyID) throws DeckingPenaltyParametersDataMissingException {
		if ( _deckingParametersMap.isEmpty() ) {
			throw new DeckingPenaltyParametersDataMissingException("Cannot fetch RAS decking penalty. _deckingParametersMap is null");
		}
		String value = ( _deckingParametersMap.get(inPenaltyID) );

		if(value == null) {
			throw new DeckingPenaltyParametersDataMissingException("Cannot fetch decking penalty for strategy = " + inStrategyName
					+ (" PenaltyId = ") + inPenaltyID
					+ " as the value for the penalty is null.");
		}
		else if(isDeckingPenaltyStringNaN(value)) { //If string value is "32767" then return Max
			return Double.MAX_VALUE; 
		}
		else if(value.equalsIgnoreCase("N")) {
			return Double.valueOf(0);
		}
		else if(value.equalsIgnoreCase("Y")) {
			return Double.valueOf(1);
		}
		return Double.valueOf(value);
	}

	/**
	 * When no provider is found, the map is left as it was, which is empty on a new instance.
	 */
	public void preparePenalties() {
		LOGGER.debug("Preparing RAS decking penalty params");
		IRailAutoStowParamsProvider rasParams = getRailAutoStowParamsProvider();
		if (rasParams != null) {
			this._deckingParametersMap = rasParams.getRasPenaltyParams();
		}
	}

	/**
	 * Returns null when the extension is absent or the lookup raises a BizViolation, logging
	 * either case.
	 */
	private IRailAutoStowParamsProvider getRailAutoStowParamsProvider() {
		try {
			Object extension = ExtensionUtils.getLibrary(ContextHelper.getThreadUserContext(), RAIL_AUTO_STOW_PARAMS_PROVIDER);
			if (extension != null) {
				return (IRailAutoStowParamsProvider) extension;
			}
			LOGGER.error("Caught error while reading RAIL_AUTO_STOW_PARAMS_PROVIDER groovy");
		} catch (BizViolation bv) {
			LOGGER.error(bv);
		}
		return null;
	}

	/**
	 * Returns the live map, so changes made through it affect later penalty lookups.
	 */
	public Map<String, String> getDeckingParametersMap() {
		return _deckingParametersMap;
	}

	private boolean isDeckingPenaltyStringNaN(String inValueString) {
		return PENALTY_XXXXXX.equalsIgnoreCase(inValueString);
	}

	private static final String RAS_SHARED_PARAM_ID = "RSPRM1";
	private static final String PENALTY_XXXXXX = "32767";
	private static final String RAIL_AUTO_STOW_PARAMS_PROVIDER = "RailAutoStowParamsProvider";
	private static final Logger LOGGER = Logger.getLogger(RasPenaltyParameters.class);
}
