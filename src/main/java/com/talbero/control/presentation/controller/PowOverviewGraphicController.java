/*
 * A ZK controller that feeds a script-wrapped graphic widget with point-of-work (POW) overview
 * data and an ASC move timeline, and reacts to mouse clicks sent back from the widget. When
 * realized, it looks for an optional panel controller that supplies the selected POWs and filters,
 * builds value providers from two table definitions, subscribes to the POW cache's job-status and
 * work-queue observables, and pushes the first overview and timeline payloads as Gson JSON. Cache
 * updates arrive on other threads and are rescheduled onto the ZK desktop through server push
 * before they are sent. An optional polling timer resends timeline and rate data. Inbound widget
 * messages are dispatched by key to the InboundWidgetMessage enum, and dispose() removes the
 * subscriptions, the timer and server push; it also runs when a cache stream completes while the
 * hosting tab or dialog is still open.
 */
package com.talbero.control.presentation.controller;

import com.google.common.collect.ImmutableList;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talbero.argo.ArgoBizMetafield;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.PowMonitorJobStatusTypeEnum;
import com.talbero.control.portal.PowMonitorAscMovesValuesProvider;
import com.talbero.control.portal.PowMonitorOverviewValuesProvider;
import com.talbero.control.portal.util.ControlConstants;
import com.talbero.control.presentation.model.WorkEntitiesModelBuilder;
import com.talbero.control.presentation.panel.PowOverviewPanelController;
import com.talbero.control.presentation.ui.view.AscMoveModel;
import com.talbero.control.presentation.ui.view.AscMovesTimelineModel;
import com.talbero.control.presentation.ui.view.JobStatusModel;
import com.talbero.control.presentation.ui.view.PointOfWorkModel;
import com.talbero.control.presentation.ui.view.WorkQueueModel;
import com.talbero.framework.FrameworkFlexBizMetafield;
import com.talbero.framework.FrameworkUiPropertyKeys;
import com.talbero.framework.metafields.IMetafieldDictionary;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.portal.AttributeUtils;
import com.talbero.framework.portal.Tuple;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.presentation.FrameworkPresentationUtils;
import com.talbero.framework.presentation.IPresentationHelper;
import com.talbero.framework.presentation.command.DestinationEnum;
import com.talbero.framework.presentation.command.IBaseCommand;
import com.talbero.framework.presentation.command.VariformUiCommand;
import com.talbero.framework.presentation.context.PresentationContextUtils;
import com.talbero.framework.presentation.context.RequestContext;
import com.talbero.framework.presentation.table.DefaultTableDefinition;
import com.talbero.framework.presentation.table.ITableDefinition;
import com.talbero.framework.presentation.ui.CarinaPollingTimer;
import com.talbero.framework.presentation.ui.event.CarinaUIEvent;
import com.talbero.framework.presentation.ui.event.listener.AbstractCarinaPollingTimerEventListener;
import com.talbero.framework.presentation.ui.json.CompressibleModelTypeAdapter;
import com.talbero.framework.presentation.variforms.api.TableVariform;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.zk.controller.ZkScriptWrapperController;
import com.talbero.framework.zk.navigation.ZkNavigationManager;
import com.talbero.framework.zk.view.ZkScriptWrapper;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.portal.IWorkFinderQueryProvider;
import com.talbero.ngpc.portal.YardStoreHelper;
import com.talbero.yard.YardField;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.cache.IPointOfWorkCache;
import com.talbero.yard.cache.PointOfWorkCache;
import com.talbero.yard.portal.cache.IYardCacheProvider;
import com.talbero.yard.portal.moves.ICacheBasedWorkFinder;
import com.talbero.yard.portal.yardbinstore.response.YardStoreBlock;
import com.talbero.yard.presentation.YardPresentationUtils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import junit.framework.Assert;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.impl.DesktopImpl;
import org.zkoss.zul.Borderlayout;
import org.zkoss.zul.Tab;

import rx.Observer;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.Subscriptions;

/**
 * Each instance is bound to the ZK execution and desktop that are current when it is constructed.
 * The panel controller, providers and cache handles are only filled in realized(), so every method
 * that sends data relies on realized() having run first.
 */
public class PowOverviewGraphicController extends ZkScriptWrapperController {
  private static final Logger LOGGER = Logger.getLogger(PowOverviewGraphicController.class);
  /**
   * Shared builder that turns value objects, value holders and cache statuses into the view models
   * that are serialized for the widget.
   */
  protected final WorkEntitiesModelBuilder _powRelatedEntitiesModelBuilder;
  /**
   * Set from the autoRefresh initial attribute, false when absent; a polling timer is created only
   * when this is true and the interval is positive.
   */
  protected boolean _autoRefreshEnabled;
  protected Integer _autoRefreshIntervalInSecs;
  /**
   * Null unless auto refresh is on with a positive interval, and set back to null by dispose();
   * the timer callback checks for null, so a tick that lands after dispose sends nothing.
   */
  protected CarinaPollingTimer _pollingTimer;
  /**
   * Static cache of translated job-status descriptions keyed by job-status key and shared by every
   * instance; each key is translated on first lookup and the result is reused afterwards.
   */
  private static Map<String, String> _jobStatusTypeKeyDescMap = new HashMap<>();
  /**
   * Formats ASC move times as yyyy-MM-dd'T'HH:mm:ss followed by a numeric offset; the constructor
   * fixes the zone to GMT-8, so the offset part is written as -0800.
   */
  private final SimpleDateFormat _dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", new Locale("en", "US"));
  /**
   * Job-status types shown per POW, chosen in realized() by whether the yard store has a parallel
   * buffer block; getJobStatuses(Long) walks this list in order.
   */
  private List<PowMonitorJobStatusTypeEnum> _powMonitorJobStatusTypeEnumList;
  /**
   * Captured in the constructor so that cache callbacks running on other threads can schedule work
   * back onto this desktop.
   */
  private final Execution _zkExecution;
  private final Desktop _zkDesktop;
  private ICacheBasedWorkFinder _cacheBasedWorkFinder;
  private PowOverviewPanelController _panelController;
  private PowMonitorOverviewValuesProvider _powMonitorOverviewValuesProvider;
  private PowMonitorAscMovesValuesProvider _powMonitorAscMovesValuesProvider;
  private UserContext _userContext;
  private IPointOfWorkCache _powCache;
  private IWorkFinderQueryProvider _workFinderQueryProvider;
  /**
   * UUID of the wrapping view, set in realized(); every data message carries it under ID, so it
   * must be set before the first data send.
   */
  private String _delegateId;
  /**
   * Holds both cache subscriptions so that dispose() can cancel them together.
   */
  private CompositeSubscription _subscriptions;
  /**
   * Serializer for all outbound payloads. AscMoveModel and JobStatusModel go through the
   * framework's compressible adapter, other types use Gson reflection, and field names lose one
   * leading underscore.
   */
  private final Gson _gson = new GsonBuilder()
          .registerTypeAdapter(AscMoveModel.class, new CompressibleModelTypeAdapter())
          .registerTypeAdapter(JobStatusModel.class, new CompressibleModelTypeAdapter())
          .setFieldNamingStrategy(new FieldNamingStrategy() {
            // remove a leading underscore from field names in the widget payload
            private final Matcher _underscoreFieldMatcher = Pattern.compile("^_?(.*)$").matcher("");

            // replaceFirst keeps only the capture group, so _powGkey becomes powGkey and wiCount
            // stays wiCount; only one underscore is removed, so __x becomes _x.
            public String translateName(Field inField) {
              return _underscoreFieldMatcher.reset(inField.getName()).replaceFirst("$1");
            }
          }).create();
  private Set<Serializable> _selectedBlocksGkeys = new HashSet<>();

