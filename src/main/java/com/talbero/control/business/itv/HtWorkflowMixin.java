/*
 * Test helper methods that move an ITV's work assignments through dispatch and completion, each
 * opening its own session with session().openAndRun or openAndGet and passing entities between
 * calls only as gkeys. The usual path has a dispatch method find or create a work assignment for a
 * CHE and a work instruction, set its job type from the WI move kind, and return the assignment
 * gkey, which completeItvJob then runs to completion through execute. Manual dispatch goes through
 * the control biz facade with a message collector, asserts that no error was reported, and then
 * sets the job type in a separate session. For the ASC, a transfer WI is created in one session
 * and attached to a new assignment in a second one.
 */
package com.talbero.control.business.itv;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IWorkAssignmentManager;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.portal.dispatch.DispatchResult;
import com.talbero.control.testharness.execution.ExecutionMixin;
import com.talbero.control.testharness.execution.WorkflowExecution;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.time.Duration;
import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.junit.Assert;

public interface HtWorkflowMixin extends N4Resolver, ExecutionMixin {
	/**
	 * Dispatch and completion run in separate sessions, and the assignment gkey returned by
	 * dispatch is the only value carried between them.
	 */
	default void completeItvReceiveForMove(@NotNull Long inWiGkey, @NotNull Long inCheGkey) {
		Long itvReceiveWaGkey = dispatchItvReceive(inWiGkey, inCheGkey);
		completeItvJob(itvReceiveWaGkey);
	}

	/**
	 * Same two-step flow as completeItvReceiveForMove, but the assignment is found or created
	 * through the twinned-WI helper.
	 */
	default void completeTwinItvReceive(@NotNull Long inWiGkey, @NotNull Long inCheGkey) {
		Long itvReceiveWaGkey = dispatchTwinItvReceive(inWiGkey, inCheGkey);
		completeItvJob(itvReceiveWaGkey);
	}

	/**
	 * Runs execute and complete inside one session, so the gkey must name an assignment that
	 * already exists, such as one returned by dispatchItvReceive.
	 */
	default void completeItvJob(@NotNull Long inWaGkey) {
		session().openAndRun(() -> {
			WorkflowExecution we = execute(inWaGkey);
			we.complete();
		});

	}

	/**
	 * Returns the gkey rather than the assignment so that later helpers can reload it in their own
	 * sessions.
	 */
	default Long dispatchItvReceive(@NotNull Long inWiGkey, @NotNull Long inCheGkey) {
		return session().openAndGet(() -> {
			Che itv = getEntity(Che.class, inCheGkey);
			WorkInstruction wi = getEntity(WorkInstruction.class, inWiGkey);
			WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(itv, wi);
			Assert.assertNotNull(wa);
			wa.updateJobType(resolveItvReceiveJobType(wi));
			return wa.getWorkassignmentGkey();
		});
	}

	default Long dispatchTwinItvReceive(@NotNull Long inWiGkey, @NotNull Long inCheGkey) {
		return session().openAndGet(() -> {
			Che itv = getEntity(Che.class, inCheGkey);
			WorkInstruction wi = getEntity(WorkInstruction.class, inWiGkey);
			WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignmentForTwinnedWi(itv, wi);
			Assert.assertNotNull(wa);
			wa.updateJobType(resolveItvReceiveJobType(wi));
			return wa.getWorkassignmentGkey();
		});
	}

	/**
	 * Only VeslDisch gives AGV_VSL_RECEIVE, and every other move kind gives AGV_ROW_RECEIVE; a
	 * null move kind also gives the ROW type, because VeslDisch.equals(null) is false.
	 */
	default CheInstructionTypeEnum resolveItvReceiveJobType(@NotNull WorkInstruction inWi) {
		return !WiMoveKindEnum.VeslDisch.equals(inWi.getWiMoveKind())
				 ? CheInstructionTypeEnum.AGV_ROW_RECEIVE
				 : CheInstructionTypeEnum.AGV_VSL_RECEIVE;
	}

	/**
	 * Mirrors the receive rule: only VeslLoad gives AGV_VSL_DELIVER, and any other move kind, null
	 * included, gives AGV_ROW_DELIVER.
	 */
	default CheInstructionTypeEnum resolveItvDeliverJobType(@NotNull WorkInstruction inWi) {
		return !WiMoveKindEnum.VeslLoad.equals(inWi.getWiMoveKind())
				 ? CheInstructionTypeEnum.AGV_ROW_DELIVER
				 : CheInstructionTypeEnum.AGV_VSL_DELIVER;
	}

	/**
	 * The dispatcher bean chooses the work itself, and the returned gkey comes from the
	 * DispatchResult, cast to Long.
	 */
	default Long dispatchLadenItv(@NotNull Long inItvGkey) {
		return session().openAndGet(() -> {
			IControlDispatcher controlDispatcher = (IControlDispatcher)getRoasteryBean("controlDispatcher");
			DispatchResult dr = controlDispatcher.attemptLadenItvDispatchAndReturnDr(getEntity(Che.class, inItvGkey));
			return (Long)dr.getWorkassignmentGkey();
		});
	}

