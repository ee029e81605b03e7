package com.talbero.control.business.qc;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IWorkAssignmentManager;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.portal.IJobStepProjection;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.model.QcMove;
import com.talbero.control.business.qc.reader.IQcMoveEntityProvider;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.qc.IQcSchedulerSolveCompletionEvent;
import com.talbero.control.portal.optimization.qc.config.IQcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.qc.model.IQcActivity;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.IQcMoveInterval;
import com.talbero.control.portal.optimization.qc.model.IQcSchedule;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcJobStepProjection;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveRelation;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;
import com.talbero.external.optimization.AbstractSolveStatusHandler;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Base handler for the solving status event
 */
public abstract class AbstractQcSchedulerSolveStatusHandler extends AbstractSolveStatusHandler {


  protected HibernateApi _hapi;
  protected IQcSchedulerConfigurationProvider _configProvider;
  protected IQcModel _resultsModel;
  protected IQcMoveEntityProvider _qcMoveEntityProvider;
  protected Che _qc;


  public void setConfigProvider(IQcSchedulerConfigurationProvider inConfigProvider) {
    _configProvider = Preconditions.checkNotNull(inConfigProvider);
  }


  /**
   * Falls back lazily to the problem solver's provider.
   */
  protected IQcSchedulerConfigurationProvider getConfigProvider() {
    if (_configProvider == null) {
      _configProvider = (IQcSchedulerConfigurationProvider)getProblemSolver().getConfigurationProvider();
    }
    return _configProvider;
  }


  /**
   * Throws unchecked, so the failure propagates out of the handler; the log message states the aim
   * is to roll back the transaction.
   */
  protected void onFailure(ISolveStatusEvent inEvent) {
    LOGGER.error("QcSchedulerStatusHandler reports error, throwing BizFailure to rollback transaction: "
        + inEvent.getMessages());
    throw BizFailure.wrap(CarinaUtils.convertToBizViolation(inEvent.getMessages()));
  }


  protected void onSuccess(IQcSchedulerSolveCompletionEvent inEvent) {
    _hapi = HibernateApi.getInstance();
    _configProvider = getConfigProvider();
    _resultsModel = inEvent.getResultsModel();
    _qc = Che.hydrate(_resultsModel.getQcGkey());
    _qcMoveEntityProvider = getConfigProvider().getComponent(IQcMoveEntityProvider.class);
    validate();
    // the following creates/syncs/deletes some qc moves and their WAs
    Map<IQcMove, WorkAssignment> waMap = pairUpWas();
    // This runs after pairUpWas, which sets a WA gkey on every move that lacked one. The stored
    // move is looked up by that gkey.
    Map<IQcMove, QcMove> moveMap = pairUpMoves();

    // syncMoves must run before the write steps. It sets the entity start times used for
    // sequencing and copies each QcMove gkey back to its model move for the related-move links.
    for (Map.Entry<IQcMove, QcMove> e : moveMap.entrySet()) {
      syncMoves(e.getKey(), e.getValue());
    }
    writeScheduledSequence(moveMap);
    writeRelatedMoveGkeys(moveMap);
    writeDelayingActivities(moveMap);
    // This runs last among the writes because it copies the notes that syncMoves and
    // writeRelatedMoveGkeys add to the model moves.
    writeWarningMessages(moveMap);

    // Pushes pending QcMove inserts and updates to the database before the job step manager writes
    // projections and before unpaired moves are deleted.
    HibernateApi.getInstance().flush();
    Multimap<WorkAssignment, IJobStepProjection> projectionsByWa = ArrayListMultimap.create();
    SetMultimap<Serializable, WorkAssignment> tandemWaMap = HashMultimap.create();
    for (Map.Entry<IQcMove, WorkAssignment> e : waMap.entrySet()) {
      WorkAssignment wa = e.getValue();
      IQcMove move = e.getKey();
      collectJobSteps(move, wa, projectionsByWa);
      collectTandemWas(move, wa, tandemWaMap);
    }

    // ensure the two "sides" of the tandem share the same start and end times
    // (they can disagree if the tandem happens to land on the legs of the "t")
    for (Map.Entry<IQcMove, WorkAssignment> e : waMap.entrySet()) {
      // This runs only after collectJobSteps has filled projections for every WA, so the copied
      // steps merge with the other side's own projections.
      duplicateSharedTandemProjections(e.getKey(), e.getValue(), tandemWaMap, projectionsByWa);
    }
    // since JSP's are written from a WA's perspective, it's easier to group
    // JSPs by WA to write them all at once
    for (WorkAssignment wa : projectionsByWa.keySet()) {
      Collection<IJobStepProjection> projections = projectionsByWa.get(wa);
      if (!projections.isEmpty()) {
        List<IJobStepProjection> projectionsToWrite = new ArrayList<IJobStepProjection>(projections);
        // Sorted by start time, then end time. The earliest start is passed as the WA's start
        // time.
        Collections.sort(projectionsToWrite, JSP_COMPARATOR);
        Date startTime = projectionsToWrite.get(0).getStartTime();
        getJsm().createOrUpdateJobStepProjections(wa, startTime, JobStepRevisionReasonEnum.RESCHEDULING,
            projectionsToWrite);
      }
    }

    // These run last, so stored moves and pending-dispatch WAs of this QC that were not paired
    // with the result are dropped only after the new state is written.
    deleteQcMovesExcept(moveMap.values());
    purgeWasExcept(waMap.values());
  }
  
