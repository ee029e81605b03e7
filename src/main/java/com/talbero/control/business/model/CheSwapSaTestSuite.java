/*
 * Tests that CheSwap records survive being saved and reloaded across separate Hibernate sessions.
 * It purges earlier moves, then creates three CHEs with work assignments and a planned yard move
 * for one unit. It saves one full swap and one partial swap, reloads them and compares their
 * fields. It then deletes one AGV and checks that both swaps still load. Finally it purges every
 * swap and confirms the deleted AGV's old work assignment still exists before removing it. Each
 * startHibernateAtYard1111/endHibernate pair is one session, so each step reads what the previous
 * session ended with.
 */
package com.talbero.control.business.model;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.atoms.CheSwapStatusEnum;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitYardVisit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class CheSwapSaTestSuite extends BaseControlTestCase {

	public CheSwapSaTestSuite(String inS) {
		super(inS);
	}

	public void testCreationDeletionOfCheSwapEntity() throws BizViolation {
		//Initialize data
		startHibernateAtYard1111();
		// The purge runs in its own session, which is closed before setup, so the setup session
		// starts from purged moves and history.
		ControlTestUtils.purgeMovesAndHistory();
		endHibernate();

		startHibernateAtYard1111();
		final Che agv1 = ControlTestUtils.initAgvChe("AGV1");
		final Che agv2 = ControlTestUtils.initAgvChe("AGV2");
		final Che asc1 = ControlTestUtils.initAscChe("ASC1");
		final WorkAssignment agv1OldWa = WorkAssignment.create(agv1);
		final WorkAssignment agv2OldWa = WorkAssignment.create(agv2);
		final WorkAssignment ascPendingWa = WorkAssignment.create(asc1);

		final String unitId = "TSTU0000010";

		// Any unit with this equipment id is removed first, so createUnitInYard does not meet an
		// existing unit with the same id.
		InventoryTestUtils.purgeUnitsByEqId(unitId);
		UnitYardVisit uyv = ControlTestUtils.createUnitInYard(unitId, "4200", getYrd1111().getLocId());
		WorkInstruction wi = ControlTestUtils.planUnitYardMoveRegardlessOfSlot(uyv, "SomeYardLoc");

		//Start swap
		CheSwap swap = CheSwap.create(agv1, agv1OldWa, agv2, agv2OldWa, asc1, wi, ascPendingWa);

		// This swap simulates an init situation with only the toChe and the related ASC,
		// without a fromChe and without a pending work assignment for the ASC
		CheSwap swapAscInit = CheSwap.create(null, null, agv2, agv2OldWa, asc1, wi, null);

		// Ending the session here means the hydrate calls below run in a new session rather than
		// on the objects built above.
		endHibernate();

		//Read swap from DB
		startHibernateAtYard1111();
		CheSwap swapLoaded = CheSwap.hydrate(swap.getPrimaryKey());
		LOGGER.info("Saved then loaded from DB: " + swapLoaded.describeCheSwap());
		assertEquals(swapLoaded.getCswFromChe(), agv1);
		assertEquals(swapLoaded.getCswFromCheOldWa(), agv1OldWa);
		// No new work assignments were given to create, so all three new-assignment fields are
		// expected to load as null.
		assertEquals(swapLoaded.getCswFromCheNewWa(), null);
		assertEquals(swapLoaded.getCswToChe(), agv2);
		assertEquals(swapLoaded.getCswToCheOldWa(), agv2OldWa);
		assertEquals(swapLoaded.getCswToCheNewWa(), null);
		assertEquals(swapLoaded.getCswRelatedChe(), asc1);
		assertEquals(swapLoaded.getCswRelatedWiGkey(), wi.getWiGkey());
		// The swap holds the unit id as its own value, and it must equal the id the unit was
		// created with.
		assertEquals(swapLoaded.getCswRelatedUnitId(), "TSTU0000010");
		assertEquals(swapLoaded.getCswRelatedCheNewWa(), ascPendingWa);
		assertEquals(swapLoaded.getCswStatus(), CheSwapStatusEnum.NEW);
		
		CheSwap swapAscInitLoaded = CheSwap.hydrate(swapAscInit.getPrimaryKey());
		LOGGER.info("Saved then loaded from DB: " + swapAscInitLoaded.describeCheSwap());
		
		endHibernate();

		//Delete AGV1
		startHibernateAtYard1111();
		// agv1 was built in an earlier session, so it is refreshed into this session before it is
		// deleted.
		_hibernateApi.refresh(agv1);
		_hibernateApi.delete(agv1);
		endHibernate();

		//Swaps referencing the deleted AGV must still be loadable
		startHibernateAtYard1111();
		swapLoaded = CheSwap.hydrate(swap.getPrimaryKey());
		assertNotNull(swapLoaded);
		
		swapAscInitLoaded = CheSwap.hydrate(swapAscInit.getPrimaryKey());
		assertNotNull(swapAscInitLoaded);
		
		// Delete all Swaps
		ControlTestUtils.purgeAllCheSwaps();
		endHibernate();

		//Verify all swaps deleted including dangling one from before
		startHibernateAtYard1111();
		// get returns null once a row is gone, so these asserts show the purge also removed the
		// swap whose fromChe was deleted.
		assertNull("CheSwap " + swap.getPrimaryKey() + " purged", _hibernateApi.get(CheSwap.class, swap.getPrimaryKey()));
		assertNull("CheSwap " + swapAscInit.getPrimaryKey() + " purged", _hibernateApi.get(CheSwap.class, swapAscInit.getPrimaryKey()));

		//Verify the work assignment of the deleted AGV still exists, then delete it
		WorkAssignment agv1OldWaAfterCheDeletion = WorkAssignment.hydrate(agv1OldWa.getPrimaryKey());
		assertNotNull(agv1OldWaAfterCheDeletion);
		_hibernateApi.delete(agv1OldWaAfterCheDeletion);
		endHibernate();

	}

	/**
	 * The level is set to INFO so that the describeCheSwap log lines above are written.
	 */
	private static final Logger LOGGER = Logger.getLogger(CheSwapSaTestSuite.class);

	static {
		LOGGER.setLevel(Level.INFO);
	}
}
