/*
 * Drives a rail discharge through the DTLS interface as an integration test suite. Each test
 * purges and reloads DtlsRailDschTestData, turns on the Mule test component and feeds simulated
 * inbound DTLS container and move-status events, waiting for checklist items between them.
 * performTestScenario runs in a fixed order: the rail EMT override, then an optional work
 * instruction split or replacement, then RGC grounding, the container add, and finally AHT
 * processing, pick, grounding and completion. Meanwhile evaluateEventChecklist marks items from
 * bus events for the test unit. verifyTestOutcome checks persisted state, event consumer codes and
 * the exact ordered list of captured outbound requests. Three boolean flags, set by variant tests
 * before they delegate, steer both the scenario and the expected requests, so those two places
 * must change together.
 */
package com.talbero.control.integration.dtls;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.beans.dtls.AddContainerMoveRequest;
import com.talbero.control.beans.dtls.CardinalDirectionEnum;
import com.talbero.control.beans.dtls.ContainerActionEnum;
import com.talbero.control.beans.dtls.ContainerAttributeEnum;
import com.talbero.control.beans.dtls.ContainerID;
import com.talbero.control.beans.dtls.ContainerMoveStatusEnum;
import com.talbero.control.beans.dtls.ContainerMoveTypeEnum;
import com.talbero.control.beans.dtls.ContainerUpdateRequest;
import com.talbero.control.beans.dtls.FixedStack;
import com.talbero.control.beans.dtls.SingleTarget;
import com.talbero.control.beans.dtls.SlotPosition;
import com.talbero.control.beans.dtls.UpdateContainerMoveRequest;
import com.talbero.control.beans.dtls.UpdateEstimatedMoveTimeEvent;
import com.talbero.control.business.ControlRailTestUtils;
import com.talbero.control.business.dtls.DtlsControlTestUtils;
import com.talbero.control.data.dtls.DtlsRailDschTestData;
import com.talbero.control.esb.dtls.DtlsInboundTestMessageFactory;
import com.talbero.control.esb.dtls.transformers.DtlsCompassDirectionUtil;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * Exercises rail discharge in a SA with AHTs.
 */
public class DtlsRailDischargeIntegrationSaTestSuite extends BaseDtlsIntegrationTestCase {
	
	//--- Instance variables

    private boolean _containerAddBeforeGrounding;
    /**
     * Set by testDischargeWithoutSplitAtRailTz. When true, performTestScenario neither splits the
     * work instruction nor reruns the EMT override. checkWorkInstructions then expects no previous
     * instruction, and checkEciRequests expects only the two ContainerUpdateRequest messages.
     */
    private boolean _skipSplitWiAtRailTz;
    /**
     * Set by testCreateDschWiAfterRgcGrounding. When true, the planned carry instruction is
     * deleted before RGC grounding and a new discharge is planned after the container add, so the
     * carry gkey in _data changes mid-scenario. checkEciRequests then expects the
     * AddContainerMoveRequest after the two container updates instead of before them.
     */
    private boolean _createDschWiAfterRgcGrounding;

    //--- Constants

    protected static final int MAX_TESTCOMPLETION_TIME_SECS = 60;

	//--- Constructor
	
	public DtlsRailDischargeIntegrationSaTestSuite(@NotNull String inTestName) {
		// Passes the test name to the base case. The three flags start false, so plain
		// testRailDischarge runs the default split path.
		super(inTestName);
	}

	//--- Unit tests
	
	public void testRailDischarge() throws Exception {
        // Fail test if we have no eci communication
        failIfNoDtlsEci();
        // Order matters: data is purged and outbound capture started before the fresh data is
        // loaded and the scenario runs, and the checklist is cleared before the Mule test
        // component is switched on. The finally block switches the component off even when an
        // assertion or wait fails.
        try {
            purgeTestData();
            sleep(2);
            startOutboundDtlsMessageCapture();
            resetTestData();
            resetCheckList();
			useMuleTestComponent(this, true);
			performTestScenario();
			verifyTestOutcome();
		} finally {
			useMuleTestComponent(this, false);
		}
	}

