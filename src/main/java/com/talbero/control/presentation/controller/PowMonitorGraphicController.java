/*
 * Drives a browser-side graphic monitor of points of work over a websocket view. When the view is
 * realized, initialize sets up the overview value provider, the work finder and the point-of-work
 * cache. sendPowData then pushes an initial list of point-of-work models, and startPollingTimer
 * may start a timer that pushes rate updates. Two cache observables feed job-status and work-queue
 * changes to the client while the view lives. Inbound mouse messages either open a work
 * instruction list command or send the remaining work instructions of a current work queue. When a
 * panel controller is present, its selected point-of-work gkeys filter every outbound path, and
 * dispose unsubscribes the streams and stops the timer.
 */
package com.talbero.control.presentation.controller;

import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talbero.argo.ArgoBizMetafield;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.PowMonitorJobStatusTypeEnum;
import com.talbero.carina.rest.constant.CarinaFieldNamingStrategy;
import com.talbero.control.portal.PowMonitorOverviewValuesProvider;
import com.talbero.control.portal.util.ControlConstants;
import com.talbero.control.presentation.model.WorkEntitiesModelBuilder;
import com.talbero.control.presentation.panel.PowMonitorPanelController;
import com.talbero.control.presentation.ui.view.AscMoveModel;
import com.talbero.control.presentation.ui.view.JobStatusModel;
import com.talbero.control.presentation.ui.view.PointOfWorkModel;
import com.talbero.control.presentation.ui.view.WorkInstructionModel;
import com.talbero.control.presentation.ui.view.WorkQueueModel;
import com.talbero.framework.FrameworkFlexBizMetafield;
import com.talbero.framework.metafields.IMetafieldDictionary;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.portal.AttributeUtils;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.Tuple;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.presentation.FrameworkPresentationUtils;
import com.talbero.framework.presentation.command.IBaseCommand;
import com.talbero.framework.presentation.context.PresentationContextUtils;
import com.talbero.framework.presentation.context.RequestContext;
import com.talbero.framework.presentation.graphic.AbstractGraphicWsController;
import com.talbero.framework.presentation.graphic.IGraphicWsView;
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
import com.talbero.inventory.portal.IWorkFinderQueryProvider;
import com.talbero.ngpc.portal.YardStoreHelper;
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

@SuppressWarnings({"serial", "unchecked"})
public class PowMonitorGraphicController extends AbstractGraphicWsController {


    protected PowMonitorOverviewValuesProvider _powMonitorOverviewValuesProvider;
    protected List<PointOfWorkModel> _pointOfWorkModels;
    protected final SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", new Locale("en", "US"));

    private List<PowMonitorJobStatusTypeEnum> _powMonitorJobStatusTypeEnumList;
    // Static, so it is shared by every instance of this controller: each job status key is
    // translated once by getJobStatusTypeDesc and the stored text is reused from then on.
    private static Map<String, String> _jobStatusTypeKeyDescMap = new HashMap<>();

    private IWorkFinderQueryProvider _workFinderQueryProvider;
    private ICacheBasedWorkFinder _cacheBasedWorkFinder;

    protected CarinaPollingTimer _pollingTimer;
    protected boolean _autoRefreshEnabled;
    protected Integer _autoRefreshIntervalInSecs;
    protected PowMonitorPanelController _panelController;
    private CompositeSubscription _subscriptions;
    protected WorkEntitiesModelBuilder _workEntitiesModelBuilder;
    private UserContext _userContext;
    private IPointOfWorkCache _powCache;
    private Date _shiftStartTime;

    private static final Logger LOGGER = Logger.getLogger(PowMonitorGraphicController.class);

    // Each constant's toString is the message type string passed to sendData or
    // createJsonRpcMessage, so the client must match these exact names.
    protected enum OutboundMessageType {
        INIT_POW_MONITOR, UPDATE_WORK_QUEUE, UPDATE_JOB_STATUS, UPDATE_RATES, INIT_CURRENT_WQ_WORK_INSTRUCTIONS
    }

    // Order matters: initialize sets the provider, cache and panel controller that sendPowData
    // reads, and startPollingTimer reads the initial attributes only after the first data has gone
    // out.
    @Override
    public void realized() {
        super.realized();
        initialize();
        sendPowData();
        startPollingTimer();
    }


