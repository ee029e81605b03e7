/*
 * Tests the transformer that turns work-instruction and unit-facility-visit update events into
 * DTLS container update requests, checking how many messages each simulated event yields and what
 * the first one holds. Each test builds its data inside a session callable, then alternates
 * between changing entities in sessionForYard1111 runnables and passing a shared attribute map to
 * a generate helper along with the expected message count. assertContainerUpdateRequest checks the
 * message envelope, the request's container GUID and the custom attribute that carries the ufv
 * gkey. Values cross from one session block to the next through the test-data object and
 * AtomicReference holders, because lambdas can only capture effectively final locals.
 */
package com.talbero.control.esb.dtls.transformers.outbound;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.beans.dtls.ContainerAttributeEnum;
import com.talbero.control.beans.dtls.ContainerUpdateInformation;
import com.talbero.control.beans.dtls.ContainerUpdateRequest;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.dtls.DtlsControlTestUtils;
import com.talbero.control.data.dtls.DtlsRailDschTestData;
import com.talbero.control.data.dtls.DtlsVesselDischargeTestData;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InvField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.model.AbstractYardBlock;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Both tests reuse one eventMap across steps, so each put replaces the value written by the
 * previous step while earlier keys stay in the map.
 */
public class WiEventToContainerUpdateRequestTransformerSaTestSuite extends DtlsOutboundTransformerTestBase {

    public WiEventToContainerUpdateRequestTransformerSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    /**
     * Vessel visit to container update
     *
     * @throws BizViolation
     * @throws TimeoutException
     * @throws InterruptedException
     */
    public void testUpdatesForVesselDischarge() throws BizViolation, TimeoutException, InterruptedException {
        // Holds the QC work assignment gkey so that the later session block can rehydrate the
        // assignment with WorkAssignment.hydrate instead of reusing the entity from this session.
        final AtomicReference<Long> qcWaGkey = new AtomicReference<>();
        // Setup test data --------------------------------------------------
        DtlsVesselDischargeTestData data =
                ((DtlsVesselDischargeTestData)
                        sessionForYard1111().invokeCallable(() -> {
                            // Moves, history and work queues are cleared before reset so that the
                            // test data starts from an empty state.
                            ControlTestUtils.purgeMovesAndHistory();
                            ControlTestUtils.purgeAllWorkQueues();
                            resetVesselVisitBerth();                // Reset vessel visit berth

                            DtlsVesselDischargeTestData testData = DtlsVesselDischargeTestData.getTestData();
                            testData.reset();
                            return testData;
                        }).throwIfError()
                                .getResult());

        // The map starts empty, so the first transformer call sends no attributes and expects no
        // message because no WI has been dispatched yet.
        Map<MetafieldId, Serializable> eventMap = new HashMap<>(5);

        // No WI is dispatched yet, so no message is expected
        generateWiEciMessages(data.getCarryWiGkey(), eventMap, 0);

        // Dispatch Qc
        sessionForYard1111().invokeRunnable(() -> {
            // Dispatching the QC move, lifting the unit to the main trolley and identifying the
            // container must happen in this order for the carry WI to reach FETCH_UNDERWAY.
            WorkAssignment qcWa = data.dispatchQcMove();
            qcWaGkey.set(qcWa.getWorkassignmentGkey());
            data.moveFromVesselToMainTrolley(qcWa);
            data.identifyContainer(qcWa);
            assertEquals(WiMoveStageEnum.FETCH_UNDERWAY, data.getCarryWi().getWiMoveStage());
            // Setup for assertion of DtlsContainerInfo
            assertNotNull(data.getUfv().getUfvCasUnitReference());
            // Copies the CAS unit reference into the ECS unit reference field of the same visit,
            // after asserting that the CAS reference is present.
            data.getUfv().updateEcsUnitReference(data.getUfv().getUfvCasUnitReference());

        }).throwIfError();

        // Simulate tablet stage update to CW, no messages should be generated
        eventMap.put(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.FETCH_UNDERWAY);
        // The stage is now FETCH_UNDERWAY and the transformer still yields zero messages.
        generateWiEciMessages(data.getCarryWiGkey(), eventMap, 0);

        // Simulate tablet stage updates, we only expect messages when the stage is CARRY_READY up until Job completion
        // We are testing import destination changes on import vessel moves here.
        eventMap.put(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_READY);
        // CARRY_READY is the first stage that yields exactly one message, and its GUID must equal
        // the QC reference id.
        assertContainerUpdateRequest(generateWiEciMessages(data.getCarryWiGkey(), eventMap, 1), data.getQcRefId(),
                data.getUfvGkey());

        // Complete move
        sessionForYard1111().invokeRunnable(() -> {
            // Places the container in the QC lane position given by getEciPositionFor, after which
            // the assertion confirms the carry WI is still at CARRY_READY.
            data.moveFromMainTrolleyToQcLane(WorkAssignment.hydrate(qcWaGkey.get()), getEciPositionFor(data.getAutoDbPosQcTp()));
            assertEquals(WiMoveStageEnum.CARRY_READY, data.getCarryWi().getWiMoveStage());
        }).throwIfError();

        // check for container request
        {
            Map<String, Object> eciMessage;

            // The map still holds CARRY_READY from the earlier put, so the same event is sent
            // again after the move completes and must again yield one message.
            eciMessage = generateWiEciMessages(data.getCarryWiGkey(), eventMap, 1);
            ContainerUpdateRequest containerUpdateRequest =
                    assertContainerUpdateRequest(eciMessage, data.getQcRefId(), data.getUfvGkey());
            final ContainerUpdateInformation containerUpdateInformation = containerUpdateRequest.getUpdatedInformation();

            // Transported known values
            assertNotNull("ISOID exists", containerUpdateInformation.getContainerID());
            // The ISO id of the transported container must equal the unit id from the test data.
            assertEquals("ISOID matches", data.getUnitId(), containerUpdateInformation.getContainerID().getISOID());
        }

        // no message should be generated for underway till job is complete
        eventMap.put(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY);
        // CARRY_UNDERWAY yields no message, so the next put switches back to CARRY_READY for the
        // remaining checks.
        generateWiEciMessages(data.getCarryWiGkey(), eventMap, 0);

        eventMap.put(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_READY);

        // With the stage at CARRY_READY but the move kind changed to YardMove, no message is
        // expected, so the move kind affects the result as well as the stage.
        sessionForYard1111().invokeRunnable(() -> data.getCarryWi().updateWiMoveKind(WiMoveKindEnum.YardMove)).throwIfError();
        generateWiEciMessages(data.getCarryWiGkey(), eventMap, 0);

        sessionForYard1111().invokeRunnable(() -> {
            // The move kind is restored first so that removing the fetch CHE's zones is the only
            // change behind the zero count that follows.
            data.getCarryWi().updateWiMoveKind(WiMoveKindEnum.VeslDisch);
            ControlTestUtils.removeCheZonesForChe(data.getFetchChe());
        }).throwIfError();
        generateWiEciMessages(data.getCarryWiGkey(), eventMap, 0);
    }

