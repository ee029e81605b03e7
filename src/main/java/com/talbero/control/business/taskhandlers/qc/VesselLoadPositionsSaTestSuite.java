package com.talbero.control.business.taskhandlers.qc;

import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoConfig;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.FreightKindEnum;
import com.talbero.argo.business.atoms.RestowTypeEnum;
import com.talbero.argo.business.atoms.UnitCategoryEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.VisitDetails;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.reference.LineOperator;
import com.talbero.argo.business.reference.ScopedBizUnit;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.portal.BizRequest;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.CrudDelegate;
import com.talbero.framework.portal.CrudOperation;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.InventoryConfig;
import com.talbero.inventory.business.api.InventoryCargoUtils;
import com.talbero.inventory.business.api.RectifyParms;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.LiftModeEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.UnitVisitStateEnum;
import com.talbero.inventory.business.moves.MoveEvent;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.services.business.api.EventManager;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.vessel.api.VesselVisitField;
import com.talbero.vessel.business.operation.Vessel;
import com.talbero.vessel.business.util.DateUtil;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.Test;

/**
 * This test suite will test Vessel Load operation specific issues like divs and error messages.
 */
public class VesselLoadPositionsSaTestSuite extends BaseVesselLoadPositionTestCase
{
	public VesselLoadPositionsSaTestSuite(String inS)
	{
		super(inS);
	}

	@Override
	protected void setUp() throws Exception
	{
		super.setUp();
		// This runs before every test, ahead of the one-time block, because a test can switch the
		// yard model (the restow discharge test switches to "90149"). Doing it here puts each test
		// back on YARD_MODEL_CODE.
		changeModelForYard1111(YARD_MODEL_CODE);

		// JUnit builds a new instance for each test method, so this static flag limits the problem
		// loading, visit set-up, apron block and QC set-up to the first test of the run. Later
		// instances reach that set-up only through the gkeys held in static fields.
		if (!_testEnvInitialized)
		{
			_testEnvInitialized = true;
			Logger.getLogger(ControlManagerPea.class.getName()).setLevel(Level.DEBUG);
			Logger.getLogger(QcTasks.class.getName()).setLevel(Level.DEBUG);
			Logger.getLogger(VesselLoadHandler.class.getName()).setLevel(Level.DEBUG);
			Logger.getLogger(Vessel.class.getName()).setLevel(Level.DEBUG);
			// Install needed problems and solutions
			OptimizationTestUtils.loadSystemProvidedProblemSolutions();

			// Setup needed arrivals.
			setupTestVesselVisits();
			startHibernateAtYard1111();

			// Apron block
			AbstractBin apronBlock = YardTestUtils.findOrCreateLogicalBlock("APRN",
					YardBlockPurposeEnum.APRN);
			apronBlock.generateBinAncestors();

			// QC
			Che qcChe = ControlTestUtils.initQcChe(QC101, QCTP);
			assertNotNull(qcChe);
			PointOfWork pow = PointOfWork.findPowByChe(qcChe);
			assertNotNull(pow);
			// Only gkeys are kept, because the entities belong to this session. getPow and
			// getQcChe hydrate them again inside each later session.
			_powGkey = pow.getPointofworkGkey();
			_putCheGkey = qcChe.getCheGkey();

			endHibernate();
		}
		// Moves and history are purged before every test. assertServiceEvent takes the first event
		// of a type for the QC CHE, so without this purge it would also see events raised by
		// earlier tests.
		startHibernateAtYard1111();
		ControlTestUtils.purgeMovesAndHistory();
		endHibernate();
		// Turn event distribution off
		EventBusTestUtils.setEventDistribution(false);
	}

	/**
	 * Test the case when AutoDB specifies only vessel as extension.
	 *
	 * @throws BizViolation
	 */
	public void testVesselLoadAutoDbSpecifiesOnlyVessel() throws BizViolation
	{
		// The planned slot is 050382, which the Javadocs read as bay 05, row 03, tier 82. AutoDb
		// sends no visit id, so the unit is expected at the bay-level name "05A", taken from the
		// planned bay, and an incomplete-position event is expected.
		initTestData(CTR_1, "010141.1", "050382", "DLTR01");
		String autodbDestination = "VESSEL";
		// Load unit to some AutoDb/ECI readable position.
		loadUnit(CTR_1, "1000", autodbDestination);

		// Assert that Unit's position has modified to something different than the original position
		assertUfvPosition(false, "05A");

		// assert service event occurred
		assertServiceEventExists(EventEnum.CHE_ERROR_REPORTED_STOW_POSITION_INCOMPLETE);
	}

	/**
	 * Test the case when AutoDb specifies only vessel visit id as extension.
	 *
	 * @throws BizViolation
	 */
	public void testVesselLoadAutoDbSpecifiesOnlyVisitId() throws BizViolation
	{
		// A visit id alone still carries no bay, so the bay again comes from the plan (05).
		initTestData(CTR_1, "010141.1", "050382", "DLTR01");
		String autodbDestination = "VESSEL.DLTR01";
		// Load unit to some AutoDb/ECI readable position.
		loadUnit(CTR_1, "2000", autodbDestination);

		// Assert that Unit's position has modified to something different than the original position
		assertUfvPosition(false, "05A");

		// assert service event occurred
		assertServiceEventExists(EventEnum.CHE_ERROR_REPORTED_STOW_POSITION_INCOMPLETE);
	}

	/**
	 * Test the case when AutoDb specifies vessel id and just bay as extension.
	 *
	 * @throws BizViolation
	 */
	public void testVesselLoadAutoDbSpecifiesBay() throws BizViolation
	{
		// AutoDb gives bay 08 but no row. The expected "08A" takes the bay from AutoDb rather than
		// the planned 05, and the position still counts as incomplete.
		initTestData(CTR_1, "010141.1", "050382", "DLTR01");
		String autodbDestination = "VESSEL.DLTR01.08";
		// Load unit to some AutoDb/ECI readable position.
		loadUnit(CTR_1, "3000", autodbDestination);

		// Assert that Unit's position has modified to something different than the original position
		assertUfvPosition(false, "08A");

		// assert service event occurred
		assertServiceEventExists(EventEnum.CHE_ERROR_REPORTED_STOW_POSITION_INCOMPLETE);
	}

	/**
	 *  Test the case when AutoDb specifies bay and row as extension.
	 *
	 * @throws BizViolation
	 */
	public void testVesselLoadAutoDbSpecifiesBayAndRow() throws BizViolation
	{
		// The visit is cleared first so that planned tier 82 in bay 37, row 05 is free. With bay
		// and row given, the tier is taken from the plan (370582) and no incomplete event may be
		// raised.
		purgeAllUnitsOnVessel("DLTR01");
		initTestData(CTR_1, "010141.1", "210582", "DLTR01");
		String autodbDestination = "VESSEL.DLTR01.37.05";
		// Load unit to some AutoDb/ECI readable position.
		loadUnit(CTR_1, "4000", autodbDestination);

		// Assert that Unit's position has modified to something different than the original position
		assertUfvPosition(false, "370582");

		// assert service event did not occur
		assertServiceEventNotExists(EventEnum.CHE_ERROR_REPORTED_STOW_POSITION_INCOMPLETE);
	}

