/*
 * Integration tests that drive the control REST endpoints over HTTP and check their effects in the
 * database through Hibernate. setUp builds test scopes, an admin role and yard fixture data, and
 * caches the operator, complex, facility and yard ids that every request carries. Each test
 * prepares CHE and work state inside its own Hibernate session and ends that session before
 * posting a form to an endpoint. Some tests then open a fresh session to check the result. Every
 * reply is XML unmarshalled into a ServiceMessage; success means key "ERROR_MESSAGE" with value
 * "NONE". The fixture in _data and the AGV in _theOtherAgv are shared by all tests through
 * instance fields.
 */
package com.talbero.control.rest.resources;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.IWorkAssignmentManager;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.rest.beans.ServiceMessage;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.test.BaseWebTestCase;
import com.talbero.framework.util.BaseConfigurationProperties;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.rest.RESTUtils;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.representation.Form;

import java.io.Serializable;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import net.sourceforge.jwebunit.WebTester;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;

public class ControlRestServicesWebTestSuite extends BaseWebTestCase {

	public ControlRestServicesWebTestSuite(String inS) {
		super(inS);
	}

	/**
	 * Runs before the tests. It fills _controlTestCase, _data and the four id fields, and later
	 * methods read all of these without checking them.
	 */
	@BeforeTest
	public void setUp() throws Exception {
		CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
		// This helper owns the Hibernate sessions. Every later
		// startHibernateAtYard1111/endHibernate pair goes through it.
		_controlTestCase = new BaseControlTestCase("ControlRestServicesWebTestSuite");

		ct.reportInterval("Starting to set up test scopes & roles");
		_controlTestCase.initializeTestScopes();
		_controlTestCase.createAndAssignAdminRole();
		ct.reportInterval("Finished setting up test scopes & roles");

		ct.reportInterval("Starting yard data setup");
		// The yard, facility and complex entities are only read while this session is open. Only
		// their ids are copied out, so the fields stay usable after endHibernate.
		_controlTestCase.startHibernateAtYard1111();
		_data = initializeGlobalData();
		Yard yard = _controlTestCase.getYrd1111();
		Facility fcy = yard.getYrdFacility();
		Complex cpx = fcy.getFcyComplex();
		_yardId = yard.getYrdId();
		_facilityId = fcy.getFcyId();
		_complexId = cpx.getCpxId();
		_operatorId = cpx.getCpxOperator().getOprId();
		_controlTestCase.endHibernate();
		ct.reportInterval("Finished yard data setup");

		// The base URL given to the web tester matches _baseUrl, the root that the REST helpers
		// below also use.
		tester = new WebTester();
		getTestContext().setBaseUrl(_baseUrl);
	}

	/**
	 * Adds nothing beyond the superclass teardown.
	 */
	@Override
	@AfterTest
	public void tearDown() throws Exception {
		super.tearDown();
	}


	/**
	 * Runs in this order: CHEs and yard first, then moves and history are purged, and only then
	 * are units created. The returned fixture is shared by every test in the suite.
	 */
	protected BasicInterBlockJobTestData initializeGlobalData() throws Exception {
		BasicInterBlockJobTestData data = BasicInterBlockJobTestData.getTestData();
		data.initYardAndChes();

		data.purgeMovesAndHistory();

		data.initUnits();

		return data;
	}

	/**
	 * Covers a reset when the CHE has no active work assignment. A pending ITV_REPOSITION
	 * assignment exists and the job step is moved from IDLE to EMPTYATROW. After the reset the
	 * step must be back at IDLE and the pending assignment must be gone.
	 */
	public void testResetCheWithNoActiveWas() throws BizViolation {
		CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);

		ct.reportInterval("Starting test");

