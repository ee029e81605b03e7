/*
 * Drives a ZK web-socket view that draws a timeline of ASC crane moves. After compose it sizes the
 * view from a fixed set of 48 generated moves. When realized it wires up providers and the
 * optional parent panel, then pushes one timeline snapshot to the client. A repeating polling
 * timer, present only when auto-refresh is enabled with a positive interval, resends that snapshot
 * on each tick. Inbound client messages go through a lazily built handler, and a left-mouse-down
 * that carries a work instruction gkey opens that instruction's inspector dialog.
 */
package com.talbero.control.zk.controller;

import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talbero.argo.ArgoBizMetafield;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.carina.rest.constant.CarinaFieldNamingStrategy;
import com.talbero.control.ControlBizMetafield;
import com.talbero.control.ControlField;
import com.talbero.control.portal.PowMonitorAscMovesValuesProvider;
import com.talbero.control.presentation.panel.AscMoveMonitorPanelController;
import com.talbero.control.presentation.ui.view.AscMoveViewModel;
import com.talbero.control.presentation.ui.view.AscMovesTimelineViewModel;
import com.talbero.control.presentation.ui.view.JobStatusViewModel;
import com.talbero.control.presentation.ui.view.WorkQueueViewModel;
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
import com.talbero.yard.portal.cache.IYardCacheProvider;
import com.talbero.yard.portal.moves.ICacheBasedWorkFinder;
import com.talbero.yard.portal.yardbinstore.response.YardStoreBin;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zkoss.json.JSONObject;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.Subscriptions;

public class AscMoveMonitorGraphicController extends ZkWebSocketController {

	@Override
	public void doAfterCompose(ZkScriptWrapper inView) throws Exception {
		super.doAfterCompose(inView);
		// The current execution is captured here because later timer callbacks run outside this
		// compose call.
		_zkExecution = Executions.getCurrent();
		// The subscriptions container starts empty; addSubscription fills it and dispose
		// unsubscribes it as a group.
		_subscriptions = Subscriptions.from();
		// Formatter for passing data from server to client
		_dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT-8"));
		((ZkScriptWrapper) getView()).setVflex(null);
		((ZkScriptWrapper) getView()).setHflex("1");
		((ZkScriptWrapper) getView()).setHeight(createAscMovesViewModel().size() * 40 + 40 + "px");
	}

	@Override
	public void realized() {
		super.realized();
		// The parent panel controller is taken only when the exposed "parent" is a command whose
		// "controller" attribute is an AscMoveMonitorPanelController; otherwise _panelController
		// stays null and sendAscMoveData shows every yard block without filters.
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
		assert requestContext != null;
		IMetafieldDictionary mfdDictionary = requestContext.getIMetafieldDictionary();
		TableVariform tableVariform = FrameworkPresentationUtils.findTable("TABLE_ASC_MOVES_POW_MONITOR_GRAPHIC");
		ITableDefinition tableDefinition = new DefaultTableDefinition(tableVariform);
		assert mfdDictionary != null;
		// The viewable columns of this table variform decide which fields the values provider
		// loads for each move.
		MetafieldIdList inAscMoveFields = tableDefinition.getViewableFields(requestContext);
		_powMonitorAscMovesValuesProvider = new PowMonitorAscMovesValuesProvider(requestContext.getUserContext(), mfdDictionary, inAscMoveFields);
		_workFinderQueryProvider = (IWorkFinderQueryProvider) PortalApplicationContext.getBean("workFinderQueryProvider");
		_cacheBasedWorkFinder = (ICacheBasedWorkFinder) PortalApplicationContext.getBean("cacheBasedWorkFinder");
		// Auto-refresh defaults to off, and the interval defaults to 0, which also keeps the timer
		// from being created.
		_autoRefreshEnabled = AttributeUtils.getAttributeAsBooleanOrDefault(getInitialAttributes().get("autoRefresh"), false);
		setAutoRefreshIntervalInSecs();
		if (_autoRefreshEnabled && _autoRefreshIntervalInSecs > 0) {
			_pollingTimer = createPollingTimer();
			// The initial delay equals the interval, so with a 30 second setting the first timer
			// refresh comes 30 seconds after the immediate send below, then every 30 seconds.
			_pollingTimer.setInitialDelay(_autoRefreshIntervalInSecs * 1000);
			_pollingTimer.setRepeats(true);
		}
		// The user context and work finder must be set before any work-queue lookup, since those
		// lookups pass _userContext.
		_userContext = FrameworkPresentationUtils.getUserContext();
		_delegateId = ((ZkScriptWrapper) getView()).getUuid();
		// The first snapshot is sent before the timer starts, so the client has data without
		// waiting one interval.
		sendAscMoveData();
		if (_pollingTimer != null) {
			_pollingTimer.start();
		}
	}

