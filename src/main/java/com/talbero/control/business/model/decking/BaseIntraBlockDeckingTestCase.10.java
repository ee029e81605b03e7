package com.talbero.control.business.model.decking;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.api.IControlManager;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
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
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;
import org.apache.log4j.Logger;

/**
 * Base for intra-block decking tests; subclasses run the shared scenario through
 * performTestRehandleAndProximityDecking().
 */
public abstract class BaseIntraBlockDeckingTestCase extends BaseGeneralDeckingTestCase {

	/**
	 * Keys are kept in fields because each pt.invoke runs its own transaction, so later steps
	 * re-hydrate entities by key instead of reusing objects from an earlier session.
	 */
	private Long _ascBlockKey;
	Serializable _ufv1Gkey;
	Serializable _ufv2Gkey;
	Serializable _ufv3Gkey;
	private String _qcTzName;

	protected final IControlManager _controlManager = (IControlManager) Roastery.getBean("controlManager");
	private static final Logger LOGGER = Logger.getLogger(BaseIntraBlockDeckingTestCase.class);

	/**
	 * Tests the rehandle and the proximity intra-block decking solutions.
	 */
	protected void performTestRehandleAndProximityDecking() throws BizViolation {

		final String stowedCntrId = "TESTSTW000";
		final String plannedCntrId = "TESTPLN000";
		final String refinedCntrId = "TESTRFN000";
		final String refinedQcCntrId = "TESTRFN001";
		final String rehandledCntrId = "TESTRHD000";

		final String eqType = "2200";
		final String stkFactor = "STK_FACT";
		final String sctFactor = "SCT_FACT";

		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				// Purging first stops units and moves left by an earlier run from occupying slots
				// or holding duplicate equipment ids.
				ControlTestUtils.purgeMovesAndHistory();
				InventoryTestUtils.purgeUnitsByEqId(stowedCntrId);
				InventoryTestUtils.purgeUnitsByEqId(plannedCntrId);
				InventoryTestUtils.purgeUnitsByEqId(refinedCntrId);
				InventoryTestUtils.purgeUnitsByEqId(rehandledCntrId);
			}
		});
		// A message in the collector means the transaction reported an error.
		assertFalse("performTestRehandleAndProximityDecking(): purge containers", msg.containsMessage());

		try {
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {

						StackBlock ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
						ascBlock.updateStkblkDirection(CompassDirectionEnum.EAST);

						YardSection tempSection;
						YardStack tempStack;

						YardTestUtils.getDefaultAscBlockFieldChanges();
						StackBlock qcTzBlock = YardTestUtils.findOrCreateStackBlock("QTZCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
						_qcTzName = qcTzBlock.getBlockName();
						tempSection = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 3L);
						tempStack = YardStack.findYardStackFromSectionAndColumnIndex(tempSection, 1L);
						// Slot names are the stack name plus ".1", the first tier, for example row
						// 3, column 1, tier 1 of the ASC block.
						String theSlotName1 = tempStack.getAbnName() + ".1";
						CarrierVisit truckVisit = CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex());
						CarrierVisit vesselVisit = DeckingTestUtils.getVesselVisitForDeckingTest();


						DeckingTestUtils.createDeckingContainerForDeckingTest(
								stowedCntrId, theSlotName1, eqType, stkFactor, sctFactor, vesselVisit, true, false, truckVisit);

						tempSection = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 1L);
						tempStack = YardStack.findYardStackFromSectionAndColumnIndex(tempSection, 1L);
						String theSlotName2 = tempStack.getAbnName() + ".1";
						UnitFacilityVisit ufvPlanned = DeckingTestUtils.createDeckingContainerForDeckingTest(
								plannedCntrId, theSlotName2, eqType, stkFactor, sctFactor, vesselVisit, true, false, truckVisit);

						// A planned yard move between the two ASC slots. Flagging it imminent and
						// definite lets the TimeFrame.IMMINENT searches below take it into
						// account.
						WorkInstruction wi1 =
								DeckingTestUtils.createInterBlockWorkInstructionForDecking(
										vesselVisit.getPrimaryKey(), theSlotName2, theSlotName1, plannedCntrId, ufvPlanned, "", "");
						wi1.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, Boolean.TRUE);
						wi1.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, Boolean.TRUE);

						tempSection = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 5L);
						tempStack = YardStack.findYardStackFromSectionAndColumnIndex(tempSection, 3L);
						String theSlotName3 = tempStack.getAbnName() + ".1";
						UnitFacilityVisit ufvRehandled = DeckingTestUtils.createDeckingContainerForDeckingTest(
								rehandledCntrId, theSlotName3, eqType, stkFactor, sctFactor, vesselVisit, true, false, truckVisit);
						_ufv1Gkey = ufvRehandled.getUfvGkey();

						StackBlock tzBlock = YardTestUtils.findOrCreateStackBlock("W2", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
						tempSection = YardSection.findYardSectionFromBlockAndRowIndex(tzBlock, 3L);
						tempStack = YardStack.findYardStackFromSectionAndColumnIndex(tempSection, 1L);
						// theSlotName3 is reused here for the W2 slot. The QC work instruction
						// below targets this transfer zone slot, not the rehandled container's
						// slot.
						theSlotName3 = tempStack.getAbnName() + ".1";
						UnitFacilityVisit ufvRefined = DeckingTestUtils.createDeckingContainerForDeckingTest(
								refinedCntrId, theSlotName3, eqType, stkFactor, sctFactor, vesselVisit, true, false, truckVisit);
						_ufv2Gkey = ufvRefined.getUfvGkey();

						UnitFacilityVisit ufvRefinedFromQC = DeckingTestUtils.createDeckingContainerForDeckingTest(
								refinedQcCntrId, _qcTzName, eqType, stkFactor, sctFactor, vesselVisit, true, false, truckVisit);
						_ufv3Gkey = ufvRefinedFromQC.getUfvGkey();

						DeckingTestUtils.createInterBlockWorkInstructionForDecking(vesselVisit.getPrimaryKey(),
								_qcTzName, theSlotName3, refinedQcCntrId, ufvRefinedFromQC, "", "");

						ControlTestUtils.setupDeckingPenalties();

						_ascBlockKey = ascBlock.getAbnGkey();

						// Stack status is cleared before the allocation groups are created, so
						// only the statuses set in the next transaction apply.
						YardTestUtils.purgeStackStatusForBlock(ascBlock);
						YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(
								ufvRehandled, ascBlock);
						YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(
								ufvRefined, ascBlock);
						Yard thisYard = ContextHelper.getThreadYard();
						YardBinModel yardModel = (YardBinModel) HibernateApi.getInstance().downcast(thisYard.getYrdBinModel(), YardBinModel.class);
						// Links the W2 transfer zone block to the ASC block with COLHIGH; the
						// proximity searches run against this block pair.
						TransferZoneAssociation.findOrCreateTransferZoneAssociation(
								yardModel, ascBlock, tzBlock, "", TZBlockAssociationEnum.COLHIGH, 0L, 0L);
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("performTestRehandleAndProximityDecking(): block creation", msg.containsMessage());

			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);

					YardSection tempSection;
					YardStack tempStack;

					tempSection = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 1L);
					tempStack = YardStack.findYardStackFromSectionAndColumnIndex(tempSection, 1L);
					StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(tempStack);
					// Builds a 12-character status whose first character is 'X' and whose others
					// are '\0'. It is written to the stacks holding the planned and the rehandled
					// containers.
					char[] tempBlockChars = new char[12];
					tempBlockChars[0] = 'X';

					stackStatus.setStackstatusStatusChars(new String(tempBlockChars));

					tempSection = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 5L);
					tempStack = YardStack.findYardStackFromSectionAndColumnIndex(tempSection, 3L);
					stackStatus = YardTestUtils.findOrCreateStackStatus(tempStack);
					stackStatus.setStackstatusStatusChars(new String(tempBlockChars));

					Map<String, String> updatedPenaltiesMap = new HashMap<String, String>();
					// Both penalties are raised to 100 before the searches; the expected slots
					// below assume these values.
					updatedPenaltiesMap.put("STKMTY", "100");
					updatedPenaltiesMap.put("STKMIX", "100");
					ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);

				}
			});

			assertFalse("performTestRehandleAndProximityDecking(): stack status - penalties", msg.containsMessage());

			// Runs only after the stack status and penalty changes are committed, so the decking
			// searches start from them.
			resetDataProviderForYard();

			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
						Map<Serializable, List<ChosenSlot>> cSlotMap = _controlManager.findRehandleDeckingSolution(
								Collections.singletonList(_ufv1Gkey),
								ascBlock.getMinRow(), ascBlock.getMaxRow(), ascBlock.getMinColumn(), ascBlock.getMaxColumn(),
								null, null, TimeFrame.IMMINENT, 0.0, false, null, false);
						List<ChosenSlot> slots = cSlotMap.get(_ufv1Gkey);
						ChosenSlot chosenSlot = slots.get(0);
						String slotName = chosenSlot.getSlotName();
						// The rehandle solution must not land in the stack whose prefix the
						// proximity tests below expect as their answer.
						TestCase.assertFalse(slotName.startsWith("020051"));
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}

				}
			});
			assertFalse("performTestRehandleAndProximityDecking(): 1a", msg.containsMessage());

			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {

					try {
						StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);

						Map<Serializable, List<ChosenSlot>> cSlotMap = _controlManager.findProximityIntraBlockDeckingSolution(
								Collections.singletonList(_ufv2Gkey), _ascBlockKey,
								ascBlock.getMinRow(), ascBlock.getMaxRow(), ascBlock.getMinColumn(), ascBlock.getMaxColumn(),
								null, null, TimeFrame.IMMINENT, 0.0, false, null, true);

						List<ChosenSlot> slots = cSlotMap.get(_ufv2Gkey);
						ChosenSlot chosenSlot = slots.get(0);
						String slotName = chosenSlot.getSlotName();
						// This exact slot depends on the stack statuses, the raised penalties and
						// the W2 transfer zone link set up earlier.
						TestCase.assertEquals("020051.2", slotName);
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("performTestRehandleAndProximityDecking(): 1b", msg.containsMessage());

			//Test container coming from the QC transfer zone
			sessionForYard1111().invokeRunnable(() -> {
				try {
					StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);

					Map<Serializable, List<ChosenSlot>> cSlotMap = _controlManager.findProximityIntraBlockDeckingSolution(
							Collections.singletonList(_ufv3Gkey), _ascBlockKey,
							ascBlock.getMinRow(), ascBlock.getMaxRow(), ascBlock.getMinColumn(), ascBlock.getMaxColumn(),
							null, null, TimeFrame.IMMINENT, 0.0, false, null, true);

					List<ChosenSlot> slots = cSlotMap.get(_ufv3Gkey);
					ChosenSlot chosenSlot = slots.get(0);
					String slotName = chosenSlot.getSlotName();
					assertEquals("020051.2", slotName);
				} catch (BizViolation inBizViolation) {
					LOGGER.error(inBizViolation.getMessage());
				}
			}).throwIfError();

		} finally {
			// Cleanup runs even when an assertion fails. Unlike the first purge, it also removes
			// the QC container and the ASC block's stack status.
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					ControlTestUtils.purgeMovesAndHistory();
					InventoryTestUtils.purgeUnitsByEqId(stowedCntrId);
					InventoryTestUtils.purgeUnitsByEqId(plannedCntrId);
					InventoryTestUtils.purgeUnitsByEqId(refinedCntrId);
					InventoryTestUtils.purgeUnitsByEqId(rehandledCntrId);
					InventoryTestUtils.purgeUnitsByEqId(refinedQcCntrId);
					StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
					YardTestUtils.purgeStackStatusForBlock(ascBlock);
				}
			});
			assertFalse("performTestRehandleAndProximityDecking(): finally", msg.containsMessage());
		}
	}
}
