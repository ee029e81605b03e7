/*
 * Integration tests for a CAS web-service request that sets the rail cone status of units by
 * railcar platform, where the platform is addressed either by label or by sequence. Every test
 * first builds the same fixtures through setupRailcarPlatformsAndPlaceUnitsOnBoard: it purges
 * earlier data, creates a working outbound train visit and two railcars with five platforms each,
 * then creates ten 20-foot yard units per railcar and loads them two per platform. Each request is
 * built as XML by CasTestUtils and sent with the admin context and fixed scope. Positive tests
 * then reopen a Yard 1111 Hibernate session and compare each unit facility visit's cone status
 * with the requested one. Negative tests rewrite the status attribute in the generated XML to an
 * invalid value, or add an unknown railcar id, and count the error fields or look for the
 * not-found message in the response text.
 */
package com.talbero.control.webservice.qrcas;

import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.RailConeStatusEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.rail.RailField;
import com.talbero.rail.business.api.RailCompoundField;
import com.talbero.rail.business.entity.BaseFullRailTestCase;
import com.talbero.rail.business.entity.Railcar;
import com.talbero.rail.business.entity.RailcarDetails;
import com.talbero.rail.business.entity.RailcarPlatform;
import com.talbero.rail.business.entity.RailcarType;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.rail.business.entity.TrainVisitDetails;
import com.talbero.security.test.AuthenticationUtils;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Test suite for UfvRailConeStatusUpdateByPlatformTbfrSa.
 */

public class CasUfvRailConeStatusUpdateByPlatformTbfrSaTestSuite extends BaseFullRailTestCase
{

	/**
	 * Shared by all tests and helpers to log request XML and responses; setUp raises it to INFO so
	 * those messages are printed.
	 */
	private static final Logger LOGGER          = Logger.getLogger(CasUfvRailConeStatusUpdateByPlatformTbfrSaTestSuite.class);

	/**
	 * Units created per railcar; getUnitIdToSlotMap asserts that platforms times units per
	 * platform (5 × 2 = 10) covers this count, so a larger value fails during fixture setup.
	 */
	private static final int    MAX_NUM_OF_UNITS_PER_RAILCAR      = 10;        //Do NOT increase it beyond 10
	/**
	 * Railcars built per test; getRailcarIds turns this into ids RCAR0001 and RCAR0002.
	 */
	private static final int    MAX_NUM_OF_RAILCARS = 2;
	/**
	 * Platforms per railcar; createRailCarWithMaxTier asserts it built exactly this many, and
	 * getRailcarPlatformLabels caps it at its nine letters.
	 */
	private static final int    MAX_NUM_OF_PLF_PER_RAILCAR   = 5;	
	/**
	 * Slots per platform label; with 2, label A yields slots A1 and A2.
	 */
	private static final int    MAX_NUM_OF_UNIT_ON_PLATFORM    = 2;

	/**
	 * Admin user context passed to every web-service call in this suite.
	 */
	private final UserContext                 _adminUserContext       = AuthenticationUtils.getAuthenticatedUserContext("admin",
			"admin",
			new ScopeCoordinates());

	/**
	 * Operator, complex, facility and yard scope sent with every request, matching the Yard 1111
	 * sessions used to check results.
	 */
	private final ScopeCoordinateIdsWsType _scopeCoordinatesWSType = ArgoTestUtil.getScopeCoordinatesWSType("OPR1",
			"CPX11",
			"FCY111",
			"YRD1111");

	/**
	 * 1. Create a few rail cars with 10 container each with platform label / sequence info.
	 * 2. Send valid cas request to change rail-cone-status for these containers.
	 * 3. Check the rail-cone-status is updated for all containers on all rail cars.
	 * 4. Do #2 and #3 steps for all valid rail-cone-status.
	 * 
	 * @throws BizViolation if our request causes a runtime error.
	 */
	public void testRailconeStatusUpdateByPlatformLabel() throws BizViolation
	{
		// Display-style names that getValidConeStatusFromStr translates into enum names before
		// checking the stored status.
		String[] statusEnums = {	"Unknown"	, "Locked" 		, "Unlocked"	, "No Cones" };

		// Fixtures are built once, so each loop pass overwrites the status of the same 20 units
		// and each check sees only the latest request.
		ArrayList<Long> ufvGkeys = setupRailcarPlatformsAndPlaceUnitsOnBoard();
		for (String status : statusEnums)
		{
			ArrayList<String> railcarIds = getRailcarIds();
			ArrayList<String> labels = getRailcarPlatformLabels();
			// Label-addressed request: labels are passed and the sequence list is null.
			String inputXML = CasTestUtils.getXMLForUfvRailConeStatusUpdateByPlatform(railcarIds, status, labels, null);
			assertNotNull("inputXML cannot be null. ", inputXML);
			LOGGER.info("\nXML Input: \n" + inputXML);
			String response = CasTestUtils.invokeWSForXMLInput(inputXML, _adminUserContext, _scopeCoordinatesWSType);
			assertNotNull("response cannot be null. ", response);
			LOGGER.info("\nResponse: \n" + response);
			// The expected value is the translated enum name, which assertRailConeStatusUpdate
			// resolves back to the enum through getEnum.
			assertRailConeStatusUpdate(ufvGkeys, getValidConeStatusFromStr(status));
		}
	}

