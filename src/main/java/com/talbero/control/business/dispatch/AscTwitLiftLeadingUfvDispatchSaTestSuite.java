/*
 * Exercises twin-lift dispatch helpers against yard scenarios loaded from spreadsheets. Each test
 * reads a model from a workbook, writes it to the database and finds the new work instruction keys
 * for two units. It then checks either which unit facility visit leads the twin, or whether
 * alternate twin decking finds a slot. The loaded model is kept in _ascModel and read by the
 * lookup helpers, so populateDatabaseFromExcel must be assigned first. All database work runs
 * inside a yard-1111 session callable whose errors are rethrown.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class AscTwitLiftLeadingUfvDispatchSaTestSuite extends BaseAscDataTestCase {

	public AscTwitLiftLeadingUfvDispatchSaTestSuite(String inS) {
		super(inS);
	}

	/**
	 * leadingUfv for a vessel discharge twust with the low row
	 */
	public void testLeadingUfvTwinLiftVesselDischRowlow() throws Exception {
		_ascModel = populateDatabaseFromExcel("dispatcher/AscTwinLiftDispatchSaTestSuite.testSuccessfulTwinTransferInDispatch.xlsx");
		Long wiGkey1 = findWiGkeyForUnit(UNIT_1);
		Long wiGkey2 = findWiGkeyForUnit(UNIT_2);
		assertExpectedLeadingUfv(wiGkey1, wiGkey2, UNIT_1);
		// Same pair with the arguments swapped; the expected leader must not change, so the choice
		// cannot depend on argument order.
		assertExpectedLeadingUfv(wiGkey2, wiGkey1, UNIT_1);
	}

	/**
	 * leadingUfv for a vessel discharge twust by "sameRelativePositionViaHighRow"
	 */
	public void testLeadingUfvTwinLiftVesselDischRowhigh() throws Exception {
		_ascModel = populateDatabaseFromExcel("id/twinLiftTestCases/AscTwinFeasibilityComponentSaTestSuite.testTwinLiftVesselDischSameRelativePositionViaHighRow.xlsx");
		Long wiGkey1 = findWiGkeyForUnit(UNIT_4);
		Long wiGkey2 = findWiGkeyForUnit(UNIT_5);
		assertExpectedLeadingUfv(wiGkey1, wiGkey2, UNIT_4);
		assertExpectedLeadingUfv(wiGkey2, wiGkey1, UNIT_4);
	}

	/**
	 * leadingUfv for a gate delivery twust with the low row
	 */
	public void testLeadingUfvTwinLiftGateDeliveryRowlow() throws Exception {
		_ascModel = populateDatabaseFromExcel("id/twinLiftTestCases/AscTwinLiftFeasibilitySaTestSuite.testDispatchingOfTwinDeliveryMoves.xlsx");
		Long wiGkey1 = findWiGkeyForUnit(UNIT_4);
		Long wiGkey2 = findWiGkeyForUnit(UNIT_5);
		// Unlike the other scenarios, the expected leader here is the second unit, UNIT_5.
		assertExpectedLeadingUfv(wiGkey1, wiGkey2, UNIT_5);
		assertExpectedLeadingUfv(wiGkey2, wiGkey1, UNIT_5);
	}

	/**
	 * leadingUfv for a gate delivery twust with the high row
	 */
	public void testLeadingUfvTwinLiftGateDeliveryRowHigh() throws Exception {
		_ascModel = populateDatabaseFromExcel("id/twinLiftTestCases/AscTwinLiftFeasibilitySaTestSuite.testSuccesfulTwinDeliveryRowhigh.xlsx");
		Long wiGkey1 = findWiGkeyForUnit(UNIT_4);
		Long wiGkey2 = findWiGkeyForUnit(UNIT_5);
		assertExpectedLeadingUfv(wiGkey1, wiGkey2, UNIT_4);
		assertExpectedLeadingUfv(wiGkey2, wiGkey1, UNIT_4);
	}

	/**
	 * Twin decking finds a twin slot in this case
	 */
	public void testTwinDeckingSuccessful() throws BizViolation {
		_ascModel = populateDatabaseFromExcel("id/twinLiftTestCases/AscTwinLiftFeasibilitySaTestSuite.testTwinDeckingSuccessful.xlsx");
		Long wiGkey1 = findWiGkeyForUnit(UNIT_4);
		Long wiGkey2 = findWiGkeyForUnit(UNIT_5);
		// Passing wiGkey1 first means the CHE work assignment is attached to UNIT_4's instruction.
		ChosenSlot twinSlot = findAlternateTwinPosition(wiGkey1, wiGkey2);
		assertFalse(twinSlot.isFailToDeck());
		assertNotNull(twinSlot.getTwinSlotName());
	}

	/**
	 * Twin decking fails to deck in this case
	 */
	public void testTwinDeckingFTD() throws Exception {
		_ascModel = populateDatabaseFromExcel("id/twinLiftTestCases/AscTwinLiftFeasibilitySaTestSuite.testTwinDeckingFTD.xlsx");
		Long wiGkey1 = findWiGkeyForUnit(UNIT_4);
		Long wiGkey2 = findWiGkeyForUnit(UNIT_5);
		// A fail-to-deck result is expected to carry no twin slot name.
		ChosenSlot twinSlot = findAlternateTwinPosition(wiGkey1, wiGkey2);
		assertTrue(twinSlot.isFailToDeck());
		assertNull(twinSlot.getTwinSlotName());
	}

	/**
	 * Prefixes the name with testdata/ascdata/, reads the imminent-dispatch model and writes it to
	 * the database, storing the returned key in the static _blockGkey. The model is returned
	 * rather than stored, so each caller must assign it to _ascModel.
	 */
	private IAscModel populateDatabaseFromExcel(String inFileName) throws BizViolation {
		String filePath = "testdata/ascdata/" + inFileName;
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
		_blockGkey = writeModelToDatabase(model);
		return model;
	}

	/**
	 * Asserts the unit has a move in the loaded model, then returns the work instruction key
	 * recorded on that move under NEW_WORK_INSTRUCTION_GKEY_PROPERTY.
	 */
	private Long findWiGkeyForUnit(@NotNull String inCtrId) {
		IAscMove modelAscMove = _ascModel.findFirstMoveForUnit(inCtrId);
		assertNotNull(modelAscMove);
		return (Long) modelAscMove.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
	}

	/**
	 * The expected leader comes from the model: the visit key recorded on the unit of inCntrId's
	 * first move. It is compared with the key of the visit chosen from the database.
	 */
	private void assertExpectedLeadingUfv(@NotNull Long inWiGkey, @NotNull Long inTwinWiGkey, @NotNull String inCntrId) {
		UnitFacilityVisit leadingUfv = findLeadingUfv(inWiGkey, inTwinWiGkey);
		Long leadingUfvGkey = leadingUfv.getUfvGkey();
		IAscMove modelAscMove = _ascModel.findFirstMoveForUnit(inCntrId);
		Long expectedLeadingUfvGkey = (Long) modelAscMove.getUnit().getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
		assertEquals(expectedLeadingUfvGkey, leadingUfvGkey);
	}

	/**
	 * Hydrates both instructions inside a session, asserts each exists, then delegates the choice
	 * to AscSchedulerUtils.findTwinLiftLeadingUfv.
	 */
	private UnitFacilityVisit findLeadingUfv(@NotNull Long inWiGkey1, @NotNull Long inWiGkey2) {
		return sessionForYard1111().invokeCallable(() -> {
			WorkInstruction wi1 = WorkInstruction.hydrate(inWiGkey1);
			assertNotNull(wi1);
			WorkInstruction wi2 = WorkInstruction.hydrate(inWiGkey2);
			assertNotNull(wi2);
			UnitFacilityVisit ufv = AscSchedulerUtils.findTwinLiftLeadingUfv(wi1, wi2);
			return ufv;
		}).throwIfError().getResult();
	}

	private ChosenSlot findAlternateTwinPosition(@NotNull Long inWiGkey, @NotNull Long inTwinWiGkey) {
		return sessionForYard1111().invokeCallable(() -> {
			// assign the che to the first work instruction
			Che che = Che.findCheByShortNameProxy("C04XY");
			// A new work assignment for CHE C04XY is attached only to the first instruction; the
			// same CHE later narrows the decking range to its zone.
			WorkAssignment wa = WorkAssignment.create(che);
			WorkInstruction wi1 = WorkInstruction.hydrate(inWiGkey);
			wi1.updateWiCheWorkAssignment(wa);
			WorkInstruction wi2 = WorkInstruction.hydrate(inTwinWiGkey);
			UnitFacilityVisit leadingUfv = findLeadingUfv(inWiGkey, inTwinWiGkey);
			// stowage position of the leading move
			WorkInstruction leadingWi = leadingUfv.getNextWorkInstruction();
			// Takes the from position when it is a protected yard position, otherwise the to
			// position.
			LocPosition stowagePosition = (leadingWi.getWiFromPosition().isProtectedYardPosition() ? leadingWi.getWiFromPosition() : leadingWi.getWiToPosition());
			// decking range
			StackBlock stowageBlock = AscSchedulerUtils.getOwningBlock(stowagePosition.getPosBin());
			BlockRange deckingRange = AscSchedulerUtils.getBlockRangeAccountingForCheZone(che, stowageBlock);
			// decking
			ChosenSlot slot = AscRedispatchHandler.findAlternateStowagePosition(leadingWi, (leadingWi == wi1 ? wi2 : wi1), wi1.getWiToPosition(), wi2.getWiToPosition(), deckingRange);
			return slot;
		}).throwIfError().getResult();
	}

	/**
	 * Replaced by each test with the model it loads; read by findWiGkeyForUnit and
	 * assertExpectedLeadingUfv.
	 */
	private IAscModel _ascModel;
	private static Serializable _blockGkey = null;
	private static final String UNIT_1 = "XYZW0000001";
	private static final String UNIT_2 = "XYZW0000002";
	private static final String UNIT_4 = "05XY000001";
	private static final String UNIT_5 = "05XY000002";
}
