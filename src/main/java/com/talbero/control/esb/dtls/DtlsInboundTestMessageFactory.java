package com.talbero.control.esb.dtls;

import com.talbero.control.beans.dtls.CHEModeEnum;
import com.talbero.control.beans.dtls.CHEOperationalStatusEnum;
import com.talbero.control.beans.dtls.CHEStatus;
import com.talbero.control.beans.dtls.CHEStatusEvent;
import com.talbero.control.beans.dtls.CHEStatusResponse;
import com.talbero.control.beans.dtls.CardinalDirectionEnum;
import com.talbero.control.beans.dtls.ChassisCombination;
import com.talbero.control.beans.dtls.ChassisDefinition;
import com.talbero.control.beans.dtls.ChassisLengthEnum;
import com.talbero.control.beans.dtls.ChassisPosition;
import com.talbero.control.beans.dtls.ChassisTypeEnum;
import com.talbero.control.beans.dtls.Container;
import com.talbero.control.beans.dtls.ContainerActionEnum;
import com.talbero.control.beans.dtls.ContainerEvent;
import com.talbero.control.beans.dtls.ContainerGUID;
import com.talbero.control.beans.dtls.ContainerID;
import com.talbero.control.beans.dtls.ContainerIDBase;
import com.talbero.control.beans.dtls.ContainerMoveEvent;
import com.talbero.control.beans.dtls.ContainerMoveInterrupted;
import com.talbero.control.beans.dtls.ContainerMoveInterruptedEnum;
import com.talbero.control.beans.dtls.ContainerMoveRefinementRequest;
import com.talbero.control.beans.dtls.ContainerMoveRejected;
import com.talbero.control.beans.dtls.ContainerMoveRejectedEnum;
import com.talbero.control.beans.dtls.ContainerMoveStatus;
import com.talbero.control.beans.dtls.ContainerMoveStatusBase;
import com.talbero.control.beans.dtls.ContainerMoveStatusEnum;
import com.talbero.control.beans.dtls.DynamicStack;
import com.talbero.control.beans.dtls.EquipmentID;
import com.talbero.control.beans.dtls.FixedLane;
import com.talbero.control.beans.dtls.FixedStack;
import com.talbero.control.beans.dtls.PositionBase;
import com.talbero.control.beans.dtls.QCPosition;
import com.talbero.control.beans.dtls.QCSlotPosition;
import com.talbero.control.beans.dtls.RehandleRequiredEvent;
import com.talbero.control.beans.dtls.SingleContainerInfo;
import com.talbero.control.beans.dtls.SlotPosition;
import com.talbero.control.beans.dtls.StackBase;
import com.talbero.control.beans.dtls.StackBlockedEvent;
import com.talbero.control.beans.dtls.TransferPointLane;
import com.talbero.control.beans.dtls.TwinCompositionInfo;
import com.talbero.control.esb.basetls.transformers.BaseTlsTransformerUtils;
import com.talbero.control.esb.dtls.transformers.DtlsTransformerUtils;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper-methods for building the various DTLS inbound triggers (event messages, mostly). Here is also a place
 * testing utilities may find methods which do not directly map to the triggers, but are useful for building other
 * components' triggers (e.g. equipment, carrier, ...).
 */
public class DtlsInboundTestMessageFactory {

    /**
     * Default, private.
     */
    private DtlsInboundTestMessageFactory() {
    }


    /**
     * Creates a CHEStatusEvent-bean.
     *
     * @param inCheId       optional CHE-id
     * @param inOperational optional operational status
     * @param inMode        optional operational mode
     * @return CHEStatusEvent-bean
     */
    @NotNull
    public static CHEStatusEvent createCHEStatusEvent(@Nullable String inCheId,
                                                      @Nullable CHEOperationalStatusEnum inOperational, @Nullable CHEModeEnum inMode) {
        CHEStatusEvent cheStatusEvent = new CHEStatusEvent();
        // The timestamp is taken on each call, so two events built in sequence may carry different
        // times. Null arguments are passed to the setters unchanged.
        cheStatusEvent.setTimestamp(BaseTlsTransformerUtils.getTimestamp());
        CHEStatus cheStatus = new CHEStatus();
        cheStatus.setCHEID(inCheId);
        cheStatus.setOperational(inOperational);
        cheStatus.setMode(inMode);
        cheStatusEvent.setCHEStatus(cheStatus);
        return cheStatusEvent;
    }


