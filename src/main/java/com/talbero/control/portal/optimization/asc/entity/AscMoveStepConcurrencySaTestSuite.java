/*
 * Stress tests for inserting AscMoveStep rows while other threads run their own persistence
 * transactions on the same or other AscMove rows. Each scenario first saves throwaway moves in a
 * short session, then submits CarinaPersistenceCallable subclasses to single-thread executors.
 * Those callables hydrate a move by gkey, empty its loaded step set and call insertNewMoveStep
 * repeatedly. The test thread then calls get on every Future, so an exception from any worker
 * fails the test. The two test-prefixed methods instead hold a delete or insert open in a
 * background thread and time one step insertion in the test thread.
 */
package com.talbero.control.portal.optimization.asc.entity;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.ControlField;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscMoveStep;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.util.CarinaPersistenceCallable;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.UserContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Concurrency tests around inserting AscMoveStep rows for AscMove entities from several threads.
 * Methods prefixed with "doNotTest" are not picked up as tests.
 */
public class AscMoveStepConcurrencySaTestSuite extends BaseAscEntitySaTestSuite {

	public AscMoveStepConcurrencySaTestSuite(String inS) {
		super(inS);
	}

	@Override
	public void setUp() throws Exception {
		super.setUp();
		// INFO level is needed for the "entering" and "inserts" log lines of the callables to be
		// written.
		LOGGER.setLevel(Level.INFO);
	}

	/**
	 * Each of the 4 outer passes saves two moves and starts two executors, giving 8 threads that
	 * each work only on their own move; 4 * 2 * 40 = 320 futures, matching the list's initial
	 * capacity.
	 */
	public void doNotTestConcurrentAscMoveStepCreation() throws Exception {
		final int nThreads = 4;
		final int nRepeats = 40;
		List<Future<?>> futures = new ArrayList<Future<?>>(320);
		for (int i=0; i<nThreads;i++) {
			// give each thread its own move
			Serializable moveGkey1 = createGarbageAscMove();
			Serializable moveGkey2 = createGarbageAscMove();
			ExecutorService executor1 = singleThreadedExecutor();
			ExecutorService executor2 = singleThreadedExecutor();
			for (int j = 0; j < nRepeats; j++) {
				futures.add(executor1.submit(new InsertMoveStepsCallable(moveGkey1)));
				futures.add(executor2.submit(new InsertMoveStepsCallable(moveGkey2)));
			}
			// shutdown stops new submissions, but the 40 tasks already queued on each executor
			// still run in order.
			executor1.shutdown();
			executor2.shutdown();
		}
		for (Future<?> f: futures) {
			// rethrows any exception raised by the callable
			f.get();
		}
	}

	/**
	 * Two threads each run 40 callables against one shared move, so 80 futures compete for the
	 * same move and its step set.
	 */
	public void doNotTestConcurrentAscMoveStepCreationSameAscMove() throws Exception {
		final int nRepeats = 40;
		List<Future<?>> futures = new ArrayList<Future<?>>(80);
		Serializable moveGkey1 = createGarbageAscMove();
		ExecutorService executor1 = singleThreadedExecutor();
		ExecutorService executor2 = singleThreadedExecutor();
		for (int j = 0; j < nRepeats; j++) {
			// here, all thread update same row (move)
			futures.add(executor1.submit(new InsertMoveStepsCallable(moveGkey1)));
			futures.add(executor2.submit(new InsertMoveStepsCallable(moveGkey1)));
		}
		executor1.shutdown();
		executor2.shutdown();
		for (Future<?> f: futures) {
			// rethrows any exception raised by the callable
			f.get();
		}
	}

	/**
	 * Two transactions on separate moves each insert 110 steps, the first after a 1 s pause and
	 * the second after an 8 s pause, so the first's inserts run while the second is open but idle.
	 */
	public void doNotTestBulkInserts() throws Exception {
		Serializable moveGkey1 = createGarbageAscMove();
		Serializable moveGkey2 = createGarbageAscMove();
		ExecutorService executor1 = singleThreadedExecutor();
		ExecutorService executor2 = singleThreadedExecutor();
		Future f1 = executor1.submit(new BulkMoveStepInsertCallable(moveGkey1, 110, 1000));
		Future f2 = executor2.submit(new BulkMoveStepInsertCallable(moveGkey2, 110, 8000));
		executor1.shutdown();
		executor2.shutdown();
		f1.get();
		f2.get();
	}

