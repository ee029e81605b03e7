/*
 * Works out the most likely cause of each uncategorized QC delay on a vessel load move story.
 * analyze() first scans the story for the latest event of each step code (LRAC through AVDR),
 * attaching lateness notes to the story as it goes. It then sends each uncategorized delay to
 * analyzeDelay. Laden-drive and fetch delays get a direct cause. Every other delay shares one
 * cause held in _mostLikelyCause. That cause is chosen by walking the step chain backwards from
 * the QC and reading the notes just attached, and it may then be replaced by an out-of-service
 * AGV, an aborted AGV or a blocked-ASC note.
 */
package com.talbero.control.timelines.story.analysis;

import com.google.common.base.MoreObjects;
import com.google.common.base.Predicate;
import com.google.common.collect.Range;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.analysis.AgvFleetStopCalculator;
import com.talbero.control.timelines.control.ITimelineManager;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.model.IDelay;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.ITimeline;
import com.talbero.control.timelines.model.IntervalType;
import com.talbero.control.timelines.model.TimelineType;
import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.Note;
import com.talbero.control.timelines.story.NoteType;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import static java.util.concurrent.TimeUnit.MINUTES;
import static java.util.concurrent.TimeUnit.SECONDS;

public class VesselLoadAnalyzer extends AbstractStoryAnalyzer {
   private static final Logger LOGGER = Logger.getLogger( VesselLoadAnalyzer.class );

   /**
    * Applied only to the last event in an AGV's timeline interval. A last event of OTSV or UNAV
    * means the AGV went out of service, and ABLA means it aborted while laden.
    */
   private static final Predicate<IEvent> AGV_OTSV = Timelines.predEventIsOneOf( "OTSV", "UNAV" );
   private static final Predicate<IEvent> AGV_ABLA = Timelines.predEventIs( "ABLA" );

   /**
    * Note types that checkForBlockedAscMove may copy over an ASC-late cause. All other note types
    * on events are ignored there.
    */
   private static final Set<NoteType> BLOCKED_ASC_NOTES = EnumSet.noneOf( NoteType.class );

   static {
      BLOCKED_ASC_NOTES.add( NoteType.ASC_BLOCKED_CHE_RANGE );
      BLOCKED_ASC_NOTES.add( NoteType.ASC_BLOCKED_DISABLED_AGV );
      BLOCKED_ASC_NOTES.add( NoteType.ASC_BLOCKED_HOLD );
      BLOCKED_ASC_NOTES.add( NoteType.ASC_BLOCKED_OFFLINE );
      BLOCKED_ASC_NOTES.add( NoteType.ASC_BLOCKED_PLUGGED_REEFER );
      BLOCKED_ASC_NOTES.add( NoteType.ASC_BLOCKED_STACK_STATUS );
   }

   private final TimelineController _controller;
   private final ITimelineManager _timelineManager;

   /**
    * Shared by all fallback delays of this story. It is computed the first time a delay reaches
    * the last branch of analyzeDelay and reused afterwards. If no rule picks a cause it stays
    * null, so the next fallback delay tries again.
    */
   private Note _mostLikelyCause;

   /**
    * Latest event per step code, as returned by checkLateEvents. Each one is null when the story
    * has no such event, and findMostLikelyLateStep reads these fields.
    */
   protected IEvent _latestLRAC;
   protected IEvent _latestTYCO;
   protected IEvent _latestAYCO;
   protected IEvent _latestTVDR;
   protected IEvent _latestEXOR;
   protected IEvent _latestENPB;
   protected IEvent _latestEXPB;
   protected IEvent _latestAVDR;

   public VesselLoadAnalyzer( IMoveStory inMoveStory, TimelineController inController ) {
      super( inMoveStory );
      _timelineManager = inController.getTimelineManager();
      _controller = inController;
   }

   @Override
   public void analyze() {
      // The second argument is the tolerance in seconds. These calls must come before the delay
      // loop, because the LATE_* notes they attach are what findMostLikelyLateStep reads back
      // through getNoteTypes().
      _latestLRAC = checkLateEvents( "LRAC", 300 );
      _latestTYCO = checkLateEvents( "TYCO", 420 );
      _latestAYCO = checkLateEvents( "AYCO", 300 );
      _latestTVDR = checkLateEvents( "TVDR", 240 );
      _latestEXOR = checkLateEvents( "EXOR", 240 );
      _latestENPB = checkLateEvents( "ENPB", 120 );
      _latestEXPB = checkLateEvents( "EXPB", 120 );
      _latestAVDR = checkLateEvents( "AVDR", 90 );

      _moveStory.getQcDelays().stream()
            .filter( IDelay::isUncategorized )
            .forEach( this::analyzeDelay );
   }

