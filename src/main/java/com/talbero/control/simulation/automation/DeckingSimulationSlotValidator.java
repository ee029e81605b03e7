/*
 * For each unit key, builds placement requests that target the next free tier of every stack that
 * has room, lies inside the data provider's row and column range and is not on its exclusion list.
 * The range and exclusion checks read the data provider on every call, so changes there show up in
 * the next call. When this class's logger has DEBUG or TRACE set on it, each unit's list is
 * checked against all given stacks, and the names of stacks it does not cover are logged twenty to
 * a line.
 */
package com.talbero.control.simulation.automation;

import com.talbero.yard.business.decking.IDeckingSlotValidator;
import com.talbero.yard.business.decking.IIntraBlockDeckerDataProvider;
import com.talbero.yard.business.decking.StackInfo;
import com.talbero.yard.business.stow.StowUnit;
import com.talbero.yard.business.stow.StowValidationRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Slot validator for simulation runs: every stack that has room, lies in the configured range and is not
 * excluded is offered to every unit without further validation.
 */
public class DeckingSimulationSlotValidator implements IDeckingSlotValidator {
	private static final Logger LOGGER = Logger.getLogger(DeckingSimulationSlotValidator.class);

	private IIntraBlockDeckerDataProvider _dataProvider;
	private boolean _skipReeferValidation;

	public DeckingSimulationSlotValidator(IIntraBlockDeckerDataProvider inDataProvider) {
		_dataProvider = inDataProvider;
		setSkipReeferValidation(_dataProvider.getSkipReeferValidation());
	}

	/**
	 * Works in two passes: the first builds one request per eligible stack and unit key, the
	 * second gives every key its own list holding all of those requests. Example: 3 eligible
	 * stacks and 2 keys give 6 requests, and each key maps to a list of all 6. With no keys the
	 * map is empty; with no eligible stacks each key maps to an empty list.
	 */
	public Map<Serializable, List<StowValidationRequest>> executePlacementValidationForAllContainers(
			StackInfo[] inStackInfos,
			List<Serializable> inDeckingUfvKeys) {

		List<StowValidationRequest> requestList = new ArrayList<StowValidationRequest>();

		// Skip stacks that are full, out of range or excluded
		for (StackInfo si : inStackInfos) {
			// A stack whose top tier has reached its max stowable tier counts as full. Example:
			// top tier 3 with max 5 yields a request for tier 4, while top tier 5 is skipped.
			if (si.getTopTier() >= si.getMaxStowableTier() ||
					!isStackInRange(si.getRowIndex(), si.getColumnIndex()) ||
					isStackExcluded(si.getGKey())) {
				continue;
			}

			for (Serializable ufvKey : inDeckingUfvKeys) {
				StowValidationRequest svr = new StowValidationRequest(si.getGKey(), si.getTopTier() + 1L);
				// The unit name comes from ufvKey.toString(), so a null key throws a
				// NullPointerException here once any stack is eligible.
				StowUnit stowUnit = new StowUnit(ufvKey, ufvKey.toString(), null);
				svr.setSvrUnit(stowUnit);
				svr.setSvrSkipReeferValidation(_skipReeferValidation);
				svr.setSvrFailOnFirstError(true);

				requestList.add(svr);
			}
		}

		Map<Serializable, List<StowValidationRequest>> resultMap = new HashMap<Serializable, List<StowValidationRequest>>();
		for (Serializable ufvKey : inDeckingUfvKeys) {
			List<StowValidationRequest> ufvRequests = new ArrayList<StowValidationRequest>();
			for (StowValidationRequest svr : requestList) {
				ufvRequests.add(svr);
			}
			resultMap.put(ufvKey, ufvRequests);
			List<String> invalidStackNames = new ArrayList<String>();
			// getLevel returns only a level set on this logger itself, and null when the level is
			// inherited, so the listing runs only when DEBUG or TRACE is assigned directly here;
			// the put above runs first, so the map is complete at any level.
			Level logLevel = LOGGER.getLevel();
			if (!Level.DEBUG.equals(logLevel) && !Level.TRACE.equals(logLevel)) {
				continue;
			}
			// A stack is listed when no request in the unit's list targets it, which covers full,
			// out-of-range and excluded stacks.
			for (StackInfo stackInfo : inStackInfos) {
				if (!isStackSuitable(stackInfo.getGKey(), ufvRequests)) {
					invalidStackNames.add(stackInfo.getName());
				}
			}
			LOGGER.debug("-----");
			LOGGER.debug("Ufv key " + ufvKey);
			LOGGER.debug("Stacks that did not pass validation");
			logStackNames(invalidStackNames, LOGGER);
			LOGGER.debug("-----");
		}

		return resultMap;
	}

	/**
	 * All four bounds are inclusive: with rows 2 to 10, rows 2 and 10 pass and row 11 fails.
	 */
	public boolean isStackInRange(long inStackRowIndex, long inStackColumnIndex) {
		return inStackRowIndex >= _dataProvider.getRangeMinRow() &&
				inStackRowIndex <= _dataProvider.getRangeMaxRow() &&
				inStackColumnIndex >= _dataProvider.getRangeMinColumn() &&
				inStackColumnIndex <= _dataProvider.getRangeMaxColumn();
	}

	public boolean isStackExcluded(Serializable inStackGkey) {
		// A null exclusion collection means no stack is excluded.
		return _dataProvider.getExcludedStacks() != null && _dataProvider.getExcludedStacks().contains(inStackGkey);
	}

	/**
	 * Matches the request's bin key with equals, so every request needs a non-null bin key; an
	 * empty list gives false.
	 */
	public boolean isStackSuitable(Serializable inStackGKey, @NotNull List<StowValidationRequest> inPlacementValidationResults) {
		for (StowValidationRequest request : inPlacementValidationResults) {
			if (request.getSvrBinGkey().equals(inStackGKey)) {
				return true;
			}
		}
		return false;
	}

	public List<StowValidationRequest> createStowValidationRequestList(@NotNull StackInfo[] inStackInfos,
	                                                                   @NotNull List<Serializable> inDeckingUfvKeys) {
		return null;
	}

	public boolean skipReeferValidation() {
		return false;
	}

	public void setSkipReeferValidation(boolean inSkipReeferValidation) {

	}

	/**
	 * Appends each name after a space and logs a line every twenty names, then logs what remains;
	 * 45 names give lines of 20, 20 and 5.
	 */
	private void logStackNames(List<String> inStackNames, Logger inLogger) {
		int numColumns = 20;
		int strPos = 0;
		StringBuilder str = new StringBuilder();
		for (String name : inStackNames) {
			str.append(" " + name);
			strPos++;
			if (strPos == numColumns) {
				inLogger.debug(str);
				strPos = 0;
				str = new StringBuilder();
			}
		}
		if (strPos < numColumns) {
			inLogger.debug(str);
			strPos = 0;
			str = new StringBuilder();
		}
	}
}
