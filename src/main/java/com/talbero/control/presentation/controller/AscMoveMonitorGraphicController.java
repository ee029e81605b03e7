/*
 * Drives a WebSocket-backed timeline graphic of ASC moves. After the view is composed it sizes the
 * widget; once realized it wires the value provider, the work finder beans and an optional panel
 * controller, then pushes a timeline model to the client. sendAscMoveData is the only push path
 * and is called once from realized, on each polling-timer tick when auto refresh is on, and from
 * refreshAscMoveMonitor. Inbound client messages go through a cached handler that opens a work
 * instruction inspector on left mouse down. viewComposed and realized must both run before any
 * push or subscription, and dispose releases subscriptions and the timer before the superclass.
 */
package com.talbero.control.presentation.controller;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talbero.argo.ArgoBizMetafield;
import com.talbero.argo.ContextHelper;
import com.talbero.carina.rest.constant.CarinaFieldNamingStrategy;
import com.talbero.control.portal.PowMonitorAscMovesValuesProvider;
import com.talbero.control.presentation.model.WorkEntitiesModelBuilder;
import com.talbero.control.presentation.panel.AscMoveMonitorPanelController;
import com.talbero.control.presentation.ui.view.AscMoveModel;
import com.talbero.control.presentation.ui.view.AscMovesTimelineModel;
import com.talbero.control.presentation.ui.view.JobStatusModel;
import com.talbero.control.presentation.ui.view.WorkQueueModel;
import com.talbero.framework.metafields.IMetafieldDictionary;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.portal.AttributeUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.presentation.FrameworkPresentationUtils;
import com.talbero.framework.presentation.command.DestinationEnum;
import com.talbero.framework.presentation.command.IBaseCommand;
import com.talbero.framework.presentation.command.VariformUiCommand;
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
import com.talbero.yard.portal.cache.IYardCacheProvider;
import com.talbero.yard.portal.moves.ICacheBasedWorkFinder;
import com.talbero.yard.portal.yardbinstore.response.YardStoreBin;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zkoss.json.JSONObject;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.Subscriptions;

/**
 * Handles lifecycle and content of the WebSocket enabled AscMove Monitor
 */
public class AscMoveMonitorGraphicController extends AbstractGraphicWsController {
  /**
   * Created in viewComposed and null until then, so addSubscription and dispose depend on that
   * hook having run.
   */
  private CompositeSubscription _subscriptions;

  @Override
  public void viewComposed() {
    super.viewComposed();
    _subscriptions = Subscriptions.from();
    // Sets a fixed GMT-8 zone on the shared formatter, so every date string built afterwards is
    // rendered in that offset rather than the server default.
    _dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT-8"));
    ((ZkScriptWrapper) ((ZkWebSocketController) getView()).getView()).setVflex(null);
    ((ZkScriptWrapper) ((ZkWebSocketController) getView()).getView()).setHflex("1");
    ((IGraphicWsView) getView()).setHeight(createAscMoveModels().size() * 40 + 40 +"px");
  }