    public void initialize() {
        YardStoreHelper yardStoreHelper = (YardStoreHelper) PortalApplicationContext.getBean("yardStoreHelper");

        // Subscriptions.from() with no arguments gives an empty composite; it must exist before
        // subscribeToLiveUpdates runs, because addSubscription adds to it.
        _subscriptions = Subscriptions.from();
        _workEntitiesModelBuilder = (WorkEntitiesModelBuilder) PresentationContextUtils.getRequestContext().getBean("workEntitiesModelBuilder");
        // When the yard store has no parallel buffer block, AT_PARALLEL_BUFFER is removed; this
        // list sets which statuses getJobStatuses(Long) looks up and in what order.
        if (yardStoreHelper.hasParallelBufferBlock(YardPresentationUtils.getYardStore())) {
            _powMonitorJobStatusTypeEnumList = PowMonitorJobStatusTypeEnum.getEnumList();
        } else {
            List<PowMonitorJobStatusTypeEnum> enumList = PowMonitorJobStatusTypeEnum.getEnumList();
            _powMonitorJobStatusTypeEnumList = enumList.stream().filter(inPowMonitorJobStatusTypeEnum -> inPowMonitorJobStatusTypeEnum != PowMonitorJobStatusTypeEnum.AT_PARALLEL_BUFFER).collect(Collectors.toList());
        }

        setLayoutParameters();

        // The parent command's "controller" attribute is kept only if it is a
        // PowMonitorPanelController; when it is not, _panelController stays null and every point
        // of work passes the selection filters below.
        if (getExposedAttributes().get("parent") != null) {
            IBaseCommand command = ((IBaseCommand) getExposedAttributes().get("parent"));
            if (command != null) {
                Object controller = command.getAttribute("controller");
                if (controller instanceof PowMonitorPanelController) {
                    _panelController = (PowMonitorPanelController) controller;
                }
            }
        }

        RequestContext requestContext = PresentationContextUtils.getRequestContext();
        assert requestContext != null;
        IMetafieldDictionary mfdDictionary = requestContext.getIMetafieldDictionary();
        // The viewable fields of this table decide which overview fields the provider loads, and
        // so whether the current queue, next queue and job status fields are present in each value
        // object.
        TableVariform tableVariform = FrameworkPresentationUtils.findTable("TABLE_OVERVIEW_POW_MONITOR_GRAPHIC");
        ITableDefinition tableDefinition = new DefaultTableDefinition(tableVariform);

        MetafieldIdList inOverviewFields = tableDefinition.getViewableFields(requestContext);
        _powMonitorOverviewValuesProvider = new PowMonitorOverviewValuesProvider(requestContext.getUserContext(), mfdDictionary, inOverviewFields);
        _pointOfWorkModels = new ArrayList<>();
        _workFinderQueryProvider = (IWorkFinderQueryProvider) PortalApplicationContext.getBean("workFinderQueryProvider");
        _cacheBasedWorkFinder = (ICacheBasedWorkFinder) PortalApplicationContext.getBean("cacheBasedWorkFinder");

        //Set the shift start time 2 hours before the current time
        Calendar cal = Calendar.getInstance();
        // Read only through getShiftStartTime and can be replaced through setShiftStartTime; for
        // example, a view realized at 14:30 gets 12:30 of the same day.
        _shiftStartTime = DateUtils.addHours(cal.getTime(), -2);

        _userContext = FrameworkPresentationUtils.getUserContext();
        // This cache instance backs both live-update streams and the name lookup in
        // getPointOfWorkModels, so it must be set before subscribeToLiveUpdates is called.
        _powCache = _cacheBasedWorkFinder.getPowCache(_userContext);

        subscribeToLiveUpdates();
    }

    private void setLayoutParameters() {
        //Size the enclosing border layout of the graphic view
        if (getView() instanceof ZkWebSocketController) {
            // The wrapped view's grandparent component must be a Borderlayout; any other component
            // there makes this cast throw.
            Borderlayout borderLayout = (Borderlayout) ((ZkScriptWrapper) ((ZkWebSocketController) getView()).getView()).getParent().getParent();
            borderLayout.setVflex("min");
            borderLayout.setHflex("1");
            borderLayout.setHeight("420px");
        }
    }