    /**
     * Creates a CHEStatusResponse-bean.
     *
     * @param inCheId       optional CHE-id
     * @param inOperational optional operational status
     * @param inMode        optional operational mode
     * @return CHEStatusResponse-bean
     */
    @NotNull
    public static CHEStatusResponse createCHEStatusResponse(@Nullable String inCheId,
                                                            @Nullable CHEOperationalStatusEnum inOperational, @Nullable CHEModeEnum inMode) {
        CHEStatusResponse cheStatusEvent = new CHEStatusResponse();
        // The same status fields are filled as in the event builder. Only the wrapping bean type
        // differs.
        cheStatusEvent.setTimestamp(BaseTlsTransformerUtils.getTimestamp());
        CHEStatus cheStatus = new CHEStatus();
        cheStatus.setCHEID(inCheId);
        cheStatus.setOperational(inOperational);
        cheStatus.setMode(inMode);
        cheStatusEvent.setCHEStatus(cheStatus);
        return cheStatusEvent;
    }


    /**
     * Creates a ContainerEvent-bean.
     *
     * @param inContainerActionEnum action
     * @param inCheId               CHE-id
     * @param inCntr1               first container
     * @param inPos1                position of the first container
     * @return requested bean
     */
    @NotNull
    public static ContainerEvent createContainerEvent(@NotNull ContainerActionEnum inContainerActionEnum,
                                                      @Nullable String inCheId, @NotNull Container inCntr1, @Nullable PositionBase inPos1) {
        // The second container and position are passed as null, so the event carries exactly one
        // container entry.
        return createContainerEvent(inContainerActionEnum, inCheId, inCntr1, inPos1, null, null);
    }


    /**
     * Creates a ContainerEvent-bean.
     *
     * @param inContainerActionEnum action
     * @param inCheId               CHE-id
     * @param inCntr1               first container
     * @param inPos1                position of the first container
     * @param inCntr2               second container (optional)
     * @param inPos2                position of the second container (optional)
     * @return requested bean
     */
    @NotNull
    public static ContainerEvent createContainerEvent(@NotNull ContainerActionEnum inContainerActionEnum,
                                                      @Nullable String inCheId, @NotNull Container inCntr1, @Nullable PositionBase inPos1,
                                                      @Nullable Container inCntr2, @Nullable PositionBase inPos2) {
        ContainerEvent containerEvent = new ContainerEvent();
        containerEvent.setTimestamp(BaseTlsTransformerUtils.getTimestamp());
        containerEvent.setAction(inContainerActionEnum);
        // A null CHE-id leaves the field untouched instead of calling the setter with null.
        if (inCheId != null) {
            containerEvent.setCHEID(inCheId);
        }
        SingleContainerInfo container1Info = new SingleContainerInfo();
        container1Info.setContainer(inCntr1);
        if (inPos1 != null) {
            container1Info.setPosition(inPos1);
        }
        // The first container always becomes the first entry, so the list holds one entry, or two
        // when a second container is supplied.
        containerEvent.getContainerInformation().add(container1Info);
        // The second position is only used when a second container is given. A position passed
        // with a null container is dropped.
        if (inCntr2 != null) {
            SingleContainerInfo container2Info = new SingleContainerInfo();
            container2Info.setContainer(inCntr2);
            if (inPos2 != null) {
                container2Info.setPosition(inPos2);
            }
            containerEvent.getContainerInformation().add(container2Info);
        }
        return containerEvent;
    }


