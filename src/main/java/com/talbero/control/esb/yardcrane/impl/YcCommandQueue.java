/*
 * Holds one yard crane command queue record as a value object: keys and versions, container size
 * and ISO code, origin and actual destination positions, truck and chassis data, operator pool
 * ids, wait limits and timestamps. Instances come only from the nested Builder, which reads a map
 * keyed by the string constants below, parses text into numbers with defaults, takes chained
 * setter overrides and then calls the private constructor in build(). Timestamps are copied into
 * the builder, into the instance and on each getter call, so no caller shares a mutable time with
 * an instance. No method changes a field once built.
 */
package com.talbero.control.esb.yardcrane.impl;

import com.talbero.argo.business.atoms.EquipNominalHeightEnum;
import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.control.esb.yardcrane.api.IYcCommandQueue;
import com.talbero.framework.business.atoms.LengthUnitEnum;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements the interface's read-only view with one getter per field; Serializable lets an
 * instance be written out whole, and every instance field type here (long, int, boolean, String,
 * Timestamp) is itself serializable.
 */
public class YcCommandQueue implements IYcCommandQueue, Serializable {

    /**
     * Gkeys and versions are 0 when the source map lacks them or holds a blank string, so 0 is
     * what a missing key yields rather than an error.
     */
    private final long _toGkey;       //Transport Order Gkey
    private final long _cqGkey;       //Command Queue Gkey
    private final int _cqVersion;
    private final int _toVersion;
    private final String _cqStatus;
    private final String _problemCode;
    private final String _cheId;
    private final String _containerId;
    /**
     * Unlike the other integer sizes, container length and height never fall back to 0: a missing
     * map entry yields the NOM40 length and NOM86 height values, converted to centimetres and cast
     * to int.
     */
    private final int _containerLengthCm;
    private final int _containerHeightCm;
    private final String _containerISO;
    private final String _containerDoorDirection;
    private final String _origBlock;
    private final String _origBayType;
    private final String _origBay;
    private final String _origCell;
    private final String _origTier;
    private final int _origFloorHeightCm;
    private final String _origVehicleType;
    private final String _origPosTruck;
    private int _origCenterToChsBackCm;
    private final String _actualDestBlock;
    private final String _actualDestBayType;
    private final String _actualDestBay;
    private final String _actualDestCell;
    private final String _actualDestTier;
    private final int _actualDestFloorHeightCm;
    private final String _actualDestVehicleType;
    private final String _actualDestPosTruck;
    private int _actualDestCenterToChsBackCm;
    /**
     * These times are never null in a built instance: the builder either copies a map value or
     * keeps the clock reading it took when the builder was created.
     */
    private final Timestamp _created;
    private final Timestamp _updated;
    private final Timestamp _pickupTime;
    private final Timestamp _setdownTime;
    private final Timestamp _transferPointEntryTime;
    private final Timestamp _transferPointExitTime;
    /**
     * Kept as the raw string from the map or setter; nothing in this class parses it, so no number
     * format is checked.
     */
    private final String _measuredWeightKg;
    private final String _maintenanceCode;
    private final String _problemDescription;
    private final Timestamp _ata; //ATA: When operator switches the CQ to ready, timestamp is stored
    private final String _priority;
    private final String _operator1;  //poolId for the first operator assigned to the command
    private final String _operator2;  //poolId for the second operator assigned to the command
    private final boolean _superUser; //Can this user can execute this cq command
    private final int _waitForOpr; //How long should the CQ wait for an opr to be selected, milliseconds
    private final int _waitForWs; //How long should the CQ wait for an WS to be selected, milliseconds
    private final int _waitForCrn; //How long should the CQ wait for an CRN to be selected, milliseconds
    private final String _chassis1Id;
    private final int _chassis1LengthCm;
    private final int _chassis1HeightCm;
    private final String _trkId;
    /**
     * TEU counts and the overall chassis length default to 0 when missing, while a present but
     * empty string makes Integer.parseInt throw NumberFormatException, because these values are
     * checked only for null, not for blank.
     */
    private final int _trkChassis1TEU;
    private final boolean _trkChassis1Crane;
    private final int _trkChassis2TEU;
    private final boolean _trkChassis2Crane;
    private final int _trkChassisLengthOACm;
    private final String _maintenanceCodeDescription;
    private final long _wARef; //work assignment reference gkey
    private final long _containerWIRef; //container work instruction gekey associated with this move
    private final long _ufvRef; //ufv associated with the above container work instruction gkey
    private final String _workStatus; //Work Status (on-hold, in-progress etc?) for more info see enum WorkStatus
    private final Timestamp _statusUpdated; //setting cq_status updated datetime (here, cq status possible values - pending, ready etc)
    private final String _sequenceStatus;   // Populate sequence status for H2 enum
    private final String _ycCqUpdateType; //Contains last CQ operation performed by YC TosAdapter e.g. assign, start, cancel etc.