    private void subscribeToLiveUpdates() {

        //Send live updates for changes in job status counts or alarms
        addSubscription(_powCache.getPowJobStatusObservable().filter(tuple -> {
            Tuple<PointOfWorkCache.PowJobStatus, PointOfWorkCache.PowJobStatus> inJobStatusTuple = (Tuple<PointOfWorkCache.PowJobStatus, PointOfWorkCache.PowJobStatus>) tuple;
            // Status changes pass only for points of work in the panel's current selection, which
            // is read on each event, so later selection changes take effect without resubscribing.
            if (_panelController != null) {
                return _panelController.getSelectedPowGkeysForOverview().contains(inJobStatusTuple.getFirst().getPowGkey());
            } else {
                return true;
            }
        }).filter(tuple -> {
            Tuple<PointOfWorkCache.PowJobStatus, PointOfWorkCache.PowJobStatus> inJobStatusTuple = (Tuple<PointOfWorkCache.PowJobStatus, PointOfWorkCache.PowJobStatus>) tuple;
            // Events where neither the WI count nor the alarm flag changed are dropped; for
            // example, a count of 5 to 5 with the alarm false to false is dropped, while 5 to 6
            // passes.
            return inJobStatusTuple.getFirst().getWiCount() != inJobStatusTuple.getSecond().getWiCount()
                    || inJobStatusTuple.getFirst().isHasActiveAlarm() != inJobStatusTuple.getSecond().isHasActiveAlarm();
        }).map(tuple -> {
            Tuple<PointOfWorkCache.PowJobStatus, PointOfWorkCache.PowJobStatus> inJobStatusTuple = (Tuple<PointOfWorkCache.PowJobStatus, PointOfWorkCache.PowJobStatus>) tuple;

            // The first tuple element is taken as the new status; its key, its cached translated
            // description, its count, its gkey and its alarm flag go out as a single
            // UPDATE_JOB_STATUS message.
            PointOfWorkCache.PowJobStatus newStatus = inJobStatusTuple.getFirst();
            JobStatusModel jobStatusModel = _workEntitiesModelBuilder.createJobStatusModel(newStatus.getJobStatusTypeEnum().getKey(),
                    getJobStatusTypeDesc(newStatus.getJobStatusTypeEnum()),
                    newStatus.getWiCount(),
                    newStatus.getPowGkey(),
                    newStatus.isHasActiveAlarm());
            return createJsonRpcMessage(OutboundMessageType.UPDATE_JOB_STATUS.toString(), jobStatusModel);
        }).subscribe(getObserver()));

        //Send live updates for any changes in current and next work queues
        addSubscription(_powCache.getPowCurrentAndNextWqObservable().filter(tuple -> {
            Tuple<PointOfWorkCache.PowCurrentAndNextWq, PointOfWorkCache.PowCurrentAndNextWq> inPowCurrentWqTuple = (Tuple<PointOfWorkCache.PowCurrentAndNextWq, PointOfWorkCache.PowCurrentAndNextWq>) tuple;
            if (_panelController != null) {
                // This stream has no change filter, so every selected event leads to a full
                // rebuild of both queues.
                return _panelController.getSelectedPowGkeysForOverview().contains(inPowCurrentWqTuple.getFirst().getPowGkey());
            } else {
                return true;
            }
        }).map(tuple -> {
            Tuple<PointOfWorkCache.PowCurrentAndNextWq, PointOfWorkCache.PowCurrentAndNextWq> inPowCurrentWqTuple = (Tuple<PointOfWorkCache.PowCurrentAndNextWq, PointOfWorkCache.PowCurrentAndNextWq>) tuple;
            // Only the point-of-work gkey is taken from the tuple; both queues are then read again
            // from the work finder instead of from the tuple's contents.
            List<WorkQueueModel> queues = getCurrentAndNextWorkQueueModels(inPowCurrentWqTuple);
            return createJsonRpcMessage(OutboundMessageType.UPDATE_WORK_QUEUE.toString(), queues);
        }).subscribe(getObserver()));

    }

    private void startPollingTimer() {
        // A missing autoRefresh attribute means false, and setAutoRefreshIntervalInSecs defaults
        // the interval to 0, so by default no timer is created.
        _autoRefreshEnabled = AttributeUtils.getAttributeAsBooleanOrDefault(getInitialAttributes().get("autoRefresh"), false);
        setAutoRefreshIntervalInSecs();
        // Both conditions are needed; for example, an interval of 30 gives a timer that first
        // fires after 30000 ms and then repeats at the 30000 ms period passed to its constructor.
        if (_autoRefreshEnabled && _autoRefreshIntervalInSecs > 0) {
            _pollingTimer = createPollingTimer();
            _pollingTimer.setInitialDelay(_autoRefreshIntervalInSecs * 1000);
            _pollingTimer.setRepeats(true);
        }
        if (_pollingTimer != null) {
            _pollingTimer.start();
        }
    }

