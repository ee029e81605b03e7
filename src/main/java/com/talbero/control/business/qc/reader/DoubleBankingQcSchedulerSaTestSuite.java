/*
 * Runs the QC scheduler on small double-banked models and checks how it orders moves between two
 * vessel visits. Each test fills a QcModelBuilder with moves on the default visit and on CV2,
 * writes it to the database, runs the scheduler for the returned point-of-work key, and reads back
 * the results model. getScheduledMoves puts the results in start-time order, and
 * countVesselSwitches counts the changes of vessel visit along that order. The assert helpers then
 * check that count: at least two for interleaving, exactly one for a skewed schedule, one per
 * adjacent pair for dual cycling, or exactly two for a transition.
 */
package com.talbero.control.business.qc.reader;

import com.talbero.control.portal.optimization.qc.BaseQcSchedulerTestCase;
import com.talbero.control.portal.optimization.qc.QcModelBuilder;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.IQcMoveInterval;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.moves.IWorkFinder;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Automated tests for QC scheduling of double-banked work queues.
 */
public class DoubleBankingQcSchedulerSaTestSuite extends BaseQcSchedulerTestCase {

  public DoubleBankingQcSchedulerSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  /**
   * Two loads on the default visit and two on CV2 (EMT 50 and 1950), with no arrival or ongoing
   * state favouring either visit, so the scheduler is expected to go back and forth between them.
   */
  public void testBasicDoubleBankedLoads() throws Exception {
    QcModelBuilder builder = QcModelBuilder.getSingleTrolleyModelBuilder();

    // add small jobs to trick scheduler to double-bank
    builder.addMove(QcMoveFlow.DIRECT_LOAD);
    builder.withEmt(550).withStowFactor(ANY);
    builder.addMove(QcMoveFlow.DIRECT_LOAD); // out cut
    builder.withEmt(-100).withStowFactor(ANY);

    builder.addMove(QcMoveFlow.DIRECT_LOAD); // out of order
    builder.withEmt(50).withStowFactor(ANY).withVesselVisitId(CV2);
    builder.addMove(QcMoveFlow.DIRECT_LOAD);
    builder.withEmt(1950).withStowFactor(ANY).withVesselVisitId(CV2);

    // add a small load that is 'due' and then a big load to one another cv

    Long powGkey = writeModelToDatabase(builder);

    IQcModel results = runQcSchedulerForPow(powGkey).getResultsModel();
    assertInterleavedSchedule(results);
  }

  /**
   * Same layout as the load test, with every move a discharge; the expected result is again an
   * interleaved order.
   */
  public void testBasicDoubleBankedDischarges() throws Exception {
    QcModelBuilder builder = QcModelBuilder.getSingleTrolleyModelBuilder();

    // add small jobs to trick scheduler to double-bank
    builder.addMove(QcMoveFlow.DIRECT_DSCH);
    builder.withEmt(550).withStowFactor(ANY);
    builder.addMove(QcMoveFlow.DIRECT_DSCH); // out cut
    builder.withEmt(-100).withStowFactor(ANY);

    builder.addMove(QcMoveFlow.DIRECT_DSCH); // out of order
    builder.withEmt(50).withStowFactor(ANY).withVesselVisitId(CV2);
    builder.addMove(QcMoveFlow.DIRECT_DSCH);
    builder.withEmt(1950).withStowFactor(ANY).withVesselVisitId(CV2);

    Long powGkey = writeModelToDatabase(builder);

    IQcModel results = runQcSchedulerForPow(powGkey).getResultsModel();
    assertInterleavedSchedule(results);
  }

  /**
   * Discharges on the default visit and loads on CV2; with four moves, full alternation such as A,
   * B, A, B gives the three switches that assertDualCycled requires.
   */
  public void testBasicDoubleBankedDualCycling() throws Exception {
    QcModelBuilder builder = QcModelBuilder.getSingleTrolleyModelBuilder();

    // add small jobs to trick scheduler to double-bank
    builder.addMove(QcMoveFlow.DIRECT_DSCH);
    builder.withEmt(550).withStowFactor(ANY);
    builder.addMove(QcMoveFlow.DIRECT_DSCH); // out cut
    builder.withEmt(-100).withStowFactor(ANY);

    builder.addMove(QcMoveFlow.DIRECT_LOAD); // out of order
    builder.withEmt(50).withStowFactor(ANY).withVesselVisitId(CV2);
    builder.addMove(QcMoveFlow.DIRECT_LOAD);
    builder.withEmt(1950).withStowFactor(ANY).withVesselVisitId(CV2);

    // add a small load that is 'due' and then a big load to one another cv

    Long powGkey = writeModelToDatabase(builder);

    IQcModel results = runQcSchedulerForPow(powGkey).getResultsModel();
    assertDualCycled(results);
  }