	/**
	 * Create a container with planned position of bay 21 and then remove units.
	 * The AutoDb would specify only bay plus row.
	 * The system would look for first open slot that is at least as deep as the planned pos.
	 */
	public void testAutoDbSpecifiesBayAndRowFindsTierThatMatchesPlannedPos() throws BizViolation
	{
		// Both the vessel and yard copies of CTR_1 are removed so that only this plan exists.
		// Planned 210502 with AutoDb bay 21, row 05 keeps the planned tier 02.
		purgeAllUnitsOnVessel("DLTR01");
		startHibernateAtYard1111();

		// Delete units in the yard
		InventoryTestUtils.purgeUnitsByEqId(CTR_1);
		endHibernate();

		initTestData(CTR_1, "010141.1", "210502", "DLTR01");
		String autodbDestination = "VESSEL.DLTR01.21.05";
		// Load unit to some AutoDb/ECI readable position.
		loadUnit(CTR_1, "5000", autodbDestination);

		// Assert that Unit's position has modified to something different than the original position
		assertUfvPosition(false, "210502");
	}

	/**
	 * Create a container with planned position of bay 21 and place units below specified deck.
	 * The AutoDb would specify only bay plus row.
	 * The system would look for first open slot that is at least as deep as the planned pos, takes into account that
	 * the top tier is empty because the container was restowed above deck.
	 */
	public void testAutoDbSpecifiesBayAndRowFindsRightTierBelowDeck() throws BizViolation
	{
		purgeAllUnitsOnVessel("DLTR01");
		startHibernateAtYard1111();
		// Delete units in the yard
		InventoryTestUtils.purgeUnitsByEqId(CTR_1);
		InventoryTestUtils.purgeUnitsByEqId(CTR_2);
		InventoryTestUtils.purgeUnitsByEqId(CTR_3);
		endHibernate();

		// Tiers 02 and 04 of bay 37, row 03 are filled, so the planned tier 02 is taken. The
		// expected result, 370306, is the next open tier above them.
		startHibernateAtYard1111();
		//The row is less than max-row.
		createUnitOnVessel(CTR_1, "DLTR01", "370302"); //DIV
		createUnitOnVessel(CTR_2, "DLTR01", "370304"); //DIV
		endHibernate();

		initTestData(CTR_3, "010141.1", "210502", "DLTR01");
		String autodbDestination = "VESSEL.DLTR01.37.03";
		// Load unit to some AutoDb/ECI readable position.
		loadUnit(CTR_3, "6000", autodbDestination);

		// Assert that Unit's position has modified to something different than the original position
		assertUfvPosition(false, "370306");
	}

	/**
	 * Verify that a container planned on DLTR01 is loaded to the right tier of DLTR01
	 * even when another vessel (DLTR02) has units in the same bay and row.
	 */
	public void testFindRightTierInTheRightVessel() throws BizViolation {
		purgeAllUnitsOnVessel("DLTR01");
		purgeAllUnitsOnVessel("DLTR02");

		startHibernateAtYard1111();
		// Delete units in the yard
		InventoryTestUtils.purgeUnitsByEqId(CTR_1);
		InventoryTestUtils.purgeUnitsByEqId(CTR_2);
		InventoryTestUtils.purgeUnitsByEqId(CTR_3);
		InventoryTestUtils.purgeUnitsByEqId(CTR_4);
		endHibernate();

		// The filled tiers 10, 12 and 14 belong to DLTR02. The DLTR01 load must still get the
		// planned tier 10, so occupancy is counted per visit and not per bay and row.
		startHibernateAtYard1111();
		//The row is less than max-row.
		createUnitOnVessel(CTR_1, "DLTR02", "490910"); //DIV
		createUnitOnVessel(CTR_2, "DLTR02", "490912"); //DIV
		createUnitOnVessel(CTR_3, "DLTR02", "490914"); //DIV
		endHibernate();

		initTestData(CTR_4, "010141.1", "490910", "DLTR01");
		String autodbDestination = "VESSEL.DLTR01.49.09";
		// Load unit to some AutoDb/ECI readable position.
		loadUnit(CTR_4, "7000", autodbDestination);

		// Assert that Unit's position has modified to something different than the original position
		assertUfvPosition(false, "490910");
	}

	/**
	 * Create a container with planned position of bay 21 and place units above deck.
	 * The AutoDb would specify only bay plus row.
	 * The system would look for first open slot that is at least as deep as the planned pos, takes into account that
	 * the original tier is available for now.
	 */
	public void testAutoDbSpecifiesBayAndRowFindsRightTierAboveDeck() throws BizViolation
	{
		purgeAllUnitsOnVessel("DLTR01");
		startHibernateAtYard1111();
		// Delete units in the yard
		InventoryTestUtils.purgeUnitsByEqId(CTR_1);
		InventoryTestUtils.purgeUnitsByEqId(CTR_2);
		InventoryTestUtils.purgeUnitsByEqId(CTR_3);
		endHibernate();

		// Tiers 82 and 84 of bay 37, row 03 are filled. The first load, planned at tier 86, lands
		// on 86. The second, planned at 88 with the same AutoDb destination, lands on 88 once 86
		// is taken.
		startHibernateAtYard1111();
		//The row is less than max-row.
		createUnitOnVessel(CTR_1, "DLTR01", "370382"); //Above Deck
		createUnitOnVessel(CTR_2, "DLTR01", "370384");
		endHibernate();

		// This container was planned to above deck tier 86, load should go to tier 86
		initTestData(CTR_3, "010141.1", "210586", "DLTR01");
		String autodbDestination = "VESSEL.DLTR01.37.03";
		// Load unit to some AutoDb/ECI readable position.
		loadUnit(CTR_3, "8000", autodbDestination);

		// Assert that Unit's position has modified to something different than the original position
		assertUfvPosition(false, "370386");

		// This container was planned to above deck, load should go to tier 88 (max!!)
		initTestData(CTR_4, "010181.1", "210588", "DLTR01");
		// Load unit to some AutoDb/ECI readable position.
		loadUnit(CTR_4, "9000", autodbDestination);

		// Assert that Unit's position has modified to something different than the original position
		assertUfvPosition(false, "370388");
	}


