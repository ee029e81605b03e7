/*
 * Exercises concurrent persistence of ASC move records, running database work on pool threads
 * against rows first created in the test thread's own session. ModifyEntityCallable and the two
 * insert-order callables meet at a shared CyclicBarrier, so both threads have loaded or inserted
 * data before either goes on, which makes the overlap repeatable. The modify tests check three
 * things: changes to different fields both survive, changes to the same field both succeed, and
 * the later finisher's value is kept. Other tests time an insert or delete on the test thread
 * while a separate callable runs, and check that getUfvGkey tolerates an unresolved work
 * instruction.
 */
package com.talbero.control.portal.optimization.asc.entity;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlField;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.util.CarinaPersistenceCallable;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.portal.FieldChange;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.UserContext;
import com.talbero.util.concurrent.NamedThreadFactory;

import java.io.Serializable;
import java.util.Iterator;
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

public class AscMoveEntitySaTestSuite extends BaseAscEntitySaTestSuite {

  public AscMoveEntitySaTestSuite(String inS) {
    super(inS);
  }

  @Override
  public void setUp() throws Exception {
    super.setUp();
    // The callables below log each modify attempt through this logger.
    LOGGER.setLevel(Level.DEBUG);
  }

  /**
   * Two threads change different fields of the same move at once; the test passes only if both new
   * values are in the stored row, so neither write may overwrite the other's field with the value
   * it loaded earlier.
   */
  public void testConcurrentModificationOnDifferentAscMoveFields() throws Exception {
    Serializable moveGkey;
    startHibernateWithAscUser();
    try {
      AscMove move = AscTestUtils.createGarbageMove();
      // The starting values UNKNOWN and 1 differ from the values written later (HOUSEKEEPING and
      // 2), so the final assertions can only pass if both updates landed.
      move.setAscmovePurpose(WaMovePurposeEnum.UNKNOWN);
      move.setAscmoveWorkAssignmentGkey(1L);
      _hibernateApi.save(move);
      moveGkey = move.getAscmoveGkey();
    } finally {
      endHibernate();
    }

    ThreadFactory factory = new NamedThreadFactory(Executors.defaultThreadFactory(), "ConcurrentModifyTest");
    // The pool needs at least two threads, because the two-party barrier blocks each callable
    // until the other arrives; with one thread the first task would wait forever.
    ExecutorService executor = Executors.newFixedThreadPool(2, factory);
    CompletionService<Object> completionService = new ExecutorCompletionService<Object>(executor);

    CyclicBarrier b = new CyclicBarrier(2);
    FieldChanges f1 = new FieldChanges();
    f1.setFieldChange(ControlField.ASCMOVE_WORK_ASSIGNMENT_GKEY, 2L);
    ModifyEntityCallable callable1 = new ModifyEntityCallable(moveGkey, AscMove.class, f1, b);
    completionService.submit(callable1);

    FieldChanges f2 = new FieldChanges();
    f2.setFieldChange(ControlField.ASCMOVE_PURPOSE, WaMovePurposeEnum.HOUSEKEEPING);
    ModifyEntityCallable callable2 = new ModifyEntityCallable(moveGkey, AscMove.class, f2, b);
    completionService.submit(callable2);

    // shutdown lets both submitted tasks finish but accepts no more, so the pool threads end once
    // the work is done.
    executor.shutdown();

    // take returns futures in completion order, and get rethrows any exception from a callable
    // wrapped in ExecutionException, so a failed update fails the test here.
    for(int i = 0; i < 2; i++) {
      Future<Object> future2 = completionService.take();
      future2.get();
    }

    // Ensure changes were applied.
    startHibernateWithAscUser();
    try {
      AscMove move = AscMove.hydrate(moveGkey);
      assertEquals("move purpose was not updated", WaMovePurposeEnum.HOUSEKEEPING, move.getAscmovePurpose());
      assertEquals("wa gkey was not updated", (Long) 2L, move.getAscmoveWorkAssignmentGkey());
    } finally {
      endHibernate();
    }
  }

