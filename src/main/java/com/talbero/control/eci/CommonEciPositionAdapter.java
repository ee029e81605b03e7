/*
 * Turns a dot-delimited ECI position string into the location fields this adapter inherits:
 * location type, location id and slot, plus spreader, hoist, trolley, door and carry details where
 * the position type has them. doParse splits the raw string and runs parseLocationElements inside
 * a persistence callback. The first element, after alias mapping, chooses an EciPosType, and the
 * remaining elements go to a parser for that type. Yard-based parsers resolve blocks, sections and
 * stacks from the thread yard's bin model to build a slot name. A failure calls setError and
 * usually leaves the slot empty. Static maps translate between ECI spreader and hoist codes and
 * SpreaderOrientation enums.
 */
package com.talbero.control.eci;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.EciCraneTrolleyType;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.persistence.hibernate.PersistenceTemplatePropagationRequired;
import com.talbero.framework.portal.Tuple;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.spatial.BinField;
import com.talbero.spatial.BlockField;
import com.talbero.spatial.business.atoms.BinNameTypeEnum;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.spatial.business.model.block.AbstractStack;
import com.talbero.yard.YardField;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.PositionLabelElement;
import com.talbero.yard.business.model.PositionLabelScheme;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

/**
 * Each parse method writes the fields it inherits, such as _locType, _locId and _locSlot, rather
 * than returning a value. Callers read the result through the superclass once doParse has run.
 */
public class CommonEciPositionAdapter extends AbstractEciPositionAdapter {

	/**
	 * The raw position may be null. It is only checked and split later, in doParse, where a null
	 * or empty value becomes an error.
	 */
	public CommonEciPositionAdapter(@NotNull final UserContext inUserContext, @Nullable final String inRawPosition) {
		super(inUserContext, inRawPosition);
	}

