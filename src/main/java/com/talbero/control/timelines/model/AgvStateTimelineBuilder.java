package com.talbero.control.timelines.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Predicate;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.events.BasicEvent;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.events.IEventHandler;
import com.talbero.control.timelines.model.chekind.CheKind;
import com.talbero.control.timelines.model.chekind.ICheKindManager;
import com.talbero.framework.util.typedkey.TypedKey;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Builds one agv's AGV_STATUS timeline with a state machine. Each state except PresumedIdle emits
 * one interval when it is left. Laden status, the current w/a and completed w/as are not reset
 * between processEvents calls.
 */
public class AgvStateTimelineBuilder implements ITimelineBuilder {
	
	private static final Logger LOGGER = Logger.getLogger(AgvStateTimelineBuilder.class);
	
	/**
	 * Millisecond thresholds beyond which an interval is relabelled AGV_STATUS_STALLED.
	 */
	public static final TypedKey<Long> STALLED_AGV_WAIT_THRESHOLD_MS = TypedKey.longKey("STALLED_AGV_WAIT_THRESHOLD_MS");
	public static final TypedKey<Long> STALLED_AGV_DRIVE_THRESHOLD_MS = TypedKey.longKey("STALLED_AGV_DRIVE_THRESHOLD_MS");
	public static final TypedKey<Long> STALLED_AGV_LADEN_WITHOUT_JOB_THRESHOLD_MS = TypedKey.longKey("STALLED_AGV_LADEN_WITHOUT_JOB_THRESHOLD_MS");
	
	//@Input
	final BasicTimeline _timeline;
	
	final String _agvName;
	
	//@State
	final Set<Long> _completedWas = new HashSet<>();
	
	final AgvState _statePresumedIdle = new PresumedIdle();
	final AgvState _stateDriving = new DrivingState();
	final AgvState _stateWaiting = new WaitingState();
	final AgvState _stateWaitingPB = new ParallelBufferWaitState();
	final AgvState _stateWaitingQC = new QcWaitState();
	final AgvState _stateWaitingASC = new AscWaitState();
	final AgvState _stateWaitingRAIL = new RailWaitState();
	final AgvState _stateUnavailable = new UnavailableState();
	final AgvState _stateLadenWithoutJob = new LadenWithoutJobState();
	final AgvState _stateService = new ServicingState();
	
	AgvState _currentState;
	boolean _isAgvLaden;
	Long _currentWaGkey;
	
	List<IEvent> _events;
	
	/**
	 * Index of the event after the one that is currently being processed.
	 */
	int _currentEventIndex;
	
	final TimelineController _controller;
	
	/**
	 * Sometimes we need to provide a terminator event to force the handler to transition
	 * out of its current state and either complete the interval, or flush a partial interval.
	 * This happens when events run out.
	 */
	IEvent _timelineTerminator;
	
	final long _maxWaitDurationMs;
	final long _maxDriveDurationMs;
	final long _maxLadenWithoutJobDurationMs;
	
	public AgvStateTimelineBuilder(TimelineController inController, String inAgvName) {
		_controller = inController;
		this._timeline = new BasicTimeline(inAgvName + '_' + TimelineType.AGV_STATUS.name(), TimelineType.AGV_STATUS);
		this._timeline.setEquipmentId(inAgvName);
		this._agvName = inAgvName;
		this._currentState = _statePresumedIdle;
		// Each threshold resource must be present: a null Long throws NullPointerException when
		// unboxed into the long field.
		this._maxWaitDurationMs = (Long)inController.findResource(STALLED_AGV_WAIT_THRESHOLD_MS);
		this._maxDriveDurationMs = (Long)inController.findResource(STALLED_AGV_DRIVE_THRESHOLD_MS);
		this._maxLadenWithoutJobDurationMs = (Long)inController.findResource(STALLED_AGV_LADEN_WITHOUT_JOB_THRESHOLD_MS);
	}
	