	/**
	 * Overridable so subclasses can take the interval from elsewhere; a missing attribute gives 0,
	 * which disables polling.
	 */
	protected void setAutoRefreshIntervalInSecs() {
		_autoRefreshIntervalInSecs = AttributeUtils.getAttributeAsInteger(getInitialAttributes().get("autoRefreshIntervalInSecs"), 0);
	}

	/**
	 * The interval is converted from seconds to milliseconds, and each tick simply reruns
	 * sendAscMoveData on the listener's callback.
	 */
	protected CarinaPollingTimer createPollingTimer() {
		return new CarinaPollingTimer(_autoRefreshIntervalInSecs * 1000, new AbstractCarinaPollingTimerEventListener() {
			@Override
			public void safePollingTimerActionPerformed(CarinaUIEvent inEvent) {
				sendAscMoveData();
			}
		});
	}

	/**
	 * Builds and sends one full timeline snapshot; it runs on realize, on each timer tick and from
	 * refreshAscMoveMonitor.
	 */
	protected void sendAscMoveData() {
		List<ValueObject> valueObjects = _powMonitorAscMovesValuesProvider.getValueObjects();
        List<AscMoveViewModel> ascMoves = createAscMovesViewModel(valueObjects);
        // The yard key is cast to Long to look up the cached yard store, whose bins give the block
        // names used when no panel is attached.
        Serializable yardKey = ContextHelper.getYardKey(PresentationContextUtils.getRequestContext());
        assert yardKey != null;
        IYardCacheProvider yardCacheProvider = (IYardCacheProvider) PortalApplicationContext.getBean("yardCacheProvider");
        List<String> blockNames = yardCacheProvider.getYardStore((Long) yardKey).getBlocks().values().stream().map(YardStoreBin::getBinName).collect(Collectors.toList());

        AscMovesTimelineViewModel timelineView;
        // With a panel, the row count follows the selected block names and the POW, move-kind and
        // block selections filter the view; without one, every yard block is a row and both filter
        // lists are empty.
        if (_panelController != null) {
            List<Long> selectedPowGkeys = _panelController.getSelectedPowGkeys();
            List<String> selectedBlockNames = _panelController.getSelectedBlockNames();
            List<String> selectedWiMoveKinds = _panelController.getSelectedWiMoveKinds();
            timelineView = AscMovesTimelineViewModel.create(1200, 640, 20, selectedBlockNames.size(), 30, ascMoves, selectedPowGkeys, selectedWiMoveKinds, selectedBlockNames);
        } else {
            timelineView = AscMovesTimelineViewModel.create(1200, 640, 20, blockNames.size(), 30, ascMoves, ImmutableList.of(), ImmutableList.of(), blockNames);
        }
		// The whole model goes out under one message type, so the client replaces its view rather
		// than merging updates.
		sendData(OutboundMessageType.INIT_ASC_MOVE_MONITOR.toString(), timelineView);
	}

    /**
     * Maps each value object in order, one view model per loaded move.
     */
    private List<AscMoveViewModel> createAscMovesViewModel(List<ValueObject> inVaoList) {
        return inVaoList.stream().map(this::createAscMoveView).collect(Collectors.toList());
    }

