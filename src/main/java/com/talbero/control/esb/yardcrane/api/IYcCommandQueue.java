package com.talbero.control.esb.yardcrane.api;

import java.sql.Timestamp;

/**
 * A yard crane command queue entry as the equipment control system reports it.
 */
public interface IYcCommandQueue {
    /**
     * @return the CQ key
     */
    long getCQkey();

    /**
     * @return the CQ version
     */
    int getCQVersion();

    /**
     * @return the TO version
     */
    int getTOVersion();

    /**
     * @return the TO gkey
     */
    long getTOGkey();

    /**
     * @return the CQ status
     */
    String getCQStatus();

    /**
     * @return the problem code
     */
    String getProblemCode();

    /**
     * @return the che id
     */
    String getCheId();

    /**
     * @return the container id
     */
    String getContainerId();

    /**
     * @return the container length cm
     */
    int getContainerLengthCm();

    /**
     * @return the container height cm
     */
    int getContainerHeightCm();

    /**
     * @return the container ISO
     */
    String getContainerISO();

    /**
     * @return the container door direction
     */
    String getContainerDoorDirection();

    /**
     * @return the orig block
     */
    String getOrigBlock();

    /**
     * @return the orig bay type
     */
    String getOrigBayType();

    /**
     * @return the orig bay
     */
    String getOrigBay();

    /**
     * @return the orig cell
     */
    String getOrigCell();

    /**
     * @return the orig tier
     */
    String getOrigTier();

    /**
     * @return the orig floor height cm
     */
    int getOrigFloorHeightCm();

    /**
     * @return the orig vehicle type
     */
    String getOrigVehicleType();

    /**
     * @return the orig pos truck
     */
    String getOrigPosTruck();

    /**
     * @return the orig center to chs back cm
     */
    int getOrigCenterToChsBackCm();

    /**
     * @return the actual dest block
     */
    String getActualDestBlock();

    /**
     * @return the actual dest bay type
     */
    String getActualDestBayType();

    /**
     * @return the actual dest bay
     */
    String getActualDestBay();

    /**
     * @return the actual dest cell
     */
    String getActualDestCell();

    /**
     * @return the actual dest tier
     */
    String getActualDestTier();

    /**
     * @return the actual dest floor height cm
     */
    int getActualDestFloorHeightCm();

    /**
     * @return the actual dest vehicle type
     */
    String getActualDestVehicleType();

    /**
     * @return the actual dest pos truck
     */
    String getActualDestPosTruck();

    /**
     * @return the actual dest center to chs back cm
     */
    int getActualDestCenterToChsBackCm();

    /**
     * @return the created
     */
    Timestamp getCreated();

    /**
     * @return the updated
     */
    Timestamp getUpdated();

    /**
     * @return the pick up time
     */
    Timestamp getPickUpTime();

    /**
     * @return the setdown time
     */
    Timestamp getSetdownTime();

    /**
     * @return the transfer point entry time
     */
    Timestamp getTransferPointEntryTime();

    /**
     * @return the transfer point exit time
     */
    Timestamp getTransferPointExitTime();

    /**
     * @return the measured weight kg
     */
    String getMeasuredWeightKg();

    /**
     * @return the maintenance code
     */
    String getMaintenanceCode();

    /**
     * @return the problem description
     */
    String getProblemDescription();

    /**
     * @return the ATA
     */
    Timestamp getATA();

    /**
     * @return the priority
     */
    String getPriority();

    /**
     * @return the operator1
     */
    String getOperator1();

    /**
     * @return the operator2
     */
    String getOperator2();

    /**
     * @return whether super user
     */
    boolean isSuperUser();

    /**
     * @return the wait for opr
     */
    int getWaitForOpr();

    /**
     * @return the wait for ws
     */
    int getWaitForWs();

    /**
     * @return the wait for crn
     */
    int getWaitForCrn();

    /**
     * @return the chassis1 id
     */
    String getChassis1Id();

    /**
     * @return the chassis1 length cm
     */
    int getChassis1LengthCm();

    /**
     * @return the chassis1 height cm
     */
    int getChassis1HeightCm();

    /**
     * @return the trk id
     */
    String getTrkId();

    /**
     * @return the trk chassis1 TEU
     */
    int getTrkChassis1TEU();

    /**
     * @return whether trk chassis1 crane
     */
    boolean isTrkChassis1Crane();

    /**
     * @return the trk chassis2 TEU
     */
    int getTrkChassis2TEU();

    /**
     * @return whether trk chassis2 crane
     */
    boolean isTrkChassis2Crane();

    /**
     * @return the trk chassis length OA cm
     */
    int getTrkChassisLengthOACm();

    /**
     * @return the maintenance code description
     */
    String getMaintenanceCodeDescription();

    /**
     * @return the WA ref
     */
    long getWARef();

    /**
     * @return the container WI ref
     */
    long getContainerWIRef();

    /**
     * @return the ufv ref
     */
    long getUfvRef();

    /**
     * @return the work status
     */
    String getWorkStatus();

    /**
     * @return the status updated
     */
    Timestamp getStatusUpdated();

    /**
     * @return the sequence status
     */
    String getSequenceStatus();

    /**
     * @return the yc cq update type
     */
    String getYcCqUpdateType();
}
