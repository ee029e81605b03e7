/*
 * Runs a twin load followed by a twin discharge through emulated equipment, then checks the
 * records that result. performTestScenario inserts emulated QC commands, makes unit-capture
 * web-service calls and waits on checklist items. Meanwhile evaluateEventChecklist, which receives
 * bus events as Mule messages, stores the work-assignment and work-instruction gkeys it sees in
 * the protected fields and marks those items. verifyTestOutcome then uses the stored gkeys to
 * assert work assignments, work instructions, unit visits, CHE states, EC events and AutoDb
 * orders, commands and statuses. Subclasses supply the fixtures through setData and resetTestData.
 */
package com.talbero.control.integration;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.esb.autodb.emulation.AutoDbCommandEmulationHelper;
import com.talbero.control.webservice.qrcas.CasTestUtils;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.security.test.AuthenticationUtils;

import java.io.Serializable;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * Test caso for the twin QC load and discharge jobs, inheriting from the base test case.
 */
public abstract class BaseQcTwinJobExecutionTestCase extends BaseAutoJobExecutionTestCase {
    @SuppressWarnings({"MagicNumber", "SpellCheckingInspection"})
    private static final Category LOGGER = Logger.getLogger(BaseQcTwinJobExecutionTestCase.class);

    static {
        // Setting the level to INFO when the class loads keeps the LOGGER.debug calls here silent,
        // namely the skip notice and the per-event trace, while the LOGGER.info lines in the
        // insert and capture helpers are written.
        LOGGER.setLevel(Level.INFO);
    }

    /**
     * Passed as the timeout to each waitForCheckListItem call in performTestScenario, so each
     * awaited item gets this same limit.
     */
    protected static final int MAX_TESTCOMPLETION_TIME_SECS = 120;

    /**
     * These are the two unit-capture operations sent to the web service, and each trigger helper
     * passes the chosen value twice. Image is sent only for the first container of each twin,
     * while Identify is sent for all four containers.
     */
    private static final String UNIT_CAPTURE_OPERATION_IMAGE = "Image";
    private static final String UNIT_CAPTURE_OPERATION_IDENTIFY = "Identify";

    /**
     * Primary keys of the four yard-side work instructions. Each is taken from a CARRY_UNDERWAY WI
     * event whose CHE work assignment matches one of the ASC WA gkeys below, and each stays null
     * until such an event arrives. checkWorkInstructions, assertWiMvhsCheIdFields and
     * checkAutoDbWorkInstructionStatus read them.
     */
    protected Serializable _fetchLoad1WiGkey;
    protected Serializable _fetchLoad2WiGkey;
    protected Serializable _putDisch1WiGkey;
    protected Serializable _putDisch2WiGkey;

    /**
     * Work-assignment gkeys start at a boxed Long -1, which evaluateEventChecklist treats as an
     * empty slot through equals(-1L). For each paired slot, the first matching event fills slot 1
     * and the next fills slot 2. A slot never filled reaches the verification methods as -1.
     */
    protected Serializable _fetchAscLoad1WaGkey = -1L;
    protected Serializable _fetchAscLoad2WaGkey = -1L;
    protected Serializable _unladenAgvLoadWaGkey = -1L;
    protected Serializable _ladenAgvLoadWaGkey = -1L;
    protected Serializable _unladenAgvDschWaGkey = -1L;
    protected Serializable _ladenAgvDsch1WaGkey = -1L;
    protected Serializable _qcLoad1WaGkey = -1L;
    protected Serializable _qcLoad2WaGkey = -1L;
    protected Serializable _qcDsch1WaGkey = -1L;
    protected Serializable _qcDsch2WaGkey = -1L;
    protected Serializable _putAscDsch1WaGkey = -1L;
    protected Serializable _putAscDsch2WaGkey = -1L;

    /**
     * This admin context, built once per instance with empty scope coordinates, is passed to both
     * unit-capture trigger helpers, together with the scope identifiers in the next field.
     */
    private final UserContext _adminUserContext = AuthenticationUtils.getAuthenticatedUserContext(
            "admin",
            "admin",
            new ScopeCoordinates());

    private final ScopeCoordinateIdsWsType _scopeCoordinatesWSType = ArgoTestUtil
            .getScopeCoordinatesWSType("OPR1",
                    "CPX11",
                    "FCY111",
                    "YRD1111");

    /**
     * The load fixture is assigned only through setData, and evaluateEventChecklist and the
     * verification methods dereference it, so it has to be set before the scenario runs.
     */
    protected BasicVesselTwinLoadJobTestData _loadData;

    /**
     * The discharge fixture is set together with the load fixture. Its carry WIs are also changed
     * during the load phase, by the QC_LOAD_1_ON_PLATFORM branch of evaluateEventChecklist.
     */
    protected BasicVesselTwinDschJobTestData _dschData;

    /**
     * Used by the four insert methods to emulate QC command inserts; this class reads it but does
     * not assign it.
     */
    protected AutoDbCommandEmulationHelper _autodbCommandEmulationHelper;

    /**
     * Milestones for both jobs, returned by getCheckListItemValues and marked by
     * evaluateEventChecklist. performTestScenario blocks on a subset of them before it calls
     * reportAndAssertCheckList.
     */
    @SuppressWarnings("UnusedDeclaration")
    protected enum CheckListItem implements BaseAutoJobExecutionTestCase.ICheckListItem {
        //  Load job
        UNLADEN_AGV_LOAD_JOB_DISPATCHED,
        UNLADEN_AGV_LOAD_JOB_INITIALIZED,
        UNLADEN_AGV_LOAD_JOB_SENT,
        UNLADEN_AGV_LOAD_JOB_ACCEPTED,
        UNLADEN_AGV_LOAD_JOB_ARRIVED,
        UNLADEN_AGV_LOAD_JOB_COMPLETED,

        ASC_LOAD_1_JOB_DISPATCHED,
        ASC_LOAD_1_JOB_INITIALIZED,
        ASC_LOAD_1_JOB_SENT,
        ASC_LOAD_1_JOB_ACCEPTED,
        ASC_LOAD_1_JOB_LIFTED,
        ASC_LOAD_1_JOB_COMPLETED,

        ASC_LOAD_2_JOB_DISPATCHED,
        ASC_LOAD_2_JOB_INITIALIZED,
        ASC_LOAD_2_JOB_SENT,
        ASC_LOAD_2_JOB_ACCEPTED,
        ASC_LOAD_2_JOB_LIFTED,
        ASC_LOAD_2_JOB_COMPLETED,

        LADEN_AGV_LOAD_JOB_DISPATCHED,
        LADEN_AGV_LOAD_JOB_INITIALIZED,
        LADEN_AGV_LOAD_JOB_SENT,
        LADEN_AGV_LOAD_JOB_ACCEPTED,
        LADEN_AGV_LOAD_JOB_ARRIVED,
        LADEN_AGV_LOAD_JOB_COMPLETED,

        /**
         * QC load items are marked from QC101 WA creation, platform EC events, identify and image
         * capture events, and WA completion.
         */
        QC_LOAD_1_JOB_STARTED,
        QC_LOAD_1_ON_PLATFORM,
        QC_LOAD_1_IDENTIFIED,
        QC_LOAD_1_IMAGE_CAPTURED,
        QC_LOAD_1_JOB_COMPLETED,

        /**
         * The second load twin has no image item because performTestScenario sends only an
         * Identify capture for TEST0000012.
         */
        QC_LOAD_2_JOB_STARTED,
        QC_LOAD_2_ON_PLATFORM,
        QC_LOAD_2_IDENTIFIED,
        QC_LOAD_2_JOB_COMPLETED,

        //  Dsch job
        QC_DSCH_1_JOB_STARTED,
        QC_DSCH_1_ON_PLATFORM,
        QC_DSCH_1_IDENTIFIED,
        QC_DSCH_1_IMAGE_CAPTURED,

        UNLADEN_AGV_DSCH_JOB_DISPATCHED,
        UNLADEN_AGV_DSCH_JOB_INITIALIZED,
        UNLADEN_AGV_DSCH_JOB_SENT,
        UNLADEN_AGV_DSCH_JOB_ACCEPTED,
        UNLADEN_AGV_DSCH_JOB_ARRIVED,
        UNLADEN_AGV_DSCH_JOB_COMPLETED,