  /**
   * Must run on a thread that is serving a ZK request, because Executions.getCurrent() is null
   * elsewhere and the next line would then fail. Server push is enabled because
   * Executions.schedule, which delivers the cache updates, requires it on the desktop; dispose()
   * turns it off again.
   */
  public PowOverviewGraphicController() {
    _zkExecution = Executions.getCurrent();
    _zkDesktop = _zkExecution.getDesktop();
    ((DesktopImpl) _zkDesktop).enableServerPush(true, this);
    // Empty composite; realized() adds the two cache subscriptions to it.
    _subscriptions = Subscriptions.from();
    _dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT-8"));
    _powRelatedEntitiesModelBuilder = new WorkEntitiesModelBuilder();
  }

  @Override
  public void realized() {
    // Lets the base class finish realizing the view before this controller reads getView(), its
    // attributes and the request context.
    super.realized();

    YardStoreHelper yardStoreHelper = (YardStoreHelper) PortalApplicationContext.getBean("yardStoreHelper");
    // If the yard store has a parallel buffer block, every job-status type is kept; otherwise
    // AT_PARALLEL_BUFFER is filtered out, so no POW shows that status.
    if (yardStoreHelper.hasParallelBufferBlock(YardPresentationUtils.getYardStore())) {
      _powMonitorJobStatusTypeEnumList = PowMonitorJobStatusTypeEnum.getEnumList();
    }
    else {
      List<PowMonitorJobStatusTypeEnum> enumList =   PowMonitorJobStatusTypeEnum.getEnumList();
      _powMonitorJobStatusTypeEnumList = enumList
              .stream()
              .filter(inPowMonitorJobStatusTypeEnum -> inPowMonitorJobStatusTypeEnum != PowMonitorJobStatusTypeEnum.AT_PARALLEL_BUFFER)
              .collect(Collectors.toList());
    }

    // Assumes the wrapper view sits two levels below a Borderlayout; the cast fails otherwise.
    // Setting flex to 1 on both axes makes the layout fill its container.
    final Borderlayout borderLayout = (Borderlayout) ((ZkScriptWrapper) getView()).getParent().getParent();
    borderLayout.setVflex("1");
    borderLayout.setHflex("1");

    // The following gets the parent controller for this zk component.
    if (getExposedAttributes().get("parent") != null) {
      // The parent command's controller attribute supplies the POW and move-kind selections. If it
      // is missing or of another type, _panelController stays null and the sends and filters fall
      // back to unfiltered behaviour.
      IBaseCommand command = (IBaseCommand) getExposedAttributes().get("parent");
      if (command != null) {
        final Object controller = command.getAttribute("controller");
        if (controller instanceof PowOverviewPanelController) {
          _panelController = (PowOverviewPanelController) controller;
        }
      }
    }

    final RequestContext requestContext = PresentationContextUtils.getRequestContext();
    assert requestContext != null;
    IMetafieldDictionary mfdDictionary = requestContext.getIMetafieldDictionary();

    // The user's viewable columns of this table become the fields that the overview provider
    // fetches. This is why createPowViewModel checks isFieldPresent before it reads work queues
    // and job statuses from a value object.
    TableVariform tableVariform = FrameworkPresentationUtils.findTable("TABLE_OVERVIEW_POW_MONITOR_GRAPHIC");
    ITableDefinition tableDefinition = new DefaultTableDefinition(tableVariform);
    MetafieldIdList inOverviewFields = tableDefinition.getViewableFields(requestContext);
    _powMonitorOverviewValuesProvider = new PowMonitorOverviewValuesProvider(requestContext.getUserContext(), mfdDictionary, inOverviewFields);

    // Same pattern for the ASC moves timeline table, which feeds the moves provider.
    tableVariform = FrameworkPresentationUtils.findTable("TABLE_ASC_MOVES_POW_MONITOR_GRAPHIC");
    tableDefinition = new DefaultTableDefinition(tableVariform);
    MetafieldIdList inAscMoveFields = tableDefinition.getViewableFields(requestContext);
    _powMonitorAscMovesValuesProvider = new PowMonitorAscMovesValuesProvider(requestContext.getUserContext(), mfdDictionary, inAscMoveFields);

    _workFinderQueryProvider = (IWorkFinderQueryProvider) PortalApplicationContext.getBean("workFinderQueryProvider");

    _cacheBasedWorkFinder = (ICacheBasedWorkFinder) PortalApplicationContext.getBean("cacheBasedWorkFinder");

    _autoRefreshEnabled = AttributeUtils.getAttributeAsBooleanOrDefault(getInitialAttributes().get("autoRefresh"), false);
    setAutoRefreshIntervalInSecs();

    // Both conditions are required, so with the default interval of 0 no timer is created. For
    // example, an interval of 30 gives a first tick after 30000 ms and then repeats every 30000
    // ms; the timer is started later, in initPowOverview.
    if (_autoRefreshEnabled && _autoRefreshIntervalInSecs > 0) {
      _pollingTimer = createPollingTimer();
      _pollingTimer.setInitialDelay(_autoRefreshIntervalInSecs * 1000);
      _pollingTimer.setRepeats(true);
    }

    _userContext = FrameworkPresentationUtils.getUserContext();
    // The POW cache is bound to this user's context and feeds both observables below, as well as
    // the POW names read in createPowViewModel.
    _powCache = _cacheBasedWorkFinder.getPowCache(_userContext);

    // Job-status stream. It first keeps only tuples for POWs selected in the panel. It then treats
    // getFirst as the new status and passes a tuple only if the WI count or the active-alarm flag
    // differs from getSecond: a change from 5 to 6 items is sent, while 5 to 5 with the same alarm
    // flag is dropped. Each passing status is sent as one JobStatusModel JSON under
    // UPDATE_JOB_STATUS.
    addSubscription(_powCache.getPowJobStatusObservable()
            .filter(inJobStatusTuple -> {
              if (_panelController != null) {
                // this filter checks if the POW in the observable tuple is in this curent POW Monitor Graphic instance
                return _panelController.getSelectedPowGkeysForOverview().contains(inJobStatusTuple.getFirst().getPowGkey());
              }
              else {
                // without a panel controller, all POWs found in the cache are accepted
                return true;
              }
            })
            .filter(inJobStatusTuple -> inJobStatusTuple.getFirst().getWiCount() != inJobStatusTuple.getSecond().getWiCount()
                    || inJobStatusTuple.getFirst().isHasActiveAlarm() != inJobStatusTuple.getSecond().isHasActiveAlarm())
            .map(inJobStatusTuple -> {
              // Only the new status is serialized; its type key and its translated description
              // both come from the same enum.
              final PointOfWorkCache.PowJobStatus newStatus = inJobStatusTuple.getFirst();
              JobStatusModel jobStatusViewModel = new JobStatusModel(
                      newStatus.getPowGkey(),
                      newStatus.getJobStatusTypeEnum().getKey(),
                      getJobStatusTypeDesc(newStatus.getJobStatusTypeEnum()),
                      newStatus.getWiCount(),
                      newStatus.isHasActiveAlarm());
              return _gson.toJson(jobStatusViewModel);
            })
            .subscribe(getObserver(OutboundMessageKey.UPDATE_JOB_STATUS, LOGGER)));

    // Work-queue stream. The tuple only identifies the POW; both queues are read again from the
    // work finder and sent together as a two-element JSON list, current then next, under
    // UPDATE_WORK_QUEUE.
    addSubscription(_powCache.getPowCurrentAndNextWqObservable()
            .filter(inPowCurrentWqTuple -> {
              if (_panelController != null) {
                // this filter checks if the POW in the observable tuple is in this curent POW Monitor Graphic instance
                return _panelController.getSelectedPowGkeysForOverview().contains(inPowCurrentWqTuple.getFirst().getPowGkey());
              }
              else {
                // without a panel controller, all POWs found in the cache are accepted
                return true;
              }
            })
            .map(inPowCurrentWqTuple -> {
              final Long powGkey = inPowCurrentWqTuple.getFirst().getPowGkey();
              WorkQueueModel currentWq = getCurrentWqWithRemainingMoves(powGkey);
              WorkQueueModel nextWq;
              // Without a current queue the next one is not looked up, and both slots are filled
              // with empty placeholders so that the widget still receives two entries.
              if (currentWq == null) {
                currentWq = WorkQueueModel.createEmptyWorkQueue(true, powGkey);
                nextWq = WorkQueueModel.createEmptyWorkQueue(false, powGkey);
              }
              else {
                // getNextWqWithRemainingMoves(Long) looks up the current queue again and returns
                // null only when that lookup fails, which is why the fallback below is needed.
                nextWq = getNextWqWithRemainingMoves(powGkey);
                if (nextWq == null) {
                  nextWq = WorkQueueModel.createEmptyWorkQueue(false, powGkey);
                }
              }

              // The position in the list distinguishes the queues: index 0 is current and index 1
              // is next.
              List<WorkQueueModel> queues = new ArrayList<>();
              queues.add(currentWq);
              queues.add(nextWq);
              return _gson.toJson(queues);
            })
            .subscribe(getObserver(OutboundMessageKey.UPDATE_WORK_QUEUE, LOGGER)));

    // Set before any data message is built, since each data message carries this id.
    _delegateId = ((ZkScriptWrapper) getView()).getUuid();

    // Asks the widget side to create its delegate; this message is sent without an ID entry and
    // with a null value.
    sendWidgetMessage(OutboundMessageKey.CREATE_ZK_DART_WRAPPER_DELEGATE, null);

    // Initial full payloads; initPowOverview also starts the polling timer if one was created.
    initPowOverview();
    initAscMoves();
  }

