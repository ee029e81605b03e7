/*
 * Tests that build chains of work instructions for single units and check the move kind each
 * instruction gets and the order of their move numbers. setUp calls resetTestData before each
 * test. It opens a session at yard 1111, purges the test units and creates units on the generic
 * vessel, truck and train visits plus one unit already in the yard. It then builds two stacking
 * blocks, each with a wsTz and an lsTz transfer zone, stores the resolved positions in fields and
 * ends the session. Each test reopens a session and creates instructions against those fields. It
 * inserts legs before or after existing ones with calculateNewWiMoveNumberPrev or
 * calculateNewWiMoveNumberNext and asserts how the kinds of new and existing legs come out.
 */
package com.talbero.control.business.model;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extends the shared test base, which supplies startHibernateAtYard1111, endHibernate and
 * getYrd1111; none of them is defined in this class, and every session opened here goes through
 * them.
 */
public class WIMoveKindSaTestSuite extends BaseArgoTestCase {
	/**
	 * Hands the test name unchanged to the base constructor.
	 */
	public WIMoveKindSaTestSuite(String inS) {
		super(inS);
	}

	/**
	 * Rebuilds the whole fixture before every test, so the fields a test reads always come from a
	 * fresh resetTestData run and not from objects an earlier test changed.
	 */
	public void setUp() throws Exception {
		super.setUp();
		resetTestData();
	}

	//Test Unit IDs
	private final static String UNIT_ID_1 = "TEST1000011";
	private final static String UNIT_ID_2 = "TEST1000012";
	private final static String UNIT_ID_3 = "TEST1000013";
	private final static String UNIT_ID_4 = "TEST1000014";
	private final static String UNIT_ID_5 = "TEST1000015";
	private final static String UNIT_ID_6 = "TEST1000016";
	private final static String UNIT_ID_7 = "TEST1000017";
	private final static String UNIT_ID_8 = "TEST1000018";
	/**
	 * UNIT_ID_9 belongs to the yard-resident unit _ufvYard, which resetTestData creates last,
	 * after both blocks exist.
	 */
	private final static String UNIT_ID_9 = "TEST1000019";


	/**
	 * Facility visits for the units built in resetTestData; each is paired with the _uyv field of
	 * the same suffix, which holds that unit's visit for getYrd1111().
	 */
	private UnitFacilityVisit _ufvVessel1;
	private UnitFacilityVisit _ufvVessel2;
	private UnitFacilityVisit _ufvRail1;
	private UnitFacilityVisit _ufvRail2;
	private UnitFacilityVisit _ufvTruck1;
	private UnitFacilityVisit _ufvTruck2;
	private UnitFacilityVisit _ufvTruck3;
	/**
	 * _ufvYard1 is made with a yard slot on the vessel and truck visits, and testMoveKindCalcs
	 * moves its last known position to _pYard11; _ufvYard is made in S40_YARD and is used only by
	 * testMoveKindCalcsWhenUfvLastKnownPosChanged.
	 */
	private UnitFacilityVisit _ufvYard1;
	private UnitFacilityVisit _ufvYard;

	/**
	 * Yard visits are what WorkInstruction.createWorkInstruction takes as its first argument, so
	 * every instruction chain in the tests hangs off one of these.
	 */
	private UnitYardVisit _uyvVessel1;
	private UnitYardVisit _uyvVessel2;
	private UnitYardVisit _uyvRail1;
	private UnitYardVisit _uyvRail2;
	private UnitYardVisit _uyvTruck1;
    private UnitYardVisit _uyvTruck2;
	private UnitYardVisit _uyvTruck3;
	private UnitYardVisit _uyvYard1;
	private UnitYardVisit _uyvYard;


	/**
	 * Slots for the carrier positions; both vessel units share the vessel slot, and
	 * testMoveKindCalcs uses a separate slot on another vessel visit for its transshipment case.
	 */
	private static final String VESSEL_SlOT = "010282";
	private static final String RAIL_SLOT = "CAR001";
	private static final String TRUCK_SLOT = "1";

	/**
	 * Names for the first block and its two zones; the second set below builds a second block, so
	 * chains can pass between two separate blocks.
	 */
	private static final String ASC_BLOCK1_NAME = "02ASC";
	private static final String WSTZ1_BLOCK_NAME = "02WS";
	private static final String LSTZ1_BLOCK_NAME = "02LS";

	private static final String ASC_BLOCK2_NAME = "08ASC";
	private static final String WSTZ2_BLOCK_NAME = "08WS";
	private static final String LSTZ2_BLOCK_NAME = "08LS";

	/**
	 * Yard and zone slots resolved in resetTestData. Each zone slot must resolve to a transfer
	 * zone, which setup asserts. The plain yard slots are the stops that the move-kind rules in
	 * the tests treat as yard stops.
	 */
	private static final String YARD_SLOT_1 = "020042.1";
	private static final String YARD_SLOT_11 = "020402.1";
	private static final String YARD_SLOT_2 = "080042.1";
	private static final String YARD_SLOT_21 = "080402.1";
	private static final String WSTZ_SLOT_1 = "020421.1";
	private static final String WSTZ_SLOT_2 = "080421.1";
	private static final String LSTZ_SLOT_1 = "020021.1";
	private static final String LSTZ_SLOT_2 = "080021.1";

	/**
	 * The only work queue used; every instruction the tests create or update is placed on it.
	 */
	private WorkQueue _wq;

	/**
	 * Positions on the generic vessel, train and truck visits, used as the final leg of most
	 * chains.
	 */
	private LocPosition _pVessel;
	private LocPosition _pRail;
	private LocPosition _pTruck;

	/**
	 * Positions for the yard slots and transfer zones, filled in after each block is built.
	 */
	private LocPosition _pYard1;
	private LocPosition _pYard11;
	private LocPosition _pYard2;
	private LocPosition _pYard21;
	private LocPosition _pWsTz1;
	private LocPosition _pWsTz2;
	private LocPosition _pLsTz1;
	private LocPosition _pLsTz2;