    /**
     * Creates a ContainerEvent-bean having a twin-composition.
     *
     * @param inContainerActionEnum action
     * @param inCheId               CHE-id
     * @param inCntr1               first container
     * @param inPos1                position of the first container
     * @param inCntr2               second container (mandatory)
     * @param inPos2                position of the second container (optional)
     * @return requested bean
     */
    @NotNull
    public static ContainerEvent createTwinCompositionContainerEvent(@NotNull ContainerActionEnum inContainerActionEnum,
                                                                     @Nullable String inCheId, @NotNull Container inCntr1, @Nullable PositionBase inPos1,
                                                                     @NotNull Container inCntr2, @Nullable PositionBase inPos2) {
        ContainerEvent containerEvent = new ContainerEvent();
        containerEvent.setTimestamp(BaseTlsTransformerUtils.getTimestamp());
        containerEvent.setAction(inContainerActionEnum);
        if (inCheId != null) {
            containerEvent.setCHEID(inCheId);
        }
        // Both containers go into the twin info in order, first then second. Each keeps its own
        // optional position.
        TwinCompositionInfo twinContainerInfo = new TwinCompositionInfo();
        SingleContainerInfo container1Info = new SingleContainerInfo();
        container1Info.setContainer(inCntr1);
        if (inPos1 != null) {
            container1Info.setPosition(inPos1);
        }
        twinContainerInfo.getContainerInfo().add(container1Info);
        SingleContainerInfo container2Info = new SingleContainerInfo();
        container2Info.setContainer(inCntr2);
        if (inPos2 != null) {
            container2Info.setPosition(inPos2);
        }
        twinContainerInfo.getContainerInfo().add(container2Info);
        // The twin is added as a single entry holding both containers, not as two entries. The
        // event's container-information list therefore has size 1 here, while the non-twin builder
        // gives size 2.
        containerEvent.getContainerInformation().add(twinContainerInfo);
        return containerEvent;
    }


    /**
     * Creates a container-bean having the supplied ISO-id.
     *
     * @param inContainerId ISO-id
     * @return requested container
     */
    @NotNull
    public static Container createContainerWithIsoId(@NotNull String inContainerId) {
        // Only the ISO id is set, and the container's GUID is left unset.
        ContainerID cntrId = new ContainerID();
        cntrId.setISOID(inContainerId);
        Container cntr = new Container();
        cntr.setID(cntrId);
        return cntr;
    }


    /**
     * Creates a container-bean having the supplied GUID.
     *
     * @param inContainerGuid GUID
     * @return requested container
     */
    @NotNull
    public static Container createContainerWithGuid(@NotNull String inContainerGuid) {
        // Only the GUID is set, and the container's ISO id is left unset.
        ContainerGUID cntrGuid = new ContainerGUID();
        cntrGuid.setGUID(inContainerGuid);
        Container cntr = new Container();
        cntr.setGUID(cntrGuid);
        return cntr;
    }


    /**
     * Creates a slot-position on a fixed-stack.
     *
     * @param inPositionFields tokenized position
     * @param inDirection      door-orientation
     * @return requested position
     */
    @NotNull
    public static PositionBase createFixedStackSlotPosition(@NotNull String[] inPositionFields,
                                                            @NotNull CardinalDirectionEnum inDirection) {
        SlotPosition slotPosition = new SlotPosition();
        slotPosition.setStack(createFixedStack(inPositionFields));
        // Fields are read as area, lane, bay and tier at indexes 0 to 3. An array shorter than
        // four throws ArrayIndexOutOfBoundsException.
        slotPosition.setTier(inPositionFields[3]);
        slotPosition.setDoorOrientation(inDirection);
        return slotPosition;
    }


