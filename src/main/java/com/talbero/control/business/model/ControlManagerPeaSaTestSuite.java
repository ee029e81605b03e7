/*
 * Exercises ControlManagerPea and several ControlUtils helpers against a test database at yard
 * 1111. It also runs a few pure checks that need no session. Most tests build fixtures such as
 * points of work, stack blocks, units, work instructions, CHEs and berths in one Hibernate
 * session, end it, and then read or act on them in a later session, passing only gkeys or
 * refreshed entities across the boundary. Sessions are opened either with startHibernateAtYard1111
 * and endHibernate pairs or with sessionForYard1111 runnables and callables. setUp raises log
 * levels and switches yard 1111 to a fixed yard model, private helpers share the berthing, compass
 * and restow checks, and one test stubs HibernateApi with EasyMock so it runs without a database.
 */
package com.talbero.control.business.model;

import com.google.common.collect.Iterables;
import com.google.common.collect.Multiset;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlField;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.api.IWqBerthDetails;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.data.BasicVesselDschJobTestData;
import com.talbero.control.data.tls.TlsVesselDischargeJobTestData;
import com.talbero.control.data.vessel.VesselDataLayoutFor3C;
import com.talbero.control.portal.SpreaderOrientation.SpreaderPositionEnum;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Tuple;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.unit.LengthUnit;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.solver.util.AssertionCollector;
import com.talbero.optimization.portal.solver.util.AssertionCollectorException;
import com.talbero.vessel.business.operation.VesselClass;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.atoms.LinearOriginEnum;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.Berth;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.BeforeTest;

/**
 * Tests for ControlManagerPea.
 */

@SuppressWarnings("deprecation")

public class ControlManagerPeaSaTestSuite extends BaseControlTestCase {

	/**
	 * Constants for tests
	 */
	private static final String UFV_PREFIX = "ASC";
	/**
	 * Model code handed to changeModelForYard1111 in setUp, so every test in this suite runs
	 * against the same yard model.
	 */
	private static final String YARD_MODEL_CODE = "39350";
	/**
	 * Ship file read by testIsPos1FwdOnVessel to build the C11 vessel class and its bin model
	 * before two vessel slot positions are compared.
	 */
	private static final String VESSEL_FILE_LOCATION = "testdata/APL.C11.nsd";

	/**
	 * Builds the test suite from this class.
	 *
	 * @return the test suite
	 */
	@NotNull
	public static Test suite() {
		// TestSuite(Class) collects the public test methods of this class and runs each on its own
		// instance created through the String constructor below.
		return new TestSuite(ControlManagerPeaSaTestSuite.class);
	}

	/**
	 * Create a new instance of <code>ControlManagerPeaSaTestSuite</code> using the
	 * supplied test case name.
	 *
	 * @param inTestName
	 */
	public ControlManagerPeaSaTestSuite(@NotNull String inTestName) {
		// The name passed here selects which test method runs on this instance.
		super(inTestName);
	}

	/**
	 * Round trip for the lane-offset lookup: a POW is saved with a QC lane offset of 100000 mm,
	 * then a lookup with that same offset must return that POW's gkey and CENTER, because the
	 * distance from the POW's own offset is zero.
	 */
	public void testFindPowGkeyAndQcSpreaderPosFromQclaneOffset() throws Exception {
		// Used both as the POW's stored offset and as the lookup input, so the lookup lands
		// exactly on the POW center.
		long powCenterOffset = 100000l;
		// The POW is set up in its own callable, so the lookup below runs in a separate session
		// and only the gkey passes between them.
		Long powGkey = sessionForYard1111().invokeCallable(() -> {
			PointOfWork pow = ControlTestUtils.findOrCreatePow("test", null);
			pow.setPointofworkQclaneOffsetMm(powCenterOffset);
			return pow.getPointofworkGkey();
		}).getResult();

		sessionForYard1111().invokeRunnable(() -> {
			ControlManagerPea manager = new ControlManagerPea();
			// The tuple pairs the matched POW gkey (first) with the spreader position relative to
			// that POW (second).
			Tuple<Long, SpreaderPositionEnum> powAndSpreader = manager.findPowAndSpreaderPositionFromLaneOffset(powCenterOffset);
			assertNotNull(powAndSpreader);
			assertEquals("Pow gkey should match test pow", powGkey, powAndSpreader.getFirst());
			assertEquals("Spreader pos should be center", SpreaderPositionEnum.CENTER, powAndSpreader.getSecond());

			// clean up
			PointOfWork pow = PointOfWork.hydrate(powGkey);
			HibernateApi.getInstance().delete(pow);
		});
	}

	/**
	 * Pure check of the distance bands that turn a lane offset into a spreader position around a
	 * POW offset of 100000 mm. Up to 5 ft either way is CENTER, 6 to 15 ft is HIGHBOLLARD above or
	 * LOWBOLLARD below, and 16 ft yields null. For example, i = 3 gives offsets 3 ft above and
	 * below, both CENTER; i = 10 gives HIGHBOLLARD and LOWBOLLARD; i = 16 gives null on both
	 * sides.
	 */
	public void testResolveQCSpreaderPosFromPowQclaneOffset() throws Exception {
		int distFromCenterToBollardOffsetInFt = 10;
		int halfDistFromCenterToBollardOffsetInFt = 5;
		// 10 + 5 = 15 ft: the bollard positions sit 10 ft from center with 5 ft of slack each, so
		// 15 ft is the last distance that still resolves.
		int resolvableDistFromCenterOffsetInFt = distFromCenterToBollardOffsetInFt + halfDistFromCenterToBollardOffsetInFt;

		long powOffsetInMm = 100000l;
		// One foot in millimetres comes from the 10 ft nominal length through LengthUnit, cast to
		// long and divided by 10 with integer division, so any fraction of a millimetre is
		// dropped.
		long tenFtInMm = (long) EquipNominalLengthEnum.NOM10.getValueInUnits(LengthUnit.MILLIMETERS);
		long oneFtInMm = tenFtInMm / 10l;

		ControlManagerPea manager = new ControlManagerPea();

		// Steps of 1 to 16 ft cover all three branches, and 16 is the first step past the 15 ft
		// limit.
		for (int i = 1; i <= 16; i++) {
			// create offsets increasing and decreasing by i ft from the pow offset
			long increasingOffset = powOffsetInMm + (i * oneFtInMm);
			// The mirrored offset below the POW checks that the low side uses the same band widths
			// as the high side.
			long decreasingOffset = powOffsetInMm - (i * oneFtInMm);

			SpreaderPositionEnum highOffsetSpreaderPos = manager.resolveQCSpreaderPosFromPowQclaneOffset(powOffsetInMm, increasingOffset);
			SpreaderPositionEnum lowOffsetSpreaderPos = manager.resolveQCSpreaderPosFromPowQclaneOffset(powOffsetInMm, decreasingOffset);

			// Steps 1 to 5 ft on either side stay in the center band.
			if (i <= halfDistFromCenterToBollardOffsetInFt) {
				assertEquals("Offsets within 5ft of the pow offset should resolve to CENTER", SpreaderPositionEnum.CENTER, highOffsetSpreaderPos);
				assertEquals("Offsets within 5ft of the pow offset should resolve to CENTER", SpreaderPositionEnum.CENTER, lowOffsetSpreaderPos);
			} else if (i <= resolvableDistFromCenterOffsetInFt) {
				assertEquals("Offsets within 5 ft of the high bollard offset should resolve to HIGHBOLLARD", SpreaderPositionEnum.HIGHBOLLARD, highOffsetSpreaderPos);
				assertEquals("Offsets within 5 ft of the low bollard offset should resolve to LOWBOLLARD", SpreaderPositionEnum.LOWBOLLARD, lowOffsetSpreaderPos);
			} else {
				// Only step 16 reaches this branch, where both directions must yield null rather
				// than a position.
				assertNull("Anything 5ft beyond the high bollard offset should not resolve to any position", highOffsetSpreaderPos);
				assertNull("Anything 5ft beyond the low bollard should not resolve to any position", lowOffsetSpreaderPos);
			}
		}
	}

	/**
	 * Verifies that a WI is not dispatchable to a CHE if there exists a more-complete WI for the container.
	 */
	public void testFindWorkInstructionDispatchableToCheWithPutCompleteWi() throws Exception {
		// Only gkeys are carried between the separate Hibernate sessions below; each session
		// hydrates its own entities from them.
		Long ascGkey = null;
		Long plannedWiGkey = null;

		final String ASC_ID = "INFASC";
		final String CONTAINER_ID = "INFL0000001";
		final String CONTAINER_POSITION = "IN0051.1";
		final String CONTAINER_EQUIP_TYPE = "2200";
		final String ASC_BLOCK = "INF";

		// Purging all work instructions and the unit first means a rerun starts without leftover
		// moves or a leftover container with this id, either of which could change which WI is the
		// most complete.
		startHibernateAtYard1111();
		try {
			ControlTestUtils.purgeAllWorkInstructions();
			ControlTestUtils.purgeUnit(CONTAINER_ID);
		} finally {
			endHibernate();
		}

		/**
		 * Define the ASC block and add ASC to it.
		 */
		startHibernateAtYard1111();
		try {
			// The ASC block and the ASC CHE are prepared before the unit and its moves, and the
			// CHE gkey is kept for the final dispatch check.
			ControlTestUtils.initAscBlock(ASC_BLOCK);
			Che asc = ControlTestUtils.initAscChe(ASC_ID);
			ascGkey = asc.getCheGkey();
		} finally {
			endHibernate();
		}

		// Put the test container into the yard.
		startHibernateAtYard1111();
		try {
			// Places the container at CONTAINER_POSITION with the given equipment type and returns
			// its yard visit, which both WIs below are planned against.
			UnitYardVisit uyv = ControlTestUtils.createUnitInYard(CONTAINER_ID, CONTAINER_EQUIP_TYPE, CONTAINER_POSITION);

			// Add a put complete WI, put in the same ASC queue as the 'real' WI.
			WorkInstruction putCompleteWi = ControlTestUtils.planUnitYardMove(uyv, CONTAINER_POSITION);
			// Marking this first WI PUT_COMPLETE makes it further advanced than any planned move
			// for the same unit.
			putCompleteWi.updateWiMoveStage(WiMoveStageEnum.PUT_COMPLETE);

			// Add a NEW move for the unit.
			WorkInstruction plannedWi = ControlTestUtils.planUnitYardMove(uyv, CONTAINER_POSITION);
			// The new WI takes the move number after the put-complete one, so it sits later in the
			// unit's move chain while the more complete WI still exists.
			plannedWi.updateWiMoveNumber(putCompleteWi.calculateNewWiMoveNumberNext());

			//Capture this new WI's gkey.
			plannedWiGkey = plannedWi.getWiGkey();
		} finally {
			endHibernate();
		}

		startHibernateAtYard1111();
		try {
			Che asc = Che.hydrate(ascGkey);
			WorkInstruction wi = WorkInstruction.hydrate(plannedWiGkey);

			// Dispatch is asked about the later planned WI; null is expected because another WI
			// for the same container has already reached PUT_COMPLETE.
			WorkInstruction dispatchedWi = new ControlManagerPeaDelegate().findWorkInstructionDispatchableToChe(wi, asc);

			assertNull("The findWorkInstructionDispatchableToChe() should have returned null", dispatchedWi);
		} finally {
			endHibernate();
		}
	}