    // Always returns two entries, current first and then next; when the point of work has no
    // current queue, both are empty placeholders and no next queue is looked up.
    @NotNull
    public List<WorkQueueModel> getCurrentAndNextWorkQueueModels(Tuple<PointOfWorkCache.PowCurrentAndNextWq, PointOfWorkCache.PowCurrentAndNextWq> inPowCurrentWqTuple) {
        Long powGkey = inPowCurrentWqTuple.getFirst().getPowGkey();
        WorkQueueModel currentWq = getCurrentWqWithRemainingMoves(powGkey);
        WorkQueueModel nextWq;

        if (currentWq == null) {
            //Create an empty current work queue
            currentWq = WorkQueueModel.createEmptyWorkQueue(true, powGkey);
            //Create an empty next work queue
            nextWq = WorkQueueModel.createEmptyWorkQueue(false, powGkey);
        } else {
            //Get the next work queue with moves for the updated point of work gkey
            nextWq = getNextWqWithRemainingMoves(powGkey);
            if (nextWq == null) {
                //Create an empty next work queue
                nextWq = WorkQueueModel.createEmptyWorkQueue(false, powGkey);
            }
        }
        List<WorkQueueModel> queues = new ArrayList<>();
        queues.add(currentWq);
        queues.add(nextWq);
        return queues;
    }

    // Answers a client click: the payload's powGkey identifies the point of work, and its current
    // queue's remaining work instructions are sent in ascending estimated move time.
    private void mouseDownOpenCurrentWQ(Map<String, Object> inPayload) {
        Long powGkey = AttributeUtils.getAttributeAsLong(inPayload.get("powGkey"), null);
        if (powGkey == null) {
            //If Pow Gkey is null, then current work queue cannot be determined
            return;
        }

        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        ValueHolder currentWqVh = _cacheBasedWorkFinder.findCurrentWorkQueue(_userContext, mc, powGkey);
        if (currentWqVh == null) {
            //Nothing to send without a current work queue
            return;
        }

        //Send current work queue remaining moves
        List<ValueHolder> remainingMoves = getRemainingMovesForWq(currentWqVh, mc);
        List<WorkInstructionModel> remainingWiModels = getRemainingWorkInstructionModels(remainingMoves);
        sendData(OutboundMessageType.INIT_CURRENT_WQ_WORK_INSTRUCTIONS.toString(), remainingWiModels);

    }

    // Keeps the input order, so the move time ordering of the query carries through to the client.
    private List<WorkInstructionModel> getRemainingWorkInstructionModels(@NotNull List<ValueHolder> inRemainingMoves) {
        List<WorkInstructionModel> remainingWiModels = new ArrayList<>();
        inRemainingMoves.forEach(inWi -> {
            WorkInstructionModel wiModel = _workEntitiesModelBuilder.createWorkInstructionModelFromVh(inWi);
            remainingWiModels.add(wiModel);
        });
        return remainingWiModels;
    }

    // Copies the clicked queue's details from the payload into the WI list command and executes
    // it. A missing isCurrent means the current queue, so showNextQueueForPow gets the negation. A
    // missing stageType means TO_GO. Missing qc or wq gkeys are only logged: those attributes stay
    // unset and the command still runs.
    protected void mouseDownLeftPow(@NotNull Map<String, Object> inPayload) {
        IBaseCommand wiListCommand = (IBaseCommand) _requestContext.getBean("openWiListInWindowCommand");
        Long qcGkey = AttributeUtils.getAttributeAsLong(inPayload.get("qcGkey"), null);
        Long wqGkey = AttributeUtils.getAttributeAsLong(inPayload.get("wqGkey"), null);
        boolean isCurrentWq = true;
        if (inPayload.get("isCurrent") != null) {
            // The payload value must be a Boolean; any other type makes this cast throw.
            isCurrentWq = (boolean) inPayload.get("isCurrent");
        }

        String vesselVisitId = (String) inPayload.get("currentVesselVisitId");
        String qcName = (String) inPayload.get("qcName");
        String wqName = (String) inPayload.get("wqName");
        String jobStatusType = (String) inPayload.get("stageType");

        PowMonitorJobStatusTypeEnum jobStatusTypeEnum;
        if (jobStatusType != null) {
            //Get the power monitor job type enum based on the key
            jobStatusTypeEnum = PowMonitorJobStatusTypeEnum.getEnum(jobStatusType);
        } else {
            //Default job type
            jobStatusTypeEnum = PowMonitorJobStatusTypeEnum.TO_GO;
        }


        if (qcGkey == null) {
            LOGGER.warn("mouseLeftClick, qcGkey is null");
        } else {
            wiListCommand.setAttribute(ControlConstants.POW_GKEY, qcGkey);
        }

        if (wqGkey == null) {
            LOGGER.warn("mouseLeftClick, wqGkey is null");
        } else {
            wiListCommand.setAttribute(ControlConstants.WQ_GKEY, wqGkey);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Parameters for WI List View: [carrierVisitId=" + vesselVisitId + ", qcGkey=" + qcGkey + ", qcName=" + qcName + ", wqGkey=" + wqGkey + ", wqName=" + wqName + ", statusType=" + jobStatusTypeEnum + ", isCurrentQueue=" + isCurrentWq + "]");
        }

        wiListCommand.setAttribute(ControlConstants.CARRIER_VISIT_ID, vesselVisitId);
        wiListCommand.setAttribute(ControlConstants.POW_NAME, qcName);
        wiListCommand.setAttribute(ControlConstants.WQ_NAME, wqName);
        wiListCommand.setAttribute("powJobStatusTypeEnum", jobStatusTypeEnum);
        wiListCommand.setAttribute("showNextQueueForPow", !isCurrentWq);
        wiListCommand.execute(null);
    }

