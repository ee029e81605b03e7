/*
 * Tests the two queries of PushrateTimeDbHelper: which points of work qualify for push-rate
 * calculation, and which work instructions are fed to the push-rate model for given points of
 * work. Each test changes data inside sessionForYard1111().invokeRunnable(...).throwIfError() and
 * then queries in a separate session, so the query sees committed changes. setUp installs a
 * license without the AUTO_RTG feature, creates the non-A4 point of work POW4 with a load and a
 * discharge queue, and builds the helper that every assertion uses. tearDown restores the
 * development license after the base teardown.
 */
package com.talbero.control.business.pushrate;

import com.google.common.collect.Sets;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.PowPushRateStrategyTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.atoms.WsWorkStateEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.inventory.InventoryConfig;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkInstructionHbr;
import com.talbero.inventory.business.moves.movetime.IPushrateTimeDbHelper;
import com.talbero.inventory.business.moves.movetime.PushrateTimeDbHelper;
import com.talbero.security.license.LicensingTestUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@SuppressWarnings("squid:S00101")
public class PushrateDbHelperSaTestSuite extends BasePushrateOffsetDbTestCase {

	/**
	 * Names for the non-A4 point of work built in createCustomNonA4Pow, its work shift and its
	 * load and discharge queues; tests look POW4 up by this name.
	 */
	protected static final String POW4_WS = "POW4_WS";
	protected static final String POW4 = "POW4";
	protected static final String LOADWQ5 = "LWQ5";
	protected static final String DISCHWQ5 ="DWQ5";

	
	/**
	 * Built fresh in each setUp and shared by both assertion helpers and the tests that query
	 * directly.
	 */
	private IPushrateTimeDbHelper _dbHelper;

	public PushrateDbHelperSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	@Override
	public void setUp()
			throws Exception {
		// Base setup runs first; the license and POW4 are then added on top of it.
		super.setUp();
		// This default license lacks AUTO_RTG, so POW4 is left out of finder results unless a test
		// switches to applyLicenseWithAutoRtg.
		applyLicenseWithoutAutoRtg();
		createCustomNonA4Pow();
		_dbHelper = new PushrateTimeDbHelper();
		assertNotNull(_dbHelper);
	}
	@Override
	protected void tearDown()
			throws Exception {
		super.tearDown();
		// Restores the development license so the license forced in setUp or by a test does not
		// stay in place after the suite.
		LicensingTestUtils.revertSystemToDevLicense();
	}
	/**
	 * List of POWs does not contain any POWs using yard moves
	 */
	@SuppressWarnings("unchecked")
	public void testEmptyYardPowList(){
		// With no yard point of work given a push-rate strategy, only the three vessel points of
		// work are expected.
		assertPowFinderResultMatches("POW1","POW2","BC01");
	}

