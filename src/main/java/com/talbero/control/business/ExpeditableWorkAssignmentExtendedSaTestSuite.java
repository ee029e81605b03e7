/*
 * Tests the control facade's isExpeditableWorkAssignment for an AGV work assignment whose AGV has
 * been put in the ATPARALLELBUFFER job step. The cases vary what already sits on the vessel at or
 * below the planned load slot, and the two hatch-clerk settings for any-AGV and stow-factor
 * matching. setUp purges moves, AGVs and the fixed test units, stores single and twin load-job
 * data in _data and _twinData, and saves both settings so tearDown can write them back. Each test
 * writes the settings, resets the shared data, places placeholder or swap units, dispatches the
 * carry instruction, arrives the AGV at the ASC, moves it to the parallel buffer and asserts the
 * facade's answer.
 */
package com.talbero.control.business;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CarrierModeEnum;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.provider.TwinCntrMoveDataProvider;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.util.ExpediterUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.vessel.VesselConfig;
import com.talbero.vessel.business.atoms.VesselTypeEnum;
import com.talbero.vessel.business.operation.VesselClass;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Tests isExpeditableWorkAssignment while units are placed on or around the vessel plan position
 * of the work assignment.
 */
public class ExpeditableWorkAssignmentExtendedSaTestSuite extends BaseControlTestCase {
	/**
	 * Single-unit load job shared by the non-twin tests; it is set once by setTestData and
	 * afterwards reset in place by resetTestData(false) rather than replaced.
	 */
	private BasicVesselLoadJobTestData _data;
	/**
	 * Twin load job reset and used by testExpeditableWithTwinUnitsNotLoadableAtPlanPosition; the
	 * two twin swap tests build their own data from the XML provider instead.
	 */
	private BasicVesselTwinLoadJobTestData _twinData;

	/**
	 * Used both as the vessel visit id and as the vessel class id and name in resetTestData, so
	 * the load jobs target a visit whose class carries the bin model read from FILE_LOCATION.
	 */
	private static final String CV_ID = "C11";
	public static final String FETCH_CHE_NAME = "ASC01";
	public static final String PUT_CHE_NAME = "QC101";
	/**
	 * Short name of the carry CHE that the single-unit and twin tests move to the parallel buffer
	 * before asking whether its work assignment is expeditable.
	 */
	public static final String CARRY_CHE_NAME = "AGV01";
	private static final String UNIT_ID_1 = "TEST10000010";
	private static final String UNIT_ID_2 = "TEST10000020";
	/**
	 * Unit created directly on the vessel to occupy a slot; setUp purges it, and the swap tests
	 * purge it again right before recreating it so the id never exists twice.
	 */
	private static final String UNIT_PLACEHOLDER = "TEST11111111";
	/**
	 * Yard unit that the swap tests plan for loading to DESTINATION_SWAP_SINGLE, giving the
	 * carried unit a candidate to trade places with.
	 */
	private static final String UNIT_SWAP_CANDIDATE_SINGLE = "TEST10000030";
	private static final String DESTINATION_SWAP_SINGLE = "010682";

	/**
	 * Passed to changeModelForYard1111 before the first session of setUp is opened.
	 */
	private static final String MODEL_NAME = "EXPEX";
	protected static final String FILE_LOCATION = "testdata/APL.C11.nsd";
	/**
	 * Provider file read by TwinCntrMoveDataProvider; the twin swap tests read entries keyed "101"
	 * and "102" from the returned map, so both must exist in the file.
	 */
	private static final String TEST_TWIN_LOAD_SWAP_DATA_XML = "testdata/VesselTwinLoadSwapTestData.xml";

	/**
	 * Takes the test name and hands it to the base test case unchanged.
	 */
	public ExpeditableWorkAssignmentExtendedSaTestSuite(@NotNull String inS) {
		super(inS);
	}

	@Override
	protected void setUp() throws Exception {
		// The model switch comes first, so every purge and data setup below follows it.
		changeModelForYard1111(MODEL_NAME);
		OptimizationTestUtils.loadSystemProvidedProblemSolutions();
		startHibernateAtYard1111();
		// Moves, history, AGVs and the fixed unit ids are purged in one session so leftovers with
		// the same ids are gone before new data is built.
		ControlTestUtils.purgeMovesAndHistory();
		ControlTestUtils.purgeAllAgvs();
		ControlTestUtils.purgeUnit(UNIT_ID_1);
		ControlTestUtils.purgeUnit(UNIT_ID_2);
		ControlTestUtils.purgeUnit(UNIT_PLACEHOLDER);
		endHibernate();

		// On this first call _data is still null, so the given object is kept; every later call in
		// a test body finds it set and takes the reset path instead.
		setTestData(BasicVesselLoadJobTestData.getVesselLoadJobTestData());
		setTwinTestData(BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData());
		startHibernateAtYard1111();
		// The live values are captured here so tearDown can restore them, since every test
		// overwrites both settings with its own values.
		_allowAnyAgvSetting = (Boolean)getSetting(VesselConfig.CRANE_HATCHCLERK_ALLOW_ANY_AGV_FROM_PARALLELBUFFER);
		_allowSwappingSetting = (Boolean)getSetting(VesselConfig.CRANE_HATCHCLERK_ALLOW_UNIT_LOAD_WITH_MATCHING_STOWFACTORS);
		endHibernate();
		// super.setUp runs only after the local purge, data and settings work, each of which sits
		// in its own session bracket.
		super.setUp();

		// DEBUG level on the expediter, manager, utility, dispatcher, transfer-zone and claims
		// classes makes their log lines from the facade call show in the test run.
		LOGGER.getLogger(ExpediterUtils.class.getName()).setLevel(Level.DEBUG);
		LOGGER.getLogger(ControlManagerPea.class.getName()).setLevel(Level.DEBUG);
		LOGGER.getLogger(ControlUtils.class.getName()).setLevel(Level.DEBUG);
		LOGGER.getLogger(ControlDispatcherPea.class.getName()).setLevel(Level.DEBUG);
		LOGGER.getLogger(TransferZoneWorkInstructionProvider.class.getName()).setLevel(Level.DEBUG);
		LOGGER.getLogger(TransferClaimsManagerPea.class.getName()).setLevel(Level.DEBUG);
		// Event distribution stays off for the whole test and is switched back on as the first
		// step of tearDown.
		EventBusTestUtils.setEventDistribution(false);
	}