    /**
     * Creates a fixed-stack.
     *
     * @param inPositionFields tokenized stack-position
     * @return requested position
     */
    @NotNull
    public static FixedStack createFixedStack(@NotNull String[] inPositionFields) {
        FixedStack fixedStack = new FixedStack();
        // Only indexes 0 to 2 are read, so a three-entry array is enough here. Any extra fields,
        // such as the tier, are ignored.
        fixedStack.setAreaID(inPositionFields[0]);
        fixedStack.setLaneID(inPositionFields[1]);
        fixedStack.setBayID(inPositionFields[2]);
        return fixedStack;
    }


    /**
     * Creates a slot-position on a fixed-lane.
     *
     * @param inPositionFields tokenized position
     * @param inDirection      door-orientation
     * @return requested position
     */
    @NotNull
    public static PositionBase createFixedLaneSlotPosition(@NotNull String[] inPositionFields,
                                                           @NotNull CardinalDirectionEnum inDirection) {
        SlotPosition slotPosition = new SlotPosition();
        // The lane is read from field 1 and there is no bay, unlike a fixed stack.
        FixedLane fixedLane = new FixedLane();
        slotPosition.setStack(fixedLane);
        fixedLane.setAreaID(inPositionFields[0]);
        fixedLane.setLaneID(inPositionFields[1]);
        // Field 2 is not read for a fixed lane, but the tier is still taken from index 3, so the
        // array must have at least four entries.
        slotPosition.setTier(inPositionFields[3]);
        slotPosition.setDoorOrientation(inDirection);
        return slotPosition;
    }


    /**
     * Creates a slot-position on a dynamic-stack.
     *
     * @param inPositionFields tokenized position
     * @param inDirection      door-orientation
     * @return requested position
     */
    @NotNull
    public static PositionBase createDynamicStackSlotPosition(@NotNull String[] inPositionFields,
                                                              @NotNull CardinalDirectionEnum inDirection) {
        SlotPosition slotPosition = new SlotPosition();
        DynamicStack dynStack = new DynamicStack();
        slotPosition.setStack(dynStack);
        dynStack.setAreaID(inPositionFields[0]);
        dynStack.setLaneID(inPositionFields[1]);
        // Field 2 is parsed as the stack offset. For example, "7" gives 7, and a non-numeric value
        // throws NumberFormatException before the tier is set.
        dynStack.setOffset(Integer.valueOf(inPositionFields[2]));
        slotPosition.setTier(inPositionFields[3]);
        slotPosition.setDoorOrientation(inDirection);
        return slotPosition;
    }


    /**
     * Creates a QC-position.
     *
     * @param inPositionFields tokenized position
     * @param inDirection      door-orientation
     * @return requested position
     */
    @NotNull
    public static PositionBase createQCPosition(@NotNull String[] inPositionFields,
                                                @NotNull CardinalDirectionEnum inDirection) {
        QCPosition qcPosition = new QCPosition();
        // Only field 0, the QC-id, is read, so a one-entry array is accepted. No stack or tier is
        // set on this position.
        qcPosition.setQCID(inPositionFields[0]);
        qcPosition.setDoorOrientation(inDirection);
        return qcPosition;
    }


    /**
     * Creates a slot-position on a QC.
     *
     * @param inPositionFields tokenized position
     * @param inDirection      door-orientation
     * @return requested position
     */
    @NotNull
    public static PositionBase createQCSlotPosition(@NotNull String[] inPositionFields,
                                                    @NotNull CardinalDirectionEnum inDirection) {
        QCSlotPosition qcPosition = new QCSlotPosition();
        qcPosition.setQCID(inPositionFields[0]);
        DynamicStack dynStack = new DynamicStack();
        qcPosition.setStack(dynStack);
        // Field 0 feeds the QC-id here, so the stack's area id is not taken from the fields. Lane,
        // offset and tier come from fields 1 to 3, so the array still needs at least four entries.
        dynStack.setAreaID("");
        dynStack.setLaneID(inPositionFields[1]);
        // Field 2 must be a decimal integer: "12" gives offset 12. Anything unparsable, such as
        // "", throws NumberFormatException.
        dynStack.setOffset(Integer.valueOf(inPositionFields[2]));
        qcPosition.setTier(inPositionFields[3]);
        qcPosition.setDoorOrientation(inDirection);
        return qcPosition;
    }


