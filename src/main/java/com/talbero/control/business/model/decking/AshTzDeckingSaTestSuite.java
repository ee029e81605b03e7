package com.talbero.control.business.model.decking;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.decking.SlotChoiceCompletionEvent;
import com.talbero.yard.business.decking.TransferZoneDeckerSolveContext;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.testng.annotations.BeforeTest;

/**
 *  The intent of the test cases present in this class is to make sure that TZ Decking SA tests are covered
 *  in automated tests.
 */
public class AshTzDeckingSaTestSuite extends BaseTzDeckingTestCase {
	
	public AshTzDeckingSaTestSuite(String inTestName) {
		super(inTestName);
	}

	public static Test suite() {
		return new TestSuite(AshTzDeckingSaTestSuite.class);
	}

	private boolean _isTzDeckingTemporalModelOn;

	@BeforeTest
    @Override
	protected void setUp() throws Exception {
		super.setUp();
		// Debug logging is switched on for this suite's logger.
		Logger.getLogger(AshTzDeckingSaTestSuite.class.getName()).setLevel(Level.DEBUG);
		startHibernateAtYard1111();
		purgeMovesAndHistory();
        // ASH machines and the two TEST_ATTP units are purged first, so earlier runs leave no
        // machines or units in the yard.
        ControlTestUtils.purgeChes(CheKindEnum.ASH);
        InventoryTestUtils.purgeUnitsByEqId("TEST_ATTP01");
        InventoryTestUtils.purgeUnitsByEqId("TEST_ATTP02");
		// The temporal-model setting is saved before any test runs so tearDown can put it back as
		// it was.
		_isTzDeckingTemporalModelOn = ControlConfig.CONTROL_USE_TZ_DECKING_TEMPORAL_MODEL.isOn(getTestUserContextAtYrd1111());
		// The session is closed before work is run in the CPX and yard sessions below.
		endHibernate();
		sessionForCpx11().invokeRunnable(() -> {
			ExtensionTestUtils.findAndValidateExtension("TransferZoneDeckerDefaultDataProvider", ScopeCoordinates.GLOBAL_SCOPE);
			// "TEST1_TZ_DECKER" is the problem name the TestControlDispatcher in the test is built
			// with, so the two must match.
			AutomationTestUtils.loadProblemDefinitionInActiveSession(new File("extension/system/TransferZoneDeckerDefaultSolveStrategy.groovy"),
					new File("testdata/DeckingTest/TZDeckerTestDataProviderNonUrgentJobs.groovy"),
					new File("extension/system/TransferZoneDeckerDefaultConfigurationProvider.groovy"), "TEST1_TZ_DECKER", SlotChoiceCompletionEvent.class.getName(), TransferZoneDeckerSolveContext.class.getName());
		}).throwIfError();
		// Cached positionables for the yard are cleared so dispatch reads the stack state left by
		// the purges above.
		sessionForYard1111().invokeRunnable(() -> YardTestUtils.clearLivePositionableCacheForYard((Long)ContextHelper.getThreadYardKey())).throwIfError();

	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
		// Unhook test specific setting, etc.
		startHibernateAtYard1111();
		// Lane order is reset to ascending whatever it was before. The slot order asserted below
		// depends on this setting.
		setSetting(ControlConfig.TZ_DECKER_USES_ASCENDING_LANE_ORDER, true);
		setSetting(ControlConfig.CONTROL_USE_TZ_DECKING_TEMPORAL_MODEL, _isTzDeckingTemporalModelOn);
		endHibernate();
	}

