package com.talbero.control.esb.autodb.util;

import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoCompoundField;
import com.talbero.argo.business.api.IArgoBerthModelUtils;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.BollardLocation;
import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.ArgoScope;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *  Miscellaneous helper methods used to transform various AutoDB artifacts to corresponding N4 entities.
 */
public final class TransformersHelper {

	/**
	 * Given an autoDb position String, find the transform to an N4 LocPosition. First convert the autoDB string into
	 * a {@link com.talbero.control.eci.EciPosition }, then extract the LocPosition from the EciPosition
	 * @param inAutoDbLastPositionString  AutoDB position, as a String
	 * @param inEquipBasicLengthEnum  the equipment basic length type
	 * @param inCheKindEnum  the kind of che
	 * @return the created LocPosition for XPS, or null when lastPositionString is null or if cannot map to a LocPosition
	 */
	@Nullable
	public static LocPosition createLocPositionFromLocString(
															@Nullable String inAutoDbLastPositionString,
															@Nullable EquipBasicLengthEnum inEquipBasicLengthEnum,
															@Nullable CheKindEnum inCheKindEnum) {

		ValueSource autodbEciPositionVao = convertChePosLocString(inAutoDbLastPositionString, inEquipBasicLengthEnum, inCheKindEnum);
		if (autodbEciPositionVao == null) {
			return null;
		}

		// The adapter returns the transformed EciPosition under the same field that carried the
		// raw string in.
		EciPosition cheLastKnownLocPos = (EciPosition)autodbEciPositionVao.getFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS);
		if (cheLastKnownLocPos == null) {
			LOGGER.error("could not resolve" + inAutoDbLastPositionString + " into N4 locPosition as transformed " +
					"cheLastKnownLocPos is null");
			return null;
		}

		// special designator for a position off the terminal: return the LocPosition with only the pos name set
		if ("OUT.NOT_ON_TERMINAL".equals(inAutoDbLastPositionString)) {
			// Off-terminal positions return here, before the type/id/slot check below, so they are
			// accepted even when the transform leaves those fields empty. The name set by the
			// transform is overwritten.
			LocPosition locPosition = cheLastKnownLocPos.getLocPosition();
			locPosition.updatePosName("OUT.NOT_ON_TERMINAL");
			return locPosition;
		}

		LocTypeEnum locTypeEnum = (LocTypeEnum)autodbEciPositionVao.getFieldValue(ArgoCompoundField.CHE_LAST_LOC_TYPE);
		String locId = (String)autodbEciPositionVao.getFieldValue(ArgoCompoundField.CHE_LAST_LOC_ID);
		String locSlot = (String)autodbEciPositionVao.getFieldValue(ArgoCompoundField.CHE_LAST_SLOT);
		
		// A transformed EciPosition is rejected unless type, id and slot were all resolved.
		if (locTypeEnum == null || locId == null || locSlot == null) {
			LOGGER.warn("Failed to identify a valid LocPosition for AutoDb location name: " + inAutoDbLastPositionString);
			return null;
		}