  /**
   * A set multimap is used, so a WA shared by the two discrete moves of one WI is listed once per
   * tandem ref id.
   */
  private void collectTandemWas(IQcMove inMove, WorkAssignment inWa, SetMultimap<Serializable, WorkAssignment> inOutTandemWaMap) {
    if (inMove.isTandem()) {
      Serializable refId = inMove.getTandemRefId();
      inOutTandemWaMap.put(refId, inWa);
    }
  }


  private void duplicateSharedTandemProjections(IQcMove inMove, WorkAssignment inWorkAssignment,
      Multimap<Serializable, WorkAssignment> inOutTandemWaMap, Multimap<WorkAssignment, IJobStepProjection> inOutProjections) {
    // Only the main trolley move's put and platform steps are copied. They go to every WA with the
    // same tandem ref id, including the move's own WA. A load keeps each receiving WA's start
    // time; a discharge keeps its end time.
    if (inMove.isTandemMainTrolleyMove()) {
      Serializable refId = inMove.getTandemRefId();
      // Walks a copy because addJsp replaces entries for this WA while the loop runs.
      List<IJobStepProjection> jsps = new ArrayList<IJobStepProjection>(inOutProjections.get(inWorkAssignment));
      for (IJobStepProjection jsp : jsps) {
        if (CheJobStepStateEnum.MAINTROLLEYPUT.equals(jsp.getJobStep())|| CheJobStepStateEnum.ATPLATFORM.equals(jsp.getJobStep())) {
          // Ensure that idle time between two trolley moves within the tandem are eliminated
          // to do this, just make all projections on the shared "leg" of the "t" to cover both sides
          Boolean keepStartTimeOtherwiseKeepEndTime = inMove.isLoad() ? Boolean.TRUE : Boolean.FALSE; 
          for (WorkAssignment wa : inOutTandemWaMap.get(refId)) {
            addJsp(wa, jsp, inOutProjections, keepStartTimeOtherwiseKeepEndTime);
          }
        }
      }
    }
  }
  
  private void addJsp(WorkAssignment inWorkAssignment, IJobStepProjection inJobStepProjection, 
      Multimap<WorkAssignment, IJobStepProjection> inOutProjectionMap, @Nullable Boolean inKeepStartTimeOtherwiseKeepEndTime) {
    IJobStepProjection jspToPut = inJobStepProjection;
    // Walks a copy because matching entries are removed from the map inside the loop.
    List<IJobStepProjection> jsps = new ArrayList<IJobStepProjection>(inOutProjectionMap.get(inWorkAssignment));
    for (IJobStepProjection jsp : jsps) {
      // Merges with an existing projection for the same job step, so a WA keeps at most one
      // projection per step. With a null flag the result spans both projections. TRUE keeps the
      // existing start and extends the end; FALSE keeps the existing end and extends the start.
      // Example: existing 10:03-10:05 and incoming 10:00-10:08 give 10:00-10:08 (null),
      // 10:03-10:08 (TRUE) or 10:00-10:05 (FALSE).
      if (jsp.getJobStep().equals(inJobStepProjection.getJobStep())) {
        Date startTime = 
            Boolean.TRUE.equals(inKeepStartTimeOtherwiseKeepEndTime) ? jsp.getStartTime() : 
        new Date(Math.min(jsp.getStartTime().getTime(), inJobStepProjection.getStartTime().getTime()));
        Date endTime = Boolean.FALSE.equals(inKeepStartTimeOtherwiseKeepEndTime) ? jsp.getEndTime() : 
          new Date(Math.max(jsp.getEndTime().getTime(), inJobStepProjection.getEndTime().getTime()));
        // The merged projection takes the incoming projection's key and job step.
        jspToPut
            = new QcJobStepProjection(inJobStepProjection.getPrimaryKey().toString(), startTime, endTime, inJobStepProjection.getJobStep());
        inOutProjectionMap.remove(inWorkAssignment, jsp);
      }
    }
    inOutProjectionMap.put(inWorkAssignment, jspToPut);
  }