	/*
	 * Dispatches ASH vehicles to 20' load jobs one at a time and checks the TZ slot picked for each;
	 * the last job is expected to find no decking solution.
	 */
	public void testLoadsLength20() throws Exception {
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
		endHibernate();
		// Each stage runs in its own session so the next stage reads what the previous one stored.
		startHibernateAtYard1111();
		YardTestUtils.purgeStackStatusForBlock(blTzPair._tzBlock);
		setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
		endHibernate();
		startHibernateAtYard1111();
		// These checks guard the layout the slot assertions rely on. The TZ block holds two tiers,
		// so each TZ stack takes exactly two containers.
		assertEquals(6L, blTzPair._ascBlock.getMaxTier());
		assertEquals(2L, blTzPair._tzBlock.getMaxTier());
		assertEquals(2L, blTzPair._tzBlock.getAbnZIndexMax().longValue());
		YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow());
		YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, blTzPair._tzBlock.getMinColumn());
		// No stack status on the first TZ stack confirms the purge took effect before any job is
		// decked.
		assertNull(stack.getStackStatusChars());
		// Every ASH is given this tier-1, 20' TZ position as its last known location, so each job
		// starts from the same place.
		LocPosition locForAsh = LocPosition.createYardPosition(ContextHelper.getThreadYard(), blTzPair._tzBlock, "", EquipBasicLengthEnum.BASIC20,  Long.valueOf(1L));
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh1 = ControlTestUtils.initAhtChe("ASH01", CheKindEnum.ASH);
		theAsh1.setCheLastKnownLocPos(locForAsh);
		Serializable ash1Key = theAsh1.getPrimaryKey();

		WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1",
				equipmentId1, null, "01", Boolean.valueOf(false));
		Serializable loadWi1Key = loadWi1.getPrimaryKey();
		Serializable uyv1Key = loadWi1.getWiUyv().getPrimaryKey();
		// Each load is given sequence 1.
		loadWi1.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();

		// Each assignment carries a single unit with the asynchronous transfer type.
		CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyv1Key, loadWi1.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());
		// ITV_RECEIVE is the move purpose for every job in this test.
		CheAssignment cheAssignment = new CheAssignment(ash1Key, Arrays.asList(new CheUnitAssignment[]{cheUnitAssignment}),
				WaMovePurposeEnum.ITV_RECEIVE);

		IControlDispatcher controlDispatcher = new BaseTzDeckingTestCase.TestControlDispatcher("TEST1_TZ_DECKER");
		// The work instruction is reloaded in the current session so its from-position can be read
		// after dispatch.
		loadWi1 = WorkInstruction.hydrate(loadWi1Key);
		controlDispatcher.dispatch(cheAssignment);
		// Dispatch records the chosen TZ slot as the work instruction's from-position. The first
		// job lands at row A, stack 003, tier 1.
		assertEquals("W1A003.1", loadWi1.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh2 = ControlTestUtils.initAhtChe("ASH02", CheKindEnum.ASH);
		theAsh2.setCheLastKnownLocPos(locForAsh);
		Serializable ash2Key = theAsh2.getPrimaryKey();
		WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.2",
				equipmentId2, null, "01", Boolean.valueOf(false));
		Serializable loadWi2Key = loadWi2.getPrimaryKey();
		Serializable uyv2Key = loadWi2.getWiUyv().getPrimaryKey();
		loadWi2.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();		
		cheUnitAssignment = new CheUnitAssignment(uyv2Key, loadWi2.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash2Key, Arrays.asList(new CheUnitAssignment[]{cheUnitAssignment}),
				WaMovePurposeEnum.ITV_RECEIVE);
		loadWi2 = WorkInstruction.hydrate(loadWi2Key);
		controlDispatcher.dispatch(cheAssignment);
		// The second job stacks on the first, at tier 2 of the same stack.
		assertEquals("W1A003.2", loadWi2.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh3 = ControlTestUtils.initAhtChe("ASH03", CheKindEnum.ASH);
		theAsh3.setCheLastKnownLocPos(locForAsh);
		Serializable ash3Key = theAsh3.getPrimaryKey();
		WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.3",
				equipmentId3, null, "01", Boolean.valueOf(false));
		Serializable loadWi3Key = loadWi3.getPrimaryKey();
		Serializable uyv3Key = loadWi3.getWiUyv().getPrimaryKey();
		loadWi3.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();		
		cheUnitAssignment = new CheUnitAssignment(uyv3Key, loadWi3.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash3Key, Arrays.asList(new CheUnitAssignment[]{cheUnitAssignment}),
				WaMovePurposeEnum.ITV_RECEIVE);
		loadWi3 = WorkInstruction.hydrate(loadWi3Key);
		controlDispatcher.dispatch(cheAssignment);
		// W1A003 now holds two tiers, the block maximum, so the third job moves to row B of stack
		// 003.
		assertEquals("W1B003.1", loadWi3.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh4 = ControlTestUtils.initAhtChe("ASH04", CheKindEnum.ASH);
		theAsh4.setCheLastKnownLocPos(locForAsh);
		Serializable ash4Key = theAsh4.getPrimaryKey();
		WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.4",
				equipmentId4, null, "01", Boolean.valueOf(false));
		Serializable loadWi4Key = loadWi4.getPrimaryKey();
		Serializable uyv4Key = loadWi4.getWiUyv().getPrimaryKey();
		loadWi4.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv4Key, loadWi4.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash4Key, Arrays.asList(new CheUnitAssignment[]{cheUnitAssignment}),
				WaMovePurposeEnum.ITV_RECEIVE);
		loadWi4 = WorkInstruction.hydrate(loadWi4Key);
		controlDispatcher.dispatch(cheAssignment);
		assertEquals("W1B003.2", loadWi4.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh5 = ControlTestUtils.initAhtChe("ASH05", CheKindEnum.ASH);
		theAsh5.setCheLastKnownLocPos(locForAsh);;
		Serializable ash5Key = theAsh5.getPrimaryKey();
		WorkInstruction loadWi5 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0012.1",
				equipmentId5, null, "01", Boolean.valueOf(false));
		Serializable loadWi5Key = loadWi5.getPrimaryKey();
		Serializable uyv5Key = loadWi5.getWiUyv().getPrimaryKey();
		loadWi5.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv5Key, loadWi5.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash5Key, Arrays.asList(new CheUnitAssignment[]{cheUnitAssignment}),
				WaMovePurposeEnum.ITV_RECEIVE);
		loadWi5 = WorkInstruction.hydrate(loadWi5Key);
		controlDispatcher.dispatch(cheAssignment);
		// Both stacks at 003 are full, so the fifth job, the first for QC position 0012, goes to
		// stack 001 in row A.
		assertEquals("W1A001.1", loadWi5.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh6 = ControlTestUtils.initAhtChe("ASH06", CheKindEnum.ASH);
		theAsh6.setCheLastKnownLocPos(locForAsh);;
		Serializable ash6Key = theAsh6.getPrimaryKey();
		WorkInstruction loadWi6 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0012.2",
				equipmentId6, null, "01", Boolean.valueOf(false));
		Serializable loadWi6Key = loadWi6.getPrimaryKey();
		Serializable uyv6Key = loadWi6.getWiUyv().getPrimaryKey();
		loadWi6.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv6Key, loadWi6.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash6Key, Arrays.asList(new CheUnitAssignment[]{cheUnitAssignment}),
				WaMovePurposeEnum.ITV_RECEIVE);
		loadWi6 = WorkInstruction.hydrate(loadWi6Key);
		controlDispatcher.dispatch(cheAssignment);
		assertEquals("W1A001.2", loadWi6.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh7 = ControlTestUtils.initAhtChe("ASH05", CheKindEnum.ASH);
		theAsh5.setCheLastKnownLocPos(locForAsh);
		Serializable ash7Key = theAsh7.getPrimaryKey();
		WorkInstruction loadWi7 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0012.3",
				equipmentId7, null, "01", Boolean.valueOf(false));
		Serializable loadWi7Key = loadWi7.getPrimaryKey();
		Serializable uyv7Key = loadWi7.getWiUyv().getPrimaryKey();
		loadWi7.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		endHibernate();

		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv7Key, loadWi7.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash7Key, Arrays.asList(new CheUnitAssignment[]{cheUnitAssignment}),
				WaMovePurposeEnum.ITV_RECEIVE);
		loadWi7 = WorkInstruction.hydrate(loadWi7Key);
		controlDispatcher.dispatch(cheAssignment);
		// The seventh job starts row B of stack 001 once W1A001 holds two tiers.
		assertEquals("W1B001.1", loadWi7.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh8 = ControlTestUtils.initAhtChe("ASH06", CheKindEnum.ASH);
		theAsh8.setCheLastKnownLocPos(locForAsh);
		Serializable ash8Key = theAsh6.getPrimaryKey();
		WorkInstruction loadWi8= DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0012.4",
				equipmentId8, null, "01", Boolean.valueOf(false));
		Serializable loadWi8Key = loadWi8.getPrimaryKey();
		Serializable uyv8Key = loadWi8.getWiUyv().getPrimaryKey();
		loadWi8.setFieldValue(MovesField.WI_SEQUENCE, 1L);
		// A height-limit stack status is added to the TZ block before the eighth dispatch, and
		// that job is still expected in W1B001.2.
		YardTestUtils.findOrCreateHeightLimitStackStatusForRange(blTzPair._tzBlock, 2L, 2L, 2L, 2L, 1L);
		endHibernate();

		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv8Key, loadWi8.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash8Key, Arrays.asList(new CheUnitAssignment[]{cheUnitAssignment}),
				WaMovePurposeEnum.ITV_RECEIVE);
		loadWi8 = WorkInstruction.hydrate(loadWi8Key);
		boolean caughtBizViol = false;
		controlDispatcher.dispatch(cheAssignment);
		assertEquals("W1B001.2", loadWi8.getWiFromPosition().getPosSlot());
		endHibernate();

		startHibernateAtYard1111();
		Che theAsh9 = ControlTestUtils.initAhtChe("ASH09", CheKindEnum.ASH);
		theAsh9.setCheLastKnownLocPos(locForAsh);
		// The ninth job expects no TZ slot. The eight jobs before it have filled rows A and B,
		// stacks 003 and 001, tiers 1 and 2, which is 2 x 2 x 2 = 8 slots.
		Serializable ash9Key = theAsh6.getPrimaryKey();
		WorkInstruction loadWi9= DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0013.1",
				equipmentId9, null, "01", Boolean.valueOf(false));
		Serializable uyv9Key = loadWi9.getWiUyv().getPrimaryKey();
		loadWi9.setFieldValue(MovesField.WI_SEQUENCE, 1L);

		endHibernate();

		startHibernateAtYard1111();
		cheUnitAssignment = new CheUnitAssignment(uyv9Key, loadWi9.getWiToPosition(),
				QueueServerClass.getAsynchronousTransferType());
		cheAssignment = new CheAssignment(ash9Key, Arrays.asList(new CheUnitAssignment[]{cheUnitAssignment}),
				WaMovePurposeEnum.ITV_RECEIVE);
		caughtBizViol = false;
		try {
			controlDispatcher.dispatch(cheAssignment);
		} catch (BizViolation e) {
			// Dispatch must throw for the ninth job. The flag turns a dispatch that returns
			// normally into a failure, and the message key must name the no-solution case rather
			// than some other violation.
			assertEquals("TZWI_NO_SOLUTIONS_FOUND", e.getMessageKey().getKey());
			caughtBizViol = true;
		}
		assertTrue(caughtBizViol);
		endHibernate();
	}

}
