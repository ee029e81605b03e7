package com.talbero.control.business.model.decking;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import java.util.Arrays;
import java.util.Date;
import junit.framework.TestCase;
import org.apache.log4j.Logger;

public class TransferZoneDeckingSaTestSuite extends BaseTzDeckingTestCase {

	private static final Logger LOGGER = Logger.getLogger(TransferZoneDeckingSaTestSuite.class);

	private Long _wiKey1;
	private Long _wiKey2;
	private Long _wiKey3;

	private Long _waAscKey;
	private Long _waAgv1Key;
	private Long _waAgv2Key;
	private long _che1Key;
	private long _che2Key;
	private long _cheAscKey;

	private Long _uyvGkey1;
	private Long _uyvGkey2;
	private Long _uyvGkey3;

	/**
	 * Runs one load and two discharges through the end transfer zone "WM" with a REFINE
	 * dispatcher. The second discharge is first placed on the slot the first discharge was sent
	 * to, and the dispatch must move it to another slot.
	 */
	public void testCreateEndTransferZoneWorkInstructionDisallowTripleDecking() throws Exception {
		final String equipmentId1 = "TEST0M01";
		final String equipmentId2 = "TEST0M02";
		final String equipmentId3 = "TEST0M03";

		// purge based on eqid
		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		// Removes leftover units with these equipment IDs before anything is created, so a rerun
		// starts from the same inventory.
		MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
				InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
				InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
			}
		});
		assertFalse("testCreateEndTransferZoneWorkInstructionDisallowTripleDecking: 0", msg.containsMessage());

		// The block pair is final so the anonymous callbacks can fill it. The finally block reads
		// _ascBlock, which is only set by the first setup transaction.
		final DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
		try {
			// set up the asc stow block and the straddle tz block
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0MCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
					blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WM", YardTestUtils.getDefaultStraddleTZBlockFieldChanges());
					TransferZoneAssociation tza = TransferZoneAssociation.findTzAssociationForStowBlock(
							blTzPair._ascBlock, TZBlockAssociationEnum.ROWHIGH);

					// The ROWHIGH association is rebuilt only when it is missing. Other
					// associations of the stow block are purged first so "WM" ends up as its
					// ROWHIGH transfer zone.
					if (tza == null) {
						// purge other TzAssociation of the stow block
						YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock);
						// we need to restore the TZ association of the asc block if needed
						YardBinModel yardModel = (YardBinModel) blTzPair._ascBlock.findAncestorBinAtLevel(1L);
						// This Java assert only runs when assertions are enabled, so it does not
						// guard the later calls otherwise.
						assert yardModel != null;

						// This is what restored the TZ association; that is the ROWHIGH is this TZ
						YardTestUtils.findOrCreateTransferZoneAssociation(
								blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);
					}

					// Disable side TZ
					StackBlock sideTz = findOrCreateAdditionalTZ(blTzPair._ascBlock, "SM", 1, 9, 20, 1, TZBlockAssociationEnum.COLLOW);
					// The side transfer zone is temp-blocked stack by stack, so the dispatcher can
					// only pick slots in "WM".
					if (sideTz != null) {
						for (AbstractBin aBin : sideTz.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"))) {
							StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), aBin, "");
						}
					}
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionDisallowTripleDecking: 1", msg.containsMessage());

			// initialize the stack status of the TZ block and allow WS moves in it
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					ControlTestUtils.initializeStackStatusForBlock("WM");
					setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionDisallowTripleDecking: 1", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					// This clears the whole "WM" range after initialization, so the statuses
					// written in the next transaction start from nothing.
					YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock,
							blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(),
							blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionDisallowTripleDecking: 1", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {

					// set up statuses for the TP and rack bins in the TZ
					setTPRackStatusesForStraddleEndTZ(blTzPair._tzBlock);

					// temp-block the TZ stacks from the third row on
					YardTestUtils.findOrCreateStackStatusForRange(
							blTzPair._tzBlock,
							blTzPair._tzBlock.getMinRow() + 2, blTzPair._tzBlock.getMaxRow(),
							blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn(),
							StackStatusUtils.getStatusCharsForTempBlocked("      D", true));

					// allow WS moves for the TZ
					setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

					// create the ASC and AGVs
					ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
					PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);

					Che cheAsc = findOrCreateAscAssignZones("ASC_BLOCK_S", chePool, pow, blTzPair._ascBlock, blTzPair._tzBlock, null);
					cheAsc.setCheStatusEnum(CheStatusEnum.WORKING);
					_cheAscKey = (Long) cheAsc.getPrimaryKey();

					Che cheAgv1 = ControlTestUtils.initLiftAgvChe("AGV1");
					Che cheAgv2 = ControlTestUtils.initLiftAgvChe("AGV2");

					// Keys are kept instead of entities because each later step runs in its own
					// transaction and hydrates by key.
					_che1Key = (Long) cheAgv1.getPrimaryKey();
					_che2Key = (Long) cheAgv2.getPrimaryKey();
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionDisallowTripleDecking: 1", msg.containsMessage());

			// now create one load and two discharge work instructions
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					// A BizViolation is only logged, so a failed creation shows up in a later step
					// (a null key or a failed assertion) rather than here.
					try {
						WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(
								_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0M", false);
						_wiKey1 = (Long) loadWi1.getPrimaryKey();
						_uyvGkey1 = (Long) loadWi1.getWiUyv().getPrimaryKey();

						WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
								_vesselVisitKey, _qcCheKey, "01.01.82", "0012.1", equipmentId2, null, "0M", false);
						_wiKey2 = (Long) dischWi2.getPrimaryKey();
						_uyvGkey2 = (Long) dischWi2.getWiUyv().getPrimaryKey();

						WorkInstruction dischWi3 = DeckingTestUtils.createDischargeWorkInstructionForDecking(
								_vesselVisitKey, _qcCheKey, "01.01.82", "0013.1", equipmentId3, null, "0M", false);
						_wiKey3 = (Long) dischWi3.getPrimaryKey();
						_uyvGkey3 = (Long) dischWi3.getWiUyv().getPrimaryKey();
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionDisallowTripleDecking: 1", msg.containsMessage());

			// dispatcher that refines transfer zone redecking
			IControlDispatcher controlDispatcher = new TestControlDispatcher(TransferZoneRedeckingPreference.REFINE);

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						WorkInstruction loadWi1 = WorkInstruction.hydrate(_wiKey1);
						CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(_uyvGkey1, loadWi1.getWiToPosition());
						CheAssignment cheAssignment = new CheAssignment(
								_cheAscKey, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.TRANSFER_OUT);
						WorkAssignment waAsc = controlDispatcher.dispatch(cheAssignment);
						_waAscKey = (Long) waAsc.getPrimaryKey();
						// The load is picked up from W021003.1 in the transfer zone, so that slot
						// is taken by the load.
						assertEquals("W021003.1", loadWi1.getWiFromPosition().getPosSlot());
						createDefaultJobStepProjections(waAsc,
								Arrays.asList(
										CheJobStepStateEnum.EMPTYTOROW,
										CheJobStepStateEnum.LADENTOROW,
										CheJobStepStateEnum.LADENATROW,
										CheJobStepStateEnum.IDLE
								), 0, 0);
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionDisallowTripleDecking: 1", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					WorkAssignment waAsc = WorkAssignment.hydrate(_waAscKey);

					// The same projections are written again against the stored assignment, and
					// flushed before any AGV work is created.
					createDefaultJobStepProjections(waAsc,
							Arrays.asList(
									CheJobStepStateEnum.EMPTYTOROW,
									CheJobStepStateEnum.LADENTOROW,
									CheJobStepStateEnum.LADENATROW,
									CheJobStepStateEnum.IDLE
							), 0, 0);
					_hibernateApi.flush();

				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionDisallowTripleDecking: 1", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					Che cheAgv1 = Che.hydrate(_che1Key);
					WorkInstruction dischWi2 = WorkInstruction.hydrate(_wiKey2);

					// Pre-dispatch uses undefined transfer types. The real transfer type is given
					// only in the later dispatch.
					WorkAssignment waAgv1 = ControlTestUtils.getControlDispatcher().preDispatchUnitMove(
							dischWi2, cheAgv1.getCheGkey() ,
							WaMovePurposeEnum.ITV_DELIVER, null, QueueServerClass.getUndefinedTransferTypeRequest(), null, QueueServerClass.getUndefinedTransferTypeRequest(), new Date()

					);
					_waAgv1Key = (Long) waAgv1.getPrimaryKey();
					// The move stage is set to CARRY_READY in the same transaction as the
					// pre-dispatch, before the dispatch step.
					dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionDisallowTripleDecking: 1", msg.containsMessage());

			// now dispatch work instructions for dropoff at position W021005
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						WorkInstruction dischWi2 = WorkInstruction.hydrate(_wiKey2);
						// This dispatch uses the synchronous transfer type and reuses the AGV1
						// assignment made at pre-dispatch.
						CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(_uyvGkey2, dischWi2.getWiToPosition(),
						                                                            QueueServerClass.getSynchronousTransferType());
						controlDispatcher.dispatch(
								Arrays.asList(cheUnitAssignment), _che1Key, WaMovePurposeEnum.ITV_DELIVER, _waAgv1Key);

						LocPosition dischWi2TzPos = dischWi2.getWiToPosition();
						// The first discharge is expected at W021005.1. The next discharge is
						// forced onto this same slot.
						assertEquals("W021005.1", dischWi2TzPos.getPosSlot());
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionDisallowTripleDecking: 1", msg.containsMessage());

			// place the third discharge in the TZ and add its transfer to the stow block
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						WorkInstruction dischWi3 = WorkInstruction.hydrate(_wiKey3);
						// The second discharge is put on the slot already given to the first
						// discharge, as a 20 ft position.
						LocPosition dischWi3TzPos = LocPosition.createYardPosition(
								ContextHelper.getThreadYard(), "W021005.1", null, EquipBasicLengthEnum.BASIC20, true);
						dischWi3.updateWiPosition(dischWi3TzPos);

						assertEquals("W021005.1", dischWi3.getWiToPosition().getPosSlot());

						// The transfer goes from that TZ slot to stow slot 0011.1, the same target
						// as the load.
						WorkInstruction transferWi3 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(
								_vesselVisitKey, "W021005.1", "0011.1", equipmentId3, dischWi3.getWiUfv(), "", "0M");

						// Move numbers order the discharge (1) before its transfer to the stow
						// block (2).
						dischWi3.setFieldValue(MovesField.WI_MOVE_NUMBER, 1.0);
						transferWi3.setFieldValue(MovesField.WI_MOVE_NUMBER, 2.0);
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionDisallowTripleDecking: 1", msg.containsMessage());

			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					WorkInstruction dischWi3 = WorkInstruction.hydrate(_wiKey3);
					Che cheAgv2 = Che.hydrate(_che2Key);

					WorkAssignment waAgv2 = ControlTestUtils.getControlDispatcher().preDispatchUnitMove(
							dischWi3, cheAgv2.getCheGkey() ,
							WaMovePurposeEnum.ITV_DELIVER, null, QueueServerClass.getUndefinedTransferTypeRequest(), null, QueueServerClass.getUndefinedTransferTypeRequest(), new Date()

					);
					_waAgv2Key = (Long) waAgv2.getPrimaryKey();
					dischWi3.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionDisallowTripleDecking: 1", msg.containsMessage());


			// now dispatch work instructions for dropoff at position W022005
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						WorkInstruction dischWi3 = WorkInstruction.hydrate(_wiKey3);
						CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(_uyvGkey3, dischWi3.getWiToPosition(),
						                                                            QueueServerClass.getSynchronousTransferType());
						controlDispatcher.dispatch(
								Arrays.asList(cheUnitAssignment), _che2Key, WaMovePurposeEnum.ITV_DELIVER, _waAgv2Key);

						LocPosition dischWi3TzPos = dischWi3.getWiToPosition();
						// With REFINE, the dispatch moves the second discharge off W021005.1 to
						// W022005.1, so it does not end on the slot already targeted by the first
						// discharge.
						assertEquals("W022005.1", dischWi3TzPos.getPosSlot());
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionDisallowTripleDecking: 1", msg.containsMessage());

		} finally {
			// Cleanup runs even when a step fails. It removes the three units and the stack
			// statuses written on the side transfer zone. The "WM" statuses are left as they are.
			pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					// purge based on eqid
					InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
					InventoryTestUtils.purgeUnitsByEqId(equipmentId3);

					// The side transfer zone is looked up again because the setup local is out of
					// scope here.
					StackBlock sideTz = findOrCreateAdditionalTZ(blTzPair._ascBlock, "SM", 1, 9, 20, 1, TZBlockAssociationEnum.COLLOW);
					YardTestUtils.purgeStackStatusForRange(
							sideTz,
							sideTz.getMinRow(), sideTz.getMaxRow(),
							sideTz.getMinColumn(), sideTz.getMaxColumn());
				}
			});
			assertFalse("testCreateEndTransferZoneWorkInstructionDisallowTripleDecking: finally", msg.containsMessage());
		}
	}
}