    /**
     * Creates a chassis position.
     *
     * @param inTruckLicenseNbr Truck's license.
     * @param inExchangeAreaId  Exchange area id.
     * @param inLaneId          Lane id.
     * @param inChassisId       Chassis id.
     * @param inChassisLength   Chassis length.
     * @param inPot             Position on a chassis.
     * @param inDoorOrientation Door orientation.
     * @return requested position
     */
    @NotNull
    public static PositionBase createChassisPosition(@NotNull String inTruckLicenseNbr,
                                                     @NotNull String inExchangeAreaId, @NotNull String inLaneId, @NotNull String inChassisId, int inChassisLength, int inPot,
                                                     @NotNull CardinalDirectionEnum inDoorOrientation) {
        ChassisPosition chassisPos = new ChassisPosition();
        // The position on the chassis is stored as its decimal text: 1 becomes "1" and -1 becomes
        // "-1". No range check is made.
        chassisPos.setPositionOnChassis(String.valueOf(inPot));
        chassisPos.setDoorOrientation(inDoorOrientation);
        ChassisCombination combi = new ChassisCombination();
        // The combination is always of type ROAD_TRUCK, and the license number becomes its
        // equipment id.
        combi.setType(ChassisTypeEnum.ROAD_TRUCK);
        EquipmentID eqId = new EquipmentID();
        eqId.setValue(inTruckLicenseNbr);
        combi.setEquipmentID(eqId);
        ChassisDefinition chassisDef = new ChassisDefinition();
        chassisDef.setChassisID(inChassisId);

        // Only 20, 30, 40 and 45 map to their own length. Any other value falls back to FEET_40,
        // including zero and negatives, so a typo such as 35 still gives a 40-foot chassis rather
        // than an error.
        switch (inChassisLength) {
            case 20:
                chassisDef.setLength(ChassisLengthEnum.FEET_20);
                break;
            case 30:
                chassisDef.setLength(ChassisLengthEnum.FEET_30);
                break;
            case 40:
                chassisDef.setLength(ChassisLengthEnum.FEET_40);
                break;
            case 45:
                chassisDef.setLength(ChassisLengthEnum.FEET_45);
                break;
            default:
                chassisDef.setLength(ChassisLengthEnum.FEET_40);
                break;
        }

        // Exactly one chassis definition is added to the combination.
        combi.getChassisDefinition().add(chassisDef);
        chassisPos.setChassisCombination(combi);
        // The exchange area and lane form the transfer point, which is separate from the chassis
        // combination.
        TransferPointLane lane = new TransferPointLane();
        lane.setAreaID(inExchangeAreaId);
        lane.setLaneID(inLaneId);
        chassisPos.setTransferPoint(lane);
        return chassisPos;
    }


    /**
     * Creates a ContainerMoveEvent having a single status.
     *
     * @param inCheId               CHE-id.
     * @param inContainerMoveStatus status to report.
     * @param inWiGkey1             WI-GKey.
     * @param inContainerId1        container id of the container which is moved.
     * @return requested bean.
     */
    @NotNull
    public static ContainerMoveEvent createContainerMoveStatusEvent(
            String inCheId, ContainerMoveStatusEnum inContainerMoveStatus, String inWiGkey1,
            ContainerIDBase inContainerId1) {
        // The second and third slots are passed as null, and null entries are never added to
        // either list.
        return createContainerMoveStatusEvent(inCheId, inContainerMoveStatus, inWiGkey1, inContainerId1, null, null);
    }