	/**
	 * This test covers:
	 *   1. Take next available and first available tier consideration to some
	 * place below the planned tier when autoDb gives us only up to bay, in this case the container
	 * is planned in the negative tier range but assigned to the lowest positive tier, i.e. 1 (DIV).
	 *   2. Apply next available tier calculation that is bounded by max tier when autoDb gives as
	 * ony up to bay.
	 *
	 * @throws BizViolation
	 */
	public void testTierCalcBelowDeckWithMinTierNotOne() throws BizViolation
	{
		purgeAllUnitsOnVessel("DLTR01");
		// Planned tier 02 in bay 21. AutoDb gives bay 47, row 09, and the expected tier is 08, not
		// the planned tier.
		initTestData(CTR_1, "010141.1", "210502", "DLTR01");
		String autodbDestination = "VESSEL.DLTR01.47.09";
		// Load unit to some AutoDb/ECI readable position.
		loadUnit(CTR_1, "10000", autodbDestination);

		// Assert that Unit's position has modified to something different than the original position
		assertUfvPosition(false, "470908");

		// Planned tier 10. AutoDb gives bay 51, row 04, and the expected tier is 12. CTR_1 stays
		// on the vessel from the step above.
		initTestData(CTR_2, "010121.1", "510910", "DLTR01");
		autodbDestination = "VESSEL.DLTR01.51.04";
		// Load unit to some AutoDb/ECI readable position.
		loadUnit(CTR_2, "11000", autodbDestination);

		// Assert that Unit's position has modified to something different than the original position
		assertUfvPosition(false, "510412");
	}

	/**
	 * Container position is pointing to some tier that does not exist by stowplan, still within MaxTier the calculated
	 * tier should equal max bottom tier.
	 * Note: the bottom tier is revered from the deck derived by the actual max tier. Therefore if the actual tier is
	 * 12 and the slot that appears in ECI is 07, then the external (negative based) tier would be 05 and this is the
	 * value that is mapped in CLE as the max allowed return tier for slot 07 (total incl.) 12.
	 *
	 * @throws BizViolation
	 */
	public void testCalculatedTierGreaterThanMaxTier() throws BizViolation
	{
		purgeAllUnitsOnVessel("DLTR01");
		startHibernateAtYard1111();

		// Create stowplan unit
		createUnitOnVessel(CTR_1, "DLTR01", "010582");
		endHibernate();

		// Generate Wi to tier 82
		initTestData(CTR_2, "010141.1", "050782", "DLTR01");
		String autodbDestination = "VESSEL.DLTR01.01.05";
		// Load unit to some AutoDb/ECI readable position.
		loadUnit(CTR_2, "12000", autodbDestination);

		// Assert that Unit's position has modified to something different than the original position
		assertUfvPosition(false, "010582");
	}

	/**
	 * Test the case when AutoDb specifies a slot that is not in the bay plan.
	 *
	 * @throws BizViolation
	 */
	public void testVesselLoadAutoDbSpecifiesInvalidSlot() throws BizViolation
	{
		// Bay, row and tier 99 are outside the bay plan, so only the planned bay remains ("01A").
		// The invalid-position event is raised instead of the incomplete one.
		initTestData(CTR_1, "010141.1", "010382", "DLTR01");
		String autodbDestination = "VESSEL.DLTR01.99.99.99";
		// Load unit to some AutoDb/ECI readable position.
		loadUnit(CTR_1, "13000", autodbDestination);

		// Assert that Unit's position has modified to something different than the original position
		assertUfvPosition(false, "01A");

		// Assert service event occurred
		assertServiceEventExists(EventEnum.CHE_ERROR_REPORTED_STOW_POSITION_INVALID);
	}

	/**
	 * Test the case when AutoDb specifies only vessel as extension.
	 *
	 * @throws BizViolation
	 */
	public void testBargeLoadAutoDbSpecifiesOnlyVessel() throws BizViolation
	{
		// These are the same checks as the vessel cases, run against the RMCU01 visit.
		initTestData(CTR_1, "010141.1", "010382", "RMCU01");
		String autodbDestination = "VESSEL";
		// Load unit to some AutoDb/ECI readable position.
		loadUnit(CTR_1, "14000", autodbDestination);

		// Assert that Unit's position has modified to something different than the original position
		assertUfvPosition(false, "01A");

		// assert service event occurred
		assertServiceEventExists(EventEnum.CHE_ERROR_REPORTED_STOW_POSITION_INCOMPLETE);
	}

	/**
	 * Test the case when AutoDb specifies only barge visit id as extension.
	 *
	 * @throws BizViolation
	 */
	public void testBargeLoadAutoDbSpecifiesVisitId() throws BizViolation
	{
		initTestData(CTR_1, "010141.1", "010382", "RMCU01");
		String autodbDestination = "VESSEL.RMCU01";
		// Load unit to some AutoDb/ECI readable position.
		loadUnit(CTR_1, "15000", autodbDestination);

		// Assert that Unit's position has modified to something different than the original position
		assertUfvPosition(false, "01A");

		// Assert service event occurred
		assertServiceEventExists(EventEnum.CHE_ERROR_REPORTED_STOW_POSITION_INCOMPLETE);
	}

	/**
	 * Test the case when AutoDb specifies barge visit id and just bay as extension.
	 *
	 * @throws BizViolation
	 */
	public void testBargeLoadAutoDbSpecifiesOnlyBay() throws BizViolation
	{
		// Planned at the bay-level name "03A" only. AutoDb bay 01 moves the unit to "01A".
		initTestData(CTR_1, "010141.1", "03A", "RMCU01");
		String autodbDestination = "VESSEL.RMCU01.01";
		// Load unit to some AutoDb/ECI readable position.
		loadUnit(CTR_1, "16000", autodbDestination);

		// Assert that Unit's position has modified to something different than the original position
		assertUfvPosition(false, "01A");

		assertServiceEventExists(EventEnum.CHE_ERROR_REPORTED_STOW_POSITION_INCOMPLETE);
	}

	/**
	 * Test the case when AutoDb specifies bay that is not in the bay plan.
	 *
	 * @throws BizViolation
	 */
	public void testBargeLoadAutoDbSpecifiesInvalidSlot() throws BizViolation
	{
		initTestData(CTR_1, "010141.1", "010382", "RMCU01");
		String autodbDestination = "VESSEL.RMCU01.99.99.99";
		// Load unit to some AutoDb/ECI readable position.
		loadUnit(CTR_1, "17000", autodbDestination);

		// Assert that Unit's position has modified to something different than the original position
		assertUfvPosition(false, "01A");

		// Assert service event occurred
		assertServiceEventExists(EventEnum.CHE_ERROR_REPORTED_STOW_POSITION_INVALID);
	}

