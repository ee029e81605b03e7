/*
 * Shared base for tests of the DTLS outbound transformers, built from assertion helpers that
 * unwrap and check the request messages the transformers produce. A test usually gets an ECI
 * message map (for example from generateUfvEciMessages), passes it to one of the assert...Request
 * helpers, which check the envelope keys and return the typed payload, and then walks down into
 * targets, positions, sequencing and container data with the smaller helpers. The only persistent
 * state is the unit-transfer-allowed extension, which is stored under a fixed name and a fixed
 * scope. overrideTransferAllowedExtension must therefore be paired with
 * removeTransferAllowedExtensionOverride so that later tests do not run against the overriding
 * script.
 */
package com.talbero.control.esb.dtls.transformers.outbound;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.beans.dtls.CardinalDirectionEnum;
import com.talbero.control.beans.dtls.ChassisCombination;
import com.talbero.control.beans.dtls.ChassisDefinition;
import com.talbero.control.beans.dtls.ChassisInformation;
import com.talbero.control.beans.dtls.ChassisLengthEnum;
import com.talbero.control.beans.dtls.ChassisPosition;
import com.talbero.control.beans.dtls.ChassisRelativePositionEnum;
import com.talbero.control.beans.dtls.ChassisTypeEnum;
import com.talbero.control.beans.dtls.CompleteContainerMoveRequest;
import com.talbero.control.beans.dtls.CompositionMembers;
import com.talbero.control.beans.dtls.Container;
import com.talbero.control.beans.dtls.ContainerAddRequest;
import com.talbero.control.beans.dtls.ContainerGUID;
import com.talbero.control.beans.dtls.ContainerID;
import com.talbero.control.beans.dtls.ContainerIDBase;
import com.talbero.control.beans.dtls.ContainerIdentification;
import com.talbero.control.beans.dtls.ContainerInfoBase;
import com.talbero.control.beans.dtls.ContainerMoveTypeEnum;
import com.talbero.control.beans.dtls.ContainerMoveUpdate;
import com.talbero.control.beans.dtls.ContainerRemoveRequest;
import com.talbero.control.beans.dtls.CustomAttribute;
import com.talbero.control.beans.dtls.FixedStack;
import com.talbero.control.beans.dtls.NoPosition;
import com.talbero.control.beans.dtls.PositionBase;
import com.talbero.control.beans.dtls.PositionOnChassisDefinition;
import com.talbero.control.beans.dtls.ProgressTruckVisitRequest;
import com.talbero.control.beans.dtls.QCPosition;
import com.talbero.control.beans.dtls.RemoveContainerInfoBase;
import com.talbero.control.beans.dtls.RemoveSingleContainerInfo;
import com.talbero.control.beans.dtls.RemoveTwinCompositionInfo;
import com.talbero.control.beans.dtls.SequencingInformation;
import com.talbero.control.beans.dtls.SingleContainerInfo;
import com.talbero.control.beans.dtls.SingleTarget;
import com.talbero.control.beans.dtls.SingleTwinBuildTarget;
import com.talbero.control.beans.dtls.SlotPosition;
import com.talbero.control.beans.dtls.StackLengthEnum;
import com.talbero.control.beans.dtls.TargetBase;
import com.talbero.control.beans.dtls.TransferPointLane;
import com.talbero.control.beans.dtls.TruckPosition;
import com.talbero.control.beans.dtls.TruckVisitBase;
import com.talbero.control.beans.dtls.TruckVisitReadyForOperation;
import com.talbero.control.beans.dtls.TwinCompositionInfo;
import com.talbero.control.beans.dtls.UpdateContainerMoveRequest;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.dtls.DtlsControlTestUtils;
import com.talbero.control.data.PositionParts;
import com.talbero.control.esb.dtls.DtlsEventBusMessageGeneratorTestBase;
import com.talbero.control.esb.dtls.transformers.DtlsTransformerUtils;
import com.talbero.control.extension.ControlExtensionTypes;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.extension.business.Extension;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DtlsOutboundTransformerTestBase extends DtlsEventBusMessageGeneratorTestBase {
    public static final String ECS_UNIT_REF = "set-by-other-event";
    /**
     * Name under which the overriding extension is created and later deleted; both methods use
     * this one constant, so the removal finds the record the override made.
     */
    protected static final String UNIT_TRANSFER_ALLOWED_VALIDATION_EXT = "UnitTransferAllowedValidator";
    /**
     * Script resource given to the extension lookup-or-create call as the body of the overriding
     * validator.
     */
    protected static final String DTLS_UNIT_TRANSFER_ALLOWED_VALIDATION_OVERRIDE = "test/extension/groovy/DtlsUnitTransferAllowedValidator.groovy";

    protected DtlsOutboundTransformerTestBase(@NotNull String inTestName) {
        super(inTestName);
        // log4j logger levels are global to the process, so each construction sets DEBUG for the
        // whole outbound transformer package, and the transformers' debug output appears in the
        // output of every test.
        LogUtils.setLogLevel("com.talbero.control.esb.dtls.transformers.outbound", Level.DEBUG);
    }

    /**
     * Overrides the {@link #UNIT_TRANSFER_ALLOWED_VALIDATION_EXT} extension with the
     * {@link #DTLS_UNIT_TRANSFER_ALLOWED_VALIDATION_OVERRIDE} script.
     * @see #removeTransferAllowedExtensionOverride()
     */
    protected void overrideTransferAllowedExtension() {
        Extension extension;

        try {
            // The extension must be written inside a Hibernate session at the test facility; the
            // finally block closes that session even when creation throws.
            startHibernateAtFcy111();
            // Looks up or creates the extension by name and type, binding it to the override
            // script; a null result fails the test.
            extension = ControlTestUtils.findOrCreateExtension(UNIT_TRANSFER_ALLOWED_VALIDATION_EXT,
                    ControlExtensionTypes.CTL_UNIT_TRANSFER_ALLOWED.getTypeId(),
                    DTLS_UNIT_TRANSFER_ALLOWED_VALIDATION_OVERRIDE);
            assertNotNull(extension);

        } catch (Exception inException) {
            // Turns any checked or runtime exception into a test failure with this message; the
            // finally block still ends the session.
            failOnException("Failed to create the extension", inException);
        } finally {
            endHibernate();
        }
    }

    /**
     * Removes the Unit Transfer Allowed extension that was overridden.  This method also clears the extension cache.
     * @see #overrideTransferAllowedExtension()
     */
    protected void removeTransferAllowedExtensionOverride() {
        try {
            startHibernateAtFcy111();
            // The thread user context supplies both the caller and the scope coordinate for the
            // delete, so this must run after the session start above.
            UserContext userCtx = ContextHelper.getThreadUserContext();
            // A Java assert statement only runs when JVM assertions are enabled; without them a
            // null context shows up as a NullPointerException on the next call instead.
            assert(userCtx != null);
            // Deletes the extension with the same name the override created, together with its
            // triggers, at the current user's scope.
            ExtensionTestUtils.deleteExtensionAndItsTriggers(
                    userCtx, UNIT_TRANSFER_ALLOWED_VALIDATION_EXT, userCtx.getScopeCoordinate());

        } finally {
            endHibernate();
            // Clearing the extension cache after the session ends, and inside finally, means later
            // lookups do not reuse the cached override even if the delete threw.
            super.clearExtensionsCache();
        }
    }

    /**
     * Checks that the target is a SingleTarget, that it has a container ID and that this ID's ISO
     * value matches, then returns the cast target for further checks.
     */
    protected static SingleTarget assertSingleTarget(@NotNull TargetBase inTargetBase, @NotNull String inContainerId) {
        SingleTarget target = assertInstanceOfType(inTargetBase, SingleTarget.class);
        assertNotNull("ContainerID exists", target.getContainerID());
        assertEquals("Target Single ContainerID", inContainerId,
                DtlsTransformerUtils.getContainerISOID(target.getContainerID()));
        return target;
    }

    /**
     * Checks a twin-build target: the first twin in the wrapped SingleTarget and the second in the
     * composition members. For each it checks the ISO container ID and the first handling position
     * as a QC position with its own bay and door orientation, and then the second twin's relative
     * position. It returns the first twin's target.
     */
    protected static SingleTarget assertSingleTwinBuildTarget(@NotNull TargetBase inTargetBase,
                                                                     @NotNull String inQCId, @NotNull String inVesselVisitID, @NotNull String inWqId,
                                                                     @NotNull String inContainer1Id, @NotNull String inBay1Id, @NotNull CardinalDirectionEnum inDoorOrientation1,
                                                                     @NotNull String inContainer2Id, @NotNull String inBay2Id, @NotNull CardinalDirectionEnum inDoorOrientation2,
                                                                     @NotNull CardinalDirectionEnum inTwinRelativePosition) {
        SingleTwinBuildTarget stbTarget = assertInstanceOfType(inTargetBase, SingleTwinBuildTarget.class);
        SingleTarget sTarget = stbTarget.getTarget();

        assertEquals("Target Twin 1 ContainerID", inContainer1Id, DtlsTransformerUtils.getContainerISOID(sTarget.getContainerID()));
        // get(0) requires at least one handling position; an empty list raises
        // IndexOutOfBoundsException instead of an assertion failure.
        assertQcPosition(sTarget.getHandlingPosition().get(0), "Target Twin 1",
                inQCId, inVesselVisitID, inWqId, inBay1Id, inDoorOrientation1);

        CompositionMembers compMem = stbTarget.getCompositionMembers();
        assertNotNull("Expect compositionMembers", compMem);
        assertEquals("Target Twin 2 ContainerID", inContainer2Id, DtlsTransformerUtils.getContainerISOID(compMem.getContainerID()));
        assertQcPosition(compMem.getHandlingPosition().get(0), "Target Twin 2",
                inQCId, inVesselVisitID, inWqId, inBay2Id, inDoorOrientation2);
        assertEquals("Twin RelativePosition", inTwinRelativePosition, compMem.getRelativePosition());

        return stbTarget.getTarget();
    }

    /**
     * Checks a ChassisPosition that is not tentative, whose chassis combination is a ROAD_TRUCK
     * identified by the truck licence number, and whose transfer point is a lane with the given
     * area and lane. The first chassis definition is required. The second is checked only when the
     * list has more than one entry; entries past the second are not checked.
     */
    protected static void assertChassisPosition(@NotNull PositionBase inPositionBase, @NotNull String inPosDescription,
                                                @NotNull String inTvLicenseNbr, @NotNull String inPositionOnChassis,
                                                @NotNull String inChassisId0, @NotNull ChassisLengthEnum inChassisLength0, @NotNull ChassisRelativePositionEnum inRelPos0,
                                                @Nullable String inChassisId1, @Nullable ChassisLengthEnum inChassisLength1, @Nullable ChassisRelativePositionEnum inRelPos1,
                                                @NotNull String inExchangeArea, @NotNull String inExchangeLane,
                                                @NotNull CardinalDirectionEnum inDoorOrientation) {

        ChassisPosition position = assertInstanceOfType(inPositionBase, ChassisPosition.class);

        assertEquals(inPosDescription + " position on chassis", inPositionOnChassis, position.getPositionOnChassis());
        assertEquals(inPosDescription + " DoorDir", inDoorOrientation, position.getDoorOrientation());
        assertFalse(inPosDescription + " Tentative", position.isTentative());
        ChassisCombination chassis = position.getChassisCombination();
        assertEquals(inPosDescription + " equipmentID", inTvLicenseNbr, chassis.getEquipmentID().getValue());
        assertEquals(inPosDescription + " type", ChassisTypeEnum.ROAD_TRUCK, chassis.getType());
        assertFalse(inPosDescription + " chassis definition", chassis.getChassisDefinition().isEmpty());
        ChassisDefinition def0 = chassis.getChassisDefinition().get(0);
        assertEquals(inPosDescription + " def0.chassisID", inChassisId0, def0.getChassisID());
        assertEquals(inPosDescription + " def0.length", inChassisLength0, def0.getLength());
        assertEquals(inPosDescription + " def0.relativePos", inRelPos0, def0.getRelativePosition());
        // With two definitions, the three second-chassis arguments are compared with definition 1.
        // With only one definition, the caller must pass a null second chassis ID. For example, a
        // single-chassis truck is asserted with null, null, null for those three parameters.
        if (chassis.getChassisDefinition().size() > 1) {
            ChassisDefinition def1 = chassis.getChassisDefinition().get(1);
            assertEquals(inPosDescription + " def1.chassisID", inChassisId1, def1.getChassisID());
            assertEquals(inPosDescription + " def1.length", inChassisLength1, def1.getLength());
            assertEquals(inPosDescription + " def1.relativePos", inRelPos1, def1.getRelativePosition());
        } else {
            // Only the ID is required to be null here; the expected length and relative position
            // of the second chassis are ignored in this branch.
            assertNull(inPosDescription + " chassis definition 1 not expected", inChassisId1);
        }

        // The transfer point must be a TransferPointLane; any other transfer point type fails the
        // test.
        TransferPointLane tpLane = assertInstanceOfType(position.getTransferPoint(), TransferPointLane.class);
        assertEquals(inPosDescription + " Exchange Area", inExchangeArea, tpLane.getAreaID());
        assertEquals(inPosDescription + " Exchange Lane", inExchangeLane, tpLane.getLaneID());
    }

    /**
     * Checks a TruckPosition by equipment ID (the truck licence number), position on chassis, door
     * direction and tentative flag, which unlike in assertChassisPosition may be either value.
     */
    protected static void assertTruckPosition(@NotNull PositionBase inPositionBase, @NotNull String inPosDescription,
                                              @NotNull String inTvLicenseNbr, @NotNull String inPoc,
                                              @NotNull CardinalDirectionEnum inDoorOrientation,
                                              boolean inIsTentative) {
        TruckPosition position = assertInstanceOfType(inPositionBase, TruckPosition.class);
        assertEquals(inPosDescription + " EquipmentID", inTvLicenseNbr, position.getEquipmentID());
        assertEquals(inPosDescription + " POC", inPoc, position.getPositionOnChassis());
        assertEquals(inPosDescription + " DoorDir", inDoorOrientation, position.getDoorDirection());
        assertEquals(inPosDescription + " Tentative", inIsTentative, position.isTentative());
    }

    /**
     * The four position parts map by index onto the slot: part 0 is the area ID, part 1 the lane
     * ID, part 2 the bay ID and part 3 the tier. For example, parts [A, L, B, T] expect a
     * FixedStack in area A, lane L, bay B and a slot at tier T.
     */
    protected static void assertFixedStackSlotPosition(@NotNull PositionBase inPositionBase, @NotNull String inPosDescription,
                                                       @NotNull PositionParts inPosParts,
                                                       @NotNull CardinalDirectionEnum inDoorOrientation, boolean inTentative) {
        SlotPosition position = assertInstanceOfType(inPositionBase, SlotPosition.class);
        assertEquals(inPosDescription + " is tentative", inTentative, position.isTentative());
        assertEquals(inPosDescription + " Stack Tier", inPosParts.getPart(3), position.getTier());
        assertEquals(inPosDescription + " Stack Door", inDoorOrientation, position.getDoorOrientation());

        FixedStack stack = assertInstanceOfType(position.getStack(), FixedStack.class);
        assertEquals(inPosDescription + " Stack Area ID", inPosParts.getPart(0), stack.getAreaID());
        assertEquals(inPosDescription + " Stack Lane ID", inPosParts.getPart(1), stack.getLaneID());
        assertEquals(inPosDescription + " Stack Bay ID", inPosParts.getPart(2), stack.getBayID());
    }

    /**
     * Only the runtime type is checked; a NoPosition carries nothing else that this helper
     * compares.
     */
    protected static void assertNoPosition(@NotNull PositionBase inPositionBase) {
        NoPosition noPos = assertInstanceOfType(inPositionBase, NoPosition.class);
    }

    /**
     * Checks every identifying field of a QC position (crane, vessel visit, work queue, bay) and
     * its door orientation; each failure message is prefixed with the caller's description.
     */
    protected static void assertQcPosition(@NotNull PositionBase inPositionBase, @NotNull String inPosDescription,
                                           @NotNull String inQcId, @NotNull String inVesselVisitID, @NotNull String inWqID, @NotNull String inBayID,
                                           @NotNull CardinalDirectionEnum inDoorDir) {
        QCPosition qcPos = assertInstanceOfType(inPositionBase, QCPosition.class);

        assertEquals(inPosDescription + " QC ID", inQcId, qcPos.getQCID());
        assertEquals(inPosDescription + " VesselVisit ID", inVesselVisitID, qcPos.getVesselVisitID());
        assertEquals(inPosDescription + " WorkQueue ID", inWqID, qcPos.getWorkQueueID());
        assertEquals(inPosDescription + " Bay ID", inBayID, qcPos.getBayID());
        assertEquals(inPosDescription + " DoorDir", inDoorDir, qcPos.getDoorOrientation());
    }

    /**
     * Checks only the class of the first handling position of a SingleTarget; an empty handling
     * position list raises IndexOutOfBoundsException.
     */
    protected static void assertSingleLogicalPosition(@NotNull TargetBase inTargetBase, @NotNull Class inLogPosClass) {
        SingleTarget target = assertInstanceOfType(inTargetBase, SingleTarget.class);
        assertInstanceOfType(target.getHandlingPosition().get(0), inLogPosClass);
    }

    /**
     * Reads sequencing information from either a SingleTarget or a twin-build target, where it is
     * taken from the wrapped first target. It then compares buffer, queue sequence and sequence,
     * checks the optional meter-mark group and checks the logical predecessor. Any other
     * TargetBase subtype fails at once.
     */
    protected static void assertSequencingInformation(@NotNull TargetBase inTargetBase,
                                                      @NotNull String inVirtualBufferId, double inQueueSequenceInPow, long inSequence,
                                                      @Nullable String inPredecessorContId, Long inMeterMark) {
        // Stays null only when the target type is unsupported, and in that case fail() has already
        // thrown before the null check below.
        SequencingInformation seqInfo = null;

        if (inTargetBase instanceof SingleTarget) {
            seqInfo = ((SingleTarget) inTargetBase).getSequencingInformation();

        } else if (inTargetBase instanceof SingleTwinBuildTarget) {
            // only the first twin's target carries the sequencing information
            assertNotNull("Target", ((SingleTwinBuildTarget) inTargetBase).getTarget());
            seqInfo = ((SingleTwinBuildTarget) inTargetBase).getTarget().getSequencingInformation();

        } else {
            fail("Unsupported TargetBase class " + inTargetBase.getClass().getName());
        }

        assertNotNull("SequencingInformation", seqInfo);
        assertEquals("VirtualBufferId", inVirtualBufferId, seqInfo.getVirtualBufferID());
        // Boxing both values selects the object-equality overload, so the queue sequence must
        // match exactly with no tolerance. For example, 2.0 matches 2.0, but 2.0000001 fails.
        assertEquals("QueueSequence", Double.valueOf(inQueueSequenceInPow), Double.valueOf(seqInfo.getQueueSequence()));
        assertEquals("Sequence", inSequence, seqInfo.getSequence());

        // TODO - better testing of values ?
        if (inMeterMark != null) {
            assertNotNull("Stowfactor", seqInfo.getStowFactor());
            assertNotNull("WeightMargin", seqInfo.getWeightMargin());
            assertEquals("MeterMark", inMeterMark, seqInfo.getMeterMark());
        }

        // A null expected predecessor requires that none is set. Otherwise the predecessor must be
        // a ContainerID (a ContainerGUID fails the type check) whose ISO ID matches.
        if (inPredecessorContId == null) {
            assertNull("Predecessor should not be there", seqInfo.getLogicalPredecessor());
        } else {
            assertNotNull("Predecessor found", seqInfo.getLogicalPredecessor());
            ContainerID contID = assertInstanceOfType(seqInfo.getLogicalPredecessor(), ContainerID.class);
            assertEquals("Predecessor contId", inPredecessorContId, contID.getISOID());
        }
    }

    /**
     * Every request helper first checks the same ECI envelope: the ECIMESSAGETYPE key holds
     * "dtls_request", an eciAdapterId is present, and the payload sits under dtls_request_message.
     * This helper then requires a ProgressTruckVisitRequest and returns its truck visit cast to
     * the class the caller names.
     */
    @NotNull
    protected static TruckVisitBase assertProgressTruckVisitRequest(Map<String, Object> inEciMessage,
                                                                    Class<? extends TruckVisitBase> inTvImplClass) {
        assertNotNull("eciMessage Not Null", inEciMessage);
        assertEquals("TLS request type", "dtls_request",
                inEciMessage.get("ECIMESSAGETYPE"));
        assertNotNull("TLS adapter id not null", inEciMessage.get("eciAdapterId"));

        ProgressTruckVisitRequest tlsReq = assertInstanceOfType(
                inEciMessage.get("dtls_request_message"),
                ProgressTruckVisitRequest.class);
        TruckVisitBase tvBase = tlsReq.getTruckVisit();
        assertNotNull("TruckVisitBase exists", tvBase);

        return assertInstanceOfType(tvBase, inTvImplClass);
    }

    @NotNull
    protected static TruckVisitBase assertTruckVisitBase(TruckVisitBase inTvImpl, String inTruckLicenseNbr, long inTvGkey) {
        assertEquals("TruckIdentification", inTruckLicenseNbr, inTvImpl.getTruckIdentification());
        assertEquals("TruckVisitID", String.valueOf(inTvGkey), inTvImpl.getTruckVisitID());
        return inTvImpl;
    }

    /**
     * Checks that the visit is ready for operation at the given exchange area and lane. Container
     * and chassis counts are checked only when positive: passing 0 skips that check entirely, so
     * the list may then be absent or of any size.
     */
    @NotNull
    protected static TruckVisitReadyForOperation assertTruckVisitReadyForOperation(TruckVisitBase inTvBase,
                                 String inExchAreaId, String inLaneId, int inToTruckCount, int inChassisCount) {
        assertInstanceOfType(inTvBase, TruckVisitReadyForOperation.class);
        TruckVisitReadyForOperation tvReady = (TruckVisitReadyForOperation) inTvBase;
        // A null transfer point passes this cast and is caught by the not-null assertion that
        // follows.
        TransferPointLane tpLane = (TransferPointLane) tvReady.getTransferPoint();
        assertNotNull("TransferPoint exists", tpLane);
        assertEquals("ExchangeArea", inExchAreaId, tpLane.getAreaID());
        assertEquals("ExchangeLane", inLaneId, tpLane.getLaneID());

        // For example, inToTruckCount 2 requires a containerToTruck list of exactly two entries,
        // while 0 asserts nothing about that list.
        if (inToTruckCount > 0) {
            assertNotNull("ContainerToTruck exists", tvReady.getContainerToTruck());
            assertEquals("ToTruckCount", inToTruckCount, tvReady.getContainerToTruck().size());
        }

        if (inChassisCount > 0) {
            assertNotNull("TruckInformation exists", tvReady.getTruckInformation());
            assertNotNull("ChassisList exists", tvReady.getTruckInformation().getChassis());
            assertEquals("ChassisCount", inChassisCount, tvReady.getTruckInformation().getChassis().size());
        }

        return tvReady;
    }

    /**
     * Compares the chassis length and, only when inPocCount is positive, requires exactly that
     * many position-on-chassis definitions; 0 leaves that list unchecked. It returns the same
     * chassis for chained checks.
     */
    @NotNull
    protected static ChassisInformation assertChassis(ChassisInformation inChassis, ChassisLengthEnum inChassisLength,
                                                      int inPocCount) {
        assertEquals("ChassisLength", inChassisLength, inChassis.getLength());
        if (inPocCount > 0) {
            assertNotNull("PositionOnChassisDefinition exists", inChassis.getPositionOnChassisDefinition());
            assertEquals("PocCount", inPocCount, inChassis.getPositionOnChassisDefinition().size());
        }
        return inChassis;
    }

    /**
     * Checks one position on a chassis: door orientation, stack length, the carried container's
     * GUID and ISO ID through the Container overload below, and the container's ISO type code.
     */
    protected static void assertPositionOnChassis(PositionOnChassisDefinition inPoc,
                          CardinalDirectionEnum inDoorOrientation, StackLengthEnum inChassisLength,
                          String inGuid, String inCtrId, String inCtrType) {
        assertEquals("Poc.doorOrientation", inDoorOrientation, inPoc.getDoorOrientation());
        assertEquals("Poc.length", inChassisLength, inPoc.getLength());
        assertContainerIdentification(inPoc.getContainer(), inGuid, inCtrId);
        assertEquals("Poc.cont.IsoCode", inCtrType, inPoc.getContainer().getISOCode());
    }

    /**
     * Requires both a GUID and an ISO ID on a Container and compares each with the expected value.
     */
    protected static void assertContainerIdentification(Container inContainer, String inCtrGuid, String inCtrId) {
        assertNotNull("container exists", inContainer);
        assertNotNull("container.GUID exists", inContainer.getGUID());
        assertEquals("GUID", inCtrGuid, inContainer.getGUID().getGUID());
        assertNotNull("container.ID exists", inContainer.getID());
        assertEquals("ID", inCtrId, inContainer.getID().getISOID());
    }

    /**
     * Same two checks as the Container overload, read through the ContainerIdentification
     * accessors, which use different getter names.
     */
    protected static void assertContainerIdentification(ContainerIdentification inContainer, String inCtrGuid, String inCtrId) {
        assertNotNull("container exists", inContainer);
        assertNotNull("container.GUID exists", inContainer.getContainerGUID());
        assertEquals("GUID", inCtrGuid, inContainer.getContainerGUID().getGUID());
        assertNotNull("container.ID exists", inContainer.getContainerID());
        assertEquals("ID", inCtrId, inContainer.getContainerID().getISOID());
    }

    /**
     * A ContainerIDBase holds either form of identity, so the expected values choose the branch. A
     * non-null GUID requires a ContainerGUID and ignores inCtrId; a null GUID requires a
     * ContainerID and compares the ISO ID. For example, passing a GUID and an ID checks only the
     * GUID.
     */
    protected static void assertContainerIdentification(ContainerIDBase inContainer, String inCtrGuid, String inCtrId) {
        assertNotNull("container exists", inContainer);

        if (inCtrGuid != null) {
            assertTrue("Expecting ContainerGUID", inContainer instanceof ContainerGUID);
            ContainerGUID contGUID = (ContainerGUID) inContainer;
            assertNotNull("container.GUID exists", contGUID);
            assertEquals("GUID", inCtrGuid, contGUID.getGUID());

        } else {
            assertTrue("Expecting ContainerID", inContainer instanceof ContainerID);
            ContainerID contID = (ContainerID) inContainer;
            assertNotNull("container.ID exists", contID);
            assertEquals("ID", inCtrId, contID.getISOID());
        }
    }

    /**
     * Reduces single and twin container info to one list so callers can check each container the
     * same way. A SingleContainerInfo becomes a one-element list, while a TwinCompositionInfo
     * yields its own list. The list size must then equal inSize; for a twin this is typically 2.
     */
    protected static List<SingleContainerInfo> assertContainerInfo(ContainerInfoBase inContInfo, int inSize) {
        assertNotNull("container exists", inContInfo);
        List<SingleContainerInfo> list = null;
        if (inContInfo instanceof SingleContainerInfo) {
            list = new ArrayList<>(1);
            list.add((SingleContainerInfo) inContInfo);
        } else if (inContInfo instanceof TwinCompositionInfo) {
            list = ((TwinCompositionInfo) inContInfo).getContainerInfo();
        } else {
            // fail() throws, so a null list never reaches the size check below.
            fail("Unsupported ContainerInfoBase implementation");
        }
        assertEquals("Expect cont info list size", inSize, list.size());
        return list;
    }

    /**
     * Counterpart of assertContainerInfo for remove messages: a single remove becomes a
     * one-element list, a twin remove yields its own list, and the size must equal inSize.
     */
    protected static List<RemoveSingleContainerInfo> assertRemoveContainerInfo(RemoveContainerInfoBase inContInfo, int inSize) {
        assertNotNull("container exists", inContInfo);
        List<RemoveSingleContainerInfo> list = null;
        if (inContInfo instanceof RemoveSingleContainerInfo) {
            list = new ArrayList<>(1);
            list.add((RemoveSingleContainerInfo) inContInfo);
        } else if (inContInfo instanceof RemoveTwinCompositionInfo) {
            list = ((RemoveTwinCompositionInfo) inContInfo).getRemoveContainerInfo();
        } else {
            fail("Unsupported RemoveContainerInfoBase implementation");
        }
        assertEquals("Expect cont info list size", inSize, list.size());
        return list;
    }

    /**
     * Unwraps an UpdateContainerMoveRequest from the common envelope and requires a move with a
     * move ID. inTargetExists true requires a target, but false does not require its absence. A
     * null inMoveType requires that no move type is set; otherwise the move type must equal it.
     */
    @NotNull
    protected static ContainerMoveUpdate assertUpdateContainerMoveRequest(Map<String, Object> inEciMessage, boolean inTargetExists, ContainerMoveTypeEnum inMoveType) {
        assertNotNull("eciMessage Not Null", inEciMessage);
        assertEquals("TLS request type", "dtls_request",
                inEciMessage.get("ECIMESSAGETYPE"));
        assertNotNull("TLS adapter id not null", inEciMessage.get("eciAdapterId"));

        UpdateContainerMoveRequest tlsReq = assertInstanceOfType(
                inEciMessage.get("dtls_request_message"),
                UpdateContainerMoveRequest.class);
        ContainerMoveUpdate move = tlsReq.getContainerMove();
        assertNotNull("ContainerMoveUpdate exists", move);
        assertNotNull("ContainerMoveID exists (CAS ref)", move.getContainerMoveID());
        if (inTargetExists) {
            assertNotNull("Target exists", move.getTarget());
        }

        if (inMoveType == null) {
            assertNull("MoveType absent", move.getMoveType());
        } else {
            assertNotNull("MoveType exists", move.getMoveType());
            assertEquals("MoveType value", inMoveType, move.getMoveType());
        }

        return move;
    }

    /**
     * Checks the common envelope and returns the payload, which must be a ContainerAddRequest.
     */
    @NotNull
    protected static ContainerAddRequest assertContainerAddRequest(Map<String, Object> inEciMessage) {
        assertNotNull("eciMessage Not Null", inEciMessage);
        assertEquals("TLS request type", "dtls_request",
                inEciMessage.get("ECIMESSAGETYPE"));
        assertNotNull("TLS adapter id not null", inEciMessage.get("eciAdapterId"));

        return assertInstanceOfType(
                inEciMessage.get("dtls_request_message"),
                ContainerAddRequest.class);
    }

    /**
     * Checks the common envelope and returns the payload, which must be a ContainerRemoveRequest.
     */
    @NotNull
    protected static ContainerRemoveRequest assertContainerRemoveRequest(Map<String, Object> inEciMessage) {
        assertNotNull("eciMessage Not Null", inEciMessage);
        assertEquals("TLS request type", "dtls_request",
                inEciMessage.get("ECIMESSAGETYPE"));
        assertNotNull("TLS adapter id not null", inEciMessage.get("eciAdapterId"));

        return assertInstanceOfType(
                inEciMessage.get("dtls_request_message"),
                ContainerRemoveRequest.class);
    }

    /**
     * Checks the common envelope and returns the payload, which must be a
     * CompleteContainerMoveRequest.
     */
    @NotNull
    protected static CompleteContainerMoveRequest assertCompleteContainerMoveRequest(Map<String, Object> inEciMessage) {
        assertNotNull("eciMessage Not Null", inEciMessage);
        assertEquals("TLS request type", "dtls_request",
                inEciMessage.get("ECIMESSAGETYPE"));
        assertNotNull("TLS adapter id not null", inEciMessage.get("eciAdapterId"));

        return assertInstanceOfType(
                inEciMessage.get("dtls_request_message"),
                CompleteContainerMoveRequest.class);
    }

    /**
     * Looks up an attribute by key, and only the first entry with that key is used. When inExists
     * is true the value must be present, and it is compared by its String.valueOf form, so an
     * Integer 5 matches a String "5". When inExists is false the attribute must be missing, or
     * present with a null value, and the expected value is not used.
     */
    protected static void assertCustomAttribute(@NotNull List<CustomAttribute> inAttrList, @NotNull String inAttrKey, boolean inExists, @NotNull Serializable inExpectedValue) {
        Serializable foundValue = null;
        for (CustomAttribute custAttr : inAttrList) {
            if (custAttr.getKey().equals(inAttrKey)) {
                foundValue = custAttr.getValue();
                break;
            }
        }

        if (inExists) {
            assertNotNull(String.format("CustomAttribute %s exists", inAttrKey), foundValue);
            assertEquals(String.format("CustomAttribute %s matches", inAttrKey), String.valueOf(inExpectedValue), String.valueOf(foundValue));
        } else {
            assertNull(String.format("CustomAttribute %s should not exist", inAttrKey), foundValue);
        }
    }

    /**
     * Executes the UFV event transformer
     *
     * @param inUfvGkey The key of UFV to transform; required, non-null
     * @param inAttributes Optional metafield values used to denote which UFV field/attribute changed. Can be null.
     * @param inExpectedMsgCount the number of expected messages; if is greater than 0, then will assert the first message
     * @return If <code>inExpectedMsgCount</code> > 0, the first eci message generated, else null
     * @throws BizViolation If a BizViolation error occurs
     */
    @Nullable
    protected Map<String, Object> generateUfvEciMessages(@NotNull Serializable inUfvGkey,
                                                               @Nullable Map<MetafieldId, Serializable> inAttributes,
                                                               int inExpectedMsgCount)
            throws BizViolation {
        // Runs the UFV transformer as a DB_ENTITY_UPDATED event in the test user context at the
        // yard, optionally limited to the changed metafields, and requires exactly
        // inExpectedMsgCount messages.
        Collection<Map<String, Object>> generatedEciMessages = DtlsControlTestUtils.executeUfvEventTransformer(getTestUserContextAtYrd1111(),
                inUfvGkey, BusEventTypeEnum.DB_ENTITY_UPDATED, inAttributes);
        assertEquals(inExpectedMsgCount, generatedEciMessages.size());

        Map<String, Object> eciMessages = null;
        // Only the first message in the collection's iteration order is returned; with several
        // messages the rest are not returned, and with none the result is null.
        if (!generatedEciMessages.isEmpty()) {
            eciMessages = generatedEciMessages.iterator().next();
            assertNotNull(eciMessages);
        }
        return eciMessages;
    }
}