    /**
     * Creates a ContainerMoveEvent (bean) having a two stati.
     *
     * @param inCheId               CHE-id.
     * @param inContainerMoveStatus status to report.
     * @param inWiGkey1             WI-GKey.
     * @param inContainerId1        container id of the container which is moved.
     * @param inWiGkey2             WI-GKey (optional).
     * @param inContainerId2        container id of the container which is moved (optional).
     * @return requested bean.
     */
    @NotNull
    public static ContainerMoveEvent createContainerMoveStatusEvent(
            String inCheId, ContainerMoveStatusEnum inContainerMoveStatus, String inWiGkey1, ContainerIDBase inContainerId1,
            String inWiGkey2, ContainerIDBase inContainerId2) {
        // The third WI-GKey and container id are passed as null, so at most two of each are
        // reported.
        return createContainerMoveStatusEvent(inCheId, inContainerMoveStatus, inWiGkey1, inContainerId1, inWiGkey2,
                inContainerId2, null, null);
    }


    /**
     * Creates a ContainerMoveEvent (bean) having three stati.
     *
     * @param inCheId               CHE-id.
     * @param inContainerMoveStatus status to report.
     * @param inWiGkey1             WI-GKey.
     * @param inContainerId1        container id of the container which is moved.
     * @param inWiGkey2             WI-GKey (optional).
     * @param inContainerId2        container id of the container which is moved (optional).
     * @param inWiGkey3             WI-GKey (optional).
     * @param inContainerId3        container id of the container which is moved (optional).
     * @return requested bean.
     */
    @NotNull
    public static ContainerMoveEvent createContainerMoveStatusEvent(
            String inCheId, ContainerMoveStatusEnum inContainerMoveStatus, String inWiGkey1, ContainerIDBase inContainerId1,
            String inWiGkey2, ContainerIDBase inContainerId2, String inWiGkey3, ContainerIDBase inContainerId3) {
        // The container ids and the WI-GKeys go into two separate lists, each skipping its own
        // nulls. Their indexes match only when each WI-GKey and its container id are both set or
        // both null.
        return createContainerMoveEvent(createContainerMoveStatus(inContainerMoveStatus, inContainerId1,
                inContainerId2, inContainerId3), inCheId, inWiGkey1, inWiGkey2, inWiGkey3);
    }


    /**
     * Creates a ContainerMoveStatus-bean.
     *
     * @param inContainerMoveStatus status to report.
     * @param inContainerId1        container id of the container which is moved.
     * @param inContainerId2        container id of the container which is moved.
     * @param inContainerId3        container id of the container which is moved.
     * @return requested bean.
     */
    @NotNull
    public static ContainerMoveStatus createContainerMoveStatus(
            ContainerMoveStatusEnum inContainerMoveStatus, ContainerIDBase inContainerId1, ContainerIDBase inContainerId2,
            ContainerIDBase inContainerId3) {
        ContainerMoveStatus status = new ContainerMoveStatus();
        status.setStatus(inContainerMoveStatus);
        // Null ids are skipped, so the list holds 0 to 3 entries in argument order. With ids 1 and
        // 3 set and id 2 null, id 3 ends up at index 1.
        if (inContainerId1 != null) {
            status.getContainerID().add(inContainerId1);
        }
        if (inContainerId2 != null) {
            status.getContainerID().add(inContainerId2);
        }
        if (inContainerId3 != null) {
            status.getContainerID().add(inContainerId3);
        }
        return status;
    }