	@Override
	protected void tearDown() throws Exception {
		// Restored before the session work below, so the switch is back on even if writing the
		// settings throws.
		EventBusTestUtils.setEventDistribution(true);
		startHibernateAtYard1111();
		// Writes back the values read in setUp, undoing whatever the test body set.
		setSetting(VesselConfig.CRANE_HATCHCLERK_ALLOW_ANY_AGV_FROM_PARALLELBUFFER, _allowAnyAgvSetting);
		setSetting(VesselConfig.CRANE_HATCHCLERK_ALLOW_UNIT_LOAD_WITH_MATCHING_STOWFACTORS, _allowSwappingSetting);
		endHibernate();

		super.tearDown();
	}

	/**
	 * Tests isExpeditableWorkAssignment when:
	 * The work assignment has a unit that can be loaded at marked the plan position.
	 *
	 * @throws BizViolation on failure
	 */
	public void testExpeditableWithUnitLoadableAtPlanPosition() throws BizViolation {
		// Both settings are written as false in their own session before the data is reset; this
		// test places nothing on the vessel.
		startHibernateAtYard1111();
		setSetting(VesselConfig.CRANE_HATCHCLERK_ALLOW_ANY_AGV_FROM_PARALLELBUFFER, false);
		setSetting(VesselConfig.CRANE_HATCHCLERK_ALLOW_UNIT_LOAD_WITH_MATCHING_STOWFACTORS, false);
		endHibernate();

		// setUp already stored _data, so this call resets the existing job data (vessel class,
		// destination visit, yard layout) and the new object passed in is not kept.
		setTestData(new BasicVesselLoadJobTestData());

		startHibernateAtYard1111();
		UserContext userContext = ContextHelper.getThreadUserContext();
		// Dispatch must come first because arriveAgvAtAscToLoad takes the carry work assignment
		// read back from the dispatched instruction.
		_data.dispatchCarryWi();
		_data.arriveAgvAtAscToLoad(_data.getCarryWaFromWi());
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		endHibernate();
		// moveAgvToParallelBuffer opens and ends its own session, so it is called after
		// endHibernate here.
		moveAgvToParallelBuffer(CARRY_CHE_NAME);
		// A Java assert only runs when assertions are enabled with -ea; otherwise a null context
		// reaches the facade unchecked.
		assert userContext != null;
		// The facade is called outside any session, using the context captured while one was open.
		Boolean isExpeditable = getControlBizFacade().isExpeditableWorkAssignment(userContext, mc, _data.getCarryWaGkey());
		LOGGER.warn("Is WorkAssignment " + _data.getCarryWaGkey() + " expeditable? " + isExpeditable);
		// assertTrue unboxes the Boolean, so a null result ends with a NullPointerException
		// instead of this message.
		assertTrue("WorkAssignment " + _data.getCarryWaGkey() + " is not expeditable when it should be.", isExpeditable);
	}

	/**
	 * Tests isExpeditableWorkAssignment when:
	 * The work assignment has a unit that cannot be placed at the planned place.
	 *
	 * @throws BizViolation on failure
	 */
	public void testExpeditableWithUnitNotLoadableAtPlanPosition() throws BizViolation {
		startHibernateAtYard1111();
		setSetting(VesselConfig.CRANE_HATCHCLERK_ALLOW_ANY_AGV_FROM_PARALLELBUFFER, false);
		setSetting(VesselConfig.CRANE_HATCHCLERK_ALLOW_UNIT_LOAD_WITH_MATCHING_STOWFACTORS, false);
		endHibernate();

		setTestData(new BasicVesselLoadJobTestData());

		startHibernateAtYard1111();
		// Occupies slot 010182 of visit C11 with the placeholder before dispatch, the only step
		// that differs from the previous test.
		ControlTestUtils.createUnitOnVessel(UNIT_PLACEHOLDER, "4200", "C11", "010182");
		endHibernate();
		
		startHibernateAtYard1111();
		UserContext userContext = ContextHelper.getThreadUserContext();
		_data.dispatchCarryWi();
		_data.arriveAgvAtAscToLoad(_data.getCarryWaFromWi());
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		endHibernate();
		moveAgvToParallelBuffer(CARRY_CHE_NAME);
		assert userContext != null;
		Boolean isExpeditable = getControlBizFacade().isExpeditableWorkAssignment(userContext, mc, _data.getCarryWaGkey());
		LOGGER.warn("Is WorkAssignment " + _data.getCarryWaGkey() + " expeditable? " + isExpeditable);
		// Boolean.TRUE.equals counts both false and null as not expeditable.
		assertTrue("WorkAssignment " + _data.getCarryWaGkey() + " is expeditable when it should not be.", !Boolean.TRUE.equals(isExpeditable));
	}

