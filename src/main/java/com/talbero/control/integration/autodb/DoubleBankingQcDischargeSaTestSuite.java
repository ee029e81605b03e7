/*
 * Drives an end-to-end quay crane discharge test at a double-banking stack. setUp loads the first
 * record from a virtual power-discharge data file. testQcDischarge then configures the ECI
 * emulation steps, rebuilds the database state (QC CHE, pending QC work assignment, QC move) and
 * runs the base-class scenario. performTestScenario waits on checklist items that
 * evaluateEventChecklist marks as bus events arrive; between waits it inserts a QC discharge
 * command and triggers two unit captures. The work-assignment gkey fields start at -1, are filled
 * in by resetTestData and event handling, and drive the event filters and the final checks in
 * verifyTestOutcome.
 */
package com.talbero.control.integration.autodb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.model.QcMove;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.VesselDischargeTestDataProvider;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.EciEmulationQcStepData;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.esb.autodb.emulation.AutoDbCommandEmulationHelper;
import com.talbero.control.esb.autodb.transformers.WiStatusBusEventToEciMessageGenerator;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.webservice.qrcas.CasTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.CrudDelegate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.quartz.DeleteJobException;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.security.test.AuthenticationUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/*
*  The test class defines the QC discharge for a double Banking Yard /Stack
*/
public class DoubleBankingQcDischargeSaTestSuite extends BaseAutoJobExecutionTestCase implements Callable<Object> {

	public DoubleBankingQcDischargeSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	@Override
	protected void setUp() throws Exception {
		// When the helper reports the candidate ECI adapter types as not configured, setUp returns
		// at once, skipping both data loading and super.setUp.
		if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getCandidateEciAdapterTypes())) {
			return;
		}
		LOGGER.setLevel(Level.DEBUG);

		// NOTE: We are using a data file intended for testing virtual QC
		// power discharge. Since this file does NOT contain physical QC data we
		// must use the setup code for virtual QCs.
		final String testDbDataXml = "testdata/steadystate/DoubleBankingVirtualPowDschData.xml";
		// Note: the 1st entry is for Discharge
		List<BasicVesselDschOnAgvJobTestData> dschDataList = new ArrayList<BasicVesselDschOnAgvJobTestData>();
		// The provider may return several records, but only the first, the discharge record, is
		// used. The assertFalse fails setUp with a clear message before get(0) could throw on an
		// empty list.
		dschDataList.addAll(VesselDischargeTestDataProvider.getTestData(testDbDataXml));
		assertFalse(dschDataList.isEmpty());
		final BasicVesselDschOnAgvJobTestData dschData = dschDataList.get(0);
		// setTestData asserts that _data is still null, so test data can be attached only once per
		// instance.
		setTestData(dschData);
		super.setUp();
	}

	@Override
	protected boolean startEciEmulationInTestSetup() {
		// Returning false keeps the base setup from starting emulation.
		// setupTestSpecificEciEmulation starts it later, once the QC steps for this scenario are
		// known.
		return false;
	}

	/*
	* SetUp QC Steps Based on the double Banking Yard
	*/
	private void setupTestSpecificEciEmulation() throws BizViolation {
		// The steps are added in this order: the platform position, the portal trolley position,
		// then two steps at the ITV position, the last of which also carries the QC transfer
		// point. They are handed to the scenario as an array in that same order.
		Collection<EciEmulationQcStepData> qcStepData = new LinkedList<EciEmulationQcStepData>(Arrays.asList(new EciEmulationQcStepData(
				_data.getAutoDbPosQcPlatform()), new EciEmulationQcStepData(_data.getQcPortalTrolleyPositionEcsFormat())));
		qcStepData.addAll(Arrays.asList(new EciEmulationQcStepData(_data.getPosOnItvEcsFormat()), new EciEmulationQcStepData(_data
				.getPosOnItvEcsFormat(), _data.getAutoDbPosQcTp())));

		EciEmulationTestHelper eciEmulationTestHelper = getEciEmulationTestHelper();
		EciEmulationContext eciEmulationContext = eciEmulationTestHelper.getEciEmulationContext();
		// The primary QC reference id is mapped to the step list, and the QC transfer-point
		// handoff visit key is mapped back to that same id, so both lookups resolve to the primary
		// QC.
		eciEmulationContext.setEciEmulationScenario(eciEmulationTestHelper
				.createStandardEmulationScenario()
				.setReferenceIdToQcSteps(getQcRefIdForPrimaryQc(),
						qcStepData.toArray(new EciEmulationQcStepData[qcStepData.size()]))
				.setHandoffVisitKeyToReferenceIds(_data.getAutoDbPosQcTp(), getQcRefIdForPrimaryQc()));

		// Emulation starts only after the scenario is set on the context. The command helper is
		// built afterwards and reads the ESB configuration type from that context.
		setUpEciEmulation();
		setUpAutoDbCommandEmulationHelper();
	}

	/*
	*  Run the Scenario to execute Discharge of a Container at double Banking location Based on Pre-loaded Data
	*/
	public void testQcDischarge() throws DeleteJobException, IOException, BizViolation {
		failIfNoAutoDbOrTeamsEci();

		// The order matters: emulation is configured first, resetTestData then rebuilds the
		// database rows, and only after that does the scenario run against them.
		setupTestSpecificEciEmulation();
		resetTestData();
		runAndVerifyScenarioWithMuleAndSchedulingAndDispatching();
	}

	/*
	*  1) Waiting For Unladen Agv Job Sent 
	*  2)Waiting For Unladen Agv Job Arrived
	*  3)inserting QC Discharge Command
	*  4)Waiting For QC Discharge Job Status on Platform
	*  5)Triggering Image Capture and Qc Unit identification
	*  6)Waiting For Laden Agv Dispatched 
	*  7)Verify the All status for QC & Discharge
	*/
	@Override
	protected void performTestScenario() throws Exception {
		// Each wait is limited to MAX_TESTCOMPLETION_TIME_SECS. The QC command is inserted only
		// after the unladen AGV job has been both sent and reported arrived.
		waitForCheckListItem(CheckListItem.UNLADEN_AGV_DSCH_JOB_SENT, MAX_TESTCOMPLETION_TIME_SECS);
		waitForCheckListItem(CheckListItem.UNLADEN_AGV_DSCH_JOB_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);
		insertQcDschCommand();

		waitForCheckListItem(CheckListItem.QC_DSCH_ON_PLATFORM, MAX_TESTCOMPLETION_TIME_SECS);

		final String unitCaptureOperationImage = "Image";
		final String unitCaptureOperationIdentify = "Identify";
		// Image capture runs before identification. checkEcEvents later asserts one UCIM event and
		// one UCID event for the QC work assignment.
		triggerDschUnitCapture(unitCaptureOperationImage);
		triggerDschUnitCapture(unitCaptureOperationIdentify);

		waitForCheckListItem(CheckListItem.LADEN_AGV_DSCH_JOB_DISPATCHED, MAX_TESTCOMPLETION_TIME_SECS);

		// The final checklist report and assertions are keyed by the test unit id.
		reportAndAssertCheckList(_data.getUnitId());
	}

	// Method to assert AGV order destination is updated for double banking:
	// the planned destination is expected to be QCTP.<Primary QC Name>
	private void assertAgvOrderDestinationUpdateForDoubleBanking() throws BizViolation {
		// Builds a DB_ENTITY_UPDATED bus event for the carry WI, holding its gkey and the current
		// time as the estimated move time, and passes it to the status-to-ECI generator. The first
		// generated message is then inspected.
		startHibernateWithEciUser();
		WorkInstruction theWi = _data.getCarryWi();
		Map<MetafieldId, Serializable> attributes = new HashMap<MetafieldId, Serializable>(1);
		attributes.put(MovesField.WI_GKEY, theWi.getPrimaryKey());
		attributes.put(MovesField.WI_ESTIMATED_MOVE_TIME, ArgoUtils.timeNow());

		IBusEvent busEvent = new BaseBusEvent(getTestUserContextAtYrd1111(), BusEventTypeEnum.DB_ENTITY_UPDATED
				.getKey(), "WorkInstruction", MovesField.WI_GKEY, attributes);
		List generatedEciMessages = new LinkedList();

		WiStatusBusEventToEciMessageGenerator messageGenerator = new WiStatusBusEventToEciMessageGenerator();
		messageGenerator.generateEciMessages(busEvent, generatedEciMessages);
		assertFalse(generatedEciMessages.isEmpty());
		// Each generated message is a map from ECI column names to values; only the first one is
		// checked, and it must be of type agv_orders_update_pos.
		Map<String, Object> agvOrderUpdatePosMap = (Map<String, Object>)generatedEciMessages.get(0);
		String eciMessageType = (String)agvOrderUpdatePosMap.get("ECIMESSAGETYPE");
		assertEquals("agv_orders_update_pos", eciMessageType);
		String agvOrderPlannedDestination = (String)agvOrderUpdatePosMap.get("AGVORD_PLANNEDDESTINATION");
		// Verify the Agv Destination points to the QC transfer point of the primary QC
		assertEquals("QCTP." + getPrimaryQcName(), agvOrderPlannedDestination);
		endHibernate();
	}

	/*
	* Verify ECI Test Outcome on the basis of checklist completion status against QC,Che,Work Assignment and Executed Command
	*/
	@Override
	protected void verifyTestOutcome() throws BizViolation {
		// These checks read the gkeys captured while events were handled, and run in this order.
		// The first failing assertion stops the remaining checks.
		checkEcEvents();
		checkAutoDbAgvOrders();
		checkAutoDbQcOrders();
		checkAutoDbQcCommands();
		checkWorkAssignments();
	}

	private void insertQcDschCommand() {
		LOGGER.info("triggering workflow for " + getQcRefIdForPrimaryQc() + " at " + getPrimaryQcName());
		// The helper is normally created by setupTestSpecificEciEmulation. It is built here as
		// well in case this method runs without that setup.
		if (_autodbCommandEmulationHelper == null) {
			setUpAutoDbCommandEmulationHelper();
		}
		assertNotNull(_autodbCommandEmulationHelper);
		// Emulates a QC command insert for QC1 under the reference id QC1_TESTDB00001_REF. It
		// passes the test transaction id, a null argument, the origin position, the main-trolley
		// position, the container length and the measured weight.
		_autodbCommandEmulationHelper.emulateQcCommandInsert(getPrimaryQcName(), getQcRefIdForPrimaryQc(),
				_data.getQcTransId(), null, _data.getOriginPositionEcsFormat(), _data.getAutoDbPosQcMainTrolley(),
				_data.getContainerLength(), _data.getContainerMeasuredWeightKg());
	}

	private void setUpAutoDbCommandEmulationHelper() {
		EciEmulationContext inEciEmulationContext = getEciEmulationTestHelper().getEciEmulationContext();
		EsbConfigurationTypeEnum esbConfigurationTypeEnum = inEciEmulationContext.getEsbConfigurationTypeEnum();
		assertNotNull(esbConfigurationTypeEnum);

		// The helper is bound to the current ESB configuration type and ECI adapter id. The
		// assertion above fails if the context has no configuration type.
		_autodbCommandEmulationHelper = new AutoDbCommandEmulationHelper(esbConfigurationTypeEnum, getEciAdapterId());
	}

	private void triggerDschUnitCapture(@NotNull String inUnitCaptureOperation) {
		LOGGER.info("triggering capture ( operation = " + inUnitCaptureOperation + " : " + _data.getUnitId() + ") for "
				+ getQcRefIdForPrimaryQc() + " at " + _data.getFetchCheName());

		// The capture web service is called as the admin user with empty scope coordinates. The
		// operation name is passed twice, and the transaction id is converted to a string.
		final UserContext adminUserContext = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin",
						new ScopeCoordinates());
		CasTestUtils.invokeWSForUnitCaptureAndVerify(_data.getCvId(), getQcRefIdForPrimaryQc(),
				String.valueOf(_data.getQcTransId()), _data.getFetchCheName(), inUnitCaptureOperation, _data.getUnitId(),
   				String.valueOf( 6000 ),
				adminUserContext, _scopeCoordinatesWSType, inUnitCaptureOperation);
	}

	private void resetTestData() throws BizViolation {
		startHibernateWithEciUser();
		// CHEs for QC1 are purged and the test data is reset before the QC CHE is recreated, so
		// rows from an earlier run do not remain.
		ControlTestUtils.purgeChes(getPrimaryQcName());
		_data.reset();

		// Creates the QC CHE as "QC1" with the name "QC1TZ" as its second argument. Its gkey is
		// kept so that evaluateEventChecklist can match work-assignment events for this CHE.
		_primaryQc = ControlTestUtils.initQcChe(getPrimaryQcName(), getPrimaryQcName() + "TZ");
		assertNotNull(_primaryQc);
		_primaryQcGkey = _primaryQc.getPrimaryKey();

		// evaluateEventChecklist compares this slot with the EC event location slot before it
		// marks QC_DSCH_ON_PLATFORM.
		_data.setLocSlotQcPlatform("QC1WC.1");
		final Che virtualQc = _data.getFetchChe();
		assertNotNull(virtualQc);
		// A pending-dispatch QC_MOVE assignment is created for the fetch CHE, which is the virtual
		// QC. checkWorkAssignments later expects exactly one QC_MOVE assignment, owned by a CHE
		// whose short name contains "~".
		final WorkAssignment qcSchedWa = WorkAssignment.create(virtualQc, WaStatusEnum.PENDING_DISPATCH,
				WaMovePurposeEnum.QC_MOVE);
		// QC_DSCH_JOB_STARTED is marked here directly, and is marked again when a work-assignment
		// event for the fetch CHE or the primary QC arrives.
		markCheckListItem(CheckListItem.QC_DSCH_JOB_STARTED, _data.getUnitId());
		// Seeding the QC gkey with the new assignment's key lets isEventOfInterest accept its
		// events before any bus event reports it.
		_qcDschWaGkey = qcSchedWa.getPrimaryKey();

		final WorkInstruction theWi = _data.getCarryWi();
		assertNotNull(theWi);

		// Construct the associated QC Move:
		final QcMove qcMove = new QcMove();
		// The move ties together the yard, the virtual QC gkey, the WI's sequence, move kind, gkey
		// and work queue, and the new QC work assignment.
		qcMove.setQcmoveYard(ContextHelper.getThreadYard());
		qcMove.setQcmoveQcGkey((Long)virtualQc.getPrimaryKey());
		qcMove.setQcmovePlannedSequence(theWi.getWiSequence());
		qcMove.setQcmoveMoveKindEnum(theWi.getWiMoveKind());
		qcMove.setQcmoveWorkInstructionGkey((Long)theWi.getPrimaryKey());
		qcMove.setQcmoveWorkQueueGkey(theWi.getWiWorkQueue().getWqGkey());
		qcMove.setQcmoveQcWorkAssignmentGkey((Long)qcSchedWa.getPrimaryKey());
		// The save happens in the same session opened by startHibernateWithEciUser, which
		// endHibernate closes at the end of this method.
		_hibernateApi.save(qcMove);

		// The virtual QC POW must exist for the fetch CHE
		final PointOfWork pow = PointOfWork.findPointOfWorkByName(_data.getFetchCheName(), ContextHelper.getThreadYardKey());
		assertNotNull(pow);

		endHibernate();
	}

	/**
	 * Marks the instance as not stand-alone, clears the checklist and starts the execution timer.
	 */
	public void setTestData(@NotNull BasicVesselDschOnAgvJobTestData inData) {
		assertNull(_data); // should only be one instance of this class
		_data = inData;
		_standAlone = false;
		resetCheckList();
		_timer.reportInterval("Start Execution Timer", true);
	}

	@Override
	protected ICheckListItem[] getCheckListItemValues() {
		// Gives the base class the checklist items that it waits on and reports.
		return CheckListItem.values();
	}

    @Override
	protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
		// The payload is cast to BaseBusEvent, so any other payload type raises a
		// ClassCastException here.
		BaseBusEvent inEvent = (BaseBusEvent)inMessage.getPayload();
		LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId()
				+ "] Recipients[" + inMessage.getOutboundProperty("recipients") + "]");
		// Every check below runs only for events that isEventOfInterest accepts, and a single
		// event can mark several items.
		if (isEventOfInterest(inEvent)) {
			getWiVaoIfEventForWorkInstruction(inEvent);
			// Parallel-buffer entry and exit count only when the event's primary key equals the
			// unladen AGV assignment gkey.
			if (BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED.getName().equals(inEvent.getEventType())
					&& _unladenAgvDschWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
				markCheckListItem(CheckListItem.UNLADEN_AGV_ENTERED_PARALLEL_BUFFER);
			}
			if (BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED.getName().equals(inEvent.getEventType())
					&& _unladenAgvDschWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
				markCheckListItem(CheckListItem.UNLADEN_AGV_EXITED_PARALLEL_BUFFER);
			}

			// Arrival is marked for any accepted event whose CHE job step state is
			// ATSHIPTOCOLLECTCNTR, but only once the unladen gkey is no longer -1.
			if (!_unladenAgvDschWaGkey.equals(-1L) &&
					CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR
							.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
				markCheckListItem(CheckListItem.UNLADEN_AGV_DSCH_JOB_ARRIVED, _data.getUnitId());
			}
			// An event whose assignment CHE is the fetch CHE or the primary QC replaces the QC
			// gkey with the event's primary key, overriding the key seeded in resetTestData.
			if ((_data.getFetchCheGkey() != null && _data.getFetchCheGkey().equals(
					inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE)))
					|| (_primaryQcGkey != null && _primaryQcGkey.equals(inEvent
							.getFieldValue(ArgoField.WORKASSIGNMENT_CHE)))) {
				_qcDschWaGkey = (Serializable)inEvent.getFieldValue(inEvent.getPrimaryKeyField());
				markCheckListItem(CheckListItem.QC_DSCH_JOB_STARTED, _data.getUnitId());
			}
			// For events on the carry CHE, the first event seen while the unladen gkey is -1
			// supplies the unladen key. The next event seen while the laden gkey is -1 supplies
			// the laden key; for example, keys 101 then 102 give unladen 101 and laden 102. Later
			// events leave both keys unchanged.
			if (_data.getCarryCheGkey() != null
					&& _data.getCarryCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
				if (_unladenAgvDschWaGkey.equals(-1L)) {
					// This is the first of the two discharge jobs
					_unladenAgvDschWaGkey = (Serializable)inEvent.getFieldValue(inEvent.getPrimaryKeyField());
					markCheckListItem(CheckListItem.UNLADEN_AGV_DSCH_JOB_DISPATCHED, _data.getUnitId());
				} else if (!_unladenAgvDschWaGkey.equals(-1L) && _ladenAgvDschWaGkey.equals(-1L)) {
					// This is the second discharge job
					_ladenAgvDschWaGkey = (Serializable)inEvent.getFieldValue(inEvent.getPrimaryKeyField());
					markCheckListItem(CheckListItem.LADEN_AGV_DSCH_JOB_DISPATCHED, _data.getUnitId());
				}
			}

			// The image capture counts when its unit reference equals either the test data's
			// reference id or the primary QC reference id.
			if (BusEventTypeEnum.ECI_QC_CONTAINER_IMAGE_CAPTURED.getName().equals(inEvent.getEventType())) {
				String eventRefId = (String)inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCE);
				if (_data.getQcRefId().equals(eventRefId) || getQcRefIdForPrimaryQc().equals(eventRefId)) {
					markCheckListItem(CheckListItem.QC_DSCH_IMAGE_CAPATURED);
				}
			}
			// Identification needs either the test unit id together with the test data's reference
			// id, or the primary QC reference id on its own.
			if (BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED.getName().equals(inEvent.getEventType())) {
				String eventEquipmentId = (String)inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ID);
				String eventRefId = (String)inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCE);
				if ((_data.getUnitId().equals(eventEquipmentId) && _data.getQcRefId().equals(eventRefId))
						|| getQcRefIdForPrimaryQc().equals(eventRefId)) {
					markCheckListItem(CheckListItem.QC_DSCH_IDENTIFIED, _data.getUnitId());
				}
			}

			// For events on the unladen AGV assignment, the four unladen job items are handed to
			// the base-class status-change marker.
			if (_unladenAgvDschWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
				markCheckListWaStatusChange(inEvent, _data.getUnitId(), CheckListItem.UNLADEN_AGV_DSCH_JOB_INITIALIZED,
						CheckListItem.UNLADEN_AGV_DSCH_JOB_SENT, CheckListItem.UNLADEN_AGV_DSCH_JOB_ACCEPTED,
						CheckListItem.UNLADEN_AGV_DSCH_JOB_COMPLETED);
			}

			// Every condition must hold: the type description is QCPL, the location slot equals
			// the slot set in resetTestData, the assignment gkey equals the QC gkey, the sub type
			// is not 44, and the CHE name is the fetch CHE or QC1.
			if ("QCPL".equals(inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION))
					&& (_data.getLocSlotQcPlatform().equals(inEvent.getFieldValue(ArgoField.ECEVENT_LOC_SLOT)))
					&& _qcDschWaGkey.equals(inEvent.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY))
					&& !Long.valueOf(44L).equals(inEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE))
					&& (_data.getFetchCheName().equals(inEvent.getFieldValue(ArgoField.ECEVENT_CHE_NAME)) 
					|| (getPrimaryQcName().equals(inEvent.getFieldValue(ArgoField.ECEVENT_CHE_NAME))))) {
				markCheckListItem(CheckListItem.QC_DSCH_ON_PLATFORM, _data.getUnitId());
			}

			// QC completion needs COMPLETED status on a DB_ENTITY_UPDATED event whose primary key
			// is the QC assignment gkey.
			if (WaStatusEnum.COMPLETED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))
					&& BusEventTypeEnum.DB_ENTITY_UPDATED.getName().equals(inEvent.getEventType())
					&& _qcDschWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
				markCheckListItem(CheckListItem.QC_DSCH_JOB_COMPLETED, _data.getUnitId());
			}
		}
	}

	/**
	 * Work-assignment events match on any of the three tracked gkeys, whose -1 placeholders let
	 * the comparison run before the real keys are known. CHE events match on the carry CHE gkey.
	 * Every other event falls back to isEventForTestUnit with the UYV gkey.
	 */
	private boolean isEventOfInterest(@NotNull BaseBusEvent inEvent) throws BizViolation {
		boolean isOfInterest = false;
		if ("WorkAssignment".equals(inEvent.getPrimaryEntityName())) {
			Serializable waGkey = inEvent.getEntityPrimaryKey();
			// In rare occasions the WA gkey could be null (so express in the
			// log and handle elegantly)
			if (waGkey == null) {
				LOGGER.info("Ignoring event for WA with null gkey: " + inEvent);
				return false;
			} // if
			isOfInterest = waGkey.equals(_qcDschWaGkey) || waGkey.equals(_unladenAgvDschWaGkey)
					|| waGkey.equals(_ladenAgvDschWaGkey);
		} else if ("Che".equals(inEvent.getPrimaryEntityName())) {
			isOfInterest = _data.getCarryCheGkey().equals(inEvent.getEntityPrimaryKey());
		}
		return isOfInterest || isEventForTestUnit(inEvent, _data.getUyvGkey());
	}

	/**
	 * Subclasses are able to make this more strict
	 */
	@Override
	public boolean isEventForTestUnit(@NotNull BaseBusEvent inEvent, @NotNull Serializable... inUyvGkey)
			throws BizViolation {
		Boolean isForTestUnit = super.isEventForTestUnit(inEvent, inUyvGkey);
		Serializable waGkey = null;
		// A work-assignment event that the base class did not match is accepted when at least one
		// EcEvent row exists for QC1, the primary QC reference and that assignment gkey. Each such
		// event causes a database query.
		if (!isForTestUnit && "WorkAssignment".equals(inEvent.getPrimaryEntityName())) {
			// The WA gkey could be null, in which case the event is not matched here
			waGkey = (Serializable)inEvent.getFieldValue(inEvent.getPrimaryKeyField());
			if (waGkey != null) {
				final DomainQuery domainQuery = QueryUtils
						.createDomainQuery("EcEvent")
						.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_CHE_NAME, getPrimaryQcName()))
						.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_REFERENCE, getQcRefIdForPrimaryQc()))
						.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY, waGkey));
				final BizResponse response = CrudDelegate.doDomainQuery(inEvent.getUserContext(), domainQuery);
				isForTestUnit = (response.getQueryResult() != null && response.getQueryResult()
						.getCurrentResultCount() > 0);
			}
		} else if (BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED.getName().equals(inEvent.getEventType())) {
			isForTestUnit = getQcRefIdForPrimaryQc().equals(inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCE));
		} else if ("EcEvent".equals(inEvent.getPrimaryEntityName())) {
			isForTestUnit = getQcRefIdForPrimaryQc().equals(inEvent.getFieldValue(ArgoField.ECEVENT_UNIT_REFERENCE));
		}
		return isForTestUnit;
	}

	private void checkEcEvents() {
		startHibernateWithEciUser();
		final String inCompletionEcEventType = "CMPL";

			// Checks the AGV receive-from-QC events for the carry CHE under the unladen
			// assignment, using CMPL as the completion type, and expects exactly one EXPB event.
			checkAgvReceiveFromQcEvents(_data.getCarryCheName(), _unladenAgvDschWaGkey, _data.getUnitId(),
					inCompletionEcEventType);
			assertEcEvents(_data.getCarryCheName(), _unladenAgvDschWaGkey, "EXPB", 1);

			// The QC unknown-container move is checked through the main trolley, platform, portal
			// trolley and ITV positions, in that order.
			checkQcUnknownCntrMoveViaPlatformEvents(_data.getFetchCheName(), _qcDschWaGkey, _data.getUnitId(),
					getQcRefIdForPrimaryQc(), _data.getAutoDbPosQcMainTrolley(), _data.getAutoDbPosQcPlatform(),
			_data.getQcPortalTrolleyPositionEcsFormat(), _data.getPosOnItvEcsFormat(true));

			// These two assertions match the two capture operations triggered in
			// performTestScenario, both recorded against the QC assignment and the primary QC
			// reference.
			assertEcEvent(_data.getFetchCheName(), "UCIM", _qcDschWaGkey, null,
					getQcRefIdForPrimaryQc(), null, null, true);
			assertEcEvent(_data.getFetchCheName(), "UCID", _qcDschWaGkey, null,
					getQcRefIdForPrimaryQc(), null, null, true);
		endHibernate();
	}

	private void checkAutoDbAgvOrders() throws BizViolation {
		// The AutoDB QC transfer-point position must not contain "~", the marker used for virtual
		// QC names.
		assertFalse(isStringForVirtualQc(_data.getAutoDbPosQcTp()));

			// Expects the unladen AGV order on the carry CHE to be a completed RECEIVE with door
			// UNKNOWN. Its position is set to the QC transfer point, and its work queue name comes
			// from the carry WI gkey.
			getEciAssertionHelper().assertAgvOrderCompleted(_unladenAgvDschWaGkey, _data.getCarryCheName(), "RECEIVE",
					null, null, "UNKNOWN", null, null, null,
					// ECI updates and leaves the position name in a
					// weird form (missing qc name) so force the value
					_data.getAutoDbPosQcTp(), getWqNameFromWiGkey(_data.getCarryWiGkey()));
	}

    private void checkAutoDbQcOrders() throws BizViolation {
		// The QC order is checked against the test data's reference id, the HIGHBOLLARD door
		// direction and the carry WI gkey.
		getEciAssertionHelper().assertQcOrderCompleted(_qcDschWaGkey, getPrimaryQcName(), _data.getUnitId(),
				_data.getQcRefId(), _data.getQcTransId(),
				DOOR_DIRECTION_HIGH, (Long)_data.getCarryWiGkey());
	}

	private void checkAutoDbQcCommands() throws BizViolation {
		// Unlike the QC order, the QC command is checked against the primary QC reference id.
		getEciAssertionHelper().assertQcCommandCompleted(_qcDschWaGkey, getPrimaryQcName(), _data.getUnitId(),
				getQcRefIdForPrimaryQc(), _data.getQcTransId());
	}

	private void checkWorkAssignments() {
		startHibernateWithEciUser();
		// Only the QC and unladen AGV assignments are asserted complete here.
		assertWaComplete(_qcDschWaGkey);
		assertWaComplete(_unladenAgvDschWaGkey);

		// Retrieve the QC WAs: exactly one is expected, and it must belong to the virtual QC
		final DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment").addDqPredicate(
				PredicateFactory.eq(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, WaMovePurposeEnum.QC_MOVE));
		@SuppressWarnings("unchecked")
		final List<WorkAssignment> waList = Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);

		// The query has no predicate other than move purpose, so exactly one QC_MOVE assignment
		// must exist among the rows it reads.
		assertEquals(1, waList.size());
		final WorkAssignment qcWa = waList.get(0);
		final Che qc = qcWa.getWorkassignmentChe();
		assertTrue(isStringForVirtualQc(qc.getCheShortName()));

		endHibernate();
	}

	// Main method that runs the discharge test concurrently
	@Override
	public Object call() throws Exception {
		// The finally block removes this instance's event callback even when the scenario or the
		// verification throws, so it stops receiving events. The returned Object carries no
		// result.
		final MuleTestComponent testComponent = EventBusTestUtils.getTestComponent();
		try {
			LOGGER.info("Performing discharge for " + _data.getUnitId());
			performTestScenario();
			verifyTestOutcome();
		} finally {
			testComponent.removeEventCallback(this);
		}
		return new Object();
	}

	/**
	 * A name counts as virtual when it contains "~"; for example, "QC1" does not.
	 */
	private static boolean isStringForVirtualQc(@NotNull String inString) {
		return inString.contains("~");
	}

	private static String getPrimaryQcName() {
		return "QC1";
	}

	private static String getQcRefIdForPrimaryQc() {
		// Yields "QC1_TESTDB00001_REF", the reference id used for commands, captures and EC event
		// queries.
		return  "QC1" + "_" + "TESTDB00001" + "_REF";
	}

	/**
	 * Items marked by evaluateEventChecklist and resetTestData; the base class waits on and
	 * reports them.
	 */
	private enum CheckListItem implements ICheckListItem {
		UNLADEN_AGV_DSCH_JOB_DISPATCHED, UNLADEN_AGV_DSCH_JOB_INITIALIZED, UNLADEN_AGV_DSCH_JOB_SENT,
		UNLADEN_AGV_DSCH_JOB_ACCEPTED, UNLADEN_AGV_ENTERED_PARALLEL_BUFFER, UNLADEN_AGV_EXITED_PARALLEL_BUFFER,
		UNLADEN_AGV_DSCH_JOB_ARRIVED, UNLADEN_AGV_DSCH_JOB_COMPLETED, QC_DSCH_JOB_STARTED, QC_DSCH_ON_PLATFORM,
		QC_DSCH_IMAGE_CAPATURED, QC_DSCH_IDENTIFIED, QC_DSCH_JOB_COMPLETED, LADEN_AGV_DSCH_JOB_DISPATCHED
	}

	private static final Category LOGGER = Logger.getLogger(DoubleBankingQcDischargeSaTestSuite.class);
	private static final String DEST_DOOR_RECEIVE = "UNKNOWN";
	private static final String DEST_DOOR_DELIVER = "LOWROW";
	/**
	 * Applies to each wait separately, so the four waits in performTestScenario can take up to 720
	 * seconds in total.
	 */
	private static final int MAX_TESTCOMPLETION_TIME_SECS = 180;

	/**
	 * -1L marks a gkey that is not yet known. The fields are Serializable, so equals(-1L) compares
	 * the boxed Long value.
	 */
	private Serializable _qcDschWaGkey = -1L;
	private Serializable _unladenAgvDschWaGkey = -1L;
	private Serializable _ladenAgvDschWaGkey = -1L;
	private Che _primaryQc;
	/**
	 * Stays at -1 until resetTestData stores the gkey of the recreated QC CHE.
	 */
	private Serializable _primaryQcGkey = -1L;
	private BasicVesselDschOnAgvJobTestData _data;
	/**
	 * Scope passed to the unit-capture web service calls.
	 */
	private final ScopeCoordinateIdsWsType _scopeCoordinatesWSType = ArgoTestUtil.getScopeCoordinatesWSType(
			"OPR1", "CPX11", "FCY111", "YRD1111");

	private AutoDbCommandEmulationHelper _autodbCommandEmulationHelper;

	private static final String DOOR_DIRECTION_IN_YARD = "LOWROW";
	private static final String DOOR_DIRECTION_HIGH = "HIGHBOLLARD";

	static {
		// Sets DEBUG level when the class loads; setUp sets it again on each run.
		LOGGER.setLevel(Level.DEBUG);
	}
}