	/**
	 * Per trial, one thread inserts 4 steps into each of 40 moves (160 steps) and the other
	 * inserts 4 into each of 10 moves (40 steps); 100 trials per thread give 200 futures.
	 */
	public void doNotTestMultipleMoves() throws Exception {
		final int nMovesBig = 40;
		final int nMovesSmall = 10;
		List<Serializable> gkeys1 = createGarbageAscMoves(nMovesBig);
		List<Serializable> gkeys2 = createGarbageAscMoves(nMovesSmall);
		ExecutorService e1 = singleThreadedExecutor();
		ExecutorService e2 = singleThreadedExecutor();
		final int nTrials = 100;
		List<Future> futures = new LinkedList<Future>();
		for (int i=0; i<nTrials; i++) {
			futures.add(e1.submit(new ModifyMultipleMovesCallable(gkeys1)));
			futures.add(e2.submit(new ModifyMultipleMovesCallable(gkeys2)));
		}
		try {
			for (Future f: futures) {
				f.get();
			}
		} finally {
			// shutdownNow interrupts a running task and drops queued ones when a get has thrown;
			// each awaitTermination waits at most 5 minutes.
			e1.shutdownNow();
			e1.awaitTermination(5, TimeUnit.MINUTES);
			e2.shutdownNow();
			e2.awaitTermination(5, TimeUnit.MINUTES);
		}
	}

	/**
	 * One thread keeps rewriting steps of 40 existing moves while the other saves 20 new moves per
	 * transaction, 100 times each.
	 */
	public void doNotTestCreateAscMoveWhileInsertingMoveSteps() throws Exception {
		final int nMovesBig = 40;
		List<Serializable> gkeys1 = createGarbageAscMoves(nMovesBig);
		ExecutorService e1 = singleThreadedExecutor();
		ExecutorService e2 = singleThreadedExecutor();
		final int nTrials = 100;
		List<Future> futures = new LinkedList<Future>();
		for (int i=0; i<nTrials; i++) {
			futures.add(e1.submit(new ModifyMultipleMovesCallable(gkeys1)));
			futures.add(e2.submit(new InsertAscMoveCallable(20)));
		}
		try {
		for (Future f: futures) {
			f.get();
		}
		} finally {
			e1.shutdownNow();
			e1.awaitTermination(5, TimeUnit.MINUTES);
			e2.shutdownNow();
			e2.awaitTermination(5, TimeUnit.MINUTES);
		}
	}


	/**
	 * The background callable deletes a second move, flushes, signals its latch and then sleeps
	 * 180 s inside its transaction. The step insert into the first move must finish within 10 s of
	 * that signal.
	 */
	public void testDeleteAscMoveVersusMoveStepInsertion() throws Exception {
		Serializable moveGkey = createGarbageAscMove();
		Serializable deleteGkey = createGarbageAscMove();
		DeleteAscMoveAndWaitCallable deleteCallable = new DeleteAscMoveAndWaitCallable(deleteGkey, TimeUnit.SECONDS.toMillis(180));
		ExecutorService e1 = singleThreadedExecutor();
		// Opens the test thread's own session, which hydrate and insertNewMoveStep use.
		startHibernateWithAscUser();
		try {
			e1.submit(deleteCallable);
			assertTrue(deleteCallable._afterDelete.await(10, TimeUnit.SECONDS));
			long mark = System.currentTimeMillis();
			AscMove moveEntity = AscMove.hydrate(moveGkey);
			insertNewMoveStep(moveEntity);
			final long elapsed = System.currentTimeMillis() - mark;
			assertTrue("move step was not inserted in a timely manner: " + elapsed + "ms",  elapsed < TimeUnit.SECONDS.toMillis(10));
		}  finally {
			// Interrupts the 180 s sleep so the background transaction does not outlive the test.
			e1.shutdownNow();
			endHibernate();
		}
	}

