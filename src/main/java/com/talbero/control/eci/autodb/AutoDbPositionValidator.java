/*
 * Checks that each part of a split position is no longer than the limit for its location type. The
 * first component is a prefix that picks a layout, which maps each later index to a location type.
 * loadValidationComplaints looks up that type's limit in TYPE_LENGTH_MAP and adds a message for
 * each value that is too long. Messages from one call are collected in a local list and returned
 * together as one string, or null when there are none.
 */
package com.talbero.control.eci.autodb;

import com.talbero.control.eci.api.IEciPositionLengthValidator;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.talbero.control.eci.api.IEciPositionLengthValidator.LocationEnum.*;

public class AutoDbPositionValidator implements IEciPositionLengthValidator {

	@Override
	@Nullable
	public String getLengthValidationComplaints(@NotNull String... inComponents) {
		// The assert runs only when assertions are enabled; otherwise an empty array fails on the
		// next line with ArrayIndexOutOfBoundsException.
		assert inComponents.length != 0 : "location components is null";
		String locTypePrefix = inComponents[0];

		Collection<String> validationComplaints = new LinkedList<String>();

		// A switch on a String throws NullPointerException if the prefix is null.
		switch (locTypePrefix) {
			case "YARD":
				loadValidationComplaints(validationComplaints, BLOCK_NAME, 1, inComponents);
				// Column, row and tier are checked only when at least three components are
				// present.
				if (inComponents.length > 2) {
					IEciPositionLengthValidator.LocationEnum locEnumForColumn;
					// The limit for index 2 depends on its value: an ASC parking designator is
					// checked against ASC_PARKING_TYPE's limit of 8, and anything else against
					// ROW's limit of 4.
					if (AutoDbPositionHelper.isAscParkingDesignator(inComponents[2])) {
						locEnumForColumn = ASC_PARKING_TYPE;
					} else {
						locEnumForColumn = ROW;
					}
					loadValidationComplaints(validationComplaints, locEnumForColumn, 2, inComponents);
					// The helper skips indexes past the end of the array, so a four-part YARD
					// position gets no tier check.
					loadValidationComplaints(validationComplaints, ROW, 3, inComponents);
					loadValidationComplaints(validationComplaints, TIER, 4, inComponents);
				}
				break;

			case "MAINT":
			case "X-RAY":
			case "RECH":
			case "RCTP":
			case "RCRACK":
				// These prefixes check only block and lane, and any further components are not
				// checked.
				loadValidationComplaints(validationComplaints, BLOCK_NAME, 1, inComponents);
				loadValidationComplaints(validationComplaints, LANE, 2, inComponents);
				break;

			case "WSTP":
			case "WSRACK":
			case "CLRACK":
			case "CLTP":
			case "LSTP":
			case "LSRACK":
				loadValidationComplaints(validationComplaints, BLOCK_NAME, 1, inComponents);
				loadValidationComplaints(validationComplaints, LANE, 2, inComponents);
				loadValidationComplaints(validationComplaints, SLOT, 3, inComponents);
				loadValidationComplaints(validationComplaints, TIER, 4, inComponents);
				break;

			case "VESSEL":
				loadValidationComplaints(validationComplaints, VESSEL_VISIT, 1, inComponents);
				loadValidationComplaints(validationComplaints, VESSEL_BAY, 2, inComponents);
				loadValidationComplaints(validationComplaints, VESSEL_ROW, 3, inComponents);
				loadValidationComplaints(validationComplaints, VESSEL_TIER, 4, inComponents);
				break;

			case "QCPLATFORM":
				loadValidationComplaints(validationComplaints, QC_ID, 1, inComponents);
				loadValidationComplaints(validationComplaints, PLATFORM_POSITION, 2, inComponents);
				loadValidationComplaints(validationComplaints, SPREADER_POSITION, 3, inComponents);
				break;

			case "QCTP":
				loadValidationComplaints(validationComplaints, QC_ID, 1, inComponents);
				if (inComponents.length >= 3) {
					loadValidationComplaints(validationComplaints, QC_LANE, 2, inComponents);
				}
				break;

			case "QCLANE":
				loadValidationComplaints(validationComplaints, QC_ID, 1, inComponents);
				loadValidationComplaints(validationComplaints, QC_LANE, 2, inComponents);
				break;

			case "AGV":
				loadValidationComplaints(validationComplaints, AGV_ID, 1, inComponents);
				loadValidationComplaints(validationComplaints, LOCATION_ON_AGV, 2, inComponents);
				loadValidationComplaints(validationComplaints, DOOR_DIRECTION, 3, inComponents);
				break;

			case "ASCSPREADER":
				loadValidationComplaints(validationComplaints, ASC_ID, 1, inComponents);
				break;

			case "QCSPREADER":
				loadValidationComplaints(validationComplaints, QC_ID, 1, inComponents);
				loadValidationComplaints(validationComplaints, TROLLEY, 2, inComponents);
				loadValidationComplaints(validationComplaints, HOIST_POSITION, 3, inComponents);
				loadValidationComplaints(validationComplaints, SPREADER_POSITION, 4, inComponents);
				break;

			case "QCSTACK":
				loadValidationComplaints(validationComplaints, QC_ID, 1, inComponents);
				loadValidationComplaints(validationComplaints, SPREADER_POSITION, 2, inComponents);
				break;

			case "PB":
				loadValidationComplaints(validationComplaints, PARALLEL_BUFFER_NAME, 1, inComponents);
				break;


			// These prefixes have no components to check, so they return null whatever follows
			// them.
			case "OUT.NOT_ON_TERMINAL":
			case "UNDEFINED":
				break;

			default:
				// An unknown prefix gives exactly one message, and none of its components are
				// checked.
				validationComplaints.add(String.format("unsupported AutoDb position prefix(%s) in(%s)", locTypePrefix, Arrays.asList(inComponents)));
				break;
		}

		// The list's toString wraps the messages in brackets separated by commas, so two messages
		// come back as one string like "[m1, m2]".
		return validationComplaints.isEmpty() ? null : validationComplaints.toString();
	}

