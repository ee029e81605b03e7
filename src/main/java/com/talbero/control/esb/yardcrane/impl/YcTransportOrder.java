/*
 * Holds one transport order for a yard crane as a value object: identity keys and versions,
 * status, container size and ISO code, origin and planned destination slots, vehicle and
 * truck-chassis details, timestamps and reference keys. Instances come only from the nested
 * Builder, which is filled either through chained setters or in one pass from a Map keyed by the
 * string constants below, where most numbers arrive as text and are parsed. build() hands the
 * builder to the private constructor, which copies every field. No method of the outer class
 * changes a field after that. Timestamps are copied on the way in and on the way out, so neither
 * the builder nor a caller can alter the stored instants.
 */
package com.talbero.control.esb.yardcrane.impl;

import com.talbero.argo.business.atoms.EquipNominalHeightEnum;
import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.control.business.atoms.YcVehicleTypeEnum;
import com.talbero.control.esb.yardcrane.api.IYcTransportOrder;
import com.talbero.framework.business.atoms.LengthUnitEnum;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Read-only implementation of IYcTransportOrder; Serializable so an order can be passed or stored
 * as a whole, with serialVersionUID pinning the stream format.
 */
public class YcTransportOrder implements IYcTransportOrder, Serializable {
	
	/**
	 * Numeric keys and versions of the order and its CQ record; when the Map constructor is used
	 * they are 0 if the key is absent or blank.
	 */
	private final long _toGkey;
	private final long _cqGkey;
	private final int _toVersion;
	private final int _cqVersion;
	private final String _toStatus;
	private final String _problemDescription;
	private final String _cheId;
	/**
	 * Planned time kept as a private Timestamp copy; getPTA returns a fresh copy each time.
	 */
	private final Timestamp _pta;
	private final String _containerId;
	/**
	 * Container dimensions in centimetres; the Map constructor supplies nominal 40-foot length and
	 * NOM86 height when these keys are absent.
	 */
	private final int _containerLengthCm;
	private final int _containerHeightCm;
	private final String _containerISO;
	private final String _containerDoorDirection;
	/**
	 * Origin slot parts; getOrigPos joins block, bay, cell and tier, while bay type, floor height,
	 * vehicle type, truck position and centre-to-chassis-back distance are only exposed by their
	 * own getters.
	 */
	private final String _origBlock;
	private final String _origBayType;
	private final String _origBay;
	private final String _origCell;
	private final String _origTier;
	private final int _origFloorHeightCm;
	private final String _origVehicleType;
	private final String _origPosTruck;
	private final int _origCenterToChsBackCm;
	/**
	 * Planned destination slot parts, laid out the same way as the origin fields and joined by
	 * getDestPos.
	 */
	private final String _plannedDestBlock;
	private final String _plannedDestBayType;
	private final String _plannedDestBay;
	private final String _plannedDestCell;
	private final String _plannedDestTier;
	private final int _plannedDestFloorHeightCm;
	private final String _plannedDestVehicleType;
	private final String _plannedDestPosTruck;
	private final int _plannedDestCenterToChsBackCm;
	/**
	 * Creation and update instants, copied in the constructor and again in each getter.
	 */
	private final Timestamp _created;
	private final Timestamp _updated;
	private final String _moveType;
	private final long _wARef;
	private final long _containerWIRef;
	private final long _ufvRef;
	private final String _chassis1Id;
	/**
	 * The chassis and truck sizes and flags are not final, but the constructor is the only code
	 * shown that assigns them, so they are fixed once built.
	 */
	private int _chassis1LengthCm;
	private int _chassis1HeightCm;
	private final String _trkId;
	private int _trkChassis1TEU;
	private boolean _trkChassis1Crane;
	private int _trkChassis2TEU;
	private boolean _trkChassis2Crane;
	private int _trkChassisLengthOACm;
	private final String _utrId;

