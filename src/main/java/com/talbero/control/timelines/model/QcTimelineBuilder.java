package com.talbero.control.timelines.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.events.IEventHandler;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Builds the timeline for one part of a quay crane, main or portal, and keeps only the fetch and
 * put events whose subtype matches that part. Before the first fetch it is in the unknown state,
 * so earlier events are dropped.
 */
public class QcTimelineBuilder extends BasicTimelineBuilder {
        private static final Logger LOGGER = Logger.getLogger(QcTimelineBuilder.class);
	private static String createLabel(String inQcName, TimelineType inTimelineType) {
                // Only the two crane timeline types are accepted. For example, "QC1" with
                // QC_MAIN_CRANE gives the label "QC1_MAIN".
                Preconditions.checkArgument(inTimelineType == TimelineType.QC_MAIN_CRANE || inTimelineType == TimelineType.QC_PORTAL_CRANE,"invalid timeline type: " + inTimelineType);
		return inQcName + ((inTimelineType==TimelineType.QC_MAIN_CRANE) ?"_MAIN":"_PORTAL");
	}
	private final Long _craneSubType;
	/*
	 * state handlers
	 */
	private final IEventHandler _stateUnknown;
	private final IEventHandler _stateLaden;
	private final IEventHandler _stateIdle;
	private final IEventHandler _stateOperation;
	private BasicInterval _currentInterval;
	public QcTimelineBuilder(String inCheName,TimelineType inTimelineType) {
		super(createLabel(inCheName,inTimelineType),inTimelineType);
		// Main is subtype 1 and portal is subtype 2. Events are matched against this value in
		// isCorrectCraneSubtype.
		_craneSubType = (inTimelineType == TimelineType.QC_MAIN_CRANE)?1L :2L;
		_timeline.setEquipmentId(inCheName);
		_stateUnknown = new QcUnknownState();
		_stateLaden = new QcLadenState();
		_stateIdle = new QcIdleState();
		_stateOperation = new QcOperationState();
		this.setEventHandler(_stateUnknown);
	}
        protected boolean isLoad(IEvent inEvent) {
                return "LOAD".equals(inEvent.getEventMoveKind());
        }
        protected boolean isDischarge(IEvent inEvent) {
                return "DSCH".equals(inEvent.getEventMoveKind());
        }
        protected boolean isStartEvent(IEvent inEvent) {
                return isCraneFetch(inEvent);  // opened by pick occurrance
        }
        protected boolean isCorrectCraneSubtype(IEvent inEvent) {
                return _craneSubType.equals(inEvent.getEceventSubType());
        }
	protected boolean isCraneFetch(IEvent inEvent) {                   // start state, pick from yard, vessel, or platform
		return "QCFL".equals(inEvent.getEventCode())&&isCorrectCraneSubtype(inEvent);
	}
	protected boolean isCranePut(IEvent inEvent) {
		return "QCPL".equals(inEvent.getEventCode())&&isCorrectCraneSubtype(inEvent);
	}
	protected boolean isTwinMove(IEvent inEvent) {
		return inEvent.isEventTwinMove();
	}
	protected Boolean isTandemMove(IEvent inEvent) {
		// A null tandem flag counts as false.
		return Boolean.TRUE.equals(inEvent.getEventIsTandemMove());
	}
	protected boolean isMainCrane() {
		return _craneSubType == 1L;
	}
	protected boolean isPortalCrane() {
		return !isMainCrane();
	}
	/**
	 * Holds the transaction-unit keys already carried by a laden interval, so a repeated fetch
	 * does not open a second one. A key is removed only when its interval ends unexpectedly.
	 */
	private final Set<String> _transactionsAlreadyVisited = new HashSet<String>();
	protected boolean isTransactionComplete(IEvent inEvent) {
		return _transactionsAlreadyVisited.contains(compoundKeyTransactionIdUnitRef(inEvent));
	}
	protected boolean setTransactionAlreadyVisited(IEvent inEvent) {
		return _transactionsAlreadyVisited.add(compoundKeyTransactionIdUnitRef(inEvent));
	}
	protected void clearTransactionAlreatyVisited(IEvent inEvent) {
		_transactionsAlreadyVisited.remove(compoundKeyTransactionIdUnitRef(inEvent));
	}
	protected boolean isPlatformPosition(IEvent inEvent) {
		String pos = inEvent.getEventOperationalPosId();
		return (pos!=null) && pos.contains("QCPLATFORM" );
	}
	protected boolean isVesselPosition(IEvent inEvent) {
		String pos = inEvent.getEventOperationalPosId();
		return (pos!=null) && pos.contains("VESSEL");
	}
	protected boolean isAgvPosition(IEvent inEvent) {
		String pos = inEvent.getEventOperationalPosId();
		return (pos!=null)&& pos.contains("AGV");
	}
	protected boolean isMatchingFetchPut(IEvent inFetch,IEvent inPut) {
		return isCraneFetch(inFetch)&&isCranePut(inPut)&&Objects.equals(inFetch.getEventUnitReference(),inPut.getEventUnitReference());
	}

