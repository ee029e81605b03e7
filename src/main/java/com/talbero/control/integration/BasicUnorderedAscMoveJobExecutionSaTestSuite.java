/*
 * Drives an ASC move with no prior order: a command is inserted directly through the TEAMS
 * emulation, and the test waits for the work assignment the system creates in response to
 * complete. Each public test sets up data and registers the callback, runs
 * executeUnorderedIntraBlockMove with its own mix of null origin, null destination, lift-and-set
 * times and initial command status, and detaches the callback in finally. evaluateEventChecklist
 * follows the carry CHE and the first ASC_UNORDERED work assignment for it, and stores that
 * assignment's key in _waGkey for the later checks. setTestData and getTestData are public, so the
 * move can also be driven with data supplied from outside.
 */
package com.talbero.control.integration;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.esb.teams.emulation.TeamsCommandEmulationHelper;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

public class BasicUnorderedAscMoveJobExecutionSaTestSuite extends BaseAutoJobExecutionTestCase {

    /**
     * Timeout in seconds, applied separately to each checklist wait.
     */
    private static final int MAX_TESTCOMPLETION_TIME_SECS = 600;

    public BasicUnorderedAscMoveJobExecutionSaTestSuite(String inS) {
        super(inS);
    }

    /**
     * Sends both origin and destination and no lift-and-set times, and inserts the command with
     * status WORKING.
     */
    public void testUnorderedIntraBlockJobExecutionWithNullOriginAndDest() throws BizViolation {
        if (!isEciInitialized()) {
            LOGGER.debug("skipping");
            return;
        }
        MuleTestComponent muleComponent = setupTestComponent();
        try {
            executeUnorderedIntraBlockMove(false, false, false, "WORKING");
        } finally {
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
    }

    /**
     * Sends no origin but does send a destination, with lift-and-set times and status WORKING. The
     * final checks then expect the unit to stay at the origin slot.
     */
    public void testUnorderedIntraBlockJobExecutionWithNullOriginAndSettingLiftAndSetTimes() throws BizViolation {
        if (!isEciInitialized()) {
            LOGGER.debug("skipping");
            return;
        }
        MuleTestComponent muleComponent = setupTestComponent();
        try {
            executeUnorderedIntraBlockMove(true, false, true, "WORKING");
        } finally {
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
    }

    /**
     * Sends no destination, so performScenario waits for the unordered-entered event and then
     * supplies the destination with a command update.
     */
    public void testUnorderedIntraBlockJobExecutionWithNullDest() throws BizViolation {
        if (!isEciInitialized()) {
            LOGGER.debug("skipping");
            return;
        }
        MuleTestComponent muleComponent = setupTestComponent();
        try {
            executeUnorderedIntraBlockMove(false, true, false, "WORKING");
        } finally {
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
    }

    /**
     * Sends both positions with lift-and-set times, and inserts the command already in COMPLETE
     * status.
     */
    public void testUnorderedIntraBlockJobExecutionWithCompletedCommandUsingLiftAndSetTimes() throws BizViolation {
        if (!isEciInitialized()) {
            LOGGER.debug("skipping");
            return;
        }
        MuleTestComponent muleComponent = setupTestComponent();
        try {
            executeUnorderedIntraBlockMove(false, false, true, "COMPLETE");
        } finally {
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
    }

    public void testUnorderedIntraBlockJobExecutionWithCompletedCommandUsingLiftAndSetTimesAndOfflineChe() throws
            BizViolation {
        // setupTestComponent must run before the offline emulation, because it fills _data, which
        // provides the carry CHE name.
        if (!isEciInitialized()) {
            LOGGER.debug("skipping");
            return;
        }
        MuleTestComponent muleComponent = setupTestComponent();
        try {
            //Force the CHE to be offline while inserting a command
            TeamsCommandEmulationHelper.emulateAscStatusUpdateToOffline(
                    getEciEmulationTestHelper().getEciEmulationContext().getEsbConfigurationTypeEnum(),
                    _data.getCarryCheName()
            );
            //Wait for the offline status update to be processed
            sleep(10);
            // An offline CHE is expected to read UNAVAIL with operational status OFFLINE and work
            // status UNDEFINED. The move is then run while the CHE is in that state.
            assertCheOffline();

            executeUnorderedIntraBlockMove(false, false, true, "COMPLETE");

            //Force the CHE to be online
            TeamsCommandEmulationHelper.emulateAscStatusUpdateToOnline(
                    getEciEmulationTestHelper().getEciEmulationContext().getEsbConfigurationTypeEnum(),
                    _data.getCarryCheName()
            );
            //Wait for the online status update to be processed
            sleep(10);
            assertCheOnline();
        } finally {
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
    }

    private void assertCheOffline() {
        // Reads the CHE in a session started through startHibernateAtYard1111, not the ECI user
        // session used elsewhere.
        startHibernateAtYard1111();
        Che che = _data.getCarryChe();
        assertEquals(CheStatusEnum.UNAVAIL, che.getCheStatusEnum());
        assertEquals("OFFLINE", che.getCheAutoCheOperationalStatus());
        assertEquals("UNDEFINED", che.getCheAutoCheWorkStatus());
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
     * Public so that an outside caller can run the move after supplying data through setTestData.
     * It runs the scenario first, because the checks depend on the _waGkey captured during it.
     */
    public void executeUnorderedIntraBlockMove(
            boolean inUseNullOrigin,
            boolean inUseNullDest,
            boolean inUseLiftAndSetTime,
            @NotNull String inInitialCommandStatus
    ) throws BizViolation {
        performScenario(inUseNullOrigin, inUseNullDest, inUseLiftAndSetTime, inInitialCommandStatus);
        checkWorkAssignment();
        // With no origin in the command, the unit's last yard position is expected to equal the
        // origin slot of the test data rather than the destination.
        if (inUseNullOrigin) {
            startHibernateWithEciUser();
            assertEquals(_data.getOrigin(), _data.getUfv().getLastYardPosition().getPosSlot());
            endHibernate();
        } else {
            checkUnitFacilityVisit();
        }
        // setTestData sets _standAlone to false, and checkChe runs only when it is true.
        if (_standAlone) {
            checkChe();
        }
        checkEcEvents();
        // Without an origin, the TEAMS checks expect no unit id and no origin position, only the
        // destination.
        if (inUseNullOrigin) {
            assertTeamsAscOrderCompleted(
                    _waGkey,
                    _data.getCarryCheName(),
                    null,
                    null,
                    _data.getTeamsPosDestination()
            );
            assertTeamsAscCommandCompleted(
                    _waGkey,
                    _data.getCarryCheName(),
                    null,
                    null,
                    _data.getTeamsPosDestination()
            );
        } else {
            checkTeamsAscOrder();
            checkTeamsAscCommand();
        }
    }

    private void performScenario(
            boolean inUseNullOrigin,
            boolean inUseNullDest,
            boolean inUseLiftAndSetTime,
            @NotNull String inInitialCommandStatus
    ) {
        //Insert a new command for this destination
        Long gkey = insertAscCommand(inUseNullOrigin, inUseNullDest, inUseLiftAndSetTime, inInitialCommandStatus);
        // A command with no destination must first be seen by the system
        // (ECI_ASC_UNORDERED_ENTERED). Only then is the destination added by updating the command
        // inserted above.
        if (inUseNullDest) {
            waitForCheckListItem(CheckListItem.ECI_ASC_UNORDERED_ENTERED, MAX_TESTCOMPLETION_TIME_SECS);
            updateAscCommandWithDestination(gkey);
        }

        //Make sure the unordered WA is created, accepted, and completed in Navis
        waitForCheckListItem(CheckListItem.JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
        //Give a little extra time so status changes are properly sent.
        sleep(10);

        _timer.reportTotalInterval("End Execution Timer");
        reportCheckList(_data.getUnitId());
        // Fails with the name of the first checklist item that was not marked.
        assertTrue(getFirstUncompletedCheckListItem() + " occurred", checkListComplete());
    }

    private void updateAscCommandWithDestination(Long inGkey) {
        // The inserted command's key is passed as a string, and the emulation returns a key that
        // must be non-null.
        Long gkey = TeamsCommandEmulationHelper.emulateAscCommandUpdateForDestination(
                getEciEmulationTestHelper().getEciEmulationContext().getEsbConfigurationTypeEnum(),
                _data.getTeamsPosDestination(),
                String.valueOf(inGkey)
        );
        assertNotNull(gkey);
    }

    private Long insertAscCommand(
            boolean inUseNullOrigin,
            boolean inUseNullDest,
            boolean inUseLiftAndSetTime,
            @NotNull String inInitialCommandStatus
    ) {
        // Origin and destination are replaced by null when the matching flag is set. The returned
        // key identifies the inserted command for any later update.
        Long gkey = TeamsCommandEmulationHelper.emulateAscCommandInsert(
                getEciEmulationTestHelper().getEciEmulationContext().getEsbConfigurationTypeEnum(),
                _data.getCarryCheName(),
                inUseNullOrigin ? null : _data.getTeamsPosOrigin(),
                inUseNullDest ? null : _data.getTeamsPosDestination(),
                "UNDEFINED",
                inInitialCommandStatus,
                inUseLiftAndSetTime
        );
        assertNotNull(gkey);
        LOGGER.debug("Inserted a new ASC commands entry w/ gkey of " + gkey);
        return gkey;
    }

    private void checkTeamsAscCommand() throws BizViolation {

        assertTeamsAscCommandCompleted(
                _waGkey,
                _data.getCarryCheName(),
                _data.getUnitId(),
                _data.getTeamsPosOrigin(),
                _data.getTeamsPosDestination()
        );
    }

    private void checkTeamsAscOrder() throws BizViolation {

        assertTeamsAscOrderCompleted(
                _waGkey,
                _data.getCarryCheName(),
                _data.getUnitId(),
                _data.getTeamsPosOrigin(),
                _data.getTeamsPosDestination()
        );
    }

    private void checkChe() {
        startHibernateWithEciUser();
        assertEquals(CheJobStepStateEnum.IDLE, _data.getCarryChe().getCheJobStepStateEnum());
        endHibernate();
    }

    private void checkEcEvents() {
        startHibernateWithEciUser();
        checkAscContainerMoveEvents(_data.getCarryCheName(), _waGkey, _data.getUnitId());
        reportUncheckedEcEvents(_data.getUnitId());

        endHibernate();
    }

    private void checkUnitFacilityVisit() {
        startHibernateWithEciUser();
        assertEquals(_data.getDestination(), _data.getUfv().getLastYardPosition().getPosSlot());
        endHibernate();
    }

    private void checkWorkAssignment() {
        startHibernateWithEciUser();
        assertEquals(WaStatusEnum.COMPLETED, WorkAssignment.hydrate(_waGkey).getWorkassignmentStatusEnum());
        endHibernate();
    }

    private void resetTestData() throws BizViolation {
        // Cleared first, because setTestData asserts that no data is set yet.
        _data = null;
        startHibernateWithEciUser();
        //Setup intra-block test data
        BasicIntraBlockJobTestData data = BasicIntraBlockJobTestData.getTestData();
        data.reset();
        setTestData(data);
        endHibernate();
    }

    public void setTestData(BasicIntraBlockJobTestData inData) {
        // Guards against replacing data that is already set. The checklist reset and the timer
        // start make this the starting point of each run.
        assertNull(_data);
        _data = inData;
        _standAlone = false;
        resetCheckList();
        _timer.reportInterval("Start Execution Timer", true);
    }

    @Override
    protected ICheckListItem[] getCheckListItemValues() {
        return CheckListItem.values();
    }

    @Override
    protected void evaluateEventChecklist(MuleMessage inMessage) throws BizViolation {
        BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
        LOGGER.debug("EventType[" + inEvent.getEventType() + "] " +
                "CorrelationId[" + inMessage.getCorrelationId() + "] " +
                "Recipients[" + inMessage.getOutboundProperty("recipients") + "]");

        // CHE events are matched by primary key against the carry CHE. Here the item for a command
        // entering the system is marked without a unit id.
        if ("Che".equals(inEvent.getPrimaryEntityName())) {
            Serializable cheGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
            if (cheGkey.equals(_data.getCarryCheGkey())) {

                if (inEvent.getEventType().equals(BusEventTypeEnum.ECI_ASC_UNORDERED_ENTERED.getName())) {
                    markCheckListItem(CheckListItem.ECI_ASC_UNORDERED_ENTERED, null);
                }

                // A LADENTOROW job step on the carry CHE counts as the container being lifted.
                if (CheJobStepStateEnum.LADENTOROW.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
                    markCheckListItem(CheckListItem.CONTAINER_LIFTED, _data.getUnitId());
                }
            }
        }
        // A work assignment qualifies when it belongs to the carry CHE and has purpose
        // ASC_UNORDERED. Only the first one seen sets _waGkey; later ones are ignored.
        if ("WorkAssignment".equals(inEvent.getPrimaryEntityName()) &&
                _data.getCarryCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE)) &&
                WaMovePurposeEnum.ASC_UNORDERED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM))) {
            if (_waGkey == null) {
                //This is the first unordered waGkey we've seen from asc
                _waGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
            }
        }
        // Any event whose primary key equals _waGkey is mapped by status: UNKNOWN marks
        // dispatched, ACCEPTED marks accepted, and COMPLETED marks the item performScenario waits
        // for.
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
     * Resets the data before registering the callback, so events are evaluated only once _data and
     * the checklist are in place. The caller must detach the returned component.
     */
    private MuleTestComponent setupTestComponent() throws BizViolation {
        resetTestData();

        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        muleComponent.addEventCallback(this);
        muleComponent.setActive(true);
        return muleComponent;
    }

    /**
     * values() of this enum is the full checklist that must be marked for performScenario to pass.
     */
    private enum CheckListItem implements ICheckListItem {
        ECI_ASC_UNORDERED_ENTERED,
        CONTAINER_DISPATCHED,
        JOB_ACCEPTED,
        CONTAINER_LIFTED,
        JOB_COMPLETED
    }

    private static final Logger LOGGER = Logger.getLogger(BasicUnorderedAscMoveJobExecutionSaTestSuite.class);
    private BasicIntraBlockJobTestData _data;

    /**
     * Key of the unordered work assignment. It is set once by the event callback, and the
     * assignment, EC event and TEAMS checks read it.
     */
    private Serializable _waGkey;

    /**
     * Exposes the current data, which is null between a reset and setTestData.
     */
    public BasicIntraBlockJobTestData getTestData() {
        return _data;
    }
}
