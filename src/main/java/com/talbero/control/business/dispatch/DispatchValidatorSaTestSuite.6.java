package com.talbero.control.business.dispatch;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.LineOperator;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.WorkInstructionFact;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import org.apache.log4j.Logger;

/**
 * Dispatch validation tests for automated equipment: twinned work instructions, missing estimated
 * move times, apron moves without a point of work, chassis assignment, same-stack moves and moves
 * outside a crane's zone. Most tests open and close several Hibernate sessions and pass only gkeys
 * between them, rehydrating entities in each new session.
 */
public class DispatchValidatorSaTestSuite extends DispatchValidatorTestData {

	private Che _agv4;
	private Che _ash1;
	private static final Logger LOGGER = Logger.getLogger(DispatchValidatorSaTestSuite.class);
	public void testDispatchValidationTwinOriginateFromSameBlock() throws BizViolation {
		
		String filePath = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testTwoTwins.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		BaseAscDataTestCase ascTestCase = new BaseAscDataTestCase("ASCDUMMY5");
		// Test blocks are purged before the spreadsheet model is written, so rows left by an
		// earlier run cannot mix with this data.
		ascTestCase.purgeTestBlocks();
		ascTestCase.writeModelToDatabase(excelModel);
		startHibernateAtYard1111();
		try {
			// twin up the work instructions in-memory
			Long wiKey1 = (Long) excelModel.findFirstMoveForUnit("M6XY000001").getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
			WorkInstruction wi1 = WorkInstruction.hydrate(wiKey1);
			Long wiKey2 = (Long) excelModel.findFirstMoveForUnit("M6XY000002").getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
			WorkInstruction wi2 = WorkInstruction.hydrate(wiKey2);
			// The two instructions are twinned before either is predispatched. Each AGV then
			// receives a work assignment holding only one half of the twin.
			ControlTestUtils.twinUpPlans(wi2, wi1);
			
			Che agv1 = ControlTestUtils.initLiftAgvChe("DAGV1");
			Che agv2 = ControlTestUtils.initLiftAgvChe("DAGV2");
	
			agv1.setCheStatusEnum(CheStatusEnum.WORKING);
			agv2.setCheStatusEnum(CheStatusEnum.WORKING);
			
			WorkAssignment itvWa1 = predispatchCarryWis(Arrays.asList(wi1), agv1);
			WorkAssignment itvWa2 = predispatchCarryWis(Arrays.asList(wi2), agv2);
			assertNotNull(itvWa1);
			assertNotNull(itvWa2);
			
			// ITV dispatch AGV1-wi1, AGV2-wi2
			BizViolation bv = _unladenDispatchValidator.validateDispatch(agv1, wi1);
			assertTrue("Expected DISPATCH_VALIDATE__TWIN_WORK_INSTRUCTION_NOT_ATTCHED_TO_WA exception, but got " + bv.getMessageKey(),
					bv.getMessageKey().equals(ControlPropertyKeys.DISPATCH_VALIDATE__TWIN_WORK_INSTRUCTION_NOT_ATTCHED_TO_WA));
			bv = _unladenDispatchValidator.validateDispatch(agv2, wi2);
			assertTrue("Expected DISPATCH_VALIDATE__TWIN_WORK_INSTRUCTION_NOT_ATTCHED_TO_WA exception, but got " + bv.getMessageKey(),
					bv.getMessageKey().equals(ControlPropertyKeys.DISPATCH_VALIDATE__TWIN_WORK_INSTRUCTION_NOT_ATTCHED_TO_WA));
		} finally {
			endHibernate();
		}
	}
	