	/**
	 * 1. Create a few rail cars with 10 container each with platform label / sequence info.
	 * 2. Send invalid cas requests to change rail-cone-status for these containers.
	 * 3. Check the rail-cone-status is not updated for all containers and
	 * all error cones have error messages.
	 * 4. This test cover these cases:
	 * 		- one bad cone-status
	 * 		- all bad cone-status
	 * 		- non-existing railcar id
	 * @throws BizViolation if our request causes a runtime error.
	 */
	public void testRailconeStatusUpdateByPlatformLabelNegativeCases() throws BizViolation
	{

		// Fresh fixtures; the three cases below reuse them and the same railcar and label lists.
		ArrayList<Long> ufvGkeys = setupRailcarPlatformsAndPlaceUnitsOnBoard();
		ArrayList<String> railcarIds = getRailcarIds();
		ArrayList<String> labels = getRailcarPlatformLabels();
		//1. All have bad cone status
		String inValidConeStatus = RailConeStatusEnum.UNKNOWN.getName();
		// The status as it appears, entity-quoted, in the generated XML; it is both counted and
		// replaced textually.
		final String attributeValue = "&apos;UNKNOWN&apos;";
		// A valid UNKNOWN request is built first so its status attributes can be located and
		// corrupted.
		String inputXML = CasTestUtils.getXMLForUfvRailConeStatusUpdateByPlatform(railcarIds, inValidConeStatus, labels, null);
		// Each occurrence is one status entry in the request, so this count is the number of
		// errors expected when all of them are corrupted.
		int coneStatusCount = substrCount(inputXML, attributeValue);
		assertNotNull(inputXML);
		// The pattern has no regex metacharacters, so replaceAll swaps every literal occurrence
		// for the invalid value coneABC.
		String response = getCasResponseForNegativeCase(inputXML.replaceAll(attributeValue, "&apos;coneABC&apos;"));
		// Each rejected entry is expected to produce one field whose id starts with error in the
		// response.
		int errorAttributeCount = substrCount(response, "<field id='error");
		assertEquals("for each invalid rail-cone-status there should be a corresponding error message. ",
		             coneStatusCount,
		             errorAttributeCount);
		assertNotNull("response cannot be null. ", response);
		LOGGER.info("\nResponse: \n" + response);
		// Runs on units no request in this test has updated yet, so the check shows the invalid
		// request left the status untouched.
		assertRailConeStatusUpdate(ufvGkeys, null);//since the rail-cone-status is bad, no status is expected.

		//2. Only one unit on one platform has bad cone status
		response = getCasResponseForNegativeCase(inputXML.replaceFirst(attributeValue, "&apos;coneABC&apos;"));
		errorAttributeCount = substrCount(response, "<field id='error");
		assertEquals("Missing error message in cas response. ", 1, errorAttributeCount);

		//3. Invalid railcar ids
		railcarIds.add("RailcarXYZ");
		inputXML = CasTestUtils.getXMLForUfvRailConeStatusUpdateByPlatform(railcarIds, inValidConeStatus, labels, null);
		response = getCasResponseForNegativeCase(inputXML);
		assertNotNull("response cannot be null. ", response);
		LOGGER.info("\nResponse: \n" + response);
		// The response is lower-cased so the not-found text matches regardless of case.
		assertTrue("railcar-not-found error message is missing from the response. ",
		           response.toLowerCase().contains("railcar not found"));
	}

	/**
	 * 1. Create a few rail cars with 10 container each with platform label / sequence info.
	 * 2. Send valid cas request to change rail-cone-status for these containers.
	 * 3. Check the rail-cone-status is updated for all containers on all rail cars.
	 * 4. Do #2 and #3 steps for all valid rail-cone-status.
	 * 
	 * @throws BizViolation if our request causes a runtime error.
	 */
	public void testRailconeStatusUpdateByPlatformSequence() throws BizViolation
	{
		// Enum constants are used directly, so the same name goes into the request and into the
		// check without translation.
		RailConeStatusEnum[] statusEnums = {	
				RailConeStatusEnum.UNKNOWN		,
				RailConeStatusEnum.LOCKED_CONES,
				RailConeStatusEnum.UNLOCKED_CONES,
				RailConeStatusEnum.NO_CONES
		};

		// Same fixture reuse as the label test: each iteration overwrites the previous status on
		// all 20 units.
		ArrayList<Long> ufvGkeys = setupRailcarPlatformsAndPlaceUnitsOnBoard();
		for (RailConeStatusEnum status : statusEnums)
		{
			ArrayList<String> railcarIds = getRailcarIds();
			ArrayList<Long> sequences = getRailcarPlatformSequences();
			// The XML builder takes strings, so sequences 1 to 5 are converted here.
			ArrayList<String> sequencesStrs = new ArrayList<String>(sequences.size());
			for (Long sq : sequences)
				sequencesStrs.add(String.valueOf(sq));
			// Sequence-addressed request: labels are null and sequences are passed.
			String inputXML = CasTestUtils.getXMLForUfvRailConeStatusUpdateByPlatform(railcarIds,
			                                                                          status.getName(),
			                                                                          null,
			                                                                          sequencesStrs);
			assertNotNull("inputXML cannot be null. ", inputXML);
			LOGGER.info("\nXML Input: \n" + inputXML);
			String response = CasTestUtils.invokeWSForXMLInput(inputXML, _adminUserContext, _scopeCoordinatesWSType);
			assertNotNull("response cannot be null. ", response);
			LOGGER.info("\nResponse: \n" + response);
			assertRailConeStatusUpdate(ufvGkeys, status.getName());
		}
	}