	/**
	 * Keys read by Builder(Map); a value must sit under exactly these spellings or the builder
	 * falls back to its default for that field.
	 */
	private static final String TO_GKEY = "TO_GKEY";
	private static final String CQ_GKEY = "CQ_GKEY";
	private static final String TO_VERSION = "TO_VERSION";
	private static final String CQ_VERSION = "CQ_VERSION";
	private static final String TO_STATUS = "TO_STATUS";
	private static final String PROBLEM_DESCRIPTION = "PROBLEM_DESCRIPTION";
	private static final String CHE_ID = "CHE_ID";
	private static final String PTA = "PTA";
	private static final String CONTAINER_ID = "CONTAINER_ID";
	private static final String CONTAINER_LENGTH_CM = "CONTAINER_LENGTH_CM";
	private static final String CONTAINER_HEIGHT_CM = "CONTAINER_HEIGHT_CM";
	private static final String CONTAINER_ISO = "CONTAINER_ISO";
	private static final String CONTAINER_DOOR_DIRECTION = "CONTAINER_DOOR_DIRECTION";
	private static final String ORIG_BLOCK = "ORIG_BLOCK";
	private static final String ORIG_BAY_TYPE = "ORIG_BAY_TYPE";
	private static final String ORIG_BAY = "ORIG_BAY";
	private static final String ORIG_CELL = "ORIG_CELL";
	private static final String ORIG_TIER = "ORIG_TIER";
	private static final String ORIG_FLOOR_HEIGHT_CM = "ORIG_FLOOR_HEIGHT_CM";
	private static final String ORIG_VEHICLE_TYPE = "ORIG_VEHICLE_TYPE";
	private static final String ORIG_POS_TRUCK = "ORIG_POS_TRUCK";
	private static final String ORIG_CENTER_TO_CHS_BACK_CM = "ORIG_CENTER_TO_CHS_BACK_CM";
	private static final String PLANNED_DEST_BLOCK = "PLANNED_DEST_BLOCK";
	private static final String PLANNED_DEST_BAY_TYPE = "PLANNED_DEST_BAY_TYPE";
	private static final String PLANNED_DEST_BAY = "PLANNED_DEST_BAY";
	private static final String PLANNED_DEST_CELL = "PLANNED_DEST_CELL";
	private static final String PLANNED_DEST_TIER = "PLANNED_DEST_TIER";
	private static final String PLANNED_DEST_FLOOR_HEIGHT_CM = "PLANNED_DEST_FLOOR_HEIGHT_CM";
	private static final String PLANNED_DEST_VEHICLE_TYPE = "PLANNED_DEST_VEHICLE_TYPE";
	private static final String PLANNED_DEST_POS_TRUCK = "PLANNED_DEST_POS_TRUCK";
	private static final String PLANNED_DEST_CENTER_TO_CHS_BACK_CM = "PLANNED_DEST_CENTER_TO_CHS_BACK_CM";
	private static final String CREATED = "CREATED";
	private static final String UPDATED = "UPDATED";
	private static final String MOVE_TYPE = "MOVE_TYPE";
	private static final String WA_REF = "WA_REF";
	private static final String CONTAINER_WI_REF = "CONTAINER_WI_REF";
	private static final String UFV_REF = "UFV_REF";
	private static final String CHASSIS1_ID = "CHASSIS1_ID";
	private static final String CHASSIS1_LENGTH_CM = "CHASSIS1_LENGTH_CM";
	private static final String CHASSIS1_HEIGHT_CM = "CHASSIS1_HEIGHT_CM";
	private static final String TRK_ID = "TRK_ID";
	private static final String TRK_CHASSIS_1_TEU = "TRK_CHASSIS_1_TEU";
	private static final String TRK_CHASSIS_1_CRANE = "TRK_CHASSIS_1_CRANE";
	private static final String TRK_CHASSIS_2_TEU = "TRK_CHASSIS_2_TEU";
	private static final String TRK_CHASSIS_2_CRANE = "TRK_CHASSIS_2_CRANE";
	private static final String TRK_CHASSIS_LENGTH_OA_CM = "TRK_CHASSIS_LENGTH_OA_CM";
	private static final String UTR_ID = "UTR_ID";

	/**
	 * Door direction used by Builder(Map) only when the CONTAINER_DOOR_DIRECTION key is missing;
	 * the no-argument builder leaves the direction null unless it is set.
	 */
	private static final String DEFAULT_CNTR_DOOR_DIRECTION = "UNKNOWN";
	private static final long serialVersionUID = 4856941946968598474L;

