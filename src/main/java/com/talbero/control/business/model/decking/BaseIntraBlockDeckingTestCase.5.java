package com.talbero.control.business.model.decking;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.decking.RowColumnRange;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;
import org.apache.log4j.Logger;

/**
 * Abstract base for intra-block decking tests. Each step runs in its own transaction, and state is
 * carried between steps only through these fields, since the callbacks run in separate
 * transactions.
 */
public abstract class BaseIntraBlockDeckingTestCase extends BaseGeneralDeckingTestCase {

	private Long _ascBlockKey;
	private List<Long> _ufvKeyList;
	Serializable _ufv1Gkey;
	int _numStowedContainers;
	RowColumnRange _rowColumnRange;

	private static final Logger LOGGER = Logger.getLogger(BaseIntraBlockDeckingTestCase.class);

	/**
	 * Stows 24 containers in block 01CMP facing east, then expects the first container to be
	 * decked into 010393.2 with score 55.
	 */
	protected void performTestSTKMIXforMultiTier() throws Exception {
		_numStowedContainers = 24;
		//Clear out the containers.
		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				try {
					purgeContainersForDecking(_numStowedContainers);
				} catch (BizViolation inBizViolation) {
					LOGGER.error(inBizViolation.getMessage());
				}
			}
		});
		// A BizViolation inside a callback is only logged. A step fails the test only through
		// messages left in the returned collector.
		assertFalse("performTestSTKMIXforMultiTier(): purge containers",  msg.containsMessage());

		//Create a stack block and populate it with containers
		msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				try {
					StackBlock ascBlock = YardTestUtils.findOrCreateStackBlock("01CMP",
						                                                    YardTestUtils.getDefaultAscBlockFieldChanges());

					// Only the key is kept. Later transactions rehydrate the block rather than
					// reuse this entity.
					_ascBlockKey = ascBlock.getAbnGkey();


					//Set direction
					ascBlock.updateStkblkDirection(CompassDirectionEnum.EAST);

					YardTestUtils.getDefaultAscBlockFieldChanges();
					_numStowedContainers = 24;

					_ufvKeyList = createContainersInBlockForDecking(ascBlock, _numStowedContainers);
					ControlTestUtils.setupDeckingPenalties();
					// Stack statuses are cleared here and set again in the next transaction,
					// before any slot is chosen.
					YardTestUtils.purgeStackStatusForBlock(ascBlock);
				} catch (BizViolation inBizViolation) {
					LOGGER.error(inBizViolation.getMessage());
				}
			}
		});
		assertFalse("performTestSTKMIXforMultiTier(): create block and containers",  msg.containsMessage());
		try {
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
					setStackStatusesForDeckingTest(ascBlock);

					// Search window is rows 18 to 20 and columns 1 to 9.
					_rowColumnRange = new RowColumnRange(18L, 20L, 1L, 9L);
					// Section lengths cover two rows beyond the window on each side, rows 16 to
					// 22, each set to 610.0.
					setSectionLengthRealisticValues(ascBlock, _rowColumnRange.getMinRow() - 2, _rowColumnRange.getMaxRow() + 2, 610.0);
					populateMoveKindsAllowedForAllTZs(ascBlock);
					// The first created container is the one being decked.
					_ufv1Gkey = _ufvKeyList.get(0);
				}
			});
			assertFalse("performTestSTKMIXforMultiTier(): 1",  msg.containsMessage());

			// Runs after the setup transaction has committed and before the slot is chosen.
			resetDataProviderForYard();

			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						List<Serializable> ufvKeyList = new ArrayList<Serializable>();
						ufvKeyList.add(_ufv1Gkey);

						// The container being decked is also the only entry in the list passed
						// with it.
						ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, ufvKeyList, _ascBlockKey,
								_rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(),
								null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
						String slotName = chosenSlot.getSlotName();
						assertTrue( "Optimal stack should be '" + "010393.2" + "' but was '" + slotName + "'", "010393.2".equals(slotName));

						assertTrue( "Score for optimal slot should be 55, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 55);

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});

			assertFalse("performTestSTKMIXforMultiTier(): 2",  msg.containsMessage());

		} finally {
			//Teardown the moves and history
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
					ControlTestUtils.purgeMovesAndHistory();
					purgeStowedContainers(_numStowedContainers, _ufvKeyList);
					//Clear StackStatuses
					YardTestUtils.purgeStackStatusForBlock(ascBlock);
				}
			});
			assertFalse("performTestSTKMIXforMultiTier(): finally",  msg.containsMessage());
		}
	}

	/**
	 * Uses the existing block 0BCMP with 21 containers. It expects 0B0393.B with score 55, then
	 * 0B0376.B with score 50 once the ROWMIM penalty is zeroed.
	 */
	protected void performTestDeckIntoStackBlockAlphaTierNames() throws Exception {
		// This same count drives the initial purge, the creation and the teardown, so it is set
		// before the first purge.
		_numStowedContainers = 21;
		//Clear out the containers.
		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				try {
					purgeContainersForDecking(_numStowedContainers);
				} catch (BizViolation inBizViolation) {
					LOGGER.error(inBizViolation.getMessage());
				}
			}
		});
		assertFalse("performTestSTKMIXforMultiTier(): purge containers",  msg.containsMessage());

		//Find the stack block and populate it with containers
		msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				try {
					Yard thisYard = ContextHelper.getThreadYard();
					assert thisYard != null;
					YardBinModel yardModel = (YardBinModel) HibernateApi.getInstance().downcast(thisYard.getYrdBinModel(), YardBinModel.class);
					// The block is looked up, not created, so 0BCMP must already exist in the
					// thread's yard.
					StackBlock ascBlock = StackBlock.findStackBlock(yardModel, "0BCMP");

					_ascBlockKey = ascBlock.getAbnGkey();
					_ufvKeyList = createContainersInBlockForDecking(ascBlock, _numStowedContainers);
					ControlTestUtils.setupDeckingPenalties();
					YardTestUtils.purgeStackStatusForBlock(ascBlock);
				} catch (BizViolation inBizViolation) {
					LOGGER.error(inBizViolation.getMessage());
				}
			}
		});
		assertFalse("performTestDeckIntoStackBlockAlphaTierNames(): create block and containers",  msg.containsMessage());

		try {
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
					setStackStatusesForDeckingTest(ascBlock);

					_rowColumnRange = new RowColumnRange(18L, 20L, 1L, 9L);
					setSectionLengthRealisticValues(ascBlock, _rowColumnRange.getMinRow() - 2, _rowColumnRange.getMaxRow() + 2, 610.);
					populateMoveKindsAllowedForAllTZs(ascBlock);
					_ufv1Gkey = _ufvKeyList.get(0);
				}
			});
			assertFalse("performTestDeckIntoStackBlockAlphaTierNames(): 1",  msg.containsMessage());

			resetDataProviderForYard();

			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {

						ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(new Serializable[] { _ufv1Gkey }), _ascBlockKey,
								_rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(),
								null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
						assertEquals("0B0393.B", chosenSlot.getSlotName());

						assertTrue( "Score for optimal slot should be 55, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 55);

						// The penalty change is made after this step's check and is committed with
						// this transaction. The next step's expected slot and score depend on it.
						Map<String, String> updatedPenaltiesMap = new HashMap<String, String>();
						updatedPenaltiesMap.put("ROWMIM", "0");
						ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("performTestDeckIntoStackBlockAlphaTierNames(): 2",  msg.containsMessage());

			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(new Serializable[]{_ufv1Gkey}), _ascBlockKey,
								_rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(),
								null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
						// With ROWMIM at 0 the choice moves to another stack, and the score drops
						// from 55 to 50.
						assertEquals("0B0376.B", chosenSlot.getSlotName());

						assertTrue( "Score for optimal slot should be 50, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 50);

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});

			assertFalse("performTestDeckIntoStackBlockAlphaTierNames(): 3",  msg.containsMessage());
		} finally {
			//Teardown the moves and history
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
					ControlTestUtils.purgeMovesAndHistory();
					purgeStowedContainers(_numStowedContainers, _ufvKeyList);
					//Clear StackStatuses
					YardTestUtils.purgeStackStatusForBlock(ascBlock);
				}
			});
			assertFalse("performTestDeckIntoStackBlockAlphaTierNames(): finally",  msg.containsMessage());

		}
	}
}