	@SuppressWarnings("deprecation")
    public void testDispatchValidationWiWithoutMoveTime() throws BizViolation {
		
		MockChe che = new MockChe(_agv4);
		MockWorkInstruction wi = new MockWorkInstruction();
		
		startHibernateAtYard1111();
		// The mock's original destination is kept here and restored further down. Only the vessel
		// load case runs against the vessel position; discharge and yard move run against the
		// original destination.
		LocPosition destPos = wi.getWiToPosition();

		CarrierVisit vesselVisit = BaseArgoTestCase.createTestVesselVisit("CLAD01","POPEYE",ContextHelper.getThreadFacility());
		LocPosition vesselPosition = LocPosition.createVesselPosition(vesselVisit, "010282", DoorDirectionEnum.AFT.getKey(), true);
		wi.setWiToPosition(vesselPosition);
		endHibernate();
		
		// Test unladen vessel load, discharge and yard move dispatch without estimated move time
		wi.setWiMoveKindEnum(WiMoveKindEnum.VeslLoad);
		// With no estimated move time set, an unladen AGV dispatch fails for a vessel load and for
		// a discharge but succeeds for a yard move. Laden dispatches succeed in all of these
		// cases.
		validateUnladenDispatchFailure(che, wi);
		// Changing the to-position happens inside a session, as did creating the vessel position.
		startHibernateAtYard1111();
		wi.setWiToPosition(destPos);
		endHibernate();
		wi.setWiMoveKindEnum(WiMoveKindEnum.VeslDisch);
		validateUnladenDispatchFailure(che, wi);
		wi.setWiMoveKindEnum(WiMoveKindEnum.YardMove);
		validateUnladenDispatchSuccess(che, wi);

		// Test w/ laden vessel load dispatch
		wi.setWiMoveKindEnum(WiMoveKindEnum.VeslLoad);
		validateLadenDispatchSuccess(che, wi);
		
		// Test w/ laden vessel discharge dispatch
		wi.setWiMoveKindEnum(WiMoveKindEnum.VeslDisch);
		validateLadenDispatchSuccess(che, wi);
		
		// Test w/ vessel dispatch and estimated move time set to now
		wi.setWiMoveKindEnum(WiMoveKindEnum.VeslLoad);
		// Once an estimated move time exists, both unladen vessel moves pass.
		wi.setWiEstimatedMoveTime(new Date());
		validateUnladenDispatchSuccess(che, wi);
		wi.setWiMoveKindEnum(WiMoveKindEnum.VeslDisch);
		validateUnladenDispatchSuccess(che, wi);
		
		// Test w/ vessel dispatch and estimated move time one hour past now.
		wi.setWiMoveKindEnum(WiMoveKindEnum.VeslLoad);
		Date currentDate = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(currentDate);
        // A time already in the past is accepted too: at 10:30 this sets 09:30.
        cal.add(Calendar.HOUR, -1);
		Date oneHourBack = cal.getTime(); 
		wi.setWiEstimatedMoveTime(oneHourBack);
		validateUnladenDispatchSuccess(che, wi);
		wi.setWiMoveKindEnum(WiMoveKindEnum.VeslDisch);
		validateUnladenDispatchSuccess(che, wi);
		
	}

	@SuppressWarnings("deprecation")
    public void testAshDispatchWiWithoutMoveTime() throws BizViolation {
		
		MockChe che = new MockChe(_ash1);
		MockWorkInstruction wi = new MockWorkInstruction();
		
		startHibernateAtYard1111();
		LocPosition destPos = wi.getWiToPosition();
		
		CarrierVisit vesselVisit = BaseArgoTestCase.createTestVesselVisit("CLAD01","POPEYE",ContextHelper.getThreadFacility());
		LocPosition vesselPosition = LocPosition.createVesselPosition(vesselVisit, "010282", DoorDirectionEnum.AFT.getKey(), true);
		wi.setWiToPosition(vesselPosition);
		endHibernate();
		
		// Test unladen vessel load, discharge and yard move dispatch without estimated move time
		wi.setWiMoveKindEnum(WiMoveKindEnum.VeslLoad);
		// Unlike the AGV test, this ASH che passes every case here, unladen vessel load without a
		// move time included.
		validateUnladenDispatchSuccess(che, wi);
		startHibernateAtYard1111();
		wi.setWiToPosition(destPos);
		endHibernate();
		wi.setWiMoveKindEnum(WiMoveKindEnum.VeslDisch);
		validateUnladenDispatchSuccess(che, wi);
		wi.setWiMoveKindEnum(WiMoveKindEnum.YardMove);
		validateUnladenDispatchSuccess(che, wi);

		// Test w/ laden vessel load dispatch
		wi.setWiMoveKindEnum(WiMoveKindEnum.VeslLoad);
		validateLadenDispatchSuccess(che, wi);
		
		// Test w/ laden vessel discharge dispatch
		wi.setWiMoveKindEnum(WiMoveKindEnum.VeslDisch);
		validateLadenDispatchSuccess(che, wi);
		
		// Test w/ laden yard move dispatch
		wi.setWiMoveKindEnum(WiMoveKindEnum.YardMove);
		validateLadenDispatchSuccess(che, wi);
	}

