/*
 * Integration tests that send asc move and move step changes through real event distribution and
 * check how many events reached the processor by reading its counter. Each test takes the current
 * count, makes changes in a hibernate session opened with the asc user, ends the session, then
 * waits and compares the count with the expected value. setUp clears any recorded processor
 * failure, and tearDown fails the test if one was recorded during it. This lets an error inside
 * the processor fail the test even though the test never calls process directly.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.ControlField;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscMoveStep;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.asc.reader.AbstractAscModelReaderComponent;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Tests AscMoveRelatedProjectionsProcessor.
 *
 */
public class AscMoveRelatedProjectionsProcessorSaTestSuite extends BaseAscDataTestCase {
  public AscMoveRelatedProjectionsProcessorSaTestSuite(final String inS) {
    super(inS);
  }

  /**
   * DEBUG level makes the processor's debug-only logging branches run during the tests.
   */
  protected void setUp() throws Exception {
    super.setUp();
    Logger.getLogger(AscMoveRelatedProjectionsProcessor.class).setLevel(Level.DEBUG);

    // clear any pending exceptions
    getProcessor().getAndClearExceptionMessage();
  }

  /**
   * The recorded failure text is both the assertion message and the checked value. The finally
   * block makes super.tearDown run even when the assertion fails.
   */
  protected void tearDown() throws Exception {
    try {
      final String exceptionMessage = getProcessor().getAndClearExceptionMessage();
      assertNull(exceptionMessage, exceptionMessage);
    } finally {
      super.tearDown();
    }
  }

  protected boolean isEventDistributionEnabled() {
    // use real event distribution
    return true;
  }

  protected int getEventCount() {
    return getProcessor().getEventCount();
  }

  /**
   * Saving a move without a step creates no step event, so the count must stay unchanged.
   */
  public void testAscMoveCreated() throws Exception {
    // no events are expected since no move step is created
    final int expectedEventCount = getEventCount();
    startHibernateWithAscUser();
    try {
      final AscMove move = AscTestUtils.createGarbageMove();
      _hibernateApi.save(move);
    } finally {
      endHibernate();
    }
    assertEventCountWithSleep(expectedEventCount, SAFE_WAIT_TIME_SECONDS, TimeUnit.SECONDS);
  }

  /**
   * One IDLE step is created, so exactly one more event is expected.
   */
  public void testAscMoveStepCreated() throws Exception {
    // creating a move step should produce one event
    final int expectedEventCount = getEventCount() + 1;
    startHibernateWithAscUser();
    try {
      final AscMove move = AscTestUtils.createGarbageMove();
      _hibernateApi.save(move);
      createGarbageMoveStep(move);
    } finally {
      endHibernate();
    }
    assertEventCountWithSleep(expectedEventCount, SAFE_WAIT_TIME_SECONDS, TimeUnit.SECONDS);
  }

  /**
   * The first wait spins and stops as soon as the count matches, which here is at once. The second
   * phase changes only the move's assigned crane and expects no new event.
   */
  public void testAscMoveUpdated() throws Exception {
    final int expectedEventCount = getEventCount();
    startHibernateWithAscUser();
    final Serializable moveGkey;
    try {
      final AscMove move = AscTestUtils.createGarbageMove();
      _hibernateApi.save(move);
      moveGkey = move.getAscmoveGkey();
    } finally {
      endHibernate();
    }
    assertEventCountWithSpin(expectedEventCount, SAFE_WAIT_TIME_SECONDS, TimeUnit.SECONDS);

    final int expectedEventCount2 = getEventCount();
    startHibernateWithAscUser();
    try {
      final AscMove move = AscMove.hydrate(moveGkey);
      move.setAssignedCrane(2L, 18L);
    } finally {
      endHibernate();
    }
    assertEventCountWithSleep(expectedEventCount2, SAFE_WAIT_TIME_SECONDS, TimeUnit.SECONDS);
  }

  /**
   * Creating the IDLE step adds one event. Changing the end time of that step afterwards must add
   * none.
   */
  public void testAscMoveStepUpdated() throws Exception {
    final int expectedEventCount = getEventCount() + 1;
    startHibernateWithAscUser();
    final Serializable moveStepGkey;
    try {
      final AscMove move = AscTestUtils.createGarbageMove();
      _hibernateApi.save(move);
      moveStepGkey = createGarbageMoveStep(move).getAscstepGkey();
    } finally {
      endHibernate();
    }
    assertEventCountWithSleep(expectedEventCount, SAFE_WAIT_TIME_SECONDS, TimeUnit.SECONDS);

    final int expectedEventCount2 = getEventCount();
    startHibernateWithAscUser();
    try {
      final AscMoveStep moveStep = (AscMoveStep) _hibernateApi.get(AscMoveStep.class, moveStepGkey);
      moveStep.setAscstepEndTime(new Date(System.currentTimeMillis() + 1000L));
    } finally {
      endHibernate();
    }
    assertEventCountWithSleep(expectedEventCount2, SAFE_WAIT_TIME_SECONDS, TimeUnit.SECONDS);
  }

  /**
   * ATPARALLELBUFFER is not IDLE, so filter rejects the step event and the count must not change.
   */
  public void testFilter() throws Exception {
    // move step events are only passed on when the step is idle
    final int expectedEventCount = getEventCount();
    startHibernateWithAscUser();
    try {
      final AscMove move = AscTestUtils.createGarbageMove();
      _hibernateApi.save(move);
      createGarbageMoveStep(move, CheJobStepStateEnum.ATPARALLELBUFFER);
    } finally {
      endHibernate();
    }
    assertEventCountWithSleep(expectedEventCount, SAFE_WAIT_TIME_SECONDS, TimeUnit.SECONDS);
  }

