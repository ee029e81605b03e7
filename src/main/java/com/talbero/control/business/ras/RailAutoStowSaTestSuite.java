package com.talbero.control.business.ras;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.carina.diagnostic.api.HQLBizFacade;
import com.talbero.control.business.atoms.RailAutoStowModeEnum;
import com.talbero.control.business.ras.autostow.RailAutoStowCarPositionValidator;
import com.talbero.control.business.ras.autostow.RailAutoStowDecker;
import com.talbero.control.business.ras.autostow.RasPenaltyParameters;
import com.talbero.control.business.ras.model.RasPosition;
import com.talbero.control.business.ras.model.RasUnit;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.test.TestFileUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.decking.DeckingPenaltyParametersDataMissingException;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Rail auto-stow (RAS) tests. Each test loads its own XML yard and train data into _data and calls
 * initTestData, then runs the solver and checks which slots end up in the rail plans.
 */
public class RailAutoStowSaTestSuite extends RasBaseTestCase {

	public RailAutoStowSaTestSuite(final String inS) {
		super(inS);
	}


	/**
	 * Test verify that RAS decking parameters are prepared correctly.
	 */
	public void testRasDeckingPenalties() throws DeckingPenaltyParametersDataMissingException {
		// Expected number of entries in the decking parameters map after preparePenalties. Adding
		// or removing a RAS penalty code changes this number.
		final int numberOfPenalties = 66;
		final RasPenaltyParameters deckingPenaltyParams = new RasPenaltyParameters();
		// preparePenalties runs inside the yard 1111 session, and throwIfError turns any failure
		// there into a test error.
		sessionForYard1111().invokeRunnable(() -> deckingPenaltyParams.preparePenalties()).throwIfError();

		final Map<String, String> penaltiesMap = deckingPenaltyParams.getDeckingParametersMap();
		String rasStrategyName = "RAS Strategy";
		assertTrue("Unexpected number of RAS penalties", penaltiesMap.size() == numberOfPenalties);

		double  penaltyCfgclc = deckingPenaltyParams.getDeckingPenalty(rasStrategyName, "CFGCLC");
		assertTrue("Wrong penalty value for CFGCLC", penaltyCfgclc == 900);

		double  penaltyOptybl = deckingPenaltyParams.getDeckingPenalty(rasStrategyName, "OPTYBL");
		assertTrue("Wrong penalty value for OPTYBL", penaltyOptybl == 1);

		double  penaltyOptblk = deckingPenaltyParams.getDeckingPenalty(rasStrategyName, "OPTBLK");
		// Double.compare treats -0.0 as different from 0, so only a positive zero passes.
		assertTrue("Wrong penalty value for OPTBLK", Double.compare(penaltyOptblk, 0) == 0);
	}

	/**
	 * Scenario: 14 20ft previously stowed into railcar R1 on a 2-line 1-under-1 slot, including a hanging 40ft
	 * Test:     Check if RAS can stow all 20ft into R1 again
	 * Expects:
	 * - All 20ft are planned again using RAS
	 * - None of the positions are in the top row
	 */
	public void testRasStow20sUnderHanging40() throws Exception {
		_data = new RgcSchedulerTestData("testdata/rasdata/RasDeckingSimpleCases.xml",
				"testdata/rasdata/RasDeckingSimpleCases.xml");
		initTestData();
		runAndVerifyRasStow20UnderHanging40();
	}