    /**
     * Map keys the Builder constructor looks up; a caller filling the map must use these exact
     * upper-case names, and a key spelled any other way is simply not read, leaving that field at
     * its default.
     */
    private static final String TO_GKEY = "TO_GKEY";
    private static final String CQ_GKEY = "CQ_GKEY";
    private static final String CQ_VERSION = "CQ_VERSION";
    private static final String TO_VERSION = "TO_VERSION";
    private static final String CQ_STATUS = "CQ_STATUS";
    private static final String PROBLEM_CODE = "PROBLEM_CODE";
    private static final String CHE_ID = "CHE_ID";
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
    private static final String ACTUAL_DEST_BLOCK = "ACTUAL_DEST_BLOCK";
    private static final String ACTUAL_DEST_BAY_TYPE = "ACTUAL_DEST_BAY_TYPE";
    private static final String ACTUAL_DEST_BAY = "ACTUAL_DEST_BAY";
    private static final String ACTUAL_DEST_CELL = "ACTUAL_DEST_CELL";
    private static final String ACTUAL_DEST_TIER = "ACTUAL_DEST_TIER";
    private static final String ACTUAL_DEST_FLOOR_HEIGHT_CM = "ACTUAL_DEST_FLOOR_HEIGHT_CM";
    private static final String ACTUAL_DEST_VEHICLE_TYPE = "ACTUAL_DEST_VEHICLE_TYPE";
    private static final String ACTUAL_DEST_POS_TRUCK = "ACTUAL_DEST_POS_TRUCK";
    private static final String ACTUAL_DEST_CENTER_TO_CHS_BACK_CM = "ACTUAL_DEST_CENTER_TO_CHS_BACK_CM";
    private static final String CREATED = "CREATED";
    private static final String UPDATED = "UPDATED";
    private static final String PICKUP_TIME = "PICKUP_TIME";
    private static final String SETDOWN_TIME = "SETDOWN_TIME";
    private static final String TRANSFER_POINT_ENTRY_TIME = "TRANSFER_POINT_ENTRY_TIME";
    private static final String TRANSFER_POINT_EXIT_TIME = "TRANSFER_POINT_EXIT_TIME";
    private static final String MEASURED_WEIGHT_KG = "MEASURED_WEIGHT_KG";
    private static final String MAINTENANCE_CODE = "MAINTENANCE_CODE";
    private static final String PROBLEM_DESCRIPTION = "PROBLEM_DESCRIPTION";
    private static final String ATA = "ATA";
    private static final String PRIORITY = "PRIORITY";
    private static final String OPERATOR1 = "OPERATOR1";
    private static final String OPERATOR2 = "OPERATOR2";
    private static final String SUPERUSER = "SUPERUSER";
    private static final String WAITFOROPR = "WAITFOROPR";
    private static final String WAITFORWS = "WAITFORWS";
    private static final String WAITFORCRN = "WAITFORCRN";
    private static final String CHASSIS1_ID = "CHASSIS1_ID";
    private static final String CHASSIS1_LENGTH_CM = "CHASSIS1_LENGTH_CM";
    private static final String CHASSIS1_HEIGHT_CM = "CHASSIS1_HEIGHT_CM";
    private static final String TRK_ID = "TRK_ID";
    private static final String TRK_CHASSIS_1_TEU = "TRK_CHASSIS_1_TEU";
    private static final String TRK_CHASSIS_1_CRANE = "TRK_CHASSIS_1_CRANE";
    private static final String TRK_CHASSIS_2_TEU = "TRK_CHASSIS_2_TEU";
    private static final String TRK_CHASSIS_2_CRANE = "TRK_CHASSIS_2_CRANE";
    private static final String TRK_CHASSIS_LENGTH_OA_CM = "TRK_CHASSIS_LENGTH_OA_CM";
    private static final String MAINTENANCE_CODE_DESCRIPTION = "MAINTENANCE_CODE_DESCRIPTION";
    private static final String WA_REF = "WA_REF";
    private static final String CONTAINER_WI_REF = "CONTAINER_WI_REF";
    private static final String UFV_REF = "UFV_REF";
    private static final String WORK_STATUS = "WORK_STATUS";
    private static final String STATUS_UPDATED = "STATUS_UPDATED";
    private static final String SEQUENCE_STATUS = "SEQUENCE_STATUS";
    private static final String YC_CQ_UPDATE_TYPE = "YC_CQ_UPDATE_TYPE";

    /**
     * Fixed serialization id: Java compares it on deserialization, so a stream is accepted only
     * while the reading class carries this same value.
     */
    private static final long serialVersionUID = -2798337978343804729L;

    /**
     * Copies every builder field into the instance. Every Timestamp in the builder but ATA must be
     * non-null when this runs, status-updated included, because each one is read through
     * getTime(); ATA stays null until the command becomes ready. Since the times are copied, later
     * setter calls on the same builder never reach an instance that was already built.
     */
    private YcCommandQueue(@NotNull Builder inBuilder) {
        _cqGkey = inBuilder._cqGkey;
        _toGkey = inBuilder._toGkey;
        _cqVersion = inBuilder._cqVersion;
        _toVersion = inBuilder._toVersion;
        _cqStatus = inBuilder._cqStatus;
        _problemCode = inBuilder._problemCode;
        _cheId = inBuilder._cheId;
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
        _actualDestBlock = inBuilder._actualDestBlock;
        _actualDestBayType = inBuilder._actualDestBayType;
        _actualDestBay = inBuilder._actualDestBay;
        _actualDestCell = inBuilder._actualDestCell;
        _actualDestTier = inBuilder._actualDestTier;
        _actualDestFloorHeightCm = inBuilder._actualDestFloorHeightCm;
        _actualDestVehicleType = inBuilder._actualDestVehicleType;
        _actualDestPosTruck = inBuilder._actualDestPosTruck;
        _actualDestCenterToChsBackCm = inBuilder._actualDestCenterToChsBackCm;
        _created = new Timestamp(inBuilder._created.getTime());
        _updated = new Timestamp(inBuilder._updated.getTime());
        _pickupTime = new Timestamp(inBuilder._pickupTime.getTime());
        _setdownTime = new Timestamp(inBuilder._setdownTime.getTime());
        _transferPointEntryTime = new Timestamp(inBuilder._transferPointEntryTime.getTime());
        _transferPointExitTime = new Timestamp(inBuilder._transferPointExitTime.getTime());
        _measuredWeightKg = inBuilder._measuredWeightKg;
        _maintenanceCode = inBuilder._maintenanceCode;
        _problemDescription = inBuilder._problemDescription;
        _ata = inBuilder._ata != null ? new Timestamp(inBuilder._ata.getTime()) : null;
        _priority = inBuilder._priority;
        _operator1 = inBuilder._operator1;
        _operator2 = inBuilder._operator2;
        _superUser = inBuilder._superUser;
        _waitForOpr = inBuilder._waitForOpr;
        _waitForWs = inBuilder._waitForWs;
        _waitForCrn = inBuilder._waitForCrn;
        _chassis1Id = inBuilder._chassis1Id;
        _chassis1LengthCm = inBuilder._chassis1LengthCm;
        _chassis1HeightCm = inBuilder._chassis1HeightCm;
        _trkId = inBuilder._trkId;
        _trkChassis1TEU = inBuilder._trkChassis1TEU;
        _trkChassis1Crane = inBuilder._trkChassis1Crane;
        _trkChassis2TEU = inBuilder._trkChassis2TEU;
        _trkChassis2Crane = inBuilder._trkChassis2Crane;
        _trkChassisLengthOACm = inBuilder._trkChassisLengthOACm;
        _maintenanceCodeDescription = inBuilder._maintenanceCodeDescription;
        _wARef = inBuilder._wARef;
        _containerWIRef = inBuilder._containerWIRef;
        _ufvRef = inBuilder._ufvRef;
        _workStatus = inBuilder._workStatus;
        _statusUpdated = new Timestamp(inBuilder._statusUpdated.getTime());
        _sequenceStatus = inBuilder._sequenceStatus;
        _ycCqUpdateType = inBuilder._ycCqUpdateType;
    }