	/**
	 * List of POWs contain POWs from both Yard and Vessel
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void testYardAndVesselPows(){
		assertPowFinderResultMatches("POW1","POW2","BC01");
		updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW1"), PowPushRateStrategyTypeEnum.INTERBLOCK);
		assertPowFinderResultMatches("POW1","POW2","BC01", "YRD_POW1");
		updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW2"), PowPushRateStrategyTypeEnum.INTERBLOCK);
		updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW3"), PowPushRateStrategyTypeEnum.INTRABLOCK);
		assertPowFinderResultMatches("POW1","POW2","BC01", "YRD_POW1", "YRD_POW2", "YRD_POW3");
	}

	/**
	 * List of POWs contain POWs from Yard with POW Road set to null and false
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void testRoadPow(){
		// YRD_POW1 is marked as a road POW and also gets no strategy below; the other two keep
		// null and false road flags and are still returned once they have strategies.
		sessionForYard1111().invokeRunnable(() -> {
			PointOfWork pow1 = findPow("YRD_POW1");
			pow1.setPointofworkIsRoadPow(true);
			PointOfWork pow2 = findPow("YRD_POW2");
			pow2.setPointofworkIsRoadPow(null);
			PointOfWork pow3 = findPow("YRD_POW3");
			pow3.setPointofworkIsRoadPow(false);
		}).throwIfError();
		updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW2"), PowPushRateStrategyTypeEnum.INTERBLOCK);
		updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW3"), PowPushRateStrategyTypeEnum.INTRABLOCK);
		assertPowFinderResultMatches("POW1","POW2","BC01", "YRD_POW2", "YRD_POW3");
	}

	/**
	 * List of POWs contain POWs from Yard with CHE ID set to null and zero
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void testYardPowWithCheId(){
		// All three get strategies, yet only YRD_POW1 (CHE id null) and YRD_POW3 (CHE id 0) are
		// expected; YRD_POW2 with CHE id 5 drops out.
		sessionForYard1111().invokeRunnable(() -> {
			PointOfWork pow1 = findPow("YRD_POW1");
			pow1.setPointofworkCheId(null);
			PointOfWork pow2 = findPow("YRD_POW2");
			pow2.setPointofworkCheId(5L);
			PointOfWork pow3 = findPow("YRD_POW3");
			pow3.setPointofworkCheId(0L);
		}).throwIfError();
		updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW1"), PowPushRateStrategyTypeEnum.INTERBLOCK);
		updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW2"), PowPushRateStrategyTypeEnum.INTERBLOCK);
		updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW3"), PowPushRateStrategyTypeEnum.INTRABLOCK);
		assertPowFinderResultMatches("POW1","POW2","BC01", "YRD_POW1", "YRD_POW3");
	}

	/**
	 * List of POWs contain POWs from Yard linked to AHT_POOL and UTR_POOL and without an owner pool
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void testYardPowsLinkedToDifferentPool(){
		// Unlike the vessel cases further down, the owner pool does not change the result for yard
		// points of work: AHT, UTR and no pool are all returned.
		sessionForYard1111().invokeRunnable(() -> {
			ChePool ahtPool = ControlTestUtils.findOrCreateChePool(ControlTestUtils.getAhtPoolName());
			assertNotNull(ahtPool);
			ChePool utrPool = ControlTestUtils.findOrCreateChePool(ControlTestUtils.getUtrPoolName());
			assertNotNull(utrPool);
			PointOfWork yardPow1 = findPow("YRD_POW1");
			PointOfWork yardPow2 = findPow("YRD_POW2");
			PointOfWork yardPow3 = findPow("YRD_POW3");
			yardPow1.setPointofworkOwnerPool(ahtPool);
			yardPow2.setPointofworkOwnerPool(utrPool);
			yardPow3.setPointofworkOwnerPool(null);
		}).throwIfError();
		updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW1"), PowPushRateStrategyTypeEnum.INTERBLOCK);
		updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW2"), PowPushRateStrategyTypeEnum.INTERBLOCK);
		updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW3"), PowPushRateStrategyTypeEnum.INTRABLOCK);
		assertPowFinderResultMatches("POW1","POW2","BC01", "YRD_POW1", "YRD_POW2", "YRD_POW3");
	}

	/**
	 * Runs the finder in its own session and compares the whole list with assertEquals, so count
	 * and order must both match the entities built from the names; calling it with no names
	 * expects an empty result.
	 */
	@SuppressWarnings("unchecked")
	private void assertPowFinderResultMatches(String... inExpectedPowNames){
		sessionForYard1111().invokeRunnable(() -> {
			List<PointOfWork> powlist = _dbHelper.getPowsForPushRateCalculation();
			assertEquals(getPointOfWorkEntities(inExpectedPowNames), powlist);
		}).throwIfError();
	}

	/**
	 * Checks count plus membership, so unlike assertPowFinderResultMatches the order of the result
	 * does not matter.
	 */
	@SuppressWarnings("unchecked")
	public void testGetA4VesselPows(){
		sessionForYard1111().invokeRunnable(() -> {
			PointOfWork pow1 = findPow("POW1");
			PointOfWork pow2 = findPow("POW2");
			PointOfWork bc01 = findPow("BC01");

			List<PointOfWork> pows = _dbHelper.getPowsForPushRateCalculation();
			assertEquals("Expected number of POWs to be ", 3, pows.size());

			assertTrue("Expecting the list to contain the point of work", pows.contains(pow1));
			assertTrue("Expecting the list to contain the point of work", pows.contains(pow2));
			assertTrue("Expecting the list to contain the point of work", pows.contains(bc01));
		}).throwIfError();
	}