	/**
	 * Copies each builder field one to one. The three Timestamps are rebuilt from their
	 * millisecond value, so a later change to the builder's Timestamp objects does not reach this
	 * order. The builder always holds non-null Timestamps here, because its defaults are set at
	 * creation, the Map constructor only replaces them with non-null values and the Timestamp
	 * setters dereference their argument.
	 */
	private YcTransportOrder(@NotNull Builder inBuilder) {
		_toGkey = inBuilder._toGkey;
		_cqGkey = inBuilder._cqGkey;
		_toVersion = inBuilder._toVersion;
		_cqVersion = inBuilder._cqVersion;
		_toStatus = inBuilder._toStatus;
		_problemDescription = inBuilder._problemDescription;
		_cheId = inBuilder._cheId;
		_pta = new Timestamp(inBuilder._pta.getTime());
		_containerId = inBuilder._containerId;
		_containerLengthCm = inBuilder._containerLengthCm;
		_containerHeightCm = inBuilder._containerHeightCm;
		_containerISO = inBuilder._containerISO;
		_containerDoorDirection = inBuilder._containerDoorDirection;
		_origBlock = inBuilder._origBlock;
		_origBayType = inBuilder._origBayType;
		_origBay = inBuilder._origBay;
		_origCell = inBuilder._origCell;
		_origTier = inBuilder._origTier;
		_origFloorHeightCm = inBuilder._origFloorHeightCm;
		_origVehicleType = inBuilder._origVehicleType;
		_origPosTruck = inBuilder._origPosTruck;
		_origCenterToChsBackCm = inBuilder._origCenterToChsBackCm;
		_plannedDestBlock = inBuilder._plannedDestBlock;
		_plannedDestBayType = inBuilder._plannedDestBayType;
		_plannedDestBay = inBuilder._plannedDestBay;
		_plannedDestCell = inBuilder._plannedDestCell;
		_plannedDestTier = inBuilder._plannedDestTier;
		_plannedDestFloorHeightCm = inBuilder._plannedDestFloorHeightCm;
		_plannedDestVehicleType = inBuilder._plannedDestVehicleType;
		_plannedDestPosTruck = inBuilder._plannedDestPosTruck;
		_plannedDestCenterToChsBackCm = inBuilder._plannedDestCenterToChsBackCm;
		_created = new Timestamp(inBuilder._created.getTime());
		_updated = new Timestamp(inBuilder._updated.getTime());
		_moveType = inBuilder._moveType;
		_wARef = inBuilder._wARef;
		_containerWIRef = inBuilder._containerWIRef;
		_ufvRef = inBuilder._ufvRef;
		_chassis1Id = inBuilder._chassis1Id;
		_chassis1LengthCm = inBuilder._chassis1LengthCm;
		_chassis1HeightCm = inBuilder._chassis1HeightCm;
		_trkId = inBuilder._trkId;
		_trkChassis1TEU = inBuilder._trkChassis1TEU;
		_trkChassis1Crane = inBuilder._trkChassis1Crane;
		_trkChassis2TEU = inBuilder._trkChassis2TEU;
		_trkChassis2Crane = inBuilder._trkChassis2Crane;
		_trkChassisLengthOACm = inBuilder._trkChassisLengthOACm;
		_utrId = inBuilder._utrId;
	}

	public long getTOGkey() {
		return _toGkey;
	}

	public long getCQGkey() {
		return _cqGkey;
	}

	public int getTOVersion() {
		return _toVersion;
	}

	public int getCQVersion() { return _cqVersion; }

	public String getToStatus() {
		return _toStatus;
	}

	public String getProblemDescription() { return _problemDescription; }

	public String getCheId() {
		return _cheId;
	}

	/**
	 * Returns a new Timestamp so a caller that mutates the result cannot change the stored time.
	 */
	public Timestamp getPTA() {
		return new Timestamp(_pta.getTime());
	}

	public String getContainerId() {
		return _containerId;
	}

	public int getContainerLengthCm() {
		return _containerLengthCm;
	}

	public int getContainerHeightCm() {
		return _containerHeightCm;
	}

	public String getContainerISO() {
		return _containerISO;
	}

	public String getContainerDoorDirection() {
		return _containerDoorDirection;
	}

	public String getOrigBlock() {
		return _origBlock;
	}

	public String getOrigBayType() {
		return _origBayType;
	}

	public String getOrigBay() {
		return _origBay;
	}

	public String getOrigCell() {
		return _origCell;
	}

	public String getOrigTier() {
		return _origTier;
	}

	public int getOrigFloorHeightCm() {
		return _origFloorHeightCm;
	}

	public String getOrigVehicleType() {
		return _origVehicleType;
	}

	public String getOrigPosTruck() { return _origPosTruck; }

	public int getOrigCenterToChsBackCm() { return _origCenterToChsBackCm; }

	public String getPlannedDestBlock() {
		return _plannedDestBlock;
	}

	public String getPlannedDestBayType() {
		return _plannedDestBayType;
	}

	public String getPlannedDestBay() {
		return _plannedDestBay;
	}

	public String getPlannedDestCell() {
		return _plannedDestCell;
	}

	public String getPlannedDestTier() {
		return _plannedDestTier;
	}

	public int getPlannedDestFloorHeightCm() {
		return _plannedDestFloorHeightCm;
	}

	public String getPlannedDestVehicleType() {
		return _plannedDestVehicleType;
	}

	public String getPlannedDestPosTruck() { return _plannedDestPosTruck; }

	public int getPlannedDestCenterToChsBackCm() { return _plannedDestCenterToChsBackCm; }

	/**
	 * Same defensive copy as getPTA, applied to the creation time.
	 */
	public Timestamp getCreated() {
		return new Timestamp(_created.getTime());
	}

	/**
	 * Same defensive copy, applied to the last update time.
	 */
	public Timestamp getUpdated() {
		return new Timestamp(_updated.getTime());
	}

	public String getMoveType() {
		return _moveType;
	}

	public long getWARef() {
		return _wARef;
	}

	public long getContainerWIRef() {
		return _containerWIRef;
	}

	public long getUfvRef() {
		return _ufvRef;
	}

	public String getChassis1Id() { return _chassis1Id; }

	public int getChassis1LengthCm(){ return _chassis1LengthCm; }

	public int getChassis1HeightCm() { return _chassis1HeightCm; }

