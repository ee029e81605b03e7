package com.talbero.control.business.dispatch;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitYardVisit;

import java.io.Serializable;
import org.jetbrains.annotations.NotNull;

/**
 * Each test plans its moves in one session, closes it, then checks and validates in a fresh
 * session, so the validator sees what was written rather than objects still held in the planning
 * session.
 */
public class DispatchValidatorSaTestSuite extends DispatchValidatorTestData {

	/**
	 * Creates a dispatch move from one transfer zone to another. 
	 * 
	 * @param inCheKindEnum the kind forced on the yard crane
	 * @throws BizViolation
	 */
	private void initiateTestDispatchFromTzToAnotherTz(@NotNull CheKindEnum inCheKindEnum) throws BizViolation {

		// This helper opens its own session, so the caller must not already hold one.
		startHibernateAtYard1111();

		BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
		testData.initYardAndChes();

		// Any unit left with this id is removed before creating it again, so repeated runs start
		// from the same yard state.
		ControlTestUtils.purgeUnit(testData.getUnitId());

		// Planning here starts from a unit already standing at the origin transfer zone position,
		// unlike the public tests, which start from the plain origin.
		UnitYardVisit uyv = ControlTestUtils.createUnitInYard(testData.getUnitId(), "4200", testData.getOriginTzPosition());
		Serializable wiGkey = ControlTestUtils.planUnitYardMove(uyv, testData.getDestinationTzPosition()).getWiGkey();
        // Closing and reopening the session makes hydrate below load the work instruction from the
        // database instead of reusing the instance just planned.
        endHibernate();
        startHibernateAtYard1111();

		WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
		// Both ends must be waterside transfer points. Otherwise the error asserted below would
		// not test the transfer-zone-to-transfer-zone case.
		assertTrue("WorkInstruction from position should be a TZ position",
				wi.getWiFromPosition().isWatersideTransferPoint());
		assertTrue("WorkInstruction to position should be a TZ position",
				wi.getWiToPosition().isWatersideTransferPoint());

		// The fetch crane is changed in the current session just before validation, so the crane
		// kind under test comes only from the argument.
		Che yardCrane = testData.getFetchChe();
		// force one of the different ASC kind of cranes
		yardCrane.updateCheKindEnum(inCheKindEnum);
		// The crane is marked automated together with the forced kind.
		yardCrane.setCheIsAutomated(true);
		
		// The move cannot be dispatched because both from pos/ to pos are TZ position 
		// belong to different blocks
		BizViolation bv = _unladenDispatchValidator.validateDispatch(yardCrane, wi);
		// The expected key says the two transfer zone positions are not in the same stowage block.
		assertEquals("Expected Error message ",
				ControlPropertyKeys.DISPATCH_VALIDATE_FROM_TO_POS_NOT_SAME_STOWAGE_BLOCK, 
				bv.getMessageKey());
		endHibernate();
	}
	/**
	 * Dispatch of ASC to load a container for an AGV, which will transport it directly to another ASC, should not be allowed until
	 * the AGV's work assignment has been dispatched as well. This method tests the case that the AGV has *not* been dispatched.
	 */
	public void testDispatchAscInitiatedMoveToDirectNoAgvArriving() throws BizViolation {
		// These are declared outside the try so the keys and test data are still reachable after
		// the planning session is closed.
		Serializable wiAscGkey = null;
        Serializable wiAgvGkey = null;
		BasicInterBlockJobTestData testData = null;
        // plan the ASC move to the transfer zone and the AGV move from there on to the destination
        startHibernateAtYard1111();
        try {
            testData = BasicInterBlockJobTestData.getTestData();
            testData.initYardAndChes();
            ControlTestUtils.purgeUnit(testData.getUnitId());
            // create unit in the yard
            UnitYardVisit uyv = ControlTestUtils.createUnitInYard(testData.getUnitId(), "4200", testData.getOrigin());

            // Two moves are planned for the same unit visit: first from the origin to the transfer
            // zone, then from the transfer zone to the destination. The second is expected to
            // become the next move of the first.
            WorkInstruction ascWi = ControlTestUtils.planUnitYardMove(uyv, testData.getOriginTzPosition());
            wiAscGkey = ascWi.getWiGkey();

            WorkInstruction agvWi = ControlTestUtils.planUnitYardMove(uyv, testData.getDestination());
            wiAgvGkey = agvWi.getWiGkey();

            // The AGV move is renumbered with the value from calculateNewWiMoveNumberNext. The
            // assert means the test fails at this point unless that number is above 1.0.
            Double nextWiMoveNumber = agvWi.calculateNewWiMoveNumberNext();
            assertTrue("The next move number should be greater than '1.0'", (nextWiMoveNumber > 1.0));
            agvWi.updateWiMoveNumber(nextWiMoveNumber);

        } finally {
            endHibernate();
        }
        // These checks run after the session is closed and confirm that planning gave both moves a
        // key before the second session hydrates them.
        assertNotNull("The WI for the ASC should have been created", wiAscGkey);
        assertNotNull("The WI for the AGV should have been created", wiAgvGkey);
        assertNotNull("Test data should have been created", testData);

        startHibernateAtYard1111();
        try {
            // retrieve work instructions from database
            WorkInstruction ascWi = WorkInstruction.hydrate(wiAscGkey);
            // Together these checks pin the ASC move to start outside a transfer zone and end at a
            // transfer zone position that is not a rack.
            assertFalse("ASC wi from position should not be a TZ position",
                    ascWi.getWiFromPosition().isWatersideTransferPoint());
            assertTrue("ASC wi to position should not be a TZ position",
                    ascWi.getWiToPosition().isWatersideTransferPoint());
            assertFalse("ASC wi to position should be a direct transfer point",
                    ascWi.getWiToPosition().isRack());

            WorkInstruction agvWi = WorkInstruction.hydrate(wiAgvGkey);
            // The AGV move must start at a transfer zone and end outside one, at a position that
            // is not a rack.
            assertTrue("AGV wi from position should be a TZ position",
                    agvWi.getWiFromPosition().isWatersideTransferPoint());
            assertFalse("AGV wi to position should not be a TZ position",
                    agvWi.getWiToPosition().isWatersideTransferPoint());
            // This null work assignment is the condition under test: the AGV move has never been
            // given to a carrier.
            assertNull("The AGV should not have been dispatched for this wi",
                    agvWi.getWiItvWorkAssignment());
            assertFalse("The AGV wi to position should be a direct transfer point",
                    agvWi.getWiToPosition().isRack());

            // make sure ASC WI has AGV WI chained to it (i.e. transfer point)
            WorkInstruction nextWi = ascWi.getNextWorkInstruction();
            // The validator is handed only the ASC move. This link from the ASC move to the AGV
            // move is what ties the two together, so the test stops here if planning did not chain
            // them.
            assertNotNull("The ASC wi should be chained to the AGV wi (it's next wi is null)", nextWi);
            assertEquals("The AGV wi should be chained to the ASC wi", nextWi.getWiGkey(), agvWi.getWiGkey());

            // dispatch should not be allowed
            BizViolation bv = _unladenDispatchValidator.validateDispatch(testData.getFetchChe(), ascWi);
            // If validateDispatch returns null, getMessageKey throws a NullPointerException, and
            // the test errors instead of failing the assertion.
            assertEquals("Expected Error message ",
                    ControlPropertyKeys.DISPATCH_VALIDATE_ASC_OUTBOUND_DISPATCH_YET_AGV_NOT_DISPATCHED,
                    bv.getMessageKey());
        } finally {
            endHibernate();
        }
	}
	/**
	 * Dispatch of ASC to load a container for an AGV, which will transport it directly to another ASC, should not be allowed until
	 * the AGV's work assignment has been dispatched as well. This method tests the case that the AGV's work assignment was rejected.
	 */
	public void testDispatchAscInitiatedMoveToDirectAgvWaRejected() throws BizViolation {
		// Each test loads its own model name before opening a session. The name is passed through
		// as given.
		changeModelForYard1111("DV86955_1");

		Serializable wiAscGkey = null;
        Serializable wiAgvGkey = null;
		BasicInterBlockJobTestData testData = null;
        // plan the ASC move to the transfer zone and the AGV move from there on to the destination
        startHibernateAtYard1111();
        try {
            testData = BasicInterBlockJobTestData.getTestData();
            testData.initYardAndChes();
            ControlTestUtils.purgeUnit(testData.getUnitId());
            // create unit in the yard
            UnitYardVisit uyv = ControlTestUtils.createUnitInYard(testData.getUnitId(), "4200", testData.getOrigin());

            WorkInstruction ascWi = ControlTestUtils.planUnitYardMove(uyv, testData.getOriginTzPosition());
            wiAscGkey = ascWi.getWiGkey();

            WorkInstruction agvWi = ControlTestUtils.planUnitYardMove(uyv, testData.getDestination());
            wiAgvGkey = agvWi.getWiGkey();

            Double nextWiMoveNumber = agvWi.calculateNewWiMoveNumberNext();
            assertTrue("The next move number should be greater than '1.0'", (nextWiMoveNumber > 1.0));
            agvWi.updateWiMoveNumber(nextWiMoveNumber);

            // Create an AGV work assignment right now
            WorkAssignment agvWa = getWorkAssignmentManager()
                .createPendingDispatchWorkAssignment(testData.getCarryChe(), WaMovePurposeEnum.ITV_RECEIVE);
            // The assignment is created as pending dispatch, and its status is overwritten before
            // it is linked. The validator therefore sees REJECTED, not the pending state.
            agvWa.setWorkassignmentStatusEnum(WaStatusEnum.REJECTED);
            // The assignment is linked in the same session, so closing the session stores it
            // together with the renumbered move.
            agvWi.updateWiItvWorkAssignment(agvWa);

        } finally {
            endHibernate();
        }
        assertNotNull("The WI for the ASC should have been created", wiAscGkey);
        assertNotNull("The WI for the AGV should have been created", wiAgvGkey);
        assertNotNull("Test data should have been created", testData);

        startHibernateAtYard1111();
        try {
            // retrieve work instructions from database
            WorkInstruction ascWi = WorkInstruction.hydrate(wiAscGkey);
            assertFalse("ASC wi from position should not be a TZ position",
                    ascWi.getWiFromPosition().isWatersideTransferPoint());
            assertTrue("ASC wi to position should not be a TZ position",
                    ascWi.getWiToPosition().isWatersideTransferPoint());
            assertFalse("ASC wi to position should be a direct transfer point",
                    ascWi.getWiToPosition().isRack());

            WorkInstruction agvWi = WorkInstruction.hydrate(wiAgvGkey);
            assertTrue("AGV wi from position should be a TZ position",
                    agvWi.getWiFromPosition().isWatersideTransferPoint());
            assertFalse("AGV wi to position should not be a TZ position",
                    agvWi.getWiToPosition().isWatersideTransferPoint());
            // Unlike the undispatched case, the AGV move now carries a work assignment. The error
            // expected below has to come from the assignment's status, not from its absence.
            assertNotNull("The AGV should have been dispatched for this wi",
                    agvWi.getWiItvWorkAssignment());
            // Assert that AGV work assignment is in rejected status
            assertEquals("AGV work assignment status enum should be REJECTED",
            		agvWi.getWiItvWorkAssignment().getWorkassignmentStatusEnum(), WaStatusEnum.REJECTED );
            assertFalse("The AGV wi to position should be a direct transfer point",
                    agvWi.getWiToPosition().isRack());

            // make sure ASC WI has AGV WI chained to it (i.e. transfer point)
            WorkInstruction nextWi = ascWi.getNextWorkInstruction();
            assertNotNull("The ASC wi should be chained to the AGV wi (it's next wi is null)", nextWi);
            assertEquals("The AGV wi should be chained to the ASC wi", nextWi.getWiGkey(), agvWi.getWiGkey());

            // dispatch should still not be allowed
            BizViolation bv = _unladenDispatchValidator.validateDispatch(testData.getFetchChe(), ascWi);
            assertEquals("Expected dispatch validation error due to Wa Rejected ",
                         ControlPropertyKeys.DISPATCH_VALIDATE_ASC_OUTBOUND_DISPATCH_YET_AGV_NOT_DISPATCHED,
                         bv.getMessageKey());
        } finally {
            endHibernate();
        }
	}
	/**
	 * Dispatch of ASC to load a container for an AGV, which will transport it directly to another ASC, should not be allowed until
	 * the AGV's work assignment has been dispatched as well. This method tests the case that the AGV's work assignment was aborted.
	 */
	public void testDispatchAscInitiatedMoveToDirectAgvWaAborted() throws BizViolation {
		// Same setup as the rejected case. Only the status written to the AGV work assignment
		// differs.
		changeModelForYard1111("DV86955_2");

		Serializable wiAscGkey = null;
        Serializable wiAgvGkey = null;
		BasicInterBlockJobTestData testData = null;
        // plan the ASC move to the transfer zone and the AGV move from there on to the destination
        startHibernateAtYard1111();
        try {
            testData = BasicInterBlockJobTestData.getTestData();
            testData.initYardAndChes();
            ControlTestUtils.purgeUnit(testData.getUnitId());
            // create unit in the yard
            UnitYardVisit uyv = ControlTestUtils.createUnitInYard(testData.getUnitId(), "4200", testData.getOrigin());

            WorkInstruction ascWi = ControlTestUtils.planUnitYardMove(uyv, testData.getOriginTzPosition());
            wiAscGkey = ascWi.getWiGkey();

            WorkInstruction agvWi = ControlTestUtils.planUnitYardMove(uyv, testData.getDestination());
            wiAgvGkey = agvWi.getWiGkey();

            Double nextWiMoveNumber = agvWi.calculateNewWiMoveNumberNext();
            assertTrue("The next move number should be greater than '1.0'", (nextWiMoveNumber > 1.0));
            agvWi.updateWiMoveNumber(nextWiMoveNumber);

            // Create an AGV work assignment right now
            WorkAssignment agvWa = getWorkAssignmentManager()
                .createPendingDispatchWorkAssignment(testData.getCarryChe(), WaMovePurposeEnum.ITV_RECEIVE);
            // An aborted assignment must block the ASC dispatch in the same way as a rejected one.
            agvWa.setWorkassignmentStatusEnum(WaStatusEnum.ABORTED);
            agvWi.updateWiItvWorkAssignment(agvWa);

        } finally {
            endHibernate();
        }
        assertNotNull("The WI for the ASC should have been created", wiAscGkey);
        assertNotNull("The WI for the AGV should have been created", wiAgvGkey);
        assertNotNull("Test data should have been created", testData);

        startHibernateAtYard1111();
        try {
            // retrieve work instructions from database
            WorkInstruction ascWi = WorkInstruction.hydrate(wiAscGkey);
            assertFalse("ASC wi from position should not be a TZ position",
                    ascWi.getWiFromPosition().isWatersideTransferPoint());
            assertTrue("ASC wi to position should not be a TZ position",
                    ascWi.getWiToPosition().isWatersideTransferPoint());
            assertFalse("ASC wi to position should be a direct transfer point",
                    ascWi.getWiToPosition().isRack());

            WorkInstruction agvWi = WorkInstruction.hydrate(wiAgvGkey);
            assertTrue("AGV wi from position should be a TZ position",
                    agvWi.getWiFromPosition().isWatersideTransferPoint());
            assertFalse("AGV wi to position should not be a TZ position",
                    agvWi.getWiToPosition().isWatersideTransferPoint());
            assertNotNull("The AGV should have been dispatched for this wi",
                    agvWi.getWiItvWorkAssignment());
            // Assert that AGV work assignment is in aborted status
            assertEquals("AGV work assignment status enum should be ABORTED",
            		agvWi.getWiItvWorkAssignment().getWorkassignmentStatusEnum(), WaStatusEnum.ABORTED );
            assertFalse("The AGV wi to position should be a direct transfer point",
                    agvWi.getWiToPosition().isRack());

            // make sure ASC WI has AGV WI chained to it (i.e. transfer point)
            WorkInstruction nextWi = ascWi.getNextWorkInstruction();
            assertNotNull("The ASC wi should be chained to the AGV wi (it's next wi is null)", nextWi);
            assertEquals("The AGV wi should be chained to the ASC wi", nextWi.getWiGkey(), agvWi.getWiGkey());

            // dispatch should still not be allowed
            BizViolation bv = _unladenDispatchValidator.validateDispatch(testData.getFetchChe(), ascWi);
            assertEquals("Expected dispatch validation error due to Wa aborted",
                         ControlPropertyKeys.DISPATCH_VALIDATE_ASC_OUTBOUND_DISPATCH_YET_AGV_NOT_DISPATCHED,
                         bv.getMessageKey());
        } finally {
            endHibernate();
        }
	}
	/**
	 * Dispatch of ASC to load a container for an AGV, which will transport it directly to another ASC, should not be allowed until
	 * the AGV's work assignment has been dispatched as well. This method tests the case that the AGV's work assignment was completed.
	 */
	public void testDispatchAscInitiatedMoveToDirectAgvWaCompleted() throws BizViolation {
		// With this test, a missing assignment and the statuses REJECTED, ABORTED and COMPLETED
		// all yield the same error key.
		changeModelForYard1111("DV86955_3");

		Serializable wiAscGkey = null;
        Serializable wiAgvGkey = null;
		BasicInterBlockJobTestData testData = null;
        // plan the ASC move to the transfer zone and the AGV move from there on to the destination
        startHibernateAtYard1111();
        try {
            testData = BasicInterBlockJobTestData.getTestData();
            testData.initYardAndChes();
            ControlTestUtils.purgeUnit(testData.getUnitId());
            // create unit in the yard
            UnitYardVisit uyv = ControlTestUtils.createUnitInYard(testData.getUnitId(), "4200", testData.getOrigin());

            WorkInstruction ascWi = ControlTestUtils.planUnitYardMove(uyv, testData.getOriginTzPosition());
            wiAscGkey = ascWi.getWiGkey();

            WorkInstruction agvWi = ControlTestUtils.planUnitYardMove(uyv, testData.getDestination());
            wiAgvGkey = agvWi.getWiGkey();

            Double nextWiMoveNumber = agvWi.calculateNewWiMoveNumberNext();
            assertTrue("The next move number should be greater than '1.0'", (nextWiMoveNumber > 1.0));
            agvWi.updateWiMoveNumber(nextWiMoveNumber);

            // Create an AGV work assignment right now
            WorkAssignment agvWa = getWorkAssignmentManager()
                .createPendingDispatchWorkAssignment(testData.getCarryChe(), WaMovePurposeEnum.ITV_RECEIVE);
            // Even a completed AGV assignment does not allow the ASC dispatch. The expected key is
            // the same as when the AGV was never dispatched.
            agvWa.setWorkassignmentStatusEnum(WaStatusEnum.COMPLETED);
            agvWi.updateWiItvWorkAssignment(agvWa);

        } finally {
            endHibernate();
        }
        assertNotNull("The WI for the ASC should have been created", wiAscGkey);
        assertNotNull("The WI for the AGV should have been created", wiAgvGkey);
        assertNotNull("Test data should have been created", testData);

        startHibernateAtYard1111();
        try {
            // retrieve work instructions from database
            WorkInstruction ascWi = WorkInstruction.hydrate(wiAscGkey);
            assertFalse("ASC wi from position should not be a TZ position",
                    ascWi.getWiFromPosition().isWatersideTransferPoint());
            assertTrue("ASC wi to position should not be a TZ position",
                    ascWi.getWiToPosition().isWatersideTransferPoint());
            assertFalse("ASC wi to position should be a direct transfer point",
                    ascWi.getWiToPosition().isRack());

            WorkInstruction agvWi = WorkInstruction.hydrate(wiAgvGkey);
            assertTrue("AGV wi from position should be a TZ position",
                    agvWi.getWiFromPosition().isWatersideTransferPoint());
            assertFalse("AGV wi to position should not be a TZ position",
                    agvWi.getWiToPosition().isWatersideTransferPoint());
            assertNotNull("The AGV should have been dispatched for this wi",
                    agvWi.getWiItvWorkAssignment());
            // Assert that AGV work assignment is in completed status
            assertEquals("AGV work assignment status enum should be COMPLETED",
            		agvWi.getWiItvWorkAssignment().getWorkassignmentStatusEnum(), WaStatusEnum.COMPLETED );
            assertFalse("The AGV wi to position should be a direct transfer point",
                    agvWi.getWiToPosition().isRack());

            // make sure ASC WI has AGV WI chained to it (i.e. transfer point)
            WorkInstruction nextWi = ascWi.getNextWorkInstruction();
            assertNotNull("The ASC wi should be chained to the AGV wi (it's next wi is null)", nextWi);
            assertEquals("The AGV wi should be chained to the ASC wi", nextWi.getWiGkey(), agvWi.getWiGkey());

            // dispatch should still not be allowed
            BizViolation bv = _unladenDispatchValidator.validateDispatch(testData.getFetchChe(), ascWi);
            assertEquals("Expected dispatch validation error due to Wa completed",
                         ControlPropertyKeys.DISPATCH_VALIDATE_ASC_OUTBOUND_DISPATCH_YET_AGV_NOT_DISPATCHED,
                         bv.getMessageKey());
        } finally {
            endHibernate();
        }
	}
}