    /**
     * Plain accessors return the stored primitive or String as is; Strings are immutable, so only
     * the Timestamp getters need to copy.
     */
    @Override
    public long getCQkey() {
        return _cqGkey;
    }

    @Override
    public int getCQVersion() {
        return _cqVersion;
    }

    @Override
    public int getTOVersion() {
        return _toVersion;
    }

    @Override
    public long getTOGkey() {
        return _toGkey;
    }

    @Override
    public String getCQStatus() {
        return _cqStatus;
    }

    @Override
    public String getProblemCode() {
        return _problemCode;
    }

    @Override
    public String getCheId() {
        return _cheId;
    }

    @Override
    public String getContainerId() {
        return _containerId;
    }

    /**
     * Reports the map or setter value, or the NOM40-derived default in centimetres; it is 0 only
     * if a caller supplied 0.
     */
    @Override
    public int getContainerLengthCm() {
        return _containerLengthCm;
    }

    @Override
    public int getContainerHeightCm() {
        return _containerHeightCm;
    }

    @Override
    public String getContainerISO() {
        return _containerISO;
    }

    @Override
    public String getContainerDoorDirection() {
        return _containerDoorDirection;
    }

    @Override
    public String getOrigBlock() {
        return _origBlock;
    }

    @Override
    public String getOrigBayType() {
        return _origBayType;
    }

    @Override
    public String getOrigBay() {
        return _origBay;
    }

    @Override
    public String getOrigCell() {
        return _origCell;
    }

    @Override
    public String getOrigTier() {
        return _origTier;
    }

    /**
     * Floor heights and centre-to-chassis-back distances come from blank-checked parsing, so an
     * absent or whitespace-only map value shows up here as 0.
     */
    @Override
    public int getOrigFloorHeightCm() {
        return _origFloorHeightCm;
    }

    @Override
    public String getOrigVehicleType() {
        return _origVehicleType;
    }

    @Override
    public String getOrigPosTruck() {
        return _origPosTruck;
    }

    @Override
    public int getOrigCenterToChsBackCm() {
        return _origCenterToChsBackCm;
    }

    @Override
    public String getActualDestBlock() {
        return _actualDestBlock;
    }

    @Override
    public String getActualDestBayType() {
        return _actualDestBayType;
    }

    @Override
    public String getActualDestBay() {
        return _actualDestBay;
    }

    @Override
    public String getActualDestCell() {
        return _actualDestCell;
    }

    @Override
    public String getActualDestTier() {
        return _actualDestTier;
    }

    @Override
    public int getActualDestFloorHeightCm() {
        return _actualDestFloorHeightCm;
    }

    @Override
    public String getActualDestVehicleType() {
        return _actualDestVehicleType;
    }

    @Override
    public String getActualDestPosTruck() {
        return _actualDestPosTruck;
    }

    @Override
    public int getActualDestCenterToChsBackCm() {
        return _actualDestCenterToChsBackCm;
    }

    /**
     * Returns a new Timestamp each call because Timestamp is mutable through setTime and setNanos;
     * handing out the stored object would let a caller change this instance's time. Copying
     * through getTime keeps millisecond precision only, so sub-millisecond nanos of a source value
     * do not carry over.
     */
    @Override
    public Timestamp getCreated() {
        return new Timestamp(_created.getTime());
    }

    @Override
    public Timestamp getUpdated() {
        return new Timestamp(_updated.getTime());
    }

    @Override
    public Timestamp getPickUpTime() {
        return new Timestamp(_pickupTime.getTime());
    }

    @Override
    public Timestamp getSetdownTime() {
        return new Timestamp(_setdownTime.getTime());
    }

    @Override
    public Timestamp getTransferPointEntryTime() {
        return new Timestamp(_transferPointEntryTime.getTime());
    }

    @Override
    public Timestamp getTransferPointExitTime() {
        return new Timestamp(_transferPointExitTime.getTime());
    }

    @Override
    public String getMeasuredWeightKg() {
        return _measuredWeightKg;
    }

    @Override
    public String getMaintenanceCode() {
        return _maintenanceCode;
    }

    @Override
    public String getProblemDescription() {
        return _problemDescription;
    }

    /**
     * Returns a fresh copy like the other time getters. ATA has no default in Builder, so it is
     * null unless the map or setATA supplied one, as for a command not yet ready.
     */
    @Override
    public Timestamp getATA() {
        return _ata != null ? new Timestamp(_ata.getTime()) : null;
    }

    @Override
    public String getPriority() {
        return _priority;
    }

    @Override
    public String getOperator1() {
        return _operator1;
    }

    @Override
    public String getOperator2() {
        return _operator2;
    }

    /**
     * False unless the map held Boolean.TRUE under SUPERUSER or setSuperUser(true) was called.
     */
    @Override
    public boolean isSuperUser() {
        return _superUser;
    }