   protected void analyzeDelay( IDelay inDelay ) {
      if( IntervalType.isQcLaden( inDelay ) ) {
         final ITimeline qcTimeline = _timelineManager.findTimelineMaybeNull( _moveStory.getQc(), TimelineType.QC_MAIN_CRANE );
         // The delay's start time selects the QC main-crane interval, and that whole interval's
         // length goes into the message. With no timeline or no interval, the delay keeps no
         // cause.
         final IInterval qcLadenDrive = qcTimeline == null ? null : qcTimeline.findIntervalContaining( inDelay.getStartTime() );
         if( qcLadenDrive == null ) {
            return;
         }
         final Note note = NoteType.LOAD_DELAY_QC_LADEN_DRIVE.createNote(
               "QC laden drive is too long (" + ( qcLadenDrive.getDurationMillis() / 1000 ) + "s)", qcLadenDrive.getStartTime() );
         inDelay.setCause( note );

      } else if( inDelay.getIntervalType() == IntervalType.QC_DELAY_CONTAINER_READY_ON_PLATFORM ) {
         final String message = "QC main crane slow to fetch container from platform (" + ( inDelay.getDurationMillis() / 1000 ) + "s)";
         inDelay.setCause( NoteType.FETCH_DELAY_MAIN_PLATFORM.createNote( message, inDelay.getStartTime() ) );

      } else if( inDelay.getIntervalType() == IntervalType.QC_DELAY_CONTAINER_READY_ON_AGV ) {
         final String message = "QC main crane slow to fetch container direct from AGV (" + ( inDelay.getDurationMillis() / 1000 ) + "s)";
         inDelay.setCause( NoteType.FETCH_DELAY_MAIN_DIRECT.createNote( message, inDelay.getStartTime() ) );

      } else {
         if( _mostLikelyCause == null ) {
            // The AGV and ASC checks run after the late-step search, because both only refine a
            // cause that search has already picked.
            findMostLikelyLateStep();
            checkForOutOfServiceAgvs();
            checkForBlockedAscMove();
         }

         if( _mostLikelyCause != null ) {
            inDelay.setCause( _mostLikelyCause );
         }
      }
   }

   /**
    * Picks the earliest step that was not flagged late, working backwards from the QC. A missing
    * LATE_AVDR note blames the QC itself. Otherwise the search moves to EXPB, ENPB, EXOR and then
    * TVDR. It returns at once if the story has an analysis error, or if a fleet stop was found.
    */
   protected void findMostLikelyLateStep() {
      final Collection<NoteType> noteTypes = _moveStory.getNoteTypes();
      if( noteTypes.contains( NoteType.ANALYSIS_ERROR ) ) {
         return;
      }
      if( checkAgvFleetStop() ) {
         return;
      }
      if( !noteTypes.contains( NoteType.LATE_AVDR ) ) {
         // With no AVDR event the story start time stands in as the note's date; EXOR and TVDR
         // below do the same.
         final Date date = _latestAVDR == null ? _moveStory.getStartTime() : _latestAVDR.getEventTimestamp();
         _mostLikelyCause = NoteType.LOAD_DELAY_AT_QC.createNote( date );
      } else if( _latestEXPB != null && !noteTypes.contains( NoteType.LATE_EXPB ) ) {
         final Date date = _latestEXPB.getEventTimestamp();
         _mostLikelyCause = NoteType.LOAD_DELAY_AFTER_EXPB.createNote( date );
      } else if( _latestENPB != null && !noteTypes.contains( NoteType.LATE_ENPB ) ) {
         final Date date = _latestENPB.getEventTimestamp();
         _mostLikelyCause = NoteType.LOAD_DELAY_AFTER_ENPB.createNote( date );
      } else if( !noteTypes.contains( NoteType.LATE_EXOR ) ) {
         final Date date = _latestEXOR == null ? _moveStory.getStartTime() : _latestEXOR.getEventTimestamp();
         _mostLikelyCause = NoteType.LOAD_DELAY_AFTER_EXOR.createNote( date );
      } else if( !noteTypes.contains( NoteType.LATE_TVDR ) ) {
         final Date date = _latestTVDR == null ? _moveStory.getStartTime() : _latestTVDR.getEventTimestamp();
         _mostLikelyCause = NoteType.LOAD_DELAY_AFTER_TVDR.createNote( date );
      } else if( ( _moveStory.getUnitCount() == 1 || isTwinFromSameBlock() ) && _latestAYCO != null && _latestLRAC != null ) {
         // AYCO before LRAC with LRAC late means the AGV was at the ASC first and waited on the
         // crane.
         if( isBefore( _latestAYCO, _latestLRAC ) && noteTypes.contains( NoteType.LATE_LRAC ) ) {
            final Date date = _latestLRAC.getEventTimestamp();
            _mostLikelyCause = NoteType.LOAD_DELAY_ASC_LATE_AGV_WAITING.createNote( date );
         } else if( !noteTypes.contains( NoteType.LATE_AYCO ) ) {
            final Date date = _latestAYCO.getEventTimestamp();
            _mostLikelyCause = NoteType.LOAD_DELAY_AFTER_AYCO.createNote( date );
         } else if( !noteTypes.contains( NoteType.LATE_TYCO ) ) {
            final Date date = _latestTYCO == null ? _moveStory.getStartTime() : _latestTYCO.getEventTimestamp();
            _mostLikelyCause = NoteType.LOAD_DELAY_AGV_ARRIVES_AT_ASC_LATE.createNote( date );
         } else {
            final Date date = _latestTYCO.getEventTimestamp();
            _mostLikelyCause = NoteType.LOAD_DELAY_AGV_DISP_TO_ASC_LATE.createNote( date );
         }
      }
   }