	/**
	 * Tests isExpeditableWorkAssignment when the unit is not placed in the plan position and there is
	 * more than one vessel visit of the same vessel class.
	 *
	 * @throws BizViolation on failure
	 */
	public void testExpeditableForTwoVVWithSameVesselClass() throws BizViolation {
		// Equipment id of the unit placed on the second vessel visit.
		String belowTierCtr = "CTU2203001";
		startHibernateAtYard1111();
		// Purged by equipment id so a unit left from an earlier run does not collide with the one
		// created below.
		InventoryTestUtils.purgeUnitsByEqId(belowTierCtr);
		setSetting(VesselConfig.CRANE_HATCHCLERK_ALLOW_ANY_AGV_FROM_PARALLELBUFFER, false);
		setSetting(VesselConfig.CRANE_HATCHCLERK_ALLOW_UNIT_LOAD_WITH_MATCHING_STOWFACTORS, false);
		endHibernate();

		// Creating second vessel visit with same vessel class
		startHibernateAtYard1111();
		// Calls this class's own createUnitOnVessel, which creates visit CTVV with vessel class
		// C11, so two visits share the class and slot 010182 is occupied on CTVV only.
		createUnitOnVessel(belowTierCtr, "CTVV", "C11", "010182");
		endHibernate();

		setTestData(new BasicVesselLoadJobTestData());

		startHibernateAtYard1111();

		//set slot near planned slot.
		String posWithTierAboveDestination = "010183";
		Facility threadFacility = ContextHelper.getThreadFacility();
		CarrierVisit vesselVisit = CarrierVisit.findVesselVisit(threadFacility, CV_ID);
		// Builds the position on the C11 visit with AFT door direction, then writes it onto the
		// carry instruction.
		LocPosition vesselPosition = LocPosition.createVesselPosition(vesselVisit, posWithTierAboveDestination, DoorDirectionEnum.AFT.getKey(), true);
		_data.getCarryWi().updateWiPosition(vesselPosition);
		endHibernate();

		startHibernateAtYard1111();
		UserContext userContext = ContextHelper.getThreadUserContext();
		_data.dispatchCarryWi();
		_data.arriveAgvAtAscToLoad(_data.getCarryWaFromWi());
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		endHibernate();
		moveAgvToParallelBuffer(CARRY_CHE_NAME);
		assert userContext != null;
		Boolean isExpeditable = getControlBizFacade().isExpeditableWorkAssignment(userContext, mc, _data.getCarryWaGkey());
		LOGGER.warn("Is WorkAssignment " + _data.getCarryWaGkey() + " expeditable? " + isExpeditable);

		// Expected false even though CTVV holds a unit at 010182, the same answer
		// testExpeditableNoRobUnderUnitPlannedTier expects with no unit there at all.
		assertTrue("WorkAssignment " + _data.getCarryWaGkey() + " is expeditable when it should not be.", !Boolean.TRUE.equals(isExpeditable));
	}

	/**
	 * Tests isExpeditableWorkAssignment when:
	 * The work instruction is moved to the tier above the destination slot and there is no unit
	 * below it in the planned tier.
	 *
	 * @throws BizViolation on failure
	 */
	public void testExpeditableNoRobUnderUnitPlannedTier() throws BizViolation {
		startHibernateAtYard1111();
		setSetting(VesselConfig.CRANE_HATCHCLERK_ALLOW_ANY_AGV_FROM_PARALLELBUFFER, false);
		setSetting(VesselConfig.CRANE_HATCHCLERK_ALLOW_UNIT_LOAD_WITH_MATCHING_STOWFACTORS, false);
		endHibernate();

		setTestData(new BasicVesselLoadJobTestData());

		startHibernateAtYard1111();

		//set slot near planned slot.
		String posWithTierAboveDestination = "010183";
		Facility threadFacility = ContextHelper.getThreadFacility();
		CarrierVisit vesselVisit = CarrierVisit.findVesselVisit(threadFacility, CV_ID);
		LocPosition vesselPosition = LocPosition.createVesselPosition(vesselVisit, posWithTierAboveDestination, DoorDirectionEnum.AFT.getKey(), true);
		_data.getCarryWi().updateWiPosition(vesselPosition);
		endHibernate();

		startHibernateAtYard1111();
	    UserContext userContext = ContextHelper.getThreadUserContext();
	    _data.dispatchCarryWi();
	    _data.arriveAgvAtAscToLoad(_data.getCarryWaFromWi());
	    MessageCollector mc = MessageCollectorFactory.createMessageCollector();
	    endHibernate();
	    moveAgvToParallelBuffer(CARRY_CHE_NAME);
	    assert userContext != null;
	    Boolean isExpeditable = getControlBizFacade().isExpeditableWorkAssignment(userContext, mc, _data.getCarryWaGkey());
	    LOGGER.warn("Is WorkAssignment " + _data.getCarryWaGkey() + " expeditable? " + isExpeditable);
	    // Expected not expeditable with 010182 empty; the next test adds a unit there and expects
	    // true.
	    assertTrue("WorkAssignment " + _data.getCarryWaGkey() + " is expeditable when it should not be.", !Boolean.TRUE.equals(isExpeditable));
	}

	/**
	 * Tests isExpeditableWorkAssignment when:
	 * The work instruction is moved to the tier above the destination slot and a placeholder unit
	 * is created below it in the planned tier.
	 *
	 * @throws BizViolation on failure
	 */
	public void testExpeditableHasRobUnderUnitPlannedTier() throws BizViolation {
		startHibernateAtYard1111();
		setSetting(VesselConfig.CRANE_HATCHCLERK_ALLOW_ANY_AGV_FROM_PARALLELBUFFER, false);
		setSetting(VesselConfig.CRANE_HATCHCLERK_ALLOW_UNIT_LOAD_WITH_MATCHING_STOWFACTORS, false);
		endHibernate();

		setTestData(new BasicVesselLoadJobTestData());

		startHibernateAtYard1111();

		//set slot near planned slot.
		String posWithTierAboveDestination = "010183";
		Facility threadFacility = ContextHelper.getThreadFacility();
		CarrierVisit vesselVisit = CarrierVisit.findVesselVisit(threadFacility, CV_ID);
		LocPosition vesselPosition = LocPosition.createVesselPosition(vesselVisit, posWithTierAboveDestination, DoorDirectionEnum.AFT.getKey(), true);
		_data.getCarryWi().updateWiPosition(vesselPosition);

		// Created in the same session as the reposition, so the placeholder at 010182 on C11
		// exists before dispatch; this single difference from the previous test flips the expected
		// result to true.
		ControlTestUtils.createUnitOnVessel(UNIT_PLACEHOLDER, "4200", CV_ID, "010182");
		endHibernate();
		startHibernateAtYard1111();
		UserContext userContext = ContextHelper.getThreadUserContext();
		_data.dispatchCarryWi();
		_data.arriveAgvAtAscToLoad(_data.getCarryWaFromWi());
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		endHibernate();
		moveAgvToParallelBuffer(CARRY_CHE_NAME);
		assert userContext != null;
		Boolean isExpeditable = getControlBizFacade().isExpeditableWorkAssignment(userContext, mc, _data.getCarryWaGkey());
		LOGGER.warn("Is WorkAssignment " + _data.getCarryWaGkey() + " expeditable? " + isExpeditable);
		// Boolean.TRUE.equals makes a null result fail this assertion rather than throw.
		assertTrue("WorkAssignment " + _data.getCarryWaGkey() + " is not expeditable when it should be.", Boolean.TRUE.equals(isExpeditable));
	}

