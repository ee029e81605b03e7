/*
 * Refines the cause of QC load delays in a load move story. Each delay whose cause type is
 * LOAD_DELAY_AT_QC goes through analyzeDelay. analyzeDelay needs exactly one AVDR event. It finds
 * the earliest LOAD QCFL events of subtype 2 and subtype 1, then looks up their timestamps on the
 * QC portal crane and QC main crane timelines. Phase durations measured from AVDR then decide
 * whether the delay's cause is replaced by a more specific portal or main crane note.
 */
package com.talbero.control.timelines.story.analysis;

import com.talbero.control.timelines.control.ITimelineManager;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.model.IDelay;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.TimelineType;
import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.Note;
import com.talbero.control.timelines.story.NoteType;

import java.util.Collection;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * The {@code CraneLoadDelayAnalyzer} analyzes delays associated with a Load Move Story and
 * determines if crane load delays could have occurred.
 */
public class CraneLoadDelayAnalyzer extends AbstractStoryAnalyzer {

  private final ITimelineManager _timelineManager;
  private final TimelineController _timelineController;

  private static final Logger LOGGER = Logger.getLogger(CraneLoadDelayAnalyzer.class);

  public CraneLoadDelayAnalyzer(IMoveStory inMoveStory,
      TimelineController inController) {
    super(inMoveStory);
    _timelineController = inController;
    _timelineManager = inController.getTimelineManager();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void analyze() {
    // The QC is the key for both crane timeline lookups, so without one no delay can be refined.
    if (_moveStory.getQc() == null) {
      return;
    }
    // analyzeDelay uses only story events, never the delay's own times. Every qualifying delay
    // therefore receives the same refined cause.
    for (IDelay delay : _moveStory.getQcDelays()) {
      if (delay.getCause().getType() == NoteType.LOAD_DELAY_AT_QC) {
        analyzeDelay(delay);
      }
    }
  }

  protected void analyzeDelay(IDelay inDelay) {
    // Long.MIN_VALUE marks a phase not measured. Each value is read only on a branch that has
    // already assigned it.
    long portalFetchTime = Long.MIN_VALUE;
    long portalPutTime = Long.MIN_VALUE;
    long mainFetchTime = Long.MIN_VALUE;
    long mainDirectFetchTime = Long.MIN_VALUE;

    Collection<IEvent> avdrEvents = findAll("AVDR");
    if (avdrEvents.isEmpty() || avdrEvents.size() > 1) {
      /*
       * Only single-cycle moves are analyzed: with several AVDR events the one matching the
       * QCFL event cannot be determined.
       */
      return;
    }

    IEvent avdrEvent = avdrEvents.iterator().next();

    // findAll returns events sorted by timestamp, so findFirst yields the earliest LOAD QCFL of
    // subtype 2. The next search repeats this for subtype 1.
    IEvent qcflPortalEvents = findAll("QCFL").stream()
        .filter(e -> e.getEceventSubType() == 2)
        .filter(e -> "LOAD".equals(e.getEventMoveKind()))
        .findFirst()
        .orElse(null);
    IEvent qcflMainEvents = findAll("QCFL").stream()
        .filter(e -> e.getEceventSubType() == 1)
        .filter(e -> "LOAD".equals(e.getEventMoveKind()))
        .findFirst()
        .orElse(null);

    Date portalFetchDate = qcflPortalEvents != null ? qcflPortalEvents.getEventTimestamp() : null;
    Date mainFetchDate = qcflMainEvents != null ? qcflMainEvents.getEventTimestamp() : null;

    IInterval qcPortalTimelineInterval = null;
    IInterval qcMainTimelineInterval = null;

    // An interval is found only when the fetch timestamp falls inside one. Otherwise it stays null
    // and that crane is treated as not involved in the lift.
    if (portalFetchDate != null && _timelineManager
        .findTimelineMaybeNull(_moveStory.getQc(), TimelineType.QC_PORTAL_CRANE) != null) {
      qcPortalTimelineInterval = _timelineManager
          .findTimelineMaybeNull(_moveStory.getQc(), TimelineType.QC_PORTAL_CRANE)
          .findIntervalContaining(portalFetchDate);
    }
    if (mainFetchDate != null && _timelineManager
        .findTimelineMaybeNull(_moveStory.getQc(), TimelineType.QC_MAIN_CRANE) != null) {
      qcMainTimelineInterval = _timelineManager
          .findTimelineMaybeNull(_moveStory.getQc(), TimelineType.QC_MAIN_CRANE)
          .findIntervalContaining(mainFetchDate);
    }

    // portalFetchTime is the wait from AVDR to the start of the portal interval. portalPutTime is
    // the portal interval's full length.
    if (qcPortalTimelineInterval != null) {
      /*
       * QC portal crane is involved in the lift
       */
      portalFetchTime = qcPortalTimelineInterval.getStartTime().getTime()
          - avdrEvent.getEventTimestamp().getTime();
      portalPutTime = qcPortalTimelineInterval.getDurationMillis();
    }

    // With a portal interval but no main interval, the delay's cause is left unchanged.
    if (qcMainTimelineInterval != null) {
      /*
       * QC main crane is involved in the lift
       */
      if (qcPortalTimelineInterval != null) {
        /*
         * QC main crane fetched the container from the portal
         */
        mainFetchTime =
            qcMainTimelineInterval.getStartTime().getTime() - qcPortalTimelineInterval.getEndTime()
                .getTime();
        // The first phase that takes at least half of the span from AVDR to the main interval's
        // start becomes the cause, checked in the order portal fetch, portal put, main fetch.
        // Example: AVDR at 0 s, portal interval from 40 s to 70 s, main start at 100 s. totalTime
        // is 100 s and the half is 50 s; the phases are 40 s, 30 s and 30 s, so the cause is
        // unchanged.
        long totalTime =
            qcMainTimelineInterval.getStartTime().getTime() - avdrEvent.getEventTimestamp()
                .getTime();

        if (portalFetchTime >= totalTime / 2L) {
          Date date = qcPortalTimelineInterval.getStartTime();
          String message =
              "AGV arrived on time but QC portal crane was slow to fetch the container from AGV ("
                  + portalFetchTime / 1000 + "s)";
          Note note = NoteType.FETCH_DELAY_PORTAL.createNote(message, date);
          inDelay.setCause(note);
        } else if (portalPutTime >= totalTime / 2L) {
          Date date = qcPortalTimelineInterval.getEndTime();
          String message =
              "AGV arrived on time but QC portal crane was slow to put the container on the platform ("
                  + portalPutTime / 1000 + "s)";
          Note note = NoteType.PUT_DELAY_PORTAL.createNote(message, date);
          inDelay.setCause(note);
        } else if (mainFetchTime >= totalTime / 2L) {
          Date date = qcMainTimelineInterval.getStartTime();
          String message =
              "AGV arrived on time but QC main crane was slow to fetch the container from platform ("
                  + mainFetchTime / 1000 + "s)";
          Note note = NoteType.FETCH_DELAY_MAIN_PLATFORM.createNote(message, date);
          inDelay.setCause(note);
        }
      } else {
        /*
         * QC main crane fetched the container directly from AGV
         */
        Date date = qcMainTimelineInterval.getStartTime();
        // Without a portal interval no half-of-total threshold applies. The main crane's wait from
        // AVDR is reported whatever its length, even if negative.
        mainDirectFetchTime =
            qcMainTimelineInterval.getStartTime().getTime() - avdrEvent.getEventTimestamp()
                .getTime();
        String message =
            "AGV arrived on time but QC main crane was slow to fetch the container from AGV ("
                + mainDirectFetchTime / 1000 + "s)";
        Note note = NoteType.FETCH_DELAY_MAIN_DIRECT.createNote(message, date);
        inDelay.setCause(note);
      }
    }
  }
}