        QC_DSCH_1_JOB_COMPLETED,
        QC_DSCH_2_JOB_STARTED,
        QC_DSCH_2_ON_PLATFORM,
        QC_DSCH_2_IDENTIFIED,
        QC_DSCH_2_JOB_COMPLETED,

        LADEN_AGV_DSCH_1_JOB_DISPATCHED,
        LADEN_AGV_DSCH_1_JOB_INITIALIZED,
        LADEN_AGV_DSCH_1_JOB_SENT,
        LADEN_AGV_DSCH_1_JOB_ACCEPTED,
        LADEN_AGV_DSCH_1_JOB_ARRIVED,
        LADEN_AGV_DSCH_1_JOB_COMPLETED,

        ASC_DSCH_1_JOB_DISPATCHED,
        ASC_DSCH_1_JOB_INITIALIZED,
        ASC_DSCH_1_JOB_SENT,
        ASC_DSCH_1_JOB_ACCEPTED,
        ASC_DSCH_1_JOB_LIFTED,
        ASC_DSCH_1_JOB_COMPLETED,
        /**
         * Marked only by an ECI_ECSUPDATE_ACKNOWLEDGED event that refers to an ASC order
         * completion on this WA, not by the WA status change that marks ASC_DSCH_1_JOB_COMPLETED.
         */
        ASC_DSCH_1_JOB_COMPLETED_ACK,

        ASC_DSCH_2_JOB_DISPATCHED,
        ASC_DSCH_2_JOB_INITIALIZED,
        ASC_DSCH_2_JOB_SENT,
        ASC_DSCH_2_JOB_ACCEPTED,
        ASC_DSCH_2_JOB_LIFTED,
        ASC_DSCH_2_JOB_COMPLETED,
        ASC_DSCH_2_JOB_COMPLETED_ACK
    }

    /**
     * Creates the test instance.
     *
     * @param inTestName Name of the test.
     */
    @SuppressWarnings("UnusedDeclaration")
    public BaseQcTwinJobExecutionTestCase(@NotNull final String inTestName) {
        super(inTestName);
    }