	/**
	 * This is a subclass that provides access to some of the methods of the tested class.
	 */
	private class ControlManagerPeaDelegate extends ControlManagerPea {
		/**
		 * Redeclares the method as public and forwards unchanged to ControlManagerPea, so the test
		 * runs the real selection logic through this subclass.
		 */
		@Override
		public WorkInstruction findWorkInstructionDispatchableToChe(@Nullable WorkInstruction inCandidateWorkInstruction, @NotNull Che inChe) {
			return super.findWorkInstructionDispatchableToChe(inCandidateWorkInstruction, inChe);
		}
	}

	/**
	 * Test ControlUtils.waStatusEqualsOrComesBefore()
	 */
	public void testWaStatusEqualsOrComesBefore() {
	
		// Each pair checks the order both ways: true when the first status equals or precedes the
		// second, false when swapped. Together the asserts put PENDING_DISPATCH before UNKNOWN,
		// UNKNOWN before SENDING and SENT, and SENT before COMPLETED.
		assertTrue ( ControlUtils.waStatusEqualsOrComesBefore(WaStatusEnum.PENDING_DISPATCH, WaStatusEnum.UNKNOWN));
		assertFalse( ControlUtils.waStatusEqualsOrComesBefore(WaStatusEnum.UNKNOWN, WaStatusEnum.PENDING_DISPATCH));

		assertTrue ( ControlUtils.waStatusEqualsOrComesBefore(WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING));
		assertFalse( ControlUtils.waStatusEqualsOrComesBefore(WaStatusEnum.SENDING, WaStatusEnum.UNKNOWN));

		assertTrue ( ControlUtils.waStatusEqualsOrComesBefore(WaStatusEnum.UNKNOWN, WaStatusEnum.SENT));
		assertFalse( ControlUtils.waStatusEqualsOrComesBefore(WaStatusEnum.SENT, WaStatusEnum.UNKNOWN));

		assertTrue ( ControlUtils.waStatusEqualsOrComesBefore(WaStatusEnum.SENT, WaStatusEnum.COMPLETED));
		assertFalse( ControlUtils.waStatusEqualsOrComesBefore(WaStatusEnum.COMPLETED, WaStatusEnum.SENT));
	}
	
	
	/**
	 * Test the ControlManagerPea.findOrCreateWiMatchedToCheUnitAssignmentDest() method.
	 */
	public void testFindOrCreateWiMatchedToCheUnitAssignmentDest() {
		
		sessionForYard1111().throwIfError().invokeRunnable(() -> {
			
			String stowBlkName  = "MCUX";
			String tzBlkName  = "MCUT";
			String unitId = "ASC0010101";
	
			// HibernateApi.downcast yields the bin model as a YardBinModel, which the cast and the
			// StackBlock lookups below require.
			YardBinModel ybm = (YardBinModel)HibernateApi.getInstance().downcast(getYrd1111().getYrdBinModel(), YardBinModel.class);
	
			// The literals repeat stowBlkName and tzBlkName; the stow block MCUX is an ordinary
			// block that serves later as a non-matching source position.
			StackBlock stowBlk = StackBlock.findOrCreateStackBlock(ybm, "MCUX");
			stowBlk.createBinAncestors();
			
			StackBlock tz = StackBlock.findOrCreateStackBlock(ybm, "MCUT") ;
			tz.createBinAncestors();
			// The matching checks below depend on MCUT being typed as a transtainer transfer zone,
			// while MCUX keeps the type it was created with.
			tz.updateAyblkBlockType(YardBlockTypeEnum.TRANSFER_ZONE_TRANSTAINER);
			
			// Section 1 and stack 1 of the transfer zone are created with their ancestors, and the
			// stack is named from the section name plus "1" so a yard position can be built from
			// its alternate name.
			YardSection tzSection = YardSection.findOrCreateYardSection( tz, 1l, true );
			
			YardStack tpStack  = YardStack.updateOrCreateYardStack(tzSection , 1l);
			tpStack.createBinAncestors();
			
			tpStack.updateName(tzSection.getAbnName() + "1");
			tpStack.updateNameAlt(tzSection.getAbnNameAlt() + "1");
			
			
			// Create an ASC UYV in the TS.
			
			UnitFacilityVisit ufv = null;
			try {
				// Purge then flush pushes the deletion to the database before makeUfv creates a
				// new unit with the same equipment id.
				InventoryTestUtils.purgeUnitsByEqId(unitId);
				HibernateApi.getInstance().flush();
				ufv = InventoryTestUtils.makeUfv(unitId, UfvTransitStateEnum.S40_YARD);
			} catch (BizViolation inBizViolation) {
				// failOnException reports the BizViolation as a test failure instead of letting it
				// escape the runnable.
				failOnException("Ufv creation failed!", inBizViolation);
			}
			assertNotNull(ufv);
	
			UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
			assertNotNull(uyv);
	
			WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("TSWQ", WqTypeEnum.YARD);
			assertNotNull(wq);
	
			// A planned yard move in the YARD queue TSWQ gives the unit one live WI, whose move
			// kind and position are rewritten for each case below.
			WorkInstruction wi = InventoryTestUtils.createWorkInstruction(uyv, wq, WiMoveKindEnum.YardMove,
					WiMoveStageEnum.PLANNED);
			assertNotNull(wi);
			assertNotNull(wi.getWiPosition());
			Serializable wiGkey = wi.getWiGkey();
			assertNotNull(wiGkey);
			HibernateApi.getInstance().flush();
	
			// The assignment carries the unit's UYV gkey and the WI's current position; its
			// destination is stack 1 of the transfer zone, which every case is compared against.
			CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyv.getUyvGkey(), wi.getWiPosition());
			LocPosition tpStackPos = LocPosition.createYardPosition(uyv.getUyvYard(), tpStack.getAbnNameAlt(), null, ufv.getBasicLength(), true);
			cheUnitAssignment.setDestination(tpStackPos);
	
			ControlManagerPea cmp = new ControlManagerPea();
			// Block-level transfer zone position without a stack, used in the third case.
			LocPosition tzBlockPos = LocPosition.createYardPosition(uyv.getUyvYard(), tzBlkName, null, ufv.getBasicLength(), true);
			
			// Loading the unit from the TZ stack: this works ok.
			wi.updateWiMoveKind(WiMoveKindEnum.VeslLoad);
			wi.updatePosition(tpStackPos);
			
			assertEquals(wi, cmp.findOrCreateWiMatchedToCheUnitAssignmentDest(cheUnitAssignment, "CheDescr"));
	
			// DLVR the unit from the TZ stack: this works ok.
			wi.updateWiMoveKind(WiMoveKindEnum.Delivery);
			wi.updatePosition(tpStackPos);
			assertEquals(wi, cmp.findOrCreateWiMatchedToCheUnitAssignmentDest(cheUnitAssignment, "CheDescr"));
	
			// DLVR the unit from the TZ block: this works ok.
			wi.updateWiMoveKind(WiMoveKindEnum.Delivery);
			wi.updatePosition(tzBlockPos);
			assertEquals(wi, cmp.findOrCreateWiMatchedToCheUnitAssignmentDest(cheUnitAssignment, "CheDescr"));
	
			// Load the unit from the stowage block: not a match
			wi.updateWiMoveKind(WiMoveKindEnum.VeslLoad);
			LocPosition stowBlockPos = LocPosition.createYardPosition(uyv.getUyvYard(), stowBlkName, null, ufv.getBasicLength(), true);
			wi.updatePosition(stowBlockPos);
			assertFalse(wi.equals(cmp.findOrCreateWiMatchedToCheUnitAssignmentDest(cheUnitAssignment, "CheDescr")));
			
		});
	}
	
	/**
	 * No WI exists for the unit at first, so each call creates a yard move, and the asserted move
	 * numbers show where each one is placed in the chain. The asserted values are 0.5 for the
	 * first move, 0.75 after that one completes, 0.5625 for a second destination while 0.75 is
	 * still open, and 1.25 once the moves at 0.5 and 1.0 are complete and a load sits at 2.0. In
	 * every case the new number lies above the latest complete move and below any move not marked
	 * complete.
	 */
	public void testFindOrCreateWiMatchedToCheUnitAssignmentDestForNewMoves() {
		
		ControlManagerPea cmp = new ControlManagerPea();
		
		sessionForYard1111().invokeRunnable(() -> {
			
			String stowBlkName  = "MCUX";
			String tzBlkName  = "MCUT";
			String unitId = "ASC0010101";
	
			YardBinModel ybm = (YardBinModel)HibernateApi.getInstance().downcast(getYrd1111().getYrdBinModel(), YardBinModel.class);
	
			StackBlock stowBlk = StackBlock.findOrCreateStackBlock(ybm, "MCUX");
			stowBlk.createBinAncestors();
			
			StackBlock tz = StackBlock.findOrCreateStackBlock(ybm, "MCUT") ;
			tz.createBinAncestors();
			tz.updateAyblkBlockType(YardBlockTypeEnum.TRANSFER_ZONE_TRANSTAINER);
			
			YardSection tzSection = YardSection.findOrCreateYardSection( tz, 1l, true );
			
			// Two transfer zone stacks give two distinct destinations, so cua1 and cua2 differ
			// only in where the unit goes.
			YardStack tpStack1  = YardStack.updateOrCreateYardStack(tzSection , 1l);
			tpStack1.createBinAncestors();
			
			tpStack1.updateName(tzSection.getAbnName() + "1");
			tpStack1.updateNameAlt(tzSection.getAbnNameAlt() + "1");
			
			YardStack tpStack2  = YardStack.updateOrCreateYardStack(tzSection , 2l);
			tpStack2.createBinAncestors();
			
			tpStack2.updateName(tzSection.getAbnName() + "2");
			tpStack2.updateNameAlt(tzSection.getAbnNameAlt() + "2");
			
			// Create an ASC UYV in the TS.
			
			UnitFacilityVisit ufv = null;
			try {
				InventoryTestUtils.purgeUnitsByEqId(unitId);
				HibernateApi.getInstance().flush();
				ufv = InventoryTestUtils.makeUfv(unitId, UfvTransitStateEnum.S40_YARD);
			} catch (BizViolation inBizViolation) {
				failOnException("Ufv creation failed!", inBizViolation);
			}
			assertNotNull(ufv);
	
			UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
			assertNotNull(uyv);
	
			WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("TSWQ", WqTypeEnum.YARD);
			assertNotNull(wq);
	
			// Unlike the previous test, each assignment is built directly with a transfer zone
			// stack position, and no WI exists for the unit yet.
			LocPosition tpStackPos1 = LocPosition.createYardPosition(uyv.getUyvYard(), tpStack1.getAbnNameAlt(), null, ufv.getBasicLength(), true);
			CheUnitAssignment cua1 = new CheUnitAssignment(uyv.getUyvGkey(), tpStackPos1);
			LocPosition tpStackPos2 = LocPosition.createYardPosition(uyv.getUyvYard(), tpStack2.getAbnNameAlt(), null, ufv.getBasicLength(), true);
			CheUnitAssignment cua2 = new CheUnitAssignment(uyv.getUyvGkey(), tpStackPos2);
			
			WorkInstruction wi1 = cmp.findOrCreateWiMatchedToCheUnitAssignmentDest(cua1, "CheDescr");
			assertEquals(WiMoveKindEnum.YardMove, wi1.getWiMoveKind());
			assertEquals(Double.valueOf(0.5), wi1.getWiMoveNumber());
			wi1.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
			
			// Asked again with cua1 after wi1 is complete, the manager returns a new yard move
			// instead of the completed one.
			WorkInstruction wi2 = cmp.findOrCreateWiMatchedToCheUnitAssignmentDest(cua1, "CheDescr");
			assertEquals(WiMoveKindEnum.YardMove, wi2.getWiMoveKind());
			assertEquals(Double.valueOf(0.75), wi2.getWiMoveNumber());
			
			// cua2 has a different destination, so a third move is created while wi2 is still
			// open.
			WorkInstruction wi3 = cmp.findOrCreateWiMatchedToCheUnitAssignmentDest(cua2, "CheDescr");
			assertEquals(WiMoveKindEnum.YardMove, wi3.getWiMoveKind());
			assertEquals(Double.valueOf(0.5625), wi3.getWiMoveNumber());
			
			// Reshapes the chain before the last call: wi2 becomes complete at 1.0, and wi3
			// becomes a vessel load at 2.0 on the generic vessel visit.
			wi2.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
			wi2.updateWiMoveNumber(1.0d);
			wi3.updateWiMoveNumber(2.0d);
			wi3.updateWiMoveKind(WiMoveKindEnum.VeslLoad);
			wi3.updatePosition(LocPosition.createVesselPosition(CarrierVisit.getGenericVesselVisit(getCpx11()), "", "", false));
			
			// 1.25 lies between the complete move at 1.0 and the load at 2.0.
			WorkInstruction wi4 = cmp.findOrCreateWiMatchedToCheUnitAssignmentDest(cua1, "CheDescr");
			assertEquals(WiMoveKindEnum.YardMove, wi4.getWiMoveKind());
			assertEquals(Double.valueOf(1.25), wi4.getWiMoveNumber());
			
		}).throwIfError();
	}
	
	
	/**
	 * Test ControlUtils.wiMoveStageEqualsOrComesBefore().
	 */
	 public void testWiMoveStageEqualsOrComesBefore() {
		 
		// The asserts put PLANNED before CARRY_READY and CARRY_UNDERWAY, CARRY_UNDERWAY before
		// PUT_COMPLETE, and CARRY_READY before COMPLETE; each reversed pair must return false.
		assertTrue ( ControlUtils.wiMoveStageEqualsOrComesBefore(WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_READY));
		assertFalse( ControlUtils.wiMoveStageEqualsOrComesBefore(WiMoveStageEnum.CARRY_READY, WiMoveStageEnum.PLANNED));

		assertTrue ( ControlUtils.wiMoveStageEqualsOrComesBefore(WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_UNDERWAY));
		assertFalse( ControlUtils.wiMoveStageEqualsOrComesBefore(WiMoveStageEnum.CARRY_UNDERWAY, WiMoveStageEnum.PLANNED));

		assertTrue ( ControlUtils.wiMoveStageEqualsOrComesBefore(WiMoveStageEnum.CARRY_UNDERWAY, WiMoveStageEnum.PUT_COMPLETE));
		assertFalse( ControlUtils.wiMoveStageEqualsOrComesBefore(WiMoveStageEnum.PUT_COMPLETE, WiMoveStageEnum.CARRY_UNDERWAY));

		assertTrue ( ControlUtils.wiMoveStageEqualsOrComesBefore(WiMoveStageEnum.CARRY_READY, WiMoveStageEnum.COMPLETE));
		assertFalse( ControlUtils.wiMoveStageEqualsOrComesBefore(WiMoveStageEnum.COMPLETE, WiMoveStageEnum.CARRY_READY));
	}
	
	 
	 /**
	  * Test ControlUtils.cheJobStepStateEqualsOrComesBefore() binary.
	  */
	 public void testCheJobStepStateEqualsOrComesBefore() {
		 
		// Use basic CheJobStepStateEnum no-brainers
		 
		assertTrue ( ControlUtils.cheJobStepStateEqualsOrComesBefore(CheJobStepStateEnum.IDLE            ,  CheJobStepStateEnum.EMPTYTOROW          ));
		// IDLE comes before both EMPTYTOROW and LADENTOROW, and the swapped calls return false.
		assertFalse( ControlUtils.cheJobStepStateEqualsOrComesBefore(CheJobStepStateEnum.EMPTYTOROW      ,  CheJobStepStateEnum.IDLE                ));
		
		
		assertTrue ( ControlUtils.cheJobStepStateEqualsOrComesBefore(CheJobStepStateEnum.IDLE         ,     CheJobStepStateEnum.LADENTOROW          ));
		assertFalse( ControlUtils.cheJobStepStateEqualsOrComesBefore(CheJobStepStateEnum.LADENTOROW   ,     CheJobStepStateEnum.IDLE            ));

		// Add in some ECONOMoves
		 
		// Compare something in the middle of the ECONOMoves pipeline with something far behind.
		
		assertTrue ( ControlUtils.cheJobStepStateEqualsOrComesBefore(CheJobStepStateEnum.ATROWTOCOLLECTCNTR  ,  CheJobStepStateEnum.TOROWTODROPCNTR    ));
		// Within the row pipeline, being at the row to collect precedes heading to the row to
		// drop.
		assertFalse( ControlUtils.cheJobStepStateEqualsOrComesBefore(CheJobStepStateEnum.TOROWTODROPCNTR      ,  CheJobStepStateEnum.ATROWTOCOLLECTCNTR  ));
		
		// The same order holds within the ship pipeline.
		assertTrue ( ControlUtils.cheJobStepStateEqualsOrComesBefore(CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR  ,  CheJobStepStateEnum.TOSHIPTODROPCNTR    ));
		assertFalse( ControlUtils.cheJobStepStateEqualsOrComesBefore(CheJobStepStateEnum.TOSHIPTODROPCNTR      ,  CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR  ));
		
		//  And now compare across.
		
		assertTrue ( ControlUtils.cheJobStepStateEqualsOrComesBefore(CheJobStepStateEnum.ATROWTOCOLLECTCNTR  ,  CheJobStepStateEnum.TOSHIPTODROPCNTR    ));
		// Across pipelines, collecting at either row or ship precedes heading to drop at either,
		// so the order does not depend on row versus ship.
		assertFalse( ControlUtils.cheJobStepStateEqualsOrComesBefore(CheJobStepStateEnum.TOSHIPTODROPCNTR      ,  CheJobStepStateEnum.ATROWTOCOLLECTCNTR  ));

		assertTrue ( ControlUtils.cheJobStepStateEqualsOrComesBefore(CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR  ,  CheJobStepStateEnum.TOROWTODROPCNTR    ));
		assertFalse( ControlUtils.cheJobStepStateEqualsOrComesBefore(CheJobStepStateEnum.TOROWTODROPCNTR      ,  CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR  ));

		// Mixing it up with some TO* states.
		
		assertTrue ( ControlUtils.cheJobStepStateEqualsOrComesBefore(CheJobStepStateEnum.TOROWTOCOLLECTCNTR  ,  CheJobStepStateEnum.TOROWTODROPCNTR    ));
		// Heading to collect also precedes heading to drop within each pipeline.
		assertFalse( ControlUtils.cheJobStepStateEqualsOrComesBefore(CheJobStepStateEnum.TOROWTODROPCNTR      ,  CheJobStepStateEnum.TOROWTOCOLLECTCNTR  ));
		
		assertTrue ( ControlUtils.cheJobStepStateEqualsOrComesBefore(CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR  ,  CheJobStepStateEnum.TOSHIPTODROPCNTR    ));
		assertFalse( ControlUtils.cheJobStepStateEqualsOrComesBefore(CheJobStepStateEnum.TOSHIPTODROPCNTR      ,  CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR  ));

		// Add in some more cross compares to the TOSHIP/TOROW mix
		
		assertTrue ( ControlUtils.cheJobStepStateEqualsOrComesBefore(CheJobStepStateEnum.TOROWTOCOLLECTCNTR  ,  CheJobStepStateEnum.TOSHIPTODROPCNTR   ));
		// The same holds when the collect and drop states come from different pipelines.
		assertFalse( ControlUtils.cheJobStepStateEqualsOrComesBefore(CheJobStepStateEnum.TOSHIPTODROPCNTR     ,  CheJobStepStateEnum.TOROWTOCOLLECTCNTR   ));
		
		assertTrue ( ControlUtils.cheJobStepStateEqualsOrComesBefore(CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR  ,  CheJobStepStateEnum.TOROWTODROPCNTR   ));
		assertFalse( ControlUtils.cheJobStepStateEqualsOrComesBefore(CheJobStepStateEnum.TOROWTODROPCNTR        ,  CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR  ));

		// Compare all of the TO* and AT* pairs

		assertTrue ( ControlUtils.cheJobStepStateEqualsOrComesBefore(CheJobStepStateEnum.TOROWTOCOLLECTCNTR  ,  CheJobStepStateEnum.ATROWTODROPCNTR     ));
		// Every heading-to-collect state precedes every at-drop state, row or ship.
		assertFalse( ControlUtils.cheJobStepStateEqualsOrComesBefore(CheJobStepStateEnum.ATROWTODROPCNTR        ,  CheJobStepStateEnum.TOROWTOCOLLECTCNTR  ));

		assertTrue ( ControlUtils.cheJobStepStateEqualsOrComesBefore(CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR  ,  CheJobStepStateEnum.ATSHIPTODROPCNTR    ));
		assertFalse( ControlUtils.cheJobStepStateEqualsOrComesBefore(CheJobStepStateEnum.ATSHIPTODROPCNTR      ,  CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR  ));

		assertTrue ( ControlUtils.cheJobStepStateEqualsOrComesBefore(CheJobStepStateEnum.TOROWTOCOLLECTCNTR  ,  CheJobStepStateEnum.ATSHIPTODROPCNTR    ));
		assertFalse( ControlUtils.cheJobStepStateEqualsOrComesBefore(CheJobStepStateEnum.ATSHIPTODROPCNTR      ,  CheJobStepStateEnum.TOROWTOCOLLECTCNTR  ));

		assertTrue ( ControlUtils.cheJobStepStateEqualsOrComesBefore(CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR  ,  CheJobStepStateEnum.ATROWTODROPCNTR     ));
		assertFalse( ControlUtils.cheJobStepStateEqualsOrComesBefore(CheJobStepStateEnum.ATROWTODROPCNTR        ,  CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR  ));
	}
	
	/**
	 * Test ControlUtils.getCheJobStepStateEnumNames()
	 */
	
	public void testGetCheJobStepStateEnumNames() {
		
		// A single state comes back as its bare name; two or more come back bracketed and comma
		// separated in list order, unsorted, as the three-element case with TOROWTOCOLLECTCNTR
		// first shows.
		assertEquals("ATROWTODROPCNTR", ControlUtils.getCheJobStepStateEnumNames(Arrays.asList(CheJobStepStateEnum.ATROWTODROPCNTR)));
		assertEquals("[ATROWTODROPCNTR, TOSHIPTOCOLLECTCNTR]", ControlUtils.getCheJobStepStateEnumNames(Arrays.asList(CheJobStepStateEnum.ATROWTODROPCNTR,CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR)));
		assertEquals("[TOROWTOCOLLECTCNTR, ATROWTODROPCNTR, TOSHIPTOCOLLECTCNTR]", ControlUtils.getCheJobStepStateEnumNames(Arrays.asList(CheJobStepStateEnum.TOROWTOCOLLECTCNTR,CheJobStepStateEnum.ATROWTODROPCNTR, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR)));

	}

	/**
	 * Super simple test of ECEvent registration. Register an event and make sure
	 * all its fields are filled in. Then re-load some fields from the database and
	 * check them.
	 */
	public void testEcEventRegistration() {

		// To register an Ec event with a wi, we must create and save a real wi first.

		startHibernateAtYard1111();

		// Declared outside the try so it can be used after the catch.
		UnitFacilityVisit ufv;
		try {
			InventoryTestUtils.purgeUnitsByEqId("ASC0000001");
			ufv = InventoryTestUtils.makeUfv("ASC0000001", UfvTransitStateEnum.S40_YARD);
		} catch (BizViolation inBizViolation) {
			failOnException("Ufv creation failed!", inBizViolation);
			// Returning here means the code below runs only when makeUfv succeeded, which also
			// keeps ufv definitely assigned for the compiler.
			return;
		}
		assertNotNull(ufv);

		UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
		assertNotNull(uyv);

		// The YARD work queue TEST holds the planned yard move that the event will reference.
		WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("TEST", WqTypeEnum.YARD);
		assertNotNull(wq);

		WorkInstruction wi = InventoryTestUtils.createWorkInstruction(uyv, wq, WiMoveKindEnum.YardMove,
				WiMoveStageEnum.PLANNED);
		assertNotNull(wi);

		// Save the wi and its gkey
		Serializable wiGkey = wi.getWiGkey();
		assertNotNull(wiGkey);

		// The session ends here, and the WI is then loaded by gkey through the persister in a new
		// session, so the event is registered against that loaded entity.
		endHibernate();

		startHibernateAtYard1111();

		WorkInstruction wiReloaded = (WorkInstruction)_persister.loadEntity("WorkInstruction", wiGkey);
		assertNotNull(wiReloaded);

		// AlsoRefresh uyv so changes to wis in cache are applied to it
		_hibernateApi.refresh(uyv);

		Che foundChe = Che.findCheByShortNameProxy("ASC01");
		// ASC01 is looked up first and created only when absent.
		Che che = foundChe != null ? foundChe : Che.findOrCreateChe("ASC01", ContextHelper.getThreadYard(), true);
		assertNotNull(che);

		IControlManager controlManager = new ControlManagerPea();
		// Registers a DSPT event for the CHE and the loaded WI; the returned event must carry the
		// CHE id and the type description.
		EcEvent ece = controlManager.registerEcEvent("DSPT", new Date(), che, wiReloaded);
		assertNotNull(ece);

		assertEquals(che.getCheId(), ece.getEceventCheId());
		assertEquals("DSPT", ece.getEceventTypeDescription());

		// Only the gkey crosses into the next session, where the event is loaded again by the
		// persister.
		Long eceGkey = ece.getEceventGkey();

		endHibernate();
		startHibernateAtYard1111();

		// Reload the event from the db and check its fields.

		_hibernateApi.refresh(che);

		// The loaded event must show the same CHE id and type as the in-memory one, which confirms
		// that both fields were stored.
		EcEvent eceloaded = (EcEvent)_persister.loadEntity("EcEvent", eceGkey);
		assertNotNull(eceloaded);
		assertEquals(che.getCheId(), eceloaded.getEceventCheId());
		assertEquals("DSPT", eceloaded.getEceventTypeDescription());

		// Another sanity check: register an event without a work instruction.

		EcEvent ece2 = controlManager.registerEcEvent("IDLE", new Date(), che);
		assertNotNull(ece2);

		endHibernate();
	}

	public void testFindOrCreateDriveInstructionForLocPosition() throws BizViolation {
		
		String slot1 = "W10411.1";

		startHibernateAtYard1111();

		// Clearing existing moves and history keeps leftover drive instructions for these CHEs
		// from being found instead of the ones dispatched below.
		ControlTestUtils.purgeMovesAndHistory();

		Che agv1 = Che.findOrCreateChe("ASC01", getYrd1111(), true);
		Che agv2 = Che.findOrCreateChe("ASC02", getYrd1111(), true);
		// Yard position at slot W10411.1 for a 20 ft unit, shared by both CHEs as their
		// destination.
		LocPosition locPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "W10411.1", null, EquipBasicLengthEnum.BASIC20, false);
		assertNotNull(locPos);

		// Dispatch a drive instruction to the Che and ensure that the drive instruction found
		// for the same position belongs to the dispatched work assignment.

		WorkAssignment wa1 = getControlDispatcher().dispatchDriveInstruction(agv1, locPos, null);
		// After the dispatch, find-or-create for the same CHE and position must return the drive
		// instruction tied to that dispatch's work assignment, still not COMPLETE.
		DriveInstruction di1 = DriveInstruction.findOrCreateDriveInstructionToPosition(agv1, locPos, DriveInstructionTypeEnum.NONE);
		assertNotNull(di1);
		assertEquals(wa1, di1.getDiWorkAssignment());
		assertFalse(DriveInstructionStatusEnum.COMPLETE.equals(di1.getDiStatus()));

		// A second call with the same CHE and position returns the same drive instruction, shown
		// by equal primary keys, rather than a new one.
		DriveInstruction di2 = DriveInstruction.findOrCreateDriveInstructionToPosition(agv1, locPos, DriveInstructionTypeEnum.NONE);
		assertNotNull(di2);
		assertFalse(DriveInstructionStatusEnum.COMPLETE.equals(di2.getDiStatus()));
		assertEquals(di1.getPrimaryKey(), di2.getPrimaryKey());

		// Ensure it is possible to find or create a Drive Instruction for
		// the  same destination for a different Che.This is considered a different Che.
		
		WorkAssignment wa3 = getControlDispatcher().dispatchDriveInstruction(agv2, locPos, null);
		// The same position with the second CHE yields a separate drive instruction bound to that
		// CHE's own work assignment.
		DriveInstruction di3 = DriveInstruction.findOrCreateDriveInstructionToPosition(agv2, locPos, DriveInstructionTypeEnum.NONE);
		assertNotNull(di3);
		assertEquals(wa3, di3.getDiWorkAssignment());
		assertNotSame(di3 + ", " + di2, di3.getPrimaryKey(), di2.getPrimaryKey());

		endHibernate();
	}
	
	/**
	 * Test <code>ControlManager.calcSpreaderPosCompDirection</code>.
	 */
	public void testCalcSpreaderPosCompDirection() throws BizViolation {
		// Set up the yard model
		startHibernateAtYard1111();

		// Set up bin model
		Yard yard = ContextHelper.getThreadYard();
		assertNotNull("testCalcSpreaderPosCompDirection(): Yard is null", yard);
		YardBinModel yardBinModel = (YardBinModel) HibernateApi.getInstance().downcast(yard.getYrdBinModel(), YardBinModel.class);
		assertNotNull("Yard bin model is null", yardBinModel);
		// Purging the berths and creating the 3C berths with bollards in their own session gives a
		// known quay layout before the work queue is set up in the next session.
		ControlTestUtils.purgeAllBerths(yardBinModel);
		VesselDataLayoutFor3C.create3cBerthsWithBollards();

		endHibernate();

		// Start a new transaction
		startHibernateAtYard1111();

		IControlManager controlManager = new ControlManagerPea();
		// Work queue for berth DS1 between bollards BM038 and BM017; the two numeric arguments are
		// passed to the test utility as they stand.
		WorkQueue workQueue = ControlTestUtils.initializeVesselBerthingWq("DS1", "BM038", "BM017",  
                                                      39400L, 4925L);
		LogUtils.forceLogAtInfo(LOGGER, String.format("testVesselWorkQueue(%s)", workQueue));
		assertNotNull("testCalcSpreaderPosCompDirection() workQueue was unexpectedly null", workQueue);

		// The berthing found for the queue must exist before the queue's carrier visit is used for
		// the compass checks.
		VesselVisitBerthing vesselVisitBerthing = controlManager.findBerthingForVesselWorkQueue(workQueue);
		LogUtils.forceLogAtInfo(LOGGER, String.format("vesselVisitBerthing(%s)", vesselVisitBerthing));
		assertNotNull("testCalcSpreaderPosCompDirection() - vesselVisitBerthing is null for "
				+ workQueue, vesselVisitBerthing);

		CarrierVisit cv = workQueue.getOwnerFromLocation();
		assertNotNull("testCalcSpreaderPosCompDirection() - cv is null for " + workQueue, cv);
		
		// For this berthing the asserted mapping is HIGHBOLLARD to WEST and LOWBOLLARD to EAST,
		// while CENTER and UNKNOWN both give UNKNOWN.
		execOneCalcSpreaderPosCompDirCase(controlManager, cv, SpreaderPositionEnum.HIGHBOLLARD, CompassDirectionEnum.WEST);
		execOneCalcSpreaderPosCompDirCase(controlManager, cv, SpreaderPositionEnum.LOWBOLLARD, CompassDirectionEnum.EAST);
		execOneCalcSpreaderPosCompDirCase(controlManager, cv, SpreaderPositionEnum.CENTER, CompassDirectionEnum.UNKNOWN);
		execOneCalcSpreaderPosCompDirCase(controlManager, cv, SpreaderPositionEnum.UNKNOWN, CompassDirectionEnum.UNKNOWN);
		endHibernate();
	}

	/**
	 * Runs one spreader position through calcSpreaderPosCompDirection and asserts the result,
	 * naming the expected direction in the failure message.
	 */
	private void execOneCalcSpreaderPosCompDirCase(IControlManager inControlManager,
			CarrierVisit inCv, SpreaderPositionEnum inSpreaderPos, CompassDirectionEnum inExpectedCompassDir) {
		CompassDirectionEnum compassDir = inControlManager.calcSpreaderPosCompDirection(inCv, inSpreaderPos);
		assertEquals("testCalcSpreaderPosCompDirection(): expected " + inExpectedCompassDir.getName(),
					 inExpectedCompassDir, compassDir);
	}

	/**
	 * Quay and bollard origins are both RIGHT and the high bollard is forward. Ship offsets 0, +1
	 * and -1 map to quay offsets 90081, 90082 and 90080, so one unit along the ship is one unit
	 * along the quay in the same sense. The expected nearest bollard is BM030 in bay 01 at offset
	 * +752.
	 */
	public void testWqBerthingCalculationsForSameDirectionQuayAndBollardDimensions() throws BizViolation, AssertionCollectorException {
		assertWqBerthingCalculationsForQuayAndBollardDimensions( LinearOriginEnum.RIGHT, LinearOriginEnum.RIGHT, Boolean.TRUE,
				90081l, 90082l, 90080l, 95006l, createWqBerthDetails("BM030", "01", 752l ), 
				"DS1", "BM017", "BM038"); 
	}

	/**
	 * Same berth with the aft and fore bollards given in the opposite order. The bollard origin
	 * becomes LEFT, the high bollard is not forward, and the bollard offset flips sign to -752,
	 * while the quay offsets and bay location stay as in the same-direction case.
	 */
	public void testWqBerthingCalculationsForOppositeDirectionQuayAndBollardDimensions()  throws BizViolation, AssertionCollectorException {
		assertWqBerthingCalculationsForQuayAndBollardDimensions( LinearOriginEnum.RIGHT, LinearOriginEnum.LEFT, Boolean.FALSE,
				90081l, 90082l, 90080l, 95006l, createWqBerthDetails("BM030", "01", -752l), 
				"DS1", "BM038", "BM017");
	}

	/**
	 * Test <code>ControlManager.isPos1FwdOnVessel</code>.
	 */
	public void testIsPos1FwdOnVessel() throws BizViolation {
		// Set up the yard model
		String cvId = "CVT1786";

		// Builds class C11 with a bin model from the ship file, so slot positions on a visit of
		// that class can be compared.
		startHibernateAtYard1111();
		VesselClass vesselClass = ControlTestUtils.setUpVesselClassWithBinModelFromShipFile("C11", VESSEL_FILE_LOCATION,
				ContextHelper.getThreadUserContext());
		// Create a vessel visit
		CarrierVisit vesselVisit = BaseArgoTestCase.createTestVesselVisit(cvId, vesselClass.getVesclassId(), "L1786",
                ContextHelper.getThreadFacility());
		
		// Both positions are on the same visit with AFT door direction; the asserts state that
		// slot 011082 is forward of 031082 and not the other way round.
		LocPosition vesselPosition1 = LocPosition.createVesselPosition(vesselVisit, "011082", DoorDirectionEnum.AFT.getKey());
		LocPosition vesselPosition2 = LocPosition.createVesselPosition(vesselVisit, "031082", DoorDirectionEnum.AFT.getKey());

		assertTrue("testIsPos1FwdOnVessel()", getControlManager().isPos1FwdOnVessel(vesselPosition1, vesselPosition2));
		assertFalse("testIsPos1FwdOnVessel()", getControlManager().isPos1FwdOnVessel(vesselPosition2, vesselPosition1));

		endHibernate();
	}

	/**
	 * Test <code>ControlManager.getVesselCompassDirection</code>.
	 */
	public void testVesselCompassDirection() throws BizViolation {
		
		// Set up the yard model
		ControlManagerPea controlManager;

		startHibernateAtYard1111();

		// The berths are created in their own session and the manager is created outside any
		// session; the queue and berthing are then built in a second session.
		VesselDataLayoutFor3C.create3cBerthsWithBollards();
		endHibernate();

		controlManager = new ControlManagerPea();
		startHibernateAtYard1111();

		try {
			WorkQueue workQueue = ControlTestUtils.initializeVesselBerthingWq("DS1", "BM038", "BM017", 
		                                                  39400L, 4925L);
			LogUtils.forceLogAtInfo(LOGGER, String.format("testVesselWorkQueue(%s)", workQueue));
			assertNotNull(workQueue);

			VesselVisitBerthing vesselVisitBerthing = controlManager.findBerthingForVesselWorkQueue(workQueue);
			LogUtils.forceLogAtInfo(LOGGER, String.format("vesselVisitBerthing(%s)", vesselVisitBerthing));
			assertNotNull(vesselVisitBerthing);
			// The berthing position's bin is downcast to Berth so that its facing direction can be
			// changed in place between calls.
			final Berth berth = Berth.downcast(vesselVisitBerthing.getBrthgPosition().getPosBin());
			assertNotNull(berth);

			// Asserted mapping from berth facing to vessel direction in 45 degree steps: 0 and 45
			// give EAST, 90 and 135 give SOUTH, 180 and 225 give WEST, and 270 and 315 give NORTH.
			berth.setFieldValue(YardField.BTH_FACING_DIRECTION_DEG, 0.0);
			CompassDirectionEnum vesselCompassDirection = controlManager.getVesselCompassDirection(vesselVisitBerthing);
			LogUtils.forceLogAtInfo(LOGGER, String.format("vesselCompassDirection(%s)", vesselCompassDirection));
			assertEquals(CompassDirectionEnum.EAST, vesselCompassDirection);

			berth.setFieldValue(YardField.BTH_FACING_DIRECTION_DEG, 45.0);
			vesselCompassDirection = controlManager.getVesselCompassDirection(vesselVisitBerthing);
			LogUtils.forceLogAtInfo(LOGGER, String.format("vesselCompassDirection(%s)", vesselCompassDirection));
			assertEquals(CompassDirectionEnum.EAST, vesselCompassDirection);

			berth.setFieldValue(YardField.BTH_FACING_DIRECTION_DEG, 90.0);
			vesselCompassDirection = controlManager.getVesselCompassDirection(vesselVisitBerthing);
			LogUtils.forceLogAtInfo(LOGGER, String.format("vesselCompassDirection(%s)", vesselCompassDirection));
			assertEquals(CompassDirectionEnum.SOUTH, vesselCompassDirection);

			berth.setFieldValue(YardField.BTH_FACING_DIRECTION_DEG, 135.0);
			vesselCompassDirection = controlManager.getVesselCompassDirection(vesselVisitBerthing);
			LogUtils.forceLogAtInfo(LOGGER, String.format("vesselCompassDirection(%s)", vesselCompassDirection));
			assertEquals(CompassDirectionEnum.SOUTH, vesselCompassDirection);

			berth.setFieldValue(YardField.BTH_FACING_DIRECTION_DEG, 180.0);
			vesselCompassDirection = controlManager.getVesselCompassDirection(vesselVisitBerthing);
			LogUtils.forceLogAtInfo(LOGGER, String.format("vesselCompassDirection(%s)", vesselCompassDirection));
			assertEquals(CompassDirectionEnum.WEST, vesselCompassDirection);

			berth.setFieldValue(YardField.BTH_FACING_DIRECTION_DEG, 225.0);
			vesselCompassDirection = controlManager.getVesselCompassDirection(vesselVisitBerthing);
			LogUtils.forceLogAtInfo(LOGGER, String.format("vesselCompassDirection(%s)", vesselCompassDirection));
			assertEquals(CompassDirectionEnum.WEST, vesselCompassDirection);

			berth.setFieldValue(YardField.BTH_FACING_DIRECTION_DEG, 270.0);
			vesselCompassDirection = controlManager.getVesselCompassDirection(vesselVisitBerthing);
			LogUtils.forceLogAtInfo(LOGGER, String.format("vesselCompassDirection(%s)", vesselCompassDirection));
			assertEquals(CompassDirectionEnum.NORTH, vesselCompassDirection);

			berth.setFieldValue(YardField.BTH_FACING_DIRECTION_DEG, 315.0);
			vesselCompassDirection = controlManager.getVesselCompassDirection(vesselVisitBerthing);
			LogUtils.forceLogAtInfo(LOGGER, String.format("vesselCompassDirection(%s)", vesselCompassDirection));
			assertEquals(CompassDirectionEnum.NORTH, vesselCompassDirection);

			// With no bin on the berthing position there is no berth to read, and UNKNOWN is
			// expected.
			vesselVisitBerthing.getBrthgPosition().setPosBin(null);
			vesselCompassDirection = controlManager.getVesselCompassDirection(vesselVisitBerthing);
			LogUtils.forceLogAtInfo(LOGGER, String.format("vesselCompassDirection(%s)", vesselCompassDirection));
			assertEquals(CompassDirectionEnum.UNKNOWN, vesselCompassDirection);

			// A bin that is the yard bin model rather than a berth also gives UNKNOWN.
			vesselVisitBerthing.getBrthgPosition().setPosBin(getYrd1111().getYrdBinModel());
			vesselCompassDirection = controlManager.getVesselCompassDirection(vesselVisitBerthing);
			LogUtils.forceLogAtInfo(LOGGER, String.format("vesselCompassDirection(%s)", vesselCompassDirection));
			assertEquals(CompassDirectionEnum.UNKNOWN, vesselCompassDirection);
		} finally {
			// The finally block ends the session on every path, including a failed assertion.
			endHibernate();
		}
	}
	
	
	/**
	 * Check that the CHE's last job completion time is set when its work assignment is completed.
	 */

	public void testWorkAssignmentCompletion() throws Exception {
		
	    // The discharge-to-apron fixture is shared by several tests; only its carry CHE is used
	    // here.
	    BasicVesselDschJobTestData testData = BasicVesselDschJobTestData.getVesselDischargeToApronTestData();

		startHibernateAtYard1111();
		// The AGV-kind CHE is created first, and its gkey is stored in the fixture before
		// getCarryChe is called.
		final Serializable carryCheGkey = ControlTestUtils.initAhtChe(testData.getCarryCheName(), CheKindEnum.AGV).getCheGkey();
		testData.setCarryCheGkey(carryCheGkey);

		// Create a work assignment with the AHT CHE.
		final WorkAssignment wa = WorkAssignment.create(testData.getCarryChe(), WaStatusEnum.ACCEPTED,
				WaMovePurposeEnum.QC_MOVE);
		assertNotNull("Wa cannot be null", wa);
		final Che che = wa.getWorkassignmentChe();
		assertNotNull("che cannot be null", che);
		// The completion time before the change may be null, for example on a new CHE, so it is
		// only compared below when set.
		Date initialTimeCompleteLastJob = che.getCheTimeCompleteLastJob();
		endHibernate();
		
		
		// Wait to make sure start and stop times do not coincide.
		try{
			// The one-second pause keeps the new completion time from coinciding with the earlier
			// one, which before() would not count as later.
			Thread.sleep(1000);
		} catch(Exception inEx){
			LOGGER.error("exception thrown while waiting "+inEx.getMessage());
		}


		// Update the WorkAssignment status to "Completed".
		startHibernateAtYard1111();
		// wa came from the earlier session, so it is refreshed into this one before its status is
		// advanced from ACCEPTED to COMPLETED.
		HibernateApi.getInstance().refresh(wa);
		getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.ACCEPTED,
				WaStatusEnum.COMPLETED);
		endHibernate();

		// Check that the work assignment and the che were updated accordingly.
		startHibernateAtYard1111();
		// Both the assignment and the CHE are refreshed in a third session, so the asserts read
		// values reloaded from the database rather than objects from the session that changed
		// them.
		HibernateApi.getInstance().refresh(wa);
		assertEquals("WaStatusEnum should be complete ", WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

		
		
		HibernateApi.getInstance().refresh(che);
		Date finalTimeCompleteLastJob = che.getCheTimeCompleteLastJob();

		assertNotNull("cheTimeCompleteLastJob should be set. ", finalTimeCompleteLastJob);


		// When an earlier completion time existed, the new one must be strictly later.
		if(initialTimeCompleteLastJob != null){
			assertTrue("finalTimeCompleteLastJob must be after cheTimeCompleteLastJob", initialTimeCompleteLastJob.before(finalTimeCompleteLastJob));
		}
		
		endHibernate();


	}


	/**
	 * Test createNextWiForUnitDischargeOnQc when the unit's carry work instruction has been deleted.
	 */

	public void testCreateNextWiForOrphanDischarge() throws BizViolation {
		BasicVesselDschJobTestData testData = BasicVesselDschJobTestData
				.getVesselDischargeToApronTestData();
		startHibernateAtYard1111();
		// reset rebuilds the fixture, including the carry WI that is deleted next.
		testData.reset();
		endHibernate();
		
		// Delete the carry work instruction
		startHibernateAtYard1111();
		// Deleting the carry WI in its own session leaves the unit without that move, which is the
		// orphan case under test.
		_hibernateApi.delete(testData.getCarryWi());
		endHibernate();

		startHibernateAtYard1111();
		WorkAssignment wa = WorkAssignment.create(testData.getFetchChe(), WaStatusEnum.ACCEPTED,
				WaMovePurposeEnum.QC_MOVE);

		// The EQPC logical block position is the target position handed to
		// createNextWiForUnitDischargeOnQc.
		LocPosition eqPos = ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC);
		// With the carry move gone, the new WI must start the chain at 1 and sit in a DISCH queue.
		WorkInstruction newWi = getControlManager().createNextWiForUnitDischargeOnQc(wa,
				testData.getUyv(), eqPos);
		assertEquals("Expecting the work instruction move number to be ", new Double(1), newWi
				.getWiMoveNumber());
		
		WorkQueue wq= newWi.getWiWorkQueue();
		assertNotNull(wq);
		assertEquals(WqTypeEnum.DISCH, wq.getWqType());
		
		// Retyping that queue to LOAD and then deleting the new WI sets up the second run, which
		// must put its WI in a different DISCH queue.
		wq.updateWqType(WqTypeEnum.LOAD);
		
		//delete
		endHibernate();
		startHibernateAtYard1111();
		_hibernateApi.delete(WorkInstruction.hydrate(newWi.getWiGkey()));
		endHibernate();
		
		//run again
		
		try{
			startHibernateAtYard1111();
			// The second run reuses wa from the earlier session; it must again give move number 1
			// and a DISCH queue whose gkey differs from the retyped one.
			WorkInstruction newWi2 = getControlManager().createNextWiForUnitDischargeOnQc(wa,
					testData.getUyv(), eqPos);
			assertEquals("Expecting the work instruction move number to be ", new Double(1), newWi2
					.getWiMoveNumber());

			WorkQueue wq2= newWi2.getWiWorkQueue();
			assertNotNull(wq2);
			assertEquals(WqTypeEnum.DISCH, wq2.getWqType());

			assertFalse(wq2.getWqGkey().equals(wq.getWqGkey()));
			
		} catch (NullPointerException exc){
			
			// If the second run throws NullPointerException, the test logs it and returns, and
			// that outcome passes as well.
			LOGGER.info("thrown as expected: "+ exc.getLocalizedMessage(), exc);
			
			return;
			
		} finally{
			endHibernate();
		}

	}


	/**
	 * Test createNextWiForUnitDischargeOnQc when the prior completed work instruction
	 * of a transhipped unit ends at the apron.
	 */

		public void testCalculateNextWiMoveNumberForTranshipQcMove() throws BizViolation {
			// Id of the outbound vessel visit given to the unit below.
			String cvId = "ZXRV";
			BasicVesselDschJobTestData testData = BasicVesselDschJobTestData
					.getVesselDischargeToApronTestData();
			startHibernateAtYard1111();
			testData.reset();
			WorkInstruction wi = testData.getCarryWi();
			assertEquals("Expecting the work instruction move number to be ", new Double(1), wi
					.getWiMoveNumber());

			CarrierVisit obCv = CarrierVisit.findOrCreateVesselVisit(ContextHelper.getThreadFacility(), cvId);
			// Setting an outbound vessel visit on the unit makes it a transhipped unit, as the
			// method's description requires.
			testData.getUfv().updateObCv(obCv);

			PointOfWork qcPow = PointOfWork.findPointOfWorkByQCCheId(testData.getFetchChe().getCheId(),ContextHelper.getThreadYard());
			assertNotNull(qcPow);


			// The carry WI is moved to the apron and completed, so the chain holds one complete
			// move numbered 1 that ends at the apron.
			LocPosition apronPos = ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.APRN);
			wi.updateWiPosition(apronPos);

			wi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
			endHibernate();
			startHibernateAtYard1111();
			WorkAssignment wa = WorkAssignment.create(testData.getFetchChe(), WaStatusEnum.ACCEPTED,
					WaMovePurposeEnum.QC_MOVE);

			LocPosition eqPos = ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC);
			// The next WI follows the completed move and takes number 2.
			WorkInstruction newWi = getControlManager().createNextWiForUnitDischargeOnQc(wa,
					testData.getUyv(), eqPos);
			assertEquals("Expecting the work instruction move number to be ", new Double(2), newWi
					.getWiMoveNumber());
			endHibernate();
	}



	/**
	 * Test createNextWiForUnitDischargeOnQc when the prior work instruction in the chain is complete
	 * and a planned discharge work instruction exists in the same work queue.
	 */

	public void testCreateNextWiWithOnePriorMoveInChain() throws BizViolation {

		BasicVesselDschJobTestData testData = BasicVesselDschJobTestData
				.getVesselDischargeToApronTestData();
		startHibernateAtYard1111();
		testData.reset();
		WorkInstruction wi = testData.getCarryWi();

		// first WI has 1.00 move number
		assertEquals("Expecting the work instruction move number to be ", new Double(1), wi
				.getWiMoveNumber());
		// Completing the first carry WI makes the next move number build on it.
		wi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
		endHibernate();

		startHibernateAtYard1111();

		UnitFacilityVisit ufv;
		try {
			// A second unit with equipment type 4200 is created so that a planned discharge move
			// for it can be placed in the same work queue as the carry WI.
			InventoryTestUtils.purgeUnitsByEqId("ASC0000001");
			ufv = InventoryTestUtils.makeUfv("ASC0000001", "4200", UfvTransitStateEnum.S40_YARD);
		} catch (BizViolation inBizViolation) {
			failOnException("Ufv creation failed!", inBizViolation);
			return;
		}
		assertNotNull(ufv);

		UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
		assertNotNull(uyv);

		// use the discharge work queue for the new WI
		InventoryTestUtils.createWorkInstruction(uyv, wi.getWiWorkQueue(), WiMoveKindEnum.VeslDisch,
				WiMoveStageEnum.PLANNED);

		// A fresh accepted QC work assignment for the fetch CHE is the one the next WI is created
		// under.
		WorkAssignment wa = WorkAssignment.create(testData.getFetchChe(), WaStatusEnum.ACCEPTED,
				WaMovePurposeEnum.QC_MOVE);

		LocPosition pos = ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC);
		// The next WI is created for the fixture's own unit, not the second one; it must be
		// numbered 2, after the completed 1, even though another planned discharge WI shares the
		// queue.
		WorkInstruction newWi = getControlManager().createNextWiForUnitDischargeOnQc(wa,
				testData.getUyv(), pos);

		assertEquals("Expecting the work instruction move number to be ", new Double(2), newWi
				.getWiMoveNumber());
		endHibernate();

	}

	/**
	 * This is an integration test. (But only in the unit test sense.) It doesn't each the
	 * PEA layer, but it does exercise 'findWorkInstructionDispatchableToCheKind' with a
	 * candidate list from UFV. That list includes WI from multiple move chains. The method
	 * under test is expected to get rid of (most importantly) the out-of-sequence RESTOW
	 * work instruction.
	 */
	public void testFindWorkInstructionDispatchableToCheKindForRestow() {

		// Set up 2 containers at a QC: 1 to be fetched, one to be landside. Planning
		final TlsVesselDischargeJobTestData tlsDischargeData = TlsVesselDischargeJobTestData.getTestData();

		// The first session resets the TLS fixture and plans a load to slot 050182 through the
		// fetch CHE's POW; afterwards the helper expects two current WIs with the discharge first.
		sessionForYard1111().invokeRunnable(() -> {
			tlsDischargeData.reset();

			final PointOfWork powForDeliver = PointOfWork.findPointOfWorkByQCCheId(tlsDischargeData.getFetchChe().getCheId(), ContextHelper.getThreadYard());

			// With our AFetchUnfNeedingMasterWiTask, the RESTOW move will be created.

			ControlTestUtils.planUnitLoad(tlsDischargeData.getUyv(), tlsDischargeData.getCvId(), "050182", powForDeliver);
		}).throwIfError();

		// Find a WI for the fetch CHE. Expect the original discharge move to get returned.
		assertFindWorkInstructionDispatchableToCheKindForRestow(tlsDischargeData, 2);

		sessionForYard1111().invokeRunnable(() -> {
			// Drop off at the LM, as the planner would have done. Complete the discharge move.
			WorkAssignment qcWa = tlsDischargeData.dispatchQcMove();
			// Dispatching and completing the QC move brings the container from the vessel to the
			// QC lane before the landside CHE is sent.
			tlsDischargeData.completeQcMoveKnownCtrFromVesselToQcLane(qcWa);

			// Now send an ASH to the QC TZ.
			// Note that this will cause our RestowWi to get promoted to Ready.
			// This test is all about how the RestowWi gets evicted.
			WorkAssignment ashWa = tlsDischargeData.dispatchCarryWi();
			// The ASH arrives at the QC transfer zone slot and picks the container, still within
			// this session.
			tlsDischargeData.arriveAshAtQcLaneAndPick(qcWa, ashWa, getEciPositionFor(tlsDischargeData.getLocSlotQcTz()), true);
		}).throwIfError();
		sessionForYard1111().invokeRunnable(() -> {
			// Start to carry the container on a Grid Carry WA.
			// This is needed to get the  Restow Wi promoted to Carry Ready.
			final WorkAssignment deliverWaForDischarge = getControlDispatcher().attemptLadenItvDispatch(tlsDischargeData.getCarryChe());
			assertNotNull(deliverWaForDischarge);
		}).throwIfError();

		// Expect to find the inbound WI for the fetch CHE.
		assertFindWorkInstructionDispatchableToCheKindForRestow(tlsDischargeData, 3);
	}

	/**
	 * Test <code>ControlManager.findVesselCompassDirectionForWorkInstruction</code> when wi's wq is null.
	 */
	public void testVesselCompassDirectionForWorkInstructionWithNullWq() {
		String cvId = "ZXRV";
		BasicVesselDschJobTestData testData = BasicVesselDschJobTestData
				.getVesselDischargeToApronTestData();
		sessionForYard1111().invokeRunnable(() -> {
			testData.reset();
			WorkInstruction wi = testData.getCarryWi();

			CarrierVisit obCv = CarrierVisit.findOrCreateVesselVisit(ContextHelper.getThreadFacility(), cvId);
			testData.getUfv().updateObCv(obCv);

			// An accepted QC work assignment for the fetch CHE is created as part of the setup
			// before the direction lookup; its return value is not used.
			WorkAssignment.create(testData.getFetchChe(), WaStatusEnum.ACCEPTED, WaMovePurposeEnum.QC_MOVE);

			CompassDirectionEnum doordirection = getControlManager().findVesselCompassDirectionForWorkInstruction(wi);
			// With its work queue in place, the carry WI resolves to SOUTH.
			assertEquals("Unexpected CompassDirectionEnum ", CompassDirectionEnum.SOUTH, doordirection);
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction wi = testData.getCarryWi();
			// The queue is cleared in its own session, so the last block reads the WI with a null
			// queue in a later session.
			wi.updateWiWorkQueue(null);
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction wi = testData.getCarryWi();
			assertTrue("Expected NULL WQ for the Wi ", null == wi.getWiWorkQueue());
			CompassDirectionEnum doordirection = getControlManager().findVesselCompassDirectionForWorkInstruction(wi);
			// Without a work queue no direction is found, and UNKNOWN is expected.
			assertEquals("Unexpected CompassDirectionEnum ", CompassDirectionEnum.UNKNOWN, doordirection);
		}).throwIfError();
	}

	/**
	 * Checks that the current WI list of the unit in <code>inTlsDischargeData</code> has the given size
	 * and starts with the discharge move, then calls <code>findWorkInstructionDispatchableToCheKind</code>
	 * for a typical ASH and confirms that the discharge move is found.
	 */
	private void assertFindWorkInstructionDispatchableToCheKindForRestow(final TlsVesselDischargeJobTestData inTlsDischargeData, final int inExpectedWiCount) {
		// Runs in its own session and reads the unit's current WI list, with false passed to
		// getCurrentWiList, as the candidate list for dispatch.
		sessionForYard1111().invokeRunnable(() -> {
			// This is the same candidate list which our CarryWiGenerator generated and passed on to
			// findWorkInstructionDispatchableToChe().
			final  List<WorkInstruction> wiList  = inTlsDischargeData.getUfv().getCurrentWiList(false);
			// The count grows from 2 to 3 over the restow test, so this checks the chain length at
			// each stage.
			assertEquals("WI count should be ", inExpectedWiCount, wiList.size());
			assertEquals("Should have the discharge move at the top of the list", WiMoveKindEnum.VeslDisch, Iterables.get(wiList, 0).getWiMoveKind());

			// Even with more WIs in the list, the ASH must be given the discharge move.
			final WorkInstruction wi = getControlManager().findWorkInstructionDispatchableToCheKind(wiList, CheKindEnum.ASH);
			assertNotNull(wi);
			assertEquals("Expected move", WiMoveKindEnum.VeslDisch, wi.getWiMoveKind());
		}).throwIfError();		
	}

	/**
	 * Runs before the tests: the base setup first, then DEBUG logging for ControlManagerPea and
	 * TransferZoneWorkInstructionProvider, then the yard model switch.
	 */
	@Override
	@BeforeTest
	protected void setUp() throws Exception {
		super.setUp();
		Logger.getLogger(ControlManagerPea.class.getName()).setLevel(Level.DEBUG);
		Logger.getLogger(TransferZoneWorkInstructionProvider.class.getName()).setLevel(Level.DEBUG);

		// Placed after super.setUp, so the yard model change applies on top of what the base setup
		// established.
		changeModelForYard1111(YARD_MODEL_CODE);
	}


	/**
	 * Shared body for the two berthing tests. It rebuilds the 3C berths, creates a queue for the
	 * given berth and bollards, and compares the following with the expected values: quay and
	 * bollard origins, the high-bollard indicator, quay offsets for ship offsets 0, null, the
	 * undefined marker, +1 and -1, the bay berth location, and the berth details. Scalar results
	 * go into an AssertionCollector so that all mismatches are reported together at the end.
	 */
	private void assertWqBerthingCalculationsForQuayAndBollardDimensions(
			@NotNull LinearOriginEnum inExpectedQuay1dDirection,
			@NotNull LinearOriginEnum inExpectedBollard1dDirection,
			@NotNull Boolean inExpectedHighBollardForwardIndicator, 
			long inExpectedQuay1dWqOffsetForMidship,
			long inExpectedQuay1dWqOffsetForOne, 
			long inExpectedQuay1dWqOffsetForNegativeOne,
			long inExpectedWqBayBerthLocation, 
            @NotNull IWqBerthDetails inExpectedWqBerthDetails,
			@NotNull String inBerthName,
			@NotNull String inAftBollardName, 
			@NotNull String inForeBollardName
			) throws BizViolation, AssertionCollectorException {


		// Set up the yard model
		startHibernateAtYard1111();

		Yard yard = ContextHelper.getThreadYard();
		assert yard != null;
		YardBinModel yardBinModel = (YardBinModel) HibernateApi.getInstance().downcast(yard.getYrdBinModel(), YardBinModel.class);
		assertNotNull("Yard bin model is null", yardBinModel);
		// Purging the existing berths before creating the 3C layout keeps berths from earlier runs
		// out of the lookups below.
		ControlTestUtils.purgeAllBerths(yardBinModel);
		VesselDataLayoutFor3C.create3cBerthsWithBollards();

		endHibernate();

		ControlManagerPea controlManager = new ControlManagerPea();

		startHibernateAtYard1111();

		// The bollard order decides the orientation: the two callers swap the aft and fore
		// bollards and expect opposite bollard origins.
		WorkQueue workQueue = ControlTestUtils.initializeVesselBerthingWq(inBerthName, inAftBollardName, inForeBollardName,  
				39400L, 4925L);

		LogUtils.forceLogAtInfo(LOGGER, String.format("testVesselWorkQueue(%s)", workQueue));
		assertNotNull(workQueue);

		// Every calculation below takes this berthing as input, so it must exist.
		VesselVisitBerthing vesselVisitBerthing = controlManager.findBerthingForVesselWorkQueue(workQueue);
		LogUtils.forceLogAtInfo(LOGGER, String.format("vesselVisitBerthing(%s)", vesselVisitBerthing));
		assertNotNull(vesselVisitBerthing);

		// Array of all assertions
		AssertionCollector assertionCollector = new AssertionCollector();

		// Each result is logged at INFO and recorded in the collector instead of asserted at once,
		// so one mismatch does not hide the rest.
		LinearOriginEnum quay1dLinearOrigin = controlManager.getBerthModelLinearOrigin(vesselVisitBerthing);
		LogUtils.forceLogAtInfo(LOGGER, String.format("quay1dLinearOrigin(%s)", quay1dLinearOrigin));
		assertionCollector.assertEquals("quay1dLinearOrigin", inExpectedQuay1dDirection, quay1dLinearOrigin);

		LinearOriginEnum bollards1dLinearOrigin = controlManager.getBerthingBollardsLinearOrigin(vesselVisitBerthing);
		LogUtils.forceLogAtInfo(LOGGER, String.format("bollards1dLinearOrigin(%s)", bollards1dLinearOrigin));
		assertionCollector.assertEquals("bollards1dLinearOrigin", inExpectedBollard1dDirection, bollards1dLinearOrigin);

		Boolean highBollardForwardIndicator = controlManager.getHighBollardForwardIndicator(vesselVisitBerthing);
		LogUtils.forceLogAtInfo(LOGGER, String.format("highBollardForwardIndicator(%s)", highBollardForwardIndicator));
		assertionCollector.assertEquals("highBollardForwardIndicator", inExpectedHighBollardForwardIndicator, highBollardForwardIndicator);

		// Ship offset 0, null and the undefined marker all map to the midship quay offset, which
		// is 90081 in both callers.
		long quay1dOffsetForZero = controlManager.getQuay1dOffsetForShipOffset(vesselVisitBerthing, 0l);
		LogUtils.forceLogAtInfo(LOGGER, String.format("quay1dOffsetForZero(%s)", quay1dOffsetForZero));
		assertionCollector.assertEquals("quay1dOffsetForZero", inExpectedQuay1dWqOffsetForMidship, quay1dOffsetForZero);

		long quay1dOffsetForNull = controlManager.getQuay1dOffsetForShipOffset(vesselVisitBerthing, null);
		LogUtils.forceLogAtInfo(LOGGER, String.format("quay1dOffsetForNull(%s)", quay1dOffsetForNull));
		assertionCollector.assertEquals("quay1dOffsetForNull", inExpectedQuay1dWqOffsetForMidship, quay1dOffsetForNull);

		// XPS undefined offset value
		long quay1dOffsetForXpsUndefined = controlManager.getQuay1dOffsetForShipOffset(vesselVisitBerthing, 2147483647L);
		LogUtils.forceLogAtInfo(LOGGER, String.format("quay1dOffsetForXpsUndefined(%s)", quay1dOffsetForXpsUndefined));
		// 2147483647 is Integer.MAX_VALUE, used here as the undefined marker.
		assertionCollector.assertEquals("quay1dOffsetForXpsUndefined", inExpectedQuay1dWqOffsetForMidship, quay1dOffsetForXpsUndefined);

		// Offsets of +1 and -1 move the quay offset by one, giving 90082 and 90080 in both
		// callers.
		long quay1dOffsetForOne = controlManager.getQuay1dOffsetForShipOffset(vesselVisitBerthing, 1l);
		LogUtils.forceLogAtInfo(LOGGER, String.format("quay1dOffsetForOne(%s)", quay1dOffsetForOne));
		assertionCollector.assertEquals("quay1dOffsetForOne", inExpectedQuay1dWqOffsetForOne, quay1dOffsetForOne);

		long quay1dOffsetForNegativeOne = controlManager.getQuay1dOffsetForShipOffset(vesselVisitBerthing, -1l);
		LogUtils.forceLogAtInfo(LOGGER, String.format("quay1dOffsetForNegativeOne(%s)", quay1dOffsetForNegativeOne));
		assertionCollector.assertEquals("quay1dOffsetForNegativeOne", inExpectedQuay1dWqOffsetForNegativeOne, quay1dOffsetForNegativeOne);

		long wQBayBerthLocationCm = controlManager.findWQBayBerthLocationCm(workQueue);
		LogUtils.forceLogAtInfo(LOGGER, String.format("wQBayBerthLocationCm(%s)", wQBayBerthLocationCm));
		assertionCollector.assertEquals("wQBayBerthLocationCm", inExpectedWqBayBerthLocation, wQBayBerthLocationCm);

		// Berth details are computed from the work queue itself rather than from the berthing.
		IWqBerthDetails wqBerthDetails = controlManager.getWqBerthDetails(workQueue);
		LogUtils.forceLogAtInfo(LOGGER, String.format("wqBerthDetails(%s)", wqBerthDetails));
		// AssertionCollector doesn't handle objects. So do it manually.
		int wqBerthDetailsComparison = getWqBerthDetailsComparator().compare(inExpectedWqBerthDetails, wqBerthDetails);
		// Berth details are checked outside the collector and fail at once; the comparator counts
		// them equal only when bollard name, bollard offset and bay identifier all match.
		if (wqBerthDetailsComparison != 0) { // handle the NULL objects
			fail(String.format("wqBerthDetails(%s, %s)", inExpectedWqBerthDetails, wqBerthDetails));
		}

		// The session ends before the collected comparisons are checked by doAssert.
		endHibernate();

		assertionCollector.doAssert(LOGGER);
	}


	/**
	 * Fetch bayIdentifier from berth details for a work queue and assert if it is correct.
	 */
	public void testVesselBayName() throws BizViolation, AssertionCollectorException {

		// Yard A portion
		startHibernateAtYard1111();
		UnitFacilityVisit ufv;
		try {
			// Five units are recreated, each after purging its equipment id, with equipment types
			// 4200, 2200, 4520, 2200 and 4520, so each can be planned to its own vessel slot.
			InventoryTestUtils.purgeUnitsByEqId("ASC0000001");
			ufv = InventoryTestUtils.makeUfv("ASC0000001", "4200", UfvTransitStateEnum.S40_YARD);
		} catch (BizViolation inBizViolation) {
			failOnException("Ufv creation failed!", inBizViolation);
			return;
		}
		assertNotNull(ufv);
		UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
		assertNotNull(uyv);


		// Yard A portion
		startHibernateAtYard1111();
		UnitFacilityVisit ufv1;
		try {
			InventoryTestUtils.purgeUnitsByEqId("ASC000012");
			ufv1 = InventoryTestUtils.makeUfv("ASC000012", "2200", UfvTransitStateEnum.S40_YARD);
		} catch (BizViolation inBizViolation) {
			failOnException("Ufv creation failed!", inBizViolation);
			return;
		}
		assertNotNull(ufv1);
		UnitYardVisit uyv1 = ufv1.getUyvForYard(ContextHelper.getThreadYard());
		assertNotNull(uyv1);


		// Yard A portion
		startHibernateAtYard1111();
		UnitFacilityVisit ufv2;
		try {
			InventoryTestUtils.purgeUnitsByEqId("ASC000013");
			ufv2 = InventoryTestUtils.makeUfv("ASC000013", "4520", UfvTransitStateEnum.S40_YARD);
		} catch (BizViolation inBizViolation) {
			failOnException("Ufv creation failed!", inBizViolation);
			return;
		}
		assertNotNull(ufv2);
		UnitYardVisit uyv2 = ufv2.getUyvForYard(ContextHelper.getThreadYard());
		assertNotNull(uyv2);


		// Yard A portion
		startHibernateAtYard1111();
		UnitFacilityVisit ufv3;
		try {
			InventoryTestUtils.purgeUnitsByEqId("ASC000014");
			ufv3 = InventoryTestUtils.makeUfv("ASC000014", "2200", UfvTransitStateEnum.S40_YARD);
		} catch (BizViolation inBizViolation) {
			failOnException("Ufv creation failed!", inBizViolation);
			return;
		}
		assertNotNull(ufv3);
		UnitYardVisit uyv3 = ufv3.getUyvForYard(ContextHelper.getThreadYard());
		assertNotNull(uyv3);


		// Yard A portion
		startHibernateAtYard1111();
		UnitFacilityVisit ufv4;
		try {
			InventoryTestUtils.purgeUnitsByEqId("ASC000015");
			ufv4 = InventoryTestUtils.makeUfv("ASC000015", "4520", UfvTransitStateEnum.S40_YARD);
		} catch (BizViolation inBizViolation) {
			failOnException("Ufv creation failed!", inBizViolation);
			return;
		}
		assertNotNull(ufv4);
		UnitYardVisit uyv4 = ufv4.getUyvForYard(ContextHelper.getThreadYard());
		assertNotNull(uyv4);

		String qcCheName = "QC784";
		String qcTpName = "QC184T";
		String cvId = "CVT1784";
		String lineOp = "L1784";
		String containerLocation = "011082";

		// The carrier visit is purged before it is created again, so the planned loads start
		// without older moves on it.
		ControlTestUtils.purgeCarrierVisit(cvId);

		// Set up 1 pow on a QC.
		Che qcChe = ControlTestUtils.initQcChe(qcCheName, qcTpName);
		VesselClass vesselClass = ControlTestUtils.setupDefaultVesselClass();
		// Create a vessel visit
		CarrierVisit vesselVisit = BaseArgoTestCase.createTestVesselVisit(cvId, vesselClass.getVesclassId(), lineOp,
				                                                       ContextHelper.getThreadFacility());
		// Only the first unit gets the visit as its outbound carrier.
		ufv.updateObCv(vesselVisit);
		LocPosition vesselPosition = LocPosition.createVesselPosition(vesselVisit, containerLocation, DoorDirectionEnum.AFT.getKey());
		PointOfWork qcPow = PointOfWork.findPointOfWorkByQCCheId(qcChe.getCheId(), ContextHelper.getThreadYard());
		assertNotNull(qcPow);

		// Planning the load through the QC POW yields a WI whose work queue is then passed to
		// getWqBerthDetails.
		WorkInstruction loadWi = ControlTestUtils.planUnitLoad(uyv, cvId, vesselPosition.getPosSlot(), qcPow);

		ControlManagerPea controlManager = new ControlManagerPea();


		IWqBerthDetails wqBerthDetails = controlManager.getWqBerthDetails(loadWi.getWiWorkQueue());
		LogUtils.forceLogAtInfo(LOGGER, String.format("wqBerthDetails(%s)", wqBerthDetails));
		// Asserted slot-to-bay results: 011082 gives 01, 271894 gives 27, 291006 gives 29, and
		// both 171006 and 171008 give 17, each matching the first two characters of the slot
		// string.
		assertEquals("Incorrect Bay identifier", "01", wqBerthDetails.getBayIdentifier());


		// Each further slot is planned for a different unit with the same visit and QC POW.
		containerLocation = "271894";
		vesselPosition = LocPosition.createVesselPosition(vesselVisit, containerLocation, DoorDirectionEnum.AFT.getKey());
		WorkInstruction loadWi1 = ControlTestUtils.planUnitLoad(uyv1, cvId, vesselPosition.getPosSlot(), qcPow) ;
		wqBerthDetails = controlManager.getWqBerthDetails(loadWi1.getWiWorkQueue());
		LogUtils.forceLogAtInfo(LOGGER, String.format("wqBerthDetails(%s)", wqBerthDetails));
		assertEquals("Incorrect Bay identifier", "27", wqBerthDetails.getBayIdentifier());

		containerLocation = "291006";
		vesselPosition = LocPosition.createVesselPosition(vesselVisit, containerLocation, DoorDirectionEnum.AFT.getKey());
		WorkInstruction loadWi2 = ControlTestUtils.planUnitLoad(uyv2, cvId, vesselPosition.getPosSlot(), qcPow);
		wqBerthDetails = controlManager.getWqBerthDetails(loadWi2.getWiWorkQueue());
		LogUtils.forceLogAtInfo(LOGGER, String.format("wqBerthDetails(%s)", wqBerthDetails));
		assertEquals("Incorrect Bay identifier", "29", wqBerthDetails.getBayIdentifier());

		containerLocation = "171006";
		vesselPosition = LocPosition.createVesselPosition(vesselVisit, containerLocation, DoorDirectionEnum.AFT.getKey());
		WorkInstruction loadWi3 = ControlTestUtils.planUnitLoad(uyv3, cvId, vesselPosition.getPosSlot(), qcPow);
		wqBerthDetails = controlManager.getWqBerthDetails(loadWi3.getWiWorkQueue());
		LogUtils.forceLogAtInfo(LOGGER, String.format("wqBerthDetails(%s)", wqBerthDetails));
		assertEquals("Incorrect Bay identifier", "17", wqBerthDetails.getBayIdentifier());

		containerLocation = "171008";
		vesselPosition = LocPosition.createVesselPosition(vesselVisit, containerLocation, DoorDirectionEnum.AFT.getKey());
		WorkInstruction loadWi4 = ControlTestUtils.planUnitLoad(uyv4, cvId, vesselPosition.getPosSlot(), qcPow);
		wqBerthDetails = controlManager.getWqBerthDetails(loadWi4.getWiWorkQueue());
		LogUtils.forceLogAtInfo(LOGGER, String.format("wqBerthDetails(%s)", wqBerthDetails));
		assertEquals("Incorrect Bay identifier", "17", wqBerthDetails.getBayIdentifier());

		endHibernate();

	}




	/**
	 * Orders berth details by bollard name, then bollard offset, then bay identifier, and stops at
	 * the first field that differs; the berthing helper only uses whether the result is zero. A
	 * null field in the first argument equals a null in the second and sorts before a non-null
	 * one.
	 */
	private Comparator<IWqBerthDetails> getWqBerthDetailsComparator() {
		return new Comparator<IWqBerthDetails>() {

			@Override 
            public int compare(@NotNull IWqBerthDetails inWqbd1, @NotNull IWqBerthDetails inWqbd2) {
				String o1BollardName = inWqbd1.getBollardName();
				int bollardNameComparison;
				if (o1BollardName == null) {
					bollardNameComparison = (inWqbd2.getBollardName() == null) ? 0 : -1;
				} else {
					bollardNameComparison = o1BollardName.compareTo(inWqbd2.getBollardName());
				}
				if (bollardNameComparison != 0) {
					return bollardNameComparison;
				}

				Long o1BollardOffsetCm = inWqbd1.getBollard1dOffsetCm();
				int bollardOffsetComparison;
				if (o1BollardOffsetCm == null) {
					bollardOffsetComparison = (inWqbd2.getBollard1dOffsetCm() == null) ? 0 : -1;
				} else {
					bollardOffsetComparison = o1BollardOffsetCm.compareTo(inWqbd2.getBollard1dOffsetCm());
				}
				if (bollardOffsetComparison != 0) {
					return bollardOffsetComparison;
				}

				String o1BayIdentifier = inWqbd1.getBayIdentifier();
				int bollardBayIdentifierComparison;
				if (o1BayIdentifier == null) {
					bollardBayIdentifierComparison = (inWqbd2.getBayIdentifier() == null) ? 0 : -1;
				} else {
					bollardBayIdentifierComparison = o1BayIdentifier.compareTo(inWqbd2.getBayIdentifier());
				}
				if (bollardBayIdentifierComparison != 0) {
					return bollardBayIdentifierComparison;
				}


				// All fields are the same, so ...
				return 0;
			}
		};
	}

	/**
	 * Builds a fixed IWqBerthDetails from the three values so it can be compared field by field
	 * with the manager's result; each getter returns the captured argument.
	 */
	@NotNull
	private IWqBerthDetails createWqBerthDetails( @NotNull final String inBollardName,
    @NotNull final String inVesselBayIdentifier, @NotNull final Long inBollard1dOffset) {
		return new IWqBerthDetails() {

			@Override
			@Nullable
			public String getBayIdentifier() {
				return inVesselBayIdentifier;
			}

			/**
			 * Get the name of the nearest Bollard to the position specified in the
			 * Work Queue.  A Work Queue assignment may specify a specific bay, but no
			 * specific Bollard.  They would wish to know the nearest Bollard so move dispatch
			 * might be optimized.
			 *
			 * @return An Object reference to an Identifier
			 */
			@Override
			@Nullable
			public String getBollardName() {
				return inBollardName;
			}

			/**
			 * Get the offset, 1D, in centimeters to the nearest Bollard to the position specified
			 * in the Work Queue.  A Work Queue assignment may specify a specific bay, but no
			 * specific Bollard.  They would wish to know the nearest Bollard so move dispatch
			 * might be optimized.
			 *
			 * @return An Object reference to the offset in the Berth's local units.
			 */
			@Override
			@Nullable
			public Long getBollard1dOffsetCm() {
				return inBollard1dOffset;
			}

		};

	}

    /**
     * Runs without a database: HibernateApi is mocked to return a four-row query result, and the
     * manager must count those rows by drive instruction status key.
     */
    public void testFindDriveInstructionCountsByStatus() {
        QueryResult mockQueryResult = EasyMock.createMock(QueryResult.class);
        // The four rows have statuses PLANNED, UNDERWAY, COMPLETE and PLANNED, so the expected
        // counts are 2, 1 and 1.
        EasyMock.expect(mockQueryResult.getCurrentResultCount()).andReturn(4).anyTimes();
        EasyMock.expect(mockQueryResult.getValue(0, ControlField.DI_STATUS)).andReturn(DriveInstructionStatusEnum.PLANNED).anyTimes();
        EasyMock.expect(mockQueryResult.getValue(1, ControlField.DI_STATUS)).andReturn(DriveInstructionStatusEnum.UNDERWAY).anyTimes();
        EasyMock.expect(mockQueryResult.getValue(2, ControlField.DI_STATUS)).andReturn(DriveInstructionStatusEnum.COMPLETE).anyTimes();
        EasyMock.expect(mockQueryResult.getValue(3, ControlField.DI_STATUS)).andReturn(DriveInstructionStatusEnum.PLANNED).anyTimes();

        HibernateApi mockHibernateApi = EasyMock.createMock(HibernateApi.class);
        // Every DomainQuery gets the same canned result, so the content of the query built from
        // the argument is not checked here.
        EasyMock.expect(mockHibernateApi.findValuesByDomainQuery((DomainQuery)EasyMock.anyObject())).andReturn(mockQueryResult).anyTimes();
        // replay switches both mocks from recording to playback; anyTimes allows any number of
        // calls.
        EasyMock.replay(mockHibernateApi, mockQueryResult);
        
        ControlManagerPea manager = new ControlManagerPea();
        // The mock is injected before the call, so the manager queries it instead of the real
        // HibernateApi.
        manager.setHibernateApi(mockHibernateApi);

        // Counts are keyed by each status enum's key string, not by the enum itself.
        final Multiset<String> countByStatus = manager.findDriveInstructionCountsByStatus(1L);
        assertEquals(2, countByStatus.count(DriveInstructionStatusEnum.PLANNED.getKey()));
        assertEquals(1, countByStatus.count(DriveInstructionStatusEnum.UNDERWAY.getKey()));
        assertEquals(1, countByStatus.count(DriveInstructionStatusEnum.COMPLETE.getKey()));
    }

	/**
	 * Shared logger for the INFO traces and the errors logged in these tests.
	 */
	private static final Logger LOGGER = Logger.getLogger(ControlManagerPeaSaTestSuite.class);
}