    // Each tick pushes rates only; queues and job statuses reach the client through the cache
    // subscriptions instead.
    protected CarinaPollingTimer createPollingTimer() {
        return new CarinaPollingTimer(_autoRefreshIntervalInSecs * 1000, new AbstractCarinaPollingTimerEventListener() {

            @Override
            public void safePollingTimerActionPerformed(CarinaUIEvent inEvent) {
                sendPollingData();
            }
        });
    }

    protected void setAutoRefreshIntervalInSecs() {
        // A missing attribute gives 0, which keeps startPollingTimer from creating a timer.
        _autoRefreshIntervalInSecs = AttributeUtils.getAttributeAsInteger(getInitialAttributes().get("autoRefreshIntervalInSecs"), 0);
    }

    // Queries the cache-based finder for the point of work's current queue and returns null when
    // it has none, which makes the caller fall back to empty placeholders.
    @Nullable
    private WorkQueueModel getCurrentWqWithRemainingMoves(Long inPowGkey) {
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        ValueHolder currentWqVh = _cacheBasedWorkFinder.findCurrentWorkQueue(_userContext, mc, inPowGkey);

        if (currentWqVh == null) {
            return null;
        }

        List<ValueHolder> remainingMovesForWq = getRemainingMovesForWq(currentWqVh, mc);

        return _workEntitiesModelBuilder.createWorkQueueModelFromVh(currentWqVh, remainingMovesForWq, true);
    }

    @Nullable
    private WorkQueueModel getCurrentWqWithRemainingMoves(ValueObject inValueObject) {
        // Takes the current queue from the overview field rather than from the finder; if that
        // field holds null, the remaining-move list is empty and the builder is handed a null
        // holder.
        ValueHolder currentWqVh = (ValueHolder) inValueObject.getFieldValue(ArgoBizMetafield.POINTOFWORK_CURRENT_WORK_QUEUE);

        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        List<ValueHolder> remainingMovesForWq = getRemainingMovesForWq(currentWqVh, mc);

        return _workEntitiesModelBuilder.createWorkQueueModelFromVh(currentWqVh, remainingMovesForWq, true);
    }

    @Nullable
    private WorkQueueModel getNextWqWithRemainingMoves(ValueObject inValueObject) {
        // Unlike the gkey-based variant, this one never substitutes an empty placeholder, even
        // when the next queue has no remaining moves.
        ValueHolder nextWqVh = (ValueHolder) inValueObject.getFieldValue(ArgoBizMetafield.POINTOFWORK_NEXT_WORK_QUEUE);

        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        List<ValueHolder> remainingMovesForWq = getRemainingMovesForWq(nextWqVh, mc);

        return _workEntitiesModelBuilder.createWorkQueueModelFromVh(nextWqVh, remainingMovesForWq, false);
    }

    @Nullable
    private WorkQueueModel getNextWqWithRemainingMoves(Long inPowGkey) {
        // The next queue is found relative to the current queue's primary key, so without a
        // current queue there is no next queue and null is returned.
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        ValueHolder currentWqVh = _cacheBasedWorkFinder.findCurrentWorkQueue(_userContext, mc, inPowGkey);

        if (currentWqVh == null) {
            return null;
        }

        ValueHolder nextWq = _cacheBasedWorkFinder.findNextWorkQueue(_userContext, mc, currentWqVh.getEntityPrimaryKey(), true);

        List<ValueHolder> remainingMovesForWq = getRemainingMovesForWq(nextWq, mc);

        // This covers both a next queue with no remaining moves and no next queue at all, since a
        // null holder yields an empty list.
        if (remainingMovesForWq.isEmpty()) {
            return WorkQueueModel.createEmptyWorkQueue(false, inPowGkey);
        }

        return _workEntitiesModelBuilder.createWorkQueueModelFromVh(nextWq, remainingMovesForWq, false);
    }

    // Collecting every stream in one composite lets dispose end them with a single unsubscribe.
    protected void addSubscription(Subscription inSubscription) {
        _subscriptions.add(inSubscription);
    }

    protected void sendPowData() {
        sendData(OutboundMessageType.INIT_POW_MONITOR.toString(), getPointOfWorkViewData());
    }

