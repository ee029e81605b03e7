package com.talbero.control.business.model.decking;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.decking.SlotChoiceCompletionEvent;
import com.talbero.yard.business.decking.TransferZoneDeckerSolveContext;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import org.apache.log4j.Logger;

/**
 * Tests of transfer-zone slot choice for ASH machines: every job is dispatched through a
 * TestControlDispatcher and the chosen slot is checked on the work instruction.
 */
public class AshTzDeckingSaTestSuite extends BaseTzDeckingTestCase {

	private static final Logger LOGGER = Logger.getLogger(AshTzDeckingSaTestSuite.class);

	/**
	 * Two jobs fill W1A003.1 and W1A003.2, a container then occupies W1A003.1, and a third job
	 * with a different stacking factor, solved under a second problem definition, is expected at
	 * W1B003.1.
	 */
	public void testUrgencyBlockedPenalty() throws Exception {
		String equipmentId1 = "TEST0101";
		String equipmentId2 = "TEST0102";
		String equipmentId3 = "TEST0103";


		startHibernateAtYard1111();
		DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
		blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("01CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W1", getBlockFieldChangesForAshTz());
		// Each step ends its session before the next one starts; later steps carry only primary
		// keys and hydrate entities again.
		endHibernate();

		startHibernateAtYard1111();
		YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
		// Purged stack status and WS move kind are set on the TZ block before any job is
		// dispatched, so earlier runs do not affect slot choice.
		setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
		endHibernate();

		startHibernateAtYard1111();

		// The ASH is placed at TZ block W1 with an empty slot string, 20 ft basic length and tier
		// 1.
		LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "",
		                                                       EquipBasicLengthEnum.BASIC20, 1L);

		endHibernate();

		startHibernateAtYard1111();
		Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
		theAsh1.setCheLastKnownLocPos(locForAsh);
		Serializable ash1Key = theAsh1.getPrimaryKey();

		WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1",
		                                                              "TEST0101",  null, "01", false);
		Serializable loadWi1Key = loadWi1.getPrimaryKey();
		Serializable uyv1Key = loadWi1.getWiUyv().getPrimaryKey();
		// Every job in this test uses sequence 1, so slot choice is not driven by sequence order.
		loadWi1.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		//THis will replan the job to BLOCK W1, bay 003
		startHibernateAtYard1111();
		CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyv1Key, loadWi1.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());

		CheAssignment cheAssignment = new CheAssignment(ash1Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		IControlDispatcher controlDispatcher = new TestControlDispatcher("TEST1_TZ_DECKER");
		// Hydrated in this session so the slot read after dispatch comes from the current session.
		loadWi1 = WorkInstruction.hydrate(loadWi1Key);
		controlDispatcher.dispatch(cheAssignment);
		assertEquals("W1A003.1", loadWi1.getWiFromPosition().getPosSlot());
		endHibernate();
		//Second Job
		startHibernateAtYard1111();
		Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
		theAsh2.setCheLastKnownLocPos(locForAsh);
		Serializable ash2Key = theAsh2.getPrimaryKey();

		WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1",
		                                                              "TEST0102",  null, "01", false);
		Serializable loadWi2Key = loadWi2.getPrimaryKey();
		Serializable uyv2Key = loadWi2.getWiUyv().getPrimaryKey();
		loadWi2.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		//This will replan the job to TZ W1 bay 003 slot 2
		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv2Key, loadWi2.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());

		cheAssignment = new CheAssignment(ash2Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi2 = WorkInstruction.hydrate(loadWi2Key);
		controlDispatcher.dispatch(cheAssignment);
		assertEquals("W1A003.2", loadWi2.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();

		// Occupies W1A003.1 with stacking factor STKFACT1, while the third job gets STKFACT2
		// below; with this container in place the third job is expected in row B, not row A.
		DeckingTestUtils.createDeckingContainerForDeckingTest("TEST_ATTP01", "W1A003.1",
		                                                                               "2200", "STKFACT1", "SCTFACTOR1", CarrierVisit.hydrate(_vesselVisitKey), true, false, CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex())

		);


		//Third Job
		WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1",
		                                                              "TEST0103",  null, "01", false);
		Serializable loadWi3Key = loadWi3.getPrimaryKey();
		Serializable uyv3Key = loadWi3.getWiUyv().getPrimaryKey();
		loadWi3.getWiUfv().setFieldValue(InventoryField.UFV_STACKING_FACTOR, "STKFACT2");
		loadWi3.setFieldValue(MovesField.WI_SEQUENCE, 1L);

		endHibernate();

		// The finally block ends the session even when the problem load, dispatch or assertion
		// throws, so a failure does not leave a session open for later tests.
		try {
			// The problem definition is loaded in a user-context session, and dispatching then
			// resumes in a separate yard session; the name "TEST2_TZ_DECKER" must match the
			// dispatcher built below.
			startHibernateWithUser(getTestUserContextAtCpx11());
			AutomationTestUtils.loadProblemDefinitionInActiveSession( new File("extension/system/TransferZoneDeckerDefaultSolveStrategy.groovy"),
			                                                          new File("testdata/DeckingTest/TZDeckerTestDataProviderUrgentJobs.groovy"),
			                                                          new File("extension/system/TransferZoneDeckerDefaultConfigurationProvider.groovy"),
			                                                          "TEST2_TZ_DECKER",
			                                                          SlotChoiceCompletionEvent.class.getName(),
			                                                          TransferZoneDeckerSolveContext.class.getName());
			startHibernateAtYard1111();
			loadWi3 = WorkInstruction.hydrate(loadWi3Key);
			cheUnitAssignment = new CheUnitAssignment(uyv3Key, loadWi3.getWiToPosition(),
					QueueServerClass.getAsynchronousTransferType());

			// The ASH02 key from the second job is dispatched again for the third job.
			cheAssignment = new CheAssignment(ash2Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
			controlDispatcher = new TestControlDispatcher("TEST2_TZ_DECKER");
			controlDispatcher.dispatch(cheAssignment);
			assertEquals("W1B003.1", loadWi3.getWiFromPosition().getPosSlot());
			endHibernate();

		} finally {
			endHibernate();
		}

	}

	/**
	 * Jobs from the same QC with different sequences, a job from another QC, and a repeated
	 * dispatch each need their own slot choice in transfer zone W1.
	 */
	public void testPowAndSequenceBlockedPenalty() throws Exception {
		String equipmentId1 = "TEST0101";
		String equipmentId2 = "TEST0102";
		String equipmentId3 = "TEST0103";
		String equipmentId4 = "TEST0104";


		startHibernateAtYard1111();
		DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
		blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("01CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W1", getBlockFieldChangesForAshTz());
		endHibernate();

		startHibernateAtYard1111();
		YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
		setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
		endHibernate();

		startHibernateAtYard1111();

		LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "",
		                                                       EquipBasicLengthEnum.BASIC20, 1L);

		endHibernate();

		startHibernateAtYard1111();
		Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
		theAsh1.setCheLastKnownLocPos(locForAsh);
		Serializable ash1Key = theAsh1.getPrimaryKey();

		WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1",
		                                                              "TEST0101",  null, "01", false);
		loadWi1.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		Serializable loadWi1Key = loadWi1.getPrimaryKey();
		Serializable uyv1Key = loadWi1.getWiUyv().getPrimaryKey();
		loadWi1.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		// Captured as a primitive while the first session is open, so the comparison at the end
		// does not depend on that session or entity.
		double wqOrder1 = loadWi1.getWiWorkQueue().getWqOrder();
		endHibernate();

		//THis will replan the job to BLOCK W1, bay 003
		startHibernateAtYard1111();
		CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyv1Key, loadWi1.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());

		CheAssignment cheAssignment = new CheAssignment(ash1Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		IControlDispatcher controlDispatcher = new TestControlDispatcher("TEST1_TZ_DECKER");
		loadWi1 = WorkInstruction.hydrate(loadWi1Key);
		controlDispatcher.dispatch(cheAssignment);
		assertEquals("W1A003.1", loadWi1.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
		theAsh2.setCheLastKnownLocPos(locForAsh);
		Serializable ash2Key = theAsh2.getPrimaryKey();

		WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1",
		                                                              "TEST0102",  null, "01", false);
		//Same QC, different sequence
		loadWi2.setFieldValue(MovesField.WI_SEQUENCE, 2L);

		Serializable loadWi2Key = loadWi2.getPrimaryKey();
		Serializable uyv2Key = loadWi2.getWiUyv().getPrimaryKey();
		endHibernate();

		//This will replan the job to TZ W1 bay 003, row B
		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv2Key, loadWi2.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());

		cheAssignment = new CheAssignment(ash2Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi2 = WorkInstruction.hydrate(loadWi2Key);
		controlDispatcher.dispatch(cheAssignment);
		// Same QC as the first job but sequence 2, so the job is expected in row B of bay 003
		// instead of beside the first.
		assertEquals("W1B003.1", loadWi2.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh3 = ControlTestUtils.initAhtChe("ASH03", CheKindEnum.ASH);
		theAsh3.setCheLastKnownLocPos(locForAsh);
		Serializable ash3Key = theAsh3.getPrimaryKey();

		Che qcCheOther = ControlTestUtils.initQcChe("QC02", "QC02TZ");
		Serializable qcCheOtherKey = qcCheOther.getPrimaryKey();

		WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "11.01.82", qcCheOtherKey,
		                                                              "0011.1", "TEST0103",  null, "01", false);
		loadWi3.setFieldValue(MovesField.WI_SEQUENCE, 2L);
		Serializable loadWi3Key = loadWi3.getPrimaryKey();
		Serializable uyv3Key = loadWi3.getWiUyv().getPrimaryKey();
		endHibernate();


		//Third Job, which should plan to go to W1A001.1
		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv3Key, loadWi3.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());

		cheAssignment = new CheAssignment(ash3Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi3 = WorkInstruction.hydrate(loadWi3Key);
		controlDispatcher.dispatch(cheAssignment);
		// This job belongs to another QC with a different POW, so it is expected in bay 001 rather
		// than next to the first QC's jobs in bay 003.
		assertEquals("W1A001.1", loadWi3.getWiFromPosition().getPosSlot());
		endHibernate();

		//Dispatch it again to see if it assigns it to a different block. Should still end up on W1A001.1
		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv3Key, loadWi3.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());

		cheAssignment = new CheAssignment(ash3Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi3 = WorkInstruction.hydrate(loadWi3Key);
		controlDispatcher.dispatch(cheAssignment);
		assertEquals("W1A001.1", loadWi3.getWiFromPosition().getPosSlot());
		endHibernate();


		startHibernateAtYard1111();
		Che theAsh4 = ControlTestUtils.initAhtChe("ASH03", CheKindEnum.ASH);
		theAsh4.setCheLastKnownLocPos(locForAsh);
		Serializable ash4Key = theAsh4.getPrimaryKey();
		WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "07.02.82", _qcCheKey, "0011.1",
		                                                              "TEST0104",  null, "01", false);
		loadWi4.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		Serializable loadWi4Key = loadWi4.getPrimaryKey();
		Serializable uyv4Key = loadWi4.getWiUyv().getPrimaryKey();
		endHibernate();

		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv4Key, loadWi4.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());

		cheAssignment = new CheAssignment(ash4Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi4 = WorkInstruction.hydrate(loadWi4Key);
		LOGGER.debug("Order 1" + wqOrder1);
		LOGGER.debug("Order 2" + loadWi4.getWiWorkQueue().getWqOrder());
		// The queue order of the fourth job, at bay 07 under the same QC, must exceed the order
		// captured from the first job; the check runs before the dispatch, so it tests the job
		// set-up rather than the decker's choice.
		assertTrue(loadWi4.getWiWorkQueue().getWqOrder().doubleValue() > wqOrder1);
		controlDispatcher.dispatch(cheAssignment);
		endHibernate();
	}

	/**
	 * A twin discharge with opposite door directions goes to two transfer-zone slots, with the
	 * next moves going on to blocks 02 and 01.
	 */
	public void testTwinDischDifferentDoorsToDifferentBlocks() throws Exception {
		String equipmentId1 = "TEST0201";
		String equipmentId2 = "TEST0102";

		startHibernateAtYard1111();
		DeckingTestUtils.BlockTZPair blTzPair1 = new DeckingTestUtils.BlockTZPair();
		blTzPair1._ascBlock = YardTestUtils.findOrCreateStackBlock("01CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair1._tzBlock = YardTestUtils.findOrCreateStackBlock("W1", getBlockFieldChangesForAshTz());

		DeckingTestUtils.BlockTZPair blTzPair2 = new DeckingTestUtils.BlockTZPair();
		blTzPair2._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair2._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());

		endHibernate();

		startHibernateAtYard1111();
		YardTestUtils.purgeStackStatusForBlock(blTzPair1._tzBlock);
		setWSMoveKindAllowedForTZ(blTzPair1._tzBlock, true);
		YardTestUtils.purgeStackStatusForBlock(blTzPair2._tzBlock);
		setWSMoveKindAllowedForTZ(blTzPair2._tzBlock, true);


		// The ASH is parked at W1 even though the twins are expected in W2.
		LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair1._tzBlock, "",
		                                                       EquipBasicLengthEnum.BASIC20, 1L);

		endHibernate();

		startHibernateAtYard1111();
		Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
		theAsh1.setCheLastKnownLocPos(locForAsh);
		Serializable ash1Key = theAsh1.getPrimaryKey();

		WorkInstruction dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.02.82",
		                                                                    "0011.1", "TEST0201", null, "02", false);
		Serializable dischWi1Key = dischWi1.getPrimaryKey();
		Serializable uyv1Key = dischWi1.getWiUyv().getPrimaryKey();

		//Move WI 1 to Carry Ready
		dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
		// The move-stage change is written back in this session so the dispatch in the next
		// session sees both jobs as carry-ready.
		_hibernateApi.update(dischWi1);

		WorkInstruction dischWi2 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey, _qcCheKey, "01.02.82",
		                                                                    "0011.1", "TEST0102", null, "01", false);
		Serializable dischWi2Key = dischWi2.getPrimaryKey();

		//Move WI 2 to Carry Ready
		dischWi2.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
		_hibernateApi.update(dischWi2);

		// Opposite door directions on the twins are the condition this test depends on.
		dischWi1.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.WEST);
		dischWi2.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.EAST);

		// Twinning happens after the door directions are set, so the pair is planned with opposite
		// doors.
		ControlTestUtils.twinUpPlans(dischWi1, dischWi2);

		endHibernate();

		startHibernateAtYard1111();
		CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyv1Key, dischWi1.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());

		CheAssignment cheAssignment = new CheAssignment(ash1Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		// Both twins are hydrated, because dispatching the first one is expected to update the
		// second as well.
		dischWi1 = WorkInstruction.hydrate(dischWi1Key);
		dischWi2 = WorkInstruction.hydrate(dischWi2Key);

		IControlDispatcher controlDispatcher = new TestControlDispatcher("TEST1_TZ_DECKER");
		controlDispatcher.dispatch(cheAssignment);

		//Here both Twin's should go to their respective blocks, even if just one WI had a request
		assertEquals("W2A003.1", dischWi1.getWiToPosition().getPosSlot());
		assertEquals("W2A001.1", dischWi2.getWiToPosition().getPosSlot());

		assertNotNull(dischWi1.getNextWorkInstruction());
		// The follow-on work instruction carries each twin on to row 0011.1 of the block passed at
		// creation, "02" for the first and "01" for the second.
		assertEquals("020011.1", dischWi1.getNextWorkInstruction().getWiToPosition().getPosSlot());

		assertNotNull(dischWi2.getNextWorkInstruction());
		assertEquals("010011.1", dischWi2.getNextWorkInstruction().getWiToPosition().getPosSlot());

		endHibernate();

	}

}