    /**
     * Milliseconds per the field comment; 0 when the map lacked the key or held a blank string,
     * and no lower or upper bound is applied.
     */
    @Override
    public int getWaitForOpr() {
        return _waitForOpr;
    }

    @Override
    public int getWaitForWs() {
        return _waitForWs;
    }

    @Override
    public int getWaitForCrn() {
        return _waitForCrn;
    }

    @Override
    public String getChassis1Id() {
        return _chassis1Id;
    }

    @Override
    public int getChassis1LengthCm() {
        return _chassis1LengthCm;
    }

    @Override
    public int getChassis1HeightCm() {
        return _chassis1HeightCm;
    }

    @Override
    public String getTrkId() {
        return _trkId;
    }

    @Override
    public int getTrkChassis1TEU() {
        return _trkChassis1TEU;
    }

    @Override
    public boolean isTrkChassis1Crane() {
        return _trkChassis1Crane;
    }

    @Override
    public int getTrkChassis2TEU() {
        return _trkChassis2TEU;
    }

    @Override
    public boolean isTrkChassis2Crane() {
        return _trkChassis2Crane;
    }

    @Override
    public int getTrkChassisLengthOACm() {
        return _trkChassisLengthOACm;
    }

    @Override
    public String getMaintenanceCodeDescription() {
        return _maintenanceCodeDescription;
    }

    /**
     * Reference gkeys are parsed with Long.parseLong; 0 when missing or blank, and a non-numeric
     * string fails in the Builder constructor with NumberFormatException, so no instance is ever
     * built from a half-parsed map.
     */
    @Override
    public long getWARef() {
        return _wARef;
    }

    @Override
    public long getContainerWIRef() {
        return _containerWIRef;
    }

    @Override
    public long getUfvRef() {
        return _ufvRef;
    }

    /**
     * Null when the map had no WORK_STATUS key and setWorkStatus was not called; no default is
     * applied.
     */
    @Override
    public String getWorkStatus() {
        return _workStatus;
    }

    /**
     * Never null: the builder falls back to the current time when the map has no STATUS_UPDATED
     * value, and its setter cannot store null.
     */
    @Override
    public Timestamp getStatusUpdated() {
        return new Timestamp(_statusUpdated.getTime());
    }

    @Override
    public String getSequenceStatus() {
        return _sequenceStatus;
    }

    @Override
    public String getYcCqUpdateType() {
        return _ycCqUpdateType;
    }

    /**
     * Collects values before an instance exists. The only constructor takes a map, so every
     * builder starts from map data (an empty map gives all defaults) and setters then override
     * single fields; build can be called more than once, each call producing a separate instance
     * from the builder's current values.
     */
    public static class Builder {

