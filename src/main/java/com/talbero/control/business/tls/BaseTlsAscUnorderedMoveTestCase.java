package com.talbero.control.business.tls;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.beans.tls.ContainerActionEnum;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.business.taskhandlers.asc.YcContainerMoveData;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.tls.TlsInterblockJobTestData;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for ASC unordered-move tests. Each helper opens its own Hibernate session at yard
 * 1111 and closes it in a finally block, so callers invoke these helpers with no session open.
 */
public class BaseTlsAscUnorderedMoveTestCase  extends BaseTlsUnorderedMoveTestCase {
	/**
	 * Set the test name.
	 * @param inTestName - name of this test
	 */
	public BaseTlsAscUnorderedMoveTestCase(@NotNull final String inTestName) {
		super(inTestName);
	}

	/**
	 * Performs unordered ASC pick and asserts that the container has a last known position and the unordered WI
	 * destination is abstract yard.
	 * @param inData
	 * @throws BizViolation
	 */
	protected void performAscUnorderedInboundPickAndAssert(final BaseSingleCntrMoveTestData inData) throws BizViolation {
		// An inbound pick lifts the container from the destination transfer zone. So it uses the
		// put CHE and the ASC position at the destination TZ, not the fetch CHE and the origin.
		performAscUnorderedPickAndAssert(inData.getPutCheGkey(), inData.getUfvGkey(), inData.getAscPosAtDestinationTzEcsFormat());
	}

	/**
	 * Performs unordered ASC pick and asserts that the container has a last known position and the unordered WI
	 * destination is abstract yard.
	 * @param inData
	 * @throws BizViolation
	 */
	protected void performAscUnorderedPickAndAssert(final BaseSingleCntrMoveTestData inData) throws BizViolation {
		// An outbound pick uses the fetch CHE and lifts from the container's origin position.
		performAscUnorderedPickAndAssert(inData.getFetchCheGkey(), inData.getUfvGkey(), inData.getOriginPositionEcsFormat());
	}

	/**
	 * Returns the work assignment Gkey of the WI moving to the first TZ.
	 * @param data
	 * @return waGkey, or null if the WI has no work assignment.
	 */
	@Nullable
	protected Long dispatchAsc(final TlsInterblockJobTestData data) throws Exception {
		// This only reads the work assignment already linked to the WI moving to the first TZ. It
		// returns the Gkey rather than the entity so the caller can hydrate it again in a later
		// session.
		try {
			startHibernateAtYard1111();
			WorkInstruction wi = data.getMoveTo1stTz();
			WorkAssignment wa = wi.getWiCheWorkAssignment();
			// Null when the WI has no work assignment yet.
			return wa != null ? wa.getWorkassignmentGkey() : null;
		} finally {
			endHibernate();
		}
	}