  /**
   * Hook that realized() calls before deciding on the timer. It reads autoRefreshIntervalInSecs
   * with 0 when absent, so an override changes whether polling happens and how often.
   */
  protected void setAutoRefreshIntervalInSecs() {
    _autoRefreshIntervalInSecs = AttributeUtils.getAttributeAsInteger(getInitialAttributes().get("autoRefreshIntervalInSecs"), 0);
  }

  protected CarinaPollingTimer createPollingTimer() {
    // The period is the interval in milliseconds. Each tick resends only the ASC timeline and the
    // rates, not the full POW overview.
    return new CarinaPollingTimer(_autoRefreshIntervalInSecs * 1000, new AbstractCarinaPollingTimerEventListener() {
      @Override
      public void safePollingTimerActionPerformed(CarinaUIEvent inUIEvent) {
        // Guards against a tick that arrives after dispose(), which sets the field to null.
        if (_pollingTimer != null) {
          sendAscMoveData();
          sendPowRateData();
        }
      }
    });
  }

  @Override
  public void receiveWidgetMessage(@NotNull Map<String, Object> inMessage) {
    // Each key must be the exact name of an InboundWidgetMessage constant. valueOf throws
    // IllegalArgumentException for any other key, and that stops handling of the remaining
    // entries.
    for (final Map.Entry<String, Object> entry : inMessage.entrySet()) {
      final InboundWidgetMessage message = InboundWidgetMessage.valueOf(entry.getKey());
      message.apply(entry.getValue(), PowOverviewGraphicController.this);
    }
  }

  /**
   * Sends the full POW overview under INIT_POW_OVERVIEW. With a panel controller, the provider is
   * narrowed to the selected gkeys and the result is reordered to match them; without one, the
   * provider's current selection is used unchanged.
   */
  protected void sendPowData() {
    Map<OutboundMessageKey, Object> message = new HashMap<>();
    message.put(OutboundMessageKey.ID, _delegateId);
    List<PointOfWorkModel> pows;

    if (_panelController != null) {
      List<Long> powGkeys = _panelController.getSelectedPowGkeysForOverview();
      // An empty selection sends an empty JSON list, which clears the widget, instead of skipping
      // the message as sendPowRateData does.
      if (powGkeys.isEmpty()) {
        pows = ImmutableList.of();;
      }
      else {
        // setSelectedGkeys changes provider state that is shared with sendPowRateData, which sets
        // it again before its own use.
        _powMonitorOverviewValuesProvider.setSelectedGkeys(powGkeys);
        List<ValueObject> valueObjects = _powMonitorOverviewValuesProvider.getValueObjects();
        // Sort the results into the order of the selected POW gkeys.
        Map<Long, ValueObject> vaoMap = new HashMap<>(valueObjects.size());
        // Indexed by primary key so that the selection order can be applied; if a key repeats, the
        // last value object wins.
        valueObjects.forEach(inValueObject -> {
          ValueObject object = vaoMap.put((Long) inValueObject.getEntityPrimaryKey(), inValueObject);
        });
        List<ValueObject> sortedList = new ArrayList<>(valueObjects.size());
        // Walks the selection order and drops gkeys for which the provider returned nothing. For
        // example, selection [7, 3, 5] with rows for 3 and 7 yields [7, 3].
        powGkeys.stream().filter(vaoMap::containsKey).forEach(inKey -> {
          sortedList.add(vaoMap.get(inKey));
        });
        pows = createPowViewModel(sortedList);
      }
    }
    else {
      pows = createPowViewModel(_powMonitorOverviewValuesProvider.getValueObjects());
    }

    message.put(OutboundMessageKey.INIT_POW_OVERVIEW, _gson.toJson(pows));

    sendWidgetMessage(message);
  }

