package com.talbero.control.integration.dtls;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.dtls.AddContainerMoveRequest;
import com.talbero.control.beans.dtls.AddWorkQueueRequest;
import com.talbero.control.beans.dtls.CancelContainerMoveRequest;
import com.talbero.control.beans.dtls.CompleteContainerMoveRequest;
import com.talbero.control.beans.dtls.ContainerID;
import com.talbero.control.beans.dtls.ContainerMoveTypeEnum;
import com.talbero.control.beans.dtls.Event;
import com.talbero.control.beans.dtls.FixedStack;
import com.talbero.control.beans.dtls.RemoveWorkQueueRequest;
import com.talbero.control.beans.dtls.Request;
import com.talbero.control.beans.dtls.SingleTarget;
import com.talbero.control.beans.dtls.SlotPosition;
import com.talbero.control.beans.dtls.UpdateContainerMoveRequest;
import com.talbero.control.beans.dtls.UpdateEstimatedMoveTimeEvent;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.emulation.EciTestHelper;
import com.talbero.control.esb.dtls.transformers.outbound.AbstractRequestTransformer;
import com.talbero.control.esb.tls.util.TlsQueues;
import com.talbero.control.extension.ControlExtensionTypes;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.integration.JmsProducer;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.extension.business.Extension;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.external.inventory.AbstractUpdateWIEstimatedMoveTime;
import com.talbero.inventory.util.DoorDirectionUtils;

import java.io.Serializable;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.tck.functional.EventCallback;

abstract class BaseDtlsIntegrationTestCase extends BaseAutoJobExecutionTestCase implements DtlsXmlNames {

