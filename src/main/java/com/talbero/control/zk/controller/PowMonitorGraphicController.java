/*
 * Drives a browser-side monitor of points of work (POWs) over a web socket, pushing POW,
 * work-queue, job-status and rate data as JSON-RPC style messages. realized() creates the
 * subscription container, then initialize() loads settings, helpers and cache streams, then the
 * first full payload is sent and the optional polling timer starts. Two Rx pipelines on the POW
 * cache turn change tuples into UPDATE_JOB_STATUS and UPDATE_WORK_QUEUE messages, and the timer
 * pushes UPDATE_RATES. When a panel controller is present, its selected POW gkeys filter every
 * stream and query. A left click arriving from the browser opens a work-instruction list command,
 * and dispose() unsubscribes the streams and stops the timer.
 */
package com.talbero.control.zk.controller;

import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talbero.argo.ArgoBizMetafield;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.PowMonitorJobStatusTypeEnum;
import com.talbero.carina.rest.constant.CarinaFieldNamingStrategy;
import com.talbero.control.portal.PowMonitorOverviewValuesProvider;
import com.talbero.control.portal.util.ControlConstants;
import com.talbero.control.presentation.panel.PowMonitorPanelController;
import com.talbero.control.presentation.ui.view.AscMoveViewModel;
import com.talbero.control.presentation.ui.view.JobStatusViewModel;
import com.talbero.control.presentation.ui.view.PointOfWorkViewModel;
import com.talbero.control.presentation.ui.view.ProductivityViewModel;
import com.talbero.control.presentation.ui.view.WorkQueueViewModel;
import com.talbero.framework.FrameworkFlexBizMetafield;
import com.talbero.framework.metafields.IMetafieldDictionary;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.portal.AttributeUtils;
import com.talbero.framework.portal.Tuple;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.presentation.FrameworkPresentationUtils;
import com.talbero.framework.presentation.command.IBaseCommand;
import com.talbero.framework.presentation.context.PresentationContextUtils;
import com.talbero.framework.presentation.context.RequestContext;
import com.talbero.framework.presentation.table.DefaultTableDefinition;
import com.talbero.framework.presentation.table.ITableDefinition;
import com.talbero.framework.presentation.ui.CarinaPollingTimer;
import com.talbero.framework.presentation.ui.event.CarinaUIEvent;
import com.talbero.framework.presentation.ui.event.listener.AbstractCarinaPollingTimerEventListener;
import com.talbero.framework.presentation.ui.json.CompressibleModelTypeAdapter;
import com.talbero.framework.presentation.variforms.api.TableVariform;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.zk.controller.ZkWebSocketController;
import com.talbero.framework.zk.view.ZkScriptWrapper;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.portal.IWorkFinderQueryProvider;
import com.talbero.ngpc.portal.util.YardStoreUtils;
import com.talbero.yard.cache.IPointOfWorkCache;
import com.talbero.yard.cache.PointOfWorkCache;
import com.talbero.yard.portal.moves.ICacheBasedWorkFinder;
import com.talbero.yard.presentation.YardPresentationUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zkoss.zul.Borderlayout;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.Subscriptions;

/**
 * A JS based Presentation controller for POW Monitor Graphic.
 *
 */
public class PowMonitorGraphicController extends ZkWebSocketController {

	/**
	 * Read from the "autoRefresh" initial attribute, defaulting to false; a polling timer is
	 * created only when this is true and the interval is above zero.
	 */
	protected boolean _autoRefreshEnabled;
	/**
	 * Seconds between rate refreshes, 0 when the attribute is absent; multiplied by 1000 for the
	 * timer, so 30 becomes 30000 ms.
	 */
	protected Integer _autoRefreshIntervalInSecs;
	/**
	 * Set only when the exposed "parent" command carries a PowMonitorPanelController as its
	 * "controller" attribute; while null, no POW is filtered out of the streams and the provider
	 * is queried without selected gkeys.
	 */
	protected PowMonitorPanelController _panelController;
	protected PowMonitorOverviewValuesProvider _powMonitorOverviewValuesProvider;
	/**
	 * With a panel this is rebuilt on every getPointOfWorkViewData call; without one it is built
	 * once and then reused until it is empty.
	 */
	protected List<PointOfWorkViewModel>   _pointOfWorkViewModels;
	/**
	 * Job status types reported per POW; AT_PARALLEL_BUFFER is kept only when the yard store has a
	 * parallel buffer block.
	 */
	private List<PowMonitorJobStatusTypeEnum>   _powMonitorJobStatusTypeEnumList;
	/**
	 * Static, so it is shared by every controller instance; it maps an enum key to its translated
	 * description and is filled lazily by getJobStatusTypeDesc.
	 */
	private static Map<String, String> _jobStatusTypeKeyDescMap = new HashMap<>();
	private IWorkFinderQueryProvider _workFinderQueryProvider; // for remaining WIs Query for WQ
	private ICacheBasedWorkFinder           _cacheBasedWorkFinder;
	protected CarinaPollingTimer            _pollingTimer;
	/**
	 * Created in realized() before initialize(), because initialize() adds both cache
	 * subscriptions to it.
	 */
	private CompositeSubscription _subscriptions;
	private UserContext _userContext;
	private IPointOfWorkCache _powCache;
	private BiConsumer<String, Object> _messageHandler;
	private Gson _gson;
   /**
    * Set in initialize() to two hours before that moment; setShiftStartTime can replace it.
    */
   private Date _shiftStartTime;

