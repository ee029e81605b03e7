package com.talbero.control.business.model.decking;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.business.taskhandlers.ash.AshTasks;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.decking.ITZDeckerModifiedPenaltiesProvider;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Transfer-zone decking tests with ASH carriers. Each test works in stages, and each stage is
 * committed with endHibernate() before the next one starts, so later stages read committed state.
 */
public class AshTzDeckingSaTestSuite extends BaseTzDeckingTestCase
{
	/**
	 * The task handlers are called directly to push the ASH and ASC through their job steps
	 * without real equipment events.
	 */
	private final AshTasks _ashTasks = new AshTasks();
	private final AscTasks _ascTasks = new AscTasks();

	/**
	 * Testing consecutive loads
	 * @throws Exception
	 */
	public void testConsecutiveLoads() throws Exception
	{
		String equipmentId1 = "TEST0101";
		String equipmentId2 = "TEST0102";
		String equipmentId3 = "TEST0103";
		String equipmentId4 = "TEST0104";
		String equipmentId5 = "TEST0105";
		String equipmentId6 = "TEST0106";
		String equipmentId7 = "TEST0107";
		String equipmentId8 = "TEST0108";
		String equipmentId9 = "TEST0109";

		startHibernateAtYard1111();
		DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
		blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("01CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W1", getBlockFieldChangesForAshTz());

		// The blocks must be committed before their stack status is purged, and again before
		// positions are resolved against them.
		endHibernate(); // commit

		startHibernateAtYard1111();
		// The purge clears every TZ stack, so the null stack-status assertion below holds on
		// reruns.
		YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
		setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

		endHibernate();

		startHibernateAtYard1111();
		// These geometry checks are preconditions for the expected slots. The TZ has two tiers, so
		// a ".2" slot is the top of a lane.
		assertEquals(6L, blTzPair._ascBlock.getMaxTier());
		assertEquals(2L, blTzPair._tzBlock.getMaxTier());
		assertEquals(2, (long) blTzPair._tzBlock.getAbnZIndexMax());

		YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
		YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, blTzPair._tzBlock.getMaxColumn());
		assertNull(stack.getStackStatusChars());
		// ASH01's last known position is tier 1 of the max-column stack in the TZ's first row.
		LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), stack, "",
		                                                       EquipBasicLengthEnum.BASIC20, 1L);

		endHibernate(); // commit

		startHibernateAtYard1111();
		Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
		theAsh1.setCheLastKnownLocPos(locForAsh);
		Serializable ash1Key = theAsh1.getPrimaryKey();

		// create a work instruction for Decking
		WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1",
		                                                              "TEST0101", null, "01", false);
		Serializable loadWi1Key = loadWi1.getPrimaryKey();
		Serializable uyv1Key = loadWi1.getWiUyv().getPrimaryKey();
		Serializable ufv1Key = loadWi1.getWiUfv().getPrimaryKey();
		// WI_SEQUENCE is set explicitly so the decker sees a defined sequence.
		loadWi1.setFieldValue(MovesField.WI_SEQUENCE, 1L);

		ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
		PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);
		Che cheAsc1 = findOrCreateAscAssignZones("ASC_BLOCK_1", chePool, pow, blTzPair._ascBlock, blTzPair._tzBlock, null);
		cheAsc1.setCheStatusEnum(CheStatusEnum.WORKING);

		endHibernate(); // commit
		

		startHibernateAtYard1111();
		CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyv1Key, loadWi1.getWiToPosition(),
		                                                            QueueServerClass.getAsynchronousTransferType());
		CheAssignment cheAssignment = new CheAssignment(ash1Key, Arrays.asList(cheUnitAssignment),
		                                                WaMovePurposeEnum.ITV_RECEIVE);
		IControlDispatcher controlDispatcher = new TestControlDispatcher("TEST1_TZ_DECKER");
		// This reloads the WI so that its from-position, which the dispatch fills in, can be read
		// afterwards.
		loadWi1 = WorkInstruction.hydrate(loadWi1Key);
		WorkAssignment waAsh1 = controlDispatcher.dispatch(cheAssignment);
		Serializable waAsh1Key = waAsh1.getPrimaryKey();
		// For the first ASH, with an empty TZ, the decker chooses tier 1 of lane A, column 003.
		assertEquals("W1A003.1", loadWi1.getWiFromPosition().getPosSlot());

		endHibernate(); // commit

		startHibernateAtYard1111();
		UnitFacilityVisit theUfv = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufv1Key);
		// After the ASH dispatch, the unit's next WI is the move the ASC performs into the TZ.
		WorkInstruction ascWi = theUfv.getNextWorkInstruction();
		Serializable ascWiKey = ascWi.getPrimaryKey();
		// processAscContainerLifted reads the WI's work assignment, so the ASC assignment has to
		// exist first.
		findOrCreateWorkAssignment(cheAsc1, ascWi);
		_ascTasks.processAscContainerLifted(ascWi.getWiCheWorkAssignment(), null, null, new Date());

		endHibernate(); // commit

		startHibernateAtYard1111();
		// Entities from the previous session are reloaded by key, because the earlier instances
		// belong to a closed session.
		ascWi = WorkInstruction.hydrate(ascWiKey);
		WorkAssignment ascWA = ascWi.getWiCheWorkAssignment();
		_ascTasks.processAscContainerLanded(ascWA, null, null);
		_ascTasks.processAscOrderCompleted(ascWA, null);
		waAsh1 = WorkAssignment.hydrate(waAsh1Key);
		theAsh1 = Che.hydrate(ash1Key);
		// These steps must run in this order to bring ASH01 to the ASC. The WI is then in
		// CARRY_UNDERWAY, and the ASH waits at its row to collect.
		_ashTasks.processAhtTravelToAscToLoad(waAsh1, new Date());
		_ashTasks.processAhtExitedOrigin(waAsh1, new Date());
		_ashTasks.processAhtAtAscToLoad(waAsh1, null, new Date());
		loadWi1 = WorkInstruction.hydrate(loadWi1Key);
		assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, loadWi1.getWiMoveStage());
		assertEquals(CheJobStepStateEnum.ATROWTOCOLLECTCNTR, theAsh1.getCheJobStepStateEnum());

		endHibernate(); // commit

		// Second ASH, we should get adjacent lane
		startHibernateAtYard1111();
		Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
		// ASH02 and ASH03 get a block-level position rather than a stack position.
		locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "",
		                                           EquipBasicLengthEnum.BASIC20, 1L);
		theAsh2.setCheLastKnownLocPos(locForAsh);
		Serializable ash2Key = theAsh2.getPrimaryKey();

		// create a work instruction for Decking
		WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.2",
		                                                              "TEST0102", null, "01", false);
		Serializable loadWi2Key = loadWi2.getPrimaryKey();
		Serializable uyv2Key = loadWi2.getWiUyv().getPrimaryKey();
		loadWi2.setFieldValue(MovesField.WI_SEQUENCE, 1L);

		cheUnitAssignment = new CheUnitAssignment(uyv2Key, loadWi2.getWiToPosition(),
		                                          QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash2Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi2 = WorkInstruction.hydrate(loadWi2Key);
		WorkAssignment waAsh2 = controlDispatcher.dispatch(cheAssignment);
		waAsh2.getPrimaryKey();
		// Lane A is still held by ASH01's unfinished job, so ASH02 is placed in the adjacent lane
		// B.
		assertEquals("W1B003.1", loadWi2.getWiFromPosition().getPosSlot());

		endHibernate(); // commit

		// finish first ASH loaded and travelling to unload
		startHibernateAtYard1111();
		loadWi1 = WorkInstruction.hydrate(loadWi1Key);
		waAsh1 = WorkAssignment.hydrate(waAsh1Key);
		// The laden dispatch happens before the loaded-at-ASC event. The returned assignment, not
		// waAsh1, is the one used for travel to the QC.
		WorkAssignment ladenWa = controlDispatcher.dispatchItvIfLaden(waAsh1, true);
		_ashTasks.processAhtLoadedAtAsc(waAsh1, new Date());
		_ashTasks.processAhtTravelToQcToUnload(ladenWa, new Date());

		endHibernate(); // commit

		// Third ASH, we should get lane with unfinished WI
		startHibernateAtYard1111();
		Che theAsh3 = ControlTestUtils.initAhtChe("ASH03", CheKindEnum.ASH);
		theAsh3.setCheLastKnownLocPos(locForAsh);
		Serializable ash3Key = theAsh3.getPrimaryKey();

		// create a work instruction for Decking
		WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.2",
		                                                              "TEST0103", null, "01", false);
		Serializable loadWi3Key = loadWi3.getPrimaryKey();
		Serializable uyv3Key = loadWi3.getWiUyv().getPrimaryKey();
		loadWi3.setFieldValue(MovesField.WI_SEQUENCE, 1L);

		cheUnitAssignment = new CheUnitAssignment(uyv3Key, loadWi3.getWiToPosition(),
		                                          QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash3Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);
		loadWi3 = WorkInstruction.hydrate(loadWi3Key);
		WorkAssignment waAsh3 = controlDispatcher.dispatch(cheAssignment);
		waAsh3.getPrimaryKey();
		// The third ASH shares lane B with ASH02's unfinished WI and is stacked on top at tier 2.
		assertEquals("W1B003.2", loadWi3.getWiFromPosition().getPosSlot());

		endHibernate(); // commit
	}


	
	/**
	 * Checks the list of blocking stacks returned from the TZ yard block
	 */
	public void testListOfBlockingStacks()
	{
		startHibernateAtYard1111();
		DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WA", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
		List<AbstractBin> stacks = blTzPair._tzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
		// stacks must not be empty. The last argument decides whether neighbouring stacks count.
		// With true, the wheeled WA block returns the stack itself plus 3 others. With false, it
		// returns only the stack itself.
		List<AbstractBin> blockingStacks = TransferZoneDeckerUtils.getListOfPotentiallyBlockingStacksFromListOfStacks(stacks.get(0), stacks, blTzPair._tzBlock.isStraddleBlock(), false, false, true);
		assertTrue(blockingStacks.contains(stacks.get(0)));
		assertEquals(4, blockingStacks.size());
		blockingStacks = TransferZoneDeckerUtils.getListOfPotentiallyBlockingStacksFromListOfStacks(stacks.get(0), stacks, blTzPair._tzBlock.isStraddleBlock(), false, false, false);
		assertTrue(blockingStacks.contains(stacks.get(0)));
		assertEquals(1, blockingStacks.size());

		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W1", getBlockFieldChangesForAshTz());
		stacks = blTzPair._tzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
		// In the ASH TZ block, the same call with true returns only 2 stacks: the stack and one
		// neighbour.
		blockingStacks = TransferZoneDeckerUtils.getListOfPotentiallyBlockingStacksFromListOfStacks(stacks.get(0), stacks, blTzPair._tzBlock.isStraddleBlock(), false, false, true);
		assertTrue(blockingStacks.contains(stacks.get(0)));
		assertEquals(2, blockingStacks.size());
		blockingStacks = TransferZoneDeckerUtils.getListOfPotentiallyBlockingStacksFromListOfStacks(stacks.get(0), stacks, blTzPair._tzBlock.isStraddleBlock(), false, false, false);
		assertTrue(blockingStacks.contains(stacks.get(0)));
		assertEquals(1, blockingStacks.size());
		endHibernate();
	}

	

	/**
	 * Testing lane occupied penalty
	 *
	 * @throws Exception
	 */
	public void testLaneOccupiedPenalty() throws Exception {
		String equipmentId1 = "TEST0201";
		String equipmentId2 = "TEST0202";
		String equipmentId3 = "TEST0203";
		String equipmentId4 = "TEST0204";
		String equipmentId5 = "TEST0205";

		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				// The named extension is deleted first, so that only the test version exists under
				// that name.
				ExtensionTestUtils.deleteExtension("TZDeckerModifiedPenaltiesProvider");
				Facility facility = ContextHelper.getThreadFacility();
				Serializable fcyGkey = facility.getFcyGkey();
				Complex complex = facility.getFcyComplex();
				Serializable cpxGkey = complex.getCpxGkey();
				Serializable oprGkey = complex.getCpxOperator().getOprGkey();
				// The scope address has the form operator.complex.facility, all built from gkeys,
				// so the extension is scoped to the current facility.
				String scopeAddress = oprGkey.toString() + "." + cpxGkey.toString() + "." + fcyGkey.toString();
				ExtensionTestUtils.createLibraryGroovyExtension(ContextHelper.getThreadUserContext(),"testdata/DeckingTest/TZDeckerModifiedPenaltiesProvider.groovy", 
																ScopeCoordinates.getScopeCoordinatesFromScopeAddress(scopeAddress));
			}
		});

		// The penalty is set in a later session, after the extension created above has been
		// committed. LANOCC is the lane-occupied penalty, set to 10.
		sessionForYard1111().invokeRunnable(() -> {
			ITZDeckerModifiedPenaltiesProvider modifiedPenaltiesProvider = DeckingTestUtils.getModifiedPenaltiesProvider();
			modifiedPenaltiesProvider.setModifiedPenaltyValue("LANOCC", 10L);
		}).throwIfError();

		startHibernateAtYard1111();
		DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
		blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
		blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("W2", getBlockFieldChangesForAshTz());

		endHibernate(); // commit

		startHibernateAtYard1111();
		YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
		setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

		endHibernate();

		startHibernateAtYard1111();
		assertEquals(6L, blTzPair._ascBlock.getMaxTier());
		assertEquals(2L, blTzPair._tzBlock.getMaxTier());
		assertEquals(2, (long) blTzPair._tzBlock.getAbnZIndexMax());

		YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
		// This stack is only used for the null-status check. Both ASHs get the block-level
		// position.
		YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, blTzPair._tzBlock.getMinColumn());
		assertNull(stack.getStackStatusChars());
		LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "",
		                                                       EquipBasicLengthEnum.BASIC20, 1L);

		Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
		theAsh1.setCheLastKnownLocPos(locForAsh);
		Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
		theAsh2.setCheLastKnownLocPos(locForAsh);

		endHibernate(); // commit

		// Discharges and loads alternate with sequences 1 to 5, and each result depends on the
		// ones before it. Discharges fill lane A: W2A001.1, then W2A001.2 on top, then W2A003.1
		// once A001 has reached max tier 2. Loads go to lane B: W2B007.1, then W2B005.1.
		Long wiGkey = getPreparedDischargeWIForDecking(equipmentId1, "2200",
		                                               "01.02.82", "0021.1", "02", 1L);
		verifyDeckingResult(wiGkey, locForAsh, "W2A001.1");
		Long wiGkey2 = getPreparedLoadWIForDecking(equipmentId2, "2200",
		                                           "01.03.82", "0012.1", "02", 2L);
		verifyDeckingResult(wiGkey2, locForAsh, "W2B007.1");
		Long wiGkey3 = getPreparedDischargeWIForDecking(equipmentId3, "2200",
		                                                "01.04.82", "0022.1", "02", 3L);
		verifyDeckingResult(wiGkey3, locForAsh, "W2A001.2");
		Long wiGkey4 = getPreparedLoadWIForDecking(equipmentId4, "2200",
		                                           "01.05.82", "0013.1", "02", 4L);
		verifyDeckingResult(wiGkey4, locForAsh, "W2B005.1");
		Long wiGkey5 = getPreparedDischargeWIForDecking(equipmentId5, "2200",
		                                                "01.04.82", "0022.1", "02", 5L);
		verifyDeckingResult(wiGkey5, locForAsh, "W2A003.1");
		// Cleanup restores the system version of the penalties extension at the thread user's
		// scope, so later tests do not run with the test penalties.
		pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				InventoryTestUtils.purgeUnitsByEqId("TEST0201");
				AshTzDeckingSaTestSuite.this.purgeAddedPositionables(false);
				ExtensionTestUtils.deleteExtension("TZDeckerModifiedPenaltiesProvider");
				ExtensionTestUtils.createLibraryGroovyExtension(
						ContextHelper.getThreadUserContext(),
						"extension/system/TZDeckerModifiedPenaltiesProvider.groovy",
						ContextHelper.getThreadUserContext().getScopeCoordinate());
			}
		});

	}
}