    /**
     * Scenario: 10 20ft and 4 40ft containers are previously planned manually on railcar R1
     * Test:     Check if RAS can stow the remaining 40ft on R1
     * Expects:
     * - The free slot is chosen for the selected container
     */
    public void testRasPlanOverPreplans() throws Exception {
        // With OPTS2F at 0, the single free 40ft is expected in 3T1. The second half of the test
        // sets OPTS2F to 1 and expects 5T1.
        updateRasPenaltyValue("CFGPTL", "1");
        updateRasPenaltyValue("OPTS2F", "0");
        _data = new RgcSchedulerTestData("testdata/rasdata/RasDeckingSimpleCases.xml",
                "testdata/rasdata/RasDeckingSimpleCases.xml");
        initTestData();
        // Manually load 20ft
        createRasRailLoadPlan(_railCarVisitGKeys.get(0), _ufv20sGKeys.get(0), "1B1");
        createRasRailLoadPlan(_railCarVisitGKeys.get(0), _ufv20sGKeys.get(1), "1B2");
        createRasRailLoadPlan(_railCarVisitGKeys.get(0), _ufv20sGKeys.get(2), "2B1");
        createRasRailLoadPlan(_railCarVisitGKeys.get(0), _ufv20sGKeys.get(3), "2B2");
        createRasRailLoadPlan(_railCarVisitGKeys.get(0), _ufv20sGKeys.get(4), "3B1");
        createRasRailLoadPlan(_railCarVisitGKeys.get(0), _ufv20sGKeys.get(5), "3B2");
        createRasRailLoadPlan(_railCarVisitGKeys.get(0), _ufv20sGKeys.get(6), "4B1");
        createRasRailLoadPlan(_railCarVisitGKeys.get(0), _ufv20sGKeys.get(7), "4B2");
        createRasRailLoadPlan(_railCarVisitGKeys.get(0), _ufv20sGKeys.get(8), "5B1");
        createRasRailLoadPlan(_railCarVisitGKeys.get(0), _ufv20sGKeys.get(9), "5B2");

        // Manually load 40ft
        createRasRailLoadPlan(_railCarVisitGKeys.get(0), _ufv40sGKeys.get(0), "1T1");
        createRasRailLoadPlan(_railCarVisitGKeys.get(0), _ufv40sGKeys.get(1), "2T1");
        createRasRailLoadPlan(_railCarVisitGKeys.get(0), _ufv40sGKeys.get(2), "4T1");
        createRasRailLoadPlan(_railCarVisitGKeys.get(0), _ufv40sGKeys.get(3), "5T1");

        // Stow the free unit
        List<Serializable> selectCar = _railCarVisitGKeys.subList(0, 1);

        // subList(4, 5) is the fifth 40ft, the only one without a manual plan.
        List<Long> ufvList = _ufv40sGKeys.subList(4, 5);
        RailAutoStowSolveContext solveContext = new RailAutoStowSolveContext(_obTvGkey, ufvList
                , selectCar, null, "RAILCAR", true);

        RailAutoStowSolveCompletionEvent event = runSolverWithDefaultConfigProvider(solveContext);
        assertNotNull(event);
        List<String> chosenSlots = verifyRasCreatedRailPlans(ufvList);
        assertTrue(chosenSlots.size() == ufvList.size());
        assertTrue("3T1 should be chosen for the selected container " + ufvList.get(0), "3T1".equals(chosenSlots.get(0)));


        updateRasPenaltyValue("OPTS2F", "1");
        // The fourth 40ft was planned at 5T1. Its plan is reverted so the solver chooses again,
        // and it must land on 5T1.
        ufvList = _ufv40sGKeys.subList(3, 4);
        revertRasRailPlans(ufvList);
        solveContext = new RailAutoStowSolveContext(_obTvGkey, ufvList, selectCar, null, "RAILCAR", true);
        event = runSolverWithDefaultConfigProvider(solveContext);
        assertNotNull(event);
        chosenSlots = verifyRasCreatedRailPlans(ufvList);
        assertTrue(chosenSlots.size() == ufvList.size());
        assertTrue("5T1 should be chosen for the selected container " + ufvList.get(0), "5T1".equals(chosenSlots.get(0)));
    }