	protected static String compoundKeyTransactionIdUnitRef(IEvent inEvent) {
		// Both ids must be non-null. For example, transaction "T1" and unit "U7" give the key
		// "T1-U7".
		final String transactionId = Preconditions.checkNotNull(inEvent.getEventTransactionId());
		final String unitRef = Preconditions.checkNotNull(inEvent.getEventUnitReference());
		return transactionId + '-' + unitRef;
	}

	protected void revise(BasicInterval inInterval,IntervalType inType) {
	        // If the type is unchanged, neither the type nor the label is rewritten.
	        if(inInterval.getIntervalType()==inType) return;
		if(LOGGER.isTraceEnabled())
			LOGGER.trace("revising to: " +inType.name()+" "+inInterval);
	        inInterval.setIntervalType(inType);
	        inInterval.setLabel(inType.name());
	}
	@Override
	public boolean addEvent(IEvent inEvent) {
	        // Platform occupancy is tracked only for events the base builder accepted.
	        if(super.addEvent(inEvent)) {
		        adjustPlatformOccupancy(inEvent);
			return true;
		}
		return false;
	}
	protected void adjustPlatformOccupancy(IEvent inEvent) {
		// A put to a platform position records the transaction for either crane part. A put
		// elsewhere by the other part removes it. A put elsewhere by this part is removed in the
		// laden state's finishInterval.
		if("QCPL".equals(inEvent.getEventCode())) {
			if(isPlatformPosition(inEvent)) {
				_transactionsOnPlatform.add(Preconditions.checkNotNull(inEvent.getEventTransactionId(),inEvent));
			} else if(!isCorrectCraneSubtype(inEvent)) {
				_transactionsOnPlatform.remove(inEvent.getEventTransactionId());
			}
		}
	}
	protected boolean removeFromPLatform(IEvent inEvent) {
		return _transactionsOnPlatform.remove(inEvent.getEventTransactionId());
	}
	protected boolean isOnPlatform(IEvent inEvent) {
		return _transactionsOnPlatform.contains(inEvent.getEventTransactionId());
	}
	protected void checkNullInterval() {
		// At most one interval is open at a time. Opening a second one throws
		// IllegalStateException.
		Preconditions.checkState(_currentInterval==null,"current interval should be null");
	}
	protected void createInterval(IEvent inEvent,IntervalType inType) {
                checkNullInterval();
		if(LOGGER.isTraceEnabled())
			LOGGER.trace(getLabel() + " creating interval " + inType.name()+" for "+inEvent);
		_currentInterval = new BasicInterval(inType);
		_currentInterval.addEvent(inEvent);
	}
	private final Set<String> _transactionsOnPlatform = new HashSet<String>();
	/*
	 * state handlers
	 */