	/**
	 * Runs in its own session and keeps a fixed order: it purges leftovers, fetches the carrier
	 * visits, then builds the positions and units, then the blocks, and only then resolves the
	 * yard positions inside them. Every assertNotNull stops setup as soon as a helper returns
	 * nothing. A broken fixture then fails here and not inside the move-kind assertions.
	 */
	public void resetTestData() throws Exception {
		// A session must be open before any purge, lookup or create below; the ContextHelper
		// thread lookups also run inside it.
		startHibernateAtYard1111();

		// Delete data to minimize cross test effects
		InventoryTestUtils.purgeUnitsByEqId(UNIT_ID_1);
		InventoryTestUtils.purgeUnitsByEqId(UNIT_ID_2);
		InventoryTestUtils.purgeUnitsByEqId(UNIT_ID_3);
		InventoryTestUtils.purgeUnitsByEqId(UNIT_ID_4);
		InventoryTestUtils.purgeUnitsByEqId(UNIT_ID_5);
		InventoryTestUtils.purgeUnitsByEqId(UNIT_ID_6);
		InventoryTestUtils.purgeUnitsByEqId(UNIT_ID_7);
		InventoryTestUtils.purgeUnitsByEqId(UNIT_ID_8);

		// The three generic visits come from the thread's complex, so all units made below share
		// the same vessel, truck and train visit objects.
		Complex complex = ContextHelper.getThreadComplex();

		CarrierVisit vesselCv = CarrierVisit.getGenericVesselVisit(complex);
		CarrierVisit truckCv = CarrierVisit.getGenericTruckVisit(complex);
		CarrierVisit trainCv = CarrierVisit.getGenericTrainVisit(complex);

		// Built from the same visits and slots that the units below are made with; _pVessel is
		// also the destination of the ShiftOnBoard case, where the unit already sits on that
		// vessel visit.
		_pVessel = LocPosition.createVesselPosition(vesselCv, VESSEL_SlOT, null);
		_pTruck = LocPosition.createTruckPosition(truckCv, TRUCK_SLOT, null);
		_pRail = LocPosition.createTrainPosition(trainCv, RAIL_SLOT, null, null);

		// Each S30_ECIN unit takes a unit id, a transit state, two carrier visits and a slot. The
		// tests send it to the position of its second visit. For example, _uyvVessel1 (vessel,
		// truck) gets chains ending at _pTruck, and _uyvRail2 (train, truck) gets chains ending
		// there as well.
		_ufvVessel1 = InventoryTestUtils.makeUfv(UNIT_ID_1, UfvTransitStateEnum.S30_ECIN, vesselCv, truckCv,
		                                         VESSEL_SlOT);
		assertNotNull(_ufvVessel1);
		// Without a yard visit for yard 1111 the later createWorkInstruction calls would have
		// nothing to attach to, so setup fails here instead.
		_uyvVessel1 = _ufvVessel1.getUyvForYard(getYrd1111());
		assertNotNull(_uyvVessel1);

		_ufvVessel2 = InventoryTestUtils.makeUfv(UNIT_ID_2, UfvTransitStateEnum.S30_ECIN, vesselCv, trainCv, VESSEL_SlOT);
		assertNotNull(_ufvVessel2);
		_uyvVessel2 = _ufvVessel2.getUyvForYard(getYrd1111());
		assertNotNull(_uyvVessel2);

		_ufvRail1 = InventoryTestUtils.makeUfv(UNIT_ID_3, UfvTransitStateEnum.S30_ECIN, trainCv, vesselCv, RAIL_SLOT);
		assertNotNull(_ufvRail1);
		_uyvRail1 = _ufvRail1.getUyvForYard(getYrd1111());
		assertNotNull(_uyvRail1);

		_ufvRail2 = InventoryTestUtils.makeUfv(UNIT_ID_4, UfvTransitStateEnum.S30_ECIN, trainCv, truckCv, RAIL_SLOT);
		assertNotNull(_ufvRail2);
		_uyvRail2 = _ufvRail2.getUyvForYard(getYrd1111());
		assertNotNull(_uyvRail2);

		_ufvTruck1 = InventoryTestUtils.makeUfv(UNIT_ID_5, UfvTransitStateEnum.S30_ECIN, truckCv, vesselCv, TRUCK_SLOT);
		assertNotNull(_ufvTruck1);
		_uyvTruck1 = _ufvTruck1.getUyvForYard(getYrd1111());
		assertNotNull(_uyvTruck1);

		_ufvTruck2 = InventoryTestUtils.makeUfv(UNIT_ID_6, UfvTransitStateEnum.S30_ECIN, truckCv, trainCv, TRUCK_SLOT);
		assertNotNull(_ufvTruck2);
		_uyvTruck2 = _ufvTruck2.getUyvForYard(getYrd1111());
		assertNotNull(_uyvTruck2);

        // _ufvTruck3 is built like _ufvTruck2, so the last-known-position case in
        // testMoveKindCalcs can change its position without disturbing the _uyvTruck2 chain.
        _ufvTruck3 = InventoryTestUtils.makeUfv(UNIT_ID_7, UfvTransitStateEnum.S30_ECIN, truckCv, trainCv, TRUCK_SLOT);
        assertNotNull(_ufvTruck3);
        _uyvTruck3 = _ufvTruck3.getUyvForYard(getYrd1111());
        assertNotNull(_uyvTruck3);

		// The only S30_ECIN unit given a yard slot rather than a carrier slot; testMoveKindCalcs
		// later sets its last known position to _pYard11 before building a delivery to the truck.
		_ufvYard1 = InventoryTestUtils.makeUfv(UNIT_ID_8, UfvTransitStateEnum.S30_ECIN, vesselCv, truckCv, YARD_SLOT_11);
		assertNotNull(_ufvYard1);
		_uyvYard1 = _ufvYard1.getUyvForYard(getYrd1111());
		assertNotNull(_uyvYard1);

		// findOrCreate means repeated setUp runs reuse the same yard queue named TEST instead of
		// failing on a second create.
		_wq = InventoryTestUtils.findOrCreateWorkQueue("TEST", WqTypeEnum.YARD);
		assertNotNull(_wq);

		// The thread yard's location id and the facility are both needed by every resolvePosition
		// call below.
		Yard yard = ContextHelper.getThreadYard();
		assertNotNull(yard);

		Facility facility = ContextHelper.getThreadFacility();
		assertNotNull(facility);

		// First block: the wsTz zone is registered with VeslLoad, VeslDisch and YardMove, and the
		// lsTz comes from initLsTzs with the rail flag set, so its first rack bin also gets a
		// stack-status update.
		StackBlock ascBlock = ControlTestUtils.initAscBlock(ASC_BLOCK1_NAME);
		StackBlock wsTz = ControlTestUtils.initWsTz(ascBlock, WSTZ1_BLOCK_NAME, null, WiMoveKindEnum.VeslLoad,
		                                            WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove);
		StackBlock lsTz = initLsTzs(ascBlock, LSTZ1_BLOCK_NAME, true);

		// Resolved only after the block and its zones exist; the slots name places inside them,
		// and each assert confirms the lookup found one.
		_pYard1 = LocPosition.resolvePosition(facility, LocTypeEnum.YARD, yard.getLocId(), YARD_SLOT_1, null,
		                                      EquipBasicLengthEnum.BASIC20);
		assertNotNull(_pYard1);

		_pYard11 = LocPosition.resolvePosition(facility, LocTypeEnum.YARD, yard.getLocId(), YARD_SLOT_11, null,
		                                      EquipBasicLengthEnum.BASIC20);
		assertNotNull(_pYard11);

		_pWsTz1 = LocPosition.resolvePosition(facility, LocTypeEnum.YARD, yard.getLocId(), WSTZ_SLOT_1, null,
		                                      EquipBasicLengthEnum.BASIC20);
		assertNotNull(_pWsTz1);
		// Confirms the slot resolved into a transfer zone. The tests rely on zone positions
		// differing from plain yard slots: a leg into a zone never counts as reaching the yard.
		assertTrue(_pWsTz1.isTransferZone());

		_pLsTz1 = LocPosition.resolvePosition(facility, LocTypeEnum.YARD, yard.getLocId(), LSTZ_SLOT_1, null, EquipBasicLengthEnum.BASIC20);
		assertNotNull(_pLsTz1);
		assertTrue(_pLsTz1.isTransferZone());

		// Same layout for the second block under its own names; the local wsTz and lsTz are
		// reassigned, and only the _p*2 position fields carry this block into the tests.
		ascBlock = ControlTestUtils.initAscBlock(ASC_BLOCK2_NAME);
		wsTz = ControlTestUtils.initWsTz(ascBlock, WSTZ2_BLOCK_NAME, null, WiMoveKindEnum.VeslLoad,
		                                 WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove);
		lsTz = initLsTzs(ascBlock, LSTZ2_BLOCK_NAME, true);

		_pYard2 = LocPosition.resolvePosition(facility, LocTypeEnum.YARD, yard.getLocId(), YARD_SLOT_2, null,
		                                      EquipBasicLengthEnum.BASIC20);
		assertNotNull(_pYard2);

		_pYard21 = LocPosition.resolvePosition(facility, LocTypeEnum.YARD, yard.getLocId(), YARD_SLOT_21, null,
		                                      EquipBasicLengthEnum.BASIC20);
		assertNotNull(_pYard21);

		_pWsTz2 = LocPosition.resolvePosition(facility, LocTypeEnum.YARD, yard.getLocId(), WSTZ_SLOT_2, null,
		                                      EquipBasicLengthEnum.BASIC20);
		assertNotNull(_pWsTz2);
		assertTrue(_pWsTz2.isTransferZone());

		_pLsTz2 = LocPosition.resolvePosition(facility, LocTypeEnum.YARD, yard.getLocId(), LSTZ_SLOT_2, null, EquipBasicLengthEnum.BASIC20);
		assertNotNull(_pLsTz2);
		assertTrue(_pLsTz2.isTransferZone());

		// ufv in yard1 for move kind tests
		_ufvYard = InventoryTestUtils.makeUfv(UNIT_ID_9, UfvTransitStateEnum.S40_YARD, truckCv, vesselCv, YARD_SLOT_1);
		assertNotNull(_ufvYard);
		_uyvYard = _ufvYard.getUyvForYard(getYrd1111());
		assertNotNull(_uyvYard);

		// Ends the setup session; each test must open its own with startHibernateAtYard1111 before
		// it uses the fields.
		endHibernate();
	}