	/**
	 * 1. Create a few rail cars with 10 container each platform label / sequence info.
	 * 2. Send invalid cas requests to change rail-cone-status for these containers.
	 * 3. Check the rail-cone-status is not updated for all containers and
	 * all error cones have error messages.
	 * 4. This test cover these cases:
	 * 		- one bad cone-status
	 * 		- all bad cone-status
	 * 		- non-existing railcar id.
	 * @throws BizViolation if our request causes a runtime error.
	 */
	public void testRailconeStatusUpdateByPlatformSequenceNegativeCases() throws BizViolation
	{

		// Same three negative cases as the label variant, addressing platforms by sequence
		// instead.
		ArrayList<Long> ufvGkeys = setupRailcarPlatformsAndPlaceUnitsOnBoard();
		ArrayList<String> railcarIds = getRailcarIds();
		ArrayList<Long> sequences = getRailcarPlatformSequences();
		ArrayList<String> sequencesStrs = new ArrayList<String>(sequences.size());
		for (Long sq : sequences)
			sequencesStrs.add(String.valueOf(sq));
		//1. All have bad cone status
		String inValidConeStatus = RailConeStatusEnum.UNKNOWN.getName();
		// Literal searched and replaced in the sequence-based XML, as in the label variant.
		final String attributeValue = "&apos;UNKNOWN&apos;";
		String inputXML = CasTestUtils.getXMLForUfvRailConeStatusUpdateByPlatform(railcarIds, inValidConeStatus, null, sequencesStrs);
		assertNotNull(inputXML);
		// Count of status entries, used as the expected number of error fields.
		int coneStatusCount = substrCount(inputXML, attributeValue);
		// Every status entry is replaced with the invalid value coneABC.
		String response = getCasResponseForNegativeCase(inputXML.replaceAll(attributeValue, "&apos;coneABC&apos;"));
		int errorAttributeCount = substrCount(response, "<field id='error");
		assertEquals("for each invalid rail-cone-status there should be a corresponding error message. ",
		             coneStatusCount,
		             errorAttributeCount);
		assertNotNull("response cannot be null. ", response);
		LOGGER.info("\nResponse: \n" + response);
		// Fixtures are fresh, so any status change here would come from the invalid request.
		assertRailConeStatusUpdate(ufvGkeys, null);//since the rail-cone-status is bad, no status is expected.

		//2. Only one unit on one platform has bad cone status
		response = getCasResponseForNegativeCase(inputXML.replaceFirst(attributeValue, "&apos;coneABC&apos;"));
		errorAttributeCount = substrCount(response, "<field id='error");
		assertEquals("Missing error message in cas response. ", 1, errorAttributeCount);

		//3. Invalid railcar ids
		railcarIds.add("RailcarXYZ");
		inputXML = CasTestUtils.getXMLForUfvRailConeStatusUpdateByPlatform(railcarIds, inValidConeStatus, null, sequencesStrs);
		response = getCasResponseForNegativeCase(inputXML);
		assertNotNull("response cannot be null. ", response);
		LOGGER.info("\nResponse: \n" + response);
		assertTrue("railcar-not-found error message is missing from the response. ",
		           response.toLowerCase().contains("railcar not found"));
	}

	//=========================================================================================
	//                     HELPER METHODS
	//=========================================================================================

	private int substrCount(String inStr, String inSubstr)
	{
		// Counts non-overlapping occurrences: for "aaaa" and "aa" it finds indexes 0 and 2 and
		// returns 2.
		int lastIndex = 0;
		int count = 0;

		while(lastIndex != -1)
		{

			lastIndex = inStr.indexOf(inSubstr,lastIndex);

			if (lastIndex != -1)
			{
				count ++;
				// Jumping past the whole match keeps occurrences from overlapping and moves the
				// search forward.
				lastIndex += inSubstr.length();
			}
		}
		return count;
	}

