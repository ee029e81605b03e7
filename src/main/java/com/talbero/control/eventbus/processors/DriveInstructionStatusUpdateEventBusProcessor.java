/*
 * Reacts to bus events on a drive instruction by posting an XPS update task for the work queue it
 * belongs to. filter lets an event through only when the drive instruction status or work queue
 * gkey field is present, then defers to the base filter. process hands the event to innerProcess,
 * which reads the instruction's current work queue gkey in one persistence transaction and then
 * loads that WorkQueue and posts the task in a second. The XpsTaskPoster is either injected
 * through the setter or created lazily on first use.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.xps.XpsTaskPoster;
import com.talbero.control.ControlField;
import com.talbero.framework.FrameworkPropertyKeys;
import com.talbero.framework.eventbus.AbstractEventBusProcessor;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.moves.WorkQueue;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This event bus processor posts XPS update tasks for the work queue of a drive instruction.
 * It processes the following fields
 *   ControlField.DI_STATUS
 *   ControlField.DI_WORK_QUEUE_GKEY
 */
public class DriveInstructionStatusUpdateEventBusProcessor extends AbstractEventBusProcessor {
	public static final String BEAN_ID = "driveInstructionStatusUpdateEventBusProcessor";

	/**
	 * {@inheritDoc}
	 * Posts an XPS update task for the work queue associated with the drive instruction of the {@link IBusEvent}.
	 */
	@Override
	public void process(@NotNull IBusEvent inEvent, @Nullable Map inProperties, @NotNull MessageCollector inOutMessageCollector) {
		// The timer is created only when debug logging is on; otherwise it stays null, which the
		// check after processing guards against.
		CodeTimer codeTimer = null;
		if (LOGGER.isDebugEnabled()) {
			codeTimer = new CodeTimer(LOGGER, Level.DEBUG, 0L, true);
			LOGGER.debug("Begin processing(" + inEvent + ")");
		}

		// Failures inside are only logged; nothing is written to inOutMessageCollector.
		innerProcess(inEvent);

		if (LOGGER.isDebugEnabled() && codeTimer != null) {
			codeTimer.reportInterval("Finished processing(" + getFormattedEvent(inEvent) + "), elapsed", true);
		}
	}

	@Override
	public boolean filter(@NotNull IBusEvent inEvent, Map inProperties) {
		// Both field checks must fail to reject the event, so a change to either field alone is
		// enough to process it.
		if (!inEvent.isFieldPresent(ControlField.DI_STATUS)
				&& !inEvent.isFieldPresent(ControlField.DI_WORK_QUEUE_GKEY)) {
			LOGGER.debug("neither drive instruction status nor work queue gkey is updated, not processing the event");
			return false;
		}

		return super.filter(inEvent, inProperties);
	}

	public void setXpsTaskPoster(@SuppressWarnings("TypeMayBeWeakened") XpsTaskPoster inXpsTaskPoster) {
		_xpsTaskPoster = inXpsTaskPoster;
	}

	void innerProcess(IBusEvent inEvent) {
		UserContext userContext = inEvent.getUserContext();
		// The event's entity primary key is used as the drive instruction gkey.
		Serializable diGkey = inEvent.getEntityPrimaryKey();

		// Both DI_STATUS (status update), and DI_WORK_QUEUE_GKEY (work queue association) raise this event bus event.
		// The associated work queue is always looked up by querying the drive instruction.
		Long wqGkey = getWqGkey(inEvent.getUserContext(), diGkey);

		// Null covers both a drive instruction that was not found and one with no work queue.
		if (wqGkey == null) {
			LOGGER.debug(String.format("drive instruction is not associated with work queue, not processing the event (%s)", getFormattedEvent(inEvent)));
			return;
		}

		postXpsTaskForWorkQueueUpdate(userContext, wqGkey);
	}

	private void postXpsTaskForWorkQueueUpdate(@NotNull UserContext inUserContext, @NotNull final Long inWqGkey) {
		PersistenceTemplate<Void> pt = new PersistenceTemplate<Void>(inUserContext);
		// If the WorkQueue gkey no longer resolves, a SEVERE find-by-key message is appended to
		// the thread collector and no task is posted. The template's collected messages are logged
		// at error level if the run reported an error.
		if (pt.invokeRunnable(() -> {
			WorkQueue wq = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, inWqGkey);
			if (wq == null) {
				ContextHelper.getThreadMessageCollector().appendMessage(MessageLevel.SEVERE,
						FrameworkPropertyKeys.FAILURE__FIND_BY_PK, null, new Object[]{"WorkQueue", inWqGkey});
				return;
			}

			getXpsTaskPoster().postUpdateTasksForEntities(Collections.singletonList(wq));
		}).hasError()) {
			LOGGER.error("Found problem while updating WorkQueue[" + inWqGkey + "]" + pt.getMessageCollector().toLoggableString(inUserContext));
		}
	}

	@Nullable
	private static Long getWqGkey(@NotNull final UserContext inUserContext, @NotNull final Serializable inDiGkey) {
		// Reads only the work queue gkey column for the matching drive instruction. No row gives
		// null; otherwise the first row's value is returned, which may itself be null.
		CarinaPersistenceCallback<Long> persistenceCallback = new CarinaPersistenceCallback<Long>() {
			@Override
			protected void doInTransaction() {
				DomainQuery dq = QueryUtils.createDomainQuery("DriveInstruction")
						.addDqField(ControlField.DI_WORK_QUEUE_GKEY)
						.addDqPredicate(PredicateFactory.eq(ControlField.DI_GKEY, inDiGkey));
				QueryResult qr = HibernateApi.getInstance().findValuesByDomainQuery(dq);
				if (qr.getCurrentResultCount() == 0) {
					setResult(null);
					return;
				}

				setResult((Long) qr.getValue(0, ControlField.DI_WORK_QUEUE_GKEY));
			}
		};
		PersistenceTemplate<Long> persistenceTemplate = new PersistenceTemplate<Long>(inUserContext);
		persistenceTemplate.invoke(persistenceCallback);

		// Falls back to null when the template produced no result.
		return persistenceTemplate.hasResult() ? persistenceTemplate.getResult() : null;
	}

	/**
	 * Lazy creation means a poster injected through setXpsTaskPoster before the first event is
	 * used instead of a default one.
	 */
	private XpsTaskPoster getXpsTaskPoster() {
		if (_xpsTaskPoster == null) {
			_xpsTaskPoster = new XpsTaskPoster();
		}

		return _xpsTaskPoster;
	}

	private XpsTaskPoster _xpsTaskPoster;

	private final static Logger LOGGER = Logger.getLogger(DriveInstructionStatusUpdateEventBusProcessor.class);
}