  /**
   * The CV2 discharges carry arrival offsets 100 and 200 and have not arrived yet, and the
   * schedule is still expected to interleave.
   */
  public void testArrivedDoubleBankedDischarges() throws Exception {
    QcModelBuilder builder = QcModelBuilder.getSingleTrolleyModelBuilder();

    // add small jobs to trick scheduler to double-bank
    builder.addMove(QcMoveFlow.DIRECT_DSCH);
    builder.shiftTime();
    builder.withEmt(550).withStowFactor(ANY);
    builder.addMove(QcMoveFlow.DIRECT_DSCH); // out cut
    builder.withEmt(-100).withStowFactor(ANY);

    builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 100, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET); // out of order
    builder.withEmt(50).withStowFactor(ANY).withVesselVisitId(CV2);
    builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 200, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
    builder.withEmt(1950).withStowFactor(ANY).withVesselVisitId(CV2);

    Long powGkey = writeModelToDatabase(builder);

    IQcModel results = runQcSchedulerForPow(powGkey).getResultsModel();
    assertInterleavedSchedule(results);
  }

  /**
   * The CV2 loads are already in the transfer zone (offsets -100 and -10), so the scheduler is
   * expected to work all of CV2 first and switch visits just once.
   */
  public void testArrivedDoubleBankedLoads() throws Exception {
    QcModelBuilder builder = QcModelBuilder.getSingleTrolleyModelBuilder();

    // add small jobs to trick scheduler to double-bank
    builder.addMove(QcMoveFlow.DIRECT_LOAD);
    builder.shiftTime();
    builder.withEmt(550).withStowFactor(ANY);
    builder.addMove(QcMoveFlow.DIRECT_LOAD); // out cut
    builder.withEmt(-100).withStowFactor(ANY);

    builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, -100, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE); // out of order
    builder.withEmt(50).withStowFactor(ANY).withVesselVisitId(CV2);
    builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, -10, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
    builder.withEmt(1950).withStowFactor(ANY).withVesselVisitId(CV2);

    Long powGkey = writeModelToDatabase(builder);

    IQcModel results = runQcSchedulerForPow(powGkey).getResultsModel();

    assertSkewedSchedule(results, CV2);
  }

  /**
   * CV2 has a move in MAIN state that has already left the transfer zone, so the schedule is
   * expected to start on CV2 and switch only once.
   */
  public void testOngoingDoubleBankedLoads() throws Exception {
    QcModelBuilder builder = QcModelBuilder.getSingleTrolleyModelBuilder();

    // add small jobs to trick scheduler to double-bank
    builder.addMove(QcMoveFlow.DIRECT_LOAD);
    builder.shiftTime();
    builder.withEmt(550).withStowFactor(ANY);
    builder.addMove(QcMoveFlow.DIRECT_LOAD); // out cut
    builder.withEmt(-100).withStowFactor(ANY);

    // add an ongoing move
    builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, -100, ITransportArrival.ArrivalState.DEPARTED_TRANSFER_ZONE);
    builder.withEmt(-70).withStowFactor(ANY).withVesselVisitId(CV2).asOngoingMove(QcMoveState.MAIN, -30);

    // finish out the big job
    builder.addMove(QcMoveFlow.DIRECT_LOAD);
    builder.withEmt(1950).withStowFactor(ANY).withVesselVisitId(CV2);

    Long powGkey = writeModelToDatabase(builder);

    IQcModel results = runQcSchedulerForPow(powGkey).getResultsModel();
    assertSkewedSchedule(results, CV2);
  }

  public void testOngoingDoubleBankedDischarges() throws Exception {
    QcModelBuilder builder = QcModelBuilder.getSingleTrolleyModelBuilder();

    // add small jobs to trick scheduler to double-bank
    builder.addMove(QcMoveFlow.DIRECT_DSCH);
    builder.withEmt(550).withStowFactor(ANY);
    builder.addMove(QcMoveFlow.DIRECT_DSCH); // out cut
    builder.withEmt(-100).withStowFactor(ANY);

    // add an ongoing move
    builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, -50, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
    builder.withEmt(-70).withStowFactor(ANY).withVesselVisitId(CV2).asOngoingMove(QcMoveState.MAIN, -30);

    // finish out the big job
    builder.addMove(QcMoveFlow.DIRECT_DSCH);
    builder.withEmt(1950).withStowFactor(ANY).withVesselVisitId(CV2);

    Long powGkey = writeModelToDatabase(builder);

    // Runs after the model is written and before the scheduler, so the scheduler reads CV2's first
    // remaining work instruction as dispatched.
    indentifyFirstMoveAsDispatched(powGkey, CV2);

    IQcModel results = runQcSchedulerForPow(powGkey).getResultsModel();
    assertSkewedSchedule(results, CV2);
  }

  /**
   * Finds the first remaining QC work instruction of the work queue whose position location is
   * inCvId on this point of work, ordered by work queue order and then WI sequence, and sets its
   * dispatch state to true inside its own Hibernate session.
   */
  private void indentifyFirstMoveAsDispatched(Serializable inPowGkey, String inCvId) {
    // MUST be in record-writing context
    startHibernateWithQcUser();
    IWorkFinder finder = (IWorkFinder) Roastery.getBean("workFinder");
    DomainQuery dq = finder.getRemainingWisQueryForQc();
    dq.addDqPredicate(PredicateFactory.eq(MovesCompoundField.WI_WQ_SHIFT_POW, inPowGkey))
            .addDqPredicate(PredicateFactory.eq(MovesCompoundField.WI_WQ_POS_LOC_ID, inCvId))
            .addDqOrdering(Ordering.asc(MovesCompoundField.WI_WQ_ORDER))
            .addDqOrdering(Ordering.asc(MovesField.WI_SEQUENCE));
    // Only the first row in that ordering is wanted.
    dq.setMaxResults(1);
    List<WorkInstruction> wis = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    // Fails the test if the query matched no work instruction, so get(0) is never reached on an
    // empty list.
    assertTrue(!wis.isEmpty());
    wis.get(0).updateWiEcStateDispatch(true);
    endHibernate();
  }

  /**
   * Uses the plain builder with through-platform flows: an ongoing PORTAL discharge and a
   * discharge on the default visit, then an ongoing MAIN discharge and a load at a set vessel
   * position on CV2; exactly two switches are expected, e.g. A, B, B, A.
   */
  public void testTransitionDoubleBankedDualCycling() throws Exception {
    QcModelBuilder builder = new QcModelBuilder();

    // add an existing ongoing move
    builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, -50, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
    builder.withEmt(-70).withStowFactor(ANY).asOngoingMove(QcMoveState.PORTAL, -30);

    // add small jobs to trick scheduler to double-bank
    builder.addMove(QcMoveFlow.DSCH_THROUGH_PLATFORM);
    builder.withEmt(-100).withStowFactor(ANY);
    builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, 50, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET); // out cut
    builder.withEmt(-30).withStowFactor(ANY).withVesselVisitId(CV2).asOngoingMove(QcMoveState.MAIN, -10);

    // finish out the big job
    builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, 100, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
    builder.withEmt(1950).withStowFactor(ANY).withVesselVisitId(CV2).withPosOnVessel("010382");

    Long powGkey = writeModelToDatabase(builder);

    IQcModel results = runQcSchedulerForPow(powGkey).getResultsModel();
    assertWorkQueueTransition(results);
  }

  /**
   * Make sure the scheduler finds interleaving in the solution
   */
  protected void assertInterleavedSchedule(IQcModel inResultsModel) {
    int wqSwitchCount = countVesselSwitches(getScheduledMoves(inResultsModel));
    // Two or more switches mean the schedule comes back to a visit it already left, e.g. A, B, A
    // gives 2.
    assertTrue("Moves are not interleaved", wqSwitchCount >= 2);
  }

  protected void assertSkewedSchedule(IQcModel inResultsModel, String inCvId) {
    List<IQcMove> schedule = getScheduledMoves(inResultsModel);

    // make sure the solution switches vessels only once, and that the one in question is first

    int wqSwitchCount = countVesselSwitches(schedule);
    // Exactly one switch means each visit's moves form one block, e.g. A, A, B, B.
    assertTrue("Schedule is not skewed towards ongoing WQ", wqSwitchCount == 1);
    // WorkQueue.hydrate needs an open session, so the start and end calls bracket the lookup.
    startHibernateAtYard1111();
    // Compares the work queue position location of the first scheduled move with inCvId; the tests
    // pass CV2, which is also the vessel visit id their CV2 moves use.
    assertTrue("schedule is skewed towards wrong WQ", inCvId.equals(WorkQueue.hydrate(schedule.get(0).getWqGkey()).getWqPosLocId()));
    endHibernate();
  }

  protected void assertDualCycled(IQcModel inResultsModel) {
    int wqSwitchCount = countVesselSwitches(getScheduledMoves(inResultsModel));
    // The count must equal the number of moves minus one, so every adjacent pair of moves is on
    // different visits.
    assertTrue("Moves are not dual-cycled", wqSwitchCount == inResultsModel.getMoves().size()-1);
  }

  protected void assertWorkQueueTransition(IQcModel inResultsModel) {
    int wqSwitchCount = countVesselSwitches(getScheduledMoves(inResultsModel));
    assertTrue("Moves are not dual-cycled", wqSwitchCount == 2);
  }

  /**
   * Walks the moves in order and counts each change of vessel visit id against the one before; for
   * A, A, B, A this gives 2, and an empty list gives 0.
   */
  private static int countVesselSwitches(List<IQcMove> inQcMoves) {
    int switchCount = 0;
    if (!inQcMoves.isEmpty()) {
      String vvId = inQcMoves.get(0).getVesselVisitId();
      for (IQcMove move : inQcMoves) {
        // Objects.equals lets a null vessel visit id be compared without an exception.
        if (!Objects.equals(vvId, move.getVesselVisitId())) {
          vvId = move.getVesselVisitId();
          switchCount++;
        }
      }
    }
    return switchCount;
  }

  private static List<IQcMove> getScheduledMoves(IQcModel inResultsModel) {
    // Sorts a new ArrayList, so the model's own move collection keeps its order.
    List<IQcMove> results = new ArrayList<IQcMove>(inResultsModel.getMoves().getCollection());
    Collections.sort(results, new Comparator<IQcMove>() {
      @Override
      public int compare(IQcMove inObj1, IQcMove inObj2) {
        IQcMoveInterval interval1 = inResultsModel.getSchedule().getScheduledInterval(inObj1.getMoveFlow().firstTrolley(), inObj1);
        IQcMoveInterval interval2 = inResultsModel.getSchedule().getScheduledInterval(inObj2.getMoveFlow().firstTrolley(), inObj2);
        // The start time is the last known move time if one is set, else the start of the interval
        // scheduled on the flow's first trolley turned into absolute time, else the model's
        // reference time; Collections.sort is stable, so moves with equal starts keep their
        // collection order.
        Date start1 = inObj1.getLastKnownMoveTime() != null ? inObj1.getLastKnownMoveTime() :
                      interval1 != null ? inResultsModel.toAbsoluteTime(interval1.getStartTime()) : inResultsModel.getReferenceTime();
        Date start2 = inObj2.getLastKnownMoveTime() != null ? inObj2.getLastKnownMoveTime() :
                      interval2 != null ? inResultsModel.toAbsoluteTime(interval2.getStartTime()) : inResultsModel.getReferenceTime();
        return start1.compareTo(start2);
      }
    });
    return results;
  }

  /**
   * Used as the vessel visit id of the second visit's moves and as the work queue position
   * location that assertSkewedSchedule and indentifyFirstMoveAsDispatched match.
   */
  private static String CV2 = "C12";
  /**
   * Passed as the stow factor of every move in these tests.
   */
  private static String ANY = "ANY";
}
