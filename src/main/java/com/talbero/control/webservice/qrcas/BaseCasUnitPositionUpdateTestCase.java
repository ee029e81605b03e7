/*
 * Abstract base for tests that send crane position-update and unit-capture web service requests
 * and then check what the system recorded. Subclasses supply the vessel visit, crane, reference
 * and transaction ids, unit ids and unit facility visit by overriding the getters, which all
 * return null here, and they implement reset(). Each helper builds its XML through CasTestUtils,
 * posts it with the shared admin USER_CONTEXT and SCOPE_COORDINATES_WS_TYPE, and asserts on the
 * reply text. Lift and set checks then poll for the matching EcEvent through the inherited
 * waitForEcEvent. setUp restarts the event bus Mule context, enables automation and calls reset
 * inside a Hibernate session at YRD1111; tearDown stops the event bus and puts logging back to
 * INFO.
 */
package com.talbero.control.webservice.qrcas;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.business.taskhandlers.qc.QcTasks;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.esb.JmsPollingThreadInitializer;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.portal.eci.EciServiceInvoker;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.mule.ESBMuleClient;
import com.talbero.framework.esb.server.mule.ESBMuleServerManager;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.security.test.AuthenticationUtils;
import com.talbero.workflow.util.WorkflowTestUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds common test cases for CAS Unit Position Update Tests
 */
public abstract class BaseCasUnitPositionUpdateTestCase extends BaseCasWebServiceTestCase {

	/**
	 * Fixed codes placed into request payloads; LIFT_ACTION is also compared against
	 * inCraneActionType to pick the expected event type.
	 */
	protected static final String VISIT_TYPE_VESSEL                 = "VESSEL";
	protected static final String LIFT_ACTION                       = "Lift";
	protected static final String SET_ACTION                        = "Set";
	/**
	 * Single-letter location type codes, passed as inLocType or inPrevLocType to the
	 * position-update helpers.
	 */
	protected static final String LOC_TYPE_VESSEL                   = "V";
	protected static final String LOC_TYPE_YARD                     = "Y";
	protected static final String LOC_TYPE_QC_STACK                 = "Q";
	protected static final String LOC_TYPE_QC_PLATFORM              = "P";
	protected static final String LOC_TYPE_QC_SPREADER_MAIN         = "S";
	protected static final String LOC_TYPE_QC_SPREADER_PORTAL       = "O"; //letter "O"-not number zero
	protected static final String LOC_TYPE_EC                       = "E";
	/**
	 * Same yard id as the last coordinate in SCOPE_COORDINATES_WS_TYPE.
	 */
	protected static final String LOCATION_YARD                     = "YRD1111";
	protected static final String QC101_BLOCK                       = "QC101";
	protected static final String QC102_BLOCK                       = "QC102";
	/**
	 * QC location codes that subclasses can send as a location value.
	 */
	protected static final String QC_LOCATION_CENTER                = "C";
	protected static final String QC_LOCATION_HIGH_BOLLARD          = "H";
	protected static final String QC_LOCATION_LOW_BOLLARD           = "L";
	protected static final String QC_LOCATION_WATERSIDE             = "WS";
	private static final Logger   LOGGER = Logger.getLogger(BaseCasUnitPositionUpdateTestCase.class);
	/**
	 * Built once when the class loads and shared by every request these helpers send.
	 */
	protected static final UserContext           USER_CONTEXT            =
			AuthenticationUtils.getAuthenticatedUserContext("admin", "admin" , new ScopeCoordinates());
	/**
	 * Operator, complex, facility and yard coordinates attached to each web service call;
	 * startHibernateAtYard1111 queries the same yard.
	 */
	protected static final ScopeCoordinateIdsWsType SCOPE_COORDINATES_WS_TYPE =
			ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");


	public BaseCasUnitPositionUpdateTestCase(String inS) {
		super(inS);
	}

	/**
	 * Defaults for the per-test values; subclasses override the ones their scenario uses. A getter
	 * left at null still reaches the payload, e.g. getQcTransId() null becomes the text "null"
	 * through String.valueOf.
	 */
	protected String getVesselVisitId() {
		return null;
	}

