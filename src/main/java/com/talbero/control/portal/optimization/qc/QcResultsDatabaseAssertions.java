/*
 * Checks that a QC optimization run wrote the results its input model expects to the database.
 * doAssertProtected fixes the order: queryQcMoves loads the QcMove rows for the model's QC into
 * _qcMoves, and pairUpMoves matches each model move to its row by gkey in _moveMap. Every later
 * check reads _moveMap: precedence relations, per-move fields, job step projections against the
 * schedule, and, for moves in progress, the latest QCFL/QCPL EC event. Time comparisons allow up
 * to 1000 ms of difference.
 */
package com.talbero.control.portal.optimization.qc;

import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlField;
import com.talbero.control.business.model.QcMove;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.IQcMoveInterval;
import com.talbero.control.portal.optimization.qc.model.IQcSchedule;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveRelation;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.util.AssertionCollector;
import com.talbero.optimization.portal.solver.util.AssertionCollectorException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collect and observe expectations for results stored in the database.
 * <p>
 * This class is instantiated with the input {@code IQcModel}, and
 * contains methods to assert that the expected results are in the database.
 * <p>
 * Failed expectations are collected and recorded for later inspection.
 */
public class QcResultsDatabaseAssertions extends AssertionCollector {

  private final IQcModel _model;
  private final IQcSchedule _schedule;
  /**
   * Filled by queryQcMoves and searched by pairUpMoves; nothing in this class clears it.
   */
  protected final Set<QcMove> _qcMoves = new HashSet<QcMove>();
  private final HibernateApi _hapi = HibernateApi.getInstance();
  /**
   * Model move to its database row, keyed by the model object; built by pairUpMoves and read by
   * every later check.
   */
  private final Map<IQcMove, QcMove> _moveMap = new HashMap<IQcMove, QcMove>();

  /**
   * EC event sub-type marking a cloned event; getLatestEcEvent replaces such an event with a
   * non-cloned one of the same type and slot.
   */
  private static final Long SPECIAL_EVENT_SUB_TYPE_FOR_CLONED_EVENTS = 44L;
  /**
   * Event type descriptions that getLatestEcEvent filters on; they are also the only two non-null
   * values getEventTypeDescriptionForDischarge returns.
   */
  private static final List<String> QC_EVENTS_OF_INTEREST = new ArrayList();
  static {
    QC_EVENTS_OF_INTEREST.add("QCFL");
    QC_EVENTS_OF_INTEREST.add("QCPL");
  }

  private static final Logger LOGGER = Logger.getLogger(QcResultsDatabaseAssertions.class);

  /**
   * Guava's checkNotNull throws NullPointerException, so construction fails unless both the model
   * and its schedule are present.
   */
  public QcResultsDatabaseAssertions(IQcModel inModel) {
    _model = Preconditions.checkNotNull(inModel);
    _schedule = Preconditions.checkNotNull(inModel.getSchedule(), "schedule must be non-null");
  }

  @Override
  protected void doAssertProtected() {
    assertNotNull("qc gkey must be present", _model.getQcGkey());
    assertNotNull("pow gkey must be present", _model.getPowGkey());
    // queryQcMoves must run before pairUpMoves, which searches its rows, and both must run before
    // the relation and move checks that read _moveMap.
    queryQcMoves();
    pairUpMoves();
    // test move relations
    assertRelatedMoves(_model.getMoveRelations().getPrecedenceRelations(), _moveMap);
    assertRelatedMoves(_model.getMoveRelations().getDirectPrecedenceRelations(), _moveMap);
    for (Map.Entry<IQcMove, QcMove> e : _moveMap.entrySet()) {
      // Tandem moves are still counted, paired and relation-checked, but skip the field,
      // projection and EC event checks.
      if(!e.getKey().isTandem()) {
        compareMoves(e.getKey(), e.getValue());
        //compare JSPs with the schedule
        assertJspMatchSchedule(e.getKey(), e.getValue());
        assertOngoingMoveJspMatchEcEvent(e.getKey(), e.getValue());
      }
    }

  }