	/**
	 * Checks the move kinds and move number ordering of work instructions split through yard blocks and
	 * transfer zones for vessel, rail and truck moves.
	 */
	public void testMoveKindCalcs() {
		// The same unit and yard-visit objects from setUp are used across two sessions in this
		// method, one ended and restarted after the transshipment case.
		startHibernateAtYard1111();

		/*
		 * Vessel -> to same vessel
		 */
		WorkInstruction wi = WorkInstruction.createWorkInstruction(_uyvVessel1, 1d, _wq, 1, _pVessel);
		// Expected ShiftOnBoard because the destination is on the same generic vessel visit the
		// unit was created on.
		assertEquals("From vessel to same vessel:", WiMoveKindEnum.ShiftOnBoard, wi.getWiMoveKind());
		/*
		 * Vessel -> to different vessel
		 */
		Facility facility = ContextHelper.getThreadFacility();
		// A vessel visit found or created by its id gives a destination on a different vessel; the
		// leg is then expected as VeslDisch, not ShiftOnBoard.
		CarrierVisit obCv = CarrierVisit.findOrCreateVesselVisit(facility, "CLAD01");
		LocPosition pVessel = LocPosition.createVesselPosition(obCv, "050282", null);
		wi = WorkInstruction.createWorkInstruction(_uyvVessel1, 1d, _wq, 2, pVessel);
		assertEquals("From vessel to different vessel (transshipment):", WiMoveKindEnum.VeslDisch, wi.getWiMoveKind());
		// Deletes both instructions just made, so the next chain for _uyvVessel1 starts empty. The
		// loaded visit's list is cleared as well, which keeps it in step with the query delete.
		purgeWi(_uyvVessel1.getUyvGkey());
		_uyvVessel1.getUyvWiList().clear();
		endHibernate();

		/*
		  * VESSEL--------------Truck
		  * 	   \
		  * 		\
		  * 		 +----Yard1
		  * 				   \
		  * 					\
		  * 				     +-------wsTz
		  * 						   \
		  * 							\
		  * 							 +-----lsTz
		  */

		startHibernateAtYard1111();
		// Start of the truck chain: one direct vessel-to-truck leg with move number 1.0, expected
		// VeslDisch.
		wi = WorkInstruction.createWorkInstruction(_uyvVessel1, 1d, _wq, 1, _pTruck);
		assertEquals("From vessel to truck:", WiMoveKindEnum.VeslDisch, wi.getWiMoveKind());

		// calculateNewWiMoveNumberPrev returns a number below wi's, as the next assertion checks.
		// The instruction created with it becomes the leg before wi, and wi now starts at yard1.
		Double prevMoveNumber = wi.calculateNewWiMoveNumberPrev();
		WorkInstruction wiVY = WorkInstruction.createWorkInstruction(_uyvVessel1, prevMoveNumber, _wq, 1, _pYard1);
		assertEquals("From vessel to yard1:", WiMoveKindEnum.VeslDisch, wiVY.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wi.getWiMoveNumber() > wiVY.getWiMoveNumber());

		// Inserting the yard1 leg changes wi's kind from VeslDisch to Delivery. The leg that
		// reaches the yard keeps the inbound kind, and the leg that leaves it takes the outbound
		// one.
		assertEquals("From yard1 to truck:", WiMoveKindEnum.Delivery, wi.getWiMoveKind());

		// Calling Prev on an instruction that already has a predecessor gives a number between the
		// two. Here wsTz1 goes between the vessel and yard1, and lsTz1 between yard1 and the
		// truck.
		prevMoveNumber = wiVY.calculateNewWiMoveNumberPrev();
		WorkInstruction wiVWsTz = WorkInstruction.createWorkInstruction(_uyvVessel1, prevMoveNumber, _wq, 1, _pWsTz1);

		prevMoveNumber = wi.calculateNewWiMoveNumberPrev();
		WorkInstruction wiYLsTz = WorkInstruction.createWorkInstruction(_uyvVessel1, prevMoveNumber, _wq, 1, _pLsTz1);

		// By rising move number the chain is vessel, wsTz1, yard1, lsTz1, truck. Zones do not end
		// the inbound part, so both legs up to yard1 stay VeslDisch and both legs after it stay
		// Delivery.
		assertEquals("From vessel to wsTz1:", WiMoveKindEnum.VeslDisch, wiVWsTz.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiVY.getWiMoveNumber() > wiVWsTz.getWiMoveNumber());

		assertEquals("From wsTz1 to yard1:", WiMoveKindEnum.VeslDisch, wiVY.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiYLsTz.getWiMoveNumber() > wiVY.getWiMoveNumber());

		assertEquals("From yard1 to lsTz1:", WiMoveKindEnum.Delivery, wiYLsTz.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wi.getWiMoveNumber() > wiYLsTz.getWiMoveNumber());

		assertEquals("From lsTz1 to truck:", WiMoveKindEnum.Delivery, wi.getWiMoveKind());

		// Adds wsTz2 before wsTz1 and lsTz2 before the truck leg, giving vessel, wsTz2, wsTz1,
		// yard1, lsTz1, lsTz2, truck. With still one plain yard stop, the kinds split at yard1 as
		// before.
		prevMoveNumber = wiVWsTz.calculateNewWiMoveNumberPrev();
		WorkInstruction wiVWsTz2 = WorkInstruction.createWorkInstruction(_uyvVessel1, prevMoveNumber, _wq, 1, _pWsTz2);

		prevMoveNumber = wi.calculateNewWiMoveNumberPrev();
		WorkInstruction wiYLsTz2 = WorkInstruction.createWorkInstruction(_uyvVessel1, prevMoveNumber, _wq, 1, _pLsTz2);

		assertEquals("From vessel to wsTz2:", WiMoveKindEnum.VeslDisch, wiVWsTz2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiVWsTz.getWiMoveNumber() > wiVWsTz2.getWiMoveNumber());

		assertEquals("From wsTz2 to wsTz1:", WiMoveKindEnum.VeslDisch, wiVWsTz.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiVY.getWiMoveNumber() > wiVWsTz.getWiMoveNumber());

		assertEquals("From wsTz1 to yard1:", WiMoveKindEnum.VeslDisch, wiVY.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiYLsTz.getWiMoveNumber() > wiVY.getWiMoveNumber());

		assertEquals("From yard1 to lsTz1:", WiMoveKindEnum.Delivery, wiYLsTz.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiYLsTz2.getWiMoveNumber() > wiYLsTz.getWiMoveNumber());

		assertEquals("From lsTz1 to lsTz2:", WiMoveKindEnum.Delivery, wiYLsTz2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wi.getWiMoveNumber() > wiYLsTz2.getWiMoveNumber());

		assertEquals("From lsTz2 to truck:", WiMoveKindEnum.Delivery, wi.getWiMoveKind());

		// Both numbers come from wiVWsTz's gap. The first puts yard2 between wsTz2 and wsTz1, and
		// the second, taken after it, lands between that new leg and wiVWsTz, adding a return to
		// wsTz2.
		prevMoveNumber = wiVWsTz.calculateNewWiMoveNumberPrev();
		WorkInstruction wiWsTz2Y2 = WorkInstruction.createWorkInstruction(_uyvVessel1, prevMoveNumber, _wq, 1, _pYard2);

		prevMoveNumber = wiVWsTz.calculateNewWiMoveNumberPrev();
		WorkInstruction wiY2WsTz2 = WorkInstruction.createWorkInstruction(_uyvVessel1, prevMoveNumber, _wq, 1, _pWsTz2);

		// The unit now stops at yard2 before yard1. Legs up to the first plain yard stop stay
		// VeslDisch, and legs after the last one stay Delivery. The legs between yard2 and yard1,
		// through wsTz2 and wsTz1, are expected to become YardMove.
		assertEquals("From vessel to wsTz2:", WiMoveKindEnum.VeslDisch, wiVWsTz2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiWsTz2Y2.getWiMoveNumber() > wiVWsTz2.getWiMoveNumber());

		assertEquals("From wsTz2 to yard2:", WiMoveKindEnum.VeslDisch, wiWsTz2Y2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiY2WsTz2.getWiMoveNumber() > wiWsTz2Y2.getWiMoveNumber());

		assertEquals("From yard2 to wsTz2:", WiMoveKindEnum.YardMove, wiY2WsTz2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiVWsTz.getWiMoveNumber() > wiY2WsTz2.getWiMoveNumber());

		assertEquals("From wsTz2 to wsTz1:", WiMoveKindEnum.YardMove, wiVWsTz.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiVY.getWiMoveNumber() > wiVWsTz.getWiMoveNumber());

		assertEquals("From wsTz1 to yard1:", WiMoveKindEnum.YardMove, wiVY.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiYLsTz.getWiMoveNumber() > wiVY.getWiMoveNumber());

		assertEquals("From yard1 to lsTz1:", WiMoveKindEnum.Delivery, wiYLsTz.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiYLsTz2.getWiMoveNumber() > wiYLsTz.getWiMoveNumber());

		assertEquals("From lsTz1 to lsTz2:", WiMoveKindEnum.Delivery, wiYLsTz2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wi.getWiMoveNumber() > wiYLsTz2.getWiMoveNumber());

		assertEquals("From lsTz2 to truck:", WiMoveKindEnum.Delivery, wi.getWiMoveKind());

		/*
		  * VESSEL--------------RAIL
		  * 	   \
		  * 		\
		  * 		 +----Yard1
		  * 				   \
		  * 					\
		  * 				     +-------wsTz
		  * 						   \
		  * 							\
		  * 							 +-----lsTz
		  */

		wi = WorkInstruction.createWorkInstruction(_uyvVessel2, 1d, _wq, 2, _pRail);
		assertEquals("From vessel to rail:", WiMoveKindEnum.VeslDisch, wi.getWiMoveKind());

		prevMoveNumber = wi.calculateNewWiMoveNumberPrev();
		wiVY = WorkInstruction.createWorkInstruction(_uyvVessel2, prevMoveNumber, _wq, 2, _pYard2);
		assertEquals("From vessel to yard2:", WiMoveKindEnum.VeslDisch, wiVY.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wi.getWiMoveNumber() > wiVY.getWiMoveNumber());

		// With yard2 between them, the outbound leg to the train takes RailLoad.
		assertEquals("From yard2 to rail:", WiMoveKindEnum.RailLoad, wi.getWiMoveKind());

		// wiY2WsTz2 goes between yard2 and the rail leg, and wiVWsTz2 goes before yard2, giving
		// vessel, wsTz2, yard2, wsTz2, rail.
		prevMoveNumber = wi.calculateNewWiMoveNumberPrev();
		wiY2WsTz2 = WorkInstruction.createWorkInstruction(_uyvVessel2, prevMoveNumber, _wq, 2, _pWsTz2);

		prevMoveNumber = wiVY.calculateNewWiMoveNumberPrev();
		wiVWsTz2 = WorkInstruction.createWorkInstruction(_uyvVessel2, prevMoveNumber, _wq, 2, _pWsTz2);

		assertEquals("From vessel to wsTz2:", WiMoveKindEnum.VeslDisch, wiVWsTz2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiVY.getWiMoveNumber() > wiVWsTz2.getWiMoveNumber());

		assertEquals("From wsTz2 to yard2:", WiMoveKindEnum.VeslDisch, wiVY.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiY2WsTz2.getWiMoveNumber() > wiVY.getWiMoveNumber());

		// A zone reached after the only yard stop belongs to the outbound part, so this leg is
		// RailLoad even though it ends in a transfer zone.
		assertEquals("From yard2 to wsTz2:", WiMoveKindEnum.RailLoad, wiY2WsTz2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wi.getWiMoveNumber() > wiY2WsTz2.getWiMoveNumber());

		assertEquals("From wsTz2 to rail:", WiMoveKindEnum.RailLoad, wi.getWiMoveKind());

		// Adds wsTz1 just before the rail leg; with one yard stop, every leg after yard2 keeps
		// RailLoad.
		prevMoveNumber = wi.calculateNewWiMoveNumberPrev();
		WorkInstruction wiWsTz2wsTz1 = WorkInstruction.createWorkInstruction(_uyvVessel2, prevMoveNumber, _wq, 2, _pWsTz1);

		assertEquals("From vessel to wsTz2:", WiMoveKindEnum.VeslDisch, wiVWsTz2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiVY.getWiMoveNumber() > wiVWsTz2.getWiMoveNumber());

		assertEquals("From wsTz2 to yard2:", WiMoveKindEnum.VeslDisch, wiVY.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiY2WsTz2.getWiMoveNumber() > wiVY.getWiMoveNumber());

		assertEquals("From yard2 to wsTz2:", WiMoveKindEnum.RailLoad, wiY2WsTz2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiWsTz2wsTz1.getWiMoveNumber() > wiY2WsTz2.getWiMoveNumber());

		assertEquals("From wsTz2 to wsTz1:", WiMoveKindEnum.RailLoad, wiWsTz2wsTz1.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wi.getWiMoveNumber() > wiWsTz2wsTz1.getWiMoveNumber());

		assertEquals("From wsTz1 to rail:", WiMoveKindEnum.RailLoad, wi.getWiMoveKind());

		// Both numbers come from wi's gap. The first places yard1 after wsTz1, and the second
		// lands between that leg and wi, routing the unit back through wsTz1. With yard2 first and
		// yard1 last, the three legs between them become YardMove.
		prevMoveNumber = wi.calculateNewWiMoveNumberPrev();
		WorkInstruction wiWsTz1Y1 = WorkInstruction.createWorkInstruction(_uyvVessel2, prevMoveNumber, _wq, 2, _pYard1);

		prevMoveNumber = wi.calculateNewWiMoveNumberPrev();
		WorkInstruction wiY1WsTz1 = WorkInstruction.createWorkInstruction(_uyvVessel2, prevMoveNumber, _wq, 2, _pWsTz1);

		assertEquals("From vessel to wsTz2:", WiMoveKindEnum.VeslDisch, wiVWsTz2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiVY.getWiMoveNumber() > wiVWsTz2.getWiMoveNumber());

		assertEquals("From wsTz2 to yard2:", WiMoveKindEnum.VeslDisch, wiVY.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiY2WsTz2.getWiMoveNumber() > wiVY.getWiMoveNumber());

		assertEquals("From yard2 to wsTz2:", WiMoveKindEnum.YardMove, wiY2WsTz2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiWsTz2wsTz1.getWiMoveNumber() > wiY2WsTz2.getWiMoveNumber());

		assertEquals("From wsTz2 to wsTz1:", WiMoveKindEnum.YardMove, wiWsTz2wsTz1.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiWsTz1Y1.getWiMoveNumber() > wiWsTz2wsTz1.getWiMoveNumber());

		assertEquals("From wsTz1 to yard1:", WiMoveKindEnum.YardMove, wiWsTz1Y1.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiY1WsTz1.getWiMoveNumber() > wiWsTz1Y1.getWiMoveNumber());

		assertEquals("From yard1 to wsTz1:", WiMoveKindEnum.RailLoad, wiY1WsTz1.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wi.getWiMoveNumber() > wiY1WsTz1.getWiMoveNumber());

		assertEquals("From wsTz1 to rail:", WiMoveKindEnum.RailLoad, wi.getWiMoveKind());

		/*
		  * Truck---------------VESSEL
		  * Truck--------------Yard2
		  * Truck------------wsTz2--------Yard1
		  * 					     \		/
		  * 					      \	  /
		  * 						   \ /
		  * 						lsTz2 ---lsTz1
		  */

		wi = WorkInstruction.createWorkInstruction(_uyvTruck1, 1d, _wq, 3, _pVessel);
		assertEquals("From truck to vessel:", WiMoveKindEnum.VeslLoad, wi.getWiMoveKind());

		prevMoveNumber = wi.calculateNewWiMoveNumberPrev();
		WorkInstruction wiTY = WorkInstruction.createWorkInstruction(_uyvTruck1, prevMoveNumber, _wq, 3, _pYard2);
		// A leg from the truck into the yard is expected as Receival, and the vessel leg after
		// yard2 keeps VeslLoad.
		assertEquals("From truck to yard2:", WiMoveKindEnum.Receival, wiTY.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wi.getWiMoveNumber() > wiTY.getWiMoveNumber());

		assertEquals("From yard2 to vessel:", WiMoveKindEnum.VeslLoad, wi.getWiMoveKind());

		// wsTz2 goes between yard2 and the vessel, and lsTz2 goes before yard2, giving truck,
		// lsTz2, yard2, wsTz2, vessel.
		prevMoveNumber = wi.calculateNewWiMoveNumberPrev();
		wiY2WsTz2 = WorkInstruction.createWorkInstruction(_uyvTruck1, prevMoveNumber, _wq, 3, _pWsTz2);

		prevMoveNumber = wiTY.calculateNewWiMoveNumberPrev();
		WorkInstruction wiTLsTz2 = WorkInstruction.createWorkInstruction(_uyvTruck1, prevMoveNumber, _wq, 3, _pLsTz2);
		assertEquals("From truck to lsTz2:", WiMoveKindEnum.Receival, wiTLsTz2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiTY.getWiMoveNumber() > wiTLsTz2.getWiMoveNumber());

		assertEquals("From lsTz2 to yard2:", WiMoveKindEnum.Receival, wiTY.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiY2WsTz2.getWiMoveNumber() > wiTY.getWiMoveNumber());

		assertEquals("From yard2 to wsTz2:", WiMoveKindEnum.VeslLoad, wiY2WsTz2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wi.getWiMoveNumber() > wiY2WsTz2.getWiMoveNumber());

		assertEquals("From wsTz2 to vessel:", WiMoveKindEnum.VeslLoad, wi.getWiMoveKind());

		// Adds wsTz1 before the vessel leg and lsTz1 before lsTz2. Zones on either side of the
		// single yard stop keep the inbound Receival or the outbound VeslLoad.
		prevMoveNumber = wi.calculateNewWiMoveNumberPrev();
		wiWsTz2wsTz1 = WorkInstruction.createWorkInstruction(_uyvTruck1, prevMoveNumber, _wq, 3, _pWsTz1);

		prevMoveNumber = wiTLsTz2.calculateNewWiMoveNumberPrev();
		WorkInstruction wiTLsTz1 = WorkInstruction.createWorkInstruction(_uyvTruck1, prevMoveNumber, _wq, 3, _pLsTz1);
		assertEquals("From truck to lsTz1:", WiMoveKindEnum.Receival, wiTLsTz1.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiTLsTz2.getWiMoveNumber() > wiTLsTz1.getWiMoveNumber());

		assertEquals("From lsTz1 to lsTz2:", WiMoveKindEnum.Receival, wiTLsTz2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiTY.getWiMoveNumber() > wiTLsTz2.getWiMoveNumber());

		assertEquals("From lsTz2 to yard2:", WiMoveKindEnum.Receival, wiTY.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiY2WsTz2.getWiMoveNumber() > wiTY.getWiMoveNumber());

		assertEquals("From yard2 to wsTz2:", WiMoveKindEnum.VeslLoad, wiY2WsTz2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiWsTz2wsTz1.getWiMoveNumber() > wiY2WsTz2.getWiMoveNumber());

		assertEquals("From wsTz2 to wsTz1:", WiMoveKindEnum.VeslLoad, wiWsTz2wsTz1.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wi.getWiMoveNumber() > wiWsTz2wsTz1.getWiMoveNumber());

		assertEquals("From wsTz1 to vessel:", WiMoveKindEnum.VeslLoad, wi.getWiMoveKind());

		// yard1 is added after wsTz1, then a return to wsTz1 before the vessel. yard2 is now the
		// first plain stop and yard1 the last, so the legs from yard2 through the zones to yard1
		// become YardMove.
		prevMoveNumber = wi.calculateNewWiMoveNumberPrev();
		wiWsTz1Y1 = WorkInstruction.createWorkInstruction(_uyvTruck1, prevMoveNumber, _wq, 3, _pYard1);

		prevMoveNumber = wi.calculateNewWiMoveNumberPrev();
		wiY1WsTz1 = WorkInstruction.createWorkInstruction(_uyvTruck1, prevMoveNumber, _wq, 3, _pWsTz1);

		assertEquals("From truck to lsTz1:", WiMoveKindEnum.Receival, wiTLsTz1.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiTLsTz2.getWiMoveNumber() > wiTLsTz1.getWiMoveNumber());

		assertEquals("From lsTz1 to lsTz2:", WiMoveKindEnum.Receival, wiTLsTz2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiTY.getWiMoveNumber() > wiTLsTz2.getWiMoveNumber());

		assertEquals("From lsTz2 to yard2:", WiMoveKindEnum.Receival, wiTY.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiY2WsTz2.getWiMoveNumber() > wiTY.getWiMoveNumber());

		assertEquals("From yard2 to wsTz2:", WiMoveKindEnum.YardMove, wiY2WsTz2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiWsTz2wsTz1.getWiMoveNumber() > wiY2WsTz2.getWiMoveNumber());

		assertEquals("From wsTz2 to wsTz1:", WiMoveKindEnum.YardMove, wiWsTz2wsTz1.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiWsTz1Y1.getWiMoveNumber() > wiWsTz2wsTz1.getWiMoveNumber());

		assertEquals("From wsTz1 to yard1:", WiMoveKindEnum.YardMove, wiWsTz1Y1.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiY1WsTz1.getWiMoveNumber() > wiWsTz1Y1.getWiMoveNumber());

		assertEquals("From yard1 to wsTz1:", WiMoveKindEnum.VeslLoad, wiY1WsTz1.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wi.getWiMoveNumber() > wiY1WsTz1.getWiMoveNumber());

		assertEquals("From wsTz1 to vessel:", WiMoveKindEnum.VeslLoad, wi.getWiMoveKind());

		/*
		  * Truck---------------Rail
		  * Truck--------------Yard2
		  * Truck------------wsTz2--------Yard1
		  * 					     \		/
		  * 					      \	   /
		  * 						   \ /
		  * 						lsTz2 ---lsTz1
		  */

		wi = WorkInstruction.createWorkInstruction(_uyvTruck2, 1d, _wq, 4, _pRail);
		assertEquals("From truck to train:", WiMoveKindEnum.RailLoad, wi.getWiMoveKind());

		prevMoveNumber = wi.calculateNewWiMoveNumberPrev();
		wiTY = WorkInstruction.createWorkInstruction(_uyvTruck2, prevMoveNumber, _wq, 4, _pYard2);
		assertEquals("From truck to yard2:", WiMoveKindEnum.Receival, wiTY.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wi.getWiMoveNumber() > wiTY.getWiMoveNumber());

		assertEquals("From yard2 to train:", WiMoveKindEnum.RailLoad, wi.getWiMoveKind());

		// Same shape as the vessel case: a wsTz2 leg after yard2 and an lsTz2 leg before it.
		prevMoveNumber = wi.calculateNewWiMoveNumberPrev();
		wiY2WsTz2 = WorkInstruction.createWorkInstruction(_uyvTruck2, prevMoveNumber, _wq, 4, _pWsTz2);

		prevMoveNumber = wiTY.calculateNewWiMoveNumberPrev();
		wiTLsTz2 = WorkInstruction.createWorkInstruction(_uyvTruck2, prevMoveNumber, _wq, 4, _pLsTz2);
		assertEquals("From truck to lsTz2:", WiMoveKindEnum.Receival, wiTLsTz2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiTY.getWiMoveNumber() > wiTLsTz2.getWiMoveNumber());

		assertEquals("From lsTz2 to yard2:", WiMoveKindEnum.Receival, wiTY.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiY2WsTz2.getWiMoveNumber() > wiTY.getWiMoveNumber());

		assertEquals("From yard2 to wsTz2:", WiMoveKindEnum.RailLoad, wiY2WsTz2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wi.getWiMoveNumber() > wiY2WsTz2.getWiMoveNumber());

		assertEquals("From wsTz2 to train:", WiMoveKindEnum.RailLoad, wi.getWiMoveKind());

		// Adds wsTz1 and then lsTz1 before the rail leg; the second number is taken after the
		// first insert, so lsTz1 lands after wsTz1.
		prevMoveNumber = wi.calculateNewWiMoveNumberPrev();
		wiWsTz2wsTz1 = WorkInstruction.createWorkInstruction(_uyvTruck2, prevMoveNumber, _wq, 4, _pWsTz1);

		prevMoveNumber = wi.calculateNewWiMoveNumberPrev();
		WorkInstruction wiWsTz1LsTz1 = WorkInstruction.createWorkInstruction(_uyvTruck2, prevMoveNumber, _wq, 1, _pLsTz1);

		assertEquals("From truck to lsTz2:", WiMoveKindEnum.Receival, wiTLsTz2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiTY.getWiMoveNumber() > wiTLsTz2.getWiMoveNumber());

		assertEquals("From lsTz2 to yard2:", WiMoveKindEnum.Receival, wiTY.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiY2WsTz2.getWiMoveNumber() > wiTY.getWiMoveNumber());

		assertEquals("From yard2 to wsTz2:", WiMoveKindEnum.RailLoad, wiY2WsTz2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiWsTz2wsTz1.getWiMoveNumber() > wiY2WsTz2.getWiMoveNumber());

		assertEquals("From wsTz2 to wsTz1:", WiMoveKindEnum.RailLoad, wiWsTz2wsTz1.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiWsTz1LsTz1.getWiMoveNumber() > wiWsTz2wsTz1.getWiMoveNumber());

		assertEquals("From wsTz1 to lsTz1:", WiMoveKindEnum.RailLoad, wiWsTz1LsTz1.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wi.getWiMoveNumber() > wiWsTz1LsTz1.getWiMoveNumber());

		assertEquals("From lsTz1 to train:", WiMoveKindEnum.RailLoad, wi.getWiMoveKind());

		// yard1 goes right before the lsTz1 leg and becomes the last yard stop. The legs from
		// yard2 to yard1 become YardMove, while yard1 to lsTz1 and on to the train stay RailLoad.
		prevMoveNumber = wiWsTz1LsTz1.calculateNewWiMoveNumberPrev();
		wiWsTz1Y1 = WorkInstruction.createWorkInstruction(_uyvTruck2, prevMoveNumber, _wq, 4, _pYard1);

		assertEquals("From truck to lsTz2:", WiMoveKindEnum.Receival, wiTLsTz2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiTY.getWiMoveNumber() > wiTLsTz2.getWiMoveNumber());

		assertEquals("From lsTz2 to yard2:", WiMoveKindEnum.Receival, wiTY.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiY2WsTz2.getWiMoveNumber() > wiTY.getWiMoveNumber());

		assertEquals("From yard2 to wsTz2:", WiMoveKindEnum.YardMove, wiY2WsTz2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiWsTz2wsTz1.getWiMoveNumber() > wiY2WsTz2.getWiMoveNumber());

		assertEquals("From wsTz2 to wsTz1:", WiMoveKindEnum.YardMove, wiWsTz2wsTz1.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiWsTz1Y1.getWiMoveNumber() > wiWsTz2wsTz1.getWiMoveNumber());

		assertEquals("From wsTz1 to yard1:", WiMoveKindEnum.YardMove, wiWsTz1Y1.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiWsTz1LsTz1.getWiMoveNumber() > wiWsTz1Y1.getWiMoveNumber());

		assertEquals("From yard1 to lsTz1:", WiMoveKindEnum.RailLoad, wiWsTz1LsTz1.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wi.getWiMoveNumber() > wiWsTz1LsTz1.getWiMoveNumber());

		assertEquals("From lsTz1 to train:", WiMoveKindEnum.RailLoad, wi.getWiMoveKind());

		/*
		  * Rail---------------VESSEL
		  * Rail-------------Yard2
		  * Rail-----------wsTz2--------Yard1
		  * 					     \		/
		  * 					      \	   /
		  * 						   \ /
		  * 						lsTz2 ---lsTz1
		  */

		wi = WorkInstruction.createWorkInstruction(_uyvRail1, 1d, _wq, 5, _pVessel);
		assertEquals("From train to vessel:", WiMoveKindEnum.VeslLoad, wi.getWiMoveKind());

		prevMoveNumber = wi.calculateNewWiMoveNumberPrev();
		WorkInstruction wiRY2 = WorkInstruction.createWorkInstruction(_uyvRail1, prevMoveNumber, _wq, 5, _pYard2);
		assertEquals("From train to yard2:", WiMoveKindEnum.RailDisch, wiRY2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wi.getWiMoveNumber() > wiRY2.getWiMoveNumber());

		assertEquals("From yard2 to vessel:", WiMoveKindEnum.VeslLoad, wi.getWiMoveKind());

		prevMoveNumber = wi.calculateNewWiMoveNumberPrev();
		wiY2WsTz2 = WorkInstruction.createWorkInstruction(_uyvRail1, prevMoveNumber, _wq, 5, _pWsTz2);

		prevMoveNumber = wiRY2.calculateNewWiMoveNumberPrev();
		wiTLsTz2 = WorkInstruction.createWorkInstruction(_uyvRail1, prevMoveNumber, _wq, 5, _pLsTz2);
		assertEquals("From train to lsTz2:", WiMoveKindEnum.RailDisch, wiTLsTz2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiRY2.getWiMoveNumber() > wiTLsTz2.getWiMoveNumber());

		assertEquals("From lsTz2 to yard2:", WiMoveKindEnum.RailDisch, wiRY2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiY2WsTz2.getWiMoveNumber() > wiRY2.getWiMoveNumber());

		assertEquals("From yard2 to wsTz2:", WiMoveKindEnum.VeslLoad, wiY2WsTz2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wi.getWiMoveNumber() > wiY2WsTz2.getWiMoveNumber());

		assertEquals("From wsTz2 to vessel:", WiMoveKindEnum.VeslLoad, wi.getWiMoveKind());

		prevMoveNumber = wi.calculateNewWiMoveNumberPrev();
		wiWsTz2wsTz1 = WorkInstruction.createWorkInstruction(_uyvRail1, prevMoveNumber, _wq, 5, _pWsTz1);

		prevMoveNumber = wiTLsTz2.calculateNewWiMoveNumberPrev();
		wiTLsTz1 = WorkInstruction.createWorkInstruction(_uyvRail1, prevMoveNumber, _wq, 5, _pLsTz1);
		assertEquals("From train to lsTz1:", WiMoveKindEnum.RailDisch, wiTLsTz1.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiTLsTz2.getWiMoveNumber() > wiTLsTz1.getWiMoveNumber());

		assertEquals("From lsTz1 to lsTz2:", WiMoveKindEnum.RailDisch, wiTLsTz2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiRY2.getWiMoveNumber() > wiTLsTz2.getWiMoveNumber());

		assertEquals("From lsTz2 to yard2:", WiMoveKindEnum.RailDisch, wiRY2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiY2WsTz2.getWiMoveNumber() > wiRY2.getWiMoveNumber());

		assertEquals("From yard2 to wsTz2:", WiMoveKindEnum.VeslLoad, wiY2WsTz2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiWsTz2wsTz1.getWiMoveNumber() > wiY2WsTz2.getWiMoveNumber());

		assertEquals("From wsTz2 to wsTz1:", WiMoveKindEnum.VeslLoad, wiWsTz2wsTz1.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wi.getWiMoveNumber() > wiWsTz2wsTz1.getWiMoveNumber());

		assertEquals("From wsTz1 to vessel:", WiMoveKindEnum.VeslLoad, wi.getWiMoveKind());

		prevMoveNumber = wi.calculateNewWiMoveNumberPrev();
		wiWsTz1Y1 = WorkInstruction.createWorkInstruction(_uyvRail1, prevMoveNumber, _wq, 5, _pYard1);

		prevMoveNumber = wi.calculateNewWiMoveNumberPrev();
		wiY1WsTz1 = WorkInstruction.createWorkInstruction(_uyvRail1, prevMoveNumber, _wq, 5, _pWsTz1);

		assertEquals("From train to lsTz1:", WiMoveKindEnum.RailDisch, wiTLsTz1.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiTLsTz2.getWiMoveNumber() > wiTLsTz1.getWiMoveNumber());

		assertEquals("From lsTz1 to lsTz2:", WiMoveKindEnum.RailDisch, wiTLsTz2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiRY2.getWiMoveNumber() > wiTLsTz2.getWiMoveNumber());

		assertEquals("From lsTz2 to yard2:", WiMoveKindEnum.RailDisch, wiRY2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiY2WsTz2.getWiMoveNumber() > wiRY2.getWiMoveNumber());

		assertEquals("From yard2 to wsTz2:", WiMoveKindEnum.YardMove, wiY2WsTz2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiWsTz2wsTz1.getWiMoveNumber() > wiY2WsTz2.getWiMoveNumber());

		assertEquals("From wsTz2 to wsTz1:", WiMoveKindEnum.YardMove, wiWsTz2wsTz1.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiWsTz1Y1.getWiMoveNumber() > wiWsTz2wsTz1.getWiMoveNumber());

		assertEquals("From wsTz1 to yard1:", WiMoveKindEnum.YardMove, wiWsTz1Y1.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiY1WsTz1.getWiMoveNumber() > wiWsTz1Y1.getWiMoveNumber());

		assertEquals("From yard1 to wsTz1:", WiMoveKindEnum.VeslLoad, wiY1WsTz1.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wi.getWiMoveNumber() > wiY1WsTz1.getWiMoveNumber());

		assertEquals("From wsTz1 to vessel:", WiMoveKindEnum.VeslLoad, wi.getWiMoveKind());

		/*
		  * Rail---------------Truck
		  * Rail-------------Yard1
		  * Rail-----------lsTz1--------------Yard2
		  * 						   \		/
		  * 							\	   /
		  * 						   wsTz2 --wsTz1
		  */

		wi = WorkInstruction.createWorkInstruction(_uyvRail2, 1d, _wq, 6, _pTruck);
		assertEquals("From train to truck:", WiMoveKindEnum.RailDisch, wi.getWiMoveKind());

		prevMoveNumber = wi.calculateNewWiMoveNumberPrev();
		WorkInstruction wiRY1 = WorkInstruction.createWorkInstruction(_uyvRail2, prevMoveNumber, _wq, 6, _pYard1);
		assertEquals("From train to yard1:", WiMoveKindEnum.RailDisch, wiRY1.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wi.getWiMoveNumber() > wiRY1.getWiMoveNumber());

		assertEquals("From yard1 to truck:", WiMoveKindEnum.Delivery, wi.getWiMoveKind());

		// lsTz1 is added on both sides of yard1: after it from wi's gap, and before it from
		// wiRY1's gap.
		prevMoveNumber = wi.calculateNewWiMoveNumberPrev();
		WorkInstruction wiY1LsTz1 = WorkInstruction.createWorkInstruction(_uyvRail2, prevMoveNumber, _wq, 6, _pLsTz1);

		prevMoveNumber = wiRY1.calculateNewWiMoveNumberPrev();
		WorkInstruction wiRLsTz1 = WorkInstruction.createWorkInstruction(_uyvRail2, prevMoveNumber, _wq, 6, _pLsTz1);
		assertEquals("From train to lsTz1:", WiMoveKindEnum.RailDisch, wiRLsTz1.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiRY1.getWiMoveNumber() > wiRLsTz1.getWiMoveNumber());

		assertEquals("From lsTz1 to yard1:", WiMoveKindEnum.RailDisch, wiRY1.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiY1LsTz1.getWiMoveNumber() > wiRY1.getWiMoveNumber());

		assertEquals("From yard1 to lsTz1:", WiMoveKindEnum.Delivery, wiY1LsTz1.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wi.getWiMoveNumber() > wiY1LsTz1.getWiMoveNumber());

		assertEquals("From lsTz1 to truck:", WiMoveKindEnum.Delivery, wi.getWiMoveKind());

		// All four numbers come from wiY1LsTz1's gap. Each lands between the previous insert and
		// wiY1LsTz1, so the legs line up in creation order: yard1 to wsTz1, wsTz1 to wsTz2, wsTz2
		// to yard2, yard2 to lsTz2.
		prevMoveNumber = wiY1LsTz1.calculateNewWiMoveNumberPrev();
		wiY1WsTz1 = WorkInstruction.createWorkInstruction(_uyvRail2, prevMoveNumber, _wq, 6, _pWsTz1);

		prevMoveNumber = wiY1LsTz1.calculateNewWiMoveNumberPrev();
		WorkInstruction wiWsTz1WsTz2 = WorkInstruction.createWorkInstruction(_uyvRail2, prevMoveNumber, _wq, 6, _pWsTz2);

		prevMoveNumber = wiY1LsTz1.calculateNewWiMoveNumberPrev();
		wiWsTz2Y2 = WorkInstruction.createWorkInstruction(_uyvRail2, prevMoveNumber, _wq, 6, _pYard2);

		prevMoveNumber = wiY1LsTz1.calculateNewWiMoveNumberPrev();
		WorkInstruction wiY2LsTz2 = WorkInstruction.createWorkInstruction(_uyvRail2, prevMoveNumber, _wq, 6, _pLsTz2);

		// yard1 is the first plain stop and yard2 the last. The legs between them are YardMove,
		// legs after yard2 are Delivery, and legs before yard1 keep RailDisch.
		assertEquals("From train to lsTz1:", WiMoveKindEnum.RailDisch, wiRLsTz1.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiRY1.getWiMoveNumber() > wiRLsTz1.getWiMoveNumber());

		assertEquals("From lsTz1 to yard1:", WiMoveKindEnum.RailDisch, wiRY1.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiY1WsTz1.getWiMoveNumber() > wiRY1.getWiMoveNumber());

		assertEquals("From yard1 to wsTz1:", WiMoveKindEnum.YardMove, wiY1WsTz1.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiWsTz1WsTz2.getWiMoveNumber() > wiY1WsTz1.getWiMoveNumber());

		assertEquals("From wsTz1 to wsTz2:", WiMoveKindEnum.YardMove, wiWsTz1WsTz2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiWsTz2Y2.getWiMoveNumber() > wiWsTz1WsTz2.getWiMoveNumber());

		assertEquals("From wsTz2 to yard2:", WiMoveKindEnum.YardMove, wiWsTz2Y2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiY2LsTz2.getWiMoveNumber() > wiWsTz2Y2.getWiMoveNumber());

		assertEquals("From yard2 to lsTz2:", WiMoveKindEnum.Delivery, wiY2LsTz2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiY1LsTz1.getWiMoveNumber() > wiY2LsTz2.getWiMoveNumber());

		assertEquals("From lsTz2 to lsTz1:", WiMoveKindEnum.Delivery, wiY1LsTz1.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wi.getWiMoveNumber() > wiY1LsTz1.getWiMoveNumber());

		assertEquals("From lsTz1 to truck:", WiMoveKindEnum.Delivery, wi.getWiMoveKind());

		// Adds yard11 right after yard1 and yard21 right before yard2; the assertions expect legs
		// between plain yard slots to be YardMove too, with the ends of the chain unchanged.
		prevMoveNumber = wiY1WsTz1.calculateNewWiMoveNumberPrev();
		WorkInstruction wiY1Y11 = WorkInstruction.createWorkInstruction(_uyvRail2, prevMoveNumber, _wq, 6, _pYard11);

		prevMoveNumber = wiWsTz2Y2.calculateNewWiMoveNumberPrev();
		WorkInstruction wiY21Y2 = WorkInstruction.createWorkInstruction(_uyvRail2, prevMoveNumber, _wq, 6, _pYard21);

		assertEquals("From train to lsTz1:", WiMoveKindEnum.RailDisch, wiRLsTz1.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiRY1.getWiMoveNumber() > wiRLsTz1.getWiMoveNumber());

		assertEquals("From lsTz1 to yard1:", WiMoveKindEnum.RailDisch, wiRY1.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiY1Y11.getWiMoveNumber() > wiRY1.getWiMoveNumber());

		assertEquals("From yard1 to yard11:", WiMoveKindEnum.YardMove, wiY1Y11.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiY1WsTz1.getWiMoveNumber() > wiY1Y11.getWiMoveNumber());

		assertEquals("From yard11 to wsTz1:", WiMoveKindEnum.YardMove, wiY1WsTz1.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiWsTz1WsTz2.getWiMoveNumber() > wiY1WsTz1.getWiMoveNumber());

		assertEquals("From wsTz1 to wsTz2:", WiMoveKindEnum.YardMove, wiWsTz1WsTz2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiY21Y2.getWiMoveNumber() > wiWsTz1WsTz2.getWiMoveNumber());

		assertEquals("From wsTz2 to yard21:", WiMoveKindEnum.YardMove, wiY21Y2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiWsTz2Y2.getWiMoveNumber() > wiY21Y2.getWiMoveNumber());

		assertEquals("From yard21 to yard2:", WiMoveKindEnum.YardMove, wiWsTz2Y2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiY2LsTz2.getWiMoveNumber() > wiWsTz2Y2.getWiMoveNumber());

		assertEquals("From yard2 to lsTz2:", WiMoveKindEnum.Delivery, wiY2LsTz2.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wiY1LsTz1.getWiMoveNumber() > wiY2LsTz2.getWiMoveNumber());

		assertEquals("From lsTz2 to lsTz1:", WiMoveKindEnum.Delivery, wiY1LsTz1.getWiMoveKind());
		assertTrue("Expected move number to be great than:", wi.getWiMoveNumber() > wiY1LsTz1.getWiMoveNumber());

		assertEquals("From lsTz1 to truck:", WiMoveKindEnum.Delivery, wi.getWiMoveKind());

		//UFV changes position to lsTz2 simulating that it has reached last known position
		//but wi is not updated yet to the next position.
		LocPosition pos = _ufvTruck3.getUfvLastKnownPosition();
		// Changes only the bin of the returned position, in place; no instruction is updated.
		pos.setPosBin(_pLsTz2.getPosBin());
		wi = WorkInstruction.createWorkInstruction(_uyvTruck3, 1d, _wq, 3, _pYard21);
		// Sets up wi as a gate move with two long values, yard21 as its position, null and
		// Receival; the kind asserted below matches the one passed here.
		InventoryTestUtils.setupTestDeliveryGateMove(wi, 10l, 11l, _pYard21, null, WiMoveKindEnum.Receival);
		// The Next variant supplies the number for the split leg. The assertions expect wi to stay
		// Receival and the split leg to yard2 to be YardMove.
		Double nextMoveNumber = wi.calculateNewWiMoveNumberNext();
		WorkInstruction wiSplitMove = WorkInstruction.createWorkInstruction(_uyvTruck3, nextMoveNumber, _wq, 4, _pYard2);
		assertEquals("From truck to yard1:", WiMoveKindEnum.Receival, wi.getWiMoveKind());
		assertEquals("From yard1 to Yard2:", WiMoveKindEnum.YardMove, wiSplitMove.getWiMoveKind());


		// The last known position is set to yard11 before the truck leg is built. A yard1 leg is
		// then inserted before it: the truck leg stays Delivery, and the inserted yard-to-yard leg
		// is YardMove.
		_ufvYard1.updateLastKnownPositionForCargo(_pYard11);
		wi = WorkInstruction.createWorkInstruction(_uyvYard1, 1d, _wq, 6, _pTruck);
		InventoryTestUtils.setupTestDeliveryGateMove(wi, 12l, 12l, _pTruck, null, WiMoveKindEnum.Delivery);
		assertEquals("From yard1 to truck:", WiMoveKindEnum.Delivery, wi.getWiMoveKind());
		prevMoveNumber = wi.calculateNewWiMoveNumberPrev();
		wiSplitMove = WorkInstruction.createWorkInstruction(_uyvYard1, prevMoveNumber, _wq, 6, _pYard1);
		assertEquals("From yard1 to yard2:", WiMoveKindEnum.Delivery, wi.getWiMoveKind());
		assertEquals("From yard2 to Truck:", WiMoveKindEnum.YardMove, wiSplitMove.getWiMoveKind());

        endHibernate();
	}