	@Override
	public ITimeline getTimeline() {
		return _timeline;
	}
	
	@Override
	public String getLabel() {
		return _timeline.getLabel();
	}
	
	/**
	 * Returns a view of the events after the one being processed, including the terminator.
	 */
	List<IEvent> scanAhead() {
		return _events.subList(_currentEventIndex, _events.size());
	}
	
	/**
	 * The terminator is computed from the unfiltered input, because it must reflect the last event
	 * of any AGV, not just of this one.
	 */
	List<IEvent> copyAndFilterEvents(List<? extends IEvent> inEvents) {
		_timelineTerminator = createTimelineTerminator(inEvents);
		List<IEvent> myList = new ArrayList<>(2048);
		inEvents.stream()
				.filter(e -> _agvName.equals(e.getEventChe()))
				.forEach(myList::add);
		if(_timelineTerminator != null) {
			myList.add(_timelineTerminator);
		}
		return myList;
	}
	
	@Override
	public void processEvents(List<? extends IEvent> inEvents) {
		_events = copyAndFilterEvents(inEvents);
		IEvent next;
		// The first event is only ever passed as the previous event. Events of completed w/as are
		// skipped without advancing prevEvent, so the next handled event is paired with the last
		// one that was not skipped.
		if(!_events.isEmpty()) {
			IEvent prevEvent = _events.get(0);
			_currentEventIndex = 1;
			while(_currentEventIndex < _events.size()) {
				next = _events.get(_currentEventIndex++);
				if(isCompletedWa(next.getEventWaGkey())) {
					if(LOGGER.isTraceEnabled()) {
						LOGGER.trace("skipped event for completed wa: " + next);
					}
					continue;
				}
				// handleEvent may already have moved _currentState (PresumedIdle does this through
				// idleTransition). In that case only a further change triggers a second transition
				// here.
				updateCurrentState(_currentState.handleEvent(prevEvent, next), next);
				prevEvent = next;
			}
		}
	}
	
	/**
	 * The terminator takes the timestamp of the last AGV event of any agv, so every agv's open
	 * interval is flushed at the same instant. It is matched by identity, not by its fields. Null
	 * when the input holds no AGV BasicEvent, and then the last open interval is never closed.
	 */
	IEvent createTimelineTerminator(List<? extends IEvent> inEvents) {
		final IEvent lastAgvEvent = getLastAgvEvent(inEvents);
		if(lastAgvEvent != null) {
			final BasicEvent e = new BasicEvent(lastAgvEvent.getEventTimestamp(), Long.valueOf(-1L));
			e.setEceventCheName(_agvName);
			e.setEceventTypeDescription("TERM");
			return e;
		}
		return null;
	}
	
	IEvent getLastAgvEvent(List<? extends IEvent> inEvents) {
		Set<String> agvNames = ((ICheKindManager) _controller.findResource(ICheKindManager.KEY)).getCheNames(CheKind.AGV);
		ListIterator<? extends IEvent> iter = inEvents.listIterator(inEvents.size());
		IEvent e;
		while(iter.hasPrevious()) {
			e = iter.previous();
			if(e instanceof BasicEvent && agvNames.contains(e.getEventChe())) {
				return e;
			}
		}
		return null;
	}
	