  /**
   * Only moves whose current state maps to a job step are checked: the SINGLE-order projection for
   * that step must exist, and its start must lie within 1000 ms of the latest event's timestamp.
   * For example, an event at 10:00:00.400 and a start at 10:00:01.300 differ by 900 ms and pass.
   */
  private void assertOngoingMoveJspMatchEcEvent(IQcMove inMove, QcMove  inEntity) {
    inMove.getMoveFlow();
    QcMoveState state = inMove.getCurrentMoveState();
    if(state ==null || state.getJobStepStateEnum()==null){
      return;
    }

    Long waGkey = inEntity.getQcmoveQcWorkAssignmentGkey();
    JobStepProjection jsp = JobStepProjection.findJobStepProjection(waGkey, state.getJobStepStateEnum(), JobExecutionOrderEnum.SINGLE);
    assertNotNull("Ongoing state job step projection is missing", jsp);
    EcEvent event = getLatestEcEvent(waGkey);
    assertNotNull("Ongoing state last EC Event is missing ", event);
    assertTrue("Ongoing JSP step start time is not matching the last EC event",
        Math.abs(event.getEceventTimestamp().getTime()-jsp.getStartTime().getTime())<=1000);
  }

  /**
   * Maps a discharge state to its event type: MAIN or PORTAL give QCFL, PLATFORM or TZ give QCPL.
   * Any other state is logged as an error and yields null.
   */
  private String getEventTypeDescriptionForDischarge(@NotNull QcMoveFlow inFlow, @NotNull QcMoveState inQcMoveState)
  {
    assertTrue("invalid flow and state: ", inFlow.isDischarge());
    String retVal = null;
    if (QcMoveState.MAIN.equals(inQcMoveState) || QcMoveState.PORTAL.equals(inQcMoveState))
    {
      retVal = "QCFL";
    }
    else if (QcMoveState.PLATFORM.equals(inQcMoveState) || QcMoveState.TZ.equals(inQcMoveState))
    {
      retVal = "QCPL";
    }
    else
    {
      LOGGER.error("invalid flow and state: " + inFlow + ", " + inQcMoveState);
      return null;
    }
    LOGGER.info(String.format("returning  %s for flow %s, and state %s", retVal, inFlow, inQcMoveState));
    return retVal;
  }