   protected boolean checkAgvFleetStop() {
      // The window covers the 20 minutes before the delay start. A delay starting at time t is
      // checked for fleet stops from t minus 20 minutes up to t.
      final Date endTime = _moveStory.getQcDelays().getDelayStart();
      final Date startTime = new Date( endTime.getTime() - MINUTES.toMillis( 20 ) );

      final AgvFleetStopCalculator fleetStopCalculator = _controller.getInstance( AgvFleetStopCalculator.class );
      final Date fleetStop = fleetStopCalculator.getFirstFleetStop( startTime, endTime );
      if( fleetStop != null ) {
         _mostLikelyCause = NoteType.AGV_FLEET_STOP.createNote( "AGV fleet stop occurred within 20 minutes of load", fleetStop );
         return true;
      }

      return false;
   }

   protected boolean isTwinFromSameBlock() {
      if( isTwin() ) {
         final IEvent tyco = getFirstMaybeNull( Timelines.predEventIs( "TYCO" ) );
         // A comma in the first TYCO's unit id is taken to mean both units of the twin were
         // dispatched together.
         return tyco != null && tyco.getEventUnitId().contains( "," );
      }
      return false;
   }

   protected void checkForOutOfServiceAgvs() {
      // Runs only when the cause is an AGV-side step. Each TVDR and AVDR event is checked in turn,
      // so a later event's match overwrites an earlier one's.
      if( isMostLikelyCause( NoteType.LOAD_DELAY_AFTER_TVDR, NoteType.LOAD_DELAY_AFTER_EXOR, NoteType.LOAD_DELAY_AFTER_ENPB,
            NoteType.LOAD_DELAY_AFTER_EXPB, NoteType.LOAD_DELAY_AFTER_AYCO ) ) {
         // Check whether the dispatched AGV went out of service or aborted while laden.
         for( final IEvent e : findAll( "TVDR", "AVDR" ) ) {
            final IEvent lastEvent = getLastEventInCheInterval( e );
            if( isAgvOutOfService( lastEvent ) ) {
               _mostLikelyCause = NoteType.AGV_LADEN_OUT_OF_SERVICE.createNote( lastEvent.getEventTimestamp() );
            }
            if( isAgvAbortLaden( lastEvent ) ) {
               _mostLikelyCause = NoteType.AGV_LADEN_ABORT.createNote( lastEvent.getEventTimestamp() );
            }
         }
      }
   }

   protected void checkForBlockedAscMove() {
      if( isMostLikelyCause( NoteType.LOAD_DELAY_ASC_LATE_AGV_WAITING ) ) {
         // Relies on _latestLRAC being non-null, which findMostLikelyLateStep guarantees whenever
         // it picks LOAD_DELAY_ASC_LATE_AGV_WAITING.
         final String unitId = _latestLRAC.getEventUnitId();

         final Date lowerBound = new Date( _latestLRAC.getEventTimestamp().getTime() - MINUTES.toMillis( 10 ) );
         // Closed range: notes resolved exactly 10 minutes before LRAC, or exactly at LRAC, still
         // count. An event's resolution time is preferred over its timestamp when present.
         final Range<Date> range = Range.closed( lowerBound, _latestLRAC.getEventTimestamp() );

         _moveStory.getEvents().stream()
               .filter( e -> e.getNote() != null )
               .filter( e -> unitId.equals( e.getEventUnitId() ) )
               .filter( e -> range.contains( MoreObjects.firstNonNull( e.getResolutionTime(), e.getEventTimestamp() ) ) )
               .map( IEvent::getNote )
               .filter( n -> BLOCKED_ASC_NOTES.contains( n.getType() ) )
               .map( n -> n.getType().createNote( n.getDate() ) )
               .forEach( n -> _mostLikelyCause = n );
      }
   }

