/*
 * Runs integration tests for an unordered ASC container move: it inserts emulated AutoDB ASC
 * commands, waits for bus events to fill a checklist, and then checks the work assignment, unit
 * position, CHE state, events and the AutoDB order and command records. Every test resets the
 * shared test data, registers this suite as an event callback on the Mule test component, and
 * calls executeUnorderedIntraBlockMove with a different mix of flags. Each test then removes the
 * callback and deactivates the component in a finally block. evaluateEventChecklist marks
 * checklist items and captures the work assignment gkey in _waGkey, which the later assertions
 * use. performScenario blocks until JOB_COMPLETED is marked, so the callback must be active before
 * a command is inserted.
 */
package com.talbero.control.integration.autodb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.esb.autodb.emulation.AutoDbCommandEmulationHelper;
import com.talbero.control.esb.util.BusEventMatcher;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.util.MetafieldValuePair;
import com.talbero.framework.FrameworkConfig;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.FrameworkTestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.YardTestUtils;

import java.io.Serializable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleMessage;

public class BasicUnorderedAscMoveJobExecutionSaTestSuite  extends BaseAutoJobExecutionTestCase {

    /**
     * Timeout in seconds passed to both checklist waits in performScenario: one for the
     * unordered-entered event and one for job completion.
     */
    private static final int MAX_TESTCOMPLETION_TIME_SECS = 600;

	/**
	 * Constructor.
	 * @param inS
	 */
	public BasicUnorderedAscMoveJobExecutionSaTestSuite(String inS) {
		super(inS);
	}


