package com.talbero.control.business.dispatch;

import com.google.common.base.Preconditions;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.BinField;
import com.talbero.spatial.BlockField;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 *  Base Class for Carmg Dispatch Test Cases
 */
public class BaseCarmgDispatchDataTestCase extends BaseAscDataTestCase {

	/** Official Constructor
	 * @param inS	String Test Name
	 */

	public BaseCarmgDispatchDataTestCase(final String inS) {
		super(inS);

	}

	@Override
	public void setUp() throws  Exception {
		super.setUp();

		// Verbose logging is switched on only after the base setup has run, so the base fixture's
		// own work logs at the normal level.
		setLogLevel(Level.DEBUG);
	    ControlTestUtils.setCodeExtensionLogLevelMoreVerbose();
		findOrCreateBombCartEquipType();
	}


	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
		// Log4j levels are global to the JVM. Resetting them to WARN stops the DEBUG level from
		// carrying over into later test classes.
		setLogLevel(Level.WARN);
		ControlTestUtils.setCodeExtensionLogLevelLessVerbose();
	}

	/** Convenience to set the log level on the key classes
	 * @param inLevel	Level - the level to set the logs
	 */
	private static void setLogLevel(final Level inLevel) {
	    // Covers the extension callbacks, the whole dispatch package, the control manager and the
	    // control utilities. Any logger not listed here keeps its configured level.
	    Logger.getLogger(AbstractExtensionCallback.class).setLevel(inLevel);
		Logger.getLogger("com.talbero.control.business.dispatch").setLevel(inLevel);
		Logger.getLogger(ControlManagerPea.class).setLevel(inLevel);
		Logger.getLogger(ControlUtils.class).setLevel(inLevel);
	}

	/** Convenience method to create the Bomb Cart EquipType for extensions that use it.
	 */
	protected void findOrCreateBombCartEquipType() {
		startHibernateWithAscUser();
		try {
			// Find-or-create lets every setUp reuse the same equipment type instead of adding a
			// duplicate.
			EquipType bcEquipType = EquipType.findOrCreateEquipType("40CB");
			// The slot label is rewritten on each setUp, so a label changed by an earlier test
			// does not leak into the next one.
			bcEquipType.updateChsSlotLabel("1,2,3,,");
			HibernateApi.getInstance().update(bcEquipType);
		} finally {
			// The session is closed in finally so a failed lookup or update does not leave it open
			// for the next step.
			endHibernate();
		}
	}

	/** Convenience method to create and populate straddle transfer zone.
	 * Good for quick testing, to ensure a single bin straddle TZ exists.
	 * However, it is generally better to create the desired transfer zone
	 * in the test case, and name the positions to facilitiate data validation.
	 */
	protected void createStraddleTransferZone() {
		startHibernateAtYard1111();
		try {
			FieldChanges fcStradBlkTz = YardTestUtils.getDefaultStraddleTZBlockFieldChanges();
			// Standard and alternate row naming both use the digit bin name table, so row labels
			// come out the same under either convention.
			fcStradBlkTz.setFieldChange(BlockField.ABL_CONV_ID_ROW_STD,    YardTestUtils.findOrCreateDigitBinNameTable().getBntGkey());
			fcStradBlkTz.setFieldChange(BlockField.ABL_CONV_ID_ROW_ALT,	YardTestUtils.findOrCreateDigitBinNameTable().getBntGkey());
			fcStradBlkTz.setFieldChange(YardField.AYBLK_LABEL_U_I_FULL_POSITION, "B3R2");
			fcStradBlkTz.setFieldChange(YardField.AYBLK_LABEL_SCHEME_HOST, "B3R2");
			// Minimum and maximum tier are both 1, so the transfer zone has exactly one tier.
			fcStradBlkTz.setFieldChange(BinField.ABN_Z_INDEX_MIN, Integer.valueOf(1));
			fcStradBlkTz.setFieldChange(BinField.ABN_Z_INDEX_MAX, Integer.valueOf(1));
			final StackBlock stradBlk = YardTestUtils.findOrCreateStackBlock("PAD", fcStradBlkTz);
			assertNotNull(stradBlk);
			YardTestUtils.createOrUpdateSectionsAndStacks(stradBlk, 1, 5, 1, 1, YardTestUtils.getDefaultStraddleTZSectionFieldChanges(), true);
		} finally {
			endHibernate();
		}
	}

	/** Validates the Wi's is assigned properly
	 * @param inExpectedSlotIndex	String - the slot on carrier expected - e.g. 1 or 2
	 * @param inExpectedPosSlot		String - the position string expected - e.g. 10001 or 20Z01R02
	 * @param inAscCheName    String - Name of the ASC to query
	 */
	protected void assertWiPositionDispatchedToAsc(final String inExpectedSlotIndex, final String inExpectedPosSlot, final String inAscCheName) {
		startHibernateWithAscUser();
		try {
			//Find the Active Asc and get it's WorkInstructions
			final Che che = Che.findCheByShortName(inAscCheName, ContextHelper.getThreadYard());
			final List<WorkInstruction> workInstructions = getControlFinder().findActiveInProgressWisDispatchedToItvOrChe(che);
			// Exactly one active, in-progress instruction must be dispatched to this ASC. Zero or
			// several fails the test before the position is checked.
			assertEquals(1, workInstructions.size());
			final WorkInstruction wi = workInstructions.get(0);
			final LocPosition pos = wi.getWiToPosition();
			assertNotNull(pos);
			assertEquals("Expected position on carriage to be ", inExpectedSlotIndex, pos.getPosSlotOnCarriage());
			// This compares the position's string form, so the expected value must match its
			// formatting exactly.
			assertEquals("Expected position slot to be ",  inExpectedPosSlot, pos.toString());
		} finally {
			endHibernate();
		}
	}

	/** Moves the UTR / DGV to a Transfer Point - and dispatches their next assignment
	 * @param inUtrCheName	String, the utr's short name
	 * @param inTzSlot		String, the final location for the UTR
	 * @throws BizViolation	this is typcally used by the test cases
	 */
	protected void arriveUtrAtTpForOutboundMove(final String inUtrCheName, final String inTzSlot) throws BizViolation {
		startHibernateWithAscUser();
		try {
			// Fails fast with a NullPointerException when no yard is bound to the thread, rather
			// than passing null into the lookup.
			final Che che = Che.findCheByShortName(inUtrCheName, Preconditions.checkNotNull(ContextHelper.getThreadYard()));
			final LocPosition pos = LocPosition.createYardPosition(ContextHelper
					.getThreadYard(), inTzSlot, null, EquipBasicLengthEnum.BASIC20, true);
			assertNotNull(pos.getPosBin());
			assertTrue("Position should be a cantilever transfer point ", pos.isCantileverTransferPoint());
			final WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(Preconditions.checkNotNull(che));
			AscTestUtils.arriveUtrAtTpForOutboundMove(che, pos, wa);
		}
		finally {
			// The flush runs on every exit path before the session ends, so changes made by the
			// arrival are written out.
			HibernateApi.getInstance()
						.flush();
			endHibernate();
		}
	}

	/** Moves the UTR at a Transfer Point for an inbound Move and dispatch their next assignment
	 * @param inWiGkey    Inbound WI gKey to use to retrive UTR wa
	 * @param inTpSlot		String, the final slot for the UTR
	 * @throws BizViolation	this is typcally used by the test cases
	 */
	protected void arriveUtrAtTpForInboundMove(final Serializable inWiGkey, final String inTpSlot) throws BizViolation {
		startHibernateWithAscUser();
		final WorkInstruction inboundWi = WorkInstruction.hydrate(inWiGkey);
		final UnitFacilityVisit ufv = inboundWi.getWiUfv();
		final LocPosition pos = LocPosition.createYardPosition(
				ContextHelper.getThreadYard(),
				inTpSlot, ufv.getUfvLastKnownPosition().getPosOrientation(),ufv.getBasicLength(),
				true);

		// Carriage slot 1 is set before the position is recorded as the cargo's last known
		// position, so the stored position already carries it.
		pos.updatePosSlotOnCarriage(String.valueOf(1));
		ufv.updateLastKnownPositionForCargo(pos);

		final WorkAssignment utrWa = inboundWi.getWiItvWorkAssignment();
		assertNotNull("UTR work assignment should not be null", utrWa);
		final Che utrChe = utrWa.getWorkassignmentChe();
		assertNotNull("UTR CHE should not be null", utrChe);
		AscTestUtils.arriveUtrAtTpForInboundMove(utrChe, pos, inboundWi, false);
		endHibernate();
	}


	/** Finds the Work Instruction and updates it's move stage to CARRY
	 * @param inUtrWorkInstructionGkey	Serializable the WI GKEY
	 */
	protected void markUtrWorkInstructionCarryUnderway(final Serializable inUtrWorkInstructionGkey) {
		startHibernateWithAscUser();
		// A missing instruction fails here with a NullPointerException instead of later on the
		// move stage update.
		final WorkInstruction wi = (WorkInstruction) Preconditions.checkNotNull(WorkInstruction.hydrate(inUtrWorkInstructionGkey));
		wi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		endHibernate();
	}


	/**	Initialize Data from a an Excel File.
	 * @param inFilePath  String - the file path rooted to the applicaiton's run application.
	 * @return BlockgKey  Shows the gKey of the block that was updated
	 * @throws Exception is not handled - tests will fail.
	 * 	It also ensures that every move has a WI.
	 */
	protected Long initializeData(@NotNull final String inFilePath) throws Exception {
		final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(inFilePath);
		final Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionWrittenForEachMove(excelModel);
		// The cast assumes the model writer returns a Long key. Any other Serializable throws
		// ClassCastException.
		return (Long) blockGkey;
	}

	/** Configures the parking slot (deck row) tolerance
	 * @param inTolerance  int - used for positioning.
	 */
	protected void setParkingTolerance(final int inTolerance) {
		startHibernateAtYard1111();
		try {
			ControlTestUtils.createOrUpdateDeckingRowTolerance(inTolerance);
		} finally {
			endHibernate();
		}

	}

	/** Finds the UTR, sets its position at the TP and sets its job step state.
	 * @param inUtrCheName    String, the ITV short name
	 * @param inTpSlot        the Transfer point slot
     * @param inCheJobStepStateEnum Enum - the state of the ITV (e.g. Standby
	 * @throws BizViolation   internal exceptions - such as ITV or Loc Pos not found.
	 */
	protected void parkUtrAtTp(final String inUtrCheName,
							   final String inTpSlot,
                               final CheJobStepStateEnum inCheJobStepStateEnum) throws BizViolation {
		startHibernateAtYard1111();
		final Che che = Che.findCheByShortName(inUtrCheName, ContextHelper
				.getThreadYard());
		final LocPosition pos = LocPosition.createYardPosition(ContextHelper
				.getThreadYard(), inTpSlot, null, EquipBasicLengthEnum.BASIC40, true);
		// Sets the position and job step state straight on the CHE. No work assignment is touched
		// or dispatched.
		che.setCheLastKnownLocPos(pos);
		che.setCheJobStepStateEnum(inCheJobStepStateEnum);
		endHibernate();
	}

	@Override
    public String getBinModelCode() {
	   return  "CARMGDSP";
	}

}