  /**
   * Both threads write the purpose field from the same loaded state; the test checks only that
   * neither reports an error, not which value remains.
   */
  public void testConcurrentModificationOnSameField() throws Exception {
    Serializable moveGkey;
    startHibernateWithAscUser();
    try {
      AscMove move = AscTestUtils.createGarbageMove();
      move.setAscmovePurpose(WaMovePurposeEnum.UNKNOWN);
      _hibernateApi.save(move);
      moveGkey = move.getAscmoveGkey();
    } finally {
      endHibernate();
    }

    ThreadFactory factory = new NamedThreadFactory(Executors.defaultThreadFactory(), "ConcurrentModifyTest");
    ExecutorService executor = Executors.newFixedThreadPool(2, factory);
    CompletionService<Object> completionService = new ExecutorCompletionService<Object>(executor);

    CyclicBarrier b = new CyclicBarrier(2);
    FieldChanges changeOne = new FieldChanges();
    changeOne.setFieldChange(ControlField.ASCMOVE_PURPOSE, WaMovePurposeEnum.HOUSEKEEPING);
    Future<Object> futureOne = completionService.submit(new ModifyEntityCallable(moveGkey, AscMove.class, changeOne, b));

    FieldChanges changeTwo = new FieldChanges();
    changeTwo.setFieldChange(ControlField.ASCMOVE_PURPOSE, WaMovePurposeEnum.INTRASTACK);
    Future<Object> futureTwo = completionService.submit(new ModifyEntityCallable(moveGkey, AscMove.class, changeTwo, b));

    executor.shutdown();

    // Expect both threads to succeed, even though they modify the same field.
    assertFalse(isError(futureOne));
    assertFalse(isError(futureTwo));
  }

  public void testLastWriterWins() {
    Serializable moveGkey;
    startHibernateWithAscUser();
    try {
      AscMove move = AscTestUtils.createGarbageMove();
      move.setAscmovePurpose(WaMovePurposeEnum.UNKNOWN);
      _hibernateApi.save(move);
      moveGkey = move.getAscmoveGkey();
    } finally {
      endHibernate();
    }

    ThreadFactory factory = new NamedThreadFactory(Executors.defaultThreadFactory(), "ConcurrentModifyTest");
    ExecutorService executor = Executors.newFixedThreadPool(2, factory);
    CompletionService<Object> completionService = new ExecutorCompletionService<Object>(executor);

    CyclicBarrier b = new CyclicBarrier(2);
    FieldChanges changeOne = new FieldChanges();
    changeOne.setFieldChange(ControlField.ASCMOVE_PURPOSE, WaMovePurposeEnum.HOUSEKEEPING);
    ModifyEntityCallable callOne = new ModifyEntityCallable(moveGkey, AscMove.class, changeOne, b);
    Future<Object> futureOne = completionService.submit(callOne);

    // Ensure that changeTwo's session will flush later.
    FieldChanges changeTwo = new FieldChanges();
    changeTwo.setFieldChange(ControlField.ASCMOVE_PURPOSE, WaMovePurposeEnum.INTRASTACK);
    ModifyEntityCallable callTwo = new ModifyEntityCallable(moveGkey, AscMove.class, changeTwo, b);
    // The sleep runs after applyFieldChanges inside callInTransaction, so callTwo applies its
    // change alongside callOne but returns at least 500 ms later.
    callTwo.setSleepMillis(500L);
    Future<Object> futureTwo = completionService.submit(callTwo);

    executor.shutdown();

    // Both should succceed.
    assertFalse(isError(futureOne));
    assertFalse(isError(futureTwo));

    // Expect changeTwo is applied, since it's the last to be flushed.
    startHibernateWithAscUser();
    try {
      AscMove move = AscMove.hydrate(moveGkey);
      assertEquals("unexpected move purpose", WaMovePurposeEnum.INTRASTACK, move.getAscmovePurpose());
    } finally {
      endHibernate();
    }
  }

  /**
   * The callable signals _afterInsert once its insert is done; the test then times its own save on
   * this thread and fails if it takes ten seconds or more.
   */
  public void testInsertAndWaitVersusInsert() throws Exception {
    InsertAscMoveAndWaitCallable insertCallable =
            new InsertAscMoveAndWaitCallable(TimeUnit.SECONDS.toMillis(180L));
    ExecutorService e1 = singleThreadedExecutor();

    // Insert an ASC move, wait for user to commit, then flush and time how long it takes.
    startHibernateWithAscUser();
    try {
      e1.submit(insertCallable);
      // Waits at most ten seconds for that signal; a false result fails the test before any timing
      // starts.
      assertTrue(insertCallable._afterInsert.await(10, TimeUnit.SECONDS));

      long mark = System.currentTimeMillis();
      AscMove myMove = AscTestUtils.createGarbageMove();
      _hibernateApi.save(myMove);

      long elapsed = System.currentTimeMillis() - mark;
      assertTrue("insert did not occur in timely manner: " + elapsed + "ms", elapsed < TimeUnit.SECONDS.toMillis(10));
    } finally {
      // shutdownNow interrupts the pool thread running the background callable; it sits in finally
      // so this happens even when an assertion fails.
      e1.shutdownNow();
      endHibernate();
    }
  }