   protected boolean isMostLikelyCause( NoteType inType ) {
      // NoteType acts as a predicate on a note; here it is tested against the current cause.
      return inType.apply( _mostLikelyCause );
   }

   protected boolean isMostLikelyCause( NoteType... inTypes ) {
      for( final NoteType t : inTypes ) {
         if( isMostLikelyCause( t ) ) {
            return true;
         }
      }
      return false;
   }


   protected boolean isAgvOutOfService( IEvent inEvent ) {
      return inEvent != null && AGV_OTSV.apply( inEvent );
   }

   protected boolean isAgvAbortLaden( IEvent inEvent ) {
      return inEvent != null && AGV_ABLA.apply( inEvent );
   }

   /**
    * Returns the last event of the AGV interval that holds inEvent. It returns null when there is
    * no timeline, no such interval or no events.
    */
   protected IEvent getLastEventInCheInterval( IEvent inEvent ) {
      final List<IEvent> events = getCheEventsInInterval( inEvent );
      return events.isEmpty() ? null : events.get( events.size() - 1 );
   }

   protected List<IEvent> getCheEventsInInterval( IEvent inEvent ) {
      final ITimeline timeline = _timelineManager.getTimeline( inEvent.getEventChe() );
      if( timeline == null ) {
         return Collections.emptyList();
      }

      final IInterval interval = timeline.findIntervalContaining( inEvent.getEventTimestamp() );
      if( interval == null ) {
         return Collections.emptyList();
      }

      return interval.getEvents();
   }

   protected IEvent checkLateEvents( String inEventDesc, int inToleranceSeconds ) {
      // Both names must exist as NoteType constants, or valueOf throws IllegalArgumentException.
      // For example, "ENPB" needs LATE_ENPB and LATE_ENPB_EMT.
      final NoteType lateEventType = NoteType.valueOf( "LATE_" + inEventDesc );
      final NoteType lateEmtType = NoteType.valueOf( "LATE_" + inEventDesc + "_EMT" );

      IEvent latestEvent = null;

      for( final IEvent e : findAll( inEventDesc ) ) {
         // The latest event is kept via isBefore. On a tie the event found first stays.
         if( latestEvent == null || isBefore( latestEvent, e ) ) {
            latestEvent = e;
         }

         // The EMT check runs for every event of this code, while the delay-start check below
         // looks only at the latest one.
         if( !isEventBeforeEmt( e, inToleranceSeconds, SECONDS ) ) {
            final String message;
            if( !isEventBeforeEmt( e, 0L, SECONDS ) ) {
               message = "EMT is in the past";
            } else {
               message = "EMT is within " + inToleranceSeconds + " seconds";
            }
            attachNote( lateEmtType.createNote( message, e.getEventTimestamp() ) );
         }
      }

      if( latestEvent != null ) {
         // With tolerance 120, an event 90 s before the delay start gets "the delay begins in the
         // next 120 seconds". An event after the start gets "delay has already started".
         if( !isEventBeforeDelayStart( latestEvent, inToleranceSeconds, SECONDS ) ) {
            final String message;
            if( !isEventBeforeDelayStart( latestEvent, 0L, SECONDS ) ) {
               message = "delay has already started";
            } else {
               message = "the delay begins in the next " + inToleranceSeconds + " seconds";
            }
            attachNote( lateEventType.createNote( message, latestEvent.getEventTimestamp() ) );
         }

         final Set<NoteType> noteTypes = _moveStory.getNoteTypes();
         // The step was late even though its EMT was not flagged, so the EMT itself is blamed as
         // set too far ahead.
         if( noteTypes.contains( lateEventType ) && !noteTypes.contains( lateEmtType ) ) {
            final String message = "emt at the time of " + inEventDesc + " should have been earlier to prevent delay";
            attachNote( NoteType.LOAD_EMTS_TOO_FAR_IN_FUTURE.createNote( message, latestEvent.getEventTimestamp() ) );
         }
      }

      return latestEvent;
   }

}