    /**
     * Sets the flag and reuses the full flow. performTestScenario then sends the ADDED event for
     * GUID TEST0000001_REF before the EMT override and again before RGC grounding, on top of the
     * unconditional one after grounding. The expected request list is the same as the default
     * path.
     */
    public void testDischargeWithContainerAddEventBeforeRgcGrounding() throws Exception {
       _containerAddBeforeGrounding = true;
        testRailDischarge();
    }

    /**
     * Runs the rail discharge without splitting the work instruction at the rail track zone.
     */
    public void testDischargeWithoutSplitAtRailTz() throws Exception {
        // With this flag the expected outbound request count in checkEciRequests drops from seven
        // to two.
        _skipSplitWiAtRailTz = true;
        testRailDischarge();
    }

    /**
     * Expects three outbound requests in this path: the two container updates, then the add for
     * the replanned instruction.
     */
    public void testCreateDschWiAfterRgcGrounding() throws Exception {
        _createDschWiAfterRgcGrounding = true;
        testRailDischarge();
    }

    /**
     * Unlike testRailDischarge, this starts no outbound capture and runs no scenario. It splits
     * the instruction at the rail track zone before clearing the checklist and enabling the Mule
     * component, then hands off to the inherited performWiUpdatesAndAssert.
     */
    public void testWiUpdates() throws Exception {
        // Fail test if we have no eci communication
        failIfNoDtlsEci();
        try {
            purgeTestData();
            resetTestData();
            splitWiAtRailTz();
            resetCheckList();
            sleep(5);

            useMuleTestComponent(this, true);

            performWiUpdatesAndAssert();
        } finally {
            useMuleTestComponent(this, false);
        }
    }

    /**
     * Same preparation as testWiUpdates: split first, then clear the checklist and pause. Only the
     * inherited routine at the end differs.
     */
    public void testCycleWiThroughDiffWqs() throws Exception {
        // Fail test if we have no eci communication
        failIfNoDtlsEci();
        try {
            purgeTestData();
            resetTestData();
            splitWiAtRailTz();
            resetCheckList();
            sleep(5);

            useMuleTestComponent(this, true);

            cycleWiThroughDiffWqsAndAssert();
        } finally {
            useMuleTestComponent(this, false);
        }
    }

    /**
     * Flags, vetoes and rules are purged both before the run and in finally, so a hold left behind
     * by a failing run is removed before the next test.
     */
    public void testUnitHoldForRailDischargeMoves() throws Exception {
        failIfNoDtlsEci();
        try {
            purgeTestData();
            purgeFlagsVetosRules();
            startOutboundDtlsMessageCapture();
            resetTestData();

            // Inserts a yard work instruction for the carry instruction and CHE inside a yard
            // session, then updates queue order and POW mode. throwIfError rethrows any failure
            // raised inside the runnable.
            sessionForYard1111().invokeRunnable(() -> {
                DtlsControlTestUtils.insertYardWi(_data.getCarryWi(), _data.getCarryCheName());
                updateWqOrderAndPowMode(_data.getCarryWi());
            }).throwIfError();
            resetCheckList();
            sleep(5);

            useMuleTestComponent(this, true);

            // UNIT_DERAMP and UNIT_LOAD are the two events handed to the inherited hold routine.
            performHoldUpdatesAndAssert(EventEnum.UNIT_DERAMP, EventEnum.UNIT_LOAD);
        } finally {
            purgeFlagsVetosRules();
            useMuleTestComponent(this, false);
        }
    }

    /**
     * Mirrors the hold test step for step, including the purge in finally, but calls the inherited
     * permission routine instead.
     */
    public void testUnitPermissionForRailDischargeMoves() throws Exception {
        failIfNoDtlsEci();
        try {
            purgeTestData();
            purgeFlagsVetosRules();
            startOutboundDtlsMessageCapture();
            resetTestData();

            sessionForYard1111().invokeRunnable(() -> {
                DtlsControlTestUtils.insertYardWi(_data.getCarryWi(), _data.getCarryCheName());
                updateWqOrderAndPowMode(_data.getCarryWi());
            }).throwIfError();
            resetCheckList();
            sleep(5);

            useMuleTestComponent(this, true);

            performPermissionUpdatesAndAssert(EventEnum.UNIT_DERAMP, EventEnum.UNIT_LOAD);
        } finally {
            purgeFlagsVetosRules();
            useMuleTestComponent(this, false);
        }
    }

	//--- Base class overrides