  @Override
  public void realized() {
    super.realized();
    // The panel controller is optional. When the parent command is absent, or its controller
    // attribute is absent or of another type, _panelController stays null and sendAscMoveData
    // falls back to all yard blocks with no filters.
    if (getExposedAttributes().get("parent") != null) {
      IBaseCommand command = (IBaseCommand) getExposedAttributes().get("parent");
      if (command != null) {
        Object controller = command.getAttribute("controller");
        if (controller instanceof AscMoveMonitorPanelController) {
          _panelController = (AscMoveMonitorPanelController) controller;
        }
      }
    }
    RequestContext requestContext = PresentationContextUtils.getRequestContext();
    // Preconditions.checkNotNull throws a NullPointerException with this message, which aborts
    // realization before any beans or timers are set up.
    Preconditions.checkNotNull(requestContext, "realized: Couldn't get the request context");

    IMetafieldDictionary mfdDictionary = requestContext.getIMetafieldDictionary();
    Preconditions.checkNotNull(mfdDictionary, "realized: Couldn't get the Metafield dictionary");

    TableVariform tableVariform = FrameworkPresentationUtils.findTable("TABLE_ASC_MOVES_POW_MONITOR_GRAPHIC");
    ITableDefinition tableDefinition = new DefaultTableDefinition(tableVariform);
    // The viewable fields of this table definition decide which fields the value provider loads
    // for each ASC move row.
    MetafieldIdList inAscMoveFields = tableDefinition.getViewableFields(requestContext);
    _powMonitorAscMovesValuesProvider = new PowMonitorAscMovesValuesProvider(requestContext.getUserContext(), mfdDictionary, inAscMoveFields);
    _powRelatedEntitiesModelBuilder = new WorkEntitiesModelBuilder();
    _workFinderQueryProvider = (IWorkFinderQueryProvider) PortalApplicationContext.getBean("workFinderQueryProvider");
    _cacheBasedWorkFinder = (ICacheBasedWorkFinder) PortalApplicationContext.getBean("cacheBasedWorkFinder");
    _autoRefreshEnabled = AttributeUtils.getAttributeAsBooleanOrDefault(getInitialAttributes().get("autoRefresh"), false);
    // Must run before createPollingTimer, which reads the interval when it builds the timer.
    setAutoRefreshIntervalInSecs();
    // A missing autoRefresh attribute defaults to false and a missing interval defaults to 0, and
    // either one leaves no timer. For example, 15 seconds gives both an initial delay and a period
    // of 15000 ms.
    if(_autoRefreshEnabled && _autoRefreshIntervalInSecs > 0) {
      _pollingTimer = createPollingTimer();
      _pollingTimer.setInitialDelay(_autoRefreshIntervalInSecs * 1000);
      _pollingTimer.setRepeats(true);
    }
    // Captured for the cache-based work finder calls made by the work queue helpers.
    _userContext = FrameworkPresentationUtils.getUserContext();
    // The first push happens synchronously here, before the timer starts, so the first timed
    // refresh arrives one full interval later.
    sendAscMoveData();
    // the timer only exists when auto refresh is enabled
    if (_pollingTimer != null) {
      _pollingTimer.start();
    }
  }

  /**
   * Overridable source of the interval. A missing attribute yields 0, which disables auto refresh.
   */
  protected void setAutoRefreshIntervalInSecs() {
    _autoRefreshIntervalInSecs = AttributeUtils.getAttributeAsInteger(getInitialAttributes().get("autoRefreshIntervalInSecs"), 0);
  }

  protected CarinaPollingTimer createPollingTimer() {
    // The interval in milliseconds is fixed when the timer is built, so changing the field later
    // does not change the period. Each tick calls sendAscMoveData.
    return new CarinaPollingTimer(_autoRefreshIntervalInSecs * 1000, new AbstractCarinaPollingTimerEventListener() {
      @Override
      public void safePollingTimerActionPerformed(CarinaUIEvent inEvent) {
        sendAscMoveData();
      }
    }
    );
  }

  protected void sendAscMoveData() {
    // Rebuilds the whole model on every call: the provider is queried afresh and each row is
    // mapped through createAscMoveModel with the shared formatter.
    final List<ValueObject> valueObjects = _powMonitorAscMovesValuesProvider.getValueObjects();
    final List<AscMoveModel> ascMoves = createAscMoveModels(valueObjects);

    Serializable yardKey = ContextHelper.getYardKey(PresentationContextUtils.getRequestContext());
    Preconditions.checkNotNull(yardKey, "sendAscMoveData: YardGkey is null");
    IYardCacheProvider yardCacheProvider = (IYardCacheProvider) PortalApplicationContext.getBean("yardCacheProvider");

    // The yard key is cast to Long to read the yard store, and every bin's name becomes a block
    // name. These names are used only when no panel controller is present.
    List<String> blockNames = yardCacheProvider.getYardStore((Long) yardKey).getBlocks().values()
            .stream().map(YardStoreBin::getBinName).collect(Collectors.toList());

    AscMovesTimelineModel timelineView;


    // With a panel controller, the row count and block list follow the selected block names, and
    // the selected POW keys and move kinds are passed as filters. Without one, all yard blocks are
    // shown with empty filter lists. The other numeric arguments are the same in both branches.
    if (_panelController != null) {
      List<Long> selectedPowGkeys = _panelController.getSelectedPowGkeys();
      List<String> selectedBlockNames = _panelController.getSelectedBlockNames();
      List<String> selectedWiMoveKinds = _panelController.getSelectedWiMoveKinds();

      timelineView = AscMovesTimelineModel
              .create(1200, 640, 20, selectedBlockNames.size(), 30, ascMoves, selectedPowGkeys, selectedWiMoveKinds, selectedBlockNames);
    } else {
      timelineView = AscMovesTimelineModel
              .create(1200, 640, 20, blockNames.size(), 30, ascMoves, ImmutableList.of(), ImmutableList.of(), blockNames);
    }

    // The enum's string form is the message type the client receives along with the serialized
    // timeline.
    sendData(OutboundMessageType.INIT_ASC_MOVE_MONITOR.toString(), timelineView);
  }