	/**
	 * Uses a known origin and destination, no lift or set times, a command inserted as WORKING,
	 * and expects the unit to end at the destination slot.
	 */
	public void testUnorderedIntraBlockJobExecutionWithNonNullOriginAndDest() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();
        resetTestData();
        MuleTestComponent muleComponent = setupTestComponent();
        try {
            executeUnorderedIntraBlockMove(
                    false,
                    false,
                    false,
                    true,
                    "WORKING");
        } finally {
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);}
	}


	/**
	 * With a null origin the unit is expected to stay at its origin slot, and the ECI order and
	 * command assertions are made with a null origin instead of _posAutoDbOrigin.
	 */
	public void testUnorderedIntraBlockJobExecutionWithNullOriginAndSettingLiftAndSetTimes() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();
        resetTestData();
        MuleTestComponent muleComponent = setupTestComponent();
        try {
            executeUnorderedIntraBlockMove(
                    true,
                    false,
                    true,
                    false,
                    "WORKING");
        } finally {
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);}
	}

    /**
     * The work instruction is moved to CARRY_UNDERWAY before the command is inserted. If it then
     * reports being carried, performScenario uses the ASCSPREADER origin form instead of the ECS
     * origin position.
     */
    public void testAbortedLadenMoveCompletedAsUnordered() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();
        resetTestData();
        setupAscAbortAfterLift();
        MuleTestComponent muleComponent = setupTestComponent();
        try {
            executeUnorderedIntraBlockMove(false,
                    false,
                    true,
                    true,
                    "WORKING");
        } finally {
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);}
    }
    /**
     * Same setup as the aborted-lift test, but the command is inserted already COMPLETE and
     * without lift or set times.
     */
    public void testAscUnorderedMoveInsertedAsComplete() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();
        resetTestData();
        setupAscAbortAfterLift();
        MuleTestComponent muleComponent = setupTestComponent();
        try {
            executeUnorderedIntraBlockMove(false,
                    false,
                    false,
                    true,
                    "COMPLETE");
        } finally {
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);}
    }


    /**
     * The command is inserted without a destination. performScenario waits for the
     * unordered-entered event and only then supplies the destination through an update.
     */
    public void testUnorderedIntraBlockJobExecutionWithNullDest() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();
        resetTestData();
        MuleTestComponent muleComponent = setupTestComponent();
        try {
            executeUnorderedIntraBlockMove(
                    false,
                    true,
                    false,
                    true,
                    "WORKING");
        } finally {
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);}
    }


	public void testUnorderedIntraBlockJobExecutionWithCompletedCommandUsingLiftAndSetTimes() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();
        resetTestData();
        MuleTestComponent muleComponent = setupTestComponent();
        try {
            executeUnorderedIntraBlockMove(
                    false,
                    false,
                    true,
                    true,
                    "COMPLETE");
        } finally {
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);}
	}

    /**
     * The CHE is first forced online in the database so that the emulated offline update is a real
     * transition. The queue collects future Che DB_ENTITY_UPDATED events through the shared
     * matcher.
     */
    public void testUnorderedIntraBlockJobExecutionWithCompletedCommandUsingLiftAndSetTimesAndOfflineChe() throws BizViolation, InterruptedException {
        failIfNoAutoDbOrTeamsEci();
        resetTestData();
        setCheOnline();
        assertCheOnline();
        MuleTestComponent muleComponent = setupTestComponent();
        BusEventMatcher cheStatusUpdateEvent = new BusEventMatcher(BusEventTypeEnum.DB_ENTITY_UPDATED.getName());
        cheStatusUpdateEvent.setPrimaryEntityNames("Che");
        BlockingQueue<IBusEvent> cheUpdateEventQueue = EsbTestUtils.getFutureEventBlockingQueue(
                getTestComponent(), cheStatusUpdateEvent
        );

        try {
            // poll waits up to 20 seconds and returns null on timeout, which fails the
            // assertNotNull that follows.
            cheStatusUpdateEvent.setMetafieldValuePairs(new MetafieldValuePair(
                    ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, "OFFLINE"));
            _autodbCommandEmulationHelper.emulateAscStatusUpdateToOffline(_data.getCarryCheName());
            assertNotNull("did not detect CHE transition to offline", cheUpdateEventQueue.poll(20, TimeUnit.SECONDS));
            assertCheOffline();

            // The matcher's expected value is switched to AUTOMATIC before the move, so the next
            // poll after the online emulation looks for the return to operational status.
            cheStatusUpdateEvent.setMetafieldValuePairs(new MetafieldValuePair(
                    ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, "AUTOMATIC"));
            executeUnorderedIntraBlockMove(
                    false,
                    false,
                    true,
                    true,
                    "COMPLETE");

            // Runs only after the full move has completed while the CHE was marked offline.
            _autodbCommandEmulationHelper.emulateAscStatusUpdateToOnline(_data.getCarryCheName());
            assertNotNull("did not detect CHE transition to online", cheUpdateEventQueue.poll(20, TimeUnit.SECONDS));
            assertCheOnline();
        } finally {
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
	}


    /**
     * Expected offline state: CHE status UNAVAIL, operational status OFFLINE and work status
     * UNDEFINED, read inside a yard 1111 session.
     */
    private void assertCheOffline() {
        startHibernateAtYard1111();
        Che che = _data.getCarryChe();
        assertEquals(CheStatusEnum.UNAVAIL, che.getCheStatusEnum());
        assertEquals("OFFLINE", che.getCheAutoCheOperationalStatus());
        assertEquals("UNDEFINED", che.getCheAutoCheWorkStatus());
        endHibernate();
    }


    /**
     * Writes the online state inside a yard 1111 session; assertCheOnline later checks the same
     * three values.
     */
    private void setCheOnline() {
        startHibernateAtYard1111();
        Che che = _data.getCarryChe();
        che.setCheStatusEnum(CheStatusEnum.WORKING);
        che.setCheAutoCheOperationalStatus("AUTOMATIC");
        che.setCheAutoCheWorkStatus("IDLE");
        endHibernate();
    }


    private void assertCheOnline() {
        startHibernateAtYard1111();
        Che che = _data.getCarryChe();
        assertEquals(CheStatusEnum.WORKING, che.getCheStatusEnum());
        assertEquals("AUTOMATIC", che.getCheAutoCheOperationalStatus());
        assertEquals("IDLE", che.getCheAutoCheWorkStatus());
        endHibernate();
    }

    /**
     * Runs the scenario and then checks the results in order: the work assignment is completed,
     * the unit position, the CHE job step (only when _standAlone, which setTestData sets to
     * false), the EC events, and the ECI order and command. If inExpectUfvToBeFound is false, the
     * unit must still be at its origin slot. A null origin switches the order and command checks
     * to null origin arguments.
     */
    private void executeUnorderedIntraBlockMove(
            boolean inUseNullOrigin, boolean inUseNullDest,
            boolean inUseLiftAndSetTime,
            boolean inExpectUfvToBeFound,
            @NotNull String inInitialCommandStatus) throws BizViolation {
        performScenario(inUseNullOrigin, inUseNullDest, inUseLiftAndSetTime, inInitialCommandStatus);
        checkWorkAssignment();
        if (inExpectUfvToBeFound) {
            checkUnitFacilityVisit();
        } else {
            startHibernateWithEciUser();
            assertEquals(_data.getOrigin(), _data.getUfv().getLastYardPosition().getPosSlot());
            endHibernate();
        }
        if (_standAlone) {checkChe();}
        checkEcEvents(inExpectUfvToBeFound);
        if (inUseNullOrigin) {
            getEciAssertionHelper().assertAscOrderCompleted(_waGkey,
                    _data.getCarryCheName(), null, null,
                    _data.getDestinationPositionEcsFormat(), null);
            getEciAssertionHelper().assertAscCommandCompleted(_waGkey,
                    _data.getCarryCheName(), null, null,
                    _data.getDestinationPositionEcsFormat());
        } else {
            checkAutoDbAscOrder();
            checkAutoDbAscCommand();
        }
    }

    /**
     * Works out the AutoDB origin only when a non-null origin is wanted. A carried unit gets
     * "ASCSPREADER." plus the CHE short name (short name A1 gives "ASCSPREADER.A1"); otherwise the
     * ECS origin position is used. _posAutoDbOrigin is then passed to the insert as it stands.
     */
    private void performScenario(
            boolean inUseNullOrigin, boolean inUseNullDest,
            boolean inUseLiftAndSetTime,
            @NotNull String inInitialCommandStatus) {
        if (!inUseNullOrigin) {
            startHibernateWithEciUser();
            if (_data.getCarryWi().isBeingCarried()) {
                _posAutoDbOrigin = "ASCSPREADER." + _data.getCarryChe().getCheShortName();
            } else {
                _posAutoDbOrigin = _data.getOriginPositionEcsFormat();
            }
            endHibernate();
        }
        Long gkey = insertAscCommand(_posAutoDbOrigin, inUseNullDest, inUseLiftAndSetTime, inInitialCommandStatus);
        // The destination update must wait until the unordered command has been entered. Otherwise
        // the job could not complete, and the JOB_COMPLETED wait below would run until it times
        // out.
        if (inUseNullDest) {
            waitForCheckListItem(CheckListItem.ECI_ASC_UNORDERED_ENTERED, MAX_TESTCOMPLETION_TIME_SECS);
            updateAscCommandWithDestination(gkey);
        }
        waitForCheckListItem(CheckListItem.JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
        sleep(10);
        _timer.reportTotalInterval("End Execution Timer");
        reportCheckList(_data.getUnitId());
        // If the checklist is incomplete, the failure message names the first item that was not
        // marked.
        assertTrue(getFirstUncompletedCheckListItem() + " occurred", checkListComplete());
    }

    /**
     * Sends the destination for the command already inserted, identified by the gkey from
     * insertAscCommand.
     */
    private void updateAscCommandWithDestination(Long inGkey) {
        Long gkey = _autodbCommandEmulationHelper.emulateAscCommandUpdateForDestination(_data.getDestinationPositionEcsFormat(), inGkey);
        assertNotNull(gkey);
    }

    /**
     * Inserts the emulated command for the carry CHE with work status "UNDEFINED". The destination
     * is null when inUseNullDest is set, and the given initial status and lift/set-time flag are
     * passed through. Returns the new command gkey, which must not be null.
     */
    private Long insertAscCommand(@Nullable String inAutoDbOrigin, boolean inUseNullDest, boolean inUseLiftAndSetTime, @NotNull String inInitialCommandStatus) {
        Long gkey = _autodbCommandEmulationHelper.emulateAscCommandInsert(_data.getCarryCheName(), inAutoDbOrigin, inUseNullDest ? null : _data.getDestinationPositionEcsFormat(), "UNDEFINED", inInitialCommandStatus, inUseLiftAndSetTime);
        assertNotNull(gkey);
        LOGGER.debug("Inserted a new ASC commands entry w/ gkey of " + gkey);
        return gkey;
    }

    /**
     * Checks the completed command against the captured _waGkey and the origin worked out in
     * performScenario.
     */
    private void checkAutoDbAscCommand() throws BizViolation {
        getEciAssertionHelper().assertAscCommandCompleted(_waGkey, _data.getCarryCheName(), null,
                _posAutoDbOrigin, _data.getDestinationPositionEcsFormat());
    }

    /**
     * Same arguments as the command check, plus a trailing null for the order-specific value.
     */
    private void checkAutoDbAscOrder() throws BizViolation {
        getEciAssertionHelper().assertAscOrderCompleted(_waGkey, _data.getCarryCheName(), null,
                _posAutoDbOrigin, _data.getDestinationPositionEcsFormat(), null);
    }

    /**
     * After a completed move the carry CHE's job step state must be back to IDLE.
     */
    private void checkChe() {
        startHibernateWithEciUser();
        assertEquals(CheJobStepStateEnum.IDLE, _data.getCarryChe().getCheJobStepStateEnum());
        endHibernate();
    }

    /**
     * Checks the unordered ASC move events for the captured work assignment, then reports any EC
     * events for the unit that were not checked.
     */
    private void checkEcEvents(boolean inExpectUfv) {
        startHibernateWithEciUser();
        checkUnorderedAscContainerMoveEvents(_data.getCarryCheName(), _waGkey, _data.getUnitId(), inExpectUfv);
        reportUncheckedEcEvents(_data.getUnitId());
        endHibernate();
    }

    /**
     * The unit's last yard slot must equal the test data destination.
     */
    private void checkUnitFacilityVisit() {
        startHibernateWithEciUser();
        assertEquals(_data.getDestination(), _data.getUfv().getLastYardPosition().getPosSlot());
        endHibernate();
    }

    /**
     * Hydrates the captured work assignment, so _waGkey must have been set by
     * evaluateEventChecklist before this runs.
     */
    private void checkWorkAssignment() {
        startHibernateWithEciUser();
        assertEquals(WaStatusEnum.COMPLETED, WorkAssignment.hydrate(_waGkey).getWorkassignmentStatusEnum());
        endHibernate();
    }

    /**
     * _data is cleared first because setTestData asserts that it is null. The live positionable
     * cache for yard 1111 is rebuilt after the data reset.
     */
    private void resetTestData() throws BizViolation {
        _data = null;
        startHibernateWithEciUser();
        BasicIntraBlockJobTestData data = BasicIntraBlockJobTestData.getTestData();
        data.reset();
        setTestData(data);
        YardTestUtils.rebuildLivePositionableCacheForYard(getYrd1111().getYrdGkey());
        endHibernate();
    }


    /**
     * Also resets the checklist and restarts the execution timer, so each test counts events and
     * time from here.
     */
    private void setTestData(BasicIntraBlockJobTestData inData) {
		assertNull(_data);
		_data = inData;
		_standAlone = false;
        resetCheckList();
        _timer.reportInterval("Start Execution Timer", true);
    }


    /**
     * Gives the base class the full set of checklist items this suite tracks.
     */
    @Override
    protected ICheckListItem[] getCheckListItemValues() {
        return CheckListItem.values();
    }

    @Override
    protected void setUp() throws Exception {
        // If no ECI adapter type is configured, a warning is logged and setup returns before
        // super.setUp, leaving _autodbCommandEmulationHelper null.
        if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getCandidateEciAdapterTypes()))
        {
            // skip setup when no ECI adapter type is configured
            return;
        }

        super.setUp();
        // Turns off live data caching globally for these tests.
        FrameworkTestUtils.updateGlobalConfigSetting(FrameworkConfig.ENABLE_LIVE_DATA_CACHING, Boolean.FALSE);
        EsbConfigurationTypeEnum esbConfigurationTypeEnum = getEciEmulationTestHelper().getEciEmulationContext().getEsbConfigurationTypeEnum();
        assertNotNull(esbConfigurationTypeEnum);
        // The command emulation helper is built from the emulation context's ESB configuration
        // type, which must not be null, and from the ECI adapter id.
        _autodbCommandEmulationHelper = new AutoDbCommandEmulationHelper(esbConfigurationTypeEnum, getEciAdapterId());
    }

    @Override
    protected void evaluateEventChecklist(MuleMessage inMessage) throws BizViolation {
        // Each payload is cast to BaseBusEvent.
        BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
        LOGGER.debug("EventType[" + inEvent.getEventType()
                + "] CorrelationId[" + inMessage.getCorrelationId()
                + "] Recipients[" + inMessage.getOutboundProperty("recipients") + "]");
        // Only events for the test's carry CHE are used: an unordered-entered event marks that
        // item, and a LADENTOROW job step marks the container as lifted.
        if ("Che".equals(inEvent.getPrimaryEntityName())) {
            Serializable cheGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
            if (cheGkey.equals(_data.getCarryCheGkey())) {
                if (inEvent.getEventType().equals(BusEventTypeEnum.ECI_ASC_UNORDERED_ENTERED.getName())) {
                    markCheckListItem(CheckListItem.ECI_ASC_UNORDERED_ENTERED, null);
                }
                if (CheJobStepStateEnum.LADENTOROW.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
                    markCheckListItem(CheckListItem.CONTAINER_LIFTED, _data.getUnitId());
                }
            }
        }
        // The first WorkAssignment event for the carry CHE with ASC_UNORDERED purpose sets
        // _waGkey; later matches leave it unchanged.
        if ("WorkAssignment".equals(inEvent.getPrimaryEntityName())
                && _data.getCarryCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))
                && WaMovePurposeEnum.ASC_UNORDERED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM))) {
            if (_waGkey == null) {
                _waGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
            }
        }
        // Matches on the primary key value alone, not the entity name. The status then marks
        // dispatched (UNKNOWN), accepted or completed, and marking JOB_COMPLETED releases the wait
        // in performScenario.
        if (_waGkey != null && _waGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            if (WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                markCheckListItem(CheckListItem.CONTAINER_DISPATCHED, _data.getUnitId());
            } else if (WaStatusEnum.ACCEPTED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                markCheckListItem(CheckListItem.JOB_ACCEPTED, _data.getUnitId());
            } else if (WaStatusEnum.COMPLETED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                markCheckListItem(CheckListItem.JOB_COMPLETED, _data.getUnitId());
            }
        }
    }
    /**
     * Registers this suite for event callbacks and activates the component; callers undo both in a
     * finally block.
     */
    private MuleTestComponent setupTestComponent(){
        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        muleComponent.addEventCallback(this);
        muleComponent.setActive(true);
        return muleComponent;
    }

    /**
     * Reads _data, so it must run after resetTestData. Sets the work instruction's from-CHE,
     * advances it to CARRY_UNDERWAY, and records the carry and put CHE indexes from the test data.
     */
    private void setupAscAbortAfterLift() throws BizViolation{
        startHibernateWithEciUser();
        WorkInstruction workInstruction = _data.getCarryWi();
        workInstruction.setCheFromCheId(_data.getCarryChe().getCheId());
        getControlManager().advanceWiMoveStage(_data.getCarryWi(), null, WiMoveStageEnum.CARRY_UNDERWAY);
        workInstruction.setFieldValue(MovesField.MVHS_CARRY_CHE_INDEX, _data.getCarryChe().getCheId());
        workInstruction.setFieldValue(MovesField.MVHS_PUT_CHE_INDEX, _data.getPutChe().getCheId());
        endHibernate();
    }
    /**
     * Events the suite waits for or reports; each is marked from evaluateEventChecklist.
     */
    private enum CheckListItem implements ICheckListItem {

        ECI_ASC_UNORDERED_ENTERED,

        CONTAINER_DISPATCHED,

        JOB_ACCEPTED,

        CONTAINER_LIFTED,

        JOB_COMPLETED


    }

    private static final Category LOGGER = Logger.getLogger(BasicUnorderedAscMoveJobExecutionSaTestSuite.class);


    /**
     * Work assignment gkey taken from the first matching WorkAssignment event, and null until
     * then.
     */
    private Serializable _waGkey;
    private BasicIntraBlockJobTestData _data;

    /**
     * AutoDB origin worked out in performScenario and reused by the command and order checks.
     */
    private String _posAutoDbOrigin;

    /**
     * Returns null between the clear and the set in resetTestData.
     */
    public BasicIntraBlockJobTestData getTestData() {
		return _data;
	}

    /**
     * Created in setUp and used for every command insert, update and CHE status emulation.
     */
    private AutoDbCommandEmulationHelper _autodbCommandEmulationHelper;
}