	/**
	 * List of POWs contain POWs from Vessel linked to AHT_POOL and UTR_POOL respectively
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void testVesselPowsLinkedToAhtPoolOnly(){
		// Once the AHT and UTR pools exist and are linked, only the vessel point of work owned by
		// the AHT pool stays in the result.
		sessionForYard1111().invokeRunnable(() -> {
			// Setup
			ChePool ahtPool = ControlTestUtils.findOrCreateChePool(ControlTestUtils.getAhtPoolName());
			assertNotNull(ahtPool);
			ChePool utrPool = ControlTestUtils.findOrCreateChePool(ControlTestUtils.getUtrPoolName());
			assertNotNull(utrPool);
			PointOfWork pow1 = findPow("POW1");
			PointOfWork pow2 = findPow("POW2");
			PointOfWork bc01 = findPow("BC01");
			pow1.setPointofworkOwnerPool(ahtPool);
			pow2.setPointofworkOwnerPool(utrPool);
			bc01.setPointofworkOwnerPool(utrPool);
		}).throwIfError();
		// POW1 (AHT pool) qualifies; POW2 and BC01, both in the UTR pool, do not.
		assertPowFinderResultMatches("POW1");
		sessionForYard1111().invokeRunnable(() -> {
			// Cleanup - Un-link pools from points of work
			PointOfWork pow1 = findPow("POW1");
			PointOfWork pow2 = findPow("POW2");
			PointOfWork bc01 = findPow("BC01");
			pow1.setPointofworkOwnerPool(null);
			pow2.setPointofworkOwnerPool(null);
			bc01.setPointofworkOwnerPool(null);
		}).throwIfError();
		// With the pools still present but unlinked, no vessel point of work is returned, unlike
		// the three returned before any pool was set.
		assertPowFinderResultMatches();
	}

	/**
	 * Re-applies the same license as setUp and expects three points of work; POW4 is looked up but
	 * is not among them.
	 */
	public void testGetNonA4PowsWithoutAutoRtgLicense() {
		applyLicenseWithoutAutoRtg();
		sessionForYard1111().invokeRunnable(() -> {
			PointOfWork pow1 = findPow("POW1");
			PointOfWork pow2 = findPow("POW2");
			PointOfWork bc01 = findPow("BC01");
			PointOfWork powNa4 = findPow(POW4);

			List<PointOfWork> pows = _dbHelper.getPowsForPushRateCalculation();
			assertEquals("Expected number of POWs to be ", 3, pows.size());

			assertTrue("Expecting the list to contain the point of work", pows.contains(pow1));
			assertTrue("Expecting the list to contain the point of work", pows.contains(pow2));
			assertTrue("Expecting the list to contain the point of work", pows.contains(bc01));
		}).throwIfError();
	}

	/**
	 * List of non-A4 POWs is found with autoRtgLicense
	 */
	public void testGetNonA4PowsWithAutoRtgLicense() {
		// With AUTO_RTG licensed, POW4 also qualifies, raising the count from 3 to 4.
		applyLicenseWithAutoRtg();
		sessionForYard1111().invokeRunnable(() -> {
			// Setup
			PointOfWork pow1 = findPow("POW1");
			PointOfWork pow2 = findPow("POW2");
			PointOfWork bc01 = findPow("BC01");
			PointOfWork powNa4 = findPow(POW4);

			List<PointOfWork> pows = _dbHelper.getPowsForPushRateCalculation();
			assertEquals("Expected number of POWs to be ", 4, pows.size());

			assertTrue("Expecting the list to contain the point of work", pows.contains(pow1));
			assertTrue("Expecting the list to contain the point of work", pows.contains(pow2));
			assertTrue("Expecting the list to contain the point of work", pows.contains(bc01));
			assertTrue("Expecting the list to contain the point of work", pows.contains(powNa4));
		}).throwIfError();
	}