		_controlTestCase.startHibernateAtYard1111();
		getWorkAssignmentManager().createPendingDispatchWorkAssignment(_data.getCarryChe(), WaMovePurposeEnum.ITV_REPOSITION);
		assertNull(getControlFinder().findActiveWorkAssignmentForChe(_data.getCarryChe()));
		assertNotNull(getControlFinder().findFirstPendingWorkAssignmentForChe(_data.getCarryChe(), WaMovePurposeEnum.ITV_REPOSITION));
		getControlManager().advanceCheJobStepState(_data.getCarryChe(), CheJobStepStateEnum.IDLE, CheJobStepStateEnum.EMPTYATROW);
		assertEquals(CheJobStepStateEnum.EMPTYATROW, _data.getCarryChe().getCheJobStepStateEnum());
		// The session is closed before the HTTP call and reopened afterwards. The assertions that
		// follow therefore read state through a new session.
		_controlTestCase.endHibernate();

		// The integer is sent unchanged as the resetStyle form field. This test uses 7 and the
		// active-assignment test uses 8.
		invokeResetCheService(7);

		_controlTestCase.startHibernateAtYard1111();
		assertEquals(CheJobStepStateEnum.IDLE, _data.getCarryChe().getCheJobStepStateEnum());
		assertNull(getControlFinder().findFirstPendingWorkAssignmentForChe(_data.getCarryChe(), WaMovePurposeEnum.ITV_REPOSITION));
		_controlTestCase.endHibernate();

