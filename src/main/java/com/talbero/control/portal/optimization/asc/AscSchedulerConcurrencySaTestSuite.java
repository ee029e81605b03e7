/*
 * Runs several ASC scheduler solves, and then several data-provider snapshot loads, at the same
 * time on thread pools and asserts on each result. The solve test submits one AscSchedulerCallable
 * per loaded block and polls a completion service against a shared deadline, then calls
 * assertSuccess on each AscSchedulerTestResults it collected. The data-provider test sizes its
 * pool and a CyclicBarrier to the block count, so every AscDataProviderCallable prepares its
 * inputs, waits at the barrier and only then loads its snapshot. Each returned snapshot is checked
 * with AscProblemSnapshotAssertions.
 */
package com.talbero.control.portal.optimization.asc;

import com.talbero.control.business.asc.AbstractAscDataProvider;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.AscProblemSnapshotAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.util.CarinaPersistenceCallable;
import com.talbero.framework.portal.UserContext;
import com.talbero.optimization.portal.api.ilog.IlogUtil;
import com.talbero.util.concurrent.NamedThreadFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AscSchedulerConcurrencySaTestSuite extends BaseAscDataTestCase {

	private static final Logger LOGGER = Logger.getLogger(AscSchedulerConcurrencySaTestSuite.class);

	public AscSchedulerConcurrencySaTestSuite(String inS) {
		super(inS);
	}

	@Override
	public void setUp() throws Exception {
		// Set before super.setUp() so this logger is already at INFO while the base setup runs.
		LOGGER.setLevel(Level.INFO);
		super.setUp();

		IlogUtil.initIIlogAndCretaeDummyObject();
	}

	public void testRunConcurrentSchedulers() throws Exception
	{


		AscTestUtils.setLogsLessVerbose();
		// Applied after setLogsLessVerbose so this is the last level set on that solve strategy
		// logger.
		Logger.getLogger("extension.system.asc.id.AscidSchedulerIlogSolveStrategy").setLevel(Level.INFO);

		final int nThreads = 2;

		List<Serializable> blockGkeys = loadMultipleAscBlocks();
		// The cache is rebuilt once here, before any task starts; each callable then has its own
		// rebuild disabled, so the concurrent solves do not each rebuild it.
		rebuildLivePositionableCacheForYard();

		LOGGER.info("running scheduler for " + blockGkeys.size() + " blocks on " + nThreads + " threads");


		ThreadFactory factory = new NamedThreadFactory(Executors.defaultThreadFactory(), "AscSolverConcurrencyTest");
		ExecutorService executor = Executors.newFixedThreadPool(nThreads, factory);
		// The completion service hands back futures in the order the tasks finish, not the order
		// they were submitted.
		CompletionService<AscSchedulerTestResults> completionService = new ExecutorCompletionService<AscSchedulerTestResults>(executor);




		for (Serializable blockGkey : blockGkeys)
		{
			// Each block gets its own solve context, so no two tasks share one.
			AscSchedulerSolveContext solveContext = createSolveContext(blockGkey, getAscidConfigProvider());
			AscSchedulerCallable c = new AscSchedulerCallable(getUserContext(), solveContext, ControlProblemTypeEnum.ASC_IDR_SCHEDULER);
			c.setCacheRebuildDisabled(true);

			completionService.submit(c);
		}

		// Tasks already submitted still run; the pool only stops accepting new work.
		executor.shutdown();

		int remainingTasks = blockGkeys.size();

		List<AscSchedulerTestResults> results = new ArrayList<AscSchedulerTestResults>(remainingTasks);

		//Consider the test to fail if, on average, each is not completed in less than 150s
		final long expireMilliseconds = System.currentTimeMillis() + (1000 * (remainingTasks * 300)) / nThreads;
		while(remainingTasks > 0)
		{
			// Clamped at zero so poll() never gets a negative wait. Once the deadline has passed,
			// poll(0) returns at once with null unless a task has already finished.
			final long remainingMilliseconds = Math.max(expireMilliseconds - System.currentTimeMillis(), 0);
			LOGGER.info("polling for next completed task, timeout set to: " + remainingMilliseconds / 1000 + "s");
			// The deadline is shared by all polls. For example, 4 blocks on 2 threads give 1000 *
			// (4 * 300) / 2 = 600,000 ms in total, however the remaining waits fall.
			Future<AscSchedulerTestResults> myFuture = completionService.poll(remainingMilliseconds, TimeUnit.MILLISECONDS);
			if(myFuture == null)
			{
				break;
			}
			else
			{
				remainingTasks--;
				LOGGER.info("poll returns a task, " + remainingTasks + " tasks remain");
				// get() does not block here because the future came back finished. If the task
				// threw, get() wraps that in an ExecutionException that ends the test.
				results.add(myFuture.get());
			}
		}

		if(remainingTasks > 0)
		{
			LOGGER.error("not all tasks completed before the timeout, issuing interrupt, attempting cleanup...");
			// shutdownNow interrupts the running workers and drops tasks that have not started.
			executor.shutdownNow();
			LOGGER.error("...waiting 15s for executor to complete before finishing test");
			if(executor.awaitTermination(15L, TimeUnit.SECONDS) == false)
			{
				LOGGER.error("...executor indicates that some tasks are still running");
			}
			else
			{
				LOGGER.info("executor has shutdown, some problem solver client threads may still be running, see logs");
			}
		}


		// Checked only after the cleanup above, so a timeout does not leave the pool running.
		assertTrue("not all tasks finished before the timeout", remainingTasks == 0);

		for (AscSchedulerTestResults r : results)
		{
			r.assertSuccess();
		}
	}

	public void testConcurrentDataProvider()
		throws Exception
	{
		AscTestUtils.setLogsLessVerbose();

		List<Serializable> blockGkeys = loadMultipleAscBlocks();
		// The pool must have at least as many threads as the barrier has parties. With fewer, the
		// threads already waiting at the barrier would take up the whole pool, and the barrier
		// would never trip. An empty block list makes the CyclicBarrier constructor throw
		// IllegalArgumentException.
		final int nThreads = blockGkeys.size();
		CyclicBarrier barrier = new CyclicBarrier(nThreads);

		ThreadFactory factory = new NamedThreadFactory(Executors.defaultThreadFactory(), "AscDataProviderConcurrencyTest");
		ExecutorService executor = Executors.newFixedThreadPool(nThreads, factory);
		CompletionService<IAscProblemSnapshot> completionService = new ExecutorCompletionService<IAscProblemSnapshot>(executor);

		LOGGER.info("running data provider for " + blockGkeys.size() + " blocks on " + nThreads + " threads");

		for(Serializable blockGkey : blockGkeys)
		{
			completionService.submit(new AscDataProviderCallable(getUserContext(), blockGkey, barrier));
		}

		executor.shutdown();

		for(int i = 0, n = blockGkeys.size(); i < n; i++)
		{
			// take() waits with no timeout, so a task that never returns stalls the test here.
			Future<IAscProblemSnapshot> f = completionService.take();
			LOGGER.info("poll tasks returns");
			new AscProblemSnapshotAssertions(f.get()).doAssert();
		}
	}

	/**
	 * Loads one block's problem snapshot on a pool thread. All per-task setup is done before the
	 * barrier, so the snapshot loads start together.
	 */
	private static class AscDataProviderCallable extends CarinaPersistenceCallable<IAscProblemSnapshot>
	{

		private final UserContext _userContext;
		private final Serializable _blockGkey;
		private final CyclicBarrier _barrier;

		private AscDataProviderCallable(UserContext inUserContext, Serializable inBlockGkey, CyclicBarrier inBarrier)
		{
			_userContext = inUserContext;
			_blockGkey = inBlockGkey;
			_barrier = inBarrier;
		}

		@Override
		protected UserContext getUserContext()
		{
			return _userContext;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected IAscProblemSnapshot callInTransaction() throws Exception
		{
			LOGGER.info("entering call() for block gkey " + _blockGkey);
			AbstractAscDataProvider dp = (AbstractAscDataProvider) AscTestUtils.loadGroovyAt("extension/system/asc/id/AscidSchedulerDataProvider.groovy");
			IAscConfigurationProvider cp = AscTestUtils.getDefaultAscidConfigProvider();
			AscSchedulerSolveContext sc = new AscSchedulerSolveContext(_blockGkey);

			LOGGER.info("reaches barrier");
			// Waits until every task has finished its setup. If one waiting party is interrupted,
			// the others get BrokenBarrierException instead of going on.
			_barrier.await();
			return dp.loadProblemSnapshot(cp, sc);
		}
	}
}