	/*
	 * this class eat up events until it sees a fetch start event,
	 * then it creates a laden or QcOperation interval
	 */
	private class QcUnknownState implements IEventHandler {
		@Override // IEventHandler
		public IEventHandler handleEvent(IEvent inPrevEvent,IEvent inEvent) {
			// The start test is on the previous event. A fetch therefore opens its interval one
			// call later, and the current event is passed on at once so it is not lost.
			if(isStartEvent(inPrevEvent)) { // a fetch event starts operation interval
				// A fetch whose transaction and unit were already carried is skipped, and the
				// state stays unknown.
				if(isTransactionComplete(inPrevEvent)) { // redundant event
					LOGGER.warn(getLabel() +" transaction (" + compoundKeyTransactionIdUnitRef(inPrevEvent) +") already visited: " + inPrevEvent);
					_prevEvent = inEvent;
					return _stateUnknown;
				}
				// Load and discharge fetches open a laden interval whose type is decided at its
				// end. Any other fetch opens an operation interval, which is not marked as
				// visited.
				if(isLoad(inPrevEvent) || isDischarge(inPrevEvent)) {
					createInterval(inPrevEvent,IntervalType.UNKNOWN);
					setTransactionAlreadyVisited(inPrevEvent);
					return _stateLaden.handleEvent(inPrevEvent,inEvent);
				} else {
					createInterval(inPrevEvent,IntervalType.QC_OPERATION);
					return _stateOperation.handleEvent(inPrevEvent,inEvent);
				} 
			} else {  // discard unrelated event
				_prevEvent = inEvent;
				return _stateUnknown;
			}
		}
	}
	/*
	 * this class spans an interval from start event (fetch) to a put event
	 * from a different location or from the same location (trickle)
	 * (which is a put followed by a fetch within some time period). If the
	 * put is to platform (m), then the interval is laden platform(qcl trickle)
	 * otherwise laden vessel (qcl direct)
	 */
	private class QcLadenState implements IEventHandler {
		@Override // IEventHandler
		public IEventHandler handleEvent(IEvent inPrevEvent,IEvent inEvent) {
			// Events are added before the termination checks. This marks same-transaction fetches
			// and puts as visited first, so the unexpected-termination test does not treat them as
			// another transaction. It also lets getLastPutEvent see the terminating put.
			addEventToCurrentInterval(inEvent);  
			// 1. look for a put event for same transaction or double transaction
			// and terminate (complete) the operation for this transaction
                                                 // remove from future processing
                                                 // setTransactionComplete(inEvent) always add two-fer transactionid 
						                 // all double moves for container and remove
			// 2. look for the same container being fetched (same transaction if container or same in-transaction if ISO container)
			//    for different location and terminate (should be platform) via system error
			if(isUnexpectedTermination(inEvent)) {  // place in quarantine, something wrong
			        LOGGER.warn(getLabel() + " unexpected termination of interval "+_currentInterval+": " + inEvent);
				_currentInterval.setEndEvent(inEvent);
				// Without any put the interval keeps the UNKNOWN type.
				if(getLastPutEvent() != null) { // ended with put to platform (may be unfinished 2-fer followed by system error)
					revise(_currentInterval,findIntervalType());
				}
				// The start transaction is freed so the same fetch can open an interval again.
				clearTransactionAlreatyVisited(_currentInterval.getStartEvent());
				finishInterval(inEvent);
				return _stateUnknown;
			} else if(isNormalTermination(inEvent)) {  // far event, check for lift interval to be created
				_currentInterval.setEndEvent(inEvent);
				// The type is found before finishInterval removes the put's transaction from the
				// platform set, so platform occupancy still counts.
				revise(_currentInterval,findIntervalType());
				finishInterval(inEvent);
				// The terminating put opens the idle interval that lasts until the next fetch.
				createInterval(inEvent,IntervalType.QC_IDLE);
				return _stateIdle;
			} else {        // unspecified event, ignore
				_prevEvent = inEvent;
				return _stateLaden;
			}
		}
		private boolean isTwinCarry() {
			return isTwinMove(_currentInterval.getStartEvent());
		}
		private boolean isTandemCarry() {
			return isTandemMove(_currentInterval.getStartEvent());
		}
		/**
		 * Units seen in fetches and puts of the start transaction. More than two ends the interval
		 * as unexpected.
		 */
		private final Set<String> _unitRefs = new HashSet<String>();
		private void addEventToCurrentInterval(IEvent inEvent) {
		        _currentInterval.addEvent(inEvent);
			if(isSameTransaction(inEvent) && (isCraneFetch(inEvent)||isCranePut(inEvent))) {
				setTransactionAlreadyVisited(inEvent);
				_unitRefs.add(inEvent.getEventUnitReference());
			}
		}
		private boolean isSameTransaction(IEvent inEvent) {
			final String expectedTransactionId = _currentInterval.getStartEvent().getEventTransactionId();
			return expectedTransactionId != null && expectedTransactionId.equals(inEvent.getEventTransactionId());
		}
	        private boolean isNormalTermination(IEvent inEvent) {
			if(isCranePut(inEvent) && isSameTransaction(inEvent)) {  
				// A main crane load put not to a vessel, or a discharge put to a vessel, keeps the
				// interval open.
				if(isMainCrane()&&isLoad(inEvent)&&!isVesselPosition(inEvent))
					return false;    // main crane load must be to vessel
				if(isMainCrane()&&isDischarge(inEvent)&&isVesselPosition(inEvent))
					return false;   // main crane discharge must be to hatch
				// Each put completes the first fetch of the same unit. A repeated put of that unit
				// does not grow the set. For example, a twin with units A and B ends on the second
				// put.
				for(IEvent e : _currentInterval) {
					if(isMatchingFetchPut(e,inEvent)) {
						_completedFetches.add(e);
						break;
					}
				}
				if(isTwinCarry()) {
					return _completedFetches.size()==2;
				} else if(isTandemCarry()) {
					return _completedFetches.size()==2;
				} else {
					return _completedFetches.size()==1;
				}
			}
			return false;
		}
		private final Set<IEvent> _completedFetches = new HashSet<IEvent>();
		private boolean isUnexpectedTermination(IEvent inEvent) { // unexpected events go to quarantine for now
			// Any fetch or put of this crane part from another transaction ends the interval.
			// Other events end it only once more than two units are seen.
			if(!(isCraneFetch(inEvent)||isCranePut(inEvent)) || isTransactionComplete(inEvent)) {
				if(_unitRefs.size()>2) {
					LOGGER.warn("unexectedTermination: more than two unit refs found in this transaction: "+inEvent + " " + _unitRefs);
					return true;
				} else return false;
				/* 
				 * todo: look for actual position of containers to distinguish qc system error from intentional
				 * move to platform. For intentional platform moves. i.e., the position of one container from the
				 * fetch event is vessel, but in another event is saved at platform
				 */
			} else { // container from composite has different position than container from this event
				LOGGER.warn("unexpectedTermination: event represents a different transaction: " + inEvent);
				return true;
			}
		}
		private void finishInterval(IEvent inEvent) {
			IEvent lastPut = getLastPutEvent();
			if(lastPut!=null && !isPlatformPosition(lastPut)) { // remove this event from the platform if it came from there
					removeFromPLatform(lastPut);
			}
			_timeline.addInterval(_currentInterval);
			_currentInterval = null;
			_prevEvent = inEvent;
			_unitRefs.clear();
			_completedFetches.clear();
		}
		private IEvent getLastPutEvent() {
			// The newest put wins. Returns null if there has been no put yet.
			for(IEvent e : Lists.reverse(_currentInterval.getEvents())) {
				if(isCranePut(e)) return e;
			}
			return null;
		}
		private IntervalType findIntervalType() {
			// The callers reach this only when a put exists, because isOnPlatform is called on it.
			final IEvent startEvent = _currentInterval.getStartEvent();
			final IEvent putEvent = getLastPutEvent();
			// Uses whether the put's transaction was recorded on the platform before this interval
			// is finished.
			boolean isContainerOnPlatform = isOnPlatform(putEvent);
			if(isMainCrane()&&isLoad(startEvent)) {                     // main crane load from either yard, ext, or platform
                               	if(isContainerOnPlatform) {
					if(isVesselPosition(putEvent)) {
						// sealift
						return IntervalType.QCLOAD_PLATFORM;
					} else if(isPlatformPosition(putEvent)) {
						// best outcome, rack move attempted
						return IntervalType.QCLOAD_ATTEMPTED;    // rack move attempted
					} else {
						// outcome is unknown: yard, agv, ext, etc
						return IntervalType.REMOVED_FROM_PLATFORM;
					}
				} else {
					if(isVesselPosition(putEvent)) {
						// best outcome
						return IntervalType.QCLOAD_DIRECT;    // best
					} else if(isPlatformPosition(putEvent)) {
						return IntervalType.PLACED_ON_PLATFORM;
					} else {
						return IntervalType.QCLOAD_ATTEMPTED;   // yard, agv, ext, etc
					}
				}
			} else if(isMainCrane()&&isDischarge(startEvent)) { // from vessel
				if(isPlatformPosition(putEvent)) {
					return IntervalType.QCDSCH_PLATFORM;
				} else if(isVesselPosition(putEvent)) {
					return IntervalType.REMOVED_FROM_PLATFORM;
				} else {
					return IntervalType.QCDSCH_DIRECT;
				}
			} else if(isPortalCrane()&&isLoad(startEvent)) {  // yard, vessel, or platform
				return isPlatformPosition(putEvent)?IntervalType.QCLOAD_PLATFORM:IntervalType.QCLOAD_ATTEMPTED;
			} else if(isPortalCrane() && isDischarge(startEvent)) {  // yard
				if(isPlatformPosition(putEvent)) {
					return IntervalType.QCDSCH_ATTEMPTED;
				} else {
					return IntervalType.QCDSCH_PLATFORM;  // but may also be in garden
				}
			} else {
				// should not happen
				LOGGER.warn("unable to find interval type: "+_currentInterval);
				return IntervalType.UNKNOWN;
			}
		}
	}
	/*
	 * this class waits for a fetch event to be seen, then it terminate by filling
	 * the end event of the interval and starting a new operation interval.
	 */
	private class QcIdleState implements IEventHandler {
		@Override // IEventHandler
		public IEventHandler handleEvent(IEvent inPrevEvent,IEvent inEvent) {
			// The fetch ends idle time but does not open the next interval here. It becomes
			// _prevEvent, and the unknown state opens the interval from it on the next call.
			if(isStartEvent(inEvent)) {
				finishInterval(inEvent);
				return _stateUnknown;
			} else { //  some other event extends the interval
				_currentInterval.addEvent(inEvent);
				_prevEvent = inEvent;
				return _stateIdle;
			}

		}
		private void finishInterval(IEvent inEvent) {
			_currentInterval.setEndEvent(inEvent);
			reviseForUnladen();
			_timeline.addInterval(_currentInterval);
			_currentInterval = null;
			_prevEvent = inEvent;
		}
		private void reviseForUnladen() {
			final IEvent startEvent = _currentInterval.getStartEvent();
			final IEvent endEvent = _currentInterval.getEndEvent();
			// Idle time is relabelled as unladen only when start and end share the start's work
			// queue. Otherwise it stays QC_IDLE.
			if(startEvent.hasWorkQueue() && Objects.equals(startEvent.getEventWorkQueue(), endEvent.getEventWorkQueue())) {
				if(isLoad(endEvent))
					revise(_currentInterval,IntervalType.QCLOAD_UNLADEN);
				if(isDischarge(endEvent)) 
					revise(_currentInterval,IntervalType.QCDSCH_UNLADEN);
			}

		}
	}
	/*
	 * This class waits for a put of the same transaction and then returns to the unknown state
	 */
	private class QcOperationState implements IEventHandler {
		@Override // IEventHandler
		public IEventHandler handleEvent(IEvent inPrevEvent,IEvent inEvent) {
			_currentInterval.addEvent(inEvent);  // and we keep counting
			if(isUnexpectedTermination(inEvent)) {
				LOGGER.warn(getLabel() + " unexpected termination of interval "+_currentInterval+": " + inEvent);
				finishInterval(inEvent);
				return _stateUnknown;
			} else if(isNormalTermination(inEvent)) {
				finishInterval(inEvent);
				return _stateUnknown;
			} else {
				_prevEvent = inEvent;
				return _stateOperation;
			}
		}

