/*
 * Integration test for a twin quay-crane load in which two units are fetched from two different
 * origin blocks by two fetch CHEs and then carried by shuttles. Setup builds the yard state and
 * scheduler extensions. performTestScenario then runs the ASC scheduler once per origin block and
 * runs the custom shuttle scheduler twice, adding a second shuttle between the runs. Bus events
 * reach evaluateEventChecklist, which records work-assignment gkeys in the protected fields and
 * marks checklist items. The scenario waits on those items, then checks the seven recorded TLS
 * requests; verifyTestOutcome hydrates the captured assignments.
 */
package com.talbero.control.integration.tls;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlConfig;
import com.talbero.control.beans.tls.AddJobOrderRequest;
import com.talbero.control.beans.tls.CardinalDirectionEnum;
import com.talbero.control.beans.tls.JobStep;
import com.talbero.control.beans.tls.JobTypeEnum;
import com.talbero.control.beans.tls.SingleTarget;
import com.talbero.control.beans.tls.SingleTwinBuildQCLoadTarget;
import com.talbero.control.beans.tls.UpdateJobOrderRequest;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.data.tls.TlsVesselTwinLoadJobTestData;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.framework.business.atoms.ExtensionLanguageEnum;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.test.TestFileUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.optimization.extension.OptimizationExtensionTypes;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * This test suite will test twin load job execution with the two units fetched from different origin blocks.
 */
public class TlsQcTwinLoadFromDiffOriginJobExecutionSaTestSuite extends BaseAutoJobExecutionTestCase implements TlsXmlNames {


    public TlsQcTwinLoadFromDiffOriginJobExecutionSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Returns false because performTestScenario runs the ASC scheduler itself, once for each
     * origin block.
     */
    @Override
    protected boolean shouldStartAscScheduler() {
        return false;
    }

    @Override
    protected boolean shouldStartAhtScheduler() {
        return false;
    }

    /**
     * Checked list for test.
     */
    protected enum CheckListItem implements ICheckListItem {
        /**
         * In the ASC items, job 1 and job 2 are the fetch work assignments of fetch CHE 1 and
         * fetch CHE 2.
         */
        ASC_FETCH_JOB_1_DISPATCHED,
        ASC_FETCH_JOB_1_COMPLETED,
        ASC_FETCH_JOB_2_DISPATCHED,
        ASC_FETCH_JOB_2_COMPLETED,
        /**
         * In the unladen and laden items, job 1 tracks unit TEST0000011 and job 2 tracks unit
         * TEST0000012, whichever shuttle carries them.
         */
        UNLADEN_JOB_1_DISPATCHED,
        UNLADEN_JOB_1_COMPLETED,
        UNLADEN_JOB_2_DISPATCHED,
        UNLADEN_JOB_2_COMPLETED,
        LADEN_JOB_1_DISPATCHED,
        LADEN_JOB_1_COMPLETED,
        LADEN_JOB_2_DISPATCHED,
        LADEN_JOB_2_COMPLETED;
    }

    /**
     * Hands every constant of the local enum to the base checklist handling.
     */
    @Override
    protected BaseAutoJobExecutionTestCase.ICheckListItem[] getCheckListItemValues() {
        return CheckListItem.values();
    }

    /**
     * The three checks below are independent blocks with no else between them, so one event can
     * both capture a dispatch gkey and mark a completion.
     */
    @Override
    protected void evaluateEventChecklist(MuleMessage inMessage) throws BizViolation {
        BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
        LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId() +
                "] Recipients[" + inMessage.getOutboundProperty("recipients") + "]");

        // Null when the event is not for a work instruction, so the ITV dispatch block below is
        // skipped for such events.
        ValueObject wiVao = getWiVaoIfEventForWorkInstruction(inEvent);