	public String getTrkId() {
		return _trkId;
	}

	public int getTrkChassis1TEU() {
		return _trkChassis1TEU;
	}

	public boolean getTrkChassis1Crane() {
		return _trkChassis1Crane;
	}

	public int getTrkChassis2TEU() {
		return _trkChassis2TEU;
	}

	public boolean getTrkChassis2Crane() {
		return _trkChassis2Crane;
	}

	public int getTrkChassisLengthOACm() {
		return _trkChassisLengthOACm;
	}

	/**
	 * Formats block, bay and cell run together, then a dot and the tier; for example block "A1",
	 * bay "03", cell "B" and tier "2" give "A103B.2". A null part is rendered by String.format as
	 * the text "null".
	 */
	public String getOrigPos() {
		return String.format("%s%s%s.%s", _origBlock, _origBay, _origCell, _origTier);
	}

	/**
	 * Builds the planned destination string in the same shape as getOrigPos, from the planned
	 * block, bay, cell and tier.
	 */
	public String getDestPos() {
		return String.format("%s%s%s.%s", _plannedDestBlock, _plannedDestBay, _plannedDestCell, _plannedDestTier);
	}

	public String getUtrId() {
		return _utrId;
	}

	/**
	 * Builder class used to create an instance of {@link YcTransportOrder}
	 */
	public static class Builder {
		/**
		 * Builder state; each field mirrors one field of the order and is copied verbatim by
		 * build().
		 */
		private long _toGkey;
		private long _cqGkey;
		private int _toVersion;
		private int _cqVersion;
		/**
		 * Status default for the no-argument builder; Builder(Map) overwrites it with null when
		 * TO_STATUS is absent.
		 */
		private String _toStatus = "ENTERED";
		private String _problemDescription;
		private String _cheId;
		/**
		 * PTA, created and updated default to the moment the builder is created, so an order built
		 * without setting them carries that time.
		 */
		private Timestamp _pta = new Timestamp(System.currentTimeMillis());
		private String _containerId;
		private int _containerLengthCm;
		private int _containerHeightCm;
		private String _containerISO;
		private String _containerDoorDirection;
		private String _origBlock;
		private String _origBayType;
		private String _origBay;
		private String _origCell;
		private String _origTier;
		private int _origFloorHeightCm;
		private String _origVehicleType;
		private String _origPosTruck;
		private int _origCenterToChsBackCm;
		private String _plannedDestBlock;
		private String _plannedDestBayType;
		private String _plannedDestBay;
		private String _plannedDestCell;
		private String _plannedDestTier;
		private int _plannedDestFloorHeightCm;
		private String _plannedDestVehicleType;
		private String _plannedDestPosTruck;
		private int _plannedDestCenterToChsBackCm;
		private Timestamp _created = new Timestamp(System.currentTimeMillis());
		private Timestamp _updated = new Timestamp(System.currentTimeMillis());
		private String _moveType;
		private long _wARef;
		private long _containerWIRef;
		private long _ufvRef;
		private String _chassis1Id;
		private int _chassis1LengthCm;
		private int _chassis1HeightCm;
		private String _trkId;
		private int _trkChassis1TEU;
		private boolean _trkChassis1Crane;
		private int _trkChassis2TEU;
		private boolean _trkChassis2Crane;
		private int _trkChassisLengthOACm;
		private String _utrId;
		/**
		 * Filled only by Builder(Map) with the first chassis id when one is present.
		 */
		private final List<String> _chassisIds = new ArrayList<String>();


		/**
		 * Starts from field defaults: zero numbers, null strings, false flags, "ENTERED" status
		 * and current-time timestamps; callers fill the rest with setters.
		 */
		public Builder() {
		}