  /**
   * Rebuilds the whole ASC timeline from two inputs: the move rows from the moves provider and the
   * sorted names of every ASC-type block in the current yard. The result is sent under
   * INIT_ASC_MOVES.
   */
  protected void sendAscMoveData() {
    Map<OutboundMessageKey, Object> message = new HashMap<>();
    message.put(OutboundMessageKey.ID, _delegateId);
    List<ValueObject> valueObjects = _powMonitorAscMovesValuesProvider.getValueObjects();
    List<AscMoveModel> ascMoves = createAscMovesViewModel(valueObjects);

    // Requires a request context with a yard key; the yard store of that yard supplies the block
    // list.
    final Long yardKey = (Long) ContextHelper.getYardKey(PresentationContextUtils.getRequestContext());
    assert yardKey != null;
    final IYardCacheProvider yardCacheProvider = (IYardCacheProvider) PortalApplicationContext.getBean("yardCacheProvider");
    // Block names in alphabetical order; their count is also passed to the timeline as one of its
    // size arguments.
    final List<String> blockNames = yardCacheProvider.getYardStore(yardKey)
            .getBlocks()
            .values()
            .stream()
            .filter(inYardStoreBlock -> inYardStoreBlock.getFieldValue(YardField.AYBLK_BLOCK_TYPE) == YardBlockTypeEnum.ASC)
            .map(YardStoreBlock::getBinName)
            .sorted()
            .collect(Collectors.toList());

    AscMovesTimelineModel timelineView;

    // With a panel controller, the timeline is filtered by the POWs and WI move kinds chosen for
    // the moves panel; without one, empty lists are passed. The other numeric arguments are fixed
    // and passed as they are.
    if (_panelController != null) {
      final List<Long> selectedPowGkeysForMovesPanel = _panelController.getSelectedPowGkeysForMovesPanel();
      final List<String> selectedWiMoveKinds = _panelController.getSelectedWiMoveKinds();
      timelineView = AscMovesTimelineModel
              .create(1200, 640, 20, blockNames.size(), 30, ascMoves, selectedPowGkeysForMovesPanel, selectedWiMoveKinds, blockNames);
    }
    else {
      timelineView = AscMovesTimelineModel
              .create(1200, 640, 20, blockNames.size(), 30, ascMoves, ImmutableList.of(), ImmutableList.of(), blockNames);
    }

    message.put(OutboundMessageKey.INIT_ASC_MOVES, _gson.toJson(timelineView));

    sendWidgetMessage(message);
  }

  /**
   * Sends one rate row per POW under UPDATE_RATES; in this class only the polling timer calls it.
   */
  protected void sendPowRateData() {
    Map<OutboundMessageKey, Object> message = new HashMap<>();
    message.put(OutboundMessageKey.ID, _delegateId);

    List<List<Long>> allRates = new ArrayList<>();
    List<ValueObject> valueObjects;

    if (_panelController != null) {
      List<Long> powGkeys = _panelController.getSelectedPowGkeysForOverview();
      if (powGkeys.isEmpty()) {
        // no sense sending anything since not monitoring any POWs
        return;
      }
      // Resets the provider's selection, because sendPowData may also change it.
      _powMonitorOverviewValuesProvider.setSelectedGkeys(powGkeys);
      valueObjects = _powMonitorOverviewValuesProvider.getValueObjects();
    }
    else {
      valueObjects = _powMonitorOverviewValuesProvider.getValueObjects();
    }

    // Each row is positional: powGkey, average, target, current, with null rates sent as 0. For
    // example, POW 42 with target 30, average 25 and no current rate gives [42, 25, 30, 0].
    for (final ValueObject valueObject : valueObjects) {
      List<Long> rates = new ArrayList<>();
      final Long powGkey = (Long) valueObject.getEntityPrimaryKey();
      final Long targetRate = (Long) valueObject.getFieldValue(ArgoBizMetafield.POINTOFWORK_TARGET_RATE);
      final Long currentRate = (Long) valueObject.getFieldValue(ArgoBizMetafield.POINTOFWORK_CURRENT_RATE);
      final Long averageRate = (Long) valueObject.getFieldValue(ArgoBizMetafield.POINTOFWORK_AVERAGE_RATE);

      rates.add(powGkey);
      rates.add(averageRate != null ? averageRate : 0L);
      rates.add(targetRate != null ? targetRate : 0L);
      rates.add(currentRate != null ? currentRate : 0L);

      allRates.add(rates);
    }

    message.put(OutboundMessageKey.UPDATE_RATES, _gson.toJson(allRates));

    sendWidgetMessage(message);
  }

  /**
   * Derivation of AscMoveViewModel(s) from vaoList.
   *
   * @param inVaoList
   * @return
   */
  private List<AscMoveModel> createAscMovesViewModel(List<ValueObject> inVaoList) {
    List<AscMoveModel> ascMoveViewModels = new ArrayList<>();
    for (ValueObject valueObject : inVaoList) {
      // One model per value object, in input order; times are formatted with the GMT-8 formatter
      // above.
      ascMoveViewModels.add(_powRelatedEntitiesModelBuilder.createAscMoveModel(valueObject, _dateFormatter));
    }
    return ascMoveViewModels;
  }


  @NotNull
  private List<AscMoveModel> createAscMovesViewModel() {
    List<AscMoveModel> ascMoves = new ArrayList<>();

    AscMoveModel ascMove;
    Date beginning = new Date(); // basline for derived start times
    Calendar calendar;
    for (int j = 1; j <= 16; j++) {

      calendar = Calendar.getInstance();
      calendar.setTime(beginning);
      calendar.add(Calendar.MINUTE, 2);
      for (int i = 1; i <= 3; i++) {
        ascMove = createAscMove(new Long(i), calendar.getTime(), 2, String.format("M%04d", j));
        Assert.assertNotNull(ascMove);
        ascMoves.add(ascMove);
        calendar.add(Calendar.MINUTE, 6);
      }
    }
    return ascMoves;
  }