  protected void validate() {
    // Should be overridden if validation is necessary.
  }


  /**
   * Only the job step projections of unpaired pending-dispatch WAs of this QC are purged; the WAs
   * themselves are kept.
   */
  protected void purgeWasExcept(Collection<WorkAssignment> inDoNotPurge) {
    Set<WorkAssignment> toPurge = findExistingWorkAssignments();
    toPurge.removeAll(inDoNotPurge);
    for (WorkAssignment wa : toPurge) {
      LOGGER.debug("removing jsps for " + wa);
      // Walks a copy because purging each projection may change the WA's collection.
      ArrayList<JobStepProjection> iteratorList = new ArrayList<JobStepProjection>();
      iteratorList.addAll(wa.getWorkassignmentJobStepProjections());
      for (JobStepProjection jsp : iteratorList) {
        jsp.purge();
      }
    }
  }


  protected void deleteQcMovesExcept(Collection<QcMove> inDoNotDelete) {
    // Visible stored moves that were not paired with a result move are deleted.
    Set<QcMove> toDelete = new HashSet<QcMove>(_qcMoveEntityProvider.getVisibleMoves());
		toDelete.removeAll(inDoNotDelete);
    LOGGER.debug("deleting " + toDelete.size() + " QcMoves");
		for (QcMove m : toDelete) {
      _hapi.delete(m, true);
		}
  }


