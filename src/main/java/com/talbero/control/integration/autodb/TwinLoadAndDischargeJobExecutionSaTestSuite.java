/*
 * Integration test for a twin-container load and a twin-container discharge, driven through an
 * emulated automation database and the ECI emulation layer. setUp registers an emulation scenario
 * that maps each QC reference id to its ordered trolley and platform steps, then builds the
 * command emulation helper that the insert helpers use to inject QC commands.
 * evaluateEventChecklist receives every bus event, records the primary key of each work assignment
 * and work instruction the first time it recognises one, and ticks checklist items as the jobs
 * move through their stages. Those recorded keys are shared state: the check methods hydrate the
 * same keys and assert final statuses, positions and completed automation orders and commands, so
 * every key must be captured before they run.
 */
package com.talbero.control.integration.autodb;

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
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.esb.autodb.emulation.AutoDbCommandEmulationHelper;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.webservice.qrcas.CasTestUtils;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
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

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * Checklist test case that pairs the load data set and the discharge data set into one run, so
 * load and discharge work assignments share one event stream and one set of key fields.
 */
public class TwinLoadAndDischargeJobExecutionSaTestSuite extends BaseAutoJobExecutionTestCase {

	/**
	 * Level is fixed to INFO by the static block below, so the info traces from the trigger
	 * helpers are printed and the per-event debug trace in evaluateEventChecklist is not.
	 */
	private static final Category LOGGER = Logger.getLogger(TwinLoadAndDischargeJobExecutionSaTestSuite.class);
	/**
	 * Two minutes written as 2 * 60 = 120, in seconds.
	 */
	private static final int MAX_TESTCOMPLETION_TIME_SECS = 2 * 60;

	/**
	 * Sent twice to the capture web service, once as the operation and once as the last argument
	 * of the call.
	 */
	private static final String UNIT_CAPTURE_OPERATION_IDENTIFY = "Identify";

	/**
	 * Resource path handed to TwinCntrMoveDataProvider; the constructor keeps only the first value
	 * of the map it returns.
	 */
	private static final String TEST_TWIN_LOAD_DATA_XML = "testdata/integration/twin/VesselTwinLoadTestData.xml";
	/**
	 * Discharge counterpart of the load data resource, read the same way.
	 */
	private static final String TEST_TWIN_DISCHARGE_DATA_XML = "testdata/integration/twin/VesselTwinDischargeTestData.xml";

	static {
		// Set in a static block so it applies once per class load, before any test instance logs.
		LOGGER.setLevel(Level.INFO);
	}

	//Work Instruction references for Twin Load and Discharge
	private Serializable _fetchLoad1WiGkey;
	/**
	 * Like the field above, stays null until a work instruction under the second load ASC work
	 * assignment is seen in CARRY_UNDERWAY; checkWorkInstructions and
	 * checkAutoDbWorkInstructionStatus use both.
	 */
	private Serializable _fetchLoad2WiGkey;

	/**
	 * Discharge work instruction keys, taken from the put ASC work assignments once their work
	 * instruction reaches CARRY_UNDERWAY, and null until then.
	 */
	private Serializable _putDisch1WiGkey;
	private Serializable _putDisch2WiGkey;

	//Work Assignment references for Twin Load and Discharge
	private Serializable _fetchAscLoad1WaGkey = -1L;
	/**
	 * Each work assignment key starts as a boxed Long -1 and is tested with equals(-1L), so it
	 * counts as not yet seen until evaluateEventChecklist stores an event's primary key in it; a
	 * stored key is not reset, which is what lets a second assignment for the same CHE be reported
	 * as unexpected.
	 */
	private Serializable _fetchAscLoad2WaGkey = -1L;
	/**
	 * Filled from the ITV work assignment of load unit 1 while its work instruction is PLANNED;
	 * the laden key below must differ from it.
	 */
	private Serializable _unladenAgvLoadWaGkey = -1L;
	private Serializable _ladenAgvLoadWaGkey = -1L;
	/**
	 * The discharge AGV keys follow the same unladen-then-laden order as the load ones, driven by
	 * discharge unit 1.
	 */
	private Serializable _unladenAgvDschWaGkey = -1L;
	private Serializable _ladenAgvDsch1WaGkey = -1L;
	/**
	 * Both QC load keys are fed by events on the load put CHE 1: the first assignment fills slot
	 * 1, the second fills slot 2.
	 */
	private Serializable _qcLoad1WaGkey = -1L;
	private Serializable _qcLoad2WaGkey = -1L;
	/**
	 * Both QC discharge keys are fed by events on the discharge fetch CHE 1, in the same
	 * first-then-second order.
	 */
	private Serializable _qcDsch1WaGkey = -1L;
	private Serializable _qcDsch2WaGkey = -1L;
	/**
	 * One key per discharge put CHE, each filled by the first assignment seen for that CHE.
	 */
	private Serializable _putAscDsch1WaGkey = -1L;
	private Serializable _putAscDsch2WaGkey = -1L;

	/**
	 * Loaded once in the constructor and read by nearly every method; no setter replaces it during
	 * a run.
	 */
	private final BasicVesselTwinLoadJobTestData _loadData;
	private final BasicVesselTwinDschJobTestData _dschData;
	/**
	 * Authenticated with the admin user and an empty ScopeCoordinates; passed to every capture web
	 * service call.
	 */
	private final UserContext _adminUserContext;
	/**
	 * Built once from the four fixed scope ids and sent with each capture call.
	 */
	private final ScopeCoordinateIdsWsType _scopeCoordinatesWSType;

	/**
	 * Created at the end of setUp; it stays null if setUp returns early or fails before that line,
	 * and the insert helpers dereference it.
	 */
	private AutoDbCommandEmulationHelper _autodbCommandEmulationHelper;