	/**
	 * Returns true only when the laden flag actually changes. Rules are checked in order and the
	 * first match wins, so a servicing move always means unladen.
	 */
	boolean updateLadenStatus(IEvent inEvent) {
		if (WaMovePurposeEnum.ITV_SERVICING.equals(inEvent.getWaMovePurpose())) {
			return setLaden(false, inEvent);
		}

		if (WaMovePurposeEnum.ITV_DELIVER.equals(inEvent.getWaMovePurpose())) {
			if (!"CMPL".equals(inEvent.getEventCode())) {
				return setLaden(true, inEvent);
			}
		}
		if (WaMovePurposeEnum.ITV_RECEIVE.equals(inEvent.getWaMovePurpose())) {
			if ("CMPL".equals(inEvent.getEventCode())) {
				return setLaden(true, inEvent);
			}
		}
		if ("TVCO".equals(inEvent.getEventCode()) || "AVCO".equals(inEvent.getEventCode())) {
			return setLaden(false, inEvent);
		}
		if ("ABUL".equals(inEvent.getEventCode())) {
			return setLaden(false, inEvent);
		}
		if ("ABLA".equals(inEvent.getEventCode())) {
			return setLaden(true, inEvent);
		}
		
		// On completion, look ahead to the next open deliver/receive w/a to decide the laden status
		if ("CMPL".equals(inEvent.getEventCode())) {
			IEvent ev =
					scanAhead().stream().filter(event -> (WaMovePurposeEnum.ITV_DELIVER.equals(event.getWaMovePurpose()) || WaMovePurposeEnum.ITV_RECEIVE.equals(event.getWaMovePurpose())))
							.filter(filteredEvent -> !isCompletedWa(filteredEvent.getEventWaGkey()))
							.filter(filteredEvent -> !Objects.equals(filteredEvent.getEventWaGkey(), inEvent.getEventWaGkey()))
							.findFirst().orElse(null);
			if (ev != null) {
				if (WaMovePurposeEnum.ITV_DELIVER.equals(ev.getWaMovePurpose())) {
					return setLaden(true, ev);
				} else if (WaMovePurposeEnum.ITV_DELIVER.equals(inEvent.getWaMovePurpose()) && WaMovePurposeEnum.ITV_RECEIVE.equals(ev.getWaMovePurpose())) {
					return setLaden(false, ev);
				}
			}
		}
		
		return false;
	}
	