    /**
     * Rail discharge to container update.
     *
     * @throws BizViolation
     * @throws TimeoutException
     * @throws InterruptedException
     */
    public void testUpdatesForRailDischarge() throws BizViolation, TimeoutException, InterruptedException {
        DtlsRailDschTestData data;

        AtomicReference<Long> wiGkey = new AtomicReference<>();
        AtomicReference<Long> wqGkey = new AtomicReference<>();

        // Setup test data --------------------------------------------------

        data = (DtlsRailDschTestData)
                sessionForYard1111().invokeCallable(() -> {
                    ControlTestUtils.purgeMovesAndHistory();
                    ControlTestUtils.purgeAllWorkQueues();

                    DtlsRailDschTestData testData = DtlsRailDschTestData.getTestData();
                    testData.reset();

                    // Release data.carryWi at rail track zone
                    WorkInstruction carryWi = testData.splitWiAtRailTz();
                    wiGkey.set(carryWi.getWiGkey());
                    wqGkey.set(carryWi.getWiWorkQueue().getWqGkey());

                    // Complete rail gantry crane discharge that data.ufv drayoff
                    // for pick off yard crane
                    testData.completeRgcDischarge();
                    return testData;
                }).throwIfError()
                        .getResult();

        Map<MetafieldId, Serializable> eventMap = new HashMap<>(5);
        // An ECS unit reference on its own in the event yields no message.
        eventMap.put(InvField.UFV_ECS_UNIT_REFERENCE, "TEST0000001_REF");
        generateUfvEciMessages(data.getUfvGkey(), eventMap, 0);

        // Adding UFV_MOVE_COUNT beside the reference yields one message; both keys stay in the map
        // for every later call.
        eventMap.put(InvField.UFV_MOVE_COUNT, 1);
        // no need to do a dispatch of yard lifter.
        // just emulate update of active WI transaction number on ufv.
        // This should generate a change information with moves count.
        {
            Map<String, Object> eciMessage;

            eciMessage = generateUfvEciMessages(data.getUfvGkey(), eventMap, 1);
            ContainerUpdateRequest containerUpdateRequest =
                    assertContainerUpdateRequest(eciMessage, "TEST0000001_REF", data.getUfvGkey());
            final ContainerUpdateInformation containerUpdateInformation = containerUpdateRequest.getUpdatedInformation();

            assertNotNull("ISOID exists", containerUpdateInformation.getContainerID());
            assertEquals("ISOID matches", data.getUnitId() , containerUpdateInformation.getContainerID().getISOID());

        }

        // These should not generate anything
        {
            sessionForYard1111().invokeRunnable(() -> {
                UnitFacilityVisit ufv = data.getCarryWi().getWiUfv();
                // The ECS reference on the carry WI's visit is cleared, and the same two-key event
                // must then yield no message.
                ufv.updateEcsUnitReference(null);
            }).throwIfError();
            generateUfvEciMessages(data.getUfvGkey(), eventMap, 0);
        }

        {
            sessionForYard1111().invokeRunnable(() -> {
                // The reference is restored so that the block-code change below is the only
                // difference behind the zero count.
                data.getUfv().updateEcsUnitReference("TEST0000001_REF");
                AbstractBin fromBlockBin = data.getCarryWi().getWiFromPosition().getPosBin().findAncestorBinAtLevel(2L);

                // The downcast turns the level-2 ancestor bin of the WI's from-position into a
                // yard block so that its block code can be changed.
                AbstractYardBlock ayb = (AbstractYardBlock) HibernateApi.getInstance().downcast(fromBlockBin, AbstractYardBlock.class);
                // Replaces the character at index 2 of the origin block's code with 'x'.
                ayb.updateBlockCodeChar(2, 'x');
            }).throwIfError();
            generateUfvEciMessages(data.getUfvGkey(), eventMap, 0);
        }

        {
            sessionForYard1111().invokeRunnable(() -> {
                // Sets the unit's last known position to the APRN logical block with the current
                // time; no message is expected afterwards.
                data.getUfv().updateLastKnownPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.APRN), new Date());
            }).throwIfError();
            generateUfvEciMessages(data.getUfvGkey(), eventMap, 0);
        }
    }

    /**
     * Invoke the {@link EventToContainerUpdateRequestTransformer} with the provided arguments then assert the output
     *
     * @param inWiGkey          The WI gkey of the moved used in the transform call
     * @param inAttributes      Any attributes to pass in the simulated event
     * @param inExpectedMsgCount The number of messages expected from the transformer
     * @return The first generated ECI message, or null if no messages were generated
     * @throws BizViolation Passthru for getting the transformer
     */
    @Nullable
    protected Map<String, Object> generateWiEciMessages(@NotNull final Serializable inWiGkey,
                                                @Nullable final Map<MetafieldId, Serializable> inAttributes,
                                                final int inExpectedMsgCount) throws BizViolation {
        // Runs a new transformer instance for each call as the Yard1111 test user, sending a
        // DB_ENTITY_UPDATED event for the given WI gkey with the supplied attributes.
        Collection<Map<String, Object>> generatedEciMessages
                = DtlsControlTestUtils.executeWiEventTransformer(getTestUserContextAtYrd1111(),
                                                                 new EventToContainerUpdateRequestTransformer(),
                                                                 inWiGkey,
                                                                 BusEventTypeEnum.DB_ENTITY_UPDATED,
                                                                 inAttributes);
        // The count is checked before anything else; when it is above one, only the first message
        // in iteration order is returned.
        assertEquals(inExpectedMsgCount, generatedEciMessages.size());
        final Map<String, Object> eciMessages;
        if (!generatedEciMessages.isEmpty()) {
            // Verify type
            eciMessages = generatedEciMessages.iterator().next();
            assertNotNull(eciMessages);
        } else {
            // Returns null when nothing was generated; callers that expect zero messages ignore
            // the result.
            eciMessages = null;
        }
        return eciMessages;
    }

    /**
     * Checks that the message is a dtls_request with an adapter id, takes the payload under
     * dtls_request_message as a ContainerUpdateRequest, matches its GUID and the N4UfvGkey custom
     * attribute, and returns the request so that callers can check more fields.
     */
    @NotNull
    protected static ContainerUpdateRequest assertContainerUpdateRequest(@NotNull final Map<String, Object> inEciMessage,
                                                                         @NotNull final String inContainerGUID,
                                                                         @NotNull final Serializable inUfvGkey) {

        assertNotNull("eciMessage Not Null", inEciMessage);
        assertEquals("TLS request type", "dtls_request", inEciMessage.get("ECIMESSAGETYPE"));
        assertNotNull("TLS adapter id not null", inEciMessage.get("eciAdapterId"));

        // assertInstanceOfType returns the payload typed as ContainerUpdateRequest, which the
        // field checks below rely on.
        final ContainerUpdateRequest tlsReq =  assertInstanceOfType(inEciMessage.get("dtls_request_message"), ContainerUpdateRequest.class);

        assertNotNull("ContainerGUID exists", tlsReq.getContainerGUID());
        assertEquals("GUID matches", inContainerGUID, tlsReq.getContainerGUID().getGUID());

        final ContainerUpdateInformation updInfo = tlsReq.getUpdatedInformation();
        assertNotNull("ISOID exists", updInfo.getContainerID());
        // TODO Complete validation for ContainerUpdateRequest
        assertNotNull("ContainerUpdateInformation exists", updInfo);
        final ContainerUpdateInformation.Metadata metadata = updInfo.getMetadata();
        assertNotNull("Import always", metadata.getAdditionalAttribute().contains(ContainerAttributeEnum.IMPORT));
        // The N4UfvGkey custom attribute ties the request back to the unit facility visit whose
        // gkey the caller passes in.
        assertCustomAttribute(metadata.getCustomAttribute(), "N4UfvGkey", true, inUfvGkey);

        return tlsReq;
    }
}