	protected Set<WorkAssignment> findExistingWorkAssignments() {
		DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment");
		dq.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_CHE, _resultsModel.getQcGkey()));
		dq.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.PENDING_DISPATCH));
		List<WorkAssignment> was = _hapi.findEntitiesByDomainQuery(dq);
    LOGGER.debug("found " + was.size() + " existing work assignments");
		return new HashSet<WorkAssignment>(was);
	}


  protected Map<IQcMove, QcMove> pairUpMoves() {
    Map<IQcMove, QcMove> map = new HashMap<IQcMove, QcMove>(_resultsModel.getMoves().size());
    for (IQcMove m : _resultsModel.getMoves()) {
      Serializable qcWaGkey = m.getWaGkey();
      if (qcWaGkey != null) {
        QcMove dbMove = _qcMoveEntityProvider.findMatchingMoveByWaGkey(qcWaGkey, m.getMoveFlow());
        // containsValue keeps one stored QcMove from pairing with two model moves; a second match
        // gets a fresh entity. It is a linear scan, so pairing is quadratic in the move count.
        if (dbMove != null && !map.containsValue(dbMove)) {
          LOGGER.debug("pairing up " + m + " and " + dbMove);
          map.put(m, dbMove);
          continue;
        }
      }
      map.put(m, createMove(m));
    }
    return map;
  }


  protected Map<IQcMove, WorkAssignment> pairUpWas() {
    Map<IQcMove, WorkAssignment> map = new HashMap<IQcMove, WorkAssignment>(_resultsModel.getMoves().size());
    Map<Long, WorkAssignment> auxMap = new HashMap<Long, WorkAssignment>(_resultsModel.getMoves().size());
    for (IQcMove m : _resultsModel.getMoves()) {

      // We have multiple types of moves to consider:
      // A) Legacy moves (which means they will have a corresponding WA but no WI)
      // B) Discrete QC Moves (i.e moves with a WI for a specific UFV)
      //    B1) Regular
      //        a) Single (i.e it doesn't have a special tandem or twin relation). These could be straddles or
      //           driver 40s
      //        b) Tandem
      //    B2) Buffer Moves
      Long waGkey = m.getWaGkey();
      Long wiGkey = m.getWiGkey();


      if (waGkey != null) {
        // LEGACY MOVE case. These moves will have a WA hydrated off of it
        WorkAssignment wa = (WorkAssignment) _hapi.get(WorkAssignment.class, waGkey);
        LOGGER.debug("pairing up " + m + " and " + wa);
        map.put(m, wa);
      } else {

        if (wiGkey != null) {
          // B) DISCRETE MOVES. We only need to generate one WA per WI. If the UFV is involved in a tandem there will be
          //    two discrete moves but only one WA (which fetches the 40s and moves them in tandem)
          // B1) Tandem moves and all direct moves go down this path as well

          WorkAssignment wa = auxMap.get(wiGkey);
          if (wa != null) {
            LOGGER.debug("pairing up " + m + " and " + wa);
            // Copies the shared WA gkey to the later move so every following step sees the same WA
            // for both.
            m.setWaGkey(wa.getWorkassignmentGkey());
            map.put(m, wa);
            continue;
          }
        }

        // B2) Warning: This also catches Buffer Moves (which have a neither a WA nor WI). These moves need a new WA but
        //     we don't want to persist these or see these moves on the TAS.
        map.put(m, createWa(m));
      }

      // Capture all the WAs which have associated WI's for easy lookup for next time
      if (wiGkey != null) {
        // Also records the WAs of legacy moves, so a later discrete move with the same WI reuses
        // that WA.
        auxMap.put(wiGkey, map.get(m));
      }

    }
    return map;
  }


	protected WorkAssignment createWa(IQcMove inMove) {
		IWorkAssignmentManager waManager = (IWorkAssignmentManager)Roastery.getBean("workAssignmentManager");
		WorkAssignment wa = waManager.createPendingDispatchWorkAssignment(_qc, WaMovePurposeEnum.QC_MOVE);
    LOGGER.debug("created " + wa + " for " + inMove);
    inMove.setWaGkey(wa.getWorkassignmentGkey());
		return wa;
	}


  protected QcMove createMove(IQcMove inMove) {
    LOGGER.debug("creating a new QcMove for " + inMove);
    return new QcMove();
  }


	protected void syncMoves(IQcMove inMove, QcMove inEntity) {
		inEntity.setQcmoveYard(ContextHelper.getThreadYard());
		inEntity.setQcmoveQcGkey(_qc.getCheGkey());
		IQcMoveInterval startInterval = _resultsModel.getSchedule().getScheduledInterval(inMove.getMoveFlow().firstTrolley(),
		    inMove);
    Date startTime = getStartTime(startInterval);
    // A past-history interval gives no start time. In that case an existing estimate is kept, and
    // only an entity without one falls back to the last known move time.
    if (startTime != null) {
			inEntity.setQcmoveEstStartTime(startTime);
    } else if (inEntity.getQcmoveEstStartTime() == null) {
      inEntity.setQcmoveEstStartTime(inMove.getLastKnownMoveTime());
    }

		IQcMoveInterval endInterval = _resultsModel.getSchedule().getScheduledInterval(inMove.getMoveFlow().lastTrolley(), inMove);
		Date endTime = getEndTime(endInterval);
    if( endTime != null) {
			inEntity.setQcmoveEstEndTime(endTime);
    } else if (inEntity.getQcmoveEstEndTime() == null) {
      inEntity.setQcmoveEstEndTime(inMove.getLastKnownMoveTime());
    }
		inEntity.setQcmoveQcWorkAssignmentGkey(inMove.getWaGkey());
		inEntity.setQcmoveWorkInstructionGkey(inMove.getWiGkey());
		inEntity.setQcmoveWorkQueueGkey(inMove.getWqGkey());
    inEntity.setQcmovePlannedSequence(inMove.getPlannedSequence());
		inEntity.setQcmoveSnapshotTime(_resultsModel.getReferenceTime());
		inEntity.setQcmoveMoveKindEnum(inMove.getMoveFlow().getWiMoveKindEnum());
		inEntity.setQcmoveQcMoveFlowName(inMove.getMoveFlow().getNameKey());
		inEntity.setQcmoveTargetMoveTime(inMove.getEmt());

    // Any failure while resolving the WI, its unit or its tandem partners is logged and skipped,
    // and the planned container id is left as it was.
    try {
      Serializable wiGkey = inMove.getWiGkey();
      if (wiGkey != null) {
        WorkInstruction wi = WorkInstruction.hydrate(inMove.getWiGkey());
        inEntity.setQcmovePlannedCtrId(wi.getWiUfv().getUfvUnit().getUnitId());

        if (inMove.isTwin()) {
          WorkInstruction twin = wi.getTwinCompanion();
          if (twin != null) {
            inMove.addNote(MULTIPLE_CONTAINERS, twin.getWiUfv().getUfvUnit().getUnitId());
          }
        }

        // If it's a tandem and a full move then let's attach the other container ids
        if (inMove.isTandem() && inMove.getMoveFlow().isDirectFullMove()) {
          List<Serializable> units = inMove.getNotes(MULTIPLE_CONTAINERS);
          for (WorkInstruction otherWi : wi.getOtherWorkInstructionsInTandemSet()) {
            Serializable unitId = otherWi.getWiUfv().getUfvUnit().getUnitId();
            // Skips unit ids already noted, such as a twin companion added above.
            if (!units.contains(unitId)) {
              inMove.addNote(MULTIPLE_CONTAINERS, unitId);
            }
          }
        }
      }
    } catch (Exception e) {
      LOGGER.error("Could not resolve WI of UFV for WI gkey = " + inMove.getWiGkey() + ": WI may have been deleted");
    }

    if (inMove.isOngoingMove()) {
      inEntity.setQcmoveLastKnownMoveTime(inMove.getLastKnownMoveTime());
      inEntity.setQcmoveJobStepStateEnum(inMove.getCurrentMoveState().getJobStepStateEnum());
    } else {
      // since we're *not* an ongoing move, make sure the entity values are nulled out
      inEntity.setQcmoveLastKnownMoveTime(null);
      inEntity.setQcmoveJobStepStateEnum(null);
    }

    ITransportArrival arrival = inMove.getTransportArrival();
    if (arrival != null) {
      inEntity.setQcmoveTransportWorkAssignmentGkey(arrival.getArrivalWaGkey());
      inEntity.setQcmoveTransportArrivalTime(arrival.getArrivalTime());
    }

    // Only new entities are saved. Changes to an already persisted entity are written by Hibernate
    // at flush.
    if (inEntity.getQcmoveGkey() == null) {
      _hapi.save(inEntity);
    }
    // writeRelatedMoveGkeys later reads this gkey through the model move.
    inMove.setQcMoveGkey(inEntity.getQcmoveGkey());
	}


	protected void collectJobSteps(IQcMove inMove, WorkAssignment inWa, Multimap<WorkAssignment, IJobStepProjection> inOutJspMap) {
		IQcSchedule schedule = _resultsModel.getSchedule();
		QcMoveFlow moveFlow = inMove.getMoveFlow();
    for (QcMoveState s : moveFlow) {
      // States without a job step enum produce no projection.
      if (s.getJobStepStateEnum() == null) {
        continue;
      }
			IJobStepProjection jsp = convertIntervalToProjection(schedule.getScheduledInterval(s, inMove));
      if (jsp != null) {
        // With a null flag, a repeated job step on the same WA merges into the span of both
        // projections.
        addJsp(inWa, jsp, inOutJspMap, null);
      }
		}
	}


  protected void writeScheduledSequence(Map<IQcMove, QcMove> inMoves) {

    List<IQcMove> list  = new ArrayList<IQcMove>(inMoves.keySet());
    final Map<Serializable, Date> startTimes = new HashMap<Serializable, Date>();
    final ListMultimap<Serializable, IQcMove> wiMoves = ArrayListMultimap.create();

    // Groups moves by WI gkey, or by tandem ref id for tandem discharges, so both sides of a
    // tandem discharge sort by one start time.
    for (IQcMove move : list) {
      Serializable key = getStartTimeKey(move);
      Date oldValue = startTimes.get(key);
      Date newValue = inMoves.get(move).getQcmoveEstStartTime();
      // Keeps the earlier time when both are set; otherwise the current entity's value is taken.
      Date value = oldValue != null && newValue != null && newValue.after(oldValue) ? oldValue : newValue;
      startTimes.put(key, value);
    }
    Collections.sort(list, new Comparator<IQcMove>() {
        @Override
      public int compare(IQcMove inMove1, IQcMove inMove2) {

          Date start1 = startTimes.get(getStartTimeKey(inMove1));
          Date start2 = startTimes.get(getStartTimeKey(inMove2));
          // Moves without a start time sort before all others. Equal starts fall back to the
          // planned sequence.
          if (start1 == null || start2 == null) {
            return start1 != null ? 1 : start2 != null ? -1 : 0;
          }

          int comnpareStart = start1.compareTo(start2);
          if (comnpareStart != 0) {
            return comnpareStart;
          }

          return inMove1.getPlannedSequence().compareTo(inMove2.getPlannedSequence());

        }
      });
    // Filled in sorted order, so the last move of each WI chain is the last one scheduled.
    for (IQcMove move : list) {
      wiMoves.put(move.getWiGkey(), move);
    }
    // The first set sequence number must start at whatever sequence number was earliest (that sequence number we had earlier modeled in from the TI).
    // These values MUST be unique between two different rail cars because two (what I refer to as vvGroups - cars on the same position) will be stacked next to each other.
    //
    // This does not apply to non ship cargo (aka dar). For dar we can start at whatever sequence number and order in the relative order of the timestamps.
    // There are enough special cases that it was decided to forgo that altogether and just keep the sequences whatever they were modeled in as.
    //
    IndexSet<IQcMove> moves = _resultsModel.getMoves();
    Map<Long, Long> runningSeqByWqGkey = new HashMap<Long, Long>();
    Set<Serializable> wqs = new HashSet<Serializable>();
    Set<String> vvIds = new HashSet<String>();
    // Seeds the running sequence once per position. The first work queue seen for a given position
    // location id starts at the planned sequence of its first move in model order. Work queues
    // that share a position with an earlier one are not seeded here.
    for (IQcMove move : moves) {
      if (!wqs.contains(move.getWqGkey())) {
        try {
          // Added before hydrating, so a work queue whose hydration fails is not tried again in
          // this loop.
          wqs.add(move.getWqGkey());
          WorkQueue wq = WorkQueue.hydrate(move.getWqGkey());
          if (wq != null && !vvIds.contains(wq.getWqPosLocId())) {
            vvIds.add(wq.getWqPosLocId());
            runningSeqByWqGkey.put(move.getWqGkey(), move.getPlannedSequence());
          }
        } catch (Exception e) {
          LOGGER.error("Caught exception while hydraing WQ gkey = " + move.getWqGkey(), e);
        }
      }
    }

    for (IQcMove move : list) {
      Long wqGkey = move.getWqGkey();
      Long seq = runningSeqByWqGkey.get(wqGkey);
      // Work queues not seeded above start at their first incomplete sequence number.
      if (seq == null) {
        WorkQueue wq = WorkQueue.hydrate(wqGkey);
        runningSeqByWqGkey.put(wqGkey, wq.getFirstIncompleteSequenceNbr());
        seq = runningSeqByWqGkey.get(wqGkey);
      }


      QcMove entity = inMoves.get(move);
      if (entity != null) {
        entity.setQcmoveScheduledSequence(seq);

        // Only the last move of a WI advances the running sequence, by an offset that depends on
        // whether the move is a tandem and/or twin.
        List<IQcMove> wiChain = wiMoves.get(move.getWiGkey());
        // Earlier moves of the same WI get the same sequence and do not advance it. Example: from
        // a running value of 10, a single non-twin move leaves 11, a twin leaves 12, and a twin
        // tandem not touching the platform leaves 14.
        int sequenceOffset = !wiChain.get(wiChain.size() - 1).equals(move) ? 0 : getSequenceOffset(move);
        runningSeqByWqGkey.put(wqGkey, seq + sequenceOffset);
      }
    }
  }

  private Serializable getStartTimeKey(IQcMove inMove) {
    return  inMove.isTandem() && inMove.isDischarge() ? inMove.getTandemRefId() : inMove.getWiGkey();
  }

  private int getSequenceOffset(IQcMove inMove) {
    // If the move is a tandem and it does not touch the platform then add 2 otherwise add 1 (doubled for twins)
    if (inMove.isTandem() && !inMove.getMoveFlow().contains(QcMoveState.PLATFORM)) {
      return inMove.isTwin() ? 4 : 2;
    } else {
      return inMove.isTwin() ? 2 : 1;
    }
  }

  protected void writeWarningMessages(Map<IQcMove, QcMove> inMoves) {
    for (Map.Entry<IQcMove, QcMove> entry : inMoves.entrySet()) {
      entry.getValue().setQcmoveNote(entry.getKey().getAllNotes());
    }
  }

  protected void writeRelatedMoveGkeys(Map<IQcMove, QcMove> inMoves) {
    Map<IQcMove, IQcMove> result = new HashMap<IQcMove, IQcMove>();
    // Put all the moves that have to be related by one to one first.
    // We donot allow compensation in this mode because the solver forcefully sets it to one at the moment
    // with no real way of undoing that.
    captureRelatedMoves(result, _resultsModel.getMoveRelations().getPrecedenceRelations());

    // Now put all the moves that have a flexible relation i.e. can combine mutliple moves to another.
    captureRelatedMoves(result, _resultsModel.getMoveRelations().getDirectPrecedenceRelations());

    // This needs the QcMove gkeys on the model moves, which syncMoves sets. Related moves without
    // an entity in inMoves are skipped.
    for (Map.Entry<IQcMove, IQcMove> entry : result.entrySet()) {
      QcMove entity = inMoves.get(entry.getKey());
      if (entity != null) {
        entity.setQcmoveRelatedQcMoveGkey(entry.getValue().getQcMoveGkey());
      }
    }
  }

  private void captureRelatedMoves(Map<IQcMove, IQcMove> inOutRelatedMovesMap, Collection<QcMoveRelation> inRelations) {
    for (QcMoveRelation relation: inRelations) {
      // Captures the two moves so we can lookup these relations later to set the respective related move gkeys.
      // We have multiple cases where MOVE_1 that comes first in the relation needs to have MOVE_2 set as its related move,
      // and MOVE_2 that comes later needs MOVE_1 as its related move gkey.
      //
      // For example a YT -> DECK (bt) and YT -> USL move requires the ramp move to be related to both the move so
      // that when the ramp move is done both the related moves can be dispatched. What order the moves are done in is
      // not important.
      //
      // However a ramp import requires the ramp move to complete first and then followup with the YT move. In this scenario
      // when the ramp move completes we need to make sure the related YT moves are dispatched but when the YT move completes
      // since the ramp move must have already been executed we don't care. A ramp export doesn't have this problem because
      // it can consume one ramp move and three tandem moves and so forth but if one of those related moves tries to dispatch
      // before the ramp, it knows that the WI is not after the ramp move and refuses to dispatch. So we do not have to manage
      // those special rules for the relations wherein 1 -To-Multiple moves need to happen feeding the 1 relation move i.e.
      // YT -> USL,YT -> USL
      //          \   /
      //         RAMP IMPORT
      //
      // Hopefully we can find a way to model this in the solver input itself but for now the following code works to
      // write related move gkeys. Furthermore the related moves are never guaranteed to be on the same QC Crane. they could be
      // lift yard moves that belong to freelifts lifting dads. All we care is they are all in the "same" Queue and they have
      // a precedence relation. The solver does the rest of it for us.
      IQcMove rel1 = inOutRelatedMovesMap.get(relation.getMove1());
      IQcMove rel2 = inOutRelatedMovesMap.get(relation.getMove2());

      // try to store the first to second relation. If there is an overlap (i.e the first, for example was already
      // paired up as a related move to someone else and this time another person also wants it) we will have to
      // pick up later using special attribute because we also have the gkey there.
      boolean success1 = storeRelatedMove(inOutRelatedMovesMap, relation.getMove1(), relation.getMove2());
      if (rel1 != null) {
        // Multiple related moves, correct it now.
        rel1 = success1 ? rel1 : relation.getMove2();
        relation.getMove1().addNote(MULTIPLE_RELATED_MOVES, rel1.getQcMoveGkey());
      }

      // Same story for the second guy.
      boolean success2 = storeRelatedMove(inOutRelatedMovesMap, relation.getMove2(), relation.getMove1());
      if (rel2 != null) {
        rel2 = success2 ? rel2 : relation.getMove1();
        relation.getMove2().addNote(MULTIPLE_RELATED_MOVES, rel2.getQcMoveGkey());
      }
    }
  }


  protected void writeDelayingActivities(Map<IQcMove, QcMove> inMoves) {
    IQcSchedule schedule = _resultsModel.getSchedule();
    for (IQcActivity activity : _resultsModel.getCraneActivities()) {
      int endTime = schedule.getActivityEndTime(activity);
      for (IQcMoveInterval interval : findIntervalsScheduledAt(endTime)) {
        // Moves whose interval starts or ends within one time unit of the activity's end get the
        // activity's name key. When several activities match, the last one in getCraneActivities
        // order wins.
        inMoves.get(interval.getMove()).setQcmoveDelayingActivityId(activity.getNameKey());
      }
    }
  }


  /**
   * Actually the most conceptually simple solution would be to have a method on TimeIntervalScheduling
   * like #getScheduledIntervals(). The Hummingbird vdt could keep it directly in sync with its time interval map.
   * But VDT lacks this, so I'm looping over all the trolley's and accumulating matching intervals like a painful guy.
   * <p>
   * Also this is awful nasty business because I'm looking for overlaps with more than one section of the schedule
   * by hardcoding a +-1 condition. This avoids pulling in the next interval(s) when this interval has a 0 duration because
   * it got scheduled on a block boundary. There is a (very slight) chance that a false positive could arise here with
   * two moves that happen to be scheduled in abutting intevals. But the faint possibility of freakish errors here is
   * an acceptable price to pay for debugging when something is started at unexpected times
   */
  Collection<IQcMoveInterval> findIntervalsScheduledAt(int inDate) {
    Collection<IQcMoveInterval> result = new ArrayList<IQcMoveInterval>();
    IQcSchedule schedule = _resultsModel.getSchedule();
    for (QcMoveState trolley : _resultsModel.getTrolleys()) {
      for (IQcMoveInterval interval : schedule.getIntervalsForTrolley(trolley)) {
        // Example: for inDate 100, intervals starting or ending at 99, 100 or 101 match.
        if (Math.abs(interval.getEndTime() - inDate) <= 1 || Math.abs(interval.getStartTime() - inDate) <= 1) {
          result.add(interval);
        }
      }
    }
    return result;
  }

  private boolean storeRelatedMove(Map<IQcMove, IQcMove> inOutMap, IQcMove inMove, IQcMove inRelatedMove) {
    IQcMove storedMove = inOutMap.get(inMove);
    if (storedMove != null) {
      // The stored move can become a possible duplicate key, thus that move should not already have an existing move paired to it
      boolean hasDuplicate = inMove.equals(inOutMap.get(storedMove));
      if (!hasDuplicate) {
        // Maintain a special case bookkeeping because two relations changed a move at the same time.
        return false; // not stored.
      }
    }
    inOutMap.put(inMove, inRelatedMove);
    return true;
  }


  @Nullable
  protected IJobStepProjection convertIntervalToProjection(IQcMoveInterval inInterval) {
    String jspKey = getJspKey(inInterval.getMove(), inInterval.getState());
    Date startTime = getStartTime(inInterval);
    Date endTime = getEndTime(inInterval);
    // Returns null when either time is past history, so those steps yield no projection.
    if (startTime != null && endTime != null) {
      return new QcJobStepProjection(jspKey, startTime, endTime, inInterval.getState().getJobStepStateEnum());
    }
    return null;
  }


  @Nullable
  protected Date getStartTime(IQcMoveInterval inInterval) {
    // Steps already behind the move's current state, or ending before the horizon, get no time.
    if (isPastHistory(inInterval)) {
      return null;
    }

    // For an ongoing move still before its first trolley state, the current state starts at the
    // last known move time rather than the scheduled time.
    if (isOngoingAndBeforeFirstTrolley(inInterval)) {
      return inInterval.getMove().getLastKnownMoveTime();
    }

    return toAbsoluteTime(inInterval.getStartTime());
  }


  @Nullable
  protected Date getEndTime(IQcMoveInterval inInterval) {
    if (isPastHistory(inInterval)) {
      return null;
    }
    return toAbsoluteTime(inInterval.getEndTime());
  }



  protected Date toAbsoluteTime(int inRelativeTime) {
    return _resultsModel.toAbsoluteTime(inRelativeTime);
  }


  protected boolean isPastHistory(IQcMoveInterval inInterval) {

    // Negative relative times lie before the schedule's reference time.
    if (inInterval.getEndTime() < 0) {
      // WI was completed before picking schedule horizon
      return true;
    }

    IQcMove move = inInterval.getMove();
    // A state that comes before the move's current state in its flow has already happened.
    if(move.getCurrentMoveState() != null && move.getMoveFlow().isBefore(inInterval.getState(), move.getCurrentMoveState())) {
      return true;
    }

    return false;
  }


  protected boolean isOngoingAndBeforeFirstTrolley(IQcMoveInterval inInterval) {
    IQcMove move = inInterval.getMove();
    if (move.getCurrentMoveState() != null && move.getCurrentMoveState().equals(inInterval.getState()) &&
        move.getMoveFlow().isBefore(move.getCurrentMoveState(), move.getMoveFlow().firstTrolley())) {
      return true;
    }
    return false;
  }


  /**
   * Orders by start time, then end time. A null start or end on either side counts as a tie.
   */
  private static class JspComparator implements Comparator<IJobStepProjection> {
    @Override
    public int compare(IJobStepProjection inObj1, IJobStepProjection inObj2) {
      Date start1 = inObj1.getStartTime();
      Date start2 = inObj2.getStartTime();
      if (start1 != null && start2 != null) {
        int compareStart = start1.compareTo(start2);
        if (compareStart != 0) {
          return compareStart;
        }
        Date end1 = inObj1.getEndTime();
        Date end2 = inObj2.getEndTime();
        if (end1 != null && end2 != null) {
          return end1.compareTo(end2);
        }
      }
      return 0;
    }
  }


  protected String getJspKey(IQcMove inMove, QcMoveState inState) {
    // Example: a move named M7 at state PLATFORM gives "M7-PLATFORM".
    return inMove.getNameKey() + "-" + inState.name();
  }


  protected IJobStepManager getJsm() {
    return (IJobStepManager)Roastery.getBean("jobStepManager");
  }


  private static final Logger LOGGER = Logger.getLogger(AbstractQcSchedulerSolveStatusHandler.class);
  private static final String MULTIPLE_RELATED_MOVES = "MULT_REL_MOV";
  private static final String MULTIPLE_CONTAINERS = "MULT_UNIT";
  private static final JspComparator JSP_COMPARATOR = new JspComparator();
}