  /**
   * Pairs a background insert with a timed delete of a separate move created beforehand.
   */
  public void testInsertAndWaitVersusDelete() throws Exception {
    Serializable toDeleteGkey = createGarbageAscMove();
    InsertAscMoveAndWaitCallable insertCallable =
            new InsertAscMoveAndWaitCallable(TimeUnit.SECONDS.toMillis(180L));
    ExecutorService e1 = singleThreadedExecutor();

    // Insert an ASC move, wait for user to commit, then flush and time how long it takes.
    startHibernateWithAscUser();
    try {
      e1.submit(insertCallable);
      assertTrue(insertCallable._afterInsert.await(10, TimeUnit.SECONDS));

      long mark = System.currentTimeMillis();
      AscMove move = AscMove.hydrate(toDeleteGkey);
      _hibernateApi.delete(move, true);
      // flush makes the delete reach the database within the timed span; without it the statement
      // could run only at session end, after the measurement.
      _hibernateApi.flush();

      long elapsed = System.currentTimeMillis() - mark;
      assertTrue("delete did not occur in timely manner: " + elapsed + "ms", elapsed < TimeUnit.SECONDS.toMillis(10));
    } finally {
      e1.shutdownNow();
      endHibernate();
    }
  }

  /**
   * Two separate moves are created, so the background delete and the timed delete touch different
   * rows; the test checks that one delete does not hold up the other.
   */
  public void testDeleteAndWaitVersusDelete() throws Exception {
    Serializable delete1 = createGarbageAscMove();
    Serializable delete2 = createGarbageAscMove();
    DeleteAscMoveAndWaitCallable deleteCallable =
            new DeleteAscMoveAndWaitCallable(delete1, TimeUnit.SECONDS.toMillis(180L));
    ExecutorService e1 = singleThreadedExecutor();

    // Delete an ASC move, wait for user to commit, then flush and time how long it takes.
    startHibernateWithAscUser();
    try {
      e1.submit(deleteCallable);
      assertTrue(deleteCallable._afterDelete.await(10, TimeUnit.SECONDS));

      long mark = System.currentTimeMillis();

      AscMove move = AscMove.hydrate(delete2);
      _hibernateApi.delete(move, true);
      _hibernateApi.flush();

      long elapsed = System.currentTimeMillis() - mark;
      assertTrue("delete did not occur in a timely manner: " + elapsed + "ms", elapsed < TimeUnit.SECONDS.toMillis(10));
    } finally {
      e1.shutdownNow();
      endHibernate();
    }
  }

  /**
   * Reverse of testInsertAndWaitVersusDelete: the background callable deletes and the timed
   * operation inserts a new move.
   */
  public void testDeleteAndWaitVersusInsert() throws Exception {
    Serializable deleteGkey = createGarbageAscMove();
    DeleteAscMoveAndWaitCallable deleteCallable =
            new DeleteAscMoveAndWaitCallable(deleteGkey, TimeUnit.SECONDS.toMillis(180L));
    ExecutorService e1 = singleThreadedExecutor();

    // Delete an ASC move, wait for user to commit, then flush and time how long it takes.
    startHibernateWithAscUser();
    try {
      e1.submit(deleteCallable);
      assertTrue(deleteCallable._afterDelete.await(10, TimeUnit.SECONDS));

      long mark = System.currentTimeMillis();

      AscMove move = AscTestUtils.createGarbageMove();
      _hibernateApi.save(move);

      long elapsed = System.currentTimeMillis() - mark;
      assertTrue("insert did not occur in a timely manner: " + elapsed + "ms", elapsed < TimeUnit.SECONDS.toMillis(10));
    } finally {
      e1.shutdownNow();
      endHibernate();
    }
  }

  /**
   * Runs in a session but never saves; the first assertion shows gkey 1 does not resolve to a work
   * instruction here, so getUfvGkey must return null instead of failing on the missing
   * instruction.
   */
  public void testGetUfvGkey() throws Exception {
    startHibernateWithAscUser();
    try {
      AscMove ascMove = AscTestUtils.createGarbageMove();
      ascMove.setAscmoveWorkInstructionGkey(1L);
      assertNull("work instruction is null", ascMove.getAscmoveWorkInstruction());

      assertNull("since work instruction is null, ufv gkey should also be null", ascMove.getUfvGkey());
    } finally {
      endHibernate();
    }
  }

  /**
   * Two threads insert a WorkAssignment and an AscMove in opposite orders. The barrier makes both
   * flush their first insert before either starts its second, so the second inserts run while
   * neither callable has returned. The test passes only if both futures complete without an
   * exception.
   */
  public void testTableInsertLockOrder() throws Exception {
    ThreadFactory factory = new NamedThreadFactory(Executors.defaultThreadFactory(), getTestName());
    CyclicBarrier barrier = new CyclicBarrier(2);
    ExecutorService executor = Executors.newFixedThreadPool(2, factory);
    try {
      Future<?> f1 = executor.submit(new InsertWaFirst(barrier));
      Future<?> f2 = executor.submit(new InsertAscMoveFirst(barrier));

      f1.get();
      f2.get();
    } finally {
      executor.shutdownNow();
      // Limits the wait for the interrupted pool threads to five seconds.
      executor.awaitTermination(5, TimeUnit.SECONDS);
    }
  }