	/**
	 * Sends raw XML through the web service and logs input and output; it does not check the
	 * response, so callers assert on it.
	 */
	private String getCasResponseForNegativeCase(String inXML)
	{
		assertNotNull("inputXML cannot be null. ", inXML);
		LOGGER.info("\nXML Input: \n" + inXML);
		String response = CasTestUtils.invokeWSForXMLInput(inXML, _adminUserContext, _scopeCoordinatesWSType);
		LOGGER.info("Response: \n" + response);
		return response;
	}

	/**
	 * Builds the whole fixture and returns the ufv gkeys in creation order, one per unit, railcar
	 * by railcar.
	 */
	private ArrayList<Long> setupRailcarPlatformsAndPlaceUnitsOnBoard()
	{
		//outbound train visit
		String outTV = "OT1V63210";

		//inbound train visit
		String inTV = "IT1V63210";

		// Purging per railcar first lets repeated runs recreate units, visits and railcars with
		// the same ids.
		ArrayList<String> railcarIds = getRailcarIds();
		for (String singleRcarId : railcarIds)
		{
			ArrayList<String> ctrIds = getTestCtrIds(singleRcarId);
			purgeRailcarVisitTestData(ctrIds, singleRcarId, outTV, inTV);
		}



		//Create railcar/containers inventories;
		//Create outbound train visit with the new railcar on it;
		//Put containers in the yard;
		//Load the containers on the newly created outbound train visit.
		Long outTvGkey = findOrCreateTv(outTV);
		// Gkeys held by index so each railcar is created, added to the train visit and checked in
		// one pass.
		final Long[] railcarGkeys = new Long[railcarIds.size()];
		for (int idx = 0; idx < railcarGkeys.length; idx++)
		{
			railcarGkeys[idx] = findOrCreateRailCarWithMaxTier(railcarIds.get(idx));
			Long outboundRcvGkey = addRailcarToTv(outTvGkey, railcarGkeys[idx]);
			LOGGER.info("Outbound rcarbGKey: " + outboundRcvGkey);
			// Removes duplicate platforms left by earlier runs before units are loaded onto
			// labelled slots.
			validateRailcarAndRailcarPlatform(railcarGkeys[idx]);
		}
		// Units get the outbound train as their outbound carrier visit here, before loading in the
		// loop below.
		ArrayList<Long> ufvGkeys = createAndSetupUfvForRailcars(railcarIds, outTvGkey);
		// Two railcars times ten units gives 20 expected ufvs.
		int totalNumOfUfvs = railcarIds.size() * MAX_NUM_OF_UNITS_PER_RAILCAR; 
		assertEquals("The number of ufvs should be the same as the number of units. ",
		             totalNumOfUfvs,
		             ufvGkeys.size());
		for (String singleRailcarId : railcarIds)
		{
			ArrayList<String> unitsForRailcar = getTestCtrIds(singleRailcarId);
			loadUnitsOnRailcar(outTvGkey, unitsForRailcar, singleRailcarId);
		}
		// Checks slots, active railcar visits and platforms after loading, so the tests start from
		// a known layout.
		validatedTestData(ufvGkeys);
		return ufvGkeys;
	}

	/**
	 * Loads each unit onto its computed slot on the given railcar; any failed load response fails
	 * setup.
	 */
	private void loadUnitsOnRailcar(Long inOutTVGkey, ArrayList<String> inUnitIds, String inRailcarId)
	{
		// For RCAR0001 the units TUNIT4RCAR00010 to TUNIT4RCAR00019 map in order to A1, A2, B1, B2
		// through E2.
		Map<String, String> unitIdToSlotMap = getUnitIdToSlotMap(inUnitIds);
		for (String unitId : inUnitIds)
		{
			final String targetSlot = unitIdToSlotMap.get(unitId);
			LOGGER.info("Loading unit " + unitId + " to slot " + targetSlot);
			BizResponse loadResp = loadUnitToTrainVisit(inOutTVGkey, unitId, inRailcarId, targetSlot);
			LOGGER.info(loadResp.getMessages());
			assertTrueResponseSuccess(loadResp);
		}
	}

	/**
	 * Opens one Yard 1111 session, hydrates every ufv and compares its stored cone status with the
	 * enum resolved from the given name.
	 */
	private void assertRailConeStatusUpdate(ArrayList<Long> inUfvGkeys, String inRConeStatus)
	{
		RailConeStatusEnum rConeStatus = RailConeStatusEnum.getEnum(inRConeStatus);
		startHibernateAtYard1111();
		for (Long gkey : inUfvGkeys)
		{
			UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(gkey);
			assertEquals("Failed to update rail-cone status to " + inRConeStatus + " gkey: " + gkey,
			             rConeStatus,
			             ufv.getUfvRailConeStatus());
		}
		endHibernate();
	}