  //Associate with JS counterpart
	protected enum OutboundMessageType {
		/**
		 * Carries the full list of POW view models built by getPointOfWorkViewData.
		 */
		INIT_POW_MONITOR,
		/**
		 * Payload is a two-element list: the current queue first, then the next queue.
		 */
		UPDATE_WORK_QUEUE,
		UPDATE_JOB_STATUS,
		/**
		 * Payload is one row per POW in the form [powGkey, average, target, current].
		 */
		UPDATE_RATES
	}

	private enum InboundMessageType {
		/**
		 * Matched by its toString() value in the inbound message handler.
		 */
		MOUSE_DOWN_LEFT_POW
	}

	/**
	 * Fixed US English locale so the output does not vary with the server's default locale; Z
	 * writes a numeric zone offset.
	 */
	protected final SimpleDateFormat _dateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ", new Locale( "en", "US" ) );

	private static final Logger LOGGER = Logger.getLogger(PowMonitorGraphicController.class);

	/**
	 * The order matters: the subscription container must exist before initialize() adds to it, and
	 * the timer starts only after the initial payload has gone out, so rate updates follow it; the
	 * timer is null unless auto refresh is enabled.
	 */
	@Override public void realized() {
		super.realized();
		_subscriptions = Subscriptions.from();
		initialize();
		sendPowData();
		if (_pollingTimer != null) {
			_pollingTimer.start();
		}
	}

