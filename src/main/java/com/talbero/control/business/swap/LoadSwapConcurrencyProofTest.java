/*
 * Runs the same "clear the lowest sequence index" task on four threads at once, each inside a
 * transaction. It then checks that the returned move keys are exactly the four moves just created,
 * and that their indexes are null when read back. One variant locks the top row in its query; the
 * other reads, locks, then reads again. The parameter data makes JUnit run both tests five times.
 */
package com.talbero.control.business.swap;

import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.Futures;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.ControlField;
import com.talbero.control.business.rtg.RtgMove;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.framework.persistence.hibernate.AsyncTemplates;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Checks that concurrent transactions picking the top move each get a distinct move.
 * <p/>
 * With double-checked locking, the top move is selected without a lock, then locked,
 * and selected again to check that it is still the top move.
 * <p/>
 * With a simple selectForUpdate, the top move is selected and locked in one query.
 */
@RunWith(value = Parameterized.class)
public class LoadSwapConcurrencyProofTest extends BaseN4Test implements RtgMixin {

  private static final Logger LOGGER = Logger.getLogger(LoadSwapConcurrencyProofTest.class);

  @Parameterized.Parameters
  public static Collection<Object[]> data() {
    // Five empty parameter arrays make the Parameterized runner build five no-argument instances,
    // so each test runs five times.
    return Arrays.asList(
        new Object[5][0]); // 5 repetitions without parameters
  }

  @Test
  public void testSelectForUpdate() throws Exception {
    doTestConcurrentUpdates(this::clearTopMoveUsingSelectForUpdate);
  }

  @Test
  public void testDoubleCheckedLock() throws Exception {
    doTestConcurrentUpdates(this::clearTopMoveUsingDoubleCheckedLock);
  }

  /**
   * There is one move per thread, so each thread must clear exactly one. If two threads pick the
   * same move, the result set shrinks; if a thread finds none, null enters the set.
   */
  void doTestConcurrentUpdates(Callable<Long> inUpdateTask) throws Exception {
    int nThreads = 4;
    Set<Long> expectedGkeys = createSequentialRtgMoves(nThreads);

    LOGGER.info("expected gkeys: " + expectedGkeys);

    // Each worker call runs inUpdateTask in a transaction as the yard user, so the row locks it
    // takes last until that transaction ends.
    Callable<Long> task = AsyncTemplates.wrapInTransaction(
        harness().getUserForYard(),
        inUpdateTask,
        false);

    ExecutorService executor = Executors.newFixedThreadPool(nThreads);
    try {
      // invokeAll blocks until all four copies finish, so the futures below are already complete.
      List<Future<Long>> futures = executor.invokeAll(Collections.nCopies(nThreads, task));

      // getUnchecked rethrows a task failure and fails the test. The set drops duplicates, so if
      // two threads return the same key it holds three keys and the equality check fails.
      Set<Long> gkeys = futures.stream()
          .map(Futures::getUnchecked)
          .collect(Collectors.toSet());

      Assert.assertEquals(expectedGkeys, gkeys);

      // also verify that the sequence index has been cleared in the DB
      session().openAndRun(() -> assertNullSequenceIndex(gkeys));
    } finally {
      executor.shutdown();
    }
  }

  /**
   * Indexes run from 1 to inCount, for example 1 to 4 for four threads, so move 1 is the first top
   * move.
   */
  Set<Long> createSequentialRtgMoves(int inCount) {
    return session().openAndGet(() -> {
      Yard yard = ContextHelper.getThreadYard();
      Set<Long> gkeys = new HashSet<>(inCount);
      for (int i = 0; i < inCount; i++) {
        RtgMove move = new RtgMove();
        move.setRtgmoveSequenceIndex((long) (i + 1));
        move.setRtgmoveYard(yard);
        move.setRtgmovePurpose(WaMovePurposeEnum.UNKNOWN);
        move.setRtgmoveBlockGkey(1L);
        move.setRtgmoveLaneName("some lane");
        move.setRtgmoveBlockName("some block");
        getHibernateApi().save(move);

        gkeys.add(move.getRtgmoveGkey());
      }
      return gkeys;
    });
  }

  /**
   * Reloads each move in a separate session, so the check sees stored values rather than the
   * workers' in-memory entities.
   */
  void assertNullSequenceIndex(Set<Long> inGkeys) {
    for (Long key : inGkeys) {
      RtgMove move = getEntity(RtgMove.class, key);
      Assert.assertNull("expecting null sequence index on " + move, move.getRtgmoveSequenceIndex());
    }
  }

  /**
   * Selecting and locking in one query means no two threads can hold the same top row at once.
   * Returns null when no indexed move remains.
   */
  Long clearTopMoveUsingSelectForUpdate() {
    RtgMove move = selectTopMove(true); // select for update
    if (move != null) {
      LOGGER.info("selected: " + move);

      move.setRtgmoveSequenceIndex(null);
      return move.getRtgmoveGkey();
    } else {
      LOGGER.info("returning null");
      return null;
    }
  }

  /**
   * If the move checked under the lock differs, the loop retries with it, which then gets locked
   * in its turn. The loop ends with null only when no indexed move is left.
   */
  Long clearTopMoveUsingDoubleCheckedLock() {
    // Lock the selected move, then check that it is still the top move; otherwise retry with the new top move.
    RtgMove move = selectTopMove(false);
    while (move != null) {
      LOGGER.info("selected: " + move);

      // The rows returned are ignored; this call only takes the lock, waiting while another
      // transaction holds it.
      selectForUpdate(move);

      RtgMove checked = selectTopMove(false);
      // If another thread cleared this move while this one waited, the re-read returns a different
      // move, for example index 2 instead of 1.
      if (move.equals(checked)) {
        move.setRtgmoveSequenceIndex(null);
        return move.getRtgmoveGkey();
      } else {
        LOGGER.info("check under lock fails");
        move = checked;
      }
    }
    LOGGER.info("returning null");
    return null;
  }

  /**
   * Returns the move with the lowest non-null sequence index, or null when there is none. When
   * inSelectForUpdate is set, that row is also locked.
   */
  RtgMove selectTopMove(boolean inSelectForUpdate) {
    DomainQuery dq = QueryUtils.createDomainQuery("RtgMove")
        .addDqPredicate(PredicateFactory.isNotNull(ControlField.RTGMOVE_SEQUENCE_INDEX))
        .addDqOrdering(Ordering.asc(ControlField.RTGMOVE_SEQUENCE_INDEX));
    dq.setDqMaxResults(1);
    if (inSelectForUpdate) {
      dq.setSelectForUpdate(true);
    }
    List<RtgMove> results = getHibernateApi().findEntitiesByDomainQuery(dq);
    return Iterables.getFirst(results, null);
  }

  void selectForUpdate(RtgMove inMove) {
    LOGGER.info("select for update: " + inMove);
    DomainQuery dq = QueryUtils.createDomainQuery("RtgMove")
        .addDqPredicate(PredicateFactory.eq(ControlField.RTGMOVE_GKEY, inMove.getRtgmoveGkey()))
        .setSelectForUpdate(true);
    getHibernateApi().findEntitiesByDomainQuery(dq);
  }

}