	/**
	 * Tests isExpeditableWorkAssignment when:
	 * The work assignment has twin units that cannot be placed at the planned place.
	 *
	 * @throws BizViolation on failure
	 */
	public void testExpeditableWithTwinUnitsNotLoadableAtPlanPosition() throws BizViolation {
		startHibernateAtYard1111();
		setSetting(VesselConfig.CRANE_HATCHCLERK_ALLOW_ANY_AGV_FROM_PARALLELBUFFER, false);
		setSetting(VesselConfig.CRANE_HATCHCLERK_ALLOW_UNIT_LOAD_WITH_MATCHING_STOWFACTORS, false);
		endHibernate();

		// Resets the twin data in place because setUp already stored _twinData; both destination
		// visit ids are pointed at C11.
		setTwinTestData(new BasicVesselTwinLoadJobTestData());

		startHibernateAtYard1111();
		// Occupies slot 030282 on C11; the lookup below confirms this is the second carry
		// instruction's to-position.
		ControlTestUtils.createUnitOnVessel(UNIT_PLACEHOLDER, "4200", CV_ID, "030282");
		endHibernate();

		UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
		startHibernateAtYard1111();
		List<UnitFacilityVisit> existingLoadUnits =
				unitFinder.findUfvsByCarrierPosition(WiMoveKindEnum.VeslLoad, _twinData.getCarryWi2().getWiToPosition());
		LOGGER.debug("Existing units found at " + _twinData.getCarryWi2().getWiToPosition() + ": " + existingLoadUnits);
		assertTrue("Placeholder unit not created as expected on the vessel.", !existingLoadUnits.isEmpty());
		endHibernate();

		startHibernateAtYard1111();
		UserContext userContext = ContextHelper.getThreadUserContext();
		// The twin flow dispatches and arrives without passing a work assignment, unlike the
		// single-unit flow above.
		_twinData.dispatchTwinnedCarryWi();
		_twinData.arriveAgvToAscToLoad();
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		endHibernate();
		moveAgvToParallelBuffer(CARRY_CHE_NAME);
		assert userContext != null;
		Boolean isExpeditable = getControlBizFacade().isExpeditableWorkAssignment(userContext, mc, _twinData.getCarryWaGkey());
		LOGGER.warn("Is WorkAssignment " + _twinData.getCarryWaGkey() + " expeditable? " + isExpeditable);
		// The negation unboxes the result, so a null answer throws instead of failing with this
		// message.
		assertTrue("WorkAssignment " + _twinData.getCarryWaGkey() + " is expeditable when it should not be.", !isExpeditable);
	}

	/**
	 * Tests isExpeditableWorkAssignment when:
	 * The work assignment has a unit that is swappable.
	 *
	 * @throws BizViolation on failure
	 */
	public void testExpeditableWithUnitSwappable() throws BizViolation {
		startHibernateAtYard1111();
		setSetting(VesselConfig.CRANE_HATCHCLERK_ALLOW_ANY_AGV_FROM_PARALLELBUFFER, false);
		// Unlike the earlier tests, the stow-factor setting is true here and in the weight variant
		// below.
		setSetting(VesselConfig.CRANE_HATCHCLERK_ALLOW_UNIT_LOAD_WITH_MATCHING_STOWFACTORS, true);
		endHibernate();

		setTestData(new BasicVesselLoadJobTestData());

		startHibernateAtYard1111();
		// Purging before creating lets the placeholder at 010182 be recreated even though setUp
		// already purged it.
		ControlTestUtils.purgeUnit(UNIT_PLACEHOLDER);
		ControlTestUtils.createUnitOnVessel(UNIT_PLACEHOLDER, "4200", "C11", "010182");
		endHibernate();

		startHibernateAtYard1111();
		// The point of work is found from the put CHE's id; the swap candidate's load plan below
		// is tied to it.
		PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(_data.getPutChe().getCheId(), ContextHelper.getThreadYard());

		//Create unit to swap
		ControlTestUtils.purgeUnit(UNIT_SWAP_CANDIDATE_SINGLE);
		// Candidate created in the yard at 010141.1 with the same type "4200" as the placeholder,
		// then planned onto the job's visit at DESTINATION_SWAP_SINGLE.
		UnitYardVisit uyv = ControlTestUtils.createUnitInYard(UNIT_SWAP_CANDIDATE_SINGLE, "4200", "010141.1");
		ControlTestUtils.planUnitLoad(uyv, _data.getCvId(), DESTINATION_SWAP_SINGLE, pow);
		endHibernate();

		startHibernateAtYard1111();
		UserContext userContext = ContextHelper.getThreadUserContext();
	    _data.dispatchCarryWi();
	    _data.arriveAgvAtAscToLoad(_data.getCarryWaFromWi());
	    MessageCollector mc = MessageCollectorFactory.createMessageCollector();
	    endHibernate();
	    moveAgvToParallelBuffer(CARRY_CHE_NAME);
	    assert userContext != null;
	    Boolean isExpeditable = getControlBizFacade().isExpeditableWorkAssignment(userContext, mc, _data.getCarryWaGkey());
	    LOGGER.warn("Is WorkAssignment " + _data.getCarryWaGkey() + " expeditable? " + isExpeditable);
	    // Expected true: the plan slot is taken, but a planned candidate exists and the swap
	    // setting is on.
	    assertTrue("WorkAssignment " + _data.getCarryWaGkey() + " is not expeditable when it should be.", isExpeditable);
	}

