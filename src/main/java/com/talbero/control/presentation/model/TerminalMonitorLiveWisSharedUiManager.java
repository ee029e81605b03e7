/*
 * Builds the query behind a live-updating table of work instructions. When a point of work is
 * known and the job status filter is TO_GO or COMPLETED, it limits that query to the point of
 * work's current work queue, or to the queue after it, and retitles the dialog to match.
 * createLiveUpdatingTableQuery reads its inputs from attributes and records the point-of-work key,
 * the status and the current queue key in fields. The polling timer calls
 * shouldTheModelBeReplaced, which compares the queue the cache-based work finder now reports with
 * the recorded key, so a query must be built before polling can report a change.
 */
package com.talbero.control.presentation.model;

import com.talbero.argo.ArgoBizMetafield;
import com.talbero.argo.business.atoms.PowMonitorJobStatusTypeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.portal.util.ControlConstants;
import com.talbero.framework.portal.AttributeUtils;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.query.PredicateIntf;
import com.talbero.framework.presentation.IPresentationHelper;
import com.talbero.framework.presentation.context.RequestContext;
import com.talbero.framework.presentation.ui.CarinaPollingTimer;
import com.talbero.framework.presentation.ui.event.CarinaUIEvent;
import com.talbero.framework.presentation.ui.event.listener.AbstractCarinaPollingTimerEventListener;
import com.talbero.framework.presentation.view.ISharedUiTableManager;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.MessageCollectorWrapperException;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.MovesField;
import com.talbero.yard.portal.moves.ICacheBasedWorkFinder;
import com.talbero.yard.presentation.view.AbstractLiveWisSharedUiTableManager;

import java.util.function.Supplier;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zkoss.zul.Window;

public class TerminalMonitorLiveWisSharedUiManager extends AbstractLiveWisSharedUiTableManager {
	private Long _powGkey;
	/**
	 * Key of the queue that was current when the query was last built, or null if there was none;
	 * when the next queue is shown, this still holds the current queue's key, not the next one's.
	 */
	private Long _currentWqGkey;
	private PowMonitorJobStatusTypeEnum _powMonitorJobStatusTypeEnum;

	public TerminalMonitorLiveWisSharedUiManager() {
	}

	public TerminalMonitorLiveWisSharedUiManager(@NotNull RequestContext inRequestContext,
												 @NotNull IPresentationHelper inPresentationHelper,
												 @NotNull ICacheBasedWorkFinder inCacheBasedWorkFinder,
												 @NotNull Supplier<MessageCollector> inMessageCollectorSupplier) {
		super(inRequestContext, inPresentationHelper, inCacheBasedWorkFinder, inMessageCollectorSupplier);
	}

	@Override
	protected CarinaPollingTimer createPollingTimer() {
		// The refresh interval is kept in seconds and converted to milliseconds here, so 5 becomes
		// 5000.
		return new CarinaPollingTimer(_autoRefreshIntervalInSecs.intValue() * 1000,
				new AbstractCarinaPollingTimerEventListener() {
					@Override
					public void safePollingTimerActionPerformed(CarinaUIEvent inEvent) {
						// The table is refreshed only when the current work queue has changed, not
						// on every tick.
						if (shouldTheModelBeReplaced()) {
							getTableController().refresh();
							getTableController().getLastRefreshTimestamp();
						}
					}
				});
	}