	protected void initialize() {
		// Without a parallel buffer block, that stage is removed, so getJobStatuses never looks it
		// up.
		if (YardStoreUtils.hasParallelBufferBlock(YardPresentationUtils.getYardStore())) {
			_powMonitorJobStatusTypeEnumList = PowMonitorJobStatusTypeEnum.getEnumList();
		} else {
			List<PowMonitorJobStatusTypeEnum> enumList = PowMonitorJobStatusTypeEnum.getEnumList();
			_powMonitorJobStatusTypeEnumList = enumList.stream()
					.filter(inPowMonitorJobStatusTypeEnum -> inPowMonitorJobStatusTypeEnum != PowMonitorJobStatusTypeEnum.AT_PARALLEL_BUFFER)
					.collect(Collectors.toList());
		}

		// Size the containing Borderlayout explicitly.
		Borderlayout borderLayout = (Borderlayout)((ZkScriptWrapper)this.getView()).getParent().getParent();
		// The cast chain requires the view to be a ZkScriptWrapper whose grandparent is a
		// Borderlayout; any other layout throws ClassCastException.
		borderLayout.setVflex("min");
		borderLayout.setHflex("1");
		borderLayout.setHeight("420px");

		// A non-command "parent" attribute would fail the cast; a command whose controller is of
		// another type leaves _panelController null.
		if (getExposedAttributes().get("parent") != null) {
			IBaseCommand command = (IBaseCommand)getExposedAttributes().get("parent");
			if(command != null){
				Object controller = command.getAttribute("controller");
				if (controller instanceof PowMonitorPanelController) {
					_panelController = (PowMonitorPanelController)controller;
				}
			}
		}
		RequestContext requestContext = PresentationContextUtils.getRequestContext();
		// The assert runs only with assertions enabled; otherwise a null context fails on the next
		// line.
		assert requestContext != null;
		IMetafieldDictionary mfdDictionary = requestContext.getIMetafieldDictionary();
		final TableVariform tableVariform = FrameworkPresentationUtils.findTable("TABLE_OVERVIEW_POW_MONITOR_GRAPHIC");
		final ITableDefinition tableDefinition = new DefaultTableDefinition(tableVariform);
		// The viewable fields of this table definition decide which fields the overview provider
		// loads for each POW.
		final MetafieldIdList inOverviewFields = tableDefinition.getViewableFields(requestContext);
		_powMonitorOverviewValuesProvider = new PowMonitorOverviewValuesProvider(requestContext.getUserContext(), mfdDictionary, inOverviewFields);

		_pointOfWorkViewModels = new ArrayList<>();
		_workFinderQueryProvider = (IWorkFinderQueryProvider)PortalApplicationContext.getBean("workFinderQueryProvider");
		_cacheBasedWorkFinder = (ICacheBasedWorkFinder)PortalApplicationContext.getBean("cacheBasedWorkFinder");

		_autoRefreshEnabled = AttributeUtils.getAttributeAsBooleanOrDefault(getInitialAttributes().get("autoRefresh"), false);
		setAutoRefreshIntervalInSecs();
		// A zero interval leaves the timer null even with auto refresh on. The initial delay
		// equals the interval, so the first tick comes one interval after start rather than at
		// once.
		if (_autoRefreshEnabled &&_autoRefreshIntervalInSecs > 0) {
			_pollingTimer = createPollingTimer();
			_pollingTimer.setInitialDelay(_autoRefreshIntervalInSecs * 1000);
			_pollingTimer.setRepeats(true);
		}
        Calendar cal = Calendar.getInstance();
        // Two hours before the current time.
        _shiftStartTime = DateUtils.addHours(cal.getTime(), -2);
		_userContext = FrameworkPresentationUtils.getUserContext();
		// _userContext must be set here, before the cache lookup and before any lambda below that
		// uses it through the work finder.
		_powCache = _cacheBasedWorkFinder.getPowCache(_userContext);

	   //Subscribe to current Job status.
		addSubscription(_powCache.getPowJobStatusObservable()
						  .filter(inObject -> {
							  final Tuple inJobStatusTuple = (Tuple)inObject;
							  if (_panelController != null) {
								  return _panelController.getSelectedPowGkeysForOverview().contains(((PointOfWorkCache.PowJobStatus)inJobStatusTuple.getFirst()).getPowGkey());
							  } else{
								  return true;
							  }
						  })
						  .filter(inObject -> {
							  final Tuple inJobStatusTuple = (Tuple)inObject;
							  // Passes only when the WI count or the alarm flag changed; for
							  // example, 5→5 with no alarm change is dropped, while 5→6 is sent.
							  return (((PointOfWorkCache.PowJobStatus)inJobStatusTuple.getFirst()).getWiCount() != (((PointOfWorkCache.PowJobStatus)inJobStatusTuple.getSecond()).getWiCount())
									  || ((PointOfWorkCache.PowJobStatus)inJobStatusTuple.getFirst()).isHasActiveAlarm() != (((PointOfWorkCache.PowJobStatus)inJobStatusTuple.getSecond()).isHasActiveAlarm()));
						  })
						  .map(inObject -> {
							  final Tuple inJobStatusTuple = (Tuple)inObject;
							  final PointOfWorkCache.PowJobStatus newStatus = (PointOfWorkCache.PowJobStatus)inJobStatusTuple.getFirst();

							  final JobStatusViewModel jobStatusViewModel = new JobStatusViewModel(newStatus.getPowGkey(),
									  newStatus.getJobStatusTypeEnum().getKey(),
									  getJobStatusTypeDesc(newStatus.getJobStatusTypeEnum()),
									  newStatus.getWiCount(), newStatus.isHasActiveAlarm());

							  return createJsonRpcMessage(OutboundMessageType.UPDATE_JOB_STATUS.toString(), jobStatusViewModel);
						  })
						  .subscribe(getObserver())
		);

		// Subscribe to Current and Next WQ updates
		addSubscription(_powCache.getPowCurrentAndNextWqObservable()
						  .filter(inObject -> {
							  final Tuple inPowCurrentWqTuple = (Tuple)inObject;
							  if (_panelController != null) {
								  return _panelController.getSelectedPowGkeysForOverview().contains(((PointOfWorkCache.PowCurrentAndNextWq)inPowCurrentWqTuple.getFirst()).getPowGkey());
							  } else {
								  return true;
							  }
						  })
						  .map(inObject -> {
							  final Tuple inPowCurrentWqTuple = (Tuple)inObject;
							  final Long powGkey = ((PointOfWorkCache.PowCurrentAndNextWq)inPowCurrentWqTuple.getFirst()).getPowGkey();
							  WorkQueueViewModel currentWq = getCurrentWqWithRemainingMoves(powGkey);
							  WorkQueueViewModel nextWq;
							  // With no current queue, both slots get empty placeholders and the
							  // next queue is not looked up.
							  if (currentWq == null) {
								  currentWq = WorkQueueViewModel.createEmptyWorkQueue(true, powGkey);
								  nextWq = WorkQueueViewModel.createEmptyWorkQueue(false, powGkey);
							  } else {
								  nextWq = getNextWqWithRemainingMoves(powGkey);
								  if (nextWq == null) {
									  nextWq = WorkQueueViewModel.createEmptyWorkQueue(false, powGkey);
								  }
							  }
							  final List<WorkQueueViewModel> queues = new ArrayList<>();
							  queues.add(currentWq);
							  queues.add(nextWq);
							  return createJsonRpcMessage(OutboundMessageType.UPDATE_WORK_QUEUE.toString(), queues);
						  })
						  .subscribe(getObserver())
		);
	}

