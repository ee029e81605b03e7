/*
 * Tests the REST call controlRestServices/ci/getCraneInstructionsForWq, which lists the crane
 * instructions of one work queue. Each test builds its data in a Hibernate session and ends that
 * session before it sends any request. It then issues a GET with the operator, complex, facility
 * and yard ids, plus the work queue gkey and pkey when given, and reads the XML reply into
 * CraneInstructions with JAXB. Each returned entry is compared, field by field, with the
 * CraneInstruction reloaded in a new session. The error tests check only the HTTP status.
 */
package com.talbero.control.business.qc.craneinstruction;

import com.talbero.control.business.atoms.CraneInstructionStatusEnum;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.control.business.model.CraneInstruction;
import com.talbero.control.rest.beans.CraneInstructionType;
import com.talbero.control.rest.beans.CraneInstructions;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.test.RestTester;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.rest.RESTUtils;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.Serializable;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Runs each request against the resources served by _tester, using the org ids that setUp caches
 * in static fields.
 */
public class CraneInstructionRestServicesSaTestSuite extends BaseCraneInstructionTestCase {

	public CraneInstructionRestServicesSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	@Override
	protected void setUp() throws Exception {
		// The base setup runs first, because the Hibernate helpers below depend on it.
		super.setUp();
		// Serves the resources in com.talbero.control.rest.resources for the requests below.
		_tester = new RestTester(new String[]{"com.talbero.control.rest.resources"});
		_tester.setUp();
		// The ids are read only while a yard session is open; the session is closed again before
		// any test runs.
		startHibernateAtYard1111();
		// The four ids are static, so they are looked up once per JVM and reused by every later
		// test instance; if any one of them is null, all four are reloaded.
		if(_operatorId == null || _complexId == null || _facilityId == null || _yardId == null) {
			_operatorId = getOpr1().getOprId();
			_complexId = getCpx11().getCpxId();
			_facilityId = getFcy111().getFcyId();
			_yardId = getYrd1111().getYrdId();
		}
		endHibernate();
		EventBusTestUtils.setEventDistribution(false);
	}

	/**
	 * A non-numeric gkey such as "STR" is expected to give 400 Bad Request.
	 */
	public void testGetCiNonNumberGkey(){
		assertGetCraneInstructionsReturnsError("STR", null, Response.Status.BAD_REQUEST.getStatusCode());
	}