	/**
	 * This test simulates that after the move has been created, the UFV has moved
	 * without application able to update WI position. WI should calculate the new
	 * move kind.
	 */
	public void testMoveKindCalcsWhenUfvLastKnownPosChanged(){
		startHibernateAtYard1111();
		// Yard1 to yard2 move. UFV last known is at yard1
		WorkInstruction wi = WorkInstruction.createWorkInstruction(_uyvYard, 1d, _wq, 1, _pYard2);
		assertEquals("From yard1 to yard2:", WiMoveKindEnum.YardMove, wi.getWiMoveKind());
		// 0.5 is below 1.0, so wiInsert becomes the first leg and wi now runs from wsTz1 to yard2.
		WorkInstruction wiInsert = WorkInstruction.createWorkInstruction(_uyvYard, 0.5d, _wq, 2, _pWsTz1);
		assertEquals("Insert from yard1 to WsTz1:", WiMoveKindEnum.YardMove, wiInsert.getWiMoveKind());

		//Insert WI moved the UFV to WsTz1
		_ufvYard.updateLastKnownPositionForCargo(_pWsTz1);
		//Change dest of original from yard2 to wstz2
		wi.updateWiPosition(_pWsTz2);
		// 2.0 is above wi's 1.0, so wiAppend follows wi, which now ends at wsTz2; with the unit
		// recorded at wsTz1, the appended leg is expected as YardMove.
		WorkInstruction wiAppend = WorkInstruction.createWorkInstruction(_uyvYard, 2d, _wq, 3, _pYard2);
		assertEquals("Append from WsTz2 to yard2:", WiMoveKindEnum.YardMove, wiAppend.getWiMoveKind());
		endHibernate();
	}