	/**
	 * List of POWs contain POWs from Vessel linked to AHT_POOL and UTR_POOL respectively
	 */
	@Test
	public void testPowsLinkedToNonAhtPoolOnlyWithoutAutoRtgLicense() {
		// Without AUTO_RTG, UTR-pool points of work are dropped, POW4 included, leaving only the
		// AHT-linked POW1.
		applyLicenseWithoutAutoRtg();
		sessionForYard1111().invokeRunnable(() -> {
			// Setup
			ChePool ahtPool = ControlTestUtils.findOrCreateChePool(ControlTestUtils.getAhtPoolName());
			assertNotNull(ahtPool);
			ChePool utrPool = ControlTestUtils.findOrCreateChePool(ControlTestUtils.getUtrPoolName());
			assertNotNull(utrPool);
			PointOfWork pow1 = findPow("POW1");
			PointOfWork pow2 = findPow("POW2");
			PointOfWork bc01 = findPow("BC01");
			PointOfWork powNa4 = findPow(POW4);
			pow1.setPointofworkOwnerPool(ahtPool);
			pow2.setPointofworkOwnerPool(utrPool);
			bc01.setPointofworkOwnerPool(utrPool);
			powNa4.setPointofworkOwnerPool(utrPool);
		}).throwIfError();
		assertPowFinderResultMatches("POW1");
		sessionForYard1111().invokeRunnable(() -> {
			// Cleanup - Un-link pools from points of work
			PointOfWork pow1 = findPow("POW1");
			PointOfWork pow2 = findPow("POW2");
			PointOfWork bc01 = findPow("BC01");
			PointOfWork powNa4 = findPow(POW4);
			pow1.setPointofworkOwnerPool(null);
			pow2.setPointofworkOwnerPool(null);
			bc01.setPointofworkOwnerPool(null);
			powNa4.setPointofworkOwnerPool(null);
		}).throwIfError();
		assertPowFinderResultMatches();
	}

	/**
	 * List of POWs contain POWs from Vessel linked to AHT_POOL and UTR_POOL respectively
	 */
	@Test
	public void testPowsLinkedToNonAhtPoolOnlyWithAutoRtgLicense() {
		// Same pool links as the previous test, but with AUTO_RTG licensed.
		applyLicenseWithAutoRtg();
		sessionForYard1111().invokeRunnable(() -> {
			// Setup
			ChePool ahtPool = ControlTestUtils.findOrCreateChePool(ControlTestUtils.getAhtPoolName());
			assertNotNull(ahtPool);
			ChePool utrPool = ControlTestUtils.findOrCreateChePool(ControlTestUtils.getUtrPoolName());
			assertNotNull(utrPool);
			PointOfWork pow1 = findPow("POW1");
			PointOfWork pow2 = findPow("POW2");
			PointOfWork bc01 = findPow("BC01");
			PointOfWork powNa4 = findPow(POW4);
			pow1.setPointofworkOwnerPool(ahtPool);
			pow2.setPointofworkOwnerPool(utrPool);
			bc01.setPointofworkOwnerPool(utrPool);
			powNa4.setPointofworkOwnerPool(utrPool);
		}).throwIfError();
		// Under the AUTO_RTG license, UTR-pool points of work are kept as well, so all four
		// appear.
		assertPowFinderResultMatches("POW1", "POW2", "BC01", POW4);
		sessionForYard1111().invokeRunnable(() -> {
			// Cleanup - Un-link pools from points of work
			PointOfWork pow1 = findPow("POW1");
			PointOfWork pow2 = findPow("POW2");
			PointOfWork bc01 = findPow("BC01");
			PointOfWork powNa4 = findPow(POW4);
			pow1.setPointofworkOwnerPool(null);
			pow2.setPointofworkOwnerPool(null);
			bc01.setPointofworkOwnerPool(null);
			powNa4.setPointofworkOwnerPool(null);
		}).throwIfError();
		// After the pool links are cleared, the finder again returns nothing.
		assertPowFinderResultMatches();
	}