		ct.reportInterval("Ended test");
	}

	/**
	 * Same flow as the previous test, but the carry WI is first dispatched in a separate session.
	 * That gives the CHE an active work assignment alongside the pending reposition one.
	 */
	public void testResetCheWithActiveWas() throws BizViolation {
		CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);

		ct.reportInterval("Starting test");

		_controlTestCase.startHibernateAtYard1111();
		_data.dispatchCarryWi();
		_controlTestCase.endHibernate();

		_controlTestCase.startHibernateAtYard1111();
		getWorkAssignmentManager().createPendingDispatchWorkAssignment(_data.getCarryChe(), WaMovePurposeEnum.ITV_REPOSITION);
		assertNotNull(getControlFinder().findActiveWorkAssignmentForChe(_data.getCarryChe()));
		assertNotNull(getControlFinder().findFirstPendingWorkAssignmentForChe(_data.getCarryChe(), WaMovePurposeEnum.ITV_REPOSITION));

		getControlManager().advanceCheJobStepState(_data.getCarryChe(), CheJobStepStateEnum.IDLE, CheJobStepStateEnum.EMPTYATROW);
		assertEquals(CheJobStepStateEnum.EMPTYATROW, _data.getCarryChe().getCheJobStepStateEnum());
		_controlTestCase.endHibernate();

		invokeResetCheService(8);

		_controlTestCase.startHibernateAtYard1111();
		assertEquals(CheJobStepStateEnum.IDLE, _data.getCarryChe().getCheJobStepStateEnum());
		assertNull(getControlFinder().findFirstPendingWorkAssignmentForChe(_data.getCarryChe(), WaMovePurposeEnum.ITV_REPOSITION));
		_controlTestCase.endHibernate();

		ct.reportInterval("Ended test");
	}

	/**
	 * Checks that the unit is not yet on any work instruction of the carry CHE. It then dispatches
	 * the carry WI through REST and checks that the unit is now assigned.
	 */
	public void testDispatchWorkInstruction() {
		CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);

		ct.reportInterval("Starting test");

		try {
			assertFalse(isAssigned(_data.getCarryCheGkey(), _data.getUyvGkey()));
		} catch (Exception e) {
			fail(e.getMessage());
		}

		Map<String, Object> queryParams = getBaseRequestParams();
		queryParams.put("cheGKey", _data.getCarryCheGkey().toString());
		queryParams.put("wiGKey", _data.getCarryWiGkey().toString());

		ServiceMessage respMsg = performWebServiceRequest(queryParams, DISPATCH_WI_PATH);
		// The service always answers with key ERROR_MESSAGE. Success is signalled only by the
		// value "NONE".
		assertEquals("ERROR_MESSAGE", respMsg.getKey());
		assertEquals("Response message contained an unexpected error message " + respMsg.getValue(), "NONE", respMsg.getValue());

		try {
			assertTrue(isAssigned(_data.getCarryCheGkey(), _data.getUyvGkey()));
		} catch (Exception e) {
			fail(e.getMessage());
		}

		ct.reportInterval("Ended test");
	}

	/**
	 * Posts a move request for the carry CHE with destination REFUEL and expects the "NONE"
	 * success message.
	 */
	public void testPredispatchWoWiMove() {
		CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);

		ct.reportInterval("Starting test");

		String configProperties = "ConfigurationProperties";
		BaseConfigurationProperties baseConfigProps = (BaseConfigurationProperties) Roastery.getBean(configProperties);

		Map<String, Object> queryParams = getBaseRequestParams();
		queryParams.put("cheGKey", _data.getCarryCheGkey().toString());
		queryParams.put("dest", "REFUEL");

		ServiceMessage respMsg = performWebServiceRequest(queryParams, PREDISPATCH_WOWI_MOVE);
		assertEquals("ERROR_MESSAGE", respMsg.getKey());
		assertEquals("Response message contained an unexpected error message " + respMsg.getValue(), "NONE", respMsg.getValue());

		ct.reportInterval("Ended test");
	}

	/**
	 * Runs the full WI correction first, because that is where _theOtherAgv gets its value. The
	 * laden-dispatch request then targets that AGV.
	 */
	public void testCheLadenDispatch() throws BizViolation {
		CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);

		ct.reportInterval("Starting test");

		performCheWiCorrection();

		Map<String, Object> queryParams = getBaseRequestParams();
		queryParams.put("cheGKey", _theOtherAgv.getCheGkey());

		ServiceMessage respMsg = performWebServiceRequest(queryParams, CHE_LADEN_DISPATCH_PATH);
		assertEquals("ERROR_MESSAGE", respMsg.getKey());
		assertEquals("Response message contained an unexpected error message " + respMsg.getValue(), "NONE", respMsg.getValue());

		ct.reportInterval("Ended test");
	}

	public void testCheWiCorrection() throws BizViolation {
		CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);

		ct.reportInterval("Starting test");

		performCheWiCorrection();

		ct.reportInterval("Ended test");
	}

	/**
	 * Sends an unrecognised carry position "XXX". The reply's value must then contain the
	 * carry-position-invalid property key.
	 */
	public void testCheWiCorrectionWithInvalidCarryPosition() throws BizViolation {
		CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);

		ct.reportInterval("Starting test");

		setUpWiCorrectionScenarioDataAndReturnLadenOriginalItvWa();

		Map<String, Object> queryParams = getCheWiCorrectionRequestParams();
		queryParams.put("carryPos", "XXX");

		ServiceMessage respMsg = performWebServiceRequest(queryParams, CHE_WI_CORRECTION_PATH);
		assertEquals("ERROR_MESSAGE", respMsg.getKey());
		// indexOf(...) > 0 passes only when the key is found after the first character. A message
		// that starts with the key would fail this check.
		assertTrue("Returned error message (" + respMsg.getValue() + ") didn't contain expected String (" + ControlPropertyKeys.ERROR_CARRY_POSITION_INVALID.toString() + ")",
				        respMsg.getValue().indexOf(ControlPropertyKeys.ERROR_CARRY_POSITION_INVALID.getKey()) > 0);

		ct.reportInterval("Ended test");
	}

	/**
	 * Same as the carry-position case, but the door direction is invalid and the
	 * door-direction-invalid key is expected in the reply.
	 */
	public void testCheWiCorrectionWithInvalidDoorDirection() throws BizViolation {
		CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);

		ct.reportInterval("Starting test");

		setUpWiCorrectionScenarioDataAndReturnLadenOriginalItvWa();

		Map<String, Object> queryParams = getCheWiCorrectionRequestParams();
		queryParams.put("doorDirection", "XXX");

		ServiceMessage respMsg = performWebServiceRequest(queryParams, CHE_WI_CORRECTION_PATH);
		assertEquals("ERROR_MESSAGE", respMsg.getKey());
		assertTrue("Returned error message (" + respMsg.getValue() + ") didn't contain expected String (" + ControlPropertyKeys.ERROR_DOOR_DIRECTION_INVALID.toString() + ")",
				        respMsg.getValue().indexOf(ControlPropertyKeys.ERROR_DOOR_DIRECTION_INVALID.getKey()) > 0);

		ct.reportInterval("Ended test");
	}

	/**
	 * With wiGKey removed the request still carries wiPKey, and the service must still answer
	 * "NONE".
	 */
	public void testCheWiCorrectionUsingNoGkeyForLookup() throws BizViolation {
		CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);

		ct.reportInterval("Starting test");

		setUpWiCorrectionScenarioDataAndReturnLadenOriginalItvWa();

		Map<String, Object> queryParams = getCheWiCorrectionRequestParams();
		queryParams.remove("wiGKey");

		ServiceMessage respMsg = performWebServiceRequest(queryParams, CHE_WI_CORRECTION_PATH);
		assertEquals("ERROR_MESSAGE", respMsg.getKey());
		assertEquals("Got this unexpected error message : " + respMsg.getValue(), "NONE", respMsg.getValue());

		ct.reportInterval("Ended test");
	}

	/**
	 * wiGKey is set to -1 while wiPKey stays valid, and the call must still succeed.
	 */
	public void testCheWiCorrectionUsingInvalidWiGkeyForLookup() throws BizViolation {
		CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);

		ct.reportInterval("Starting test");

		setUpWiCorrectionScenarioDataAndReturnLadenOriginalItvWa();

		Map<String, Object> queryParams = getCheWiCorrectionRequestParams();
		queryParams.put("wiGKey", -1);

		ServiceMessage respMsg = performWebServiceRequest(queryParams, CHE_WI_CORRECTION_PATH);
		assertEquals("ERROR_MESSAGE", respMsg.getKey());
		assertEquals("Got this unexpected error message : " + respMsg.getValue(), "NONE", respMsg.getValue());

		ct.reportInterval("Ended test");
	}

	/**
	 * The reverse case: wiPKey is removed and wiGKey is kept, and success is still expected.
	 */
	public void testCheWiCorrectionUsingNoPkeyForLookup() throws BizViolation {
		CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);

		ct.reportInterval("Starting test");

		setUpWiCorrectionScenarioDataAndReturnLadenOriginalItvWa();

		Map<String, Object> queryParams = getCheWiCorrectionRequestParams();
		queryParams.remove("wiPKey");

		ServiceMessage respMsg = performWebServiceRequest(queryParams, CHE_WI_CORRECTION_PATH);
		assertEquals("ERROR_MESSAGE", respMsg.getKey());
		assertEquals("Got this unexpected error message : " + respMsg.getValue(), "NONE", respMsg.getValue());

		ct.reportInterval("Ended test");
	}

	/**
	 * wiPKey is set to -1 while wiGKey stays valid, and the call is still expected to succeed.
	 */
	public void testCheWiCorrectionUsingInvalidWiPkeyForLookup() throws BizViolation {
		CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);

		ct.reportInterval("Starting test");

		setUpWiCorrectionScenarioDataAndReturnLadenOriginalItvWa();

		Map<String, Object> queryParams = getCheWiCorrectionRequestParams();
		queryParams.put("wiPKey", -1);

		ServiceMessage respMsg = performWebServiceRequest(queryParams, CHE_WI_CORRECTION_PATH);
		assertEquals("ERROR_MESSAGE", respMsg.getKey());
		assertEquals("Got this unexpected error message : " + respMsg.getValue(), "NONE", respMsg.getValue());

		ct.reportInterval("Ended test");
	}

	/**
	 * Builds a JUnit 3 suite from every public test* method of this class, so main can run it with
	 * the text runner.
	 */
	public static Test suite() {
		return (new TestSuite(ControlRestServicesWebTestSuite.class));
	}

	public static void main(String[] inArgs) {
		TestRunner.run(suite());
	}


	/**
	 * Works in two queries. First it collects the primary keys of all work assignments whose CHE
	 * is inCheKey. Then it loads the work instructions whose ITV work assignment is one of those
	 * keys and compares each one's unit key with inUyvKey. It opens and ends its own session.
	 */
	private boolean isAssigned(Serializable inCheKey, Serializable inUyvKey) throws BizViolation {
		boolean isAssigned = false;
		_controlTestCase.startHibernateAtYard1111();
		HibernateApi hibernateApi = HibernateApi.getInstance();
		DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment");
		dq.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_CHE, inCheKey));
		Serializable[] waKeys = hibernateApi.findPrimaryKeysByDomainQuery(dq);
		LOGGER.info("isAssigned finds work assignment keys: " + Arrays.toString(waKeys));
		// With no work assignments the second query is skipped and the result stays false.
		if (waKeys.length > 0) {
			dq = QueryUtils.createDomainQuery("WorkInstruction");
			dq.addDqPredicate(PredicateFactory.in(MovesField.WI_ITV_WORK_ASSIGNMENT, waKeys));
			List<WorkInstruction> wiList = hibernateApi.findEntitiesByDomainQuery(dq);
			LOGGER.info("isAssigned finds work instructions: " + wiList);
			for (WorkInstruction wi : wiList) {
				// Stops at the first matching work instruction, so several matches still give
				// true.
				if (wi.getWiUyv().getPrimaryKey().equals(inUyvKey)) {
					isAssigned = true;
					break;
				}
			}
		}
		_controlTestCase.endHibernate();
		return isAssigned;
	}

	/**
	 * Posts inQueryParams as form data to _baseUrl plus inPath. It asks for XML and sends the
	 * admin user header, then unmarshals the body with the JAXB context for REST_BEAN_PACKAGE.
	 */
	private ServiceMessage performWebServiceRequest(Map<String, Object> inQueryParams, String inPath) {
		WebResource webr = RESTUtils.prepareWebResource(_baseUrl, inPath);
		Form form = RESTUtils.preparePostData(inQueryParams);
		assertNotNull(webr);

		try {
			// Send request to REST interface
			String xmlResponse = webr.accept(MediaType.APPLICATION_XML_TYPE).header("x-user-id", "admin").post(String.class, form);

			// XML --> JAXB
			JAXBContext jaxbContext = JAXBContext.newInstance(REST_BEAN_PACKAGE);
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
			ServiceMessage respMsg = (ServiceMessage) unmarshaller.unmarshal(new StringReader(xmlResponse));
			assertNotNull(respMsg);
			return respMsg;
		} catch (Exception e) {
			fail(e.getMessage());
			return null;
		}
	}

	/**
	 * Builds a valid correction request for _theOtherAgv and the carry WI. _theOtherAgv must
	 * already be set by the scenario helper, or getCheGkey is called on null. Tests then change,
	 * remove or override one key to build their variants.
	 */
	private Map<String, Object> getCheWiCorrectionRequestParams() {
		Map<String, Object> queryParams = getBaseRequestParams();
		queryParams.put("operatorId", _operatorId);
		queryParams.put("complexId", _complexId);
		queryParams.put("facilityId", _facilityId);
		queryParams.put("yardId", _yardId);
		queryParams.put("cheGKey", _theOtherAgv.getCheGkey().toString());       // _theOtherAgv's gkey
		queryParams.put("wiGKey", _data.getCarryWiGkey().toString());                    // carry wi gkey
		// The carry WI entity is loaded inside a session just long enough to read its pkey.
		_controlTestCase.startHibernateAtYard1111();
		queryParams.put("wiPKey", _data.getCarryWi().getWiPkey().toString());            // carry wi pkey
		_controlTestCase.endHibernate();
		// CENTER and AFT are valid defaults. The invalid-input tests replace one of these with
		// "XXX".
		queryParams.put("carryPos", CarryPositionEnum.CENTER.getName());
		queryParams.put("doorDirection", DoorDirectionEnum.AFT.getName());
		return queryParams;
	}

	/**
	 * Returns a new mutable map on each call, so tests can add or remove keys without affecting
	 * one another.
	 */
	private Map<String, Object> getBaseRequestParams() {
		Map<String, Object> queryParams = new HashMap<>();
		queryParams.put("operatorId", _operatorId);
		queryParams.put("complexId", _complexId);
		queryParams.put("facilityId", _facilityId);
		queryParams.put("yardId", _yardId);
		return queryParams;
	}

	/**
	 * Dispatches the carry WI, loads its container onto the AGV, then dispatches the laden ITV again
	 * and moves it to the ASC to unload.
	 *
	 * @return the laden work assignment of the original ITV
	 * @throws BizViolation
	 */
	private WorkAssignment setUpWiCorrectionScenarioDataAndReturnLadenOriginalItvWa() throws BizViolation {
		_controlTestCase.startHibernateAtYard1111();
		// Purging AGV09 before it is set up again lets each test that calls this helper start from
		// a newly created AGV.
		ControlTestUtils.purgeChe(THE_OTHER_AGV);
		_data.dispatchCarryWi();
		_data.arriveAgvAtAscToLoad();
		_data.completeAscLoadContainerOnAgv();
		_controlTestCase.endHibernate();

		_controlTestCase.startHibernateAtYard1111();
		// Stores the newly created AGV in the shared field that the correction and laden-dispatch
		// requests read.
		_theOtherAgv = ControlTestUtils.initAgvChe(THE_OTHER_AGV);
		// Dispatches the original ITV now that it is laden, then sends it to the ASC to unload.
		// This leaves the carry WI in the state the correction request works on.
		WorkAssignment ladenOriginalItvWa = getControlDispatcher().dispatchItvIfLaden(_data.getCarryWaFromWi(), false);
		new AgvTasks().processAhtTravelToAscToUnload(ladenOriginalItvWa, new Date());
		_controlTestCase.endHibernate();

		return ladenOriginalItvWa;
	}

	/**
	 * Shared by testCheWiCorrection and testCheLadenDispatch. It sets up the scenario, sends a
	 * valid correction and requires the "NONE" reply.
	 */
	private void performCheWiCorrection() throws BizViolation {
		setUpWiCorrectionScenarioDataAndReturnLadenOriginalItvWa();

		Map<String, Object> queryParams = getCheWiCorrectionRequestParams();

		ServiceMessage respMsg = performWebServiceRequest(queryParams, CHE_WI_CORRECTION_PATH);
		assertEquals("ERROR_MESSAGE", respMsg.getKey());
		assertEquals("Got this unexpected error message : " + respMsg.getValue(), "NONE", respMsg.getValue());
	}

	/**
	 * Builds the same four id parameters as getBaseRequestParams plus the carry CHE key and the
	 * reset style as a string. It sends them the same way as performWebServiceRequest and checks
	 * the "NONE" reply here instead of returning it.
	 */
	private void invokeResetCheService(int inResetStyle) {
		String theMethodPath = RESET_CHE_PATH;
		String configProperties = "ConfigurationProperties";
		BaseConfigurationProperties baseConfigProps = (BaseConfigurationProperties) Roastery.getBean(configProperties);

		Map<String, Object> queryParams = new HashMap<>();
		queryParams.put("operatorId", _operatorId);
		queryParams.put("complexId", _complexId);
		queryParams.put("facilityId", _facilityId);
		queryParams.put("yardId", _yardId);
		queryParams.put("cheGKey", _data.getCarryCheGkey().toString());
		queryParams.put("resetStyle", String.valueOf(inResetStyle));

		WebResource webr = RESTUtils.prepareWebResource(_baseUrl, theMethodPath);
		Form form = RESTUtils.preparePostData(queryParams);
		assertNotNull(webr);

		try {
			// Send request to REST interface
			String xmlResponse = webr.accept(MediaType.APPLICATION_XML_TYPE).header("x-user-id", "admin").post(String.class, form);

			// XML --> JAXB
			JAXBContext jaxbContext = JAXBContext.newInstance(REST_BEAN_PACKAGE);
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
			ServiceMessage respMsg = (ServiceMessage) unmarshaller.unmarshal(new StringReader(xmlResponse));
			assertNotNull(respMsg);
			assertEquals("ERROR_MESSAGE", respMsg.getKey());
			assertEquals("Response message contained an unexpected error message " + respMsg.getValue(), "NONE", respMsg.getValue());
		} catch (Exception e) {
			fail(e.getMessage());
		}
	}

	/**
	 * Each getter below looks its service up by bean name in Roastery on every call instead of
	 * caching it.
	 */
	@NotNull
	private IControlDispatcher getControlDispatcher() {
		return (IControlDispatcher) Roastery.getBean("controlDispatcher");
	}

	@NotNull
	private IControlFinder getControlFinder() {
		return (IControlFinder) Roastery.getBean("controlFinder");
	}

	@NotNull
	private static IWorkAssignmentManager getWorkAssignmentManager() {
		return (IWorkAssignmentManager) Roastery.getBean("workAssignmentManager");
	}

	@NotNull
	private static IControlManager getControlManager() {
		return (IControlManager) Roastery.getBean("controlManager");
	}


	/**
	 * Created in setUp; every session start and end in the tests goes through it.
	 */
	protected BaseControlTestCase _controlTestCase;
	protected BasicInterBlockJobTestData _data;
	/**
	 * Root of the REST services on the local server. The *_PATH constants below are relative to
	 * it.
	 */
	protected final String _baseUrl = "http://localhost:" + BC.getPort() + "/apex/rest/";
	/**
	 * These four ids are filled once in setUp and sent with every request.
	 */
	private String _operatorId;
	private String _complexId;
	private String _facilityId;
	private String _yardId;
	private static final String CHE_WI_CORRECTION_PATH = "controlRestServices/che/correctWiOnCheRequest";
	private static final String CHE_LADEN_DISPATCH_PATH = "controlRestServices/che/dispatchLadenCheRequest";
	private static final String RESET_CHE_PATH = "controlRestServices/che/resetRequest";
	private static final String DISPATCH_WI_PATH = "controlRestServices/che/dispatchRequest";
	private static final String PREDISPATCH_WOWI_MOVE = "controlRestServices/che/wowiMove";
	/**
	 * Passed to JAXBContext.newInstance as the context path for unmarshalling ServiceMessage
	 * replies.
	 */
	private static final String REST_BEAN_PACKAGE = "com.talbero.control.rest.beans";
	private Long _priorYardModel;
	/**
	 * Null until setUpWiCorrectionScenarioDataAndReturnLadenOriginalItvWa runs; the correction and
	 * laden-dispatch requests read it.
	 */
	private Che _theOtherAgv;
	/**
	 * CHE id passed both to purgeChe and to initAgvChe, so the same AGV is removed and then
	 * created again.
	 */
	private static String THE_OTHER_AGV = "AGV09";
	private static final Logger LOGGER = Logger.getLogger(ControlRestServicesWebTestSuite.class);
}
