/*
 * Filters bus events to those with a nonzero work assignment gkey and a type description the
 * manager calls relevant, then loads each accepted EC event by its gkey inside a persistence
 * transaction and hands it to the manager to record a CHE trip history segment. Errors from that
 * transaction come back in the template's collector. Stale-update failures are logged and dropped.
 * Any other severe message is stored as the last observed exception and rethrown as a BizFailure.
 * An atomic counter tracks process calls. The manager must be injected through
 * setCheTripHistoryManager before filter or process run, since both use it.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.control.business.api.ICheTripHistoryManager;
import com.talbero.framework.FrameworkPropertyKeys;
import com.talbero.framework.eventbus.AbstractEventBusProcessor;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.framework.util.time.CodeTimer;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CheTripHistoryEventBusProcessor extends AbstractEventBusProcessor {
	@Override
	public void process(@NotNull IBusEvent inEvent, @SuppressWarnings("rawtypes") Map inProperties, @NotNull MessageCollector inOutMessageCollector) {
		// getAndIncrement returns the value before the increment, so the first event logs
		// eventCounter=0 while getEventCount then returns 1.
		int count = _eventCounter.getAndIncrement();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("process() eventCounter=" + count + ": " + eventToString(inEvent));
		}
		// The callback looks the event up by this EC event gkey field, not by the bus event's
		// entity primary key.
		Serializable ecEventGkey = (Serializable)inEvent.getFieldValue(ArgoField.ECEVENT_GKEY);
		CarinaPersistenceCallback callback = new CheTripHistoryRecorderCallback(ecEventGkey);
		// invoke returns the collector filled inside the transaction; handleErrors inspects it, so
		// a non-stale failure surfaces as an exception out of process.
		MessageCollector mc = new PersistenceTemplate(inEvent.getUserContext()).invoke(callback);
		handleErrors(mc, ecEventGkey);
	}
	/**
	 * Produces a one-line debug form such as EventType=T,Gkey=5{a=1,b=2,}, where every field,
	 * including the last, is followed by a comma.
	 */
	protected static String eventToString(IBusEvent inEvent) {
		StringBuilder sb = new StringBuilder(160);
		sb.append("EventType=").append(inEvent.getEventType()).append(',');
		sb.append("Gkey=").append(inEvent.getEntityPrimaryKey());
		sb.append('{');
		for (MetafieldId i : inEvent.getFields()) {
			sb.append(i.getFieldId()).append('=').append(inEvent.getFieldValue(i)).append(',');
		}
		sb.append('}');
		return sb.toString();
	}
	@Override
    public boolean filter(@NotNull IBusEvent inEvent, @SuppressWarnings("rawtypes") Map inProperties) {
        // The && short-circuits, so the manager is consulted only when the work assignment gkey is
        // present and nonzero.
        return isValidWaGkey((Long)inEvent.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY)) && _cheTripHistoryManager.isRelevant((String)inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION));
	}
    private static boolean isValidWaGkey(@Nullable Long inWaGkey) {
    	// Zero is treated the same as null, so an event whose gkey field holds 0 is filtered out.
    	return inWaGkey != null && !inWaGkey.equals(0L);
    }
	protected int getEventCount() {
		return _eventCounter.get();
	}
	/**
	 * By its attributes, the snippet allows at most 4 active threads and makes callers wait when
	 * the pool is exhausted.
	 */
	public String getMuleFlowThreadingProfileXMLSnippet() {
		return MULTI_THREADING_PROFILE_XML;
	}
	protected void handleErrors(MessageCollector inMessageCollector, @Nullable Serializable inEcEventGKey) {
		if (inMessageCollector.hasError()) {
			List<UserMessage> errorMessages = inMessageCollector.getMessages(MessageLevel.SEVERE);
			// An explicit iterator is used so stale-update messages can be removed from the list
			// during the loop; removing through the list inside a for-each would throw
			// ConcurrentModificationException.
			for (Iterator<UserMessage> it = errorMessages.iterator(); it.hasNext(); ) {
				UserMessage m = it.next();
				if (FrameworkPropertyKeys.FAILURE__UPDATE_STALE.equals(m.getMessageKey())) {
					LOGGER.warn("Ignoring StaleStateException while processing EC Event Gkey=" + inEcEventGKey + ": " + m.getMessageKey());
					it.remove();
				}
			}
			// Stale-update messages alone never cause a throw. If one other severe message is
			// present, the method throws.
			if (!errorMessages.isEmpty()) {
				BizViolation bv = CarinaUtils.convertToBizViolation(inMessageCollector);
				LOGGER.error("While updating CHE Trip History for EC Event Gkey=" + inEcEventGKey, bv);
				// The text is stored before the throw so that getAndClearExceptionMessage can
				// still report it after the exception has been handled elsewhere.
				_lastObservedException.set(bv.toString());
				throw BizFailure.wrap(bv);
			}
		}
	}
	protected String getAndClearExceptionMessage() {
		// Returns the last stored failure and resets it to null, so each failure is reported at
		// most once; the result is null when nothing failed since the previous call.
		return _lastObservedException.getAndSet(null);
	}
	/**
	 * Runs inside the persistence template's transaction, using the gkey captured in process.
	 */
	protected class CheTripHistoryRecorderCallback extends CarinaPersistenceCallback {
		public CheTripHistoryRecorderCallback(@Nullable Serializable inEcEventGkey) {
			_gkey = inEcEventGkey;
		}
    	@Override
        protected void doInTransaction() {
			CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
			EcEvent event = (EcEvent)getHibernateApi().get(EcEvent.class, _gkey);
			// A missing event is logged and skipped without adding an error to the collector, so
			// process does not throw for it.
			if (event == null) {
				LOGGER.error("EC event no longer exists, gkey=" + _gkey);
				return;
			}
			try {
				_cheTripHistoryManager.recordCheTripHistorySegment(event);
			} finally {
				// The finally block logs the elapsed time even when recording throws.
				ct.reportInterval("Time taken to record CHE trip history for " + event + ": ");
			}
        }
        private Serializable _gkey;
	}
	public void setCheTripHistoryManager(ICheTripHistoryManager inCheTripHistoryManager) {
		_cheTripHistoryManager = inCheTripHistoryManager;
	}
	private static final Logger LOGGER = Logger.getLogger(CheTripHistoryEventBusProcessor.class);
	public static final String BEAN_ID = "cheTripHistoryProcessor";
	private static final String MULTI_THREADING_PROFILE_XML = "<threading-profile maxThreadsActive=\"4\" poolExhaustedAction=\"WAIT\"/>"; 
	/**
	 * Must be set before filter or process is called; both dereference it.
	 */
	protected ICheTripHistoryManager _cheTripHistoryManager;
	/**
	 * Atomic so that concurrent process calls on the multi-threaded flow count without lost
	 * updates.
	 */
	protected final AtomicInteger _eventCounter = new AtomicInteger();
	/**
	 * Holds only the most recent failure text; a later failure overwrites an earlier one that was
	 * not yet read.
	 */
	protected final AtomicReference<String> _lastObservedException = new AtomicReference<String>();
}