	/**
	 * Same timing check as the delete test, but the background transaction has saved and flushed a
	 * new move instead of deleting one.
	 */
	public void testInsertAscMoveVersusMoveStepInsertion() throws Exception {
		Serializable moveGkey = createGarbageAscMove();
		InsertAscMoveAndWaitCallable insertCallable = new InsertAscMoveAndWaitCallable(TimeUnit.SECONDS.toMillis(180));
		ExecutorService e1 = singleThreadedExecutor();
		startHibernateWithAscUser();
		try {
			e1.submit(insertCallable);
			assertTrue(insertCallable._afterInsert.await(10, TimeUnit.SECONDS));
			long mark = System.currentTimeMillis();
			AscMove moveEntity = AscMove.hydrate(moveGkey);
			insertNewMoveStep(moveEntity);
			final long elapsed = System.currentTimeMillis() - mark;
			assertTrue("move step was not inserted in a timely manner: " + elapsed + "ms",  elapsed < TimeUnit.SECONDS.toMillis(10));
		}  finally {
			e1.shutdownNow();
			endHibernate();
		}
	}


	/**
	 * All moves are saved in one session; the returned gkeys are in creation order.
	 */
	protected List<Serializable> createGarbageAscMoves(int inHowMany) {
		startHibernateWithAscUser();
		try {
			List<Serializable> gkeys = new ArrayList<Serializable>(inHowMany);
			for (int i = 0; i < inHowMany; i++) {
				AscMove move = AscTestUtils.createGarbageMove();
				_hibernateApi.save(move);
				gkeys.add(move.getAscmoveGkey());
			}
			return gkeys;
		} finally {
			endHibernate();
		}
	}



	/**
	 * One call inserts 8 steps into its move with a 50 ms pause after each, so the transaction
	 * stays open for at least 400 ms.
	 */
	private class InsertMoveStepsCallable extends CarinaPersistenceCallable<List<Serializable>> {
		private final Serializable _moveGkey;

		InsertMoveStepsCallable(Serializable inMoveGkey) {
			_moveGkey = inMoveGkey;
		}

		@Override
		protected UserContext getUserContext() {
			// Runs the worker with the enclosing test's user context.
			return AscMoveStepConcurrencySaTestSuite.this.getUserContext();
		}

		@Override
		protected List<Serializable> callInTransaction() throws Exception {
			LOGGER.info("entering InsertMoveStepsCallable.call() " + _moveGkey);
			AscMove moveEntity = AscMove.hydrate(_moveGkey);
			// Empties the in-memory step set so that insertNewMoveStep adds to a fresh set.
			if (moveEntity.getAscmoveMoveSteps() != null) {
				moveEntity.getAscmoveMoveSteps().clear();
			}
			final int nSteps = 8;
			List<Serializable> gkeys = new ArrayList<Serializable>();
			for (int i=0; i<nSteps;i++) {
				gkeys.add(insertNewMoveStep(moveEntity));
				try {
					Thread.sleep(50L);
				} catch (InterruptedException e) {
					// not expected
					LOGGER.warn("unexpected interruption", e);
					// Restoring the flag makes every later sleep in this loop throw at once, so
					// the remaining steps are inserted without pauses.
					Thread.currentThread().interrupt();
				}
			}
			return gkeys;
		}
	}

  /**
   * Saves _insertCount throwaway moves in one transaction, pausing 20 ms after each save; an
   * interrupt during the pause propagates out of the call.
   */
  private class InsertAscMoveCallable extends CarinaPersistenceCallable<Object> {
		private final int _insertCount;

		private InsertAscMoveCallable(int inInsertCount) {_insertCount = inInsertCount;}

	  @Override
	  protected UserContext getUserContext() {
		  return AscMoveStepConcurrencySaTestSuite.this.getUserContext();
	  }

	  @Override
	  protected Object callInTransaction() throws Exception {
		  LOGGER.info("entering InsertAscMoveCallable.call() " + _insertCount);
			for (int i = 0; i < _insertCount; i++) {
				AscMove move = AscTestUtils.createGarbageMove();
				_hibernateApi.save(move);
				Thread.sleep(20L);
			}
		  return null;
	  }
	}

  /**
   * Sleeps _sleepMillis before its first insert, then inserts _insertionCount steps back to back,
   * each flushed by insertNewMoveStep.
   */
  private class BulkMoveStepInsertCallable extends CarinaPersistenceCallable<List<Serializable>> {
		private final Serializable _moveGkey;
		private final int _insertionCount;
		private final long _sleepMillis;

