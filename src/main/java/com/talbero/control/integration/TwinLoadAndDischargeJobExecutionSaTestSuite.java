/*
 * Drives and checks an emulated twin-container run in which two units are loaded and two units are
 * discharged through quay cranes, automated stacking cranes and automated guided vehicles. setUp
 * places QC step sequences and handoff keys in the emulation context before the base setup runs.
 * evaluateEventChecklist reads each bus event, records work assignment and work instruction keys
 * the first time matching events show them, and marks checklist items. The scenario driver waits
 * on those items in a fixed order and injects QC commands and unit captures between the waits. The
 * check helpers then hydrate the recorded keys and assert that every job ended completed and every
 * machine ended idle.
 */
package com.talbero.control.integration;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.provider.TwinCntrMoveDataProvider;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.EciEmulationQcStepData;
import com.talbero.control.eci.emulation.EciEmulationScenario;
import com.talbero.control.esb.teams.emulation.TeamsCommandEmulationHelper;
import com.talbero.control.webservice.qrcas.QrcasTestUtils;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.security.test.AuthenticationUtils;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * Checklist-driven test case: the base class supplies the timer, the waits on checklist items,
 * Hibernate session handling and the assert helpers, and this class supplies the emulation
 * scenario, the event matching and the CheckListItem values.
 */
public class TwinLoadAndDischargeJobExecutionSaTestSuite extends BaseAutoJobExecutionTestCase {
	/**
	 * Passed as the limit to each waitForCheckListItem call in performScenario, so the limit
	 * applies to each wait on its own and not to the run as a whole.
	 */
	private static final int MAX_TESTCOMPLETION_TIME_SECS = 120;
	/**
	 * Its level is forced to INFO in the static initializer at the end of the class.
	 */
	private static final Logger LOGGER = Logger.getLogger(TwinLoadAndDischargeJobExecutionSaTestSuite.class);
	 /**
	  * Work instruction keys start as null, unlike the work assignment keys below. Each is set
	  * only when a CARRY_UNDERWAY work instruction event names the matching ASC work assignment,
	  * and it is later hydrated and checked for COMPLETE.
	  */
	 private Serializable _fetchLoad1WiGkey;

	    private Serializable _fetchLoad2WiGkey;

	    private Serializable _putDisch1WiGkey;

	    private Serializable _putDisch2WiGkey;

	    /**
	     * Every work assignment key starts at the sentinel -1L. A test of
	     * equals(Long.valueOf(-1L)) means the key has not been captured yet. Once an event
	     * supplies the real primary key it replaces the sentinel, and later events are matched
	     * against that key.
	     */
	    private Serializable _fetchAscLoad1WaGkey = -1L;

	    private Serializable _fetchAscLoad2WaGkey = -1L;

	    /**
	     * The unladen and laden AGV keys for loading serve both twin units. Only the unit 1 work
	     * instruction events set them, and checkEcEvents passes the same key for unit 1 and unit
	     * 2.
	     */
	    private Serializable _unladenAgvLoadWaGkey = -1L;

	    private Serializable _ladenAgvLoadWaGkey = -1L;

	    /**
	     * There is a single discharge AGV key for each of the unladen and laden trips, and both
	     * are set from discharge unit 1 events.
	     */
	    private Serializable _unladenAgvDschWaGkey = -1L;

	    private Serializable _ladenAgvDsch1WaGkey = -1L;

	    /**
	     * The two QC load keys are filled in the order their work assignments appear on the load
	     * put CHE 1, not by matching a unit or a reference.
	     */
	    private Serializable _qcLoad1WaGkey = -1L;

	    private Serializable _qcLoad2WaGkey = -1L;

	    private Serializable _qcDsch1WaGkey = -1L;

	    private Serializable _qcDsch2WaGkey = -1L;

	    private Serializable _putAscDsch1WaGkey = -1L;

	    private Serializable _putAscDsch2WaGkey = -1L;

	    /**
	     * Takes whichever entry the provider's map yields first from its values iterator. If the
	     * XML yields no entries, next() throws NoSuchElementException while the test instance is
	     * being built.
	     */
	    private BasicVesselTwinLoadJobTestData _loadData = TwinCntrMoveDataProvider.getVesselTwinLoadTestData(TEST_TWIN_LOAD_DATA_XML).values().iterator().next();

	    /**
	     * Discharge counterpart of _loadData, built the same way from the discharge XML, and
	     * subject to the same first-entry rule.
	     */
	    private BasicVesselTwinDschJobTestData _dschData = TwinCntrMoveDataProvider.getVesselTwinDischargeTestData(TEST_TWIN_DISCHARGE_DATA_XML).values().iterator().next();

	    /**
	     * Sent twice in each capture call, at the two operation positions of
	     * invokeWSForUnitCaptureAndVerify.
	     */
	    private String _unitCaptureOperation = "Identify";

	    /**
	     * Admin user context with an empty scope coordinate array, used as the caller of every
	     * unit capture web service call.
	     */
	    private UserContext _adminUserContext = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin", new ScopeCoordinates(new Serializable[0]));

	    /**
	     * Fixed four-level scope coordinates passed with each capture call, next to the admin
	     * context.
	     */
	    private ScopeCoordinateIdsWsType _scopeCoordinatesWSType = ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");

	    private static final String DEST_DOOR_DISCH_RECEIVE = "UNKNOWN";
	    private static final String DEST_DOOR_DISCH_DELIVERY = "WATERSIDE";
	    private static final String DEST_DOOR_LOAD_RECEIVE = "WATERSIDE";
	    private static final String DEST_DOOR_LOAD_DELIVERY = "HIGHBOLLARD";
	 /**
	  * Classpath-relative XML read by the _loadData field initializer. The discharge path on the
	  * next line feeds _dschData the same way.
	  */
	 private static final String TEST_TWIN_LOAD_DATA_XML = "testdata/integration/twin/VesselTwinLoadTestData.xml";
	    private static final String TEST_TWIN_DISCHARGE_DATA_XML = "testdata/integration/twin/VesselTwinDischargeTestData.xml";
	    /**
	     * The test name goes straight to the base constructor; the data fields are filled by their
	     * initializers before the body runs.
	     */
	    public TwinLoadAndDischargeJobExecutionSaTestSuite(@NotNull String inTestName) {
	        super(inTestName);
	    }

	    /**
	     * The whole emulation scenario is placed in the context first, and super.setUp() runs
	     * last, so the base setup always starts with these QC steps and handoffs already in place.
	     */
	    @Override
	    public void setUp() throws Exception {
	        EciEmulationContext eciEmulationContext = getEciEmulationTestHelper().getEciEmulationContext();

	        // Each load reference gets three emulated QC steps in order: the platform position
	        // together with its transfer point, then the main trolley, then the final destination.
	        // The handoff key "QCTP.QC101" then ties both load references together.
	        EciEmulationScenario scenario = getEciEmulationTestHelper().createStandardEmulationScenario().setReferenceIdToQcSteps(this._loadData
	                .getDest1QcRefId(), new EciEmulationQcStepData[] { new EciEmulationQcStepData(this._loadData
	                .getTeamsPosDest1QcPlatform(), this._loadData.getTeamsPosDest1QcTp()),
	                new EciEmulationQcStepData(this._loadData.getTeamsPosDest1QcMainTrolley()),
	                new EciEmulationQcStepData(this._loadData.getTeamsPos1Destination()) }).setReferenceIdToQcSteps(this._loadData
	                .getDest2QcRefId(), new EciEmulationQcStepData[] { new EciEmulationQcStepData(this._loadData
	                .getTeamsPosDest2QcPlatform(), this._loadData.getTeamsPosDest2QcTp()),
	                new EciEmulationQcStepData(this._loadData.getTeamsPosDest2QcMainTrolley()),
	                new EciEmulationQcStepData(this._loadData.getTeamsPos2Destination()) })
	                .setHandoffVisitKeyToReferenceIds("QCTP.QC101", this._loadData.getDest1QcRefId(), this._loadData
	                        .getDest2QcRefId());
	        // Discharge reference 1 runs the other way: platform, portal trolley, then the AGV
	        // position. It carries the handoff key "QCTP.QC102" on the first, platform step.
	        EciEmulationScenario scenarioWithHandoff1 = scenario
	                .setReferenceIdToQcSteps(this._dschData.getOrigin1QcRefId(), new EciEmulationQcStepData[] { new EciEmulationQcStepData(this._dschData
	                        .getTeamsPosOrigin1QcPlatform(), "QCTP.QC102"),
	                        new EciEmulationQcStepData(this._dschData.getTeamsPosOrigin1QcPortalTrolley()),
	                        new EciEmulationQcStepData(this._dschData.getTeamsPos1Agv()) });
	        // Discharge reference 2 puts "QCTP.QC102" on its last, AGV step rather than on the
	        // platform step. Each variable holds the scenario returned by the previous setter, so
	        // all the mappings build up in one chain.
	        EciEmulationScenario scenarioWithHandoff2 = scenarioWithHandoff1.setReferenceIdToQcSteps(this._dschData
	                .getOrigin2QcRefId(), new EciEmulationQcStepData[] {
	                new EciEmulationQcStepData(this._dschData.getTeamsPosOrigin2QcPlatform()),
	                new EciEmulationQcStepData(this._dschData.getTeamsPosOrigin2QcPortalTrolley()),
	                new EciEmulationQcStepData(this._dschData.getTeamsPos2Agv(), "QCTP.QC102")
	        });

	        // Ties both discharge references to the "QCTP.QC102" handoff key and installs the
	        // finished scenario in the emulation context.
	        eciEmulationContext.setEciEmulationScenario(scenarioWithHandoff2
	                .setHandoffVisitKeyToReferenceIds("QCTP.QC102", this._dschData.getOrigin1QcRefId(), this._dschData
	                        .getOrigin2QcRefId()));
	        super.setUp();
	    }