  /**
   * Purely for test purposes.
   *
   * @param inId
   * @param inStartDate
   * @param inDurationMinutes
   * @param inBlockname
   * @return
   */
  private AscMoveModel createAscMove(final Long inId, final Date inStartDate, final int inDurationMinutes, String inBlockname) {
    final String now = _dateFormatter.format(inStartDate);
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(inStartDate);
    calendar.add(Calendar.MINUTE, inDurationMinutes);
    final String fiveMinutesFromNow = _dateFormatter.format(calendar.getTime());
    return new AscMoveModel(inId, inBlockname, "AS141", "CAXU7245061", 60337L, now, "M014B07.A",
            1L, "W014A03.A", 1l, 1l, now, fiveMinutesFromNow, "LOAD", "QC109", 9L,
            false, 10l, 11l, 12l, false);
  }

  @NotNull
  private List<PointOfWorkModel> createPowViewModel(List<ValueObject> inValueObjectList) {
    List<PointOfWorkModel> pows = new ArrayList<>();
    for (final ValueObject vao : inValueObjectList) {

      final Long powGkey = (Long) vao.getEntityPrimaryKey();
      // Relies on every gkey being present in the POW cache's entity map, since the name is read
      // directly from the cached holder.
      final ValueHolder powVhFromCache = _powCache.getCachedEntityMap().get(powGkey);
      final String powName = (String) powVhFromCache.getFieldValue(ArgoField.POINTOFWORK_NAME);
      final Long targetRate = (Long) vao.getFieldValue(ArgoBizMetafield.POINTOFWORK_TARGET_RATE);
      final Long currentRate = (Long) vao.getFieldValue(ArgoBizMetafield.POINTOFWORK_CURRENT_RATE);
      final Long averageRate = (Long) vao.getFieldValue(ArgoBizMetafield.POINTOFWORK_AVERAGE_RATE);

      final WorkQueueModel currentWq;
      // Uses work-queue data already fetched by the provider when the table exposes that field,
      // and otherwise queries the work finder by gkey; the next queue and the job statuses are
      // chosen the same way.
      if (vao.isFieldPresent(ArgoBizMetafield.POINTOFWORK_CURRENT_WORK_QUEUE)) {
        currentWq = getCurrentWqWithRemainingMoves(vao);
      }
      else {
        currentWq = getCurrentWqWithRemainingMoves(powGkey);
      }

      final WorkQueueModel nextWq;
      if (vao.isFieldPresent(ArgoBizMetafield.POINTOFWORK_NEXT_WORK_QUEUE)) {
        nextWq = getNextWqWithRemainingMoves(vao);
      }
      else {
        nextWq = getNextWqWithRemainingMoves(powGkey);
      }

      final List<JobStatusModel> jobStatuseViewModels;

      if (vao.isFieldPresent(ArgoBizMetafield.POINTOFWORK_JOB_STATUS)) {
        // When read from the value object, the result is null if the field holds no array; when
        // read from the cache, it is a list, possibly empty.
        jobStatuseViewModels = getJobStatuses(vao);
      }
      else {
        jobStatuseViewModels = getJobStatuses(powGkey);
      }

      assert powName != null;
      PointOfWorkModel pow = createPointOfWorkViewModel(powGkey, powName, targetRate, currentRate, averageRate, currentWq, nextWq, jobStatuseViewModels);
      pows.add(pow);
    }
    return pows;
  }

  /**
   * Builds the view model for a single point of work.
   *
   * @param inPowGkey
   * @param inPowName
   * @param inTargetRate
   * @param inCurrentRate
   * @param inAverageRate
   * @param inCurrentWq
   * @param inNextWq
   * @param inJobStatuseViewModels
   * @return
   */
  protected PointOfWorkModel createPointOfWorkViewModel(final Long inPowGkey, final String inPowName, final Long inTargetRate,
                                                        final Long inCurrentRate, final Long inAverageRate, final WorkQueueModel inCurrentWq,
                                                        final WorkQueueModel inNextWq, final List<JobStatusModel> inJobStatuseViewModels) {

    // Protected so that subclasses can change how a POW model is assembled; by default it passes
    // everything unchanged to the shared builder.
    return _powRelatedEntitiesModelBuilder
            .createPointOfWorkModel(inPowGkey, inPowName, inTargetRate, inCurrentRate, inAverageRate, inCurrentWq, inNextWq, inJobStatuseViewModels);
  }

  @Nullable
  private WorkQueueModel getCurrentWqWithRemainingMoves(final ValueObject inValueObject) {
    // The current-queue holder comes from the provider's row. If it is null,
    // getRemainingMovesForWq returns an empty list and the builder receives a null holder.
    final ValueHolder currentWqVh = (ValueHolder) inValueObject.getFieldValue(ArgoBizMetafield.POINTOFWORK_CURRENT_WORK_QUEUE);
    final MessageCollector mc = MessageCollectorFactory.createMessageCollector();
    final List<ValueHolder> remainingMovesForWq = getRemainingMovesForWq(currentWqVh, mc);
    return _powRelatedEntitiesModelBuilder.createWorkQueueModelFromVh(currentWqVh, remainingMovesForWq, true);
  }

  @Nullable
  private WorkQueueModel getNextWqWithRemainingMoves(final ValueObject inValueObject) {
    final ValueHolder nextWqVh = (ValueHolder) inValueObject.getFieldValue(ArgoBizMetafield.POINTOFWORK_NEXT_WORK_QUEUE);
    final MessageCollector mc = MessageCollectorFactory.createMessageCollector();
    final List<ValueHolder> remainingMovesForWq = getRemainingMovesForWq(nextWqVh, mc);
    // Unlike the gkey-based variant, an empty move list here does not become a placeholder queue;
    // the flag false marks it as the next queue.
    return _powRelatedEntitiesModelBuilder.createWorkQueueModelFromVh(nextWqVh, remainingMovesForWq, false);
  }

  @Nullable
  private WorkQueueModel getCurrentWqWithRemainingMoves(final Long inPowGkey) {
    final MessageCollector mc = MessageCollectorFactory.createMessageCollector();

    // A null result from the work finder means the POW has no current queue; callers substitute a
    // placeholder.
    ValueHolder currentWqVh = _cacheBasedWorkFinder.findCurrentWorkQueue(_userContext, mc, inPowGkey);
    if (currentWqVh == null) {
      return null;
    }

    final List<ValueHolder> remainingMovesForWq = getRemainingMovesForWq(currentWqVh, mc);
    return _powRelatedEntitiesModelBuilder.createWorkQueueModelFromVh(currentWqVh, remainingMovesForWq, true);
  }

