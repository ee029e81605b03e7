/*
 * Performance test that loads a spreadsheet yard model into the database and builds one
 * transfer-zone decker task for each of the first four outbound moves. It runs those tasks
 * concurrently in loops until a time limit. Each task rebuilds its decker from stored keys through
 * a supplier, bumps a shared static counter and invokes the decker. The loop runner makes one
 * warm-up call, snapshots the counter, and returns the growth once the threads stop; the test then
 * logs the average milliseconds per invocation.
 */
package com.talbero.control.portal.optimization.tz;

import com.google.common.base.Supplier;
import com.google.common.collect.Iterables;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.util.CarinaPersistenceCallable;
import com.talbero.control.util.ExecutorTestHelper;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.yard.business.decking.SlotChoiceCompletionEvent;
import com.talbero.yard.business.decking.TransferZoneDeckerInvoker;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TransferZonePerformanceTestCase extends BaseAscDataTestCase {

  public TransferZonePerformanceTestCase(String inS) {
    super(inS);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    LOGGER.setLevel(Level.INFO);
    // Extension callback logging is raised to WARN so the tight loops do not flood the log with
    // per-call output.
    Logger.getLogger(AbstractExtensionCallback.class.getName()).setLevel(Level.WARN);

    ControlTestUtils.setCodeExtensionLogLevelLessVerbose();
  }

  public void testOutboundTzDecking() throws Exception {
    String filepath = "testdata/ascdata/tz/TransferZonePerformanceTestCase.testRepeatedRuns.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    int nThreads = 4;
    List<Callable> tasks = new ArrayList<>(nThreads);
    // At most nThreads moves are taken, so a model with fewer outbound moves yields fewer tasks
    // and threads. With none, the warm-up call in runLoopsUntilTimeout fails on an empty
    // collection.
    for (IAscMove m : Iterables.limit(Iterables.filter(excelModel.getMoves(), IAscMove.OUTBOUND_PREDICATE), nThreads)) {
      // The property holds the key of the work instruction that was written to the database for
      // this move.
      Serializable wiGkey = (Serializable) m.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
      OutboundDeckerInfo deckerInfo = new OutboundDeckerInfo(blockGkey, wiGkey);
      tasks.add(new TzDeckerCallable(deckerInfo));
    }

    long mark = System.currentTimeMillis();
    // The elapsed time measured around this call also covers the single warm-up call.
    int invocationCount = runLoopsUntilTimeout(tasks, 10, TimeUnit.MINUTES);
    long elapsed = System.currentTimeMillis() - mark;
    assertTrue("decker did not run", invocationCount > 0);
    // Float division keeps the fraction: 1200 invocations in 600000 ms gives 500.0 ms.
    LOGGER.info("invocation count: " + invocationCount + " avg elapsed time ms: " + ((float) elapsed) / invocationCount);
  }

  /**
   * Runs the given callables over and over in threads, using {@link ExecutorTestHelper}
   */
  protected int runLoopsUntilTimeout(Collection<Callable> inCallables, long inTimeout, TimeUnit inUnit) throws Exception {
    // run the first task once on the calling thread before starting the loops
    Iterables.get(inCallables, 0).call();
    // The counter is read after the warm-up call, so that call is excluded from the returned
    // count.
    int counter = INVOCATION_COUNTER.get();

    // One thread per callable, so every task loops on its own thread at the same time.
    ExecutorTestHelper executor = new ExecutorTestHelper(inCallables.size(), getTestName());
    try {
      for (Callable c : inCallables) {
        executor.submit(executor.wrapCallableWithLoop(c));
      }
      executor.pollContinuous(inTimeout, inUnit);
    } finally {
      // Shutdown sits in finally so the worker threads stop even when polling throws.
      executor.shutdownAndAwaitTermination(inTimeout, inUnit);
    }
    return INVOCATION_COUNTER.get() - counter;
  }

  /**
   * Static and atomic so increments from all worker threads and all instances land in one count
   * without being lost.
   */
  private static final AtomicInteger INVOCATION_COUNTER = new AtomicInteger();

  /**
   * Window is centred on the current time with a 15-second margin on each side, 30 seconds wide in
   * total. A new one is made on every decker build.
   */
  protected QueueTimeWindow createTimeWindow() {
    long time = System.currentTimeMillis();
    long buffer = TimeUnit.SECONDS.toMillis(15);
    return new QueueTimeWindow(new Date(time - buffer), new Date(time + buffer));
  }
  private static final Logger LOGGER = Logger.getLogger(TransferZonePerformanceTestCase.class);

  static {
    LOGGER.setLevel(Level.INFO);
  }


  /**
   * Each call builds a fresh decker from the supplier inside the transaction, so the entities it
   * loads belong to that transaction.
   */
  class TzDeckerCallable extends CarinaPersistenceCallable<SlotChoiceCompletionEvent> {
    private final Supplier<TransferZoneDeckerInvoker> _supplier;

    TzDeckerCallable(Supplier<TransferZoneDeckerInvoker> inSupplier) {
      _supplier = inSupplier;
    }

    @Override
    protected UserContext getUserContext() {
      return TransferZonePerformanceTestCase.this.getUserContext();
    }

    @Override
    protected SlotChoiceCompletionEvent callInTransaction() throws Exception {
      TransferZoneDeckerInvoker decker = _supplier.get();
      // The count goes up before invoke, so a call that throws inside the decker is still counted.
      INVOCATION_COUNTER.getAndIncrement();
      return decker.invoke(false);
    }
  }

  /**
   * Keeps only the block and work-instruction keys and reloads both entities on every get, so no
   * entity is shared between threads or transactions.
   */
  class OutboundDeckerInfo implements Supplier<TransferZoneDeckerInvoker> {
    private final Serializable _blockGkey;
    private final Serializable _wiGkey;

    OutboundDeckerInfo(Serializable inBlockGkey, Serializable inWiGkey) {
      _blockGkey = inBlockGkey;
      _wiGkey = inWiGkey;

    }

    @Override
    public TransferZoneDeckerInvoker get() {
      WorkInstruction wi = WorkInstruction.hydrate(_wiGkey);
      StackBlock stowageBlock = (StackBlock) HibernateApi.getInstance().load(StackBlock.class, _blockGkey);
      TransferZoneDeckerInvoker tzDecker = new TransferZoneDeckerInvoker(Arrays.asList(wi), stowageBlock.getBlockName(), stowageBlock, createTimeWindow(),
              wi.getWiFromPosition().getPosBin().getAbnGkey(), QueueServerClass.getAsynchronousTransferTypeRequest(false), null, null, null);
      // The twin, reservation, into-block and hard-preference options are all switched off for
      // this test.
      tzDecker.setDeckAsTwins(false);
      tzDecker.setTpReservationRequired(false);
      tzDecker.setTransferringIntoBlock(false);
      tzDecker.setHardTzPreference(false);
      return tzDecker;
    }
  }

}
