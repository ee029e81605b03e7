/*
 * Drives a dashboard widget that shows points of work (POWs) with their rates, work queues and job
 * status counts, plus a timeline of ASC moves, by sending JSON messages to a client-side delegate.
 * realized() does the setup: it picks the job status types, sizes the layout, builds two value
 * providers from table definitions, and may create a polling timer. It then subscribes to the POW
 * cache's change streams and sends the first data. Cache changes are filtered, turned into JSON,
 * and handed to observers that move delivery onto the ZK desktop thread. Inbound client messages
 * are routed by key to InboundWidgetMessage constants that call back into the controller, and
 * dispose() undoes the subscriptions, the timer and server push.
 */
package com.talbero.control.zk.controller;

import com.google.common.collect.ImmutableList;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talbero.argo.ArgoBizMetafield;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.PowMonitorJobStatusTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.ControlBizMetafield;
import com.talbero.control.ControlField;
import com.talbero.control.portal.PowMonitorAscMovesValuesProvider;
import com.talbero.control.portal.PowMonitorOverviewValuesProvider;
import com.talbero.control.portal.util.ControlConstants;
import com.talbero.control.presentation.panel.PowOverviewPanelController;
import com.talbero.control.presentation.ui.view.AscMoveViewModel;
import com.talbero.control.presentation.ui.view.AscMovesTimelineViewModel;
import com.talbero.control.presentation.ui.view.JobStatusViewModel;
import com.talbero.control.presentation.ui.view.PointOfWorkViewModel;
import com.talbero.control.presentation.ui.view.ProductivityViewModel;
import com.talbero.control.presentation.ui.view.WorkQueueViewModel;
import com.talbero.framework.FrameworkFlexBizMetafield;
import com.talbero.framework.metafields.IMetafieldDictionary;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.portal.AttributeUtils;
import com.talbero.framework.portal.Tuple;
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
import com.talbero.framework.zk.view.ZkScriptWrapper;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.portal.IWorkFinderQueryProvider;
import com.talbero.ngpc.portal.util.YardStoreUtils;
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
import java.text.DateFormat;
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

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zkoss.json.JSONObject;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.Sessions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.impl.DesktopImpl;
import org.zkoss.zul.Borderlayout;

import rx.Observer;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.Subscriptions;

/**
 * This controller backs the POW Monitor - Overview Graphic Dashboard Widget.
 */
public class PowOverviewGraphicController extends ZkScriptWrapperController {

	private static final Logger LOGGER = Logger.getLogger(PowOverviewGraphicController.class);