        /**
         * Reads each key once. Value types are fixed per key: numbers must arrive as String, flags
         * as Boolean and times as Timestamp; any other type throws ClassCastException at the cast,
         * and a null map throws NullPointerException at the first containsKey. Example:
         * {"CQ_GKEY":"1234","CQ_VERSION":"  "} yields _cqGkey 1234 and _cqVersion 0, with every
         * other field at its default.
         */
        public Builder(Map<String, Object> inMap) {

            // A missing key and a key mapped to null both give null here; isNotBlank then turns
            // null, "" and whitespace into 0, while "abc" reaches parseLong and throws
            // NumberFormatException.
            String strTOGkey = (inMap.containsKey(TO_GKEY)) ? (String) inMap.get(TO_GKEY) : null;
            _toGkey = StringUtils.isNotBlank(strTOGkey) ? Long.parseLong(strTOGkey) : 0;

            String strCQGkey = (inMap.containsKey(CQ_GKEY)) ? (String) inMap.get(CQ_GKEY) : null;
            _cqGkey = StringUtils.isNotBlank(strCQGkey) ? Long.parseLong(strCQGkey) : 0;

            String strCQVersion = (inMap.containsKey(CQ_VERSION)) ? (String) inMap.get(CQ_VERSION) : null;
            _cqVersion = StringUtils.isNotBlank(strCQVersion) ? Integer.parseInt(strCQVersion) : 0;

            String strTOVersion = (inMap.containsKey(TO_VERSION)) ? (String) inMap.get(TO_VERSION) : null;
            _toVersion = StringUtils.isNotBlank(strTOVersion) ? Integer.parseInt(strTOVersion) : 0;

            // String fields take the map value unchanged, blank strings included; only a missing
            // key or a null value gives null, and a non-String value throws ClassCastException.
            _cqStatus =  (inMap.containsKey(CQ_STATUS)) ? (String) inMap.get(CQ_STATUS) : null;
            _problemCode =  (inMap.containsKey(PROBLEM_CODE)) ? (String) inMap.get(PROBLEM_CODE) : null;
            _cheId = (inMap.containsKey(CHE_ID)) ? (String) inMap.get(CHE_ID) : null;
            _containerId = (inMap.containsKey(CONTAINER_ID)) ? (String) inMap.get(CONTAINER_ID) : null;
            // Checked only for null: "610" parses to 610 and a missing key takes the NOM40
            // default, but "" or "  " is passed to parseInt and throws NumberFormatException.
            String cntrLengthCmObj = (inMap.containsKey(CONTAINER_LENGTH_CM)) ? (String) inMap.get(CONTAINER_LENGTH_CM) : null;
            _containerLengthCm =  cntrLengthCmObj != null ? Integer.parseInt(cntrLengthCmObj) :
                    (int)EquipNominalLengthEnum.NOM40.getValueInUnits(LengthUnitEnum.CENTIMETERS);

            // Same null-only rule as the length, with NOM86 as the fallback height; the (int) cast
            // drops any fractional part of the converted value.
            String cntrHeighthCmObj = (inMap.containsKey(CONTAINER_HEIGHT_CM)) ? (String) inMap.get(CONTAINER_HEIGHT_CM) : null;
            _containerHeightCm = cntrHeighthCmObj != null ? Integer.parseInt(cntrHeighthCmObj) :
                    (int)EquipNominalHeightEnum.NOM86.getValueInUnits(LengthUnitEnum.CENTIMETERS);

            _containerISO = (inMap.containsKey(CONTAINER_ISO)) ? (String) inMap.get(CONTAINER_ISO) : null;
            _containerDoorDirection = (inMap.containsKey(CONTAINER_DOOR_DIRECTION)) ? (String) inMap.get(CONTAINER_DOOR_DIRECTION) : null;
            _origBlock = (inMap.containsKey(ORIG_BLOCK)) ? (String) inMap.get(ORIG_BLOCK) : null;
            _origBayType = (inMap.containsKey(ORIG_BAY_TYPE)) ? (String) inMap.get(ORIG_BAY_TYPE) : null;
            _origBay = (inMap.containsKey(ORIG_BAY)) ? (String) inMap.get(ORIG_BAY) : null;
            _origCell = (inMap.containsKey(ORIG_CELL)) ? (String) inMap.get(ORIG_CELL) : null;
            _origTier = (inMap.containsKey(ORIG_TIER)) ? (String) inMap.get(ORIG_TIER) : null;


            // Blank-checked like the gkeys, so a missing or whitespace-only floor height becomes 0
            // instead of an exception.
            String origFloorHeightInCmObj = (inMap.containsKey(ORIG_FLOOR_HEIGHT_CM)) ? (String) inMap.get(ORIG_FLOOR_HEIGHT_CM) : null;
            _origFloorHeightCm = StringUtils.isNotBlank(origFloorHeightInCmObj) ? Integer.parseInt(origFloorHeightInCmObj) : 0;

            _origVehicleType = (inMap.containsKey(ORIG_VEHICLE_TYPE)) ? (String) inMap.get(ORIG_VEHICLE_TYPE) : null;
            _origPosTruck = (inMap.containsKey(ORIG_POS_TRUCK)) ? (String) inMap.get(ORIG_POS_TRUCK) : null;

            String origCenterToChsBackCmObj = (inMap.containsKey(ORIG_CENTER_TO_CHS_BACK_CM)) ? (String) inMap.get(ORIG_CENTER_TO_CHS_BACK_CM) : null;
            _origCenterToChsBackCm = StringUtils.isNotBlank(origCenterToChsBackCmObj) ? Integer.parseInt(origCenterToChsBackCmObj) : 0;

            _actualDestBlock = (inMap.containsKey(ACTUAL_DEST_BLOCK)) ? (String) inMap.get(ACTUAL_DEST_BLOCK) : null;
            _actualDestBayType = (inMap.containsKey(ACTUAL_DEST_BAY_TYPE)) ? (String) inMap.get(ACTUAL_DEST_BAY_TYPE) : null;
            _actualDestBay = (inMap.containsKey(ACTUAL_DEST_BAY)) ? (String) inMap.get(ACTUAL_DEST_BAY) : null;
            _actualDestCell = (inMap.containsKey(ACTUAL_DEST_CELL)) ? (String) inMap.get(ACTUAL_DEST_CELL) : null;
            _actualDestTier = (inMap.containsKey(ACTUAL_DEST_TIER)) ? (String) inMap.get(ACTUAL_DEST_TIER) : null;


            String destFloorHeightCmObj = (inMap.containsKey(ACTUAL_DEST_FLOOR_HEIGHT_CM)) ? (String) inMap.get(ACTUAL_DEST_FLOOR_HEIGHT_CM) : null;
            _actualDestFloorHeightCm = StringUtils.isNotBlank(destFloorHeightCmObj) ? Integer.parseInt(destFloorHeightCmObj) : 0;

            _actualDestVehicleType = (inMap.containsKey(ACTUAL_DEST_VEHICLE_TYPE)) ? (String) inMap.get(ACTUAL_DEST_VEHICLE_TYPE) : null;
            _actualDestPosTruck = (inMap.containsKey(ACTUAL_DEST_POS_TRUCK)) ? (String) inMap.get(ACTUAL_DEST_POS_TRUCK) : null;


            String destCenterToChsBackCmObj = (inMap.containsKey(ACTUAL_DEST_CENTER_TO_CHS_BACK_CM)) ? (String) inMap.get(ACTUAL_DEST_CENTER_TO_CHS_BACK_CM) : null;
            _actualDestCenterToChsBackCm = StringUtils.isNotBlank(destCenterToChsBackCmObj) ? Integer.parseInt(destCenterToChsBackCmObj) : 0;


            // Only a non-null value overwrites the field; otherwise _created keeps its initializer
            // value, the clock reading taken when this builder was created, because field
            // initializers run before this constructor body even though they are declared below
            // it.
            Timestamp sCreated = (Timestamp)inMap.get(CREATED);
            if(sCreated!= null){
             _created = new Timestamp(sCreated.getTime());
            }

            // Unlike created, updated is assigned on both branches, so the fallback is the clock
            // at this line rather than the initializer's earlier reading.
            Timestamp sUpdated = (Timestamp)inMap.get(UPDATED);
            _updated = sUpdated != null ? new Timestamp(sUpdated.getTime()) : new Timestamp(System.currentTimeMillis());


            // Pickup, setdown and transfer point times follow the created pattern: copied when
            // present, otherwise the builder's creation time stays, so a built instance reports
            // that time for any of these the map did not carry.
            Timestamp sPickupTime = (Timestamp)inMap.get(PICKUP_TIME);
            if(sPickupTime!= null){
                _pickupTime = new Timestamp(sPickupTime.getTime());
            }

            Timestamp sSetdownTime = (Timestamp)inMap.get(SETDOWN_TIME);
            if(sSetdownTime!= null){
                _setdownTime = new Timestamp(sSetdownTime.getTime());
            }
            Timestamp sTransferPointEntryTime = (Timestamp)inMap.get(TRANSFER_POINT_ENTRY_TIME);
            if(sTransferPointEntryTime!= null){
                _transferPointEntryTime = new Timestamp(sTransferPointEntryTime.getTime());
            }

            Timestamp sTransferPointExitTime = (Timestamp)inMap.get(TRANSFER_POINT_EXIT_TIME);
            if(sTransferPointExitTime!= null){
                _transferPointExitTime = new Timestamp(sTransferPointExitTime.getTime());
            }


            _measuredWeightKg = inMap.containsKey(MEASURED_WEIGHT_KG) ? (String) inMap.get(MEASURED_WEIGHT_KG) : null;
            _maintenanceCode = inMap.containsKey(MAINTENANCE_CODE) ? (String) inMap.get(MAINTENANCE_CODE) : null;
            _problemDescription = inMap.containsKey(PROBLEM_DESCRIPTION) ? (String) inMap.get(PROBLEM_DESCRIPTION) : null;

            // ATA is the one time with no default at all. If the map lacks it, as for a command
            // not yet ready, it stays null unless setATA is called.
            Timestamp sATA = (Timestamp)inMap.get(ATA);
            if(sATA!= null){
                _ata = new Timestamp(sATA.getTime());
            }

            _priority = inMap.containsKey(PRIORITY) ? (String) inMap.get(PRIORITY) : null;
            _operator1 = inMap.containsKey(OPERATOR1) ? (String) inMap.get(OPERATOR1) : null;
            _operator2 =  inMap.containsKey(OPERATOR2) ? (String) inMap.get(OPERATOR2) : null;

            // The cast requires a Boolean; a String such as "true" throws ClassCastException. An
            // absent key or null value is replaced by false before any unboxing happens.
            Boolean isSuperUser = inMap.containsKey(SUPERUSER) ? (Boolean) inMap.get(SUPERUSER) : null;
            _superUser = (isSuperUser != null) ? isSuperUser : false;

            // Blank-checked: absent or whitespace gives 0, and "1500" gives 1500. Values are
            // stored without range checks, so "-5" is kept as a negative wait.
            String strWaitForOpr = inMap.containsKey(WAITFOROPR) ? (String) inMap.get(WAITFOROPR) : null;
            _waitForOpr = StringUtils.isNotBlank(strWaitForOpr) ? Integer.parseInt(strWaitForOpr) : 0 ;
            String strWaitForWs = inMap.containsKey(WAITFORWS) ? (String) inMap.get(WAITFORWS) : null;
            _waitForWs = StringUtils.isNotBlank(strWaitForWs) ? Integer.parseInt(strWaitForWs) : 0;
            String strWaitForCrn = inMap.containsKey(WAITFORCRN) ? (String) inMap.get(WAITFORCRN) : null;
            _waitForCrn = StringUtils.isNotBlank(strWaitForCrn) ? Integer.parseInt(strWaitForCrn) : 0;

            _chassis1Id = inMap.containsKey(CHASSIS1_ID) ? (String) inMap.get(CHASSIS1_ID) : null;

            // Chassis dimensions use the null-only check like container length but fall back to 0
            // rather than a nominal size; an empty string throws NumberFormatException.
            String chassis1LengthObj = inMap.containsKey(CHASSIS1_LENGTH_CM) ? (String) inMap.get(CHASSIS1_LENGTH_CM) : null;
            _chassis1LengthCm = chassis1LengthObj != null ? Integer.parseInt(chassis1LengthObj) : 0;

            String chassis1HeightObj = inMap.containsKey(CHASSIS1_HEIGHT_CM) ? (String) inMap.get(CHASSIS1_HEIGHT_CM) : null;
            _chassis1HeightCm = chassis1HeightObj != null ? Integer.parseInt(chassis1HeightObj) : 0;

            _trkId = inMap.containsKey(TRK_ID) ? (String) inMap.get(TRK_ID) : null;

            // TEU counts are null-checked only, like the chassis sizes, so an absent key gives 0
            // while an empty string throws.
            String trkChassis1Teu = inMap.containsKey(TRK_CHASSIS_1_TEU) ? (String) inMap.get(TRK_CHASSIS_1_TEU) : null;
            _trkChassis1TEU = trkChassis1Teu != null ? Integer.parseInt(trkChassis1Teu) : 0;

            // Same Boolean rule as SUPERUSER: absent, null or false all give false, and a
            // non-Boolean value throws ClassCastException.
            Boolean trkChassis1Crane = inMap.containsKey(TRK_CHASSIS_1_CRANE) ? (Boolean) inMap.get(TRK_CHASSIS_1_CRANE) : null;
            _trkChassis1Crane = trkChassis1Crane != null ? trkChassis1Crane : false;

            String trkChassis2Teu = inMap.containsKey(TRK_CHASSIS_2_TEU) ? (String) inMap.get(TRK_CHASSIS_2_TEU) : null;
            _trkChassis2TEU = trkChassis2Teu != null ? Integer.parseInt(trkChassis2Teu) : 0;

            Boolean trkChassis2Crane = inMap.containsKey(TRK_CHASSIS_2_CRANE) ? (Boolean) inMap.get(TRK_CHASSIS_2_CRANE) : null;
            _trkChassis2Crane = trkChassis2Crane != null ? trkChassis2Crane : false;

            String trkChassisLengthOACm = inMap.containsKey(TRK_CHASSIS_LENGTH_OA_CM) ? (String) inMap.get(TRK_CHASSIS_LENGTH_OA_CM) : null;
            _trkChassisLengthOACm = trkChassisLengthOACm != null ? Integer.parseInt(trkChassisLengthOACm) : 0;

            _maintenanceCodeDescription = inMap.containsKey(MAINTENANCE_CODE_DESCRIPTION) ? (String) inMap.get(MAINTENANCE_CODE_DESCRIPTION) : null;

            // Blank-checked long parse, as for the gkeys at the top; 0 is what an absent or blank
            // reference produces.
            String strWARef = (inMap.containsKey(WA_REF)) ? (String) inMap.get(WA_REF) : null;
            _wARef = StringUtils.isNotBlank(strWARef) ? Long.parseLong(strWARef) : 0;

            String strContainerWIRef = (inMap.containsKey(CONTAINER_WI_REF)) ? (String) inMap.get(CONTAINER_WI_REF) : null;
            _containerWIRef = StringUtils.isNotBlank(strContainerWIRef) ? Long.parseLong(strContainerWIRef) : 0;

            String strUfvRef = (inMap.containsKey(UFV_REF)) ? (String) inMap.get(UFV_REF) : null;
            _ufvRef = StringUtils.isNotBlank(strUfvRef) ? Long.parseLong(strUfvRef) : 0;

            // No else branch: without the key the field keeps its declared default of null until a
            // setter assigns it.
            if (inMap.containsKey(WORK_STATUS)) {
                _workStatus = (String) inMap.get(WORK_STATUS);
            }

            // Unlike updated, this read is guarded by containsKey first, but the outcome is the
            // same: absent or null falls back to the current time, so a built instance never holds
            // a null status time.
            Timestamp statusUpdated = inMap.containsKey(STATUS_UPDATED) ? (Timestamp) inMap.get(STATUS_UPDATED) : null;
            _statusUpdated = statusUpdated != null ? new Timestamp(statusUpdated.getTime()) : new Timestamp(System.currentTimeMillis());

            // Sequence status and update type follow the work-status rule: set only when the key
            // exists, otherwise null.
            if (inMap.containsKey(SEQUENCE_STATUS)) {
                _sequenceStatus = (String) inMap.get(SEQUENCE_STATUS);
            }

            if (inMap.containsKey(YC_CQ_UPDATE_TYPE)) {
                _ycCqUpdateType = (String) inMap.get(YC_CQ_UPDATE_TYPE);
            }
        }