	/**
	 * List of POWs contain POWs from Vessel linked to UTR_POOL whose ITV is non-automated
	 */
	@Test
	public void testPowsLinkedToItvPool() {
		// UTR01 is checked first to be a non-automated ITV so the empty result below can be tied
		// to that flag.
		sessionForYard1111().invokeRunnable(() -> {
			// Setup
			Che itv = Che.findCheByShortNameProxy("UTR01");
			assertNotNull(itv);
			assertEquals(CheKindEnum.ITV, itv.getCheKindEnum());
			assertFalse(itv.isAutomatedChe());
			ChePool utrPool = ControlTestUtils.findOrCreateChePool(ControlTestUtils.getUtrPoolName());
			assertNotNull(utrPool);
			PointOfWork pow1 = findPow("POW1");
			PointOfWork pow2 = findPow("POW2");
			PointOfWork bc01 = findPow("BC01");
			pow1.setPointofworkOwnerPool(utrPool);
			pow2.setPointofworkOwnerPool(utrPool);
			bc01.setPointofworkOwnerPool(utrPool);
		}).throwIfError();
		// All three vessel points of work sit in the UTR pool while its ITV is not automated, so
		// none qualify.
		assertPowFinderResultMatches();
		sessionForYard1111().invokeRunnable(() -> {
			// Mark ITV as automated
			Che itv = Che.findCheByShortNameProxy("UTR01");
			assertNotNull(itv);
			// Setting the automated flag on the ITV is the only change before the next query,
			// which then returns all three points of work.
			itv.setFieldValue(ArgoField.CHE_IS_AUTOMATED, Boolean.TRUE);
		}).throwIfError();
		assertPowFinderResultMatches("POW1","POW2","BC01");
	}

	/**
	 * Tests for PowWis for pushrate calculation
	 */
	@SuppressWarnings("unchecked")
	public void testGetPowWisForPushrateCalculation(){
		// AtomicReference carries the created gkeys out of the session lambda, since a lambda can
		// only capture effectively final locals.
		AtomicReference<List<Long>> pow1Wq1Wis = new AtomicReference<>();
		AtomicReference<List<Long>> pow1Wq2Wis = new AtomicReference<>();
		AtomicReference<List<Long>> pow2Wq3Wis = new AtomicReference<>();

		sessionForYard1111().invokeRunnable(() -> {
			pow1Wq1Wis.set(createLoadWorkInstructions("LWQ1", 5));
			pow1Wq2Wis.set(createLoadWorkInstructions("DWQ1", 5));
			pow2Wq3Wis.set(createDischWorkInstructions("DWQ3", 10));
		}).throwIfError();
		// The bypassed WI at index 4 is still among POW1's expected results, so the bypass suspend
		// state does not exclude a WI.
		updateWiSuspendState(pow1Wq1Wis.get().get(4), WiSuspendStateEnum.BYPASS);
		// WIs of the deactivated queue are excluded; the bypassed WI is still returned
		deactivateWq("DWQ1");
		// POW1 expects only the five LWQ1 keys; the five DWQ1 instructions disappear once that
		// queue is deactivated.
		assertFindWisForPushrateCalculationMatches("POW1", pow1Wq1Wis.get());
		assertFindWisForPushrateCalculationMatches("POW2", pow2Wq3Wis.get());
	}

