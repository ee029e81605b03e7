/*
 * Tests inbound work-instruction splitting for a vessel discharge move headed for A1. One test
 * splits the move directly at the transfer point in T1 and expects the unit to end up with two
 * WIs, the second keeping the discharge kind and the "V" origin. The other runs the sequencer with
 * async inbound splitting while a background transaction holds a decking lock on T1. It expects
 * one WI while the lock is held and two after release, then one sequenced move once the carry WI
 * sits in the T1 stack.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.LockTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.bento.TestBentoServer;
import com.talbero.argo.business.model.ArgoLockProvider;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.framework.persistence.hibernate.AsyncTemplates;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.util.concurrent.NamedThreadFactory;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.business.model.YardStack;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;
import org.junit.Test;

/**
 * @Usage CVEW ASYNC splitting tests
 * @Usage For SA sequencing tests.
 */

public class RtgWiSplitterAsyncSaTestSuite extends BaseN4Test implements RtgMixin {

	@Test
	public void testSplitOneMove() {
		final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		// The move's carry WI gkey and UFV gkey are read later inside sessions, so the model must
		// be written before those sessions open.
		final IRtgMove rtgMove = builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.to(builder.coordinate("A1", 1, 1, 1))
				.withTruckInTransit()
		;
		harness().writeModel(builder);
		session().openAndRun(() -> {
			ICoordinate tpCoord = builder.yard().stack("T1", 1, 1);
			RtgWiSplitterAsync splitter = new RtgWiSplitterAsync();
			// Splits the carry WI at the T1 transfer-point stack; the unit's WIs are then queried
			// by UFV gkey to count the legs produced.
			splitter.splitOneMove(rtgMove.getCarryWiGkey(), tpCoord, true);
			List<WorkInstruction> wis = WorkInstruction.findWorkInstructionByUfvGkey(rtgMove.getUfvGkey());
			Assert.assertEquals(2, wis.size());
			// The second leg is found by move number 2.0; a missing match yields null and fails
			// the next assertion.
			WorkInstruction xferWi = wis.stream()
					.filter(wi -> wi.getWiMoveNumber().equals(2.0)).findAny()
					.orElse(null);
			Assert.assertNotNull(xferWi);
			Assert.assertEquals(WiMoveKindEnum.VeslDisch, xferWi.getWiMoveKind());
			Assert.assertEquals("V", xferWi.getWiOriginalFromQual());

		});
	}

	@Test
	public void testPerformSplittingPrevLock() throws InterruptedException, TimeoutException {
		final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		final IRtgMove rtgMove = builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.to(builder.coordinate("A1", 1, 1, 1))
				.withTruckInTransit()
		;
		harness().writeModel(builder);

		//Create another thread which lock the TP in T1.
		ExecutorService executorService = Executors.newSingleThreadExecutor(new NamedThreadFactory("RtgSplitterLockingTest"));
		CountDownLatch latch = new CountDownLatch(1);
		final Callable<Object> callable = createCallableThatLocksTp(harness().getUserForYard(), latch);
		executorService.submit(callable);
		RtgSequencerTestConfigProvider configProvider1 = getRtgSequencerTestConfigProviderAsyncSplit();
		int	xpsBentoHostPort = 8888;
		// The test Bento server is closed by try-with-resources before the latch is released.
		try (TestBentoServer server = new TestBentoServer(xpsBentoHostPort).start()) {
			// With T1 locked, the async split cannot complete, so only the original WI should
			// exist after this run.
			runRtgSequencerDataProvider(builder.getLaneName(), configProvider1);
			server.awaitMessages(1, 5000L, TimeUnit.SECONDS);
			session().openAndRun(()-> {
				//Should have only 1 wi
				Assert.assertEquals(1, WorkInstruction.findWorkInstructionByUfvGkey(rtgMove.getUfvGkey()).size());
			});
		}
		// Counting down lets the worker's await return and its transaction finish, freeing T1 for
		// the pending split.
		latch.countDown();
		// A fixed two-second pause is what gives the async splitter time to finish before the
		// count of two is checked.
		Thread.sleep(2000);
		session().openAndRun(()-> {
			//Thread Async splitter should have completed splitting wis, target has been freed now.
			Assert.assertEquals(2, WorkInstruction.findWorkInstructionByUfvGkey(rtgMove.getUfvGkey()).size());
		});
		//Now again run, we should get 1 move.. The actual scenario here would be more like a retriever crane having picked the TP and placed it somewhere else to satisfy the split condition as compared to the explicit updateWiPosition here.
		session().openAndRun(()-> {
			// Places the carry WI in stack T1 at 20-foot basic length so the split condition is
			// already met for the next run.
			YardStack tp = getEntity(YardStack.class, builder.yard().stack("T1", 1, 1).getBinGkey());
			LocPosition tpPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tp, null,  EquipBasicLengthEnum.BASIC20, null);
			WorkInstruction carryWi = getEntity(WorkInstruction.class, rtgMove.getCarryWiGkey());
			carryWi.updateWiPosition(tpPos);
		});

		// A fresh provider with async inbound splitting is built for the second sequencer run.
		RtgSequencerTestConfigProvider configProvider2 = getRtgSequencerTestConfigProviderAsyncSplit();
		IRtgModel result2 = runRtgSequencerDataProvider(builder.getLaneName(), configProvider2);
		Assert.assertEquals(1, result2.getMoves().size());
	}

	/**
	 * Builds a transactional task under the given user that sets the TZ_DECKING lock on T1 and
	 * holds it until the latch opens. A lock violation or an interrupt is turned into a JUnit
	 * failure raised in the worker thread.
	 */
	protected Callable<Object> createCallableThatLocksTp(final UserContext inUserContext, final CountDownLatch inLatch) {
		return AsyncTemplates.wrapInTransaction(inUserContext, Executors.callable(new Runnable() {
			@Override
			public void run() {
				try {
					ArgoLockProvider.setLock(LockTypeEnum.TZ_DECKING, "T1");
					inLatch.await();
				} catch (BizViolation inBizViolation) {
					org.junit.Assert.fail(inBizViolation.getMessage());
				} catch (InterruptedException inE) {
					org.junit.Assert.fail(inE.getMessage());
				}
			}
		}), true);
	}

	@NotNull
	private static RtgSequencerTestConfigProvider getRtgSequencerTestConfigProviderAsyncSplit() {
		// Each call returns a new test config with async inbound splitting switched on.
		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		configProvider.setAsyncSplittingUsedInbound(true);
		return configProvider;
	}
}