	/**
	 * Test the case when a barge load is planned in XPS and AutoDb specifies only bay.
	 *
	 * @throws BizViolation
	 */
	public void testBargeLoadAsPlannedInXps() throws BizViolation
	{
		initTestData(CTR_1, "010141.1", "03", "RMCU01");
		String expectedPosBinName = "A003";

		// This is checked in its own session before loadUnit opens another one. A planned slot of
		// just "03" must already resolve to a bin named "A003".
		startHibernateAtYard1111();
		LocPosition vesselPos = getWi().getWiPosition();
		assertNotNull("Work Instruction position should resolve to a bin", vesselPos.getPosBin());
		assertEquals("Bin internal name should be ", expectedPosBinName, vesselPos.getPosBin().getAbnName());
		endHibernate();

		String autodbDestination = "VESSEL.RMCU01.01";
		// Load unit to some AutoDb/ECI readable position.
		loadUnit(CTR_1, "18000", autodbDestination);

		// Assert that Unit's position has *not* modified to something different than original position
		assertUfvPosition(false, "01A");

		// Assert service event occurred
		assertServiceEventExists(EventEnum.CHE_ERROR_REPORTED_STOW_POSITION_INCOMPLETE);
	}

	/**
	 * Create Wi to position1 for container1. Create another container2 with same stow factor assigned to position2.
	 * Simultaneously, create container1 and move it to position2.
	 * Verify error message for stow factor.
	 *
	 * @throws BizViolation
	 */
	public void testVesselLoadMismatchToPlanWithSameStowFactor() throws BizViolation
	{
		String stowFactor = "STOW_FACTOR";
		initTestData(CTR_1, "010141.1", "370582", "DLTR01");
		// CTR_2 is planned into 370382 and both units get the same stow factor. CTR_1, planned at
		// 370582, is then set down at 370382, which must raise the same-stow-factor mismatch
		// event.
		startHibernateAtYard1111();
		WorkInstruction anotherWi = planUnitLoad(CTR_2, "APRN", "370382", "DLTR01");
		UnitFacilityVisit anotherUfv = anotherWi.getWiUfv();
		assertNotNull(anotherUfv);
		getUfv().setFieldValue(UnitField.UFV_STOW_FACTOR, stowFactor);
		anotherUfv.setFieldValue(UnitField.UFV_STOW_FACTOR, stowFactor);
		endHibernate();

		startHibernateAtYard1111();
		//Refresh the anotherUfv after hibernate ending
		anotherUfv = UnitFacilityVisit.hydrate(anotherUfv.getPrimaryKey());
		assertEquals("Stow factor for both containers should be same ", getUfv().getUfvStowFactor(),
				anotherUfv.getUfvStowFactor());
		endHibernate();

		String autodbDestination = "VESSEL.DLTR01.37.03.82";
		// Load unit to some AutoDb/ECI readable position.
		loadUnit(CTR_1, "19000", autodbDestination);

		// Assert that Unit's position has modified to something different than original position
		assertUfvPosition(false, "370382");

		// Assert service event occurred
		assertServiceEventExists(EventEnum.CHE_ERROR_POS_MISMATCH_TO_PLAN_SAME_STOW_FACTOR);
	}

	/**
	 * Validates when containers are getting re-routed by CLE, extension configured work queue.
	 *
	 * @throws BizViolation
	 */
	public void testFlexibleEmptyLoadingUsesConfiguredExtension() throws BizViolation
	{
		startHibernateAtYard1111();

		// With rerouting of empties allowed, the unit is made empty and its outbound visit is
		// replaced by the generic visit.
		setSetting(InventoryConfig.AUTOSTOW_ALLOW_REROUTING_EMPTIES, true);
		WorkInstruction wi = planUnitLoad(CTR_1, "010141.1", "370382", "DLTR01");
		UnitFacilityVisit ufv = wi.getWiUfv();
		ufv.getUfvUnit().updateFreightKind(FreightKindEnum.MTY);

		ufv.getUfvUnit().getUnitRouting().setRtgProjectedPOD(getRoutingPoint5());
		CarrierVisit genericVisit = CarrierVisit.getGenericCarrierVisit(Preconditions.checkNotNull(ContextHelper.getThreadComplex()));
		ufv.setUfvObCv(genericVisit.getCvGkey());

		String destination = "VESSEL.DLTR01.37.05.82";

		EciPosition apronEciPos = ControlTestUtils.getEciPositionFromPos(
				ContextHelper.getThreadUserContext(), "QCSTACK.QC101.C");
		EciPosition destEciPos = ControlTestUtils.getEciPositionFromPos(
				ContextHelper.getThreadUserContext(), destination);

		WorkAssignment qcWa = ControlTestUtils.getControlDispatcher()
				.dispatchQcAssignment(getQcChe(), CTR_1, "19000", CTR_1, null,
						apronEciPos != null ? apronEciPos.getLocPosition() : null, ArgoUtils.timeNow());

		// The handler is built directly from the reported position instead of through loadUnit.
		// Only the carrier visit it derives and its work-queue flag are checked.
		VesselLoadHandler vesselLoadhandler = new VesselLoadHandler(qcWa, LiftModeEnum.SINGLE, destEciPos.getLocPosition());
		CarrierVisit reportedPosCV = CarrierVisit.findVesselVisit(ContextHelper.getThreadFacility(), "DLTR01");
		assertEquals(reportedPosCV, vesselLoadhandler.getCarrierVisit());
		assertTrue(vesselLoadhandler.isWorkQueueConfigured());
		endHibernate();
	}



	/**
	 * Create Wi to position1 for container1. Create another container2 with different stow factor assigned to position2.
	 * Simultaneously, create container1 and move it to position2.
	 * Verify error message for stow factor.
	 *
	 * @throws BizViolation
	 */
	public void testVesselLoadMismatchToPlanWithDifferentStowFactor() throws BizViolation
	{
		String stowFactor = "STOW_FACTOR";
		initTestData(CTR_1, "010141.1", "370582", "DLTR01");
		startHibernateAtYard1111();

		// CTR_1 is planned at 370582 and CTR_2 at 370382, with stow factors that differ. Setting
		// CTR_1 down at 370382 must raise the different-stow-factor mismatch event.
		getUfv().setFieldValue(UnitField.UFV_STOW_FACTOR, stowFactor);

		WorkInstruction anotherWi = planUnitLoad(CTR_2, "010221.1", "370382", "DLTR01");
		UnitFacilityVisit anotherUfv = anotherWi.getWiUfv();
		assertNotNull(anotherUfv);
		anotherUfv.setFieldValue(UnitField.UFV_STOW_FACTOR, "ALT STOW_FACTOR");
		endHibernate();

		startHibernateAtYard1111();
		//Refresh the anotherUfv after hibernate ending
		anotherUfv = UnitFacilityVisit.hydrate(anotherUfv.getPrimaryKey());
		assertNotSame("Stow factor for both containers should not be same ", getUfv().getUfvStowFactor(),
				anotherUfv.getUfvStowFactor());
		endHibernate();

		String autodbDestination = "VESSEL.DLTR01.37.03.82";
		// Load unit to some AutoDb/ECI readable position.
		loadUnit(CTR_1, "20000", autodbDestination);

		// Assert that Unit's position has *not* modified to something different than original position
		assertUfvPosition(false, "370382");

		// Assert service event occurred
		assertServiceEventExists(EventEnum.CHE_ERROR_POS_MISMATCH_TO_PLAN_DIFF_STOW_FACTOR);
	}

