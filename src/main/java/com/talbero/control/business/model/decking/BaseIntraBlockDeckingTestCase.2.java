package com.talbero.control.business.model.decking;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IControlManager;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.util.position.Positionable;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.decking.RowColumnRange;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Base test for intra-block decking in block 01CMP. Each step runs in its own transaction, and the
 * row/column range, the penalties and the UFV keys carry over between steps in fields and stored
 * data. The order of the transactions is therefore part of every expected score.
 */
public abstract class BaseIntraBlockDeckingTestCase extends BaseGeneralDeckingTestCase {

	protected Serializable _theDeckingUfvKey;
	private Long _ascBlockKey;
	private Long _ascBlockOtherKey;
	private List<Long> _ufvKeyList;
	Serializable _ufv1Gkey;
	Serializable _ufv2Gkey;
	Serializable _ufv3Gkey;
	Serializable _stowedUfvGkey;
	int _numStowedContainers;
	RowColumnRange _rowColumnRange;
	Date _deckedUfvMoveTime;

	protected final IControlManager _controlManager = (IControlManager) Roastery.getBean("controlManager");
	private static final Logger LOGGER = Logger.getLogger(BaseIntraBlockDeckingTestCase.class);

	/**
	 * Runs the intra-block decking sequence against block 01CMP and checks the chosen slots and their scores.
	 */
	protected void performTestDeckIntoStackBlock() throws BizViolation {
		// The same count of 21 is used to create and to purge the stowed containers, so creation
		// and purge stay matched.
		_numStowedContainers = 21;
		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				try {
					// Containers are purged before creation so that leftovers from an earlier run
					// do not change the scores. A BizViolation is only logged, and the assert
					// after each transaction checks the message collector.
					purgeContainersForDecking(_numStowedContainers);
				} catch (BizViolation inBizViolation) {
					LOGGER.error(inBizViolation.getMessage());
				}
			}
		});
		assertFalse("performTestDeckIntoStackBlock(): purge containers", msg.containsMessage());
		msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				try {
					StackBlock ascBlock = YardTestUtils.findOrCreateStackBlock("01CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
					StackBlock ascBlockOther = YardTestUtils.findOrCreateStackBlock("04CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
					ascBlock.updateStkblkDirection(CompassDirectionEnum.EAST);
					YardTestUtils.getDefaultAscBlockFieldChanges();
					_ufvKeyList = createContainersInBlockForDecking(ascBlock, _numStowedContainers);
					ControlTestUtils.setupDeckingPenalties();
					_ascBlockKey = ascBlock.getAbnGkey();
					_ascBlockOtherKey = ascBlockOther.getAbnGkey();
					// Stack statuses are purged here and set in the next transaction by
					// setStackStatusesForDeckingTest.
					YardTestUtils.purgeStackStatusForBlock(ascBlock);
				} catch (BizViolation inBizViolation) {
					LOGGER.error(inBizViolation.getMessage());
				}
			}
		});
		assertFalse("performTestDeckIntoStackBlock(): block creation", msg.containsMessage());
		// The cleanup in finally relies on _ascBlockKey and _ufvKeyList being set in the block
		// creation transaction above.
		try {
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
					StackBlock.hydrate(_ascBlockOtherKey);
					setStackStatusesForDeckingTest(ascBlock);
					_rowColumnRange = new RowColumnRange(18L, 20L, 1L, 9L);
					// Section lengths are set two rows beyond the range on each side. For rows
					// 18-20 that is rows 16 to 22, which also covers the single-row probes of rows
					// 21 and 22 later.
					setSectionLengthRealisticValues(ascBlock, _rowColumnRange.getMinRow() - 2, _rowColumnRange.getMaxRow() + 2, 610.0);
					populateMoveKindsAllowedForAllTZs(ascBlock);
					// The first three created UFVs are the ones decked throughout, with ufv1 as
					// the main subject.
					_ufv1Gkey = _ufvKeyList.get(0);
					_ufv2Gkey = _ufvKeyList.get(1);
					_ufv3Gkey = _ufvKeyList.get(2);
					UnitFacilityVisit.hydrate(_ufv1Gkey);
				}
			});
			assertFalse("performTestDeckIntoStackBlock(): UFV creation", msg.containsMessage());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					UnitFacilityVisit ufv3 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, _ufv3Gkey);
					// Requiring power makes ufv3 a reefer. The expected slot 010398.1 at 140 for
					// ufv3 depends on this.
					ufv3.getUfvUnit().updateRequiresPower(true);
				}
			});
			assertFalse("performTestDeckIntoStackBlock(): Make a reefer", msg.containsMessage());
			// Called between a transaction that changes unit, penalty or work-instruction data and
			// the next decking query. The same pattern repeats after each such change below.
			resetDataProviderForYard();
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						// Single-unit call. The client call below passes all three UFVs and must
						// give ufv1 the same slot, 010393.2, and score, 55.
						ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey,
								Arrays.asList((Serializable) _ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						String slotName = chosenSlot.getSlotName();
						assertTrue("Optimal stack should be '010393.2' but was '" + slotName + "'", "010393.2".equals(slotName));
						assertTrue("Score for optimal slot should be 55, but was " + chosenSlot.getScore(),
								chosenSlot.getScore() == 55);

						// Now try the client method with the same data and confirm same results
						Map<Serializable, List<ChosenSlot>> cSlotMap = _controlManager.findIntraBlockDeckingSolution(
								Arrays.asList((Serializable) _ufv1Gkey, _ufv2Gkey, _ufv3Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true, true, false);
						// The client call decks all three UFVs together and returns candidate
						// slots keyed by UFV gkey. Only the first slot in each list is checked.
						List<ChosenSlot> slots = cSlotMap != null ? cSlotMap.get(_ufv1Gkey) : null;
						chosenSlot = slots.get(0);
						slotName = chosenSlot.getSlotName();
						assertTrue("Optimal stack should be '010393.2' but was '" + slotName + "'", "010393.2".equals(slotName));
						assertTrue("Score for optimal slot should be 55, but was " + chosenSlot.getScore(),
								chosenSlot.getScore() == 55);


						// ufv2 scores 80 here, decked together with ufv1 and ufv3. The single-unit
						// query for ufv2 over the same range later expects 50, so these
						// expectations depend on the whole list of UFVs passed in.
						slots = cSlotMap != null ? cSlotMap.get(_ufv2Gkey) : null;
						chosenSlot = slots.get(0);
						slotName = chosenSlot.getSlotName();
						assertTrue("Optimal stack should be '010371.6' but was '" + slotName + "'",
								"010371.6".equals(slotName));
						assertTrue("Score for optimal slot should be 80, but was " + chosenSlot.getScore(),
								chosenSlot.getScore() == 80);

						slots = cSlotMap != null ? cSlotMap.get(_ufv3Gkey) : null;
						chosenSlot = slots.get(0);
						slotName = chosenSlot.getSlotName();
						assertTrue("Optimal stack should be '010398.1' but was '" + slotName + "'",
								"010398.1".equals(slotName));
						assertTrue("Score for optimal slot should be 140, but was " + chosenSlot.getScore(),
								chosenSlot.getScore() == 140);

						// ROWOCT 11 stays in effect into the next transaction, whose expected 66
						// depends on it.
						Map<String, String> updatedPenaltiesMap = new HashMap<String, String>();
						updatedPenaltiesMap.put("ROWOCT", "11");
						ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("performTestDeckIntoStackBlock(): 1b", msg.containsMessage());
			// Decking ufv1 with a modified decking range
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
						_rowColumnRange = new RowColumnRange(20L,20L,3L,3L);
						ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey, _ufv2Gkey, _ufv3Gkey),
								ascBlock.getPrimaryKey(), _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						// The same single stack at row 20, column 3 scores 55 under the default
						// penalties. The 66 expected here reflects ROWOCT raised to 11 in the
						// previous transaction (55 + 11).
						assertTrue("Score for optimal slot should be 66, but was " + chosenSlot.getScore(),
								chosenSlot.getScore() == 66);
						Map<String, String> updatedPenaltiesMap = new HashMap<String, String>();
						updatedPenaltiesMap.put("ROWOCT", "0");
						updatedPenaltiesMap.put("ROWFCT", "33");
						updatedPenaltiesMap.put("SLTTIR", "7");
						ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);
						UnitFacilityVisit ufv1 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, _ufv1Gkey);
						ufv1.setFieldValue(InventoryField.UFV_SECTION_FACTOR, "SCTFCT1");

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("performTestDeckIntoStackBlock(): 2", msg.containsMessage());
			resetDataProviderForYard();
			// No range is set in this transaction, so the query reuses row 20, column 3 from the
			// previous one. The expected 95 depends on ROWOCT 0, ROWFCT 33, SLTTIR 7 and ufv1's
			// section factor SCTFCT1, all written in the transaction before.
			msg = pt.invoke(new CarinaPersistenceCallback() {
				                @Override
				                protected void doInTransaction() {
					                try {
						                ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(
								                _ufv1Gkey, Arrays.asList(_ufv1Gkey, _ufv2Gkey, _ufv3Gkey),
								                _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								                _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								                -1.0, true);
						                assertTrue("Score for optimal slot should be 95, but was " + chosenSlot.getScore(),
								                chosenSlot.getScore() == 95);
						                // Penalties and ufv1's section factor go back to their
						                // defaults, so later expected scores do not carry the
						                // changes made for this query.
						                ControlTestUtils.setupDeckingPenalties();
						                UnitFacilityVisit ufv1 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, _ufv1Gkey);
					                	ufv1.setFieldValue(InventoryField.UFV_SECTION_FACTOR, "SCTFCT0");
					                } catch (BizViolation inBizViolation) {
						                LOGGER.error(inBizViolation.getMessage());
					                }
				                }
			                }
			);
			assertFalse("performTestDeckIntoStackBlock(): 3", msg.containsMessage());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						_rowColumnRange = new RowColumnRange(19L, 19L, 6L, 6L);
						// _theDeckingUfvKey is protected, so subclasses can see which UFV is being
						// decked.
						_theDeckingUfvKey = _ufv1Gkey;
						ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey, _ufv2Gkey, _ufv3Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(),
								_rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						assertTrue("Score for the slot should be 80, but was " + chosenSlot.getScore(),
								chosenSlot.getScore() == 80);
						// The range is widened back to rows 18-20, columns 1-9 because the next
						// transaction reads _rowColumnRange without setting it. ROWMIM set to 0
						// below stays in force for every later query until setupDeckingPenalties
						// runs again.
						_rowColumnRange = new RowColumnRange(18L, 20L, 1L, 9L);
						Map<String, String> updatedPenaltiesMap = new HashMap<String, String>();
						updatedPenaltiesMap.put("ROWMIM", "0");
						ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("performTestDeckIntoStackBlock(): 4", msg.containsMessage());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
						ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey, _ufv2Gkey, _ufv3Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(),
								_rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						String slotName = chosenSlot.getSlotName();
						assertTrue("Optimal stack should be '010376.2' but was '" + slotName + "'", "010376.2".equals(slotName));
						assertTrue("Score for optimal slot should be 50, but was " + chosenSlot.getScore(),
								chosenSlot.getScore() == 50);
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv3Gkey, Arrays.asList(_ufv3Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(),
								_rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						slotName = chosenSlot.getSlotName();
						assertTrue("Optimal stack should be '010398.1' but was '" + slotName + "'", "010398.1".equals(slotName));
						assertTrue("Score for optimal slot should be 140, but was " + chosenSlot.getScore(),
								chosenSlot.getScore() == 140);
						// This query is identical to the previous one except that the first
						// boolean flag is true. That moves ufv3's choice from 010398.1 at 140 to
						// 010376.2 at 50.
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv3Gkey, Arrays.asList(_ufv3Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(),
								_rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, true, false, false, false, 0L,
								-1.0, true);
						slotName = chosenSlot.getSlotName();
						assertTrue("Optimal stack should be '010376.2' but was '" + slotName + "'", "010376.2".equals(slotName));
						assertTrue("Score for optimal slot should be 50, but was " + chosenSlot.getScore(),
								chosenSlot.getScore() == 50);

						List<Serializable> excludedStacks = new ArrayList<Serializable>();
						YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 19L);
						YardStack excludedStack = YardStack.findYardStackFromSectionAndColumnIndex(section, 6L);
						excludedStacks.add(excludedStack.getPrimaryKey());
						// With the stack at row 19, column 6 excluded, ufv1's choice moves from
						// 010376.2 at 50 back to 010393.2 at 55.
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(),
								_rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), excludedStacks, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						slotName = chosenSlot.getSlotName();
						assertTrue("Optimal stack should be '010393.2' but was '" + slotName + "'", "010393.2".equals(slotName));
						assertTrue("Score for optimal slot should be 55, but was " + chosenSlot.getScore(),
								chosenSlot.getScore() == 55);
						// Setting the second and third boolean flags still chooses 010376.2, but
						// at a score of 170.
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(),
								_rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, true, true, false, 0L,
								-1.0, true);
						slotName = chosenSlot.getSlotName();
						assertTrue("Optimal stack should be '010376.2' but was '" + slotName + "'", "010376.2".equals(slotName));
						assertTrue("Score for optimal slot should be 170, but was " + chosenSlot.getScore(),
								chosenSlot.getScore() == 170);
						// Now exclude 2 more stacks
						section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 20L);
						excludedStack = YardStack.findYardStackFromSectionAndColumnIndex(section, 3L);
						excludedStacks.add(excludedStack.getPrimaryKey());
						excludedStack = YardStack.findYardStackFromSectionAndColumnIndex(section, 9L);
						excludedStacks.add(excludedStack.getPrimaryKey());
						// excludedStacks still holds the row 19 stack, so three stacks are
						// excluded now. The best remaining score with the same flags is 250.
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(),
								_rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), excludedStacks, TimeFrame.CURRENT, false, true, true, false, 0L,
								-1.0, true);
						slotName = chosenSlot.getSlotName();
						assertTrue("Score for optimal slot should be 250, but was " + chosenSlot.getScore(),
								chosenSlot.getScore() == 250);

						// Each query below narrows the range to one stack, so the chosen score is
						// that stack's score under the current penalties. The range is set back to
						// rows 18-20, columns 1-9 afterwards.
						_rowColumnRange = new RowColumnRange(18L, 18L, 2L, 2L);
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						assertEquals("Score for 010352 should be 140", 140L, chosenSlot.getScore());
						_rowColumnRange = new RowColumnRange(18L, 18L, 3L, 3L);
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						assertTrue("Score for 010353 should be 130", chosenSlot.getScore() == 130);
						_rowColumnRange = new RowColumnRange(18L, 18L, 6L, 6L);
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						assertTrue("Score for 010356 should be 950", chosenSlot.getScore() == 950);
						_rowColumnRange = new RowColumnRange(18L, 18L, 7L, 7L);
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						assertTrue("Score for 010357 should be 650", chosenSlot.getScore() == 650);
						_rowColumnRange = new RowColumnRange(19L, 19L, 7L, 7L);
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						assertTrue("Score for 010377 should be 250", chosenSlot.getScore() == 250);
						_rowColumnRange = new RowColumnRange(20L, 20L, 8L, 8L);
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						assertTrue("Score for 010398 should be 490", chosenSlot.getScore() == 490);
						_rowColumnRange = new RowColumnRange(20L, 20L, 9L, 9L);
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						assertTrue("Score for 010399 should be 60", chosenSlot.getScore() == 60);
						_rowColumnRange = new RowColumnRange(20L, 20L, 3L, 3L);
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						assertTrue("Score for 010393 should be 55", chosenSlot.getScore() == 55);
						_rowColumnRange = new RowColumnRange(20L, 20L, 4L, 4L);
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						assertTrue("Score for 010394 should be 140", chosenSlot.getScore() == 140);
						_rowColumnRange = new RowColumnRange(21L, 21L, 4L, 4L);
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						assertTrue("Score for 010394 should be 80", chosenSlot.getScore() == 80);
						_rowColumnRange = new RowColumnRange(22L, 22L, 4L, 4L);
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						assertTrue("Score for 010394 should be 90", chosenSlot.getScore() == 90);

						_rowColumnRange = new RowColumnRange(18L, 20L, 1L, 9L);
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv2Gkey, Arrays.asList(_ufv2Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						slotName = chosenSlot.getSlotName();
						assertTrue("Optimal stack should be '010371.6' but was '" + slotName + "'", "010371.6".equals(slotName));
						assertTrue("Score for optimal slot should be 50, but was " + chosenSlot.getScore(),
								chosenSlot.getScore() == 50);
						_rowColumnRange = new RowColumnRange(18L, 18L, 1L, 9L);
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv2Gkey, Arrays.asList(_ufv2Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						// When row 18 alone has no slot for ufv2, a ChosenSlot is still returned,
						// with a null slot name.
						assertTrue("No slot should be chosen", chosenSlot.getSlotName() == null);
						_rowColumnRange = new RowColumnRange(20L, 21L, 8L, 8L);
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv2Gkey, Arrays.asList(_ufv2Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						assertTrue("Score for 010398 should be 490", chosenSlot.getScore() == 490);

						_rowColumnRange = new RowColumnRange(18L, 20L, 1L, 9L);
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.COMPOSITE, false, false, false, false, 0L,
								-1.0, true);
						slotName = chosenSlot.getSlotName();
						assertTrue("Optimal stack should be '010393.2' but was '" + slotName + "'", "010393.2".equals(slotName));
						assertTrue("Score for optimal slot should be 55, but was " + chosenSlot.getScore(),
								chosenSlot.getScore() == 55);
						// At row 19, column 6 the COMPOSITE time frame gives 250 while IMMINENT
						// gives 50. The IMMINENT result changes once the fourth UFV's move is
						// marked imminent below.
						_rowColumnRange = new RowColumnRange(19L, 19L, 6L, 6L);
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.COMPOSITE, false, false, false, false, 0L,
								-1.0, true);
						assertTrue("In COMPOSITE time frame score is 250 STKMIX, TIMDBE", chosenSlot.getScore() == 250);
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.IMMINENT, false, false, false, false, 0L,
								-1.0, true);
						assertTrue("In IMMINENT time frame score is 50", chosenSlot.getScore() == 50);

						// Index 3 is the fourth created UFV. Marking its next work instruction
						// imminent and definite raises the IMMINENT score at row 19, column 6 from
						// 50 to 250 in the next query.
						UnitFacilityVisit ufv20 = UnitFacilityVisit.hydrate(_ufvKeyList.get(3));
						WorkInstruction wi = ufv20.getUyvForYard(ContextHelper.getThreadYard()).getNextWorkInstruction();
						wi.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
						wi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("performTestDeckIntoStackBlock(): 5", msg.containsMessage());
			// The fourth UFV's next work instruction is now imminent and definite
			resetDataProviderForYard();
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						// The range is still row 19, column 6 from the previous transaction.
						ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.IMMINENT, false, false, false, false, 0L,
								-1.0, true);
						assertTrue("In IMMINENT time frame score is 250", chosenSlot.getScore() == 250);
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("performTestDeckIntoStackBlock(): 6", msg.containsMessage());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
					YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 18L);
					YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, 7L);
					List<Serializable> stackGKeys = Arrays.asList((Serializable) stack.getAbnGkey());
					// Give the UFV stowed in this stack the decked UFV's carrier start work time as its move time
					List<Positionable> posList  = TransferZoneDeckerUtils.getUFVPositionablesInStacks(stackGKeys, new MetafieldIdList(), TimeFrame.CURRENT);
					// This step expects exactly one UFV in the stack at row 18, column 7, with a
					// next work instruction whose move time can be set.
					assertTrue(posList.size() == 1);
					_stowedUfvGkey = (Serializable) posList.get(0).getKey();
					UnitFacilityVisit stowedUfv = UnitFacilityVisit.hydrate(_stowedUfvGkey);
					assertNotNull(stowedUfv);
					assertNotNull(stowedUfv.getNextWorkInstruction());
					UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
					// The stowed UFV's move time is made equal to ufv1's intended outbound carrier
					// start work time. With defaults restored, the stack still scores 650, the
					// same as the earlier single-stack probe.
					_deckedUfvMoveTime = ufv1.getUfvIntendedObCv().getCarrierStartWorkTime();
					stowedUfv.getNextWorkInstruction().setFieldValue(MovesField.WI_ESTIMATED_MOVE_TIME, _deckedUfvMoveTime);
				}
			});
			assertFalse("performTestDeckIntoStackBlock(): 7", msg.containsMessage());
			resetDataProviderForYard();
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						// Reset the decking penalties
						ControlTestUtils.setupDeckingPenalties();
						// This range stays in use for the queries after the move time change and
						// after the VeslLoad work instruction is added.
						_rowColumnRange = new RowColumnRange(18L, 18L, 7L, 7L);
						ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						assertTrue("Score for the slot should be 650, but was " + chosenSlot.getScore(),
								chosenSlot.getScore() == 650);
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("performTestDeckIntoStackBlock(): 8", msg.containsMessage());

			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					UnitFacilityVisit stowedUfv = UnitFacilityVisit.hydrate(_stowedUfvGkey);
					// 35 min after the move time of the decked UFV
					stowedUfv.getNextWorkInstruction().setFieldValue(MovesField.WI_ESTIMATED_MOVE_TIME, new Date(_deckedUfvMoveTime.getTime() + (35 * 60 * 1000)));
				}
			});
			assertFalse("performTestDeckIntoStackBlock(): 9", msg.containsMessage());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
					CarrierVisit cVisit = CarrierVisit.getGenericVesselVisit(ContextHelper.getThreadComplex());
					WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("TestWQ", WqTypeEnum.LOAD);
					wq.setFieldValue(MovesField.WQ_POS_LOC_ID, cVisit.getCvId());
					wq.setFieldValue(MovesField.WQ_POS_LOC_TYPE, LocTypeEnum.VESSEL);
					// The work instruction is found or created for ufv1's yard visit in a LOAD
					// work queue positioned at the generic vessel visit. Its move time is the
					// intended outbound carrier's start work time.
					WorkInstruction wi1 = WorkInstruction.findOrCreateWorkInstruction(
							ufv1.getUyvForYard(ContextHelper.getThreadYard()), 1.0, wq, 1);
					wi1.setFieldValue(MovesField.WI_CARRIER_LOC_TYPE, LocTypeEnum.VESSEL);
					wi1.setFieldValue(MovesField.WI_CARRIER_LOC_ID, cVisit.getCvId());
					wi1.setFieldValue(MovesField.WI_MOVE_KIND, WiMoveKindEnum.VeslLoad);
					CarrierVisit cv = ufv1.getUfvIntendedObCv();
					wi1.setFieldValue(MovesField.WI_ESTIMATED_MOVE_TIME, cv.getCarrierStartWorkTime());
					_hibernateApi.save(wi1);
				}
			});
			assertFalse("performTestDeckIntoStackBlock(): 9", msg.containsMessage());

			// Decked UFV now has a VeslLoad work instruction
			resetDataProviderForYard();
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						// With that VeslLoad instruction on ufv1, the single stack at row 18,
						// column 7 scores 50 instead of 650.
						ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						assertTrue("Score for the slot should be 50, but was " + chosenSlot.getScore(),
								chosenSlot.getScore() == 50);
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("performTestDeckIntoStackBlock(): 9", msg.containsMessage());

			runAdditionalIntraBlockDeckingTests();
		} finally {
			// Cleanup runs even when an assertion above fails. It purges moves and history, the
			// stowed containers and the block's stack statuses created in this method.
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
					ControlTestUtils.purgeMovesAndHistory();
					purgeStowedContainers(_numStowedContainers, _ufvKeyList);
					YardTestUtils.purgeStackStatusForBlock(ascBlock);
				}
			});
			assertFalse("performTestDeckIntoStackBlock(): finally", msg.containsMessage());
		}
	}
}