		private boolean isUnexpectedTermination(IEvent inEvent) {
			// A new fetch of this crane part ends the open operation interval early.
			if(isStartEvent(inEvent)) return true;   // not expected... opénen an opération without expecting a load or discharge completed by put. 
								 // if the new start event is the same se previous, it markes the completiob of a failed operation start event
			if(isCranePut(inEvent)) {
				if(!isSameTransaction(inEvent))
					return true;    // can you put on one crane work queue and pick up on another. This is the case.
			}

			// todo look for put to another operation position unit that implies the fetch failed, but the current operation continued
			return false;
		}
		private boolean isSameTransaction(IEvent inEvent) {
			final String expectedTransactionId = _currentInterval.getStartEvent().getEventTransactionId();
			return expectedTransactionId != null && expectedTransactionId.equals(inEvent.getEventTransactionId());
		}

		/**
		 * Same completion count as the laden state, without the vessel and hatch checks. The
		 * interval keeps the QC_OPERATION type.
		 */
		private boolean isNormalTermination(IEvent inEvent) {  // remains open until 2-fer
			if(isCranePut(inEvent)&&isSameTransaction(inEvent)) { // track if complete
				for(IEvent e : _currentInterval) {
					if(isMatchingFetchPut(e,inEvent)) {
						_completedFetches.add(e);
						break;
					}
				}
				if(isTwinCarry()) {
					return _completedFetches.size()==2;
				} else if(isTandemCarry()) {
					return _completedFetches.size()==2;
				} else {
					return _completedFetches.size()==1;
				}
			} else { 
				return false;
			}
		}

		private boolean isTwinCarry() {
			return isTwinMove(_currentInterval.getStartEvent());
		}
		private boolean isTandemCarry() {
			return isTandemMove(_currentInterval.getStartEvent());
		}
		private final Set<IEvent> _completedFetches = new HashSet<IEvent>();

		private void finishInterval(IEvent inEvent) {
			_currentInterval.setEndEvent(inEvent);
			_timeline.addInterval(_currentInterval);
			_completedFetches.clear();
			_currentInterval = null;
			_prevEvent = inEvent;
		}

	}
}