	/**
	 * Removes duplicate platforms with the same label, then with the same sequence, keeping the
	 * last one the query returns in each group.
	 */
	private void validateRailcarAndRailcarPlatform (Long inRcarGKey)
	{
		ArrayList<String> labels =getRailcarPlatformLabels();
		ArrayList<Long> sequences = getRailcarPlatformSequences();

		// Session opened after the labels and sequences are built and closed at the end, so the
		// removals happen inside it.
		startHibernateAtYard1111();

		//first find and remove the duplicate platforms
		Railcar railcar = Railcar.hydrate(inRcarGKey);
		for (String label : labels)
		{
			List<RailcarPlatform> platforms = findMultipleRailcarPlatform(label, railcar);
			if (platforms.size() > 1){
				//give the last one to be retained because
				//the last one is most likely to have the correct
				//sequence which was set when test data were created
				for (int idx = 0; idx < platforms.size() - 1; idx ++)
					railcar.getRcarPlatforms().remove(platforms.get(idx));
			}
		}
		for (Long seq : sequences){
			List<RailcarPlatform> platforms = findMultipleRailcarPlatform(seq, railcar);
			if (platforms.size() > 1){
				//give the last one to be retained because
				//the last one is most likely to have the correct
				//sequence which was set when test data were created
				for (int idx = 0; idx < platforms.size() - 1; idx ++)
					railcar.getRcarPlatforms().remove(platforms.get(idx));
			}
		}
		endHibernate();
	}
	/**
	 * 1. Verify the unit slot
	 * 2. Verify the rail information on the railcar
	 * 3. Verify the sequence-label pairs
	 */
	private void validatedTestData(List<Long> inUfvGkeys)
	{
		ArrayList<String> rcarIds = getRailcarIds();
		startHibernateAtYard1111();
		valitadeUfvSlots(inUfvGkeys);
		for (String id : rcarIds)
		{
			validateRailcarProperties(id);
			validateSequenceAndLabelValueForRailcarPlatform(id);
		}
		endHibernate();
	}

	private void valitadeUfvSlots(List<Long> inUfvGkeys)
	{
		for(Long ufvGkey: inUfvGkeys)
		{
			valitadeUfvSlot(ufvGkey);
		}
	}

	/**
	 * Compares the slot of the unit's last known position with the slot getAllUnitIdToSlotMap
	 * assigns to its unit id.
	 */
	private void valitadeUfvSlot(Long inUfvGkey)
	{
		UnitFacilityVisit unitFacilityVisit = UnitFacilityVisit.hydrate(inUfvGkey);
		LocPosition position = unitFacilityVisit.getUfvLastKnownPosition();
		String ufvSlot = position.getPosSlot();
		Unit unit  = unitFacilityVisit.getUfvUnit();
		String unitId = unit.getUnitId();
		// The complete map is rebuilt for each unit, covering units of every railcar.
		Map<String, String> map = getAllUnitIdToSlotMap();
		String targetSlot = map.get(unitId);
		assertEquals("ufv and target slot are not the same. ",
		             targetSlot, ufvSlot);
	}

	/**
	 * Requires the railcar to exist, to have an active visit and to have at least one unit on
	 * board.
	 */
	private void validateRailcarProperties(@NotNull String inRailcarId)
	{
		//Validations
		//Railcar Validations
		Railcar railcar = Railcar.findRailcar(inRailcarId);
		assertNotNull("not railcar found with the id: " + inRailcarId, railcar);
		RailcarVisit railcarVisit = RailcarVisit.findActiveRailCarVisit(railcar);
		assertNotNull("railcarVisit was null", railcarVisit);
		assertTrue(railcarVisit.getRcarvIsActive());
		assertNotNull("railcarvisit missing ufv", railcarVisit.findAllUfvOnBoard());
		assertFalse("railcarvisit missing ufv", railcarVisit.findAllUfvOnBoard().isEmpty());
	}

	/**
	 * Requires every expected label and every expected sequence to resolve to a platform on the
	 * railcar.
	 */
	private void validateSequenceAndLabelValueForRailcarPlatform(String inRcarId)
	{
		ArrayList<String> platformLabels = getRailcarPlatformLabels();
		ArrayList<Long> platformSequences = getRailcarPlatformSequences();
		Railcar railcar = Railcar.findRailcar(inRcarId);
		for (String label : platformLabels)
		{
			RailcarPlatform platform = RailcarPlatform.findRailcarPlatform(label, railcar);
			assertNotNull("platform was null for railcar: "
			+ inRcarId + " and label: " + label, platform);
		}
		for (Long seq : platformSequences)
		{
			RailcarPlatform platform = RailcarPlatform.findRailcarPlatform(seq, railcar);
			assertNotNull("platform was null for railcar: "
			+ inRcarId + " and sequence: "+seq, platform);
		}
	}