	/**
	 * Adds at most one message, for the component at inElementIndex, to the caller's collection,
	 * and leaves the collection unchanged when the index is missing or within its limit.
	 */
	private static void loadValidationComplaints(@NotNull final Collection<String> inOutComplaints,
												 @NotNull final IEciPositionLengthValidator.LocationEnum inLocEnum,
												 final int inElementIndex,
												 @NotNull final String... inElements) {
		// A short array is not an error here, so optional trailing components can be left off
		// without producing a message.
		if (inElements.length <= inElementIndex) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("element(%s) to validate at index(%s) not present for(%s)", inLocEnum, inElementIndex, Arrays.toString(inElements)));
			}
			return;
		}

		Integer maxLengthForType = TYPE_LENGTH_MAP.get(inLocEnum);
		// This branch is reached only for a type with no entry in TYPE_LENGTH_MAP, and in that
		// case no length check is made.
		if (maxLengthForType == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("unrecognized position prefix(%s); no length check performed for(%s)", inLocEnum, Arrays.asList(inElements)));
			}
			return;
		}
		String componentValue = inElements[inElementIndex];
		int componentValueLength = componentValue.length();
		// Equal length passes. For example, TIER has a limit of 2, so "12" is accepted and "123"
		// (length 3) adds a message saying it is 3 characters against a maximum of 2.
		if (componentValueLength > maxLengthForType) {
			// The plural "s" is dropped only when the limit is 1, which gives "1 character".
			inOutComplaints.add(String.format("the length of the field value for %s(%s) is %s characters, which exceeds the maximum allowed length of %s character%s for %s"
					, inLocEnum, componentValue, componentValueLength, maxLengthForType, (maxLengthForType == 1 ? "" : "s"), Arrays.asList(inElements)));
		}
	}

	private static final Logger LOGGER = Logger.getLogger(AutoDbPositionValidator.class);
	public static final String BEAN_ID = "autodbPositionValidator";


	// maximum allowed length per location component type
	private static final Map<LocationEnum, Integer> TYPE_LENGTH_MAP = new EnumMap<LocationEnum, Integer>(LocationEnum.class);

	static {
		// Limits are counts of characters, compared with String.length().
		TYPE_LENGTH_MAP.put(BLOCK_NAME, 6);
		TYPE_LENGTH_MAP.put(COLUMN, 4);
		TYPE_LENGTH_MAP.put(ROW, 4);
		TYPE_LENGTH_MAP.put(ASC_PARKING_TYPE, 8);
		TYPE_LENGTH_MAP.put(LANE, 4);
		TYPE_LENGTH_MAP.put(SLOT, 4);
		TYPE_LENGTH_MAP.put(TIER, 2);
		TYPE_LENGTH_MAP.put(AGV_ID, 7);
		TYPE_LENGTH_MAP.put(LOCATION_ON_AGV, 1);
		TYPE_LENGTH_MAP.put(DOOR_DIRECTION, 1);
		TYPE_LENGTH_MAP.put(ASC_ID, 6);
		TYPE_LENGTH_MAP.put(QC_ID, 6);
		TYPE_LENGTH_MAP.put(TROLLEY, 1);
		TYPE_LENGTH_MAP.put(HOIST_POSITION, 2);
		TYPE_LENGTH_MAP.put(QC_LANE, 1);
		TYPE_LENGTH_MAP.put(PARALLEL_BUFFER_NAME, 5);
		TYPE_LENGTH_MAP.put(VESSEL_VISIT, 20);
		TYPE_LENGTH_MAP.put(VESSEL_BAY, 3);
		TYPE_LENGTH_MAP.put(VESSEL_ROW, 3);
		TYPE_LENGTH_MAP.put(VESSEL_TIER, 3);
		TYPE_LENGTH_MAP.put(SPREADER_POSITION, 1);
		TYPE_LENGTH_MAP.put(PLATFORM_POSITION, 2);
	}
}