	@Override
	protected void doParse() {
		// The assert guards against parsing twice. _parsed is set before any work, so a failed
		// parse still counts as parsed. The type is reset to UNKNOWN first, so every early return
		// leaves a defined type.
		assert !_parsed;
		_parsed = true;
		_eciPosType = EciPosType.UNKNOWN;
		if (_rawPosition == null || _rawPosition.isEmpty()) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(String.format("ECI position(%s) could not be converted into an N4 position", _rawPosition));
			}
			setError();
			return;
		}

		// The split drops trailing empty strings. A raw value made only of delimiters, such as
		// "...", yields a zero-length array, and the next check catches that case.
		final String[] parts = _rawPosition.split(LOC_DELIMITER_REGEXP);
		if (parts.length < 1) {
			setError();
			LOGGER.error(String.format("wrong number of elements(%s) received for ECI location(%s)", "zero", _rawPosition));
			return;
		}
		// Parsing runs inside a PersistenceTemplate callback so the block, section and stack
		// lookups below happen within a persistence transaction. A BizViolation thrown by any
		// parser is logged and turned into setError here. Other exceptions are not caught.
		final PersistenceTemplate pt = new PersistenceTemplatePropagationRequired(_userContext);
		pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				try {
					parseLocationElements(parts);
				} catch (BizViolation bizViolation) {
					LOGGER.error(String.format("error(s) encountered while parsing ECI location(%s): %s", _rawPosition, bizViolation));
					setError();
				}
			}
		});
	}

	/**
	 * inElements holds the whole split array, with the prefix at index 0. The length validator, if
	 * present, sees the whole array. The type-specific parsers get only the elements after the
	 * prefix.
	 */
	protected void parseLocationElements(@NotNull final String... inElements) throws BizViolation {
		assert (inElements.length > 0);
		// This is a view that skips the prefix. For "VESSEL" alone it is empty, which
		// parseVesselPosition accepts as a generic vessel.
		final List<String> positionElements = Arrays.asList(inElements).subList(1, inElements.length);
		if (_eciPositionLengthValidator != null) {
			String validationComplaints;
			validationComplaints = _eciPositionLengthValidator.getLengthValidationComplaints(inElements);
			if (validationComplaints != null) {
				// The thrown violation carries the validator's complaint text and is caught in
				// doParse.
				throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, validationComplaints);
			}
		}
		// getCompatiblePrefix returns null only for a null input. Elements produced by split are
		// never null, so this check should always pass.
		final String prefix = Preconditions.checkNotNull(getCompatiblePrefix(inElements[0]), "missing prefix");
		EciPosType posType;
		try {
			// valueOf is exact and case-sensitive. An unknown prefix such as "yard" or "FOO"
			// throws, which is recorded as UNKNOWN plus an error instead of being propagated.
			posType = EciPosType.valueOf(prefix);
		} catch (IllegalArgumentException e) {
			ExceptionUtils.traceIgnoredException(LOGGER, e);
			_eciPosType = EciPosType.UNKNOWN;
			setError();
			return;
		}
		_eciPosType = posType;
		// Several types share a parser. The end transfer-zone types differ only in the rack filter
		// they pass: lanes must not be racks, RCRACK must be a rack, and RECH, XRAY and MAINT
		// accept either. NOT_ON_TERMINAL sets only the location type and leaves the id and slot
		// untouched. Any constant not listed here is an error.
		switch (posType) {
			case NOT_ON_TERMINAL:
				_locType = LocTypeEnum.COMMUNITY;
				break;
			case YARD:
				parseYardPosition(positionElements);
				break;
			case QCLANE:
			case QCTP:
				parseQcAndLane(positionElements);
				break;
			case VESSEL:
				parseVesselPosition(positionElements);
				break;
			case AHT:
				parseAhtPosition(positionElements);
				break;
			case ASCSPREADER:
				parseAscSpreaderPosition(positionElements);
				break;
			case QCSPREADER:
				parseQcSpreaderPosition(positionElements);
				break;
			case QCPLATFORM:
				parseQcPlatformPosition(positionElements);
				break;
			case QCSTACK:
				parseQcStackPosition(positionElements);
				break;
			case WSTP:
			case LSTP:
			case RCTP:
			case HIGHROW_TZ:
			case LOWROW_TZ:
				parseEndTzPosition(positionElements, RackRequirement.MUST_NOT_BE_RACK);
				break;
			case CLTP:
			case CLRACK:
			case HIGHCOL_TZ:
			case LOWCOL_TZ:
				parseSideTzPosition(positionElements);
				break;
			case WSRACK:
			case LSRACK:
				parseEndRackPosition(positionElements);
				break;
			case RCRACK:
				parseEndTzPosition(positionElements, RackRequirement.MUST_BE_RACK);
				break;
			case RECH:
			case XRAY:
			case MAINT:
				parseEndTzPosition(positionElements, RackRequirement.UNDEFINED);
				break;
			case PBUFFER:
				parseParallelBufferPosition(positionElements);
				break;
			case RAILCAR:
				parseRailcarPosition(positionElements);
				break;
			case TRUCK:
				parseTruckPosition(positionElements);
				break;
			default:
				setError();
				break;
		}
	}

	@Nullable
	private static String getCompatiblePrefix(@Nullable final String inPrefix) {
		final String convertedPrefix;
		if (PREFIX_AGV.equals(inPrefix)) {
			convertedPrefix = EciPosType.AHT.name();
		} else if (PREFIX_XRAY.equals(inPrefix)) {
			convertedPrefix = EciPosType.XRAY.name();
		} else if (PREFIX_PBUFFER.equals(inPrefix)) {
			convertedPrefix = EciPosType.PBUFFER.name();
		} else {
			convertedPrefix = inPrefix;
		}
		return convertedPrefix;
	}

	/**
	 * Expects a block followed by up to four values: two coordinates, a tier and a door direction.
	 * With one element the slot is just the block name. With two, the second element is not read,
	 * and row and column stay empty.
	 */
	protected void parseYardPosition(@NotNull final List<String> inElements) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("parsing YARD position(%s)", inElements));
		}
		final int minimumNumberOfElements = 1;
		final int maximumNumberOfElements = 5;
		// The allowed range is 1 to 5 elements. Outside it the method flags an error before
		// touching any location field.
		if (!isElementVectorCorrectSize(inElements, minimumNumberOfElements, maximumNumberOfElements)) {
			setError();
			return;
		}

		final Yard threadYard = ContextHelper.getThreadYard();
		assert threadYard != null : "thread yard is null";
		_locType = LocTypeEnum.YARD;
		_locId = threadYard.getLocId();
		// The slot is cleared first so that a failed lookup below leaves it empty rather than
		// holding a value from an earlier step.
		_locSlot = "";

		final String blockName = inElements.get(0);
		final YardBinModel binModel = getYardBinModel(threadYard);
		final StackBlock block = StackBlock.findStackBlock(binModel, blockName);
		if (block == null) {
			LOGGER.error(String.format("can't find block(%s) referenced for ECI location(%s)", blockName, _rawPosition));
			setError();
			return;
		}

		if (inElements.size() == 1) {
			_locSlot = blockName;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("determined slot(%s) using from blockName(%s)", _locSlot, blockName));
			}
			return;
		}

		// Maps a label element type to the number of characters it uses, read from the block's
		// label scheme. Types 2, 1 and 0 give the widths for row, column and tier below.
		final Map<Integer, Short> schemeMap = new HashMap<Integer, Short>(16);

		final PositionLabelScheme scheme = new PositionLabelScheme(block.getAyblkLabelSchemeHost());
		// Walks the scheme's format elements in order. It stops at the first null element, or just
		// after storing an element of type 4.
		for (int index = 0; ; index++) {
			PositionLabelElement positionLabelElement = scheme.getFormatElement(index);
			if (positionLabelElement == null) {
				break;
			}
			final int labelElemType = positionLabelElement.getLabelElemType();
			schemeMap.put(labelElemType, positionLabelElement.getNChars());
			if (labelElemType == 4) {
				break;
			}
		}

		String row = "";
		String column = "";
		if (inElements.size() > 2) {
			// The coordinate order depends on the block. Straddle blocks send the row first and
			// the column second, while other blocks send the column first.
			if (block.isStraddleBlock()) {
				row = inElements.get(1);
				column = inElements.get(2);
			} else {
				column = inElements.get(1);
				row = inElements.get(2);
			}
			// A coordinate is zero-padded only when the scheme defines a width for it. Otherwise
			// it is used as received.
			Short numRowChars = schemeMap.get(2);
			if (numRowChars != null) {
				row = prepadWithZeros(row, numRowChars);
			}

			Short numColChars = schemeMap.get(1);
			if (numColChars != null) {
				column = prepadWithZeros(column, numColChars);
			}
		}

		String tier = "";
		if (inElements.size() > 3) {
			tier = inElements.get(3);
			Short numChars = schemeMap.get(0);
			if (numChars != null) {
				tier = prepadWithZeros(tier, numChars);
			}
		}
		if (inElements.size() > 4) {
			// The fifth element is the door direction. An unrecognized code is kept as UNKNOWN
			// with a warning. When the element is absent, the field is cleared to null rather than
			// set to UNKNOWN.
			_doorDir = DoorDirectionEnum.getEnum(inElements.get(4));
			if (_doorDir == null) {
				_doorDir = DoorDirectionEnum.UNKNOWN;
				LOGGER.warn("received unrecognized door dir \"" + inElements.get(4) + "\", treating as " + _doorDir);
			}
		} else {
			_doorDir = null;
		}
		// The block, row and column go through the scheme's formatter. The tier is not passed to
		// it and is appended afterwards after a dot, but only when a tier element was given.
		_locSlot = scheme.getFormattedYardPosition(null, blockName, row, column, null);
		if (!tier.isEmpty()) {
			_locSlot = _locSlot + "." + tier;
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format(
					"determined slot(%s) using scheme(%s) from blockName(%s) column(%s) row(%s) tier(%s);  doorDir = %s",
					_locSlot, scheme, blockName, column, row, tier, _doorDir));
		}
		if (_locSlot.isEmpty()) {
			setError();
			LOGGER.error(String.format("could not convert ECI location(%s) to an N4 position", _rawPosition));
		}
	}

	private static YardBinModel getYardBinModel(final Yard inThreadYard) {
		// The bin model reference is downcast through HibernateApi so the YardBinModel-specific
		// lookup can be used on it.
		return (YardBinModel)HibernateApi.getInstance().downcast(inThreadYard.getYrdBinModel(), YardBinModel.class);
	}

	/**
	 * Element 0: qc name; or when slot given: UNKNOWN
	 * Element 1: lane
	 * Element 2: tier
	 * Element 3: lane offset or stack
	 * Element 4: slot
	 */
	protected void parseQcAndLane(@NotNull final List<String> inElements) throws BizViolation {
		// Takes the first QC transfer zone section of the crane. A lane that resolves to a stack
		// gives a stack-and-tier slot. Otherwise the section name is the slot.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("parsing QcAndLane Position for(%s) using elements(%s)", _rawPosition, inElements));
		}
		if (!isElementVectorCorrectSize(inElements, 1, 5)) {
			setError();
			return;
		}

		_locType = LocTypeEnum.YARD;

		final Yard threadYard = ContextHelper.getThreadYard();
		assert threadYard != null : "thread yard is null";
		_locId = threadYard.getLocId();

		final String qcName = inElements.get(0);

		// With five elements and the crane name UNKNOWN, element 4 is taken verbatim as the slot,
		// and no section or stack lookup is done.
		if (inElements.size() > 4 && (UNKNOWN_QC_NAME.equals(inElements.get(0)))) {
			_locSlot = inElements.get(4);
		} else {
			List<YardSection> qcLaneSections = ControlUtils.getQcTransferZoneSections(qcName);
			if (qcLaneSections == null || qcLaneSections.isEmpty()) {
				setError();
				LOGGER.error(String.format("can't find the section for QC(%s) referenced for ECI location(%s)", qcName, _rawPosition));
				return;
			}

			// Only the first section is used. A crane owning several sections gets a warning but
			// no error.
			final YardSection yardSection = qcLaneSections.get(0);
			if (yardSection == null) {
				setError();
				LOGGER.error(String.format("can't find the section for QC(%s) referenced for ECI location(%s)", qcName, _rawPosition));
				return;
			}

			if (qcLaneSections.size() > 1) {
				LOGGER.warn("Found " + qcLaneSections.size() + " QC TZ sections owned by QC(" + qcName + "). " +
						"Using first YardSection(" + yardSection.getAbnName() + ") to calculate QC lane");
			}

			String lane = null;

			if (inElements.size() >= 2) {
				lane = inElements.get(1);
			}

			YardStack yardStack = null;
			if (lane != null) {
				yardStack = yardSection.findYardStackFromColumnString(lane);
			}

			// An unresolvable or missing lane is not an error. The slot falls back to the section
			// name, and no tier or spreader data is set.
			if (yardStack == null) {
				if (lane != null) {
					LOGGER.error("parseQcAndLane: Invalid lane passed by ECI [Lane=" + lane + "]. Using section name for loc slot.");
				} else {
					LOGGER.debug("parseQcAndLane: No lane passed by ECI. Using section name for loc slot.");
				}
				_locSlot = yardSection.getAbnName();
			} else {
				final AbstractBin abnParentBin = yardSection.getAbnParentBin();
				// The section's parent bin must downcast to a StackBlock. Otherwise checkNotNull
				// throws a NullPointerException naming the bin.
				final StackBlock yardBlock = Preconditions.checkNotNull(
						StackBlock.downcast(abnParentBin)
						, "downcast failed for(%s)", abnParentBin);

				String stack = null;
				String tier = null;
				Long offset = null;

				if (inElements.size() >= 3) {
					tier = inElements.get(2);
					if (inElements.size() >= 4) {
						String element3 = inElements.get(3);
						// Element 3 is read as an offset if Long.valueOf accepts it and as a stack
						// name otherwise. For example, "12" and "-5" become offsets, while "A2"
						// becomes a stack name.
						if (element3 != null && !element3.isEmpty()) {
							// tentatively try to parse the element as a number. if it is a number, then it is an offset
							try {
								offset = Long.valueOf(element3);
							} catch (NumberFormatException nfe) {
								// if it is not, then it is a stack name
								stack = element3;
							}
						}
					}
				}

				if (tier == null) {
					// Without a tier element, the block's name for tier index 1 is used.
					tier = yardBlock.getTierName(1L);
				}

				// For example, a stack named L03 with tier "1" gives "L03.1".
				_locSlot = yardStack.getAbnName() + "." + tier;

				if (stack != null) {
					// A stack name goes straight into the spreader position. An offset is
					// converted through the control manager instead.
					_spreaderPosition = stack;
				} else if (offset != null) {
					final Tuple<Long, SpreaderOrientation.SpreaderPositionEnum> powAndSpreader = getControlManager().findPowAndSpreaderPositionFromLaneOffset(offset);
					if (powAndSpreader != null) {
						// The manager's spreader enum is mapped back to its ECI code. An enum
						// value missing from the map yields null here.
						_spreaderPosition = N42ECIMAP_SPREADER_POS.get(powAndSpreader.getSecond());
					}
				}
			}
		}
		LOGGER.debug("LocSlot: " + _locSlot);
	}

	@NotNull
	private static IControlManager getControlManager() {
		// Fetches the "controlManager" bean by name on each call.
		return (IControlManager)Roastery.getBean("controlManager");
	}

	@SuppressWarnings("ValueOfIncrementOrDecrementUsed")
	protected void parseAscSpreaderPosition(@NotNull final List<String> inElements) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Parsing AscSpreader Position, " + inElements);
		}
		if (!isElementVectorCorrectSize(inElements, 1, 1)) {
			setError();
			return;
		}

		_locType = LocTypeEnum.YARD;

		final Yard threadYard = ContextHelper.getThreadYard();
		assert threadYard != null : "thread yard is null";

		_locId = threadYard.getLocId();
		_locSlot = concat(inElements, ".");
	}

	/**
	 * Accepts 0 to 4 elements. With none, the location id is the generic carrier visit key for
	 * VESSEL and the slot is empty. Otherwise element 0 is the visit id, and the remaining
	 * elements are joined by concat with no separator to form the slot.
	 */
	protected void parseVesselPosition(@NotNull final List<String> inElements) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("parsing Vessel Position(%s) elements(%s)", _rawPosition, inElements));
		}
		if (!isElementVectorCorrectSize(inElements, 0, 4)) {
			setError();
			return;
		}

		_locType = LocTypeEnum.VESSEL;
		if (inElements.isEmpty()) {
			_locId = CarrierVisit.getGenericCvKey(_locType);
			_locSlot = "";
			return;
		}

		_locId = inElements.get(0);
		_locSlot = concat(inElements.subList(1, inElements.size()), "");
	}

	@SuppressWarnings({"ValueOfIncrementOrDecrementUsed", "ConstantConditions"})
	protected void parseQcSpreaderPosition(@NotNull final List<String> inElements) throws BizViolation {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("parsing QcSpreader Position for(%s) elements(%s)", _rawPosition, inElements));
		}
		if (!isElementVectorCorrectSize(inElements, 4, 4)) {
			setError();
			return;
		}

		final Yard threadYard = ContextHelper.getThreadYard();
		assert threadYard != null : "thread yard is null";

		_locType = LocTypeEnum.YARD;
		_locId = threadYard.getLocId();

		final String blockName = inElements.get(0);
		AbstractBin bin = null;
		try {
			// getQcPlatformBlock can also return null without throwing. That case skips the
			// transfer zone fallback and ends as the error just below.
			bin = ControlUtils.getQcPlatformBlock(blockName);
		} catch (BizViolation qcPfBizViolation) {
			ExceptionUtils.traceIgnoredException(LOGGER, qcPfBizViolation);
			LOGGER.error("No Platform found. Try to see if there is a QCTZ");
			try {
				List<YardSection> sections = ControlUtils.getQcTransferZoneSections(blockName);
				if (sections != null && !sections.isEmpty()) {
					final YardSection section = sections.get(0);
					final Serializable[] stackGkeys = YardStack.findAllYardStacksOwnedBySection(section.getAbnGkey());
					if (stackGkeys != null && stackGkeys.length > 0) {
						bin = YardStack.hydrate(stackGkeys[0]);
					}
				}
			} catch (BizViolation qcTzBizViolation) {
				ExceptionUtils.traceIgnoredException(LOGGER, qcTzBizViolation);
				LOGGER.error("Neither Platform nor QCTZ found");
				setError();
				LOGGER.error(String.format("can't find block(%s) referenced for ECI location(%s)", blockName, _rawPosition));
				return;
			}
		}
		if (bin == null) {
			setError();
			LOGGER.error(String.format("can't find block(%s) referenced for ECI location(%s)", blockName, _rawPosition));
			return;
		}
		// The name of whichever bin was found becomes the slot. The crane, hoist and spreader
		// fields are then filled from the raw elements.
		_locSlot = bin.getAbnName();

		_qcTrolley = EciCraneTrolleyType.UNKNOWN;
		if (!inElements.isEmpty()) {
			_cheShortName = inElements.get(0);
		}
		if (inElements.size() > 2) {
			_hoistPosition = inElements.get(2);
		}
		if (inElements.size() > 3) {
			_spreaderPosition = inElements.get(3);
		}
		// The lift mode comes from the hoist and spreader codes together. A combination
		// getEciCraneLiftMode does not recognize becomes UNKNOWN instead of null.
		EciCraneLiftMode eciCraneLiftMode = getEciCraneLiftMode(_hoistPosition, _spreaderPosition);
		_craneLiftMode = eciCraneLiftMode != null ? eciCraneLiftMode : EciCraneLiftMode.UNKNOWN;

		if (inElements.size() > 1) {
			final String trolley = inElements.get(1);
			// Only "M" and "P" are trolley codes. Any other code flags an error, but the slot,
			// hoist, spreader and lift mode set above are kept.
			switch (trolley) {
				case QCSPREADER_TROLLEY_MAIN:
					_qcTrolley = EciCraneTrolleyType.MAIN;
					break;
				case QCSPREADER_TROLLEY_PORTAL:
					_qcTrolley = EciCraneTrolleyType.PORTAL;
					break;
				default:
					setError();
					LOGGER.error(String.format("unrecognized ECI QCSPREADER trolley(%s) for(%s)", trolley, _rawPosition));
					break;
			}
		}
	}

	/**
	 * Takes exactly three elements: crane id, platform position and spreader position. The
	 * platform position must be non-empty because its last character is cut off below.
	 */
	protected void parseQcPlatformPosition(@NotNull final List<String> inElements) throws BizViolation {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("parsing QcPlatform Position for(%s) using(%s)", _rawPosition, inElements));
		}
		if (!isElementVectorCorrectSize(inElements, 3, 3)) {
			setError();
			return;
		}

		final String qcId = inElements.get(0);
		final String platformPosition = inElements.get(1);
		final String spreaderPosition = inElements.get(2);

		if (platformPosition.isEmpty()) {
			setError();
			LOGGER.error(String.format("required value(%s) is empty in ECI location(%s)", "platform_position", _rawPosition));
			return;
		}

		_locType = LocTypeEnum.YARD;

		final Yard threadYard = ContextHelper.getThreadYard();
		assert threadYard != null : "thread yard is null";
		_locId = threadYard.getLocId();

		// If the platform block cannot be found, this lookup may throw a BizViolation, which
		// propagates to doParse.
		final StackBlock qcPlatformBlock = ControlUtils.getQcPlatformBlock(qcId);
		if (qcPlatformBlock == null) {
			setError();
			LOGGER.error(String.format("can't find block(%s) referenced for ECI location(%s)", qcId, _rawPosition));
			return;
		}
		// The slot is the block name, then the platform position without its last character, then
		// the spreader position, a dot and the tier-1 name. For example, block QP1 with "WS", "C"
		// and tier "1" gives "QP1WC.1".
		_locSlot = (qcPlatformBlock.getBlockName() + platformPosition.substring(0, platformPosition.length() - 1) +
				spreaderPosition + "." + qcPlatformBlock.getTierName(1L));

		_cheShortName = qcId;
		_hoistPosition = platformPosition;
		_spreaderPosition = spreaderPosition;
	}

	/**
	 * Accepts 0 to 2 elements. Element 0 is the crane and element 1 the spreader position. When
	 * the apron block is found, the slot ends up as the apron block's name, replacing the composed
	 * crane-and-stack value set earlier in this method.
	 */
	protected void parseQcStackPosition(@NotNull final List<String> inElements) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Parsing QcStack Position for(%s) elements(%s)", _rawPosition, inElements));
		}
		if (!isElementVectorCorrectSize(inElements, 0, 2)) {
			setError();
			return;
		}

		_locType = LocTypeEnum.YARD;
		final Yard threadYard = ContextHelper.getThreadYard();
		assert threadYard != null : "null yard";
		if (!inElements.isEmpty()) {
			_cheShortName = inElements.get(0);
		}
		_locId = threadYard.getLocId();
		if (inElements.size() > 1) {
			// For example, ["QC1", "3"] gives "QC1S3.1" and a spreader position of "3".
			_locSlot = inElements.get(0) + "S" + inElements.get(1) + ".1";
			_spreaderPosition = inElements.get(1);
		}

		final AbstractBin ybm = threadYard.getYrdBinModel();
		if (ybm == null) {
			setError();
			LOGGER.error(String.format("Yard(%s) does not have a valid active bin model", threadYard));
			return;
		}

		// The apron block is looked up by the bin model's key. If the yard has no apron block,
		// this is an error.
		final AbstractBin apronBlock = YardBinModel.findApronBlock(ybm.getAbnGkey());
		if (apronBlock == null) {
			setError();
			LOGGER.error(String.format("no apron block found in yard bin model(%s); cannot convert QcStack position", ybm));
			return;
		}
		_locSlot = apronBlock.getAbnName();
	}

	/**
	 * Element 1: carrier_position
	 * Element 2: door_direction
	 */
	protected void parseAhtPosition(@NotNull final List<String> inElements) {
		// Element 0 is the vehicle. The slot is every element joined with a dot, and the door
		// direction and carry position both start as UNKNOWN.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("parsing AHT Position for(%s) elements(%s)", _rawPosition, inElements));
		}
		if (!isElementVectorCorrectSize(inElements, 1, 3)) {
			setError();
			return;
		}

		final Yard threadYard = ContextHelper.getThreadYard();
		assert threadYard != null : "thread yard is null";

		_locType = LocTypeEnum.YARD;
		_locId = threadYard.getLocId();
		_locSlot = concat(inElements, ".");
		_doorDir = DoorDirectionEnum.UNKNOWN;
		_carryPosOnItv = CarryPositionEnum.UNKNOWN;

		// The carry and door codes are read only when all three elements are present. A
		// two-element input keeps both defaults and leaves the slot on the carriage unset.
		if (inElements.size() < 3) {
			return;
		}

		if (inElements.size() > 2) {
			String doorDirection = inElements.get(2);
			switch (doorDirection) {
				case DOOR_DIR_ON_AHT_FRONT:
					_doorDir = DoorDirectionEnum.FWD;
					break;
				case DOOR_DIR_ON_AHT_REAR:
					_doorDir = DoorDirectionEnum.AFT;
					break;
				case DOOR_DIR_ON_AHT_UNKNOWN:
					_doorDir = DoorDirectionEnum.UNKNOWN;
					break;
				default:
					// An unrecognized door code is only logged. The direction stays UNKNOWN and no
					// error is flagged.
					LOGGER.error(String.format("unrecognized ECI AHT door_direction(%s) for(%s)", doorDirection, _rawPosition));
					break;
			}

			String carryPosition = inElements.get(1);
			switch (carryPosition) {
				case LOC_ON_AHT_FRONT:
					_carryPosOnItv = CarryPositionEnum.FWD;
					break;
				case LOC_ON_AHT_REAR:
					_carryPosOnItv = CarryPositionEnum.AFT;
					break;
				case LOC_ON_AHT_UNKNOWN:
					_carryPosOnItv = CarryPositionEnum.UNKNOWN;
					break;
				case LOC_ON_AHT_CENTER:
					_carryPosOnItv = CarryPositionEnum.CENTER;
					break;
				default:
					LOGGER.error(String.format("unrecognized position on AHT (%s) for(%s)", carryPosition, _rawPosition));
					break;
			}

			// The slot on the carriage is derived from the raw carry code, not from the enum, so
			// an unrecognized code gives "0".
			_locSlotOnCarriage = calculateSlotOnCarriage(carryPosition);
		}
	}

	/**
	 * @param inCarryPosition the position on carrier.
	 *
	 * @return the slot in carriage
	 */
	public static String calculateSlotOnCarriage(@NotNull final String inCarryPosition) {
		// Front, center and rear map to carriage slots 1, 2 and 3. The unknown code "U" falls to
		// the default.
		switch (inCarryPosition) {
			case LOC_ON_AHT_FRONT:
				return "1";
			case LOC_ON_AHT_REAR:
				return "3";
			case LOC_ON_AHT_CENTER:
				return "2";
			default:
				// unrecognized positions map to slot 0
				return "0";
		}
	}

	protected void parseEndRackPosition(@NotNull final List<String> inElements) {

		// with two elements the location is parsed as an end TZ that must be a rack; otherwise as a yard position
		if (inElements.size() == 2) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("parsing RACK position (%s) as END TZ", inElements));
			}
			// A two-element rack position therefore passes through the end transfer-zone checks
			// with MUST_BE_RACK. Any other count, within 1 to 5, is formatted as a plain yard
			// slot.
			parseEndTzPosition(inElements, RackRequirement.MUST_BE_RACK);
		} else {
			parseYardPosition(inElements);
		}
	}

	/**
	 * @param inElements       a vector containing an entity name.
	 * @param inRackRequirement - does this type of TZ location require a rack location?
	 */
	@SuppressWarnings("ValueOfIncrementOrDecrementUsed")
	protected void parseEndTzPosition(@NotNull final List<String> inElements, @NotNull final RackRequirement inRackRequirement) {
		// Needs 2 to 4 elements, starting with the block name. The slot is cleared first, and the
		// straddle or non-straddle helper fills it in. An empty slot afterwards means no stack
		// qualified.
		if (!isElementVectorCorrectSize(inElements, 2, 4)) {
			setError();
			return;
		}

		final Yard threadYard = ContextHelper.getThreadYard();
		assert threadYard != null : "thread yard is null";

		_locType = LocTypeEnum.YARD;
		_locId = threadYard.getLocId();
		_locSlot = "";

		final String blockName = inElements.get(0);
		final StackBlock block = StackBlock.findStackBlock(getYardBinModel(threadYard), blockName);
		if (block == null) {
			LOGGER.error(String.format("can't find block(%s) referenced for ECI location(%s)", blockName, _rawPosition));
			setError();
			return;
		}

		// The straddle decision here comes from the argoYardUtils bean, which then chooses how the
		// remaining elements are read.
		final IArgoYardUtils yardUtils = (IArgoYardUtils)Roastery.getBean("argoYardUtils");
		if (yardUtils.isBlockStraddleBlock(block)) {
			parseEndTzPositionForStraddleBlock(inElements, block, inRackRequirement);
		} else {
			parseEndTzPositionForNonStraddleBlock(inElements, block, inRackRequirement);
		}

		if (_locSlot.isEmpty()) {
			setError();
			LOGGER.error(String.format("could not convert ECI location(%s) to an N4 position", _rawPosition));
			return;
		}

	}

	/**
	 * Element 1 names a row and is compared after leading zeros are stripped. The optional element
	 * 2 names a column within that row. Rows are scanned from maxRow down to minRow, and the loop
	 * keeps going after a match.
	 */
	protected void parseEndTzPositionForStraddleBlock(@NotNull final List<String> inElements,
													  @NotNull final AbstractBlock inStraddleBlock,
													  @NotNull final RackRequirement inRackRequirement) {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("parsing EndTzPosition for Straddle Block(%s) elements(%s)",
					inStraddleBlock, inElements));
		}
		// Spring's trimLeadingCharacter strips every leading '0', so "03" and "3" both become "3",
		// and "000" becomes the empty string.
		final String trimmedElement1 = StringUtils.trimLeadingCharacter(inElements.get(1), '0');
		final String slot;
		if (inElements.size() >= 3 && !inElements.get(2).isEmpty()) {
			slot = inElements.get(2);
		} else {
			slot = null;
		}

		final long minRow = inStraddleBlock.getMinRow();
		final long maxRow = inStraddleBlock.getMaxRow();
		for (long row = maxRow; row >= minRow; row--) {
			final YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(inStraddleBlock, row);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("yardSection for block(%s) and row(%s) is(%s)",
						inStraddleBlock.getAbnName(),
						row,
						section != null ? section.getAbnName() : ""));
			}
			if (section == null) {
				// null section for row
				continue;
			}

			final String trimmedRowName = StringUtils.trimLeadingCharacter(section.getRowName(BinNameTypeEnum.STANDARD), '0');
			if (trimmedRowName == null || !trimmedRowName.equals(trimmedElement1)) {
				continue;
			}

			final List<AbstractBin> sectionStacks = section.findDescendantsOfBinType(BinType
					.findBinType("ABM_STACK"));
			assert (sectionStacks != null);
			YardStack stack = null;
			if (slot != null) {
				stack = section.findYardStackFromColumnString(slot);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("found yard stack(%s) for specified optional slot(%s) for(%s)",
							stack, slot, _rawPosition));
				}
			}
			// When no column was given, or it did not resolve, the section's stacks are sorted by
			// column index. The order is ascending if the block's extend-ascending flag is true
			// and descending if it is false or null. The first stack that meets the rack
			// requirement supplies the slot.
			if (stack == null && !sectionStacks.isEmpty()) {
				final Boolean extendAscending = Boolean.TRUE.equals(
						inStraddleBlock.getFieldValue(YardField.STKBLK40S_EXTEND_ASCENDING));
				Comparator comparator = new AbstractStack.ColIndexComparator();
				if (!extendAscending) {
					comparator = comparator.reversed();
				}
				Collections.sort(sectionStacks, comparator);
				for (AbstractBin stackBin : sectionStacks) {
					stack = (YardStack)HibernateApi.getInstance().downcast(stackBin, YardStack.class);
					setLocSlotIfStackMeetsRackReq(section, stack, inRackRequirement);
					// The loop stops as soon as the slot is non-empty. If a slot was already set
					// by an earlier row, it stops after the first stack.
					if (!_locSlot.isEmpty()) {
						break;
					}
				}
			} else {
				// This branch covers a stack found from the given column, and a section with no
				// stacks, where the null stack is only logged.
				setLocSlotIfStackMeetsRackReq(section, stack, inRackRequirement);
			}
		}

	}

	/**
	 * Element 1 is a column and the optional element 2 a row name. If both resolve to a stack, its
	 * alternate name plus the tier-1 name is the slot and the method returns at once. Otherwise
	 * each row is tried in turn.
	 */
	protected void parseEndTzPositionForNonStraddleBlock(@NotNull final List<String> inElements,
														 @NotNull final StackBlock inNonStraddleBlock,
														 @NotNull final RackRequirement inRackRequirement) {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("parsing EndTzPosition for NonStraddle Block location(%s) with elements(%s)",
					_rawPosition, inElements));
		}
		if (inElements.size() > 2 && inElements.get(2) != null) {

			final YardSection section = YardSection.findYardSectionFromBlockAndRowName(inNonStraddleBlock, inElements.get(2));
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("YardSection for Block(%s) and specified optional row(%s) is (%s)",
						inNonStraddleBlock.getAbnName(), inElements.get(2), section != null ? section.getAbnName() : "null"));
			}
			final YardStack stack = section != null ? section.findYardStackFromColumnString(inElements.get(1)) : null;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("YardStack for Section(%s) and column(%s) is(%s)",
						section != null ? section.getAbnName() : "null", inElements.get(1), stack != null ? stack.getAbnName() : "null"));
			}
			if (stack != null) {
				_locSlot = stack.getFieldValue(BinField.ABN_NAME_ALT) + "." + stack.getTierName(1L);
				return;
			}
		}

		// A null flag counts as false, so paired rows are then read from getAsnRowPairedFrom.
		final Boolean extendAscending = Boolean.TRUE.equals(
				inNonStraddleBlock.getFieldValue(YardField.STKBLK40S_EXTEND_ASCENDING));
		final long maxRow = inNonStraddleBlock.getMaxRow();
		final long minRow = inNonStraddleBlock.getMinRow();
		for (long row = maxRow; row >= minRow; row--) {
			final YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(inNonStraddleBlock, row);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("YardSection for Block(%s) and row(%s) is (%s)",
						inNonStraddleBlock.getAbnName(), row, section != null ? section.getAbnName() : "null"));
			}
			if (section == null) {
				// null section for row
				continue;
			}

			// A single-row block skips the pairing check, so any stack in the requested column
			// there qualifies.
			if (maxRow != minRow) {
				// with more than one row, the row only qualifies if its paired row lies in the block
				// and has a stack in the requested column
				final long pairedRow = extendAscending ? section.getAsnRowPairedInto() : section.getAsnRowPairedFrom();
				if (pairedRow < minRow || pairedRow > maxRow) {
					continue;
				}

				final YardSection pairedSection = YardSection.findYardSectionFromBlockAndRowIndex(inNonStraddleBlock, pairedRow);
				if (pairedSection == null) {
					continue;
				}
				final YardStack pairedStack = pairedSection.findYardStackFromColumnString(inElements.get(1));
				if (pairedStack == null) {
					continue;
				}
			}

			final YardStack stack = section.findYardStackFromColumnString(inElements.get(1));
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("YardStack for Section(%s) and column(%s) is(%s)",
						section.getAbnName(), inElements.get(1), stack != null ? stack.getAbnName() : "null"));
			}
			// There is no break here, so each qualifying row overwrites the slot. Because rows run
			// from highest to lowest, the lowest-index row that qualifies supplies the final slot.
			setLocSlotIfStackMeetsRackReq(section, stack, inRackRequirement);
		}

	}

	/**
	 * @param inElements       a vector containing an entity name.
	 */
	protected void parseSideTzPosition(@NotNull final List<String> inElements) {
		// Needs 3 to 4 elements. Only element 0, the block, and element 2 are read by the helpers.
		// An empty slot after the helper runs is an error.
		if (!isElementVectorCorrectSize(inElements, 3, 4)) {
			setError();
			return;
		}

		final Yard threadYard = ContextHelper.getThreadYard();
		assert threadYard != null : "thread yard is null";
		_locType = LocTypeEnum.YARD;
		_locId = threadYard.getLocId();
		_locSlot = "";

		final String blockName = inElements.get(0);
		final StackBlock block = StackBlock.findStackBlock(
				(YardBinModel)HibernateApi.getInstance().downcast(threadYard.getYrdBinModel(), YardBinModel.class), blockName);
		if (block == null) {
			setError();
			LOGGER.error(String.format("can't find block(%s) referenced for ECI location(%s)", blockName, _rawPosition));
			return;
		}
		final IArgoYardUtils yardUtils = (IArgoYardUtils)Roastery.getBean("argoYardUtils");
		if (yardUtils.isBlockStraddleBlock(block)) {
			parseSideTzPositionForStraddleBlock(inElements, block);
		} else {
			parseSideTzPositionForNonStraddleBlock(inElements, block);
		}

		if (_locSlot.isEmpty()) {
			setError();
			LOGGER.error(String.format("could not convert ECI location(%s) to an N4 position", _rawPosition));
			return;
		}

	}

	/**
	 * Only the section at the block's minimum row is searched. Element 2 is matched as a column
	 * name with leading zeros stripped, columns are scanned from lowest to highest, and the first
	 * match wins.
	 */
	protected void parseSideTzPositionForStraddleBlock(@NotNull final List<String> inElements, @NotNull final AbstractBlock inStraddleBlock) {
		final YardSection section
				= YardSection.findYardSectionFromBlockAndRowIndex(inStraddleBlock, inStraddleBlock.getMinRow());
		if (section == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("section is null for block(%s) and row(%s)",
						inStraddleBlock.getAbnGkey(), inStraddleBlock.getMinRow()));
			}
			return;
		}

		// For example, "05" and "5" both become "5" before the comparison.
		final String trimmedElement2 = StringUtils.trimLeadingCharacter(inElements.get(2), '0');

		final long minColumn = inStraddleBlock.getMinColumn();
		final long maxColumn = inStraddleBlock.getMaxColumn();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("minColumn(%s) and maxColumn(%s) for block(%s)", minColumn, maxColumn, inStraddleBlock.getAbnGkey()));
		}
		for (long column = minColumn; column <= maxColumn; column++) {
			YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, column);
			if (stack != null) {
				String trimmedColumnName = StringUtils.trimLeadingCharacter(stack.getColumnName(BinNameTypeEnum.STANDARD), '0');
				if (trimmedColumnName != null && trimmedColumnName.equals(trimmedElement2)) {
					_locSlot = stack.getFieldValue(BinField.ABN_NAME_ALT) + "." + stack.getTierName(1L);
					return;
				}
			}
		}

	}

	/**
	 * Element 2 is matched against each row's standard or alternate name, with rows scanned from
	 * lowest to highest. The first matching row that has a stack at the block's minimum column
	 * supplies the slot.
	 */
	protected void parseSideTzPositionForNonStraddleBlock(@NotNull final List<String> inElements,
														  @NotNull final AbstractBlock inNonStraddleBlock) {
		final long minRow = inNonStraddleBlock.getMinRow();
		final long maxRow = inNonStraddleBlock.getMaxRow();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("minRow(%s) and maxRow(%s) for nonStraddleBlock(%s)", minRow, maxRow, inNonStraddleBlock.getAbnGkey()));
		}
		final String trimmedElement2 = StringUtils.trimLeadingCharacter(inElements.get(2), '0');
		for (long row = minRow; row <= maxRow; row++) {
			final YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(inNonStraddleBlock, row);
			if (section != null) {
				final String trimmedRowName = StringUtils.trimLeadingCharacter(section.getRowName(BinNameTypeEnum.STANDARD), '0');
				final String trimmedRowNameAlt = StringUtils.trimLeadingCharacter(section.getRowName(BinNameTypeEnum.ALTERNATE), '0');
				if (trimmedElement2 != null && (trimmedElement2.equals(trimmedRowName) || trimmedElement2.equals(trimmedRowNameAlt))) {
					final YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, inNonStraddleBlock.getMinColumn());
					if (stack != null) {
						_locSlot = stack.getFieldValue(BinField.ABN_NAME_ALT) + "." + stack.getTierName(1L);
						return;
					}
				}
			}
		}
	}

	@SuppressWarnings("ValueOfIncrementOrDecrementUsed")
	protected void parseParallelBufferPosition(@NotNull final List<String> inElements) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Parsing PB Position for(%s) elements(%s)", _rawPosition, inElements));
		}
		if (!isElementVectorCorrectSize(inElements, 1, 1)) {
			setError();
			return;
		}

		final Yard threadYard = ContextHelper.getThreadYard();
		assert threadYard != null : "thread yard is null";
		final BinContext containerStow = BinContext.findBinContext("STOWAGE_CONTAINERS");

		final YardBinModel yardBinModel = YardBinModel.downcast(threadYard.getYrdBinModel());
		final String pbBlockName = inElements.get(0);
		final AbstractBin pbBin = yardBinModel.findDescendantBinFromInternalSlotString(pbBlockName, containerStow);
		if (pbBin == null) {
			LOGGER.error(String.format("no PB bin found for(%s)", _rawPosition));
			setError();
			return;
		}
		// The ancestor at level 2 is taken as the buffer's block. A missing ancestor is an error,
		// and a bin of the wrong type fails the block-type check below.
		final AbstractBin pbAbsBlock = pbBin.findAncestorBinAtLevel(2L);
		if (pbAbsBlock == null) {
			LOGGER.error(String.format("no parent PB block found for(%s)", _rawPosition));
			setError();
			return;
		}
		final StackBlock pbStackBlock = Preconditions.checkNotNull(
				StackBlock.downcast(pbAbsBlock)
				, "downcast failed for(%s)", pbAbsBlock);

		final YardBlockTypeEnum pbStackBlockType = pbStackBlock.getAyblkBlockType();
		if (!YardBlockTypeEnum.BUFFER_PARALLEL.equals(pbStackBlockType)) {
			LOGGER.error(String.format("PB block type(%s) for(%s) is not as expected(%s)",
					pbStackBlockType, _rawPosition, YardBlockTypeEnum.BUFFER_PARALLEL));
			setError();
			return;
		}

		_locSlot = pbBin.getAbnName();
		_locType = LocTypeEnum.YARD;
		_locId = threadYard.getLocId();
	}

	/**
	 * Accepts 1 or 2 elements: a truck id, which becomes the location id, and an optional slot
	 * taken verbatim. The thread yard is fetched only for the assertion.
	 */
	protected void parseTruckPosition(@NotNull final List<String> inElements) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Parsing Truck Position for(%s) elements(%s)", _rawPosition, inElements));
		}
		if (!isElementVectorCorrectSize(inElements, 1, 2)) {
			setError();
			return;
		}

		final Yard threadYard = ContextHelper.getThreadYard();
		assert threadYard != null : "thread yard is null";

		_locType = LocTypeEnum.TRUCK;
		_locId = inElements.get(0);
		if (inElements.size() >= 2) {
			_locSlot = inElements.get(1);
		}
	}

	@SuppressWarnings("ValueOfIncrementOrDecrementUsed")
	protected void parseRailcarPosition(@NotNull final List<String> inElements) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Parsing Railcar Position for(%s) elements(%s)", _rawPosition, inElements));
		}
		if (!isElementVectorCorrectSize(inElements, 2, 5)) {
			setError();
			return;
		}
		final Yard threadYard = ContextHelper.getThreadYard();
		assert threadYard != null : "thread yard is null";

		_locType = LocTypeEnum.TRAIN;
		_locId = inElements.get(0);
		if (inElements.size() < 3) {
			_locSlot = inElements.get(1);
		} else {
			final String platform = inElements.get(2);
			// With exactly four elements, the column in element 3 is not used.
			if (inElements.size() < 5) {
				_locSlot = inElements.get(1) + "." + platform;
			} else {
				final String column = inElements.get(3);
				final String tier = inElements.get(4);
				_locSlot = inElements.get(1) + "." + platform + tier + column;
			}
		}
	}

	@Nullable
	public static EciCraneLiftMode getEciCraneLiftMode(@Nullable final String inHoistPosition, @Nullable final String inSpreaderPosition) {
		EciCraneLiftMode craneLiftMode;
		if (QCSPREADER_HOISTPOS_CENTER.equals(inHoistPosition) && QCSPREADER_SPREADERPOS_CENTER.equals(inSpreaderPosition)) {
			craneLiftMode = EciCraneLiftMode.SINGLE;
		} else if (QCSPREADER_HOISTPOS_CENTER.equals(inHoistPosition)) {
			craneLiftMode = EciCraneLiftMode.TWIN;
		} else if (QCSPREADER_SPREADERPOS_CENTER.equals(inSpreaderPosition)) {
			craneLiftMode = EciCraneLiftMode.TANDEM;
		} else if ((QCSPREADER_HOISTPOS_LANDSIDE.equals(inHoistPosition) || QCSPREADER_HOISTPOS_WATERSIDE.equals(inHoistPosition))
				&& (QCSPREADER_SPREADERPOS_HIGHBOLLARD.equals(inSpreaderPosition) || QCSPREADER_SPREADERPOS_LOWBOLLARD.equals(inSpreaderPosition))) {
			craneLiftMode = EciCraneLiftMode.QUAD;
		} else {
			craneLiftMode = null;
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Returning craneLiftMode " + craneLiftMode + " for HoistPos: " + inHoistPosition + ", SpreaderPos: " + inSpreaderPosition);
		}
		return craneLiftMode;
	}

	@Override
	@NotNull
	public SpreaderOrientation getSpreaderOrientation() {
		return new SpreaderOrientation(ECI2N4MAP_SPREADER_POS.get(getSpreaderPosition()),
				ECIN4MAP_HOIST_POS.get(getHoistPosition()));
	}

	// ----------------------------------------------------
	protected void setLocSlotIfStackMeetsRackReq(YardSection inSection, @Nullable YardStack inStack, @NotNull RackRequirement inRackRequirement) {
		if (inStack == null) {
			LOGGER.debug(String.format("yardStack for section(%s) is null ", inSection.getAbnName()));
			return;
		}
		// The column index is read only for the debug message below.
		final Long column = (Long)inStack.getFieldValue(BlockField.AST_COL_INDEX);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("yardStack for section(%s) and column(%s) is(%s)",
					inSection.getAbnName(),
					column,
					inStack.getAbnName()));
		}
		boolean foundStackIsRack = inStack.isRack();
		if (inRackRequirement == RackRequirement.MUST_BE_RACK && !foundStackIsRack) {
			LOGGER.debug(String.format("skipping non-rack yardStack (%s)", inStack.getAbnName()));
			return;
		}
		if (inRackRequirement == RackRequirement.MUST_NOT_BE_RACK && foundStackIsRack) {
			LOGGER.debug(String.format("skipping rack yardStack (%s)", inStack.getAbnName()));
			return;
		}
		final String theStackName = inStack.getFieldString(BinField.ABN_NAME_ALT);
		if (theStackName != null) {
			_locSlot = theStackName + "." + inStack.getTierName(1L);
		}
	}

	// ----------------------------------------------------
	protected enum RackRequirement {
		UNDEFINED,
		MUST_BE_RACK,
		MUST_NOT_BE_RACK
	}

	
	// ----------------------------------------------------
	
	protected static final Map<String, SpreaderOrientation.HoistPositionEnum> ECIN4MAP_HOIST_POS
			= ImmutableMap.of("C", SpreaderOrientation.HoistPositionEnum.CENTER,
			"WS", SpreaderOrientation.HoistPositionEnum.WATERSIDE,
			"LS", SpreaderOrientation.HoistPositionEnum.LANDSIDE
	);

	private static final Logger LOGGER = Logger.getLogger(CommonEciPositionAdapter.class);

	/**
	 * split takes a regular expression, so the dot is escaped. An unescaped "." would match every
	 * character and leave an empty array.
	 */
	public static final String LOC_DELIMITER_REGEXP = "\\.";

	/**
	 * These wire aliases are rewritten to enum names by getCompatiblePrefix before
	 * EciPosType.valueOf runs.
	 */
	private static final String PREFIX_AGV = "AGV";
	private static final String PREFIX_XRAY = "X-RAY";
	private static final String PREFIX_PBUFFER = "PB";

	public static final String QCSPREADER_TROLLEY_MAIN = "M";
	public static final String QCSPREADER_TROLLEY_PORTAL = "P";

	/**
	 * The U codes have no entry in the spreader or hoist maps, so they translate to null there and
	 * produce no lift mode.
	 */
	public static final String QCSPREADER_HOISTPOS_UNKNOWN = "U";
	public static final String QCSPREADER_HOISTPOS_CENTER = "C";
	public static final String QCSPREADER_HOISTPOS_WATERSIDE = "WS";
	public static final String QCSPREADER_HOISTPOS_LANDSIDE = "LS";

	public static final String QCSPREADER_SPREADERPOS_UNKNOWN = "U";
	public static final String QCSPREADER_SPREADERPOS_CENTER = "C";
	public static final String QCSPREADER_SPREADERPOS_HIGHBOLLARD = "H";
	public static final String QCSPREADER_SPREADERPOS_LOWBOLLARD = "L";

	/**
	 * The same letters recur across these code groups. A code's meaning depends on which element
	 * it arrives in.
	 */
	public static final String LOC_ON_AHT_UNKNOWN = "U";
	public static final String LOC_ON_AHT_CENTER = "C";
	public static final String LOC_ON_AHT_FRONT = "F";
	public static final String LOC_ON_AHT_REAR = "R";

	public static final String DOOR_DIR_ON_AHT_UNKNOWN = "U";
	public static final String DOOR_DIR_ON_AHT_FRONT = "F";
	public static final String DOOR_DIR_ON_AHT_REAR = "R";

	private static final Map<String, SpreaderOrientation.SpreaderPositionEnum> ECI2N4MAP_SPREADER_POS
			= ImmutableMap.of(QCSPREADER_SPREADERPOS_CENTER, SpreaderOrientation.SpreaderPositionEnum.CENTER,
			QCSPREADER_SPREADERPOS_HIGHBOLLARD, SpreaderOrientation.SpreaderPositionEnum.HIGHBOLLARD,
			QCSPREADER_SPREADERPOS_LOWBOLLARD, SpreaderOrientation.SpreaderPositionEnum.LOWBOLLARD
	);
	/**
	 * The inverse of the spreader map, used to turn a spreader position derived from a lane offset
	 * back into an ECI code.
	 */
	private static final Map<SpreaderOrientation.SpreaderPositionEnum, String> N42ECIMAP_SPREADER_POS
			= ImmutableMap.of(SpreaderOrientation.SpreaderPositionEnum.CENTER, QCSPREADER_SPREADERPOS_CENTER,
			SpreaderOrientation.SpreaderPositionEnum.HIGHBOLLARD, QCSPREADER_SPREADERPOS_HIGHBOLLARD,
			SpreaderOrientation.SpreaderPositionEnum.LOWBOLLARD, QCSPREADER_SPREADERPOS_LOWBOLLARD
	);

	/**
	 * A crane name of UNKNOWN tells parseQcAndLane to take the slot verbatim from element 4
	 * instead of looking up the crane's sections.
	 */
	public static final String UNKNOWN_QC_NAME = "UNKNOWN";
}
