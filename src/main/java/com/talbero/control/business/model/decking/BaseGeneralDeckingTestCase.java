/*
 * Base TestNG fixture for yard decking tests that builds and tears down a fixed layout of
 * containers in one stack block. setUp loads the test vessel visit inside a persistence
 * transaction. createContainersInBlockForDecking then fills parallel per-container arrays (IDs,
 * slots, equipment types, stacking and section factors, outbound visit keys) through the populate
 * helpers and hands them to DeckingTestUtils to create the units. Entry k of every array describes
 * the same container, and indexes 16 to 20 get extra work instructions or weights. Generated IDs
 * come from an instance counter and are recorded in a list that the purge methods read, so purging
 * depends on IDs generated by the same instance.
 */
package com.talbero.control.business.model.decking;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.FlushMode;
import org.testng.annotations.BeforeTest;

public class BaseGeneralDeckingTestCase extends BaseControlTestCase {

	public BaseGeneralDeckingTestCase(String inS) {
		super(inS);
	}
	
	/**
	 * Runs once before the TestNG test tag; the base setup must complete first because the
	 * transaction below uses the yard user context it provides.
	 */
	@BeforeTest
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Look up the test vessel visit
		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		// The callback only assigns _vesselVisit; any problem raised inside the transaction lands
		// in the returned collector rather than being thrown.
		MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				_vesselVisit = DeckingTestUtils.getVesselVisitForDeckingTest();
			}
		});

		// Fails setup when the collector holds any message, so later tests never start with an
		// unset vessel visit.
		assertFalse("setup", msg.containsMessage());
	}
	
	/**
	 * Shortcut that also creates the three extra in-yard containers and uses the test vessel visit
	 * as the outbound carrier.
	 */
	protected List<Long> createContainersInBlockForDecking(StackBlock inBlock, int inNumCntrs) throws BizViolation {
		return createContainersInBlockForDecking(inBlock, inNumCntrs, true);
	}
	
	protected List<Long> createContainersInBlockForDecking(StackBlock inBlock, int inNumCntrs, boolean inShouldCteateContainersToDeck) throws BizViolation {
		return createContainersInBlockForDecking(inBlock, inNumCntrs, inShouldCteateContainersToDeck, null);
	}
	
	/**
	 * Creates inNumCntrs stowed containers, plus three extra containers and their plans when
	 * requested, and returns UFV keys only for the extras and container 20. inNumCntrs must be at
	 * least 21, because indexes 0 to 20 are written unconditionally and ufvs[20] is read; 23 and
	 * 24 enable optional extra slots.
	 */
	protected List<Long> createContainersInBlockForDecking(StackBlock inBlock, int inNumCntrs, boolean inShouldCteateContainersToDeck, CarrierVisit inObCarrierVisit) throws BizViolation {
		
		int numStowedContainers = inNumCntrs;
		// Sizes plannedSlots; populatePlannedSlots asserts the array holds at least one entry.
		int numPlannedIntoBlock = 1;

		/* Container IDs */
		String[] cntrIds = new String[numStowedContainers];
		// Passing false advances the shared counter, so a second call without purging gets fresh
		// IDs: after a first call with 21 containers the next starts at TESTSTOW021.
		populateContainerIDsForDecking(cntrIds, false);
		
		/* Three additional containers placed in the block */
		String ctrIdTEST1 = "TEST0000100";
		String ctrIdTEST2 = "TEST0000101";
		String ctrIdTEST3 = "TEST0000102";

		/* Bins */
		String[] posSlots = new String[numStowedContainers];
		// Fills the bin names in the same index order as the IDs, so container k lands in slot k.
		populatePosSlotsForDecking(numStowedContainers, inBlock, posSlots);
				
		/* Equipment types */
		String[] eqiupTypes = new String[numStowedContainers];
		populateEquipTypesForDecking(numStowedContainers, eqiupTypes);
		
		/* Stacking factors and section factors */
		String[] stkFactors = new String[numStowedContainers];
		String[] sctFactors = new String[numStowedContainers];
		populateStackingAndSectionFactorsForDecking(numStowedContainers, stkFactors, sctFactors);


		String [] obVisits = new String[numStowedContainers];
		populateOutboundVisitKeysForDecking(numStowedContainers, obVisits);

		String [] plannedSlots = new String[numPlannedIntoBlock];
		populatePlannedSlots(inBlock, plannedSlots);
		// Default to the test vessel visit when no outbound carrier visit is passed in
		CarrierVisit obVisit = (inObCarrierVisit != null ? inObCarrierVisit : _vesselVisit);
		// Later steps address the returned array by the same indexes as the input arrays, for
		// example ufvs[16] and ufvs[20].
		UnitFacilityVisit[] ufvs = DeckingTestUtils.createStowContainersForDeckingTest(numStowedContainers, cntrIds, posSlots, eqiupTypes,
	                stkFactors, sctFactors, obVisits, obVisit);


		List<UnitFacilityVisit> testUfvs = new ArrayList<UnitFacilityVisit>();
		// When false, no extra containers or plans are created and the method returns an empty
		// list.
		if (inShouldCteateContainersToDeck) {			
			// The three extras go to row 1, columns 1, 3 and 5, each at tier 1.
			YardSection yardSection1 = YardSection.findYardSectionFromBlockAndRowIndex(inBlock, 1L);
			YardStack yardStack1 = YardStack.findYardStackFromSectionAndColumnIndex(yardSection1, 1L);
			YardStack yardStack2 = YardStack.findYardStackFromSectionAndColumnIndex(yardSection1, 3L);
			YardStack yardStack3 = YardStack.findYardStackFromSectionAndColumnIndex(yardSection1, 5L);
			
			// The thread data source is switched to AUTOMATION before the generic truck visit
			// lookup and container creation, and it stays switched for the rest of the thread.
			ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
			CarrierVisit inboundVisit = CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex());
		
			// Each extra container gets its ID, a tier-1 slot, equipment type, stacking factor and
			// section factor, the chosen outbound visit and the same inbound truck visit.
			UnitFacilityVisit ufvInYardTEST1 = DeckingTestUtils.createDeckingContainerForDeckingTest(ctrIdTEST1, yardStack1.getAbnName() + "." +  yardStack1.getTierName(1L), "2200", "20ST/DRY", "SCTFCT0", obVisit,
		                true, false, inboundVisit, inBlock);

			UnitFacilityVisit ufvInYardTEST2 = DeckingTestUtils.createDeckingContainerForDeckingTest(ctrIdTEST2, yardStack2.getAbnName() + "." +  yardStack2.getTierName(1L), "4200", "40ST/DRY", "SCTFCT3", obVisit,
		                true, false, inboundVisit, inBlock);
		
			UnitFacilityVisit ufvInYardTEST3 = DeckingTestUtils.createDeckingContainerForDeckingTest(ctrIdTEST3, yardStack3.getAbnName() + "." +  yardStack3.getTierName(1L), "21R0", "20ST/DRY", "SCTFCT1", obVisit,
		                true, false,  inboundVisit, inBlock);

		
		
			/* Supplementary information */
			addPlansAndSpecialFeaturesToContainersForDeckingTest(ufvs, plannedSlots);
			// All three extras weigh 4000 kg, distinct from the 3200 and 5000 kg given to
			// containers 18 and 19.
			ufvInYardTEST1.getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("4000.0"));
			ufvInYardTEST2.getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("4000.0"));
			ufvInYardTEST3.getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("4000.0"));
			testUfvs = new ArrayList<UnitFacilityVisit>(3);
			testUfvs.add(ufvInYardTEST1);
			testUfvs.add(ufvInYardTEST2);
			testUfvs.add(ufvInYardTEST3);
			// Container 20 is the one given a planned yard move, so its key is returned alongside
			// the extras.
			testUfvs.add(ufvs[20]);
		}
		
		// Keys come back in the order TEST1, TEST2, TEST3, then container 20.
		return testUfvs.stream().map(ufv -> (Long)ufv.getPrimaryKey()).collect(Collectors.toList());
	}

	/**
	 * Rebuilds the ID sequence from TESTSTOW000 and purges each unit, then the three extras. For
	 * inNumCntrs 21 it purges TESTSTOW000 to TESTSTOW020, so it matches the created units only
	 * when they were numbered from zero. Afterward the counter is zero, so the next creation
	 * restarts at 000.
	 */
	protected void purgeContainersForDecking(int inNumCntrs) throws BizViolation {
		
		int numStowedContainers = inNumCntrs;
		int numPlannedIntoBlock = 1;

		/* Container IDs */
		String[] cntrIds = new String[numStowedContainers];
		populateContainerIDsForDecking(cntrIds, true);
		
		for (String id: cntrIds) {
			InventoryTestUtils.purgeUnitsByEqId(id);
		}
		
		/* Three additional containers placed in the block */
		String ctrIdTEST1 = "TEST0000100";
		String ctrIdTEST2 = "TEST0000101";
		String ctrIdTEST3 = "TEST0000102";
		InventoryTestUtils.purgeUnitsByEqId(ctrIdTEST1);
		InventoryTestUtils.purgeUnitsByEqId(ctrIdTEST2);
		InventoryTestUtils.purgeUnitsByEqId(ctrIdTEST3);
		// Empties the list so a later purgeStowedContainers does not purge these IDs again.
		_stowedContainerIdList.clear();
	}

	/**
	 * Populates container id's in sequence.
	 * 
	 * @param inCntrIDs The String array to be populated
	 * @param inCalledForPurge If the method called for purge, it restarts from beginning
	 */
	protected void populateContainerIDsForDecking(String[] inCntrIDs, boolean inCalledForPurge) {
		int i, leftPaddedSize = 3;
		String suffix = "TESTSTOW";
		int curIndexLocal;
		
		/*  If called for purge, restart the numbering from the beginning */
		if (inCalledForPurge) {
			_curCntrNameIndex = 0;
			_stowedContainerIdList.clear();
		}
		// Purge mode numbers from this local copy, so the shared counter stays at zero instead of
		// advancing.
		curIndexLocal = _curCntrNameIndex;

		for (i = 1; i <= inCntrIDs.length; i++) {
			//Only increment global value, when this method is not called to purge containers. 
			int curIndex = (inCalledForPurge ? curIndexLocal++ : _curCntrNameIndex++);
			String numStr = Integer.toString(curIndex);
			// Index 7 pads to 007, giving TESTSTOW007; leftPad never truncates, so index 1000
			// gives TESTSTOW1000.
			inCntrIDs[i - 1] = suffix + StringUtils.leftPad(numStr, leftPaddedSize, '0');
			// In purge mode the list was cleared first, so it ends up holding exactly the IDs just
			// generated.
			_stowedContainerIdList.add(inCntrIDs[i - 1]);
		}
	}
	
	/**
	 * Adds work instructions to containers 16, 17 and 20 and adjusts the weights of 18 and 19, so
	 * the arrays must have at least 21 entries. A BizViolation from any step skips the remaining
	 * steps and is only logged at debug level, so the caller carries on.
	 */
	private void addPlansAndSpecialFeaturesToContainersForDeckingTest(UnitFacilityVisit[] inUfvs, String[] inPlannedSlots) {
		assertTrue(inPlannedSlots!=null);
		try {
			Yard yard = ContextHelper.getThreadYard();
			CarrierVisit cVisit = CarrierVisit.getGenericVesselVisit(ContextHelper.getThreadComplex());
			// One load work queue, positioned at the generic vessel visit rather than
			// _vesselVisit, serves the two vessel-load instructions and the yard move.
			WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("TestWQ", WqTypeEnum.LOAD);
			wq.setFieldValue(MovesField.WQ_POS_LOC_ID, cVisit.getCvId());
			wq.setFieldValue(MovesField.WQ_POS_LOC_TYPE, LocTypeEnum.VESSEL);

			// UFV16, imminent and definite vessel load
			UnitYardVisit uyv = inUfvs[16].getUyvForYard(yard);
			WorkInstruction wi = WorkInstruction.findOrCreateWorkInstruction(uyv, 1.000000, wq, 1);
			wi.setFieldValue(MovesField.WI_CARRIER_LOC_TYPE, LocTypeEnum.VESSEL);
			wi.setFieldValue(MovesField.WI_CARRIER_LOC_ID, cVisit.getCvId());
			wi.setFieldValue(MovesField.WI_MOVE_KIND, WiMoveKindEnum.VeslLoad);
			assertNotNull("Work Instruction is not created", wi);
	        // Confirms the new instruction is the one the yard visit will carry out next.
	        assertEquals(wi, uyv.getNextWorkInstruction());
			wi.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
			wi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE,true);

			assertTrue(wi.getWiIsImminentMove());

			//UFV17
			uyv = inUfvs[17].getUyvForYard(yard);
			wi = WorkInstruction.findOrCreateWorkInstruction(uyv, 1.000000, wq, 1);
			wi.setFieldValue(MovesField.WI_CARRIER_LOC_TYPE, LocTypeEnum.VESSEL);
			wi.setFieldValue(MovesField.WI_CARRIER_LOC_ID,cVisit.getCvId());
			wi.setFieldValue(MovesField.WI_MOVE_KIND, WiMoveKindEnum.VeslLoad);
			assertNotNull("Work Instruction is not created", wi);
	        assertEquals(wi, uyv.getNextWorkInstruction());
			// 24*60*60*1000 - 60*60*1000 = 86,400,000 - 3,600,000 = 82,800,000 ms, so the move is
			// estimated 23 hours from now.
			wi.setFieldValue(MovesField.WI_ESTIMATED_MOVE_TIME, new Date(new Date().getTime() + 24*60*60*1000 - 60*60*1000));

			// Sets the flush mode on the shared HibernateApi instance; it stays COMMIT after this
			// method returns.
			HibernateApi.getInstance().setFlushMode(FlushMode.COMMIT);
			LocPosition vslPos = LocPosition.createVesselPosition(cVisit, "030402", null);
			wi.setFieldValue(MovesField.WI_POSITION, vslPos);
	
			_hibernateApi.saveOrUpdate(wi);
			assertNotNull("Failed to set move time", wi.getWiEstimatedMoveTime());
			
			// UFV20, planned into block
			uyv = inUfvs[20].getUyvForYard(yard);
			// Container 20 gets a planned yard move to plannedSlots[0], built with the container's
			// basic length.
			wi = InventoryTestUtils.createWorkInstruction(uyv, wq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED);
			wi.setFieldValue(MovesField.WI_POSITION, LocPosition.createYardPosition(ContextHelper.getThreadYard(),inPlannedSlots[0],null,wi.getWiUfv().getBasicLength(),true));
			_hibernateApi.update(wi);
			assertNotNull("Work Instruction is not created", wi);
	        assertEquals(wi, uyv.getNextWorkInstruction());
			
			//Adjust weights
			inUfvs[18].getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("3200.0"));
			inUfvs[19].getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("5000.0"));
		} catch (BizViolation e) {
			Logger.getLogger(IntraBlockDeckingSaTestSuite.class).debug(e.getMessage());
		}
	}

	/**
	 * Next number for generated container IDs; it advances on each creation call and is reset only
	 * by purge-mode generation.
	 */
	private int _curCntrNameIndex = 0;
	/**
	 * Every generated ID, read by purgeStowedContainers and cleared by purgeContainersForDecking.
	 */
	private List<String> _stowedContainerIdList = new ArrayList<String>();
	
	/**
	 * Fills slot names as block-stack name plus tier. Indexes 0 to 20 are always written, so
	 * arrays shorter than 21 throw ArrayIndexOutOfBoundsException. Slots 21 and 22 are written
	 * only when inNumCntrs is at least 23, and slot 23 only when it is at least 24.
	 */
	protected static void populatePosSlotsForDecking(int inNumCntrs, StackBlock inBlock, String[] inPosSlots) {

		// Uses assertTrue, which is checked whether or not JVM assertions are enabled.
		assertTrue(inNumCntrs == inPosSlots.length);

		YardSection sectionR = YardSection.findYardSectionFromBlockAndRowIndex(inBlock, 1L);
		YardSection section18 = YardSection.findYardSectionFromBlockAndRowIndex(inBlock, 18L);
		YardSection section19 = YardSection.findYardSectionFromBlockAndRowIndex(inBlock, 19L);
		YardSection section20 = YardSection.findYardSectionFromBlockAndRowIndex(inBlock, 20L);
		
		/* Positions */
		// 0-4: row 19, column 1, tiers 1-5
		YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section19, 1L);
		inPosSlots[0] = stack.getAbnName() + "." + stack.getTierName(1L);
		inPosSlots[1] = stack.getAbnName() + "." + stack.getTierName(2L);
		inPosSlots[2] = stack.getAbnName() + "." + stack.getTierName(3L);
		inPosSlots[3] = stack.getAbnName() + "." + stack.getTierName(4L);
		inPosSlots[4] = stack.getAbnName() + "." + stack.getTierName(5L);
		
		// 5-10: row 20, column 2, tiers 1-6
		stack = YardStack.findYardStackFromSectionAndColumnIndex(section20, 2L); // 6 high
		inPosSlots[5] = stack.getAbnName() + "." + stack.getTierName(1L);
		inPosSlots[6] = stack.getAbnName() + "." + stack.getTierName(2L);
		inPosSlots[7] = stack.getAbnName() + "." + stack.getTierName(3L);
		inPosSlots[8] = stack.getAbnName() + "." + stack.getTierName(4L);
		inPosSlots[9] = stack.getAbnName() + "." + stack.getTierName(5L);
		inPosSlots[10] = stack.getAbnName() + "." + stack.getTierName(6L);

		// 11-12: row 19, column 3, tiers 1-2
		stack = YardStack.findYardStackFromSectionAndColumnIndex(section19, 3L); // 2 high
		inPosSlots[11] = stack.getAbnName() + "." + stack.getTierName(1L);
		inPosSlots[12] = stack.getAbnName() + "." + stack.getTierName(2L);
		
		// 13, 23: row 19, column 6
		stack = YardStack.findYardStackFromSectionAndColumnIndex(section19, 6L);
		inPosSlots[13] = stack.getAbnName() + "." + stack.getTierName(1L);
		// Slot 23 stacks on slot 13 in the same column, at tier 2.
		if (inNumCntrs >= 24) {
			inPosSlots[23] = stack.getAbnName() + "." + stack.getTierName(2L);
		}
		
		// 14, 21-22: row 19, column 7
		stack = YardStack.findYardStackFromSectionAndColumnIndex(section19, 7L);
		inPosSlots[14] = stack.getAbnName() + "." + stack.getTierName(1L);
		if (inNumCntrs >= 23) {
			// Slots 21 and 22 stack on slot 14 at tiers 2 and 3.
			inPosSlots[21] = stack.getAbnName() + "." + stack.getTierName(2L);
			inPosSlots[22] = stack.getAbnName() + "." + stack.getTierName(3L);
		}
		
		
		//15: row 20, column 9
		stack = YardStack.findYardStackFromSectionAndColumnIndex(section20, 9L);
		inPosSlots[15] = stack.getAbnName() + "." + stack.getTierName(1L);

		//16: row 18, column 6
		stack = YardStack.findYardStackFromSectionAndColumnIndex(section18, 6L); // 1 high
		inPosSlots[16] = stack.getAbnName() + "." + stack.getTierName(1L);
		
		//17: row 18, column 7
		stack = YardStack.findYardStackFromSectionAndColumnIndex(section18, 7L); // 1 high
		inPosSlots[17] = stack.getAbnName() + "." + stack.getTierName(1L);

		//18: row 20, column 3
		stack = YardStack.findYardStackFromSectionAndColumnIndex(section20, 3L); // 1 high
		inPosSlots[18] = stack.getAbnName() + "." + stack.getTierName(1L);
		
		//19: row 20, column 4
		stack = YardStack.findYardStackFromSectionAndColumnIndex(section20, 4L); //  1 high
		inPosSlots[19] = stack.getAbnName() + "." + stack.getTierName(1L);

		//20: row 1, column 3
		stack = YardStack.findYardStackFromSectionAndColumnIndex(sectionR, 3L);
		// Slot 20 is the only stowed container in row 1, next to the extras at columns 1, 3 and 5.
		inPosSlots[20] = stack.getAbnName() + "." + stack.getTierName(1L);


	}

	/**
	 * Indexes 0 to 4 get eqType4, 5 to 13 and 15 to 19 get eqType2, and 14, 20 and 21 to 23 get
	 * eqType3.
	 */
	protected static void populateEquipTypesForDecking(int inNumCntrs, String[] inEquipTypes) {

		// A Java assert, checked only when assertions are enabled, so a mismatched length can fail
		// later as an index error instead.
		assert (inNumCntrs == inEquipTypes.length);
		
		String eqType2 = "2200";
		String eqType3 = "2210";
		String eqType4 = "4200";

		inEquipTypes[0] = eqType4;
		inEquipTypes[1] = eqType4;
		inEquipTypes[2] = eqType4;
		inEquipTypes[3] = eqType4;
		inEquipTypes[4] = eqType4;
		inEquipTypes[5] = eqType2;
		inEquipTypes[6] = eqType2;
		inEquipTypes[7] = eqType2;
		inEquipTypes[8] = eqType2;
		inEquipTypes[9] = eqType2;
		inEquipTypes[10] = eqType2;
		inEquipTypes[11] = eqType2;
		inEquipTypes[12] = eqType2;

		inEquipTypes[13] = eqType2;
		inEquipTypes[14] = eqType3;
		
		inEquipTypes[15] = eqType2;
		inEquipTypes[16] = eqType2;
		inEquipTypes[17] = eqType2;
		inEquipTypes[18] = eqType2;
		inEquipTypes[19] = eqType2;
		inEquipTypes[20] = eqType3;
		
		if (inNumCntrs >= 23) {
			inEquipTypes[21] = eqType3;
			inEquipTypes[22] = eqType3;
		}
		if (inNumCntrs >= 24) {
			inEquipTypes[23] = eqType3;
		}
	}

	/**
	 * Indexes 14, 20 and 23 get the PF stacking factor; 0 to 4 get the 40 factor and the rest the
	 * 20 factor. Section factors are assigned one by one, with SCTFCT1 most common.
	 */
	protected static void populateStackingAndSectionFactorsForDecking(int inNumCntrs, String[] inStkFactors, String[] inSctFactors) {

		// Only the stacking array length is checked; inSctFactors needs the same length to avoid
		// an index error.
		assert (inNumCntrs == inStkFactors.length);

		String stFactor2 = "20ST/DRY";
		String stFactor2PF = "20PF/DRY";
		String stFactor4 = "40ST/DRY";

		String sctFactor1 = "SCTFCT1";
		String sctFactor2 = "SCTFCT2";
		String sctFactor3 = "SCTFCT3";

		inStkFactors[0] = stFactor4;
		inStkFactors[1] = stFactor4;
		inStkFactors[2] = stFactor4;
		inStkFactors[3] = stFactor4;
		inStkFactors[4] = stFactor4;
		inStkFactors[5] = stFactor2;
		inStkFactors[6] = stFactor2;
		inStkFactors[7] = stFactor2;
		inStkFactors[8] = stFactor2;
		inStkFactors[9] = stFactor2;
		inStkFactors[10] = stFactor2;
		inStkFactors[11] = stFactor2;
		inStkFactors[12] = stFactor2;
		
		inStkFactors[13] = stFactor2;
		
		inStkFactors[14] = stFactor2PF;
		
		inStkFactors[15] = stFactor2;
		inStkFactors[16] = stFactor2;
		inStkFactors[17] = stFactor2;
		inStkFactors[18] = stFactor2;
		inStkFactors[19] = stFactor2;
		inStkFactors[20] = stFactor2PF;
		
		if (inNumCntrs >= 23) {
			inStkFactors[21] = stFactor2;
			inStkFactors[22] = stFactor2;
		}
		if (inNumCntrs >= 24) {
			inStkFactors[23] = stFactor2PF;
		}

		inSctFactors[0] = sctFactor1;
		inSctFactors[1] = sctFactor1;
		inSctFactors[2] = sctFactor1;
		inSctFactors[3] = sctFactor3;
		inSctFactors[4] = sctFactor2;
		inSctFactors[5] = sctFactor2;
		inSctFactors[6] = sctFactor1;
		inSctFactors[7] = sctFactor1;
		inSctFactors[8] = sctFactor1;
		inSctFactors[9] = sctFactor1;
		inSctFactors[10] = sctFactor1;
		inSctFactors[11] = sctFactor1;

		inSctFactors[12] = sctFactor3;
		inSctFactors[13] = sctFactor3;
		
		inSctFactors[14] = sctFactor2;
		
		inSctFactors[15] = sctFactor1;
		inSctFactors[16] = sctFactor1;
		inSctFactors[17] = sctFactor3;
		inSctFactors[18] = sctFactor2;
		inSctFactors[19] = sctFactor1;
		inSctFactors[20] = sctFactor1;
		
		if (inNumCntrs >= 23) {
			inSctFactors[21] = sctFactor1;
			inSctFactors[22] = sctFactor1;
		}
		if (inNumCntrs >= 24) {
			inSctFactors[23] = sctFactor1;
		}
	}
	
	/**
	 * Every container gets the vessel key except index 15, which gets the truck key.
	 */
	protected static void populateOutboundVisitKeysForDecking(int inNumCntrs, String[] inOBVisits) {
		
		assert (inNumCntrs == inOBVisits.length);

		String visitKeyVessel = "GV";
		String visitKeyTruck = "GT";
		
		inOBVisits[0] = visitKeyVessel;
		inOBVisits[1] = visitKeyVessel;
		inOBVisits[2] = visitKeyVessel;
		inOBVisits[3] = visitKeyVessel;
		inOBVisits[4] = visitKeyVessel;
		inOBVisits[5] = visitKeyVessel;
		inOBVisits[6] = visitKeyVessel;
		inOBVisits[7] = visitKeyVessel;
		inOBVisits[8] = visitKeyVessel;
		inOBVisits[9] = visitKeyVessel;
		inOBVisits[10] = visitKeyVessel;
		inOBVisits[11] = visitKeyVessel;
		inOBVisits[12] = visitKeyVessel;
		
		inOBVisits[13] = visitKeyVessel;
		
		inOBVisits[14] = visitKeyVessel;
		
		inOBVisits[15] = visitKeyTruck;
		inOBVisits[16] = visitKeyVessel;
		inOBVisits[17] = visitKeyVessel;
		inOBVisits[18] = visitKeyVessel;
		inOBVisits[19] = visitKeyVessel;
		inOBVisits[20] = visitKeyVessel;
		
		if (inNumCntrs >= 23) {
			inOBVisits[21] = visitKeyVessel;
			inOBVisits[22] = visitKeyVessel;
		}
		if (inNumCntrs >= 24) {
			inOBVisits[23] = visitKeyVessel;
		}
	}

	/**
	 * The single planned slot is row 19, column 6, tier 2.
	 */
	protected static void populatePlannedSlots(StackBlock inBlock, String[] inPlannedSlots) {

		assertTrue(inPlannedSlots!=null && inPlannedSlots.length >= 1);

		YardSection section19 = YardSection.findYardSectionFromBlockAndRowIndex(inBlock, 19L);
		YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section19, 6L);
		inPlannedSlots[0] = stack.getAbnName() + "." + stack.getTierName(2L);
	}

	/**
	 * Marks three stacks in rows 19 and 20: column 2 temp-blocked, column 3 limited to height 2,
	 * and row 20 column 8 passed to updateStackStatusToReefer.
	 */
	protected void setStackStatusesForDeckingTest(StackBlock inBlock) {

		YardSection section19 = YardSection.findYardSectionFromBlockAndRowIndex(inBlock, 19L);
		YardSection section20 = YardSection.findYardSectionFromBlockAndRowIndex(inBlock, 20L);  

		YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section19, 2L);
		YardStack stackNameTempBlock = stack;
		
		stack = YardStack.findYardStackFromSectionAndColumnIndex(section19, 3L);
		YardStack stackName2High = stack;
		
		stack = YardStack.findYardStackFromSectionAndColumnIndex(section20, 8L);
		YardStack stackNameReefer5high = stack;


		/* Temp Blocked Test */
		YardTestUtils.initializeStackStatusForBlock(inBlock);
		StackStatus stackStatusTempBlock = YardTestUtils.findOrCreateStackStatus(stackNameTempBlock);
		String tempBlockStatus = stackStatusTempBlock.getStackstatusStatusChars();
		char[] tempBlockChars;
		// A missing status string becomes 12 NUL chars, so only the set position carries a value.
		if (tempBlockStatus != null)
			tempBlockChars = tempBlockStatus.toCharArray();
		else
			tempBlockChars = new char[12];
		// Only the first character changes, so other flags already in the string are kept.
		tempBlockChars[0] = 'X';
		stackStatusTempBlock.setStackstatusStatusChars(new String(tempBlockChars));
		
		assertNotNull("Test data setup - cannot set TempBlock status for a stack.", stackStatusTempBlock);
		
	
		/* Set height limit to 2 for one of the bins */
		StackStatus stackStatus2High = YardTestUtils.findOrCreateStackStatus(stackName2High);
		String twoHighStatus = stackStatus2High.getStackstatusStatusChars();
		char[] heightLimitChars;
		if (twoHighStatus != null)
			heightLimitChars = twoHighStatus.toCharArray();
		else
			heightLimitChars = new char[12];
		// Position 1 carries the height limit; the other characters are copied unchanged.
		heightLimitChars[1] = '2';
		stackStatus2High.setStackstatusStatusChars(new String(heightLimitChars));		
		assertNotNull("Test data setup - cannot set TempBlock status for a stack.", stackStatus2High);
		
		/* Reefer stack */
		StackStatus stackStatusReefer = YardTestUtils.findOrCreateStackStatus(stackNameReefer5high);
		updateStackStatusToReefer(stackStatusReefer);
		assertNotNull("Test data setup - cannot set TempBlock status for a stack.", stackStatusReefer);

	}

	/**
	 * Sets allowed move kinds on each transfer-zone bin associated with the block.
	 */
	protected static void populateMoveKindsAllowedForAllTZs(StackBlock inBlock) 
	{
		List<TransferZoneAssociation> tzs = TransferZoneAssociation.findAllTransferZoneAssociationsReferencingBin(inBlock);
		for (TransferZoneAssociation tz : tzs) {
			AbstractBin tzbin = tz.getTzaTransferZoneBin();
			String tzBinName = tzbin.getAbnName();
			// Bins whose name contains an uppercase L get Delivery and Receival; every other bin
			// gets vessel discharge and load.
			if (tzBinName.contains("L")) {
				YardTestUtils.createOrUpdateMoveKindsAllowed(tzbin, new WiMoveKindEnum[] { WiMoveKindEnum.Delivery, WiMoveKindEnum.Receival });
			} else {
				YardTestUtils.createOrUpdateMoveKindsAllowed(tzbin, new WiMoveKindEnum[] { WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad });
			}
		}
	}
	
	/**
	 * Purges units for the given keys first, skipping IDs in the stowed list, then purges every
	 * stowed ID, so each ID is purged once. Keys whose visit no longer exists are skipped.
	 */
	protected void purgeStowedContainers(int inNumCntrs, List<Long> inDeckingUfvKeyList) {
		for(Long ufvKey : inDeckingUfvKeyList){
			UnitFacilityVisit ufv = (UnitFacilityVisit)HibernateApi.getInstance().get(UnitFacilityVisit.class, ufvKey);
			if(ufv != null && !_stowedContainerIdList.contains(ufv.getPrimaryEqId()))
				InventoryTestUtils.purgeUnitsByEqId(ufv.getPrimaryEqId());
		}
		for(String ufvId : _stowedContainerIdList){
			InventoryTestUtils.purgeUnitsByEqId(ufvId);
		}
	}
	
	/**
	 * Returns null until setUp has run.
	 */
	protected CarrierVisit getVesselVisit(){
		return _vesselVisit;
	}
	private CarrierVisit _vesselVisit;
}