	protected String getQcName() {
		return null;
	}

	protected String getQcRefId() {
		return null;
	}

	protected Long getQcTransId() {
		return null;
	}

	protected String getUnitId() {
		return null;
	}

	protected String getQcRefId1() {
		return null;
	}

	protected String getQcRefId2() {
		return null;
	}

	protected UnitFacilityVisit getUfv() {
		return null;
	}

	protected String getUnitId1() {
		return null;
	}

	protected String getUnitId2() {
		return null;
	}

	/**
	 * Send position update for an identified unit and log the response.
	 * @param inCraneActionType - "Lift" or "Set"
	 * @param inLocType - location type
	 * @param inLocation - location
	 * @param inBlock - block
	 * @param inRow - row
	 * @param inColumn - column
	 * @param inTier - tier
	 * @param inPrevLocType - previous location type
	 * @param inPrevLocation - previous location
	 * @param inPrevBlock - previous block
	 * @param inPrevRow - previous row
	 * @param inPrevColumn - previous column
	 * @param inPrevTier - previous tier
	 * @param inExpectedEventLocSlot - e.g. "5001"
	 */
	protected void sendAndTestPositionUpdateforIdentifiedUnit(@NotNull String inCraneActionType, @NotNull String inLocType,
	                                                          @NotNull String inLocation, @NotNull String inBlock,
	                                                          @NotNull String inRow, @NotNull String inColumn,
	                                                          @NotNull String inTier, @NotNull String inPrevLocType,
	                                                          @NotNull String inPrevLocation, @NotNull String inPrevBlock,
	                                                          @NotNull String inPrevRow, @NotNull String inPrevColumn,
	                                                          @NotNull String inPrevTier, @NotNull String inExpectedEventLocSlot) {
		// Unlike sendAndTestPositionUpdate, this always sends the unit id and only logs the reply;
		// it makes no assertion and does not wait for an event.
		String unitId = getUnitId();
		String result = CasTestUtils.invokeWSForUnitPositionUpdate(
				VISIT_TYPE_VESSEL, getVesselVisitId(), getQcName(), inCraneActionType, getQcRefId(), String.valueOf(getQcTransId()),
				unitId, inLocType, inLocation, inBlock, inRow, inColumn, inTier, inPrevLocType, inPrevLocation, inPrevBlock,
				inPrevRow, inPrevColumn, inPrevTier, USER_CONTEXT, SCOPE_COORDINATES_WS_TYPE);

		LOGGER.info("\nResponse:\n" + result);
	}