	@SuppressWarnings("unused")
	protected void mouseDownLeftPow(@NotNull Map<String, Object> inPayload) {
		// Payload values come from the browser; qcGkey and wqGkey are cast to Integer, so any
		// other numeric type would throw ClassCastException.
		final IBaseCommand wiListCommand = (IBaseCommand)_requestContext.getBean("openWiListInWindowCommand");

		final Integer qcGkey = (Integer)inPayload.get("qcGkey");
		final Integer wqGkey = (Integer)inPayload.get("wqGkey");
		// A missing "isCurrent" means the current queue.
		boolean isCurrentWq = true;
		if (inPayload.get("isCurrent") != null) {
			isCurrentWq = (boolean)inPayload.get("isCurrent");
		}
		final String vesselVisitId = (String)inPayload.get("currentVesselVisitId");
		final String qcName = (String)inPayload.get("qcName");
		final String wqName = (String)inPayload.get("wqName");
		String jobStatusType = (String)inPayload.get("stageType");
		PowMonitorJobStatusTypeEnum jobStatusTypeEnum = null;
		// A missing "stageType" selects TO_GO.
		if(jobStatusType != null){
			jobStatusTypeEnum = PowMonitorJobStatusTypeEnum.getEnum(jobStatusType);
		} else {
			jobStatusTypeEnum = PowMonitorJobStatusTypeEnum.TO_GO;
		}
		// Missing gkeys are only logged; the command still executes without those attributes.
		if (qcGkey == null) {
			LOGGER.warn("mouseLeftClick, qcGkey is null");
		} else{
			wiListCommand.setAttribute(ControlConstants.POW_GKEY, qcGkey.longValue());
		}
		if (wqGkey == null) {
			LOGGER.warn("mouseLeftClick, wqGkey is null");
		} else {
			wiListCommand.setAttribute(ControlConstants.WQ_GKEY, wqGkey.longValue());
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Parameters for WI List View: [carrierVisitId=" + vesselVisitId +
					", qcGkey=" + qcGkey + ", qcName=" + qcName + ", wqGkey=" + wqGkey +
					", wqName=" + wqName + ", statusType=" + jobStatusTypeEnum + ", isCurrentQueue=" + isCurrentWq + "]");
		}
		wiListCommand.setAttribute(ControlConstants.CARRIER_VISIT_ID, vesselVisitId);
		wiListCommand.setAttribute(ControlConstants.POW_NAME, qcName);
		wiListCommand.setAttribute(ControlConstants.WQ_NAME, wqName);
		wiListCommand.setAttribute("powJobStatusTypeEnum", jobStatusTypeEnum);
		// Inverts isCurrent, so a click on the next queue asks the list to show the next queue.
		wiListCommand.setAttribute("showNextQueueForPow", !isCurrentWq);
		wiListCommand.execute(null);
	}

	protected CarinaPollingTimer createPollingTimer() {
		// Each timer tick calls sendPollingData.
		return new CarinaPollingTimer(_autoRefreshIntervalInSecs * 1000, new AbstractCarinaPollingTimerEventListener() {
			public void safePollingTimerActionPerformed(final CarinaUIEvent inEvent) {
				sendPollingData();
			}
		});
	}

	protected void setAutoRefreshIntervalInSecs() {
		// Yields 0 when the attribute is absent, which disables polling.
		_autoRefreshIntervalInSecs = AttributeUtils.getAttributeAsInteger(getInitialAttributes().get("autoRefreshIntervalInSecs"), 0);
	}

	@Nullable
	private WorkQueueViewModel getCurrentWqWithRemainingMoves(final Long inPowGkey) {
		final MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		final ValueHolder currentWqVh = _cacheBasedWorkFinder.findCurrentWorkQueue(_userContext, mc, inPowGkey);
		if (currentWqVh == null) {
			return null;
		}
		final int remainingMovesForWq = getRemainingMovesForWq(currentWqVh, mc);
		return getWorkQueueFromVh(currentWqVh, remainingMovesForWq, true);
	}