	/**
	 * Tests isExpeditableWorkAssignment when:
	 * The work assignment has a unit that cannot be swapped due to the weight condition.
	 *
	 * @throws BizViolation on failure
	 */
	public void testExpeditableWithUnitNotSwappableDueToWeight() throws BizViolation {
		startHibernateAtYard1111();
		setSetting(VesselConfig.CRANE_HATCHCLERK_ALLOW_ANY_AGV_FROM_PARALLELBUFFER, false);
		setSetting(VesselConfig.CRANE_HATCHCLERK_ALLOW_UNIT_LOAD_WITH_MATCHING_STOWFACTORS, true);
		endHibernate();

		setTestData(new BasicVesselLoadJobTestData());

		startHibernateAtYard1111();
		// The carried unit's weight is fixed at 12000 kg first, so the candidate weight below
		// derives from a known value.
		_data.getUfv().getUfvUnit().updateGoodsAndCtrWtKg(12000D);
		endHibernate();

		startHibernateAtYard1111();
		ControlTestUtils.purgeUnit(UNIT_PLACEHOLDER);
		ControlTestUtils.createUnitOnVessel(UNIT_PLACEHOLDER, "4200", "C11", "010182");
		endHibernate();

		startHibernateAtYard1111();
		PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(_data.getPutChe().getCheId(), ContextHelper.getThreadYard());
		//Create unit to swap
		ControlTestUtils.purgeUnit(UNIT_SWAP_CANDIDATE_SINGLE);
		UnitYardVisit uyv = ControlTestUtils.createUnitInYard(UNIT_SWAP_CANDIDATE_SINGLE, "4200", "010141.1");
		Double matchWeight = _data.getUfv().getUfvUnit().getUnitGoodsAndCtrWtKg();
		// Worked example: 1.2 × 12000 = 14400 kg for the candidate, 2400 kg above the carried
		// unit; this is the only difference from testExpeditableWithUnitSwappable.
		uyv.getUyvUfv().getUfvUnit().updateGoodsAndCtrWtKg(1.2 * matchWeight); //Overweight by 20% so swap should fail
		ControlTestUtils.planUnitLoad(uyv, _data.getCvId(), DESTINATION_SWAP_SINGLE, pow);
		endHibernate();

		startHibernateAtYard1111();
		UserContext userContext = ContextHelper.getThreadUserContext();
	    _data.dispatchCarryWi();
	    _data.arriveAgvAtAscToLoad(_data.getCarryWaFromWi());
	    MessageCollector mc = MessageCollectorFactory.createMessageCollector();
	    endHibernate();
	    moveAgvToParallelBuffer(CARRY_CHE_NAME);
	    assert userContext != null;
	    Boolean isExpeditable = getControlBizFacade().isExpeditableWorkAssignment(userContext, mc, _data.getCarryWaGkey());
	    LOGGER.warn("Is WorkAssignment " + _data.getCarryWaGkey() + " expeditable? " + isExpeditable);
	    // assertFalse also unboxes, so a null result throws rather than passing.
	    assertFalse("WorkAssignment " + _data.getCarryWaGkey() + " is expeditable when it should not be.", isExpeditable);
	}