  @Nullable
  private EcEvent getLatestEcEvent(Long inWaGkey) {

    // Newest event first, with the higher gkey winning a timestamp tie; only the top row is
    // fetched.
    DomainQuery dq = QueryUtils.createDomainQuery("EcEvent")
        .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY, inWaGkey))
        .addDqPredicate(PredicateFactory.in(ArgoField.ECEVENT_TYPE_DESCRIPTION, QC_EVENTS_OF_INTEREST))
        .addDqOrdering(Ordering.desc(ArgoField.ECEVENT_TIMESTAMP))
        .addDqOrdering(Ordering.desc(ArgoField.ECEVENT_GKEY));

    dq.setDqMaxResults(1);
    List<EcEvent> ecEvents = Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
    EcEvent lastEvent = !ecEvents.isEmpty() ? ecEvents.get(0) : null;
    if (lastEvent == null) {
      return null;
    }
    // For a cloned event, the first non-cloned event of the same type, in the order
    // findByWaAndEventType returns them, whose slot equals the clone's is used instead. Slots
    // compare with Objects.equals, so two null slots match. If none matches, the cloned event is
    // returned.
    if (SPECIAL_EVENT_SUB_TYPE_FOR_CLONED_EVENTS.equals(lastEvent.getEceventSubType())) {
      // a cloned event is replaced by the first non-cloned event of the same type at the same slot
      List<EcEvent> events = EcEvent.findByWaAndEventType(inWaGkey, lastEvent.getEceventTypeDescription());
      for (EcEvent event : events) {
        if (SPECIAL_EVENT_SUB_TYPE_FOR_CLONED_EVENTS.equals(event.getEceventSubType())) {
          continue;
        }
        if (Objects.equals(lastEvent.getEceventLocSlot(), event.getEceventLocSlot())) {
          lastEvent = event;
          break;
        }
      }
    }

    return lastEvent;
  }


  //**************
  // MOVE RELATIONS
  //**************

  protected void assertRelatedMoves(Collection<QcMoveRelation> inRelations, Map<IQcMove, QcMove> inMoves) {
    // A relation counts as captured when each row's related gkey, with its note appended, contains
    // the other row's gkey as text. For example, related gkey 205 and note "MULT_UNIT 311" give
    // "205MULT_UNIT 311", which contains partner gkey 311.
    for (QcMoveRelation relation : inRelations) {
      QcMove move1 = inMoves.get(relation.getMove1());
      QcMove move2 = inMoves.get(relation.getMove2());
      assertNotNull("no related move gkey " + relation.getMove1(), move1.getQcmoveRelatedQcMoveGkey());
      assertNotNull("no related move gkey " + relation.getMove2(), move2.getQcmoveRelatedQcMoveGkey());
      String s1 = move1.getQcmoveRelatedQcMoveGkey().toString() + move1.getQcmoveNote();
      String s2 = move2.getQcmoveRelatedQcMoveGkey().toString() + move2.getQcmoveNote();
      assertTrue("relation is not captured" + relation.getMove1(), s1.contains(move2.getQcmoveGkey().toString()));
      assertTrue("relation is not captured" + relation.getMove2(), s2.contains(move1.getQcmoveGkey().toString()));
    }
  }


  //**************
  // MOVES
  //**************

  protected void assertJspMatchSchedule(IQcMove inMove, QcMove inEntity) {
    QcMoveFlow flow = inMove.getMoveFlow();
    Long waGkey = inEntity.getQcmoveQcWorkAssignmentGkey();
    List<JobStepProjection> jspList = JobStepProjection.findAllProjections(waGkey);
    assertNotNull("Job Step Projection cannot be null. ", jspList);
    assertFalse("No jsp was not created", jspList.isEmpty());
    // Upper bound: one projection per flow state, minus one when the flow has a TZ state. For
    // example, five states including TZ allow at most 4.
    int expectedMaxNumberOfJsps = flow.getStates().size();
    if(flow.contains(QcMoveState.TZ)){
      expectedMaxNumberOfJsps--;
    }

    QcMoveState currentState = inMove.getCurrentMoveState();
    List<CheJobStepStateEnum> pastStates = new ArrayList<>();

    // With no current state, no steps are past, so the lower bound equals the upper bound and the
    // count must be exact.
    if(currentState!=null){
      for(QcMoveState state : flow.getStates()){
        if(state.getJobStepStateEnum()!=null) {
          if (flow.isBefore(state, currentState)) {
            pastStates.add(state.getJobStepStateEnum());
          }
        }
      }
    }
    // Past steps may already be gone, so each one lowers the minimum. With a maximum of 4 and two
    // past steps, 2 to 4 projections pass.
    int expectedMinNumberOfJsps = expectedMaxNumberOfJsps - pastStates.size();

    assertTrue("Too many jsps:" + jspList.size(),jspList.size()<=expectedMaxNumberOfJsps);
    assertTrue("Too few jsps:" + jspList.size(),jspList.size()>=expectedMinNumberOfJsps);

    // Absolute time for relative time -1; every kept projection must end after it, and must start
    // after it unless it is the current step.
    Date earliestExpectedTime = _model.toAbsoluteTime(-1);
    Map<CheJobStepStateEnum, JobStepProjection> map = new HashMap<CheJobStepStateEnum, JobStepProjection>();
    for (JobStepProjection jobStepProjection : jspList) {
      // Projections of past steps are skipped. The rest are indexed by step, and a later
      // projection for the same step replaces an earlier one.
      if(pastStates.contains(jobStepProjection.getJobStep())){
        continue;
      }
      map.put(jobStepProjection.getJobStep(),jobStepProjection);
      assertNotNull("jsp is missing end time",jobStepProjection.getEndTime());
      assertNotNull("jsp is missing start time",jobStepProjection.getStartTime());
      assertTrue(earliestExpectedTime.before(jobStepProjection.getEndTime()));
      // For the step in progress, the start must match the model's last known move time within
      // 1000 ms instead of lying after earliestExpectedTime.
      if(currentState!=null && jobStepProjection.getJobStep().equals(currentState.getJobStepStateEnum())){
        assertNotNull("last known time is missing for ongoing move",inMove.getLastKnownMoveTime());
        assertTrue("ongoing step start time is not equal to last known time",
            Math.abs(jobStepProjection.getStartTime().getTime()-inMove.getLastKnownMoveTime().getTime())<=1000);
      }
      else {
        assertTrue(earliestExpectedTime.before(jobStepProjection.getStartTime()));
      }
    }

    // Each flow state that has a step and a kept projection is compared with its scheduled
    // interval, converted to absolute time; both ends must be within 1000 ms.
    for(QcMoveState state : flow.getStates()){
      if(state.getJobStepStateEnum()==null){
        continue;
      }
      JobStepProjection jsp = map.get(state.getJobStepStateEnum());
      if(jsp==null){
        continue;
      }
      IQcMoveInterval interval = _schedule.getScheduledInterval(state, inMove);
      Date endTime = _model.toAbsoluteTime(interval.getEndTime());
      Date startTime = _model.toAbsoluteTime(interval.getStartTime());
      assertTrue("invalid start time ", Math.abs(startTime.getTime() - jsp.getStartTime().getTime()) <=1000);
      assertTrue("invalid end time ", Math.abs(endTime.getTime() - jsp.getEndTime().getTime()) <=1000);
    }
  }

  /**
   * Loads all QcMove rows for the model's QC gkey; the row count must equal the model's move
   * count, before pairing checks identities.
   */
  protected void queryQcMoves() {
    DomainQuery dq = QueryUtils.createDomainQuery("QcMove");
    dq.addDqPredicate(PredicateFactory.eq(ControlField.QCMOVE_QC_GKEY, _model.getQcGkey()));
    _qcMoves.addAll(_hapi.findEntitiesByDomainQuery(dq));
    assertEquals("unexpected number of QcMove entities", _model.getMoves().size(), _qcMoves.size());
  }

  /**
   * Each model move needs a non-null gkey and a row with the same gkey, found by a linear scan of
   * _qcMoves; the first match wins.
   */
  protected void pairUpMoves() {
    for (IQcMove m : _model.getMoves()) {
      Long gkey = m.getQcMoveGkey();
      assertNotNull("gkey cannot be null: " + m, gkey);
      for (QcMove e : _qcMoves) {
        if (e.getQcmoveGkey().equals(gkey)) {
          _moveMap.put(m, e);
          break;
        }
      }
      assertTrue("cannot locate matching QcMove in database: " + m, _moveMap.containsKey(m));
    }
  }

  @SuppressWarnings("Duplicates")
  protected void compareMoves(IQcMove inMove, QcMove inEntity) {
    assertEquals("wi gkey", inMove.getWiGkey(), inEntity.getQcmoveWorkInstructionGkey());
    if (inMove.getWiGkey() != null) {
      assertNotNull("work instruction not in database: " + inEntity,
          _hapi.<WorkInstruction>get(WorkInstruction.class, inMove.getWiGkey()));
    }
    assertEquals("wa gkey", inMove.getWaGkey(), inEntity.getQcmoveQcWorkAssignmentGkey());
    if (inMove.getWaGkey() != null) {
      assertNotNull("work assignment not in database: " + inEntity,
          _hapi.<WorkAssignment>get(WorkAssignment.class, inMove.getWaGkey()));
    }
    // Estimated start comes from the first trolley state's interval and estimated end from the
    // last trolley state's. A negative relative time yields null and skips that check; for
    // example, a start of -30 is not compared.
    Date startTime = toAbsoluteTimeIfNotInThePast(_schedule.getScheduledInterval(inMove.getMoveFlow().firstTrolley(), inMove).getStartTime());
    Date endTime = toAbsoluteTimeIfNotInThePast(_schedule.getScheduledInterval(inMove.getMoveFlow().lastTrolley(), inMove).getEndTime());
    if (startTime != null) {
      assertTrue("start time: " + inEntity, compareDates(startTime, inEntity.getQcmoveEstStartTime()));
    }
    if (endTime != null) {
      assertTrue("end time: " + inEntity, compareDates(endTime, inEntity.getQcmoveEstEndTime()));
    }
    // Snapshot time must match the model's reference time within 1000 ms.
    assertTrue("snapshot time: " + inEntity, compareDates(_model.getReferenceTime(), inEntity.getQcmoveSnapshotTime()));
    assertEquals("move flow: " + inEntity, inMove.getMoveFlow().getNameKey(), inEntity.getQcmoveQcMoveFlowName());
    assertTrue("emt: " + inEntity, compareDates(inMove.getEmt(), inEntity.getQcmoveTargetMoveTime()));
    assertEquals("qc gkey: " + inEntity, _model.getQcGkey(), inEntity.getQcmoveQcGkey());
    assertEquals("wq gkey: " + inEntity, inMove.getWqGkey(), inEntity.getQcmoveWorkQueueGkey());
    ITransportArrival arrival = inMove.getTransportArrival();
    // With an arrival, the transport gkey and arrival time must match, and a non-null gkey must
    // load as a work assignment; without one, the row's transport gkey must be null.
    if (arrival != null) {
      Long arrivalGkey = arrival.getArrivalWaGkey();
      assertEquals("transport gkey: " + inEntity, arrivalGkey, inEntity.getQcmoveTransportWorkAssignmentGkey());
      assertTrue("arrival time: " + inEntity, compareDates(arrival.getArrivalTime(), inEntity.getQcmoveTransportArrivalTime()));
      if (arrivalGkey != null) {
        assertNotNull("transport work assignment not in database: " + inEntity,
            _hapi.<WorkAssignment>get(WorkAssignment.class, arrivalGkey));
      }
    } else {
      assertNull("transport gkey should be null: " + inEntity, inEntity.getQcmoveTransportWorkAssignmentGkey());
    }
    // Twin moves must carry a note containing MULT_UNIT.
    if (inMove.isTwin()) {
      assertTrue("warn: " + inEntity, inEntity.getQcmoveNote() != null && inEntity.getQcmoveNote().contains("MULT_UNIT"));
    }
    assertEquals("planned sequence: " + inEntity, inMove.getPlannedSequence(), inEntity.getQcmovePlannedSequence());

    // Ongoing moves must copy the current job step and last known time into the row; all other
    // moves must leave both null.
    if(inMove.isOngoingMove()){
      assertEquals("current move state should match",inMove.getCurrentMoveState().getJobStepStateEnum(),inEntity.getQcmoveJobStepStateEnum());
      assertTrue("last known move time should match",
          compareDates(inMove.getLastKnownMoveTime(), inEntity.getQcmoveLastKnownMoveTime()));
    } else {
      assertNull("job step state should be null", inEntity.getQcmoveJobStepStateEnum());
      assertNull("last known move time should be null", inEntity.getQcmoveLastKnownMoveTime());
    }
  }

  /**
   * Null equals only null; otherwise dates match when at most 1000 ms apart. For example,
   * 12:00:00.000 matches 12:00:01.000 but not 12:00:01.001.
   */
  private boolean compareDates(Date inDate1, Date inDate2) {
    if (inDate1 == null || inDate2 == null) {
      return Objects.equals(inDate1, inDate2);
    }
    //if date difference is at most one second, we consider them equal
    return Math.abs(inDate1.getTime() - inDate2.getTime()) <= 1000;
  }

  @Nullable
  protected Date toAbsoluteTimeIfNotInThePast(int inRelativeTime) {
    if (inRelativeTime < 0) {
      return null;
    }
    return _model.toAbsoluteTime(inRelativeTime);
  }

  //***********************
  // ASSERTION COLLECTION
  //***********************
  public void clearErrors() {
    // Empties only the inherited failure list; _qcMoves and _moveMap keep their contents.
    _failuresAndUncaughtThrowables.clear();
  }

  public void checkForErrorsAndThrow() throws AssertionCollectorException {
    // Hands the collected failures to the inherited checkForExceptions with the default logger,
    // which may raise AssertionCollectorException.
    super.checkForExceptions(getDefaultLogger());
  }

}