	/**
	 * Long.MAX_VALUE is used as a gkey that no work queue has; the service is expected to answer
	 * 500.
	 */
	public void testGetCiNonExistentWq(){
		assertGetCraneInstructionsReturnsError(Long.MAX_VALUE, null, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
	}

	/**
	 * With both keys null, neither wqGKey nor wqPKey is sent at all, and 500 is expected.
	 */
	public void testGetCiNullPkeyGkey(){
		assertGetCraneInstructionsReturnsError(null, null, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
	}

	public void testGetCraneInstruction() throws BizViolation {
		startHibernateAtYard1111();
		// The two units are discharge-planned on the same visit, and the test expects each work
		// queue to return exactly its own single instruction.
		ControlLoadDischargeTestUtils.UnitPlanDetails unitPlanDetailsWq1 =
				new ControlLoadDischargeTestUtils.UnitPlanDetails("RMCU1467876", "220102", "EQPC");
		WorkInstruction wi1 = ControlLoadDischargeTestUtils.planUnitDsch("OOLVV01", getPow(), unitPlanDetailsWq1);
		WorkQueue wq1 = wi1.getWiWorkQueue();
		CraneInstruction ci1 = assertCreateCraneInstructionSucceeds(wi1);

		ControlLoadDischargeTestUtils.UnitPlanDetails unitPlanDetailsWq2 =
				new ControlLoadDischargeTestUtils.UnitPlanDetails("RMCU5545876", "050186", "EQPC");
		WorkInstruction wi2 = ControlLoadDischargeTestUtils.planUnitDsch("OOLVV01", getPow(), unitPlanDetailsWq2);
		WorkQueue wq2 = wi2.getWiWorkQueue();
		CraneInstruction ci2 = assertCreateCraneInstructionSucceeds(wi2);
		endHibernate();

		// The query runs only after endHibernate, so the service reads what the session above left
		// behind.
		List<CraneInstructionType> ciType = assertGetCraneInstructionMatchesCount(wq1.getWqGkey(),wq1.getWqPkey(), 1);
		assertCraneInstructionTypeMatches(ci1.getCiGkey(),ciType.get(0));

		ciType = assertGetCraneInstructionMatchesCount(wq2.getWqGkey(),wq2.getWqPkey(), 1);
		assertCraneInstructionTypeMatches(ci2.getCiGkey(),ciType.get(0));
	}

	public void testGetMultipleCraneInstructions() throws BizViolation {
		startHibernateAtYard1111();
		ControlLoadDischargeTestUtils.UnitPlanDetails unitPlanDetails1 =
				new ControlLoadDischargeTestUtils.UnitPlanDetails("RMCU4758123", "050182", "EQPC");
		ControlLoadDischargeTestUtils.UnitPlanDetails unitPlanDetails2 =
				new ControlLoadDischargeTestUtils.UnitPlanDetails("RMCU1545112", "050184", "EQPC");
		ControlLoadDischargeTestUtils.UnitPlanDetails unitPlanDetails3 =
				new ControlLoadDischargeTestUtils.UnitPlanDetails("RMCU9895554", "050186", "EQPC");
		ControlLoadDischargeTestUtils.UnitPlanDetails unitPlanDetails4 =
				new ControlLoadDischargeTestUtils.UnitPlanDetails("RMCU6654822", "050188", "EQPC");
		ControlLoadDischargeTestUtils.UnitPlanDetails unitPlanDetails5 =
				new ControlLoadDischargeTestUtils.UnitPlanDetails("RMCU5456698", "050190", "EQPC");

		// All five instructions are expected in ci1's work queue, since that queue alone is
		// queried for a count of 5.
		CraneInstruction ci1 = assertCreateCraneInstructionSucceeds(ControlLoadDischargeTestUtils.planUnitDsch(
				"OOLVV01", getPow(), unitPlanDetails1));
		assertNotNull(ci1);

		CraneInstruction ci2 = assertCreateCraneInstructionSucceeds(ControlLoadDischargeTestUtils.planUnitDsch(
				"OOLVV01", getPow(), unitPlanDetails2));
		assertNotNull(ci2);

		CraneInstruction ci3 = assertCreateCraneInstructionSucceeds(ControlLoadDischargeTestUtils.planUnitDsch(
				"OOLVV01", getPow(), unitPlanDetails3));
		assertNotNull(ci3);

		CraneInstruction ci4 = assertCreateCraneInstructionSucceeds(ControlLoadDischargeTestUtils.planUnitDsch(
				"OOLVV01", getPow(), unitPlanDetails4));
		assertNotNull(ci4);

		CraneInstruction ci5 = assertCreateCraneInstructionSucceeds(ControlLoadDischargeTestUtils.planUnitDsch(
				"OOLVV01", getPow(), unitPlanDetails5));
		assertNotNull(ci5);
		// The work queue is read from ci1 while the session is still open, and its keys are reused
		// for both queries.
		WorkQueue wq = ci1.getCiWorkQueue();
		endHibernate();

		List<CraneInstructionType> ciType = assertGetCraneInstructionMatchesCount(wq.getWqGkey(),wq.getWqPkey(), 5);
		// Index i is matched to the i-th instruction created, so the reply must list entries in
		// creation order.
		assertCraneInstructionTypeMatches(ci1.getCiGkey(),ciType.get(0));
		assertCraneInstructionTypeMatches(ci2.getCiGkey(),ciType.get(1));
		assertCraneInstructionTypeMatches(ci3.getCiGkey(),ciType.get(2));
		assertCraneInstructionTypeMatches(ci4.getCiGkey(),ciType.get(3));
		assertCraneInstructionTypeMatches(ci5.getCiGkey(),ciType.get(4));

		startHibernateAtYard1111();
		// ci4 and ci5 are reloaded by primary key inside the new session before they are changed.
		ci4 = CraneInstruction.hydrate(ci4.getPrimaryKey());
		ci5 = CraneInstruction.hydrate(ci5.getPrimaryKey());
		ci4.markCraneInstructionComplete();
		ci5.markCraneInstructionComplete();
		endHibernate();

		// Completed instructions are still expected in the reply: the count stays 5, the order is
		// unchanged, and their status must now match the completed state held in the database.
		ciType = assertGetCraneInstructionMatchesCount(wq.getWqGkey(),wq.getWqPkey(), 5);
		assertCraneInstructionTypeMatches(ci1.getCiGkey(),ciType.get(0));
		assertCraneInstructionTypeMatches(ci2.getCiGkey(),ciType.get(1));
		assertCraneInstructionTypeMatches(ci3.getCiGkey(),ciType.get(2));
		assertCraneInstructionTypeMatches(ci4.getCiGkey(),ciType.get(3));
		assertCraneInstructionTypeMatches(ci5.getCiGkey(),ciType.get(4));
	}

	/**
	 * Expects 200 OK; the result is non-null only if the reply body parses as CraneInstructions.
	 */
	protected CraneInstructions getCraneInstructions(Serializable inWqGkey, Serializable inWqPkey) {
		return getCraneInstructions(inWqGkey, inWqPkey, Response.Status.OK.getStatusCode());
	}

	/**
	 * Returns the parsed reply, or null when parsing fails but the status still matches
	 * inResponseCode.
	 */
	protected CraneInstructions getCraneInstructions(Serializable inWqGkey, Serializable inWqPkey, int inResponseCode) {
		String methodName = "controlRestServices/ci/getCraneInstructionsForWq";
		WebResource webr = _tester.resource().path(methodName);
		Map<String, String> queryParams = new HashMap<String, String>();
		queryParams.put("operatorId", _operatorId);
		queryParams.put("complexId", _complexId);
		queryParams.put("facilityId", _facilityId);
		queryParams.put("yardId", _yardId);
		// A null key leaves its parameter out of the query string instead of sending the text
		// "null".
		if(inWqGkey != null) {
			queryParams.put("wqGKey", String.valueOf(inWqGkey));
		}
		if(inWqPkey != null) {
			queryParams.put("wqPKey", String.valueOf(inWqPkey));
		}
		webr = RESTUtils.prepareGetData(webr, queryParams);
		assertNotNull(webr);

		CraneInstructions craneInstructions = null;
		ClientResponse response = null;
		try {
			// Asks for XML and sends the x-user-id header as "admin".
			response = (ClientResponse) webr
					.accept(MediaType.APPLICATION_XML)
					.header("x-user-id", "admin")
					.get(ClientResponse.class);
			// This assertion is outside the catch's reach: its failure is an Error, not an
			// Exception, so a wrong status fails the test here.
			assertEquals("Expecting a response code ", inResponseCode, response.getStatus());
			String xmlResponse = (String) response.getEntity(String.class);
			// A new JAXB context is built from the rest.beans package on every call.
			JAXBContext jaxbContext = JAXBContext.newInstance("com.talbero.control.rest.beans");
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
			// An error reply's body is not a CraneInstructions document, so parsing throws and
			// control moves to the catch block.
			craneInstructions = (CraneInstructions) unmarshaller.unmarshal(new StringReader(xmlResponse));
			assertNotNull(craneInstructions);
		} catch (Exception e) {
			// The status is checked again here, so an error test passes when the code matches;
			// craneInstructions then stays null.
			assertNotNull(response);
			LOGGER.error("WebResource=" + webr + " ##Exception " + Arrays.toString(e.getStackTrace()));
			assertEquals("Expecting the response code ", inResponseCode, response.getStatus());
		}
		return craneInstructions;
	}

	/**
	 * The returned value is ignored, so the test rests only on the status check inside
	 * getCraneInstructions.
	 */
	private void assertGetCraneInstructionsReturnsError(Serializable inWqGkey, Serializable inWqPkey, int inExpectedStatusCode){
		getCraneInstructions(inWqGkey, inWqPkey, inExpectedStatusCode);
	}

	private void assertGetCraneInstructionsReturnsEmptyResult(Serializable inWqGkey, Serializable inWqPkey){
		assertGetCraneInstructionMatchesCount(inWqGkey, inWqPkey, 0);
	}

	/**
	 * Fails at once when the reply did not parse; otherwise it checks the size and returns the
	 * list for field-by-field checks.
	 */
	private List<CraneInstructionType> assertGetCraneInstructionMatchesCount(Serializable inWqGkey, Serializable inWqPkey, int inExpectedCount){
		CraneInstructions craneInstructions = getCraneInstructions(inWqGkey, inWqPkey);
		assertNotNull(craneInstructions);
		List<CraneInstructionType> ciType = craneInstructions.getCraneInstruction();
		assertEquals("Expecting the number of CraneInstruction to be", inExpectedCount, ciType.size());
		return ciType;
	}

	/**
	 * Opens and closes its own session, so callers must not hold one open when they call it.
	 */
	private void assertCraneInstructionTypeMatches(Long inExpectedCiGkey, CraneInstructionType inCiType) {
		startHibernateAtYard1111();
		CraneInstruction ci = CraneInstruction.hydrate(inExpectedCiGkey);
		assertNotNull(ci);
		assertEquals("Expecting the sequence to be", ci.getCiSlotSequence(), inCiType.getSequence());
		assertEquals("Expecting the work queue gkey to be", ci.getCiWorkQueue().getWqGkey(), inCiType.getWorkqueueGkey());
		assertEquals("Expecting the work queue pkey to be", ci.getCiWorkQueue().getWqPkey(), inCiType.getWorkqueuePkey());
		assertEquals("Expecting the work queue name to be", ci.getCiWorkQueue().getWqName(), inCiType.getWorkqueueName());
		assertEquals("Expecting the loc-id to be ", ci.getCiSlotLocId(), inCiType.getLocId());
		assertEquals("Expecting the loc-slot to be ", ci.getCiSlotName(), inCiType.getLocSlot());
		// The twin value is compared through its key, and the reply's status and suspend state are
		// turned back into enums through value() before comparing.
		assertEquals("Expecting the twin with to be", ci.getCiSlotTwinWith().getKey(), inCiType.getTwinWith());
		assertEquals("Expecting the tandem with next to be", ci.getCiSlotIsTandemWithNext(), inCiType.isIsTandemWithNext());
		assertEquals("Expecting the tandem with previous to be", ci.getCiSlotIsTandemWithPrevious(), inCiType.isIsTandemWithPrev());
		assertEquals("Expecting the status to be", ci.getCiStatus(), CraneInstructionStatusEnum.getEnum(inCiType.getStatus().value()));
		assertEquals("Expecting the suspend state to be", ci.getCiSuspendState(), WiSuspendStateEnum.getEnum(inCiType.getSuspendState().value()));
		endHibernate();
	}

	private static final Logger LOGGER = Logger.getLogger(CraneInstructionRestServicesSaTestSuite.class);
	private RestTester _tester;
	/**
	 * Static, so setUp fills them once and every later test instance shares them.
	 */
	private static String _operatorId, _complexId, _facilityId, _yardId;
}