		/**
		 * Reads every field from the map in one pass. Values are cast directly: most must be
		 * Strings, PTA, CREATED and UPDATED must be Timestamps, and the two crane flags must be
		 * Booleans; any other type throws ClassCastException, and non-numeric text in a numeric
		 * field throws NumberFormatException.
		 */
		public Builder(@NotNull Map<String, Object> inMap) {

			// Keys, versions and reference numbers use isNotBlank, so a missing, empty or
			// whitespace-only value becomes 0 instead of failing to parse.
			String strTOGkey = inMap.containsKey(TO_GKEY) ? (String) inMap.get(TO_GKEY) : null;
			_toGkey = StringUtils.isNotBlank(strTOGkey) ? Long.parseLong(strTOGkey) : 0;
			String strCQGkey = inMap.containsKey(CQ_GKEY) ? (String) inMap.get(CQ_GKEY) : null;
			_cqGkey = StringUtils.isNotBlank(strCQGkey) ? Long.parseLong(strCQGkey) : 0;
			String strCQVersion = inMap.containsKey(CQ_VERSION) ? (String) inMap.get(CQ_VERSION) : null;
			_cqVersion = StringUtils.isNotBlank(strCQVersion) ? Integer.parseInt(strCQVersion) : 0;
			String strTOVersion = inMap.containsKey(TO_VERSION) ? (String) inMap.get(TO_VERSION) : null;
			_toVersion = StringUtils.isNotBlank(strTOVersion) ? Integer.parseInt(strTOVersion) : 0;
			// A missing TO_STATUS yields null, replacing the "ENTERED" default of the field
			// initializer.
			_toStatus = inMap.containsKey(TO_STATUS) ? (String) inMap.get(TO_STATUS) : null;
			_problemDescription = inMap.containsKey(PROBLEM_DESCRIPTION) ? (String) inMap.get(PROBLEM_DESCRIPTION) : null;
			_cheId = inMap.containsKey(CHE_ID) ? (String) inMap.get(CHE_ID) : null;

			// Fetched without containsKey; a missing key or a null value both keep the
			// current-time default set when the builder was created.
			Timestamp sPTA = (Timestamp) inMap.get(PTA);
			if (sPTA != null) {
				_pta = new Timestamp(sPTA.getTime());
			}

			_containerId = inMap.containsKey(CONTAINER_ID) ? (String) inMap.get(CONTAINER_ID) : null;
			String cntrLengthCmObj = inMap.containsKey(CONTAINER_LENGTH_CM) ? (String) inMap.get(CONTAINER_LENGTH_CM) : null;
			// Only null is checked here, not blank, so an empty string for the length reaches
			// parseInt and throws; a missing key falls back to the nominal 40-foot length
			// converted to centimetres.
			_containerLengthCm = (cntrLengthCmObj != null) ? Integer.parseInt(cntrLengthCmObj) : (int) EquipNominalLengthEnum.NOM40.getValueInUnits(LengthUnitEnum.CENTIMETERS);
			String cntrHeighthCmObj = inMap.containsKey(CONTAINER_HEIGHT_CM) ? (String) inMap.get(CONTAINER_HEIGHT_CM) : null;
			// Height follows the length rule: a missing key uses the NOM86 nominal height in
			// centimetres, and an empty string throws on parse.
			_containerHeightCm = (cntrHeighthCmObj != null) ? Integer.parseInt(cntrHeighthCmObj) : (int) EquipNominalHeightEnum.NOM86.getValueInUnits(LengthUnitEnum.CENTIMETERS);
			_containerISO = inMap.containsKey(CONTAINER_ISO) ? (String) inMap.get(CONTAINER_ISO) : null;
			// The default applies only when the key is absent; a key mapped to null stores null.
			_containerDoorDirection = inMap.containsKey(CONTAINER_DOOR_DIRECTION) ? (String) inMap.get(CONTAINER_DOOR_DIRECTION) : DEFAULT_CNTR_DOOR_DIRECTION;

			_origBlock = inMap.containsKey(ORIG_BLOCK) ? (String) inMap.get(ORIG_BLOCK) : null;
			_origBayType = inMap.containsKey(ORIG_BAY_TYPE) ? (String) inMap.get(ORIG_BAY_TYPE) : null;
			_origBay = inMap.containsKey(ORIG_BAY) ? (String) inMap.get(ORIG_BAY) : null;
			_origCell = inMap.containsKey(ORIG_CELL) ? (String) inMap.get(ORIG_CELL) : null;
			_origTier = inMap.containsKey(ORIG_TIER) ? (String) inMap.get(ORIG_TIER) : null;
			String origFloorHeightCmObj = inMap.containsKey(ORIG_FLOOR_HEIGHT_CM) ? (String) inMap.get(ORIG_FLOOR_HEIGHT_CM) : null;
			// Floor height is 0 when the key is missing; as with container length, an empty string
			// is not guarded and fails in parseInt.
			_origFloorHeightCm = (origFloorHeightCmObj != null) ? Integer.parseInt(origFloorHeightCmObj) : 0;
			// Absent vehicle type becomes the name of YcVehicleTypeEnum.UNK; a present key with a
			// null value stays null.
			_origVehicleType = inMap.containsKey(ORIG_VEHICLE_TYPE) ? (String) inMap.get(ORIG_VEHICLE_TYPE) : YcVehicleTypeEnum.UNK.getName();

			// Truck position defaults to the string "0" when the key is missing.
			_origPosTruck = inMap.containsKey(ORIG_POS_TRUCK) ? (String) inMap.get(ORIG_POS_TRUCK) : "0";
			String origCenterToChsBackCmObj = inMap.containsKey(ORIG_CENTER_TO_CHS_BACK_CM) ? (String) inMap.get(ORIG_CENTER_TO_CHS_BACK_CM) : null;
			// Centre-to-chassis-back distance is guarded with isNotBlank, so blank text gives 0
			// rather than a parse error.
			_origCenterToChsBackCm = StringUtils.isNotBlank(origCenterToChsBackCmObj) ? Integer.parseInt(origCenterToChsBackCmObj) : 0;


			_plannedDestBlock = inMap.containsKey(PLANNED_DEST_BLOCK) ? (String) inMap.get(PLANNED_DEST_BLOCK) : null;
			_plannedDestBayType = inMap.containsKey(PLANNED_DEST_BAY_TYPE) ? (String) inMap.get(PLANNED_DEST_BAY_TYPE) : null;
			_plannedDestBay = inMap.containsKey(PLANNED_DEST_BAY) ? (String) inMap.get(PLANNED_DEST_BAY) : null;
			_plannedDestCell = inMap.containsKey(PLANNED_DEST_CELL) ? (String) inMap.get(PLANNED_DEST_CELL) : null;
			_plannedDestTier = inMap.containsKey(PLANNED_DEST_TIER) ? (String) inMap.get(PLANNED_DEST_TIER) : null;
			String destFloorHeightCmObj = inMap.containsKey(PLANNED_DEST_FLOOR_HEIGHT_CM) ? (String) inMap.get(PLANNED_DEST_FLOOR_HEIGHT_CM) : null;;
			// Destination floor height follows the origin rule: 0 when missing, parse error on
			// blank text.
			_plannedDestFloorHeightCm = (destFloorHeightCmObj != null) ? Integer.parseInt(destFloorHeightCmObj) : 0;
			// Destination vehicle type has the same UNK default as the origin.
			_plannedDestVehicleType = inMap.containsKey(PLANNED_DEST_VEHICLE_TYPE) ? (String) inMap.get(PLANNED_DEST_VEHICLE_TYPE) : YcVehicleTypeEnum.UNK.getName();


			_plannedDestPosTruck = inMap.containsKey(PLANNED_DEST_POS_TRUCK) ? (String) inMap.get(PLANNED_DEST_POS_TRUCK) : "0";
			String destCenterToChsBackCmObj = inMap.containsKey(PLANNED_DEST_CENTER_TO_CHS_BACK_CM) ? (String) inMap.get(PLANNED_DEST_CENTER_TO_CHS_BACK_CM) : null;;
			// Blank or missing destination centre-to-chassis-back distance becomes 0.
			_plannedDestCenterToChsBackCm = StringUtils.isNotBlank(destCenterToChsBackCmObj) ? Integer.parseInt(destCenterToChsBackCmObj) : 0;

			// Creation time keeps the builder's current-time default unless the map holds a
			// non-null Timestamp.
			Timestamp sCreated = (Timestamp) inMap.get(CREATED);
			if (sCreated != null) {
				_created = new Timestamp(sCreated.getTime());
			}

			// Update time follows the same rule as creation time.
			Timestamp sUpdated = (Timestamp) inMap.get(UPDATED);
			if (sUpdated != null) {
				_updated = new Timestamp(sUpdated.getTime());
			}

			_moveType = inMap.containsKey(MOVE_TYPE) ? (String) inMap.get(MOVE_TYPE) : null;

			String strWARef = inMap.containsKey(WA_REF) ? (String) inMap.get(WA_REF) : null;
			// Reference numbers are parsed as longs, with blank or missing text giving 0.
			_wARef = StringUtils.isNotBlank(strWARef) ? Long.parseLong(strWARef) : 0;
			String strContainerWIRef = inMap.containsKey(CONTAINER_WI_REF) ? (String) inMap.get(CONTAINER_WI_REF) : null;
			_containerWIRef = StringUtils.isNotBlank(strContainerWIRef) ? Long.parseLong(strContainerWIRef) : 0;
			String strUfvRef = inMap.containsKey(UFV_REF) ? (String) inMap.get(UFV_REF) : null;
			_ufvRef = StringUtils.isNotBlank(strUfvRef) ? Long.parseLong(strUfvRef) : 0;

			_chassis1Id = inMap.containsKey(CHASSIS1_ID) ? (String) inMap.get(CHASSIS1_ID) : null;
			// A non-null first chassis id is also appended to the builder's chassis id list.
			if (_chassis1Id != null) {
				_chassisIds.add(_chassis1Id);
			}
			String chassis1LengthObj = inMap.containsKey(CHASSIS1_LENGTH_CM) ? (String) inMap.get(CHASSIS1_LENGTH_CM) : null;
			// Chassis length and height are 0 when missing and are only null-checked before
			// parsing.
			_chassis1LengthCm = (chassis1LengthObj != null) ? Integer.parseInt(chassis1LengthObj) : 0;
			String chassis1HeightObj = inMap.containsKey(CHASSIS1_HEIGHT_CM) ? (String) inMap.get(CHASSIS1_HEIGHT_CM) : null;
			_chassis1HeightCm = (chassis1HeightObj != null) ? Integer.parseInt(chassis1HeightObj) : 0;

			_trkId = inMap.containsKey(TRK_ID) ? (String) inMap.get(TRK_ID) : null;

			String trkChassis1Teu = inMap.containsKey(TRK_CHASSIS_1_TEU) ? (String) inMap.get(TRK_CHASSIS_1_TEU) : null;
			// TEU counts are 0 when the key is missing; present text is parsed as an int.
			_trkChassis1TEU = (trkChassis1Teu != null) ? Integer.parseInt(trkChassis1Teu) : 0;

			Object trkChassis1Crane = inMap.containsKey(TRK_CHASSIS_1_CRANE) ? inMap.get(TRK_CHASSIS_1_CRANE) : null;
			// The Object is unboxed by the boolean cast, so a Boolean is required; a String such
			// as "true" throws ClassCastException, and a missing or null value gives false.
			_trkChassis1Crane = (trkChassis1Crane != null) ? (boolean) trkChassis1Crane : false;

			String trkChassis2Teu = inMap.containsKey(TRK_CHASSIS_2_TEU) ? (String) inMap.get(TRK_CHASSIS_2_TEU) : null;
			_trkChassis2TEU = (trkChassis2Teu != null) ? Integer.parseInt(trkChassis2Teu) : 0;

			Object trkChassis2Crane = inMap.containsKey(TRK_CHASSIS_2_CRANE) ? inMap.get(TRK_CHASSIS_2_CRANE) : null;
			// Second chassis crane flag follows the same Boolean rule as the first.
			_trkChassis2Crane = (trkChassis2Crane != null) ? (boolean) trkChassis2Crane : false;

			String trkChassisLengthOACm = inMap.containsKey(TRK_CHASSIS_LENGTH_OA_CM) ? (String) inMap.get(TRK_CHASSIS_LENGTH_OA_CM) : null;
			// Overall chassis length is 0 when missing, otherwise parsed from its text.
			_trkChassisLengthOACm = (trkChassisLengthOACm != null) ? Integer.parseInt(trkChassisLengthOACm) : 0;

			_utrId = inMap.containsKey(UTR_ID) ? (String) inMap.get(UTR_ID) : null;
		}