	/**
	 * Deletes units by id, then units tied to either train visit, then the railcar's visits, then
	 * both train visits and finally the railcar.
	 */
	private void purgeRailcarVisitTestData(ArrayList<String> inCtrIds, String inRcarId, String inOutTVId, String inInTVId)
	{
		purgeUnitsByCtrIds(inCtrIds);
	    
		// Catches units whose ids differ from the generated ones but that are still linked to
		// these train visits.
		purgeUnitsByCtrIds(findOnBoardUfvsByIbCarrierVisit(inInTVId));
	    purgeUnitsByCtrIds(findOnBoardUfvsByIbCarrierVisit(inOutTVId));
	
		// Railcar visit purge runs inside its own Yard 1111 transaction.
		sessionForYard1111().invoke(new CarinaPersistenceCallback()
		{
			@Override
			protected void doInTransaction()
			{
				purgeRailcarVisits(inRcarId);
			}
		});
		purgeTrainVisit(inOutTVId);
		purgeTrainVisit(inInTVId);
		purgeRailcar(inRcarId);
	}

	/**
	 * Returns ids of units at the visit's facility whose intended outbound, actual inbound or
	 * actual outbound carrier visit is the named train visit.
	 */
	private List<String> findOnBoardUfvsByIbCarrierVisit(final String inCvId){
        final List<String> unitIds = new ArrayList<String>();
        sessionForYard1111().invoke(new CarinaPersistenceCallback()
        {
            protected void doInTransaction()
            {
        		CarrierVisit cv = null;
        		try {
					// A lookup that throws BizViolation leaves cv null, and the method then
					// returns an empty list.
					cv = CarrierVisit.findCarrierVisit(getFcy111(), LocTypeEnum.TRAIN, inCvId);
				} catch (BizViolation e) {
					//No need to handle this
				}
				if( cv != null){
		        	DomainQuery dq = QueryUtils.createDomainQuery("UnitFacilityVisit")
		                .addDqField(UnitField.UFV_UNIT_ID)
		                    .addDqPredicate(PredicateFactory.eq(UnitField.UFV_FACILITY, cv.getCvFacility().getFcyGkey()));
		                // The three carrier-visit links are ORed together and ANDed with the
		                // facility predicate.
		                dq.addDqPredicate(
		                        PredicateFactory.disjunction()
		                            .add(PredicateFactory.eq(InventoryField.UFV_INTENDED_OB_CV, cv.getCvGkey()))
		                            .add(PredicateFactory.eq(InventoryField.UFV_ACTUAL_IB_CV, cv.getCvGkey()))
		                            .add(PredicateFactory.eq(InventoryField.UFV_ACTUAL_OB_CV, cv.getCvGkey())));
		        QueryResult qr = _hibernateApi.findValuesByDomainQuery(dq);
		        // Every row's unit id is collected; the list is filled inside the callback and
		        // read after invoke returns.
		        for (int i = 0; i < qr.getTotalResultCount(); i++)
		        {
		            unitIds.add((String) qr.getValue(i, UnitField.UFV_UNIT_ID));
		        }
				}
            }
        });
        return unitIds;
	}
	
	/**
	 * Creates every unit first, collecting gkeys, then sets each ufv's outbound carrier visit to
	 * the train visit's carrier visit.
	 */
	private ArrayList<Long> createAndSetupUfvForRailcars(@NotNull ArrayList<String> inRailcarIds, Long inOutTvGkey)
	{
		ArrayList<Long> retVal = new ArrayList<Long>();
		for (String singleRcarId : inRailcarIds)
		{
			ArrayList<String> unitIdList = getTestCtrIds(singleRcarId); 
			for (String unitId : unitIdList)
			{
				Long gKey = createYardUnits(unitId);
				retVal.add(gKey);
			}
		}
		for (final Long ufvGKey: retVal)
		{
			// Each ufv is updated in its own Yard 1111 transaction.
			sessionForYard1111().invoke(new CarinaPersistenceCallback()
			{
				@Override
				protected void doInTransaction()
				{
					//assign outbound CV to ufv
					UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(ufvGKey);
					TrainVisitDetails outboundTv = TrainVisitDetails.hydrate(inOutTvGkey);
					ufv1.updateObCv(outboundTv.getCvdCv());
				}
			});
		}
		return retVal;
	}
	
	/**
	 * Creates the outbound train visit and moves it to ARRIVED then WORKING, in that order, before
	 * units are loaded onto it.
	 */
	private Long findOrCreateTv(String inOutTvId)
	{
		Long tvGkey = createOutboundTrainVisit(inOutTvId);
		transitionTVPhase(tvGkey, CarrierVisitPhaseEnum.ARRIVED);
		transitionTVPhase(tvGkey, CarrierVisitPhaseEnum.WORKING);
		return tvGkey;
	}

	/**
	 * The one-element array carries the gkey out of the anonymous callback, since the callback
	 * cannot assign a local variable.
	 */
	private Long findOrCreateRailCarWithMaxTier(final String inRailCarId)
	{
		 //Create railcars
		final Long[] railcarGkeys = new Long[1];
		// Two tiers per platform with cones required, passed to createRailCarWithMaxTier.
		final Long maxTier = 2L;
		final boolean inConesRqrd = true;
		sessionForYard1111().invoke(new CarinaPersistenceCallback()
		{
			@Override
			protected void doInTransaction()
			{
				Railcar railCar = createRailCarWithMaxTier(inRailCarId, maxTier, inConesRqrd);
				railcarGkeys[0] = railCar.getRcarGkey();
			}
		});
		return railcarGkeys[0];
	}