	/**
	 * Send and test position update for existing containers.
	 * @param inCraneActionType - "Lift" or "Set"
	 * @param inLocType - location type
	 * @param inLocation - location
	 * @param inBlock - block
	 * @param inRow - row
	 * @param inColumn - column
	 * @param inTier - tier
	 * @param inPrevLocType - previous location type
	 * @param inPrevLocation - previous location
	 * @param inPrevBlock - previous block
	 * @param inPrevRow - previous row
	 * @param inPrevColumn - previous column
	 * @param inPrevTier - previous tier
	 * @param inExpectedEventLocSlot - e.g. "5001"
	 * @param inExpectedLocPosSlot - optional- if blank then the last known position is not verified
	 */
	protected void sendAndTestPositionUpdate(@NotNull String inCraneActionType, @NotNull String inLocType,
	                                         @NotNull String inLocation, @NotNull String inBlock,
	                                         @NotNull String inRow, @NotNull String inColumn,
	                                         @NotNull String inTier, @NotNull String inPrevLocType,
	                                         @NotNull String inPrevLocation, @NotNull String inPrevBlock,
	                                         @NotNull String inPrevRow, @NotNull String inPrevColumn,
	                                         @NotNull String inPrevTier, @NotNull String inExpectedEventLocSlot,
	                                         @Nullable String inExpectedLocPosSlot) {
		// The unit id is sent only when a last-known slot is to be checked: for
		// inExpectedLocPosSlot null or "" the request goes without a unit id and the database
		// check below is skipped.
		boolean testUfvPos = StringUtils.isNotEmpty(inExpectedLocPosSlot);
		String unitId = testUfvPos ? getUnitId() : null;

		String result = CasTestUtils.invokeWSForUnitPositionUpdate(
				VISIT_TYPE_VESSEL, getVesselVisitId(), getQcName(), inCraneActionType, getQcRefId(), String.valueOf(getQcTransId()),
				unitId, inLocType, inLocation, inBlock, inRow, inColumn, inTier, inPrevLocType, inPrevLocation, inPrevBlock,
				inPrevRow, inPrevColumn, inPrevTier, USER_CONTEXT, SCOPE_COORDINATES_WS_TYPE);

		// The reply is matched on this phrase only; the rest of the response is not parsed.
		assertTrue(result.contains("Unit position update handled successfully"));
		// "Lift" expects a QCFL event and any other action (in practice "Set") a QCPL event.
		// waitForEcEvent polls for up to 30 seconds for an event on this crane, of this type, with
		// unit reference equal to getQcRefId() and a slot starting with inExpectedEventLocSlot.
		String ecEventType = LIFT_ACTION.equals(inCraneActionType) ? "QCFL" :"QCPL";
		waitForEcEvent(getQcName(), ecEventType, getQcRefId(), inExpectedEventLocSlot);

		if (testUfvPos) {
			// The check opens its own session because waitForEcEvent has already closed the one it
			// used; exceptions from loading the visit are logged, not rethrown.
			try {
				startHibernateAtYard1111();
				UnitFacilityVisit ufv = getUfv();
				assertNotNull(ufv);
				LocPosition locPosition = ufv.getUfvLastKnownPosition();
				assertNotNull(locPosition);
				assertEquals(inExpectedLocPosSlot, locPosition.getPosSlot());
			} catch (Exception ex) {
				LOGGER.error(CarinaUtils.getStackTrace(ex));
			} finally {
				// Runs on every path so the session opened by startHibernateAtYard1111 is closed.
				endHibernate();
			}
		}
	}

	/**
	 * Sends a position update for 2 twin units with the given data
	 * @param inCraneActionType - "Lift" or "Set"
	 * @param inLocType - location type
	 * @param inLocation - location
	 * @param inBlock - block
	 * @param inRow - row
	 * @param inColumn1 - column 1
	 * @param inColumn2 - column 2
	 */
	protected void sendPositionUpdateForTwins(@NotNull String inCraneActionType, @NotNull String inTranReference,
	                                          @NotNull String inLocType, @NotNull String inLocation,
	                                          @NotNull String inBlock, @NotNull String inRow,
	                                          @NotNull String inColumn1, @NotNull String inColumn2,
	                                          String inPrevLocType, String inPrevLocation, String inPrevBlock,
	                                          String inPrevRow, String inPrevColumn) {

		// Same request with the tier sent as an empty string.
		sendPositionUpdateForTwins(inCraneActionType, inTranReference, inLocType, inLocation, inBlock, inRow, inColumn1, inColumn2, "",
		                           inPrevLocType, inPrevLocation, inPrevBlock, inPrevRow, inPrevColumn);
	}

	protected void sendPositionUpdateForTwins(@NotNull String inCraneActionType, @NotNull String inTranReference,
	                                          @NotNull String inLocType, @NotNull String inLocation,
	                                          @NotNull String inBlock, @NotNull String inRow,
	                                          @NotNull String inColumn1, @NotNull String inColumn2, @NotNull String inTier,
	                                          String inPrevLocType, String inPrevLocation, String inPrevBlock,
	                                          String inPrevRow, String inPrevColumn) {

		// One payload carries both units, identified by getQcRefId1() and getQcRefId2() and placed
		// in inColumn1 and inColumn2 of the same block, row and tier. It goes through the generic
		// web service, not invokeWSForUnitPositionUpdate, and no EcEvent is awaited.
		String xmlPayload =
				CasTestUtils.getTwinUnitPositionUpdateXmlPayload(
						VISIT_TYPE_VESSEL, getVesselVisitId(), getQcName(), inCraneActionType, inTranReference,
						inLocType, inLocation, getQcRefId1(), getQcRefId2(), inBlock, inRow,
						inColumn1, inColumn2, inTier, inPrevLocType, inPrevLocation, inPrevBlock, inPrevRow, inPrevColumn, "");
		assertNotNull(xmlPayload);

		String result = CasTestUtils.invokeGenericWebService(xmlPayload, USER_CONTEXT, SCOPE_COORDINATES_WS_TYPE);

		// must contain the phrase that tells it's handled
		assertTrue(result.contains("Unit position update handled successfully"));
	}