		/**
		 * Each setter stores its argument and returns this so calls can be chained before build().
		 */
		public Builder setToGkey(@NotNull long inToGkey) {
			_toGkey = inToGkey;
			return this;
		}

		public Builder setCqGkey(@NotNull long inCqGkey) {
			_cqGkey = inCqGkey;
			return this;
		}

		public Builder setToVersion(@NotNull int inToVersion) {
			_toVersion = inToVersion;
			return this;
		}

		public Builder setCqVersion(@NotNull int inCqVersion) {
			_cqVersion = inCqVersion;
			return this;
		}

		/**
		 * Replaces the "ENTERED" default; nothing stops a null from being stored here.
		 */
		public Builder setToStatus(@NotNull String inToStatus) {
			_toStatus = inToStatus;
			return this;
		}

		public Builder setCheId(@NotNull String inCheId) {
			_cheId = inCheId;
			return this;
		}

		/**
		 * Stores a copy of the given time; a null argument throws NullPointerException from
		 * getTime.
		 */
		public Builder setPta(Timestamp inPta) {
			_pta = new Timestamp(inPta.getTime());
			return this;
		}

		public Builder setContainerId(@NotNull String inContainerId) {
			_containerId = inContainerId;
			return this;
		}

		public Builder setContainerLengthCm(int inContainerLengthCm) {
			_containerLengthCm = inContainerLengthCm;
			return this;
		}