		BulkMoveStepInsertCallable(Serializable inMoveGkey, int inInsertionCount, long inSleepMillis) {
			_moveGkey = inMoveGkey;
			_insertionCount = inInsertionCount;
			_sleepMillis = inSleepMillis;
		}

		@Override
		protected UserContext getUserContext() {
			return AscMoveStepConcurrencySaTestSuite.this.getUserContext();
		}

		@Override
		protected List<Serializable> callInTransaction() throws Exception {
			LOGGER.info("entering BulkInsertCallable.call() " + _moveGkey);
			AscMove moveEntity = AscMove.hydrate(_moveGkey);
			if (moveEntity.getAscmoveMoveSteps() != null) {
				moveEntity.getAscmoveMoveSteps().clear();
			}
			Thread.sleep(_sleepMillis);
			List<Serializable> gkeys = new ArrayList<Serializable>();
			for (int j = 0; j < _insertionCount; j++) {
				gkeys.add(insertNewMoveStep(moveEntity));
			}
			return gkeys;
		}
	}

	/**
	 * Walks the given moves in list order, emptying each one's loaded steps, pausing 20 ms and
	 * then inserting 4 new steps.
	 */
	private class ModifyMultipleMovesCallable extends CarinaPersistenceCallable<Object> {
		private final List<Serializable> _ascMoveGkeys;

		private ModifyMultipleMovesCallable(List<Serializable> inAscMoveGkeys) {_ascMoveGkeys = inAscMoveGkeys;}
		@Override
		protected UserContext getUserContext() {
			return AscMoveStepConcurrencySaTestSuite.this.getUserContext();
		}

		@Override
		protected Object callInTransaction() throws Exception {
			LOGGER.info("entering ModifyStepsForMultipleMoves.call()");
			for (Serializable gkey: _ascMoveGkeys) {
				AscMove moveEntity = AscMove.hydrate(gkey);
				if (moveEntity.getAscmoveMoveSteps() != null) {
					moveEntity.getAscmoveMoveSteps().clear();
				}
				Thread.sleep(20L);
				List<Serializable> moveStepGkeys = new ArrayList<Serializable>();
				for (int j = 0; j < 4; j++) {
					moveStepGkeys.add(insertNewMoveStep(moveEntity));
				}
			}
			return null;
		}
	}

	/**
	 * Builds the field changes for a step in ATPARALLELBUFFER state, with start and end set to
	 * now, and has the move manager create it. It then links the step into the move's set and
	 * returns the new step's gkey. A session must already be open on the calling thread.
	 */
	protected final Serializable insertNewMoveStep(AscMove inMoveEntity) {
	  FieldChanges fieldChanges = new FieldChanges();
		fieldChanges.setFieldChange(ControlField.ASCSTEP_MOVE, inMoveEntity);
		fieldChanges.setFieldChange(ControlField.ASCSTEP_STATE, CheJobStepStateEnum.ATPARALLELBUFFER);
		fieldChanges.setFieldChange(ControlField.ASCSTEP_START_TIME, new Date());
		fieldChanges.setFieldChange(ControlField.ASCSTEP_END_TIME, new Date());
	  LOGGER.info("about to create move step");
		AscMoveStep moveStep = getAscMoveManager().createMoveStep(fieldChanges);
		Set<AscMoveStep> hbrMoveStepSet = inMoveEntity.getAscmoveMoveSteps();
		// A move with no loaded steps gets a new set, so the add below never sees null.
		if (hbrMoveStepSet == null) {
			hbrMoveStepSet = new HashSet<AscMoveStep>();
			inMoveEntity.setAscmoveMoveSteps(hbrMoveStepSet);
		}
		hbrMoveStepSet.add(moveStep);
		// Flushing after every step sends each insert to the database at once rather than at
		// commit, which is what makes concurrent callables contend.
		_hibernateApi.flush();
		LOGGER.info("insertNewMoveStep() inserts " + moveStep);
	  return moveStep.getAscstepGkey();
	}

	private static final Logger LOGGER = Logger.getLogger(AscMoveStepConcurrencySaTestSuite.class);
}