	/**
	 * Some unit capture tests will send asset actions: Identify, Update, and Create, while others will send Image.
	 * @param inAction Identify, Update, Create, Image
	 * @param inWeight - this value is expected to already be in kg
	 * @param inIsoCode - not used
	 * @param inExpectedReadyToTransferResult - expected ready to transfer value
	 */
	protected void invokeWSForUnitCaptureAndVerify(@NotNull String inAction, @Nullable String inWeight,
	                                               @Nullable String inIsoCode, @NotNull String inExpectedReadyToTransferResult) {
		// For "Image" the unit element carries no unit id; every other action sends getUnitId().
		// inIsoCode is not forwarded and the last builder argument is always null.
		String unitId = "Image".equals(inAction) ? null : getUnitId();
		String unitCapturePayload = CasTestUtils.getUnitCaptureUnitElementXmlPayload(getQcRefId(), String.valueOf(getQcTransId()), unitId,
		                                                                             DoorDirectionEnum.NORTH, inWeight, null);

		invokeWsForUnitCaptureAndVerify(inAction, getVesselVisitId(), getQcName(), inExpectedReadyToTransferResult, unitCapturePayload);
	}

	/**
	 * Some unit capture tests will send asset actions: Identify, Update, and Create, while others will send Image.
	 * @param inAction Identify, Update, Create, Image
	 */
	protected void invokeWSForTwinUnitCaptureAndVerify(@NotNull String inAction, @NotNull String inQcTranRef,
	                                                   @NotNull BaseTwinCntrMoveTestData inTestData,
	                                                   @NotNull String inExpectedReadyToTransferResult) {
		// Both units share inQcTranRef, but each element gets its own origin reference id and
		// measured weight, the weight turned to text with String.valueOf. The visit and crane for
		// the whole message come from unit 1's origin carrier visit and fetch CHE.
		String unitId1 = "Image".equals(inAction) ? null : inTestData.getUnit1Id();
		String unitId2 = "Image".equals(inAction) ? null : inTestData.getUnit2Id();

		String unitCapturePayload1 = CasTestUtils.getUnitCaptureUnitElementXmlPayload(inTestData.getOrigin1QcRefId(),
		                                                                              inQcTranRef, unitId1, DoorDirectionEnum.NORTH,
		                                                                              String.valueOf(inTestData.getContainer1MeasuredWeightKg()), null);
		String unitCapturePayload2 = CasTestUtils.getUnitCaptureUnitElementXmlPayload(inTestData.getOrigin2QcRefId(),
		                                                                              inQcTranRef, unitId2, DoorDirectionEnum.NORTH,
		                                                                              String.valueOf(inTestData.getContainer2MeasuredWeightKg()), null);

		invokeWsForUnitCaptureAndVerify(inAction, inTestData.getOrigin1CvId(), inTestData.getFetchChe1Name(),
		                                inExpectedReadyToTransferResult, unitCapturePayload1, unitCapturePayload2);
	}