	/**
	 * Test case to verify if the loadWi exist for a unit under check
	 */
	public void testApronToVesselLoadExist() throws BizViolation {

		startHibernateAtYard1111();

		WorkInstruction wi = planUnitLoad(CTR_1, "010141.1", "010182", "NOBM01");
		LocPosition pos = ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.APRN);
		assertNotNull(wi.getWiUfv());
		UnitFacilityVisit ufv = wi.getWiUfv();

		//making the position to point to APRN
		ufv.correctPosition(pos, false);

		endHibernate();

		MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
		// After endHibernate only the gkey of ufv is used, and the check runs in the facade's own
		// context.
		boolean isQuaySideToVesselLoadWiExist = getControlBizFacade().isQuaySideToVesselLoadWiExist(getAdminUserContextAtYrd1111(),
				messageCollector, ufv.getUfvGkey());
		assertTrue("Apron to Vessel Load Wi not Exist For the unit", isQuaySideToVesselLoadWiExist);

	}

	/**
	 * Validates when container previously arrived by road and then loaded onto the vessel: moved to Loaded.
	 * Plan unit for discharge without checking for WI. Dispatch WI to QC and move container to AGV. Verify
	 * unit transit state is S30_ECIN.
	 *
	 * @throws BizViolation
	 */
	public void testVesselDischargeOtrContainerMistakenlyLoaded() throws BizViolation {
		final String eqtypId = "2000";
		final String truckEqId = "DISC1234001";
		final String trkcLicense = "DSCFRMTRUCK";
		final String vesselVisitId = "DSCFRMVESSEL";
		// Each step commits in its own transaction, so the next step reads the saved state of the
		// one before.
		sessionForYard1111().throwIfError().invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				try {
					Yard yard = ContextHelper.getThreadYard();
					Facility facility = yard.getYrdFacility();
					Complex complex = facility.getFcyComplex();

					purgeAllVisits(complex, vesselVisitId);

					InventoryTestUtils.purgeUnitsByEqId(truckEqId);
					findOrCreateTestContainer(truckEqId, eqtypId);

				} catch (BizViolation e) {
					failOnException("", e);
				}
			}
		});
		sessionForYard1111().throwIfError().invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				try {
					Facility facility = ContextHelper.getThreadYard().getYrdFacility();
					CarrierVisit truckVisit = CarrierVisit.findOrCreateActiveTruckVisit(facility, trkcLicense);

					Equipment eq = findOrCreateTestContainer(truckEqId, eqtypId);

					// Receive the container into the facility by road
					Unit unit = InventoryTestUtils.findOrCreatePreadvisedRoadUnit(truckVisit, eq, null, null, null);
					LocPosition truckPos = LocPosition.createTruckPosition(truckVisit, "TCH1", null);
					arriveCarrierToFacility(truckVisit, null);
					unit.receiveIntoFacility(ContextHelper.getThreadYard().getYrdFacility(), truckPos);
				} catch (BizViolation e) {
					failOnException("", e);
				}
			}
		});

		sessionForYard1111().throwIfError().invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				try {
					// The WI and UFV gkeys are kept for the load step and for the S60_LOADED
					// check.
					WorkInstruction wi = planUnitLoad(truckEqId, "010141.1", "370582", "NOBM01");
					_wiGkey = wi.getWiGkey();
					_ufvGkey = wi.getWiUfv().getUfvGkey();
				} catch (Exception inException) {
					endTransactionAndSession(false);
					failOnException("Not expecting any exception, but caught ",inException);
				}
			}
		});

		String autodbDestination = "VESSEL.NOBM01.37.05.82";
		// Load unit to some AutoDb/ECI readable position.
		loadUnit(truckEqId, "20000", autodbDestination);

		// The unit must be S60_LOADED before the discharge is issued against it.
		sessionForYard1111().throwIfError().invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(_ufvGkey);
				TestCase.assertEquals(UfvTransitStateEnum.S60_LOADED, ufv.getUfvTransitState());
			}
		});
		//issue discharge WI while Unit is loaded
		sessionForYard1111().throwIfError().invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				try {
					WorkInstruction dischargeWi = planUnitDischarge(truckEqId, "370582", "EQPC", "NOBM01");

					WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(getQcChe(), dischargeWi);

					// The discharge WI moves from PLANNED straight to CARRY_UNDERWAY so the QC
					// messages below are taken for it.
					BaseControlTestCase.getControlManager().advanceWiMoveStage(dischargeWi, WiMoveStageEnum.PLANNED,
							WiMoveStageEnum.CARRY_UNDERWAY);// QC to process container

					String qcRefId = "QC102_" + truckEqId + "_REF";
					int tranId = 200;
					String eqpc = "QCSPREADER.QC102.M.C.C";
					// The QC picks the box at the vessel slot it was loaded into and sets it down
					// on AGV01. It then reports the box off the crane, and all three messages
					// share transaction id 200.
					_qcTasks.processQcUnknownCntrHandled(wa, qcRefId, String.valueOf(tranId),
							BaseControlTestCase.getEciPositionFor("VESSEL.NOBM01.37.05.82"), BaseControlTestCase.getEciPositionFor(
									qcRefId), EciCraneLiftMode.SINGLE, new Date());

					_qcTasks.processQcKnownCntrHandled(wa, qcRefId, String.valueOf(tranId),
							BaseControlTestCase.getEciPositionFor(eqpc), BaseControlTestCase.getEciPositionFor("AGV01.C.F"), EciCraneLiftMode.SINGLE, null, new Date());
					//complete QC task
					_qcTasks.processQcKnownCntrOffQc(wa, qcRefId, String.valueOf(tranId), new Date());
					// The gkeys are switched to the discharge WI and UFV so the last check reads
					// the discharged unit.
					_wiGkey = dischargeWi.getWiGkey();
					_ufvGkey = dischargeWi.getWiUfv().getUfvGkey();
				} catch (Exception inException) {
					endTransactionAndSession(false);
					failOnException("Not expecting any exception, but caught ",inException);
				}
			}
		});
		sessionForYard1111().throwIfError().invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(_ufvGkey);
				// After the box leaves the crane onto the AGV the unit is expected in S30_ECIN, no
				// longer S60_LOADED.
				TestCase.assertEquals(UfvTransitStateEnum.S30_ECIN, ufv.getUfvTransitState());
			}
		});
	}

	/**
	 * Discharge a restow container that arrived by truck onto an AGV and verify that no unit receive
	 * event is recorded and no discharge error is reported.
	 *
	 * @throws BizViolation - rejection.
	 */
	public void testUnnecessaryEventForDischargeRestowContainer() throws BizViolation {
        LOGGER.setLevel(Level.DEBUG);
        changeModelForYard1111("90149");
        // Single-element arrays let the lambdas pass gkeys out to later sessions while the
        // variables stay effectively final.
        final Serializable[] agvWaGkey = new Serializable[1];
        final Serializable[] qcWaGkey = new Serializable[1];
        final BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();


        sessionForYard1111().invokeRunnable(() -> {
            testData.reset();
        });

        //Discharge a container on a vessel, put it on AGV and on retrieve road container on a TT
        sessionForYard1111().throwIfError().invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
				// The outbound visit is set to the unit's inbound vessel visit, and restow type is
				// RESTOW. The arrival position and inbound visit then switch to truck TT1, so the
				// unit reads as a restow that came by road.
				CarrierVisit ibCv = testData.getUfv().getUfvActualIbCv();
				testData.getUfv().updateObCv(ibCv);
				//create truck visit and corresponding Wi for AGV
				CarrierVisit truckVisit = CarrierVisit.findOrCreateActiveTruckVisit(ContextHelper.getThreadFacility(), "TT1");

				truckVisit.arriveToFacility(new Date());
				LocPosition newPos = LocPosition.createTruckPosition(truckVisit, "1",null);

				testData.getUfv().updateArrivePosition(newPos);
				testData.getUfv().updateActualIbCv(truckVisit);
				testData.getUfv().updateUfvRestowType(RestowTypeEnum.RESTOW);

				// The carry WI keeps the vessel visit id as its carrier location, since the
				// inbound visit on the unit is now the truck.
				testData.getCarryWi().updateWiCarrierLocId(ibCv.getCvId());

			}
		});

		sessionForYard1111().throwIfError().invokeRunnable(() ->{
		        WorkAssignment agvReceiveWa = testData.dispatchCarryWi();
		        agvWaGkey[0] = agvReceiveWa.getPrimaryKey();
				WorkAssignment qcWa = testData.initiateQcMove();
				assertNotNull(qcWa);
				qcWaGkey[0] = qcWa.getPrimaryKey();
                testData.completeQcMoveCtrFromVesselToAgvViaPlatform(qcWa);
        });
        sessionForYard1111().throwIfError().invokeRunnable(() -> {
            // Discharging this restow onto the AGV must record no UNIT_RECEIVE, neither as a move
            // event nor in the event history of the unit.
            EventManager em = (EventManager) Roastery.getBean("eventManager");
            EventType receiveEventType = EventType.resolveIEventType(EventEnum.UNIT_RECEIVE);
            MoveEvent lastMoveEvent = MoveEvent.getLastMoveEvent(testData.getUfv(), receiveEventType);
            assertNull(lastMoveEvent);
            List<Event> eventList = em.getEventHistory(receiveEventType, testData.getUfv().getUfvUnit());
            assertTrue(eventList.isEmpty());
        });

		// Completing the AGV job at the QC must leave no error and no "Cannot discharge units"
		// message in the collector.
		MessageCollector mc = sessionForYard1111().throwIfError().invokeRunnable(() -> {
            WorkAssignment agvReceiveWa = WorkAssignment.hydrate(agvWaGkey[0]);
			testData.completeAgvLoadedAtQc(agvReceiveWa);
        }).getMessageCollector();
		assertFalse(mc.getMessages().toString().contains("Cannot discharge units"));
		assertFalse(mc.hasError());

    }

	@Test(expected = BizViolation.class)
	public void testVesseslVisitDepartWithActiveWI(){
		final String vvId = "VVDDA011";
		final String unitId = "DISC9874623";
		final String lineID = "DSG";
		final Long[] ufvGkey = new Long[1];
		final String posSlot = "220112";
		final Long[] vvGkey = new Long[1];
		final CarrierVisit[] ibCv =  new CarrierVisit[1];
		final WorkInstruction[] wi = new WorkInstruction[1];

		sessionForYard1111().invokeRunnable(()->{
			InventoryTestUtils.purgeUnitsByEqId(unitId);
			purgeCarrierVisit(vvId);
			getSetting(ArgoConfig.VALIDATE_UNITS_WITH_PLANNED_WI_LOAD_DISCH_VESSEL_VISIT);
			// With the setting at "ERROR", a phase change is rejected while the visit still has a
			// unit with a planned WI.
			setSetting(ArgoConfig.VALIDATE_UNITS_WITH_PLANNED_WI_LOAD_DISCH_VESSEL_VISIT, "ERROR");
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			ScopedBizUnit line = LineOperator.findOrCreateLineOperator(lineID);
			ibCv[0] =  createTestVesselVisit(vvId, lineID);

			//creating a container with previously assigned unit ID
			Container ctr = Container.findOrCreateContainer(unitId, "2200" , DataSourceEnum.TESTING);
			UnitFacilityVisit ufv = InventoryCargoUtils.getMngr().findOrCreateStowplanUnit(ctr, ibCv[0], line, ContextHelper.getThreadFacility());

			ufv.getUfvUnit().updateCategory(UnitCategoryEnum.IMPORT);
			ufv.getUfvUnit().updateFreightKind(FreightKindEnum.FCL);

			RectifyParms params = new RectifyParms();
			// The import unit is S20_INBOUND on this visit, the visit is WORKING, and a discharge
			// WI is planned at slot 220112. This gives the depart check an active WI to find.
			params.setUfvTransitState(UfvTransitStateEnum.S20_INBOUND);
			params.setUnitVisitState(UnitVisitStateEnum.ACTIVE);
			params.setIbCv(ibCv[0]);
			ufv.rectify(params);
			ufvGkey[0] = ufv.getUfvGkey();

			//updating the Vessel Visit Phase to Working
			ibCv[0].setCvVisitPhase(CarrierVisitPhaseEnum.WORKING);
			ControlLoadDischargeTestUtils.UnitPlanDetails unitPlanDetails = new ControlLoadDischargeTestUtils.UnitPlanDetails
					(unitId, posSlot, "EQPC");
			wi[0] = ControlLoadDischargeTestUtils.planUnitDsch(vvId, getPow(), unitPlanDetails);
			wi[0].updateWiCarrierLocId(vvId);

			VisitDetails inVesselVisitDetails = ibCv[0].getCvCvd();
			vvGkey[0] = inVesselVisitDetails.getCvdGkey();
		}).throwIfError();
		// The advance to DEPARTED is expected to be refused. The phase is read back below instead
		// of inspecting the response.
		advanceVesselVisit(CarrierVisitPhaseEnum.DEPARTED, vvGkey);

		sessionForYard1111().invokeRunnable(() -> {
			CarrierVisit vv =  CarrierVisit.findVesselVisit(ContextHelper.getThreadFacility(), vvId);
			assertFalse("Vessel Visit should not get departed with active Work Instruction(s)", vv.getCvVisitPhase().equals(CarrierVisitPhaseEnum.DEPARTED));
			// The WI is purged and the setting cleared so the state made here does not reach later
			// tests.
			wi[0].purge();
			getSetting(ArgoConfig.VALIDATE_UNITS_WITH_PLANNED_WI_LOAD_DISCH_VESSEL_VISIT);
			setSetting(ArgoConfig.VALIDATE_UNITS_WITH_PLANNED_WI_LOAD_DISCH_VESSEL_VISIT, null);
		}).throwIfError();


    }

	@Test(expected = BizViolation.class)
	public void testVesseslVisitCompleteWithActiveWI(){
		final String vvId = "VVDLA011";
		final String unitId = "LOAD9874623";
		final String lineID = "LOD";
		final Long[] ufvGkey = new Long[1];
		final String posSlot = "220122";
		final CarrierVisit[] obCv =  new CarrierVisit[1];
		final WorkInstruction[] wi = new WorkInstruction[1];
		final Long[] vvGkey = new Long[1];

		sessionForYard1111().invokeRunnable(()->{
			InventoryTestUtils.purgeUnitsByEqId(unitId);
			purgeCarrierVisit(vvId);
			getSetting(ArgoConfig.VALIDATE_UNITS_WITH_PLANNED_WI_LOAD_DISCH_VESSEL_VISIT);
			setSetting(ArgoConfig.VALIDATE_UNITS_WITH_PLANNED_WI_LOAD_DISCH_VESSEL_VISIT, "ERROR");
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			ScopedBizUnit line = LineOperator.findOrCreateLineOperator(lineID);
			obCv[0] =  createTestVesselVisit(vvId, lineID);

			//creating a container with previously assigned unit ID
			Container ctr = Container.findOrCreateContainer(unitId, "2200" , DataSourceEnum.TESTING);
			UnitFacilityVisit ufv = InventoryCargoUtils.getMngr().findOrCreateStowplanUnit(ctr, obCv[0], line, ContextHelper.getThreadFacility());

			ufv.getUfvUnit().updateCategory(UnitCategoryEnum.EXPORT);
			ufv.getUfvUnit().updateFreightKind(FreightKindEnum.FCL);

			RectifyParms params = new RectifyParms();
			// This mirrors the depart case for an export: the unit is S40_YARD with this visit as
			// outbound, a load WI is planned at 220122, and the target phase is COMPLETE.
			params.setUfvTransitState(UfvTransitStateEnum.S40_YARD);
			params.setUnitVisitState(UnitVisitStateEnum.ACTIVE);
			params.setObCv(obCv[0]);
			ufv.rectify(params);
			ufvGkey[0] = ufv.getUfvGkey();

			//updating the vessel visit Phase to Working
			obCv[0].setCvVisitPhase(CarrierVisitPhaseEnum.WORKING);
			ControlLoadDischargeTestUtils.UnitPlanDetails unitPlanDetails = new ControlLoadDischargeTestUtils.UnitPlanDetails
					(unitId, posSlot, "EQPC");
			wi[0] = ControlLoadDischargeTestUtils.planUnitLoad(vvId, getPow(), unitPlanDetails);
			wi[0].updateWiCarrierLocId(vvId);

			VisitDetails inVesselVisitDetails = obCv[0].getCvCvd();
			vvGkey[0]= inVesselVisitDetails.getCvdGkey();
		}).throwIfError();
		// The advance to COMPLETE is expected to be refused while the load WI is active.
		advanceVesselVisit(CarrierVisitPhaseEnum.COMPLETE, vvGkey);

		sessionForYard1111().invokeRunnable(() -> {
			CarrierVisit vv =  CarrierVisit.findVesselVisit(ContextHelper.getThreadFacility(), vvId);
			assertFalse("Vessel Visit should not get completed with active Work Instruction(s)", vv.getCvVisitPhase().equals(CarrierVisitPhaseEnum.COMPLETE));
			wi[0].purge();
			getSetting(ArgoConfig.VALIDATE_UNITS_WITH_PLANNED_WI_LOAD_DISCH_VESSEL_VISIT);
			setSetting(ArgoConfig.VALIDATE_UNITS_WITH_PLANNED_WI_LOAD_DISCH_VESSEL_VISIT, null);
		}).throwIfError();
	}


	/**
	 * Sends a phase change for the VesselVisitDetails with the given gkeys through the
	 * "vslAdvanceVesselVisit" request. Start work, end work, ATA and ETA are set to now, and ETD
	 * and ATD to 30 minutes after now.
	 */
	protected BizResponse advanceVesselVisit(CarrierVisitPhaseEnum inNewPhase, Object[] inVvdgkey) {

		BizRequest request = new BizRequest(getTestUserContextAtYrd1111());
		FieldChanges changes = new FieldChanges();
		changes.setFieldChange(VesselVisitField.VVD_VISIT_PHASE, inNewPhase);
		changes.setFieldChange(VesselVisitField.VVD_TIME_START_WORK, new Date());
		changes.setFieldChange(VesselVisitField.VVD_TIME_END_WORK, new Date());
		changes.setFieldChange(VesselVisitField.VVD_A_T_A, new Date());
		changes.setFieldChange(VesselVisitField.VVD_E_T_D, DateUtil.incrementByMinute(new Date(), 30));
		changes.setFieldChange(VesselVisitField.VVD_A_T_D, DateUtil.incrementByMinute(new Date(), 30));
		changes.setFieldChange(VesselVisitField.VVD_E_T_A, new Date());

		CrudOperation crud = new CrudOperation(null, 2, "VesselVisitDetails", changes, inVvdgkey);
		request.addCrudOperation(crud);
		return CrudDelegate.executeBizRequest(request, "vslAdvanceVesselVisit");

	}

	// --------------------------------------------------------------------------
	//
	// Private Methods
	//
	// --------------------------------------------------------------------------

	/**
	 * Assert that Unit's position has modified/not modified to given slot
	 *
	 * @param inBinExpected If true, we expect position to have Bin associated with it, else expect to have blockname
	 * @param inSlot Expected position
	 */
	private void assertUfvPosition(boolean inBinExpected, String inSlot)
	{
		// This opens its own session, so callers must not hold one open.
		startHibernateAtYard1111();
		assertUfvPosition(getUfv(), inBinExpected, inSlot);
		endHibernate();
	}

	private static final Logger LOGGER = Logger.getLogger(VesselLoadPositionsSaTestSuite.class);

	private static final String YARD_MODEL_CODE = "47928";
	private static boolean _testEnvInitialized = false;
	private static final String QC101 = "QC101";
	private static final String QCTP = "QC101T";
	private static final String CTR_1 = "TEST1434001";
	private static final String CTR_2 = "TEST1434002";
	private static final String CTR_3 = "TEST1434003";
	private static final String CTR_4 = "TEST1434004";
	private static final String AGV01 = "AGV01";
	private static final String CHE_ECALARM_RECORDER_GROOVY_PATH = "extension/system/CheEcAlarmRecorder.groovy";
	private static final String CHE_ECALARM_GROOVY = "CheEcAlarmRecorder";


	/**
	 * These are static because they are set only by the first setUp and must outlive that test
	 * instance.
	 */
	private static Long _putCheGkey;
	private static Long _powGkey;

	/**
	 * These are per instance and are set again by each test through initTestData or its own
	 * planning.
	 */
	private Long _ufvGkey;
	private Long _wiGkey;

	/**
	 * Plans the load in its own session and keeps only the WI and UFV gkeys. getWi and getUfv
	 * hydrate them inside each later session.
	 */
	private void initTestData(String inUnitId, String inOrigin, String inDestination, String inCvId) throws BizViolation
	{
		startHibernateAtYard1111();
		WorkInstruction wi = planUnitLoad(inUnitId, inOrigin, inDestination, inCvId);
		assertNotNull(wi);
		_wiGkey = wi.getWiGkey();
		_ufvGkey = wi.getWiUfv().getUfvGkey();
		endHibernate();
	}

	private WorkInstruction planUnitLoad(String inUnitId, String inOrigin, String inDestination, String inCvId) throws BizViolation
	{
		ControlLoadDischargeTestUtils.UnitPlanDetails planDetails = new ControlLoadDischargeTestUtils.UnitPlanDetails(inUnitId, inOrigin, inDestination);
		WorkInstruction wi = ControlLoadDischargeTestUtils.planUnitLoad(inCvId, getPow(), planDetails);
		assertNotNull(wi);
		return wi;
	}

	private WorkInstruction planUnitDischarge(String inUnitId, String inOrigin, String inDestination, String inCvId) throws BizViolation
	{
		ControlLoadDischargeTestUtils.UnitPlanDetails planDetails = new ControlLoadDischargeTestUtils.UnitPlanDetails(inUnitId, inOrigin, inDestination);
		WorkInstruction wi = ControlLoadDischargeTestUtils.planUnitDsch(inCvId, getPow(), planDetails);
		assertNotNull(wi);
		return wi;
	}

	/**
	 * Load unit to some eci-readable position (these correspond either to AutoDB strings or to real ECI-readable position in the datbase).
	 *
	 * @param inEciDestinationPos May give either bay+row or something that are ECI readable (actual DB ECIPositions)
	 * @throws BizViolation
	 */
	private void loadUnit(@NotNull String inUnitId, @NotNull String inTranId, String inEciDestinationPos) throws BizViolation
	{
		startHibernateAtYard1111();
		UserContext userContext = ContextHelper.getThreadUserContext();

		EciPosition apronEciPos = ControlTestUtils.getEciPositionFromPos(userContext, "QCSTACK.QC101.C");
		EciPosition mainTrolleyEciPos = ControlTestUtils.getEciPositionFromPos(userContext, "QCSPREADER.QC101.M.C.C");
		EciPosition destEciPos = ControlTestUtils.getEciPositionFromPos(userContext, inEciDestinationPos);

		// The steps follow the crane cycle. First the QC job is dispatched at the apron stack of
		// QC101. Then the unknown box is picked onto the main trolley and identified by its unit
		// id. Last it is set down at the destination, and the vessel load handler turns that
		// destination into a slot.
		WorkAssignment qcWa = ControlTestUtils.getControlDispatcher()
				.dispatchQcAssignment(getQcChe(), inUnitId, inTranId, inUnitId, null,
						apronEciPos != null ? apronEciPos.getLocPosition() : null, ArgoUtils.timeNow());

		getQcTasks().processQcUnknownCntrHandled(qcWa, inUnitId, inTranId, apronEciPos, mainTrolleyEciPos, EciCraneLiftMode.SINGLE, new Date());
		getQcTasks().processQcUnknownCntrIdentified(qcWa, inUnitId, inTranId, inUnitId, null, null, EciCraneLiftMode.SINGLE);
		getQcTasks().processQcKnownCntrHandled(qcWa, inUnitId, inTranId, mainTrolleyEciPos, destEciPos, EciCraneLiftMode.SINGLE, null, new Date());
		endHibernate();
	}

	/**
	 * Assert that {@link EventEnum} exists for the QC CHE.
	 *
	 * @param inEventNum - The event type to asset in event manager.
	 */
	private void assertServiceEventExists(EventEnum inEventNum)
	{
		assertServiceEvent(inEventNum, true);
	}

	/**
	 * Assert that {@link EventEnum} not exists for the QC CHE.
	 *
	 * @param inEventNum - The event type to asset in event manager.
	 */
	private void assertServiceEventNotExists(EventEnum inEventNum)
	{
		assertServiceEvent(inEventNum, false);
	}

	/**
	 * Assert that {@link EventEnum} exists or not for the QC CHE.
	 *
	 * @param inEventNum - The event type to asset in event manager.
	 */
	private void assertServiceEvent(EventEnum inEventNum, boolean inExpected)
	{
		// This opens its own session, so callers must not hold one open.
		startHibernateAtYard1111();
		EventType eventType = EventType.findEventType(inEventNum.getKey());
		EventManager eventManager = (EventManager) Roastery.getBean("eventManager");
		// Only the first matching event is fetched. The result tells presence from absence but
		// says nothing about how many events there are.
		Event serviceEvent = eventManager.getFirstEventByType(eventType, getQcChe());
		if (inExpected)
		{
			assertNotNull(serviceEvent);
		}
		else
		{
			assertNull(serviceEvent);
		}
		endHibernate();
	}


	private Che getQcChe()
	{
		// The assertion makes a test that skipped setUp fail here instead of hydrating a null key.
		assertNotNull(_putCheGkey);
		return Che.hydrate(_putCheGkey);
	}

	private WorkInstruction getWi()
	{
		// This is null until initTestData or a test stores the WI gkey.
		assertNotNull(_wiGkey);
		return WorkInstruction.hydrate(_wiGkey);
	}

	private UnitFacilityVisit getUfv()
	{
		// This is null until initTestData or a test stores the UFV gkey.
		assertNotNull(_ufvGkey);
		return UnitFacilityVisit.hydrate(_ufvGkey);
	}

	private PointOfWork getPow()
	{
		assertNotNull(_powGkey);
		return PointOfWork.hydrate(_powGkey);
	}

	private static IQcTaskDelegate getQcTasks()
	{
		// loadUnit goes through this bean, while the discharge test calls the locally built
		// _qcTasks.
		return (IQcTaskDelegate) Roastery.getBean("qcTasks");
	}


	protected final QcTasks _qcTasks = new QcTasks();
	protected final AgvTasks _agvTasks = new AgvTasks();

}