  private List<AscMoveModel> createAscMoveModels(List<ValueObject> inVaoList) {
    // Goes through the overridable createAscMoveModel so subclasses can change the per-row
    // mapping. The output order matches the provider's order.
    return inVaoList.stream()
            .map(inVao -> createAscMoveModel(inVao, _dateFormatter))
            .collect(Collectors.toList());
  }

  /**
   * Delegates to the model builder created in realized, so it cannot be used before realization.
   */
  protected AscMoveModel createAscMoveModel(ValueObject inVao, SimpleDateFormat inDateFormatter) {
    return _powRelatedEntitiesModelBuilder.createAscMoveModel(inVao, inDateFormatter);
  }

  @NotNull
  private List<AscMoveModel> createAscMoveModels() {
    // Builds 48 models locally without querying any data; they are used only for sizing in
    // viewComposed.
    List<AscMoveModel> ascMoves = new ArrayList<>();

    Date beginning = new Date();

    // Each of the 16 blocks is named M0001 to M0016 by the %04d format and restarts from the same
    // base time. Within a block, three moves with ids 1 to 3 start at base plus 2, 8 and 14
    // minutes, and each lasts 2 minutes.
    for (int j = 1; j <= 16; j++) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(beginning);
      calendar.add(Calendar.MINUTE, 2);

      for (int i = 1; i <= 3; i++) {
        AscMoveModel ascMove = createAscMove(new Long(i), calendar.getTime(), 2, String.format("M%04d", j));
        ascMoves.add(ascMove);
        calendar.add(Calendar.MINUTE, 6);
      }
    }