	/**
	 * Tests isExpeditableWorkAssignment when:
	 * The work assignment has twin units that can be placed at the swapped in twin units after parallel
	 * staging area.
	 *
	 * @throws BizViolation on failure
	 */
	public void testExpeditableWithTwinUnitsSwappable() throws BizViolation {
		startHibernateAtYard1111();
		setSetting(VesselConfig.CRANE_HATCHCLERK_ALLOW_ANY_AGV_FROM_PARALLELBUFFER, false);
		setSetting(VesselConfig.CRANE_HATCHCLERK_ALLOW_UNIT_LOAD_WITH_MATCHING_STOWFACTORS, true);
		endHibernate();

		startHibernateAtYard1111();
		// The fixed unit ids and the placeholder are purged in one session before the provider
		// data creates any units.
		ControlTestUtils.purgeUnit("TEST0000001");
		ControlTestUtils.purgeUnit("TEST0000002");
		ControlTestUtils.purgeUnit("TEST0000003");
		ControlTestUtils.purgeUnit("TEST0000004");
		ControlTestUtils.purgeUnit(UNIT_PLACEHOLDER);
		endHibernate();

		// Map keyed by test-data id; only non-empty is asserted, so a missing "101" or "102"
		// surfaces as a NullPointerException at get below.
		Map<String, BasicVesselTwinLoadJobTestData> vesselTwinLoadTestData =
				TwinCntrMoveDataProvider.getVesselTwinLoadTestData(TEST_TWIN_LOAD_SWAP_DATA_XML);
		assertNotNull("No BasicVesselTwinLoadJobTestData objects returned for data provider for VesselTwinLoadTestData.xml",
				vesselTwinLoadTestData);
		assertFalse("No BasicVesselTwinLoadJobTestData objects returned for data provider for VesselTwinLoadTestData.xml",
				vesselTwinLoadTestData.isEmpty());

		startHibernateAtYard1111();
		BasicVesselTwinLoadJobTestData twinData1 = vesselTwinLoadTestData.get("101");
		// Only twinData1 sets up the yard and CHEs; twinData2 copies its put and carry CHE keys
		// and only creates units, so both jobs share one crane and one AGV.
		twinData1.initYardAndChes();
		twinData1.initUnits();

		BasicVesselTwinLoadJobTestData twinData2 = vesselTwinLoadTestData.get("102");
		twinData2.setPutChe1Gkey(twinData1.getPutChe1Gkey());
		twinData2.setCarryCheGkey(twinData1.getCarryCheGkey());
		twinData2.initUnits();
		endHibernate();

		startHibernateAtYard1111();
		WorkInstruction agvWi = twinData1.getCarryWi1();
		// Each CheUnitAssignment pairs a unit yard visit key with the instruction's current
		// position; both go into one dispatch list so a single work assignment carries the twin
		// pair.
		CheUnitAssignment first = new CheUnitAssignment(agvWi.getWiUyv().getUyvGkey(), agvWi.getWiPosition());
		List<CheUnitAssignment> dispatch = new ArrayList<>();
		dispatch.add(first);
		WorkInstruction agvWi2 = twinData1.getCarryWi2();
		CheUnitAssignment second = new CheUnitAssignment(agvWi2.getWiUyv().getUyvGkey(), agvWi2.getWiPosition());
		dispatch.add(second);
		// Dispatch with ITV_RECEIVE returns the work assignment, which is then linked back to both
		// instructions; its gkey is what the facade is asked about.
		WorkAssignment agvWa = getControlDispatcher().dispatch(dispatch, twinData1.getCarryCheGkey(), WaMovePurposeEnum.ITV_RECEIVE);
		agvWi.updateWiItvWorkAssignment(agvWa);
		agvWi2.updateWiItvWorkAssignment(agvWa);
		endHibernate();

		startHibernateAtYard1111();
		// The placeholder takes the second instruction's to-position slot on the destination
		// visit, so that twin unit cannot go to its planned slot.
		UnitYardVisit uyv = ControlTestUtils.createUnitOnVessel(UNIT_PLACEHOLDER, "4200",
				twinData1.getDest1CvId(), agvWi2.getWiToPosition().getPosSlot());
		LOGGER.warn("Created unit on vessel: " + uyv);
		endHibernate();

		UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
		startHibernateAtYard1111();
		// The visit is resolved by mode and id because this lookup takes the visit gkey plus a
		// slot string rather than a position.
		CarrierVisit cv =
				CarrierVisit.resolveCv(ContextHelper.getThreadFacility(), CarrierModeEnum.VESSEL, twinData1.getDest1CvId());
		List<UnitFacilityVisit> existingLoadUnits =
				unitFinder.findUfvsByCarrierPosition(cv.getCvGkey(), agvWi2.getWiToPosition().getPosSlot());
		LOGGER.debug("Existing units found at " + agvWi2.getWiToPosition().getPosSlot() + ": " + existingLoadUnits);
		assertTrue("Placeholder unit not created as expected on the vessel.", !existingLoadUnits.isEmpty());
		endHibernate();

		startHibernateAtYard1111();
		// Arrival and the parallel-buffer move run in separate sessions; moveAgvToParallelBuffer
		// also starts and ends its own.
		twinData1.arriveAgvToAscToLoad();
		endHibernate();

		startHibernateAtYard1111();
		moveAgvToParallelBuffer(twinData1.getCarryChe().getCheShortName());
		endHibernate();

		startHibernateAtYard1111();
	    UserContext userContext = ContextHelper.getThreadUserContext();
	    assert userContext != null;
	    MessageCollector mc = MessageCollectorFactory.createMessageCollector();
	    endHibernate();
	    // The facade is called outside any session with the context captured in the bracket above.
	    Boolean isExpeditable = getControlBizFacade().isExpeditableWorkAssignment(userContext, mc, agvWa.getWorkassignmentGkey());
	    LOGGER.warn("Is WorkAssignment " + agvWa.getWorkassignmentGkey() + " expeditable? " + isExpeditable);
	    // Expected true; testExpeditableWithTwinUnitsNotSwappable repeats every step and differs
	    // only by de-twinning twinData2 before this call.
	    assertTrue("WorkAssignment " + agvWa.getWorkassignmentGkey() + " is not expeditable when it should be.", Boolean.TRUE.equals(isExpeditable));
	}