    /**
     * Creates and initializes a ContainerMoveEvent-bean, based on the supplied status.
     *
     * @param inOutStatus containerMoveStatus-derivate bean, filled with the correct information for the to-be-created event.
     * @param inCheId     CHE-id.
     * @param inWiGkey1   WI-GKey.
     * @param inWiGkey2   WI-GKey.
     * @param inWiGkey3   WI-GKey.
     * @return requested bean.
     */
    @NotNull
    public static ContainerMoveEvent createContainerMoveEvent(ContainerMoveStatusBase inOutStatus,
                                                              String inCheId, String inWiGkey1, String inWiGkey2, String inWiGkey3) {
        // This mutates the supplied status: the CHE-id is set even when null, and the WI-GKeys are
        // appended to any move ids it already holds. Passing the same status in twice therefore
        // duplicates its move ids.
        inOutStatus.setCHEID(inCheId);
        // Null WI-GKeys are skipped rather than stored, so later keys move up. A null first key
        // with a set second key gives a one-entry list holding the second key.
        if (inWiGkey1 != null) {
            inOutStatus.getContainerMoveID().add(inWiGkey1);
        }
        if (inWiGkey2 != null) {
            inOutStatus.getContainerMoveID().add(inWiGkey2);
        }
        if (inWiGkey3 != null) {
            inOutStatus.getContainerMoveID().add(inWiGkey3);
        }


        ContainerMoveEvent event = new ContainerMoveEvent();
        event.setTimestamp(BaseTlsTransformerUtils.getTimestamp());
        event.setMoveStatus(inOutStatus);
        return event;
    }


    /**
     * Creates a ContainerMoveEvent-bean, indicating refusal.
     *
     * @param inCheId    CHE-id.
     * @param inReason   refusal-reason.
     * @param inWiGkey1  WI-GKey.
     * @param inWiGkey2  WI-GKey.
     * @param inWiGkey3  WI-GKey.
     * @return requested bean.
     */
    @NotNull
    public static ContainerMoveEvent createContainerMoveRejectedEvent(
            String inCheId, ContainerMoveRejectedEnum inReason, String inWiGkey1, String inWiGkey2, String inWiGkey3) {
        ContainerMoveRejected status = new ContainerMoveRejected();
        // The reason is stored as given, null included. Move ids and the CHE-id are added by the
        // shared builder.
        status.setReasonCode(inReason);

        return createContainerMoveEvent(status, inCheId, inWiGkey1, inWiGkey2, inWiGkey3);
    }


    /**
     * Creates a ContainerMoveEvent-bean, indicating an interruption.
     *
     * @param inCheId    CHE-id.
     * @param inWiGkey1  WI-GKey.
     * @param inWiGkey2  WI-GKey.
     * @param inWiGkey3  WI-GKey.
     * @return requested bean.
     */
    @NotNull
    public static ContainerMoveEvent createContainerMoveInterruptedEvent(
            String inCheId, String inWiGkey1, String inWiGkey2, String inWiGkey3) {
        ContainerMoveInterrupted status = new ContainerMoveInterrupted();
        // The reason is fixed, and callers cannot choose another interruption code.
        status.setReasonCode(ContainerMoveInterruptedEnum.NO_MOVE_FOR_CONTAINER_ABOVE);

        return createContainerMoveEvent(status, inCheId, inWiGkey1, inWiGkey2, inWiGkey3);
    }


    /**
     * Creates a ContainerID.
     *
     * @param inContainerId container-iso-id.
     * @return requested bean.
     */
    @NotNull
    public static ContainerID createContainerIsoId(String inContainerId) {
        ContainerID cntrId = new ContainerID();
        cntrId.setISOID(inContainerId);
        return cntrId;
    }


    /**
     * Creates a ContainerGUID.
     *
     * @param inContainerGuid container-guid.
     * @return requested bean.
     */
    @NotNull
    public static ContainerGUID createContainerGuid(String inContainerGuid) {
        ContainerGUID cntrId = new ContainerGUID();
        cntrId.setGUID(inContainerGuid);
        return cntrId;
    }


    /**
     * Creates a ContainerMoveRefinementRequest-bean, filled with one single work-id.
     *
     * @param inRequestId unique request-id.
     * @param inCheId     CHE-id.
     * @param inWiGkey1   WI-GKey.
     * @return requested bean.
     */
    @NotNull
    public static ContainerMoveRefinementRequest createMoveRefinementRequest(String inRequestId, String inCheId, String inWiGkey1) {
        // Only the first WI-GKey is set. The second and third are null and are therefore left out
        // of the move-id list.
        return createMoveRefinementRequest(inRequestId, inCheId, inWiGkey1, null);
    }