		public Builder setContainerHeightCm(int inContainerHeightCm) {
			_containerHeightCm = inContainerHeightCm;
			return this;
		}

		public Builder setContainerISO(@NotNull String inContainerISO) {
			_containerISO = inContainerISO;
			return this;
		}

		/**
		 * Accepts null and applies no default, unlike Builder(Map), which substitutes "UNKNOWN"
		 * when the key is missing.
		 */
		public Builder setContainerDoorDirection(@Nullable String inContainerDoorDirection) {
			_containerDoorDirection = inContainerDoorDirection;
			return this;
		}

		public Builder setOrigBlock(@NotNull String inOrigBlock) {
			_origBlock = inOrigBlock;
			return this;
		}

		public Builder setOrigBayType(@NotNull String inOrigBayType) {
			_origBayType = inOrigBayType;
			return this;
		}

		public Builder setOrigBay(@NotNull String inOrigBay) {
			_origBay = inOrigBay;
			return this;
		}

		public Builder setOrigCell(@NotNull String inOrigCell) {
			_origCell = inOrigCell;
			return this;
		}

		public Builder setOrigTier(@NotNull String inOrigTier) {
			_origTier = inOrigTier;
			return this;
		}

		public Builder setOrigFloorHeightCm(int inOrigFloorHeightCm) {
			_origFloorHeightCm = inOrigFloorHeightCm;
			return this;
		}

		/**
		 * Stores the type string as given; the UNK default exists only in Builder(Map).
		 */
		public Builder setOrigVehicleType(@NotNull String inOrigVehicleType) {
			_origVehicleType = inOrigVehicleType;
			return this;
		}