	/**
	 * Scenario: 1 20ft in R2 and 1 20ft in R1 on a 2-line 8-5 slot
	 * Test:     Check if RAS doesn't stow container to R2, if it is too tall
	 * Expects:
	 * - 20ft being stowed into R2 is not stowed as it is too tall
	 * - 20ft for R1 gets stowed
	 * - RAS related penalty for rehandle is applied
	 */
	public void testRasRehandleCounting() throws Exception {
		_data = new RgcSchedulerTestData("testdata/rasdata/RasDeckingWithRehandle.xml",
				"testdata/rasdata/RasDeckingWithRehandle.xml");
		initTestData();

		// make sure ufvs are in the correct order
		_ufv20sGKeys.sort(Comparator.naturalOrder());

		updateRasPenaltyValue("CFGREH", "1");

		// Deck the tall container into 2nd railcar. Should fail.
		List<Long> ufvList = _ufv20sGKeys.subList(3, 4);
		RailAutoStowSolveContext solveContext = new RailAutoStowSolveContext(_obTvGkey, ufvList
				, _railCarVisitGKeys, null, "RAILCAR", true);

		RailAutoStowSolveCompletionEvent event = runSolverWithDefaultConfigProvider(solveContext);
		assertNotNull(event);
		assertTrue("The container should not be stowed", event.getRasSolutions().isEmpty());


		// Deck the 20ft into 1st railcar
		ufvList = _ufv20sGKeys.subList(1, 2);
		solveContext = new RailAutoStowSolveContext(_obTvGkey, ufvList
				, _railCarVisitGKeys, null, "RAILCAR", true);

		event = runSolverWithDefaultConfigProvider(solveContext);
		assertNotNull(event);
		List<String> chosenSlots = verifyRasCreatedRailPlans(ufvList);
		assertTrue(chosenSlots.size() == ufvList.size());

		RasUnit rasUnit = event.getRasSolutions().get(0).getRasUnit();
		assertNotNull(rasUnit);
		// With CFGREH set to 1 above, the solution must list exactly one rehandle UFV.
		assertTrue("Ras unit should have 1 rehandle units", rasUnit.getRehanldeUfvs().size() == 1);

		// abort the plan and temporarily block the stack
		purgeWis();
		updateRasPenaltyValue("OPTBLK", "N");
		// Blocking stack RA0032 runs inside the yard session because it reads the thread's yard
		// from ContextHelper.
		sessionForYard1111().invokeRunnable(() -> {
			AbstractBin stackBin = getYardBinFromBinName("RA0032");
			assertNotNull("UFV bin", stackBin);
			StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), stackBin, "Ras test");
		});


		solveContext = new RailAutoStowSolveContext(_obTvGkey, ufvList
				, _railCarVisitGKeys, null, "RAILCAR", true);

		event = runSolverWithDefaultConfigProvider(solveContext);
		assertNotNull(event);
		chosenSlots = verifyRasCreatedRailPlans(ufvList);
		assertTrue(chosenSlots.size() == ufvList.size());

		rasUnit = event.getRasSolutions().get(0).getRasUnit();
		assertNotNull(rasUnit);
		// Blocking the stack leaves the rehandle count unchanged, so the same single rehandle UFV
		// is still expected.
		assertTrue("Ras unit should have 1 rehandle units", rasUnit.getRehanldeUfvs().size() == 1);
	}


	/**
	 * Scenario: outbound ordered 20ft containers
	 * Test:     check if containers are loaded
	 * Expects:
	 * - All containers are loaded
	 */
	public void testRasOutboundOrderSeq() throws Exception {
		// Penalties are reduced to isolate order handling. All are 0 except PENPAT at 50 and
		// CFGPTL at 1, and the OPT values below are also 0.
		updateRasPenaltyValue("BNS20F", "0");
		updateRasPenaltyValue("BNSHC1", "0");
		updateRasPenaltyValue("BNSLT4", "0");
		updateRasPenaltyValue("PENBLK", "0");
		updateRasPenaltyValue("PENCDS", "0");
		updateRasPenaltyValue("PENCTF", "0");
		updateRasPenaltyValue("PENFIL", "0");
		updateRasPenaltyValue("PENFLO", "0");
		updateRasPenaltyValue("PENHC1", "0");
		updateRasPenaltyValue("PENHUB", "0");
		updateRasPenaltyValue("PENHVY", "0");
		updateRasPenaltyValue("PENHZW", "0");
		updateRasPenaltyValue("PENPAT", "50");
		updateRasPenaltyValue("PENRCL", "0");
		updateRasPenaltyValue("PENRCN", "0");
		updateRasPenaltyValue("PENSAM", "0");
		updateRasPenaltyValue("PENTK1", "0");
		updateRasPenaltyValue("PENTSD", "0");
		updateRasPenaltyValue("PENYDS", "0");
		updateRasPenaltyValue("CFGPTL", "1");

		updateRasPenaltyValue("OPTPRI", "0");
		updateRasPenaltyValue("OPTHUB", "0");
		updateRasPenaltyValue("OPTTIR", "0");
		updateRasPenaltyValue("OPTTRK", "0");

		_data = new RgcSchedulerTestData(RAS_CAR_OUTBOUND_ORDER_SEQ, RAS_CAR_OUTBOUND_ORDER_SEQ);
		// Set before initTestData so the data load uses it.
		_data._avoidRailCarPlatformDuplication = true;
		initTestData();

		_railCarVisitGKeys.stream().sorted();
		// The same list is solved three times: twice by railcar list, then by track names. Every
		// run must plan every container.
		List<Long> ufvList = _ufv20sGKeys;
		RailAutoStowSolveContext solveContext = new RailAutoStowSolveContext(_obTvGkey, _ufv20sGKeys
				, _railCarVisitGKeys, null, "RAILCAR", true);

		RailAutoStowSolveCompletionEvent event = runSolverWithDefaultConfigProvider(solveContext);
		assertNotNull(event);
		List<String> chosenSlots = verifyRasCreatedRailPlans(ufvList);
		assertTrue(chosenSlots.size() == ufvList.size());

		_railCarVisitGKeys.stream().sorted(Collections.reverseOrder());
		solveContext = new RailAutoStowSolveContext(_obTvGkey, ufvList,
				_railCarVisitGKeys, null, "RAILCAR", true);
		event = runSolverWithDefaultConfigProvider(solveContext);
		assertNotNull(event);
		chosenSlots = verifyRasCreatedRailPlans(ufvList);
		assertTrue(chosenSlots.size() == ufvList.size());

		// TRACK mode passes track names with null railcar keys. The context getter turns the null
		// into an empty list.
		solveContext = new RailAutoStowSolveContext(_obTvGkey, ufvList
				, null, _railTrackNames, "TRACK", true);

		event = runSolverWithDefaultConfigProvider(solveContext);
		assertNotNull(event);
		chosenSlots = verifyRasCreatedRailPlans(ufvList);
		assertTrue(chosenSlots.size() == ufvList.size());
	}


	/**
	 * Scenario: run RAS script with no Groovy changes; no preconditions
	 * Test: check if script with no modifications is again plan the all the containers
	 * Expects: All the containers are stowed
	 */
	public void testRunN4RasScript() throws Exception {
		// Unlike the other tests, layout and load data come from different files here.
		_data = new RgcSchedulerTestData("testdata/rasdata/RasDeckingSimpleCases.xml"
				, ONE_RAILCAR_TWO_LOAD_CTRS_XML);

		initTestData();
		String rasScript = TestFileUtils.getFileContentsAsString(N4_RAS_SCRIPT);
		assertNotNull("Missing groovy script", rasScript);

		// Existing rail plans are reverted so the script must create them again.
		revertRasRailPlans(_ufv40sGKeys);
		revertRasRailPlans(_ufv20sGKeys);

		HQLBizFacade hqlFacade = (HQLBizFacade) PortalApplicationContext.getBean("hqlBizFacade");
		MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
		// The script runs as the yard 1111 user, and its errors are read from messageCollector.
		hqlFacade.executeGroovy(getTestUserContextAtYrd1111(),
				messageCollector, rasScript);

		assertFalse("RunN4RailAutoStow script not executed successfully", messageCollector.hasError());

		verifyRasCreatedRailPlans(_ufv40sGKeys);
		// The script run must plan the 40ft, while the 20ft are left without work.
		assertNoWiForUfvs(_ufv20sGKeys);
	}

	/**
	 * Verify that RAS can create plans on a slot, which pairs the platform length of current slot and discharging slot.
	 * Expect:
	 * 1. 1st 40' is checked for its plan
	 * 2. 2nd 40' created at the discharging slot
	 */
	public void testRasPlanForDischSlot() {

		String xmlData = "testdata/rasdata/RasPltf40One40DishOne40Load.xml";
		_data = new RgcSchedulerTestData("testdata/rasdata/RasBasicLayout.xml", xmlData);
		_data._avoidRailCarPlatformDuplication = true;
		// The "RAS_TRAN_THRU" variant of initTestData is used for this data set.
		initTestData("RAS_TRAN_THRU");

		//assert 1st iteration
		Collections.sort(_ufv40sGKeys);
		verifyUnitPlanned(_ufv40sGKeys.get(0), null, null);

		//assert 2nd iteration
		RailAutoStowSolveContext solveContext = new RailAutoStowSolveContext(_obTvGkey, _ufv40sGKeys.subList(1, 2)
				, _data.getRailcarVisitsGKeys(), null, RailAutoStowModeEnum.RAILCAR.getKey(), false);
		runSolverWithDefaultConfigProvider(solveContext);
		//the 2nd 40' will be stowed in discharging slot
		verifyUnitPlanned(_ufv40sGKeys.get(1), "RCT2201", "1B1");

	}

	@Override
	protected void setUp() throws Exception {
    	super.setUp();
    	// DEBUG logging on the solver classes puts RAS decisions into the test log.
    	Logger.getLogger(RasUnit.class).setLevel(Level.DEBUG);
    	Logger.getLogger(RasPosition.class).setLevel(Level.DEBUG);
    	Logger.getLogger(RailAutoStowDecker.class).setLevel(Level.DEBUG);
    	Logger.getLogger(RailAutoStowDataProvider.class).setLevel(Level.DEBUG);
    	Logger.getLogger(RailAutoStowSolveStrategy.class).setLevel(Level.DEBUG);
		Logger.getLogger(RailAutoStowCarPositionValidator.class).setLevel(Level.DEBUG);
    }

	/**
	 * Shared scenario for the RasDeckingSimpleCases data: 14 20ft, 6 40ft and 2 railcar visits.
	 */
	private void runAndVerifyRasStow20UnderHanging40() {
		assertTrue("There should be 14 20ft containers", _ufv20sGKeys.size() == 14);
		assertTrue("There should be 6 40ft containers", _ufv40sGKeys.size() == 6);
		assertTrue("There should be 2 railcar visits", _railCarVisitGKeys.size() == 2);

		updateRasPenaltyValue("CFGPTL", "1");

		// manually plan a 40ft in the top tier; RAS must not choose the top tier for the 20s
		updateUfvPosition(_railCarVisitGKeys.get(0), _ufv40sGKeys.get(0), "3T1", true);

		// Only the first 10 of the 14 20ft are planned, all onto the first railcar.
		List<Long> ufvList = _ufv20sGKeys.subList(0, 10);     // list of selected containers for planning
		List<Serializable> selectCar = _railCarVisitGKeys.subList(0, 1);
		RailAutoStowSolveContext solveContext = new RailAutoStowSolveContext(_obTvGkey, ufvList
				, selectCar, null, "RAILCAR", true);

		RailAutoStowSolveCompletionEvent event = runSolverWithDefaultConfigProvider(solveContext);
		assertNotNull(event);
		List<String> chosenSlots = verifyRasCreatedRailPlans(ufvList);
		assertTrue(chosenSlots.size() == ufvList.size());
		// charAt(1) is the tier letter, e.g. 'T' in "3T1", so any top-tier pick fails the check.
		assertTrue("Top tier should not be chosen", chosenSlots.stream()
				.filter(slot -> slot.charAt(1) == 'T').collect(Collectors.toList()).isEmpty());

		// move the 40ft to a yard position; RAS will try again and verify results
		revertRasRailPlans(_ufv40sGKeys);
		// In the second run the 40ft sits at yard position RA0031.5 instead of 3T1, and the 20ft
		// must still avoid the top tier.
		updateUfvPosition(null, _ufv40sGKeys.get(0), "RA0031.5", false);

		solveContext = new RailAutoStowSolveContext(_obTvGkey, ufvList
				, selectCar, null, "RAILCAR", true);
		event = runSolverWithDefaultConfigProvider(solveContext);
		assertNotNull(event);
		chosenSlots = verifyRasCreatedRailPlans(ufvList);
		assertTrue(chosenSlots.size() == ufvList.size());
		assertTrue("Top tier should not be chosen", chosenSlots.stream()
				.filter(slot -> slot.charAt(1) == 'T').collect(Collectors.toList()).isEmpty());

		// All plans are reverted so the rail data is left without RAS plans.
		revertRasRailPlans(_ufv20sGKeys);
		revertRasRailPlans(_ufv40sGKeys);
	}

	private final RasPenaltyParameters _deckingPenaltyParams = new RasPenaltyParameters();
	private static final String N4_RAS_SCRIPT = "test/extension/groovy/ras/RunN4RailAutoStow.groovy";
	private static final String RAS_CAR_OUTBOUND_ORDER_SEQ = "testdata/rasdata/RasOutboundOrderSeq.xml";

	private static final String ONE_RAILCAR_TWO_LOAD_CTRS_XML = "testdata/rasdata/RasOne40RailSlotTwoLoadCtrs.xml";
}