    /**
     * Creates a ContainerMoveRefinementRequest-bean, filled with two work-ids.
     *
     * @param inRequestId unique request-id.
     * @param inCheId     CHE-id.
     * @param inWiGkey1   WI-GKey.
     * @param inWiGkey2   WI-GKey (optional).
     * @return requested bean.
     */
    @NotNull
    public static ContainerMoveRefinementRequest createMoveRefinementRequest(String inRequestId, String inCheId,
                                                                             String inWiGkey1, String inWiGkey2) {
        // The third WI-GKey is null, so at most two move ids are added.
        return createMoveRefinementRequest(inRequestId, inCheId, inWiGkey1, inWiGkey2, null);
    }


    /**
     * Creates a ContainerMoveRefinementRequest-bean, filled with three work-ids.
     *
     * @param inRequestId unique request-id.
     * @param inCheId     CHE-id.
     * @param inWiGkey1   WI-GKey.
     * @param inWiGkey2   WI-GKey (optional).
     * @param inWiGkey3   WI-GKey (optional).
     * @return requested bean.
     */
    @NotNull
    public static ContainerMoveRefinementRequest createMoveRefinementRequest(String inRequestId, String inCheId,
                                                                             String inWiGkey1, String inWiGkey2, String inWiGkey3) {
        ContainerMoveRefinementRequest refRequest = new ContainerMoveRefinementRequest();
        // Request-level attributes come from the shared transformer helper using the given request
        // id. Only the CHE-id and move ids are filled here.
        DtlsTransformerUtils.setBasicRequestAttributes(refRequest, inRequestId);

        // A null CHE-id leaves the field untouched, unlike the move-event builder, which always
        // sets it.
        if (inCheId != null) {
            refRequest.setCHEID(inCheId);
        }
        // Null WI-GKeys are skipped, so the move-id list holds 0 to 3 keys in argument order.
        if (inWiGkey1 != null) {
            refRequest.getContainerMoveID().add(inWiGkey1);
        }
        if (inWiGkey2 != null) {
            refRequest.getContainerMoveID().add(inWiGkey2);
        }
        if (inWiGkey3 != null) {
            refRequest.getContainerMoveID().add(inWiGkey3);
        }

        return refRequest;
    }


    /**
     * Creates a RehandleRequiredEvent.
     *
     * @param inBlockingContainerId blocking containerID.
     * @param inTargetWiGkey        to-be-re-handled move.
     * @return    RehandleRequiredEvent bean.
     */
    public static RehandleRequiredEvent createRehandleRequiredEvent(ContainerIDBase inBlockingContainerId,
                                                       String inTargetWiGkey) {
        RehandleRequiredEvent rehRequest = new RehandleRequiredEvent();
        // The timestamp is taken at creation, and both the blocking id and the target move id are
        // stored as given, null included.
        rehRequest.setTimestamp(BaseTlsTransformerUtils.getTimestamp());
        rehRequest.setBlockingContainerID(inBlockingContainerId);
        rehRequest.setTargetContainerMoveID(inTargetWiGkey);
        return rehRequest;
    }


    /**
     * Creates a StackBlockedEvent-bean.
     * @param inStack          stack info.
     * @param inIsBlocked      true, if the stack shall be set blocked; false otherwise.
     * @return              StackBlockedEvent bean.
     */
    public static StackBlockedEvent createStackBlockedEvent(StackBase inStack,
                                                            boolean inIsBlocked) {
        // Unlike the other events built here, no timestamp is set on this one.
        StackBlockedEvent stackEvent = new StackBlockedEvent();
        stackEvent.setStack(inStack);
        stackEvent.setBlocked(inIsBlocked);
        return stackEvent;
    }


    /**
     * Class logger.
     */
    private static final Logger LOGGER = Logger.getLogger(DtlsInboundTestMessageFactory.class);

}