        /**
         * Each setter overwrites one field and returns this so calls chain, e.g. new
         * Builder(map).setCqStatus(s).setCheId(id).build(); a later call wins over an earlier one
         * and over the map value.
         */
        public Builder setToGkey(@NotNull long inToGkey) {
            _toGkey = inToGkey;
            return this;
        }

        public Builder setCqGkey(@NotNull long inCqGkey) {
            _cqGkey = inCqGkey;
            return this;
        }

        public Builder setCqVersion(@NotNull int inCqVersion) {
            _cqVersion = inCqVersion;
            return this;
        }

        public Builder setToVersion(@NotNull int inToVersion) {
            _toVersion = inToVersion;
            return this;
        }

        public Builder setCqStatus(@NotNull String inCqStatus) {
            _cqStatus = inCqStatus;
            return this;
        }

        public Builder setProblemCode(@NotNull String inProblemCode) {
            _problemCode = inProblemCode;
            return this;
        }

        public Builder setCheId(@NotNull String inCheId) {
            _cheId = inCheId;
            return this;
        }

        public Builder setContainerId(@NotNull String inContainerId) {
            _containerId = inContainerId;
            return this;
        }

        /**
         * No range check: 0 or a negative length is stored as given, replacing the map value or
         * the NOM40 default.
         */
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