	/**
	 * Reads both data sets and logs in before setUp runs, so a missing resource or a failed login
	 * fails construction of the test instance.
	 */
	public TwinLoadAndDischargeJobExecutionSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
		// values().iterator().next() takes the first entry of the returned map; an empty map
		// throws NoSuchElementException here.
		_loadData = TwinCntrMoveDataProvider.getVesselTwinLoadTestData(TEST_TWIN_LOAD_DATA_XML).values().iterator().next();
		_dschData = TwinCntrMoveDataProvider.getVesselTwinDischargeTestData
				(TEST_TWIN_DISCHARGE_DATA_XML).values().iterator().next();
		// Login happens once per test instance, not once per test method run.
		_adminUserContext = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin", new ScopeCoordinates());
		_scopeCoordinatesWSType = ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");
	}

	/**
	 * Order matters: the scenario Runnable is registered before super.setUp() is called, and the
	 * ESB configuration type is read from the emulation context only after it.
	 */
	@Override
	public void setUp() throws Exception {
		// Only setup the test if EciAdapterTypes have been configured properly
		if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getCandidateEciAdapterTypes())) {
			// Returning early skips the scenario, super.setUp() and the helper, leaving
			// _autodbCommandEmulationHelper null.
			return;
		}

		// The Runnable is only stored here; it builds the scenario whenever it is invoked, reading
		// the data fields set in the constructor.
		setSetupEciEmulationScenarioFn(new Runnable() {
			@Override
			public void run() {
				final EciEmulationTestHelper eciEmulationTestHelper = getEciEmulationTestHelper();

				final EciEmulationContext eciEmulationContext = eciEmulationTestHelper.getEciEmulationContext();

				// Each QC reference id gets three ordered steps. Load refs go platform with
				// transfer point, then main trolley, then destination, and both are tied to the
				// hand-off key "QCTP.QC101". Discharge ref 1 carries "QCTP.QC102" on its platform
				// step and ref 2 on its final AGV step; both refs are tied to that key, and the
				// discharge steps run platform, portal trolley, AGV.
				final EciEmulationScenario eciEmulationScenario =
						eciEmulationTestHelper.createStandardEmulationScenario()
								.setReferenceIdToQcSteps(_loadData.getDest1QcRefId(),
										new EciEmulationQcStepData(_loadData.getAutoDbPosDest1QcPlatform(), _loadData.getAutoDbPosDest1QcTp()),
										new EciEmulationQcStepData(_loadData.getAutoDbPosDest1QcMainTrolley()),
										new EciEmulationQcStepData(_loadData.getAutoDbPos1Destination())
								)
								.setReferenceIdToQcSteps(_loadData.getDest2QcRefId(),
										new EciEmulationQcStepData(_loadData.getAutoDbPosDest2QcPlatform(), _loadData.getAutoDbPosDest2QcTp()),
										new EciEmulationQcStepData(_loadData.getAutoDbPosDest2QcMainTrolley()),
										new EciEmulationQcStepData(_loadData.getAutoDbPos2Destination()))
								.setHandoffVisitKeyToReferenceIds("QCTP.QC101", _loadData.getDest1QcRefId(), _loadData.getDest2QcRefId())
								.setReferenceIdToQcSteps(_dschData.getOrigin1QcRefId(),
										new EciEmulationQcStepData(_dschData.getAutoDbPosOrigin1QcPlatform(),
												"QCTP.QC102"),
										new EciEmulationQcStepData(_dschData.getAutoDbPosOrigin1QcPortalTrolley()),
										new EciEmulationQcStepData(_dschData.getAutoDbPos1Agv()))
								.setReferenceIdToQcSteps(_dschData.getOrigin2QcRefId(),
										new EciEmulationQcStepData(_dschData.getAutoDbPosOrigin2QcPlatform()),
										new EciEmulationQcStepData(_dschData.getAutoDbPosOrigin2QcPortalTrolley()),
										new EciEmulationQcStepData(_dschData.getAutoDbPos2Agv(),
												"QCTP.QC102"))
								.setHandoffVisitKeyToReferenceIds("QCTP.QC102",
										_dschData.getOrigin1QcRefId(), _dschData.getOrigin2QcRefId());

				// Stores the finished scenario in the context object obtained from the same
				// helper, where later calls on that context can read it.
				eciEmulationContext.setEciEmulationScenario(eciEmulationScenario);
			}
		});

		// Called after registration so the registered Runnable is already in place during base
		// setup.
		super.setUp();

		final EsbConfigurationTypeEnum esbConfigurationTypeEnum =
				getEciEmulationTestHelper().getEciEmulationContext().getEsbConfigurationTypeEnum();
		// The helper below needs this value; a null here stops setUp before the helper is built.
		assertNotNull(esbConfigurationTypeEnum);

		// Bound to the ESB configuration type and adapter id of this run, so emulated commands
		// target the adapter chosen by the base class.
		_autodbCommandEmulationHelper = new AutoDbCommandEmulationHelper(esbConfigurationTypeEnum, getEciAdapterId());
	}

	public void testQcTwinJobExecution() throws Exception {
	}

	/**
	 * Emulates a QC command insert for load unit 1 on put CHE 1 with its reference and transaction
	 * ids, the AGV position, the portal trolley position and the container length, with null as
	 * the final argument.
	 */
	private void insertQcLoad1Command() {
		LOGGER.info("triggering workflow for " + _loadData.getDest1QcRefId() + " at " + _loadData.getPutChe1Name());

		_autodbCommandEmulationHelper.emulateQcCommandInsert(_loadData.getPutChe1Name(), _loadData.getDest1QcRefId(), _loadData
				.getDest1QcTransId(), _loadData.getUnit1Id(), _loadData.getAutoDbPos1Agv(), _loadData
				.getAutoDbPosOrigin1QcPortalTrolley(), _loadData.getContainer1Length(), null);
	}

	/**
	 * Same as the unit 1 insert, using every second-unit value from the load data.
	 */
	private void insertQcLoad2Command() {
		LOGGER.info("triggering workflow for " + _loadData.getDest2QcRefId() + " at " + _loadData.getPutChe2Name());

		_autodbCommandEmulationHelper.emulateQcCommandInsert(_loadData.getPutChe2Name(), _loadData.getDest2QcRefId(), _loadData
				.getDest2QcTransId(), _loadData.getUnit2Id(), _loadData.getAutoDbPos2Agv(), _loadData
				.getAutoDbPosOrigin2QcPortalTrolley(), _loadData.getContainer2Length(), null);
	}

	/**
	 * Calls the capture web service for load unit 1, passing the transaction id and measured
	 * weight as text via String.valueOf, and lets CasTestUtils verify the reply. A matching
	 * ECI_QC_CONTAINER_IDENTIFIED event then ticks QC_LOAD_1_IDENTIFIED in evaluateEventChecklist.
	 */
	private void triggerLoadUnit1Capture() throws Exception {
		LOGGER.info("triggering capture (" + _loadData.getUnit1Id() + ") for " + _loadData.getDest1QcRefId() + " at " + _loadData.getPutChe1Name());

		CasTestUtils.invokeWSForUnitCaptureAndVerify(
				_loadData.getDest1CvId(),
				_loadData.getDest1QcRefId(),
				String.valueOf(_loadData.getDest1QcTransId()),
				_loadData.getPutChe1Name(),
				UNIT_CAPTURE_OPERATION_IDENTIFY,
				_loadData.getUnit1Id(),
				String.valueOf(_loadData.getContainer1MeasuredWeightKg()),
				_adminUserContext,
				_scopeCoordinatesWSType,
				UNIT_CAPTURE_OPERATION_IDENTIFY
		);
	}

	/**
	 * Second-unit version of the load capture; its identify event must carry unit 2's id and dest
	 * 2 reference id to tick QC_LOAD_2_IDENTIFIED.
	 */
	private void triggerLoadUnit2Capture() throws Exception {
		LOGGER.info("triggering capture (" + _loadData.getUnit2Id() + ") for " + _loadData.getDest2QcRefId() + " at " + _loadData.getPutChe2Name());

		CasTestUtils.invokeWSForUnitCaptureAndVerify(
				_loadData.getDest2CvId(),
				_loadData.getDest2QcRefId(),
				String.valueOf(_loadData.getDest2QcTransId()),
				_loadData.getPutChe2Name(),
				UNIT_CAPTURE_OPERATION_IDENTIFY,
				_loadData.getUnit2Id(),
				String.valueOf(_loadData.getContainer2MeasuredWeightKg()),
				_adminUserContext,
				_scopeCoordinatesWSType,
				UNIT_CAPTURE_OPERATION_IDENTIFY
		);
	}

	/**
	 * Discharge insert for the fetch CHE 1 reference; it passes null where the load insert passes
	 * a unit id, with the origin position and main trolley position and the container length.
	 */
	private void insertQcDsch1Command() {
		LOGGER.info("triggering workflow for " + _dschData.getOrigin1QcRefId() + " at " + _dschData.getFetchChe1Name());

		_autodbCommandEmulationHelper.emulateQcCommandInsert(_dschData.getFetchChe1Name(), _dschData.getOrigin1QcRefId(), _dschData.getOrigin1QcTransId(), null, _dschData.getAutoDbPos1Origin(), _dschData.getAutoDbPosOrigin1QcMainTrolley(),_dschData.getContainer1Length(), null);
	}

	/**
	 * Same as the discharge unit 1 insert, with every second-unit value.
	 */
	private void insertQcDsch2Command() {
		LOGGER.info("triggering workflow for " + _dschData.getOrigin2QcRefId() + " at " + _dschData.getFetchChe2Name());

		_autodbCommandEmulationHelper.emulateQcCommandInsert(_dschData.getFetchChe2Name(), _dschData.getOrigin2QcRefId(), _dschData.getOrigin2QcTransId(), null, _dschData.getAutoDbPos2Origin(), _dschData.getAutoDbPosOrigin2QcMainTrolley(), _dschData.getContainer2Length(), null);
	}

	/**
	 * Capture for discharge unit 1 on fetch CHE 1; the identify event it should produce must match
	 * both unit 1's id and origin 1 reference id to tick QC_DSCH_1_IDENTIFIED.
	 */
	private void triggerDschUnit1Capture() throws Exception {
		LOGGER.info("triggering capture (" + _dschData.getUnit1Id() + ") for " + _dschData.getOrigin1QcRefId() + " at " + _dschData.getFetchChe1Name());

		CasTestUtils.invokeWSForUnitCaptureAndVerify(
				_dschData.getOrigin1CvId(),
				_dschData.getOrigin1QcRefId(),
				String.valueOf(_dschData.getOrigin1QcTransId()),
				_dschData.getFetchChe1Name(),
				UNIT_CAPTURE_OPERATION_IDENTIFY,
				_dschData.getUnit1Id(),
				String.valueOf(_dschData.getContainer1MeasuredWeightKg()),
				_adminUserContext,
				_scopeCoordinatesWSType,
				UNIT_CAPTURE_OPERATION_IDENTIFY
		);
	}

	/**
	 * Capture for discharge unit 2, read against origin 2 reference id and fetch CHE 2's name.
	 */
	private void triggerDschUnit2Capture() throws Exception {
		LOGGER.info("triggering capture (" + _dschData.getUnit2Id() + ") for " + _dschData.getOrigin2QcRefId() + " at " + _dschData.getFetchChe2Name());

		CasTestUtils.invokeWSForUnitCaptureAndVerify(
				_dschData.getOrigin2CvId(),
				_dschData.getOrigin2QcRefId(),
				String.valueOf(_dschData.getOrigin2QcTransId()),
				_dschData.getFetchChe2Name(),
				UNIT_CAPTURE_OPERATION_IDENTIFY,
				_dschData.getUnit2Id(),
				String.valueOf(_dschData.getContainer2MeasuredWeightKg()),
				_adminUserContext,
				_scopeCoordinatesWSType,
				UNIT_CAPTURE_OPERATION_IDENTIFY
		);
	}

	/**
	 * Returns every constant of the nested enum, in declaration order, as the full set of
	 * checklist items for this test.
	 */
	@Override
	protected ICheckListItem[] getCheckListItemValues() {
		return CheckListItem.values();
	}

	/**
	 * Runs once per bus event. Each block below is independent, so one event can tick several
	 * items. Key capture blocks run before the blocks that compare against those keys, so an event
	 * that first reveals a work assignment can also reach the status checks further down in the
	 * same call.
	 */
	@Override
	protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {

		// Any payload that is not a BaseBusEvent throws ClassCastException here.
		BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();

		// Debug level, so this trace is dropped while the static block keeps the logger at INFO.
		LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId() + "] Recipients[" + inMessage.getOutboundProperty("recipients")
		             + "]");

		// Every work-instruction check below first tests this value for null.
		ValueObject wiVao = getWiVaoIfEventForWorkInstruction(inEvent);

		// Matches any event whose WORKASSIGNMENT_CHE equals load fetch CHE 1's gkey; a null gkey
		// skips the block. The first match stores the event's primary key and later matches fail
		// the test.
		if (_loadData.getFetchChe1Gkey() != null && _loadData.getFetchChe1Gkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
			if (_fetchAscLoad1WaGkey.equals(-1L)) {
				_fetchAscLoad1WaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
				markCheckListItem(CheckListItem.ASC_LOAD_1_JOB_DISPATCHED);
			} else {
				fail("unexpected WA created for " + _loadData.getFetchChe1Name());
			}
		}

		// Same first-match rule for load fetch CHE 2.
		if (_loadData.getFetchChe2Gkey() != null && _loadData.getFetchChe2Gkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
			if (_fetchAscLoad2WaGkey.equals(-1L)) {
				_fetchAscLoad2WaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
				markCheckListItem(CheckListItem.ASC_LOAD_2_JOB_DISPATCHED);
			} else {
				fail("unexpected WA created for " + _loadData.getFetchChe2Name());
			}
		}

		// Two slots for one CHE: event with WA 700 fills _qcLoad1WaGkey, a later one with WA 701
		// fills _qcLoad2WaGkey, and a third match fails.
		if (_loadData.getPutChe1Gkey() != null && _loadData.getPutChe1Gkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
			if (_qcLoad1WaGkey.equals(-1L)) {
				_qcLoad1WaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
				markCheckListItem(CheckListItem.QC_LOAD_1_JOB_STARTED);
			} else if (_qcLoad2WaGkey.equals(-1L)) {
				_qcLoad2WaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
				markCheckListItem(CheckListItem.QC_LOAD_2_JOB_STARTED);
			} else {
				fail("unexpected WA created for " + _loadData.getPutChe1Name());
			}
		}

		// Discharge fetch CHE 1 fills both QC discharge slots in arrival order; a third match
		// fails with the fixed text "QC102" rather than a data value.
		if (_dschData.getFetchChe1Gkey() != null && _dschData.getFetchChe1Gkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
			if (_qcDsch1WaGkey.equals(-1L)) {
				_qcDsch1WaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
				markCheckListItem(CheckListItem.QC_DSCH_1_JOB_STARTED);
			} else if (_qcDsch2WaGkey.equals(-1L)) {
				_qcDsch2WaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
				markCheckListItem(CheckListItem.QC_DSCH_2_JOB_STARTED);
			} else {
				fail("unexpected WA created for " + "QC102");
			}
		}

		// First assignment for discharge put CHE 1 is kept; any further match fails.
		if (_dschData.getPutChe1Gkey() != null && _dschData.getPutChe1Gkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
			if (_putAscDsch1WaGkey.equals(-1L)) {
				_putAscDsch1WaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
				markCheckListItem(CheckListItem.ASC_DSCH_1_JOB_DISPATCHED);
			} else {
				fail("unexpected WA created for " + _dschData.getPutChe1Name());
			}
		}

		// Same rule for discharge put CHE 2.
		if (_dschData.getPutChe2Gkey() != null && _dschData.getPutChe2Gkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
			if (_putAscDsch2WaGkey.equals(-1L)) {
				_putAscDsch2WaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
				markCheckListItem(CheckListItem.ASC_DSCH_2_JOB_DISPATCHED);
			} else {
				fail("unexpected WA created for " + _dschData.getPutChe2Name());
			}
		}

		// A work instruction moving to CARRY_UNDERWAY is tied to an ASC job by its CHE work
		// assignment; while a key is still -1L, only an assignment value of -1L could match it.
		if (wiVao != null && WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE))) {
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

		//Check ITV dispatches
		if (wiVao != null &&
		    ((Boolean) wiVao.getFieldValue(MovesField.WI_EC_STATE_ITV_DISPATCH))) {

			// Only unit 1 is tracked because one AGV work assignment serves both containers. The
			// dispatch flag above is unboxed, so any work instruction event reaching that test
			// must carry it as a Boolean. Trace: PLANNED with ITV WA 501 stores 501;
			// CARRY_UNDERWAY with 501 is skipped; CARRY_UNDERWAY with 502 stores 502 as the laden
			// key.
			if (_loadData.getUnit1Id().equals(wiVao.getFieldValue(UnitField.WI_UNIT_ID))) {
				if (WiMoveStageEnum.PLANNED.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)) &&
				    _unladenAgvLoadWaGkey.equals(-1L)) {
					_unladenAgvLoadWaGkey = (Serializable) wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT);
					markCheckListItem(CheckListItem.UNLADEN_AGV_LOAD_JOB_DISPATCHED);
				} else if (WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)) &&
				           !_unladenAgvLoadWaGkey.equals(wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT)) &&
				           _ladenAgvLoadWaGkey.equals(-1L)) {
					_ladenAgvLoadWaGkey = (Serializable) wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT);
					markCheckListItem(CheckListItem.LADEN_AGV_LOAD_JOB_DISPATCHED);
				}
			} else if (_dschData.getUnit1Id().equals(wiVao.getFieldValue(UnitField.WI_UNIT_ID))) {
				if (WiMoveStageEnum.PLANNED.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)) &&
				    _unladenAgvDschWaGkey.equals(-1L)) {
					_unladenAgvDschWaGkey = (Serializable) wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT);
					markCheckListItem(CheckListItem.UNLADEN_AGV_DSCH_JOB_DISPATCHED);
				} else if ((WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)) ||
				            WiMoveStageEnum.FETCH_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE))) &&
				           !_unladenAgvDschWaGkey.equals(wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT)) &&
				           _ladenAgvDsch1WaGkey.equals(-1L)) {
					_ladenAgvDsch1WaGkey = (Serializable) wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT);
					markCheckListItem(CheckListItem.LADEN_AGV_DSCH_1_JOB_DISPATCHED);
				}
			}
		}

		// Matches the step state of any CHE's event, without checking which CHE, so these items
		// depend on only the AGV reaching these states in this run.
		if (CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
			markCheckListItem(CheckListItem.UNLADEN_AGV_LOAD_JOB_ARRIVED);

		} else if (CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
			markCheckListItem(CheckListItem.UNLADEN_AGV_DSCH_JOB_ARRIVED);

		}

		// Arrival is read from completion: the stage comes from the work instruction value, but
		// the gkey compared is the event's own WI_GKEY field.
		if (wiVao != null && WiMoveStageEnum.COMPLETE.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE))) {
			if (_loadData.getCarryWi1Gkey().equals(inEvent.getFieldValue(MovesField.WI_GKEY))) {
				markCheckListItem(CheckListItem.LADEN_AGV_LOAD_JOB_ARRIVED);
			}

			if (_dschData.getCarryWi1Gkey().equals(inEvent.getFieldValue(MovesField.WI_GKEY))) {
				markCheckListItem(CheckListItem.LADEN_AGV_DSCH_1_JOB_ARRIVED);
			}
		}

		// Both the unit id and the reference id must match, so an identify event for the right
		// container under another reference ticks nothing.
		if (BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED.getName().equals(inEvent.getEventType())) {
			String eventEquipmentId = (String) inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ID);
			String eventRefId = (String) inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCE);

			if (_loadData.getUnit1Id().equals(eventEquipmentId) && _loadData.getDest1QcRefId().equals(eventRefId)) {
				markCheckListItem(CheckListItem.QC_LOAD_1_IDENTIFIED);
			}

			if (_loadData.getUnit2Id().equals(eventEquipmentId) && _loadData.getDest2QcRefId().equals(eventRefId)) {
				markCheckListItem(CheckListItem.QC_LOAD_2_IDENTIFIED);
			}

			if (_dschData.getUnit1Id().equals(eventEquipmentId) && _dschData.getOrigin1QcRefId().equals(eventRefId)) {
				markCheckListItem(CheckListItem.QC_DSCH_1_IDENTIFIED);
			}

			if (_dschData.getUnit2Id().equals(eventEquipmentId) && _dschData.getOrigin2QcRefId().equals(eventRefId)) {
				markCheckListItem(CheckListItem.QC_DSCH_2_IDENTIFIED);
			}
		}

		// From here each captured work assignment key routes its events to
		// markCheckListWaStatusChange with that job's initialized, sent, accepted and completed
		// items.
		if (_fetchAscLoad1WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
			markCheckListWaStatusChange(inEvent, CheckListItem.ASC_LOAD_1_JOB_INITIALIZED, CheckListItem.ASC_LOAD_1_JOB_SENT, CheckListItem.ASC_LOAD_1_JOB_ACCEPTED, CheckListItem.ASC_LOAD_1_JOB_COMPLETED);
		}

		if (_fetchAscLoad2WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
			markCheckListWaStatusChange(inEvent, CheckListItem.ASC_LOAD_2_JOB_INITIALIZED, CheckListItem.ASC_LOAD_2_JOB_SENT, CheckListItem.ASC_LOAD_2_JOB_ACCEPTED, CheckListItem.ASC_LOAD_2_JOB_COMPLETED);
		}

		if (_unladenAgvLoadWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
			markCheckListWaStatusChange(inEvent, CheckListItem.UNLADEN_AGV_LOAD_JOB_INITIALIZED, CheckListItem.UNLADEN_AGV_LOAD_JOB_SENT, CheckListItem.UNLADEN_AGV_LOAD_JOB_ACCEPTED, CheckListItem.UNLADEN_AGV_LOAD_JOB_COMPLETED);
		}

		if (_ladenAgvLoadWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
			markCheckListWaStatusChange(inEvent, CheckListItem.LADEN_AGV_LOAD_JOB_INITIALIZED, CheckListItem.LADEN_AGV_LOAD_JOB_SENT, CheckListItem.LADEN_AGV_LOAD_JOB_ACCEPTED, CheckListItem.LADEN_AGV_LOAD_JOB_COMPLETED);
		}

		// Platform arrival needs all five: put CHE 1's name, dest 1 platform slot, type
		// description "QCPL", the first QC load assignment, and a sub type other than 44. The sub
		// type is cast to Long, so a matching event without it throws NullPointerException.
		if (_loadData.getPutChe1Name().equals(inEvent.getFieldValue(ArgoField.ECEVENT_CHE_NAME)) && _loadData.getDest1QcPlatform()
		                                                                                                       .equals(inEvent.getFieldValue(ArgoField.ECEVENT_LOC_SLOT)) && "QCPL".equals(inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION)) && _qcLoad1WaGkey
				.equals(inEvent.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY)) && !((Long) inEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE)).equals(44L)) {
			markCheckListItem(CheckListItem.QC_LOAD_1_ON_PLATFORM);
			// Side effect beyond the checklist: inside a session opened by
			// startHibernateAtYard1111, both discharge carry work instructions get the discharge
			// carry CHE as intended CHE. This class sets that value nowhere else, so it is in
			// place only after load unit 1 reaches its platform, and is written again on each
			// repeat of this event.
			startHibernateAtYard1111();

			//For Discharge steering
			_dschData.getCarryWi1().setFieldValue(MovesField.WI_INTENDED_CHE, _dschData.getCarryChe());
			_dschData.getCarryWi2().setFieldValue(MovesField.WI_INTENDED_CHE, _dschData.getCarryChe());
			// Closes the session opened above, after both field values are set.
			endHibernate();
		}

		// Same five-part platform test for load unit 2, with no side effect.
		if (_loadData.getPutChe2Name().equals(inEvent.getFieldValue(ArgoField.ECEVENT_CHE_NAME)) && _loadData.getDest2QcPlatform()
		                                                                                                       .equals(inEvent.getFieldValue(ArgoField.ECEVENT_LOC_SLOT)) && "QCPL".equals(inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION)) && _qcLoad2WaGkey
				.equals(inEvent.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY)) && !((Long) inEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE)).equals(44L)) {
			markCheckListItem(CheckListItem.QC_LOAD_2_ON_PLATFORM);
		}

		// Completion of a QC job is taken from a DB_ENTITY_UPDATED event of its own assignment
		// carrying COMPLETED status, not from markCheckListWaStatusChange.
		if (BusEventTypeEnum.DB_ENTITY_UPDATED.getName().equals(inEvent.getEventType()) && _qcLoad1WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField())) && WaStatusEnum.COMPLETED
				.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
			markCheckListItem(CheckListItem.QC_LOAD_1_JOB_COMPLETED);
		}

		// Same completion test for the second QC load assignment.
		if (BusEventTypeEnum.DB_ENTITY_UPDATED.getName().equals(inEvent.getEventType()) && _qcLoad2WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField())) && WaStatusEnum.COMPLETED
				.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
			markCheckListItem(CheckListItem.QC_LOAD_2_JOB_COMPLETED);
		}

		// Unladen discharge AGV statuses, routed like the load AGV ones.
		if (_unladenAgvDschWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
			markCheckListWaStatusChange(inEvent,
					CheckListItem.UNLADEN_AGV_DSCH_JOB_INITIALIZED, CheckListItem.UNLADEN_AGV_DSCH_JOB_SENT, CheckListItem.UNLADEN_AGV_DSCH_JOB_ACCEPTED, CheckListItem.UNLADEN_AGV_DSCH_JOB_COMPLETED);
		}

		// Discharge platform arrival uses the fetch CHE 1 name and origin 1 platform slot with the
		// same "QCPL" and sub type tests.
		if (_dschData.getFetchChe1Name().equals(inEvent.getFieldValue(ArgoField.ECEVENT_CHE_NAME)) && _dschData.getOrigin1QcPlatform()
		                                                                                                       .equals(inEvent.getFieldValue(ArgoField.ECEVENT_LOC_SLOT)) && "QCPL".equals(inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION)) && _qcDsch1WaGkey
				.equals(inEvent.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY)) && !((Long) inEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE)).equals(44L)) {
			markCheckListItem(CheckListItem.QC_DSCH_1_ON_PLATFORM);
		}

		// Uses fetch CHE 2's name and origin 2's slot but the second QC discharge assignment,
		// which was captured from fetch CHE 1's events.
		if (_dschData.getFetchChe2Name().equals(inEvent.getFieldValue(ArgoField.ECEVENT_CHE_NAME)) && _dschData.getOrigin2QcPlatform()
		                                                                                                       .equals(inEvent.getFieldValue(ArgoField.ECEVENT_LOC_SLOT)) && "QCPL".equals(inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION)) && _qcDsch2WaGkey
				.equals(inEvent.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY)) && !((Long) inEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE)).equals(44L)) {
			markCheckListItem(CheckListItem.QC_DSCH_2_ON_PLATFORM);
		}

		// Discharge QC completions follow the load rule: DB_ENTITY_UPDATED, matching key,
		// COMPLETED.
		if (BusEventTypeEnum.DB_ENTITY_UPDATED.getName().equals(inEvent.getEventType()) && _qcDsch1WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField())) && WaStatusEnum.COMPLETED
				.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
			markCheckListItem(CheckListItem.QC_DSCH_1_JOB_COMPLETED);
		}

		// Same completion test for the second QC discharge assignment.
		if (BusEventTypeEnum.DB_ENTITY_UPDATED.getName().equals(inEvent.getEventType()) && _qcDsch2WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField())) && WaStatusEnum.COMPLETED
				.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
			markCheckListItem(CheckListItem.QC_DSCH_2_JOB_COMPLETED);
		}

		// Laden discharge AGV statuses, keyed by the laden assignment captured in the ITV dispatch
		// block.
		if (_ladenAgvDsch1WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
			markCheckListWaStatusChange(inEvent,
					CheckListItem.LADEN_AGV_DSCH_1_JOB_INITIALIZED, CheckListItem.LADEN_AGV_DSCH_1_JOB_SENT, CheckListItem.LADEN_AGV_DSCH_1_JOB_ACCEPTED, CheckListItem.LADEN_AGV_DSCH_1_JOB_COMPLETED);
		}

		// First put ASC discharge job statuses.
		if (_putAscDsch1WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
			markCheckListWaStatusChange(inEvent, CheckListItem.ASC_DSCH_1_JOB_INITIALIZED, CheckListItem.ASC_DSCH_1_JOB_SENT, CheckListItem.ASC_DSCH_1_JOB_ACCEPTED, CheckListItem.ASC_DSCH_1_JOB_COMPLETED);
		}

		// Only the second discharge ASC job also records an acknowledgement item.
		if (_putAscDsch2WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
			markCheckListWaStatusChange(inEvent, CheckListItem.ASC_DSCH_2_JOB_INITIALIZED, CheckListItem.ASC_DSCH_2_JOB_SENT, CheckListItem.ASC_DSCH_2_JOB_ACCEPTED, CheckListItem.ASC_DSCH_2_JOB_COMPLETED);

			// The acknowledgement needs an ECI_ECSUPDATE_ACKNOWLEDGED event whose ECI bus event
			// type metafield names ECI_ASC_ORDER_COMPLETED.
			if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType()) && BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
				markCheckListItem(CheckListItem.ASC_DSCH_2_JOB_COMPLETED_ACK);
			}
		}
	}

	/**
	 * Hydrates all twelve captured work assignment keys in one session and asserts each is
	 * COMPLETED; a key still at -1L means its job was never seen by evaluateEventChecklist.
	 */
	private void checkWorkAssignments() {
		startHibernateWithEciUser();

		WorkAssignment wa;

		wa = WorkAssignment.hydrate(_fetchAscLoad1WaGkey);
		assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

		wa = WorkAssignment.hydrate(_fetchAscLoad2WaGkey);
		assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

		wa = WorkAssignment.hydrate(_unladenAgvLoadWaGkey);
		assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

		wa = WorkAssignment.hydrate(_ladenAgvLoadWaGkey);
		assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

		wa = WorkAssignment.hydrate(_qcLoad1WaGkey);
		assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

		wa = WorkAssignment.hydrate(_qcLoad2WaGkey);
		assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

		wa = WorkAssignment.hydrate(_qcDsch1WaGkey);
		assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

		wa = WorkAssignment.hydrate(_qcDsch2WaGkey);
		assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

		wa = WorkAssignment.hydrate(_unladenAgvDschWaGkey);
		assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

		wa = WorkAssignment.hydrate(_ladenAgvDsch1WaGkey);
		assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

		wa = WorkAssignment.hydrate(_putAscDsch1WaGkey);
		assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

		wa = WorkAssignment.hydrate(_putAscDsch2WaGkey);
		assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

		endHibernate();
	}

	/**
	 * Eight work instructions must be COMPLETE: four are hydrated from keys captured during the
	 * run, and four carry work instructions are read straight from the data objects.
	 */
	private void checkWorkInstructions() {
		startHibernateWithEciUser();

		WorkInstruction wi;

		wi = WorkInstruction.hydrate(_fetchLoad1WiGkey);
		assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());

		wi = WorkInstruction.hydrate(_fetchLoad2WiGkey);
		assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());

		wi = _loadData.getCarryWi1();
		assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());

		wi = _loadData.getCarryWi2();
		assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());

		wi = _dschData.getCarryWi1();
		assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());

		wi = _dschData.getCarryWi2();
		assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());

		wi = WorkInstruction.hydrate(_putDisch1WiGkey);
		assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());

		wi = WorkInstruction.hydrate(_putDisch2WiGkey);
		assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());

		endHibernate();
	}

	/**
	 * Six CHEs are checked for IDLE: the two load fetch CHEs, both carry CHEs and the two
	 * discharge put CHEs.
	 */
	private void checkChes() {
		startHibernateWithEciUser();

		//Check that all CHEs have returned to IDLE
		assertEquals(CheJobStepStateEnum.IDLE, _loadData.getFetchChe1().getCheJobStepStateEnum());
		assertEquals(CheJobStepStateEnum.IDLE, _loadData.getFetchChe2().getCheJobStepStateEnum());
		assertEquals(CheJobStepStateEnum.IDLE, _loadData.getCarryChe().getCheJobStepStateEnum());
		assertEquals(CheJobStepStateEnum.IDLE, _dschData.getCarryChe().getCheJobStepStateEnum());
		assertEquals(CheJobStepStateEnum.IDLE, _dschData.getPutChe1().getCheJobStepStateEnum());
		assertEquals(CheJobStepStateEnum.IDLE, _dschData.getPutChe2().getCheJobStepStateEnum());

		endHibernate();
	}

	/**
	 * Each of the four units must end with its last known slot equal to its data set destination.
	 */
	private void checkUnitFacilityVisit() {
		startHibernateWithEciUser();

		//Check that UFVs are in final location
		assertEquals(_loadData.getDestination1(), _loadData.getUfv1().getUfvLastKnownPosition().getPosSlot());
		assertEquals(_loadData.getDestination2(), _loadData.getUfv2().getUfvLastKnownPosition().getPosSlot());
		assertEquals(_dschData.getDestination1(), _dschData.getUfv1().getUfvLastKnownPosition().getPosSlot());
		assertEquals(_dschData.getDestination2(), _dschData.getUfv2().getUfvLastKnownPosition().getPosSlot());

		endHibernate();
	}

	/**
	 * Checks the EC events of every job in one session. The discharge AGV and ASC checks use the
	 * fixed names "AGV01" and "ASC02" rather than the data set names. reportUncheckedEcEvents runs
	 * last so it follows all the checks above.
	 */
	private void checkEcEvents() {
		startHibernateWithEciUser();

		// Both load ASC checks use the fetch CHE name, the captured ASC key and the unit each job
		// moved.
		checkAscContainerMoveEvents(_loadData.getFetchChe1Name(), _fetchAscLoad1WaGkey, _loadData.getUnit1Id());
		checkAscContainerMoveEvents(_loadData.getFetchChe2Name(), _fetchAscLoad2WaGkey, _loadData.getUnit2Id());
		// Both load units are checked against the one unladen AGV assignment, and below against
		// the one laden assignment.
		checkAgvReceiveFromAscEvents(_loadData.getCarryCheName(), _unladenAgvLoadWaGkey, _loadData.getUnit1Id());
		checkAgvReceiveFromAscEvents(_loadData.getCarryCheName(), _unladenAgvLoadWaGkey, _loadData.getUnit2Id());
		checkAgvDeliverToQcEvents(_loadData.getCarryCheName(), _ladenAgvLoadWaGkey, _loadData.getUnit1Id());
		checkAgvDeliverToQcEvents(_loadData.getCarryCheName(), _ladenAgvLoadWaGkey, _loadData.getUnit2Id());
		// Load QC moves are checked as known-container moves through portal trolley, platform,
		// main trolley and destination positions.
		checkQcKnownCntrMoveViaPlatformEvents(_loadData.getPutChe1Name(), _qcLoad1WaGkey, _loadData.getUnit1Id(), _loadData.getDest1QcRefId(), _loadData.getAutoDbPosDest1QcPortalTrolley(), _loadData
				.getAutoDbPosDest1QcPlatform(), _loadData.getAutoDbPosDest1QcMainTrolley(), _loadData.getAutoDbPos1Destination());
		checkQcKnownCntrMoveViaPlatformEvents(_loadData.getPutChe2Name(), _qcLoad2WaGkey, _loadData.getUnit2Id(), _loadData.getDest2QcRefId(), _loadData.getAutoDbPosDest2QcPortalTrolley(), _loadData
				.getAutoDbPosDest2QcPlatform(), _loadData.getAutoDbPosDest2QcMainTrolley(), _loadData.getAutoDbPos2Destination());
		// Discharge pickup at the QC is checked for both units against the single unladen
		// discharge assignment.
		checkAgvReceiveFromQcEvents(_dschData.getCarryCheName(), _unladenAgvDschWaGkey, _dschData.getUnit1Id());
		checkAgvReceiveFromQcEvents(_dschData.getCarryCheName(), _unladenAgvDschWaGkey, _dschData.getUnit2Id());
		// Discharge QC moves use the unknown-container check, with positions ordered main trolley,
		// platform, portal trolley, AGV.
		checkQcUnknownCntrMoveViaPlatformEvents(_dschData.getFetchChe1Name(), _qcDsch1WaGkey, _dschData.getUnit1Id(), _dschData.getOrigin1QcRefId(), _dschData.getAutoDbPosOrigin1QcMainTrolley(), _dschData
				.getAutoDbPosOrigin1QcPlatform(), _dschData.getAutoDbPosOrigin1QcPortalTrolley(), _dschData.getAutoDbPos1Agv());
		checkQcUnknownCntrMoveViaPlatformEvents(_dschData.getFetchChe2Name(), _qcDsch2WaGkey, _dschData.getUnit2Id(), _dschData.getOrigin2QcRefId(), _dschData.getAutoDbPosOrigin2QcMainTrolley(), _dschData
				.getAutoDbPosOrigin2QcPlatform(), _dschData.getAutoDbPosOrigin2QcPortalTrolley(), _dschData.getAutoDbPos2Agv());
		// The laden discharge assignment is used for both units.
		checkAgvDeliverToAscEvents("AGV01", _ladenAgvDsch1WaGkey, _dschData.getUnit1Id());
		checkAgvDeliverToAscEvents("AGV01", _ladenAgvDsch1WaGkey, _dschData.getUnit2Id());
		// Each discharge unit is paired with its own put ASC assignment.
		checkAscContainerMoveEvents("ASC02", _putAscDsch1WaGkey, _dschData.getUnit1Id());
		checkAscContainerMoveEvents("ASC02", _putAscDsch2WaGkey, _dschData.getUnit2Id());

		reportUncheckedEcEvents();

		endHibernate();
	}

	/**
	 * Each ASC order is matched by its captured key, CHE name, unit and positions; the second
	 * discharge order passes null where the others pass a from position.
	 */
	private void checkAutoDbAscOrders() throws BizViolation {
		//Check ASC Orders
		getEciAssertionHelper().assertAscOrderCompleted(_fetchAscLoad1WaGkey
				, _loadData.getFetchChe1Name()
				, _loadData.getUnit1Id()
				, _loadData.getOrigin1()
				, _loadData.getAutoDbPosOrigin1WsTzSlot()
				, null);

		getEciAssertionHelper().assertAscOrderCompleted(_fetchAscLoad2WaGkey
				, _loadData.getFetchChe2Name()
				, _loadData.getUnit2Id()
				, _loadData.getOrigin2()
				, _loadData.getAutoDbPosOrigin2WsTzSlot()
				, null);

		getEciAssertionHelper().assertAscOrderCompleted(_putAscDsch1WaGkey
				, _dschData.getPutChe1Name()
				, _dschData.getUnit1Id()
				, _dschData.getAutoDbPosDest1WsTzSlot()
				, _dschData.getAutoDbPos1Destination()
				, null);

		getEciAssertionHelper().assertAscOrderCompleted(_putAscDsch2WaGkey
				, _dschData.getPutChe2Name()
				, _dschData.getUnit2Id()
				, null
				, _dschData.getAutoDbPos2Destination()
				, null);
	}

	/**
	 * Commands mirror the orders above, with the same null from position for the second discharge
	 * job.
	 */
	private void checkAutoDbAscCommands() throws BizViolation {
		//Check ASC Commands
		getEciAssertionHelper().assertAscCommandCompleted(_fetchAscLoad1WaGkey
				, _loadData.getFetchChe1Name()
				, _loadData.getUnit1Id()
				, _loadData.getAutoDbPos1Origin()
				, _loadData.getAutoDbPosOrigin1WsTzSlot());

		getEciAssertionHelper().assertAscCommandCompleted(_fetchAscLoad2WaGkey
				, _loadData.getFetchChe2Name()
				, _loadData.getUnit2Id()
				, _loadData.getAutoDbPos2Origin()
				, _loadData.getAutoDbPosOrigin2WsTzSlot());

		getEciAssertionHelper().assertAscCommandCompleted(_putAscDsch1WaGkey
				, _dschData.getPutChe1Name()
				, _dschData.getUnit1Id()
				, _dschData.getAutoDbPosDest1WsTzSlot()
				, _dschData.getAutoDbPos1Destination());

		getEciAssertionHelper().assertAscCommandCompleted(_putAscDsch2WaGkey
				, _dschData.getPutChe2Name()
				, _dschData.getUnit2Id()
				, null
				, _dschData.getAutoDbPos2Destination());
	}

	/**
	 * Each AGV order names both units with their carry work instruction gkeys cast to Long and a
	 * placement text; the unladen discharge receive passes null units and gkeys with "UNKNOWN".
	 * The queue name comes from carry WI 1 for receive orders and carry WI 2 for deliver orders.
	 */
	private void checkAutoDbAgvOrders() throws BizViolation {
		//Check ITV orders
		getEciAssertionHelper().assertAgvOrderCompleted(_unladenAgvLoadWaGkey
				, _loadData.getCarryCheName()
				, "RECEIVE"
				, _loadData.getUnit1Id(), (Long) _loadData.getCarryWi1Gkey(), "HIGHROW"
				, _loadData.getUnit2Id(), (Long) _loadData.getCarryWi2Gkey(), "HIGHROW"
				, _loadData.getAutoDbPosOrigin1WsTzSlot()
				, getWqNameFromWiGkey(_loadData.getCarryWi1Gkey()));

		// Load delivery uses "HIGHBOLLARD" for both units and the dest 1 QC transfer point.
		getEciAssertionHelper().assertAgvOrderCompleted(_ladenAgvLoadWaGkey
				, _loadData.getCarryCheName()
				, "DELIVER"
				, _loadData.getUnit1Id(), (Long) _loadData.getCarryWi1Gkey(), "HIGHBOLLARD"
				, _loadData.getUnit2Id(), (Long) _loadData.getCarryWi2Gkey(), "HIGHBOLLARD"
				, _loadData.getAutoDbPosDest1QcTp()
				, getWqNameFromWiGkey(_loadData.getCarryWi2Gkey()));

		// The discharge receive order carries no unit or carry gkey and targets origin 1's QC
		// transfer point.
		getEciAssertionHelper().assertAgvOrderCompleted(_unladenAgvDschWaGkey
				, _dschData.getCarryCheName()
				, "RECEIVE"
				, null, null, "UNKNOWN"
				, null, null, "UNKNOWN"
				, _dschData.getAutoDbPosOrigin1QcTp()
				, getWqNameFromWiGkey(_dschData.getCarryWi1Gkey()));

		// Discharge delivery uses "HIGHROW" for both units and dest 1's transfer zone slot.
		getEciAssertionHelper().assertAgvOrderCompleted(_ladenAgvDsch1WaGkey
				, _dschData.getCarryCheName()
				, "DELIVER"
				, _dschData.getUnit1Id(), (Long) _dschData.getCarryWi1Gkey(), "HIGHROW"
				, _dschData.getUnit2Id(), (Long) _dschData.getCarryWi2Gkey(), "HIGHROW"
				, _dschData.getAutoDbPosDest1WsTzSlot()
				, getWqNameFromWiGkey(_dschData.getCarryWi2Gkey()));
	}

	/**
	 * Command checks repeat the order checks without gkeys, placements or queue names; the
	 * discharge receive again passes null for both units.
	 */
	private void checkAutoDbAgvCommands() throws BizViolation {
		//Check ITV Commands
		getEciAssertionHelper().assertAgvCommandCompleted(_unladenAgvLoadWaGkey
				, _loadData.getCarryCheName()
				, "RECEIVE"
				, _loadData.getUnit1Id()
				, _loadData.getUnit2Id()
				, _loadData.getAutoDbPosOrigin1WsTzSlot());

		getEciAssertionHelper().assertAgvCommandCompleted(_ladenAgvLoadWaGkey
				, _loadData.getCarryCheName()
				, "DELIVER"
				, _loadData.getUnit1Id()
				, _loadData.getUnit2Id()
				, _loadData.getAutoDbPosDest1QcTp());

		getEciAssertionHelper().assertAgvCommandCompleted(_unladenAgvDschWaGkey
				, _dschData.getCarryCheName()
				, "RECEIVE"
				, null
				, null
				, _dschData.getAutoDbPosOrigin1QcTp());

		getEciAssertionHelper().assertAgvCommandCompleted(_ladenAgvDsch1WaGkey
				, _dschData.getCarryCheName()
				, "DELIVER"
				, _dschData.getUnit1Id()
				, _dschData.getUnit2Id()
				, _dschData.getAutoDbPosDest1WsTzSlot());
	}

	/**
	 * Each QC order is checked with its unit, reference id, transaction id, "HIGHBOLLARD" and that
	 * unit's carry work instruction gkey.
	 */
	private void checkAutoDbQcOrders() throws BizViolation {
		//Check QC Orders
		getEciAssertionHelper().assertQcOrderCompleted(_qcLoad1WaGkey
				, _loadData.getPutChe1Name()
				, _loadData.getUnit1Id(), _loadData.getDest1QcRefId(), _loadData.getDest1QcTransId(), "HIGHBOLLARD", (Long) _loadData.getCarryWi1Gkey());

		// Passes put CHE 1's name for the second load order, while the command check below passes
		// put CHE 2's name.
		getEciAssertionHelper().assertQcOrderCompleted(_qcLoad2WaGkey
				, _loadData.getPutChe1Name()
				, _loadData.getUnit2Id(), _loadData.getDest2QcRefId(), _loadData.getDest2QcTransId(), "HIGHBOLLARD", (Long) _loadData.getCarryWi2Gkey());

		getEciAssertionHelper().assertQcOrderCompleted(_qcDsch1WaGkey
				, _dschData.getFetchChe1Name()
				, _dschData.getUnit1Id(), _dschData.getOrigin1QcRefId(), _dschData.getOrigin1QcTransId(), "HIGHBOLLARD", (Long) _dschData.getCarryWi1Gkey());

		getEciAssertionHelper().assertQcOrderCompleted(_qcDsch2WaGkey
				, _dschData.getFetchChe2Name()
				, _dschData.getUnit2Id(), _dschData.getOrigin2QcRefId(), _dschData.getOrigin2QcTransId(), "HIGHBOLLARD", (Long) _dschData.getCarryWi2Gkey());
	}

	/**
	 * QC commands are checked by captured key, CHE name, unit, reference id and transaction id.
	 */
	private void checkAutoDbQcCommands() throws BizViolation {
		//Check QC Commands
		getEciAssertionHelper().assertQcCommandCompleted(_qcLoad1WaGkey
				, _loadData.getPutChe1Name()
				, _loadData.getUnit1Id()
				, _loadData.getDest1QcRefId()
				, _loadData.getDest1QcTransId());

		getEciAssertionHelper().assertQcCommandCompleted(_qcLoad2WaGkey
				, _loadData.getPutChe2Name()
				, _loadData.getUnit2Id()
				, _loadData.getDest2QcRefId()
				, _loadData.getDest2QcTransId());

		getEciAssertionHelper().assertQcCommandCompleted(_qcDsch1WaGkey
				, _dschData.getFetchChe1Name()
				, _dschData.getUnit1Id()
				, _dschData.getOrigin1QcRefId()
				, _dschData.getOrigin1QcTransId());

		getEciAssertionHelper().assertQcCommandCompleted(_qcDsch2WaGkey
				, _dschData.getFetchChe2Name()
				, _dschData.getUnit2Id()
				, _dschData.getOrigin2QcRefId()
				, _dschData.getOrigin2QcTransId());
	}

	/**
	 * Checks through the assertion helper, using the text "COMPLETE", the same eight work
	 * instructions that checkWorkInstructions hydrates.
	 */
	private void checkAutoDbWorkInstructionStatus() throws BizViolation {
		//Check Work Instruction statuses
		getEciAssertionHelper().assertWorkInstructionStatus(_fetchLoad1WiGkey
				, "COMPLETE");

		getEciAssertionHelper().assertWorkInstructionStatus(_fetchLoad2WiGkey
				, "COMPLETE");

		getEciAssertionHelper().assertWorkInstructionStatus(_loadData.getCarryWi1Gkey()
				, "COMPLETE");

		getEciAssertionHelper().assertWorkInstructionStatus(_loadData.getCarryWi2Gkey()
				, "COMPLETE");

		getEciAssertionHelper().assertWorkInstructionStatus(_dschData.getCarryWi1Gkey()
				, "COMPLETE");

		getEciAssertionHelper().assertWorkInstructionStatus(_dschData.getCarryWi2Gkey()
				, "COMPLETE");

		getEciAssertionHelper().assertWorkInstructionStatus(_putDisch1WiGkey
				, "COMPLETE");

		getEciAssertionHelper().assertWorkInstructionStatus(_putDisch2WiGkey
				, "COMPLETE");
	}

	/**
	 * Checklist items ticked by evaluateEventChecklist, grouped by job in the lifecycle order that
	 * job's blocks tick them.
	 */
	private enum CheckListItem implements ICheckListItem {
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

		QC_LOAD_1_JOB_STARTED,
		QC_LOAD_1_ON_PLATFORM,
		QC_LOAD_1_IDENTIFIED,
		QC_LOAD_1_JOB_COMPLETED,
		QC_LOAD_2_JOB_STARTED,
		QC_LOAD_2_ON_PLATFORM,
		QC_LOAD_2_IDENTIFIED,
		QC_LOAD_2_JOB_COMPLETED,
		QC_DSCH_1_JOB_STARTED,
		QC_DSCH_1_ON_PLATFORM,
		QC_DSCH_1_IDENTIFIED,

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

		ASC_DSCH_2_JOB_DISPATCHED,
		ASC_DSCH_2_JOB_INITIALIZED,
		ASC_DSCH_2_JOB_SENT,
		ASC_DSCH_2_JOB_ACCEPTED,
		ASC_DSCH_2_JOB_LIFTED,
		ASC_DSCH_2_JOB_COMPLETED,
		/**
		 * Ticked only by the acknowledgement test for the second discharge ASC job.
		 */
		ASC_DSCH_2_JOB_COMPLETED_ACK
	}

}