	    public void testQcTwinJobExecution()
	            throws Exception {
	    }

	    /**
	     * Fixed sequence of waits and injections: each injected command or capture happens only
	     * after the event it depends on has been marked. For example, the capture for load unit 1
	     * starts only once QC_LOAD_1_ON_PLATFORM is marked.
	     */
	    private void performScenario()
	            throws Exception {
	        this._timer.reportInterval("Start Execution Timer", true);

	        // LADEN_AGV_LOAD_JOB_ARRIVED is marked when load carry work instruction 1 reaches
	        // COMPLETE, so the QC load commands are inserted only after the AGV has finished its
	        // carry.
	        waitForCheckListItem(CheckListItem.LADEN_AGV_LOAD_JOB_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);

	        insertQcLoad1Command();

	        // A fixed 2000 ms gap separates the two load inserts, so the second command reaches
	        // the emulation two seconds after the first.
	        Thread.sleep(2000L);

	        insertQcLoad2Command();

	        // The platform event that marks this item also assigns the discharge carry CHE to the
	        // discharge carry work instructions, inside evaluateEventChecklist.
	        waitForCheckListItem(CheckListItem.QC_LOAD_1_ON_PLATFORM, MAX_TESTCOMPLETION_TIME_SECS);

	        triggerLoadUnit1Capture();

	        waitForCheckListItem(CheckListItem.QC_LOAD_2_ON_PLATFORM, MAX_TESTCOMPLETION_TIME_SECS);

	        triggerLoadUnit2Capture();

	        // Marked by any event whose CHE job step state is ATSHIPTOCOLLECTCNTR; the discharge
	        // commands are inserted only after that.
	        waitForCheckListItem(CheckListItem.UNLADEN_AGV_DSCH_JOB_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);

	        insertQcDsch1Command();

	        // Same fixed 2000 ms gap as for the load commands, this time between the two discharge
	        // inserts.
	        Thread.sleep(2000L);

	        insertQcDsch2Command();

	        waitForCheckListItem(CheckListItem.QC_DSCH_1_ON_PLATFORM, MAX_TESTCOMPLETION_TIME_SECS);

	        triggerDschUnit1Capture();

	        waitForCheckListItem(CheckListItem.QC_DSCH_2_ON_PLATFORM, MAX_TESTCOMPLETION_TIME_SECS);

	        triggerDschUnit2Capture();

	        // ASC_DSCH_2_JOB_COMPLETED_ACK is the last checklist item. It is marked only when an
	        // acknowledgement event for the second discharge ASC work assignment carries the ASC
	        // order completed type.
	        waitForCheckListItem(CheckListItem.ASC_DSCH_2_JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);

	        // The total interval is reported before the checklist is asserted, so the timing is
	        // logged even when the assertions fail.
	        this._timer.reportTotalInterval("End Execution Timer");

	        reportAndAssertCheckList();
	    }

	    /**
	     * Emulates the insert of the first load QC command for put CHE 1. In order it passes the
	     * ESB configuration, the CHE name, the reference, the transaction id, the unit id, the AGV
	     * position, the portal trolley position, the container length and a trailing null.
	     */
	    private void insertQcLoad1Command() {
	        LOGGER.info("triggering workflow for " + this._loadData
	                .getDest1QcRefId() + " at " + this._loadData.getPutChe1Name());

	        TeamsCommandEmulationHelper.emulateQcCommandInsert(getEciEmulationTestHelper()
	                .getEciEmulationContext().getActiveEsbConfigurationTypeEnum(), this._loadData
	                .getPutChe1Name(), this._loadData
	                .getDest1QcRefId(), this._loadData
	                .getDest1QcTransId(), this._loadData
	                .getUnit1Id(), this._loadData
	                .getTeamsPos1Agv(), this._loadData
	                .getTeamsPosOrigin1QcPortalTrolley(), this._loadData
	                .getContainer1Length(), null);
	    }

	    /**
	     * Same as insertQcLoad1Command but with the second reference, transaction, unit, AGV
	     * position and container length, and with put CHE 2's name.
	     */
	    private void insertQcLoad2Command() {
	        LOGGER.info("triggering workflow for " + this._loadData
	                .getDest2QcRefId() + " at " + this._loadData.getPutChe2Name());

	        TeamsCommandEmulationHelper.emulateQcCommandInsert(getEciEmulationTestHelper()
	                .getEciEmulationContext().getActiveEsbConfigurationTypeEnum(), this._loadData
	                .getPutChe2Name(), this._loadData
	                .getDest2QcRefId(), this._loadData
	                .getDest2QcTransId(), this._loadData
	                .getUnit2Id(), this._loadData
	                .getTeamsPos2Agv(), this._loadData
	                .getTeamsPosOrigin2QcPortalTrolley(), this._loadData
	                .getContainer2Length(), null);
	    }

	    /**
	     * Calls the capture web service for load reference 1 and verifies the reply. The
	     * transaction id and the measured weight are sent as strings through String.valueOf. A
	     * matching ECI_QC_CONTAINER_IDENTIFIED event later marks QC_LOAD_1_IDENTIFIED, but only
	     * when both the unit id and reference 1 match.
	     */
	    private void triggerLoadUnit1Capture()
	            throws Exception {
	        LOGGER.info("triggering capture (" + this._loadData.getUnit1Id() + ") for " + this._loadData
	                .getDest1QcRefId() + " at " + this._loadData.getPutChe1Name());

	        QrcasTestUtils.invokeWSForUnitCaptureAndVerify(this._loadData
	                .getDest1CvId(), this._loadData.getDest1QcRefId(), String.valueOf(this._loadData
	                .getDest1QcTransId()), this._loadData
	                .getPutChe1Name(), this._unitCaptureOperation, this._loadData
	                .getUnitId(), String.valueOf(this._loadData
	                .getContainer1MeasuredWeightKg()), this._adminUserContext, this._scopeCoordinatesWSType, this._unitCaptureOperation);
	    }

	    /**
	     * Capture for load reference 2, built like the unit 1 capture but using destination 2's
	     * CV, reference, transaction and weight, and put CHE 2's name.
	     */
	    private void triggerLoadUnit2Capture()
	            throws Exception {
	        LOGGER.info("triggering capture (" + this._loadData.getUnit2Id() + ") for " + this._loadData
	                .getDest2QcRefId() + " at " + this._loadData.getPutChe2Name());

	        QrcasTestUtils.invokeWSForUnitCaptureAndVerify(this._loadData
	                .getDest2CvId(), this._loadData.getDest2QcRefId(), String.valueOf(this._loadData
	                .getDest2QcTransId()), this._loadData
	                .getPutChe2Name(), this._unitCaptureOperation, this._loadData
	                .getUnitId(), String.valueOf(this._loadData
	                .getContainer2MeasuredWeightKg()), this._adminUserContext, this._scopeCoordinatesWSType, this._unitCaptureOperation);
	    }