	@SuppressWarnings("unchecked")
	public void testGetPowWisForPushrateCalculationForYardWis(){
		AtomicReference<List<Long>> pow1Wq1Wis = new AtomicReference<>();
		AtomicReference<List<Long>> pow2Wq1Wis = new AtomicReference<>();

		sessionForYard1111().invokeRunnable(() -> {
			pow1Wq1Wis.set(createYardWorkInstructions("YARDWQ3", 5));
			pow2Wq1Wis.set(createLoadWorkInstructions("LWQ1", 5));
		}).throwIfError();
		// Index 0 is moved to CARRY_UNDERWAY and then dropped from the expected list; indices 1
		// and 2 get YardShift and VeslLoad move kinds and stay expected.
		updateWiMoveStage(pow1Wq1Wis.get().get(0), WiMoveStageEnum.CARRY_UNDERWAY);
		updateWiMoveKind(pow1Wq1Wis.get().get(1), WiMoveKindEnum.YardShift);
		updateWiMoveKind(pow1Wq1Wis.get().get(2), WiMoveKindEnum.VeslLoad);
		// The int literal picks List.remove(int), so this removes the element at position 0, not
		// the gkey value 0.
		pow1Wq1Wis.get().remove(0);
		// Test if the WI with carry underway is excluded
		assertFindWisForPushrateCalculationMatches("YRD_POW1", pow1Wq1Wis.get());
		assertFindWisForPushrateCalculationMatches("POW1", pow2Wq1Wis.get());
	}