		return cheLastKnownLocPos.getLocPosition();
	}

	/**
	 * Transform the autoDb position String into N4 field values via the AutoDB adapter.
	 * @param inAutoDbLastPositionString  AutoDB position, as a String
	 * @param inEquipBasicLengthEnum  the equipment basic length type
	 * @param inCheKindEnum  the kind of che
	 * @return the transformed values, or null when the position string is null
	 */
	@Nullable
	public static ValueSource convertChePosLocString(
			@Nullable String inAutoDbLastPositionString,
			@Nullable EquipBasicLengthEnum inEquipBasicLengthEnum,
			@Nullable CheKindEnum inCheKindEnum) {
		// Returns before the adapter lookup, so a null string never touches the ECI configuration.
		if (inAutoDbLastPositionString == null) {
			LOGGER.warn("no N4 'locPosition' created for AutoDb 'last position' string(null)");
			return null;
		}
		// The adapter id is looked up on every call, and only for non-null input.
		String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams");
		// The raw string goes in under CHE_LAST_KNOWN_LOC_POS. Kind and basic length may be null
		// and are passed on as given.
		ValueObject fieldVao = new ValueObject("");
		fieldVao.setFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS, inAutoDbLastPositionString);
		fieldVao.setFieldValue(ArgoField.CHE_KIND_ENUM, inCheKindEnum);
		fieldVao.setFieldValue(UnitField.UFV_PRIMARY_EQ_BASIC_LENGTH, inEquipBasicLengthEnum);

		// Callers read CHE_LAST_KNOWN_LOC_POS, CHE_LAST_LOC_TYPE, CHE_LAST_LOC_ID and
		// CHE_LAST_SLOT from the returned source.
		return (ValueSource) EciExtensionUtils.transformEciToN4(eciAdapterId, ArgoField.CHE_LAST_KNOWN_LOC_POS, fieldVao);

	}

	/**
	 * a convenience variant that passes nulls for the optional params
	 * @param inAutoDbLastPositionString  passed in as from AutoDb
	 * @return created LocPosition from the String
	 */
	@Nullable
	public static LocPosition createLocPositionFromLocString(@Nullable String inAutoDbLastPositionString) {
		// Both the basic length and the CHE kind are passed as null to the transform.
		return createLocPositionFromLocString(inAutoDbLastPositionString, null, null);
	}

	/**
	 * Translate AutoDb technical/operational status string into a corresponding Che status (N4 value).
	 * @param inCheKind            che kind
	 * @param inAutoDbTechnicalStatus the AutoDB technical status
	 * @param inAutoDbOperationalStatus the AutoDB operational status
	 * @return the corresponding N4 Che status derived from the AutoDb technical and operational status
	 */
	@NotNull
	public static CheStatusEnum getCheStatus(@NotNull CheKindEnum inCheKind,
											 @Nullable String inAutoDbTechnicalStatus,
											 @Nullable String inAutoDbOperationalStatus) {
		// Passes a null team work status, so the yard-crane MAINTENANCE_MODE/SUSPENDED rule never
		// applies through this variant.
		return getCheStatus(inCheKind, inAutoDbTechnicalStatus, inAutoDbOperationalStatus, null);
	}
	/**
	 * Translate AutoDb technical/operational status string into a corresponding Che status (N4 value).
	 * @param inCheKind            che kind (note: depending on the kind, the function returns different values)
	 * @param inAutoDbTechnicalStatus the AutoDB technical status
	 * @param inAutoDbOperationalStatus the AutoDB operational status
	 * @param inTeamCheWorkStatus the team work status of the Che, as a String
	 * @return the corresponding N4 Che status derived from the AutoDb technical and operational status
	 */
	@NotNull
	public static CheStatusEnum getCheStatus(@Nullable CheKindEnum inCheKind,
											 @Nullable String inAutoDbTechnicalStatus,
											 @Nullable String inAutoDbOperationalStatus,
											 @Nullable String inTeamCheWorkStatus) {

		// A fresh value object, so the only CHE_STATUS_ENUM read back is one set by
		// loadCheStatusChanges.
		ValueObject valueObject = new ValueObject("");
		loadCheStatusChanges(valueObject, inCheKind,
				inAutoDbTechnicalStatus, inAutoDbOperationalStatus, inTeamCheWorkStatus);

		CheStatusEnum cheStatusEnum = (CheStatusEnum) valueObject.getFieldValue(ArgoField.CHE_STATUS_ENUM);
		if (cheStatusEnum != null) {
			return cheStatusEnum;
		}
		LOGGER.warn("returning CheStatusEnum.UNKNOWN because AutoDb CHE status could not be converted");
		return CheStatusEnum.UNKNOWN;
	}

	/**
	 * Extract and return the actual String technical status stored on the XPS
	 * side.
	 *
	 * @param inUserContext ctx to pass inside to PersistenceTemplate
	 * @param inCheShortName the CHE's shortName
	 * @return Che's technical status, or null if the Che is not found
	 * @throws BizViolation
	 *             only when there is messageCollector error
	 */
	@Nullable
	public static String getCheTechnicalStatus(@NotNull final UserContext inUserContext,
											   @NotNull final String inCheShortName)
			throws BizViolation {
		PersistenceTemplate persistenceTemplate = new PersistenceTemplate(
				inUserContext);

		MessageCollector messageCollector = persistenceTemplate
				.invoke(new CarinaPersistenceCallback() {
					protected void doInTransaction() {
						@SuppressWarnings("deprecation")
						Serializable scopeLevelCoord = inUserContext
								.getScopeCoordinate().getScopeLevelCoord(
										ArgoScope.YARD.intValue());
						// These assertions run only when the JVM enables them. Otherwise a null
						// value passes on to the next call.
						assert scopeLevelCoord != null: "scopeLevelCoord is null";
						Yard yard = Yard.hydrate(scopeLevelCoord);

						assert yard != null: "yard is null";
						Che che = Che.findCheByShortName(inCheShortName, yard);
						if (che != null) {
							setResult(che.getCheAutoCheTechnicalStatus());
						} else {
							LOGGER.warn(String.format(
									"could not find Che with short name (%s)",
									inCheShortName));
						}

					}

				});

		// Errors raised inside the transaction are logged and rethrown as BizViolation. A Che that
		// is not found is not an error.
		if (messageCollector.hasError()) {
			LOGGER.warn(String.format("could not find Che technical status for Che(%s):%s ",
						inCheShortName, messageCollector.getMessages()));
			throw CarinaUtils.convertToBizViolation(messageCollector);
		}
		return (String) persistenceTemplate.getResult();
	}

	/**
	 * Determine if the Che is laden. If the Che is not found {@code return false}.
	 *
	 * Uses the Yard of the user context to find the Che for the {@link com.talbero.control.business.ControlUtils#isTheCheLaden}
	 * predicate
	 *
	 * @param inUserContext ctx to pass inside to PersistenceTemplate
	 * @param inCheShortName the CHE's shortName
	 * @return {@code true} if the Che is laden
	 * @throws BizViolation only when there is messageCollector error
	 */
	public static boolean isLadenChe(@NotNull final UserContext inUserContext,
											 @NotNull final String inCheShortName)
			throws BizViolation {
		final PersistenceTemplate persistenceTemplate = new PersistenceTemplate(
				inUserContext);

		CarinaPersistenceCallback persistenceCallback = new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				// Preset to FALSE so that a missing yard or Che still yields false, and the
				// Boolean unboxed on return is never null.
				setResult(Boolean.FALSE);

				Serializable scopeLevelCoord = inUserContext.getScopeCoordinate().getScopeLevelCoord(ArgoScope.YARD.intValue());
				// Fails fast with NullPointerException when the user context has no yard scope.
				@SuppressWarnings("ConstantConditions") Yard yard = Yard.hydrate(Preconditions.checkNotNull(scopeLevelCoord));
				if (yard != null) {
					Che theChe = Che.findCheByShortName(inCheShortName, yard);
					if (theChe != null && ControlUtils.isTheCheLaden(theChe)) {
						setResult(Boolean.TRUE);
					}
				}
			}
		};

		MessageCollector messageCollector = persistenceTemplate.invoke(persistenceCallback);
		// Despite the message text, this covers the laden lookup. A missing Che returns false
		// rather than throwing.
		if (messageCollector.hasError()) {
			LOGGER.warn(String.format("could not find Che technical status for Che(%s):%s ",
					inCheShortName, messageCollector.getMessages()));
			throw CarinaUtils.convertToBizViolation(messageCollector);
		}

		return (Boolean)persistenceTemplate.getResult();
	}

	// log msg substitution strings
	private static final String AUTODB_S_STATUS_VALUE_PASSED_IS_NULL = "AUTODB %s status value passed is null";

	private static final String UNRECOGNIZED_AUTODB_S_S_STATUS_S_VALUE_PASSED = "unrecognized AutoDb %s %s status(%s) value passed";
	private static final String TECHNICAL = "technical";
	private static final String OPERATIONAL = "operational";

	// Sets ArgoField.CHE_STATUS_ENUM on the given value object from the AutoDB statuses; leaves it unset if they
	// cannot be converted
	public static void loadCheStatusChanges(@NotNull final ValueObject inOutCheStatusValues,
											 @Nullable final CheKindEnum inCheKind,
											 @Nullable final String inAutoDbTechnicalStatus,
											 @Nullable final String inAutoDbOperationalStatus,
											 @Nullable final String inTeamCheWorkStatus) {
		// Technical status is checked first, so when both are null only the technical warning is
		// logged. Either null leaves CHE_STATUS_ENUM unset, which getCheStatus turns into UNKNOWN.
		if (inAutoDbTechnicalStatus == null) {
			LOGGER.warn(String.format(AUTODB_S_STATUS_VALUE_PASSED_IS_NULL, TECHNICAL));
			return;
		} else if (inAutoDbOperationalStatus == null) {
			LOGGER.warn(String.format(AUTODB_S_STATUS_VALUE_PASSED_IS_NULL, OPERATIONAL));
			return;
		}

		// OFFLINE overrides the technical status for every CHE kind, so a RED, OFFLINE CHE is
		// UNAVAIL, not OUTOFSERVICE.
		if ("OFFLINE".equals(inAutoDbOperationalStatus)) {
			inOutCheStatusValues.setFieldValue(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL);
			return;
		}
		// The yard-crane rule applies only when a team work status is given. With a null work
		// status, or for other CHE kinds, MAINTENANCE_MODE falls through to the check below and is
		// logged as unrecognized.
		if (Che.isYardCrane(inCheKind) && inTeamCheWorkStatus != null) {
			// maintenance mode or a suspended team work status makes the yard crane unavailable
			if ("MAINTENANCE_MODE".equals(inAutoDbOperationalStatus) || "SUSPENDED".equals(inTeamCheWorkStatus)) {
				inOutCheStatusValues.setFieldValue(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL);
				return;
			}
		}
		// Apart from the UNAVAIL cases above, only AUTOMATIC goes on to the technical-status
		// mapping. Anything else leaves the status unset.
		if (!"AUTOMATIC".equals(inAutoDbOperationalStatus)) {
			LOGGER.warn(String.format(UNRECOGNIZED_AUTODB_S_S_STATUS_S_VALUE_PASSED,
						OPERATIONAL, inCheKind, inAutoDbOperationalStatus));
			return;
		}
		// The match is exact and case-sensitive: "green" is not recognized and leaves the status
		// unset.
		if ("GREEN".equals(inAutoDbTechnicalStatus)) {
			inOutCheStatusValues.setFieldValue(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.WORKING);
		} else if ("YELLOW".equals(inAutoDbTechnicalStatus)) {
			inOutCheStatusValues.setFieldValue(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.ONLINEREPAIR);
		} else if ("ORANGE".equals(inAutoDbTechnicalStatus)) {
			// ORANGE maps to the same N4 status as YELLOW
			inOutCheStatusValues.setFieldValue(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.ONLINEREPAIR);
		} else if ("RED".equals(inAutoDbTechnicalStatus)) {
			inOutCheStatusValues.setFieldValue(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.OUTOFSERVICE);
		} else {
			LOGGER.warn(String.format(UNRECOGNIZED_AUTODB_S_S_STATUS_S_VALUE_PASSED,
						TECHNICAL, inCheKind, inAutoDbTechnicalStatus));
		}
	}

	/**
	 * Translate AutoDB area status to a building-block for stack-status value.
	 *
	 * @param inAutoDbAreaUpdateStatus the AutoDB area-update status
	 * @return the single char that derived from the AutoDb area-update status
	 */
	public static char getStackStatusImpedimentCharFromAreaStatus(
			@NotNull final Integer inAutoDbAreaUpdateStatus) {
		// 'X' is returned for statuses 0 and 2, and a space for 1. Any other value throws. A null
		// Integer fails when unboxed by the switch.
		char statusChar = 'X';

		switch (inAutoDbAreaUpdateStatus) {
		case 1:
			statusChar = ' ';
			break;
		case 0:
		case 2:
			break;

		default:
			throw new IllegalArgumentException(
					String.format(
							"Unexpected Status Character %d encountered. Cannot Convert.",
							inAutoDbAreaUpdateStatus));
		}
		return statusChar;
	}

	/**
	 * Translate AutoDB AGV capability to a (nullable) AGV status.
	 *
	 * @param inAutoDbAgvCapability the AutoDB state, such as YES, OUT_OF_ORDER, NOT PRESENT
	 * @return {@link CheLiftOperationalStatusEnum} based on the AutoDB AGV capabilities, or null if not recognized
	 */
	@Nullable
	public static CheLiftOperationalStatusEnum getCheAgvLiftModeEnum(
			@NotNull final String inAutoDbAgvCapability) {
		// The match is exact and case-sensitive. "NOT PRESENT" contains a space while
		// "OUT_OF_ORDER" uses an underscore. A null argument throws NullPointerException.
		if (inAutoDbAgvCapability.equals("YES")) {
			return CheLiftOperationalStatusEnum.FULL;
		} else if (inAutoDbAgvCapability.equals("OUT_OF_ORDER")) {
			return CheLiftOperationalStatusEnum.OUTOFSERVICE;
		} else if (inAutoDbAgvCapability.equals("NOT PRESENT")) {
			return CheLiftOperationalStatusEnum.NONE;
		} else {
			return null;
		}
	}

	/**
	 * Returns a yard locPosition for the given bollard name. If an offset is provided, the bollard location with
	 * the offset is mapped to a yard XY, which is set as the position anchor when valid, and the position name is
	 * updated to the bollard name followed by the signed offset.
	 *
	 * @param inUserContext ctx to pass inside to PersistenceTemplate
	 * @param inQcId the shortName of the QC
	 * @param inQcBollardName the source bollard given by AutoDb
	 * @param inQcBollardOffsetCm (may be null) a positive or negative offset in cm
	 * @return the LocPosition derived from the bollard name, its offset and XY, if resolved from the given values
	 * @throws BizViolation only when there is messageCollector error
	 */
	@Nullable
	public static LocPosition getLocPositionForQc(
			@NotNull final UserContext inUserContext,
			@NotNull final String inQcId,
			@NotNull final String inQcBollardName,
			@Nullable final Integer inQcBollardOffsetCm)
			throws BizViolation {
		PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);
		// A one-element array carries the result out of the anonymous callback, because a captured
		// local must be final.
		final LocPosition[] locPositionArray = new LocPosition[1];
		MessageCollector messageCollector = persistenceTemplate.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				 Serializable scopeLevelCoord = inUserContext.getScopeCoordinate().getScopeLevelCoord(ArgoScope.YARD.intValue());
				assert scopeLevelCoord != null;
				Yard yard = (Yard)Yard.hydrate(scopeLevelCoord);
				assert yard != null;
				Facility threadFacility = ContextHelper.getThreadFacility();
				assert threadFacility != null;

				// Resolved in the context yard using the fixed BASIC20 length. Without an offset,
				// this position is returned unchanged.
				LocPosition locPosition = LocPosition.resolvePosition(
						threadFacility, LocTypeEnum.YARD, yard.getYrdId(), inQcBollardName, null, EQUIP_BASIC_LENGTH_ENUM);

				if (inQcBollardOffsetCm != null) {
					Che che = Che.findCheByShortName(inQcId, yard);
					assert che != null: "che is null";
					Complex complex = ContextHelper.getThreadComplex();
					assert complex != null: "complex is null";
					// The offset is passed as a double in cm, together with the yard bin model's
					// gkey and the bollard name.
					final BollardLocation bollardLocation = new BollardLocation(
                            yard.getYrdBinModel().getAbnGkey(), inQcBollardName, inQcBollardOffsetCm.doubleValue());

					IArgoBerthModelUtils berthModelUtils = (IArgoBerthModelUtils) Roastery.getBean("argoBerthModelUtils");

					// Two-step mapping: bollard name plus offset becomes a 1D offset in cm along
					// the complex's berth model, which is then mapped to a yard XY point.
					double oneDimOffsetCm = berthModelUtils.mapBollardLocationTo1dOffsetCm(complex, bollardLocation);

					Point xyLoc = berthModelUtils.map1dOffsetToYardXy(complex, oneDimOffsetCm);

					// The anchor is set to null explicitly when the point, its coordinate or its
					// validity is missing, rather than left as resolvePosition set it.
					if (xyLoc != null && xyLoc.getCoordinate() != null) {
						if (xyLoc.isValid()) {
							locPosition.setPosAnchor(xyLoc);
						} else {
							locPosition.setPosAnchor(null);
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug(String.format("the position anchor is null, since the point's x(%s)/y(%s) for bollard name(%s)/offset(%s)",
										xyLoc.getX(), xyLoc.getY(), inQcBollardName, inQcBollardOffsetCm));
							}
						}
					} else {
						locPosition.setPosAnchor(null);
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(String.format("the position anchor is null for bollard name(%s)/offset(%s)",
									inQcBollardName, inQcBollardOffsetCm));
						}
					}

					// A negative Integer already prints its own minus sign, so only non-negative
					// offsets get a '+'. For example, B12 with 150 gives "B12+150", with -150
					// gives "B12-150", and with 0 gives "B12+0".
					locPosition.updatePosName(
						inQcBollardName + ((inQcBollardOffsetCm.intValue() < 0)? "" : "+") + inQcBollardOffsetCm);
				}
				locPositionArray[0] = locPosition;
			}
		});
		if (messageCollector.hasError()) {
			LOGGER.warn(String.format("could not find LocPosition for QC(%s):%s ",
					inQcId, messageCollector.getMessages()));
			throw CarinaUtils.convertToBizViolation(messageCollector);
		}
		return locPositionArray[0];
	}

	static private final EquipBasicLengthEnum EQUIP_BASIC_LENGTH_ENUM;
	static {
		// Every bollard position resolved by getLocPositionForQc uses this length.
		EQUIP_BASIC_LENGTH_ENUM = EquipBasicLengthEnum.BASIC20; // assumed for our target use-case
	}

	/**
	 * Translate the AutoDB battery state value ("GREEN", "YELLOW" or "RED") to a N4 enum.
	 * If the String cannot be converted, an ERROR is logged and {@link BatteryStateEnum#UNKNOWN} is returned.
	 *
	 * @param inBatteryState the <b>AutoDb</b> battery state
	 * @return The N4 equivalent of the value passed, as the BatteryStateEnum.
	 */
	@NotNull
	public static BatteryStateEnum convertAutoDbBatteryStateN4(@NotNull final String inBatteryState) {
		// The lookup is case-sensitive, and a null key simply misses, so both fall back to
		// UNKNOWN.
		BatteryStateEnum batteryStateEnum = T2N4MAP_BATTERY_STATE.get(inBatteryState);
		if (batteryStateEnum != null) {
			return batteryStateEnum;
		}
		LOGGER.error(String.format(
				"unknown AutoDb batteryState(%s); returning(%s) for corresponding N4 value",
				inBatteryState, BatteryStateEnum.UNKNOWN));
		return BatteryStateEnum.UNKNOWN;
	}

	static final private Map<String,BatteryStateEnum> T2N4MAP_BATTERY_STATE;
	static {
		// Filled once during class initialization and never changed afterwards. Any AutoDB value
		// not listed here maps to UNKNOWN.
		T2N4MAP_BATTERY_STATE = new HashMap<String, BatteryStateEnum>(3);
		T2N4MAP_BATTERY_STATE.put("GREEN", BatteryStateEnum.GREEN);
		T2N4MAP_BATTERY_STATE.put("YELLOW", BatteryStateEnum.YELLOW);
		T2N4MAP_BATTERY_STATE.put("RED", BatteryStateEnum.RED);
	}

	private TransformersHelper() {
		//prevent instantiation
	}


	/**
	 * Static initializers run in textual order, so this logger is assigned only after the static
	 * blocks above. Those blocks must not log.
	 */
	private static final Logger LOGGER = Logger.getLogger(TransformersHelper.class);
}