	/**
	 * Performs unordered ASC pick and asserts that the container has a last known position and the unordered WI
	 * destination is abstract yard.
	 * @param inAscGkey - The ASC Gkey.
	 * @param inUfvGkey - The UFV Gkey.
	 * @param inCtrOriginPosEcsFormat - The original container position of the UFV in ECS format.
	 * @throws BizViolation
	 */
	protected void performAscUnorderedPickAndAssert(@NotNull Serializable inAscGkey, @NotNull Serializable inUfvGkey, @NotNull String inCtrOriginPosEcsFormat)
			throws BizViolation {
		try {
			startHibernateAtYard1111();
			Che asc = Che.hydrate(inAscGkey);
			UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inUfvGkey);

			//ECI position for ASC
			EciPosition originPos = getEciPositionFor(inCtrOriginPosEcsFormat);
			// For a pick the container ends up on the spreader. The position is the spreader type,
			// a dot, then the CHE short name.
			EciPosition actualPos = getEciPositionFor(String.format("%s.%s", EciPosType.ASCSPREADER, asc.getCheShortName()));

			//Dispatch an unordered WA and perform the workflow
			WorkAssignment unorderedWa = getControlDispatcher().dispatchUnorderedAssignment(asc, getunorderedWaIdentifier(ContainerActionEnum.PICKED, ufv.getPrimaryEqId()));
			YcContainerMoveData ycContainerMoveData = new YcContainerMoveData();
			ycContainerMoveData.setCtrEciOriginPosition(originPos);
			ycContainerMoveData.setCtrEciActualPosition(actualPos);
			ycContainerMoveData.setCtrId(ufv.getPrimaryEqId());
			performAscUnorderedWorkflow(unorderedWa, ycContainerMoveData);
			// Closing the session here ends the workflow's session. The assertions below then run
			// in a fresh one.
			endHibernate();

			startHibernateAtYard1111();

			//Assert that ufv has a last known position
			LocPosition ufvPos = ufv.getUfvLastKnownPosition();
			// Only presence is checked here. The value is compared only after a ground.
			assertTrue(ufvPos != null);

			//Assert that unordered WI has been created and its destination is abstract yard
			WorkInstruction unorderedWi = findWiForUnorderedMove(unorderedWa.getPrimaryKey());
			assertNotNull(unorderedWi);

			LocPosition toPos = unorderedWi.getWiToPosition();
			assertNotNull(toPos);
			// An unordered pick has no known destination, so its WI must point at the yard's bin
			// model rather than a slot.
			assertTrue("Destination of unordered move must be abstract yard", toPos.getPosBin().equals(getYrd1111().getYrdBinModel()));
		} finally {
			endHibernate();
		}
	}

	/**
	 * Performs unordered ASC ground and assert that the destination container position is the actual container position and unordered WI
	 * position is the actual container position if unordered WI is not PLANNED.
	 * @param inData
	 * @param inCtrActualPosEcsFormat - The actual container position in ECS format.
	 * @throws BizViolation
	 */
	protected void performAscUnorderedInboundGroundAndAssert(@NotNull final BaseSingleCntrMoveTestData inData, @NotNull final String inCtrActualPosEcsFormat) throws BizViolation {
		performAscUnorderedGroundAndAssert(inData.getPutCheGkey(), inData.getUfvGkey(), inCtrActualPosEcsFormat);
	}

	/**
	 * Performs unordered ASC ground and assert that the destination container position is the actual container position and unordered WI
	 * position is the actual container position if unordered WI is not PLANNED.
	 * @param inData
	 * @param inCtrActualPosEcsFormat - The actual container position in ECS format.
	 * @throws BizViolation
	 */
	protected void performAscUnorderedGroundAndAssert(@NotNull final BaseSingleCntrMoveTestData inData, @NotNull String inCtrActualPosEcsFormat) throws BizViolation {
		performAscUnorderedGroundAndAssert(inData.getFetchCheGkey(), inData.getUfvGkey(), inCtrActualPosEcsFormat);
	}

	/**
	 * Performs unordered ASC ground and assert that the destination container position is the actual container position and unordered WI
	 * position is the actual container position if unordered WI is not PLANNED.
	 * @param inAscGkey - The ASC Gkey.
	 * @param inUfvGkey - The UFV Gkey.
	 * @param inCtrActualPosEcsFormat - The actual container position in ECS format.
	 * @throws BizViolation
	 */
	protected void performAscUnorderedGroundAndAssert(@NotNull Serializable inAscGkey, @NotNull Serializable inUfvGkey, @NotNull String inCtrActualPosEcsFormat)
			throws BizViolation {
		try {
			startHibernateAtYard1111();
			Che asc = Che.hydrate(inAscGkey);
			UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inUfvGkey);

			//ECI position for ASC
			EciPosition originPos = getEciPositionFor(String.format("%s.%s", EciPosType.ASCSPREADER, asc.getCheShortName()));
			EciPosition actualPos = getEciPositionFor(inCtrActualPosEcsFormat);
			// The orientation is copied from the container's current position so the
			// isSameLocation check below compares like with like. This needs a last known
			// position, so a pick must have run first.
			actualPos.getLocPosition().setPosOrientation(ufv.getUfvLastKnownPosition().getPosOrientation());


			//Dispatch an unordered WA and perform the workflow
			WorkAssignment unorderedWa = getControlDispatcher().dispatchUnorderedAssignment(asc, getunorderedWaIdentifier(ContainerActionEnum.GROUNDED, ufv.getPrimaryEqId()));
			YcContainerMoveData ycContainerMoveData = new YcContainerMoveData();
			ycContainerMoveData.setCtrEciOriginPosition(originPos);
			ycContainerMoveData.setCtrEciActualPosition(actualPos);
			ycContainerMoveData.setCtrId(ufv.getPrimaryEqId());
			performAscUnorderedWorkflow(unorderedWa, ycContainerMoveData);
			endHibernate();

			startHibernateAtYard1111();

			//Assert that work assignment is complete
			assertEquals("Unordered work assignment is not complete", WaStatusEnum.COMPLETED, unorderedWa.getWorkassignmentStatusEnum());

			//Assert that ufv destination position is the actual position
			assertTrue("Container position is not updated", actualPos.getLocPosition().isSameLocation(ufv.getUfvLastKnownPosition()));

			//Find unordered WI and assert that its destination position is the actual position
			WorkInstruction unorderedWi = findWiForUnorderedMove(unorderedWa.getWorkassignmentGkey());
			assertNotNull(unorderedWi);
			LocPosition toPos = unorderedWi.getWiToPosition();
			assertNotNull(toPos);
			// A WI still in PLANNED is not checked against the actual position.
			if (!WiMoveStageEnum.PLANNED.equals(unorderedWi.getWiMoveStage())) {
				// Only the bins are compared, not the full positions.
				assertEquals("Unordered WI position is not updated", actualPos.getLocPosition().getPosBin(), toPos.getPosBin());
			}
		}
		finally {
			endHibernate();
		}

	}

	/**
	 * Perform the unordered pick/unpick workflow
	 *
	 * @param inUnorderedWa - The unordered WI work assignment
	 * @param inYcContainerMoveData - The container move data object
	 * @throws BizViolation - If an error occurs.
	 */
	protected void performAscUnorderedWorkflow(@NotNull WorkAssignment inUnorderedWa, @NotNull YcContainerMoveData inYcContainerMoveData)
			throws BizViolation {
		//Perform ASC moving to lift container
		AscTasks ascTasks = (AscTasks)Roastery.getBean("ascTasks");
		// The three notifications run in this order: moving to lift, lifted, order completed. Each
		// one gets its own timestamp taken when it is sent.
		ascTasks.processAscMovingToLiftContainer(inUnorderedWa, new Date());

		//Notify that container is lifted
		ascTasks.processAscContainerLiftedUnordered(inUnorderedWa, Collections.singletonList(inYcContainerMoveData), new Date());

		//Assert that one WI has been assigned to the work assignment
		List<WorkInstruction> waWis = ControlUtils.listWisForWa(inUnorderedWa);
		// The lifted notification must have created exactly one WI for the work assignment. Zero
		// or several fails the test here, before get(0) is reached.
		assertEquals(1, waWis.size());

		//Set the WI on the move data and then notify that order is completed
		inYcContainerMoveData.setWi(waWis.get(0));
		// The WI must be set on the move data before completion is sent. The actual position
		// passed here is the container's final position.
		ascTasks.processUnorderedAscOrderCompleted(inUnorderedWa, inYcContainerMoveData.getCtrEciActualPosition(), new Date(), Collections.singletonList(inYcContainerMoveData));

	}

	/**
	 * Completes the ASC container lift and gives TLS control of the carry WI and its work assignment.
	 * @param inData - TlsInterblockJobTestData.
	 * @param inExpectedMoveStage - Expected CARRY WI move stage.
	 * @throws Exception
	 */
	protected void performAscOrderedPickMoveAndGiveCheControlToTls(final TlsInterblockJobTestData inData, final WiMoveStageEnum inExpectedMoveStage) throws Exception {
		try {
			startHibernateAtYard1111();
			// The lift is completed and the carry WI is checked against the expected stage before
			// TLS takes control.
			inData.completeAscLiftContainer(inExpectedMoveStage);
			WorkAssignment wa = WorkAssignment.hydrate(inData.getCarryWaGkey());
			// TLS takes control of both the carry WI and the work assignment hydrated from the
			// carry WA Gkey.
			TlsControlTestUtils.takeTLSControl(inData.getCarryWi(), wa);
		} finally {
			endHibernate();
		}
	}

	/**
	 * Asserts that the work instruction's move stage is the expected one
	 *
	 * @param inWorkInstruction          - Work instruction.
	 * @param inExpectedWiMoveStageEnum - Expected move stage for the work instruction.
	 */
	protected void assertWiMoveStage(@NotNull WorkInstruction inWorkInstruction, final WiMoveStageEnum inExpectedWiMoveStageEnum) {
		// Fails with a message on a null WI rather than a NullPointerException on the next line.
		assertNotNull("inWorkInstruction cannot be null. ", inWorkInstruction);

		WiMoveStageEnum wiMoveStageEnum = inWorkInstruction.getWiMoveStage();
		assertEquals("invalid WiMoveStageEnum for " + inWorkInstruction.describeWi(), inExpectedWiMoveStageEnum, wiMoveStageEnum);
	}
	private static final Logger LOGGER = Logger.getLogger(BaseTlsAscUnorderedMoveTestCase.class);

}
