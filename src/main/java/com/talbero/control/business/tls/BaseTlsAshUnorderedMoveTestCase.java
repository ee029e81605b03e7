package com.talbero.control.business.tls;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.beans.tls.ContainerActionEnum;
import com.talbero.control.business.taskhandlers.ash.AshTasks;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.tls.TlsVesselDischargeJobTestData;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class to test ECS unordered moves for ASH.
 */
public class BaseTlsAshUnorderedMoveTestCase extends BaseTlsUnorderedMoveTestCase {
	/**
	 * Set the test name.
	 * @param inTestName - name of this test
	 */
	public BaseTlsAshUnorderedMoveTestCase(@NotNull final String inTestName) {
		super(inTestName);
	}

	/**
	 * Dispatches the carry WI, has the ASH arrive at the ASC and complete loading, then optionally gives TLS control.
	 * @param inData - Test data.
	 * @param inTakeAshTlsControl - True to give TLS control of the carry WI work assignment
	 * @throws Exception - When an error occurs.
	 */
	protected void performAshOrderedPickMoveAndGiveCheControlToTls(final BaseSingleCntrMoveTestData inData, final boolean inTakeAshTlsControl) throws Exception {
		// dispatchCarryWi returns the unladen work assignment. The arrive and load steps then run
		// on that same assignment.
		try {
			startHibernateAtYard1111();
			WorkAssignment unladenWa = inData.dispatchCarryWi();
			inData.arriveAgvAtAscToLoad(unladenWa);
			inData.completeAgvLoadedAtAsc(unladenWa);
			if (inTakeAshTlsControl) {
				// When the flag is false, the work assignment is left under its current control.
				TlsControlTestUtils.takeTLSControl(inData.getCarryWi(), unladenWa);
			}
		} finally {
			endHibernate();
		}
	}	

	/**
	 * QC WI is dispatched and completed. ASH pick and/or ground is optional but if ASH ground is performed, ASH pick must occur
	 * 
	 * @param inWsTzPos - ASH ground position
	 * @param inDispatchAshPick - True to dispatch an ASH pick WI
	 * @param inUnorderedPick - True for unordered ASH pick
	 * @param inDispatchAshGround - True to dispatch an ASH ground WI
	 * @param inIdentifyContainer - True if the container is known when the QC move completes
	 * @param inExpectedCarryWiMoveStage - Expected carry WI move stage for ASH ground
	 * @throws Exception
	 */
	protected void performAshDischargeWithUnorderedPickAndOrGround(String inWsTzPos, boolean inDispatchAshPick, boolean inUnorderedPick, boolean inDispatchAshGround, boolean inIdentifyContainer, WiMoveStageEnum inExpectedCarryWiMoveStage) throws Exception {
		try {
			// The test data is reset and committed in a separate session before the QC move is
			// dispatched.
			startHibernateAtYard1111();
			final TlsVesselDischargeJobTestData data = TlsVesselDischargeJobTestData.getTestData();
			data.reset();
			endHibernate();
			
			startHibernateAtYard1111();
			WorkAssignment qcWa = data.dispatchQcMove();			
			// With an unknown container the QC move completes without identifying it.
			if (inIdentifyContainer) {
				data.completeQcMoveKnownCtrFromVesselToQcLane(qcWa);				
			} else {
				data.completeQcMoveUnknownCtrFromVesselToQcLane(qcWa);
			}
			
			if (inDispatchAshPick) {
				WorkAssignment ashWa = data.dispatchCarryWi();
				// The last argument is true only for an ordered pick. With an unordered pick the
				// pick is reported separately below.
				data.arriveAshAtQcLaneAndPick(qcWa, ashWa, getEciPositionFor(data.getLocSlotQcTz()), inUnorderedPick ? false : true);
			}
			endHibernate();
			
			if (inUnorderedPick) {
				// The unordered pick opens its own sessions, so the session above is closed first.
				performAshUnorderedPickAndAssert(data);
			}
			
			// A ground is dispatched only together with a pick, as the method's Javadoc requires.
			if (inDispatchAshGround && inDispatchAshPick) {
				startHibernateAtYard1111();
				// The carry WA Gkey stored by the pick dispatch is cleared before the carry WI is
				// dispatched a second time.
				data.setCarryWaGkey(null);
				WorkAssignment ashWa = data.dispatchCarryWi();
				data.driveAshLadenToAsc(ashWa, getEciPositionFor(inWsTzPos), false);
				endHibernate();
			}
			startHibernateAtYard1111();
			// TLS control and the unordered ground run whatever the flags say. With no pick
			// dispatched, the carry WA read here must already exist.
			WorkAssignment ashWa = data.getCarryWaFromWi();
			TlsControlTestUtils.takeTLSControl(data.getCarryWi(), ashWa);
			endHibernate();
			
			performAshUnorderedGroundAndAssert(data, inWsTzPos);

			startHibernateAtYard1111();
			// Control goes back to TOS before the carry WI move stage is checked.
			TlsControlTestUtils.takeTOSControl(data.getCarryChe(), null, null);
			WorkInstruction carryWi = data.getCarryWi();
			assertEquals(String.format("%s moveStage", carryWi.describeWiInclDispatchStateInfo()), inExpectedCarryWiMoveStage, data.getCarryWi().getWiMoveStage());

		} finally {
			endHibernate();
		}
	}