	/**
	 * Shared formatter for every date sent to the client; the pattern ends in a numeric offset
	 * such as -0800, and the constructor fixes the time zone so the output does not depend on the
	 * server default.
	 */
	private final SimpleDateFormat _dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",
			new Locale("en", "US"));
	/**
	 * Stays null until realized() fills it, so getJobStatuses(Long) must not run before
	 * realization.
	 */
	private List<PowMonitorJobStatusTypeEnum> _powMonitorJobStatusTypeEnumList;

	/**
	 * Captured in the constructor from the current execution, so the controller has to be created
	 * on a ZK request thread; onNext later uses it to reach the desktop from background Rx
	 * threads.
	 */
	private final Execution _zkExecution;
	private final Desktop _zkDesktop;
	private final Session _zkSession;

	/**
	 * Holds every cache subscription so dispose() can cancel them all with one unsubscribe call.
	 */
	private CompositeSubscription _subscriptions;

	/**
	 * AscMoveViewModel and JobStatusViewModel go through CompressibleModelTypeAdapter, and every
	 * other type uses a naming strategy that drops one leading underscore from Java field names.
	 */
	private final Gson _gson = new GsonBuilder()
			.registerTypeAdapter(AscMoveViewModel.class, new CompressibleModelTypeAdapter())
			.registerTypeAdapter(JobStatusViewModel.class, new CompressibleModelTypeAdapter())
			.setFieldNamingStrategy(new FieldNamingStrategy() {
				// The pattern ^_?(.*)$ always matches, so replaceFirst("$1") turns "_powGkey" into
				// "powGkey" and leaves "name" as "name"; the matcher is reset and reused for each
				// field.
				private final Matcher _underscoreFieldMatcher = Pattern.compile("^_?(.*)$").matcher("");

				@Override
				public String translateName(@NotNull final Field inField) {
					return _underscoreFieldMatcher.reset(inField.getName()).replaceFirst("$1");
				}
			})
			.create();

	/**
	 * Set in realized() from the wrapper view's UUID; sendPowData, sendAscMoveData,
	 * sendPowRateData and the observers put it under OutboundMessageKey.ID so the client can route
	 * the message.
	 */
	private String _delegateId;

	private PowMonitorOverviewValuesProvider _powMonitorOverviewValuesProvider;
	private PowMonitorAscMovesValuesProvider _powMonitorAscMovesValuesProvider;
	/**
	 * Both come from the widget's initial attributes in realized(); a timer exists only when
	 * refresh is enabled and the interval is positive.
	 */
	protected boolean _autoRefreshEnabled;
	protected Integer _autoRefreshIntervalInSecs;
	protected CarinaPollingTimer _pollingTimer;

	/**
	 * Static, so a description translated once by getJobStatusTypeDesc is reused by every
	 * controller instance; it is keyed by the enum key.
	 */
	private static Map<String, String> _jobStatusTypeKeyDescMap = new HashMap<>();

	private ICacheBasedWorkFinder _cacheBasedWorkFinder;
	private PowOverviewPanelController _panelController;
	private UserContext _userContext;
	/**
	 * Per-user POW cache that supplies the change observables, the job status map and the entity
	 * map used for POW names.
	 */
	private IPointOfWorkCache _powCache;
	private IWorkFinderQueryProvider _workFinderQueryProvider;
	/**
	 * Replaced wholesale by setSelectedBlockGkeys.
	 */
	private Set<Serializable> _selectedBlocksGkeys = new HashSet<>();

	/**
	 * Enables server push on the desktop so onNext can schedule events from non-request threads;
	 * dispose() turns it off again.
	 */
	public PowOverviewGraphicController() {
		_zkExecution = Executions.getCurrent();
		_zkDesktop = _zkExecution.getDesktop();
		_zkSession = Sessions.getCurrent();
		((DesktopImpl) _zkDesktop).enableServerPush(true, this);

		// Subscriptions.from() with no arguments gives an empty CompositeSubscription that
		// addSubscription fills later.
		_subscriptions = Subscriptions.from();
		_dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT-8"));
	}

	/**
	 * Order matters: the providers, beans, user context and cache are set before the
	 * subscriptions, and _delegateId is set before any message that carries the ID.
	 */
	@Override
	public void realized() {
		super.realized();

		// The AT_PARALLEL_BUFFER status is kept only when the yard store has a parallel buffer
		// block; otherwise it is filtered out of the list that drives getJobStatuses(Long).
		if (YardStoreUtils.hasParallelBufferBlock(YardPresentationUtils.getYardStore())) {
			_powMonitorJobStatusTypeEnumList = PowMonitorJobStatusTypeEnum.getEnumList();
		} else {
			final List<PowMonitorJobStatusTypeEnum> enumList = PowMonitorJobStatusTypeEnum.getEnumList();
			_powMonitorJobStatusTypeEnumList = enumList.stream()
					.filter(inPowMonitorJobStatusTypeEnum ->
							inPowMonitorJobStatusTypeEnum != PowMonitorJobStatusTypeEnum.AT_PARALLEL_BUFFER)
					.collect(Collectors.toList());
		}
		// The wrapper's grandparent must be a Borderlayout, or this cast throws
		// ClassCastException.
		Borderlayout borderLayout = (Borderlayout) ((ZkScriptWrapper) getView()).getParent().getParent();
		borderLayout.setVflex("min");
		borderLayout.setHflex("1");
		// The height is sized for the fixed set of placeholder moves.
		borderLayout.setHeight((420 + (createAscMovesViewModel().size() * 40) + 40) + "px");

		// The panel controller is optional; when it is absent, no POW filtering is applied in this
		// class and every selection list is treated as empty.
		if (getExposedAttributes().get("parent") != null) {
			IBaseCommand command = (IBaseCommand) getExposedAttributes().get("parent");
			if (command != null) {
				Object controller = command.getAttribute("controller");
				if (controller instanceof PowOverviewPanelController) {
					_panelController = (PowOverviewPanelController) controller;
				}
			}
		}
		// The assert only takes effect when JVM assertions are enabled; otherwise a null context
		// fails on the next line.
		final RequestContext requestContext = PresentationContextUtils.getRequestContext();
		assert requestContext != null;
		IMetafieldDictionary mfdDictionary = requestContext.getIMetafieldDictionary();

		// The viewable fields of the two tables decide which fields each provider fetches, one for
		// POW overview rows and one for ASC move rows.
		TableVariform tableVariform = FrameworkPresentationUtils.findTable("TABLE_OVERVIEW_POW_MONITOR_GRAPHIC");
		ITableDefinition tableDefinition = new DefaultTableDefinition(tableVariform);
		MetafieldIdList inOverviewFields = tableDefinition.getViewableFields(requestContext);
		_powMonitorOverviewValuesProvider = new PowMonitorOverviewValuesProvider(requestContext.getUserContext(),
				mfdDictionary, inOverviewFields);

		tableVariform = FrameworkPresentationUtils.findTable("TABLE_ASC_MOVES_POW_MONITOR_GRAPHIC");
		tableDefinition = new DefaultTableDefinition(tableVariform);
		MetafieldIdList inAscMoveFields = tableDefinition.getViewableFields(requestContext);
		_powMonitorAscMovesValuesProvider = new PowMonitorAscMovesValuesProvider(requestContext.getUserContext(),
				mfdDictionary, inAscMoveFields);

		_workFinderQueryProvider = (IWorkFinderQueryProvider) PortalApplicationContext.getBean("workFinderQueryProvider");
		_cacheBasedWorkFinder = (ICacheBasedWorkFinder) PortalApplicationContext.getBean("cacheBasedWorkFinder");

		// Refresh stays off unless the initial attributes ask for it.
		_autoRefreshEnabled = AttributeUtils.getAttributeAsBooleanOrDefault(
				getInitialAttributes().get("autoRefresh"), false);

		setAutoRefreshIntervalInSecs();
		// For example, an interval of 30 gives an initial delay of 30000 ms with repeats on; the
		// timer is started only later, in initPowOverview.
		if (_autoRefreshEnabled && _autoRefreshIntervalInSecs > 0) {
			_pollingTimer = createPollingTimer();
			_pollingTimer.setInitialDelay(_autoRefreshIntervalInSecs * 1000);
			_pollingTimer.setRepeats(true);
		}


		_userContext = FrameworkPresentationUtils.getUserContext();
		// This cache is shared by both subscriptions below and by createPowViewModel.
		_powCache = _cacheBasedWorkFinder.getPowCache(_userContext);

		// The first element of each tuple is read as the new status and the second as the earlier
		// one. Only updates for selected POWs pass, and only when the WI count or the alarm flag
		// changed; a count that stays at 5 with an unchanged alarm is dropped.
		addSubscription(
				_powCache.getPowJobStatusObservable()
						.filter(inTuple -> {
							if (_panelController != null) {
								return _panelController.getSelectedPowGkeysForOverview()
										.contains(((PointOfWorkCache.PowJobStatus) inTuple.getFirst()).getPowGkey());
							}
							return true;
						})
						.filter(inTuple -> ((PointOfWorkCache.PowJobStatus) inTuple.getFirst()).getWiCount() !=
								((PointOfWorkCache.PowJobStatus) inTuple.getSecond()).getWiCount() ||
								((PointOfWorkCache.PowJobStatus) inTuple.getFirst()).isHasActiveAlarm() !=
										((PointOfWorkCache.PowJobStatus) inTuple.getSecond()).isHasActiveAlarm()
						)
						.map(inTuple -> {
							final PointOfWorkCache.PowJobStatus newStatus = (PointOfWorkCache.PowJobStatus) inTuple.getFirst();
							final JobStatusViewModel jobStatusViewModel =
									new JobStatusViewModel(newStatus.getPowGkey(),
											newStatus.getJobStatusTypeEnum().getKey(),
											getJobStatusTypeDesc(newStatus.getJobStatusTypeEnum()),
											newStatus.getWiCount(),
											newStatus.isHasActiveAlarm());
							return _gson.toJson(jobStatusViewModel);
						})
						.subscribe(getObserver(OutboundMessageKey.UPDATE_JOB_STATUS, LOGGER))
		);

		// The tuple only supplies the POW key; both queues are looked up again through the work
		// finder. The client always gets a two-element list [current, next], and when there is no
		// current queue both entries are empty queues.
		addSubscription(
				_powCache.getPowCurrentAndNextWqObservable()
						.filter(inTuple -> {
							if (_panelController != null) {
								return _panelController.getSelectedPowGkeysForOverview()
										.contains(((PointOfWorkCache.PowCurrentAndNextWq) inTuple.getFirst()).getPowGkey());
							}
							return true;
						})
						.map(inTuple -> {
							final Long powGkey = ((PointOfWorkCache.PowCurrentAndNextWq) inTuple.getFirst()).getPowGkey();
							WorkQueueViewModel currentWq = getCurrentWqWithRemainingMoves(powGkey);
							WorkQueueViewModel nextWq;
							if (currentWq == null) {
								currentWq = WorkQueueViewModel.createEmptyWorkQueue(true, powGkey);
								nextWq = WorkQueueViewModel.createEmptyWorkQueue(false, powGkey);
							} else {
								nextWq = getNextWqWithRemainingMoves(powGkey);
								if (nextWq == null) {
									nextWq = WorkQueueViewModel.createEmptyWorkQueue(false, powGkey);
								}
							}
							List<WorkQueueViewModel> queues = new ArrayList<>();
							queues.add(currentWq);
							queues.add(nextWq);
							return _gson.toJson(queues);
						})
						.subscribe(getObserver(OutboundMessageKey.UPDATE_WORK_QUEUE, LOGGER))
		);

		// sendWidgetMessage(key, value) does not add this ID, so the delegate-creation message
		// goes out without it.
		_delegateId = ((ZkScriptWrapper) getView()).getUuid();

		// The client delegate is created first, then the POW overview and the ASC moves are sent.
		sendWidgetMessage(OutboundMessageKey.CREATE_ZK_DART_WRAPPER_DELEGATE, null);
		initPowOverview();
		initAscMoves();
	}


	/**
	 * A missing attribute gives 0, which keeps the polling timer from being created.
	 */
	protected void setAutoRefreshIntervalInSecs() {
		_autoRefreshIntervalInSecs = AttributeUtils.getAttributeAsInteger(
				getInitialAttributes().get("autoRefreshIntervalInSecs"), 0);
	}

	/**
	 * Each tick resends ASC moves and rates but not the full POW overview. The null check lets a
	 * tick that is still queued after dispose() do nothing, because dispose() nulls the field.
	 */
	protected CarinaPollingTimer createPollingTimer() {

		return new CarinaPollingTimer(_autoRefreshIntervalInSecs * 1000,
				new AbstractCarinaPollingTimerEventListener() {
					@Override
					public void safePollingTimerActionPerformed(CarinaUIEvent inEvent) {
						if (_pollingTimer != null) {
							sendAscMoveData();
							sendPowRateData();
						}
					}
				});
	}

	/**
	 * Each key must be the exact name of an InboundWidgetMessage constant; valueOf throws
	 * IllegalArgumentException otherwise, and the remaining entries are then not processed.
	 */
	public void receiveWidgetMessage(@NotNull final Map<String, Object> inMessage) {
		for (final Map.Entry<String, Object> entry : inMessage.entrySet()) {
			InboundWidgetMessage.valueOf(entry.getKey()).apply(entry.getValue(), this);
		}
	}

	/**
	 * With a panel, an empty selection sends an empty list. Otherwise the provider is limited to
	 * the selected keys and its rows are reordered to the selection order, and keys that have no
	 * row are dropped. For example, selection [7, 3, 9] with rows for 3 and 7 yields the order 7,
	 * 3.
	 */
	protected void sendPowData() {
		final Map<OutboundMessageKey, Object> message = new HashMap<>();
		message.put(OutboundMessageKey.ID, _delegateId);
		List<PointOfWorkViewModel> pows;
		if (_panelController != null) {
			List<Long> powGkeys = _panelController.getSelectedPowGkeysForOverview();
			if (powGkeys.isEmpty()) {
				pows = ImmutableList.of();
			} else {
				_powMonitorOverviewValuesProvider.setSelectedGkeys(powGkeys);
				List<ValueObject> valueObjects = _powMonitorOverviewValuesProvider.getValueObjects();
				// Sort valueObjects to match the order of powGkeys list.
				Map<Long, ValueObject> vaoMap = new HashMap<>(valueObjects.size());
				valueObjects.forEach(inValueObject -> {
					// Rows are keyed by entity primary key, so a duplicate key keeps the later
					// row.
					final ValueObject object = vaoMap.put((Long) inValueObject.getEntityPrimaryKey(), inValueObject);
				});
				final List<ValueObject> sortedList = new ArrayList<>(valueObjects.size());
				powGkeys.stream().filter(vaoMap::containsKey).forEach(inKey -> sortedList.add(vaoMap.get(inKey)));
				pows = createPowViewModel(sortedList);
			}
		} else {
			// Without a panel, the provider returns whatever its own selection yields.
			pows = createPowViewModel(_powMonitorOverviewValuesProvider.getValueObjects());
		}
		message.put(OutboundMessageKey.INIT_POW_OVERVIEW, _gson.toJson(pows));
		sendWidgetMessage(message);
	}

	/**
	 * Rebuilt fully on each call: the moves come from the provider and the lanes from the yard's
	 * ASC blocks.
	 */
	protected void sendAscMoveData() {
		final Map<OutboundMessageKey, Object> message = new HashMap<>();
		message.put(OutboundMessageKey.ID, _delegateId);
		List<ValueObject> valueObjects = _powMonitorAscMovesValuesProvider.getValueObjects();
		final List<AscMoveViewModel> ascMoves = createAscMovesViewModel(valueObjects);

		final Long yardKey = (Long) ContextHelper.getYardKey(PresentationContextUtils.getRequestContext());
		assert yardKey != null;
		IYardCacheProvider yardCacheProvider = (IYardCacheProvider) PortalApplicationContext.getBean("yardCacheProvider");
		// Only blocks of type ASC become lanes, sorted by bin name, and their count is passed to
		// the timeline factory.
		final List<String> blockNames = yardCacheProvider.getYardStore(yardKey).getBlocks().values().stream().
				filter(inYardStoreBlock -> inYardStoreBlock.getFieldValue(YardField.AYBLK_BLOCK_TYPE) == YardBlockTypeEnum.ASC).
				map(YardStoreBlock::getBinName).
				sorted().
				collect(Collectors.toList());

		AscMovesTimelineViewModel timelineView;
		if (_panelController != null) {
			List<Long> selectedPowGkeysForMovesPanel = _panelController.getSelectedPowGkeysForMovesPanel();
			List<String> selectedWiMoveKinds = _panelController.getSelectedWiMoveKinds();
			// The panel's POW and move-kind selections are passed to the timeline; without a
			// panel, empty lists are passed instead.
			timelineView = AscMovesTimelineViewModel.create(1200, 640, 20, blockNames.size(), 30,
					ascMoves, selectedPowGkeysForMovesPanel, selectedWiMoveKinds, blockNames);
		} else {
			timelineView = AscMovesTimelineViewModel.create(1200, 640, 20, blockNames.size(), 30, ascMoves, ImmutableList.of(), ImmutableList.of(), blockNames);
		}
		message.put(OutboundMessageKey.INIT_ASC_MOVES, _gson.toJson(timelineView));
		sendWidgetMessage(message);
	}

	/**
	 * Each row is [powGkey, average, target, current], and a missing rate becomes 0; for example,
	 * [12, 0, 30, 25]. This order differs from the target, current, average order used for
	 * PointOfWorkViewModel, so the client must match it.
	 */
	protected void sendPowRateData() {
		final Map<OutboundMessageKey, Object> message = new HashMap<>();
		message.put(OutboundMessageKey.ID, _delegateId);
		List<List<Long>> allRates = new ArrayList<>();
		List<ValueObject> valueObjects;
		if (_panelController != null) {
			List<Long> powGkeys = _panelController.getSelectedPowGkeysForOverview();
			// Unlike sendPowData, an empty selection sends nothing here, so the client keeps its
			// last rates.
			if (powGkeys.isEmpty()) {
				return;
			}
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
			// A Long and an int in one conditional give a long, which is boxed back to Long for
			// the list.
			rates.add((averageRate != null) ? averageRate : 0);
			rates.add((targetRate != null) ? targetRate : 0);
			rates.add((currentRate != null) ? currentRate : 0);
			allRates.add(rates);
		}
		message.put(OutboundMessageKey.UPDATE_RATES, _gson.toJson(allRates));
		sendWidgetMessage(message);
	}

	private List<AscMoveViewModel> createAscMovesViewModel(final List<ValueObject> inVaoList) {
		List<AscMoveViewModel> ascMoveViewModels = new ArrayList<>();
		for (ValueObject valueObject : inVaoList) {
			ascMoveViewModels.add(createAscMoveView(valueObject));
		}
		return ascMoveViewModels;
	}

	/**
	 * Builds 16 groups of 3 moves, 48 in all, whose count realized() uses for height: 420 + 48 ×
	 * 40 + 40 = 2380 px. The calendar is reset for each group, so every group has the same times:
	 * start at now+2, now+8 and now+14 minutes, each 2 minutes long, with ids 1 to 3 and names
	 * M0001 to M0016.
	 */
	@NotNull
	private List<AscMoveViewModel> createAscMovesViewModel() {
		final List<AscMoveViewModel> ascMoves = new ArrayList<>();
		final Date beginning = new Date();
		for (int j = 1; j <= 16; j++) {
			final Calendar calendar = Calendar.getInstance();
			calendar.setTime(beginning);
			calendar.add(Calendar.MINUTE, 2);
			for (int i = 1; i <= 3; i++) {
				final AscMoveViewModel ascMove = createAscMove(new Long(i), calendar.getTime(), 2, String.format("M%04d", j));
				Assert.assertNotNull(ascMove);
				ascMoves.add(ascMove);
				calendar.add(Calendar.MINUTE, 6);
			}
		}
		return ascMoves;
	}

	/**
	 * A missing move kind becomes an empty string, and absent or non-Date times become null
	 * through getFormattedDateFieldValue.
	 */
	private AscMoveViewModel createAscMoveView(final ValueObject inVao) {
		String moveKindStr = "";
		final WiMoveKindEnum moveKind = (WiMoveKindEnum) inVao.getFieldValue(ControlBizMetafield.ASCMOVE_WORK_INSTRUCTION_MOVE_KIND);
		if (moveKind != null) {
			moveKindStr = moveKind.getName();
		}
		return new AscMoveViewModel(
				(Long) inVao.getFieldValue(ControlField.ASCMOVE_BLOCK_GKEY),
				(String) inVao.getFieldValue(ControlField.ASCMOVE_BLOCK_NAME),
				(String) inVao.getFieldValue(ControlField.ASCMOVE_CRANE_SHORT_NAME),
				(String) inVao.getFieldValue(ControlField.ASCMOVE_CONTAINER_ID),
				(Long) inVao.getFieldValue(ControlField.ASCMOVE_WORK_INSTRUCTION_GKEY),
				getFormattedDateFieldValue(ControlField.ASCMOVE_INTERCHANGE_TIME, inVao, _dateFormatter),
				(String) inVao.getFieldValue(ControlBizMetafield.ASCMOVE_ORIGIN_YARD_STACK),
				(Long) inVao.getFieldValue(ControlField.ASCMOVE_ORIGIN_TIER),
				(String) inVao.getFieldValue(ControlBizMetafield.ASCMOVE_DEST_YARD_STACK),
				(Long) inVao.getFieldValue(ControlField.ASCMOVE_DEST_TIER),
				(Long) inVao.getFieldValue(ControlField.ASCMOVE_SEQUENCE_INDEX),
				getFormattedDateFieldValue(ControlField.ASCMOVE_START_TIME, inVao, _dateFormatter),
				getFormattedDateFieldValue(ControlField.ASCMOVE_END_TIME, inVao, _dateFormatter),
				moveKindStr,
				(String) inVao.getFieldValue(ControlBizMetafield.ASCMOVE_POINT_OF_WORK_NAME),
				(Long) inVao.getFieldValue(ControlBizMetafield.ASCMOVE_POINT_OF_WORK_GKEY),
				(Boolean) inVao.getFieldValue(ControlBizMetafield.ASCMOVE_HAS_ACTIVE_ALARM),
				(Long) inVao.getFieldValue(ControlField.ASCMOVE_GKEY),
				(Long) inVao.getFieldValue(ControlField.ASCMOVE_UFV_GKEY),
				(Long) inVao.getFieldValue(ControlField.ASCMOVE_WORK_ASSIGNMENT_GKEY),
				false
		);
	}

	/**
	 * Returns null both when the field is absent from the holder and when its value is not a Date.
	 */
	@Nullable
	public String getFormattedDateFieldValue(@NotNull final MetafieldId inMetaFieldId, @NotNull final ValueHolder inValueHolder, @NotNull final DateFormat inDateFormat) {
		if (!inValueHolder.isFieldPresent(inMetaFieldId)) {
			return null;
		}
		Object value = inValueHolder.getFieldValue(inMetaFieldId);
		if (value instanceof Date) {
			return _dateFormatter.format(value);
		}
		return null;
	}

	/**
	 * The start text is used for both the interchange and the start time, and the end is start
	 * plus inDurationMinutes.
	 */
	private AscMoveViewModel createAscMove(final Long inId, final Date inStartDate, final int inDurationMinutes, String inBlockname) {
		String now = _dateFormatter.format(inStartDate);
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(inStartDate);
		calendar.add(Calendar.MINUTE, inDurationMinutes);
		String fiveMinutesFromNow = _dateFormatter.format(calendar.getTime());
		return new AscMoveViewModel(inId, inBlockname, "AS141", "CAXU7245061", 60337L, now, "M014B07.A",
				1L, "W014A03.A", 1L, 1L, now, fiveMinutesFromNow, "LOAD", "QC109",
				9L, false, 10L, 11L, 12L, false);

	}

	/**
	 * Each POW must be in the cache's entity map, because its name is read from there. Work queues
	 * and job statuses come from fields embedded in the value object when present, and otherwise
	 * from live lookups by POW key.
	 */
	@NotNull
	private List<PointOfWorkViewModel> createPowViewModel(List<ValueObject> inValueObjectList) {
		List<PointOfWorkViewModel> pows = new ArrayList<>();
		for (ValueObject vao : inValueObjectList) {
			final Long powGkey = (Long) vao.getEntityPrimaryKey();
			ValueHolder powVhFromCache = _powCache.getCachedEntityMap().get(powGkey);
			String powName = (String) powVhFromCache.getFieldValue(ArgoField.POINTOFWORK_NAME);
			Long targetRate = (Long) vao.getFieldValue(ArgoBizMetafield.POINTOFWORK_TARGET_RATE);
			Long currentRate = (Long) vao.getFieldValue(ArgoBizMetafield.POINTOFWORK_CURRENT_RATE);
			Long averageRate = (Long) vao.getFieldValue(ArgoBizMetafield.POINTOFWORK_AVERAGE_RATE);
			WorkQueueViewModel currentWq;
			if (vao.isFieldPresent(ArgoBizMetafield.POINTOFWORK_CURRENT_WORK_QUEUE)) {
				currentWq = getCurrentWqWithRemainingMoves(vao);
			} else {
				currentWq = getCurrentWqWithRemainingMoves(powGkey);
			}
			WorkQueueViewModel nextWq;
			if (vao.isFieldPresent(ArgoBizMetafield.POINTOFWORK_NEXT_WORK_QUEUE)) {
				nextWq = getNextWqWithRemainingMoves(vao);
			} else {
				nextWq = getNextWqWithRemainingMoves(powGkey);
			}
			List<JobStatusViewModel> jobStatuseViewModels;
			if (vao.isFieldPresent(ArgoBizMetafield.POINTOFWORK_JOB_STATUS)) {
				jobStatuseViewModels = getJobStatuses(vao);
			} else {
				jobStatuseViewModels = getJobStatuses(powGkey);
			}
			assert powName != null;
			pows.add(new PointOfWorkViewModel(
					(long) powGkey,
					powName,
					(targetRate != null) ? targetRate : 0,
					(currentRate != null) ? currentRate : 0,
					(averageRate != null) ? averageRate : 0,
					currentWq,
					nextWq,
					jobStatuseViewModels,
					getProductivity(targetRate, currentRate),
					getAscMoves()
			));
		}
		return pows;
	}

	/**
	 * If the value object holds no current queue, the null holder makes getWorkQueueFromVh return
	 * null; the remaining-moves field is cast to Integer later.
	 */
	@Nullable
	private static WorkQueueViewModel getCurrentWqWithRemainingMoves(final ValueObject inValueObject) {
		ValueHolder currentWqVh = (ValueHolder) inValueObject.getFieldValue(ArgoBizMetafield.POINTOFWORK_CURRENT_WORK_QUEUE);
		Object moveCount = 0;
		if (currentWqVh != null) {
			moveCount = currentWqVh.getFieldValue(ArgoBizMetafield.WQ_MOVES_REMAINING);
		}
		return getWorkQueueFromVh(currentWqVh, moveCount, true);
	}

	/**
	 * Same as the current-queue variant, but reads the next-queue field and marks the result as
	 * not current.
	 */
	@Nullable
	private static WorkQueueViewModel getNextWqWithRemainingMoves(final ValueObject inValueObject) {
		ValueHolder nextWqVh = (ValueHolder) inValueObject.getFieldValue(ArgoBizMetafield.POINTOFWORK_NEXT_WORK_QUEUE);
		Object moveCount = 0;
		if (nextWqVh != null) {
			moveCount = nextWqVh.getFieldValue(ArgoBizMetafield.WQ_MOVES_REMAINING);
		}
		return getWorkQueueFromVh(nextWqVh, moveCount, false);
	}

	/**
	 * A fresh message collector is made per lookup; with no current queue, this returns null and
	 * the caller chooses the empty placeholder.
	 */
	@Nullable
	private WorkQueueViewModel getCurrentWqWithRemainingMoves(final Long inPowGkey) {
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();

		ValueHolder currentWqVh = _cacheBasedWorkFinder.findCurrentWorkQueue(_userContext, mc, inPowGkey);
		if (currentWqVh == null) {
			return null;
		}
		int remainingMovesForWq = getRemainingMovesForWq(currentWqVh, mc);
		return getWorkQueueFromVh(currentWqVh, remainingMovesForWq, true);
	}

	/**
	 * The next queue is found relative to the current one, so there is none when no current queue
	 * exists. A next queue with 0 remaining moves, or no next queue at all, comes back as an empty
	 * non-current queue instead of null.
	 */
	@Nullable
	private WorkQueueViewModel getNextWqWithRemainingMoves(final Long inPowGkey) {
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		ValueHolder currentWqVh = _cacheBasedWorkFinder.findCurrentWorkQueue(_userContext, mc, inPowGkey);

		if (currentWqVh == null) {
			return null;
		}

		ValueHolder nextWq = _cacheBasedWorkFinder.findNextWorkQueue(_userContext, mc, currentWqVh.getEntityPrimaryKey(), true);
		int remainingMovesForWq = getRemainingMovesForWq(nextWq, mc);
		if (remainingMovesForWq == 0) {
			return WorkQueueViewModel.createEmptyWorkQueue(false, inPowGkey);
		}
		return getWorkQueueFromVh(nextWq, remainingMovesForWq, false);
	}

	/**
	 * A null holder gives null. A missing name becomes "", a missing type becomes "UNKNOWN", and a
	 * null move count becomes 0. inMovesRemaining must be an Integer or null, because it is cast.
	 */
	@Nullable
	private static WorkQueueViewModel getWorkQueueFromVh(ValueHolder inWqVh, Object inMovesRemaining, boolean inIsCurrent) {
		if (inWqVh != null) {
			Long primaryKey = (Long) inWqVh.getEntityPrimaryKey();
			String wqName = (String) inWqVh.getFieldValue(MovesField.WQ_NAME);
			if (wqName == null) {
				wqName = "";
			}
			WqTypeEnum wqTypeEnum = (WqTypeEnum) inWqVh.getFieldValue(MovesField.WQ_TYPE);
			String wqType = wqTypeEnum != null ? wqTypeEnum.getKey() : "UNKNOWN";

			Integer movesRemaining = (Integer) inMovesRemaining;
			int movesRemInt = movesRemaining != null ? movesRemaining : 0;

			// The Work Queue Shift POW indicates which POW the Work Queue is assigned to.
			Long powGkey = (Long) inWqVh.getFieldValue(MovesCompoundField.WQ_SHIFT_POW);
			// A queue with no shift POW is only logged; the view model is still built with a null
			// POW key.
			if (powGkey == null) {
				LOGGER.error("getWorkQueueFromVh: The POW gkey for Work Queue[" + wqName + "] is null");
			}

			String currentCarrierVisitId = (String) inWqVh.getFieldValue(MovesField.WQ_POS_LOC_ID);

			return new WorkQueueViewModel(
					primaryKey,
					wqName,
					wqType,
					movesRemInt,
					false,
					powGkey,
					inIsCurrent,
					currentCarrierVisitId
			);
		}
		return null;
	}

	/**
	 * Counts the remaining WIs from the QC query, narrowed to this work queue's primary key; a
	 * null queue counts as 0.
	 */
	private int getRemainingMovesForWq(ValueHolder inWorkQueueVh, MessageCollector inMc) {
		if (inWorkQueueVh == null) {
			return 0;
		}
		DomainQuery dq = _workFinderQueryProvider.getRemainingWisQueryForQc().addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, inWorkQueueVh.getEntityPrimaryKey()));
		return _cacheBasedWorkFinder.findCountByDomainQuery(_userContext, inMc, dq);
	}

	/**
	 * Produces one entry for each enabled status type that has an entry in the cache map keyed by
	 * (POW, type); missing entries are logged and skipped, so the list can be shorter than the
	 * type list.
	 */
	@Nullable
	private List<JobStatusViewModel> getJobStatuses(Long inPowGkey) {
		List<JobStatusViewModel> jobStatuseViewModels = new ArrayList<>();
		IPointOfWorkCache powCache = _cacheBasedWorkFinder.getPowCache(FrameworkPresentationUtils.getUserContext());
		List<PowMonitorJobStatusTypeEnum> enumList = getPowMonitorJobStatusTypeEnumList();
		for (PowMonitorJobStatusTypeEnum jobStatusTypeEnum : enumList) {
			String jobStatusKey = jobStatusTypeEnum.getKey();
			String jobStatusDesc = getJobStatusTypeDesc(jobStatusTypeEnum);
			PointOfWorkCache.PowJobStatus powJobStatus = powCache.getPowJobStatusMap().get(Tuple.create(inPowGkey, jobStatusTypeEnum));
			if (powJobStatus != null) {
				jobStatuseViewModels.add(new JobStatusViewModel(
						powJobStatus.getPowGkey(),
						jobStatusKey,
						jobStatusDesc,
						powJobStatus.getWiCount(),
						powJobStatus.isHasActiveAlarm()
				));
			} else {
				LOGGER.warn("getJobStatuses: PowJobStatus null for [PowGkey=" + inPowGkey + " and jobStatus[" + jobStatusTypeEnum + "]");
			}
		}
		return jobStatuseViewModels;
	}

	private List<PowMonitorJobStatusTypeEnum> getPowMonitorJobStatusTypeEnumList() {
		return _powMonitorJobStatusTypeEnumList;
	}

	/**
	 * Each holder stores the type in FLEX_FIELD_STRING1, the count as an Integer in
	 * FLEX_FIELD_LONG1, the POW in FLEX_FIELD_LONG2 and the alarm flag in FLEX_FIELD_BOOLEAN1.
	 * Every array entry is included, without the parallel-buffer filtering applied in realized(),
	 * and a null array returns null.
	 */
	@Nullable
	private static List<JobStatusViewModel> getJobStatuses(final ValueObject inValueObject) {
		final ValueHolder[] jobStatusVhArray = (ValueHolder[]) inValueObject.getFieldValue(ArgoBizMetafield.POINTOFWORK_JOB_STATUS);
		if (jobStatusVhArray == null) {
			return null;
		}
		List<JobStatusViewModel> jobStatuseViewModels = new ArrayList<>();
		for (ValueHolder valueHolder : jobStatusVhArray) {
			final PowMonitorJobStatusTypeEnum jobStatusTypeEnum = (PowMonitorJobStatusTypeEnum) valueHolder.getFieldValue(FrameworkFlexBizMetafield.FLEX_FIELD_STRING1);
			assert jobStatusTypeEnum != null;
			String jobStatusKey = jobStatusTypeEnum.getKey();
			String jobStatusDesc = getJobStatusTypeDesc(jobStatusTypeEnum);
			Integer count = (Integer) valueHolder.getFieldValue(FrameworkFlexBizMetafield.FLEX_FIELD_LONG1);
			// A missing count becomes 0 and a missing alarm flag becomes false, so the JSON never
			// carries nulls for these.
			count  = count != null ? count : 0;
			Long powGkey = (Long) valueHolder.getFieldValue(FrameworkFlexBizMetafield.FLEX_FIELD_LONG2);
			Boolean inAlert = (Boolean) valueHolder.getFieldValue(FrameworkFlexBizMetafield.FLEX_FIELD_BOOLEAN1);
			inAlert = inAlert != null ? inAlert : Boolean.FALSE;
			jobStatuseViewModels.add(new JobStatusViewModel(
					powGkey,
					jobStatusKey,
					jobStatusDesc,
					count,
					inAlert
			));
		}
		return jobStatuseViewModels;
	}

	/**
	 * Translates once per enum key and then serves the stored text; containsKey also covers a
	 * stored null description.
	 */
	private static String getJobStatusTypeDesc(final PowMonitorJobStatusTypeEnum inJobStatusTypeEnum) {
		if (_jobStatusTypeKeyDescMap.containsKey(inJobStatusTypeEnum.getKey())) {
			return _jobStatusTypeKeyDescMap.get(inJobStatusTypeEnum.getKey());
		}
		String description = FrameworkPresentationUtils.getTranslation(inJobStatusTypeEnum.getDescriptionPropertyKey());
		_jobStatusTypeKeyDescMap.put(inJobStatusTypeEnum.getKey(), description);
		return description;
	}

	/**
	 * The yellow threshold is 75% and the red threshold 50% of the target, both rounded. For
	 * example, target 30 gives 22.5, which rounds to 23, and 15; a null target gives 0 for all
	 * three.
	 */
	private static ProductivityViewModel getProductivity(final Long inTargetRate, final Long inCurrentRate) {
		final int targetRate = inTargetRate != null ? inTargetRate.intValue() : 0;
		final float yellowThreshold = (float) (targetRate * .75);
		final float redThreshold = (float) (targetRate * .5);
		final int currentRate = inCurrentRate != null ? inCurrentRate.intValue() : 0;
		return new ProductivityViewModel(targetRate, Math.round(yellowThreshold), Math.round(redThreshold), currentRate);
	}

	private static List<AscMoveViewModel> getAscMoves() {
		return Collections.emptyList();
	}

	/**
	 * The payload is the client's JSONObject, and its numbers are read as Integer. The work
	 * instruction inspector opens as a non-modal dialog only when a wiGkey is sent.
	 */
	protected void mouseDownLeftAsc(@NotNull final Object inPayload) {
		final Integer powGkey = (Integer) ((JSONObject) inPayload).get("powGkey");
		final Integer ascMoveGkey = (Integer) ((JSONObject) inPayload).get("ascMoveGkey");
		final Integer wiGkey = (Integer) ((JSONObject) inPayload).get("wiGkey");
		LOGGER.info("mouseDownLeftAsc, powGkey: "+powGkey+", ascMoveGkey: " + ascMoveGkey+", wiGkey: " + wiGkey);

		if (wiGkey != null) {
			final VariformUiCommand command = new VariformUiCommand("INSPECTOR_WORK_INSTRUCTION");
			command.setAttribute("destination", DestinationEnum.DIALOG);
			command.setAttribute("modalDialog", false);
			command.setAttribute("source", ImmutableList.<Long>of(wiGkey.longValue()));
			command.execute(null);
		}
	}

	/**
	 * Opens the WI list for a clicked queue. isCurrent defaults to true, and showNextQueueForPow
	 * is its negation. A missing stageType falls back to TO_GO, and missing qcGkey or wqGkey is
	 * logged and the attribute is left unset.
	 */
	protected void mouseDownLeftPow(@NotNull final Object inPayload) {
		final RequestContext requestContext = PresentationContextUtils.getRequestContext();
		assert requestContext != null;

		final IBaseCommand wiListCommand = (IBaseCommand) requestContext.getBean("openWiListInWindowCommand");

		Integer qcGkey = (Integer) ((JSONObject) inPayload).get("qcGkey");
		Integer wqGkey = (Integer) ((JSONObject) inPayload).get("wqGkey");
		boolean isCurrentWq = true;
		if (((JSONObject) inPayload).get("isCurrent") != null) {
			isCurrentWq = (Boolean) ((JSONObject) inPayload).get("isCurrent");
		}
		String vesselVisitId = (String) ((JSONObject) inPayload).get("currentVesselVisitId");
		String qcName = (String) ((JSONObject) inPayload).get("qcName");
		String wqName = (String) ((JSONObject) inPayload).get("wqName");

		String jobStatusType = (String) ((JSONObject) inPayload).get("stageType");
		PowMonitorJobStatusTypeEnum jobStatusTypeEnum = null;
		if (jobStatusType != null) {
			jobStatusTypeEnum = PowMonitorJobStatusTypeEnum.getEnum(jobStatusType);
		} else {
			jobStatusTypeEnum = PowMonitorJobStatusTypeEnum.TO_GO;
		}

		if (qcGkey == null) {
			LOGGER.warn("mouseLeftClick, qcGkey is null");
		} else {
			wiListCommand.setAttribute(ControlConstants.POW_GKEY, qcGkey.longValue());
		}
		if (wqGkey == null) {
			LOGGER.warn("mouseLeftClick, wqGkey is null");
		} else {
			wiListCommand.setAttribute(ControlConstants.WQ_GKEY, wqGkey.longValue());
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Parameters for WI List View: [carrierVisitId=" + vesselVisitId + ", qcGkey=" + qcGkey + ", qcName=" + qcName +
					", wqGkey=" + wqGkey + ", wqName=" + wqName + ", statusType=" + jobStatusTypeEnum + ", isCurrentQueue=" + isCurrentWq + "]");
		}
		wiListCommand.setAttribute(ControlConstants.CARRIER_VISIT_ID, vesselVisitId);
		wiListCommand.setAttribute(ControlConstants.POW_NAME, qcName);
		wiListCommand.setAttribute(ControlConstants.WQ_NAME, wqName);
		wiListCommand.setAttribute("powJobStatusTypeEnum", jobStatusTypeEnum);
		wiListCommand.setAttribute("showNextQueueForPow", !isCurrentWq);
		wiListCommand.execute(null);
	}

	/**
	 * Does nothing before realization, adds no delegate ID, and logs any Throwable from sending
	 * instead of rethrowing it.
	 */
	protected void sendWidgetMessage(@NotNull final OutboundMessageKey inKey, @Nullable final Object inValue) {
		if (!isRealized()) {
			return;
		}
		final Map<OutboundMessageKey, Object> message = new HashMap<>();
		message.put(inKey, inValue);
		try {
			sendWidgetMessage(message);
		} catch (final Throwable ex) {
			LOGGER.warn(ex);
		}
	}

	/**
	 * Also runs when the client sends INIT_POW_OVERVIEW, so it resends POW data and starts the
	 * timer again each time.
	 */
	protected void initPowOverview() {
		LOGGER.warn("initPowOverview");
		sendPowData();
		if (_pollingTimer != null) {
			_pollingTimer.start();
		}
	}

	protected void initAscMoves() {
		LOGGER.warn("initAscMoves");
		sendAscMoveData();
	}

	/**
	 * Clears and refills the set, so passing an empty list empties the selection.
	 */
	public void setSelectedBlockGkeys(final List<Serializable> inBlockGkeys) {
		_selectedBlocksGkeys.clear();
		_selectedBlocksGkeys.addAll(inBlockGkeys);
	}

	/**
	 * Rx calls may arrive on background threads, so onNext only schedules a ZK event on the
	 * desktop (this relies on the server push enabled in the constructor). The listener then sends
	 * the ID plus the JSON under the given key. Under the Rx contract, onError ends the stream, so
	 * one failure stops that subscription's updates.
	 */
	@NotNull
	protected Observer<String> getObserver(final OutboundMessageKey inMessageKey, final Logger inLogger) {
		return new Observer<String>() {
			private EventListener<Event> _eventListener = new EventListener<Event>() {
				@Override
				public void onEvent(final Event inEvent) throws Exception {
					final Map<OutboundMessageKey, Object> message = new HashMap<>();
					message.put(OutboundMessageKey.ID, _delegateId);
					message.put(inMessageKey, inEvent.getData());
					sendWidgetMessage(message);
				}
			};

			@Override
			public void onCompleted() {
				inLogger.info("Completed");
			}

			@Override
			public void onError(final Throwable inThrowable) {
				inLogger.error(inThrowable);
				inThrowable.printStackTrace();
			}

			@Override
			public void onNext(final String inJson) {
				Executions.schedule(_zkExecution.getDesktop(), _eventListener, new Event(inMessageKey.name(), self, inJson));
			}
		};
	}

	protected void addSubscription(final Subscription inSubscription) {
		_subscriptions.add(inSubscription);
	}

	/**
	 * Unsubscribing first stops new scheduled events. The timer is then stopped, disposed and
	 * nulled so a queued tick does nothing. Last, server push is turned off and the desktop
	 * attribute keyed by the view UUID is removed.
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
	 * Resends the full POW overview, which already includes rates, plus the ASC moves.
	 */
	public void refreshPowOverview() {
		sendPowData();
		sendAscMoveData();
	}

	/**
	 * Lets each inbound message constant carry its own handler, with the client payload and the
	 * target controller.
	 */
	protected interface WidgetMessage {
		void apply(@NotNull final Object inPayload, final PowOverviewGraphicController inController);
	}

	/**
	 * Constant names become the keys of outbound maps; ID carries _delegateId and the others carry
	 * JSON payloads or null.
	 */
	public enum OutboundMessageKey {
		ID, CREATE_ZK_DART_WRAPPER_DELEGATE, INIT_POW_OVERVIEW, INIT_ASC_MOVES, UPDATE_WORK_QUEUE, UPDATE_JOB_STATUS, UPDATE_RATES,
	}

	/**
	 * Constant names must match the keys sent by the client, because receiveWidgetMessage resolves
	 * them with valueOf. The INIT_* handlers ignore their payload, while the mouse handlers expect
	 * a JSONObject.
	 */
	public enum InboundWidgetMessage implements WidgetMessage {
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

			public void apply(@NotNull Object inPayload, PowOverviewGraphicController inController) {
				inController.mouseDownLeftPow(inPayload);
			}
		},
		MOUSE_DOWN_LEFT_ASC {
			@Override
			public void apply(@NotNull final Object inPayload, final PowOverviewGraphicController inController) {
				inController.mouseDownLeftAsc(inPayload);
			}
		},;

		public static final String S_REQUIRED_PAYLOAD_PARAMETER_IS_NULL = "%s: required payload parameter is null";
	}
}