	/*
	 * This test simulates an update of the destination position after the original WI create. This
	 * would result in changing of move kind. Ensure that the changes are reflected.
	  */
	public void testMoveKindCalcsWhenWiToPosChanged(){
		startHibernateAtYard1111();
		//Vessel to wsTz1
		WorkInstruction wi = WorkInstruction.createWorkInstruction(_uyvVessel1, 1d, _wq, 1, _pWsTz1);
		assertEquals("From yard1 to WsTz1:", WiMoveKindEnum.VeslDisch, wi.getWiMoveKind());
		WorkInstruction wi2 = WorkInstruction.createWorkInstruction(_uyvVessel1, 2d, _wq, 2, _pWsTz2);
		assertEquals("Append from WsTz1 to WsTz2:", WiMoveKindEnum.VeslDisch, wi2.getWiMoveKind());
		WorkInstruction wi3 = WorkInstruction.createWorkInstruction(_uyvVessel1, 3d, _wq, 3, _pYard2);
		assertEquals("Append from WsTz2 to yard2:", WiMoveKindEnum.VeslDisch, wi3.getWiMoveKind());

		// Called with 2.0, wi2's move number. The assertions expect the returned leg to end at
		// yard1. They also expect wi3, which now starts after a plain yard stop, to be recomputed
		// as YardMove without being touched directly.
		wi2 = WorkInstruction.createOrUpdateWorkInstructionToPosition(_uyvVessel1, 2d, _wq, _pYard1);
		assertEquals("Wi2 changes destination from WsTz2 to yard1:", WiMoveKindEnum.VeslDisch, wi2.getWiMoveKind());
		assertEquals("Wi3 changes move kind from VeslDisch to YardMove:", WiMoveKindEnum.YardMove, wi3.getWiMoveKind());
		endHibernate();
	}