	@Override
    protected void performTestScenario() throws Exception {
        // Optional early container add. The DTLS ADDED event at the origin slot facing SOUTH
        // arrives before the rail EMT override runs.
        if (_containerAddBeforeGrounding) {
            receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerEvent(
                    ContainerActionEnum.ADDED,
                    null,
                    DtlsInboundTestMessageFactory.createContainerWithGuid("TEST0000001_REF"),
                    DtlsInboundTestMessageFactory.createFixedStackSlotPosition(
                            _data.getOriginParts().getParts(),
                            CardinalDirectionEnum.SOUTH
                    )
            ));
            sleep(3);
        }
		// Runs the rail EMT groovy override once, in its own ECI session, before any instruction
		// change.
		startHibernateWithEciUser();
		DtlsControlTestUtils.runUpdateRailEmtGroovyOverride();
		endHibernate();
        if (_createDschWiAfterRgcGrounding) {
            // delete the original work instruction
            startHibernateWithEciUser();
            // Deleted in its own session. The replanned instruction created later therefore has no
            // previous instruction, which checkWorkInstructions asserts.
            HibernateApi.getInstance().delete(_data.getCarryWi());
            endHibernate();
        } else if (!_skipSplitWiAtRailTz) {
            // The listener is registered before the split so the expected AddContainerMoveRequest
            // cannot be missed, and the wait is capped at 5.
            listenForOutboundMsg(AddContainerMoveRequest.class);
            splitWiAtRailTz();
            waitForOutboundMsg(AddContainerMoveRequest.class, 5);
            sleep(5);
            // run the rail EMT override again, before and after updating the optimal rail TZ slot
            startHibernateWithEciUser();
            DtlsControlTestUtils.runUpdateRailEmtGroovyOverride();
            endHibernate();
            startHibernateWithEciUser();
            // The optimal rail TZ slot is set to the slot of the carry instruction's from
            // position. After the split, that position is the protected yard position asserted in
            // splitWiAtRailTz.
            _data.getUfv().updateUfvOptimalRailTZSlot(_data.getCarryWi().getWiFromPosition().getPosSlot());
            DtlsControlTestUtils.runUpdateRailEmtGroovyOverride();
            endHibernate();
        }