    /**
     * If the candidate ECI adapter types are not configured, then skip the set up.
     */
    @Override
    protected void setUp() throws Exception {
        // When the helper reports that the candidate ECI adapter types are not configured,
        // super.setUp is skipped entirely. testQcTwinJobExecution separately checks
        // isEciInitialized before running anything.
        if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getCandidateEciAdapterTypes())) {
            return;
        }
        super.setUp();
    }

    /**
     * Must be called by a subclass before the test runs, because both fixtures are read
     * unconditionally by evaluateEventChecklist and by the verification methods.
     */
    protected void setData(final BasicVesselTwinLoadJobTestData inTwinLoadJobTestData,
                           final BasicVesselTwinDschJobTestData inTwinDschJobTestData) {
        _loadData = inTwinLoadJobTestData;
        _dschData = inTwinDschJobTestData;
    }

    public void testQcTwinJobExecution() throws BizViolation {
        // Returns quietly when ECI is not initialized; the debug message is not written at the
        // INFO level set for this logger.
        if (!isEciInitialized()) {
            LOGGER.debug("skipping");
            return;
        }

        // The checklist and the subclass fixture data are reset first, so that marks left from an
        // earlier run are cleared before the scenario starts waiting on them.
        resetCheckList();
        resetTestData();

        // Delegates to the base class; the overrides in this class supply the scenario steps, the
        // event evaluation and the outcome checks.
        assertScenarioWithMuleAndSchedulingAndDispatching();
    }

    @Override
    protected void performTestScenario() throws Exception {
        // The execution timer starts here and is reported in total once the last discharge
        // milestone has been reached.
        _timer.reportInterval("Start Execution Timer", true);

        //
        //  Wait for the laden AGV to arrive at the QC.
        waitForCheckListItem(CheckListItem.LADEN_AGV_LOAD_JOB_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);
        //
        //  Simulate TOS inserting command from ECN to execute job.
        insertQcLoad1Command();
        // The two load commands for the twin are inserted two seconds apart: first TEST0000011
        // from AGV.AGV01.F.F, then TEST0000012 from AGV.AGV01.R.F.
        Thread.sleep(2000);
        insertQcLoad2Command();
        //
        //  Verify that the first container is on the QC platform.
        waitForCheckListItem(CheckListItem.QC_LOAD_1_ON_PLATFORM, MAX_TESTCOMPLETION_TIME_SECS);
        //
        //  Simulate unit capture from QC.
        triggerLoadUnitCapture(UNIT_CAPTURE_OPERATION_IMAGE, "TEST0000011", "QC101_TEST0000011_REF");
        // For the first twin, Image is captured before Identify. The test then waits for
        // QC_LOAD_2_ON_PLATFORM before it identifies TEST0000012.
        triggerLoadUnitCapture(UNIT_CAPTURE_OPERATION_IDENTIFY, "TEST0000011", "QC101_TEST0000011_REF");
        waitForCheckListItem(CheckListItem.QC_LOAD_2_ON_PLATFORM, MAX_TESTCOMPLETION_TIME_SECS);

        triggerLoadUnitCapture(UNIT_CAPTURE_OPERATION_IDENTIFY, "TEST0000012", "QC101_TEST0000012_REF");
        // The load is taken as done when the second QC load WA completes. The scenario then waits
        // for UNLADEN_AGV_DSCH_JOB_ARRIVED, which any ATSHIPTOCOLLECTCNTR step-state event marks,
        // before starting the discharge.
        waitForCheckListItem(CheckListItem.QC_LOAD_2_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
        waitForCheckListItem(CheckListItem.UNLADEN_AGV_DSCH_JOB_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);
        //
        //  Simulate TOS inserting command from ECN for QCDSCH.
        insertQcDsch1Command();
        // The discharge commands are spaced the same way: QC102_TEST0000021_REF first, then
        // QC102_TEST0000022_REF two seconds later.
        Thread.sleep(2000);
        insertQcDsch2Command();
        //
        //  Verify that the first container is on the QC platform.
        waitForCheckListItem(CheckListItem.QC_DSCH_1_ON_PLATFORM, MAX_TESTCOMPLETION_TIME_SECS);
        //
        //  Simulate unit capture from QC.
        //  Image is only done for the first twin.
        triggerDschUnitCapture(UNIT_CAPTURE_OPERATION_IMAGE, "TEST0000021", "QC102_TEST0000021_REF");
        // As with the load, the first discharge twin gets Image then Identify, and the second gets
        // only Identify after it reaches QC102's platform.
        triggerDschUnitCapture(UNIT_CAPTURE_OPERATION_IDENTIFY, "TEST0000021", "QC102_TEST0000021_REF");
        waitForCheckListItem(CheckListItem.QC_DSCH_2_ON_PLATFORM, MAX_TESTCOMPLETION_TIME_SECS);

        triggerDschUnitCapture(UNIT_CAPTURE_OPERATION_IDENTIFY, "TEST0000022", "QC102_TEST0000022_REF");
        // The scenario ends only after both ASC discharge acknowledgements and the laden AGV
        // discharge completion. Items not awaited here, such as QC_DSCH_2_JOB_COMPLETED, are left
        // to reportAndAssertCheckList.
        waitForCheckListItem(CheckListItem.ASC_DSCH_1_JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);
        waitForCheckListItem(CheckListItem.ASC_DSCH_2_JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);
        waitForCheckListItem(CheckListItem.LADEN_AGV_DSCH_1_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

        _timer.reportTotalInterval("End Execution Timer");

        reportAndAssertCheckList();
    }

    /**
     * Verify the twin load and discharge jobs' data is consistent with what's in the TOS.
     */
    @Override
    protected void verifyTestOutcome() throws BizViolation {
        // Methods that read entities open and close their own Hibernate session. The AutoDb checks
        // go through getEciAssertionHelper, using the WA and WI gkeys captured while events were
        // evaluated.
        checkWorkAssignments();
        checkWorkInstructions();
        checkUnitFacilityVisit();
        checkChes();
        checkEcEvents();
        checkAutoDbAscOrders();
        checkAutoDbAscCommands();

        checkAutoDbAgvOrders();
        checkAutoDbAgvCommands();

        checkAutoDbQcOrders();
        checkAutoDbQcCommands();

        checkAutoDbWorkInstructionStatus();
    }

    /**
     * Implemented by each subclass to prepare its fixtures; it is called after resetCheckList and
     * before the scenario, and may throw BizViolation.
     */
    protected abstract void resetTestData() throws BizViolation;

    /**
     * {@inheritDoc}
     */
    @Override
    protected ICheckListItem[] getCheckListItemValues() {
        // Gives the base class this class's checklist items, so the base checklist works on
        // CheckListItem.
        return CheckListItem.values();
    }

    /**
     * Evaluate each event received from the twin job workflows, handling relevant metafields and/or state
     * changes on the affected entity.  Mark checklist items as indicated by relevant state changes.
     *
     * @param inMessage The {@link MuleMessage} being evaluated for test criteria, whose payload is an
     *                  instance of type {@link BaseBusEvent}.
     */
    @Override
    protected void evaluateEventChecklist(@NotNull final MuleMessage inMessage) throws BizViolation {
        // The payload is cast to BaseBusEvent unconditionally, so each message routed here must
        // carry one. The blocks below are independent ifs, so a single event can mark several
        // items.
        final BaseBusEvent inEvent = (BaseBusEvent)inMessage.getPayload();
        LOGGER.debug("EventType[" + inEvent.getEventType() + "] " +
                "CorrelationId[" + inMessage.getCorrelationId() + "] " +
                "Recipients[" + inMessage.getOutboundProperty("recipients") + "]");

        // Non-null only for work-instruction events; the WI blocks below are skipped when it is
        // null.
        final ValueObject wiVao = getWiVaoIfEventForWorkInstruction(inEvent);

        //
        //  ASC WA's.
        if (_loadData.getFetchChe1Gkey() != null && _loadData.getFetchChe1Gkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
            // The first WA event for the load's first fetch CHE fills the first ASC load slot, the
            // second fills the second slot, and a third calls fail. Because the gkey is stored
            // here, the same event also matches the ASC load status-change check further down in
            // this method.
            if (_fetchAscLoad1WaGkey.equals(-1L)) {
                _fetchAscLoad1WaGkey = (Serializable)inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                markCheckListItem(CheckListItem.ASC_LOAD_1_JOB_DISPATCHED);
            } else if (_fetchAscLoad2WaGkey.equals(-1L)) {
                _fetchAscLoad2WaGkey = (Serializable)inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                markCheckListItem(CheckListItem.ASC_LOAD_2_JOB_DISPATCHED);
            } else {
                fail("unexpected WA created for " + "ASC01"); //NON-NLS
            }
        }

        //
        //  QC WA's.
        if (_loadData.getPutChe1Gkey() != null && _loadData.getPutChe1Gkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
            // Same two-slot scheme for the load's first put CHE, which the failure message names
            // QC101. Each WA created marks a QC load job as started.
            if (_qcLoad1WaGkey.equals(-1L)) {
                _qcLoad1WaGkey = (Serializable)inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                markCheckListItem(CheckListItem.QC_LOAD_1_JOB_STARTED);
            } else if (_qcLoad2WaGkey.equals(-1L)) {
                _qcLoad2WaGkey = (Serializable)inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                markCheckListItem(CheckListItem.QC_LOAD_2_JOB_STARTED);
            } else {
                fail("unexpected WA created for " + "QC101"); //NON-NLS
            }
        }
        
        // The discharge fixture's first fetch CHE supplies the two QC discharge WAs, which the
        // failure message names QC102.
        if (_dschData.getFetchChe1Gkey() != null && _dschData.getFetchChe1Gkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
            if (_qcDsch1WaGkey.equals(-1L)) {
                _qcDsch1WaGkey = (Serializable)inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                markCheckListItem(CheckListItem.QC_DSCH_1_JOB_STARTED);
            } else if (_qcDsch2WaGkey.equals(-1L)) {
                _qcDsch2WaGkey = (Serializable)inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                markCheckListItem(CheckListItem.QC_DSCH_2_JOB_STARTED);
            } else {
                fail("unexpected WA created for " + "QC102"); //NON-NLS
            }
        }

        // The discharge fixture's first put CHE supplies the two ASC discharge WAs, which the
        // failure message names ASC02.
        if (_dschData.getPutChe1Gkey() != null && _dschData.getPutChe1Gkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
            if (_putAscDsch1WaGkey.equals(-1L)) {
                _putAscDsch1WaGkey = (Serializable)inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                markCheckListItem(CheckListItem.ASC_DSCH_1_JOB_DISPATCHED);
            } else if (_putAscDsch2WaGkey.equals(-1L)) {
                _putAscDsch2WaGkey = (Serializable)inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                markCheckListItem(CheckListItem.ASC_DSCH_2_JOB_DISPATCHED);
            } else {
                fail("unexpected WA created for " + "ASC02"); //NON-NLS
            }
        }

        //
        //  Mark the ASC job as lifted when the move is carry underway.
        if (wiVao != null && WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE))) {
            // A CARRY_UNDERWAY WI is matched, through its CHE work assignment, against each of the
            // four ASC WA gkeys. For each match, the WI's own key is kept for the WI checks and
            // the lifted item is marked. An unfilled slot compares its -1 sentinel instead.
            if (_fetchAscLoad1WaGkey.equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
                _fetchLoad1WiGkey = wiVao.getEntityPrimaryKey();
                markCheckListItem(CheckListItem.ASC_LOAD_1_JOB_LIFTED);
            }
            
            if (_fetchAscLoad2WaGkey.equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
                _fetchLoad2WiGkey = wiVao.getEntityPrimaryKey();
                markCheckListItem(CheckListItem.ASC_LOAD_2_JOB_LIFTED);
            }
            if (_putAscDsch1WaGkey.equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
                _putDisch1WiGkey = wiVao.getEntityPrimaryKey();
                markCheckListItem(CheckListItem.ASC_DSCH_1_JOB_LIFTED);
            }
            if (_putAscDsch2WaGkey.equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
                _putDisch2WiGkey = wiVao.getEntityPrimaryKey();
                markCheckListItem(CheckListItem.ASC_DSCH_2_JOB_LIFTED);
            }
        }

        // AGV work assignments are learned from WIs flagged for ITV dispatch, and only the first
        // container of each twin is looked at. checkEcEvents later checks the second container
        // against the same AGV WA gkeys.
        if (wiVao != null && (Boolean)wiVao.getFieldValue(MovesField.WI_EC_STATE_ITV_DISPATCH)) {
            if ("TEST0000011".equals(wiVao.getFieldValue(UnitField.WI_UNIT_ID))) {
                // At PLANNED, the first ITV WA seen is stored as the unladen one. A later
                // CARRY_UNDERWAY WI whose ITV WA differs from it becomes the laden one, so a WI
                // still on the unladen WA is not recorded as laden. Each slot is filled once.
                if (WiMoveStageEnum.PLANNED.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)) && _unladenAgvLoadWaGkey.equals(-1L)) {
                    _unladenAgvLoadWaGkey = (Serializable)wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT);
                    markCheckListItem(CheckListItem.UNLADEN_AGV_LOAD_JOB_DISPATCHED);
                } else if (WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE))
                        && !_unladenAgvLoadWaGkey.equals(wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT))
                        && _ladenAgvLoadWaGkey.equals(-1L)) {
                    _ladenAgvLoadWaGkey = (Serializable)wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT);
                    markCheckListItem(CheckListItem.LADEN_AGV_LOAD_JOB_DISPATCHED);
                }
            } else if ("TEST0000021".equals(wiVao.getFieldValue(UnitField.WI_UNIT_ID))) {
                // Same scheme for the discharge twin, except that the laden WA may also be taken
                // at FETCH_UNDERWAY as well as CARRY_UNDERWAY.
                if (WiMoveStageEnum.PLANNED.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)) && _unladenAgvDschWaGkey.equals(-1L)) {
                    _unladenAgvDschWaGkey = (Serializable)wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT);
                    markCheckListItem(CheckListItem.UNLADEN_AGV_DSCH_JOB_DISPATCHED);
                } else if ((WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE))
                            || WiMoveStageEnum.FETCH_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)))
                        && !_unladenAgvDschWaGkey.equals(wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT))
                        && _ladenAgvDsch1WaGkey.equals(-1L)) {
                    _ladenAgvDsch1WaGkey = (Serializable)wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT);
                    markCheckListItem(CheckListItem.LADEN_AGV_DSCH_1_JOB_DISPATCHED);
                }
            }
        }
        

        //
        //  CHE events.
        //  AGV arriving to collect a container.
        if (CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
            // Step-state items are marked for any event that carries the state, with no filter on
            // CHE or WA.
            markCheckListItem(CheckListItem.UNLADEN_AGV_LOAD_JOB_ARRIVED);
        } else if (CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
            markCheckListItem(CheckListItem.UNLADEN_AGV_DSCH_JOB_ARRIVED);
        }

        //  AGV arriving to drop a container.
        if (CheJobStepStateEnum.ATSHIPTODROPCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
            // Arrival to drop uses the same rule: ATSHIPTODROPCNTR marks the laden load arrival
            // and ATROWTODROPCNTR marks the laden discharge arrival.
            markCheckListItem(CheckListItem.LADEN_AGV_LOAD_JOB_ARRIVED);
        } else if (CheJobStepStateEnum.ATROWTODROPCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
            markCheckListItem(CheckListItem.LADEN_AGV_DSCH_1_JOB_ARRIVED);
        }

        //  Unit capture processing.
        if (BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED.getName().equals(inEvent.getEventType())) {
            // Identify events are matched on both the unit id and the QC reference sent by the
            // trigger helpers. For example, TEST0000012 with QC101_TEST0000012_REF marks
            // QC_LOAD_2_IDENTIFIED.
            final String eventEquipmentId = (String)inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ID);
            final String eventRefId = (String)inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCE);
            if ("TEST0000011".equals(eventEquipmentId)
                    && "QC101_TEST0000011_REF".equals(eventRefId)) {
                markCheckListItem(CheckListItem.QC_LOAD_1_IDENTIFIED);
            }
            if ("TEST0000012".equals(eventEquipmentId)
                    && "QC101_TEST0000012_REF".equals(eventRefId)) {
                markCheckListItem(CheckListItem.QC_LOAD_2_IDENTIFIED);
            }
            if ("TEST0000021".equals(eventEquipmentId)
                    && "QC102_TEST0000021_REF".equals(eventRefId)) {
                markCheckListItem(CheckListItem.QC_DSCH_1_IDENTIFIED);
            }
            if ("TEST0000022".equals(eventEquipmentId)
                    && "QC102_TEST0000022_REF".equals(eventRefId)) {
                markCheckListItem(CheckListItem.QC_DSCH_2_IDENTIFIED);
            }
        }

        // Image items exist only for the first twin of each job, matching the Image captures in
        // performTestScenario.
        if (BusEventTypeEnum.ECI_QC_CONTAINER_IMAGE_CAPTURED.getName().equals(inEvent.getEventType())) {
            final String eventEquipmentId = (String)inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ID);
            final String eventRefId = (String)inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCE);
            if ("TEST0000011".equals(eventEquipmentId)
                    && "QC101_TEST0000011_REF".equals(eventRefId)) {
                markCheckListItem(CheckListItem.QC_LOAD_1_IMAGE_CAPTURED);
            }
            if ("TEST0000021".equals(eventEquipmentId)
                    && "QC102_TEST0000021_REF".equals(eventRefId)) {
                markCheckListItem(CheckListItem.QC_DSCH_1_IMAGE_CAPTURED);
            }
        }

        //  ASC load, checking the job is in appropriate state.
        if (_fetchAscLoad1WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            // markCheckListWaStatusChange receives the four status items for this WA and decides
            // from the event which one to mark. The same pattern is repeated below for each AGV
            // and ASC WA.
            markCheckListWaStatusChange(inEvent,
                    CheckListItem.ASC_LOAD_1_JOB_INITIALIZED,
                    CheckListItem.ASC_LOAD_1_JOB_SENT,
                    CheckListItem.ASC_LOAD_1_JOB_ACCEPTED,
                    CheckListItem.ASC_LOAD_1_JOB_COMPLETED);
        }
        
        if (_fetchAscLoad2WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            markCheckListWaStatusChange(inEvent,
                    CheckListItem.ASC_LOAD_2_JOB_INITIALIZED,
                    CheckListItem.ASC_LOAD_2_JOB_SENT,
                    CheckListItem.ASC_LOAD_2_JOB_ACCEPTED,
                    CheckListItem.ASC_LOAD_2_JOB_COMPLETED);
        }

        //  AGV load jobs.
        if (_unladenAgvLoadWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            markCheckListWaStatusChange(inEvent,
                    CheckListItem.UNLADEN_AGV_LOAD_JOB_INITIALIZED,
                    CheckListItem.UNLADEN_AGV_LOAD_JOB_SENT,
                    CheckListItem.UNLADEN_AGV_LOAD_JOB_ACCEPTED,
                    CheckListItem.UNLADEN_AGV_LOAD_JOB_COMPLETED);
        }
        if (_ladenAgvLoadWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            markCheckListWaStatusChange(inEvent,
                    CheckListItem.LADEN_AGV_LOAD_JOB_INITIALIZED,
                    CheckListItem.LADEN_AGV_LOAD_JOB_SENT,
                    CheckListItem.LADEN_AGV_LOAD_JOB_ACCEPTED,
                    CheckListItem.LADEN_AGV_LOAD_JOB_COMPLETED);
        }

        //  QC load on platform
        if ("QC101".equals(inEvent.getFieldValue(ArgoField.ECEVENT_CHE_NAME))
                && "QC101WL.1".equals(inEvent.getFieldValue(ArgoField.ECEVENT_LOC_SLOT))
                && "QCPL".equals(inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION))
                && _qcLoad1WaGkey.equals(inEvent.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY))
                && !((Long)inEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE)).equals(44L)) {
            // The platform item is marked only for a QCPL EC event from QC101 at slot QC101WL.1 on
            // the first QC load WA whose sub type is not 44; the second twin uses slot QC101WH.1.
            // The sub type is cast to Long, so these events have to carry it.
            markCheckListItem(CheckListItem.QC_LOAD_1_ON_PLATFORM);
            
            // While the load is still running, the discharge carry WIs are given the discharge
            // carry CHE as their intended CHE. The discharge commands are inserted only later,
            // after QC_LOAD_2_JOB_COMPLETED and UNLADEN_AGV_DSCH_JOB_ARRIVED.
            startHibernateAtYard1111();
            _dschData.getCarryWi1().setFieldValue(MovesField.WI_INTENDED_CHE, _dschData.getCarryChe());
            _dschData.getCarryWi2().setFieldValue(MovesField.WI_INTENDED_CHE, _dschData.getCarryChe());
            endHibernate();
        }
        
        if ("QC101".equals(inEvent.getFieldValue(ArgoField.ECEVENT_CHE_NAME))
                && "QC101WH.1".equals(inEvent.getFieldValue(ArgoField.ECEVENT_LOC_SLOT))
                && "QCPL".equals(inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION))
                && _qcLoad2WaGkey.equals(inEvent.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY))
                && !((Long)inEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE)).equals(44L)) {
            markCheckListItem(CheckListItem.QC_LOAD_2_ON_PLATFORM);
        }

        //  When QC load 1 job, check that the QC job completes by checking the WA.
        if (_qcLoad1WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))
                && WaStatusEnum.COMPLETED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
            // QC load completion comes from a WA event for the stored QC WA with status COMPLETED,
            // not from EC events.
            markCheckListItem(CheckListItem.QC_LOAD_1_JOB_COMPLETED);
        }
        
        //  When QC load 2 job, check that the QC job completes by checking the WA.
        if (_qcLoad2WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))
                && WaStatusEnum.COMPLETED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
            markCheckListItem(CheckListItem.QC_LOAD_2_JOB_COMPLETED);
        }

        
        //
        //  QC discharge
        //  UNLADEN_AGV_DSCH_JOB_DISPATCHED
        if (_unladenAgvDschWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            // The unladen AGV discharge WA goes through the same four-step status marking as the
            // load AGV WAs.
            markCheckListWaStatusChange(inEvent,
                    CheckListItem.UNLADEN_AGV_DSCH_JOB_INITIALIZED,
                    CheckListItem.UNLADEN_AGV_DSCH_JOB_SENT,
                    CheckListItem.UNLADEN_AGV_DSCH_JOB_ACCEPTED,
                    CheckListItem.UNLADEN_AGV_DSCH_JOB_COMPLETED);
        }

        //  Check QC is on platform.
        if ("QC102".equals(inEvent.getFieldValue(ArgoField.ECEVENT_CHE_NAME))
                && "QC102WL.1".equals(inEvent.getFieldValue(ArgoField.ECEVENT_LOC_SLOT))
                && "QCPL".equals(inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION))
                && _qcDsch1WaGkey.equals(inEvent.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY))
                && !((Long)inEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE)).equals(44L)) {
            // The discharge platform checks mirror the load ones on QC102, with QC102WL.1 for the
            // first twin and QC102WH.1 for the second, and the same sub type exclusion.
            markCheckListItem(CheckListItem.QC_DSCH_1_ON_PLATFORM);
        }
        
        //  Check QC is on platform.
        if ("QC102".equals(inEvent.getFieldValue(ArgoField.ECEVENT_CHE_NAME))
                && "QC102WH.1".equals(inEvent.getFieldValue(ArgoField.ECEVENT_LOC_SLOT))
                && "QCPL".equals(inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION))
                && _qcDsch2WaGkey.equals(inEvent.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY))
                && !((Long)inEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE)).equals(44L)) {
            markCheckListItem(CheckListItem.QC_DSCH_2_ON_PLATFORM);
        }

        //  When QC dsch job, check that the QC job completes by checking the WA.
        if (_qcDsch1WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))
                && WaStatusEnum.COMPLETED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
            markCheckListItem(CheckListItem.QC_DSCH_1_JOB_COMPLETED);
        }
        //  When QC discharge 2 job, check that the QC job completes by checking the WA.
        if (_qcDsch2WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))
                && WaStatusEnum.COMPLETED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
            markCheckListItem(CheckListItem.QC_DSCH_2_JOB_COMPLETED);
        }

        //  Laden AGV from platform.
        if (_ladenAgvDsch1WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            // Only one laden AGV discharge WA is tracked, and checkEcEvents and
            // checkAutoDbAgvOrders expect both discharge containers on it.
            markCheckListWaStatusChange(inEvent,
                    CheckListItem.LADEN_AGV_DSCH_1_JOB_INITIALIZED,
                    CheckListItem.LADEN_AGV_DSCH_1_JOB_SENT,
                    CheckListItem.LADEN_AGV_DSCH_1_JOB_ACCEPTED,
                    CheckListItem.LADEN_AGV_DSCH_1_JOB_COMPLETED);
        }

        //  Checking ASC discharge jobs.
        if (_putAscDsch1WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            markCheckListWaStatusChange(inEvent,
                    CheckListItem.ASC_DSCH_1_JOB_INITIALIZED,
                    CheckListItem.ASC_DSCH_1_JOB_SENT,
                    CheckListItem.ASC_DSCH_1_JOB_ACCEPTED,
                    CheckListItem.ASC_DSCH_1_JOB_COMPLETED);
            // Inside this WA match, an ECI_ECSUPDATE_ACKNOWLEDGED event whose ECI bus event type
            // metafield is ECI_ASC_ORDER_COMPLETED marks the acknowledgement item that
            // performTestScenario waits on.
            if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType())
                    && BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(
                    inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
                markCheckListItem(CheckListItem.ASC_DSCH_1_JOB_COMPLETED_ACK);
            }
        }
        if (_putAscDsch2WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            markCheckListWaStatusChange(inEvent,
                    CheckListItem.ASC_DSCH_2_JOB_INITIALIZED,
                    CheckListItem.ASC_DSCH_2_JOB_SENT,
                    CheckListItem.ASC_DSCH_2_JOB_ACCEPTED,
                    CheckListItem.ASC_DSCH_2_JOB_COMPLETED);
            if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType())
                    && BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(
                    inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
                markCheckListItem(CheckListItem.ASC_DSCH_2_JOB_COMPLETED_ACK);
            }
        }
    }

    protected void checkWorkAssignments() {
        // All twelve captured WA gkeys must refer to completed WAs; a slot never filled during the
        // scenario still holds -1 here.
        startHibernateWithEciUser();
        //
        //  Check the WA's are all complete.
        assertWaComplete(_fetchAscLoad1WaGkey);
        assertWaComplete(_fetchAscLoad2WaGkey);
        assertWaComplete(_unladenAgvLoadWaGkey);
        assertWaComplete(_ladenAgvLoadWaGkey);
        assertWaComplete(_qcLoad1WaGkey);
        assertWaComplete(_qcLoad2WaGkey);
        assertWaComplete(_qcDsch1WaGkey);
        assertWaComplete(_qcDsch2WaGkey);
        assertWaComplete(_unladenAgvDschWaGkey);
        assertWaComplete(_ladenAgvDsch1WaGkey);
        assertWaComplete(_putAscDsch1WaGkey);
        assertWaComplete(_putAscDsch2WaGkey);
        endHibernate();
    }

    protected void checkWorkInstructions() {
        // The fetch WIs are checked by their captured keys, while the carry WIs come straight from
        // the fixtures.
        startHibernateWithEciUser();
        //
        //  Check the WI's are all complete.
        assertWiComplete(_fetchLoad1WiGkey);
        assertWiComplete(_fetchLoad2WiGkey);

        // Both load carry WIs must be COMPLETE and flagged as a twin put.
        WorkInstruction wi = _loadData.getCarryWi1();
        assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());
        assertEquals(Boolean.TRUE, wi.getMvhsTwinPut());
        
        wi = _loadData.getCarryWi2();
        assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());
        assertEquals(Boolean.TRUE, wi.getMvhsTwinPut());

        //  Check the twin discharges go to different jobs on the WS.
        final WorkInstruction dschCarryWi1 = _dschData.getCarryWi1();
        assertEquals(WiMoveStageEnum.COMPLETE, dschCarryWi1.getWiMoveStage());
        final WorkInstruction dschCarryWi2 = _dschData.getCarryWi2();
        assertEquals(WiMoveStageEnum.COMPLETE, dschCarryWi2.getWiMoveStage());
        // isSamePosition on the two to-positions must be false, and the failure message shows both
        // positions.
        assertFalse("expected twin discharges to go through different WS TPs, found " + //NON-NLS
                    dschCarryWi1.getWiToPosition() + ", " +
                    dschCarryWi2.getWiToPosition(),
                    dschCarryWi1.getWiToPosition().isSamePosition(dschCarryWi2.getWiToPosition()));

        assertWiComplete(_putDisch1WiGkey);
        assertWiComplete(_putDisch2WiGkey);

        // Both discharge carry WIs must also be flagged as twin carry and twin fetch.
        wi = _dschData.getCarryWi1();
        assertEquals(Boolean.TRUE, wi.getMvhsTwinCarry());
        assertEquals(Boolean.TRUE, wi.getMvhsTwinFetch());
        
        wi = _dschData.getCarryWi2();
        assertEquals(Boolean.TRUE, wi.getMvhsTwinCarry());
        assertEquals(Boolean.TRUE, wi.getMvhsTwinFetch());

        // The session is closed before assertWiMvhsCheIdFields, which opens its own.
        endHibernate();

        assertWiMvhsCheIdFields();
    }

    protected void assertWiMvhsCheIdFields() {
        startHibernateWithEciUser();
        
        // The fetch WIs are rehydrated from the captured keys inside this session, and each of the
        // four WIs is checked only when it is non-null.
        final WorkInstruction fetchWi1 = WorkInstruction.hydrate(_fetchLoad1WiGkey);
        final WorkInstruction fetchWi2 = WorkInstruction.hydrate(_fetchLoad2WiGkey);
        final WorkInstruction carryWi1 = _loadData.getCarryWi1();
        final WorkInstruction carryWi2 = _loadData.getCarryWi2();

        //  Check the move history che id fields.
        if (carryWi1 != null) {
            // Load carry WIs are expected to show ASC01, AGV01 and QC101 in that order, while the
            // fetch WIs show ASC01 in all three places.
            assertMoveHistoryCheId(carryWi1, "ASC01", "AGV01", "QC101");
        }
        if (carryWi2 != null) {
            assertMoveHistoryCheId(carryWi2, "ASC01", "AGV01", "QC101");
        }
        
        if (fetchWi1 != null) {
            assertMoveHistoryCheId(fetchWi1, "ASC01", "ASC01", "ASC01");
        }

        if (fetchWi2 != null) {
            assertMoveHistoryCheId(fetchWi2, "ASC01", "ASC01", "ASC01");
        }
        endHibernate();
    } 

    private void checkChes() {
        // The six listed CHEs, taken from both fixtures, must all be back at IDLE after both jobs.
        startHibernateWithEciUser();
        //
        //  Check each CHE is back to idle.
        assertEquals(CheJobStepStateEnum.IDLE, _loadData.getFetchChe1().getCheJobStepStateEnum());
        assertEquals(CheJobStepStateEnum.IDLE, _loadData.getFetchChe2().getCheJobStepStateEnum());
        assertEquals(CheJobStepStateEnum.IDLE, _loadData.getCarryChe().getCheJobStepStateEnum());
        assertEquals(CheJobStepStateEnum.IDLE, _dschData.getCarryChe().getCheJobStepStateEnum());
        assertEquals(CheJobStepStateEnum.IDLE, _dschData.getPutChe1().getCheJobStepStateEnum());
        assertEquals(CheJobStepStateEnum.IDLE, _dschData.getPutChe2().getCheJobStepStateEnum());
        endHibernate();
    }

    /**
     * Verify that the Unit Facility Visit's last known position and transit state are correct.
     */
    protected void checkUnitFacilityVisit() {
        startHibernateWithEciUser();
        // Load units must end at their fixture destinations with transit state S60_LOADED, and
        // discharge units at theirs with S40_YARD. Positions are compared by slot only.
        assertEquals("last known pos of UFV 1", _loadData.getDestination1(), _loadData.getUfv1().getUfvLastKnownPosition().getPosSlot());
        assertEquals("last known pos of UFV 2", _loadData.getDestination2(), _loadData.getUfv2().getUfvLastKnownPosition().getPosSlot());
        
        assertEquals("Unit facility visit's transit state should be ", UfvTransitStateEnum.S60_LOADED, _loadData.getUfv1().getUfvTransitState());
        assertEquals("Unit facility visit's transit state should be ", UfvTransitStateEnum.S60_LOADED, _loadData.getUfv2().getUfvTransitState());

        assertEquals(_dschData.getDestination1(), _dschData.getUfv1().getUfvLastKnownPosition().getPosSlot());
        assertEquals(_dschData.getDestination2(), _dschData.getUfv2().getUfvLastKnownPosition().getPosSlot());
        
        assertEquals("Unit facility visit's transit state should be ", UfvTransitStateEnum.S40_YARD, _dschData.getUfv1().getUfvTransitState());
        assertEquals("Unit facility visit's transit state should be ", UfvTransitStateEnum.S40_YARD, _dschData.getUfv2().getUfvTransitState());
        endHibernate();
    }

    protected void checkEcEvents() {
        // All equipment event checks share one session, and reportUncheckedEcEvents runs only
        // after all the assertions above.
        startHibernateWithEciUser();
        //
        //  Check the load job.
        checkAscContainerMoveEvents("ASC01", _fetchAscLoad1WaGkey, "TEST0000011");
        checkAscContainerMoveEvents("ASC01", _fetchAscLoad2WaGkey, "TEST0000012");
        checkAgvReceiveFromAscEvents("AGV01", _unladenAgvLoadWaGkey, "TEST0000011");
        checkAgvReceiveFromAscEvents("AGV01", _unladenAgvLoadWaGkey, "TEST0000012");
        checkAgvDeliverToQcEvents("AGV01", _ladenAgvLoadWaGkey, "TEST0000011");
        checkAgvDeliverToQcEvents("AGV01", _ladenAgvLoadWaGkey, "TEST0000012");
        // Platform position qc3, ending WS.L, pairs with the first twin's spreader positions
        // ending in L, and qc4, ending WS.H, pairs with the second twin's H positions. This is the
        // same L and H split as in the insert commands.
        final String qc3 = "QCPLATFORM.QC101.WS.L"; //NON-NLS
        checkQcKnownCntrMoveViaPlatformEvents("QC101",
                _qcLoad1WaGkey,
                "TEST0000011",
                "QC101_TEST0000011_REF", //NON-NLS
                "QCSPREADER.QC101.P.C.L", //NON-NLS
                qc3,
                "QCSPREADER.QC101.M.C.L", //NON-NLS
                BasicVesselTwinLoadJobTestData.AUTODB_POS_1_DESTINATION,
                true);

        final String qc4 = "QCPLATFORM.QC101.WS.H"; //NON-NLS
        checkQcKnownCntrMoveViaPlatformEvents("QC101",
                _qcLoad2WaGkey,
                "TEST0000012",
                "QC101_TEST0000012_REF", //NON-NLS
                "QCSPREADER.QC101.P.C.H", //NON-NLS
                qc4,
                "QCSPREADER.QC101.M.C.H", //NON-NLS
                BasicVesselTwinLoadJobTestData.AUTODB_POS_2_DESTINATION,
                true);
        //
        //  Check the dsch job.
        checkAgvReceiveFromQcEvents("AGV01", _unladenAgvDschWaGkey, "TEST0000021");
        // Both discharge units are checked against the one unladen AGV discharge WA. The
        // unknown-container platform checks end on AHT.AGV01.F.F for the first twin and
        // AHT.AGV01.R.F for the second.
        checkAgvReceiveFromQcEvents("AGV01", _unladenAgvDschWaGkey, "TEST0000022");
        checkQcUnknownCntrMoveViaPlatformEvents("QC102",
                _qcDsch1WaGkey,
                "TEST0000021",
                "QC102_TEST0000021_REF", //NON-NLS
                "QCSPREADER.QC102.M.C.L", //NON-NLS
                "QCPLATFORM.QC102.WS.L", //NON-NLS
                "QCSPREADER.QC102.P.C.L", //NON-NLS
                "AHT.AGV01.F.F", //NON-NLS
                true);
        checkQcUnknownCntrMoveViaPlatformEvents("QC102",
                _qcDsch2WaGkey,
                "TEST0000022",
                "QC102_TEST0000022_REF", //NON-NLS
                "QCSPREADER.QC102.M.C.H", //NON-NLS
                "QCPLATFORM.QC102.WS.H", //NON-NLS
                "QCSPREADER.QC102.P.C.H", //NON-NLS
                "AHT.AGV01.R.F", //NON-NLS
                true);
        checkAgvDeliverToAscEvents("AGV01", _ladenAgvDsch1WaGkey, "TEST0000021");
        checkAgvDeliverToAscEvents("AGV01", _ladenAgvDsch1WaGkey, "TEST0000022");
        checkAscContainerMoveEvents("ASC02", _putAscDsch1WaGkey, "TEST0000021");
        checkAscContainerMoveEvents("ASC02", _putAscDsch2WaGkey, "TEST0000022");
        //
        //  Check the unit capture events.
        //  Load job.
        
        assertEcEvent(_loadData.getPutChe1Name(),
        			  "UCIM",
                      _qcLoad1WaGkey,
                      null,
                      "QC101_TEST0000011_REF", //NON-NLS
                      null,
                      null,
                      true);
        
        // For unit capture, UCIM is expected only for the first twin's QC WA and UCID for each
        // twin, matched by QC reference with the other optional arguments null.
        assertEcEvent(_loadData.getPutChe1Name(),
        			  "UCID",
        			  _qcLoad1WaGkey,
        			  null,
        			  "QC101_TEST0000011_REF", //NON-NLS
        			  null,
        			  null,
        			  true);
        
        // The second load twin is looked up under the load fixture's second put CHE name, while
        // both discharge twins use the discharge fixture's first fetch CHE name.
        assertEcEvent(_loadData.getPutChe2Name(),
        			  "UCID",
        			  _qcLoad2WaGkey,
        			  null,
        			  "QC101_TEST0000012_REF", //NON-NLS
        			  null,
                      null,
                      true);
        
        //  Dsch job.
        assertEcEvent(_dschData.getFetchChe1Name(),
        			  "UCIM",
                      _qcDsch1WaGkey,
                      null,
                      "QC102_TEST0000021_REF", //NON-NLS
                      null,
                      null,
                      true);
        
        assertEcEvent(_dschData.getFetchChe1Name(),
        			  "UCID",
        			  _qcDsch1WaGkey,
        			  null,
        			  "QC102_TEST0000021_REF", //NON-NLS
        			  null,
                      null,
                      true);
        
        assertEcEvent(_dschData.getFetchChe1Name(),
        			  "UCID",
                      _qcDsch2WaGkey,
                      null,
                      "QC102_TEST0000022_REF", //NON-NLS
                      null,
                      null,
                      true);
        reportUncheckedEcEvents();
        endHibernate();
    }

    /**
     * ASC orders must be completed with the listed from and to positions. The load twins go from
     * different yard slots to WSTP.01WS.1.043.1 and WSTP.01WS.1.041.1. The first discharge order
     * has no from position, and the second comes from WSTP.02WS.1.041.1.
     */
    private void checkAutoDbAscOrders() throws BizViolation {
        //
        //  Load job.
        getEciAssertionHelper().assertAscOrderCompleted(
                _fetchAscLoad1WaGkey,
                "ASC01",
                "TEST0000011",
                "YARD.01ASC.1.011.1",
                "WSTP.01WS.1.043.1",
                null);

        getEciAssertionHelper().assertAscOrderCompleted(
                _fetchAscLoad2WaGkey,
                "ASC01",
                "TEST0000012",
                "YARD.01ASC.3.013.1",
                "WSTP.01WS.1.041.1",
                null);

        //
        //  Discharge job.
        getEciAssertionHelper().assertAscOrderCompleted(
                _putAscDsch1WaGkey,
                "ASC02",
                "TEST0000021",
                null,
                "YARD.02ASC.1.013.1",
                null);
        getEciAssertionHelper().assertAscOrderCompleted(
                _putAscDsch2WaGkey,
                "ASC02",
                "TEST0000022",
                "WSTP.02WS.1.041.1",
                "YARD.02ASC.3.015.1",
                null);
    }

    /**
     * ASC commands repeat the order expectations without the trailing argument.
     */
    private void checkAutoDbAscCommands() throws BizViolation {
        getEciAssertionHelper().assertAscCommandCompleted(
                _fetchAscLoad1WaGkey,
                "ASC01",
                "TEST0000011",
                "YARD.01ASC.1.011.1",
                "WSTP.01WS.1.043.1");

        getEciAssertionHelper().assertAscCommandCompleted(
                _fetchAscLoad2WaGkey,
                "ASC01",
                "TEST0000012",
                "YARD.01ASC.3.013.1",
                "WSTP.01WS.1.041.1");

        //
        //  Discharge job.
        getEciAssertionHelper().assertAscCommandCompleted(
                _putAscDsch1WaGkey,
                "ASC02",
                "TEST0000021",
                null,
                "YARD.02ASC.1.013.1");
        getEciAssertionHelper().assertAscCommandCompleted(
                _putAscDsch2WaGkey,
                "ASC02",
                "TEST0000022",
                "WSTP.02WS.1.041.1",
                "YARD.02ASC.3.015.1");
    }

    /**
     * Load AGV orders carry both units with their carry WI gkeys: RECEIVE at WSTP.01WS.1 with
     * UNKNOWN for each, and DELIVER at QCTP.QC101 with LOWBOLLARD. The work queue name comes from
     * the first carry WI for the receive order and from the second for the deliver order.
     */
    private void checkAutoDbAgvOrders() throws BizViolation {
        getEciAssertionHelper().assertAgvOrderCompleted(
                _unladenAgvLoadWaGkey,
                "AGV01",
                "RECEIVE",
                "TEST0000011",
                (Long)_loadData.getCarryWi1Gkey(),
                "UNKNOWN",
                "TEST0000012",
                (Long)_loadData.getCarryWi2Gkey(),
                "UNKNOWN",
                "WSTP.01WS.1",
                getWqNameFromWiGkey(_loadData.getCarryWi1Gkey()));

        getEciAssertionHelper().assertAgvOrderCompleted(
                _ladenAgvLoadWaGkey,
                "AGV01",
                "DELIVER",
                "TEST0000011",
                (Long)_loadData.getCarryWi1Gkey(),
                "LOWBOLLARD",
                "TEST0000012",
                (Long)_loadData.getCarryWi2Gkey(),
                "LOWBOLLARD",
                "QCTP.QC101", //NON-NLS
                getWqNameFromWiGkey(_loadData.getCarryWi2Gkey()));
        
        //
        //  Dsch job.
        getEciAssertionHelper().assertAgvOrderCompleted(
                _unladenAgvDschWaGkey,
                "AGV01",
                "RECEIVE",
                null,
                null,
                "UNKNOWN",
                null,
                null,
                "UNKNOWN",
                "QCTP.QC102", //NON-NLS
                getWqNameFromWiGkey(_dschData.getCarryWi1Gkey()));

        // The unladen discharge order is expected with no units or WI gkeys at QCTP.QC102. The
        // laden discharge order delivers both discharge units to WSTP.02WS.1 with NA.
        getEciAssertionHelper().assertAgvOrderCompleted(
                _ladenAgvDsch1WaGkey,
                "AGV01",
                "DELIVER",
                "TEST0000021",
                (Long)_dschData.getCarryWi1Gkey(),
                "NA",
                "TEST0000022",
                (Long)_dschData.getCarryWi2Gkey(),
                "NA",
                "WSTP.02WS.1",
                getWqNameFromWiGkey(_dschData.getCarryWi2Gkey()));
    }

    /**
     * AGV commands expect the same order type, units and destination as the orders, without WI
     * gkeys or per-unit values.
     */
    private void checkAutoDbAgvCommands() throws BizViolation {
        getEciAssertionHelper().assertAgvCommandCompleted(
                _unladenAgvLoadWaGkey,
                "AGV01",
                "RECEIVE",
                "TEST0000011",
                "TEST0000012",
                "WSTP.01WS.1");

        getEciAssertionHelper().assertAgvCommandCompleted(
                _ladenAgvLoadWaGkey,
                "AGV01",
                "DELIVER",
                "TEST0000011",
                "TEST0000012",
                "QCTP.QC101"); //NON-NLS
        
        getEciAssertionHelper().assertAgvCommandCompleted(
                _unladenAgvDschWaGkey,
                "AGV01",
                "RECEIVE",
                null,
                null,
                "QCTP.QC102"); //NON-NLS

        getEciAssertionHelper().assertAgvCommandCompleted(
                _ladenAgvDsch1WaGkey,
                "AGV01",
                "DELIVER",
                "TEST0000021",
                "TEST0000022",
                "WSTP.02WS.1");
    }

    /**
     * QC orders pair each unit with its reference and the job's QC_TRANS_ID. QC101 orders use
     * LOWBOLLARD with the load carry WI gkeys, and QC102 orders use HIGHBOLLARD with the discharge
     * carry WI gkeys.
     */
    private void checkAutoDbQcOrders() throws BizViolation {
        getEciAssertionHelper().assertQcOrderCompleted(
                _qcLoad1WaGkey,
                "QC101",
                "TEST0000011",
                "QC101_TEST0000011_REF",
                BasicVesselTwinLoadJobTestData.QC_TRANS_ID,
                "LOWBOLLARD",
                (Long) _loadData.getCarryWi1Gkey());
        getEciAssertionHelper().assertQcOrderCompleted(
                _qcLoad2WaGkey,
                "QC101",
                "TEST0000012",
                "QC101_TEST0000012_REF",
                BasicVesselTwinLoadJobTestData.QC_TRANS_ID,
                "LOWBOLLARD",
                (Long) _loadData.getCarryWi2Gkey());

        //  Dsch job
        getEciAssertionHelper().assertQcOrderCompleted(
                _qcDsch1WaGkey,
                "QC102",
                "TEST0000021",
                "QC102_TEST0000021_REF",
                BasicVesselTwinDschJobTestData.QC_TRANS_ID,
                "HIGHBOLLARD",
                (Long)_dschData.getCarryWi1Gkey());
        getEciAssertionHelper().assertQcOrderCompleted(
                _qcDsch2WaGkey,
                "QC102",
                "TEST0000022",
                "QC102_TEST0000022_REF",
                BasicVesselTwinDschJobTestData.QC_TRANS_ID,
                "HIGHBOLLARD",
                (Long)_dschData.getCarryWi2Gkey());
    }

    /**
     * QC commands are matched on crane, unit, reference and QC_TRANS_ID only.
     */
    private void checkAutoDbQcCommands() throws BizViolation {
        getEciAssertionHelper().assertQcCommandCompleted(
                _qcLoad1WaGkey,
                "QC101",
                "TEST0000011",
                "QC101_TEST0000011_REF",
                BasicVesselTwinLoadJobTestData.QC_TRANS_ID);
        getEciAssertionHelper().assertQcCommandCompleted(
                _qcLoad2WaGkey,
                "QC101",
                "TEST0000012",
                "QC101_TEST0000012_REF",
                BasicVesselTwinLoadJobTestData.QC_TRANS_ID);

        //  Dsch job
        getEciAssertionHelper().assertQcCommandCompleted(
                _qcDsch1WaGkey,
                "QC102",
                "TEST0000021",
                "QC102_TEST0000021_REF",
                BasicVesselTwinDschJobTestData.QC_TRANS_ID);
        getEciAssertionHelper().assertQcCommandCompleted(
                _qcDsch2WaGkey,
                "QC102",
                "TEST0000022",
                "QC102_TEST0000022_REF",
                BasicVesselTwinDschJobTestData.QC_TRANS_ID);
    }

    /**
     * All eight WIs must report COMPLETE in AutoDb: two fetch and two carry for the load, and two
     * carry and two put for the discharge.
     */
    private void checkAutoDbWorkInstructionStatus() throws BizViolation {
        getEciAssertionHelper().assertWorkInstructionStatus(
                _fetchLoad1WiGkey,
                "COMPLETE");
        getEciAssertionHelper().assertWorkInstructionStatus(
                _fetchLoad2WiGkey,
                "COMPLETE");

        getEciAssertionHelper().assertWorkInstructionStatus(
                _loadData.getCarryWi1Gkey(),
                "COMPLETE");
        getEciAssertionHelper().assertWorkInstructionStatus(
                _loadData.getCarryWi2Gkey(),
                "COMPLETE");

        getEciAssertionHelper().assertWorkInstructionStatus(
                _dschData.getCarryWi1Gkey(),
                "COMPLETE");
        getEciAssertionHelper().assertWorkInstructionStatus(
                _dschData.getCarryWi2Gkey(),
                "COMPLETE");

        getEciAssertionHelper().assertWorkInstructionStatus(
                _putDisch1WiGkey,
                "COMPLETE");
        getEciAssertionHelper().assertWorkInstructionStatus(
                _putDisch2WiGkey,
                "COMPLETE");
    }

    /**
     * Emulates the QC command that moves TEST0000011 on QC101 from AGV.AGV01.F.F to
     * QCSPREADER.QC101.P.C.L, using the fixture's first container length and measured weight.
     */
    private void insertQcLoad1Command() {
        LOGGER.info("triggering workflow for " + "QC101_TEST0000011_REF" + " at " + "QC101");
        _autodbCommandEmulationHelper.emulateQcCommandInsert("QC101",
                "QC101_TEST0000011_REF",
                BasicVesselTwinLoadJobTestData.QC_TRANS_ID,
                "TEST0000011",
                "AGV.AGV01.F.F",
                "QCSPREADER.QC101.P.C.L",
                _loadData.getContainer1Length(),
                _loadData.getContainer1MeasuredWeightKg());
    }

    /**
     * The second load command differs only in unit, reference, the AGV.AGV01.R.F source, the H
     * spreader position and the second container's length and weight.
     */
    private void insertQcLoad2Command() {
        LOGGER.info("triggering workflow for " + "QC101_TEST0000012_REF" + " at " + "QC101");
        _autodbCommandEmulationHelper.emulateQcCommandInsert("QC101",
                "QC101_TEST0000012_REF",
                BasicVesselTwinLoadJobTestData.QC_TRANS_ID,
                "TEST0000012",
                "AGV.AGV01.R.F",
                "QCSPREADER.QC101.P.C.H",
                _loadData.getContainer2Length(),
                _loadData.getContainer2MeasuredWeightKg());
    }

    /**
     * Calls the unit-capture web service through CasTestUtils for QC101, passing the load
     * QC_TRANS_ID as a string together with the admin context and scope fields.
     */
    private void triggerLoadUnitCapture(@NotNull final String inUnitCaptureOperation,
            @NotNull final String inUnitId,
            @NotNull final String inQcRefId) throws Exception {
        LOGGER.info("triggering " + inUnitCaptureOperation + " (" + inUnitId + ") for " + inQcRefId + " at " + "QC101");
        CasTestUtils.invokeWSForUnitCaptureAndVerify("C11",
                inQcRefId,
                String.valueOf(BasicVesselTwinLoadJobTestData.QC_TRANS_ID),
                "QC101",
                inUnitCaptureOperation,
                inUnitId,
                String.valueOf(_loadData.getContainer1MeasuredWeightKg()),
                _adminUserContext,
                _scopeCoordinatesWSType,
                inUnitCaptureOperation);
    }

    /**
     * Discharge commands pass null as the unit id and VESSEL.CLAD01 as the source. TEST0000021 and
     * TEST0000022 are supplied only by the Identify captures in performTestScenario.
     */
    private void insertQcDsch1Command() {
        LOGGER.info("triggering workflow for " + "QC102_TEST0000021_REF" + " at " + "QC102");
        _autodbCommandEmulationHelper.emulateQcCommandInsert("QC102",
                "QC102_TEST0000021_REF",
                BasicVesselTwinDschJobTestData.QC_TRANS_ID,
                null,
                "VESSEL.CLAD01",
                "QCSPREADER.QC102.M.C.L",
                _dschData.getContainer1Length(),
                _dschData.getContainer1MeasuredWeightKg());
    }

    private void insertQcDsch2Command() {
        LOGGER.info("triggering workflow for " + "QC102_TEST0000022_REF" + " at " + "QC102");
        _autodbCommandEmulationHelper.emulateQcCommandInsert("QC102",
                "QC102_TEST0000022_REF",
                BasicVesselTwinDschJobTestData.QC_TRANS_ID,
                null,
                "VESSEL.CLAD01",
                "QCSPREADER.QC102.M.C.H",
                _dschData.getContainer2Length(),
                _dschData.getContainer2MeasuredWeightKg());
    }

    /**
     * Same call as the load trigger, but for QC102 with the discharge QC_TRANS_ID and CLAD01 as
     * the first argument.
     */
    private void triggerDschUnitCapture(@NotNull final String inUnitCaptureOperation,
                                       @NotNull final String inUnitId,
                                       @NotNull final String inQcRefId) throws Exception {
        LOGGER.info("triggering " + inUnitCaptureOperation + " (" + inUnitId + ") for " + inQcRefId + " at " + "QC102");
        CasTestUtils.invokeWSForUnitCaptureAndVerify("CLAD01",
                inQcRefId,
                String.valueOf(BasicVesselTwinDschJobTestData.QC_TRANS_ID),
                "QC102",
                inUnitCaptureOperation,
                inUnitId,
                String.valueOf(_dschData.getContainer1MeasuredWeightKg()),
                _adminUserContext,
                _scopeCoordinatesWSType,
                inUnitCaptureOperation);
    }
}