    @NotNull
    private List<AscMoveViewModel> createAscMovesViewModel() {
		List<AscMoveViewModel> ascMoves = new ArrayList<>();
		Date beginning = new Date();
		for (int j = 1; j <= 16; ++j) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(beginning);
			calendar.add(Calendar.MINUTE, 2);
			for (int i = 1; i <= 3; ++i) {
				AscMoveViewModel ascMove = createAscMove(new Long(i), calendar.getTime(), 2, String.format("M%04d", j));
				Assert.assertNotNull(ascMove);
				ascMoves.add(ascMove);
				calendar.add(Calendar.MINUTE, 6);
			}
		}
		return ascMoves;
	}

    /**
     * A missing move kind becomes an empty string rather than null; dates are formatted strings or
     * null, and the final flag is always false.
     */
    private AscMoveViewModel createAscMoveView(ValueObject inVao) {
    	String moveKindStr = "";
    	WiMoveKindEnum moveKind = (WiMoveKindEnum) inVao.getFieldValue(ControlBizMetafield.ASCMOVE_WORK_INSTRUCTION_MOVE_KIND);
    	if (moveKind != null) moveKindStr = moveKind.getName();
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
     * Returns null when the field is absent or its value is not a Date; otherwise the text uses
     * the pattern yyyy-MM-dd'T'HH:mm:ssZ of the instance formatter.
     */
    @Nullable
	public String getFormattedDateFieldValue(@NotNull MetafieldId inMetaFieldId, @NotNull ValueHolder inValueHolder, @NotNull DateFormat inDateFormat) {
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
	 * The end time is the start plus inDurationMinutes; every other field has a fixed value, apart
	 * from the id and block name.
	 */
	private AscMoveViewModel createAscMove(Long inId, Date inStartDate, int inDurationMinutes, String inBlockname) {
		String now = _dateFormatter.format(inStartDate);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(inStartDate);
		calendar.add(Calendar.MINUTE, inDurationMinutes);
		String fiveMinutesFromNow = _dateFormatter.format(calendar.getTime());
		return new AscMoveViewModel(
				inId,
				inBlockname,
				"AS141",
				"CAXU7245061",
				60337L,	now,
				"M014B07.A", 1L, "W014A03.A", 1L, 1L,
				now,
				fiveMinutesFromNow,
				"LOAD",
				"QC109", 9L,
				false, 10L, 11L, 12L, false);
	}

	/**
	 * Reads the current work queue nested in a point-of-work value object and its remaining-moves
	 * field; with no queue the result is null.
	 */
	@Nullable
	private static WorkQueueViewModel getCurrentWqWithRemainingMoves(ValueObject inValueObject) {
		ValueHolder currentWqVh = (ValueHolder) inValueObject.getFieldValue(ArgoBizMetafield.POINTOFWORK_CURRENT_WORK_QUEUE);
		Object moveCount = 0;
		if (currentWqVh != null) {
			moveCount = currentWqVh.getFieldValue(ArgoBizMetafield.WQ_MOVES_REMAINING);
		}
		return getWorkQueueFromVh(currentWqVh, moveCount, true);
	}

	/**
	 * Same as the current-queue variant but for the next work queue, and the model is marked as
	 * not current.
	 */
	@Nullable
	private static WorkQueueViewModel getNextWq(ValueObject inValueObject) {
		ValueHolder nextWqVh = (ValueHolder) inValueObject.getFieldValue(ArgoBizMetafield.POINTOFWORK_NEXT_WORK_QUEUE);
		Object moveCount = 0;
		if (nextWqVh != null) {
			moveCount = nextWqVh.getFieldValue(ArgoBizMetafield.WQ_MOVES_REMAINING);
		}
		return getWorkQueueFromVh(nextWqVh, moveCount, false);
	}

	/**
	 * Unlike the static overload, this looks the queue up by POW gkey in the cache and counts
	 * remaining moves with a query instead of reading a stored field.
	 */
	@Nullable
	private WorkQueueViewModel getCurrentWqWithRemainingMoves(Long inPowGkey) {
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		ValueHolder currentWqVh = _cacheBasedWorkFinder.findCurrentWorkQueue(_userContext, mc, inPowGkey);
		if (currentWqVh == null) {
			return null;
		}
		int remainingMovesForWq = getRemainingMovesForWq(currentWqVh, mc);
		return getWorkQueueFromVh(currentWqVh, remainingMovesForWq, true);
	}

	@Nullable
	private WorkQueueViewModel getNextWq(Long inPowGkey) {
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		ValueHolder currentWqVh = _cacheBasedWorkFinder.findCurrentWorkQueue(_userContext, mc, inPowGkey);
		if (currentWqVh == null) {
			return null;
		}
		ValueHolder nextWq = _cacheBasedWorkFinder.findNextWorkQueue(_userContext, mc, currentWqVh.getEntityPrimaryKey(), true);
		// A null next queue gives 0 remaining moves here and a null result from
		// getWorkQueueFromVh.
		int remainingMovesForWq = getRemainingMovesForWq(nextWq, mc);
		return getWorkQueueFromVh(nextWq, remainingMovesForWq, false);
	}

	@Nullable
	private static WorkQueueViewModel getWorkQueueFromVh(ValueHolder inWqVh, Object inMovesRemaining, boolean inIsCurrent) {
		WorkQueueViewModel wq = null;
		if (inWqVh != null) {
			Long primaryKey = (Long)inWqVh.getEntityPrimaryKey();
			String wqName = (String)inWqVh.getFieldValue(MovesField.WQ_NAME);
			WqTypeEnum wqTypeEnum = (WqTypeEnum)inWqVh.getFieldValue(MovesField.WQ_TYPE);
			String wqType = wqTypeEnum != null ? wqTypeEnum.getKey() : "UNKNOWN";
			Integer movesRemaining = (Integer) inMovesRemaining;
			int movesRemInt = movesRemaining != null ? (int) movesRemaining : 0;
			Long powGkey = (Long) inWqVh.getFieldValue(MovesCompoundField.WQ_SHIFT_POW);
			if (powGkey == null) {
				// The null POW gkey is logged first so it is recorded even when assertions are
				// disabled.
				LOGGER.error("getWorkQueueFromVh: The POW gkey for Work Queue[" + wqName + "] is null");
			}
			String currentCarrierVisitId = (String)inWqVh.getFieldValue(MovesField.WQ_POS_LOC_ID);
			// With assertions enabled a null name, key or POW gkey fails here; without them the
			// model is built with the null values.
			assert wqName != null;
			assert primaryKey != null;
			assert powGkey != null;
			wq = new WorkQueueViewModel(primaryKey, wqName, wqType, movesRemInt, false, powGkey, inIsCurrent, currentCarrierVisitId);
		}
		return wq;
	}

	private int getRemainingMovesForWq(ValueHolder inWorkQueueVh, MessageCollector inMc) {
		// A null queue has no remaining work, so no query is run.
		if (inWorkQueueVh == null) return 0;
		// The remaining-work-instructions query is narrowed to instructions whose work queue
		// equals this queue's primary key, and the count comes from the cache-based finder.
		DomainQuery dq = _workFinderQueryProvider.getRemainingWisQueryForQc().addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, inWorkQueueVh.getEntityPrimaryKey()));
		return _cacheBasedWorkFinder.findCountByDomainQuery(_userContext, inMc, dq);
	}

	/**
	 * The JSON payload carries numbers as Integer; the work instruction gkey is widened to Long
	 * because the inspector expects Long keys.
	 */
	protected void mouseDownLeftAsc(@NotNull Object inPayload) {
		Integer powGkey = (Integer) ((JSONObject) inPayload).get("powGkey");
		Integer ascMoveGkey = (Integer) ((JSONObject) inPayload).get("ascMoveGkey");
		Integer wiGkey = (Integer) ((JSONObject) inPayload).get("wiGkey");
		LOGGER.info("mouseDownLeftAsc, powGkey: " + powGkey + ", ascMoveGkey: " + ascMoveGkey + ", wiGkey: " + wiGkey);
		// Clicks without a work instruction gkey are only logged; with one, the inspector opens as
		// a non-modal dialog for that single instruction.
		if (wiGkey != null) {
			VariformUiCommand command = new VariformUiCommand("INSPECTOR_WORK_INSTRUCTION");
			command.setAttribute("destination", DestinationEnum.DIALOG);
			command.setAttribute("modalDialog", Boolean.FALSE);
			command.setAttribute("source", ImmutableList.of(Long.valueOf(wiGkey.intValue())));
			command.execute(null);
		}
	}

	/**
	 * Replaces the whole selection, and the set drops duplicate gkeys.
	 */
	public void setSelectedBlockGkeys(List<Serializable> inBlockGkeys) {
		_selectedBlocksGkeys.clear();
		_selectedBlocksGkeys.addAll(inBlockGkeys);
	}

	/**
	 * The handler is built once and reused; any message type other than MOUSE_DOWN_LEFT_ASC is
	 * ignored.
	 */
	protected BiConsumer<String, Object> getInboundMessageHandler() {
		if (_messageHandler == null) {
			_messageHandler = (inInBoundMessageType, inPayload) -> {
				if (inInBoundMessageType.equals(InboundMessageType.MOUSE_DOWN_LEFT_ASC.toString())) {
					LogUtils.forceLogAtInfo(LOGGER, InboundMessageType.MOUSE_DOWN_LEFT_ASC.toString());
					mouseDownLeftAsc(inPayload);
				}
			};
		}
		return _messageHandler;
	}

	/**
	 * The name of each constant is the message type string sent to the client.
	 */
	public enum OutboundMessageType {
		INIT_ASC_MOVE_MONITOR
	}

	/**
	 * The client sends these names as strings, and the handler compares them through toString.
	 */
	public enum InboundMessageType {
		MOUSE_DOWN_LEFT_ASC
	}

	protected void addSubscription(Subscription inSubscription) {
		_subscriptions.add(inSubscription);
	}

	/**
	 * Subscriptions are released and the timer stopped before the superclass disposes the view, so
	 * no tick can send data to a disposed view; nulling the timer keeps a second dispose from
	 * stopping it again.
	 */
	@Override
	public void dispose() {
		_subscriptions.unsubscribe();
		if (_pollingTimer != null) {
			_pollingTimer.stop();
			_pollingTimer = null;
		}
		super.dispose();
	}

	/**
	 * Lets the panel force an immediate resend outside the polling schedule.
	 */
	public void refreshAscMoveMonitor() {
		sendAscMoveData();
	}

	/**
	 * Built once; both view model types use the compressible adapter, and field names follow the
	 * underscore naming strategy.
	 */
	protected Gson getGson() {
		if (_gson == null) {
			_gson = new GsonBuilder()
					.registerTypeAdapter(AscMoveViewModel.class, new CompressibleModelTypeAdapter())
					.registerTypeAdapter(JobStatusViewModel.class, new CompressibleModelTypeAdapter())
					.setFieldNamingStrategy(CarinaFieldNamingStrategy.UNDERSCORE_FIELD_NAMING_STRATEGY)
					.create();
		}
		return _gson;
	}

	/**
	 * Filled only through setSelectedBlockGkeys.
	 */
	private final Set<Serializable>       _selectedBlocksGkeys           = new HashSet<>();

	private CompositeSubscription _subscriptions;
	private String _delegateId;
	private PowMonitorAscMovesValuesProvider _powMonitorAscMovesValuesProvider;

	protected boolean _autoRefreshEnabled;
	/**
	 * Boxed Integer, so it must be set before the multiplications in realized and
	 * createPollingTimer unbox it.
	 */
	protected Integer _autoRefreshIntervalInSecs;
	protected CarinaPollingTimer _pollingTimer;
	private ICacheBasedWorkFinder _cacheBasedWorkFinder;

	private AscMoveMonitorPanelController _panelController;
	private UserContext _userContext;
	private IWorkFinderQueryProvider _workFinderQueryProvider;
	private BiConsumer<String, Object> _messageHandler;

	/**
	 * Captured in doAfterCompose for use outside the compose call.
	 */
	protected Execution _zkExecution;
	private Gson                          _gson;
	private static final Logger LOGGER = Logger.getLogger(AscMoveMonitorGraphicController.class);

	/**
	 * One shared instance used for every date sent to the client; its zone is set in
	 * doAfterCompose, and the US English locale fixes how the pattern is printed.
	 */
	private final SimpleDateFormat _dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",new Locale("en", "US"));
}