        // Second early add when the flag is set, now after any split or deletion.
        if (_containerAddBeforeGrounding) {
            receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerEvent(
                    ContainerActionEnum.ADDED,
                    null,
                    DtlsInboundTestMessageFactory.createContainerWithGuid("TEST0000001_REF"),
                    DtlsInboundTestMessageFactory.createFixedStackSlotPosition(
                            _data.getOriginParts().getParts(),
                            CardinalDirectionEnum.SOUTH
                    )
            ));
            sleep(3);
        }
        // Each listen precedes the step expected to trigger a ContainerUpdateRequest: first RGC
        // grounding, then the DTLS ADDED event. checkEciRequests expects exactly two such
        // requests, both keyed by GUID TEST0000001_REF.
        listenForOutboundMsg(ContainerUpdateRequest.class);
        completeRgcDischarge();
        waitForOutboundMsg(ContainerUpdateRequest.class, 5);
        listenForOutboundMsg(ContainerUpdateRequest.class);
        receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerEvent(
                ContainerActionEnum.ADDED,
                null,
                DtlsInboundTestMessageFactory.createContainerWithGuid("TEST0000001_REF"),
                DtlsInboundTestMessageFactory.createFixedStackSlotPosition(
                        _data.getOriginParts().getParts(),
                        CardinalDirectionEnum.SOUTH
                )
        ));
        waitForOutboundMsg(ContainerUpdateRequest.class, 5);
        // Must come after the container add, so the new instruction's AddContainerMoveRequest
        // lands after both container updates in the captured list.
        if (_createDschWiAfterRgcGrounding) {
            // now create a new discharge work instruction
            startHibernateWithEciUser();
            // Replans the discharge of the unit visit to the destination at the fetch CHE's point
            // of work. It stores the new gkey, so every later move-status event and check uses it.
            _data.setCarryWiGkey(ControlRailTestUtils.planUnitRailDischarge(_data.getUyv(), _data.getDestination(), _data.getFetchChe().getChePointOfWork()).getWiGkey());
            endHibernate();
        }
        // ContainerMoveID is the carry instruction gkey as a string; for example, gkey 123 is sent
        // as "123". The wait allows up to MAX_TESTCOMPLETION_TIME_SECS (60).
        receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(
                _data.getCarryCheName(),
                ContainerMoveStatusEnum.PROCESSING,
                String.valueOf(_data.getCarryWiGkey()),
                DtlsInboundTestMessageFactory.createContainerIsoId(_data.getUnitId())
        ));
        waitForCheckListItem(CheckListItem.AHT_JOB_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);
		// The pick is reported at the origin slot facing SOUTH, the same slot and direction used
		// for the ADDED events.
		receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerEvent(
                ContainerActionEnum.PICKED,
                _data.getCarryCheName(),
                DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnitId()),
                DtlsInboundTestMessageFactory.createFixedStackSlotPosition(
                        _data.getOriginParts().getParts(),
                        CardinalDirectionEnum.SOUTH
                )
        ));
        waitForCheckListItem(CheckListItem.AHT_JOB_PICKED, MAX_TESTCOMPLETION_TIME_SECS);

		// Grounded at the destination slot with direction UNKNOWN. checkUnitFacilityVisit expects
		// that same value as the unit visit door direction afterwards.
		receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerEvent(
				ContainerActionEnum.GROUNDED,
				_data.getCarryCheName(),
				DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnitId()),
				DtlsInboundTestMessageFactory.createFixedStackSlotPosition(
						_data.getDestinationParts().getParts(),
						CardinalDirectionEnum.UNKNOWN
				)
		));
		waitForCheckListItem(CheckListItem.AHT_JOB_GROUNDED, MAX_TESTCOMPLETION_TIME_SECS);
        receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(
                _data.getCarryCheName(),
                ContainerMoveStatusEnum.COMPLETED,
                String.valueOf(_data.getCarryWiGkey()),
                DtlsInboundTestMessageFactory.createContainerIsoId(_data.getUnitId())
        ));
        waitForCheckListItem(CheckListItem.AHT_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
		// AHT_JOB_DISPATCHED is the only checklist item not waited on above; its state is settled
		// here together with the rest.
		reportAndAssertCheckList();
	}

    /**
     * Splits inside one ECI session and asserts that both ends of the returned transfer
     * instruction are protected auto-strad yard positions. A BizViolation becomes a test failure
     * carrying its message. finally closes the session whether the split or an assertion fails.
     */
    void splitWiAtRailTz() {
        try {
            startHibernateWithEciUser();
            // The cast needs _data to be a DtlsRailDschTestData, which resetTestData sets. Any
            // other type throws ClassCastException.
            WorkInstruction transferWi = ((DtlsRailDschTestData) _data).splitWiAtRailTz();
            assertTrue(transferWi.getWiFromPosition().isProtectedAutoStradYardPosition());
            assertTrue(transferWi.getWiToPosition().isProtectedAutoStradYardPosition());
        } catch (BizViolation bv) {
            fail(bv.getLocalizedMessage());
        } finally {
            endHibernate();
        }
    }

    /**
     * Same session and failure handling as splitWiAtRailTz. Its ContainerUpdateRequest is awaited
     * by the caller, not here.
     */
    void completeRgcDischarge() {
        try {
            startHibernateWithEciUser();
            ((DtlsRailDschTestData) _data).completeRgcDischarge();
        } catch (BizViolation bv) {
            fail(bv.getLocalizedMessage());
        } finally {
            endHibernate();
        }
    }

	//--- Checklist handling
	
	protected enum CheckListItem implements BaseAutoJobExecutionTestCase.ICheckListItem{
		/**
		 * values() returns the items in declaration order to the base class, and every item is
		 * passed to markedSomeAhtCheckListItem.
		 */
		AHT_JOB_DISPATCHED,
		AHT_JOB_ACCEPTED,
        AHT_JOB_PICKED,
        AHT_JOB_GROUNDED,
		AHT_JOB_COMPLETED,
	}
	
	@NotNull
	@Override
	protected BaseAutoJobExecutionTestCase.ICheckListItem[] getCheckListItemValues() {
		// Hands all five items to the base class as the full checklist.
		return CheckListItem.values();
	}

	@Override
	protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
        // The payload is cast unchecked, so a non-BaseBusEvent payload throws ClassCastException.
        // Events for other units are skipped by the uyv gkey filter.
        BaseBusEvent inEvent = (BaseBusEvent)inMessage.getPayload();
        // Debug output stays hidden while LOGGER keeps the INFO level set in the static block.
        LOGGER.debug("Evaluate->" + inEvent);
        if (isEventForTestUnit(inEvent, _data.getUyvGkey())) {
			if (markedSomeAhtCheckListItem(inEvent, 
					CheckListItem.AHT_JOB_DISPATCHED,
					CheckListItem.AHT_JOB_ACCEPTED,
					CheckListItem.AHT_JOB_PICKED,
					CheckListItem.AHT_JOB_GROUNDED,
					CheckListItem.AHT_JOB_COMPLETED))
			{
				// Returning here and falling through have the same effect, since nothing follows
				// the if.
				return;
			}
        }
	}

    @Override
    protected void verifyTestOutcome() throws BizViolation {
    	// Each check opens and closes its own ECI session. The ECI request check runs last and is
    	// the only one that reads the captured outbound requests.
    	checkWorkAssignments();
        checkWorkInstructions();
        checkUnitFacilityVisit();
        checkChes();
        checkEcEvents();
        checkEciRequests();
    }

    //-- Assertions relative to outcome processing of rail discharge.

    private void checkWorkAssignments() {
    	
		startHibernateWithEciUser();
    	
    	// _waGkey is held by the base class. The assignment must have reached COMPLETED by the
    	// time the scenario has waited for AHT_JOB_COMPLETED.
    	WorkAssignment wa = WorkAssignment.hydrate(_waGkey);
    	assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

    	endHibernate();
	}

    private void checkWorkInstructions() {
    	
    	startHibernateWithEciUser();

        WorkInstruction transferWi = _data.getCarryWi();
        assertEquals(WiMoveStageEnum.COMPLETE, transferWi.getWiMoveStage());
        // The three expected CHE names are the carry CHE twice followed by the put CHE, in the
        // order assertMoveHistoryCheId takes them.
        assertMoveHistoryCheId(
                transferWi,
                _data.getCarryCheName(),
                _data.getCarryCheName(),
                _data.getPutCheName()
        );
        WorkInstruction rgcWi = transferWi.getPreviousWorkInstruction();
        // No previous instruction exists when the split is skipped, or when the original was
        // deleted and replanned. Otherwise the RGC part left by the split must be complete too.
        if (_skipSplitWiAtRailTz || _createDschWiAfterRgcGrounding) {
            assertNull(rgcWi);
        } else {
            assertNotNull(rgcWi);
            assertEquals(WiMoveStageEnum.COMPLETE, rgcWi.getWiMoveStage());
        }

        endHibernate();
    }

    private void checkUnitFacilityVisit() {
    	
    	startHibernateWithEciUser();
    	
    	UnitFacilityVisit ufv = _data.getUfv();
        LocPosition lastYardPosition = ufv.getLastYardPosition();
        // A Java assert only runs with -ea. Without it, a null position goes on to the next line
        // and throws NullPointerException.
        assert lastYardPosition != null : "last yard position missing";
        assertEquals(_data.getDestination(), lastYardPosition.getPosSlot());
        DoorDirectionEnum ufvDoorDirection = _data.getUfv().getUfvDoorDirection();
        assertNotNull("null ufvDoorDirection", ufvDoorDirection);
        // UNKNOWN matches the direction sent in the GROUNDED event, not the SOUTH used at the
        // origin.
        assertEquals(DoorDirectionEnum.UNKNOWN, ufvDoorDirection);

        endHibernate();
    }

    private void checkChes() {
    	
    	startHibernateWithEciUser();

        Che carryChe = _data.getCarryChe();
        // After the COMPLETED move status, the carry CHE must be back in the IDLE job step state.
        assertEquals(CheJobStepStateEnum.IDLE, carryChe.getCheJobStepStateEnum());
        
        endHibernate();
    }

    /**
     * Verify events were generated for outbound event consumer.
     */
    private void checkEcEvents() {
        startHibernateWithEciUser();

        // Asserts the expected codes first, then reports whatever consumer events remain unchecked
        // for the unit.
        checkAstrEvents(_data.getCarryCheName(), _waGkey, _data.getUnitId());
        reportUncheckedEcEvents(_data.getUnitId());

        endHibernate();
    }

    /**
     * Verify create transfer wi sequence of astr events
     */
    protected void checkAstrEvents(String inCheName, Serializable inWaGkey, String inUnitId) {
        // Five literal codes are asserted for the same CHE, assignment and unit, each with true as
        // the last argument. They must match the codes the event consumer emits.
        assertEcEvent(
                inCheName,
                "DSPT",
                inWaGkey,
                inUnitId,
                true
        );
        assertEcEvent(
                inCheName,
                "ETRL",
                inWaGkey,
                inUnitId,
                true
        );
        assertEcEvent(
                inCheName,
                "LTRW",
                inWaGkey,
                inUnitId,
                true
        );
        assertEcEvent(
                inCheName,
                "IDLE",
                inWaGkey,
                inUnitId,
                true
        );
        assertEcEvent(
                inCheName,
                "CMPL",
                inWaGkey,
                inUnitId,
                true
        );
    }

    /**
     * Check captured outbound eci requests.
     */
    protected void checkEciRequests() {
        // Logs every captured request before asserting, so a mismatch can be read against the full
        // list.
        _dtlsRequests.log();

        startHibernateWithEciUser();

        // The current carry instruction's queue supplies QueueID and QueueSequence. QueueSequence
        // is "0.0" when the order is null, otherwise String.valueOf of the order.
        WorkQueue wq = _data.getCarryWi().getWiWorkQueue();
        // nextReqIndex is the expected position of each request. Worked counts: default and
        // early-add paths 5 + 2 = 7, skip-split 0 + 2 = 2, replan 0 + 2 + 1 = 3.
        // assertRequestCount checks the final value.
        int nextReqIndex = 0;
        if (!_createDschWiAfterRgcGrounding && !_skipSplitWiAtRailTz) {
            // First request after the split: an add for the carry gkey targeting the fixed stack
            // built from destination parts 0 to 3 (area, lane, bay, tier). Its door orientation is
            // SOUTH converted by DtlsCompassDirectionUtil, and VirtualBufferID is the work-shift
            // point of work name.
            _dtlsRequests.assertRequestSent(nextReqIndex++)
                    .assertRootType(AddContainerMoveRequest.class)
                    .assertElement("ContainerMove")
                    .assertElement("ContainerMoveID")
                    .assertValue(_data.getCarryWiGkey())
                    .up()
                    .assertTypeInstance("Target", SingleTarget.class)
                    .assertTypeInstance("HandlingPosition", SlotPosition.class)
                    .assertTypeInstance("Stack", FixedStack.class)
                    .assertElement("AreaID")
                    .assertValue(_data.getDestinationPart(0))
                    .up()
                    .assertElement("LaneID")
                    .assertValue(_data.getDestinationPart(1))
                    .up()
                    .assertElement("BayID")
                    .assertValue(_data.getDestinationPart(2))
                    .up()
                    .up()
                    .assertElement("Tier")
                    .assertValue(_data.getDestinationPart(3))
                    .up()
                    .assertElement("DoorOrientation")
                    .assertValue(DtlsCompassDirectionUtil.convertDoor2CardinalDirection(DoorDirectionEnum.SOUTH, null).value())
                    .up()
                    .up()
                    .assertTypeInstance("ContainerID", ContainerID.class)
                    .assertAttribute("ISOID", _data.getUnitId())
                    .up()
                    .assertElement("SequencingInformation")
                    .assertAttribute("Sequence", String.valueOf(_data.getCarryWi().getWiSequence()))
                    .assertAttribute("QueueID", wq.getWqName())
                    .assertAttribute("QueueSequence", wq.getWqOrder() == null ? "0.0" : String.valueOf(wq.getWqOrder()))
                    .assertAttribute("VirtualBufferID", wq.getWqPowViaWorkShift().getPointofworkName())
                    .up()
                    .up()
                    .assertElement("MoveType")
                    .assertValue(ContainerMoveTypeEnum.PRODUCTIVE.value())
                    .up()
                    .assertElement("MoveSequenceIdentifier")
                    .assertValue(String.valueOf(_data.getCarryWi().getWiMoveNumber()));

            // Then an update for the same gkey, with the same converted door orientation and the
            // same sequencing attributes.
            _dtlsRequests.assertRequestSent(nextReqIndex++)
                    .assertRootType(UpdateContainerMoveRequest.class)
                    .assertElement("ContainerMove")
                    .assertElement("ContainerMoveID")
                    .assertValue(_data.getCarryWiGkey())
                    .up()
                    .assertTypeInstance("Target", SingleTarget.class)
                    .assertTypeInstance("HandlingPosition", SlotPosition.class)
                    .assertElement("DoorOrientation")
                    .assertValue(DtlsCompassDirectionUtil.convertDoor2CardinalDirection(DoorDirectionEnum.SOUTH, null).value())
                    .up()
                    .up()
                    .assertElement("SequencingInformation")
                    .assertAttribute("Sequence", String.valueOf(_data.getCarryWi().getWiSequence()))
                    .assertAttribute("QueueID", wq.getWqName())
                    .assertAttribute("QueueSequence", wq.getWqOrder() == null ? "0.0" : String.valueOf(wq.getWqOrder()))
                    .assertAttribute("VirtualBufferID", wq.getWqPowViaWorkShift().getPointofworkName())
                    .up()
                    .up();
            // Estimated move time for the carry gkey in the carry queue. The 0 picks the first
            // EstimatedMoveTime element.
            _dtlsRequests.assertRequestSent(nextReqIndex++)
                    .assertRootType(UpdateEstimatedMoveTimeEvent.class)
                    .assertElement("WorkQueueID")
                    .assertValue(_data.getCarryWi().getWiWorkQueue().getWqName())
                    .up()
                    .assertElement("EstimatedMoveTime", 0)
                    .assertElement("ContainerMoveID")
                    .assertValue(_data.getCarryWiGkey())
                    .up()
                    .up();
            // The second update differs from the first in one way: VirtualBufferID is the fetch
            // CHE name, not the work-shift point of work name.
            _dtlsRequests.assertRequestSent(nextReqIndex++)
                    .assertRootType(UpdateContainerMoveRequest.class)
                    .assertElement("ContainerMove")
                    .assertElement("ContainerMoveID")
                    .assertValue(_data.getCarryWiGkey())
                    .up()
                    .assertTypeInstance("Target", SingleTarget.class)
                    .assertElement("SequencingInformation")
                    .assertAttribute("Sequence", String.valueOf(_data.getCarryWi().getWiSequence()))
                    .assertAttribute("QueueID", wq.getWqName())
                    .assertAttribute("QueueSequence", wq.getWqOrder() == null ? "0.0" : String.valueOf(wq.getWqOrder()))
                    .assertAttribute("VirtualBufferID", _data.getFetchCheName())
                    .up()
                    .up();
            // A second estimated move time, identical in shape to the first.
            _dtlsRequests.assertRequestSent(nextReqIndex++)
                    .assertRootType(UpdateEstimatedMoveTimeEvent.class)
                    .assertElement("WorkQueueID")
                    .assertValue(_data.getCarryWi().getWiWorkQueue().getWqName())
                    .up()
                    .assertElement("EstimatedMoveTime", 0)
                    .assertElement("ContainerMoveID")
                    .assertValue(_data.getCarryWiGkey())
                    .up()
                    .up();
        }
        // Two identical container updates follow in every path, keyed by GUID TEST0000001_REF. The
        // literals (ISO code 2200, weight 25000, SOUTH door, EXPORT attribute, custom key
        // N4UfvGkey, no PlugStatus) must agree with the test data.
        _dtlsRequests.assertRequestSent(nextReqIndex++)
                .assertRootType(ContainerUpdateRequest.class)
                .assertElement("ContainerGUID")
                .assertAttribute("GUID", "TEST0000001_REF")
                .up()
                .assertElement("UpdatedInformation")
                .assertElement("ContainerID")
                .assertAttribute("ISOID", _data.getUnitId())
                .up()
                .assertElement("ISOCode")
                .assertValue("2200")
                .up()
                .assertElement("Height")
                .up()
                .assertElement("Width")
                .up()
                .assertElement("Weight")
                .assertValue(String.valueOf(25000))
                .up()
                .assertElement("DoorOrientation")
                .assertValue(CardinalDirectionEnum.SOUTH.value())
                .up()
                .assertElement("Metadata")
                .assertElement("AdditionalAttribute")
                .assertValue(ContainerAttributeEnum.EXPORT.value())
                .up()
                .assertElement("CustomAttribute")
                .assertAttribute("Key", "N4UfvGkey")
                .up()
                .assertNoElement("PlugStatus", 0)
                .up();
        // The second container update, following the DTLS ADDED event, must carry the same values
        // as the first.
        _dtlsRequests.assertRequestSent(nextReqIndex++)
                .assertRootType(ContainerUpdateRequest.class)
                .assertElement("ContainerGUID")
                .assertAttribute("GUID", "TEST0000001_REF")
                .up()
                .assertElement("UpdatedInformation")
                .assertElement("ContainerID")
                .assertAttribute("ISOID", _data.getUnitId())
                .up()
                .assertElement("ISOCode")
                .assertValue("2200")
                .up()
                .assertElement("Height")
                .up()
                .assertElement("Width")
                .up()
                .assertElement("Weight")
                .assertValue(String.valueOf(25000))
                .up()
                .assertElement("DoorOrientation")
                .assertValue(CardinalDirectionEnum.SOUTH.value())
                .up()
                .assertElement("Metadata")
                .assertElement("AdditionalAttribute")
                .assertValue(ContainerAttributeEnum.EXPORT.value())
                .up()
                .assertElement("CustomAttribute")
                .assertAttribute("Key", "N4UfvGkey")
                .up()
                .assertNoElement("PlugStatus", 0)
                .up();
        if (_createDschWiAfterRgcGrounding) {
            // In the replan path, the add for the new gkey comes last. Unlike the split-path add,
            // no DoorOrientation is asserted for it.
            _dtlsRequests.assertRequestSent(nextReqIndex++)
                    .assertRootType(AddContainerMoveRequest.class)
                    .assertElement("ContainerMove")
                    .assertElement("ContainerMoveID")
                    .assertValue(_data.getCarryWiGkey())
                    .up()
                    .assertTypeInstance("Target", SingleTarget.class)
                    .assertTypeInstance("HandlingPosition", SlotPosition.class)
                    .assertTypeInstance("Stack", FixedStack.class)
                    .assertElement("AreaID")
                    .assertValue(_data.getDestinationPart(0))
                    .up()
                    .assertElement("LaneID")
                    .assertValue(_data.getDestinationPart(1))
                    .up()
                    .assertElement("BayID")
                    .assertValue(_data.getDestinationPart(2))
                    .up()
                    .up()
                    .assertElement("Tier")
                    .assertValue(_data.getDestinationPart(3))
                    .up()
                    .up()
                    .assertTypeInstance("ContainerID", ContainerID.class)
                    .assertAttribute("ISOID", _data.getUnitId())
                    .up()
                    .assertElement("SequencingInformation")
                    .assertAttribute("Sequence", String.valueOf(_data.getCarryWi().getWiSequence()))
                    .assertAttribute("QueueID", wq.getWqName())
                    .assertAttribute("QueueSequence", wq.getWqOrder() == null ? "0.0" : String.valueOf(wq.getWqOrder()))
                    .assertAttribute("VirtualBufferID", wq.getWqPowViaWorkShift().getPointofworkName())
                    .up()
                    .up()
                    .assertElement("MoveType")
                    .assertValue(ContainerMoveTypeEnum.PRODUCTIVE.value())
                    .up()
                    .assertElement("MoveSequenceIdentifier")
                    .assertValue(String.valueOf(_data.getCarryWi().getWiMoveNumber()));
        }

        // The session closes before the count check. A missing or extra outbound request fails at
        // assertRequestCount.
        endHibernate();
        _dtlsRequests.assertRequestCount(nextReqIndex);
	}

    /**
     * Loads the rail discharge data and resets it inside one ECI session. Every test calls this
     * after purgeTestData, which gives the casts in splitWiAtRailTz and completeRgcDischarge their
     * type.
     */
    protected void resetTestData() throws BizViolation {
    	startHibernateWithEciUser();
    	
    	_data = DtlsRailDschTestData.getTestData();
        _data.reset(false);
    	
    	endHibernate();
    }

    protected static final Logger LOGGER = Logger.getLogger(DtlsRailDischargeIntegrationSaTestSuite.class);

    static {
        // INFO suppresses the debug line in evaluateEventChecklist; lowering the level shows every
        // evaluated event.
        LOGGER.setLevel(Level.INFO);
    }

}