	@Nullable
	private static WorkQueueViewModel getCurrentWqWithRemainingMoves(final ValueObject inValueObject) {
		final ValueHolder currentWqVh = (ValueHolder)inValueObject.getFieldValue(ArgoBizMetafield.POINTOFWORK_CURRENT_WORK_QUEUE);
		Object moveCount = 0;
		if (currentWqVh != null) {
			moveCount = currentWqVh.getFieldValue(ArgoBizMetafield.WQ_MOVES_REMAINING);
		}
		return getWorkQueueFromVh(currentWqVh, moveCount, true);
	}

	@Nullable
	private static WorkQueueViewModel getNextWqWithRemainingMoves(final ValueObject inValueObject) {
		// Same as the current-queue variant but for POINTOFWORK_NEXT_WORK_QUEUE, marked as not
		// current.
		final ValueHolder nextWqVh = (ValueHolder)inValueObject.getFieldValue(ArgoBizMetafield.POINTOFWORK_NEXT_WORK_QUEUE);
		Object moveCount = 0;
		if (nextWqVh != null) {
			moveCount = nextWqVh.getFieldValue(ArgoBizMetafield.WQ_MOVES_REMAINING);
		}
		return getWorkQueueFromVh(nextWqVh, moveCount, false);
	}

	@Nullable
	private WorkQueueViewModel getNextWqWithRemainingMoves(final Long inPowGkey) {
		final MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		final ValueHolder currentWqVh = _cacheBasedWorkFinder.findCurrentWorkQueue(_userContext, mc, inPowGkey);
		if (currentWqVh == null) {
			return null;
		}
		ValueHolder nextWq = _cacheBasedWorkFinder.findNextWorkQueue(_userContext, mc,
				currentWqVh.getEntityPrimaryKey(), true);
		final int remainingMovesForWq = getRemainingMovesForWq(nextWq, mc);
		if (remainingMovesForWq == 0) {
			return WorkQueueViewModel.createEmptyWorkQueue(false, inPowGkey);
		}
		return getWorkQueueFromVh(nextWq, remainingMovesForWq, false);
	}

	protected void addSubscription(Subscription inSubscription) {
		// Requires _subscriptions, which realized() creates.
		_subscriptions.add(inSubscription);
	}

	protected void sendPowData() {
		// Sends an immutable copy, so later changes to the field are not seen by the payload.
		sendData(OutboundMessageType.INIT_POW_MONITOR.toString(), getPointOfWorkViewData());
	}

	protected void sendPollingData() {
		List<List<Long>> allRates = null;
		// Any exception while reading rates is logged and this tick sends nothing; a null result
		// (no selected POWs) also sends nothing.
		try {
			allRates = getRates();
		} catch (Exception inE) {
			LOGGER.error("Error while getting Rates :" + inE);
			return;
		}
		if (allRates == null) {
			return;
		}
		sendData(OutboundMessageType.UPDATE_RATES.toString(), allRates);
	}

	@Nullable
	private List<List<Long>> getRates() {
		final List<List<Long>> allRates = new ArrayList<>();
		List<ValueObject> valueObjects;
		if (_panelController != null) {
			List<Long> powGkeys = _panelController.getSelectedPowGkeysForOverview();
			if (powGkeys.isEmpty()) {
				return null;
			}
			_powMonitorOverviewValuesProvider.setSelectedGkeys(powGkeys);
			valueObjects = _powMonitorOverviewValuesProvider.getValueObjects();
		} else {
			valueObjects = _powMonitorOverviewValuesProvider.getValueObjects();
		}
		for (final ValueObject valueObject : valueObjects) {
			final List<Long> rates = new ArrayList<>();
			final Long powGkey = (Long)valueObject.getEntityPrimaryKey();
			final Long targetRate = (Long)valueObject.getFieldValue(ArgoBizMetafield.POINTOFWORK_TARGET_RATE);
			final Long currentRate = (Long)valueObject.getFieldValue(ArgoBizMetafield.POINTOFWORK_CURRENT_RATE);
			final Long averageRate = (Long)valueObject.getFieldValue(ArgoBizMetafield.POINTOFWORK_AVERAGE_RATE);
			rates.add(powGkey);
			rates.add(averageRate != null ? averageRate : 0);
			rates.add(targetRate != null ? targetRate : 0);
			rates.add(currentRate != null ? currentRate : 0);
			allRates.add(rates);
		}
		return allRates;
	}

	public void refreshPowMonitor() {
		// Before realization the provider and subscriptions do not exist, so refresh requests are
		// ignored.
		if (!isRealized()) {
			return;
		}
		sendPowData();
	}