	/**
	 * Common sender for single and twin captures: the unit elements are joined in the order given
	 * and substituted into the template with the visit, crane, action and ready-to-transfer value.
	 */
	protected void invokeWsForUnitCaptureAndVerify(@NotNull String inAction, @NotNull String inVesselVisitId,
	                                               @NotNull String inCraneId, @NotNull String inExpectedReadyToTransferResult,
	                                               @NotNull String... inUnitXmlPayload) {
		StringBuilder unit = new StringBuilder();

		for (String unitXml : inUnitXmlPayload) {
			unit.append(unitXml);
		}

		// replaceFirst treats its first argument as a regex and its second as a replacement
		// pattern, so only the first occurrence of each placeholder is filled, and a '$' or '\' in
		// a value is interpreted rather than copied.
		String unitCaptureXml = CasTestUtils.getUnitCaptureXmlTemplate()
		                                    .replaceFirst("%visitId%", inVesselVisitId)
		                                    .replaceFirst("%craneId%", inCraneId)
		                                    .replaceFirst("%action%", inAction)
		                                    .replaceFirst("%readyToTransfer%", inExpectedReadyToTransferResult)
		                                    .replaceFirst("%UNIT%", unit.toString());
		String result = CasTestUtils.invokeGenericWebService(unitCaptureXml, USER_CONTEXT, SCOPE_COORDINATES_WS_TYPE);
		// Checks the action-specific success phrase and, unless the expected value is "A", the
		// readyToTransfer value in the reply.
		verifyUnitCaptureResult(inAction, result, inExpectedReadyToTransferResult);
	}

	/**
	 * Returns the work assignment gkey of a DSPT event for the given unit reference, using its own
	 * Hibernate session. setMaxResults(1) limits the query to one row for
	 * getUniqueEntityByDomainQuery, and the assertion fails the test when no such event exists.
	 */
	protected Long getWorkAssignmentGkeyFromEcEvents(String inUnitRef) {
		startHibernateAtYard1111();
		DomainQuery ecEventQuery = QueryUtils.createDomainQuery("EcEvent")
		                                     .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TYPE_DESCRIPTION, "DSPT"))
		                                     .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_REFERENCE, inUnitRef));
		ecEventQuery.setMaxResults(1);

		EcEvent ecevent = (EcEvent)HibernateApi.getInstance().getUniqueEntityByDomainQuery(ecEventQuery);
		assertNotNull(ecevent);
		Long waGkey = ecevent.getEceventWorkAssignmentGkey();
		endHibernate();

		return waGkey;
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();

		setLoggerLevels(Level.DEBUG);

		ControlTestUtils.loadSystemProvidedCodeExtensions();
		// Cleared before the event bus restarts below.
		JmsPollingThreadInitializer.setIsWaitForSystemReady(false);
		// Stop and restart the esb context so we have a clean server
		ESBMuleServerManager esbMuleServerManager = (ESBMuleServerManager)Roastery.getBean("esbManager");
		esbMuleServerManager.stopMuleContext(EsbConfigurationTypeEnum.EVENT_BUS);
		esbMuleServerManager.startMuleContext(EsbConfigurationTypeEnum.EVENT_BUS, false);

		ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.EVENT_BUS);

		AutomationTestUtils.enableAutomationFeatures();
		// reset runs inside an open session so subclasses can read and change persisted data; the
		// session is closed right after.
		startHibernateAtYard1111();
		reset();
		endHibernate();
	}

	/**
	 * Puts the subclass's test data back into its starting state; called from setUp before each
	 * test and may throw BizViolation.
	 */
	protected abstract void reset() throws BizViolation;

	@Override
	protected void tearDown() throws Exception {
		// Stops the event bus that setUp started, then restores INFO logging before the parent
		// tearDown.
		EsbTestUtils.stopEsbContext(EsbConfigurationTypeEnum.EVENT_BUS);
		setLoggerLevels(Level.INFO);
		super.tearDown();
	}

	/**
	 * Applies the level to this class's logger, to the loggers of the collaborators these tests go
	 * through and to code extension logging. QcTasks stays at DEBUG whatever level is passed.
	 */
	private static void setLoggerLevels(Level level) {
		LOGGER.setLevel(level);
		Logger.getLogger(AbstractExtensionCallback.class).setLevel(level);
		Logger.getLogger(CasTestUtils.class).setLevel(level);
		Logger.getLogger(ControlManagerPea.class).setLevel(level);
		Logger.getLogger(EciServiceInvoker.class).setLevel(level);
		Logger.getLogger(ESBMuleClient.class).setLevel(level);
		Logger.getLogger(UnitFacilityVisit.class).setLevel(level);
		Logger.getLogger(WorkflowTestUtils.class).setLevel(level);
		Logger.getLogger(QcTasks.class).setLevel(Level.DEBUG);

		ControlTestUtils.setCodeExtensionLogLevel(level);
	}
}
