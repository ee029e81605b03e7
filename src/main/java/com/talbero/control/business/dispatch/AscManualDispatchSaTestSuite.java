/*
 * Tests manual dispatch of an outbound move from an ASC block to its transfer point, and the slot
 * a container gets on a carriage (chassis or truck trailer). Each test plans a yard move with
 * planUnitYardMove, may dispatch a truck, park it or record a chassis at a transfer point, and
 * then does one of two checks. It either calls the facade's manualDispatch through dispatch and
 * reads the MessageCollector, or runs PositionOnCarriageCalculatorForOutboundAscMove directly.
 * setUp builds blocks, CHEs, chassis and equipment types once, guarded by a static flag, and
 * resets CHEs, chassis positions and moves before every test.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.ArgoRefField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheOperatingModeEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.EquipClassEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Chassis;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.reference.LineOperator;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.PositionOnCarriageCalculatorForOutboundAscMove;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.EquipmentState;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.constants.HasTrailer;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;

/**
 * Standalone tests that take a test name in the constructor; each helper that changes stored data
 * on its own wraps the work in startHibernateAtYard1111 and endHibernate, while initTruck,
 * createChsInYard and resetChsLastKnownPosition run inside setUp's session.
 */
public class AscManualDispatchSaTestSuite extends BaseControlTestCase {

	/**
	 * Names passed to initAscBlockAndChe for the first ASC block and its CHE; the tests treat
	 * slots starting with "01", such as origin "010133.1" and transfer point "010421", as lying in
	 * this block.
	 */
	private static final String ASC_BLOCK_01 = "01ASC";
	private static final String WS_01 = "01WS";
	private static final String LS_01 = "01LS";
	private static final String ASC01 = "ASC01";

	/**
	 * Second block, used as the "different transfer point" case through slot "020421".
	 */
	private static final String ASC_BLOCK_02 = "02ASC";
	private static final String WS_02 = "02WS";
	private static final String LS_02 = "02LS";
	private static final String ASC02 = "ASC02";

	/**
	 * Static so the gkeys captured on the first setUp remain available to later test instances,
	 * which skip block creation.
	 */
	private static Long _asc01Gkey;
	private static Long _asc02Gkey;

	/**
	 * Trucks of kind ITV put in pool UTR_POOL, which linkChePoolAndsetPowDispatchMode makes the
	 * owner pool of the planned move's point of work.
	 */
	private static final String UTR01 = "UTR01";
	private static final String UTR02 = "UTR02";
	private static final String UTR_POOL = "UTR_POOL";

	/**
	 * Chassis ids use equipment type CH40, which createChsEqType gives the slot labels
	 * "1,2,3,4,5".
	 */
	private static final String UNIT01 = "TEST0000001";
	private static final String UNIT02 = "TEST0000023";
	private static final String CHS01 = "CHSU0000001";
	private static final String CHS02 = "CHSU0000052";
	private static final String CHSEQ_TYP = "CH40";

	/**
	 * Static so the one-time creation in setUp survives across test instances.
	 */
	private static boolean initialized = false;
	private static final String YARD_MODEL = "78530";

	public AscManualDispatchSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		LogUtils.setLogLevel(ControlDispatcherPea.class, Level.DEBUG);
		LogUtils.setLogLevel(PositionOnCarriageCalculatorForOutboundAscMove.class, Level.DEBUG);
		// The yard model is switched before the session is started, so the blocks and positions
		// below are built against it.
		changeModelForYard1111(YARD_MODEL);
		startHibernateAtYard1111();
		// Make sure that ASC blocks and chassis's used by this test exist.
		// And clean up the results of previous test run.
		if (!initialized) {
			// Blocks, CHEs, equipment types and chassis are created only once; the later per-test
			// steps reset what the tests change.
			_asc01Gkey = ControlTestUtils.initAscBlockAndChe(ASC_BLOCK_01, WS_01, LS_01, ASC01).getCheGkey();
			_asc02Gkey = ControlTestUtils.initAscBlockAndChe(ASC_BLOCK_02, WS_02, LS_02, ASC02).getCheGkey();
			createChsEqType();
			createBombCartEqType();
			createChsInYard(CHS01, CHSEQ_TYP, "");
			createChsInYard(CHS02, CHSEQ_TYP, "");
			initialized = true;
		}
		// Tests move chassis to transfer points through recordChsAtTp, so each test first clears
		// the last known position of both chassis; otherwise a chassis left at "010421" would make
		// a failure test succeed.
		resetChsLastKnownPosition(CHS01);
		resetChsLastKnownPosition(CHS02);