	/**
	 * With a panel, rows follow the selection order and drop gkeys the provider did not return;
	 * for example, selection [7, 3, 9] with values for 3 and 7 gives the order 7, 3. An empty
	 * selection gives an empty list.
	 */
	protected List<PointOfWorkViewModel> getPointOfWorkViewData() {
		if (_panelController != null) {
			final List<Long> powGkeys = _panelController.getSelectedPowGkeysForOverview();
			if (powGkeys.isEmpty()) {
				_pointOfWorkViewModels = ImmutableList.of();
			} else {
			_powMonitorOverviewValuesProvider.setSelectedGkeys(powGkeys);
			final List<ValueObject> valueObjects = _powMonitorOverviewValuesProvider.getValueObjects();
			// Sort the pows in the order they were selected in the panel
			final Map<Long, ValueObject> vaoMap = new HashMap<>(valueObjects.size());
			valueObjects.forEach(inValueObject -> vaoMap.put((Long)inValueObject.getEntityPrimaryKey(), inValueObject));
			final List<ValueObject> sortedList = new ArrayList<>(valueObjects.size());
			powGkeys.stream().filter(vaoMap::containsKey).forEach((final Long inKey) -> sortedList.add(vaoMap.get(inKey)));
			_pointOfWorkViewModels = createPowViewModel(sortedList);
			}
		} else {
			// Without a panel, the provider is queried only while the cached list is null or
			// empty.
			if (_pointOfWorkViewModels == null || _pointOfWorkViewModels.isEmpty()) {
				_pointOfWorkViewModels = createPowViewModel(_powMonitorOverviewValuesProvider.getValueObjects());
			}
		}
		return ImmutableList.copyOf(_pointOfWorkViewModels);
	}

	@NotNull
	protected List<PointOfWorkViewModel> createPowViewModel(final List<ValueObject> inValueObjectList) {
		final List<PointOfWorkViewModel> pows = new ArrayList<>();
		for (final ValueObject vao : inValueObjectList) {
			final Long powGkey = (Long)vao.getEntityPrimaryKey();
			final ValueHolder powVhFromCache = (ValueHolder)_powCache.getCachedEntityMap().get(powGkey);
			if (powVhFromCache == null) {
				continue;
			}
			final String powName = (String)powVhFromCache.getFieldValue(ArgoField.POINTOFWORK_NAME);
			final Long targetRate = (Long)vao.getFieldValue(ArgoBizMetafield.POINTOFWORK_TARGET_RATE);
			final Long currentRate = (Long)vao.getFieldValue(ArgoBizMetafield.POINTOFWORK_CURRENT_RATE);
			final Long averageRate = (Long)vao.getFieldValue(ArgoBizMetafield.POINTOFWORK_AVERAGE_RATE);
			final WorkQueueViewModel currentWq;
			if (vao.isFieldPresent(ArgoBizMetafield.POINTOFWORK_CURRENT_WORK_QUEUE)) {
				currentWq = getCurrentWqWithRemainingMoves(vao);
			} else {
				currentWq = getCurrentWqWithRemainingMoves(powGkey);
			}
			final WorkQueueViewModel nextWq;
			if (vao.isFieldPresent(ArgoBizMetafield.POINTOFWORK_NEXT_WORK_QUEUE)) {
				nextWq = getNextWqWithRemainingMoves(vao);
			} else {
				nextWq = getNextWqWithRemainingMoves(powGkey);
			}
			final List<JobStatusViewModel> jobStatuseViewModels;
			if (vao.isFieldPresent(ArgoBizMetafield.POINTOFWORK_JOB_STATUS)) {
				jobStatuseViewModels = getJobStatuses(vao);
			} else {
				jobStatuseViewModels = getJobStatuses(powGkey);
			}

			// These asserts are active only with assertions enabled.
			assert powName != null;
			assert powGkey != null;

            pows.add(createPointOfWorkViewModel(powGkey, powName, targetRate, currentRate, averageRate, currentWq, nextWq, jobStatuseViewModels));
		}
		return pows;
    }

	@NotNull
    protected PointOfWorkViewModel createPointOfWorkViewModel(Long inPowGkey, String inPowName, Long inTargetRate,
                                                              Long inCurrentRate, Long inAverageRate,
                                                              WorkQueueViewModel inCurrentWq, WorkQueueViewModel inNextWq,
                                                              List<JobStatusViewModel> inJobStatuseViewModels) {
		// Null rates become 0 in the model; productivity receives the raw values, and
		// getProductivity also treats null as 0.
		return new PointOfWorkViewModel(inPowGkey, inPowName,
				inTargetRate != null ? inTargetRate : 0,
				inCurrentRate != null ? inCurrentRate : 0,
				inAverageRate != null ? inAverageRate : 0,
				inCurrentWq, inNextWq, inJobStatuseViewModels, getProductivity(inTargetRate, inCurrentRate), Collections.emptyList());
    }