	@SuppressWarnings("unchecked")
	public void testWisFromInactiveWqWithValidPushrateoffset() {
		AtomicReference<List<Long>> pow1Wq1Wis = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> pow1Wq1Wis.set(createLoadWorkInstructions("LWQ1", 5)))
				.throwIfError();
		// Offsets go on indices 0, 1 and 4 only; after LWQ1 is deactivated, exactly those three
		// are expected and indices 2 and 3 drop out.
		updateWiPushrateOffset(pow1Wq1Wis.get().get(0), 10L);
		updateWiPushrateOffset(pow1Wq1Wis.get().get(1), 20L);
		updateWiPushrateOffset(pow1Wq1Wis.get().get(4), 30L);
		deactivateWq("LWQ1");
		// Test if WIs with pushrate offset are included from inactive profile
		List<Long> expectedWiGkeys = new ArrayList<>();
		expectedWiGkeys.add(pow1Wq1Wis.get().get(0));
		expectedWiGkeys.add(pow1Wq1Wis.get().get(1));
		expectedWiGkeys.add(pow1Wq1Wis.get().get(4));
		assertFindWisForPushrateCalculationMatches("POW1", expectedWiGkeys);
		// No WIs were created for POW2, so an empty result is expected.
		assertFindWisForPushrateCalculationMatches("POW2", Collections.emptyList());
	}


	@SuppressWarnings("unchecked")
	public void testGetWiInWqLinkedToDefaultShiftIgnored() {
		AtomicReference<List<Long>> pow1Wq1Wis = new AtomicReference<>();
		AtomicReference<List<Long>> pow1Wq2Wis = new AtomicReference<>();
		AtomicReference<List<Long>> pow2Wq3Wis = new AtomicReference<>();

		sessionForYard1111().invokeRunnable(() -> {
			pow1Wq1Wis.set(createLoadWorkInstructions("LWQ1",5));
			pow1Wq2Wis.set(createLoadWorkInstructions("DWQ1",5));
			pow2Wq3Wis.set(createDischWorkInstructions("DWQ3",10));
		}).throwIfError();

		// Case 1
		// When the wi is in a profile having a shift which is a special default for POW 1
		// this should be ignored.
		sessionForYard1111().invokeRunnable(() -> {
			WorkShift ws1 = findWorkShift("POW1_WS","POW1");
			WorkShift ws2 = findWorkShift("POW2_WS","POW2");
			ws1.setWorkshiftWorkStateEnum(WsWorkStateEnum.ISSPECIALDEFAULT);
			// With Null in the field, it will default to updated version of workstate
			// which can be considered same as ISLOADED
			ws2.setWorkshiftWorkStateEnum(null);
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			PointOfWork pow1 = findPow("POW1");
			PointOfWork pow2 = findPow("POW2");

			// Both lists must be empty while POW1's shift is special-default and POW2's state is
			// null.
			List<WorkInstruction> wis1 = _dbHelper.getWisForPushRateModel(Collections.singletonList(pow1));
			assertTrue(wis1.isEmpty());
			List<WorkInstruction> wis2 = _dbHelper.getWisForPushRateModel(Collections.singletonList(pow2));
			assertTrue(wis2.isEmpty());
		}).throwIfError();

		// Set the shift to a state to PLANNED which will now enable pushrate
		sessionForYard1111().invokeRunnable(() -> {
			WorkShift ws1 = findWorkShift("POW1_WS","POW1");
			WorkShift ws2 = findWorkShift("POW2_WS","POW2");
			// PLANNED for POW1 and COMPLETED for POW2 both make their instructions count.
			ws1.setWorkshiftWorkStateEnum(WsWorkStateEnum.PLANNED);
			ws2.setWorkshiftWorkStateEnum(WsWorkStateEnum.COMPLETED);
		}).throwIfError();

		// Case WIs should be returned now ..
		sessionForYard1111().invokeRunnable(() -> {
			PointOfWork pow1 = findPow("POW1");
			PointOfWork pow2 = findPow("POW2");

			List<WorkInstruction> wis1 = _dbHelper.getWisForPushRateModel(Collections.singletonList(pow1));
			// POW1 gets 10 = 5 from LWQ1 + 5 from DWQ1; POW2 gets the 10 created in DWQ3.
			assertEquals(10, wis1.size());
			List<WorkInstruction> wis2 = _dbHelper.getWisForPushRateModel(Collections.singletonList(pow2));
			assertEquals(10,wis2.size());
		}).throwIfError();

	}

	/**
	 * WIs from the transfer and background work queues are not returned for pushrate calculation.
	 */
	@SuppressWarnings("unchecked")
	public void testWisFromTransferOrBackgroundWqNotHavingPushrateTimes() {
		AtomicReference<List<Long>> pow1Wq1Wis = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> {
			// Queue names come from configuration for the thread's user context, so the test uses
			// whatever transfer and background queue names are set.
			String transferWqName = InventoryConfig.TRANSFER_WQ_NAME.getSetting(ContextHelper.getThreadUserContext());
			String backgroundWqName = InventoryConfig.BACKGROUND_WQ_NAME.getSetting(ContextHelper.getThreadUserContext());
			PointOfWork yrdPow1 = findPow("YRD_POW1");
			PointOfWork yrdPow2 = findPow("YRD_POW2");
			// The transfer queue is attached to YRD_POW1 and the background queue to YRD_POW2,
			// each as a yard queue.
			findOrCreateWq("YRD1_WS", transferWqName, yrdPow1, LocTypeEnum.YARD, WqTypeEnum.YARD);
			findOrCreateWq("YRD2_WS", backgroundWqName, yrdPow2, LocTypeEnum.YARD, WqTypeEnum.YARD);
			pow1Wq1Wis.set(createWorkInstructions(transferWqName, WiMoveKindEnum.YardMove, 5, 1L));
			pow1Wq1Wis.set(createWorkInstructions(backgroundWqName, WiMoveKindEnum.YardMove, 5, 1L));
		}).throwIfError();
		// Strategies are set so the points of work themselves qualify; their instructions are
		// still expected to be absent because of the queues they sit in.
		updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW1"), PowPushRateStrategyTypeEnum.INTRABLOCK);
		updatePowPushRateStrategyType(Sets.newHashSet("YRD_POW2"), PowPushRateStrategyTypeEnum.INTERBLOCK);
		assertFindWisForPushrateCalculationMatches("YRD_POW1", Collections.emptyList());
		assertFindWisForPushrateCalculationMatches("YRD_POW2", Collections.emptyList());
	}

	/**
	 * Compares by gkey with a size check plus containsAll, so the order of the returned
	 * instructions does not matter.
	 */
	private void assertFindWisForPushrateCalculationMatches(@NotNull String inPowName, List<Long> inExpectedWiGkeys) {
		sessionForYard1111().invokeRunnable(() -> {
			PointOfWork pow = findPow(inPowName);
			List<WorkInstruction> wis = _dbHelper.getWisForPushRateModel(Collections.singletonList(pow));
			// Maps each returned WorkInstruction to its gkey so the result can be matched against
			// the keys created by the tests.
			List<Long> actualWiGkeys = wis.stream().map(WorkInstructionHbr::getWiGkey).collect(Collectors.toList());
			assertEquals("Expecting the number of work instructions to be ", inExpectedWiGkeys.size(), actualWiGkeys.size());
			assertTrue("Expecting to find all the work instructions from ", actualWiGkeys.containsAll(inExpectedWiGkeys));
		}).throwIfError();
	}

	/**
	 * Builds POW4 as a non-A4 point of work in OPTIMIZETRUCKS mode with its QC CHE, a load and a
	 * discharge queue under POW4_WS, and the UTR01 CHE later used by testPowsLinkedToItvPool.
	 */
	private void createCustomNonA4Pow(){
		sessionForYard1111().invokeRunnable(() -> {
			// Setup

			ControlTestUtils.initQcChe(POW4, "POW04T");
			PointOfWork pow4 = findOrCreateNonA4Pow(POW4, PowDispatchModeEnum.OPTIMIZETRUCKS);
			ControlTestUtils.initUTRChe("UTR01");
			findOrCreateWq(POW4_WS, LOADWQ5, pow4, LocTypeEnum.VESSEL, WqTypeEnum.LOAD);
			findOrCreateWq(POW4_WS, DISCHWQ5, pow4, LocTypeEnum.VESSEL, WqTypeEnum.DISCH);

		}).throwIfError();
	}

	/**
	 * Forces a license with CORE_FEAT, DECKING, AGV and ASC but no AUTO_RTG for the FCY111 scope.
	 */
	private void applyLicenseWithoutAutoRtg() {
		sessionForYard1111().invokeRunnable(() -> {
			// Apply license without AutoRtg
			UserContext uc = getTestUserContextAtFcy111();
			// Sets the allowed scope to the context's own scope coordinate before the forced
			// license update.
			uc.setBroadestAllowedScope(uc.getScopeCoordinate());
			LicensingTestUtils.forceUpdateLicense(uc, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><license>" +
					"  <licensee>UnitTesters, Inc.</licensee>" +
					"  <email>contact@testlicensee.example</email>" +
					"  <phone>555-0100</phone>" +
					"  <product>N4 Marine</product>" +
					"  <feature name=\"CORE_FEAT\" expires=\"NEVER\" />" +
					"  <feature name=\"DECKING\" expires=\"NEVER\" />" +
					"  <feature name=\"AGV\" expires=\"NEVER\" />" +
					"  <feature name=\"ASC\" expires=\"NEVER\" />" +
					"  <scopeName1>OPR1</scopeName1>" +
					"  <scopeName2>CPX11</scopeName2>" +
					"  <scopeName3>FCY111</scopeName3>" +
					"  <buildNumber>1.8.1</buildNumber>" +
					"</license>");
		}).throwIfError();
	}

	/**
	 * Same as applyLicenseWithoutAutoRtg except the feature list is CORE_FEAT, DECKING and
	 * AUTO_RTG, with no AGV or ASC.
	 */
	private void applyLicenseWithAutoRtg() {
		sessionForYard1111().invokeRunnable(() -> {
			// Apply license with AutoRtg
			UserContext uc = getTestUserContextAtFcy111();
			uc.setBroadestAllowedScope(uc.getScopeCoordinate());
			LicensingTestUtils.forceUpdateLicense(uc, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><license>" +
					"  <licensee>UnitTesters, Inc.</licensee>" +
					"  <email>contact@testlicensee.example</email>" +
					"  <phone>555-0100</phone>" +
					"  <product>N4 Marine</product>" +
					"  <feature name=\"CORE_FEAT\" expires=\"NEVER\" />" +
					"  <feature name=\"DECKING\" expires=\"NEVER\" />" +
					"  <feature name=\"AUTO_RTG\" expires=\"NEVER\" />" +
					"  <scopeName1>OPR1</scopeName1>" +
					"  <scopeName2>CPX11</scopeName2>" +
					"  <scopeName3>FCY111</scopeName3>" +
					"  <buildNumber>1.8.1</buildNumber>" +
					"</license>");
		}).throwIfError();
	}
}