	@NotNull
	@Override
	protected DomainQuery createLiveUpdatingTableQuery() {
		// The query comes ready-made from the "wiDomainQuery" attribute; otherwise it is built
		// from the row selected in the source table below.
		DomainQuery baseDomainQuery = (DomainQuery) getAttribute("wiDomainQuery");
		_powGkey = (Long) getAttribute(ControlConstants.POW_GKEY);
		_powMonitorJobStatusTypeEnum = (PowMonitorJobStatusTypeEnum) getAttribute("powJobStatusTypeEnum");
		String baseTitle = AttributeUtils.getAttributeAsString(getAttribute("baseTitle"));
		// A missing title becomes empty so that joining it to a queue name cannot produce "null:"
		// at the start.
		if (baseTitle == null) {
			baseTitle = "";
		}
		if (baseDomainQuery == null) {
			ISharedUiTableManager sourceManager = (ISharedUiTableManager) getAttribute("sourceTableSharedUiManager");
			if (sourceManager == null) {
				throw BizFailure.createProgrammingFailure("Missing domain query attribute");
			}
			// Only the first selected row is used, and only for its current work queue key.
			ValueHolder valueHolder = (ValueHolder) sourceManager.getCurrentSelection().get(0);
			Long wqGkey = (Long) valueHolder.getFieldValue(ArgoBizMetafield.POINTOFWORK_CURRENT_WORK_QUEUE_GKEY);
			if (wqGkey == null) {
				throw BizFailure.createProgrammingFailure("Missing Work Queue gkey attribute");
			}
			// Matches instructions in that queue that are not yet COMPLETE, in ascending sequence
			// order.
			baseDomainQuery = QueryUtils.createDomainQuery("WorkInstruction").addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, wqGkey))
					.addDqPredicate(PredicateFactory.ne(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.COMPLETE)).addDqOrdering(Ordering.asc(MovesField.WI_SEQUENCE));
		}
		MessageCollector mc = getMessageCollectorSupplier().get();
		// Predicates are added to the clone, not to baseDomainQuery, so each rebuild starts again
		// from the base query.
		DomainQuery domainQuery = (DomainQuery) baseDomainQuery.createEnhanceableClone();
		if (domainQuery == null) {
			throw BizFailure.createProgrammingFailure("Missing domain query attribute");
		}
		if (isJobStatusTogoOrCompleted()) {
			boolean showNextQueue = AttributeUtils.getAttributeAsBooleanOrDefault(getAttribute("showNextQueueForPow"), false);
			String windowTitle = baseTitle;
			// This default matches only instructions with no work queue; it stays in force when
			// there is no current queue, or when the next queue is asked for and none is found.
			PredicateIntf wqPredicate = PredicateFactory.isNull(MovesField.WI_WORK_QUEUE);
			ValueHolder currentWorkQueue = getCacheBasedWorkFinder().findCurrentWorkQueue(getUserContext(), mc, _powGkey);
			if (currentWorkQueue == null) {
				// Recording null means a queue that appears later makes shouldTheModelBeReplaced
				// return true.
				_currentWqGkey = null;
			} else {
				_currentWqGkey = (Long) currentWorkQueue.getEntityPrimaryKey();
				// For example, with base title "Title" and a current queue named "TestWq", the
				// window title becomes "Title:TestWq" unless the next queue is requested.
				ValueHolder wqValueHolder = getWqValueHolder(currentWorkQueue, showNextQueue, mc);
				if (wqValueHolder != null) {
					wqPredicate = PredicateFactory.eq(MovesField.WI_WORK_QUEUE, wqValueHolder.getEntityPrimaryKey());
					windowTitle = baseTitle + ":" + (String) wqValueHolder.getFieldValue(MovesField.WQ_NAME);
				}
			}
			// Errors that the finder lookups put into the collector are raised here, before the
			// predicate is applied.
			if (mc.hasError()) {
				throw new MessageCollectorWrapperException(mc);
			}
			domainQuery.addDqPredicate(wqPredicate);
			// The title is set only when the attribute holds a ZK Window; any other value is
			// ignored.
			Object parentWindow = getAttribute("dialogWindow");
			if (parentWindow instanceof Window) {
				((Window) parentWindow).setTitle(windowTitle);
			}
		}
		return domainQuery;
	}

	/**
	 * Returns the given current queue unless the next one is requested; in that case it asks the
	 * finder for the queue after _currentWqGkey, so that field must already be set. A missing next
	 * queue gives null.
	 */
	@Nullable
	private ValueHolder getWqValueHolder(@NotNull ValueHolder inCurrentWqVh, boolean inShowNextQueue, MessageCollector inMc) {
		if (!inShowNextQueue) {
			return inCurrentWqVh;
		}
		ValueHolder nextWorkQueueVh = getCacheBasedWorkFinder().findNextWorkQueue(getUserContext(), inMc, _currentWqGkey, true);
		if (nextWorkQueueVh != null) {
			return nextWorkQueueVh;
		}
		return null;
	}

	/**
	 * Cases: no queue now but one recorded gives true; neither gives false; 10 now and 10 recorded
	 * gives false; 11 now and 10 recorded gives true; a current queue whose key is null gives
	 * false. The recorded key is never updated here.
	 */
	boolean shouldTheModelBeReplaced() {
		if (isJobStatusTogoOrCompleted()) {
			MessageCollector mc = getMessageCollectorSupplier().get();
			ValueHolder currentWorkQueue = getCacheBasedWorkFinder().findCurrentWorkQueue(getUserContext(), mc, _powGkey);
			if (mc.hasError()) {
				throw new MessageCollectorWrapperException(mc);
			}
			if (currentWorkQueue == null) {
				return _currentWqGkey != null;
			} else {
				Long currentWqGkey = (Long) currentWorkQueue.getEntityPrimaryKey();
				if (currentWqGkey != null) {
					return !currentWqGkey.equals(_currentWqGkey);
				}
			}
		}
		return false;
	}

	/**
	 * Both fields are filled only by createLiveUpdatingTableQuery, so this is false until a query
	 * has been built.
	 */
	private boolean isJobStatusTogoOrCompleted() {
		return _powGkey != null && _powMonitorJobStatusTypeEnum != null
				&& (PowMonitorJobStatusTypeEnum.TO_GO == _powMonitorJobStatusTypeEnum || PowMonitorJobStatusTypeEnum.COMPLETED == _powMonitorJobStatusTypeEnum);
	}

	private static final Logger LOGGER = Logger.getLogger(TerminalMonitorLiveWisSharedUiManager.class);
}