	/**
	 * Tests isExpeditableWorkAssignment when:
	 * The work assignment has twin units that cannot be placed at the swapped in twin units after parallel
	 * staging area.
	 *
	 * @throws BizViolation on failure
	 */
	public void testExpeditableWithTwinUnitsNotSwappable() throws BizViolation {
		startHibernateAtYard1111();
		setSetting(VesselConfig.CRANE_HATCHCLERK_ALLOW_ANY_AGV_FROM_PARALLELBUFFER, false);
		setSetting(VesselConfig.CRANE_HATCHCLERK_ALLOW_UNIT_LOAD_WITH_MATCHING_STOWFACTORS, true);
		endHibernate();

		startHibernateAtYard1111();
		ControlTestUtils.purgeUnit("TEST0000001");
		ControlTestUtils.purgeUnit("TEST0000002");
		ControlTestUtils.purgeUnit("TEST0000003");
		ControlTestUtils.purgeUnit("TEST0000004");
		ControlTestUtils.purgeUnit(UNIT_PLACEHOLDER);
		endHibernate();

		Map<String, BasicVesselTwinLoadJobTestData> vesselTwinLoadTestData =
				TwinCntrMoveDataProvider.getVesselTwinLoadTestData(TEST_TWIN_LOAD_SWAP_DATA_XML);
		assertNotNull("No BasicVesselTwinLoadJobTestData objects returned for data provider for VesselTwinLoadTestData.xml",
				vesselTwinLoadTestData);
		assertFalse("No BasicVesselTwinLoadJobTestData objects returned for data provider for VesselTwinLoadTestData.xml",
				vesselTwinLoadTestData.isEmpty());

		startHibernateAtYard1111();
		BasicVesselTwinLoadJobTestData twinData1 = vesselTwinLoadTestData.get("101");
		twinData1.initYardAndChes();
		twinData1.initUnits();

		BasicVesselTwinLoadJobTestData twinData2 = vesselTwinLoadTestData.get("102");
		twinData2.setPutChe1Gkey(twinData1.getPutChe1Gkey());
		twinData2.setCarryCheGkey(twinData1.getCarryCheGkey());
		twinData2.initUnits();
		endHibernate();

		startHibernateAtYard1111();
		WorkInstruction agvWi = twinData1.getCarryWi1();
		CheUnitAssignment first = new CheUnitAssignment(agvWi.getWiUyv().getUyvGkey(), agvWi.getWiPosition());
		List<CheUnitAssignment> dispatch = new ArrayList<>();
		dispatch.add(first);
		WorkInstruction agvWi2 = twinData1.getCarryWi2();
		CheUnitAssignment second = new CheUnitAssignment(agvWi2.getWiUyv().getUyvGkey(), agvWi2.getWiPosition());
		dispatch.add(second);
		WorkAssignment agvWa = getControlDispatcher().dispatch(dispatch, twinData1.getCarryCheGkey(), WaMovePurposeEnum.ITV_RECEIVE);
		agvWi.updateWiItvWorkAssignment(agvWa);
		agvWi2.updateWiItvWorkAssignment(agvWa);
		endHibernate();

		startHibernateAtYard1111();
		UnitYardVisit uyv = ControlTestUtils.createUnitOnVessel(UNIT_PLACEHOLDER, "4200",
				twinData1.getDest1CvId(), agvWi2.getWiToPosition().getPosSlot());
		LOGGER.warn("Created unit on vessel: " + uyv);
		endHibernate();

		UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
		startHibernateAtYard1111();
		CarrierVisit cv =
				CarrierVisit.resolveCv(ContextHelper.getThreadFacility(), CarrierModeEnum.VESSEL, twinData1.getDest1CvId());
		List<UnitFacilityVisit> existingLoadUnits =
				unitFinder.findUfvsByCarrierPosition(cv.getCvGkey(), agvWi2.getWiToPosition().getPosSlot());
		LOGGER.debug("Existing units found at " + agvWi2.getWiToPosition().getPosSlot() + ": " + existingLoadUnits);
		assertTrue("Placeholder unit not created as expected on the vessel.", !existingLoadUnits.isEmpty());
		endHibernate();

		startHibernateAtYard1111();
		twinData1.arriveAgvToAscToLoad();
		endHibernate();

		startHibernateAtYard1111();
		LOGGER.warn("Moving Che " + twinData1.getCarryChe().getCheShortName() + " to parallel buffer.");
		moveAgvToParallelBuffer(twinData1.getCarryChe().getCheShortName());
		endHibernate();

		startHibernateAtYard1111();
	    UserContext userContext = ContextHelper.getThreadUserContext();
	    assert userContext != null;
	    MessageCollector mc = MessageCollectorFactory.createMessageCollector();
	    endHibernate();

		//De-twin second CHE instruction so that this does not end up as a twin swap.
		startHibernateAtYard1111();
	    LOGGER.warn("Detwinning " + twinData2.getCarryWi1() + " so that twin swap should not be possible.");
		deTwinWis(twinData2.getCarryWi1());
		endHibernate();

		Boolean isExpeditable = getControlBizFacade().isExpeditableWorkAssignment(userContext, mc, agvWa.getWorkassignmentGkey());
	    LOGGER.warn("Is WorkAssignment " + agvWa.getWorkassignmentGkey() + " expeditable? " + isExpeditable);
	    // Boolean.TRUE.equals counts both false and null as not expeditable.
	    assertTrue("WorkAssignment " + agvWa.getWorkassignmentGkey() + " is expeditable when it should not be.", !Boolean.TRUE.equals(isExpeditable));
	}

     /**
     * Sets the che's job step state to ATPARALLELBUFFER.
     *
     * @param inAgv short name of the che
     */

    private void moveAgvToParallelBuffer(String inAgv) {
          // The CHE is found by short name in the thread yard, and only its job step state
          // changes; no work assignment or position is touched, all within this method's own
          // session bracket.
          startHibernateAtYard1111();
           Che agv = Che.findCheByShortName(inAgv, ContextHelper.getThreadYard());
           agv.setCheJobStepStateEnum(CheJobStepStateEnum.ATPARALLELBUFFER);
           LOGGER.warn("Che " + inAgv + " at JobStepStateEnum: " + agv.getCheJobStepStateEnum() + "\n");
           endHibernate();
    }

	/**
	 * Creates or obtains test vessel visit inCvId with class inVesselClass, brings it to WORKING,
	 * and makes a loaded unit whose positions are inSlot on that visit.
	 */
	private UnitFacilityVisit createUnitOnVessel(String inUnitId, String inCvId,
			String inVesselClass, String inSlot) throws BizViolation {
		CarrierVisit vesselVisit = BaseArgoTestCase.createTestVesselVisit(inCvId, inVesselClass, "POPEYE",
				ContextHelper.getThreadFacility());
		// The two checks run in sequence, so a CREATED or INBOUND visit goes to ARRIVED and then
		// straight on to WORKING, an ARRIVED visit gets only the second step, and other phases
		// stay as they are.
		if (vesselVisit.getCvVisitPhase() == CarrierVisitPhaseEnum.CREATED
				|| vesselVisit.getCvVisitPhase() == CarrierVisitPhaseEnum.INBOUND) {
			vesselVisit.safelyUpdateVisitPhase(CarrierVisitPhaseEnum.ARRIVED);
		}

		if (vesselVisit.getCvVisitPhase().equals(CarrierVisitPhaseEnum.ARRIVED)) {
			vesselVisit.safelyUpdateVisitPhase(CarrierVisitPhaseEnum.WORKING);
		}

		CarrierVisit genTruck = CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex());