    protected void sendPollingData() {
        // Any failure is logged and swallowed so the repeating timer keeps running; a null result
        // means an empty panel selection, and nothing is sent.
        List<List<Long>> allRates = null;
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

    // Returns one list per point of work in the form [powGkey, average, target, current], with
    // null rates sent as 0; for example, gkey 42 with average null, target 30 and current 25 gives
    // [42, 0, 30, 25]. Returns null when a panel exists but nothing is selected.
    @Nullable
    public List<List<Long>> getRates() {
        List<List<Long>> allRates = new ArrayList<>();
        List<ValueObject> valueObjects;

        if (_panelController != null) {
            List<Long> powGkeys = _panelController.getSelectedPowGkeysForOverview();
            if (powGkeys.isEmpty()) {
                return null;
            }
            // This changes the provider's selection, which the provider shares with
            // getPointOfWorkViewData.
            _powMonitorOverviewValuesProvider.setSelectedGkeys(powGkeys);
            valueObjects = _powMonitorOverviewValuesProvider.getValueObjects();
        } else {
            valueObjects = _powMonitorOverviewValuesProvider.getValueObjects();
        }

        for (ValueObject valueObject : valueObjects) {
            List<Long> rates = new ArrayList<>();
            Long powGkey = (Long) valueObject.getEntityPrimaryKey();
            Long targetRate = (Long) valueObject.getFieldValue(ArgoBizMetafield.POINTOFWORK_TARGET_RATE);
            Long currentRate = (Long) valueObject.getFieldValue(ArgoBizMetafield.POINTOFWORK_CURRENT_RATE);
            Long averageRate = (Long) valueObject.getFieldValue(ArgoBizMetafield.POINTOFWORK_AVERAGE_RATE);
            rates.add(powGkey);
            rates.add(averageRate != null ? averageRate : 0L);
            rates.add(targetRate != null ? targetRate : 0L);
            rates.add(currentRate != null ? currentRate : 0L);
            allRates.add(rates);
        }
        return allRates;
    }

    public void refreshPowMonitor() {
        // Calls that arrive before realization are ignored, since the fields set by initialize are
        // not yet in place.
        if (!isRealized()) {
            return;
        }
        sendPowData();
    }

    // With a panel, the models are rebuilt on every call in the panel's selection order; without
    // one, they are built once and reused until the list is empty.
    public List<PointOfWorkModel> getPointOfWorkViewData() {
        if (_panelController != null) {
            List<Long> powGkeys = _panelController.getSelectedPowGkeysForOverview();
            if (powGkeys.isEmpty()) {
                _pointOfWorkModels = ImmutableList.of();
            } else {
                _powMonitorOverviewValuesProvider.setSelectedGkeys(powGkeys);

                List<ValueObject> valueObjects = _powMonitorOverviewValuesProvider.getValueObjects();
                // The provider's result is reordered to match the selection; for example, a
                // selection [7, 3, 9] with values returned for 3 and 7 gives 7 then 3, and 9 is
                // skipped.
                Map<Long, ValueObject> vaoMap = new HashMap<>(valueObjects.size());
                valueObjects.forEach(inValueObject -> vaoMap.put((Long) inValueObject.getEntityPrimaryKey(), inValueObject));

                List<ValueObject> sortedList = new ArrayList<>(valueObjects.size());
                powGkeys.stream().filter(vaoMap::containsKey).forEach(inKey -> sortedList.add(vaoMap.get(inKey)));

                _pointOfWorkModels = getPointOfWorkModels(sortedList);
            }
        } else {
            if (_pointOfWorkModels == null || _pointOfWorkModels.isEmpty()) {
                _pointOfWorkModels = getPointOfWorkModels(_powMonitorOverviewValuesProvider.getValueObjects());
            }
        }
        // An immutable copy is returned, so callers cannot change the list kept in
        // _pointOfWorkModels.
        return ImmutableList.copyOf(_pointOfWorkModels);
    }

    @NotNull
    protected List<PointOfWorkModel> getPointOfWorkModels(List<ValueObject> inValueObjectList) {
        List<PointOfWorkModel> pows = new ArrayList<>();
        for (ValueObject vao : inValueObjectList) {
            Long powGkey = (Long) vao.getEntityPrimaryKey();
            if (powGkey == null) {
                LOGGER.warn("getPointOfWorkModels: Can't create PointOfWorkModel as powGkey is null");
                continue;
            }
            ValueHolder powVhFromCache = (ValueHolder) _powCache.getCachedEntityMap().get(powGkey);

            if (powVhFromCache == null) {
                LOGGER.debug("getPointOfWorkModels: Can't create PointOfWorkModel as powVhFromCache is null");
                continue;
            }

            String powName = (String) powVhFromCache.getFieldValue(ArgoField.POINTOFWORK_NAME);

            if (powName == null) {
                LOGGER.debug("getPointOfWorkModels: Can't create PointOfWorkModel as powName is null");
                continue;
            }
            Long targetRate = (Long) vao.getFieldValue(ArgoBizMetafield.POINTOFWORK_TARGET_RATE);
            Long currentRate = (Long) vao.getFieldValue(ArgoBizMetafield.POINTOFWORK_CURRENT_RATE);
            Long averageRate = (Long) vao.getFieldValue(ArgoBizMetafield.POINTOFWORK_AVERAGE_RATE);

            WorkQueueModel currentWq;
            // Presence is checked rather than value, so a field that is present but null still
            // takes the value-object path.
            if (vao.isFieldPresent(ArgoBizMetafield.POINTOFWORK_CURRENT_WORK_QUEUE)) {
                currentWq = getCurrentWqWithRemainingMoves(vao);
            } else {
                currentWq = getCurrentWqWithRemainingMoves(powGkey);
            }

            WorkQueueModel nextWq;
            if (vao.isFieldPresent(ArgoBizMetafield.POINTOFWORK_NEXT_WORK_QUEUE)) {
                nextWq = getNextWqWithRemainingMoves(vao);
            } else {
                nextWq = getNextWqWithRemainingMoves(powGkey);
            }

            List<JobStatusModel> jobStatuseModels;
            if (vao.isFieldPresent(ArgoBizMetafield.POINTOFWORK_JOB_STATUS)) {
                jobStatuseModels = getJobStatuses(vao);
            } else {
                jobStatuseModels = getJobStatuses(powGkey);
            }
            pows.add(createPointOfWorkModel(powGkey, powName, targetRate, currentRate, averageRate, currentWq, nextWq, jobStatuseModels));
        }
        return pows;
    }

    @NotNull
    protected PointOfWorkModel createPointOfWorkModel(Long inPowGkey, String inPowName, Long inTargetRate, Long inCurrentRate, Long inAverageRate, WorkQueueModel inCurrentWq, WorkQueueModel inNextWq, List<JobStatusModel> inJobStatuseModels) {
        return _workEntitiesModelBuilder.createPointOfWorkModel(inPowGkey, inPowName, inTargetRate, inCurrentRate, inAverageRate, inCurrentWq, inNextWq, inJobStatuseModels);
    }

    @Nullable
    private List<JobStatusModel> getJobStatuses(Long inPowGkey) {
        List<JobStatusModel> jobStatuseModels = new ArrayList<>();
        IPointOfWorkCache powCache = _cacheBasedWorkFinder.getPowCache(FrameworkPresentationUtils.getUserContext());

        for (PowMonitorJobStatusTypeEnum jobStatusTypeEnum : _powMonitorJobStatusTypeEnumList) {
            String jobStatusKey = jobStatusTypeEnum.getKey();
            String jobStatusDesc = getJobStatusTypeDesc(jobStatusTypeEnum);

            PointOfWorkCache.PowJobStatus powJobStatus = (PointOfWorkCache.PowJobStatus) powCache.getPowJobStatusMap().get(Tuple.create(inPowGkey, jobStatusTypeEnum));

            if (powJobStatus != null) {
                jobStatuseModels.add(_workEntitiesModelBuilder.createJobStatusModelFromPowJobStatus(jobStatusKey, jobStatusDesc, powJobStatus));
                continue;
            }
            LOGGER.warn("getJobStatuses: PowJobStatus null for [PowGkey=" + inPowGkey + " and jobStatus[" + jobStatusTypeEnum + "]");
        }
        return jobStatuseModels;
    }

    @Nullable
    private List<JobStatusModel> getJobStatuses(ValueObject inValueObject) {
        ValueHolder[] jobStatusVhArray = (ValueHolder[]) inValueObject.getFieldValue(ArgoBizMetafield.POINTOFWORK_JOB_STATUS);
        if (jobStatusVhArray == null) {
            return null;
        }

        List<JobStatusModel> jobStatusModels = new ArrayList<>();

        for (ValueHolder valueHolder : jobStatusVhArray) {
            PowMonitorJobStatusTypeEnum jobStatusTypeEnum = (PowMonitorJobStatusTypeEnum) valueHolder.getFieldValue(FrameworkFlexBizMetafield.FLEX_FIELD_STRING1);
            assert jobStatusTypeEnum != null;
            String jobStatusKey = jobStatusTypeEnum.getKey();
            String jobStatusDesc = getJobStatusTypeDesc(jobStatusTypeEnum);
            Integer count = (Integer) valueHolder.getFieldValue(FrameworkFlexBizMetafield.FLEX_FIELD_LONG1);
            count = count != null ? count : 0;
            Long powGkey = (Long) valueHolder.getFieldValue(FrameworkFlexBizMetafield.FLEX_FIELD_LONG2);
            Boolean inAlert = (Boolean) valueHolder.getFieldValue(FrameworkFlexBizMetafield.FLEX_FIELD_BOOLEAN1);
            inAlert = inAlert != null ? inAlert : Boolean.FALSE;
            jobStatusModels.add(_workEntitiesModelBuilder.createJobStatusModel(jobStatusKey, jobStatusDesc, count, powGkey, inAlert));
        }

        return jobStatusModels;
    }

    @Override
    public void dispose() {
        IGraphicWsView graphicWsView = getView();
        if (graphicWsView instanceof ZkWebSocketController) {
            ((ZkWebSocketController) graphicWsView).dispose();
        }

        if (_subscriptions != null) {
            _subscriptions.unsubscribe();
        }
        if (_pollingTimer != null) {
            _pollingTimer.stop();
            _pollingTimer = null;
        }
        super.dispose();
    }

    // A null queue returns an empty list without running a query; otherwise the remaining-QC-work
    // query is narrowed to this queue's primary key and sorted by ascending estimated move time.
    private List<ValueHolder> getRemainingMovesForWq(ValueHolder inWorkQueueVh, MessageCollector inMc) {
        if (inWorkQueueVh == null) {
            return Collections.emptyList();
        }

        DomainQuery dq = _workFinderQueryProvider.getRemainingWisQueryForQc()
                .addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, inWorkQueueVh.getEntityPrimaryKey()))
                .addDqOrdering(Ordering.asc(MovesField.WI_ESTIMATED_MOVE_TIME));
        return _cacheBasedWorkFinder.findValuesByDomainQuery(_userContext, inMc, dq);
    }

    // The translation is cached by enum key in the static map, so each key is translated only on
    // its first request.
    private static String getJobStatusTypeDesc(PowMonitorJobStatusTypeEnum inJobStatusTypeEnum) {
        if (_jobStatusTypeKeyDescMap.containsKey(inJobStatusTypeEnum.getKey())) {
            return _jobStatusTypeKeyDescMap.get(inJobStatusTypeEnum.getKey());
        }
        String description = FrameworkPresentationUtils.getTranslation(inJobStatusTypeEnum.getDescriptionPropertyKey());
        _jobStatusTypeKeyDescMap.put(inJobStatusTypeEnum.getKey(), description);
        return description;
    }

    @Override
    protected BiConsumer<String, Object> getInboundMessageHandler() {
        if (_messageHandler == null) {
            _messageHandler = (inInBoundMessageType, inPayload) -> {
                if (inInBoundMessageType.equals(InboundMessageType.MOUSE_DOWN_LEFT_POW.toString())) {
                    LogUtils.forceLogAtInfo(LOGGER, InboundMessageType.MOUSE_DOWN_LEFT_POW.toString());
                    mouseDownLeftPow((Map<String, Object>) inPayload);
                }

                if (InboundMessageType.MOUSE_DOWN_OPEN_CURRENT_WQ.name().equalsIgnoreCase(inInBoundMessageType)) {
                    mouseDownOpenCurrentWQ((Map<String, Object>) inPayload);
                }
            };
        }

        return _messageHandler;
    }

    protected Date getShiftStartTime() {
        return _shiftStartTime;
    }

    protected Gson getGson() {
        // Built once. JobStatusModel and AscMoveModel are serialized through
        // CompressibleModelTypeAdapter, and field names are mapped by the underscore naming
        // strategy.
        if (_gson == null) {
            _gson = new GsonBuilder()
                    .registerTypeAdapter(AscMoveModel.class, new CompressibleModelTypeAdapter())
                    .registerTypeAdapter(JobStatusModel.class, new CompressibleModelTypeAdapter())
                    .setFieldNamingStrategy(CarinaFieldNamingStrategy.UNDERSCORE_FIELD_NAMING_STRATEGY)
                    .create();
        }
        return _gson;
    }

    public List<PointOfWorkModel> getPointOfWorkModels() {
        // Returns the cached list itself, which can be null before initialize and can be the
        // immutable empty list after an empty panel selection.
        return _pointOfWorkModels;
    }

    public IPointOfWorkCache getPowCache() {
        return _powCache;
    }

    public void setShiftStartTime(Date inShiftStartTime) {
        _shiftStartTime = inShiftStartTime;
    }

    // Inbound client messages are matched against these names inside getInboundMessageHandler.
    private enum InboundMessageType {
        MOUSE_DOWN_LEFT_POW, MOUSE_DOWN_OPEN_CURRENT_WQ
    }
}