    return ascMoves;
  }

  @Nullable
  public String getFormattedDateFieldValue(@NotNull MetafieldId inMetaFieldId,
                                           @NotNull ValueHolder inValueHolder,
                                           @NotNull DateFormat inDateFormat) {

    // Returns null both when the field is absent and when its value is not a Date. Otherwise the
    // date is formatted with the yyyy-MM-dd'T'HH:mm:ssZ pattern and the GMT-8 zone set on
    // _dateFormatter.
    if (!inValueHolder.isFieldPresent(inMetaFieldId)) {
      return null;
    }

    Object value = inValueHolder.getFieldValue(inMetaFieldId);
    if (value instanceof Date) {
      return _dateFormatter.format((Date) value);
    }

    return null;
  }

  private AscMoveModel createAscMove(Long inId, Date inStartDate, int inDurationMinutes, String inBlockname) {
    // The start is formatted as-is and the end is the start plus inDurationMinutes. All other
    // constructor arguments are constant literals, so only the id, block name and times vary.
    String now = _dateFormatter.format(inStartDate);

    Calendar calendar = Calendar.getInstance();
    calendar.setTime(inStartDate);
    calendar.add(Calendar.MINUTE, inDurationMinutes);

    String fiveMinutesFromNow = _dateFormatter.format(calendar.getTime());

    return new AscMoveModel(inId, inBlockname, "AS141", "CAXU7245061", 60337L, now, "M014B07.A", 1L, "W014A03.A", 1L, 1L, now, fiveMinutesFromNow, "LOAD", "QC109", 9L, false, 10L, 11L, 12L, false);
  }

  @Nullable
  private WorkQueueModel getCurrentWqWithRemainingMoves(ValueObject inValueObject) {
    // A missing current work queue is passed on as null, and getRemainingMovesForWq then returns
    // an empty list without querying.
    ValueHolder currentWqVh = (ValueHolder) inValueObject.getFieldValue(ArgoBizMetafield.POINTOFWORK_CURRENT_WORK_QUEUE);
    MessageCollector mc = MessageCollectorFactory.createMessageCollector();
    List<ValueHolder> remainingMovesForWq = getRemainingMovesForWq(currentWqVh, mc);
    return _powRelatedEntitiesModelBuilder.createWorkQueueModelFromVh(currentWqVh, remainingMovesForWq, false);
  }

  @Nullable
  private WorkQueueModel getNextWq(ValueObject inValueObject) {
    // Same as the current-queue variant taking a value object, but reads the next work queue
    // field. Both build the model with false as the last flag.
    ValueHolder nextWqVh = (ValueHolder) inValueObject.getFieldValue(ArgoBizMetafield.POINTOFWORK_NEXT_WORK_QUEUE);
    MessageCollector mc = MessageCollectorFactory.createMessageCollector();
    List<ValueHolder> remainingMovesForWq = getRemainingMovesForWq(nextWqVh, mc);
    return _powRelatedEntitiesModelBuilder.createWorkQueueModelFromVh(nextWqVh, remainingMovesForWq, false);
  }

  /**
   * Looks up the current work queue in the cache by POW key. Returns null when none is found, an
   * empty work queue model when it has no remaining moves, and otherwise a model built with true
   * as the last flag.
   */
  @Nullable
  private WorkQueueModel getCurrentWqWithRemainingMoves(Long inPowGkey) {
    MessageCollector mc = MessageCollectorFactory.createMessageCollector();
    ValueHolder currentWqVh = _cacheBasedWorkFinder.findCurrentWorkQueue(_userContext, mc, inPowGkey);
    if (currentWqVh == null) {
      return null;
    }
    List<ValueHolder> remainingMovesForWq = getRemainingMovesForWq(currentWqVh, mc);
    if (remainingMovesForWq.isEmpty()) {
      return WorkQueueModel.createEmptyWorkQueue(false, inPowGkey);
    }
    return _powRelatedEntitiesModelBuilder.createWorkQueueModelFromVh(currentWqVh, remainingMovesForWq, true);
  }

  /**
   * Uses the same lookup and empty-queue handling as the key-based current-queue method, but
   * builds the model with false as the last flag.
   */
  @Nullable
  private WorkQueueModel getNextWq(Long inPowGkey) {
    MessageCollector mc = MessageCollectorFactory.createMessageCollector();
    ValueHolder currentWqVh = _cacheBasedWorkFinder.findCurrentWorkQueue(_userContext, mc, inPowGkey);
    if (currentWqVh == null) {
      return null;
    }
    List<ValueHolder> remainingMovesForWq = getRemainingMovesForWq(currentWqVh, mc);
    if (remainingMovesForWq.isEmpty()) {
      return WorkQueueModel.createEmptyWorkQueue(false, inPowGkey);
    }
    return _powRelatedEntitiesModelBuilder.createWorkQueueModelFromVh(currentWqVh, remainingMovesForWq, false);
  }

  private List<ValueHolder> getRemainingMovesForWq(ValueHolder inWorkQueueVh, MessageCollector inMc) {
    // A null queue returns an immutable empty list without querying, so callers must not add to
    // the result.
    if (inWorkQueueVh == null) {
      return Collections.emptyList();
    }
    // Narrows the remaining work instruction query to rows whose work queue equals this queue's
    // primary key, then runs it against the cache. This means _userContext must already have been
    // set by realized.
    DomainQuery dq = _workFinderQueryProvider.getRemainingWisQueryForQc()
            .addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, inWorkQueueVh.getEntityPrimaryKey()));

    return _cacheBasedWorkFinder.findValuesByDomainQuery(_userContext, inMc, dq);
  }

  protected void mouseDownLeftAsc(@NotNull Object inPayload) {
    // The payload must be a JSONObject or the cast throws; keys not present come back as the null
    // default.
    Long powGkey = AttributeUtils.getAttributeAsLong(((JSONObject) inPayload).get("powGkey"), null);
    Long ascMoveGkey = AttributeUtils.getAttributeAsLong(((JSONObject) inPayload).get("ascMoveGkey"), null);
    Long wiGkey = AttributeUtils.getAttributeAsLong(((JSONObject) inPayload).get("wiGkey"), null);

    LOGGER.info("mouseDownLeftAsc, powGkey: " + powGkey + ", ascMoveGkey: " + ascMoveGkey + ", wiGkey: " + wiGkey);

    // Only the work instruction key triggers an action: it opens the work instruction inspector as
    // a non-modal dialog on that single key. The other two keys are only logged.
    if (wiGkey != null) {
      VariformUiCommand command = new VariformUiCommand("INSPECTOR_WORK_INSTRUCTION");
      command.setAttribute("destination", DestinationEnum.DIALOG);
      command.setAttribute("modalDialog", false);
      command.setAttribute("source", ImmutableList.of(wiGkey));
      command.execute(null);
    }

  }

  public void setSelectedBlockGkeys(List<Serializable> inBlockGkeys) {
    // Replaces the previous selection rather than merging into it. Duplicate keys collapse in the
    // set, and a null list would throw from addAll.
    this._selectedBlocksGkeys.clear();
    this._selectedBlocksGkeys.addAll(inBlockGkeys);
  }

  @Override
  protected BiConsumer<String, Object> getInboundMessageHandler() {
    // The handler is built once and cached. Message types other than MOUSE_DOWN_LEFT_ASC are
    // ignored without logging.
    if (_messageHandler == null) {
      _messageHandler = (inInBoundMessageType, inPayload) -> {
        // Message types are matched by the enum's string name, so the client must send that exact
        // text.
        if (inInBoundMessageType.equals(InboundMessageType.MOUSE_DOWN_LEFT_ASC.toString())) {
          LogUtils.forceLogAtInfo(LOGGER, InboundMessageType.MOUSE_DOWN_LEFT_ASC.toString());
          mouseDownLeftAsc(inPayload);
        }
      };
    }
    return _messageHandler;
  }

  private final Set<Serializable> _selectedBlocksGkeys = new HashSet<>();

  public enum OutboundMessageType { INIT_ASC_MOVE_MONITOR }

  public enum InboundMessageType { MOUSE_DOWN_LEFT_ASC }

  protected void addSubscription(Subscription inSubscription) {
    // Subscriptions added here are all released together in dispose.
    _subscriptions.add(inSubscription);
  }


  @Override
  public void dispose() {
    // Unsubscribes first, then stops and clears the timer so no further ticks push data, and only
    // then lets the superclass dispose.
    _subscriptions.unsubscribe();
    if (_pollingTimer != null) {
      _pollingTimer.stop();
      _pollingTimer = null;
    }
    super.dispose();
  }

  private static final Logger LOGGER = Logger.getLogger(AscMoveMonitorGraphicController.class);

  // --- Instance Fields --- //

  private PowMonitorAscMovesValuesProvider _powMonitorAscMovesValuesProvider;
  protected boolean _autoRefreshEnabled;
  /**
   * Seconds; multiplied by 1000 for the timer's initial delay and period.
   */
  protected Integer _autoRefreshIntervalInSecs;
  protected CarinaPollingTimer _pollingTimer;
  private ICacheBasedWorkFinder _cacheBasedWorkFinder;
  private AscMoveMonitorPanelController _panelController;
  private UserContext _userContext;
  private IWorkFinderQueryProvider _workFinderQueryProvider;
  protected WorkEntitiesModelBuilder _powRelatedEntitiesModelBuilder;
  /**
   * Shared by all model building and date formatting. Its zone is the JVM default until
   * viewComposed sets GMT-8.
   */
  private final SimpleDateFormat _dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", new Locale("en", "US"));

  /**
   * Public hook for an on-demand push through the same path as a timer tick.
   */
  public void refreshAscMoveMonitor() {
    sendAscMoveData();
  }

  protected Gson getGson() {
    // Built once on first use. AscMoveModel and JobStatusModel are serialized through
    // CompressibleModelTypeAdapter, and field names follow
    // CarinaFieldNamingStrategy.UNDERSCORE_FIELD_NAMING_STRATEGY.
    if (_gson == null) {
      _gson = new GsonBuilder()
              .registerTypeAdapter(AscMoveModel.class, new CompressibleModelTypeAdapter())
              .registerTypeAdapter(JobStatusModel.class, new CompressibleModelTypeAdapter())
              .setFieldNamingStrategy(CarinaFieldNamingStrategy.UNDERSCORE_FIELD_NAMING_STRATEGY)
              .create();
    }
    return _gson;
  }
}
