package com.talbero.control.business.model.decking;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.decking.RowColumnRange;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;
import org.apache.log4j.Logger;

/**
 * Entities are not carried between pt.invoke calls; each callback runs in its own transaction, so
 * only gkeys are kept in these fields and re-hydrated in the next step.
 */
public abstract class BaseIntraBlockDeckingTestCase extends BaseGeneralDeckingTestCase {
	private Long _ascBlockKey;
	Serializable _rehandleUfv20Gkey;
	Serializable _rehandleUfv20n1Gkey;
	Serializable _rehandleUfv20n2Gkey;
	Serializable _rehandleUfv20n3Gkey;
	Serializable _rehandleUfv40Gkey;
	Serializable _targetWiKey;
	RowColumnRange _rowColumnRange;
	CarrierVisit _inboundVisit;
	private static final Logger LOGGER = Logger.getLogger(BaseIntraBlockDeckingTestCase.class);


	public void performTestRehandleDecking() throws Exception {
		final String ctrId20 = "KRKW3934724";
		final String ctrId20n1 = "KRKW3934725";
		final String ctrId20n2 = "KRKW3934726";
		final String ctrId20n3 = "KRKW3934727";
		final String ctrId40 = "KRKW3934734";
		final String ctrId40stowed1 = "KRKW3934735";
		final String ctrId40stowed2 = "KRKW3934736";
		final String ctrId40stowed3 = "KRKW3934737";
		final String ctrId20stowed = "KRKW3934738";
		final String intruderId1 = "TESTINTRD001";
		final String intruderId2 = "TESTINTRD002";

		// All steps run in separate transactions under the same yard user context.
		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		MessageCollector msg;

		// Purges every container id used below before creating anything, so data left by an
		// earlier aborted run cannot collide with the new units.
		msg = pt.invoke(
				new CarinaPersistenceCallback() {
					protected void doInTransaction() {
						InventoryTestUtils.purgeUnitsByEqId(ctrId20);
						InventoryTestUtils.purgeUnitsByEqId(ctrId20n1);
						InventoryTestUtils.purgeUnitsByEqId(ctrId20n2);
						InventoryTestUtils.purgeUnitsByEqId(ctrId20n3);
						InventoryTestUtils.purgeUnitsByEqId(ctrId40);
						InventoryTestUtils.purgeUnitsByEqId(ctrId40stowed1);
						InventoryTestUtils.purgeUnitsByEqId(ctrId40stowed2);
						InventoryTestUtils.purgeUnitsByEqId(ctrId40stowed3);
						InventoryTestUtils.purgeUnitsByEqId(ctrId20stowed);
						InventoryTestUtils.purgeUnitsByEqId(intruderId1);
						InventoryTestUtils.purgeUnitsByEqId(intruderId2);

						StackBlock ascBlock = YardTestUtils.findOrCreateStackBlock("04CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
						_ascBlockKey = ascBlock.getAbnGkey();
						YardTestUtils.getDefaultAscBlockFieldChanges();
						ControlTestUtils.setupDeckingPenalties();
						YardTestUtils.purgeStackStatusForBlock(ascBlock);
					}
				}
		);
		assertFalse("performTestRehandleDecking(): create block", msg.containsMessage());

		try {
			msg = pt.invoke(
					new CarinaPersistenceCallback() {
						protected void doInTransaction() {
							try {
								StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);

								_rowColumnRange = new RowColumnRange(18, 20, 1, 9);
								// Section lengths are set two rows beyond the search range on each
								// side: rows 16 to 22 for the range 18 to 20.
								setSectionLengthRealisticValues(ascBlock, _rowColumnRange.getMinRow() - 2, _rowColumnRange.getMaxRow() + 2, 610);
								populateMoveKindsAllowedForAllTZs(ascBlock);

								// Create some 20' rehandles
								YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 19);
								YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, 6);
								// The generic truck visit serves as the inbound visit for every
								// container created in this test.
								_inboundVisit = CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex());
								// The four 20' units fill tiers 1 to 4 of row 19, column 6, one
								// above the other. The bottom one, ctrId20, is the unit decked in
								// the 20' checks.
								UnitFacilityVisit rehandleUfv20 = DeckingTestUtils.createDeckingContainerForDeckingTest(
										ctrId20, stack.getAbnName() + "." + stack.getTierName(1L), "2200", "20ST/DRY", "SCTFCT1", getVesselVisit(),
										true, false, _inboundVisit, ascBlock
								);
								UnitFacilityVisit rehandleUfv20n1 = DeckingTestUtils.createDeckingContainerForDeckingTest(
										ctrId20n1, stack.getAbnName() + "." + stack.getTierName(2L), "2200", "20ST/DRY", "SCTFCT1", getVesselVisit(),
										true, false, _inboundVisit, ascBlock
								);
								UnitFacilityVisit rehandleUfv20n2 = DeckingTestUtils.createDeckingContainerForDeckingTest(
										ctrId20n2, stack.getAbnName() + "." + stack.getTierName(3L), "2200", "20ST/DRY", "SCTFCT1", getVesselVisit(),
										true, false, _inboundVisit, ascBlock
								);
								UnitFacilityVisit rehandleUfv20n3 = DeckingTestUtils.createDeckingContainerForDeckingTest(
										ctrId20n3, stack.getAbnName() + "." + stack.getTierName(4L), "2200", "20ST/DRY", "SCTFCT1", getVesselVisit(),
										true, false, _inboundVisit, ascBlock
								);

								// Create some 40' rehandles...
								section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 1);
								stack = YardStack.findYardStackFromSectionAndColumnIndex(section, 6);
								// The 40' unit sits in row 1, outside the 18 to 20 search range,
								// so every slot it can get is in another row.
								UnitFacilityVisit rehandleUfv40 = DeckingTestUtils.createDeckingContainerForDeckingTest(
										ctrId40, stack.getAbnName() + "." + stack.getTierName(1L), "4200", "40ST/DRY", "SCTFCT2", getVesselVisit(),
										true, false, _inboundVisit, ascBlock
								);

								// Pre-stow a 40' in row 20
								section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 20);
								stack = YardStack.findYardStackFromSectionAndColumnIndex(section, 6);
								// Occupies row 20, column 6 before any decking, so the later row
								// 20 searches score against an occupied stack.
								DeckingTestUtils.createDeckingContainerForDeckingTest(
										ctrId40stowed1, stack.getAbnName() + "." + stack.getTierName(1L), "4200", "40ST/DRY", "SCTFCT2", getVesselVisit(),
										true, false, _inboundVisit
								);

								_rehandleUfv20Gkey = rehandleUfv20.getUfvGkey();
								_rehandleUfv20n1Gkey = rehandleUfv20n1.getUfvGkey();
								_rehandleUfv20n2Gkey = rehandleUfv20n2.getUfvGkey();
								_rehandleUfv20n3Gkey = rehandleUfv20n3.getUfvGkey();
								_rehandleUfv40Gkey = rehandleUfv40.getUfvGkey();

								// Set stack status
								setStackStatusesForDeckingTest(ascBlock);
								YardSection section19 = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 19);
								for (int col = 4; col <= 9; col++) {
									stack = YardStack.findYardStackFromSectionAndColumnIndex(section19, col);
									StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(stack);
									char[] tempBlockChars = new char[12];
									tempBlockChars[0] = 'X'; // Temp-block the row 19 stack
									stackStatus.setStackstatusStatusChars(new String(tempBlockChars));
								}
							} catch (BizViolation inBizViolation) {
								// The BizViolation is logged and not rethrown, so the assertFalse
								// on the collector after this invoke is what decides whether the
								// step fails.
								LOGGER.error(inBizViolation.getMessage());
							}
						}
					}
			);
			assertFalse("performTestRehandleDecking(): create containers stack status 1", msg.containsMessage());

			// Create the plan intruders
			msg = pt.invoke(
					new CarinaPersistenceCallback() {
						@SuppressWarnings("OverlyLongMethod")
						protected void doInTransaction() {
							try {
								StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
								// Row 19 stacks are expected to be temp-blocked
								YardSection section19 = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 19);
								YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section19, 2);
								StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(stack);
								// The loop above marks only columns 4 to 9, so this check on
								// column 2 passes only if setStackStatusesForDeckingTest already
								// left that stack temp-blocked.
								assertTrue(StackStatusUtils.isTempBlocked(stackStatus.getStackstatusStatusChars()));
								for (int col = 4; col <= 9; col++) {
									stack = YardStack.findYardStackFromSectionAndColumnIndex(section19, col);
									stackStatus = YardTestUtils.findOrCreateStackStatus(stack);
									assertTrue(StackStatusUtils.isTempBlocked(stackStatus.getStackstatusStatusChars()));
								}
								// Plan-based intruder
								WorkInstruction wi = createDefinitePlanIntruder(intruderId1, "041511.1", "040371.1");
								_targetWiKey = wi.getPrimaryKey();

								// Plan-based intruder
								wi = createDefinitePlanIntruder(intruderId2, "041512.1", "040373.1");
								// This plan-based WI is not definite.
								wi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, false);
							} catch (BizViolation inBizViolation) {
								LOGGER.error(inBizViolation.getMessage());
							}
						}
					}
			);
			assertFalse("performTestRehandleDecking(): create WI", msg.containsMessage());
			// Called after each transaction that changes yard data and before the next decking
			// run.
			resetDataProviderForYard();

			runRehandleTestBasicLength20(_ascBlockKey, _rehandleUfv20Gkey, _targetWiKey);

			msg = pt.invoke(
					new CarinaPersistenceCallback() {
						protected void doInTransaction() {
							try {
								// A single stack, row 18, column 6, so the chosen slot is fixed
								// and only its score can vary.
								_rowColumnRange = new RowColumnRange(18, 18, 6, 6);
								// The empty list means no excluded stacks, and the null means no
								// avoid stacks.
								ChosenSlot chosenSlot = getChosenSlotForRehandleDecking(_rehandleUfv20Gkey, Arrays.asList((Serializable) _rehandleUfv20Gkey), _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), new ArrayList(), null, TimeFrame.CURRENT, -1.0, true, null, false);
								String slotName = chosenSlot.getSlotName();
								assertEquals("040356.1", slotName);
								assertEquals(130, chosenSlot.getScore());
							} catch (BizViolation inBizViolation) {
								LOGGER.error(inBizViolation.getMessage());
							}
						}
					}
			);
			assertFalse("performTestRehandleDecking(): 1", msg.containsMessage());
			msg = pt.invoke(
					new CarinaPersistenceCallback() {
						protected void doInTransaction() {
							try {
								// Row 20, columns 4 to 9, which includes the pre-stowed 40' in
								// column 6; only the score is asserted here.
								_rowColumnRange = new RowColumnRange(20, 20, 4, 9);
								ChosenSlot chosenSlot = getChosenSlotForRehandleDecking(_rehandleUfv20Gkey, Arrays.asList((Serializable) _rehandleUfv20Gkey), _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), new ArrayList(), null, TimeFrame.CURRENT, -1.0, true, null, false);
								chosenSlot.getSlotName();
								assertEquals(210, chosenSlot.getScore());
							} catch (BizViolation inBizViolation) {
								LOGGER.error(inBizViolation.getMessage());
							}
						}
					}
			);
			assertFalse("performTestRehandleDecking(): 2", msg.containsMessage());

			runRehandleTestBasicLength40(_ascBlockKey, _rehandleUfv40Gkey);
			resetDataProviderForYard();

			msg = pt.invoke(
					new CarinaPersistenceCallback() {
						protected void doInTransaction() {
							try {
								StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
								YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 19);
								YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, 4);
								// Adds 40' units in row 19, column 4 and row 21, column 8, which
								// changes the scores in the rows 20 to 21 search that follows.
								DeckingTestUtils.createDeckingContainerForDeckingTest(
										ctrId40stowed2, stack.getAbnName() + "." + stack.getTierName(1L), "4200", "40ST/DRY", "SCTFCT2", getVesselVisit(),
										true, false, _inboundVisit
								);
								section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 21);
								stack = YardStack.findYardStackFromSectionAndColumnIndex(section, 8);
								DeckingTestUtils.createDeckingContainerForDeckingTest(
										ctrId40stowed3, stack.getAbnName() + "." + stack.getTierName(1L), "4200", "40ST/DRY", "SCTFCT2", getVesselVisit(),
										true, false, _inboundVisit
								);
							} catch (BizViolation inBizViolation) {
								LOGGER.error(inBizViolation.getMessage());
							}
						}
					}
			);
			assertFalse("performTestRehandleDecking(): containers and stacks 2", msg.containsMessage());
			resetDataProviderForYard();

			msg = pt.invoke(
					new CarinaPersistenceCallback() {
						protected void doInTransaction() {
							try {
								StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
								_rowColumnRange = new RowColumnRange(20, 21, 1, 9);
								ChosenSlot chosenSlot = getChosenSlotForRehandleDecking(_rehandleUfv40Gkey, Arrays.asList((Serializable) _rehandleUfv40Gkey), _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), new ArrayList(), null, TimeFrame.CURRENT, -1.0, true, null, false);
								String slotName = chosenSlot.getSlotName();
								assertEquals("040396.2", slotName);
								assertEquals(50, chosenSlot.getScore());
								// Wipe the stack status for rows 19-20.
								YardTestUtils.purgeStackStatusForRange(ascBlock, 19, 20, 1, 9);
							} catch (BizViolation inBizViolation) {
								LOGGER.error(inBizViolation.getMessage());
							}
						}
					}
			);
			assertFalse("performTestRehandleDecking(): 3", msg.containsMessage());
			resetDataProviderForYard();


			msg = pt.invoke(
					new CarinaPersistenceCallback() {
						protected void doInTransaction() {
							try {
								StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
								_rowColumnRange = new RowColumnRange(18, 20, 1, 9);

								// Every stack in row 18 is put on the avoid list. The search still
								// returns a slot, 040374.2 with score 80, in the same range.
								List<Serializable> avoidStacks = new ArrayList<Serializable>();
								YardSection yardSection = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 18);
								for (int i = 1; i <= 9; i++) {
									YardStack yardStack = YardStack.findYardStackFromSectionAndColumnIndex(yardSection, i);
									avoidStacks.add(yardStack.getPrimaryKey());
								}
								ChosenSlot chosenSlot = getChosenSlotForRehandleDecking(_rehandleUfv40Gkey, Arrays.asList((Serializable) _rehandleUfv40Gkey), _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), new ArrayList(), avoidStacks, TimeFrame.CURRENT, -1.0, true, null, false);
								String slotName = chosenSlot.getSlotName();
								assertEquals("040374.2", slotName);
								assertEquals(80, chosenSlot.getScore());

								// The avoid list is emptied so the next call checks exclusion
								// alone. With every stack in rows 18 to 20, columns 1 to 9
								// excluded (27 stacks), no slot is left and the result must be a
								// fail-to-deck.
								avoidStacks.clear();
								List<Serializable> excludedStacks = new ArrayList<Serializable>();
								for (long row = 18; row <= 20; row++) {
									yardSection = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, row);
									for (int i = 1; i <= 9; i++) {
										YardStack yardStack = YardStack.findYardStackFromSectionAndColumnIndex(yardSection, i);
										excludedStacks.add(yardStack.getPrimaryKey());
									}
								}
								chosenSlot = getChosenSlotForRehandleDecking(_rehandleUfv40Gkey, Arrays.asList((Serializable) _rehandleUfv40Gkey), _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), excludedStacks, avoidStacks, TimeFrame.CURRENT, -1.0, true, null, false);
								assertTrue(chosenSlot.isFailToDeck());

							} catch (BizViolation inBizViolation) {
								LOGGER.error(inBizViolation.getMessage());
							}
						}
					}
			);
			assertFalse("performTestRehandleDecking(): 4", msg.containsMessage());

			// Removes the stowed units, so the next step can stow into row 19, column 4 again.
			msg = pt.invoke(
					new CarinaPersistenceCallback() {
						protected void doInTransaction() {
							StackBlock.hydrate(_ascBlockKey);
							InventoryTestUtils.purgeUnitsByEqId(ctrId40stowed1);
							InventoryTestUtils.purgeUnitsByEqId(ctrId40stowed2);
							InventoryTestUtils.purgeUnitsByEqId(ctrId40stowed3);
							InventoryTestUtils.purgeUnitsByEqId(ctrId20stowed);
						}
					}
			);
			assertFalse("performTestRehandleDecking(): delete 40' containers", msg.containsMessage());

			// The 20' goes into row 19, column 4, where ctrId40stowed2 sat; the purge in the step
			// before has to run first so the position is free.
			msg = pt.invoke(
					new CarinaPersistenceCallback() {
						protected void doInTransaction() {
							try {
								StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
								YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 19);
								YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, 4);
								DeckingTestUtils.createDeckingContainerForDeckingTest(
										ctrId20stowed, stack.getAbnName() + "." + stack.getTierName(1L), "2200", "20ST/DRY", "SCTFCT2", getVesselVisit(),
										true, false, _inboundVisit
								);
							} catch (BizViolation inBizViolation) {
								LOGGER.error(inBizViolation.getMessage());
							}
						}
					}
			);
			assertFalse("performTestRehandleDecking(): stow 20' container", msg.containsMessage());
		} finally {
			// Runs whether or not the try block failed, so a rerun starts without these units,
			// moves or stack statuses. If this assertion fails, its AssertionError replaces any
			// exception thrown from the try block.
			msg = pt.invoke(
					new CarinaPersistenceCallback() {
						protected void doInTransaction() {
							StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
							ControlTestUtils.purgeMovesAndHistory();
							InventoryTestUtils.purgeUnitsByEqId(ctrId20);
							InventoryTestUtils.purgeUnitsByEqId(ctrId20n1);
							InventoryTestUtils.purgeUnitsByEqId(ctrId20n2);
							InventoryTestUtils.purgeUnitsByEqId(ctrId20n3);
							InventoryTestUtils.purgeUnitsByEqId(ctrId40);
							InventoryTestUtils.purgeUnitsByEqId(ctrId40stowed1);
							InventoryTestUtils.purgeUnitsByEqId(ctrId40stowed2);
							InventoryTestUtils.purgeUnitsByEqId(ctrId40stowed3);
							InventoryTestUtils.purgeUnitsByEqId(ctrId20stowed);
							InventoryTestUtils.purgeUnitsByEqId("TESTINTRD001");
							InventoryTestUtils.purgeUnitsByEqId("TESTINTRD002");
							YardTestUtils.purgeStackStatusForBlock(ascBlock);
						}
					}
			);
			assertFalse("performTestRehandleDecking(): finally", msg.containsMessage());
		}
	}
}