	/**
	 * Purges units for every id inside one Yard 1111 transaction.
	 */
	private void purgeUnitsByCtrIds(List<String> inCtrIds)
	{
		sessionForYard1111().invoke(new CarinaPersistenceCallback()
		{
			@Override
			protected void doInTransaction()
			{
				for (final String ctrId : inCtrIds)
					purgeUnitsByEqId(ctrId);
			}
		});
	}

	/**
	 * Creates one 20-foot yard unit with the given id and returns its ufv gkey; a BizViolation
	 * fails the test immediately.
	 */
	private Long createYardUnits(@NotNull final String inCtrId)
	{
		final Long[] retValue = new Long[1];
		sessionForYard1111().invoke(new CarinaPersistenceCallback()
		{
			@Override
			protected void doInTransaction()
			{
				try {
					UnitFacilityVisit yardUnit = createYardUnit(inCtrId, "2200", EquipBasicLengthEnum.BASIC20, false);
					retValue[0] = yardUnit.getUfvGkey();
				} catch (BizViolation inBizViolation) {
					fail(inBizViolation.getMessage());

				}
			}
		});
		return retValue[0];
	}

	/**
	 * Flat-car type used for every railcar these tests create.
	 */
	private static RailcarType getTestRcartype() {
		return RailcarType.createFlatCarType("STD", 2L, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE);
	}

	/**
	 * Must run inside a transaction; it sets two tiers and four 20s per platform and pairs labels
	 * with sequences by index, giving A-1, B-2, C-3, D-4, E-5.
	 */
	private Railcar createRailCarWithMaxTier(String inRcarId, long inMaxTier, boolean inConesRqrd)
	{
		//Create Railcar
		Railcar rcar = Railcar.findOrCreateRailcar(inRcarId, getTestRcartype(), getTestRailRoad());
        RailcarDetails rcarDetails = rcar.getRcarRailcarDetails();
        rcarDetails.setRcdMaxTiersPerPlatform(inMaxTier);
        rcarDetails.setRcdMax20sPerPlatform(4L);
        ArrayList<String> labels = getRailcarPlatformLabels();
        ArrayList<Long> sequences = getRailcarPlatformSequences();
        Set<RailcarPlatform> rcarPlatforms = new HashSet<RailcarPlatform>();
		for (int idx = 0 ; idx < labels.size() && idx < sequences.size(); idx++)
		{
			Long sequence = sequences.get(idx);
			String label = labels.get(idx);
			RailcarPlatform platform1 = RailcarPlatform.createRailcarPlatform(rcar, sequence, label);
			// Each platform accepts lower and upper 20-foot units and takes its cone requirement
			// from the argument.
			platform1.getRcarplfRailcarPlatformDetails().setPlfdIsLower20(true);
			platform1.getRcarplfRailcarPlatformDetails().setPlfdIsUpper20(true);
			platform1.getRcarplfRailcarPlatformDetails().setPlfdConesReq(inConesRqrd);
			rcarPlatforms.add(platform1);
		}
		// Five label-sequence pairs must produce five distinct platforms in the set.
		assertEquals(MAX_NUM_OF_PLF_PER_RAILCAR, rcarPlatforms.size());
		// The new set replaces the railcar's platform collection.
		rcar.setFieldValue(RailField.RCAR_PLATFORMS, rcarPlatforms);

		return rcar;
	}

	/**
	 * Ids join TUNIT4, the railcar id and the index, e.g. TUNIT4RCAR00013; including the railcar
	 * id keeps ids distinct across railcars.
	 */
	private ArrayList<String> getTestCtrIds(String inRailcarId)
	{
		ArrayList<String> retVal = new ArrayList<String>();
        for (int idx = 0; idx < MAX_NUM_OF_UNITS_PER_RAILCAR; idx++)
		{
			String unitId = "TUNIT4" + inRailcarId + idx ;
			retVal.add(unitId);
		}
        return retVal;
	}
	/**
	 * Queries every platform of the railcar with the given sequence; logs and returns null on an
	 * exception.
	 */
	private static List<RailcarPlatform> findMultipleRailcarPlatform(Long inSequence, Railcar inRailcar)
	{
        DomainQuery dq = QueryUtils.createDomainQuery("RailcarPlatform")
									.addDqPredicate(PredicateFactory.eq(RailCompoundField.RCAR_PLF_SEQUENCE, inSequence))
									.addDqPredicate(PredicateFactory.eq(RailField.RCARPLF_RAILCAR, inRailcar.getRcarGkey()));

		try
		{
			return Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
		}
		catch (Exception e)
		{
			LOGGER.error("exception in findRailcarPlatform: " + e);
		}
		return null;

	}