        public Builder setActualDestBlock(@NotNull String inActualDestBlock) {
            _actualDestBlock = inActualDestBlock;
            return this;
        }

        public Builder setActualDestBayType(@NotNull String inActualDestBayType) {
            _actualDestBayType = inActualDestBayType;
            return this;
        }

        public Builder setActualDestBay(@NotNull String inActualDestBay) {
            _actualDestBay = inActualDestBay;
            return this;
        }

        public Builder setActualDestCell(@NotNull String inActualDestCell) {
            _actualDestCell = inActualDestCell;
            return this;
        }

        public Builder setActualDestTier(@NotNull String inActualDestTier) {
            _actualDestTier = inActualDestTier;
            return this;
        }

        public Builder setActualDestFloorHeightCm(int inActualDestFloorHeightCm) {
            _actualDestFloorHeightCm = inActualDestFloorHeightCm;
            return this;
        }

        public Builder setActualDestVehicleType(@NotNull String inActualDestVehicleType) {
            _actualDestVehicleType = inActualDestVehicleType;
            return this;
        }

        public Builder setActualDestPosTruck(@NotNull String inActualDestPosTruck) {
            _actualDestPosTruck = inActualDestPosTruck;
            return this;
        }

        public Builder setActualDestCenterToChsBackCm(@NotNull int inActualDestCenterToChsBackCm) {
            _actualDestCenterToChsBackCm = inActualDestCenterToChsBackCm;
            return this;
        }

        /**
         * Copies the argument so a caller who later calls setTime on its own Timestamp does not
         * shift the builder's value; a null argument throws NullPointerException at getTime.
         */
        public Builder setCreated(@NotNull Timestamp inCreated) {
            _created = new Timestamp(inCreated.getTime());
            return this;
        }

        public Builder setUpdated(@NotNull Timestamp inUpdated) {
            _updated = new Timestamp(inUpdated.getTime());
            return this;
        }

        public Builder setPickUpTime(@NotNull Timestamp inPickUpTime) {
            _pickupTime = new Timestamp(inPickUpTime.getTime());
            return this;
        }

        public Builder setSetdownTime(@NotNull Timestamp inSetdownTime) {
            _setdownTime = new Timestamp(inSetdownTime.getTime());
            return this;
        }

        public Builder setTransferPointEntryTime(@NotNull Timestamp inTransferPointEntryTime) {
            _transferPointEntryTime = new Timestamp(inTransferPointEntryTime.getTime());
            return this;
        }

        public Builder setTransferPointExitTime(@NotNull Timestamp inTransferPointExitTime) {
            _transferPointExitTime = new Timestamp(inTransferPointExitTime.getTime());
            return this;
        }

        /**
         * Takes the weight as text with no parsing, so any string, null included, is stored as
         * given.
         */
        public Builder setMeasuredWeightKg(String inMeasuredWeightKg) {
            _measuredWeightKg = inMeasuredWeightKg;
            return this;
        }

