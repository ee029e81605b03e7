/*
 * Base JUnit test case for RGC scheduler tests, with setup, solver running and database helpers.
 * The constructor resolves an admin user context for yard 1111 and loads the system problem
 * solutions once per JVM. Each setUp switches that yard to the test bin model. The runRgcScheduler
 * overloads build an RgcSchedulerSolveContext, run the solver through a client and block until it
 * finishes, failing if it took more than the allowed seconds. Most helpers open a Hibernate
 * session at yard 1111 and end it when done, so tests can edit CHE zones, priorities, CHE status
 * and work instructions and check the results around a scheduler run.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlRailTestUtils;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.rgc.AbstractRgcSolveStatusHandler;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.business.rgc.reader.RgcWorkInstructionQueryComponent;
import com.talbero.control.portal.optimization.rgc.calculators.RailAlignmentCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RailAlignmentUtils;
import com.talbero.control.portal.optimization.rgc.calculators.RgcCheZoneCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RgcPositionCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RgcResultsModelCalculator;
import com.talbero.control.portal.optimization.rgc.snapshot.RgcModelAssertions;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.RgcWaypointFactory;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.control.portal.optimization.rgc.util.RgcCollisionFinder;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.rail.business.entity.TrackPriority;
import com.talbero.rail.business.entity.TrainVisitDetails;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.RailTrack;
import com.talbero.yard.business.model.TrackPlan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class BaseRgcSchedulerTestCase extends BaseControlTestCase {

  /**
   * Runs for each test-case instance. Any exception during setup is logged and rethrown as an
   * AssertionError, so no test can run without a user context.
   */
  public BaseRgcSchedulerTestCase(@NotNull String inTestName) {
    super(inTestName);
    LOGGER.setLevel(Level.DEBUG);
    // Turns on debug output for the scheduler, calculator and test-utility loggers as well as this
    // class's own logger.
    setLoggingLevels(Level.DEBUG);
    try {
      // The yard key and admin user context are read inside a Hibernate session, which is ended
      // before the one-time setup runs.
      this.startHibernateAtYard1111();
      setYardAndUserContext(getYrd1111().getYrdGkey());
      this.endHibernate();

      //one time setup for test suite
      oneTimeSetup();
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
      throw new AssertionError(e);
    }
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    this.startHibernateAtYard1111();
    try {
      changeModelForYard1111(getBinModelCode());
    } finally {
      this.endHibernate();
    }
  }

  /**
   * Sets the same level on the log4j logger of each scheduler, calculator and test-utility class,
   * looked up by the class's full name.
   */
  public void setLoggingLevels(@NotNull Level inLevel) {
    Logger.getLogger(AbstractRgcSolveStatusHandler.class.getName()).setLevel(inLevel);
    Logger.getLogger(BaseRgcSchedulerSolveStrategy.class.getName()).setLevel(inLevel);
    Logger.getLogger(BasicRgcSchedulerSaTestSuite.class.getName()).setLevel(inLevel);
    Logger.getLogger(ControlRailTestUtils.class.getName()).setLevel(inLevel);
    Logger.getLogger(RailAlignmentCalculator.class.getName()).setLevel(inLevel);
    Logger.getLogger(RailAlignmentUtils.class.getName()).setLevel(inLevel);
    Logger.getLogger(RgcCheZoneCalculator.class.getName()).setLevel(inLevel);
    Logger.getLogger(RgcCollisionFinder.class.getName()).setLevel(inLevel);
    Logger.getLogger(RgcCollisionFreePathGenerator.class.getName()).setLevel(inLevel);
    Logger.getLogger(RgcModelAssertions.class.getName()).setLevel(inLevel);
    Logger.getLogger(RgcPositionCalculator.class.getName()).setLevel(inLevel);
    Logger.getLogger(RgcResultsModelCalculator.class.getName()).setLevel(inLevel);
    Logger.getLogger(RgcSchedulerMoveMatrix.class.getName()).setLevel(inLevel);
    Logger.getLogger(RgcSchedulerSolverModel.class.getName()).setLevel(inLevel);
    Logger.getLogger(RgcSchedulerTestData.class.getName()).setLevel(inLevel);
    Logger.getLogger(RgcStatus.class.getName()).setLevel(inLevel);
    Logger.getLogger(RgcTestUtils.class.getName()).setLevel(inLevel);
    Logger.getLogger(RgcWaypointFactory.class.getName()).setLevel(inLevel);
    Logger.getLogger(RgcWorkInstructionQueryComponent.class.getName()).setLevel(inLevel);
  }

  /**
   * @param inTrackPlanGkey
   * @return ISolveStatusEvent
   * @throws Exception
   */
  protected ISolveStatusEvent runRgcScheduler(@NotNull Long inTrackPlanGkey) throws Exception {
    // Uses the admin user context stored by setYardAndUserContext, which the constructor always
    // calls.
    return executeRgcScheduler(_userContext, createSolveContext(inTrackPlanGkey));
  }

  /**
   * @param inSolveContext
   * @return ISolveStatusEvent
   * @throws Exception
   */
  protected ISolveStatusEvent runRgcScheduler(@NotNull RgcSchedulerSolveContext inSolveContext) throws Exception {
    return executeRgcScheduler(_userContext, inSolveContext);
  }

  /**
   * @param inTrackPlanGkey
   * @param inTestConfigProvider
   * @return ISolveStatusEvent
   * @throws Exception
   */
  protected ISolveStatusEvent runRgcScheduler(@NotNull Long inTrackPlanGkey,
                                              @NotNull RgcTestConfigurationProvider inTestConfigProvider) throws Exception {
    RgcSchedulerSolveContext context = createSolveContext(inTrackPlanGkey);
    // The test configuration provider goes onto the context before execution, because the context
    // is what gets handed to the solver builder.
    context.setConfigProviderOverride(inTestConfigProvider);
    return executeRgcScheduler(_userContext, context);
  }

  /**
   * Overridable factory, so subclasses can supply a differently prepared solve context for a track
   * plan key.
   */
  protected RgcSchedulerSolveContext createSolveContext(Long inTrackPlanGkey) throws Exception {
    return new RgcSchedulerSolveContext(inTrackPlanGkey);
  }

  protected ISolveStatusEvent executeRgcScheduler(@NotNull UserContext inUserContext,
                                                  @NotNull RgcSchedulerSolveContext inSolveContext) throws Exception {

    // Builds the client from the problem solution stored in the database under the RGC_SCHEDULER
    // problem type name and starts it. Those solutions are loaded by oneTimeSetup.
    IProblemSolverClient client = IProblemSolver.newBuilderFromDatabase(inUserContext,
        ControlProblemTypeEnum.RGC_SCHEDULER.getName(), inSolveContext).buildClientAndStart();

    LOGGER.info("wait indefinitely for the solver to complete");
    ISolveStatusEvent statusEvent = null;
    long mark = System.currentTimeMillis();
    try {
      // Blocks with no time limit. The timeout is only checked after the solver returns.
      statusEvent = client.get();
    } catch (InterruptedException e) {
      LOGGER.error("detects thread interrupt, but problem solver client is still running!");
      LOGGER.error("...issuing interrupt to problem solver client, and waiting 10 seconds before returning");
      // Cancels the running client with interruption allowed, then rethrows the
      // InterruptedException to the caller.
      client.cancel(true);
      Thread.currentThread();
      throw e;
    }
    // Integer division truncates. For example, 300999 ms gives 300 s and passes the 300-second
    // limit, while 301000 ms gives 301 s and throws.
    long elapsedSeconds = (System.currentTimeMillis() - mark) / 1000;
    LOGGER.info("solver has completed, this thread will resume, elapsed seconds: " + elapsedSeconds);
    int allowedSeconds = RGC_SCHEDULER_TIMEOUT;
    // The check is strictly greater than, so a run of exactly the allowed seconds still passes.
    if (elapsedSeconds > allowedSeconds) {
      throw new IllegalStateException("RGC Scheduler should have finished in under " +
          allowedSeconds + " seconds, elapsed time = " + elapsedSeconds + "s");
    }
    return statusEvent;
  }

  /**
   * Stores the yard key and the admin user context that every runRgcScheduler overload passes to
   * executeRgcScheduler.
   */
  protected final void setYardAndUserContext(Serializable inYardGkey) {
    _yardGkey = inYardGkey;
    this._userContext = getAdminUserContextForYard(inYardGkey);
  }

  private void oneTimeSetup() {
    // compareAndSet lets only the first caller in the JVM load the solutions; constructors for
    // later instances skip it. The flag becomes true before loading starts.
    if (SETUP_FLAG.compareAndSet(false, true)) {
      LOGGER.info("entering one time setup");
      OptimizationTestUtils.loadSystemProvidedProblemSolutions();
    }
  }

  /**
   * Run assertions to verify result of the RGC scheduler.
   *
   * @param inCompletionEvent to get results and input snapshot.
   */
  protected void runAssertions(@NotNull RgcSchedulerSolveCompletionEvent inCompletionEvent,
                               boolean inDoOptionalAssertions) {
    // Checks the results model against the calculators of the original input snapshot that the
    // completion event carries.
    RgcResultsAssertions rgcResultsAssertions = new RgcResultsAssertions(inCompletionEvent.getResultsModel(), inCompletionEvent.getOriginalSnapshot().getCalculators());
    rgcResultsAssertions.doAssertProtected();
    // Protected assertions always run. The optional ones run only when the caller asks for them.
    if (inDoOptionalAssertions) {
      rgcResultsAssertions.doOptionalAsserts();
    }

    // Assertion failures are collected rather than thrown, so every message is logged as a warning
    // before the test fails.
    Collection<Throwable> assertions = rgcResultsAssertions.getAssertions();
    if (!assertions.isEmpty()) {
      for (Throwable t : assertions) {
        LOGGER.warn(t.getMessage());
      }
      // Inside this branch the collection is not empty, so this assertTrue always fails and
      // reports all collected problems at once.
      assertTrue("No assertions should have been triggered.", assertions.isEmpty());
    }

  }

  /**
   * Overridable so subclasses can run against another bin model. By default setUp installs the
   * RGCSCHTEST model.
   */
  public String getBinModelCode() {
    return BIN_MODEL_CODE;
  }

  /**
   * A work instruction counts as planned when it has both an estimated move time and a nominated
   * CHE. It is read in its own session.
   */
  public void assertWiIsPlanned(@NotNull Serializable inWiGkey) {
    this.startHibernateAtYard1111();
    try {
      WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inWiGkey);
      assertNotNull("Work instruction does not exist", wi);
      assertNotNull("WorkInstruction should have EMT", wi.getWiEstimatedMoveTime());
      assertNotNull("WorkInstruction should have Nominated Che", wi.getWiNominatedChe());
    } finally {
      this.endHibernate();
    }
  }

  /**
   * The opposite check: the work instruction must exist, and both its estimated move time and its
   * nominated CHE must be null.
   */
  public void asserWiIsNotPlanned(@NotNull Serializable inWiGkey) {
    this.startHibernateAtYard1111();
    try {
      WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inWiGkey);
      assertNotNull("Work instruction does not exist", wi);
      assertNull("WorkInstruction should not have an EMT", wi.getWiEstimatedMoveTime());
      assertNull("WorkInstruction should not have a have Nominated Che", wi.getWiNominatedChe());
    } finally {
      this.endHibernate();
    }
  }

  /**
   * Deletes every CheZone whose CHE id matches the worker's CHE and returns the deleted entities.
   * Pass that collection to restoreCheZonesForRgcWorker to put them back.
   */
  protected Collection<CheZone> removeCheZonesForRgcWorker(IRgcWorker inRgcWorker) {
    startHibernateAtYard1111();
    Collection<CheZone> cheZones;
    try {
      cheZones = getCheZonesForRgcWorker(inRgcWorker);
      for (CheZone cheZone : cheZones) {
        Roastery.getHibernateApi().delete(cheZone);
      }

    } finally {
      endHibernate();
    }
    return cheZones;
  }

  /**
   * Saves again only the zones in the collection whose CHE id equals this worker's CHE id; any
   * others are skipped. The CHE is found by the worker's gkey.
   */
  protected void restoreCheZonesForRgcWorker(IRgcWorker inRgcWorker, Collection<CheZone> inCheZones) {
    startHibernateAtYard1111();
    try {
      Che che = getCheForRgcWorker(inRgcWorker);
      Long cheId = che.getCheId();
      //Check the CheZones to find the one that should be saved again.
      for (CheZone cheZone : inCheZones) {
        if (cheZone.getChezoneCheId().equals(cheId)) {
          Roastery.getHibernateApi().save(cheZone);
        }
      }
    } finally {
      endHibernate();
    }
  }

  /**
   * Set high priority for tracks in bulk.
   *
   * @param inTrackPlanId, inTrackNames
   */
  protected void setHighPriorityForTrack(@NotNull String inTrackPlanId, @NotNull String[] inTrackNames) {
    // High priority needs no TCT date, so null is passed.
    setPriorityForTrack(inTrackPlanId, inTrackNames, true, null);
  }

  /**
   * Set Tct priority for tracks in bulk.
   *
   * @param inTrackPlanId, inTrackNames, inTctDate
   */
  protected void setTctPriorityForTrack(@NotNull String inTrackPlanId, @NotNull String[] inTrackNames, Date inTctDate) {
    // Sets TCT priority with the given date on the named tracks by delegating to
    // setPriorityForTrack.
    setPriorityForTrack(inTrackPlanId, inTrackNames, false, inTctDate);
  }

  /**
   * Set high OR tct based on inIsHighPriority for track priority in bulk
   *
   * @param inTrackPlanId
   * @param inTrackNames
   * @param inIsHighPriority
   * @param inTctDate
   */
  protected void setPriorityForTrack(@NotNull String inTrackPlanId,
                                     @NotNull String[] inTrackNames,
                                     boolean inIsHighPriority,
                                     Date inTctDate) {

    // The track plan and each rail track are found, or created if absent, under the thread yard's
    // bin model.
    startHibernateAtYard1111();
    try {
      Yard yard = ContextHelper.getThreadYard();
      AbstractBin yardBinModel = yard.getYrdBinModel();

      TrackPlan trackPlan = TrackPlan.findOrCreateTrackPlan(yardBinModel, inTrackPlanId);
      List<AbstractBin> trackList = new ArrayList<>();
      for (int i = 0; i < inTrackNames.length; i++) {
        try {
          AbstractBin track = RailTrack.findOrCreateRailTrack(trackPlan, inTrackNames[i]);
          assertNotNull("Unable to create Track Priority.  Track: " +
              inTrackNames[i] + " was null for Track Plan: " + trackPlan, track);
          trackList.add(track);
        } catch (BizViolation inBizViolation) {
          LOGGER.debug(inBizViolation.getMessage());
        }
      }

      // The flag chooses between high priority and TCT priority. The TCT date is used only in the
      // TCT branch.
      if (inIsHighPriority) {
        TrackPriority.updateOrCreateHighPriorityForTrackPlan(trackPlan, yard, trackList);
      } else {
        TrackPriority.updateOrCreateTctPriorityForTrackPlan(trackPlan, yard, trackList, inTctDate);
      }
    } finally {
      endHibernate();
    }
  }

  /**
   * Set high priority for train visits in bulk.
   *
   * @param inTrainVisitList
   */
  protected void setHighPriorityForTrainVisits(@NotNull List<TrainVisitDetails> inTrainVisitList) {
    setPriorityForTrainVisits(inTrainVisitList, true, null);
  }

  /**
   * Set Tct priority for train visits in bulk.
   *
   * @param inTrainVisitList, inTctDate
   */
  protected void setTctPriorityForTrainVisits(@NotNull List<TrainVisitDetails> inTrainVisitList, Date inTctDate) {
    setPriorityForTrainVisits(inTrainVisitList, false, inTctDate);
  }

  /**
   * Set high OR tct based on inIsHighPriority for train visit priority in bulk
   */
  protected void setPriorityForTrainVisits(@NotNull List<TrainVisitDetails> inTrainVisitList,
                                           boolean inIsHighPriority, Date inTctDate) {
    // Same high-or-TCT choice as setPriorityForTrack, but applied to train visits in the thread
    // yard within one session.
    startHibernateAtYard1111();
    try {
      Yard yard = ContextHelper.getThreadYard();
      if (inIsHighPriority) {
        TrackPriority.updateOrCreateHighPriorityForTrainVisits(yard, inTrainVisitList);
      } else {
        TrackPriority.updateOrCreateTctPriorityForTrainVisits(yard, inTrainVisitList, inTctDate);
      }
    } finally {
      endHibernate();
    }
  }

  /**
   * Executes the moves in the list
   *
   * @param inMovesToExecute the move in the order to be executed
   */
  protected void executeMoves(List<IRgcMove> inMovesToExecute) {
    // Completes each move's work instruction in the list's order, all within one session.
    startHibernateAtYard1111();
    try {
      for (IRgcMove move : inMovesToExecute) {
        Long wiGkey = move.getWiGkey();
        WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
        wi.completeForMockTestUnit();
      }
    } finally {
      endHibernate();
    }
  }

  /**
   * Set the status of the CHE
   *
   * @param inRgcWorker
   * @param inStatus
   */
  protected void setCheStatus(IRgcWorker inRgcWorker, CheStatusEnum inStatus) {
    // The worker's gkey is used as the Che primary key, and the new status is set on that loaded
    // entity before the session ends.
    this.startHibernateAtYard1111();
    try {
      Serializable rgcWorkerGkey = inRgcWorker.getGkey();
      Che che = (Che) HibernateApi.getInstance().get(Che.class, rgcWorkerGkey);
      che.setCheStatusEnum(inStatus);
    } finally {
      this.endHibernate();
    }
  }


  /**
   * Checks that among the first P+N moves (P = inNumPriorityMoves, N = inNumNonPriorityMoves)
   * exactly N are non-priority, and that P priority moves appear in the whole list. For example,
   * with P=2 and N=1, the list [prio, non, prio, non] passes: the first three moves hold one
   * non-priority move, and two priority moves appear overall. The list must hold at least P+N
   * moves, or get throws.
   */
  protected void assertPriorityMovesScheduledFirst(List<IRgcMove> inMoves, int inNumPriorityMoves,
                                                   int inNumNonPriorityMoves, Date inTCTDate) {
    int count = 0;
    int nonPriorityCount = 0;
    int firstNonPriorityIndex = inNumPriorityMoves + inNumNonPriorityMoves;

    for (int i = 0; i < firstNonPriorityIndex; i++) {
      IRgcMove move = inMoves.get(i);
      // Fails as soon as more than N non-priority moves appear inside the window.
      if (!move.isPriority()) {
        nonPriorityCount += 1;
        Assert.assertTrue(" Non-Priority move was moved before priority move " + move.getNameKey(),
            nonPriorityCount <= inNumNonPriorityMoves);
      } else {
        String moveString = " Priority move: " + move.getNameKey() + " on RGC: " + move.getAssignedWorker().getNameKey() +
            " at time: " + move.getEstimatedMoveTime().toString();
        // Only priority moves inside the window are checked against the TCT date, and only when a
        // date is given.
        if (inTCTDate != null) {
          assertMoveSatisfiesTct(move, inTCTDate);
        }
        count += 1;
      }
    }
    Assert.assertEquals(" Unexpected number of non priority moves was found ", inNumNonPriorityMoves, nonPriorityCount);
    // Priority moves after the window are still counted, so the final total covers the whole list.
    for (int i = firstNonPriorityIndex; i < inMoves.size(); i++) {
      if (inMoves.get(i).isPriority()) {
        count += 1;
      }
    }
    Assert.assertEquals("Unexpected number of high priority moves assigned to RGC", inNumPriorityMoves, count);
  }

  private void assertMoveSatisfiesTct(IRgcMove inMove, Date inTCTDate) {
    // Strictly after: a move whose estimated move time equals the TCT date fails.
    Assert.assertTrue(" Move: " + inMove.getNameKey() + " at time: " + inMove.getEstimatedMoveTime().toString() +
        " was not completed before TCT time of: " + inTCTDate.toString(), inTCTDate.after(inMove.getEstimatedMoveTime()));
  }

  /**
   * Get the CHE zones for the passed in rgc worker
   *
   * @param inRgcWorker
   */
  private Collection<CheZone> getCheZonesForRgcWorker(IRgcWorker inRgcWorker) {
    // Must be called with a session already open; both callers open one.
    Che che = getCheForRgcWorker(inRgcWorker);
    DomainQuery dq = QueryUtils.createDomainQuery("CheZone");
    // Filters CheZone entities on CHEZONE_CHE_ID equal to the worker's CHE id.
    dq.addDqPredicate(PredicateFactory.eq(ArgoField.CHEZONE_CHE_ID, che.getCheId()));
    return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
  }

  /**
   * Gets the Che from DB for the passed in worker
   *
   * @param inRgcWorker
   */
  private Che getCheForRgcWorker(IRgcWorker inRgcWorker) {
    Serializable rgcWorkerGkey = inRgcWorker.getGkey();
    // Treats the worker's gkey as the Che primary key.
    return (Che) HibernateApi.getInstance().get(Che.class, rgcWorkerGkey);
  }

  /**
   * Locks the moves, assigning it a chassis and locking it.
   *
   * @param inMovesToLock the moves to be locked.
   */
  protected void assignChassisToMoves(List<IRgcMove> inMovesToLock) {
    this.startHibernateAtYard1111();

    for (IRgcMove move : inMovesToLock) {
      move.getUnit().getUnitId();
      Long wiGkey = move.getWiGkey();
      WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
      // Writes the same fixed chassis id on every move's work instruction.
      wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
    }

    this.endHibernate();
  }

  /**
   * Gets the moves for the worker sorted by Estimated Move Time in ascending Order.
   *
   * @param inWorker the worker to get the moves for.
   * @return moves for the worker sorted by Estimated Move Time in ascending Order.
   */
  protected List<IRgcMove> getSortedMovesForWorker(IRgcWorker inWorker) {
    List<IRgcMove> moveList = inWorker.getAssignedMoves();
    // Sorts the list returned by getAssignedMoves in place, by estimated move time ascending, and
    // returns that same list.
    moveList.sort(new RgcMoveEmtComparator());
    return moveList;
  }

  /**
   * @param inMoveList the moves to count the locked moves for.
   * @return the number of locked moves in the MoveList.
   */
  protected int countLockedMoves(List<IRgcMove> inMoveList) {
    // Counts the moves whose isLocked is true; an empty list gives 0.
    return (int) inMoveList.stream().filter(IRgcMove::isLocked).count();
  }


  /**
   * Sets the updated time to now for every move in the collection.
   *
   * @param inRgcMoves the moves to be updated.
   */
  protected void setWiUpdateTimes(Collection<IRgcMove> inRgcMoves) {
    for (IRgcMove move : inRgcMoves) {
      // Unlike executeMoves, this opens and ends a separate session for each move. Each work
      // instruction's modified time is set to the current time.
      this.startHibernateAtYard1111();
      WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, move.getWiGkey());
      wi.updateWiTimeModified(ArgoUtils.timeNow());
      this.endHibernate();
    }
  }
  /**
   * Static, so the one-time setup flag is shared by every test instance in the JVM.
   */
  private static final AtomicBoolean SETUP_FLAG = new AtomicBoolean();
  private static final Logger LOGGER = Logger.getLogger(BaseRgcSchedulerTestCase.class);
  private UserContext _userContext;
  /**
   * Upper bound checked after each run in executeRgcScheduler, against whole elapsed seconds.
   */
  private static final int RGC_SCHEDULER_TIMEOUT = 300; //seconds
  private Serializable _yardGkey;
  /**
   * Default bin model code that setUp applies to yard 1111.
   */
  private static final String BIN_MODEL_CODE = "RGCSCHTEST";
}