	/**
	 * The transfer WI is created first, in its own session, and inserted before the ITV WI; a
	 * second session then creates a TRANSFER_OUT assignment for the CHE and attaches the WI to it.
	 */
	default Long dispatchAscOutboundMove(@NotNull Long inAscGkey, @NotNull Long inTpBinGkey, @NotNull Long inItvWiGkey) {
		Long transferWiGkey = createTransferWi(inTpBinGkey, inItvWiGkey, true);

		return session().openAndGet(() -> {
			Che asc = Che.hydrate(inAscGkey);
			IWorkAssignmentManager waManager = (IWorkAssignmentManager)Roastery.getBean("workAssignmentManager");
			WorkAssignment wa = waManager.createWorkAssignment(asc, WaMovePurposeEnum.TRANSFER_OUT);
			WorkInstruction ascWi = WorkInstruction.hydrate(transferWiGkey);
			ascWi.updateWiCheWorkAssignment(wa);
			return wa.getWorkassignmentGkey();
		});
	}

	/**
	 * Places the transfer position in the given bin of the thread's yard and has the transfer-zone
	 * provider plan it against the ITV WI on the transfer queue, passing inInsertBeforeItvWi
	 * through unchanged.
	 */
	default Long createTransferWi(@NotNull Long inTpBinGkey, @NotNull Long inItvWiGkey, boolean inInsertBeforeItvWi) {
		return session().openAndGet(() -> {
			WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
			WorkInstruction itvWi = WorkInstruction.hydrate(inItvWiGkey);
			AbstractBin bin = getEntity(AbstractBin.class, inTpBinGkey);
			LocPosition tpLocPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
					bin,
					"",
					EquipBasicLengthEnum.BASIC40,
					1L);
			WorkInstruction transferWi =
					TransferZoneWorkInstructionProvider.createTransferPlanForWi(itvWi, transferQueue, tpLocPos, inInsertBeforeItvWi);
			// Fails at this point if no plan was produced, before the WI is marked as a definite
			// move.
			Assert.assertNotNull("Transfer WI is null", transferWi);

			transferWi.updateIsDefiniteMove(true);
			return transferWi.getWiGkey();
		});
	}

	/**
	 * Each step gets a one-minute window that starts where the previous one ended, in the
	 * collection's iteration order; for example, three steps starting at T get T to T+1, T+1 to
	 * T+2 and T+2 to T+3 minutes. An empty collection creates nothing.
	 */
	default void createJobStepProjections(@NotNull Long inWaGkey, @NotNull Collection<CheJobStepStateEnum> inJobSteps) {
		session().openAndRun(() -> {
			WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
			Date startTime = new Date();

			for (CheJobStepStateEnum jobStep : inJobSteps) {
				Date endTime = Date.from(startTime.toInstant().plus(Duration.ofMinutes(1)));

				JobStepProjection.createOrUpdateJobStepProjection(wa, jobStep, JobExecutionOrderEnum.SINGLE, startTime, endTime);
				startTime = endTime;
			}
		});
	}

	default Long performManualLadenItvDispatch(@NotNull Long inCheGkey) {
		return session().openAndGet(() -> {
			IControlDispatcher controlDispatcher = (IControlDispatcher)getRoasteryBean("controlDispatcher");
			Che itv = getEntity(Che.class, inCheGkey);
			WorkAssignment wa = controlDispatcher.manuallyDispatchLadenItv(itv);
			return wa.getWorkassignmentGkey();
		});
	}

	/**
	 * Convenience overload that supplies a fresh message collector.
	 */
	default Long performManualTwinItvReceive(@NotNull Long inWiGkey1, @NotNull Long inWiGkey2, @NotNull Long inCheGkey) {
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		return performManualTwinItvReceive(inWiGkey1, inWiGkey2, inCheGkey, mc);
	}

	/**
	 * The CHE and WI gkeys go to the facade as strings; the job type is then set from the first WI
	 * only.
	 */
	default Long performManualTwinItvReceive(@NotNull Long inWiGkey1,
	                                          @NotNull Long inWiGkey2,
	                                          @NotNull Long inCheGkey,
	                                          @NotNull MessageCollector inMc) {
		Long waGkey =
				(Long)BaseControlTestCase.getControlBizFacade().manualDispatch(harness().getUserForYard(),
						inMc,
						String.valueOf(inCheGkey),
						String.valueOf(inWiGkey1),
						null,
						String.valueOf(inWiGkey2),
						null);
		// Any error in the collector fails here, before the job type update runs in its own
		// session.
		Assert.assertFalse(inMc.hasError());
		updateWaJobType(waGkey, inWiGkey1);
		return waGkey;
	}

	/**
	 * Single-WI variant of the manual dispatch, with the same error check and the same job type
	 * update.
	 */
	default Long performManualSingleItvReceive(@NotNull Long inWiGkey, @NotNull Long inCheGkey) {
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();

		Long waGkey =
				(Long)BaseControlTestCase.getControlBizFacade().manualDispatch(harness().getUserForYard(),
						mc,
						String.valueOf(inCheGkey),
						String.valueOf(inWiGkey),
						null);
		Assert.assertFalse(mc.hasError());
		updateWaJobType(waGkey, inWiGkey);
		return waGkey;
	}

	/**
	 * Reloads both entities by gkey so it can be called after the facade's dispatch has returned.
	 */
	default void updateWaJobType(@NotNull Long inWaGkey, @NotNull Long inWiGkey) {
		session().openAndRun(() -> {
			WorkAssignment wa = getEntity(WorkAssignment.class, inWaGkey);
			WorkInstruction wi = getEntity(WorkInstruction.class, inWiGkey);
			wa.updateJobType(resolveItvReceiveJobType(wi));
		});
	}

}