        // Captures the first work-assignment event for fetch CHE 1. The -1L sentinel test keeps
        // later events for the same CHE from overwriting the gkey. The null guard skips the check
        // when the test data has no such CHE.
        if (_twinData.getFetchChe1Gkey() != null && _twinData.getFetchChe1Gkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE)) &&
                _fetchAscLoad1WaGkey.equals(-1L)) {
            _fetchAscLoad1WaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
            markCheckListItem(CheckListItem.ASC_FETCH_JOB_1_DISPATCHED);
        }

        // Same capture as above for fetch CHE 2, into its own field and checklist item.
        if (_twinData.getFetchChe2Gkey() != null && _twinData.getFetchChe2Gkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE)) &&
                _fetchAscLoad2WaGkey.equals(-1L)) {
            _fetchAscLoad2WaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
            markCheckListItem(CheckListItem.ASC_FETCH_JOB_2_DISPATCHED);
        }

        // Only work instructions flagged for ITV dispatch count, and the unit id selects which of
        // the two shuttle legs is tracked.
        if (wiVao != null && (Boolean) wiVao.getFieldValue(MovesField.WI_EC_STATE_ITV_DISPATCH)) {
            if ("TEST0000011".equals(wiVao.getFieldValue(UnitField.WI_UNIT_ID))) {
                // PLANNED marks the unladen trip. CARRY_UNDERWAY is taken as the laden trip only
                // when its ITV work assignment differs from the recorded unladen one. For example,
                // with unladen gkey 501 a CARRY_UNDERWAY event on 501 is ignored, while one on 502
                // is recorded as laden.
                if (WiMoveStageEnum.PLANNED.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)) &&
                        _unladenAgv1LoadWaGkey.equals(-1L)
                        ) {
                    _unladenAgv1LoadWaGkey = (Serializable) wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT);
                    markCheckListItem(CheckListItem.UNLADEN_JOB_1_DISPATCHED);
                } else if (WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)) &&
                        !_unladenAgv1LoadWaGkey.equals(wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT)) &&
                        _ladenAgv1LoadWaGkey.equals(-1L)
                        ) {
                    _ladenAgv1LoadWaGkey = (Serializable) wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT);
                    markCheckListItem(CheckListItem.LADEN_JOB_1_DISPATCHED);
                }
            } else if ("TEST0000012".equals(wiVao.getFieldValue(UnitField.WI_UNIT_ID))) {
                // Mirrors the unit TEST0000011 branch for unit TEST0000012, using the job 2 fields
                // and items.
                if (WiMoveStageEnum.PLANNED.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)) &&
                        _unladenAgv2LoadWaGkey.equals(-1L)
                        ) {
                    _unladenAgv2LoadWaGkey = (Serializable) wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT);
                    markCheckListItem(CheckListItem.UNLADEN_JOB_2_DISPATCHED);
                } else if (WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)) &&
                        !_unladenAgv2LoadWaGkey.equals(wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT)) &&
                        _ladenAgv2LoadWaGkey.equals(-1L)
                        ) {
                    _ladenAgv2LoadWaGkey = (Serializable) wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT);
                    markCheckListItem(CheckListItem.LADEN_JOB_2_DISPATCHED);
                }
            }
        }

        // Any event whose status is COMPLETED is matched by entity key against all six captured
        // gkeys. A field still at -1L only matches a key equal to -1L.
        WaStatusEnum waStatus = (WaStatusEnum) inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
        if (WaStatusEnum.COMPLETED.equals(waStatus)) {
            Serializable waGkey = inEvent.getEntityPrimaryKey();

            if (_fetchAscLoad1WaGkey.equals(waGkey)) {
                markCheckListItem(CheckListItem.ASC_FETCH_JOB_1_COMPLETED);
            }
            if (_fetchAscLoad2WaGkey.equals(waGkey)) {
                markCheckListItem(CheckListItem.ASC_FETCH_JOB_2_COMPLETED);
            }
            if (_unladenAgv1LoadWaGkey.equals(waGkey)) {
                markCheckListItem(CheckListItem.UNLADEN_JOB_1_COMPLETED);
            }
            if (_ladenAgv1LoadWaGkey.equals(waGkey)) {
                markCheckListItem(CheckListItem.LADEN_JOB_1_COMPLETED);
            }
            if (_unladenAgv2LoadWaGkey.equals(waGkey)) {
                markCheckListItem(CheckListItem.UNLADEN_JOB_2_COMPLETED);
            }
            if (_ladenAgv2LoadWaGkey.equals(waGkey)) {
                markCheckListItem(CheckListItem.LADEN_JOB_2_COMPLETED);
            }
        }
    }

    /**
     * Fails first when no TLS ECI is available, before any yard or scheduler setup.
     */
    public void testTwinLoadFromDiffOrigins() throws Exception {
        failIfNoTlsEci();

        assertTwinLoadFromDiffOriginJobExecution();

    }

    /**
     * Order matters here. The model and settings are set before the purge, and the session is
     * ended and reopened after it, so the twin data below is loaded in a new session.
     */
    private void setUpTwinLoadFromDiffOrigins() throws BizViolation {
        changeModelForYard1111("850661");
        startHibernateAtYard1111();

        setSetting(ControlConfig.CONTROL_ASH_QUEUE_NEXT_ORDER, true);

        purgeMovesAndHistory();
        ControlTestUtils.purgeAllAhts();

        endHibernate();
        startHibernateAtYard1111();

        _twinData = TlsVesselTwinLoadJobTestData.getTwinLoadFromDiffOriginData();
        _twinData.setCarryCheName("SH15");
        // Clearing the intended CHE on both carry work instructions leaves neither move bound to a
        // shuttle before the scheduler runs.
        _twinData.reset(false);
        _twinData.getCarryWi1().updateIntendedChe(null);
        _twinData.getCarryWi2().updateIntendedChe(null);

        //Assign an ITV pool to the twin moves.
        _ahtPoolGkey = AgvTestUtils.assignItvPoolForTwinMoves(_twinData);

        // The extensions are registered under the names runCustomAshScheduler passes later, so
        // they must exist before any scheduler run.
        createCustomAshGroovyExtensions();
        ensureYardPow();

        // Only the carry shuttle is placed now, at origin 1's TZ; the second shuttle is added
        // later at origin 2.
        AgvTestUtils.positionAhtAtTz(_twinData.getCarryChe(), _twinData.getOrigin1AscBlockTzName());

        // Both origin blocks must be found, and their TZ blocks get ground status set to true.
        StackBlock block1 = StackBlock.findStackBlock(_twinData.getOrigin1AscBlockTzName());
        StackBlock block2 = StackBlock.findStackBlock(_twinData.getOrigin2AscBlockTzName());
        assertNotNull(block1);
        assertNotNull(block2);
        ControlTestUtils.updateTzBlockGroundStatus(block1, true);
        ControlTestUtils.updateTzBlockGroundStatus(block2, true);

        endHibernate();
    }

    /**
     * Makes sure a pow with YARD as area of operation exists for our pool.
     */
    private void ensureYardPow() {
        // Hydrates the pool from _ahtPoolGkey, which is null until assignItvPoolForTwinMoves has
        // run in setup.
        ChePool agvPool = ChePool.hydrate(_ahtPoolGkey);
        ControlTestUtils.findOrCreatePow("YARD", agvPool);
    }

    /**
     * Adds the second shuttle at origin 2's TZ position with a 20-foot basic length. It runs only
     * after one laden dispatch, so the first scheduler run sees just one shuttle.
     */
    private void setupAnotherShuttle() throws BizViolation {
        startHibernateAtYard1111();
        Che shuttle2 = ControlTestUtils.initAhtChe("SH85066", CheKindEnum.ASH);
        LocPosition originTzPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), _twinData.getOrigin2TzPosition(), null,
                EquipBasicLengthEnum.BASIC20, true);
        shuttle2.setCheLastKnownLocPos(originTzPosition);
        endHibernate();

    }

    /**
     * Clears checklist marks before setup so the waits only see marks from this run.
     */
    public void assertTwinLoadFromDiffOriginJobExecution() throws BizViolation {
        resetCheckList();
        setUpTwinLoadFromDiffOrigins();
        assertScenarioWithMuleAndSchedulingAndDispatching();
    }

    @Override
    protected void performTestScenario() throws Exception {
        // The request recorder is created before any scheduler runs, so index 0 in
        // checkEciRequests is the first fetch order.
        _tlsRequests = TlsAssertRequests.getNewInstance();

        // One ASC run per origin block produces the two fetch job orders checked as requests 0 and
        // 1.
        ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), _twinData.getOrigin1BlockGkey());
        ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), _twinData.getOrigin2BlockGkey());

        // First shuttle scheduling pass with one shuttle; the second pass after
        // setupAnotherShuttle can then assign the remaining unit to the new shuttle.
        runCustomAshScheduler();

        waitForOneLadenDispatch();

        setupAnotherShuttle();

        runCustomAshScheduler();


        // Waits for both laden completions, up to 120 seconds each.
        waitForCheckListItem(CheckListItem.LADEN_JOB_1_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
        waitForCheckListItem(CheckListItem.LADEN_JOB_2_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

        checkEciRequests();

    }

    /**
     * Checks the seven requests in the order they were sent. Requests 0 and 1 are the fetch CHEs'
     * PICK and GROUND orders. Requests 2 to 4 are the unit 2 carry: PICK, an update setting
     * AllowedToComplete, then a twin GROUND naming unit 1 as twin to the SOUTH. Requests 5 and 6
     * are the unit 1 carry, with its twin GROUND naming unit 2 to the NORTH.
     */
    protected void checkEciRequests() {

        // Exactly seven requests. An extra update or a missing order fails here before any content
        // check.
        _tlsRequests.log().assertRequestCount(7);

        // The carry CHE ids are read inside a session because they come from the work
        // instructions' recorded carry CHE.
        startHibernateAtYard1111();
        String carryCheId1 = _twinData.getCarryWi1().getMvhsCarryCheId();
        String carryCheId2 = _twinData.getCarryWi2().getMvhsCarryCheId();
        endHibernate();

        // The chain returns to the saved JobSteps element before the GROUND step is checked, so
        // both steps are checked from the same parent.
        _tlsRequests.assertRequestSent(0)
                .assertRootType(AddJobOrderRequest.class)
                .assertJob()
                .assertElement("CHEID").assertValue(_twinData.getFetchChe1Name()).up()
                .assertJobSteps().save()
                .assertJobStep(JobTypeEnum.PICK.value(), true)
                .assertTypeInstance("Target", SingleTarget.class)
                .assertElement("ContainerID").assertAttribute("Name", _twinData.getUnit1Id()).up()
                .restore()
                .assertJobStep(JobTypeEnum.GROUND.value(), true)
                .assertTypeInstance("Target", SingleTarget.class);

        _tlsRequests.assertRequestSent(1)
                .assertRootType(AddJobOrderRequest.class)
                .assertJob()
                .assertElement("CHEID").assertValue(_twinData.getFetchChe2Name()).up()
                .assertJobSteps().save()
                .assertJobStep(JobTypeEnum.PICK.value(), true)
                .assertTypeInstance("Target", SingleTarget.class)
                .assertElement("ContainerID").assertAttribute("Name", _twinData.getUnit2Id()).up()
                .restore()
                .assertJobStep(JobTypeEnum.GROUND.value(), true)
                .assertTypeInstance("Target", SingleTarget.class);

        // This expects the shuttle carrying unit 2 to be ordered first, so a change in scheduler
        // ordering shifts indexes 2 to 6.
        _tlsRequests.assertRequestSent(2)
                .assertRootType(AddJobOrderRequest.class)
                .assertJob()
                .assertElement("CHEID").assertValue(carryCheId2).up()
                .assertJobSteps().save()
                .assertJobStep(JobTypeEnum.PICK.value(), true)
                .assertTypeInstance("Target", SingleTarget.class)
                .assertElement("ContainerID").assertAttribute("Name", _twinData.getUnit2Id());

        _tlsRequests.assertRequestSent(3)
                .assertRootType(UpdateJobOrderRequest.class)
                .assertElement("CHEID").assertValue(carryCheId2).up()
                .assertElement(UpdateJobOrderRequest.UpdateJobSteps.class.getSimpleName())
                .assertElement(JobStep.class.getSimpleName())
                .assertElement("AllowedToComplete").assertValue(Boolean.TRUE.toString());

        _tlsRequests.assertRequestSent(4)
                .assertRootType(AddJobOrderRequest.class)
                .assertJob()
                .assertElement("CHEID").assertValue(carryCheId2).up()
                .assertJobSteps().save()
                .assertJobStep(JobTypeEnum.GROUND.value(), true)
                .assertTypeInstance("Target", SingleTwinBuildQCLoadTarget.class)
                .assertElement("ContainerID").assertAttribute("Name", _twinData.getUnit2Id()).up()
                .assertElement("TwinContainerID").assertAttribute("Name", _twinData.getUnit1Id()).up()
                .assertElement("TwinRelativePosition").assertValue(CardinalDirectionEnum.SOUTH.value());

        _tlsRequests.assertRequestSent(5)
                .assertRootType(AddJobOrderRequest.class)
                .assertJob()
                .assertElement("CHEID").assertValue(carryCheId1).up()
                .assertJobSteps().save()
                .assertJobStep(JobTypeEnum.PICK.value(), true)
                .assertTypeInstance("Target", SingleTarget.class)
                .assertElement("ContainerID").assertAttribute("Name", _twinData.getUnit1Id());

        _tlsRequests.assertRequestSent(6)
                .assertRootType(AddJobOrderRequest.class)
                .assertJob()
                .assertElement("CHEID").assertValue(carryCheId1).up()
                .assertJobSteps().save()
                .assertJobStep(JobTypeEnum.GROUND.value(), true)
                .assertTypeInstance("Target", SingleTwinBuildQCLoadTarget.class)
                .assertElement("ContainerID").assertAttribute("Name", _twinData.getUnit1Id()).up()
                .assertElement("TwinContainerID").assertAttribute("Name", _twinData.getUnit2Id()).up()
                .assertElement("TwinRelativePosition").assertValue(CardinalDirectionEnum.NORTH.value());
    }


    /**
     * Waits for the laden leg of whichever unit got its unladen dispatch. If unit 1's unladen item
     * is not marked yet, it waits on unit 2's laden item.
     */
    private void waitForOneLadenDispatch() {
        if (isCheckListItemMarked(CheckListItem.UNLADEN_JOB_1_DISPATCHED)) {
            waitForCheckListItem(CheckListItem.LADEN_JOB_1_DISPATCHED, MAX_TESTCOMPLETION_TIME_SECS);
        } else {
            waitForCheckListItem(CheckListItem.LADEN_JOB_2_DISPATCHED, MAX_TESTCOMPLETION_TIME_SECS);
        }
    }

    /**
     * Checks the four shuttle work assignments are complete. Within each unladen and laden pair,
     * both the assignments and their CHEs must differ, which shows two shuttles each carried one
     * unit. The fetch assignments are not checked here.
     */
    @Override
    protected void verifyTestOutcome() throws BizViolation {
        reportCheckList();

        // Verify Assert
        startHibernateAtYard1111();

        assertWaComplete(_unladenAgv1LoadWaGkey);
        assertWaComplete(_unladenAgv2LoadWaGkey);
        assertWaComplete(_ladenAgv1LoadWaGkey);
        assertWaComplete(_ladenAgv2LoadWaGkey);

        WorkAssignment unladenWa1 = WorkAssignment.hydrate(_unladenAgv1LoadWaGkey);
        WorkAssignment unladenWa2 = WorkAssignment.hydrate(_unladenAgv2LoadWaGkey);
        assertNotNull(unladenWa1);
        assertNotNull(unladenWa2);
        assertFalse("", unladenWa1.equals(unladenWa2));
        assertFalse("", unladenWa1.getWorkassignmentChe().equals(unladenWa2.getWorkassignmentChe()));

        WorkAssignment ladenWa1 = WorkAssignment.hydrate(_ladenAgv1LoadWaGkey);
        WorkAssignment ladenWa2 = WorkAssignment.hydrate(_ladenAgv2LoadWaGkey);
        assertNotNull(ladenWa1);
        assertNotNull(ladenWa2);
        assertFalse("", ladenWa1.equals(ladenWa2));
        assertFalse("", ladenWa1.getWorkassignmentChe().equals(ladenWa2.getWorkassignmentChe()));

        endHibernate();
    }


    /**
     * Runs the shuttle scheduler for the stored pool, using the data provider registered in
     * createCustomAshGroovyExtensions and strategy and config names given as strings.
     */
    private ISolveStatusEvent runCustomAshScheduler() {
        return AgvTestUtils.runCustomAgvScheduler(_ahtPoolGkey, getTestUserContextAtYrd1111(), TEST_ASH_BASIC_DATA_PROVIDER, "AgvSchedulerBasicSolveStrategy", "AgvSchedulerBasicConfigProvider");
    }


    /**
     * Loads both Groovy sources from test data. The data provider is registered at global scope,
     * and the configuration reader as library code under its constant name.
     */
    private void createCustomAshGroovyExtensions() {
        String dataProviderGroovy = TestFileUtils.getFileContentsAsString("testdata/groovy/ash/TestAshSchedulerBasicDataProvider.groovy");
        ExtensionTestUtils.createOrUpdateExtension(getTestUserContextAtYrd1111(), OptimizationExtensionTypes.OPT_DATA_PROVIDER.getTypeId(), ExtensionLanguageEnum.GROOVY, TEST_ASH_BASIC_DATA_PROVIDER, dataProviderGroovy, ScopeCoordinates.GLOBAL_SCOPE);
        AgvTestUtils.createLibraryCodeExtension(getTestUserContextAtYrd1111(), TEST_ASH_BASIC_CONFIGURATION_READER, "testdata/groovy/ash/TestAshModelBasicConfigurationReader.groovy");
    }

    /**
     * Timeout in seconds applied to each checklist wait.
     */
    protected final static int MAX_TESTCOMPLETION_TIME_SECS = 120;

    /**
     * Each gkey field holds -1L until its matching event arrives; the capture checks compare
     * against that value to record only the first match.
     */
    protected Serializable _fetchAscLoad1WaGkey = -1L;
    protected Serializable _fetchAscLoad2WaGkey = -1L;
    protected Serializable _unladenAgv1LoadWaGkey = -1L;
    protected Serializable _ladenAgv1LoadWaGkey = -1L;
    protected Serializable _unladenAgv2LoadWaGkey = -1L;
    protected Serializable _ladenAgv2LoadWaGkey = -1L;
    private Serializable _ahtPoolGkey;
    private TlsVesselTwinLoadJobTestData _twinData;
    private TlsAssertRequests _tlsRequests;

    /**
     * These names tie registration in createCustomAshGroovyExtensions to lookup in
     * runCustomAshScheduler.
     */
    private static final String TEST_ASH_BASIC_CONFIGURATION_READER = "TestAshModelBasicConfigurationReader";
    private static final String TEST_ASH_BASIC_DATA_PROVIDER = "TestAshSchedulerBasicDataProvider";

    private final static Logger LOGGER = Logger.getLogger(TlsQcTwinLoadFromDiffOriginJobExecutionSaTestSuite.class);

    static {
        // Level ALL lets the per-event debug line in evaluateEventChecklist be emitted.
        LOGGER.setLevel(Level.ALL);
    }


}