	    /**
	     * The discharge insert passes null where the load variant passes a unit id. This matches
	     * checkEcEvents, which checks discharge QC moves through the unknown-container event
	     * check. It also passes the origin position and the origin main trolley instead of the AGV
	     * and portal trolley positions.
	     */
	    private void insertQcDsch1Command() {
	        LOGGER.info("triggering workflow for " + this._dschData
	                .getOrigin1QcRefId() + " at " + this._dschData.getFetchChe1Name());

	        TeamsCommandEmulationHelper.emulateQcCommandInsert(getEciEmulationTestHelper()
	                .getEciEmulationContext().getActiveEsbConfigurationTypeEnum(), this._dschData
	                .getFetchChe1Name(), this._dschData
	                .getOrigin1QcRefId(), this._dschData
	                .getOrigin1QcTransId(), null, this._dschData
	                .getTeamsPos1Origin(), this._dschData
	                .getTeamsPosOrigin1QcMainTrolley(), this._dschData
	                .getContainer1Length(), null);
	    }

	    /**
	     * Second discharge insert for fetch CHE 2, with the origin 2 reference, transaction,
	     * positions and container length.
	     */
	    private void insertQcDsch2Command() {
	        LOGGER.info("triggering workflow for " + this._dschData
	                .getOrigin2QcRefId() + " at " + this._dschData.getFetchChe2Name());

	        TeamsCommandEmulationHelper.emulateQcCommandInsert(getEciEmulationTestHelper()
	                .getEciEmulationContext().getActiveEsbConfigurationTypeEnum(), this._dschData
	                .getFetchChe2Name(), this._dschData
	                .getOrigin2QcRefId(), this._dschData
	                .getOrigin2QcTransId(), null, this._dschData
	                .getTeamsPos2Origin(), this._dschData
	                .getTeamsPosOrigin2QcMainTrolley(), this._dschData
	                .getContainer2Length(), null);
	    }

	    /**
	     * The discharge capture names unit 1 explicitly. This supplies the identity that the
	     * insert left as null, and it marks QC_DSCH_1_IDENTIFIED once the event carries this unit
	     * and origin 1's reference.
	     */
	    private void triggerDschUnit1Capture()
	            throws Exception {
	        LOGGER.info("triggering capture (" + this._dschData.getUnit1Id() + ") for " + this._dschData
	                .getOrigin1QcRefId() + " at " + this._dschData.getFetchChe1Name());

	        QrcasTestUtils.invokeWSForUnitCaptureAndVerify(this._dschData
	                .getOrigin1CvId(), this._dschData.getOrigin1QcRefId(), String.valueOf(this._dschData
	                .getOrigin1QcTransId()), this._dschData
	                .getFetchChe1Name(), this._unitCaptureOperation, this._dschData
	                .getUnit1Id(), String.valueOf(this._dschData
	                .getContainer1MeasuredWeightKg()), this._adminUserContext, this._scopeCoordinatesWSType, this._unitCaptureOperation);
	    }

	    /**
	     * Capture for the second discharge unit, using origin 2's CV, reference, transaction and
	     * weight, and fetch CHE 2's name.
	     */
	    private void triggerDschUnit2Capture()
	            throws Exception {
	        LOGGER.info("triggering capture (" + this._dschData.getUnit2Id() + ") for " + this._dschData
	                .getOrigin2QcRefId() + " at " + this._dschData.getFetchChe2Name());

	        QrcasTestUtils.invokeWSForUnitCaptureAndVerify(this._dschData
	                .getOrigin2CvId(), this._dschData.getOrigin2QcRefId(), String.valueOf(this._dschData
	                .getOrigin2QcTransId()), this._dschData
	                .getFetchChe2Name(), this._unitCaptureOperation, this._dschData
	                .getUnit2Id(), String.valueOf(this._dschData
	                .getContainer2MeasuredWeightKg()), this._adminUserContext, this._scopeCoordinatesWSType, this._unitCaptureOperation);
	    }

	    /**
	     * Resets both data sets inside a session opened as the ECI user. The discharge reset is
	     * called with false.
	     */
	    private void resetTestData()
	            throws BizViolation {
	        startHibernateWithEciUser();

	        this._loadData.reset();
	        this._dschData.reset(false);

	        // Clears the intended CHE that evaluateEventChecklist sets on both discharge carry
	        // work instructions when load unit 1 reaches the QC platform, so a new run starts
	        // without that assignment.
	        this._dschData.getCarryWi1().setFieldValue(MovesField.WI_INTENDED_CHE, null);
	        this._dschData.getCarryWi2().setFieldValue(MovesField.WI_INTENDED_CHE, null);

	        endHibernate();
	    }

	    /**
	     * Every CheckListItem constant is returned, so adding a constant adds it to the checklist
	     * the base class works with.
	     */
	    @Override
	    protected BaseAutoJobExecutionTestCase.ICheckListItem[] getCheckListItemValues() {
	        return CheckListItem.values();
	    }