		// The unit is made in S60_LOADED with type "2200" whatever the caller passes, with the
		// thread complex's generic truck visit as the other carrier.
		UnitFacilityVisit ufv =
				InventoryTestUtils.makeUfv(inUnitId, "2200", UfvTransitStateEnum.S60_LOADED, vesselVisit, genTruck, null);
		assertNotNull("ufv is null", ufv);

		// The arrive position and the last known position are both set to the same slot on the
		// visit.
		LocPosition vesselPosition = LocPosition.createLocPosition(vesselVisit, inSlot, DoorDirectionEnum.AFT.getKey());
		ufv.updateArrivePosition(vesselPosition);
		ufv.updateLastKnownPositionForCargo(vesselPosition);
		return ufv;
	}

	/**
	 * Wraps one work assignment gkey under ArgoField.WORKASSIGNMENT_GKEY and builds the event map
	 * from it.
	 */
	protected Map<String, Object> handlerInputMap(Serializable inWorkAssignmentGkey) {
		Map<MetafieldId, Serializable> waFieldMap = new HashMap<>();
		waFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, inWorkAssignmentGkey);
		return handlerInputMapInner(waFieldMap);
	}

	/**
	 * The returned map has one entry, "WORKFLOW_EVENT", holding a DB_ENTITY_UPDATED bus event for
	 * entity "WorkAssignment" with inParams and the thread user context.
	 */
	protected Map<String, Object> handlerInputMapInner(Map<MetafieldId, Serializable> inParams) {
		BaseBusEvent baseBusEvent = new BaseBusEvent(ContextHelper.getThreadUserContext(),
				BusEventTypeEnum.DB_ENTITY_UPDATED.getName(), "WorkAssignment", ArgoField.WORKASSIGNMENT_GKEY, inParams);
		Map<String, Object> theMap = new HashMap<>();
		theMap.put("WORKFLOW_EVENT", baseBusEvent);
		return theMap;
	}

	/**
	 * The first call stores inData; any later call ignores inData and resets the existing _data.
	 * Because setUp always makes the first call, calls in test bodies reset.
	 */
	private void setTestData(@NotNull BasicVesselLoadJobTestData inData) throws BizViolation {
		if (_data != null) {
			resetTestData(false);
			return;
		}
		_data = inData;
	}

	/**
	 * Same rule as setTestData, but for _twinData and resetTestData(true).
	 */
	private void setTwinTestData(@NotNull BasicVesselTwinLoadJobTestData inData) throws BizViolation {
		if (_twinData != null) {
			resetTestData(true);
			return;
		}
		_twinData = inData;
	}

	private void resetTestData(boolean inTwins) throws BizViolation {
		startHibernateAtYard1111();
		// Finds or creates class C11 as a CELL vessel; only when it has no bin model is one loaded
		// from FILE_LOCATION and flushed, so later resets reuse the stored model.
		VesselClass vesselClass = VesselClass.findOrCreateVesselClass(CV_ID, CV_ID, VesselTypeEnum.CELL);
		assertNotNull(vesselClass);
		if (vesselClass.getVesclassBinModel() == null) {
			vesselClass = ControlTestUtils.setUpVesselClassWithBinModelFromShipFile(CV_ID, FILE_LOCATION, ContextHelper.getThreadUserContext());
			HibernateApi.getInstance().flush();
		}
		// Twin data gets both destination visit ids pointed at C11 before its reset; single data
		// gets its one visit id.
		if (inTwins) {
			_twinData.setDest1CvId(CV_ID);
			_twinData.setDest2CvId(CV_ID);
			_twinData.reset();
		} else {
			_data.setCvId(CV_ID);
			_data.reset();
		}
		// The yard is laid out with parallel buffers on every reset, in the same session as the
		// data reset.
		ControlTestUtils.layoutYardWithParallelBuffers();
		endHibernate();
	}

	/**
	 * Clears the twin flag on an instruction and on its twin companion, saving each; a null input
	 * only logs and returns.
	 */
	private static void deTwinWis(WorkInstruction inWorkInstruction) {
		if (inWorkInstruction == null) {
			LOGGER.debug("Detwin WI, inWorkInstruction is null");
			return;
		}
		// The companion is fetched before the flag on inWorkInstruction is cleared.
		WorkInstruction twinWi = inWorkInstruction.getTwinCompanion(true);
		LOGGER.info("Detwin WI, clearing twin WITH "
				+ inWorkInstruction.getWiTwinWith().getName()
				+ " flag from " + inWorkInstruction.describeWi()
				+ ", twin companion " + (twinWi == null ? "unknown" : twinWi.describeWi()));
		// Set to NONE and saved; when a companion was found it gets the same update, so neither
		// instruction keeps a twin flag.
		inWorkInstruction.updateWiTwinWith(TwinWithEnum.NONE);
		HibernateApi.getInstance().saveOrUpdate(inWorkInstruction);
		if (twinWi != null) {
			LOGGER.info("Detwin WI, clearing twin WITH "
					+ twinWi.getWiTwinWith().getName()
					+ " flag from " + twinWi.describeWi()
					+ ", twin companion " + inWorkInstruction.describeWi());
			twinWi.updateWiTwinWith(TwinWithEnum.NONE);
			HibernateApi.getInstance().saveOrUpdate(twinWi);
		}
	}

	/**
	 * Defaults are false; setUp overwrites both with the live setting values so tearDown can
	 * restore them.
	 */
	private boolean _allowAnyAgvSetting = false;
	private boolean _allowSwappingSetting = false;

	/**
	 * Logger for this suite; setUp also uses it to set other classes' loggers to DEBUG.
	 */
	private static final Logger LOGGER = LogManager.getLogger(ExpeditableWorkAssignmentExtendedSaTestSuite.class);
}