  /**
   * Inserts a WorkAssignment for the Che named XYASC, then an AscMove; InsertAscMoveFirst uses the
   * reverse order.
   */
  private class InsertWaFirst extends CarinaPersistenceCallable {
    private final CyclicBarrier _barrier;

    InsertWaFirst(CyclicBarrier inBarrier) {
      _barrier = inBarrier;
    }

    @Override
    protected UserContext getUserContext() {
      // Hands the suite's user context to the callable, so work on the pool thread uses the same
      // user as the test thread.
      return AscMoveEntitySaTestSuite.this.getUserContext();
    }

    @Override
    protected Object callInTransaction() throws Exception {
      // The first await lines up the start of both callables; the second, which reuses the cyclic
      // barrier, holds the next insert until the other thread has flushed its first one.
      _barrier.await();
      Che che = Che.findOrCreateChe("XYASC", ContextHelper.getThreadYard(), false);
      WorkAssignment.create(che);
      _hibernateApi.flush();

      _barrier.await();
      AscMove move = AscTestUtils.createGarbageMove();
      _hibernateApi.save(move);
      _hibernateApi.flush();
      return null;
    }
  }

  private class InsertAscMoveFirst extends CarinaPersistenceCallable {
    private final CyclicBarrier _barrier;

    InsertAscMoveFirst(CyclicBarrier inBarrier) {
      _barrier = inBarrier;
    }

    @Override
    protected UserContext getUserContext() {
      return AscMoveEntitySaTestSuite.this.getUserContext();
    }

    @Override
    protected Object callInTransaction() throws Exception {
      _barrier.await();
      AscMove move = AscTestUtils.createGarbageMove();
      _hibernateApi.save(move);
      _hibernateApi.flush();

      _barrier.await();
      Che che = Che.findOrCreateChe("XYASC", ContextHelper.getThreadYard(), false);
      WorkAssignment.create(che);
      _hibernateApi.flush();
      return null;
    }
  }

  /**
   * Loads an entity by class and gkey, reads the fields to be changed, waits at the barrier,
   * applies the changes and then may sleep. Instances that share one barrier therefore start their
   * writes from states loaded before any of them applied its changes.
   */
  private class ModifyEntityCallable extends CarinaPersistenceCallable {
    private final Serializable _entityGkey;
    private final FieldChanges _fieldChanges;
    private final CyclicBarrier _barrier;
    private final Class<? extends HibernatingEntity> _entityClass;
    /**
     * Volatile because it is set on the test thread and read on the pool thread; 0 means no sleep.
     */
    private volatile long _sleepMillis = 0L;

    ModifyEntityCallable(Serializable inEntityGkey, Class<? extends HibernatingEntity> inEntityClass,
                         FieldChanges inFieldChanges, CyclicBarrier inBarrier) {
      _entityGkey = inEntityGkey;
      _entityClass = inEntityClass;
      _fieldChanges = inFieldChanges;
      _barrier = inBarrier;
    }

    public void setSleepMillis(long inSleepMillis) {
      _sleepMillis = inSleepMillis;
    }

    @Override
    protected UserContext getUserContext() {
      return AscMoveEntitySaTestSuite.this.getUserContext();
    }

    @Override
    protected Object callInTransaction() throws Exception {
      LOGGER.info("entering ModifyEntityCallable.call() for " + _entityClass.getSimpleName() + ":" + _entityGkey);
      LOGGER.info("field changes: " + _fieldChanges);
      HibernatingEntity entity = (HibernatingEntity) HibernateApi.getInstance().load(_entityClass, _entityGkey);
      for(Iterator<FieldChange> it = _fieldChanges.getIterator(); it.hasNext();) {
        FieldChange fc = it.next();
        // Read each changed field before the threads meet at the barrier.
        entity.getField(fc.getMetafieldId());
      }
      // Every party must arrive before any applies its changes, so each thread's loaded state
      // comes before all of the other's updates.
      _barrier.await();
      entity.applyFieldChanges(_fieldChanges);
      // Delaying the return after applyFieldChanges makes this callable finish after a partner
      // that does not sleep.
      if(_sleepMillis > 0) {
        Thread.sleep(_sleepMillis);
      }
      return null;
    }
  }

  /**
   * Shared by every instance of the suite and its inner callables; setUp sets its level before
   * each test.
   */
  private static final Logger LOGGER = Logger.getLogger(AscMoveEntitySaTestSuite.class);
}