  /**
   * Runs the scheduler over the model written from the spreadsheet and expects exactly eight more
   * events after the wait.
   */
  public void testWithAscScheduler() throws Exception {
    final String filepath = "testdata/ascdata/id/defaultModels/02XY default model.xlsx";
    final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    final Serializable blockGkey = writeModelToDatabase(excelModel);
    final int expectedEventCount = getEventCount() + 8;
    runAscidScheduler(blockGkey);
    assertEventCountWithSleep(expectedEventCount, SAFE_WAIT_TIME_SECONDS, TimeUnit.SECONDS);
  }

  /**
   * A reader component that always throws makes the scheduler run fail, and the count must stay
   * where it was before the run.
   */
  public void testNoUpdatesOnException() throws Exception {
    final String filepath = "testdata/ascdata/id/defaultModels/02XY default model.xlsx";
    final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    final Serializable blockGkey = writeModelToDatabase(excelModel);
    final AscTestConfigurationProvider configProvider = getAscidConfigProvider();
    configProvider.addModelReaderComponent(new AbstractAscModelReaderComponent() {
      protected void doRun(final IAscModelReaderContext inContext) throws BizViolation {
        throw new RuntimeException("fail on purpose for testing");
      }

      protected Logger getLogger() {
        return AscMoveRelatedProjectionsProcessorSaTestSuite.LOGGER;
      }
    });

    final int expectedEventCount = getEventCount();
    runAscidScheduler(blockGkey, configProvider);
    assertEventCountWithSleep(expectedEventCount, SAFE_WAIT_TIME_SECONDS, TimeUnit.SECONDS);
  }

  /**
   * Creates the step through the move manager with the given state and start and end times of now.
   * It then adds the step to the move's step set, creating that set when it is null, so the
   * in-memory move includes the new step.
   */
  protected AscMoveStep createGarbageMoveStep(final AscMove inMoveEntity, final CheJobStepStateEnum inJobStepState) {
    final FieldChanges fieldChanges = new FieldChanges();
    fieldChanges.setFieldChange(ControlField.ASCSTEP_MOVE, inMoveEntity);
    fieldChanges.setFieldChange(ControlField.ASCSTEP_STATE, inJobStepState);
    fieldChanges.setFieldChange(ControlField.ASCSTEP_START_TIME, new Date());
    fieldChanges.setFieldChange(ControlField.ASCSTEP_END_TIME, new Date());
    final AscMoveStep hbrMoveStep = getAscMoveManager().createMoveStep(fieldChanges);

    Set<AscMoveStep> hbrMoveStepSet = inMoveEntity.getAscmoveMoveSteps();
    if (hbrMoveStepSet == null) {
      hbrMoveStepSet = new HashSet<AscMoveStep>();
      inMoveEntity.setAscmoveMoveSteps(hbrMoveStepSet);
    }
    hbrMoveStepSet.add(hbrMoveStep);
    return hbrMoveStep;
  }

  protected AscMoveStep createGarbageMoveStep(final AscMove inMoveEntity) {
    return createGarbageMoveStep(inMoveEntity, CheJobStepStateEnum.IDLE);
  }

  /**
   * Sleeps the full interval up to 20 times and stops as soon as the count matches; with the 10
   * second wait the longest run is 20 × 10 s = 200 s. Because it can stop early, events that
   * arrive later are not caught.
   */
  protected void assertEventCountWithSpin(final int expectedCount, final long inTime, final TimeUnit inUnit) throws InterruptedException {
    final long millis = inUnit.toMillis(inTime);
    int eventCount = getEventCount();
    for (int i = 0; i < 20 && eventCount != expectedCount; ++i) {
      Thread.sleep(millis);
      eventCount = getEventCount();
    }
    assertEquals("unexpected value for event count after " + millis + " ms wait", expectedCount, eventCount);
  }

  /**
   * Sleeps once and then compares, so extra events that arrive during the wait are caught, unlike
   * the spin variant.
   */
  protected void assertEventCountWithSleep(final int inExpectedCount, final long inTime, final TimeUnit inUnit) throws InterruptedException {
    final long millis = inUnit.toMillis(inTime);
    Thread.sleep(millis);
    final int eventCount = getEventCount();
    assertEquals("unexpected event count after " + millis + " ms wait", inExpectedCount, eventCount);
  }

  protected static AscMoveRelatedProjectionsProcessor getProcessor() {
    return (AscMoveRelatedProjectionsProcessor) PortalApplicationContext.getBean(AscMoveRelatedProjectionsProcessor.BEAN_ID);
  }

  /**
   * After the base write, the sleep lets events raised by the write reach the processor. Any
   * failure they recorded is then cleared so that setup data cannot fail tearDown. An interrupt
   * restores the thread's interrupt flag instead of being swallowed.
   */
  public Serializable writeModelToDatabase(IAscModel inModel, boolean inPerformModelAssertions) throws BizViolation {
    final Serializable blockGkey = super.writeModelToDatabase(inModel, inPerformModelAssertions);
    // allow pending events to be processed before clearing the processor
    try {
      Thread.sleep(TimeUnit.SECONDS.toMillis(SAFE_WAIT_TIME_SECONDS));
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    getProcessor().getAndClearExceptionMessage();
    return blockGkey;
  }

  private static final Logger LOGGER = Logger.getLogger(AscMoveRelatedProjectionsProcessorSaTestSuite.class);
  /**
   * Every wait in this suite uses this value, converted to milliseconds.
   */
  private static final long SAFE_WAIT_TIME_SECONDS = 10L;
}