		public Builder setOrigPosTruck(@NotNull String inOrigPosTruck) {
			_origPosTruck = inOrigPosTruck;
			return this;
		}

		public Builder setOrigCenterToChsBackCm(@NotNull int inOrigCenterToChsBackCm) {
			_origCenterToChsBackCm = inOrigCenterToChsBackCm;
			return this;
		}

		public Builder setPlannedDestBlock(@NotNull String inPlannedDestBlock) {
			_plannedDestBlock = inPlannedDestBlock;
			return this;
		}

		public Builder setPlannedDestBayType(@NotNull String inPlannedDestBayType) {
			_plannedDestBayType = inPlannedDestBayType;
			return this;
		}

		public Builder setPlannedDestBay(@NotNull String inPlannedDestBay) {
			_plannedDestBay = inPlannedDestBay;
			return this;
		}

		public Builder setPlannedDestCell(@NotNull String inPlannedDestCell) {
			_plannedDestCell = inPlannedDestCell;
			return this;
		}

		public Builder setPlannedDestTier(@NotNull String inPlannedDestTier) {
			_plannedDestTier = inPlannedDestTier;
			return this;
		}

		public Builder setPlannedDestFloorHeightCm(int inPlannedDestFloorHeightCm) {
			_plannedDestFloorHeightCm = inPlannedDestFloorHeightCm;
			return this;
		}

		public Builder setPlannedDestVehicleType(@NotNull String inPlannedDestVehicleType) {
			_plannedDestVehicleType = inPlannedDestVehicleType;
			return this;
		}

		public Builder setPlannedDestPosTruck(@NotNull String inPlannedDestPosTruck) {
			_plannedDestPosTruck = inPlannedDestPosTruck;
			return this;
		}

		public Builder setPlannedDestCenterToChsBackCm(@NotNull int inPlannedDestCenterToChsBackCm) {
			_plannedDestCenterToChsBackCm = inPlannedDestCenterToChsBackCm;
			return this;
		}

		/**
		 * Copies the time so that later changes to the caller's Timestamp do not reach the
		 * builder; null throws NullPointerException.
		 */
		public Builder setCreated(@NotNull Timestamp inCreated) {
			_created = new Timestamp(inCreated.getTime());
			return this;
		}

		/**
		 * Same copy and null behaviour as setCreated, for the update time.
		 */
		public Builder setUpdated(@NotNull Timestamp inUpdated) {
			_updated = new Timestamp(inUpdated.getTime());
			return this;
		}

		public Builder setMoveType(@NotNull String inMoveType) {
			_moveType = inMoveType;
			return this;
		}

		public Builder setWARef(@NotNull long inWARef) {
			_wARef = inWARef;
			return this;
		}

		public Builder setContainerWIRef(@NotNull long inContainerWIRef) {
			_containerWIRef = inContainerWIRef;
			return this;
		}

		public Builder setUfvRef(@NotNull long inUfvRef) {
			_ufvRef = inUfvRef;
			return this;
		}

		/**
		 * Sets only the field; unlike Builder(Map), it does not add the id to the builder's
		 * chassis id list.
		 */
		public Builder setChassis1Id(@NotNull String inChassis1Id) {
			_chassis1Id = inChassis1Id;
			return this;
		}

		public Builder setChassis1LengthCm(int inChassis1LengthCm)
		{
			_chassis1LengthCm = inChassis1LengthCm;
			return this;
		}

		public Builder setChassis1HeightCm(int inChassis1HeightCm)
		{
			_chassis1HeightCm = inChassis1HeightCm;
			return this;
		}

		public Builder setTrkId(String inTrkId) {
			_trkId = inTrkId;
			return this;
		}

		public Builder setTrkChassis1TEU(int inTrkChassis1TEU) {
			_trkChassis1TEU = inTrkChassis1TEU;
			return this;
		}

		public Builder setTrkChassis1Crane(boolean inTrkChassis1Crane) {
			_trkChassis1Crane = inTrkChassis1Crane;
			return this;
		}

		public Builder setTrkChassis2TEU(int inTrkChassis2TEU) {
			_trkChassis2TEU = inTrkChassis2TEU;
			return this;
		}

		public Builder setTrkChassis2Crane(boolean inTrkChassis2Crane) {
			_trkChassis2Crane = inTrkChassis2Crane;
			return this;
		}

		public Builder setTrkChassisLengthOACm(int inTrkChassisLengthOACm) {
			_trkChassisLengthOACm = inTrkChassisLengthOACm;
			return this;
		}

		public Builder setUtrId(String inUtrId) {
			_utrId = inUtrId;
			return this;
		}

		/**
		 * May be called more than once; each call yields a separate order reflecting the builder's
		 * state at that moment, with its own Timestamp copies.
		 */
		public YcTransportOrder build() {
			return new YcTransportOrder(this);
		}
	}

	private static final Logger LOGGER = Logger.getLogger(YcTransportOrder.class);



}