	/**
	 * Take TLS control but don't complete carry WI here
	 */
	protected void takeAshTLSControl(final BaseSingleCntrMoveTestData inData) {
		startHibernateAtYard1111();
		// Here the work assignment comes from the carry WI's ITV work assignment, not from a
		// stored Gkey.
		TlsControlTestUtils.takeTLSControl(inData.getCarryWi(), inData.getCarryWi().getWiItvWorkAssignment());
		endHibernate();
	}

	/**
	 * Performs unordered ASH pick and asserts that the container has a last known position and the unordered WI
	 * destination is abstract yard.
	 * @throws BizViolation
	 */
	protected void performAshUnorderedPickAndAssert(final BaseSingleCntrMoveTestData inData) throws BizViolation {
		// The pick uses the carry CHE and lifts from the container's origin position.
		performAshUnorderedPickAndAssert(inData.getCarryCheGkey(), inData.getUfvGkey(), inData.getOriginPositionEcsFormat());
	}

	/**
	 * Performs unordered ASH pick and asserts that the container has a last known position and the unordered WI
	 * destination is abstract yard.
	 * @param inAshGkey - ASH Gkey.
	 * @param inUfvGkey - UFV Gkey.
	 * @param inCtrOriginPosEcsFormat - Origin container position.
	 * @throws BizViolation
	 */
	protected void performAshUnorderedPickAndAssert(@NotNull Serializable inAshGkey, @NotNull Serializable inUfvGkey, @NotNull String inCtrOriginPosEcsFormat)
			throws BizViolation {
		try {
			startHibernateAtYard1111();
			Che ash = Che.hydrate(inAshGkey);
			UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inUfvGkey);

			//ECI position for ASH
			List<EciPosition> originPosList = Arrays.asList(getEciPositionFor(inCtrOriginPosEcsFormat));
			// After a pick the container is on the ASH, identified by the AHT type, a dot, then
			// the CHE short name.
			List<EciPosition> actualPosList = Arrays.asList(getEciPositionFor(String.format("%s.%s", EciPosType.AHT, ash.getCheShortName())));
			// The UFV Gkey must be a Long, or this cast throws a ClassCastException.
			List<Long> ufvGkeyList = Arrays.asList((Long)inUfvGkey);

			//Dispatch an unordered WA and perform the workflow
			WorkAssignment unorderedWa = getControlDispatcher().dispatchUnorderedAssignment(ash, getunorderedWaIdentifier(ContainerActionEnum.PICKED, ufv.getPrimaryEqId()));
			performAshUnorderedWorkflow(unorderedWa, originPosList, actualPosList, ufvGkeyList);
			// Closing the session here ends the workflow's session. The assertions below then run
			// in a fresh one.
			endHibernate();

			startHibernateAtYard1111();

			//Assert that ufv has a last known position
			LocPosition ufvPos = ufv.getUfvLastKnownPosition();
			assertTrue(ufvPos != null);

			//Assert that unordered WI has been created and its destination is abstract yard
			WorkInstruction unorderedWi = findWiForUnorderedMove(unorderedWa.getPrimaryKey());
			assertNotNull(unorderedWi);

			LocPosition wiToPosition = unorderedWi.getWiToPosition();
			assertNotNull(wiToPosition);
			// An unordered pick has no known destination, so its WI must point at the yard's bin
			// model.
			assertTrue("Destination of unordered move must be abstract yard", wiToPosition.getPosBin().equals(getYrd1111().getYrdBinModel()));
		} finally {
			endHibernate();
		}
	}

	/**
	 * Performs unordered ASH ground and assert that the destination container position is the actual container position and unordered WI
	 * position is the actual container position if unordered WI is not PLANNED.
	 * @param inData
	 * @param inCtrActualPosEcsFormat - The actual container position in ECS format.
	 * @throws BizViolation
	 */
	protected void performAshUnorderedGroundAndAssert(final BaseSingleCntrMoveTestData inData, String inCtrActualPosEcsFormat)
			throws BizViolation {
		performAshUnorderedGroundAndAssert(inData.getCarryCheGkey(), inData.getUfvGkey(), inCtrActualPosEcsFormat);
	}

	/**
	 * Performs unordered ASH ground and assert that the destination container position is the actual container position and unordered WI
	 * position is the actual container position if unordered WI is not PLANNED.
	 * @param inAshGkey - ASH Gkey.
	 * @param inUfvGkey - UFV Gkey.
	 * @param inCtrActualPosEcsFormat - The actual container position in ECS format.
	 * @throws BizViolation
	 */
	protected void performAshUnorderedGroundAndAssert(@NotNull Serializable inAshGkey, @NotNull Serializable inUfvGkey, @NotNull String inCtrActualPosEcsFormat) throws BizViolation {
		try {
			startHibernateAtYard1111();
			Che ash = Che.hydrate(inAshGkey);
			UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inUfvGkey);

			//ECI position for ASH
			List<EciPosition> originPosList = Arrays.asList(getEciPositionFor(String.format("%s.%s", EciPosType.AHT, ash.getCheShortName())));
			List<EciPosition> actualPosList = Arrays.asList(getEciPositionFor(inCtrActualPosEcsFormat));
			List<Long> ufvGkeyList = Arrays.asList((Long)inUfvGkey);

			//Dispatch an unordered WA and perform the workflow
			WorkAssignment unorderedWa = getControlDispatcher().dispatchUnorderedAssignment(ash, getunorderedWaIdentifier(ContainerActionEnum.GROUNDED, ufv.getPrimaryEqId()));
			performAshUnorderedWorkflow(unorderedWa, originPosList, actualPosList, ufvGkeyList);
			endHibernate();

			startHibernateAtYard1111();

			//Assert that work assignment is complete
			assertEquals("Unordered work assignment is not complete", WaStatusEnum.COMPLETED, unorderedWa.getWorkassignmentStatusEnum());

			//Assert that ufv destination position is the actual position
			assertTrue("Container position is not updated", actualPosList.get(0).getLocPosition().isSameLocation(ufv.getUfvLastKnownPosition()));

			//Find unordered WI and assert that its destination position is the actual position
			WorkInstruction unorderedWi = findWiForUnorderedMove(unorderedWa.getWorkassignmentGkey());
			assertNotNull(unorderedWi);
			LocPosition wiToPosition = unorderedWi.getWiToPosition();
			assertNotNull(wiToPosition);
			// A WI still in PLANNED is not checked against the actual position. Only the bins are
			// compared.
			if (!WiMoveStageEnum.PLANNED.equals(unorderedWi.getWiMoveStage())) {
				assertEquals("Unordered WI position is not updated", actualPosList.get(0).getLocPosition().getPosBin(), wiToPosition.getPosBin());
			}
		} finally {
			endHibernate();
		}

	}


	/**
	 * Perform the unordered pick/unpick workflow
	 *
	 * @param inUnorderedWa - The unordered WI work assignment
	 * @param inOriginPosList - The container origin positions
	 * @param inActualPosList - The container actual positions
	 * @param inUfvGkeyList - The UFV Gkeys
	 * @throws BizViolation - If an error occurs.
	 */
	protected void performAshUnorderedWorkflow(@NotNull WorkAssignment inUnorderedWa, @Nullable List<EciPosition> inOriginPosList, @Nullable List<EciPosition> inActualPosList, @Nullable List<Long> inUfvGkeyList)
			throws BizViolation {
		//Perform ASH moving to lift container
		AshTasks ashTasks = (AshTasks)Roastery.getBean("ashTasks");
		// The three notifications run in this order: moving to lift, lifted, order completed. The
		// lists are passed through as given, and each step gets its own timestamp.
		ashTasks.processAshMovingToLiftContainer(inUnorderedWa, new Date());

		//Notify that container is lifted
		ashTasks.processAshUnorderedContainerLifted(inUnorderedWa, inUfvGkeyList, inOriginPosList, new Date(), Collections.emptyList());

		//Notify that order is completed
		ashTasks.processAshUnorderedOrderCompleted(inUnorderedWa, inActualPosList, inOriginPosList, inUfvGkeyList, new Date(), Collections.emptyList());
	}
}