		// Re-initialising the trucks also restores HAS_A_TRAILER, undoing trailer changes made by
		// testSlotPositionUtrDoesNotTrailer and by dispatchUtr with a chassis id.
		ControlTestUtils.initAscChe(ASC01);
		ControlTestUtils.initAscChe(ASC02);
		initTruck(UTR01);
		initTruck(UTR02);
		ControlTestUtils.purgeMovesAndHistory();

		// The session must be closed first, because the setters below open and close their own
		// sessions.
		endHibernate();
		// Coupled operation is the default; chassis-based tests switch to decoupled before
		// planning their move.
		setAsCoupledOperation();
		setLoadFrontToRear();
	}

	public void testChaHasSpecificTrailer() {
		startHibernateAtYard1111();
		Che che = Che.findCheByShortName(UTR01, ContextHelper.getThreadYard());
		assertNotNull("Che should not be null", che);

		// Of the three values tried, only HAS_SPECIFIC_TRAILER makes hasSpecificTrailer true; both
		// null and HAS_A_TRAILER give false.
		che.setHasTrailer(null);
		assertFalse("Has Specific Trailer should be false", che.hasSpecificTrailer());

		che.setHasTrailer((long) HasTrailer.HAS_A_TRAILER.toSerialValue());
		assertFalse("Has Specific Trailer should be false", che.hasSpecificTrailer());

		che.setHasTrailer((long) HasTrailer.HAS_SPECIFIC_TRAILER.toSerialValue());
		assertTrue("Has Specific Trailer should be true", che.hasSpecificTrailer());
		endHibernate();
	}

	/**
	 * The move runs from block 01 to block 02 and no truck has been assigned, so ASC01 must not be
	 * able to dispatch the outbound leg.
	 */
	public void testManualDispNotDispatchedToUtr() throws Exception {
		Long wiGkey = planUnitYardMove(UNIT01, "010133.1", "020076.1");
		assertManualDispatchOfOutboundMoveFails(_asc01Gkey, wiGkey);
	}


	/**
	 * The first check fails because UTR01 has no position; the second parks UTR02, not the
	 * assigned truck, at the right transfer point, and dispatch must still fail.
	 */
	public void testManualDispDispatchedUtrNotInTp() throws Exception {
		Long wiGkey = planUnitYardMove(UNIT01, "010133.1", "020076.1");
		dispatchUtr(wiGkey, UTR01);
		assertManualDispatchOfOutboundMoveFails(_asc01Gkey, wiGkey);
		parkUtrAtTp(UTR02, "010421", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertManualDispatchOfOutboundMoveFails(_asc01Gkey, wiGkey);
	}


	/**
	 * The assigned truck waits at block 02's transfer point, which does not serve ASC01.
	 */
	public void testManualDispDispatchedUtrInDifferentTp() throws Exception {
		Long wiGkey = planUnitYardMove(UNIT01, "010133.1", "020076.1");
		dispatchUtr(wiGkey, UTR01);
		parkUtrAtTp(UTR01, "020421", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertManualDispatchOfOutboundMoveFails(_asc01Gkey, wiGkey);
	}


	/**
	 * In decoupled operation the assigned chassis CHS01 has no recorded position after setUp's
	 * reset, so dispatch fails.
	 */
	public void testManualDispAssignedChsNotSet() throws Exception {
		setAsDecoupledOperation();
		Long wiGkey = planUnitYardMove(UNIT01, "010133.1", "020076.1", CHS01);
		assertManualDispatchOfOutboundMoveFails(_asc01Gkey, wiGkey);
	}

	/**
	 * Recording the other chassis at the right transfer point does not satisfy a move assigned to
	 * CHS01.
	 */
	public void testManualDispAssignedChsNotInTp() throws Exception {
		setAsDecoupledOperation();
		Long wiGkey = planUnitYardMove(UNIT01, "010133.1", "020076.1", CHS01);
		assertManualDispatchOfOutboundMoveFails(_asc01Gkey, wiGkey);
		recordChsAtTp(CHS02, "010421");
		assertManualDispatchOfOutboundMoveFails(_asc01Gkey, wiGkey);
	}

	public void testManualDispAssignedChsInDifferentTp() throws Exception {
		setAsDecoupledOperation();
		Long wiGkey = planUnitYardMove(UNIT01, "010133.1", "020076.1", CHS01);
		recordChsAtTp(CHS01, "020421");
		assertManualDispatchOfOutboundMoveFails(_asc01Gkey, wiGkey);
	}

	/**
	 * With CHS01 at "010421" dispatch succeeds; the new leg ends at "010421" on carriage slot "1",
	 * the first label of CH40's "1,2,3,4,5", as nothing else is loaded.
	 */
	public void testManualDispAssignedChsInTp() throws Exception {
		setAsDecoupledOperation();
		Long wiGkey = planUnitYardMove(UNIT01, "010133.1", "020076.1", CHS01);
		recordChsAtTp(CHS01, "010421");
		assertManualDispatchOfOutboundMoveSucceeds(_asc01Gkey, wiGkey, "010421", "1");
	}

	/**
	 * The calculator runs on the ASC leg produced by splitOutboundMove rather than on the truck
	 * move.
	 */
	public void testCalculateSlotPositionOnChassis() throws Exception {
		setAsDecoupledOperation();
		Long wiGkey = planUnitYardMove(UNIT01, "010133.1", "020076.1", CHS01);
		Long ascWiGkey = splitOutboundMove(wiGkey, "010421");
		assertSlotPositionOnCarriage(ascWiGkey, 1);
	}

	/**
	 * A chassis id with no matching chassis yields a null slot instead of an error.
	 */
	public void testSlotPositionOnNonExistingChassis() throws Exception {
		setAsDecoupledOperation();
		Long wiGkey = planUnitYardMove(UNIT01, "010133.1", "020076.1", "UNKNOWN");
		Long ascWiGkey = splitOutboundMove(wiGkey, "010421");
		assertSlotPositionOnCarriage(ascWiGkey, null);
	}

	public void testCalculateSlotPositionExceptionCases() {
		// Any exception type satisfies the catch; only the absence of an exception fails the test.
		try {
			new PositionOnCarriageCalculatorForOutboundAscMove(null).calculateSlotPositionOnCarriage();
			fail();
		} catch (Exception inEx) {
			assertNotNull("Expecting a null pointer exception", inEx);
		}
	}

	/**
	 * Here the destination is the transfer point itself, so the move has no follow-on truck leg
	 * and the calculator returns null.
	 */
	public void testSlotPositionForOutboundAscMoveWithoutUtrMove() throws Exception {
		Long wiGkey = planUnitYardMove(UNIT01, "010133.1", "010421", "UNKNOWN");
		startHibernateAtYard1111();
		final WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
		assertNotNull(wi);
		assertTrue("Work instruction should be an outbound move",
				ControlUtils.isOutboundAscMove(wi.getWiFromPosition(), wi.getWiToPosition()));
		assertNull("No next work instruction should exist", wi.getNextWorkInstruction());
		endHibernate();

		assertSlotPositionOnCarriage(wiGkey, null);
	}
	/**
	 * A second move on CHS01 marked COMPLETE must not occupy a slot, so UNIT01 still gets slot 1.
	 */
	public void testCalculateSlotPositionOnChassisIgnoresCompletedWi() throws Exception {
		setAsDecoupledOperation();
		Long wiGkey = planUnitYardMove(UNIT01, "010133.1", "020076.1", CHS01);
		Long wiGkey2 = planUnitYardMove("TEST0000029", "010151.1", "020076.1", CHS01);

		// Mark wi2 as completed
		startHibernateAtYard1111();
		WorkInstruction wi2 = WorkInstruction.hydrate(wiGkey2);
		assert wi2 != null;
		wi2.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
		endHibernate();
		Long ascWiGkey = splitOutboundMove(wiGkey, "010421");
		assertSlotPositionOnCarriage(ascWiGkey, 1);
	}

	/**
	 * Two moves share CHS01: UNIT01 from block 01 via "010421" and UNIT02 from block 02 via
	 * "020421".
	 */
	public void testCalculateSlotPositionOnChassisTwinFromDifferentBlocks() throws Exception {
		setAsDecoupledOperation();
		Long wiGkey = planUnitYardMove(UNIT01, "010133.1", "020076.1", CHS01);
		Long wiGkey2 = planUnitYardMove(UNIT02, "020114.1", "010076.1", CHS01);

		Long ascWiGkey = splitOutboundMove(wiGkey, "010421");
		assertSlotPositionOnCarriage(ascWiGkey, 1);

		startHibernateAtYard1111();
		WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
		assert wi != null;
		// The first move is set underway and its cargo is recorded at "010421" on carriage slot
		// "1", so the later calculation sees that slot taken and returns 3 for UNIT02.
		wi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		UnitFacilityVisit ufv = wi.getWiUfv();

		LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010421", null, ufv.getBasicLength(), true);
		pos.updatePosSlotOnCarriage("1");
		ufv.updateLastKnownPositionForCargo(pos);
		endHibernate();

		Long ascWiGkey2 = splitOutboundMove(wiGkey2, "020421");
		assertSlotPositionOnCarriage(ascWiGkey2, 3);
	}

	/**
	 * Truck-based moves without an assigned chassis give null when no truck is dispatched, the
	 * wrong truck or the wrong transfer point is involved, or the truck has no trailer.
	 */
	public void testSlotPositionNotDispatchedToUtr() throws Exception {
		Long wiGkey = planUnitYardMove(UNIT01, "010133.1", "020076.1");
		assertSlotPositionOnCarriage(wiGkey, null);
	}

	public void testSlotPositionUtrNotInTp() throws Exception {
		Long wiGkey = planUnitYardMove(UNIT01, "010133.1", "020076.1");
		dispatchUtr(wiGkey, UTR01);
		assertSlotPositionOnCarriage(wiGkey, null);
		parkUtrAtTp(UTR02, "010421", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertSlotPositionOnCarriage(wiGkey, null);
	}

	public void testSlotPositionUtrInDifferentTp() throws Exception {
		Long wiGkey = planUnitYardMove(UNIT01, "010133.1", "020076.1");
		dispatchUtr(wiGkey, UTR01);
		parkUtrAtTp(UTR01, "020421", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertSlotPositionOnCarriage(wiGkey, null);
	}

	public void testSlotPositionUtrDoesNotTrailer() throws Exception {
		Long wiGkey = planUnitYardMove(UNIT01, "010133.1", "020076.1");

		// The trailer flag is set before dispatchUtr; the two-argument dispatch leaves it
		// unchanged, so the truck stays without a trailer.
		startHibernateAtYard1111();
		Che utrChe = Che.findCheByNameAndKind(UTR01, ContextHelper.getThreadYard(), CheKindEnum.ITV);
		assertNotNull(utrChe);
		utrChe.setHasTrailer((long) HasTrailer.DOES_NOT_HAVE_TRAILER.toSerialValue());
		endHibernate();

		dispatchUtr(wiGkey, UTR01);
		parkUtrAtTp(UTR01, "010421", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertSlotPositionOnCarriage(wiGkey, null);
	}

	/**
	 * Dispatches without a chassis, leaving the truck's trailer setting as it is.
	 */
	private void dispatchUtr(Long inWiGkey, String inUtrName) {
		dispatchUtr(inWiGkey, inUtrName, null);
	}

	/**
	 * When a chassis id is given the truck is marked as carrying that specific trailer before a
	 * new work assignment is linked to the move as its ITV assignment.
	 */
	private void dispatchUtr(Long inWiGkey, String inUtrName, String inChsId) {
		startHibernateAtYard1111();
		WorkInstruction inWi = WorkInstruction.hydrate(inWiGkey);
		Che utrChe = Che.findCheByShortName(inUtrName, ContextHelper.getThreadYard());
		if (inChsId != null) {
			utrChe.setHasTrailer((long) HasTrailer.HAS_SPECIFIC_TRAILER.toSerialValue());
			utrChe.setCheAttachedChassisId(inChsId);
		}
		WorkAssignment wa = WorkAssignment.create(utrChe);
		inWi.updateWiItvWorkAssignment(wa);
		endHibernate();
	}

	/**
	 * Places the truck at the slot as a 40-foot yard position and sets its job step state, which
	 * together form the truck's arrival at a transfer point.
	 */
	private void parkUtrAtTp(String inUtrCheName, String inTpSlot, CheJobStepStateEnum inCheJobStepStateEnum) throws
			BizViolation {
		startHibernateAtYard1111();
		Che che = Che.findCheByShortName(inUtrCheName, ContextHelper.getThreadYard());
		LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inTpSlot, null,
				EquipBasicLengthEnum.BASIC40, true);
		che.setCheLastKnownLocPos(pos);
		che.setCheJobStepStateEnum(inCheJobStepStateEnum);
		endHibernate();
	}

	/**
	 * Moves the chassis' active facility visit to the transfer slot; the assertion fails the test
	 * if the chassis was never created.
	 */
	private void recordChsAtTp(String inChsId, String inTpSlot) throws BizViolation {
		startHibernateAtYard1111();
		LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inTpSlot, null,
				EquipBasicLengthEnum.BASIC40, true);
		UnitFacilityVisit ufv = getUnitManager().findActiveUfvForUnitDigits(inChsId);
		assertNotNull(ufv);
		ufv.correctPosition(pos, false);
		endHibernate();
	}

	private Long planUnitYardMove(String inUnitId, String inOrigin, String inDestination) throws Exception {
		return planUnitYardMove(inUnitId, inOrigin, inDestination, null);
	}

	/**
	 * Builds the ASC leg ahead of the truck move: a new work instruction for the same yard visit,
	 * in the transfer queue, ending at the transfer slot with the container's basic length, and
	 * numbered by calculateNewWiMoveNumberPrev so it precedes the truck move.
	 */
	private Long splitOutboundMove(Long inUtrWiGkey, String inTpSlot) throws Exception {
		startHibernateAtYard1111();
		final WorkInstruction utrWi = WorkInstruction.hydrate(inUtrWiGkey);
		UnitFacilityVisit ufv = utrWi.getWiUfv();
		WorkQueue wq = ControlTestUtils.findOrCreateTransferQueue();
		LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inTpSlot, null, ufv.getBasicLength(), true);
		WorkInstruction ascWi = WorkInstruction.createWorkInstruction(utrWi.getWiUyv(), utrWi.calculateNewWiMoveNumberPrev(), wq, wq.getNextSequenceNbrForNewWi(), pos);
		endHibernate();
		return ascWi.getWiGkey();
	}


	/**
	 * Purges any earlier unit of the same id so reruns start fresh, then creates it at the origin,
	 * plans the move and writes the assigned chassis id, clearing it when null.
	 */
	private Long planUnitYardMove(String inUnitId, String inOrigin, String inDestination, String inChsId) throws Exception {
		startHibernateAtYard1111();
		ControlTestUtils.purgeUnit(inUnitId);
		UnitYardVisit uyv = ControlTestUtils.createUnitInYard(inUnitId, "2200", inOrigin);
		UnitFacilityVisit ufv = uyv.getUyvUfv();
		ufv.getUfvUnit().updateLineOperator(LineOperator.findOrCreateLineOperator("POPEYE"));
		WorkInstruction wi = ControlTestUtils.planUnitYardMove(uyv, inDestination);
		assertNotNull(wi);
		wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, inChsId);
		Long wiGkey = wi.getWiGkey();
		// Runs inside this session so the point of work found from the new move's queue is changed
		// in the same transaction.
		linkChePoolAndsetPowDispatchMode(wi.getWiWorkQueue());
		endHibernate();
		return wiGkey;
	}

	/**
	 * Every truck starts with HAS_A_TRAILER, the value that does not count as a specific trailer.
	 */
	@NotNull
	private Che initTruck(String inUtr01) {
		Che utr = ControlTestUtils.initChe(inUtr01, CheKindEnum.ITV,
				CheLiftOperationalStatusEnum.NONE, CheOperatingModeEnum.TRUCK,
				CheStatusEnum.WORKING, UTR_POOL);
		utr.setHasTrailer((long) HasTrailer.HAS_A_TRAILER.toSerialValue());
		return utr;
	}

	/**
	 * Purges and recreates the chassis, places its facility visit at the given yard position
	 * (setUp passes an empty one) and sets its operator to the same line operator as the units.
	 */
	private void createChsInYard(@NotNull String inChsId, @NotNull String inEqTypeId, @NotNull String inYardPos) throws
			BizViolation {
		ControlTestUtils.purgeUnit(inChsId);
		Chassis chs = InventoryTestUtils.createChassis(inChsId, inEqTypeId);
		assertNotNull(chs);
		InventoryTestUtils.createInYardUfv(chs, inYardPos);
		EquipmentState.upgradeEqOperator(chs, LineOperator.findOrCreateLineOperator("POPEYE"), DataSourceEnum.TESTING);
	}

	/**
	 * Creates equipment type "40CB" with five slot labels.
	 */
	private void createBombCartEqType() {
		EquipType bcEquipType = EquipType.findOrCreateEquipType("40CB");
		bcEquipType.updateChsSlotLabel("1,2,3,4,5");
	}

	/**
	 * The chassis type fits 20- and 40-foot units; the slot labels "1" to "5" are the values the
	 * carriage slot calculation can return.
	 */
	private void createChsEqType() {
		EquipType equipType = EquipType.findOrCreateEquipType(CHSEQ_TYP);
		equipType.setFieldValue(ArgoRefField.EQTYP_CLASS, EquipClassEnum.CHASSIS);
		equipType.setFieldValue(ArgoRefField.EQTYP_FITS20, true);
		equipType.setFieldValue(ArgoRefField.EQTYP_FITS40, true);
		equipType.updateChsSlotLabel("1,2,3,4,5");
	}

	/**
	 * Records an empty yard slot as the chassis' last known position, which the failure tests rely
	 * on; a BizViolation becomes a test failure instead of propagating.
	 */
	private void resetChsLastKnownPosition(String inChsId) {
		try {
			UnitFacilityVisit chsUfv = getUnitManager().findActiveUfvForUnitDigits(inChsId);
			assertNotNull(chsUfv);
			LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "", null, EquipBasicLengthEnum.BASIC20, false);
			chsUfv.updateLastKnownPositionForCargo(pos);
		} catch (BizViolation inBizViolation) {
			failOnException("Error message received" , inBizViolation);
		}
	}

	/**
	 * Sets the point of work owning the queue's first related shift to TRUCKSONLY and gives it
	 * UTR_POOL, so UTR01 and UTR02 belong to the pool that serves the move.
	 */
	private static void linkChePoolAndsetPowDispatchMode(WorkQueue inWq) {
		ChePool pool = ControlTestUtils.findOrCreateChePool(UTR_POOL);
		WorkShift shift = inWq.getWqFirstRelatedShift();
		PointOfWork pow = shift.getWorkshiftOwnerPow();
		pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.TRUCKSONLY);
		pow.setPointofworkOwnerPool(pool);
	}

	/**
	 * manualDispatch reports problems in the collector instead of throwing, so failure is detected
	 * through hasError.
	 */
	private void assertManualDispatchOfOutboundMoveFails(Long inCheGkey, Long inWiGkey) {
		MessageCollector mc = dispatch(inCheGkey, inWiGkey);
		assertTrue("Expecting an error for manual dispatch ", mc.hasError());
	}

	/**
	 * After a successful dispatch, dispatch has created a previous work instruction, the ASC leg,
	 * which must be dispatched to the given ASC with purpose TRANSFER_OUT and stay inside one
	 * block or its transfer zones.
	 */
	private void assertManualDispatchOfOutboundMoveSucceeds(Long inCheGkey, Long inWiGkey, String inNewDestination,
															String inExpectedSlotPosOnCarriage) {

		MessageCollector mc = dispatch(inCheGkey, inWiGkey);
		assertFalse("Not expecting any error ", mc.hasError());

		startHibernateAtYard1111();
		Che ascChe = Che.hydrate(inCheGkey);
		WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
		assertNotNull(wi);
		WorkInstruction prevWi = wi.getPreviousWorkInstruction();
		assertNotNull("Expecting a previous work instruction to be present", prevWi);
		assertTrue(prevWi + " should be dispatched ", prevWi.getWiEcStateDispatch());
		assertEquals(prevWi + " should be dispatched to " +ascChe.getCheShortName(),
				ascChe, prevWi.getWiChe());

		WorkAssignment wa = prevWi.getWiCheWorkAssignment();
		assertNotNull("Expecting a work assignment ", wa);
		assertEquals("Expecting the work assignment move purpose to be ", WaMovePurposeEnum.TRANSFER_OUT,
				wa.getWorkassignmentMovePurposeEnum());

		LocPosition fromPos = prevWi.getWiFromPosition();
		LocPosition toPos = prevWi.getWiToPosition();
		assertTrue(ControlUtils.doPositionsBelongToSameBlockOrItsTransferZones(fromPos, toPos));
		assertEquals("Expecting the new destination to match ", inNewDestination, toPos.getPosSlot());
		assertEquals("Expecting the slot position on carriage for outbound move to be " ,
				inExpectedSlotPosOnCarriage, toPos.getPosSlotOnCarriage());
		endHibernate();
	}

	/**
	 * A null expectation means the calculator found no slot for the move.
	 */
	private void assertSlotPositionOnCarriage(Long inWiGkey, Integer inExpectedSlotPosition) throws Exception {
		startHibernateAtYard1111();
		final WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
		assertNotNull(wi);
		Integer actualSlotPos = new PositionOnCarriageCalculatorForOutboundAscMove(wi).calculateSlotPositionOnCarriage();
		assertEquals("Calculated slot position does not match the expected slot position" , inExpectedSlotPosition, actualSlotPos);
		endHibernate();
	}

	/**
	 * Gkeys travel as strings in the facade call; a fresh collector per call keeps earlier errors
	 * from affecting later checks.
	 */
	private  MessageCollector dispatch(Long inCheGkey, Long inWiGkey) {
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		getControlBizFacade().manualDispatch(getTestUserContextAtYrd1111(), mc, String.valueOf(
				inCheGkey), String.valueOf(inWiGkey), null);
		return mc;
	}

	/**
	 * Writes the decoupled-operations EC parameter as false in its own session.
	 */
	private void setAsCoupledOperation() {
		startHibernateAtYard1111();
		ControlTestUtils.createOrUpdateDecoupledOperationsEcParameter(false);
		endHibernate();
	}

	private void setAsDecoupledOperation() {
		startHibernateAtYard1111();
		ControlTestUtils.createOrUpdateDecoupledOperationsEcParameter(true);
		endHibernate();
	}

	/**
	 * Sets the TRKSSQ EC parameter to "0" in its own session.
	 */
	private void setLoadFrontToRear() {
		startHibernateAtYard1111();
		ArgoTestUtil.setTRKSSQEcParameter("0");
		endHibernate();
	}
}