	public void testAgvToApronDispatchValidationWiWithoutQcPOW() throws BizViolation {
		
		String testUnit = "TEST11100010";
		
		startHibernateAtYard1111();
		
		ControlTestUtils.purgeUnit(testUnit);
		// The apron block needs its bin ancestors generated before a position can be resolved
		// inside it.
		AbstractBin apronBlock = YardTestUtils.findOrCreateLogicalBlock("APRN", YardBlockPurposeEnum.APRN);		
		apronBlock.generateBinAncestors();
		ControlTestUtils.initAscBlock("01ASC");
		ControlTestUtils.layoutYard();
		endHibernate();
		
		MockChe che = new MockChe(_agv4);
		
		startHibernateAtYard1111();
		UnitYardVisit uyv = ControlTestUtils.createUnitInYard(testUnit, "2200", null);
		LocPosition apron = ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.APRN);
		// The unit is placed on the apron so that the planned move starts there.
		uyv.getUyvUfv().updateLastKnownPositionForCargo(apron);
		endHibernate();
		
		startHibernateAtYard1111();
		WorkInstruction wi = ControlTestUtils.planUnitYardMove(uyv, "010281.1");
		// Clearing both the point of work and the first related shift leaves the work queue
		// without a valid point of work. The assertion below checks this before the validator is
		// called.
		wi.getWiWorkQueue().updateWqPow(null);
		wi.getWiWorkQueue().updateWqFirstRelatedShift(null);
		endHibernate();		
		
		startHibernateAtYard1111();
		
		assertFalse("Test WorkInstruction has a valid PoW", ControlUtils.doesWiHaveValidPoW(wi));
		
		validateUnladenDispatchSpecificFailure(che, new WorkInstructionFact(wi), ControlPropertyKeys.DISPATCH_VALIDATE__WORK_INSTRUCTION_FOR_APRON_WITHOUT_VALID_POW);