    BaseDtlsIntegrationTestCase(@NotNull final String inTestName) {
        super(inTestName);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();

        // Do not run any tests if no inbound queue was found for this adaptor type
        if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getCandidateEciAdapterTypes())) {
            // Returning here skips the producer, the extension override and the ECI emulation, so
            // _jmsProducer stays null and the helper methods below cannot send or capture anything
            // in that case.
            return;
        }

        // This allows JmsProducer like the one below to issue debugs about the messages sent. The reason we don't
        // just always do this by default, as we would have to keep changing the log4j for each test class, is
        // to eliminate overhead. There is value in seeing the messages only if there is justification for this being
        // needed. The reason we want the debugs only if we are creating our own producer is that we would also get it
        // by default for the consumer if we set the log level of the superclass that uses it.
        JmsProducer.LOGGER.setLevel(Level.DEBUG);

        _jmsProducer = new JmsProducer(TlsQueues.TLS_INBOUND_QUEUE.getValue());

        // Subclasses must set _useSysSeededTransferAllowedExtension before setUp runs. tearDown
        // reads the same flag, so changing it during a test would leave the override in place or
        // try to delete one that was never created.
        if (! _useSysSeededTransferAllowedExtension) {
            overrideTransferAllowedExtension();
        }
        turnOnN4MoveCompletion();
        setupTestSpecificEciEmulation();
    }

    @Override
    public void tearDown() throws Exception {
        // Same condition as in setUp, so the override extension is removed only when setUp
        // installed it.
        if (! _useSysSeededTransferAllowedExtension) {
            removeTransferAllowedExtensionOverride();
        }
        super.tearDown();
    }

    protected void purgeTestData() {
        startHibernateWithEciUser();
        ControlTestUtils.purgeMovesAndHistory();
        ControlTestUtils.purgeAllWorkQueues();
        endHibernate();
    }

    protected void overrideTransferAllowedExtension() {
        try {
            startHibernateAtFcy111();
            // Create Extension to override the extension installed by DW framework
            // Extension could have flags, vetoes and other rule elements:
            Extension extension = ControlTestUtils.findOrCreateExtension(
                    UNIT_TRANSFER_ALLOWED_VALIDATION_EXT,
                    ControlExtensionTypes.CTL_UNIT_TRANSFER_ALLOWED.getTypeId(),
                    DTLS_UNIT_TRANSFER_ALLOWED_VALIDATION_OVERRIDE);

            assertNotNull(extension);
        } catch (Exception inException) {
            failOnException("Failed to create the extension", inException);
        } finally {
            endHibernate();
        }
    }

    protected void removeTransferAllowedExtensionOverride() {
        try {
            // Delete the Extension and its entities:
            startHibernateAtFcy111();
            final UserContext threadUserContext = ContextHelper.getThreadUserContext();
            assert (threadUserContext != null);
            ExtensionTestUtils.deleteExtensionAndItsTriggers(threadUserContext, UNIT_TRANSFER_ALLOWED_VALIDATION_EXT, threadUserContext.getScopeCoordinate());
        }
        finally {
            endHibernate();
            // Runs in the finally block so the extensions cache is cleared even if the deletion
            // throws; otherwise later tests could still resolve the deleted override.
            super.clearExtensionsCache();
        }
    }

    /**
     * @param inCallback the callback being given to EventCallback
     * @param inActivate flag to indicate whether to set or reset the callback
     */
    @Override
    protected void useMuleTestComponent(@NotNull final EventCallback inCallback, boolean inActivate) {
        super.useMuleTestComponent(inCallback, inActivate);

        if (inActivate) {
            // Start capturing outbound DTLS messages.
            startOutboundDtlsMessageCapture();
        }
    }

    protected void startOutboundDtlsMessageCapture() {

        // Created only once per test, so activating the Mule test component again keeps the
        // existing capture, and request indices keep counting from the first captured request.
        if (_dtlsRequests == null) {
            _dtlsRequests = DtlsAssertRequests.getNewInstance();
        }
    }

    @SuppressWarnings("unchecked")
    protected void doNotCapture(Class... inRequests) {
        // Only valid after capture has started through useMuleTestComponent with inActivate true;
        // until then _dtlsRequests is null.
        assert (_dtlsRequests != null);
        _dtlsRequests.doNotCapture(inRequests);
    }

    @Override
    protected boolean startEciEmulationInTestSetup() {
        // Returns false because setUp activates the emulation itself, after the extension
        // override, through setupTestSpecificEciEmulation with the "dtls1" ESB configuration.
        return false;
    }

    protected void listenForOutboundMsg(@NotNull Class<? extends Request> inMsgType) {
        assertNotNull("DTLS message listener has been started", _dtlsRequests);
        _dtlsRequests.listenForOutboundMsg(inMsgType.getSimpleName());
    }

    protected void waitForOutboundMsg(@NotNull Class<? extends Request> inMsgType, long inTimeSec) {
        assertNotNull("DTLS message listener has been started", _dtlsRequests);
        _dtlsRequests.waitForOutboundMsg(inMsgType.getSimpleName(), inTimeSec);
    }

    protected void listenForOutboundEventMsg(@NotNull Class<? extends Event> inMsgType) {
        assertNotNull("DTLS Event message listener has been started", _dtlsRequests);
        _dtlsRequests.listenForOutboundMsg(inMsgType.getSimpleName());
    }

    protected void waitForOutboundEventMsg(@NotNull Class<? extends Event> inMsgType, long inTimeSec) {
        assertNotNull("DTLS Event message listener has been started", _dtlsRequests);
        _dtlsRequests.waitForOutboundMsg(inMsgType.getSimpleName(), inTimeSec);
    }

    protected void receiveEventFromDtls(Event inEvent) {
        try {
            _jmsProducer.sendTextMessage(createMarshalledObject(inEvent));
        } catch (Exception inExc) {
            fail(inExc.getLocalizedMessage());
        }
    }

    protected void receiveRequestFromDtls(Request inRequest) {
        try {
            _jmsProducer.sendTextMessage(createMarshalledObject(inRequest));
        } catch (Exception inExc) {
            fail(inExc.getLocalizedMessage());
        }
    }

    protected String createMarshalledObject(Object inMessage) throws JAXBException {
        JAXBContext jaxbContext = JAXBContext.newInstance(inMessage.getClass());
        Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
        StringWriter stringWriter = new StringWriter();

        jaxbMarshaller.marshal(inMessage, stringWriter);

        return stringWriter.toString();
    }

    /**
     * Activates the ECI emulation using the standard emulation scenario and the "dtls1" ESB configuration type.
     */
    private void setupTestSpecificEciEmulation() throws BizViolation {
        EciEmulationTestHelper eciEmulationTestHelper = getEciEmulationTestHelper();
        EciEmulationContext eciEmulationContext = eciEmulationTestHelper.getEciEmulationContext();
        eciEmulationContext.setEciEmulationScenario(eciEmulationTestHelper.createStandardEmulationScenario()).completeInitialization();
        EsbConfigurationTypeEnum esbConfigType = EciEmulationTestHelper.getEciEmulationEsbConfigurationTypeEnum("dtls1");
        eciEmulationContext.setEsbConfigurationTypeEnum(esbConfigType);
        this.setUpEciEmulation();
    }

    /**
     * Each step follows the same order: listen for the request type, change the WI in its own
     * Hibernate session, end the session so the change is committed, wait up to 5 seconds, then
     * assert the request at the next index. Five UpdateContainerMove requests are expected: bypass
     * on, bypass off, sequence, tier and door direction.
     */
    protected void performWiUpdatesAndAssert() {

        // Message capture starts immediately after the callback is initialized because it is possible for the same event
        // being processed more than once.
        int nextReqIndex = _dtlsRequests.getRequestCount();

        // change Bypass Flag
        this.listenForOutboundMsg(UpdateContainerMoveRequest.class);
        startHibernateWithEciUser();
        _data.getCarryWi().updateWiSuspendState(WiSuspendStateEnum.BYPASS);
        endHibernate();
        this.waitForOutboundMsg(UpdateContainerMoveRequest.class, 5);
        _dtlsRequests.assertRequestSentAndContinueCapturing(nextReqIndex++)
                .assertRootType(UpdateContainerMoveRequest.class)
                .assertElement("ContainerMove")
                .assertElement("ContainerMoveID").assertValue(_data.getCarryWiGkey()).up()
                .assertElement("Bypass").assertValue(String.valueOf(true)).up();

        // change Bypass Flag back
        this.listenForOutboundMsg(UpdateContainerMoveRequest.class);
        startHibernateWithEciUser();
        WorkInstruction wi = _data.getCarryWi();
        assertNotNull(wi.getWiSequence());
        // Taken while the WI is still in the session, so the sequence step can send a known value,
        // e.g. sequence 7 becomes 8.
        long origWiSeq = wi.getWiSequence();

        _data.getCarryWi().updateWiSuspendState(WiSuspendStateEnum.NONE);
        endHibernate();
        this.waitForOutboundMsg(UpdateContainerMoveRequest.class, 5);
        _dtlsRequests.assertRequestSentAndContinueCapturing(nextReqIndex++)
                .assertRootType(UpdateContainerMoveRequest.class)
                .assertElement("ContainerMove")
                .assertElement("ContainerMoveID").assertValue(_data.getCarryWiGkey()).up()
                .assertElement("Bypass").assertValue(String.valueOf(false)).up();

        // change sequence flag
        this.listenForOutboundMsg(UpdateContainerMoveRequest.class);
        startHibernateWithEciUser();
        long newWiSeq = origWiSeq + 1;
        _data.getCarryWi().updateWiSequence(newWiSeq);
        endHibernate();
        this.waitForOutboundMsg(UpdateContainerMoveRequest.class, 5);
        _dtlsRequests.assertRequestSentAndContinueCapturing(nextReqIndex++)
                .assertRootType(UpdateContainerMoveRequest.class)
                .assertElement("ContainerMove")
                .assertElement("ContainerMoveID").assertValue(_data.getCarryWiGkey()).up()
                .assertTypeInstance("Target", SingleTarget.class)
                .assertElement("SequencingInformation").assertAttribute("Sequence", String.valueOf(newWiSeq));

        // If the unit's position changes but it stays within the same fixed size slot, then the ECI side should just
        // issue an UPDATE CONTAINER MOVE request
        this.listenForOutboundMsg(UpdateContainerMoveRequest.class);
        startHibernateWithEciUser();
        wi = _data.getCarryWi();
        // One tier up within the same slot, e.g. tier 2 becomes 3. The ECI side is expected to
        // send an update rather than a cancel and add.
        long newTier = wi.getWiPosition().getPosTier() + 1;
        assertTrue(wi.getWiPosition().getPosTier() != null);
        LocPosition curPos = wi.getWiPosition();
        LocPosition newPos = LocPosition.createLocPosition(curPos.getPosLocType(), curPos.getPosLocId(), curPos.getPosLocGkey(),
                curPos.getPosSlot(), curPos.getPosOrientation());
        newPos.setPosTier(newTier);
        // Rebuilds the position name from the new tier using the unit's basic length, so the name
        // and the tier agree.
        newPos.synchronizePosNameWithBin(wi.getWiUfv().getBasicLength());
        // Without a real difference in position, no update request would be sent and the wait
        // below would time out.
        assertFalse(newPos.isSamePosition(curPos));
        wi.updatePosition(newPos);
        endHibernate();
        this.waitForOutboundMsg(UpdateContainerMoveRequest.class, 5);
        _dtlsRequests.assertRequestSentAndContinueCapturing(nextReqIndex++)
                .assertRootType(UpdateContainerMoveRequest.class)
                .assertElement("ContainerMove")
                .assertElement("ContainerMoveID").assertValue(_data.getCarryWiGkey()).up()
                .assertTypeInstance("Target", SingleTarget.class).assertElement("HandlingPosition");
        // For a vessel load the Tier element is not asserted.
        if (!wi.isVesselLoad()) {
            _dtlsRequests.assertElement("Tier").assertValue(String.valueOf(newTier)).up();
        }
        // Read from the request just asserted, as the baseline that the door direction step must
        // change.
        String earlierDoorDir = _dtlsRequests.assertElement("DoorOrientation").getCurrentText();

        //Change door direction of the carried WI
        this.listenForOutboundMsg(UpdateContainerMoveRequest.class);
        startHibernateWithEciUser();
        wi = _data.getCarryWi();
        DoorDirectionEnum curWiDoor = wi.getWiDoorDirection();
        DoorDirectionEnum newWiDoor = DoorDirectionUtils.getOppositeDoorDirection(curWiDoor);
        // When the opposite direction equals the current one, FWD is used for a vessel load and
        // NORTH otherwise, so the update always carries a changed direction.
        if (newWiDoor.equals(curWiDoor)) {
            newWiDoor = wi.isVesselLoad() ? DoorDirectionEnum.FWD : DoorDirectionEnum.NORTH;
            assertFalse(curWiDoor.equals(newWiDoor));
        }
        wi.updateWiDoorDirection(newWiDoor);
        endHibernate();

        this.waitForOutboundMsg(UpdateContainerMoveRequest.class, 5);
        final String newDoorDir = _dtlsRequests
                .assertRequestSentAndContinueCapturing(nextReqIndex++)
                .assertRootType(UpdateContainerMoveRequest.class)
                .assertElement("ContainerMove")
                .assertElement("ContainerMoveID").assertValue(_data.getCarryWiGkey()).up()
                .assertTypeInstance("Target", SingleTarget.class)
                .assertElement("HandlingPosition").assertElement("DoorOrientation").getCurrentText();
        // Only checks that the sent door orientation differs from the earlier one, not which value
        // it has.
        assertFalse(newDoorDir.equals(earlierDoorDir));

        _dtlsRequests.log();
        // After the five steps nextReqIndex equals the expected total, so any extra request sent
        // during these steps fails the test.
        _dtlsRequests.assertRequestCount(nextReqIndex);
    }

    /**
     * When inIsAfterSplit is false, no request at all is expected, only an EMT on the carry WI.
     */
    protected void assertWiEmtAndNominatedCheUpdates(boolean inIsAfterSplit) throws Exception{

        int nextReqIndex = _dtlsRequests.getRequestCount();
        // Now force an EMT and CHE update on the WI and handling WI and make sure the WIs are updated with the updated
        // EMT and CHE
        startHibernateWithEciUser();
        // The CHE must be unset before the update so that a non-null value afterwards shows that
        // the Groovy update set it.
        assertNull(_data.getCarryWi().getWiNominatedChe());

        if (inIsAfterSplit){
            this.listenForOutboundEventMsg(UpdateEstimatedMoveTimeEvent.class);
        }
        // The Groovy class is instantiated from the in-memory class cache and runs inside the open
        // session, so its changes are committed at endHibernate.
        AbstractUpdateWIEstimatedMoveTime railEmtUpdate = (AbstractUpdateWIEstimatedMoveTime)ArgoTestUtil.createGroovyClassInstanceInMemClassCache(UPDATE_WI_ESTIMATED_MOVE_TIME_DTLS_TEST);
        railEmtUpdate.updateWIEstimatedMoveTime();
        endHibernate();

        //Add a three second delay for the database to be updated
        sleep(3);

        startHibernateWithEciUser();
        // After a split, exactly three messages are expected in this order: AddContainerMove,
        // UpdateContainerMove, then the UpdateEstimatedMoveTime event for the carry WI.
        if (inIsAfterSplit){
            waitForOutboundEventMsg(UpdateEstimatedMoveTimeEvent.class, 5);
            _dtlsRequests.assertRequestSent(nextReqIndex++)
                    .assertRootType(AddContainerMoveRequest.class)
                    .assertElement("ContainerMove")
                        .assertElement("ContainerMoveID").assertValue(_data.getCarryWiGkey()).up()
                        .assertTypeInstance("Target", SingleTarget.class)
                            .assertTypeInstance("HandlingPosition", SlotPosition.class)
                                .assertTypeInstance("Stack", FixedStack.class).up().up()
                        .assertTypeInstance("ContainerID", ContainerID.class).assertAttribute("ISOID", _data.getUnitId()).up()
                        .assertElement("SequencingInformation")
                            .assertAttribute("Sequence", String.valueOf(_data.getCarryWi().getWiSequence())).assertAttribute("QueueID", _data.getCarryWi().getWiWorkQueue().getWqName())
                            .assertAttribute("QueueSequence",String.valueOf(_data.getCarryWi().getWiWorkQueue().getWqOrder())).assertAttribute("VirtualBufferID",_data.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift().getPointofworkName()).up().up()
                        .assertElement("MoveType").assertValue(ContainerMoveTypeEnum.PRODUCTIVE.value()).up()
                        .assertElement("MoveSequenceIdentifier").assertValue(String.valueOf(_data.getCarryWi().getWiMoveNumber())).up();
            _dtlsRequests.assertRequestSentAndContinueCapturing(nextReqIndex++)
                    .assertRootType(UpdateContainerMoveRequest.class)
                    .assertElement("ContainerMove")
                        .assertElement("ContainerMoveID").assertValue(_data.getCarryWiGkey()).up();
            _dtlsRequests.assertRequestSent(nextReqIndex++)
                    .assertRootType(UpdateEstimatedMoveTimeEvent.class)
                        .assertElement("WorkQueueID").assertValue(_data.getCarryWi().getWiWorkQueue().getWqName()).up()
                        .assertElement("EstimatedMoveTime",0).assertElement("ContainerMoveID").assertValue(_data.getCarryWiGkey()).up().up();

            //Get the WI and make sure it gets updated with the EMT and CHE set
            assertEmtAndNominatedChe();
        }
        //The EMT is expected in either case
        assertNotNull(_data.getCarryWi().getWiEstimatedMoveTime());

        endHibernate();
        // Checked after the session ends: after a split, three new requests; otherwise none.
        assertEquals(nextReqIndex, _dtlsRequests.getRequestCount());
    }

    /**
     * Checks the EMT and nominated CHE on the carry WI and on the other rail handling WI, and
     * returns that other WI.
     */
    private WorkInstruction assertEmtAndNominatedChe(){
        //Make sure we have the EMT and CHE set on the WI as well as on the other rail handling WI
        assertNotNull(_data.getCarryWi().getWiEstimatedMoveTime());
        assertNotNull(_data.getCarryWi().getWiNominatedChe());
        WorkInstruction rgcWi=null;
        if (WiMoveKindEnum.RailLoad.equals(_data.getCarryWi().getWiMoveKind())){
            //For a rail load the other handling WI is the next one
            rgcWi = _data.getCarryWi().getNextWorkInstruction();
        }
        else{
           //Otherwise it is the previous one
            rgcWi = _data.getCarryWi().getPreviousWorkInstruction();
        }
        assertNotNull(rgcWi);
        assertNotNull(rgcWi.getWiEstimatedMoveTime());
        assertNotNull(rgcWi.getWiNominatedChe());
        return rgcWi;
    }

    /**
     * Assert that
     *      because of the relevant hold within scope:
     *          a. if the move is cancelled, it is marked as bypassed
     *          b. a bypass though not permission, has similar effect in DTLS
     *      because of irrelevant hold
     *          a. there is no action, although the hold is marked against the unit.
     *
     * @param inRelevantHoldEvent hold scoped by change signigicant to DTLS
     * @param inIrrelevantHoldEvent hold considered insignificant to change
     */
    protected void performHoldUpdatesAndAssert(@NotNull EventEnum inRelevantHoldEvent,
                                               @NotNull EventEnum inIrrelevantHoldEvent) {

        // Expected order: applying the hold sends Hold=true, deactivating the WQ sends
        // RemoveWorkQueue, reactivating sends AddWorkQueue still carrying Hold=true, and releasing
        // sends Hold=false.
        assertAfterApplyingHold(inRelevantHoldEvent, true, true);
        assertAfterDeactivatingWq();
        assertHoldAfterActivatingWq(true);

        assertAfterReleasingHold(inRelevantHoldEvent, true, false);

        // Baseline for the rest of the method: the irrelevant holds below must not add any
        // request.
        int reqCount = _dtlsRequests.getRequestCount();

        // Without this purge, rules from the relevant hold could still apply to the holds below
        // and cause updates.
        purgeFlagsVetosRules(); //purges all previous rules so that none apply

        // An irrelevant hold is applied and released without any request being sent.
        assertAfterApplyingHold(EventEnum.UNIT_YARD_MOVE, false, false);
        assertAfterReleasingHold(EventEnum.UNIT_YARD_MOVE, false, false);

        purgeFlagsVetosRules(); //purges all previous rules

        // An irrelevant hold is applied and released without any request being sent.
        assertAfterApplyingHold(inIrrelevantHoldEvent, false, false);
        assertAfterReleasingHold(inIrrelevantHoldEvent, false, false);

        // Give update requests a chance not to show up
        sleep(5);

        _dtlsRequests.log();
        _dtlsRequests.assertRequestCount(reqCount);
    }

    /**
     * @param inEventEnum Hold event
     * @param inIsRequestExpected if true will listen for request and assert it / if false won't listen for request
     * @param inIsHoldExpected request hold value / ignored if is request expected false
     */

    protected void assertAfterApplyingHold(@NotNull EventEnum inEventEnum, boolean inIsRequestExpected, boolean inIsHoldExpected) {
        // Also used when no request is expected; nextReqIndex is then unused and the caller checks
        // the count.
        int nextReqIndex = _dtlsRequests.getRequestCount();
        if (inIsRequestExpected) {
            this.listenForOutboundMsg(UpdateContainerMoveRequest.class);
        }
        startHibernateWithEciUser();
        try {
            createHoldAndServiceBusinessRule(inEventEnum, _data.getUfv().getUfvUnit());
        } catch (BizViolation bv) {
            fail(bv.getLocalizedMessage());
        }
        endHibernate();

        if (inIsRequestExpected) {
            this.waitForOutboundMsg(UpdateContainerMoveRequest.class, 5);
            _dtlsRequests.assertRequestSentAndContinueCapturing(nextReqIndex++)
                    .assertRootType(UpdateContainerMoveRequest.class)
                    .assertElement("ContainerMove")
                    .assertElement("ContainerMoveID").assertValue(_data.getCarryWiGkey()).up()
                    .assertElement("Hold").assertValue(String.valueOf(inIsHoldExpected)).up();
        }

    }

    /**
     * @param inEventEnum Hold event expected to have been cancelled
     * @param inIsRequestExpected if true will listen for request and assert it / if false won't listen for request
     * @param inIsHoldExpected request hold value / ignored if is request expected false
     */
    protected void assertAfterReleasingHold(@NotNull EventEnum inEventEnum, boolean inIsRequestExpected, boolean inIsHoldExpected) {

        int nextReqIndex = _dtlsRequests.getRequestCount();

        if (inIsRequestExpected) {
            this.listenForOutboundMsg(UpdateContainerMoveRequest.class);
        }
        startHibernateWithEciUser();

        try {
            ControlTestUtils.releaseHoldOnUnit(inEventEnum.getKey(), _data.getUnitId());
        } catch (BizViolation inBizViolation) {
            fail(inBizViolation.getMessage());
        }

        endHibernate();

        if (inIsRequestExpected) {
            this.waitForOutboundMsg(UpdateContainerMoveRequest.class, 5);
            _dtlsRequests.assertRequestSentAndContinueCapturing(nextReqIndex++)
                    .assertRootType(UpdateContainerMoveRequest.class)
                    .assertElement("ContainerMove")
                    .assertElement("ContainerMoveID").assertValue(_data.getCarryWiGkey()).up()
                    .assertElement("Hold").assertValue(String.valueOf(inIsHoldExpected)).up();
        }
    }

    /**
     * Assert that
     *      because of the relevant permission within scope:
     *          a. if there is an order, it is marked as held as evidence of permission withheld
     *      because of irrelevant hold
     *          a. there is no action, although the hold is marked against the unit.
     *
     * @param inRelevantHoldEvent hold scopes by change signigicant to DTLS
     * @param inIrrelevantHoldEvent hold considered insignificant to change
     */
    protected void performPermissionUpdatesAndAssert(@NotNull EventEnum inRelevantHoldEvent,
                                               @NotNull EventEnum inIrrelevantHoldEvent) {
        // The permission is created but not granted, so the reactivated WQ must report the move as
        // held.
        startHibernateWithEciUser();
        createPermissionAndServiceBusinessRule(inRelevantHoldEvent, _data.getUfv().getUfvUnit());
        endHibernate();

        assertAfterDeactivatingWq();
        assertHoldAfterActivatingWq(true);

        // Granting the relevant permission sends Hold=false, and the next reactivation must also
        // report Hold=false.
        assertAfterGrantPermission(inRelevantHoldEvent, true, false);
        assertAfterDeactivatingWq();
        assertHoldAfterActivatingWq(false);

        // Baseline: creating and granting the irrelevant permission below must not add any
        // request.
        int reqCount = _dtlsRequests.getRequestCount();

        purgeFlagsVetosRules(); //purges all previous flags,rules and vetos

        startHibernateWithEciUser();
        createPermissionAndServiceBusinessRule(inIrrelevantHoldEvent, _data.getUfv().getUfvUnit());
        endHibernate();

        assertAfterGrantPermission(inIrrelevantHoldEvent, false, false);

        // Give update requests a chance not to show up
        sleep(5);

        _dtlsRequests.log();
        _dtlsRequests.assertRequestCount(reqCount);
    }


    /**
     * @param inEventEnum Permission event
     * @param inIsRequestExpected if true will listen for request and assert it / if false won't listen for request
     * @param inIsHoldExpected request hold value / ignored if is request expected false
     */
    protected void assertAfterGrantPermission(@NotNull EventEnum inEventEnum, boolean inIsRequestExpected, boolean inIsHoldExpected) {
        int nextReqIndex = _dtlsRequests.getRequestCount();
        if (inIsRequestExpected) {
            this.listenForOutboundMsg(UpdateContainerMoveRequest.class);
        }
        startHibernateWithEciUser();
        try {
            grantPermission(inEventEnum, _data.getUfv().getUfvUnit());
        } catch (BizViolation bv) {
            fail(bv.getLocalizedMessage());
        }
        endHibernate();

        if (inIsRequestExpected) {
            this.waitForOutboundMsg(UpdateContainerMoveRequest.class, 5);
            _dtlsRequests.assertRequestSentAndContinueCapturing(nextReqIndex++)
                    .assertRootType(UpdateContainerMoveRequest.class)
                    .assertElement("ContainerMove")
                    .assertElement("ContainerMoveID").assertValue(_data.getCarryWiGkey()).up()
                    .assertElement("Hold").assertValue(String.valueOf(inIsHoldExpected)).up();
        }
    }

    /**
     * Before activating, this makes sure the WQ is set up to be activated.
     */
    protected void updateWqOrderAndPowMode(WorkInstruction inContextWi) {
        WorkInstruction wi = _data.getCarryWi();
        WorkQueue wq = wi.getWiWorkQueue();
        if (wq != null) {
            if (wq.getWqOrder() == null) {
                wq.updateWqOrder(1.0);
            }
            if (wq.getWqPowViaWorkShift() != null) {
                // Sets the dispatch mode to A4 on the point of work, reached through the WQ's work
                // shift, when one is linked.
                wq.getWqPowViaWorkShift().setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
            }
        }
    }

    //here we purge the flag state from the given workmoves
    protected void purgeFlagsVetosRules() {
        startHibernateWithEciUser();
        purgeFlagRelatedData();
        endHibernate();
    }

    //Active the WQ. Should get AddWorkQueue Request from ECI
    protected void assertHoldAfterActivatingWq(boolean inIsHoldExpected) {
        // The AddWorkQueueRequest lists the queue's moves; only the first ContainerMove is checked
        // for the carry WI and its Hold value.
        int nextReqIndex = _dtlsRequests.getRequestCount();
        this.listenForOutboundMsg(AddWorkQueueRequest.class);

        startHibernateWithEciUser();
        WorkQueue wq = _data.getCarryWi().getWiWorkQueue();
        assertNotNull("WorkQueue not found", wq);
        wq.setActive(Boolean.TRUE); //activate

        endHibernate();

        this.waitForOutboundMsg(AddWorkQueueRequest.class, 5);
        _dtlsRequests.assertRequestSentAndContinueCapturing(nextReqIndex++).assertRootType(AddWorkQueueRequest.class)
                .assertElement("ContainerMoves").assertElement("ContainerMove").assertElement("ContainerMoveID")
                .assertValue(_data.getCarryWiGkey()).up()
                .assertElement("Hold").assertValue(String.valueOf(inIsHoldExpected)).up();
    }

    //Deactivate the WQ. Should get Remove WorkQueue Request from ECI
    protected void assertAfterDeactivatingWq() {
        int nextReqIndex = _dtlsRequests.getRequestCount();
        this.listenForOutboundMsg(RemoveWorkQueueRequest.class);

        startHibernateWithEciUser();
        WorkQueue wq = _data.getCarryWi().getWiWorkQueue();
        assertNotNull("WorkQueue not found", wq);
        wq.setActive(Boolean.FALSE);       //deactivate
        // Read inside the session, so the name is available for the assertion after the session
        // ends.
        String wqName = wq.getWqName();

        endHibernate();

        this.waitForOutboundMsg(RemoveWorkQueueRequest.class, 5);
        _dtlsRequests.assertRequestSentAndContinueCapturing(nextReqIndex++).assertRootType(RemoveWorkQueueRequest.class)
                .assertElement("QueueID").assertValue(wqName);
    }

    /**
     * Moves the carry WI between its source WQ and the transfer WQ. Each move is expected to send
     * a matching request: leaving the source WQ sends a cancel, returning sends an add, changing
     * the shift sends an update, and deactivating the transfer WQ sends a remove.
     */
    protected void cycleWiThroughDiffWqsAndAssert() {
        int nextReqIndex = _dtlsRequests.getRequestCount();
        // Associate the WI with different WQs and check the requests N4 sends to DTLS for each change.

        //Step 1 - unassociate WI from WQ by moving it to a transfer WQ, cancel and create it
        listenForOutboundMsg(CancelContainerMoveRequest.class);

        startHibernateWithEciUser();
        WorkInstruction wi = _data.getCarryWi();
        WorkQueue wq = wi.getWiWorkQueue();
        // The transfer WQ is in the thread's yard and gets the source WQ's position location with
        // an order one higher, e.g. 3.0 becomes 4.0.
        WorkQueue tq = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYardKey(), WorkQueue.getTransferWqName());
        tq.updateWqFirstRelatedShift(null);
        tq.updateWqPosLocType(wq.getWqPosLocType());
        tq.updateWqPosLocId(wq.getWqPosLocId());
        tq.updateWqOrder(wq.getWqOrder() + 1);                    //Change the order
        wi.updateWiWorkQueue(tq);
        // Both the relation and WI_WQ_PKEY are set, so the WI points to the new WQ through both.
        wi.setFieldValue(MovesField.WI_WQ_PKEY, tq.getWqPkey()); //<-reassociates WI with WQ

        endHibernate();

        this.waitForOutboundMsg(CancelContainerMoveRequest.class, 5);
        _dtlsRequests.assertRequestSentAndContinueCapturing(nextReqIndex++).assertRootType(CancelContainerMoveRequest.class)
                .assertElement("ContainerMoveID").assertValue(_data.getCarryWiGkey()).up();

        listenForOutboundMsg(AddContainerMoveRequest.class);

        startHibernateWithEciUser();
        // The earlier session has ended, so both WQ objects are hydrated again by gkey before they
        // are used here.
        wq = WorkQueue.hydrate(wq.getWqGkey());
        wi = _data.getCarryWi();
        wi.updateWiWorkQueue(wq);
        wi.setFieldValue(MovesField.WI_WQ_PKEY, wq.getWqPkey()); //<-reassociates WI with WQ

        endHibernate();

        this.waitForOutboundMsg(AddContainerMoveRequest.class, 5);
        _dtlsRequests.assertRequestSentAndContinueCapturing(nextReqIndex++).assertRootType(AddContainerMoveRequest.class)
                .assertElement("ContainerMove")
                .assertElement("ContainerMoveID").assertValue(_data.getCarryWiGkey()).up()
                .assertTypeInstance("Target", SingleTarget.class)
                .assertTypeInstance("ContainerID", ContainerID.class).assertAttribute("ISOID", _data.getUnitId()).up()
                .assertElement("SequencingInformation").assertAttribute("QueueID", wq.getWqName()).assertAttribute("QueueSequence", String.valueOf(wq.getWqOrder()));

        //step 2- clear the work shifts of both WQs and associate the WI with the transfer WQ
        startHibernateWithEciUser();
        // The source WQ's shift is kept here so it can be restored on both WQs below.
        WorkShift ws = wq.getWqFirstRelatedShift();
        tq = WorkQueue.hydrate(tq.getWqGkey());
        tq.updateWqFirstRelatedShift(null);
        wq = WorkQueue.hydrate(wq.getWqGkey());
        wq.updateWqFirstRelatedShift(null);

        tq.updateWqFirstRelatedShift(wq.getWqFirstRelatedShift());
        wi = _data.getCarryWi();
        wi.updateWiWorkQueue(tq);
        wi.setFieldValue(MovesField.WI_WQ_PKEY, tq.getWqPkey()); //<-reassociates WI with WQ
        endHibernate();

        //Add a 5 second delay for the database to be updated
        sleep(5);

        // Restore the work shift on both WQs and reassociate the WI with the source WQ
        listenForOutboundMsg(UpdateContainerMoveRequest.class);
        startHibernateWithEciUser();
        ws = WorkShift.hydrate(ws.getWorkshiftGkey());
        tq = WorkQueue.hydrate(tq.getWqGkey());
        tq.updateWqFirstRelatedShift(ws);
        wq = WorkQueue.hydrate(wq.getWqGkey());
        wq.updateWqFirstRelatedShift(ws);
        wi = _data.getCarryWi();
        // With the shift restored, returning to the source WQ is expected to send an
        // UpdateContainerMove, not an AddContainerMove.
        wi.updateWiWorkQueue(wq); //<-reassociates WI to the source WQ with a new shift
        wi.setFieldValue(MovesField.WI_WQ_PKEY, wq.getWqPkey()); //<-reassociate
        endHibernate();

        this.waitForOutboundMsg(UpdateContainerMoveRequest.class, 5);
        _dtlsRequests.assertRequestSentAndContinueCapturing(nextReqIndex++).assertRootType(UpdateContainerMoveRequest.class)
                .assertElement("ContainerMove")
                .assertElement("ContainerMoveID").assertValue(_data.getCarryWiGkey()).up()
                .assertTypeInstance("Target", SingleTarget.class)
                .assertTypeInstance("ContainerID", ContainerID.class).assertAttribute("ISOID", _data.getUnitId()).up()
                .assertElement("SequencingInformation").assertAttribute("QueueID", wq.getWqName()).assertAttribute("QueueSequence", String.valueOf(wq.getWqOrder()));

        //step 3- Deactivate the transfer WQ, we should be getting a REMOVE here
        listenForOutboundMsg(RemoveWorkQueueRequest.class);
        startHibernateWithEciUser();
        tq = WorkQueue.hydrate(tq.getWqGkey());
        // Deactivating the transfer WQ is expected to send a RemoveWorkQueueRequest carrying that
        // queue's name.
        tq.setActive(false);       //deactivate
        endHibernate();

        this.waitForOutboundMsg(RemoveWorkQueueRequest.class, 5);
        _dtlsRequests.assertRequestSentAndContinueCapturing(nextReqIndex++).assertRootType(RemoveWorkQueueRequest.class)
                .assertElement("QueueID").assertValue(tq.getWqName());

        //step 4 associate the WI with the transfer wq again, which causes a cancel
        listenForOutboundMsg(CancelContainerMoveRequest.class);
        startHibernateWithEciUser();
        tq = WorkQueue.hydrate(tq.getWqGkey());
        wi = _data.getCarryWi();
        wi.updateWiWorkQueue(tq);//<-unassociate WI to WQ
        wi.setFieldValue(MovesField.WI_WQ_PKEY, tq.getWqPkey());
        endHibernate();

        this.waitForOutboundMsg(CancelContainerMoveRequest.class, 5);
        _dtlsRequests.assertRequestSentAndContinueCapturing(nextReqIndex++).assertRootType(CancelContainerMoveRequest.class)
                .assertElement("ContainerMoveID").assertValue(_data.getCarryWiGkey()).up();

        //step 5 now associate the WI to the source WQ again
        listenForOutboundMsg(AddContainerMoveRequest.class);
        startHibernateWithEciUser();
        wq = WorkQueue.hydrate(wq.getWqGkey());
        wi = _data.getCarryWi();
        wi.updateWiWorkQueue(wq);//<-reassociate
        wi.setFieldValue(MovesField.WI_WQ_PKEY, wq.getWqPkey());
        endHibernate();

        this.waitForOutboundMsg(AddContainerMoveRequest.class, 5);
        _dtlsRequests.assertRequestSentAndContinueCapturing(nextReqIndex++).assertRootType(AddContainerMoveRequest.class)
                .assertElement("ContainerMove")
                .assertElement("ContainerMoveID").assertValue(_data.getCarryWiGkey()).up()
                .assertTypeInstance("Target", SingleTarget.class)
                .assertTypeInstance("ContainerID", ContainerID.class).assertAttribute("ISOID", _data.getUnitId()).up()
                .assertElement("SequencingInformation").assertAttribute("QueueID", wq.getWqName()).assertAttribute("QueueSequence", String.valueOf(wq.getWqOrder()));

        //finalize request count
        _dtlsRequests.log();
        // Ten requests in total: two for step 1 and one each for the remaining steps. Anything
        // extra fails here.
        _dtlsRequests.assertRequestCount(nextReqIndex);
    }

    protected void performManualWiCompletionAndAssert() throws BizViolation {

        this.listenForOutboundMsg(CompleteContainerMoveRequest.class);
        completeWiManually();
        // The timeout for completion is 500 seconds, much longer than the 5 seconds used
        // elsewhere.
        this.waitForOutboundMsg(CompleteContainerMoveRequest.class, 500);

        //Add a 2 second delay for the database to be updated
        sleep(2);

        // Starts at 0, so the CompleteContainerMove request must be the first and only one
        // captured in this test.
        int nextReqIndex = 0;
        _dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(CompleteContainerMoveRequest.class)
                .assertElement("ContainerMoveID").assertValue(_data.getCarryWiGkey()).up();

        _dtlsRequests.log();
        _dtlsRequests.assertRequestCount(nextReqIndex);
    }

    protected  void completeWiManually()  throws BizViolation{
        startHibernateWithEciUser();
        WorkInstruction wi = _data.getCarryWi();
        // Precondition: the WI must be moving to a yard position; the stage is then set to
        // COMPLETE directly.
        assertTrue(wi.getWiToPosition().isYardPosition());
        wi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
        endHibernate();
    }

    /**
     * Mark various items in check list based on the event.  Returns false if it does not recognize the event and will
     * leave the checklist unchanged.
     */
    protected boolean markedSomeAhtCheckListItem(@NotNull final BaseBusEvent inEvent,
                                                @NotNull final ICheckListItem inAhtJobDispatchedItem,
                                                @NotNull final ICheckListItem inAhtJobAcceptedItem,
                                                @NotNull final ICheckListItem inAhtJobPickedItem,
                                                @NotNull final ICheckListItem inAhtJobGroundedItem,
                                                @NotNull final ICheckListItem inAhtJobCompletedItem) throws BizViolation {
        // The branches are checked in order and the first match wins. The dispatch branch also
        // keeps the work assignment's primary key in _waGkey.
        if (WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
            _waGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());

            markCheckListItem(inAhtJobDispatchedItem, _data.getUnitId());
            return true;
        } else if (WaStatusEnum.ACCEPTED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {

            markCheckListItem(inAhtJobAcceptedItem, _data.getUnitId());
            return true;
        } else if (_data.getCarryWiGkey() != null
                && WiMoveStageEnum.CARRY_UNDERWAY.equals(inEvent.getFieldValue(MovesField.WI_MOVE_STAGE))
                && _data.getCarryWiGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {

            markCheckListItem(inAhtJobPickedItem, _data.getUnitId());
            return true;
        } else if (_data.getCarryWiGkey() != null
                && WiMoveStageEnum.CARRY_COMPLETE.equals(inEvent.getFieldValue(MovesField.WI_MOVE_STAGE))
                && _data.getCarryWiGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {

            markCheckListItem(inAhtJobGroundedItem, _data.getUnitId());
            return true;
        } else if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType())
                && BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {

            markCheckListItem(inAhtJobCompletedItem, _data.getUnitId());
            return true;
        }
        return false;
    }

    protected JmsProducer _jmsProducer;
    protected DtlsAssertRequests _dtlsRequests;
    protected BaseSingleCntrMoveTestData _data;
    protected Serializable _waGkey;
    /**
     * False by default, so the test override of the transfer allowed extension is installed in
     * setUp and removed in tearDown.
     */
    protected boolean _useSysSeededTransferAllowedExtension = false;

    protected static final String UNIT_TRANSFER_ALLOWED_VALIDATION_EXT = "UnitTransferAllowedValidator";
    protected static final String DTLS_UNIT_TRANSFER_ALLOWED_VALIDATION_OVERRIDE = "test/extension/groovy/DtlsUnitTransferAllowedValidator.groovy";
    protected static final String UPDATE_WI_ESTIMATED_MOVE_TIME_DTLS_TEST = "extension/system/rail/UpdateRailWIEstimatedMoveTimeDtlsTest.groovy";

    private static final Logger LOGGER = Logger.getLogger(BaseDtlsIntegrationTestCase.class);

    // Log levels for this class and the outbound DTLS request transformer.
    static {
        LOGGER.setLevel(Level.INFO);
        // Set once when the class is loaded, so these levels stay in effect for every later test
        // in the same JVM.
        Logger.getLogger(AbstractRequestTransformer.class).setLevel(Level.DEBUG);
    }
}