        public Builder setMaintenanceCode(String inMaintenanceCode) {
            _maintenanceCode = inMaintenanceCode;
            return this;
        }

        public Builder setProblemDescription(String inProblemDescription) {
            _problemDescription = inProblemDescription;
            return this;
        }

        /**
         * Besides the map, the only way to give ATA a value; it copies the argument, and no setter
         * puts ATA back to null once set.
         */
        public Builder setATA(@NotNull Timestamp inAta) {
            _ata = new Timestamp(inAta.getTime());
            return this;
        }

        public Builder setPriority(String inPriority) {
            _priority = inPriority;
            return this;
        }

        public Builder setOperator1(String inOperator1) {
            _operator1 = inOperator1;
            return this;
        }

        public Builder setOperator2(String inOperator2) {
            _operator2 = inOperator2;
            return this;
        }

        /**
         * Overrides the flag read from the map; the parameter is a primitive, so there is no null
         * case here.
         */
        public Builder setSuperUser(boolean inSuperUser) {
            _superUser = inSuperUser;
            return this;
        }

        /**
         * Stored unchecked in milliseconds, the unit the field comments give; 0 matches the
         * default for an absent map key.
         */
        public Builder setWaitForOpr(int inWaitForOpr) {
            _waitForOpr = inWaitForOpr;
            return this;
        }

        public Builder setWaitForWs(int inWaitForWs) {
            _waitForWs = inWaitForWs;
            return this;
        }

        public Builder setWaitForCrn(int inWaitForCrn) {
            _waitForCrn = inWaitForCrn;
            return this;
        }

        public Builder setChassis1Id(@NotNull String inChassis1Id) {
            _chassis1Id = inChassis1Id;
            return this;
        }

        public Builder setChassis1LengthCm(int inChassis1LengthCm) {
            _chassis1LengthCm = inChassis1LengthCm;
            return this;
        }

        public Builder setChassis1HeightCm(int inChassis1HeightCm) {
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

        public Builder setMaintenanceCodeDescription(String inMaintenanceCodeDescription) {
            _maintenanceCodeDescription = inMaintenanceCodeDescription;
            return this;
        }

        /**
         * Accepts any long, 0 included, replacing the reference parsed from the map.
         */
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

        public Builder setWorkStatus(String inWorkStatus) {
            _workStatus = inWorkStatus;
            return this;
        }

        /**
         * Has no annotation, yet null still throws NullPointerException because getTime is called
         * on it; the map path is the only one where an absent value falls back to now.
         */
        public Builder setStatusUpdated(Timestamp inStatusUpdated) {
            _statusUpdated = new Timestamp(inStatusUpdated.getTime());
            return this;
        }

        public Builder setSequenceStatus(String inSequenceStatus) {
            _sequenceStatus = inSequenceStatus;
            return this;
        }

        public Builder setYcCqUpdateType(String inYcCqUpdateType) {
            _ycCqUpdateType = inYcCqUpdateType;
            return this;
        }

        /**
         * Each call runs the private constructor over the builder's current values, so two calls
         * give two equal-valued but separate instances with their own Timestamp copies.
         */
        public YcCommandQueue build() {
            return new YcCommandQueue(this);
        }

        /**
         * Working copies of the outer fields; non-final so both the map constructor and the
         * setters can assign them, and the Java defaults (0, false, null) apply wherever the
         * constructor leaves one unassigned.
         */
        private long _toGkey;
        private long _cqGkey;
        private int _cqVersion;
        private int _toVersion;
        private String _cqStatus;
        private String _problemCode;
        private String _cheId;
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
        private String _actualDestBlock;
        private String _actualDestBayType;
        private String _actualDestBay;
        private String _actualDestCell;
        private String _actualDestTier;
        private int _actualDestFloorHeightCm;
        private String _actualDestVehicleType;
        private String _actualDestPosTruck;
        private int _actualDestCenterToChsBackCm;
        /**
         * Evaluated once per builder, before the constructor body, each with its own clock
         * reading; they are the fallback for created, pickup, setdown and transfer point times,
         * while _updated is always replaced by the constructor.
         */
        private Timestamp _created = new Timestamp(System.currentTimeMillis());
        private Timestamp _updated = new Timestamp(System.currentTimeMillis());
        private Timestamp _pickupTime = new Timestamp(System.currentTimeMillis());
        private Timestamp _setdownTime = new Timestamp(System.currentTimeMillis());
        private Timestamp _transferPointEntryTime = new Timestamp(System.currentTimeMillis());
        private Timestamp _transferPointExitTime = new Timestamp(System.currentTimeMillis());
        private String _measuredWeightKg;
        private String _maintenanceCode;
        private String _problemDescription;
        /**
         * No default: null until the map or setATA supplies one.
         */
        private Timestamp _ata;
        private String _priority;
        private String _operator1;
        private String _operator2;
        /**
         * Primitive flags start false here, and the constructor assigns them on every path, from
         * the map's Boolean or false.
         */
        private boolean _superUser;
        private int _waitForOpr;
        private int _waitForWs;
        private int _waitForCrn;
        private String _chassis1Id;
        private int _chassis1LengthCm;
        private int _chassis1HeightCm;
        private String _trkId;
        private int _trkChassis1TEU;
        private boolean _trkChassis1Crane;
        private int _trkChassis2TEU;
        private boolean _trkChassis2Crane;
        private int _trkChassisLengthOACm;
        private String _maintenanceCodeDescription;
        private long _wARef;
        private long _containerWIRef;
        private long _ufvRef;
        /**
         * These three stay null unless their key exists or a setter is called, since the
         * constructor assigns them only conditionally.
         */
        private String _workStatus;
        /**
         * No initializer is needed: the constructor assigns it on every path, and setStatusUpdated
         * cannot store null because it calls getTime first.
         */
        private Timestamp _statusUpdated;
        private String _sequenceStatus;
        private String _ycCqUpdateType;
    }

    private static final Logger LOGGER = Logger.getLogger(YcCommandQueue.class);
}