	/**
	 * Returns a list, possibly empty, in _powMonitorJobStatusTypeEnumList order; a status missing
	 * from the cache map is logged and left out. It fetches the cache with a freshly read user
	 * context rather than _userContext.
	 */
	@Nullable private List<JobStatusViewModel> getJobStatuses(final Long inPowGkey) {
		final List<JobStatusViewModel> jobStatuseViewModels = new ArrayList<>();
		final IPointOfWorkCache powCache = _cacheBasedWorkFinder.getPowCache(FrameworkPresentationUtils.getUserContext());

		for (final PowMonitorJobStatusTypeEnum jobStatusTypeEnum : _powMonitorJobStatusTypeEnumList) {
			final String jobStatusKey = jobStatusTypeEnum.getKey();
			final String jobStatusDesc = getJobStatusTypeDesc(jobStatusTypeEnum);
			final PointOfWorkCache.PowJobStatus powJobStatus = (PointOfWorkCache.PowJobStatus)powCache.getPowJobStatusMap().get(Tuple.create(inPowGkey, jobStatusTypeEnum));
			if(powJobStatus != null) {
				jobStatuseViewModels.add(new JobStatusViewModel(powJobStatus.getPowGkey(), jobStatusKey, jobStatusDesc,
						powJobStatus.getWiCount(), powJobStatus.isHasActiveAlarm()));
			} else{
				LOGGER.warn("getJobStatuses: PowJobStatus null for [PowGkey=" + inPowGkey + " and jobStatus[" + jobStatusTypeEnum + "]");
			}
		}
		return jobStatuseViewModels;
	}

	@Nullable
	private static List<JobStatusViewModel> getJobStatuses(final ValueObject inValueObject) {
		// Returns null when the field holds no array. Each holder is a flex record: STRING1 holds
		// the enum, LONG1 the count as an Integer, LONG2 the POW gkey and BOOLEAN1 the alarm flag;
		// a null count becomes 0 and a null alarm becomes false.
		final ValueHolder[] jobStatusVhArray = (ValueHolder[])inValueObject.getFieldValue(ArgoBizMetafield.POINTOFWORK_JOB_STATUS);
		if (jobStatusVhArray == null) {
			return null;
		}
		List<JobStatusViewModel> jobStatuseViewModels = new ArrayList<>();
		for (final ValueHolder valueHolder : jobStatusVhArray) {
			final PowMonitorJobStatusTypeEnum jobStatusTypeEnum = (PowMonitorJobStatusTypeEnum)valueHolder.getFieldValue(FrameworkFlexBizMetafield.FLEX_FIELD_STRING1);
			assert jobStatusTypeEnum != null;
			final String jobStatusKey = jobStatusTypeEnum.getKey();
			final String jobStatusDesc = getJobStatusTypeDesc(jobStatusTypeEnum);

			Integer count = (Integer)valueHolder.getFieldValue(FrameworkFlexBizMetafield.FLEX_FIELD_LONG1);
			count = count != null ? count : 0;

			Long powGkey = (Long)valueHolder.getFieldValue(FrameworkFlexBizMetafield.FLEX_FIELD_LONG2);
			Boolean inAlert = (Boolean)valueHolder.getFieldValue(FrameworkFlexBizMetafield.FLEX_FIELD_BOOLEAN1);
			inAlert = inAlert != null ? inAlert : false;
			jobStatuseViewModels.add(new JobStatusViewModel(powGkey, jobStatusKey, jobStatusDesc, count, inAlert));
		}
		return jobStatuseViewModels;
	}

	/**
	 * Yellow is 75% and red is 50% of the target, rounded; a target of 30 gives 22.5→23 and 15. A
	 * null rate counts as 0.
	 */
	protected static ProductivityViewModel getProductivity(final Long inTargetRate, final Long inCurrentRate) {
		final int targetRate = inTargetRate != null ? inTargetRate.intValue() : 0;
		final float yellowThreshold = (float)(targetRate* 0.75);
		final float redThreshold = (float)(targetRate * 0.5);
		final int currentRate = inCurrentRate != null ? inCurrentRate.intValue() : 0;
		return new ProductivityViewModel(targetRate, Math.round(yellowThreshold), Math.round(redThreshold), currentRate);
	}

