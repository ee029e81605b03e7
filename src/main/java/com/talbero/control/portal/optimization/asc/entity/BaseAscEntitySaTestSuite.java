/*
 * Shared base for the ASC entity concurrency suites. It saves throwaway moves in short sessions
 * and supplies callables that flush an insert or delete, release a latch and then sleep inside
 * their transaction. It also builds executors whose threads are named after the running test.
 */
package com.talbero.control.portal.optimization.asc.entity;

import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.util.CarinaPersistenceCallable;
import com.talbero.framework.portal.UserContext;
import com.talbero.util.concurrent.NamedThreadFactory;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class BaseAscEntitySaTestSuite extends BaseAscDataTestCase {
	
	public BaseAscEntitySaTestSuite(String inS) {
		super(inS);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		LOGGER.setLevel(Level.INFO);
	}

	/**
	 * Opens and always closes its own session, so it must not be called while the thread already
	 * has one open.
	 */
	protected Serializable createGarbageAscMove() {
		startHibernateWithAscUser();
		try {
			AscMove move = AscTestUtils.createGarbageMove();
			_hibernateApi.save(move);
			return move.getAscmoveGkey();
		} finally {
			endHibernate();
		}
	}

	/**
	 * Blocks until the future completes; any exception from get, including interruption, is
	 * reported as true.
	 */
	static boolean isError(Future<?> inFuture) {
		try {
			inFuture.get();
			return false;
		} catch (Exception e) {
			return true;
		}

	}

	protected class InsertAscMoveAndWaitCallable extends CarinaPersistenceCallable<Serializable> {
		private final long _sleepMillis;

		/**
		 * Counted down only after the flush, so a waiting test knows the new row has been written
		 * before the sleep starts.
		 */
		protected final CountDownLatch _afterInsert = new CountDownLatch(1);

		protected InsertAscMoveAndWaitCallable(long inSleepMillis) {
			_sleepMillis = inSleepMillis;
		}

		@Override
		protected UserContext getUserContext() {
			return BaseAscEntitySaTestSuite.this.getUserContext();
		}

		@Override
		protected Serializable callInTransaction() throws Exception {
			try {
				LOGGER.info("entering call() " + this.getClass().getName());
				AscMove move = AscTestUtils.createGarbageMove();
				_hibernateApi.save(move);
				_hibernateApi.flush();
				_afterInsert.countDown();
				LOGGER.info("going to sleep " + _sleepMillis);
				Thread.sleep(_sleepMillis);
				return move.getAscmoveGkey();
			} catch (InterruptedException e) {
				return null;
			}
		}
	}

	protected class DeleteAscMoveAndWaitCallable extends CarinaPersistenceCallable<Object> {
		private final Serializable _gkey;
		private final long _sleepMillis;

		protected final CountDownLatch _afterDelete = new CountDownLatch(1);

		protected DeleteAscMoveAndWaitCallable(Serializable inGkey, long inSleepMillis) {
			_gkey = inGkey;
			_sleepMillis = inSleepMillis;
		}

		@Override
		protected UserContext getUserContext() {
			return BaseAscEntitySaTestSuite.this.getUserContext();
		}

		@Override
		protected Serializable callInTransaction() throws Exception {

			LOGGER.info("entering call() " + this.getClass().getName());
			AscMove moveEntity = AscMove.hydrate(_gkey);
			_hibernateApi.delete(moveEntity, true);
			_hibernateApi.flush();
			// Released only after the delete has been flushed; an interrupted sleep here
			// propagates instead of being caught.
			_afterDelete.countDown();
			LOGGER.info("going to sleep " + _sleepMillis);
			Thread.sleep(_sleepMillis);
			return null;
		}
	}

	/**
	 * With a single thread, tasks run one at a time in submission order.
	 */
	protected ExecutorService singleThreadedExecutor() {
		return Executors.newSingleThreadExecutor(new NamedThreadFactory(Executors.defaultThreadFactory(), getTestName()));
	}

	protected ExecutorService multiThreadedExecutor(int inThreadCount) {
		return Executors.newFixedThreadPool(inThreadCount, new NamedThreadFactory(Executors.defaultThreadFactory(), getTestName()));
	}



	private static final Logger LOGGER = Logger.getLogger(BaseAscEntitySaTestSuite.class);
}