		endHibernate();
		
	}
	
	public void testValidateDispatchUtrChassisCompatible() {
		
		String testPrefix = "UTR";
		String ascPrefix = "ASC";
		startHibernateAtYard1111();

		// Make sure the che is made available
		Che utrChe = ControlTestUtils.findOrCreateChe("UTR01", CheKindEnum.ITV, null, null);
		assertNotNull(utrChe);										
		utrChe.setCheStatusEnum(CheStatusEnum.WORKING);

		// Make sure we have a container and chassis available
		LineOperator line = LineOperator.findOrCreateLineOperator("UNK");
		UnitFacilityVisit ufv = null;
		
		UnitFacilityVisit chsUfv = null;
		try {
			// Both test units are purged first, so a rerun does not trip over equipment ids left
			// by an earlier run.
			InventoryTestUtils.purgeUnitsByEqId(testPrefix+"CTR0001");
			InventoryTestUtils.purgeUnitsByEqId(testPrefix+"CHS0001");
			ControlTestUtils.initAscBlock("01ASC");
			UnitYardVisit uyv = ControlTestUtils.createUnitInYard(testPrefix+"CTR0001", "4200", "010281.1");
			ufv = uyv.getUyvUfv();
			ufv.getUfvUnit().updateLineOperator(line); // the unknown line
			UnitYardVisit chsUyv = ControlTestUtils.createChassisUnitInYard(testPrefix+"CHS0001", "010381.1");
			chsUfv = chsUyv.getUyvUfv();
			chsUfv.getUfvUnit().updateLineOperator(line); // the unknown line
		} catch (BizViolation inBizViolation) {
			// On failure both visits stay null, and the assertNotNull calls below stop the test.
			failOnException("Ufv creation failed!", inBizViolation);
		}
		
		assertNotNull(ufv);
		assertNotNull(chsUfv);

		UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
		assertNotNull(uyv);
		Serializable wiGkey = ControlTestUtils.planUnitYardMove(uyv, "010324.1").getWiGkey();
		assertNotNull(wiGkey);
		WorkInstruction wi = (WorkInstruction) _persister.loadEntity("WorkInstruction", wiGkey);
		assertNotNull(wi);
		// The UTR instruction gets the chassis and the UTR as carry che. The flush writes this out
		// before the crane instruction is created from the same yard visit.
		wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, testPrefix+"CHS0001");
		wi.updateMvhsCarryCheId("UTR01");
		_hibernateApi.flush();
		
		// The crane instruction ends at the chassis's last known position.
		WorkInstruction ascWi = WorkInstruction.createWorkInstruction(uyv, 0.5, null, 2, chsUfv.getUfvLastKnownPosition());
		assertNotNull(ascWi);
		// The yard visit is refreshed after the second instruction is created, so later reads
		// reflect the current row.
		_hibernateApi.refresh(uyv);

		Che ascChe = ControlTestUtils.findOrCreateChe("ASC01", CheKindEnum.ASC, null, null);
		ascChe.setCheStatusEnum(CheStatusEnum.WORKING);
		assertNotNull(ascChe);										

		// Create che zone
		StackBlock ascBlock = StackBlock.findStackBlock(ControlTestUtils.getYardBinModel(),  ascWi.getWiFromPosition().getBlockName());
		// The ASC gets one zone on the origin block and one on the destination block, so both ends
		// of the move lie in its zones.
		ControlTestUtils.findOrCreateCheZone(ascChe, new BlockRange(ascBlock, 1, 20, 1, 1, 0, 0));

		// Create TZ zone
		StackBlock tzBlock = StackBlock.findStackBlock(ControlTestUtils.getYardBinModel(), ascWi.getWiToPosition().getBlockName());
		ControlTestUtils.findOrCreateCheZone(ascChe, new BlockRange(tzBlock, 1, 1, 1, 1, 0, 0));
		// A null result means no violation was raised.
		assertNull(_unladenDispatchValidator.validateDispatch(ascChe, ascWi));

		endHibernate();

	}

	// A yard crane dispatch must fail when the work instruction's origin and destination are in the same stack.
	public void testUnsuccessfulYardCraneDispatchWiDestAndOriginInSameStack() throws BizViolation {
		
		String containerId = "STCK0000001";
		// The two slots are in the same stack. The assertion on getPosBin below confirms this
		// before the validator runs.
		String stowageSlot = "010281.1";	
		String destination = "010281.3";	
		
		startHibernateAtYard1111();
		try {
			// The purge runs in its own session, ahead of the session that creates the unit.
			ControlTestUtils.purgeUnit(containerId);
		} finally {
			endHibernate();
		}
		
		Long wiGkey = null;
		startHibernateAtYard1111();
		try {
			ControlTestUtils.initAscBlock("01ASC");
			UnitYardVisit uyv = ControlTestUtils.createUnitInYard(containerId, "4200", stowageSlot);
			WorkInstruction wi = ControlTestUtils.planUnitYardMove(uyv, destination);
			wiGkey = wi.getWiGkey();
			LocPosition fromPosition = wi.getWiFromPosition();
			LocPosition toPosition = wi.getWiToPosition();
			assertEquals("the wi to and from position are not the same stack", fromPosition.getPosBin(), toPosition.getPosBin());
		} finally {
			endHibernate();
		}

		// The same persisted instruction is checked for each yard crane kind. Each check
		// rehydrates it in a fresh session.
		assertDispatchValidationFailsForSameToAndFromPos(wiGkey, CheKindEnum.ASC);
		assertDispatchValidationFailsForSameToAndFromPos(wiGkey, CheKindEnum.RTG);
		assertDispatchValidationFailsForSameToAndFromPos(wiGkey, CheKindEnum.RMG);

	}

	private void assertDispatchValidationFailsForSameToAndFromPos(Long inWiGkey, CheKindEnum inCheKindEnum) {
		startHibernateAtYard1111();
		try {
			// The AGV mock is reused, with its kind and automated flag overridden, so that it acts
			// as the crane kind under test.
			MockChe cheFact = new MockChe(_agv4);
			cheFact.setCheKindEnum(inCheKindEnum);
			cheFact.setAutomatedChe(true);
			WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
			WorkInstructionFact wiFact = new WorkInstructionFact(wi);

			BizViolation bv = _unladenDispatchValidator.validateDispatch(cheFact, wiFact);
			assertTrue("A dispatch validation should have been thrown for dispatch a wi whose from and to position are the same stack",
                    assertSpecificError(bv,ControlPropertyKeys.DISPATCH_VALIDATE__WORK_INSTRUCTION_TO_POS_SAME_STACK_AS_FROM_POS));
		} finally {
			endHibernate();
		}
	}
	
	public void testDispatchAscObMoveOutsideCheZone() throws Exception {
		
		// Create the test data from excel using BaseAscDataTestCase
		BaseAscDataTestCase dataTestCase = getAndInitializeBaseAscDataTestCase();
		String filePath = "testdata/ascdata/id/singleTestCases/DispatchValidatorSaTestSuite.testValidationFailureForAscOutboundMoveOutsideCheZone.xlsx";
	
		Long blockGkey = writeDataAndRunScheduler(filePath, dataTestCase); // Write the data out
	
		// Find the newly generated move and verify it was generated
		Long waGkey = null;
		Long wiGkey = null;
		Long cheGkey = null;
		startHibernateAtYard1111();
		try {
			AscMove moveEntity = dataTestCase.findMoveForContainer("09XY000001", blockGkey);
			assertNotNull("A move should have been found in the database for 09XY000001", moveEntity);
			waGkey = moveEntity.getAscmoveWorkAssignmentGkey();
			wiGkey = moveEntity.getAscmoveWorkInstructionGkey();
			cheGkey = moveEntity.getAscmoveCraneGkey();
		} finally {
			endHibernate();
		}
		assertNotNull("The work assignment gkey should not be null", waGkey);
		assertNotNull("The work instruction gkey should not be null", wiGkey);
		assertNotNull("The che gkey should not be null", cheGkey);
		
		// To ensure that a BizViolation is thrown, modify the WI to make the Dispatch invalid
		startHibernateAtYard1111();
		WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
		// The new destination is meant to lie outside the crane's zone, which makes the dispatch
		// invalid.
		LocPosition updatedPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "N90151.1", null, EquipBasicLengthEnum.BASIC20, true);
		LOGGER.warn("Created updated destination position: " + updatedPosition);
		wi.updateWiPosition(updatedPosition);
		endHibernate();

		// Run the dispatcher
		startHibernateAtYard1111();
		try {
			// Only the presence of a violation is asserted, not its message key.
			BizViolation validViolation = runUnladenDispatchValidator(cheGkey, waGkey, wiGkey);
			LOGGER.warn("Obtained bizViolation " + validViolation + " from unladenDispatchValidator for Che: " + cheGkey + " and WI: " + wiGkey);
			assertNotNull("No biz violation was thrown for an invalid dispatch", validViolation);
		} finally {
			endHibernate();
		}

	}
	
	public void testDispatchAscIbMoveOutsideCheZone() throws Exception {
		
		// Create the test data from excel using BaseAscDataTestCase
		BaseAscDataTestCase dataTestCase = getAndInitializeBaseAscDataTestCase();
		String filePath = "testdata/ascdata/id/singleTestCases/DispatchValidatorSaTestSuite.testValidationFailureForAscInboundMoveOutsideCheZone.xlsx";
		// The block gkey returned here limits the move lookup to the block just written.
		Long blockGkey = writeDataAndRunScheduler(filePath, dataTestCase); // Write the data out
	
		// Find the newly generated move and verify it was generated
		Long waGkey = null;
		Long wiGkey = null;
		Long cheGkey = null;
		startHibernateAtYard1111();
		try {
			AscMove moveEntity = dataTestCase.findMoveForContainer("09XY000002", blockGkey);
			assertNotNull("A move should have been found in the database for 09XY000002", moveEntity);
			waGkey = moveEntity.getAscmoveWorkAssignmentGkey();
			wiGkey = moveEntity.getAscmoveWorkInstructionGkey();
			cheGkey = moveEntity.getAscmoveCraneGkey();
		} finally {
			endHibernate();
		}
		assertNotNull("The work assignment gkey should not be null", waGkey);
		assertNotNull("The work instruction gkey should not be null", wiGkey);
		assertNotNull("The che gkey should not be null", cheGkey);
		
		// To ensure that a BizViolation is thrown, modify the WI to make the Dispatch invalid
		startHibernateAtYard1111();
		WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
		// As in the outbound test, the destination is moved so the dispatch becomes invalid. Any
		// violation passes.
		LocPosition updatedPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "W90011.1", null, EquipBasicLengthEnum.BASIC20, false);
		LOGGER.warn("Created updated destination position: " + updatedPosition);
		wi.updateWiPosition(updatedPosition);
		endHibernate();

		// Run the dispatcher
		startHibernateAtYard1111();
		try {
			BizViolation validViolation = runUnladenDispatchValidator(cheGkey, waGkey, wiGkey);
			LOGGER.warn("Obtained bizViolation " + validViolation + " from unladenDispatchValidator for Che: " + cheGkey + " and WI: " + wiGkey);
			assertNotNull("No biz violation was thrown for an invalid dispatch", validViolation);
		} finally {
			endHibernate();
		}
	}
	
	public void testDispatchAscIntraStackMoveOutsideCheZone() throws Exception {
		
		// Create the test data from excel using BaseAscDataTestCase
		BaseAscDataTestCase dataTestCase = getAndInitializeBaseAscDataTestCase();
		String filePath = "testdata/ascdata/id/singleTestCases/DispatchValidatorSaTestSuite.testValidationFailureForAscIntraStackMoveOutsideCheZone.xlsx";
		Long blockGkey = writeDataAndRunScheduler(filePath, dataTestCase); // Write the data out
	
		// Find the newly generated move and verify it was generated
		Long waGkey = null;
		Long wiGkey = null;
		Long cheGkey = null;
		startHibernateAtYard1111();
		try {
			AscMove moveEntity = dataTestCase.findMoveForContainer("09XY000003", blockGkey);
			assertNotNull("A move should have been found in the database for 09XY000003", moveEntity);
			waGkey = moveEntity.getAscmoveWorkAssignmentGkey();
			wiGkey = moveEntity.getAscmoveWorkInstructionGkey();
			cheGkey = moveEntity.getAscmoveCraneGkey();
		} finally {
			endHibernate();
		}
		assertNotNull("The work assignment gkey should not be null", waGkey);
		assertNotNull("The work instruction gkey should not be null", wiGkey);
		assertNotNull("The che gkey should not be null", cheGkey);
		
		// To ensure that a BizViolation is thrown, modify the WI to make the Dispatch invalid
		startHibernateAtYard1111();
		WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
		// Same pattern for the intra-stack move: the destination is moved outside the zone, and a
		// non-null violation is all that is checked.
		LocPosition updatedPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "M93701.1", null, EquipBasicLengthEnum.BASIC20, false);
		LOGGER.warn("Created updated destination position: " + updatedPosition);
		wi.updateWiPosition(updatedPosition);
		endHibernate();

		// Run the dispatcher
		startHibernateAtYard1111();
		try {
			BizViolation validViolation = runUnladenDispatchValidator(cheGkey, waGkey, wiGkey);
			LOGGER.warn("Obtained bizViolation " + validViolation + " from unladenDispatchValidator for Che: " + cheGkey + " and WI: " + wiGkey);
			assertNotNull("No biz violation was thrown for an invalid dispatch", validViolation);
		} finally {
			endHibernate();
		}
	}
}