  @Nullable
  private WorkQueueModel getNextWqWithRemainingMoves(final Long inPowGkey) {
    final MessageCollector mc = MessageCollectorFactory.createMessageCollector();

    // The next queue is located relative to the current one, so without a current queue there is
    // no next queue either.
    ValueHolder currentWqVh = _cacheBasedWorkFinder.findCurrentWorkQueue(_userContext, mc, inPowGkey);
    if (currentWqVh == null) {
      return null;
    }

    // A null next queue yields no remaining moves and therefore the empty placeholder below.
    ValueHolder nextWq = _cacheBasedWorkFinder.findNextWorkQueue(_userContext, mc, currentWqVh.getEntityPrimaryKey(), true);
    final List<ValueHolder> remainingMovesForWq = getRemainingMovesForWq(nextWq, mc);
    if (remainingMovesForWq.isEmpty()) {
      // no remaining moves for the next queue, so send an empty queue
      return WorkQueueModel.createEmptyWorkQueue(false, inPowGkey);
    }

    return _powRelatedEntitiesModelBuilder.createWorkQueueModelFromVh(nextWq, remainingMovesForWq, false);
  }

  /**
   * Queries the cache-based work finder for the remaining moves of the given work queue.
   *
   * @param inWorkQueueVh
   * @param inMc
   * @return
   */
  @NotNull
  private List<ValueHolder> getRemainingMovesForWq(final ValueHolder inWorkQueueVh, final MessageCollector inMc) {
    // A null queue returns an immutable empty list at once, so callers never need a null check on
    // the result.
    if (inWorkQueueVh == null) {
      return Collections.emptyList();
    }
    // Starts from the provider's remaining-WI query and narrows it to WIs whose work queue is this
    // queue's primary key.
    final DomainQuery dq = _workFinderQueryProvider.getRemainingWisQueryForQc()
            .addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, inWorkQueueVh.getEntityPrimaryKey()));
    return _cacheBasedWorkFinder.findValuesByDomainQuery(_userContext, inMc, dq);
  }

  /**
   * This method queries the cache for the current
   * job status for the specified POW.
   *
   * @param inPowGkey
   * @return
   */
  @NotNull
  private List<JobStatusModel> getJobStatuses(final Long inPowGkey) {

    final List<JobStatusModel> jobStatuseViewModels = new ArrayList<>();
    IPointOfWorkCache powCache = _cacheBasedWorkFinder.getPowCache(FrameworkPresentationUtils.getUserContext());
    final List<PowMonitorJobStatusTypeEnum> enumList = getPowMonitorJobStatusTypeEnumList();
    // Walks the filtered type list, so the result follows its order and has no AT_PARALLEL_BUFFER
    // entry when realized() removed that type.
    for (final PowMonitorJobStatusTypeEnum jobStatusTypeEnum : enumList) {
      final String jobStatusKey = jobStatusTypeEnum.getKey();
      final String jobStatusDesc = getJobStatusTypeDesc(jobStatusTypeEnum);
      // Keyed by the (POW gkey, type) tuple. A missing entry is logged and skipped, so the result
      // can be shorter than the type list.
      final PointOfWorkCache.PowJobStatus powJobStatus = powCache.getPowJobStatusMap().get(Tuple.create(inPowGkey, jobStatusTypeEnum));
      if (powJobStatus != null) {
        jobStatuseViewModels.add(_powRelatedEntitiesModelBuilder.createJobStatusModelFromPowJobStatus(jobStatusKey, jobStatusDesc, powJobStatus));
      }
      else {
        LOGGER.warn("getJobStatuses: PowJobStatus null for [PowGkey=" + inPowGkey + " and jobStatus[" + jobStatusTypeEnum + "]");
      }
    }
    return jobStatuseViewModels;
  }

  private List<PowMonitorJobStatusTypeEnum> getPowMonitorJobStatusTypeEnumList() {
    return _powMonitorJobStatusTypeEnumList;
  }

  @Nullable
  private static List<JobStatusModel> getJobStatuses(final ValueObject inValueObject) {
    // Each holder encodes one status in flex fields: STRING1 holds the type enum, LONG1 the count,
    // LONG2 the POW gkey and BOOLEAN1 the alert flag.
    ValueHolder[] jobStatusVhArray = (ValueHolder[]) inValueObject.getFieldValue(ArgoBizMetafield.POINTOFWORK_JOB_STATUS);
    if (jobStatusVhArray == null) {
      return null;
    }

    final List<JobStatusModel> jobStatuseViewModels = new ArrayList<>();
    JobStatusModel jobStatusModel;

    for (final ValueHolder valueHolder : jobStatusVhArray) {
      final PowMonitorJobStatusTypeEnum jobStatusTypeEnum = (PowMonitorJobStatusTypeEnum)
              valueHolder.getFieldValue(FrameworkFlexBizMetafield.FLEX_FIELD_STRING1);
      assert jobStatusTypeEnum != null;
      final String jobStatusKey = jobStatusTypeEnum.getKey();
      final String jobStatusDesc = getJobStatusTypeDesc(jobStatusTypeEnum);
      Integer count = (Integer) valueHolder.getFieldValue(FrameworkFlexBizMetafield.FLEX_FIELD_LONG1);
      // A missing count becomes 0 and a missing alert flag becomes false; the type itself is
      // required, because its key is read right away.
      count = count != null ? count : 0;
      Long powGkey = (Long) valueHolder.getFieldValue(FrameworkFlexBizMetafield.FLEX_FIELD_LONG2);
      Boolean inAlert = (Boolean) valueHolder.getFieldValue(FrameworkFlexBizMetafield.FLEX_FIELD_BOOLEAN1);
      inAlert = inAlert != null ? inAlert : Boolean.FALSE;
      jobStatusModel = new JobStatusModel(powGkey, jobStatusKey, jobStatusDesc, count, inAlert);
      jobStatuseViewModels.add(jobStatusModel);
    }
    return jobStatuseViewModels;
  }


  /**
   * Returns the job status type description.
   *
   * @param inJobStatusTypeEnum
   * @return
   */
  private static String getJobStatusTypeDesc(final PowMonitorJobStatusTypeEnum inJobStatusTypeEnum) {
    // On a hit the cached text is returned. On a miss the translation is fetched once, stored
    // under the enum key and returned, so later calls for any instance skip the lookup.
    if (_jobStatusTypeKeyDescMap.containsKey(inJobStatusTypeEnum.getKey())) {
      return _jobStatusTypeKeyDescMap.get(inJobStatusTypeEnum.getKey());
    }
    String description = FrameworkPresentationUtils.getTranslation(inJobStatusTypeEnum.getDescriptionPropertyKey());
    _jobStatusTypeKeyDescMap.put(inJobStatusTypeEnum.getKey(), description);
    return description;
  }

  private static List<AscMoveModel> getAscMoves() {
    return Collections.emptyList();
  }

  /**
   * Handles MOUSE_DOWN_LEFT_ASC; the payload must be a ZK JSONObject. Only wiGkey triggers an
   * action: it opens the work instruction inspector as a non-modal dialog with a one-element
   * source list. powGkey and ascMoveGkey are only logged.
   */
  protected void mouseDownLeftAsc(@NotNull final Object inPayload) {
    final Long powGkey = AttributeUtils.getAttributeAsLong(((org.zkoss.json.JSONObject) inPayload).get("powGkey"), null);
    final Long ascMoveGkey = AttributeUtils.getAttributeAsLong(((org.zkoss.json.JSONObject) inPayload).get("ascMoveGkey"), null);
    final Long wiGkey = AttributeUtils.getAttributeAsLong(((org.zkoss.json.JSONObject) inPayload).get("wiGkey"), null);


    LOGGER.info("mouseDownLeftAsc, powGkey: " + powGkey + ", ascMoveGkey: " + ascMoveGkey + ", wiGkey: " + wiGkey);
    if (wiGkey != null) {
      // Show the work instruction inspector for this Asc Move.
      final VariformUiCommand command = new VariformUiCommand("INSPECTOR_WORK_INSTRUCTION");
      command.setAttribute("destination", DestinationEnum.DIALOG);
      command.setAttribute("modalDialog", false);
      command.setAttribute("source", ImmutableList.of(wiGkey));
      command.execute(null);
    }
  }

  /**
   * Handles MOUSE_DOWN_LEFT_POW by setting up the WI list command bean with the clicked queue's
   * details and running it; the payload must be a ZK JSONObject.
   */
  protected void mouseDownLeftPow(@NotNull final Object inPayload) {
    final RequestContext requestContext = PresentationContextUtils.getRequestContext();
    assert requestContext != null;
    IBaseCommand wiListCommand = (IBaseCommand) requestContext.getBean("openWiListInWindowCommand");

    final Long qcGkey = AttributeUtils.getAttributeAsLong(((org.zkoss.json.JSONObject) inPayload).get("qcGkey"), null);
    final Long wqGkey = AttributeUtils.getAttributeAsLong(((org.zkoss.json.JSONObject) inPayload).get("wqGkey"), null);
    // A missing isCurrent defaults to the current queue. Its inverse is passed as
    // showNextQueueForPow, so isCurrent false opens the next queue.
    boolean isCurrentWq = true;
    if (((org.zkoss.json.JSONObject) inPayload).get("isCurrent") != null) {
      isCurrentWq = (Boolean) ((org.zkoss.json.JSONObject) inPayload).get("isCurrent");
    }
    final String vesselVisitId = (String) ((org.zkoss.json.JSONObject) inPayload).get("currentVesselVisitId");
    final String qcName = (String) ((org.zkoss.json.JSONObject) inPayload).get("qcName");
    final String wqName = (String) ((org.zkoss.json.JSONObject) inPayload).get("wqName");
    final String jobStatusType = (String) ((org.zkoss.json.JSONObject) inPayload).get("stageType");

    // Without a stage type in the payload, the TO_GO job status is used.
    PowMonitorJobStatusTypeEnum jobStatusTypeEnum = null;
    if (jobStatusType != null) {
      jobStatusTypeEnum = PowMonitorJobStatusTypeEnum.getEnum(jobStatusType);
    }
    else {
      jobStatusTypeEnum = PowMonitorJobStatusTypeEnum.TO_GO;
    }

    // A null qcGkey or wqGkey is logged and the attribute is left as it was, whereas the name,
    // visit and status attributes below are set even when null.
    if (qcGkey == null) {
      LOGGER.warn("mouseLeftClick, qcGkey is null");
    }
    else {
      wiListCommand.setAttribute(ControlConstants.POW_GKEY, qcGkey);
    }

    if (wqGkey == null) {
      LOGGER.warn("mouseLeftClick, wqGkey is null");
    }
    else {
      wiListCommand.setAttribute(ControlConstants.WQ_GKEY, wqGkey);
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Parameters for WI List View: [carrierVisitId=" + vesselVisitId +
              ", qcGkey=" + qcGkey + ", qcName=" + qcName +
              ", wqGkey=" + wqGkey + ", wqName=" + wqName +
              ", statusType=" + jobStatusTypeEnum +
              ", isCurrentQueue=" + isCurrentWq + "]");
    }

    wiListCommand.setAttribute(ControlConstants.CARRIER_VISIT_ID, vesselVisitId);
    wiListCommand.setAttribute(ControlConstants.POW_NAME, qcName);
    wiListCommand.setAttribute(ControlConstants.WQ_NAME, wqName);
    wiListCommand.setAttribute("powJobStatusTypeEnum", jobStatusTypeEnum);
    wiListCommand.setAttribute("showNextQueueForPow", !isCurrentWq);

    wiListCommand.execute(null);
  }

  /**
   * Single-key helper. It does nothing before the view is realized, adds no ID entry, and logs
   * send failures instead of throwing them.
   */
  protected void sendWidgetMessage(@NotNull OutboundMessageKey inKey, @Nullable Object inValue) {
    if (!isRealized()) {
      return;
    }
    final Map<OutboundMessageKey, Object> message = new HashMap<>();
    message.put(inKey, inValue);
    try {
      sendWidgetMessage(message);
    }
    catch (Exception ex) {
      LOGGER.warn(ex);
    }
  }

  /**
   * Initialize the POW overview panel. Initialize POWs and job status
   * for each POW.
   */
  protected void initPowOverview() {
    LOGGER.warn("initPowOverview");
    sendPowData();
    // The timer starts only after the first overview send, so its first tick comes one interval
    // after the initial data.
    if (_pollingTimer != null) {
      _pollingTimer.start();
    }
  }

  /*
   * Initialize the asc move timeline.
   */
  protected void initAscMoves() {
    LOGGER.warn("initAscMoves");
    sendAscMoveData();
  }

  public void setSelectedBlockGkeys(final List<Serializable> inBlockGkeys) {
    _selectedBlocksGkeys.clear();
    _selectedBlocksGkeys.addAll(inBlockGkeys);
  }

  // ------------------------------------------------------------
  // Inner class
  // ------------------------------------------------------------

  public enum OutboundMessageKey {
    /**
     * Keys of outbound maps; the observer also uses a key's name() as the ZK event name.
     */
    ID,
    CREATE_ZK_DART_WRAPPER_DELEGATE,
    INIT_POW_OVERVIEW,
    INIT_ASC_MOVES,
    UPDATE_WORK_QUEUE,
    UPDATE_JOB_STATUS,
    UPDATE_RATES
  }

  // ------------------------------------------------------------
  // Inner class
  // ------------------------------------------------------------

  protected static interface WidgetMessage {
    /**
     * The payload is the raw value from the inbound map; the controller is passed in because the
     * enum constants are not tied to an instance.
     */
    void apply(@NotNull Object inPayload, PowOverviewGraphicController inController);
  }

  /**
   * Connects a cache observable to the widget. onNext runs on the observable's thread, so the JSON
   * is wrapped in an event and scheduled on this desktop. There the listener builds the
   * ID-plus-key message and sends it inside a ZK execution.
   */
  @NotNull
  protected Observer<String> getObserver(final OutboundMessageKey inMessageKey, final Logger inLogger) {

    // --- Return a new observer to be passed into subscribe(). ------
    return new Observer<String>() {

      // One listener per observer; the event data is the JSON string that was passed to onNext.
      private EventListener<Event> _eventListener = new EventListener<Event>() {
        @Override
        public void onEvent(final Event inEvent) throws Exception {
          Map<OutboundMessageKey, Object> message = new HashMap<>();
          message.put(OutboundMessageKey.ID, PowOverviewGraphicController.this._delegateId);
          message.put(inMessageKey, inEvent.getData());
          sendWidgetMessage(message);
        }
      };

      @Override
      public void onCompleted() {
        inLogger.info("Completed");
        try {
          // A completed stream means there will be no more live updates, so the hosting view is
          // closed through disposeOnComplete.
          disposeOnComplete();
        }
        catch (Exception inE) {
          LOGGER.error("handleException exception thrown by Observer: 'PowOverview' from onComplete.", inE);
        }
      }

      @Override
      public void onError(Throwable inThrowable) {
        // Only logged. Under the Rx contract no further items arrive after an error, and unlike
        // completion, the view is not closed.
        inLogger.error(inThrowable);
      }

      @Override
      public void onNext(String inJson) {
        Executions.schedule(_zkExecution.getDesktop(),
                _eventListener,
                new Event(inMessageKey.name(), self, inJson));
      }
    };
  }

  /**
   * Intended to be called from within the "onCompleted()" method of classes that implement the
   * {@link rx.Observer} interface.
   */
  protected void disposeOnComplete() {
    // Without the parent command there is no host to close, and nothing is disposed.
    IBaseCommand baseCommand = (IBaseCommand) getExposedAttributes().get("parent");
    if (baseCommand == null) {
      return;
    }
    Component dialogWindow = (Component) baseCommand.getAttribute("dialogWindow");
    String tabId = (String) baseCommand.getAttribute("tabId");
    // The dialog window takes precedence; the tab id is used only when no dialog window is set.
    if (dialogWindow != null || StringUtils.isNotBlank(tabId)) {
      //execute operations on the thread associated with this instance
      Executions.schedule(desktop,
              inEventListener -> {
                // Runs on the desktop through server push, so the tab lookup and the component
                // checks happen inside a ZK execution.
                Tab tab = null;
                if (dialogWindow == null && StringUtils.isNotBlank(tabId)) {
                  final ZkNavigationManager navigationManager = (ZkNavigationManager) FrameworkPresentationUtils.getSessionLocalBean("navigationManager");
                  tab = navigationManager.getTabById(tabId);
                }

                Object o = dialogWindow == null ? tab : dialogWindow;
                // check if we still have a valid tab
                // the host tab could have already been closed.
                if (o == null || ((Component) o).isInvalidated()) {
                  return;
                }

                // Only reached for a live host. It shows a status bar warning, disposes this
                // controller, clears dialogWindow, and then sends onClose synchronously to the
                // host.
                final RequestContext requestContext = PresentationContextUtils.getRequestContext();
                final IPresentationHelper presentationHelper = (IPresentationHelper) requestContext.getBean("presentationHelper");
                presentationHelper.setStatusBarMessage(FrameworkUiPropertyKeys.WARN_LIVE_UPDATING_VIEW_OBSOLETE);
                dispose();

                baseCommand.setAttribute("dialogWindow", null); // users of this attribute check if it set to null
                Events.sendEvent("onClose", (Component) o, null);
              },
              new Event("onUser")
      );
    }
  }

  public enum InboundWidgetMessage implements WidgetMessage {

    /**
     * Constant names are the keys the widget sends. The INIT_* entries ignore their payload and
     * resend data; the MOUSE_* entries pass the payload to the click handlers.
     */
    INIT_POW_OVERVIEW {
      @Override
      public void apply(@NotNull final Object inPayload, final PowOverviewGraphicController inController) {
        inController.initPowOverview();
      }
    },

    INIT_ASC_MOVES {
      @Override
      public void apply(@NotNull final Object inPayload, final PowOverviewGraphicController inController) {
        inController.initAscMoves();
      }
    },

    MOUSE_DOWN_LEFT_POW {
      @Override
      public void apply(@NotNull final Object inPayload, final PowOverviewGraphicController inController) {
        inController.mouseDownLeftPow(inPayload);
      }
    },

    MOUSE_DOWN_LEFT_ASC {
      @Override
      public void apply(@NotNull final Object inPayload, final PowOverviewGraphicController inController) {
        inController.mouseDownLeftAsc(inPayload);
      }
    };

    public static final String S_REQUIRED_PAYLOAD_PARAMETER_IS_NULL = "%s: required payload parameter is null";

  }

  /**
   * After dispose() the composite is unsubscribed, and RxJava then unsubscribes any newly added
   * subscription immediately.
   */
  protected void addSubscription(Subscription inSubscription) {
    _subscriptions.add(inSubscription);
  }

  /**
   * Cancels the cache subscriptions so that no further updates are scheduled, stops the timer and
   * sets it to null so late ticks are ignored, disables server push, and removes the desktop
   * attribute keyed by the view UUID.
   */
  public void dispose() {
    if (_subscriptions != null) {
      _subscriptions.unsubscribe();
    }

    if (_pollingTimer != null) {
      _pollingTimer.stop();
      _pollingTimer.dispose();
      _pollingTimer.setRepeats(false);
      _pollingTimer = null;
    }

    if (_zkDesktop != null) {
      ((DesktopImpl) _zkDesktop).enableServerPush(false, this);
      _zkDesktop.removeAttribute(((ZkScriptWrapper) getView()).getUuid());
    }
  }

  /**
   * Public entry point that resends the full overview and the ASC timeline; rates are left to the
   * polling timer.
   */
  public void refreshPowOverview() {
    sendPowData();
    sendAscMoveData();
  }
}
