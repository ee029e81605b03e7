/*
 * Walks the included candidate moves of the reader context and adds synthetic QC activities to the
 * model's crane activity list: one for each bypassed work instruction, one for a blocked platform,
 * one for each state with a stuck move, one for each stored crane activity matched to a category,
 * WQ transitions, and an inactive crane. doRun does everything in one ordered pass, reusing the
 * crane activities from findApplicableCraneActivities both for category matching and for the
 * inactivity check. The pre-WQ and post-WQ keys gathered while matching decide which WQ
 * transitions get an activity. A failed activity creation is logged and skipped, so the remaining
 * activities are still created.
 */
package com.talbero.control.business.qc.reader;

import com.google.common.collect.ListMultimap;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CaPlanStatusEnum;
import com.talbero.argo.business.atoms.CaPositioningEnum;
import com.talbero.argo.business.reference.CraneDelayType;
import com.talbero.argo.business.xps.model.CraneActivity;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.business.qc.QcModelHelper;
import com.talbero.control.business.qc.candidate.IQcCandidateMove;
import com.talbero.control.business.qc.candidate.QcCandidateMoveState;
import com.talbero.control.portal.optimization.qc.model.IQcActivity;
import com.talbero.control.portal.optimization.qc.model.IQcActivityCategory;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkQueue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class QcActivityComponent extends AbstractQcModelReaderComponent
{
	/**
	 * Steps run in a fixed order: the blocked-platform decision must exist before stuck activities
	 * are made so the platform move is not registered twice, and the pre/post-WQ key sets must be
	 * filled before WQ transitions are evaluated.
	 */
	@Override
  protected void doRun(@NotNull IQcModelReaderContext inContext) throws BizViolation
	{
    IQcActivityCategoryProvider provider = _context.getQcActivityCategoryProvider();
    // Without a provider no category can be resolved, so the run ends with nothing added.
    if (provider == null)
    {
      LOGGER.error("Could not obtain QC activity categories provider");
      return;
    }

    // A null category only disables bypassed activities; the loop still gathers stuck moves.
    IQcActivityCategory bypassedCat = provider.getRegisteredCategory("BYPASSED_MOVES_CATEGORY");

    // Holds one representative stuck move per move state, the one with the earliest last known
    // move time; ties keep the move seen first because the comparison is strict.
    Map<QcMoveState, IQcMove> stuckMovesByState = new HashMap<>();
    boolean isPlatfomBlocked = false;
    // Several candidate moves can share a work instruction; this set limits bypassed activities to
    // one per work instruction key.
    Set<Long> processedBypassedWiGkeys = new HashSet<>();

    for (IQcCandidateMove caMove : _context)
    {
      if (!QcCandidateMoveState.INCLUDED.equals(caMove.getState()))
        continue;

      // Stuck test: the relative time of the last move is clamped to at most 0, so a future time
      // never counts; a move 600 relative units before reference time with threshold 300 gives
      // -600 <= -300 and qualifies.
      IQcMove move = caMove.getQcMove();

      //Check if the move is a potential candidate for one of the "stuck" activities
      //according to the threshold time and model reference time.
      if (move.getCurrentMoveState() != null && move.getLastKnownMoveTime() != null &&
          Math.min(0, _model.toRelativeTime(move.getLastKnownMoveTime())) <=
          -1 * _context.getConfigProvider().getThresholdTimeForStuckMoves(move.getCurrentMoveState()))
      {
        // Read before the map is updated, so a non-null value here means an earlier stuck move
        // already shares this state.
        IQcMove anotherStuckMove = stuckMovesByState.get(move.getCurrentMoveState());

        // The platform counts as blocked with two stuck moves in PLATFORM state, or with a single
        // stuck load that is a tandem main trolley move.
        if (QcMoveState.PLATFORM.equals(move.getCurrentMoveState()) &&
            (anotherStuckMove != null || (move.isLoad() && move.isTandemMainTrolleyMove())))
        {
          isPlatfomBlocked = true;
        }

        //keep only the move with the earliest last known move time to represent the same state
        if (anotherStuckMove == null || anotherStuckMove.getLastKnownMoveTime().after(move.getLastKnownMoveTime()))
          stuckMovesByState.put(move.getCurrentMoveState(), move);
      }

      // Only the presence of the marker property matters; its value is not read.
      if (move.containsOptionalProperty("NO_BYPASSED_ACTIVITY", String.class) &&
          bypassedCat != null && !processedBypassedWiGkeys.contains(move.getWiGkey()))
      {
        try
        {
          IQcActivity newActivity = bypassedCat.createActivity(move.getWiGkey());
          LOGGER.debug("Created: " + newActivity);
          _model.getCraneActivities().add(newActivity);
          // Recorded only after a successful creation, so a later move with the same key gets
          // another attempt after a failure.
          processedBypassedWiGkeys.add(move.getWiGkey());
        }
        catch (BizViolation exc)
        {
          LOGGER.error("Caught exception while generating crane activity for bypassed " + move, exc);
        }
      }
    }

    //handle the platform blocked category
    IQcActivityCategory blockedPlatformCat = provider.getRegisteredCategory("BLOCKED_PLATFORM_CATEGORY");
    if (blockedPlatformCat != null && isPlatfomBlocked)
    {
      IQcMove stuckMove = stuckMovesByState.get(QcMoveState.PLATFORM);
      // The blocked-platform activity is anchored on the work queue key, not the work instruction
      // key used for stuck and bypassed moves.
      if (stuckMove != null && stuckMove.getWqGkey() != null)
      {
        try
        {
          IQcActivity newActivity = blockedPlatformCat.createActivity(stuckMove.getWqGkey());
          LOGGER.debug("Created: " + newActivity);
          _model.getCraneActivities().add(newActivity);
        }
        catch (BizViolation exc)
        {
          LOGGER.warn("Caught exception while generating blocked platform activity for stuck " + stuckMove + " : " + exc);
        }
      }
    }

    //stuck moves

    IQcActivityCategory stuckCat = provider.getRegisteredCategory("STUCK_ONGOING_MOVES_CATEGORY");
    if (stuckCat != null)
    {
      // At most one stuck activity per move state, since the map keeps one move per state.
      for (IQcMove move : stuckMovesByState.values())
      {
        // Mirrors the blocked-platform condition so a move covered by a blocked-platform activity
        // is not also added as stuck.
        if (blockedPlatformCat != null && QcMoveState.PLATFORM.equals(move.getCurrentMoveState()) && isPlatfomBlocked)
        {
          //avoid double-registering the same move both as stuck ONGOING and blocked-platform:
          // if this is a blocked-platform move and we are blocked, skip from tracking as ONGOING move
          continue;
        }
        try
        {
          IQcActivity newActivity = stuckCat.createActivity(move.getWiGkey());
          LOGGER.debug("Created: " + newActivity);
          _model.getCraneActivities().add(newActivity);
        }
        catch (BizViolation exc)
        {
          LOGGER.warn("Caught exception while generating crane activity for stuck " + move + " : " + exc);
        }
      }
    }

    //activities

    List<CraneActivity> cas = findApplicableCraneActivities();

    //Initialize sets of "pre-WQ" and "post-WQ" activity pkeys to use
    //later to determine for which WQs no synthetic WQ transition is started.
    Set<Long> preWqCaPkeys = new HashSet<>();
    // Both sets hold the positioning object pkey of each crane activity, which is compared with
    // work queue pkeys below.
    Set<Long> postWqCaPkeys = new HashSet<>();

    // Clerk-stopped activities are skipped here but stay in cas, where the inactivity check uses
    // them.
    for (CraneActivity ca : cas)
    {
      //"clerk stopped" activities are not relevant
      if (CaPlanStatusEnum.CLERK_STOPPED.equals(ca.getCraneactivityPlanStatusEnum()))
        continue;

      LOGGER.info("Processing relevant crane activity, gkey = " + ca.getPrimaryKey());

      //update "pre-WQ" and "post-WQ" activity keys sets
      if (CaPositioningEnum.PRE_WQ.equals(ca.getCraneactivityPositioningEnum()))
        preWqCaPkeys.add(ca.getCraneactivityPositioningObjPkey());
      else if (CaPositioningEnum.POST_WQ.equals(ca.getCraneactivityPositioningEnum()))
        postWqCaPkeys.add(ca.getCraneactivityPositioningObjPkey());

      IQcActivityCategory matchingCategory = null;
      CraneDelayType cd = ca.getCraneactivityCraneDelayType();
      // The lookup name is the crane delay type id when one is set, otherwise the user-defined
      // name.
      String nameKey = (cd == null) ? ca.getCraneactivityUserDefined() : cd.getCrndlyId();
      if (nameKey != null)
        matchingCategory = provider.getRegisteredCategory(nameKey);
      if (matchingCategory == null)
      {
        // Fallback when no category is registered under the name: the first category for this
        // positioning whose anchor class is CraneActivity wins, so the provider's iteration order
        // decides ties.
        Collection<IQcActivityCategory> matches = provider.findAllCategoriesMatching(ca.getCraneactivityPositioningEnum());
        for (IQcActivityCategory category : matches)
          if (category.applicableAnchorEntityClass().equals(CraneActivity.class))
          {
            matchingCategory = category;
            break;
          }
      }
      if (matchingCategory != null)
      {
        try
        {
          // Anchored on the crane activity's primary key; with no matching category the activity
          // is only logged above.
          IQcActivity newActivity = matchingCategory.createActivity(ca.getPrimaryKey());
          LOGGER.debug("Created: " + newActivity);
          _model.getCraneActivities().add(newActivity);
        }
        catch (BizViolation exc)
        {
          LOGGER.error("Caught exception while generating crane activity for gkey = " + ca.getPrimaryKey(), exc);
        }
      }
    }

    //wq transitions

    //Find the work queue transitions per vessel visit that are not covered by a "pre-WQ" activity of the
    //new work queue or a "post-WQ" activity of the previous one, and where the two are not cycle companions.

    Map<Serializable, Boolean> wqTransitionMap = new HashMap<>();
    IQcWorkInstructionEntityProvider wiProvider = _context.getWiEntityProvider();
    if (wiProvider != null)
    {
      // Each vessel visit id maps to its active work queues, and the list order is taken as the
      // execution order when pairing each queue with the one before it.
      ListMultimap<String, WorkQueue> activeWqs = wiProvider.findActiveWorkQueues();

      for (String vvId : activeWqs.keySet())
      {
        WorkQueue lastWq = null;
        for (WorkQueue wq : activeWqs.get(vvId))
        {
          // Example: queues A then B, neither a cycle companion of the other, with no PRE_WQ on B
          // and no POST_WQ on A, give B TRUE; a PRE_WQ on B or a POST_WQ on A gives B FALSE; the
          // first queue or a companion pair gets no entry at all.
          if (!preWqCaPkeys.contains(wq.getWqPkey()) && (lastWq == null || !postWqCaPkeys.contains(lastWq.getWqPkey())))
          {
            if (lastWq != null && !lastWq.equals(wq.getWqCycleCompanion()) &&
                !wq.equals(lastWq.getWqCycleCompanion()))
              wqTransitionMap.put(wq.getPrimaryKey(), Boolean.TRUE);
          }
          else
            wqTransitionMap.put(wq.getPrimaryKey(), Boolean.FALSE);
          // Advances on every queue, including covered ones, so each queue is compared with its
          // direct predecessor.
          lastWq = wq;
        }
      }

      //create WQ transition activities
      IQcActivityCategory wqTranCat = provider.getRegisteredCategory("WQ_TRANSITION_CATEGORY");
      if (wqTranCat != null)
        for (Map.Entry<Serializable, Boolean> entry : wqTransitionMap.entrySet())
        {
          // FALSE entries mark transitions already covered by a stored activity and only produce a
          // log line.
          if (Boolean.TRUE.equals(entry.getValue()))
          {
            try
            {
              IQcActivity newActivity = wqTranCat.createActivity(entry.getKey());
              LOGGER.debug("Created: " + newActivity);
              _model.getCraneActivities().add(newActivity);
            }
            catch (BizViolation exc)
            {
              LOGGER.warn("Caught exception while generating crane activity for WQ transition" + exc);
            }
          }
          else
            LOGGER.info("Not starting synthetic WQ transition crane activity: another activity already present");
        }

      //inactive trolley

      IQcActivityCategory inactiveCat = provider.getRegisteredCategory("INACTIVE_CRANE_CATEGORY");
      if (inactiveCat != null)
      {
        // Picks the earliest start time among the first active queue of each vessel visit; the
        // strict comparison keeps the first vessel visit met on a tie.
        Date firstWqStartTime = null;
        WorkQueue firstWq = null;
        for (String vvId : activeWqs.keySet())
        {
          List<WorkQueue> wqs = activeWqs.get(vvId);
          if (!wqs.isEmpty())
          {
            WorkQueue wq = wqs.get(0);
            Date wqCutOff = QcModelHelper.getWorkQueueStartTime(wq);
            if (firstWqStartTime == null || firstWqStartTime.after(wqCutOff))
            {
              firstWqStartTime = wqCutOff;
              firstWq = wq;
            }
          }
        }
        if (firstWq != null && firstWqStartTime != null)
        {
          Date lastMainActivity = _model.getLastTrolleyActivityTimeForCurrentWorkQueue(false);

          //cutoff = MODEL REFERENCE TIME - configured time for inactive trolley
          Date mainCutoff = DateUtils.addSeconds(_model.getReferenceTime(), -1 * _context.getConfigProvider().getThresholdTimeForInactiveTrolley(false));

          //too calm: no last activity and the work queue started before the cutoff, OR
          // last main trolley activity was before the cutoff time
          Date lastMainActivityOrStartTime = (lastMainActivity != null) ? lastMainActivity : firstWqStartTime;
          // Example: reference 10:00 and a 900 second threshold give a 09:45 cutoff; a last main
          // trolley activity at 09:40 is before it, so an activity is wanted. With no trolley
          // activity the queue start time is compared instead.
          boolean shouldStartActivity = lastMainActivityOrStartTime.before(mainCutoff);

          //check activities (based on model reference time) that already cover the inactivity
          Long caGkey = null;

          // The first stored activity that already covers the idle period cancels the synthetic
          // one; the loop stops at that match.
          if (shouldStartActivity)
          {
            for (CraneActivity ca : cas)
            {
              // Planned end is start plus duration added as milliseconds; a clerk-stopped activity
              // ending after the cutoff overlaps the idle window.
              if (CaPlanStatusEnum.CLERK_STOPPED.equals(ca.getCraneactivityPlanStatusEnum()) &&
                  ca.getCraneactivityAbsoluteStartTime() != null && ca.getCraneactivityDuration() != null &&
                  mainCutoff.before(new Date(ca.getCraneactivityAbsoluteStartTime().getTime() + ca.getCraneactivityDuration().longValue())))
              {
                //a stopped activity whose plan time intersects with "mainCutoff..ref.time" interval
                caGkey = ca.getCraneactivityGkey();
                break;
              }
              else if (CaPositioningEnum.FIXED_START.equals(ca.getCraneactivityPositioningEnum()))
              {
                // Fixed-start activities lacking a start or duration cannot be placed in time and
                // are ignored.
                if (ca.getCraneactivityAbsoluteStartTime() == null || ca.getCraneactivityDuration() == null)
                	continue;
	              // Counts only when the reference time lies strictly between the activity's start
	              // and planned end.
	              if (ca.getCraneactivityAbsoluteStartTime().before(_model.getReferenceTime())
			              && _model.getReferenceTime().before(new Date(ca.getCraneactivityAbsoluteStartTime().getTime() + ca.getCraneactivityDuration().longValue())))
	              {
		              //active at the moment
		              caGkey = ca.getCraneactivityGkey();
		              break;
	              }
              }
              else if (CaPositioningEnum.PRE_WQ.equals(ca.getCraneactivityPositioningEnum()) && lastMainActivity == null &&
                       firstWq.getWqPkey().equals(ca.getCraneactivityPositioningObjPkey()))
              {
                //a "prep for first work queue" activity found, and there is no known
                //trolley activity before the first work queue
                caGkey = ca.getCraneactivityGkey();
                break;
              }
              else if (CaPositioningEnum.POST_WQ.equals(ca.getCraneactivityPositioningEnum()))
              {
                //a "post-WQ" activity whose work queue is no longer among the active work queues
                WorkQueue postWq = WorkQueue.findByPkey(ContextHelper.getThreadYardKey(), ca.getCraneactivityPositioningObjPkey());
                // The post-WQ queue is loaded by pkey for the thread's yard; it covers inactivity
                // only once that queue is no longer active.
                if (postWq != null && !activeWqs.values().contains(postWq))
                {
                  caGkey = ca.getCraneactivityGkey();
                  break;
                }
              }
            }
          }

          if (caGkey != null)
          {
            LOGGER.info("Not starting synthetic inactive crane activity: another activity already present: " + caGkey);
            shouldStartActivity = false;
          }

          if (shouldStartActivity)
            try
            {
              // Anchored on the primary key of the earliest-starting first work queue.
              IQcActivity newActivity = inactiveCat.createActivity(firstWq.getPrimaryKey());
              LOGGER.debug("Created: " + newActivity);
              _model.getCraneActivities().add(newActivity);
            }
            catch (BizViolation exc)
            {
              LOGGER.warn("Caught exception while generating crane activity for inactive crane" + exc);
            }
        }
      }
    }
  }

	/**
	 * Finds all applicable crane activities.
	 * @return list of crane activities
	 */
	protected List<CraneActivity> findApplicableCraneActivities()
	{
    // Gathers work queue pkeys (each active queue plus the queue preceding the first one of each
    // vessel visit) and shift pkeys (each queue's first related shift, plus its next shift if that
    // starts before the cutoff), then fetches fixed-start, pre-WQ and post-WQ activities for them.
    List<CraneActivity> result = new LinkedList<>();
    List<Long> wsPkeys = new ArrayList<>();
    List<Long> wqPkeys = new ArrayList<>();
    List<Long> complWqPkeys = new ArrayList<>(); //use to filter out PRE_WQ activities on completed WQs
    // Converts the threshold, relative to the model reference time, into an absolute cutoff for
    // next-shift inclusion.
    Date cutoff = _model.toAbsoluteTime(SHIFT_START_TIME_THRESHOLD_SEC);

    IQcWorkInstructionEntityProvider wiProvider = _context.getWiEntityProvider();
    if (wiProvider != null)
    {
      ListMultimap<String, WorkQueue> activeWqs = wiProvider.findActiveWorkQueues();

      for (String vvId : activeWqs.keySet())
      {
        WorkQueue firstWq = null;
        for (WorkQueue wq : activeWqs.get(vvId))
        {
          if (firstWq == null)
          {
            //get completed WQ
            firstWq = wq;
            // The predecessor of the first active queue is treated as completed; its key is added
            // so its post-WQ activities are still fetched.
            WorkQueue prev = firstWq.findPreviousWorkQueue();
            if (prev != null)
            {
              wqPkeys.add(prev.getWqPkey());
              complWqPkeys.add(prev.getWqPkey());
            }
          }
          wqPkeys.add(wq.getWqPkey());

          //process first related shifts...
          WorkShift ws = wq.getWqFirstRelatedShift();
          if (ws != null)
          {
            // Shift keys are deduplicated because several queues can share a first related shift.
            if (!wsPkeys.contains(ws.getWorkshiftPkey()))
              wsPkeys.add(ws.getWorkshiftPkey());
            ws = ws.getWorkshiftNextShift(); //consider the next shift too if it starts before the cutoff
            if (ws != null && !wsPkeys.contains(ws.getWorkshiftPkey()) && ws.getWorkshiftStartTime().before(cutoff))
              wsPkeys.add(ws.getWorkshiftPkey());
          }
        }
      }

      // Without any shift key nothing is fetched, even when work queue keys were found; a missing
      // provider also yields an empty list.
      if (wsPkeys.isEmpty())
        return Collections.emptyList();

      //find appropriate crane activities that are related to the work shifts or work queues
      List<CraneActivity> activities = CraneActivity.findByWorkShiftsOrWorkQueuesBasedOnPositioningActivity(wqPkeys, wsPkeys, CaPositioningEnum.FIXED_START, CaPositioningEnum.PRE_WQ, CaPositioningEnum.POST_WQ);
      // Pre-WQ activities of completed queues are dropped, since their queue will not start again.
      for (CraneActivity ca : activities)
        if (CaPositioningEnum.PRE_WQ.equals(ca.getCraneactivityPositioningEnum()) && complWqPkeys.contains(ca.getCraneactivityPositioningObjPkey()))
          continue; //filter out PRE_WQ activities on completed WQs
        else
          result.add(ca);
    }

    return result;
  }

  /**
   * Not final, so the next-shift cutoff can be changed at runtime for every instance.
   */
  protected static int SHIFT_START_TIME_THRESHOLD_SEC = 3600;

  private static final Logger LOGGER = Logger.getLogger(QcActivityComponent.class);
}