	    /**
	     * Called with each message; the payload is cast to BaseBusEvent, so a payload of any other
	     * type throws ClassCastException. Blocks run in a fixed order within one event. Keys
	     * captured by earlier blocks, such as the dispatch blocks, are visible to later blocks in
	     * the same call, so one event can both record a key and advance that job's status items.
	     */
	    @Override
	    protected void evaluateEventChecklist(@NotNull MuleMessage inMessage)
	            throws BizViolation {
	        BaseBusEvent inEvent = (BaseBusEvent)inMessage.getPayload();
	        // Logged at DEBUG, which the INFO level set in the static initializer hides unless the
	        // level is changed.
	        LOGGER.debug("EventType[" + inEvent.getEventType() + "] " + "CorrelationId[" + inMessage
	                .getCorrelationId() + "] " + "Recipients[" +
	                (Object)inMessage.getOutboundProperty("recipients") + "]");

	        // A null result makes each work-instruction-based block below skip, because each of
	        // them tests wiVao for null first.
	        ValueObject wiVao = getWiVaoIfEventForWorkInstruction(inEvent);

	        // First event naming load fetch CHE 1 as the work assignment CHE: its primary key
	        // becomes the ASC load 1 key. Any later event naming the same CHE fails the test, so
	        // exactly one matching event is allowed.
	        if (this._loadData.getFetchChe1Gkey() != null && this._loadData
	                .getFetchChe1Gkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
	            if (this._fetchAscLoad1WaGkey.equals(Long.valueOf(-1L))) {
	                this._fetchAscLoad1WaGkey = (Serializable)inEvent.getFieldValue(inEvent
	                        .getPrimaryKeyField());
	                markCheckListItem(CheckListItem.ASC_LOAD_1_JOB_DISPATCHED);
	            } else {
	                fail("unexpected WA created for " + this._loadData.getFetchChe1Name());
	            }
	        }

	        // Same single-capture rule for load fetch CHE 2 and the ASC load 2 key.
	        if (this._loadData.getFetchChe2Gkey() != null && this._loadData
	                .getFetchChe2Gkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
	            if (this._fetchAscLoad2WaGkey.equals(Long.valueOf(-1L))) {
	                this._fetchAscLoad2WaGkey = (Serializable)inEvent.getFieldValue(inEvent
	                        .getPrimaryKeyField());
	                markCheckListItem(CheckListItem.ASC_LOAD_2_JOB_DISPATCHED);
	            } else {
	                fail("unexpected WA created for " + this._loadData.getFetchChe2Name());
	            }
	        }

	        // Both QC load work assignments are expected on load put CHE 1, filled in arrival
	        // order. For example, events with keys 700 then 701 set _qcLoad1WaGkey to 700 and
	        // _qcLoad2WaGkey to 701, and a third matching event fails.
	        if (this._loadData.getPutChe1Gkey() != null && this._loadData
	                .getPutChe1Gkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
	            if (this._qcLoad1WaGkey.equals(Long.valueOf(-1L))) {
	                this._qcLoad1WaGkey = (Serializable)inEvent.getFieldValue(inEvent.getPrimaryKeyField());
	                markCheckListItem(CheckListItem.QC_LOAD_1_JOB_STARTED);
	            } else if (this._qcLoad2WaGkey.equals(Long.valueOf(-1L))) {
	                this._qcLoad2WaGkey = (Serializable)inEvent.getFieldValue(inEvent.getPrimaryKeyField());
	                markCheckListItem(CheckListItem.QC_LOAD_2_JOB_STARTED);
	            } else {
	                fail("unexpected WA created for " + this._loadData.getPutChe1Name());
	            }
	        }

	        // Discharge fetch CHE 1 carries both QC discharge work assignments, assigned first to
	        // slot 1 and then to slot 2 in the same arrival order. A third matching event fails
	        // with the QC102 message.
	        if (this._dschData.getFetchChe1Gkey() != null && this._dschData
	                .getFetchChe1Gkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
	            if (this._qcDsch1WaGkey.equals(Long.valueOf(-1L))) {
	                this._qcDsch1WaGkey = (Serializable)inEvent.getFieldValue(inEvent.getPrimaryKeyField());
	                markCheckListItem(CheckListItem.QC_DSCH_1_JOB_STARTED);
	            } else if (this._qcDsch2WaGkey.equals(Long.valueOf(-1L))) {
	                this._qcDsch2WaGkey = (Serializable)inEvent.getFieldValue(inEvent.getPrimaryKeyField());
	                markCheckListItem(CheckListItem.QC_DSCH_2_JOB_STARTED);
	            } else {
	                fail("unexpected WA created for " + "QC102");
	            }
	        }

	        // Single-capture rule for the first discharge ASC put CHE; the key later drives the
	        // ASC_DSCH_1 status and lifted items.
	        if (this._dschData.getPutChe1Gkey() != null && this._dschData
	                .getPutChe1Gkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
	            if (this._putAscDsch1WaGkey.equals(Long.valueOf(-1L))) {
	                this._putAscDsch1WaGkey = (Serializable)inEvent.getFieldValue(inEvent
	                        .getPrimaryKeyField());
	                markCheckListItem(CheckListItem.ASC_DSCH_1_JOB_DISPATCHED);
	            } else {
	                fail("unexpected WA created for " + this._dschData.getPutChe1Name());
	            }
	        }

	        // Single-capture rule for the second discharge ASC put CHE.
	        if (this._dschData.getPutChe2Gkey() != null && this._dschData
	                .getPutChe2Gkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
	            if (this._putAscDsch2WaGkey.equals(Long.valueOf(-1L))) {
	                this._putAscDsch2WaGkey = (Serializable)inEvent.getFieldValue(inEvent
	                        .getPrimaryKeyField());
	                markCheckListItem(CheckListItem.ASC_DSCH_2_JOB_DISPATCHED);
	            } else {
	                fail("unexpected WA created for " + this._dschData.getPutChe2Name());
	            }
	        }

	        // A work instruction moving to CARRY_UNDERWAY under a recorded ASC work assignment
	        // marks that ASC job as lifted and stores the instruction's key. While an ASC key is
	        // still -1L, its check matches nothing real.
	        if (wiVao != null &&
	                WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE))) {
	            if (this._fetchAscLoad1WaGkey.equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
	                this._fetchLoad1WiGkey = wiVao.getEntityPrimaryKey();
	                markCheckListItem(CheckListItem.ASC_LOAD_1_JOB_LIFTED);
	            }

	            if (this._fetchAscLoad2WaGkey.equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
	                this._fetchLoad2WiGkey = wiVao.getEntityPrimaryKey();
	                markCheckListItem(CheckListItem.ASC_LOAD_2_JOB_LIFTED);
	            }

	            if (this._putAscDsch1WaGkey.equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
	                this._putDisch1WiGkey = wiVao.getEntityPrimaryKey();
	                markCheckListItem(CheckListItem.ASC_DSCH_1_JOB_LIFTED);
	            }

	            if (this._putAscDsch2WaGkey.equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
	                this._putDisch2WiGkey = wiVao.getEntityPrimaryKey();
	                markCheckListItem(CheckListItem.ASC_DSCH_2_JOB_LIFTED);
	            }
	        }
	        // Only AGV-dispatch work instructions for unit 1 of either data set can fill the AGV
	        // keys; unit 2 events fall through both branches.
	        if (wiVao != null && ((Boolean)wiVao.getFieldValue(MovesField.WI_EC_STATE_ITV_DISPATCH)).booleanValue()) {
	            if (this._loadData.getUnit1Id().equals(wiVao.getFieldValue(UnitField.WI_UNIT_ID))) {
	                // A PLANNED state records the ITV work assignment as the unladen trip. A later
	                // CARRY_UNDERWAY state with a different ITV work assignment records the laden
	                // trip. For example, PLANNED with 500 sets unladen to 500, then CARRY_UNDERWAY
	                // with 501 sets laden to 501, while CARRY_UNDERWAY still showing 500 is
	                // ignored.
	                if (WiMoveStageEnum.PLANNED.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)) && this._unladenAgvLoadWaGkey
	                        .equals(Long.valueOf(-1L))) {
	                    this._unladenAgvLoadWaGkey = (Serializable)wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT);
	                    markCheckListItem(CheckListItem.UNLADEN_AGV_LOAD_JOB_DISPATCHED);
	                }
	                else if (WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)) && 
	                        !this._unladenAgvLoadWaGkey.equals(wiVao
	                        .getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT)) && this._ladenAgvLoadWaGkey
	                        .equals(Long.valueOf(-1L))) {
	                    this._ladenAgvLoadWaGkey = (Serializable)wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT);
	                    markCheckListItem(CheckListItem.LADEN_AGV_LOAD_JOB_DISPATCHED);
	                }

	            }
	            else if (this._dschData.getUnit1Id().equals(wiVao.getFieldValue(UnitField.WI_UNIT_ID))) {
	                // For discharge, the laden trip is also accepted at FETCH_UNDERWAY, and it
	                // still has to differ from the unladen key and be uncaptured. Each key is
	                // recorded only once because of the -1L guard.
	                if (WiMoveStageEnum.PLANNED.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)) && this._unladenAgvDschWaGkey
	                        .equals(Long.valueOf(-1L))) {
	                    this._unladenAgvDschWaGkey = (Serializable)wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT);
	                    markCheckListItem(CheckListItem.UNLADEN_AGV_DSCH_JOB_DISPATCHED);
	                }
	                else if ((WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)) || WiMoveStageEnum.FETCH_UNDERWAY.equals(wiVao
	                        .getFieldValue(MovesField.WI_MOVE_STAGE))) && !this._unladenAgvDschWaGkey.equals(wiVao
	                        .getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT)) && this._ladenAgvDsch1WaGkey
	                        .equals(Long.valueOf(-1L))) {
	                    this._ladenAgvDsch1WaGkey = (Serializable)wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT);
	                    markCheckListItem(CheckListItem.LADEN_AGV_DSCH_1_JOB_DISPATCHED);
	                }
	            }
	        }

	        // Tied to no particular CHE or work assignment: any event carrying either step state
	        // marks the matching arrival item.
	        if (CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(inEvent
	                .getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM)))
	            markCheckListItem(CheckListItem.UNLADEN_AGV_LOAD_JOB_ARRIVED);
	        else if (CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR.equals(inEvent
	                .getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
	            markCheckListItem(CheckListItem.UNLADEN_AGV_DSCH_JOB_ARRIVED);
	        }

	        // The laden arrival items are marked when carry work instruction 1 of each data set
	        // completes. The key compared is the event's WI_GKEY field, not wiVao's key.
	        if ((wiVao != null) && (WiMoveStageEnum.COMPLETE.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)))) {
	            if (this._loadData.getCarryWi1Gkey().equals(inEvent.getFieldValue(MovesField.WI_GKEY)))
	                markCheckListItem(CheckListItem.LADEN_AGV_LOAD_JOB_ARRIVED);
	            if (this._dschData.getCarryWi1Gkey().equals(inEvent.getFieldValue(MovesField.WI_GKEY)))
	                markCheckListItem(CheckListItem.LADEN_AGV_DSCH_1_JOB_ARRIVED);
	        }

	        // An identify event marks a QC item only when both the unit id and the reference match
	        // the same data pair. A unit paired with the wrong reference marks nothing.
	        if (BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED.getName().equals(inEvent.getEventType())) {
	            String eventEquipmentId = (String)inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ID);
	            String eventRefId = (String)inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCE);
	            if ((this._loadData.getUnit1Id().equals(eventEquipmentId)) && (this._loadData.getDest1QcRefId().equals(eventRefId)))
	                markCheckListItem(CheckListItem.QC_LOAD_1_IDENTIFIED);
	            if ((this._loadData.getUnit2Id().equals(eventEquipmentId)) && (this._loadData.getDest2QcRefId().equals(eventRefId)))
	                markCheckListItem(CheckListItem.QC_LOAD_2_IDENTIFIED);
	            if ((this._dschData.getUnit1Id().equals(eventEquipmentId)) && (this._dschData.getOrigin1QcRefId().equals(eventRefId)))
	                markCheckListItem(CheckListItem.QC_DSCH_1_IDENTIFIED);
	            if ((this._dschData.getUnit2Id().equals(eventEquipmentId)) && (this._dschData.getOrigin2QcRefId().equals(eventRefId)))
	                markCheckListItem(CheckListItem.QC_DSCH_2_IDENTIFIED);
	        }
	        // Each status-tracked work assignment hands its four items to the base helper in the
	        // order initialized, sent, accepted, completed, which then marks whichever one the
	        // event's status matches.
	        if (this._fetchAscLoad1WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
	            markCheckListWaStatusChange(inEvent, CheckListItem.ASC_LOAD_1_JOB_INITIALIZED, CheckListItem.ASC_LOAD_1_JOB_SENT, CheckListItem.ASC_LOAD_1_JOB_ACCEPTED, CheckListItem.ASC_LOAD_1_JOB_COMPLETED);
	        }

	        if (this._fetchAscLoad2WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
	            markCheckListWaStatusChange(inEvent, CheckListItem.ASC_LOAD_2_JOB_INITIALIZED, CheckListItem.ASC_LOAD_2_JOB_SENT, CheckListItem.ASC_LOAD_2_JOB_ACCEPTED, CheckListItem.ASC_LOAD_2_JOB_COMPLETED);
	        }

	        if (this._unladenAgvLoadWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
	            markCheckListWaStatusChange(inEvent, CheckListItem.UNLADEN_AGV_LOAD_JOB_INITIALIZED, CheckListItem.UNLADEN_AGV_LOAD_JOB_SENT, CheckListItem.UNLADEN_AGV_LOAD_JOB_ACCEPTED, CheckListItem.UNLADEN_AGV_LOAD_JOB_COMPLETED);
	        }

	        if (this._ladenAgvLoadWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
	            markCheckListWaStatusChange(inEvent, CheckListItem.LADEN_AGV_LOAD_JOB_INITIALIZED, CheckListItem.LADEN_AGV_LOAD_JOB_SENT, CheckListItem.LADEN_AGV_LOAD_JOB_ACCEPTED, CheckListItem.LADEN_AGV_LOAD_JOB_COMPLETED);
	        }

	        // A QC platform event must match all of these: the put CHE name, the platform slot,
	        // the "QCPL" type description and the recorded QC load 1 key. The sub-type is cast to
	        // Long, and any sub-type other than 44 qualifies.
	        if (this._loadData.getPutChe1Name().equals(inEvent.getFieldValue(ArgoField.ECEVENT_CHE_NAME)) && 
	                this._loadData
	                .getDest1QcPlatform().equals(inEvent.getFieldValue(ArgoField.ECEVENT_LOC_SLOT)) && "QCPL"
	                .equals(inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION)) && this._qcLoad1WaGkey
	                .equals(inEvent.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY))) {
	            if (!((Long)inEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE)).equals(Long.valueOf(44L))) {
	                markCheckListItem(CheckListItem.QC_LOAD_1_ON_PLATFORM);

	                // once the first load container is on the platform, the discharge carry WIs get the AGV as intended CHE
	                startHibernateAtYard1111();

	                this._dschData.getCarryWi1().setFieldValue(MovesField.WI_INTENDED_CHE, this._dschData.getCarryChe());
	                this._dschData.getCarryWi2().setFieldValue(MovesField.WI_INTENDED_CHE, this._dschData.getCarryChe());

	                endHibernate();
	            }

	        }

	        // Same platform match for load put CHE 2 and the QC load 2 key, with the sub-type test
	        // folded into the condition.
	        if (this._loadData.getPutChe2Name().equals(inEvent.getFieldValue(ArgoField.ECEVENT_CHE_NAME)) && 
	                this._loadData
	                .getDest2QcPlatform().equals(inEvent.getFieldValue(ArgoField.ECEVENT_LOC_SLOT)) && "QCPL"
	                .equals(inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION)) && this._qcLoad2WaGkey
	                .equals(inEvent.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY)) && 
	                !((Long)inEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE)).equals(Long.valueOf(44L))) {
	            markCheckListItem(CheckListItem.QC_LOAD_2_ON_PLATFORM);
	        }

	        // QC work assignments are not passed through markCheckListWaStatusChange; only a
	        // COMPLETED status marks them, so QC jobs have no initialized, sent or accepted items.
	        if (this._qcLoad1WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField())) && WaStatusEnum.COMPLETED
	                .equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
	            markCheckListItem(CheckListItem.QC_LOAD_1_JOB_COMPLETED);
	        }

	        if (this._qcLoad2WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField())) && WaStatusEnum.COMPLETED
	                .equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
	            markCheckListItem(CheckListItem.QC_LOAD_2_JOB_COMPLETED);
	        }

	        // The one unladen discharge AGV work assignment tracks its status through the same
	        // four-step helper.
	        if (this._unladenAgvDschWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
	            markCheckListWaStatusChange(inEvent, CheckListItem.UNLADEN_AGV_DSCH_JOB_INITIALIZED, CheckListItem.UNLADEN_AGV_DSCH_JOB_SENT, CheckListItem.UNLADEN_AGV_DSCH_JOB_ACCEPTED, CheckListItem.UNLADEN_AGV_DSCH_JOB_COMPLETED);
	        }

	        // Discharge platform events match the fetch CHE name, the origin platform slot and the
	        // recorded QC discharge key, with the same "QCPL" and sub-type rules as for loading.
	        if (this._dschData.getFetchChe1Name().equals(inEvent.getFieldValue(ArgoField.ECEVENT_CHE_NAME)) && 
	                this._dschData
	                .getOrigin1QcPlatform().equals(inEvent.getFieldValue(ArgoField.ECEVENT_LOC_SLOT)) && "QCPL"
	                .equals(inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION)) && this._qcDsch1WaGkey
	                .equals(inEvent.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY)) && 
	                !((Long)inEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE)).equals(Long.valueOf(44L))) {
	            markCheckListItem(CheckListItem.QC_DSCH_1_ON_PLATFORM);
	        }

	        if (this._dschData.getFetchChe2Name().equals(inEvent.getFieldValue(ArgoField.ECEVENT_CHE_NAME)) && 
	                this._dschData
	                .getOrigin2QcPlatform().equals(inEvent.getFieldValue(ArgoField.ECEVENT_LOC_SLOT)) && "QCPL"
	                .equals(inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION)) && this._qcDsch2WaGkey
	                .equals(inEvent.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY)) && 
	                !((Long)inEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE)).equals(Long.valueOf(44L))) {
	            markCheckListItem(CheckListItem.QC_DSCH_2_ON_PLATFORM);
	        }

	        // Completion of each QC discharge work assignment is taken from its status field
	        // alone, in the same way as for the QC load assignments.
	        if (this._qcDsch1WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField())) && WaStatusEnum.COMPLETED
	                .equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
	            markCheckListItem(CheckListItem.QC_DSCH_1_JOB_COMPLETED);
	        }

	        if (this._qcDsch2WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField())) && WaStatusEnum.COMPLETED
	                .equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
	            markCheckListItem(CheckListItem.QC_DSCH_2_JOB_COMPLETED);
	        }

	        // Status items for the single laden discharge AGV trip, which carries both discharge
	        // units.
	        if (this._ladenAgvDsch1WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
	            markCheckListWaStatusChange(inEvent, CheckListItem.LADEN_AGV_DSCH_1_JOB_INITIALIZED, CheckListItem.LADEN_AGV_DSCH_1_JOB_SENT, CheckListItem.LADEN_AGV_DSCH_1_JOB_ACCEPTED, CheckListItem.LADEN_AGV_DSCH_1_JOB_COMPLETED);
	        }

	        if (this._putAscDsch1WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
	            markCheckListWaStatusChange(inEvent, CheckListItem.ASC_DSCH_1_JOB_INITIALIZED, CheckListItem.ASC_DSCH_1_JOB_SENT, CheckListItem.ASC_DSCH_1_JOB_ACCEPTED, CheckListItem.ASC_DSCH_1_JOB_COMPLETED);
	        }

	        // Besides the four status items, an acknowledgement of an ASC order completion for
	        // this work assignment marks the final item, which performScenario waits on last.
	        if (this._putAscDsch2WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
	            markCheckListWaStatusChange(inEvent, CheckListItem.ASC_DSCH_2_JOB_INITIALIZED, CheckListItem.ASC_DSCH_2_JOB_SENT, CheckListItem.ASC_DSCH_2_JOB_ACCEPTED, CheckListItem.ASC_DSCH_2_JOB_COMPLETED);
	            if ((BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType())) && (BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED
	                    .getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))))
	                markCheckListItem(CheckListItem.ASC_DSCH_2_JOB_COMPLETED_ACK);
	        }
	    }

	    /**
	     * Hydrates each of the twelve recorded work assignment keys inside one ECI user session
	     * and asserts COMPLETED for every one.
	     */
	    private void checkWorkAssignments()
	    {
	        startHibernateWithEciUser();

	        WorkAssignment wa = WorkAssignment.hydrate(this._fetchAscLoad1WaGkey);
	        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

	        wa = WorkAssignment.hydrate(this._fetchAscLoad2WaGkey);
	        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

	        wa = WorkAssignment.hydrate(this._unladenAgvLoadWaGkey);
	        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

	        wa = WorkAssignment.hydrate(this._ladenAgvLoadWaGkey);
	        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

	        wa = WorkAssignment.hydrate(this._qcLoad1WaGkey);
	        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

	        wa = WorkAssignment.hydrate(this._qcLoad2WaGkey);
	        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

	        wa = WorkAssignment.hydrate(this._qcDsch1WaGkey);
	        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

	        wa = WorkAssignment.hydrate(this._qcDsch2WaGkey);
	        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

	        wa = WorkAssignment.hydrate(this._unladenAgvDschWaGkey);
	        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

	        wa = WorkAssignment.hydrate(this._ladenAgvDsch1WaGkey);
	        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

	        wa = WorkAssignment.hydrate(this._putAscDsch1WaGkey);
	        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

	        wa = WorkAssignment.hydrate(this._putAscDsch2WaGkey);
	        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

	        endHibernate();
	    }

	    /**
	     * Checks eight work instructions: the two load fetch and the two discharge put
	     * instructions recorded at lift, and the four carry instructions taken from the data sets.
	     */
	    private void checkWorkInstructions() {
	        startHibernateWithEciUser();
	        WorkInstruction wi = WorkInstruction.hydrate(this._fetchLoad1WiGkey);
	        assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());

	        wi = WorkInstruction.hydrate(this._fetchLoad2WiGkey);
	        assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());

	        wi = this._loadData.getCarryWi1();
	        assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());

	        wi = this._loadData.getCarryWi2();
	        assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());

	        wi = this._dschData.getCarryWi1();
	        assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());

	        wi = this._dschData.getCarryWi2();
	        assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());

	        wi = WorkInstruction.hydrate(this._putDisch1WiGkey);
	        assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());

	        wi = WorkInstruction.hydrate(this._putDisch2WiGkey);
	        assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());

	        endHibernate();
	    }

	    /**
	     * Asserts IDLE for six machines: both load fetch ASCs, both carry AGVs and both discharge
	     * put ASCs.
	     */
	    private void checkChes() {
	        startHibernateWithEciUser();
	        assertEquals(CheJobStepStateEnum.IDLE, this._loadData.getFetchChe1().getCheJobStepStateEnum());

	        assertEquals(CheJobStepStateEnum.IDLE, this._loadData.getFetchChe2().getCheJobStepStateEnum());

	        assertEquals(CheJobStepStateEnum.IDLE, this._loadData.getCarryChe().getCheJobStepStateEnum());
	        assertEquals(CheJobStepStateEnum.IDLE, this._dschData.getCarryChe().getCheJobStepStateEnum());

	        assertEquals(CheJobStepStateEnum.IDLE, this._dschData.getPutChe1().getCheJobStepStateEnum());
	        assertEquals(CheJobStepStateEnum.IDLE, this._dschData.getPutChe2().getCheJobStepStateEnum());

	        endHibernate();
	    }

	    /**
	     * Each unit's last known slot must equal the destination its data set names, for both load
	     * and discharge units.
	     */
	    private void checkUnitFacilityVisit() {
	        startHibernateWithEciUser();

	        assertEquals(this._loadData.getDestination1(), this._loadData.getUfv1().getUfvLastKnownPosition()
	                .getPosSlot());

	        assertEquals(this._loadData.getDestination2(), this._loadData.getUfv2().getUfvLastKnownPosition()
	                .getPosSlot());

	        assertEquals(this._dschData.getDestination1(), this._dschData.getUfv1().getUfvLastKnownPosition()
	                .getPosSlot());

	        assertEquals(this._dschData.getDestination2(), this._dschData.getUfv2().getUfvLastKnownPosition()
	                .getPosSlot());

	        endHibernate();
	    }

	    /**
	     * Checks equipment-control events per move by CHE, work assignment key and unit. AGV moves
	     * are checked twice, once per twin unit, with the same key. The discharge AGV and ASC
	     * checks use the literal names "AGV01" and "ASC02" rather than data getters.
	     * reportUncheckedEcEvents runs only after every check above.
	     */
	    private void checkEcEvents() {
	        startHibernateWithEciUser();

	        checkAscContainerMoveEvents(this._loadData.getFetchChe1Name(), this._fetchAscLoad1WaGkey, this._loadData
	                .getUnit1Id());

	        checkAscContainerMoveEvents(this._loadData.getFetchChe2Name(), this._fetchAscLoad2WaGkey, this._loadData
	                .getUnit2Id());

	        checkAgvReceiveFromAscEvents(this._loadData.getCarryCheName(), this._unladenAgvLoadWaGkey, this._loadData
	                .getUnit1Id());

	        checkAgvReceiveFromAscEvents(this._loadData.getCarryCheName(), this._unladenAgvLoadWaGkey, this._loadData
	                .getUnit2Id());

	        checkAgvDeliverToQcEvents(this._loadData.getCarryCheName(), this._ladenAgvLoadWaGkey, this._loadData
	                .getUnit1Id());

	        checkAgvDeliverToQcEvents(this._loadData.getCarryCheName(), this._ladenAgvLoadWaGkey, this._loadData
	                .getUnit2Id());

	        // Load QC positions are passed from portal trolley through platform and main trolley
	        // to the destination.
	        checkQcKnownCntrMoveViaPlatformEvents(this._loadData.getPutChe1Name(), this._qcLoad1WaGkey, this._loadData
	                .getUnit1Id(), this._loadData.getDest1QcRefId(), this._loadData
	                .getTeamsPosDest1QcPortalTrolley(), this._loadData.getTeamsPosDest1QcPlatform(), this._loadData
	                .getTeamsPosDest1QcMainTrolley(), this._loadData.getTeamsPos1Destination());

	        checkQcKnownCntrMoveViaPlatformEvents(this._loadData.getPutChe2Name(), this._qcLoad2WaGkey, this._loadData
	                .getUnit2Id(), this._loadData.getDest2QcRefId(), this._loadData
	                .getTeamsPosDest2QcPortalTrolley(), this._loadData.getTeamsPosDest2QcPlatform(), this._loadData
	                .getTeamsPosDest2QcMainTrolley(), this._loadData.getTeamsPos2Destination());

	        checkAgvReceiveFromQcEvents(this._dschData.getCarryCheName(), this._unladenAgvDschWaGkey, this._dschData
	                .getUnit1Id());

	        checkAgvReceiveFromQcEvents(this._dschData.getCarryCheName(), this._unladenAgvDschWaGkey, this._dschData
	                .getUnit2Id());

	        // Discharge QC positions run in the reverse order: main trolley, platform, portal
	        // trolley, then the AGV position. The unknown-container variant is used for these
	        // moves.
	        checkQcUnknownCntrMoveViaPlatformEvents(this._dschData.getFetchChe1Name(), this._qcDsch1WaGkey, this._dschData
	                .getUnit1Id(), this._dschData.getOrigin1QcRefId(), this._dschData
	                .getTeamsPosOrigin1QcMainTrolley(), this._dschData
	                .getTeamsPosOrigin1QcPlatform(), this._dschData
	                .getTeamsPosOrigin1QcPortalTrolley(), this._dschData
	                .getTeamsPos1Agv());

	        checkQcUnknownCntrMoveViaPlatformEvents(this._dschData.getFetchChe2Name(), this._qcDsch2WaGkey, this._dschData
	                .getUnit2Id(), this._dschData.getOrigin2QcRefId(), this._dschData
	                .getTeamsPosOrigin2QcMainTrolley(), this._dschData
	                .getTeamsPosOrigin2QcPlatform(), this._dschData
	                .getTeamsPosOrigin2QcPortalTrolley(), this._dschData
	                .getTeamsPos2Agv());

	        checkAgvDeliverToAscEvents("AGV01", this._ladenAgvDsch1WaGkey, this._dschData
	                .getUnit1Id());

	        checkAgvDeliverToAscEvents("AGV01", this._ladenAgvDsch1WaGkey, this._dschData
	                .getUnit2Id());

	        checkAscContainerMoveEvents("ASC02", this._putAscDsch1WaGkey, this._dschData
	                .getUnit1Id());

	        checkAscContainerMoveEvents("ASC02", this._putAscDsch2WaGkey, this._dschData
	                .getUnit2Id());

	        reportUncheckedEcEvents();

	        endHibernate();
	    }

	    /**
	     * Load orders are checked from the origin to the WsTz slot, and discharge orders from the
	     * WsTz slot to the destination, each under the ASC key recorded for that move.
	     */
	    private void checkTeamsAscOrders()
	            throws BizViolation {
	        assertTeamsAscOrderCompleted(
	                this._fetchAscLoad1WaGkey, 
	                this._loadData.getFetchChe1Name(), 
	                this._loadData.getUnit1Id(), 
	                this._loadData.getOrigin1(), 
	                this._loadData.getTeamsPosOrigin1WsTzSlot());

	        assertTeamsAscOrderCompleted(
	                this._fetchAscLoad2WaGkey, 
	                this._loadData.getFetchChe2Name(), 
	                this._loadData.getUnit2Id(), 
	                this._loadData.getOrigin2(), 
	                this._loadData.getTeamsPosOrigin2WsTzSlot());

	        assertTeamsAscOrderCompleted(
	                this._putAscDsch1WaGkey, 
	                this._dschData.getPutChe1Name(), 
	                this._dschData.getUnit1Id(), 
	                this._dschData.getTeamsPosDest1WsTzSlot(), 
	                this._dschData.getTeamsPos1Destination());

	        assertTeamsAscOrderCompleted(
	                this._putAscDsch2WaGkey, 
	                this._dschData.getPutChe2Name(), 
	                this._dschData.getUnit2Id(), 
	                null, 
	                this._dschData.getTeamsPos2Destination());
	    }
	    /**
	     * Like the order checks, but the load side uses the TeamsPos origin position instead of
	     * the data origin.
	     */
	    private void checkTeamsAscCommands()
	            throws BizViolation {
	        assertTeamsAscCommandCompleted(
	                this._fetchAscLoad1WaGkey, 
	                this._loadData.getFetchChe1Name(), 
	                this._loadData.getUnit1Id(), 
	                this._loadData.getTeamsPos1Origin(), 
	                this._loadData.getTeamsPosOrigin1WsTzSlot());

	        assertTeamsAscCommandCompleted(
	                this._fetchAscLoad2WaGkey, 
	                this._loadData.getFetchChe2Name(), 
	                this._loadData.getUnit2Id(), 
	                this._loadData.getTeamsPos2Origin(), 
	                this._loadData.getTeamsPosOrigin2WsTzSlot());

	        assertTeamsAscCommandCompleted(
	                this._putAscDsch1WaGkey, 
	                this._dschData.getPutChe1Name(), 
	                this._dschData.getUnit1Id(), 
	                this._dschData.getTeamsPosDest1WsTzSlot(), 
	                this._dschData.getTeamsPos1Destination());

	        assertTeamsAscCommandCompleted(
	                this._putAscDsch2WaGkey, 
	                this._dschData.getPutChe2Name(), 
	                this._dschData.getUnit2Id(), 
	                null, 
	                this._dschData.getTeamsPos2Destination());
	    }

	    /**
	     * Each AGV order lists both twin units with a door string. Loading uses "WATERSIDE" on the
	     * receive trip and "HIGHBOLLARD" on the deliver trip; the unladen discharge trip has null
	     * units and "UNKNOWN". The work queue name is looked up from a carry work instruction key:
	     * instruction 1 for the receive trips and instruction 2 for the deliver trips.
	     */
	    private void checkTeamsAgvOrders()
	            throws BizViolation {
	        assertTeamsAgvOrderCompleted(
	                this._unladenAgvLoadWaGkey, 
	                this._loadData.getCarryCheName(), 
	                "RECEIVE", 
	                this._loadData.getUnit1Id(), 
	                "WATERSIDE", 
	                this._loadData.getUnit2Id(), 
	                "WATERSIDE", 
	                this._loadData.getTeamsPosOrigin1WsTzSlot(), 
	                getWqNameFromWiGkey(this._loadData.getCarryWi1Gkey()));

	        assertTeamsAgvOrderCompleted(
	                this._ladenAgvLoadWaGkey, 
	                this._loadData.getCarryCheName(), 
	                "DELIVER", 
	                this._loadData.getUnit1Id(), 
	                "HIGHBOLLARD", 
	                this._loadData.getUnit2Id(), 
	                "HIGHBOLLARD", 
	                this._loadData.getTeamsPosDest1QcTp(), 
	                getWqNameFromWiGkey(this._loadData.getCarryWi2Gkey()));

	        assertTeamsAgvOrderCompleted(
	                this._unladenAgvDschWaGkey, 
	                this._dschData.getCarryCheName(), 
	                "RECEIVE", 
	                null, 
	                "UNKNOWN", 
	                null, 
	                "UNKNOWN", 
	                this._dschData.getTeamsPosOrigin1QcTp(), 
	                getWqNameFromWiGkey(this._dschData.getCarryWi1Gkey()));

	        assertTeamsAgvOrderCompleted(
	                this._ladenAgvDsch1WaGkey, 
	                this._dschData.getCarryCheName(), 
	                "DELIVER", 
	                this._dschData.getUnit1Id(), 
	                "WATERSIDE", 
	                this._dschData.getUnit2Id(), 
	                "WATERSIDE", 
	                this._dschData.getTeamsPosDest1WsTzSlot(), 
	                getWqNameFromWiGkey(this._dschData.getCarryWi2Gkey()));
	    }

	    /**
	     * Same four AGV work assignments as checkTeamsAgvOrders, but the commands carry no door
	     * strings, only both unit ids and the target position.
	     */
	    private void checkTeamsAgvCommands()
	            throws BizViolation {
	        assertTeamsAgvCommandCompleted(
	                this._unladenAgvLoadWaGkey, 
	                this._loadData.getCarryCheName(), 
	                "RECEIVE", 
	                this._loadData.getUnit1Id(), 
	                this._loadData.getUnit2Id(), 
	                this._loadData.getTeamsPosOrigin1WsTzSlot());

	        assertTeamsAgvCommandCompleted(
	                this._ladenAgvLoadWaGkey, 
	                this._loadData.getCarryCheName(), 
	                "DELIVER", 
	                this._loadData.getUnit1Id(), 
	                this._loadData.getUnit2Id(), 
	                this._loadData.getTeamsPosDest1QcTp());

	        assertTeamsAgvCommandCompleted(
	                this._unladenAgvDschWaGkey, 
	                this._dschData.getCarryCheName(), 
	                "RECEIVE", 
	                null, 
	                null, 
	                this._dschData.getTeamsPosOrigin1QcTp());

	        assertTeamsAgvCommandCompleted(
	                this._ladenAgvDsch1WaGkey, 
	                this._dschData.getCarryCheName(), 
	                "DELIVER", 
	                this._dschData.getUnit1Id(), 
	                this._dschData.getUnit2Id(), 
	                this._dschData.getTeamsPosDest1WsTzSlot());
	    }

	    /**
	     * Each QC order is checked under its recorded QC key with the CHE, unit, reference and
	     * transaction id of that move.
	     */
	    private void checkTeamsQcOrders()
	            throws BizViolation {
	        assertTeamsQcOrderCompleted(
	                this._qcLoad1WaGkey, 
	                this._loadData.getPutChe1Name(), 
	                this._loadData.getUnit1Id(), 
	                this._loadData.getDest1QcRefId(), 
	                this._loadData.getDest1QcTransId());

	        assertTeamsQcOrderCompleted(
	                this._qcLoad2WaGkey, 
	                this._loadData.getPutChe1Name(), 
	                this._loadData.getUnit2Id(), 
	                this._loadData.getDest2QcRefId(), 
	                this._loadData.getDest2QcTransId());

	        assertTeamsQcOrderCompleted(
	                this._qcDsch1WaGkey, 
	                this._dschData.getFetchChe1Name(), 
	                this._dschData.getUnit1Id(), 
	                this._dschData.getOrigin1QcRefId(), 
	                this._dschData.getOrigin1QcTransId());

	        assertTeamsQcOrderCompleted(
	                this._qcDsch2WaGkey, 
	                this._dschData.getFetchChe2Name(), 
	                this._dschData.getUnit2Id(), 
	                this._dschData.getOrigin2QcRefId(), 
	                this._dschData.getOrigin2QcTransId());
	    }

	    /**
	     * Command counterpart of the QC order checks, using put CHE 2 for the second load and
	     * fetch CHE 2 for the second discharge.
	     */
	    private void checkTeamsQcCommands()
	            throws BizViolation {
	        assertTeamsQcCommandCompleted(
	                this._qcLoad1WaGkey, 
	                this._loadData.getPutChe1Name(), 
	                this._loadData.getUnit1Id(), 
	                this._loadData.getDest1QcRefId(), 
	                this._loadData.getDest1QcTransId());

	        assertTeamsQcCommandCompleted(
	                this._qcLoad2WaGkey, 
	                this._loadData.getPutChe2Name(), 
	                this._loadData.getUnit2Id(), 
	                this._loadData.getDest2QcRefId(), 
	                this._loadData.getDest2QcTransId());

	        assertTeamsQcCommandCompleted(
	                this._qcDsch1WaGkey, 
	                this._dschData.getFetchChe1Name(), 
	                this._dschData.getUnit1Id(), 
	                this._dschData.getOrigin1QcRefId(), 
	                this._dschData.getOrigin1QcTransId());

	        assertTeamsQcCommandCompleted(
	                this._qcDsch2WaGkey, 
	                this._dschData.getFetchChe2Name(), 
	                this._dschData.getUnit2Id(), 
	                this._dschData.getOrigin2QcRefId(), 
	                this._dschData.getOrigin2QcTransId());
	    }

	    /**
	     * Same eight work instructions as checkWorkInstructions, this time each checked for
	     * COMPLETE through the Teams status assertion.
	     */
	    private void checkTeamsWorkInstructionStatus() throws BizViolation {
	        assertTeamsWorkInstructionStatus(this._fetchLoad1WiGkey, WiMoveStageEnum.COMPLETE);

	        assertTeamsWorkInstructionStatus(this._fetchLoad2WiGkey, WiMoveStageEnum.COMPLETE);

	        assertTeamsWorkInstructionStatus(this._loadData.getCarryWi1Gkey(), WiMoveStageEnum.COMPLETE);

	        assertTeamsWorkInstructionStatus(this._loadData.getCarryWi2Gkey(), WiMoveStageEnum.COMPLETE);

	        assertTeamsWorkInstructionStatus(this._dschData.getCarryWi1Gkey(), WiMoveStageEnum.COMPLETE);

	        assertTeamsWorkInstructionStatus(this._dschData.getCarryWi2Gkey(), WiMoveStageEnum.COMPLETE);

	        assertTeamsWorkInstructionStatus(this._putDisch1WiGkey, WiMoveStageEnum.COMPLETE);

	        assertTeamsWorkInstructionStatus(this._putDisch2WiGkey, WiMoveStageEnum.COMPLETE);
	    }

	    /**
	     * Grouped per job, with lifecycle items in declaration order. The AGV and ASC jobs have
	     * status items filled by markCheckListWaStatusChange, while the QC jobs have started,
	     * on-platform, identified and completed items set directly.
	     */
	    private static enum CheckListItem implements BaseAutoJobExecutionTestCase.ICheckListItem {
	        UNLADEN_AGV_LOAD_JOB_DISPATCHED, UNLADEN_AGV_LOAD_JOB_INITIALIZED, 

	        UNLADEN_AGV_LOAD_JOB_SENT, UNLADEN_AGV_LOAD_JOB_ACCEPTED, UNLADEN_AGV_LOAD_JOB_ARRIVED, UNLADEN_AGV_LOAD_JOB_COMPLETED, 

	        ASC_LOAD_1_JOB_DISPATCHED, ASC_LOAD_1_JOB_INITIALIZED, ASC_LOAD_1_JOB_SENT, ASC_LOAD_1_JOB_ACCEPTED, ASC_LOAD_1_JOB_LIFTED, ASC_LOAD_1_JOB_COMPLETED, 

	        ASC_LOAD_2_JOB_DISPATCHED, ASC_LOAD_2_JOB_INITIALIZED, ASC_LOAD_2_JOB_SENT, ASC_LOAD_2_JOB_ACCEPTED, ASC_LOAD_2_JOB_LIFTED, ASC_LOAD_2_JOB_COMPLETED, 

	        LADEN_AGV_LOAD_JOB_DISPATCHED, LADEN_AGV_LOAD_JOB_INITIALIZED, 

	        LADEN_AGV_LOAD_JOB_SENT, LADEN_AGV_LOAD_JOB_ACCEPTED, LADEN_AGV_LOAD_JOB_ARRIVED, LADEN_AGV_LOAD_JOB_COMPLETED, 

	        QC_LOAD_1_JOB_STARTED, QC_LOAD_1_ON_PLATFORM, QC_LOAD_1_IDENTIFIED, QC_LOAD_1_JOB_COMPLETED, 

	        QC_LOAD_2_JOB_STARTED, QC_LOAD_2_ON_PLATFORM, QC_LOAD_2_IDENTIFIED, QC_LOAD_2_JOB_COMPLETED, 

	        QC_DSCH_1_JOB_STARTED, QC_DSCH_1_ON_PLATFORM, QC_DSCH_1_IDENTIFIED, 

	        UNLADEN_AGV_DSCH_JOB_DISPATCHED, UNLADEN_AGV_DSCH_JOB_INITIALIZED, 

	        UNLADEN_AGV_DSCH_JOB_SENT, UNLADEN_AGV_DSCH_JOB_ACCEPTED, UNLADEN_AGV_DSCH_JOB_ARRIVED, UNLADEN_AGV_DSCH_JOB_COMPLETED, 

	        QC_DSCH_1_JOB_COMPLETED, QC_DSCH_2_JOB_STARTED, QC_DSCH_2_ON_PLATFORM, QC_DSCH_2_IDENTIFIED, QC_DSCH_2_JOB_COMPLETED, 

	        LADEN_AGV_DSCH_1_JOB_DISPATCHED, LADEN_AGV_DSCH_1_JOB_INITIALIZED, 

	        LADEN_AGV_DSCH_1_JOB_SENT, LADEN_AGV_DSCH_1_JOB_ACCEPTED, LADEN_AGV_DSCH_1_JOB_ARRIVED, LADEN_AGV_DSCH_1_JOB_COMPLETED, 

	        ASC_DSCH_1_JOB_DISPATCHED, ASC_DSCH_1_JOB_INITIALIZED, ASC_DSCH_1_JOB_SENT, ASC_DSCH_1_JOB_ACCEPTED, ASC_DSCH_1_JOB_LIFTED, ASC_DSCH_1_JOB_COMPLETED, 

	        ASC_DSCH_2_JOB_DISPATCHED, ASC_DSCH_2_JOB_INITIALIZED, ASC_DSCH_2_JOB_SENT, ASC_DSCH_2_JOB_ACCEPTED, ASC_DSCH_2_JOB_LIFTED, ASC_DSCH_2_JOB_COMPLETED, 

	        /**
	         * Final item of the run, marked only by the acknowledgement handling for the second
	         * discharge ASC work assignment.
	         */
	        ASC_DSCH_2_JOB_COMPLETED_ACK
	    }
	    /**
	     * Runs once when the class loads and sets the level to INFO, so the per-event debug line
	     * in evaluateEventChecklist is not written.
	     */
	    static
	    {
	        LOGGER.setLevel(Level.INFO);
	    }
}