	/**
	 * Returns null when no name is given; otherwise returns the lsTz built on inAscBlock with
	 * RailLoad, RailDisch, Receival and Delivery registered. Both branches register those same
	 * four kinds. With inIsLsForRail set, the first ABM_STACK bin under the zone also has its
	 * stack status found or created and its rack status updated to true.
	 */
	@Nullable
	public static StackBlock initLsTzs(@NotNull final StackBlock inAscBlock, @Nullable final String inAscLsTzName, boolean inIsLsForRail) {
		StackBlock lsTz = null;
		if (inAscLsTzName != null) {
			if (inIsLsForRail) {
				lsTz = ControlTestUtils.initLsTz(inAscBlock, inAscLsTzName, new WiMoveKindEnum[]{WiMoveKindEnum.RailLoad,
				                                                                                  WiMoveKindEnum.RailDisch,
				                                                                                     WiMoveKindEnum.Receival,
				                                                                                  WiMoveKindEnum.Delivery});
				List<AbstractBin> tpStacks = lsTz.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
				// get(0) throws if the zone has no bin of that type, so the rail branch needs at
				// least one.
				AbstractBin rackBin = tpStacks.get(0);
				StackStatus status = YardTestUtils.findOrCreateStackStatus(rackBin);
				StackStatusUtils.updateRackStatus(status, true);
				// Flushes the status change so later queries in the same session see it.
				HibernateApi.getInstance().flush();
			} else {
				lsTz = ControlTestUtils.initLsTz(inAscBlock, inAscLsTzName, new WiMoveKindEnum[]{WiMoveKindEnum.RailLoad,
				                                                                                  WiMoveKindEnum.RailDisch,
				                                                                                  WiMoveKindEnum.Receival,
				                                                                                  WiMoveKindEnum.Delivery});
			}
		}

		return lsTz;
	}

	/**
	 * Deletes every WorkInstruction whose WI_UYV equals the given yard visit key in one
	 * domain-query delete. Callers that keep the visit loaded also clear its instruction list, as
	 * testMoveKindCalcs does.
	 */
	private static void purgeWi(Serializable inUyvGkey) {
		final DomainQuery delWiByUyvGkey = QueryUtils.createDomainQuery("WorkInstruction")
													 .addDqPredicate(PredicateFactory.eq(MovesField.WI_UYV, inUyvGkey));
		HibernateApi.getInstance().deleteByDomainQuery(delWiByUyvGkey);
	}
}