    /**
     * Label overload of the query above, matching on platform label instead of sequence.
     */
    private static List<RailcarPlatform> findMultipleRailcarPlatform(String inLabel, Railcar inRailcar)
    { 
        DomainQuery dq = QueryUtils.createDomainQuery("RailcarPlatform")   
                                    .addDqPredicate(PredicateFactory.eq(RailCompoundField.RCAR_PLF_LABEL, inLabel))
                                    .addDqPredicate(PredicateFactory.eq(RailField.RCARPLF_RAILCAR, inRailcar.getRcarGkey()));

        try {   
            return Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
        } catch (Exception e)   
            {   
                LOGGER.error("exception in findRailcarPlatform: " + e);
        }   
        return null;

    }
	/**
	 * Lists slots label by label (A1, A2, B1 and so on) and assigns them to units in list order.
	 */
	Map<String, String> getUnitIdToSlotMap(ArrayList<String> inUnitIds)
	{
		HashMap<String, String> retVal = new HashMap<String, String>();
		ArrayList<String> labels =getRailcarPlatformLabels();
		ArrayList<String> slots = new ArrayList<String>();
		for (String label : labels)
		{
			for (int i = 0; i < MAX_NUM_OF_UNIT_ON_PLATFORM; i++)
			{
				String slot = label + (i + 1);
				slots.add(slot);
			}
		}
		// Guards MAX_NUM_OF_UNITS_PER_RAILCAR: 5 labels × 2 slots = 10 must cover the unit count.
		assertTrue("the number of slots should be the same or greater than the number of units",
					slots.size() >= inUnitIds.size()); 
		for (int idx = 0; idx < inUnitIds.size(); idx ++)
		{
			String unitId = inUnitIds.get(idx);
			String slot = slots.get(idx);
			retVal.put(unitId, slot);
		}
		return retVal; 
	}
	/**
	 * Merges every railcar's map; slot names repeat across railcars, but unit ids embed the
	 * railcar id, so no key is overwritten.
	 */
	Map<String, String> getAllUnitIdToSlotMap()
	{
		HashMap<String, String> retVal = new HashMap<String, String>();
		ArrayList<String> rcarIds = getRailcarIds();
		for (String rcarId : rcarIds)
		{
			ArrayList<String> unitIds = getTestCtrIds(rcarId);
			Map<String, String> map = getUnitIdToSlotMap(unitIds);
			retVal.putAll(map);
		}
		return retVal;
	}
	/**
	 * Yields RCAR0001 up to the configured count; the list is rebuilt on each call, so callers may
	 * add to it.
	 */
	private ArrayList<String> getRailcarIds()
	{
		ArrayList<String> retVal = new ArrayList<String>();
		for (int idx = 0; idx < MAX_NUM_OF_RAILCARS; idx++)
		{
			retVal.add("RCAR000" + (idx + 1));
		}
		return retVal;
	}

	/**
	 * Takes the first MAX_NUM_OF_PLF_PER_RAILCAR letters, A to E with the current value.
	 */
	private ArrayList<String> getRailcarPlatformLabels()
	{
		String[] labels = {"A", "B", "C", "D","E", "F", "G", "H", "I"};
		ArrayList<String> retValue = new ArrayList<String>();
		for (int idx = 0; idx < MAX_NUM_OF_PLF_PER_RAILCAR && idx < labels.length; idx ++)
			retValue.add(labels[idx]);
		return retValue;
	}

	/**
	 * Yields sequences 1 to MAX_NUM_OF_PLF_PER_RAILCAR, i.e. 1 to 5.
	 */
	private ArrayList<Long> getRailcarPlatformSequences()
	{
		ArrayList<Long> retValue = new ArrayList<Long>();
		for (Long label = 0L; label < MAX_NUM_OF_PLF_PER_RAILCAR; label ++)
			retValue.add(label + 1);
		return retValue;
	}

	/**
	 * Maps the four display names, ignoring case, to enum names; any other input is returned
	 * unchanged.
	 */
	private String getValidConeStatusFromStr(String inConeStatus)
	{
		if ("Unknown".equalsIgnoreCase(inConeStatus))
			return RailConeStatusEnum.UNKNOWN.getName();
		if ("Locked".equalsIgnoreCase(inConeStatus))
			return RailConeStatusEnum.LOCKED_CONES.getName();
		if ("Unlocked".equalsIgnoreCase(inConeStatus))
			return RailConeStatusEnum.UNLOCKED_CONES.getName();
		if ("No Cones".equalsIgnoreCase(inConeStatus))
			return RailConeStatusEnum.NO_CONES.getName();
		return inConeStatus;
	}

	//=========================================================================================
	//                       SETUP AND TEAR DOWN
	//=========================================================================================
	@Override
	public void setUp() throws Exception
	{
		// INFO level makes the logged request and response XML visible.
		LOGGER.setLevel(Level.INFO);
		// Loads the system-provided code extensions before each test.
		ControlTestUtils.loadSystemProvidedCodeExtensions();
	}


	/**
	 * Test-name constructor passing the name to the base test case.
	 */
	public CasUfvRailConeStatusUpdateByPlatformTbfrSaTestSuite (String inTestName)
	{
		super(inTestName);
	}
}