	@Nullable
	private static WorkQueueViewModel getWorkQueueFromVh(final ValueHolder inWqVh, final Object inMovesRemaining, boolean inIsCurrent) {
		if (inWqVh != null) {
			final Long primaryKey = (Long)inWqVh.getEntityPrimaryKey();
			final String wqName = (String)inWqVh.getFieldValue(MovesField.WQ_NAME);
			final WqTypeEnum wqTypeEnum = (WqTypeEnum)inWqVh.getFieldValue(MovesField.WQ_TYPE);
			final String wqType = wqTypeEnum != null ? wqTypeEnum.getKey() : "UNKNOWN";
			final Integer movesRemaining = (Integer)inMovesRemaining;
			final int movesRemInt = movesRemaining != null ? movesRemaining.intValue() : 0;
			final Long powGkey = (Long)inWqVh.getFieldValue(MovesCompoundField.WQ_SHIFT_POW);
			if (powGkey == null) {
				LOGGER.error("getWorkQueueFromVh: The POW gkey for Work Queue[" + wqName + "] is null");
			}
			final String currentCarrierVisitId = (String)inWqVh.getFieldValue(MovesField.WQ_POS_LOC_ID);

			assert wqName != null;
			assert primaryKey != null;
			assert powGkey != null;

			return new WorkQueueViewModel(primaryKey, wqName, wqType, movesRemInt, false, powGkey, inIsCurrent, currentCarrierVisitId);
		}
		return null;
	}

	@Override
	public void dispose() {
		if (_subscriptions != null) {
			_subscriptions.unsubscribe();
		}
		if (_pollingTimer != null) {
			_pollingTimer.stop();
			_pollingTimer = null;
		}
		super.dispose();
	}

	/**
	 * A null queue gives 0 without running a query; otherwise the remaining-WIs query is narrowed
	 * to WIs whose work queue equals this queue's key.
	 */
	private int getRemainingMovesForWq(final ValueHolder inWorkQueueVh, final MessageCollector inMc) {
		if (inWorkQueueVh == null) {
			return 0;
		}
		DomainQuery dq = _workFinderQueryProvider.getRemainingWisQueryForQc().addDqPredicate(
				PredicateFactory.eq(MovesField.WI_WORK_QUEUE, inWorkQueueVh.getEntityPrimaryKey()));
		return _cacheBasedWorkFinder.findCountByDomainQuery(_userContext, inMc, dq);
	}

	/**
	 * The first call for a key translates and stores the text; later calls from any instance reuse
	 * the text stored by that first call.
	 */
	private static String getJobStatusTypeDesc(PowMonitorJobStatusTypeEnum inJobStatusTypeEnum){
		if(_jobStatusTypeKeyDescMap.containsKey(inJobStatusTypeEnum.getKey())){
			return _jobStatusTypeKeyDescMap.get(inJobStatusTypeEnum.getKey());
		}
		final String description = FrameworkPresentationUtils.getTranslation(inJobStatusTypeEnum.getDescriptionPropertyKey());
		_jobStatusTypeKeyDescMap.put(inJobStatusTypeEnum.getKey(), description);
		return description;
	}

	/**
	 * Built once and reused. Only MOUSE_DOWN_LEFT_POW is handled and other message types are
	 * ignored; the payload must be a Map, or the cast throws.
	 */
	protected BiConsumer<String, Object> getInboundMessageHandler() {
		if (_messageHandler == null) {
			_messageHandler = (inInBoundMessageType, inPayload) -> {
				if (inInBoundMessageType.equals(InboundMessageType.MOUSE_DOWN_LEFT_POW.toString())) {
					LogUtils.forceLogAtInfo(LOGGER, InboundMessageType.MOUSE_DOWN_LEFT_POW.toString());
					mouseDownLeftPow((Map<String, Object>)inPayload);
				}
			};
		}
		return _messageHandler;
	}

	protected Date getShiftStartTime(){
		return _shiftStartTime;
	}

	/**
	 * Built once on first use; the two view model types are serialized through
	 * CompressibleModelTypeAdapter.
	 */
	protected Gson getGson() {
		if (_gson == null) {
			_gson = new GsonBuilder()
					.registerTypeAdapter(AscMoveViewModel.class, new CompressibleModelTypeAdapter())
					.registerTypeAdapter(JobStatusViewModel.class, new CompressibleModelTypeAdapter())
					// Maps POJO fields with underscores in their names without needing GSON annotations.
					.setFieldNamingStrategy(CarinaFieldNamingStrategy.UNDERSCORE_FIELD_NAMING_STRATEGY)
					.create();
		}
		return _gson;
	}

	/**
	 * Returns the field itself, not a copy; it is null until initialize() runs.
	 */
	public List<PointOfWorkViewModel> getPointOfWorkViewModels() {
		return _pointOfWorkViewModels;
	}

	/**
	 * Replaces the default set in initialize(), which was two hours before that call.
	 */
	public void setShiftStartTime(Date inShiftStartTime){
		_shiftStartTime = inShiftStartTime;
	}
}