	boolean setLaden(boolean inLaden, IEvent inEvent) {
		if(inLaden != _isAgvLaden) {
			if(LOGGER.isTraceEnabled()) {
				LOGGER.trace("changing laden status to " + inLaden + " on event " + inEvent);
			}
			_isAgvLaden = inLaden;
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true only for a nonzero gkey that is neither current nor completed. That gkey
	 * becomes current, and the previous one is registered as completed.
	 */
	boolean updateWaGkey(IEvent inEvent) {
		final Long myGkey = inEvent.getEventWaGkey();
		if(myGkey == null || myGkey == 0 || myGkey.equals(_currentWaGkey) || isCompletedWa(myGkey)) {
			return false;
		}
		if(LOGGER.isTraceEnabled()) {
			LOGGER.trace("updating wa gkey, prev=" + _currentWaGkey + " next=" + myGkey);
		}
		registerCompletedWa(_currentWaGkey);
		_currentWaGkey = myGkey;
		return true;
	}
	
	/**
	 * Null and already registered gkeys are ignored.
	 */
	void registerCompletedWa(Long inWaGkey) {
		if(inWaGkey == null) {
			return;
		}
		if(_completedWas.add(inWaGkey) && LOGGER.isTraceEnabled()) {
			LOGGER.trace("registerCompletedWa() " + inWaGkey);
		}
	}
	
	boolean isCompletedWa(Long inWaGkey) {
		return _completedWas.contains(inWaGkey);
	}
	
	/**
	 * The old state's interval is closed before the new one opens. _currentState is assigned last
	 * because UnavailableState.beforeEnteringState reads it to remember the state it interrupted.
	 */
	void updateCurrentState(AgvState inNextState, IEvent inEvent) {
		if(inNextState != _currentState) {
			if(LOGGER.isTraceEnabled()) {
				LOGGER.trace("transition to: " + inNextState + " on " + inEvent);
			}
			_currentState.beforeLeavingState(inEvent);
			inNextState.beforeEnteringState(inEvent);
			_currentState = inNextState;
		}
	}
	
	boolean isTerminator(IEvent inEvent) {
		return _timelineTerminator == inEvent;
	}
	
	/**
	 * Test to see if the event represents the end of a w/a.
	 */
	boolean isCurrentWaTerminated(IEvent inEvent) {
		if(isTerminator(inEvent)) {
			return true;
		}
		if(updateWaGkey(inEvent)) {
			return true;
		}
		if("CMPL".equals(inEvent.getEventCode())) {
			final Long myGkey = inEvent.getEventWaGkey();
			if(myGkey != null && myGkey != 0 && myGkey.equals(_currentWaGkey)) {
				registerCompletedWa(myGkey);
				return true;
			}
		}
		if(inEvent.getEventCode().startsWith("AB")) {
			final Long myGkey = inEvent.getEventWaGkey();
			if(myGkey != null && myGkey != 0 && myGkey.equals(_currentWaGkey)) {
				registerCompletedWa(myGkey);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Check order is priority. An event matching several states, for example a servicing move
	 * carrying a DSPT code, goes to the first match.
	 */
	AgvState isEventStartOfAnyState(IEvent inEvent) {
		if(_stateService.isStartEvent(inEvent)) {
			return _stateService;
		} else if(_stateDriving.isStartEvent(inEvent)) {
			return _stateDriving;
		} else if(_stateWaiting.isStartEvent(inEvent)) {
			return _stateWaiting;
		} else if(_stateWaitingASC.isStartEvent(inEvent)) {
			return _stateWaitingASC;
		} else if(_stateWaitingQC.isStartEvent(inEvent)) {
			return _stateWaitingQC;
		} else if(_stateWaitingRAIL.isStartEvent(inEvent)) {
			return _stateWaitingRAIL;
		} else if(_stateWaitingPB.isStartEvent(inEvent)) {
			return _stateWaitingPB;
		} else if(_stateUnavailable.isStartEvent(inEvent)) {
			return _stateUnavailable;
		}
		return null;
	}
	
	/**
	 * Initial state or when the agv has completed its w/a. Transition to a different state is made
	 * when an event has been encountered that represents the start of the new state,
	 * typically an event indicating a new WA dispatch or an agv becoming unavailable. At this point,
	 * the chained states are tasked with handling the event. Otherwise, if the agv is laden it
	 * defaults to {@link #_stateLadenWithoutJob}, otherwise the state is left unchanged.
	 *
	 */
	private class PresumedIdle extends AgvState {
		
		/**
		 * Overrides the base methods so that idle periods open and record no interval.
		 */
		@Override
		void beforeEnteringState(IEvent inFirstEvent) {
			// do nothing
		}
		
		@Override
		void beforeLeavingState(IEvent inLastEvent) {
			// do nothing
		}
		
		/**
		 * This state works on the previous event. On a transition, the new state's interval starts
		 * at inPrevEvent and handles inEvent in the same step.
		 */
		@Override
		public AgvState handleEvent(IEvent inPrevEvent, IEvent inEvent) {
			updateLadenStatus(inPrevEvent);
			AgvState nextState = isEventStartOfAnyState(inPrevEvent);
			if(nextState != null) {
				return idleTransition(nextState, inPrevEvent, inEvent);
			}
			if(_isAgvLaden) {
				return idleTransition(_stateLadenWithoutJob, inPrevEvent, inEvent);
			}
			return this;
		}
		
		private AgvState idleTransition(AgvState inNextState, IEvent inPrevEvent, IEvent inNextEvent) {
			updateCurrentState(inNextState, inPrevEvent);
			if(LOGGER.isTraceEnabled()) {
				LOGGER.trace(inNextState + " handles " + inNextEvent);
			}
			return inNextState.handleEvent(inPrevEvent, inNextEvent);
		}
		
	}
	
	/**
	 * Agv is currently driving. State begins with an RPSN or one of the drive/CO events and ends when
	 * the start event of another state is encountered, or when the current w/a terminates, in which
	 * case the state switches to {@link #_statePresumedIdle}.
	 *
	 */
	private class DrivingState extends AgvState {
		
		private final Predicate<IEvent> _start = Timelines.predEventIsOneOf("RPSN", "TVCO", "TVDR", "TYDR", "TYCO", "TRCO", "TRDR", "EXPB", "EXOR");
		
		@Override
		boolean isStartEvent(IEvent inEvent) {
			return _start.apply(inEvent);
		}
		
		@Override
		public IntervalType getIntervalType() {
			return _isAgvLadenDuringThisInterval ? IntervalType.AGV_STATUS_LADEN_DRIVING : IntervalType.AGV_STATUS_UNLADEN_DRIVING;
		}
		

		@Override
		long getMaxDuration() {
			return _maxDriveDurationMs;
		}
		
	}
	
	/**
	 * Agv is laden but has no w/a. Ends when the start event of another state is encountered, a new
	 * w/a is seen, the agv is no longer laden or the events run out.
	 */
	private class LadenWithoutJobState extends AgvState {
		
		@Override
		public AgvState handleEvent(IEvent inPrevEvent, IEvent inEvent) {
			_currentInterval.addEvent(inEvent);
			updateLadenStatus(inEvent);
			AgvState nextState = isEventStartOfAnyState(inEvent);
			if(nextState != null) {
				return nextState;
			}
			if(updateWaGkey(inEvent)) {
				return _statePresumedIdle;
			}
			if(!_isAgvLaden) {
				return _statePresumedIdle;
			}
			if(isTerminator(inEvent)) {
				return _statePresumedIdle;
			}
			return this;
		}
		
		@Override
		public IntervalType getIntervalType() {
			return IntervalType.AGV_STATUS_LADEN_WITHOUT_JOB;
		}
		
		@Override
		long getMaxDuration() {
			return _maxLadenWithoutJobDurationMs;
		}
		
	}
	
	/**
	 * Agv is currently waiting after the dispatch of a new w/a. State begins with a DSPT event and ends
	 * when the start event of another state is encountered, or when the current w/a terminates, in
	 * which case the state switches to {@link #_statePresumedIdle}.
	 *
	 */
	private class WaitingState extends AgvState {
		
		@Override
		boolean isStartEvent(IEvent inEvent) {
			return "DSPT".equals(inEvent.getEventCode());
		}
		
		@Override
		public IntervalType getIntervalType() {
			return _isAgvLadenDuringThisInterval ? IntervalType.AGV_STATUS_LADEN_WAITING_AFTER_DISPATCH : IntervalType.AGV_STATUS_UNLADEN_WAITING_AFTER_DISPATCH;
		}
		
		@Override
		long getMaxDuration() {
			return _maxWaitDurationMs;
		}

	}

	private class ParallelBufferWaitState extends AgvState {

		@Override
		boolean isStartEvent(IEvent inEvent) {
			return "ENPB".equals(inEvent.getEventCode());
		}

		@Override
		public IntervalType getIntervalType() {
			return _isAgvLadenDuringThisInterval ? IntervalType.AGV_STATUS_LADEN_WAITING_AT_PB : IntervalType.AGV_STATUS_UNLADEN_WAITING_AT_PB;
		}

		@Override
		long getMaxDuration() {
			return _maxWaitDurationMs;
		}

	}

	private class QcWaitState extends AgvState {
		
		@Override
		boolean isStartEvent(IEvent inEvent) {
			return "AVCO".equals(inEvent.getEventCode()) || "AVDR".equals(inEvent.getEventCode());
		}
		
		@Override
		public IntervalType getIntervalType() {
			return _isAgvLadenDuringThisInterval ? IntervalType.AGV_STATUS_LADEN_WAITING_AT_QC : IntervalType.AGV_STATUS_UNLADEN_WAITING_AT_QC;
		}

		@Override
		long getMaxDuration() {
			return _maxWaitDurationMs;
		}
		
	}

	private class AscWaitState extends AgvState {
		
		@Override
		boolean isStartEvent(IEvent inEvent) {
			return "AYCO".equals(inEvent.getEventCode()) || "AYDR".equals(inEvent.getEventCode());
		}
		
		@Override
		public IntervalType getIntervalType() {
			return _isAgvLadenDuringThisInterval ? IntervalType.AGV_STATUS_LADEN_WAITING_AT_ASC : IntervalType.AGV_STATUS_UNLADEN_WAITING_AT_ASC;
		}

		@Override
		long getMaxDuration() {
			return _maxWaitDurationMs;
		}
		
	}

	private class RailWaitState extends AgvState {
		
		@Override
		boolean isStartEvent(IEvent inEvent) {
			return "ARCO".equals(inEvent.getEventCode()) || "ARDR".equals(inEvent.getEventCode());
		}
		
		@Override
		public IntervalType getIntervalType() {
			return _isAgvLadenDuringThisInterval ? IntervalType.AGV_STATUS_LADEN_WAITING_AT_RAIL : IntervalType.AGV_STATUS_UNLADEN_WAITING_AT_RAIL;
		}

		@Override
		long getMaxDuration() {
			return _maxWaitDurationMs;
		}
		
	}
	
	/**
	 * Represents the agv being in an unavailable status. The agv returns to its previous state when it
	 * becomes available, switches to servicing or to the start of another state, or to idle when the
	 * current w/a terminates.
	 *
	 */
	private class UnavailableState extends AgvState {
		
		AgvState _previousState;
		
		@Override
		void beforeEnteringState(IEvent inFirstEvent) {
			// _currentState still holds the interrupted state at this point, so an AVAL event can
			// return to it. When entered through PresumedIdle, this is PresumedIdle.
			_previousState = _currentState;
			super.beforeEnteringState(inFirstEvent);
		}
		
		@Override
		boolean isStartEvent(IEvent inEvent) {
			return "UNAV".equals(inEvent.getEventCode()) || "OTSV".equals(inEvent.getEventCode());
		}
		
		@Override
		public AgvState handleEvent(IEvent inPrevEvent, IEvent inEvent) {
			_currentInterval.addEvent(inEvent);
			// A laden change while unavailable retypes the whole interval. Other states keep the
			// laden value they had on entry.
			if(updateLadenStatus(inEvent)) {
				_isAgvLadenDuringThisInterval = _isAgvLaden;
			}
			if(isCurrentWaTerminated(inEvent)) {
				// The agv was in some w/a when it went unavailable, the w/a is now completed, so 
				// transition to Idle and let the Idle state route the new events.
				return _statePresumedIdle;
			}
			if(_stateService.isStartEvent(inEvent)) {
				return _stateService;
			}
			if("AVAL".equals(inEvent.getEventCode())) {
				return _previousState;
			}
			return MoreObjects.firstNonNull(isEventStartOfAnyState(inEvent), this);
		}
		
		
		@Override
		public IntervalType getIntervalType() {
			return _isAgvLadenDuringThisInterval ? IntervalType.AGV_STATUS_LADEN_UNAVAILABLE : IntervalType.AGV_STATUS_UNLADEN_UNAVAILABLE;
		}

	}
	
	/**
	 * Agv is being serviced or recharged. Ends on an event whose w/a has a move purpose other than
	 * servicing, or on the terminator.
	 *
	 */
	private class ServicingState extends AgvState {
		
		private boolean _isRecharge = false;
		
		/**
		 * An event with no move purpose does not end servicing.
		 */
		private final Predicate<IEvent> _serviceEnd = e -> e.getWaMovePurpose() != null && ! WaMovePurposeEnum.ITV_SERVICING.equals(e.getWaMovePurpose());
		
		@Override
		boolean isStartEvent(IEvent inEvent) {
			return isServicingEvent(inEvent);
		}
		
		private boolean isServicingEvent(IEvent inEvent) {
			return WaMovePurposeEnum.ITV_SERVICING.equals(inEvent.getWaMovePurpose());
		}
		
		@Override
		void beforeEnteringState(IEvent inFirstEvent) {
			this._isRecharge = false;
			updateRecharge(inFirstEvent);
			super.beforeEnteringState(inFirstEvent);
		}
		
		@Override
		public AgvState handleEvent(IEvent inPrevEvent, IEvent inEvent) {
			_currentInterval.addEvent(inEvent);
			updateLadenStatus(inEvent);
			// Once a recharge position has been seen, later events in the interval cannot clear
			// the flag.
			if(!_isRecharge) {
				updateRecharge(inEvent);
			}
			if(_serviceEnd.apply(inEvent) || isTerminator(inEvent)) {
				return _statePresumedIdle;
			}
			return this;
		}
		
		private void updateRecharge(IEvent inEvent) {
			final String opos = inEvent.getEventOperationalPosId();
			if(opos != null) {
				this._isRecharge = opos.contains("RECH");
			}
		}
		
		@Override
		public IntervalType getIntervalType() {
			return _isRecharge ? IntervalType.AGV_STATUS_RECHARGE : IntervalType.AGV_STATUS_SERVICING;
		}
		
	}
	
	/**
	 * Represents a particular state of the agv, eg UNAVAILABLE, PRESUMED_IDLE, etc.
	 *
	 */
	abstract class AgvState implements IEventHandler {
		
		//@State
		boolean _isAgvLadenDuringThisInterval;
		
		BasicInterval _currentInterval;
		
		@Override
		public AgvState handleEvent(IEvent inPrevEvent, IEvent inEvent) {
			_currentInterval.addEvent(inEvent);
			updateLadenStatus(inEvent);
			if(isCurrentWaTerminated(inEvent)) {
				// The w/a has terminated, so switch to idle and let it handle what comes next.
				return _statePresumedIdle;
			} else {
				return MoreObjects.firstNonNull(isEventStartOfAnyState(inEvent), this);
			}
		}

		public IntervalType getIntervalType() {
			return IntervalType.UNKNOWN;
		}
		
		/**
		 * Only called on states listed in isEventStartOfAnyState. PresumedIdle and
		 * LadenWithoutJobState do not override it.
		 */
		boolean isStartEvent(IEvent inEvent) {
			throw new UnsupportedOperationException("not implemented");
		}
		
		/**
		 * The interval is opened as UNKNOWN. Its final type is decided in beforeLeavingState, so
		 * flags changed during the interval still count.
		 */
		void beforeEnteringState(IEvent inFirstEvent) {
			_isAgvLadenDuringThisInterval = _isAgvLaden;
			updateWaGkey(inFirstEvent);
			_currentInterval = new BasicInterval(IntervalType.UNKNOWN);
			_currentInterval.addEvent(inFirstEvent);
		}
		
		void beforeLeavingState(IEvent inLastEvent) {
			_currentInterval.setEndEvent(inLastEvent);
			IntervalType type = getIntervalType();
			// Strictly greater: with a threshold of 600000, an interval of 600000 ms keeps its
			// type and one of 600001 ms becomes AGV_STATUS_STALLED.
			if(_currentInterval.getDurationMillis() > getMaxDuration()) {
				_currentInterval.setIntervalType(IntervalType.AGV_STATUS_STALLED);
				_currentInterval.setLabel(IntervalType.AGV_STATUS_STALLED.name());
			} else {
				_currentInterval.setIntervalType(type);
				_currentInterval.setLabel(type.name());
			}
			_timeline.addInterval(_currentInterval);
			_currentInterval = null;
		}
		
		long getMaxDuration() {
			return Long.MAX_VALUE;
		}
		
		/**
		 * Valid only while an interval is open, because beforeLeavingState clears it.
		 */
		String getStartEventCode() {
			return _currentInterval.getStartEvent().getEventCode();
		}
		
		@Override
		public String toString() {
			return "AgvState{" + getClass().getSimpleName() + '}';
		}
	}

}
