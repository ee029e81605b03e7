/*
 * Static test helpers that build and tear down control scenarios in the database: yard blocks,
 * transfer zones and CHE zones, CHEs and pools, units, work queues, work instructions and work
 * assignments, vessel berthings, truck transactions, scheduler runs and mock ECI adapters. Most
 * setup methods find an entity by name or create it, adjust its state, and flush so later domain
 * queries in the same session see it. Purge methods delete rows by domain query, mostly followed
 * by a flush. Shared static state includes the pool and road queue names, the cached Mule test
 * component and the map of event waiters that links listenFor* calls to waitFor* calls. Callers
 * must run with a bound persistence context and a thread user context, because many methods read
 * the thread yard, facility or complex.
 */
package com.talbero.control.business;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.OverridesField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.ArgoXpsUtils;
import com.talbero.argo.business.api.IArgoBerthModelUtils;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.api.IWorkAssignmentManager;
import com.talbero.argo.business.api.ServicesManager;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheOperatingModeEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.EquipClassEnum;
import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.FlagPurposeEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.LockTypeEnum;
import com.talbero.argo.business.atoms.LogicalEntityEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.SectionDoorDirectionEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.event.groovy.GroovyClassCache;
import com.talbero.argo.business.model.ArgoLock;
import com.talbero.argo.business.model.ArgoLockType;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.model.ExchangeArea;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Quay;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Chassis;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.agv.IAgvSchedulerDbHelper;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.asc.AhtManagerScheduleJob;
import com.talbero.control.business.asc.AscManagerScheduleJob;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.asc.reader.AscCheFinderComponent;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.AbstractEciAdapter;
import com.talbero.control.eci.EciConfiguration;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.eci.api.IEciAdapter;
import com.talbero.control.eci.api.IEciAdapterFactory;
import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.base.BaseEciAdapter;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.EciEmulationHandshakeUtil;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.emulation.InterThreadValueHandoffManager;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.esb.api.IJmsPollingThreadInitializer;
import com.talbero.control.esb.autodb.emulation.AutoDbDriveTimeEmulationHelper;
import com.talbero.control.eventbus.processors.LoggingEventBusResponseHandler;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheAssignmentCollection;
import com.talbero.control.portal.dispatch.CheDriveAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.dispatch.ICheDispatchConfigurationProvider;
import com.talbero.control.portal.dispatch.ICheDispatchDataProvider;
import com.talbero.control.portal.dispatch.TestCheDispatchConfigurationProvider;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.IAhtSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.util.AbstractLoopCallable;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.control.portal.solver.context.DefaultCheDispatchSolveContext;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.control.util.ExecutorTestHelper;
import com.talbero.control.util.PropertiesPropertyGettable;
import com.talbero.extension.business.Extension;
import com.talbero.extension.handler.ExtensionResponseStatus;
import com.talbero.extension.handler.IExtensionContext;
import com.talbero.extension.handler.IExtensionResponse;
import com.talbero.extension.portal.IExtensionService;
import com.talbero.external.framework.EExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.business.atoms.ExtensionLanguageEnum;
import com.talbero.framework.business.atoms.PredicateVerbEnum;
import com.talbero.framework.business.atoms.ServerModeEnum;
import com.talbero.framework.esb.eventbus.EventBusQueueManagerImpl;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.server.EsbJmsBroadcastConsumer;
import com.talbero.framework.esb.server.IESBManager;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.eventbus.api.IEventBusClient;
import com.talbero.framework.eventbus.api.IEventBusResponseHandler;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.persistence.HiberCache;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.persistence.hibernate.PersistenceTemplatePropagationRequired;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.context.server.DefaultServerConfig;
import com.talbero.framework.portal.context.server.ILifecycleService;
import com.talbero.framework.portal.query.Disjunction;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.query.PredicateFactoryBase;
import com.talbero.framework.quartz.QuartzHelper;
import com.talbero.framework.quartz.QuartzJobDetail;
import com.talbero.framework.query.UniversalQueryTestUtils;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.test.TestFileUtils;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.DateTestUtils;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.TransactionParms;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.IEquipmentFinder;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.api.UnitManager;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.MoveEvent;
import com.talbero.inventory.business.moves.MoveTimeTestUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.GoodsBase;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.MoveInfoBean;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.business.api.IProblemSolutionFinder;
import com.talbero.optimization.business.model.ProblemSolution;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.events.ProblemSolverEventListener;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.road.RoadField;
import com.talbero.road.business.RoadTestUtils;
import com.talbero.road.business.atoms.GateTaskTimingEnum;
import com.talbero.road.business.atoms.TranStatusEnum;
import com.talbero.road.business.atoms.TranSubTypeEnum;
import com.talbero.road.business.atoms.TruckVisitStatusEnum;
import com.talbero.road.business.model.Gate;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.services.ServicesField;
import com.talbero.services.business.atoms.ServiceRuleTypeEnum;
import com.talbero.services.business.rules.EventType;
import com.talbero.services.business.rules.FlagType;
import com.talbero.services.business.rules.ServiceRule;
import com.talbero.services.business.rules.ServiceTestUtils;
import com.talbero.spatial.BinField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.spatial.business.model.block.AbstractStack;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.spatial.business.model.graph.Graph;
import com.talbero.spatial.business.model.graph.GraphVertex;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.business.atoms.BerthSideTypeEnum;
import com.talbero.vessel.business.atoms.VesselClassificationEnum;
import com.talbero.vessel.business.atoms.VesselTypeEnum;
import com.talbero.vessel.business.operation.ShipBinModel;
import com.talbero.vessel.business.operation.ShipBinModelTestUtils;
import com.talbero.vessel.business.operation.TestShipBinGenerator;
import com.talbero.vessel.business.operation.VesselClass;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.vessel.business.schedule.VesselVisitDetails;
import com.talbero.workflow.business.api.IWorkflowManager;
import com.talbero.workflow.business.extension.handlers.WorkflowExtensionContext;
import com.talbero.workflow.business.extension.handlers.WorkflowExtensionHandler;
import com.talbero.workflow.business.extension.handlers.WorkflowExtensionResponse;
import com.talbero.workflow.util.WorkflowTestUtils;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.constants.HasTrailer;
import com.talbero.xpscache.util.XpsPkeyGenerator;
import com.talbero.yard.YardField;
import com.talbero.yard.business.ArgoBerthModelUtils;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.Berth;
import com.talbero.yard.business.model.BerthMarker;
import com.talbero.yard.business.model.NonStackBlock;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;
import com.talbero.yard.portal.cache.IYardCacheProvider;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import java.io.IOException;
import java.io.Serializable;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import junit.framework.Assert;
import junit.framework.TestCase;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hibernate.metadata.ClassMetadata;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleContext;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.api.transport.Connector;
import org.mule.tck.functional.EventCallback;
import org.mule.transport.vm.VMConnector;
import org.mule.util.queue.Queue;

/**
 * Test helpers that delete rows directly through domain queries. Most purges flush right away so
 * later queries in the same session no longer see the rows.
 *
 * Test helpers for setting up CHEs, units, work queues and work instructions.
 *
 * Static helpers for tests that plan vessel loads and work queues, place vessels on berths, twin
 * work instructions, fetch service beans and wait for events.
 *
 * Static helpers for tests that drive the CHE dispatcher, the AHT/AGV/ASH schedulers and the ASC
 * scheduler against the database, and that set up yard and CHE state for them.
 *
 * Test helpers for control scenarios. Most methods forward to the yard and Argo test utilities,
 * and the layouts add a drive-time reset.
 *
 * This class is a utility class for tests that have to do with ECI items
 */
@SuppressWarnings({"UnusedDeclaration", "unchecked"})
public final class ControlTestUtils {

	/*  Statics  */
	public static final Logger LOGGER                                 = Logger.getLogger(ControlTestUtils.class);

	/*  Statics  */
	public static final  String EVENT_BUS_CONNECTOR_NAME            = "eventBusConnector";
	// Line operator id for test vessel visits. createUnitOnVessel and planUnitLoad pass the same
	// value as a string literal, so changing this constant alone does not change what they use.
	public static final  String LINE_OP_1_ID                        = "POPEYE";
	// Distances here are in centimetres: 500 cm is five metres and 1500 cm is fifteen metres, the
	// same spacing as DISTANCE_BETWEEN_TEST_BOLLARDS.
	public static final  int                      FIVE_METERS             = 500;
	public static final int     FIFTEEN_METERS     = 1500;
	// Equipment type ids handed to createUnitInYard and similar helpers as inEqTypeId. The
	// two-argument initUnitOnTruck uses the same value as this first constant, written as a
	// literal.
	public static final String  UNIT_EQUIP_TYPE_40FT                    = "4200";
	public static final String  UNIT_EQUIP_TYPE_20FT                    = "2200";
	public static final String  UNIT_EQUIP_TYPE_45FT                    = "4520";
	public static final String  UNIT_EQUIP_TYPE_2263                    = "2263";
	public static final String  UNIT_EQUIP_TYPE_22PC                    = "22PC";
	// Deck codes for work queues. extractWqBayAndDeck appends the same letters: A for
	// six-character slots whose fifth character is 8 or 9, B for other six-character slots, and A
	// as the fallback.
	public static final String  WQ_ABOVE_DECK                           = "A";
	public static final String  WQ_BELOW_DECK                           = "B";
	// Slot name that resetCheLastKnownLocPos writes into a CHE's last known yard position.
	// purgeChesByShortNames applies that reset to every CHE it purges.
	public static final String CHE_LAST_KNOWN_POS_LOST = "LOST";
	// Names of the code extensions that handle aborted or rejected ASC, AGV and ASH orders. Tests
	// refer to the handlers by these names when they register or look them up.
	public static final String ASC_ORDER_ABORTED_EXTENSION = "HandleAscOrderAborted";
	public static final String AGV_ORDER_ABORTED_EXTENSION = "HandleAgvOrderAborted";
	public static final String ASH_ORDER_ABORTED_EXTENSION = "HandleAshOrderAborted";
	public static final String ASH_ORDER_REJECTED_EXTENSION = "HandleAshOrderRejected";
	// Names of the ASTR code extensions for each stage of a move: initialising it, lift,
	// grounding, completion, abort and the two cancel kinds.
	public static final String ECSD_ASTR_INITIALIZE_MOVE                       = "HandleAstrInitializeMove";
	public static final String ECSD_ASTR_CONTAINERS_LIFTED                     = "HandleAstrContainersLifted";
	public static final String ECSD_ASTR_CONTAINERS_GROUNDED                   = "HandleAstrContainersGrounded";
	public static final String ECSD_ASTR_MOVE_COMPLETED                        = "HandleAstrMoveCompleted";
	public static final String ECSD_ASTR_MOVE_ABORTED                          = "HandleAstrMoveAborted";
	public static final String ECSD_ASTR_CANCEL                       = "HandleAstrCancel";
	public static final String ECSD_ASTR_HARD_CANCEL                   = "HandleAstrHardCancel";

	// Changes the door direction of the WI in memory after logging the old and new values at
	// forced info level. Nothing is saved or flushed here, so the change reaches the database only
	// through the caller's session.
	public static void setTestWiDoorDirection(@NotNull WorkInstruction inOutWi,
										  @NotNull DoorDirectionEnum inNewDoorDirection){
		DoorDirectionEnum oldDoorDirection = inOutWi.getWiDoorDirection();
		String msg = String.format("changing WI(%s) door direction from(%s) to(%s)",inOutWi, oldDoorDirection, inNewDoorDirection);
		LogUtils.forceLogAtInfo(LOGGER, msg);
		inOutWi.updateWiDoorDirection(inNewDoorDirection);
	}

	/**
	 * Clears the offline event bus queue, then logs and discards the messages left in the Mule event bus queue.
	 */
	public static void drainEventBusQueueToLog() {
		// Works in two stages. First it clears the offline queue kept by the event bus queue
		// manager. Then it polls the Mule VM queue behind the event bus connector and logs each
		// message it removes. A missing ESB manager or context ends the drain after the first
		// stage.
		LogUtils.forceLogAtInfo(LOGGER, "draining queued event bus messages...");
		//drain offline event bus queue
		EventBusQueueManagerImpl muleEventBusQueueManager = (EventBusQueueManagerImpl) PortalApplicationContext.
				getBean("eventBusQueueManager");
		// The offline count is getQueueSize minus getQueueRemainingCapacity, e.g. 100 minus 97
		// free gives ~3. It is read before clearQueue so the log reports what was thrown away.
		int offlineQueueLength = muleEventBusQueueManager.getQueueSize() - muleEventBusQueueManager.getQueueRemainingCapacity();
		muleEventBusQueueManager.clearQueue();
		if (offlineQueueLength != 0) {
			LogUtils.forceLogAtInfo(LOGGER, String.format("drained ~%s message(s) from offline queue", offlineQueueLength));
		}
		//drain Mule queue
		// Get direct references to the Mule queue registered with the EventBus connector
		String complaintPrefix = "unsuccessful drainage of EventBus messages: ";
		// Without the ESB manager bean there is no Mule queue to drain, so the method returns
		// after the offline stage with only an info log.
		IESBManager esbManager = (IESBManager) Roastery.getBean("esbManager");
		if (esbManager == null) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(complaintPrefix + "ESBMuleServerManager not found");
			}
			return;
		}
		MuleContext muleContext = esbManager.getMuleContext(EsbConfigurationTypeEnum.EVENT_BUS);
		if (muleContext == null) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(complaintPrefix + String.format("ESB context(%s) is not available", EsbConfigurationTypeEnum.EVENT_BUS));
			}
			return;
		}
		// The connector is found by EVENT_BUS_CONNECTOR_NAME. Only a VMConnector exposes the
		// in-memory queue session used below. Any other connector type is reported as an error,
		// and nothing is drained from it.
		Connector connector = muleContext.getRegistry().lookupConnector(EVENT_BUS_CONNECTOR_NAME);
		if (connector instanceof VMConnector) {
			VMConnector myConnector = (VMConnector) connector;
			String queueUrl = "vm://event.bus?connector=" + EVENT_BUS_CONNECTOR_NAME;
			Queue queue = myConnector.getQueueManager().getQueueSession().getQueue(queueUrl);
			// Each poll waits at most 500 ms. A null poll ends the loop even if size still reports
			// messages. An interrupt logs an error and stops the draining.
			while (queue.size() > 0) {
				Object next = null;
				try {
					next = queue.poll(500);
					if (next == null) {
						break;
					}
				} catch (InterruptedException e) {
					LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(e, "drainage of EventBus messages ceased"), e);
					break;
				}
				LOGGER.warn(String.format("drained unprocessed EventBus message: %s", next));
			}
			// Anything still queued after the loop, such as messages added while draining, is only
			// counted in an error log and is not retried.
			if (queue.size() > 0) {
				LOGGER.error(complaintPrefix + String.format("%s EventBus message(s) remain in Mule Queue", queue.size()));
			}
		} else {
			LOGGER.error(complaintPrefix + String.format("connector(%s) is not a VMConnector", EVENT_BUS_CONNECTOR_NAME));
		}
	}


	// Creates a straddle waterside TZ for an existing stack block: TZ rows 1 to 2 and columns 1 to
	// 4 on the high-row side, allowing vessel load, discharge and yard moves, with the block name
	// as association group. Stacks in columns 1 and 2 become racks, and the fetch CHE gets a zone
	// over the same range. A null block name returns null without touching the yard.
	public static StackBlock setupWsTzAsStraddle(final String inBlockName, final String inTzBlockName, final  Che inFetchChe) {
		StackBlock wsTz;
		StackBlock stowBlock;
		if (inBlockName != null) {
			stowBlock = StackBlock.findStackBlock(inBlockName);
			Assert.assertNotNull(stowBlock);

			wsTz = initTz(stowBlock, inTzBlockName, inBlockName,
						new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove},
						YardTestUtils.getDefaultStraddleTZBlockFieldChanges(), YardTestUtils.getDefaultStraddleTZSectionFieldChanges(), 1, 2, 1, 4, TZBlockAssociationEnum.ROWHIGH);

			// Flushing here lets the stack lookups in setupRackForStraddleWsTz, which query the
			// bin tree, see the sections and stacks that initTz just created.
			HibernateApi.getInstance().flush();
			setupRackForStraddleWsTz(wsTz);
			// The zone range repeats the rows and columns given to initTz above, so the fetch CHE
			// may work every stack of the TZ. A second flush then makes the zone visible to
			// queries.
			findOrCreateCheZone(inFetchChe, new BlockRange(wsTz, 1, 2, 1, 4, 0, 0));
			HibernateApi.getInstance().flush();
			return wsTz;
		}
		return null;
	}

	// Walks all stacks under the bin and marks as rack those whose ASC column index is 1 or 2. For
	// example, in a TZ with columns 1 to 4 only the first two columns become racks. The other
	// stacks keep their current rack flag.
	public static void setupRackForStraddleWsTz(@NotNull AbstractBin inBlockBin) {
		List<AbstractBin> wsStacks = inBlockBin.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
		for (AbstractBin stack : wsStacks) {
			YardStack ys = YardStack.downcast(stack);
			if (ys.getAstColIndex().longValue() == 1 || ys.getAstColIndex().longValue()==2) {
				ControlTestUtils.setupRackForBin(ys);
			}
		}
	}

	/**
	 * Loads the system provided workflows.
	 */
	@Deprecated
	public static void loadWorkflowResources() {
		// Kept for older callers; it only forwards to the workflow test utilities.
		WorkflowTestUtils.loadSystemProvidedWorkflows();
	}

	/**
	 * Initializes the job-step configurations, after the code-extensions.
	 */
	public static void loadSystemProvidedJobStepConfigurations() {
		// Code extensions are loaded first by this call. The hasInitialized guard then makes a
		// second call return at once, without initialising the job-step service again.
		loadSystemProvidedCodeExtensions();
		ILifecycleService jobStepConfigurationLifecycleService = (ILifecycleService) PortalApplicationContext.getBean("jobStepConfigurationLifecycleService");
		if (jobStepConfigurationLifecycleService.hasInitialized()) {
			return;
		}
		// The service is initialised with a standalone faceless server config and then marked
		// initialised by this helper, so the guard above holds for every later call in the same
		// JVM.
		jobStepConfigurationLifecycleService.initialize(new DefaultServerConfig(ServerModeEnum.STANDALONE_FACELESS));
		jobStepConfigurationLifecycleService.setInitialized(true);
	}

	/**
	 * Initializes problem-solutions, after the code-extensions.
	 */
	public static void loadSystemProvidedProblemSolutions() {
		// Same pattern as the job-step helper: code extensions first, then the optimization
		// lifecycle service, at most once per JVM.
		loadSystemProvidedCodeExtensions();

		ILifecycleService problemSolutionLifecycleService = (ILifecycleService) PortalApplicationContext.getBean("optimizationLifecycleService");
		if (problemSolutionLifecycleService.hasInitialized()) {
			return;
		}
		problemSolutionLifecycleService.initialize(new DefaultServerConfig(ServerModeEnum.STANDALONE_FACELESS));
		problemSolutionLifecycleService.setInitialized(true);
	}

	/**
	 * Initializes code-extensions.
	 */
	public static void loadSystemProvidedCodeExtensions() {

		// Base of the other two load helpers. The service is initialised at most once per JVM,
		// because hasInitialized is checked before and setInitialized is set after.
		ILifecycleService extensionLifecycleService = (ILifecycleService) PortalApplicationContext.getBean("codeExtensionLifecycleService");
		if (extensionLifecycleService.hasInitialized()) {
			return;
		}
		extensionLifecycleService.initialize(new DefaultServerConfig(ServerModeEnum.STANDALONE_FACELESS));
		extensionLifecycleService.setInitialized(true);
	}

	/**
	 * Finds or create Che based on the given name
	 */
	@NotNull
	public static Che findOrCreateChe(final String inCheShortName, final CheKindEnum inCheKind, final ChePool inChePool, @Nullable final PointOfWork inPow) {
		// Delegates to the yard test utilities. The POW may be null, as the AHT, AGV, ASH and QC
		// helpers pass it.
		return YardTestUtils.findOrCreateChe(inCheShortName, inCheKind, inChePool, inPow);
	}

	/**
	 * Removes Che Zones for the given Che. Will only call flush if CheZones exist for the given Che
	 */
	public static void removeCheZonesForChe(Che inChe) {
		// Deletes zones that match both the CHE id and the CHE's yard gkey, so zones with the same
		// CHE id in other yards stay. The flush runs only when something was deleted.
		DomainQuery dq = QueryUtils.createDomainQuery("CheZone")
				.addDqPredicate(PredicateFactory.eq(ArgoField.CHEZONE_CHE_ID, inChe.getCheId()))
				.addDqPredicate(PredicateFactory.eq(ArgoField.CHEZONE_YARD, inChe.getCheYard().getYrdGkey()));
		List<CheZone> chezoneList = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

		if (!chezoneList.isEmpty()) {
			for (CheZone existingZone : chezoneList) {
				HibernateApi.getInstance().delete(existingZone);
			}
			HibernateApi.getInstance().flush();
		}
	}

	/**
	 * Purges the CheZones for the given block.
	 * @param inBlock the block whose CheZones are purged
	 */
	public static void purgeCheZonesForBlock(StackBlock inBlock){
		// Forwards to the yard test utilities. The block helpers call it before creating sections,
		// so zones from an earlier run do not survive into the new layout.
		YardTestUtils.purgeCheZonesForBlock(inBlock);
	}

	/**
	 * For the given POW Name, retrieves the POW from database or creates a new one if it does not exist
	 * @param inPowName POW name to find or create
	 * @param inChePool Pool to assign to the POW. WARNING: will override what was in the POW if the pool existed already
	 */
	public static PointOfWork findOrCreatePow(String inPowName, ChePool inChePool) {
		// A null push rate is passed on, so the POW's push rate is set to the default of 36 on
		// every call, even when the POW already existed with another rate.
		return findOrCreatePow(inPowName, inChePool, null);
	}

	/**
	 * For the given POW Name, retrieves the POW from database or creates a new one if it does not exist
	 * @param inPowName POW name to find or create
	 * @param inChePool Pool to assign to the POW. WARNING: will override what was in the POW if the pool existed already
	 * @param inPushRate The push rate for the POW; 36 is used if null
	 */
	public static PointOfWork findOrCreatePow(String inPowName, @Nullable ChePool inChePool, @Nullable Long inPushRate) {
		// The POW is looked up by name within the thread's default yard, so a missing yard context
		// fails at once with a BizFailure.
		Yard yard = ContextHelper.getThreadDefaultYard();
		if (yard == null) {
			throw BizFailure.create("Unable to determine the yard for current context");
		}

		PointOfWork pointOfWork = PointOfWork.findPointOfWorkByName(inPowName, yard.getPrimaryKey());
		if (pointOfWork == null) {
			// A new POW gets a generated per-yard pkey in createPointOfWork and is saved there,
			// before the pool and push rate are applied below.
			pointOfWork = createPointOfWork(inPowName, yard);
		}
		// A pool whose name contains the upper-case text AGV, such as AGV or MYAGVPOOL, switches
		// the POW to dispatch mode A4. The check is case-sensitive, so agv does not match. A null
		// pool leaves the owner pool and dispatch mode unchanged.
		if (inChePool != null) {
			if (inChePool.getPoolName().contains("AGV")) {
				pointOfWork.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
			}
			pointOfWork.updatePointofworkOwnerPool(inChePool);
		}
		if (inPushRate != null) {
			pointOfWork.setPointofworkPushRate(inPushRate);
		} else {
			pointOfWork.setPointofworkPushRate(36L); //a reasonable default
		}
		// Saving and flushing makes the POW visible to later queries, such as the A4 purges and
		// the POW lookup by QC CHE id.
		HibernateApi.getInstance().saveOrUpdate(pointOfWork);
		HibernateApi.getInstance().flush();
		return pointOfWork;
	}

	/**
	 * Given the pool name, look up for an existing CHE pool. If missing, create it
	 */
	public static ChePool findOrCreateChePool(String inPoolName) {
		// Delegates to the yard test utilities; every CHE init helper in this class gets its pool
		// through here.
		return YardTestUtils.findOrCreateChePool(inPoolName);
	}

	/**
	 * Function retrieves the CHE Zone from the database or creates a new one if
	 * it does not exist
	 * 
	 * @param inChe - The che to which the zone belongs
	 * @param inBlockRange - The range of the zone; nothing is created if null
	 */
	public static CheZone findOrCreateCheZone(Che inChe, BlockRange inBlockRange) {
		// An ITV only triggers a warning; the zone is still created, since nothing here rejects
		// it.
		if (inChe.isItv()) {
			LOGGER.warn("findOrCreateCheZone being used on " + inChe + ", " + inChe.getCheKindEnum());
		}

		// A null range returns null after a warning, so callers that assert on the zone fail at
		// their assertion.
		if (inBlockRange == null) {
			LOGGER.warn("Skipping Creation of null che range for " + inChe);
			return null;
		}

		// The lookup is by CHE and block only. An existing zone in that block is returned
		// unchanged even when its rows and columns differ from inBlockRange, so a caller that
		// needs a new range must remove the old zone first.
		CheZone cheZone = findCheZoneInBlock(inChe, inBlockRange.getBrBlock());
		if (cheZone == null) {
			cheZone = createCheZone(inChe, inBlockRange);
		}

		return cheZone;
	}


	/**
	 * Returns the first CheZone of the given Che in the given Block, or null if there is none
	 */
	public static CheZone findCheZoneInBlock(Che inChe, AbstractBlock inBlock) {
		// Matches on CHE id, the CHE's yard primary key and the block name. With several zones in
		// one block, the first in query order is returned.
		DomainQuery dq = QueryUtils.createDomainQuery("CheZone")
				.addDqPredicate(PredicateFactory.eq(ArgoField.CHEZONE_CHE_ID, inChe.getCheId()))
				.addDqPredicate(PredicateFactory.eq(ArgoField.CHEZONE_YARD, inChe.getCheYard().getPrimaryKey()))
				.addDqPredicate(PredicateFactory.eq(ArgoField.CHEZONE_SEL_BLOCK, inBlock.getAbnName()));
		List<CheZone> chezoneList = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

		return (!chezoneList.isEmpty() ? chezoneList.get(0) : null);
	}

	/**
	 * Get the WorkAssignment of the given WI if it belongs to the given CHE and has an active status, otherwise null
	 */
	@Nullable
	public static WorkAssignment getActiveWaForCheAndWi(@NotNull Che inChe,
																	 @NotNull WorkInstruction inWorkInstruction) {
		// ITVs keep their assignment in the WI's ITV work assignment slot, every other CHE kind in
		// the CHE work assignment slot, so the slot read depends on the CHE kind.
		WorkAssignment wiWork = inChe.isItv() ? inWorkInstruction.getWiItvWorkAssignment() : inWorkInstruction.getWiCheWorkAssignment();
		// Both conditions must hold: the WA belongs to this CHE and has some active status. A
		// pending or finished WA therefore gives null.
		if (wiWork != null && wiWork.getWorkassignmentChe().equals(inChe) && wiWork.hasSomeActiveStatus()) {
			return wiWork;
		}
		return null;
	}

	// Like getActiveWaForCheAndWi but without the status check, so pending and finished
	// assignments are returned too. equals is called on inChe, so a WA with no CHE yields null
	// instead of failing.
	@Nullable
	public static WorkAssignment getWaForCheAndWi(@NotNull Che inChe,
														   @NotNull WorkInstruction inWorkInstruction) {
		WorkAssignment wiWork = inChe.isItv() ? inWorkInstruction.getWiItvWorkAssignment() : inWorkInstruction.getWiCheWorkAssignment();
		wiWork = (wiWork != null && inChe.equals(wiWork.getWorkassignmentChe())) ? wiWork : null;
		return wiWork;
	}

	/**
	 * For given move, the function first tries to find an existing WorkAssignment and return that if it can be found; otherwise, creates
	 * a new WorkAssignment
	 */
	@NotNull
	public static WorkAssignment findOrCreateWorkAssignment(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction) throws BizViolation {
		// Reuses the WI's WA for this CHE when it is active, and dispatches it when it is pending
		// dispatch. Otherwise a fresh single-unit CheAssignment is built and dispatched, so a
		// rejected or completed WA is replaced by a new one.
		WorkAssignment workAssignment = getWaForCheAndWi(inChe, inWorkInstruction);
		if (workAssignment != null) {
			if (workAssignment.hasSomeActiveStatus()) {
				return workAssignment;
			} else if (WaStatusEnum.PENDING_DISPATCH.equals(workAssignment.getWorkassignmentStatusEnum())) {
				return getControlDispatcher().dispatchPendingWorkAssignment(workAssignment);
			}
		}

		// The unit assignment pairs the WI's yard visit gkey with the WI's current position.
		CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(inWorkInstruction.getWiUyv().getUyvGkey(), inWorkInstruction.getWiPosition());
		CheAssignment cheAssignment;
		// QC assignments carry the QC_MOVE purpose; other kinds use the CheAssignment default
		// purpose.
		if (inChe.getCheKindEnum().equals(CheKindEnum.QC)) {
			cheAssignment = new CheAssignment(inChe.getCheGkey(), Collections.singletonList(cheUnitAssignment), WaMovePurposeEnum.QC_MOVE);
		} else {
			cheAssignment = new CheAssignment(inChe.getCheGkey(), Collections.singletonList(cheUnitAssignment));
		}
		workAssignment = getControlDispatcher().dispatch(cheAssignment);
		// The flush makes the new WA and its WI links visible to the queries the test runs next.
		HibernateApi.getInstance().flush();

		return workAssignment;
	}

	// Dispatches an unordered assignment and passes the current time in milliseconds, as a string,
	// as the second argument; two calls within the same millisecond pass the same value. A
	// BizViolation is logged and rethrown unchanged.
	@NotNull
	public static WorkAssignment createWorkAssignmentForUnorderedMove(@NotNull Che inChe) throws BizViolation {
		try {
			return getControlDispatcher().dispatchUnorderedAssignment(inChe, String.valueOf(System.currentTimeMillis()));
		} catch (BizViolation inBizViolation) {
			LOGGER.error(inBizViolation.getLocalizedMessage());
			throw inBizViolation;
		}
	}

	// Unlike the two-argument form, only an active WA is reused. A pending WA is not dispatched;
	// it is replaced by a new dispatch with the given purpose. No flush follows.
	@NotNull
	public static WorkAssignment findOrCreateWorkAssignment(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction, WaMovePurposeEnum inMovePurposeEnum) throws BizViolation {
		try {
			WorkAssignment workAssignment = getActiveWaForCheAndWi(inChe, inWorkInstruction);
			if (workAssignment != null){
				return workAssignment;
			}
			CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(inWorkInstruction.getWiUyv().getUyvGkey(), inWorkInstruction.getWiPosition());
			CheAssignment cheAssignment = new CheAssignment(inChe.getCheGkey(), Collections.singletonList(cheUnitAssignment), inMovePurposeEnum);
			workAssignment = getControlDispatcher().dispatch(cheAssignment);
			return workAssignment;
		} catch (BizViolation inBizViolation) {
			LOGGER.error(inBizViolation.getLocalizedMessage());
			throw inBizViolation;
		}
	}

	/**
	 * For the given WI, the function first tries to find an existing WorkAssignment and return that if it can be found; otherwise, creates
	 * a new WorkAssignment for the WI and its twin companion
	 */
	@Nullable
	public static WorkAssignment findOrCreateWorkAssignmentForTwinnedWi(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction) throws BizViolation {
		// Same reuse rules as findOrCreateWorkAssignment. A new WA covers the WI and its twin
		// companion in one CheAssignment.
		WorkAssignment activeWa = getWaForCheAndWi(inChe, inWorkInstruction);
		if (activeWa != null) {
			if (activeWa.hasSomeActiveStatus()) {
				return activeWa;
			} else if (WaStatusEnum.PENDING_DISPATCH.equals(activeWa.getWorkassignmentStatusEnum())) {
				return getControlDispatcher().dispatchPendingWorkAssignment(activeWa);
			}
		}

		//ok, create new
		WorkInstruction twinWi = inWorkInstruction.getTwinCompanion(true);
		Assert.assertNotNull(twinWi);

		// The given WI gets ITV dispatch order 1 and its twin gets 2, which matches the order of
		// the unit assignments built below.
		inWorkInstruction.updateWiItvDispatchOrder(1L); //here we order the twin companions
		twinWi.updateWiItvDispatchOrder(2L);

		CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(inWorkInstruction.getWiUyv().getUyvGkey(), inWorkInstruction.getWiPosition());
		CheUnitAssignment cheUnitAssignmentTwin = new CheUnitAssignment(twinWi.getWiUyv().getUyvGkey(), twinWi.getWiPosition());

		// The given WI goes first, its twin second
		List<CheUnitAssignment> cheAssignments = new ArrayList<CheUnitAssignment>();
		cheAssignments.add(cheUnitAssignment);
		cheAssignments.add(cheUnitAssignmentTwin);
		CheAssignment cheAssignment = new CheAssignment(inChe.getCheGkey(), cheAssignments);

		return getControlDispatcher().dispatch(cheAssignment);
	}

	// Returns every WorkAssignment row ordered by gkey, so the first element has the lowest gkey,
	// which is not necessarily the newest.
	public static List<WorkAssignment> readAllWorkAssignments() {
		final DomainQuery domainQuery = QueryUtils.createDomainQuery("WorkAssignment")
				.addDqOrdering(Ordering.asc(ArgoField.WORKASSIGNMENT_GKEY));

		return HibernateApi.getInstance().findEntitiesByDomainQuery(domainQuery);
	}

	// Selects WIs that are planned, not yet dispatched to a CHE and without a CHE work assignment,
	// in WI sequence order. It then keeps only those that pass the ASC-suitability check, in
	// memory. A null queue searches all queues.
	public static List<WorkInstruction> findCandidateAscWis(WorkQueue inQueue) {
		List<WorkInstruction> incompleteWis = null;
		DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
				.addDqPredicate(PredicateFactory.eq(MovesField.WI_EC_STATE_DISPATCH, Boolean.FALSE))
				.addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PLANNED))
				.addDqPredicate(PredicateFactory.isNull(MovesField.WI_CHE_WORK_ASSIGNMENT))
				.addDqOrdering(Ordering.asc(MovesField.WI_SEQUENCE));
		if (inQueue != null) {
			dq.addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, inQueue.getWqGkey()));
		}
		incompleteWis = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
		List<WorkInstruction> incompleteAscWis = new ArrayList<WorkInstruction>();
		for (WorkInstruction wi : incompleteWis) {
			if (ControlUtils.isAscSuitablePlan(wi)) {
				incompleteAscWis.add(wi);
			}
		}

		return incompleteAscWis;
	}

	/**
	 * Carries the caller's user context so each dispatcher run on the loop thread uses it.
	 * The dispatcher may be run as part of the test by instantiating this Runnable and then running it as a thread.
	 */
	private static class CheDispatcherRunnable implements Runnable {
		/**
		 * User context captured when the runnable is built. Every run reuses it, since the loop
		 * thread has no context of its own.
		 */
		private UserContext _userContext;

		CheDispatcherRunnable(UserContext inUserContext) {
			_userContext = inUserContext;
		}

		@Override
		public void run() {
			// Each run is a full CHE dispatcher solve with the default two-minute timeout.
			ControlTestUtils.runCheDispatcher(_userContext);
		}
	}

	/**
	 * Finds the undispatched ITV work instructions, optionally of one queue, whose move does not stay within one ASC block
	 * @param inQueue
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static List<WorkInstruction> findCandidateAhtWis(WorkQueue inQueue) {
		// Selects WIs with no ITV dispatch and no ITV work assignment that are planned or fetch
		// underway, and whose twin flag is NONE or NEXT. twinUpPlans marks the second WI of a pair
		// PREV, so each twin pair appears once, through its first WI.
		DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
				.addDqPredicate(PredicateFactory.eq(MovesField.WI_EC_STATE_ITV_DISPATCH, Boolean.FALSE))
				.addDqPredicate(PredicateFactory.in(MovesField.WI_MOVE_STAGE, new WiMoveStageEnum[]{
						WiMoveStageEnum.PLANNED,
						WiMoveStageEnum.FETCH_UNDERWAY}))
				.addDqPredicate(PredicateFactory.isNull(MovesField.WI_ITV_WORK_ASSIGNMENT))
				.addDqPredicate(PredicateFactory.in(MovesField.WI_TWIN_WITH, new TwinWithEnum[]{TwinWithEnum.NONE, TwinWithEnum.NEXT}))
				.addDqOrdering(Ordering.asc(MovesField.WI_SEQUENCE));
		if (inQueue != null) {
			dq.addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, inQueue.getWqGkey()));
		}
		List<WorkInstruction> incompleteWis = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
		List<WorkInstruction> incompleteAgvWis = new ArrayList<>();
		for (WorkInstruction wi : incompleteWis) {
			// Moves whose from and to positions lie in the same ASC block are left out, since the
			// test treats them as needing no ITV leg.
			if (!ControlUtils.doPositionsBelongToSameAscBlock(wi.getWiFromPosition(), wi.getWiToPosition())) {
				incompleteAgvWis.add(wi);
			}
		}
		return incompleteAgvWis;
	}

	/**
	 * Check that the position derives from a transfer point
	 *
	 * @param inPos
	 * @param inTzName
	 */
	public static void assertPosIsTp(@NotNull LocPosition inPos, @Nullable String inTzName) {
		// The position's bin must be at level 4, and its level-2 ancestor must be a yard block
		// flagged as a transfer zone. When inTzName is given, the ancestor's name must also match
		// it.
		AbstractBin tpBin = inPos.getPosBin();

		Assert.assertEquals("bin " + tpBin.getAbnName() + " is a yard stack (TP)", 4L, tpBin.getBinLevel());

		// check the zone
		AbstractBin transferZoneBlock = tpBin.findAncestorBinAtLevel(2L);
		Assert.assertNotNull(transferZoneBlock);

		// verify that the ancestor is a yard block
		Assert.assertTrue(transferZoneBlock.getAbnName() + " is a yard block for bin " + tpBin.getAbnName(),
				AbstractBin.isBinInstanceOf(transferZoneBlock, AbstractYardBlock.class));

		Assert.assertTrue(transferZoneBlock.getAbnName() + " is a TZ block for bin " + tpBin.getAbnName(),
				getArgoYardUtils().isBlockTransferZone(transferZoneBlock));
		if (inTzName != null) {
			Assert.assertEquals(inTzName, transferZoneBlock.getAbnName());
		}
	}

	/**
	 * Check that the position derives from a transfer zone block
	 *
	 * @param inPos
	 * @param inTzName
	 */
	public static void assertPosIsTz(@NotNull LocPosition inPos, @Nullable String inTzName) {
		// Same checks as assertPosIsTp, except that the position's own bin must be at level 2, the
		// block itself rather than a stack in it.
		AbstractBin tpBin = inPos.getPosBin();

		Assert.assertEquals("bin " + tpBin.getAbnName() + " is a yard block (TZ)", 2L, tpBin.getBinLevel());

		// check the zone
		AbstractBin transferZoneBlock = tpBin.findAncestorBinAtLevel(2L);
		Assert.assertNotNull(transferZoneBlock);

		// verify that the ancestor is a yard block
		Assert.assertTrue(transferZoneBlock.getAbnName() + " is a yard block for bin " + tpBin.getAbnName(),
				AbstractBin.isBinInstanceOf(transferZoneBlock, AbstractYardBlock.class));

		Assert.assertTrue(transferZoneBlock.getAbnName() + " is a TZ block for bin " + tpBin.getAbnName(),
				getArgoYardUtils().isBlockTransferZone(transferZoneBlock));
		if (inTzName != null) {
			Assert.assertEquals(inTzName, transferZoneBlock.getAbnName());
		}
	}

	/**
	 * Check that the position derives from a transfer point
	 *
	 * @param inPos
	 */
	public static void assertPosIsTp(@NotNull LocPosition inPos) {
		// Checks the TP rules without a TZ name, so a position in any transfer zone passes.
		assertPosIsTp(inPos, null);
	}

	/**
	 * Start the scheduled ASC job
	 *
	 * @param inUserContext
	 * @param inProblemType
	 * @return
	 */
	public static QuartzJobDetail startAscAutoDispatch(@NotNull UserContext inUserContext, String inProblemType) {
		// Schedules the ASC manager job under the GLOBAL group for the given problem type and
		// returns its job detail.
		return AscManagerScheduleJob.scheduleJob(inUserContext, inProblemType, "GLOBAL");
	}

	/**
	 * Stop ASC scheduler
	 *
	 * @param inJobName
	 * @param inGroupName
	 */
	public static void stopAscScheduler(String inJobName, String inGroupName) {
		// Only flips the job detail's scheduled flag to false. The job must exist, or the test
		// fails.
		QuartzJobDetail jobDetail = QuartzHelper.getQuartzJobDetail(inJobName, inGroupName);
		Assert.assertNotNull(jobDetail);
		jobDetail.setScheduled(Boolean.FALSE);
	}

	/**
	 * Start the scheduled AHT job
	 *
	 * @param inUserContext
	 * @param inProblemType
	 * @return
	 */
	public static QuartzJobDetail startAhtAutoDispatch(@NotNull UserContext inUserContext, @NotNull String inProblemType) {
		// Schedules the AHT manager job under the GLOBAL group, the same group the ASC job uses.
		return AhtManagerScheduleJob.scheduleJob(inUserContext, inProblemType, "GLOBAL");
	}

	/**
	 * Same as {@link #startAhtAutoDispatch(UserContext, String)}.
	 */
	public static QuartzJobDetail startAgvAutoDispatch(@NotNull UserContext inUserContext, @NotNull String inProblemType) {
		return startAhtAutoDispatch(inUserContext, inProblemType);
	}

	/**
	 * Start che dispatcher in a separate thread, running in a loop
	 *
	 * @param inUserContext
	 */
	public static ExecutorTestHelper startCheDispatcher(UserContext inUserContext) {
		// Runs the dispatcher on one named thread and repeats runs with a 250 ms pause between
		// them. The caller owns the returned helper and must shut it down to stop the loop.
		final ExecutorTestHelper executor = new ExecutorTestHelper(1, "CheDispatcher");
		AbstractLoopCallable<Object> callable = executor.wrapRunnableWithLoop(new CheDispatcherRunnable(inUserContext));
		callable.setDelayMilliseconds(250L);
		executor.submit(callable);
		return executor;
	}

	/**
	 * Update the rack status of all stacks of the TZ block
	 *
	 * @param inTzStackBlock
	 * @param inIsRack
	 */
	public static void updateTzBlockRackStatus(@NotNull StackBlock inTzStackBlock, boolean inIsRack) {
		// Covers every stack in the block's full row and column range and creates a stack status
		// where one is missing. Nothing is flushed here.
		List<AbstractStack> tzStacks = inTzStackBlock.findStacksInLogicalArea(inTzStackBlock.getMinRow(), inTzStackBlock.getMaxRow(), inTzStackBlock.getMinColumn(), inTzStackBlock.getMaxColumn());
		for (AbstractStack tzStack : tzStacks) {
			StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(tzStack);
			StackStatusUtils.updateRackStatus(stackStatus, inIsRack);
		}
	}

	@NotNull
	public static MetafieldId[] getAllPropertyMetafieldIdsForEntityExcept(@NotNull String inEntityType, @NotNull MetafieldId... inMetafieldsToExclude) {
		// Builds metafield ids from Hibernate's property names for the entity, then removes the
		// excluded ids. For example, properties a, b, c excluding b give [a, c]. Exclusions that
		// are not properties are ignored.
		ClassMetadata classMetadata = HiberCache.getClassMetadata(inEntityType);
		Assert.assertNotNull(classMetadata);
		String[] entityProperties = classMetadata.getPropertyNames();
		Collection<MetafieldId> metafieldIds = new ArrayList<>(entityProperties.length);
		for (String entityProperty : entityProperties) {
			metafieldIds.add(MetafieldIdFactory.valueOf(entityProperty));
		}
		for (MetafieldId metafieldIdToExclude : inMetafieldsToExclude) {
			metafieldIds.remove(metafieldIdToExclude);
		}
		return metafieldIds.toArray(new MetafieldId[metafieldIds.size()]);
	}

	public static void loadDuplicateGkeys(@NotNull HibernateApi inHibernateApi, @NotNull Collection<Serializable> inOutDuplicateGkeys, @NotNull String inEntityName, @NotNull MetafieldIdList inMetafieldIds) {
		// Finds rows of the entity whose selected field values repeat an earlier row. Rows are
		// read in query order. The first row with a given combination is kept, and each later row
		// with the same combination has its primary key added to inOutDuplicateGkeys. E.g. rows
		// A(x=1), B(x=1), C(x=2) add only B.
		DomainQuery ecEventsDq = QueryUtils.createDomainQuery(inEntityName)
				.addDqFields(inMetafieldIds);
		Set<Map<String, Object>> seenRecords = new LinkedHashSet<>();
		QueryResult valuesByDomainQuery = inHibernateApi.findValuesByDomainQuery(ecEventsDq);
		MetafieldId primaryKeyField = valuesByDomainQuery.getPrimaryKeyField();
		// These asserts run only when the JVM enables assertions. Otherwise a missing primary key
		// field shows up as a NullPointerException on the next line.
		assert primaryKeyField != null;
		String primaryKeyMetafieldName = primaryKeyField.getFieldId();
		assert primaryKeyMetafieldName != null;
		int totalResultCount = valuesByDomainQuery.getTotalResultCount();
		for (int row = 0; row < totalResultCount; row++) {
			ValueHolder recordValues = valuesByDomainQuery.getValueHolder(row);
			Map<String, Object> recordMap = new LinkedHashMap<>();
			for (MetafieldId metafieldId : inMetafieldIds) {
				// skip the primary key to avoid comparing its value
				if (!primaryKeyMetafieldName.equals(metafieldId.getFieldId())) {
					recordMap.put(metafieldId.getFieldId(), recordValues.getFieldValue(metafieldId));
				}
			}
			// Maps compare by content, so two rows match when every non-key field value is equal,
			// nulls included.
			if (seenRecords.contains(recordMap)) {
				inOutDuplicateGkeys.add(recordValues.getEntityPrimaryKey());
			} else {
				seenRecords.add(recordMap);
			}
		}
	}

	// ---------------------------- Dispatching -----------------------------------

	/**
	 * Dispatch a drive movement of a given type to a given destination
	 *
	 * @param inCheShortName            ID of the CHE
	 * @param inLocPosition             destination of the drive
	 * @param inDriveInstructionTypeEnum type of the instruction
	 * @throws BizViolation by control business logic
	 */
	public static WorkAssignment dispatchDriveInstruction(@NotNull String inCheShortName, @NotNull LocPosition inLocPosition, @NotNull DriveInstructionTypeEnum inDriveInstructionTypeEnum) throws BizViolation {
		// The CHE must exist, be automated and be idle, or getAutomatedCheForDispatch throws
		// before anything is dispatched.
		Che che = getAutomatedCheForDispatch(inCheShortName);
		return getControlDispatcher().dispatchDriveInstruction(che, inLocPosition, inDriveInstructionTypeEnum);
	}

	/**
	 * Pre-dispatch a service movement for the ITV
	 *
	 * @param inCheShortName              id of the ITV
	 * @param inTzAssociationGroupName    TZ association group name
	 * @return the work assignment, or null on failure
	 */
	public static WorkAssignment preDispatchItvServiceMove(@NotNull String inCheShortName,	@NotNull String inTzAssociationGroupName) {
		// The same idle automated CHE check applies. A BizViolation from the dispatcher is logged
		// and turned into a null result.
		Che che = getAutomatedCheForDispatch(inCheShortName);
		try {
			return getControlDispatcher().preDispatchItvServiceMove(che.getPrimaryKey(), inTzAssociationGroupName);
		} catch (BizViolation inBizViolation) {
			LOGGER.error(inBizViolation, inBizViolation);
			return null;
		}
	}

	/**
	 * Pre-dispatch a driving move of the given type for the CHE to the given slot
	 * @param inCheGkey
	 * @param inDestinationPosSlot
	 * @param inDriveInstructionTypeEnum
	 * @return the pre-dispatched work assignment, or null on failure
	 */
	@Nullable
	public static WorkAssignment preDispatchItvDrivingMove(@NotNull final Serializable inCheGkey, @Nullable final String inDestinationPosSlot,
														   @NotNull final DriveInstructionTypeEnum inDriveInstructionTypeEnum) {
		// The destination is a position in the thread yard built from the slot text, so a slot the
		// yard cannot resolve fails the not-null assertion.
		LocPosition locDestination = LocPosition.createLocPosition(ContextHelper.getThreadYard(), inDestinationPosSlot, "");
		Assert.assertNotNull(locDestination);
		try {
			WorkAssignment wa = getControlDispatcher().preDispatchDrivingMove(
					new CheDriveAssignment(locDestination, inDriveInstructionTypeEnum), inCheGkey, ArgoUtils.timeNow());
			Assert.assertNotNull(wa);
			return wa;
		} catch (BizViolation bv) {
			LOGGER.error(bv.getMessage(), bv);
			return null;
		}
	}

	/**
	 * Dispatch a unit given by its id to the given CHE
	 *
	 * @param inCheShortName ID of the CHE
	 * @param inEqId         ID of the Unit
	 * @return gkeys of the dispatched work assignments, or null if none
	 * @throws BizViolation by control business logic
	 */
	@Nullable
	public static List<Serializable> dispatchUnit(@NotNull String inCheShortName, @NotNull String inEqId) throws BizViolation {
		// Includes the twin companion when the CHE is an ITV and the twin rules in
		// tryAssignUnitToItv allow it.
		return dispatchUnit(inCheShortName, inEqId, true);
	}

	/**
	 * Dispatch a unit given by its id to the given CHE
	 *
	 * @param inCheShortName ID of the CHE
	 * @param inEqId         ID of the Unit
	 * @param inIncludeTwinIfPresent should we include the twin in the WA
	 * @return gkeys of the dispatched work assignments, or null if none
	 * @throws BizViolation by control business logic
	 */
	@Nullable
	public static List<Serializable> dispatchUnit(@NotNull String inCheShortName, @NotNull String inEqId, boolean inIncludeTwinIfPresent) throws BizViolation {
		// Resolves CHE, equipment, live facility visit and yard visit in turn. Each missing link
		// throws a BizFailure naming what was not found.
		Che che = getAutomatedCheForDispatch(inCheShortName);

		Equipment eq = Equipment.findEquipment(inEqId);
		if (eq == null) {
			throw BizFailure.create("Equipment " + inEqId + " not found");
		}
		UnitFacilityVisit ufv = getUnitFinder().findLiveUfvByEquipment(ContextHelper.getThreadFacility(), eq);
		if (ufv == null) {
			throw BizFailure.create("UFV " + inEqId + " not found");
		}
		UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
		if (uyv == null) {
			throw BizFailure.create("UYV " + inEqId + " not found");
		}
		CheAssignment cheAssignment;
		// ITVs get an ITV receive assignment that may include the twin. Every other CHE goes
		// through the ASC path, which expects an ASC.
		if (che.isItv()) {
			cheAssignment = tryAssignUnitToItv(uyv, che, inIncludeTwinIfPresent);
		} else {
			cheAssignment = tryAssignUnitToChe(uyv, che);
		}
		if (cheAssignment != null) { // successfully found the WI
			List<CheAssignment> cheAssignmentList = new ArrayList<>(1);
			cheAssignmentList.add(cheAssignment);
			// The single assignment is dispatched as a collection, and the gkeys of all resulting
			// WAs are returned, so a twinned ITV dispatch can yield more than one key.
			List<WorkAssignment> waList = getControlDispatcher().dispatch(new CheAssignmentCollection(cheAssignmentList));
			if (waList != null && !waList.isEmpty()) {
				List<Serializable> keys = new ArrayList<>();
				for (WorkAssignment wa : waList) {
					keys.add(wa.getWorkassignmentGkey());
				}
				return keys;
			}
		}
		// Null means nothing was dispatched: either no assignment was built or the dispatcher
		// returned no WAs.
		return null;
	}

	/**
	 * Try to assign this Unit to the ASC 'manually'
	 *
	 * @param inUyv
	 * @param inChe
	 * @return the assignment of the unit's WI to the CHE
	 */
	public static CheAssignment tryAssignUnitToChe(@NotNull UnitYardVisit inUyv, @NotNull Che inChe) {
		// This check runs only with assertions enabled; without them a non-ASC CHE gets an
		// ASC-style assignment.
		assert CheKindEnum.ASC.equals(inChe.getCheKindEnum());

		// Starts from the unit's next WI; with none there is nothing to assign and a BizFailure is
		// thrown.
		WorkInstruction wi = inUyv.getNextWorkInstruction();
		if (wi == null) {
			throw BizFailure.create("No WI for " + inUyv.getUyvUfv().getPrimaryEqId() + " found");
		}
		// A WI not suited to an ASC is replaced by its next WI only when that one is ASC-suitable.
		// Otherwise the original WI stays, and the dispatcher decides what to do with it.
		if (!ControlUtils.isAscSuitablePlan(wi)) { // if the real next wi is to other equipment
			WorkInstruction nextWi = wi.getNextWorkInstruction();
			if (nextWi == null) {
				LOGGER.debug("Passing through non-ASC-suitable " + wi.describeWi() + " for dispatcher to sort out, no next WI");
			} else if (!ControlUtils.isAscSuitablePlan(nextWi)) {
				LOGGER.debug("Passing through non-ASC-suitable " + wi.describeWi() + " for dispatcher to sort out, next " + nextWi.describeWi() + " also not ASC-suitable");
			} else {
				wi = nextWi;
			}
		}

		// A WI whose carry or put is already complete is skipped in favour of the following WI,
		// which must exist.
		if (wi.isCarryOrPutComplete()) {
			WorkInstruction ascWi = wi.getNextWorkInstruction();
			if (ascWi == null) {
				throw BizFailure.create("Only a " + wi.getWiMoveStage().getName() + " WI found: " + wi.describeWi());
			} else { // skip a completed carry or put instruction
				LOGGER.debug("Skipped through a " + wi.getWiMoveStage().getName() + " " + wi.describeWi());
				wi = ascWi;
			}
		}

		LocPosition toPosition = wi.getWiToPosition();
		// The chosen WI must still be planned and not yet dispatched to a CHE, or a BizFailure
		// names its stage or state.
		if (!WiMoveStageEnum.PLANNED.equals(wi.getWiMoveStage())) {
			throw BizFailure.create("The ASC " + wi.describeWi() + " is " + wi.getWiMoveStage().getName());
		}
		if (wi.getWiEcStateDispatch()) {
			throw BizFailure.create("The ASC " + wi.describeWi() + " is already dispatched");
		}

		// assign WI to CHE => assign UYV to CHE
		List<CheUnitAssignment> cheUnitAssignments = new ArrayList<>(1);
		// The destination is the to-position read before the stage checks, and the transfer type
		// is the asynchronous one.
		CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(inUyv.getUyvGkey(), toPosition, QueueServerClass.getAsynchronousTransferType());
		cheUnitAssignments.add(cheUnitAssignment);
		return new CheAssignment(inChe.getCheGkey(), cheUnitAssignments);
	}

	/**
	 * Try to assign a Unit to the ITV 'manually'
	 *
	 * @param inUyv
	 * @param inChe
	 * @param inIncludeTwinIfPresent
	 * @return the assignment of the unit's WI, and its twin if included, to the ITV
	 */
	public static CheAssignment tryAssignUnitToItv(@NotNull UnitYardVisit inUyv, @NotNull Che inChe, boolean inIncludeTwinIfPresent) {
		// Checked only with assertions enabled; without them a non-ITV CHE gets an ITV receive
		// assignment.
		assert inChe.isItv();

		WorkInstruction wi = inUyv.getNextWorkInstruction();
		if (wi == null) {
			throw BizFailure.create("No WI for " + inUyv.getUyvUfv().getPrimaryEqId() + " found");
		}
		// An ASC-suitable WI is rejected only when it has no following WI; with a following WI it
		// passes through unchanged.
		if (ControlUtils.isAscSuitablePlan(wi)) {
			WorkInstruction nextWi = wi.getNextWorkInstruction();
			if (nextWi == null) {
				throw BizFailure.create("The " + wi + " should be performed by ASC");
			}
		}
		// A WI already dispatched to an ITV, or already being carried, cannot be assigned again.
		if (wi.getWiEcStateItvDispatch()) {
			throw BizFailure.create("The ITV " + wi + " is already dispatched");
		}
		if (wi.isBeingCarried()) {
			throw BizFailure.create("The ITV " + wi + " is already being carried");
		}

		// assign to CHE
		List<CheUnitAssignment> cheUnitAssignments = new ArrayList<>(1);
		addWiToCheUnitAssignments(cheUnitAssignments, wi);
		// The twin joins only when both WIs come from the same owning block, or when neither comes
		// from a yard position, e.g. two units on one vessel. Twins from two different blocks are
		// dispatched one at a time, with an info log.
		if (inIncludeTwinIfPresent) { // attempt to dispatch twins
			WorkInstruction twinWi = wi.getTwinCompanion(true);
			if (twinWi != null) {
				AbstractYardBlock twin1WiBlock = ControlUtils.getOwnerBlock(wi.getWiFromPosition());
				AbstractYardBlock twin2WiBlock = ControlUtils.getOwnerBlock(twinWi.getWiFromPosition());

				// Blocks are compared by reference, and two null owner blocks do not count as the
				// same block.
				if ((twin1WiBlock == twin2WiBlock && twin1WiBlock != null) ||
						(!wi.getWiFromPosition().isYardPosition() && !twinWi.getWiFromPosition().isYardPosition())) { // both from the same block, or both from outside the yard
					addWiToCheUnitAssignments(cheUnitAssignments, twinWi);
				} else {
					LOGGER.info("dispatching only 1st twin, as they originate in different locations, " + wi.describeWi() + ", " + twinWi.describeWi());
				}
			}
		}
		// Both units, when the twin joins, go to the ITV in one assignment with the ITV receive
		// purpose.
		return new CheAssignment(inChe.getCheGkey(), cheUnitAssignments, WaMovePurposeEnum.ITV_RECEIVE);
	}

	/**
	 * Purge all moves, instructions, assignments and their history records
	 */
	public static void purgeMovesAndHistory() {
		// Deletes in a fixed order: bin claims, ASC and QC moves and history records first, then
		// events and alarms, work instructions, crane and drive instructions, job-step
		// projections, and work assignments near the end. Most steps flush on their own, so a
		// failure partway leaves the earlier deletes in the session.
		purgeAllBinClaims();
		purgeAllAscMoves();
		purgeAllQcMoves();
		purgeAllTransferTimeHistoryRecords();
		purgeAllCheTripHistorySegmentRecords();
		purgeAllCheTripHistoryRecords();
		purgeAllCheSwaps();
		purgeAllEcEvents();
		purgeAllIntegrationErrors();
		purgeAllMoveEvents();
		purgeAllServiceEventsAndAlarms();
		purgeAllWorkInstructions();
		purgeAllCraneInstructions();
		purgeAllDriveInstructions();
		purgeAllJobStepProjections();
		purgeAllWorkAssignments();
		InventoryTestUtils.purgeAllDeckingHistoryRecords();
		purgeAllLaneChangePlans();
	}

	/**
	 * Purge all AscMove
	 */
	public static void purgeAllAscMoves() {
		// Deletes every AscMove row by query and flushes, so later queries in the session no
		// longer see them.
		LOGGER.info("purgeAllAscMoves()");
		DomainQuery dq = QueryUtils.createDomainQuery("AscMove");
		HibernateApi.getInstance().deleteByDomainQuery(dq);
		HibernateApi.getInstance().flush();
	}

	/**
	 * Purge all QcMove
	 */
	public static void purgeAllQcMoves() {
		// Same delete-and-flush pattern for QcMove rows.
		LOGGER.info("purgeAllQcMoves()");
		DomainQuery dq = QueryUtils.createDomainQuery("QcMove");
		HibernateApi.getInstance().deleteByDomainQuery(dq);
		HibernateApi.getInstance().flush();
	}

	/**
	 * Purge all EC events
	 */
	public static void purgeAllEcEvents() {
		// Removes the EC events of every CHE; purgeChesByShortNames deletes only the events of the
		// named CHEs.
		LOGGER.info("purgeAllEcEvents()");
		DomainQuery ecEventsDq = QueryUtils.createDomainQuery("EcEvent");
		HibernateApi.getInstance().deleteByDomainQuery(ecEventsDq);
		HibernateApi.getInstance().flush();
	}

	/**
	 * Purge all integration errors
	 */
	public static void purgeAllIntegrationErrors() {
		// Deletes every IntegrationError row and flushes.
		LOGGER.info("purgeAllIntegrationErrors()");
		DomainQuery ecEventsDq = QueryUtils.createDomainQuery("IntegrationError");
		HibernateApi.getInstance().deleteByDomainQuery(ecEventsDq);
		HibernateApi.getInstance().flush();
	}


	/**
	 * Purges the transfer time history records
	 */
	public static void purgeAllTransferTimeHistoryRecords() {
		// Deletes all transfer time history, which purgeChesByShortNames also does whenever it
		// purges any CHE.
		LOGGER.info("purgeTransferTimeHistoryRecords()");
		DomainQuery ttHistoryDq = QueryUtils.createDomainQuery("TransferTimeHistory");
		HibernateApi.getInstance().deleteByDomainQuery(ttHistoryDq);
		HibernateApi.getInstance().flush();
	}

	/**
	 * Purges the CHE trip history records
	 */
	public static void purgeAllCheTripHistoryRecords() {
		// Deletes every CheTripHistory row; purgeMovesAndHistory runs this after the segment
		// purge.
		LOGGER.info("purgeCheTripHistoryRecords()");
		DomainQuery dq = QueryUtils.createDomainQuery("CheTripHistory");
		HibernateApi.getInstance().deleteByDomainQuery(dq);
		HibernateApi.getInstance().flush();
	}

	/**
	 * Purges the CHE trip history segment records
	 */
	public static void purgeAllCheTripHistorySegmentRecords() {
		// Deletes every CheTripHistorySegment row; purgeMovesAndHistory runs this before the trip
		// history purge.
		LOGGER.info("purgeAllCheTripHistorySegmentRecords()");
		DomainQuery dq = QueryUtils.createDomainQuery("CheTripHistorySegment");
		HibernateApi.getInstance().deleteByDomainQuery(dq);
		HibernateApi.getInstance().flush();
	}

	@SuppressWarnings({"unchecked"})
	public static void purgeAllCheSwaps() {
		// Deletes all CheSwap rows and flushes.
		LOGGER.info("purgeAllCheSwaps()");
		DomainQuery dq = QueryUtils.createDomainQuery("CheSwap");
		HibernateApi.getInstance().deleteByDomainQuery(dq);
		HibernateApi.getInstance().flush();
	}

	@SuppressWarnings({"unchecked"})
	public static void purgeAllMoveEvents() {
		// Deletes all move events, including the receive events that createUnitInYard records for
		// truck arrivals.
		LOGGER.info("purgeAllMoveEvents()");
		DomainQuery moveEventsDq = QueryUtils.createDomainQuery("MoveEvent");
		HibernateApi.getInstance().deleteByDomainQuery(moveEventsDq);
		HibernateApi.getInstance().flush();
	}

	@SuppressWarnings({"unchecked"})
	public static void purgeAllWorkInstructions() {
		// Deletes every WorkInstruction; purgeMovesAndHistory does this before deleting work
		// assignments.
		LOGGER.info("purgeAllWorkInstructions()");
		DomainQuery wisDq = QueryUtils.createDomainQuery("WorkInstruction");
		HibernateApi.getInstance().deleteByDomainQuery(wisDq);
		HibernateApi.getInstance().flush();
	}

	@SuppressWarnings({"unchecked"})
	public static void purgeAllDriveInstructions() {
		// Deletes every DriveInstruction row and flushes.
		LOGGER.info("purgeAllDriveInstructions()");
		DomainQuery wasDq = QueryUtils.createDomainQuery("DriveInstruction");
		HibernateApi.getInstance().deleteByDomainQuery(wasDq);
		HibernateApi.getInstance().flush();
	}

	@SuppressWarnings({"unchecked"})
	public static void purgeAllWorkAssignments() {
		// Deletes every WorkAssignment row and flushes.
		LOGGER.info("purgeAllWorkAssignments()");
		DomainQuery wasDq = QueryUtils.createDomainQuery("WorkAssignment");
		HibernateApi.getInstance().deleteByDomainQuery(wasDq);
		HibernateApi.getInstance().flush();
	}

	@SuppressWarnings({"unchecked"})
	public static void purgeAllWorkflowProcessInstances() {
		// Deletes workflow process instances. purgeMovesAndHistory does not call this, so tests
		// that need it call it directly.
		LOGGER.info("purgeAllWorkflowProcessInstances()");
		DomainQuery wasDq = QueryUtils.createDomainQuery("WorkflowProcessInstance");
		HibernateApi.getInstance().deleteByDomainQuery(wasDq);
		HibernateApi.getInstance().flush();
	}

	@SuppressWarnings({"unchecked"})
	public static void purgeAllCraneInstructions() {
		// Deletes every CraneInstruction row and flushes.
		LOGGER.info("purgeAllCraneInstructions()");
		DomainQuery ciDq = QueryUtils.createDomainQuery("CraneInstruction");
		HibernateApi.getInstance().deleteByDomainQuery(ciDq);
		HibernateApi.getInstance().flush();
	}

	@SuppressWarnings({"unchecked"})
	public static void purgeAllWorkQueues() {
		LOGGER.info("purgeAllWorkQueues()");
		// permanent work queues are kept; only non-permanent ones are deleted
		DomainQuery wasDq = QueryUtils.createDomainQuery("WorkQueue");
		// Queues flagged permanent, such as the transfer and background queues, are kept.
		wasDq.addDqPredicate(PredicateFactory.eq(MovesField.WQ_PERMANENT, Boolean.FALSE));
		HibernateApi.getInstance().deleteByDomainQuery(wasDq);
		HibernateApi.getInstance().flush();
	}

	@SuppressWarnings({"unchecked"})
	public static void purgeAllJobStepProjections() {
		// Deletes every JobStepProjection row and flushes.
		LOGGER.info("purgeAllJobStepProjections()");
		DomainQuery jspDq = QueryUtils.createDomainQuery("JobStepProjection");
		HibernateApi.getInstance().deleteByDomainQuery(jspDq);
		HibernateApi.getInstance().flush();
	}

	public static void purgeAllAutoShuttles() {
		LOGGER.info("purgeAllAutoShuttles()");
		// Deletes CHEs of the ASH kind only, through the single-kind branch of purgeChes.
		purgeChes(CheKindEnum.ASH);
	}

	public static void purgeAllAhts() {
		LOGGER.info("purgeAllAhts()");
		// Deletes CHEs of every kind in Che.AHT_CHE_KINDS in one query.
		purgeChes(Che.AHT_CHE_KINDS.toArray(new CheKindEnum[0]));
	}

	public static void purgeAllAgvs() {
		LOGGER.info("purgeAllAgvs()");
		// Deletes CHEs of every AGV and autotruck kind listed by Che.
		purgeChes(Che.AGV_AUTOTRUCK_CHE_KINDS.toArray(new CheKindEnum[0]));
	}

	public static void purgeAllAscs() {
		LOGGER.info("purgeAllAscs()");
		// Deletes CHEs of the ASC kind only.
		purgeChes(CheKindEnum.ASC);
	}

	// Finds entities of the named type whose bin name matches and deletes each through
	// ArgoUtils.carefulDelete. No flush follows.
	public static void purgeBinEntity(@NotNull final String inEntityName, @NotNull final String inBinName) {
		DomainQuery dq = QueryUtils.createDomainQuery(inEntityName)
				.addDqPredicate(PredicateFactory.eq(BinField.ABN_NAME, inBinName));
		List objects = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
		for (Object object : objects) {
			ArgoUtils.carefulDelete(object);
		}
	}

	// One kind uses an equality predicate and several kinds an in-list; an empty call fails when
	// it reads index 0. The CHE rows are deleted directly, without the reference clearing that
	// purgeChesByShortNames does.
	public static void purgeChes(CheKindEnum... inCheKindEnum) {
		DomainQuery wasDq = QueryUtils.createDomainQuery("Che");
		if (inCheKindEnum.length > 1) {
			wasDq.addDqPredicate(PredicateFactory.in(ArgoField.CHE_KIND_ENUM, inCheKindEnum));
		} else {
			wasDq.addDqPredicate(PredicateFactory.eq(ArgoField.CHE_KIND_ENUM, inCheKindEnum[0]));
		}
		HibernateApi.getInstance().deleteByDomainQuery(wasDq);
		HibernateApi.getInstance().flush();
	}
	
	// Walks POWs in dispatch mode A4 and their owned shifts, and deletes the queues whose first
	// related shift is one of those shifts, with one flush at the end. Run it before
	// purgeAllA4WorkShifts, which removes the shifts this lookup needs.
	public static void purgeAllA4WorkQueues()
	{
		LOGGER.info("purgeAllA4WorkQueues()");
		DomainQuery powsDq = QueryUtils.createDomainQuery("PointOfWork").addDqPredicate(PredicateFactory.eq(ArgoField.POINTOFWORK_DISPATCH_MODE_ENUM,PowDispatchModeEnum.A4));
		List<PointOfWork> pows = HibernateApi.getInstance().findEntitiesByDomainQuery(powsDq);
		for (PointOfWork pow : pows) {
			DomainQuery shiftDq = QueryUtils.createDomainQuery("WorkShift").addDqPredicate(PredicateFactory.eq(ArgoField.WORKSHIFT_OWNER_POW,pow.getPointofworkGkey()));
			List<WorkShift> shifts = HibernateApi.getInstance().findEntitiesByDomainQuery(shiftDq);
			for (WorkShift ws : shifts) {
				DomainQuery wqDq = QueryUtils.createDomainQuery("WorkQueue").addDqPredicate(PredicateFactory.eq(MovesField.WQ_FIRST_RELATED_SHIFT, ws.getWorkshiftGkey()));
				HibernateApi.getInstance().deleteByDomainQuery(wqDq);
			}
		}
		HibernateApi.getInstance().flush();
	}


	// Deletes the shifts owned by A4 POWs without a flush. Run it before purgeAllA4DispatchedPows,
	// which removes the POWs this lookup needs.
	public static void purgeAllA4WorkShifts()
	{
		LOGGER.info("purgeAllA4WorkShifts()");
		DomainQuery powsDq = QueryUtils.createDomainQuery("PointOfWork").addDqPredicate(PredicateFactory.eq(ArgoField.POINTOFWORK_DISPATCH_MODE_ENUM,PowDispatchModeEnum.A4));
		List<PointOfWork> pows = HibernateApi.getInstance().findEntitiesByDomainQuery(powsDq);
		for (PointOfWork pow : pows) {
			DomainQuery shiftDq = QueryUtils.createDomainQuery("WorkShift").addDqPredicate(PredicateFactory.eq(ArgoField.WORKSHIFT_OWNER_POW,pow.getPointofworkGkey()));
			HibernateApi.getInstance().deleteByDomainQuery(shiftDq);
		}
	}
	
	// Deletes POWs in dispatch mode A4 without a flush, such as those findOrCreatePow switched to
	// A4 for AGV pools.
	public static void purgeAllA4DispatchedPows()
	{
		LOGGER.info("purgeAllA4Pows()");
		DomainQuery powsDq = QueryUtils.createDomainQuery("PointOfWork").addDqPredicate(PredicateFactory.eq(ArgoField.POINTOFWORK_DISPATCH_MODE_ENUM,PowDispatchModeEnum.A4));
		HibernateApi.getInstance().deleteByDomainQuery(powsDq);
	}

	public static void purgeAllServiceEventsAndAlarms() {
		// Forwards to the services test utilities.
		ServiceTestUtils.purgeAllServiceEventsAndAlarms();
	}

	public static void purgeAllStackStatusRecords() {
		// Deletes every StackStatus row, which clears rack, ground and temp-block state for all
		// stacks.
		LOGGER.info("purgeAllStackStatusRecords()");
		DomainQuery stackStatusDq = QueryUtils.createDomainQuery("StackStatus");
		HibernateApi.getInstance().deleteByDomainQuery(stackStatusDq);
		HibernateApi.getInstance().flush();
	}

	public static void purgeAllLaneChangePlans() {
		// Deletes every LaneChangePlan row and flushes.
		LOGGER.info("purgeAllLaneChangePlans()");
		DomainQuery laneChangePlanDq = QueryUtils.createDomainQuery("LaneChangePlan");
		HibernateApi.getInstance().deleteByDomainQuery(laneChangePlanDq);
		HibernateApi.getInstance().flush();
	}

	public static void initializeStackStatusForBlock(String inBlockId) {
		// The block is looked up by id in the current yard bin model, and then the yard utilities
		// set up its stack statuses.
		StackBlock block = StackBlock.findStackBlock(ControlTestUtils.getYardBinModel(), inBlockId);
		YardTestUtils.initializeStackStatusForBlock(block);
	}

	public static void purgeAllMoveKindsAllowed() {
		// Deletes every MoveKindAllowed row, including the ones initTz created for transfer zones.
		LOGGER.info("purgeAllMoveKindsAllowed()");
		DomainQuery dq = QueryUtils.createDomainQuery("MoveKindAllowed");
		HibernateApi.getInstance().deleteByDomainQuery(dq);
		HibernateApi.getInstance().flush();
	}

	public static void purgeAllBinClaims() {
		// Deletes every BinClaim row; purgeMovesAndHistory starts with this.
		LOGGER.info("purgeAllBinClaims()");
		DomainQuery dq = QueryUtils.createDomainQuery("BinClaim");
		HibernateApi.getInstance().deleteByDomainQuery(dq);
		HibernateApi.getInstance().flush();
	}

	// Invalidates the bin-backed drive data provider for the yard, optionally waiting for its
	// rebuild, and then the ECI drive data provider without waiting. Each step's duration is
	// logged at debug. Any exception is wrapped in a BizFailure.
	public static void resetDriveTimeManagerData(Serializable inYardKey, boolean inWaitForRebuild) {
		try {
			CodeTimer ct1 = new CodeTimer(LOGGER, Level.DEBUG);
			IDriveDataProvider driveDataProvider = (IDriveDataProvider) Roastery.getBean("binBackedDriveDataProvider");
			driveDataProvider.invalidate(inYardKey, inWaitForRebuild);
			ct1.reportInterval("BinBackedDriveDataProvider refreshed");
			CodeTimer ct2 = new CodeTimer(LOGGER, Level.DEBUG);
			IDriveDataProvider pbDriveDataProvider = (IDriveDataProvider) Roastery.getBean("pbEnabledEciDriveDataProvider");
			pbDriveDataProvider.invalidate(inYardKey, false);
			ct2.reportInterval("PbEnabledEciDriveDataProvider refreshed");
		} catch (Exception e) {
			throw BizFailure.wrap(e);
		}
	}

	public static void resetDriveTimeManagerData() {
		// Uses the thread yard and waits for the rebuild; the layout helpers pass this method as
		// their callback.
		resetDriveTimeManagerData(ContextHelper.getThreadYardKey(), true);
	}

	public static void purgeChe(String inCheName) {
		// Purges one CHE by short name through the shared purge, which clears its events, zones,
		// assignments and WI references.
		LOGGER.info("purgeChe(" + inCheName + ")");
		purgeChesByShortNames(inCheName);
	}

	public static void purgeChes(@NotNull String... inCheNames) {
		// Purges several CHEs in one pass; the shared purge skips null names.
		LOGGER.info(String.format("purgeChes(%s)", Arrays.asList(inCheNames)));
		purgeChesByShortNames(inCheNames);
	}

	public static void purgeUnit(String inUnitId) {
		// Purges the units with this equipment id and their history, then flushes.
		LOGGER.info("purgeUnit(" + inUnitId + ")");
		InventoryTestUtils.purgeUnitsByEqId(inUnitId);
		InventoryTestUtils.purgeHistoryForUnit(inUnitId);
		HibernateApi.getInstance().flush();
	}

	public static void purgeUnits(String... inUnitIds) {
		// Purges each id in order, flushing after every unit.
		for (String unitId : inUnitIds) {
			purgeUnit(unitId);
		}
	}

	public static void purgeUnitAndRef(String inUnitId, String inUnitRef) {
		// Purges the unit and then the history kept under its unit reference.
		LOGGER.info("purgeUnitAndRef(" + inUnitId + ", " + inUnitRef + ")");
		purgeUnit(inUnitId);
		InventoryTestUtils.purgeHistoryForUnitRef(inUnitRef);
	}

	public static void purgeCarrierVisit(String inCvId) {
		LOGGER.info("purgeCarrierVisit(" + inCvId + ")");
		// The carrier visit is purged within the thread complex, which must be set.
		Complex complex = ContextHelper.getThreadComplex();
		Assert.assertNotNull(complex);

		ArgoTestUtil.purgeCarrierVisit(complex.getCpxGkey(), inCvId);
	}

	public static void purgeAllCraneActivities() {
		LOGGER.info("purgeAllCraneActivities()");
		// Deletes every CraneActivity row and flushes.
		DomainQuery dq = QueryUtils.createDomainQuery("CraneActivity");
		HibernateApi.getInstance().deleteByDomainQuery(dq);
		HibernateApi.getInstance().flush();
	}

	public static void purgeCarrierVisitAndActiveUnits(String inCvId) {
		LOGGER.info("purgeCarrierVisitAndActiveUnits(" + inCvId + ")");
		// For each carrier visit with this id in the complex, purges every unit still tied to it
		// through the predicates of getActiveUfvsForCarrierVisit, flushing per visit, and then
		// purges the visits themselves.
		Complex complex = ContextHelper.getThreadComplex();
		Assert.assertNotNull(complex);

		List<CarrierVisit> cvList = CarrierVisit.findCvInComplex(complex, inCvId);
		for (CarrierVisit cv : cvList) {
			//removing any still attached units
			DomainQuery activeUFVsDQ = getActiveUfvsForCarrierVisit(cv.getCvGkey(), inCvId);
			List<UnitFacilityVisit> activeUfvs =
					(List<UnitFacilityVisit>) HibernateApi.getInstance().findEntitiesByDomainQuery(activeUFVsDQ);
			for (UnitFacilityVisit ufv : activeUfvs) {
				// Facility visits without a unit are skipped.
				if (ufv.getUfvUnit() != null) {
					ControlTestUtils.purgeUnit(ufv.getUfvUnit().getUnitId());
				}
			}
			HibernateApi.getInstance().flush();
		}
		ArgoTestUtil.purgeCarrierVisit(complex.getCpxGkey(), inCvId);
	}

	public static void cancelAllTruckTransactions() {
		LOGGER.info("cancelAllTruckTransactions()");
		// Cancels all truck transactions, then each active truck visit they belong to, and clears
		// every transaction's container position. A BizViolation while cancelling a visit fails
		// the test.
		DomainQuery dq = QueryUtils.createDomainQuery("TruckTransaction");
		List<TruckTransaction> transactions = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
		RoadTestUtils.cancelTruckTransactions(transactions);
		for (TruckTransaction tran : transactions) {
			TruckVisitDetails tvdtls = tran.getTranTruckVisit();
			if (tvdtls != null && tvdtls.isActive()) {
				try {
					tran.getTranTruckVisit().cancelTruckVisit();
				} catch (BizViolation bv) {
					Assert.fail(bv.getLocalizedMessage());
				}
			}
			tran.updateCtrPosition(null);
		}
	}

	private static DomainQuery getActiveUfvsForCarrierVisit(Serializable inCvGkey, String inCvId) {
		// A facility visit matches when its position location id equals the CV id text, or when
		// any of its actual, intended or declared inbound or outbound CV references equals the CV
		// gkey.
		Disjunction disjuction = (Disjunction) PredicateFactoryBase.disjunction()
				.add(PredicateFactory.eq(UnitField.UFV_POS_LOC_ID, inCvId))
				.add(PredicateFactory.eq(InventoryField.UFV_ACTUAL_IB_CV, inCvGkey))
				.add(PredicateFactory.eq(InventoryField.UFV_INTENDED_OB_CV, inCvGkey))
				.add(PredicateFactory.eq(InventoryField.UFV_ACTUAL_OB_CV, inCvGkey))
				.add(PredicateFactory.eq(UnitField.UFV_DECLARED_IB_CV, inCvGkey))
				.add(PredicateFactory.eq(UnitField.UFV_DECLARED_OB_CV, inCvGkey));
		
		DomainQuery dq = QueryUtils.createDomainQuery("UnitFacilityVisit");
		dq.addDqPredicate(disjuction);
		return dq;
	}

	@NotNull
	public static StackBlock initAscBlock(final String inAscBlockName) {
		// Default ASC block: rows 2 to 20 and columns 1 to 8, with the default block and section
		// field changes.
		return initAscBlock(inAscBlockName,
				YardTestUtils.getDefaultAscBlockFieldChanges(),
				YardTestUtils.getDefaultAscSectionFieldChanges(),
				2, 20, 1, 8);
	}

	@NotNull
	public static StackBlock initAscBlock(final String inAscBlockName,
										  FieldChanges inBlockChanges,
										  FieldChanges inSectionChanges,
										  int inFirstRow, int inLastRow, int inFirstColumn, int inLastColumn) {
		// Clears what ties to the block from earlier runs, namely TZ associations, units in its
		// bins, its ASC CHEs and its CHE zones, before sections and stacks are created or updated.
		LOGGER.info("initAscBlock(" + inAscBlockName + ")");
		final StackBlock ascBlock = YardTestUtils.findOrCreateStackBlock(inAscBlockName, inBlockChanges);
		Assert.assertNotNull(ascBlock);

		//purge all TZs associated with the bins
		YardTestUtils.purgeAllTZAssociations(ascBlock.getAbnGkey());

		//purge all Units that have a position attached to any of the bins.
		YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(new Serializable[]{ascBlock.getAbnGkey()}));

		//delete old ASC CHEs in the block
		AscTestUtils.deleteAscChesInBlock(ascBlock.getAbnGkey());

		//purge zone info
		purgeCheZonesForBlock(ascBlock);

		//create sections and stacks for the test block
		inSectionChanges.setFieldChange(OverridesField.ACNSN_DEFAULT_DOOR_DIRECTIONS, SectionDoorDirectionEnum.SAME);
		// The section changes passed in are changed in place to force SAME door directions, so a
		// caller that reuses that FieldChanges object carries the setting along.
		YardTestUtils.createOrUpdateSectionsAndStacks(ascBlock, inFirstRow, inLastRow, inFirstColumn, inLastColumn, inSectionChanges, true);

		//sanity check that we have sections in the block
		Assert.assertTrue(ascBlock.descendantsOfBinTypeExist(BinType.findBinType("ABM_SECTION")));

		// Stack statuses are set up only after the stacks exist. The block is returned without a
		// flush.
		YardTestUtils.initializeStackStatusForBlock(ascBlock);
		return ascBlock;
	}

	@NotNull
	public static Che initAscBlockAndChe(@NotNull final String inAscBlockName,
										 @Nullable final String inAscWsTzName,
										 @Nullable final String inAscLsTzName,
										 @Nullable final String inAscClTzName,
										 @NotNull final String inAscCheName,
										 final boolean inIsLsForRail) {
		// Same as the full variant with no TZ association group name, so the WS TZ group defaults
		// to the ASC block name.
		return initAscBlockAndCheWithTzaGroupName(inAscBlockName, inAscWsTzName, null, inAscLsTzName, inAscClTzName, inAscCheName, inIsLsForRail);
	}

    // Move kinds allowed on the waterside and landside TZs built by
    // initAscBlockAndCheWithTzaGroupName.
    public static final WiMoveKindEnum[] DEFAULT_WS_MOVE_KIND = new WiMoveKindEnum[]{
            WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove};
    public static final WiMoveKindEnum[] DEFAULT_LS_MOVE_KIND = new WiMoveKindEnum[]{
            WiMoveKindEnum.Receival, WiMoveKindEnum.Delivery, WiMoveKindEnum.YardMove};

    // Pool used by initAhtChe when no pool is given. It is public and static, and setAhtPoolName
    // or setAgvChePoolName change it, so a change lasts for later tests in the JVM until it is set
    // again.
    public static String _ahtPoolName = "AGV";
    // Pool used by initUTRChe; changed through setUtrPoolName and kept for the life of the JVM.
    private static String _utrPoolName = "UTR";

    @NotNull
    public static Che initAscBlockAndCheWithTzaGroupName(@NotNull String inAscBlockName, @Nullable String inAscWsTzName, @Nullable String inAscWsTzaGroupName, @Nullable String inAscLsTzName, @Nullable String inAscClTzName, @NotNull String inAscCheName, boolean inIsLsForRail) {
        // Builds the ASC block, then each TZ whose name is given, then the ASC CHE with zones over
        // the block and each TZ created. The zone ranges for the WS and LS TZs follow their
        // layouts: WS rows 21 to 22 and LS row 1, each over columns 1 to 5.
        StackBlock ascBlock = initAscBlock(inAscBlockName);
        StackBlock wsTz = null;
        StackBlock lsTz = null;
        StackBlock clTz = null;
        if (inAscWsTzName != null) {
            wsTz = initWsTz(ascBlock, inAscWsTzName, inAscWsTzaGroupName, DEFAULT_WS_MOVE_KIND);
        }
        if (inAscLsTzName != null) {
            // A rail landside TZ allows rail load and discharge only, and its first stack becomes
            // a rack.
            if (inIsLsForRail) {
                lsTz = initLsTz(ascBlock, inAscLsTzName, new WiMoveKindEnum[]{
                        WiMoveKindEnum.RailLoad, WiMoveKindEnum.RailDisch});
                // mark the first stack of the land side TZ as a rack
                List<AbstractBin> tpStacks = lsTz.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
                // The first stack returned by the descendant lookup is used, so which stack
                // becomes the rack follows that lookup's order.
                AbstractBin rackBin = tpStacks.get(0);
                StackStatus status = YardTestUtils.findOrCreateStackStatus(rackBin);
                StackStatusUtils.updateRackStatus(status, true);
                HibernateApi.getInstance().flush();
            } else {
                lsTz = initLsTz(ascBlock, inAscLsTzName, DEFAULT_LS_MOVE_KIND);
            }
        }
        if (inAscClTzName != null) {
            clTz = initClTz(ascBlock, inAscClTzName, new WiMoveKindEnum[]{
                    WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch,
                    WiMoveKindEnum.RailLoad, WiMoveKindEnum.RailDisch,
                    WiMoveKindEnum.Delivery, WiMoveKindEnum.Receival,
                    WiMoveKindEnum.YardMove});
        }
        // The CHE is created after the TZs, because initTz clears CHE references to the block and
        // TZ bins.
        Che che = initAscChe(inAscCheName);
        CheZone zone = findOrCreateCheZone(che, new BlockRange(ascBlock, 2, 20, 1, 8, 0, 0));
        Assert.assertNotNull(zone);
        if (wsTz != null) {
            zone = findOrCreateCheZone(che, new BlockRange(wsTz, 21, 22, 1, 5, 0, 0));
            Assert.assertNotNull(zone);
        }
        if (lsTz != null) {
            zone = findOrCreateCheZone(che, new BlockRange(lsTz, 1, 1, 1, 5, 0, 0));
            Assert.assertNotNull(zone);
        }
        if (clTz != null) {
            zone = findOrCreateCheZone(che, new BlockRange(clTz, 1, 20, 1, 1, 0, 0));
            Assert.assertNotNull(zone);
        }
        return che;
    }

    @NotNull
    public static Che initAscBlockAndChe(@NotNull String inAscBlockName, @Nullable String inAscWsTzName,
                                         @Nullable String inAscLsTzName, @NotNull String inAscCheName) {
        // No CL TZ, and a landside TZ that is not for rail.
        return initAscBlockAndChe(inAscBlockName, inAscWsTzName, inAscLsTzName, null, inAscCheName, false);
    }

    @NotNull
    public static Che initAscBlockAndCheForRail(String inAscBlockName, String inAscWsTzName,
                                                String inAscLsTzName, String inAscCheName) {
        // No CL TZ, and a rail landside TZ whose first stack is a rack.
        return initAscBlockAndChe(inAscBlockName, inAscWsTzName, inAscLsTzName, null, inAscCheName, true);
    }

    @NotNull
    public static Che initAscChe(@NotNull String inAscCheName, @NotNull String inAscChePoolName) {
        // Finds or creates the pool and a POW named ASC owned by it, then the ASC CHE on that POW.
        ChePool chePool = findOrCreateChePool(inAscChePoolName);
        Assert.assertNotNull(chePool);
        PointOfWork pow = findOrCreatePow("ASC", chePool);
        Assert.assertNotNull(pow);
        Che che = findOrCreateChe(inAscCheName, CheKindEnum.ASC, chePool, pow);
        Assert.assertNotNull(che);
        LOGGER.info("initAscChe(" + che + ", pool = " + inAscChePoolName + ")");
        // Puts the CHE into a dispatchable state: require-handler mode, working, auto-dispatch not
        // suspended, idle job step and automated. The setters change the entity without a save
        // call here.
        che.setCheOperatingModeEnum(CheOperatingModeEnum.REQUIREHANDLER);
        che.setCheStatusEnum(CheStatusEnum.WORKING);
        che.setCheSuspendAutoDispatch(false);
        che.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
        che.setCheIsAutomated(true);
        return che;
    }

    @NotNull
    public static Che initAscChe(@NotNull String inAscCheName) {
        // Uses the UNASSIGNED pool, the same value as DEFAULT_POOL.
        return initAscChe(inAscCheName, "UNASSIGNED");
    }

    @NotNull
    public static Che initAstrChe(@NotNull String inAstrCheName) {
        // Defaults the POW name to ASTR.
        return initAstrChe(inAstrCheName, "ASTR");
    }

    @NotNull
    public static Che initAstrChe(@NotNull String inAstrCheName, @NotNull String inPowName) {
        ChePool chePool = findOrCreateChePool("UNASSIGNED");
        Assert.assertNotNull(chePool);
        PointOfWork pow = findOrCreatePow(inPowName, chePool);
        Assert.assertNotNull(pow);
        // ASTR CHEs are created as SC kind in self-complete mode, automated, working and idle, in
        // the UNASSIGNED pool.
        Che che = findOrCreateChe(inAstrCheName, CheKindEnum.SC, chePool, pow);
        Assert.assertNotNull(che);
        LOGGER.info(String.format("initAstrChe(%s, pool = %s, pow = %s)", che, "UNASSIGNED", inPowName));
        che.setCheOperatingModeEnum(CheOperatingModeEnum.SELFCOMPLETE);
        che.setCheStatusEnum(CheStatusEnum.WORKING);
        che.setCheSuspendAutoDispatch(false);
        che.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
        che.setCheIsAutomated(true);
        return che;
    }

    @NotNull
    public static StackBlock initStradBlock(String inStradBlockName) {
        // Straddle block with rows 1 to 3 and columns 1 to 5. Units and CHE zones in the block are
        // purged first, and sections get SAME door directions.
        LOGGER.info("initStradBlock(" + inStradBlockName + ")");
        StackBlock stradBlock = YardTestUtils.findOrCreateStackBlock(inStradBlockName, YardTestUtils.getDefaultStraddleBlockFieldChanges());
        Assert.assertNotNull(stradBlock);
        YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(new Serializable[]{stradBlock.getAbnGkey()}));
        purgeCheZonesForBlock(stradBlock);
        FieldChanges sectionChanges = YardTestUtils.getDefaultStraddleSectionFieldChanges();
        sectionChanges.setFieldChange(OverridesField.ACNSN_DEFAULT_DOOR_DIRECTIONS, SectionDoorDirectionEnum.SAME);
        YardTestUtils.createOrUpdateSectionsAndStacks(stradBlock, 1, 3, 1, 5, sectionChanges, true);
        Assert.assertTrue(stradBlock.descendantsOfBinTypeExist(BinType.findBinType("ABM_SECTION")));
        YardTestUtils.initializeStackStatusForBlock(stradBlock);
        return stradBlock;
    }

    @NotNull
    public static StackBlock initStradGridBlock(String inStradBlockName) {
        // Same layout as initStradBlock; only the block field changes differ, taken from the
        // straddle grid defaults.
        LOGGER.info("initStradGridBlock(" + inStradBlockName + ")");
        StackBlock stradBlock = YardTestUtils.findOrCreateStackBlock(inStradBlockName, YardTestUtils.getDefaultStraddleGridBlockFieldChanges());
        Assert.assertNotNull(stradBlock);
        YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(new Serializable[]{stradBlock.getAbnGkey()}));
        purgeCheZonesForBlock(stradBlock);
        FieldChanges sectionChanges = YardTestUtils.getDefaultStraddleSectionFieldChanges();
        sectionChanges.setFieldChange(OverridesField.ACNSN_DEFAULT_DOOR_DIRECTIONS, SectionDoorDirectionEnum.SAME);
        YardTestUtils.createOrUpdateSectionsAndStacks(stradBlock, 1, 3, 1, 5, sectionChanges, true);
        Assert.assertTrue(stradBlock.descendantsOfBinTypeExist(BinType.findBinType("ABM_SECTION")));
        YardTestUtils.initializeStackStatusForBlock(stradBlock);
        return stradBlock;
    }

    @NotNull
    public static StackBlock initWsTz(@NotNull StackBlock inAscBlock, @NotNull String inAscWsTzName,
                                      @Nullable String inTzGroupName, @NotNull WiMoveKindEnum... inAllowedMoveKinds) {
        // Wheeled waterside TZ with rows 21 to 22 and columns 1 to 5, associated on the high-row
        // side of the ASC block.
        return initTz(inAscBlock, inAscWsTzName, inTzGroupName, inAllowedMoveKinds,
                YardTestUtils.getDefaultWheeledTZBlockFieldChanges(),
                YardTestUtils.getDefaultWheeledTZSectionFieldChanges(), 21, 22, 1, 5, TZBlockAssociationEnum.ROWHIGH);
    }

    @NotNull
    public static StackBlock initTz(StackBlock inAscBlock, String inTzName,
                                    String inTzGroupName, WiMoveKindEnum[] inAllowedMoveKinds, FieldChanges inBlockChanges, FieldChanges inSectionChanges, int inFirstRow, int inLastRow, int inFirstColumn, int inLastColumn, TZBlockAssociationEnum inTZBlockAssociationEnum) {
        // Creates or finds the TZ, clears its units and CHE zones, clears CHE references to both
        // the stowage block and the TZ, builds sections and stacks, links the TZ to the stowage
        // block, sets allowed move kinds, and finally marks all its stacks as non-rack.
        LOGGER.info("initTz(" + inTzName + ")");
        StackBlock tz = YardTestUtils.findOrCreateStackBlock(inTzName, inBlockChanges);
        Assert.assertNotNull(tz);
        YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(new Serializable[]{tz.getAbnGkey()}));
        YardTestUtils.clearChesReferencingBins(Arrays.asList(new Serializable[]{inAscBlock.getAbnGkey(), tz.getAbnGkey()}));
        purgeCheZonesForBlock(tz);
        YardTestUtils.createOrUpdateSectionsAndStacks(tz, inFirstRow, inLastRow, inFirstColumn, inLastColumn, inSectionChanges, true);
        Assert.assertTrue(tz.descendantsOfBinTypeExist(BinType.findBinType("ABM_SECTION")));
        // Without a group name, the association group is the stowage block's name, e.g. a TZ for
        // block A01 joins group A01.
        String tzaGroupName = (inTzGroupName != null) ? inTzGroupName : inAscBlock.getAbnName();
        TransferZoneAssociation association = YardTestUtils.findOrCreateTransferZoneAssociation(inAscBlock, tz,
                inTZBlockAssociationEnum, tzaGroupName);
        Assert.assertNotNull(association);
        // A null array leaves move kinds untouched; an empty array is still passed on.
        if (inAllowedMoveKinds != null) {
            YardTestUtils.createOrUpdateMoveKindsAllowed(tz, inAllowedMoveKinds);
        }
        // Every stack starts as non-rack, so rack helpers such as setupRacks must run after this.
        updateTzBlockRackStatus(tz, false);
        return tz;
    }

    public static StackBlock initLsTz(StackBlock inAscBlock, String inAscLsTzName,
                                      WiMoveKindEnum[] inAllowedMoveKinds) {
        // Landside TZ: a single row 1 with columns 1 to 5, associated on the low-row side of the
        // block and grouped under the block name.
        LOGGER.info("initLsTz(" + inAscLsTzName + ")");
        return initTz(inAscBlock, inAscLsTzName, null, inAllowedMoveKinds,
                YardTestUtils.getDefaultWheeledTZBlockFieldChanges(),
                YardTestUtils.getDefaultWheeledTZSectionFieldChanges(), 1, 1, 1, 5, TZBlockAssociationEnum.ROWLOW);
    }

    public static StackBlock initMaintBlock() {
        // Builds the TZ through the yard utilities under group MAINTENANCE with name MAINT, and
        // asserts it counts as a maintenance block.
        StackBlock block = initServiceOrXrayTz("MAINTENANCE", "MAINT");
        Assert.assertTrue(getArgoYardUtils().isBlockMaintenance(block));
        return block;
    }

    public static StackBlock initXrayBlock() {
        return YardTestUtils.initXrayBlock();
    }

    public static StackBlock initRechargeBlock() {
        return YardTestUtils.initRechargeBlock();
    }

    public static StackBlock initServiceOrXrayTz(@NotNull String inTzaGroupName, @NotNull String inTzName) {
        return YardTestUtils.initServiceOrXrayTz(inTzaGroupName, inTzName);
    }

    public static StackBlock initClTz(StackBlock inAscBlock, String inAscClTzName, WiMoveKindEnum[] inAllowedMoveKinds) {
        // Crossing-lane TZ: straddle block changes with wheeled section changes, a single row over
        // columns 1 to 20, associated on the high-column side.
        return initTz(inAscBlock, inAscClTzName, null, inAllowedMoveKinds,
                YardTestUtils.getDefaultStraddleTZBlockFieldChanges(),
                YardTestUtils.getDefaultWheeledTZSectionFieldChanges(), 1, 1, 1, 20, TZBlockAssociationEnum.COLHIGH);
    }

    public static StackBlock initClTranstainerTz(String inAscBlockName, Che inAscChe, String inAscClTzName, WiMoveKindEnum[] inAllowedMoveKinds) {
        // Unlike initClTz, this TZ spans rows 2 to 20 in one column, carries fixed label settings,
        // and gets a zone for the given ASC CHE.
        StackBlock ascBlock = YardTestUtils.findStackBlock(inAscBlockName);
        Assert.assertNotNull(ascBlock);
        FieldChanges blockChanges = YardTestUtils.getDefaultTranstainerTZBlockFieldChanges();
        blockChanges.setFieldChange(YardField.AYBLK_LABEL_U_I_FULL_POSITION, "B4R3.T1");
        blockChanges.setFieldChange(YardField.AYBLK_LABEL_SCHEME_HOST, "B4R3");
        StackBlock clTz = initTz(ascBlock, inAscClTzName, null, inAllowedMoveKinds,
                blockChanges,
                YardTestUtils.getDefaultTranstainerTZSectionFieldChanges(), 2, 20, 1, 1, TZBlockAssociationEnum.COLHIGH);
        CheZone zone = findOrCreateCheZone(inAscChe, new BlockRange(clTz, 1, 20, 1, 1, 0, 0));
        Assert.assertNotNull(zone);
        return clTz;
    }

    @NotNull
    public static Che initQcChe(String inQcCheName, String inQcTzName) {
        // Defaults to a crane that is not single-trolley, which gets a platform block.
        return initQcChe(inQcCheName, inQcTzName, false);
    }

    @NotNull
    public static Che initQcChe(String inQcCheName, String inQcTzName, boolean inIsSingleTrolleyCrane) {
        return initQcChe(inQcCheName, inQcTzName, null, inIsSingleTrolleyCrane);
    }

    @NotNull
    public static Che initQcChe(String inQcCheName, String inQcTzName, @Nullable FieldChanges inQcTzSetup, boolean inIsSingleTrolleyCrane) {
        // Sets up the QC CHE and its POW. It then builds a platform block, unless the crane is
        // single-trolley, in which case the zones of any existing platform are purged. Finally it
        // sets up the QC TZ.
        Che qcChe = setupQcChe(inQcCheName);

        String platformName = inQcCheName.replace("QC", "P");
        if (inQcCheName.equals(platformName)) {
            LOGGER.info("For QC " + inQcCheName + " the platform name will be the same as the QC name");
        }
        if (!inIsSingleTrolleyCrane) {
            setupQcPlatformBlock(qcChe, inQcCheName);
        } else {
            purgeIfPlatformExists(qcChe);
        }
        setupQcTzBlock(qcChe, inQcTzName, inQcTzSetup);
        return qcChe;
    }

    public static Che setupQcChe(String inQcCheName) {
        // The CHE is purged first, so events, zones and assignments from earlier runs do not carry
        // over.
        purgeChe(inQcCheName);

        ChePool chePool = findOrCreateChePool("UNASSIGNED");
        Assert.assertNotNull(chePool);
        PointOfWork qcPow = findOrCreatePow(inQcCheName, chePool);
        Assert.assertNotNull(qcPow);
        // The QC CHE itself has no POW. Instead, the POW named after the QC gets the CHE id
        // through ensureQcPointOfWorkCheId.
        Che qcChe = findOrCreateChe(inQcCheName, CheKindEnum.QC, chePool, null);
        Assert.assertNotNull(qcChe);
        LOGGER.info("initQcChe(" + qcChe + ")");
        // Crane mode, working, and accepting OCR data.
        qcChe.setCheOperatingModeEnum(CheOperatingModeEnum.CRANE);
        qcChe.setCheStatusEnum(CheStatusEnum.WORKING);
        qcChe.setCheIsOcrDataBeingAccepted(true);
        ensureQcPointOfWorkCheId(qcPow, qcChe);
        return qcChe;
    }

    public static void purgeIfPlatformExists(Che inQc) {
        try {
            // Best effort: a BizViolation from the platform lookup is swallowed, and a missing
            // platform is skipped.
            StackBlock platform = ControlUtils.getQcPlatformBlock(inQc.getCheShortName());
            if (platform != null) {
                purgeCheZonesForBlock(platform);
            }
        } catch (BizViolation violation) {
            // cleanup is best effort only
        }
    }

    public static StackBlock setupQcTzBlock(Che inQcChe, String inQcTzName, @Nullable FieldChanges inQcTzSetup) {
        // Uses the given block changes or the QC TZ defaults. The TZ is one row of two columns,
        // the QC gets a zone over it, and the TZ is linked on the low-row side of a heap block
        // named QUAY, with the TZ name as group.
        FieldChanges qcTzBlockFieldChanges = (inQcTzSetup != null) ? inQcTzSetup
                : YardTestUtils.getDefaultQcTzBlockFieldChanges();
        StackBlock qcTz = YardTestUtils.findOrCreateStackBlock(inQcTzName, qcTzBlockFieldChanges);
        Assert.assertNotNull(qcTz);
        YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(new Serializable[]{qcTz.getAbnGkey()}));
        purgeCheZonesForBlock(qcTz);
        YardTestUtils.createOrUpdateSectionsAndStacks(qcTz, 1, 1, 1, 2,
                YardTestUtils.getDefaultWheeledTZSectionFieldChanges(), true);
        Assert.assertTrue(qcTz.descendantsOfBinTypeExist(BinType.findBinType("ABM_SECTION")));
        CheZone zoneTz = findOrCreateCheZone(inQcChe, new BlockRange(qcTz, 1, 1, 1, 2, 0, 0));
        Assert.assertNotNull(zoneTz);
        NonStackBlock quayBlock = YardTestUtils.findOrCreateHeapBlock("QUAY");
        Assert.assertNotNull(quayBlock);
        TransferZoneAssociation association = YardTestUtils.findOrCreateTransferZoneAssociation(quayBlock, qcTz,
                TZBlockAssociationEnum.ROWLOW, inQcTzName);
        Assert.assertNotNull(association);
        // The assertions check that the TZ counts as a transfer zone and a QC transfer zone, but
        // not as a QC platform.
        Assert.assertTrue(getArgoYardUtils().isBlockTransferZone(qcTz));
        Assert.assertFalse(getArgoYardUtils().isBlockQuayCranePlatform(qcTz));
        Assert.assertTrue(getArgoYardUtils().isBlockQuayCraneTransferZone(qcTz));
        qcTz.updateBlockAffiliationCodeChar('q');
        return qcTz;
    }

    public static StackBlock setupQcPlatformBlock(Che inQc, String inPlatformBlockName) {
        // Platform block of two rows by two columns with a QC zone over all of it. The assertions
        // check that it counts as a transfer zone and a QC platform, but not as a QC transfer
        // zone.
        StackBlock qcPlatform = YardTestUtils.findOrCreateStackBlock(inPlatformBlockName,
                YardTestUtils.getDefaultQCPlatformBlockFieldChanges());
        Assert.assertNotNull(qcPlatform);
        YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(new Serializable[]{qcPlatform.getAbnGkey()}));
        purgeCheZonesForBlock(qcPlatform);
        YardTestUtils.createOrUpdateSectionsAndStacks(qcPlatform, 1, 2, 1, 2,
                YardTestUtils.getDefaultQCPlatformSectionFieldChanges(), true);
        Assert.assertTrue(qcPlatform.descendantsOfBinTypeExist(BinType.findBinType("ABM_SECTION")));
        CheZone zonePlatform = findOrCreateCheZone(inQc, new BlockRange(qcPlatform, 1, 2, 1, 2, 0, 0));
        Assert.assertNotNull(zonePlatform);
        Assert.assertTrue(getArgoYardUtils().isBlockTransferZone(qcPlatform));
        Assert.assertTrue(getArgoYardUtils().isBlockQuayCranePlatform(qcPlatform));
        Assert.assertFalse(getArgoYardUtils().isBlockQuayCraneTransferZone(qcPlatform));
        qcPlatform.updateBlockAffiliationCodeChar('f');
        return qcPlatform;
    }

    /**
     * Clears the quay crane's che id from any other point of work that holds it, then assigns it to the given
     * point of work.
     *
     * @param inQcPow the point of work for this quay crane name
     * @param inQcChe the created quay crane
     */
    public static void ensureQcPointOfWorkCheId(PointOfWork inQcPow, Che inQcChe) {
        // Keeps the QC CHE id on one POW: any other POW holding this CHE id has it cleared and
        // saved before the given POW takes it, and then everything is flushed.
        PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(inQcChe.getCheId(), ContextHelper.getThreadYard());
        if (null != pow && !pow.equals(inQcPow)) {

            LOGGER.warn("Non-matching POW found with same che id. Clearing che id from offending POW... [powName=" + pow.getPointofworkName() + " powCheId=" + pow.getPointofworkCheId() + "]");
            pow.setPointofworkCheId(null);
            Roastery.getHibernateApi().save(pow);
        }
        inQcPow.setPointofworkCheId(inQcChe.getCheId());
        Roastery.getHibernateApi().save(inQcPow);
        Roastery.getHibernateApi().flush();
    }

    @NotNull
    public static Che initAhtChe(String inCheName, CheKindEnum inCheKind) {
        // Uses the shared AHT pool name, which defaults to AGV.
        return initAhtChe(inCheName, inCheKind, _ahtPoolName);  // use the default AHT pool
    }

    public static void setAhtPoolName(String inAhtChePoolName) {
        // Changes the pool for every later initAhtChe call without a pool argument, including
        // initAgvChe(String) and initLiftAgvChe.
        _ahtPoolName = inAhtChePoolName;
    }

    public static String getAhtPoolName() {
        return _ahtPoolName;
    }

    /**
     * Same as {@link #setAhtPoolName(String)}.
     */
    public static void setAgvChePoolName(String inAgvChePoolName) {
        // Alias kept for AGV naming.
        setAhtPoolName(inAgvChePoolName);
    }

    /**
     * Same as {@link #getAhtPoolName()}.
     */
    public static String getAgvChePoolName() {
        return getAhtPoolName();
    }

    public static void setUtrPoolName(String inUtrChePoolName) {
        // Changes the pool that initUTRChe uses for all later calls.
        _utrPoolName = inUtrChePoolName;
    }

    public static String getUtrPoolName() {
        return _utrPoolName;
    }

	/**
	 * Initialize an AHT {@link Che}. Created in TRUCK mode.
	 *
	 * @param inCheName
	 * @param inCheKind
	 * @param inChePoolName
	 * @return Che that was already created and initialized.
	 */
	@NotNull
	public static Che initAhtChe(@NotNull String inCheName, CheKindEnum inCheKind, @NotNull String inChePoolName) {
		// The kind must be an automated ITV kind according to Che.isAutomatedItv, or the test
		// fails before any CHE is created.
		Assert.assertTrue("Invalid AHT Che Kind " + inCheKind.getKey()
				+ " for " + inCheName, Che.isAutomatedItv(inCheKind, true));

		ChePool chePool = findOrCreateChePool(inChePoolName);
		Assert.assertNotNull(chePool);

		// AHTs are created without a POW.
		Che che = findOrCreateChe(inCheName, inCheKind, chePool, null);
		Assert.assertNotNull(che);

		LOGGER.info("initAhtChe(" + che + ", pool = " + inChePoolName + ")");

		// Only ASH gets full lift status, all other kinds none
		if(CheKindEnum.ASH.equals(inCheKind)) {
			che.setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
		}
		else {
			che.setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.NONE);
		}

		// ITVs have to be flagged as automated explicitly
		if(CheKindEnum.ITV.equals(inCheKind)) {
			// Only the plain ITV kind gets the automated flag set here; other AHT kinds keep what
			// findOrCreateChe gave them.
			che.setFieldValue(ArgoField.CHE_IS_AUTOMATED, Boolean.TRUE);
		}
		// Truck mode, working, auto-dispatch allowed and idle, at the unknown position, so the CHE
		// appears available to the schedulers.
		che.setCheOperatingModeEnum(CheOperatingModeEnum.TRUCK);
		che.setCheStatusEnum(CheStatusEnum.WORKING);
		che.setCheSuspendAutoDispatch(false); // always allow auto dispatch
		che.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);

		// we want AHTs to appear available initially.
		che.setCheLastKnownLocPos(LocPosition.getUnknownPosition()); // start at an unknown position

		return che;
	}

	/**
	 * This is for UTRs (created manned)
	 *
	 * @param inCheName
	 * @return
	 */
	public static Che initUTRChe(@NotNull String inCheName){
		// Builds an ITV in truck mode, working and without lift, in the UTR pool. Any automated
		// flag left from an earlier run is cleared with a warning, since UTRs are manned.
		Che itv = initChe(inCheName, CheKindEnum.ITV,
				CheLiftOperationalStatusEnum.NONE,	CheOperatingModeEnum.TRUCK,
				CheStatusEnum.WORKING, _utrPoolName);

		// ITVs in this pool are MANNED by default
		if (itv.isAutomatedChe()) {
			LOGGER.warn(itv + " is changing to manned -- the default for ITVs");
			itv.setFieldValue(ArgoField.CHE_IS_AUTOMATED, Boolean.FALSE);
		}
		return itv;

	}

	/**
	 * Intialize a {@link Che}
	 * @param inCheName
	 * @param inCheKind
	 * @param inCheLiftOperationalStatusEnum indicate what lift operational status is
	 * @param inCheOperatingModeEnum operating mode
	 * @param inCheStatusEnum status of the Che
	 * @param inChePoolName name of the pool
	 *@return Che that has been set to the defined configuration
	 */
	@NotNull
	public static Che initChe(@NotNull String inCheName, @NotNull CheKindEnum inCheKind,
							  @NotNull CheLiftOperationalStatusEnum inCheLiftOperationalStatusEnum,
							  @NotNull CheOperatingModeEnum inCheOperatingModeEnum,
							  @NotNull CheStatusEnum inCheStatusEnum, @NotNull String inChePoolName) {

		// Sets only lift status, operating mode and status. Automation, job step state and
		// auto-dispatch are left as findOrCreateChe returned them.
		ChePool chePool = findOrCreateChePool(inChePoolName);
		Assert.assertNotNull(chePool);

		Che che = findOrCreateChe(inCheName, inCheKind, chePool, null);
		Assert.assertNotNull(che);

		//Set lift operational status
		che.setCheLiftOperationalStatus(inCheLiftOperationalStatusEnum);	
		//Set operating mode
		che.setCheOperatingModeEnum(inCheOperatingModeEnum);
		//Set Status
		che.setCheStatusEnum(inCheStatusEnum);

		return che;
	}

	/**
	 * Initialize a lift capable AGV.
	 *
	 * @param inAgvCheName
	 * @return Agv Che
	 */
	@NotNull
	public static Che initLiftAgvChe(@NotNull String inAgvCheName) {

		// Starts from initAhtChe in the shared AHT pool, which sets lift status NONE for AGVs, and
		// then overrides it with FULL.
		LOGGER.info("initLiftAgvChe(" + inAgvCheName + ")");

		Che che = initAhtChe(inAgvCheName, CheKindEnum.AGV, _ahtPoolName);
		Assert.assertNotNull(che);

		che.setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);

		return che;
	}

	/**
	 * Turn the reefer power on and mark it as supplied.
	 * @param inUfv
	 * @throws BizViolation
	 */
	public static void powerOnReefer(UnitFacilityVisit inUfv) throws BizViolation {
		// Sets the unit's power status with the first two flags true and the third false.
		Unit unit = inUfv.getUfvUnit();
		unit.updateOnPowerStatus(Boolean.TRUE, Boolean.TRUE, Boolean.FALSE);
	}

	/**
	 * Turn the reefer power off.
	 * @param inUfv
	 * @throws BizViolation
	 */
	public static void powerOffReefer(UnitFacilityVisit inUfv) throws BizViolation {
		Unit unit = inUfv.getUfvUnit();
		unit.updateOnPowerStatus(Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);
	}

	/**
	 * Add hazardous item base on parameters
	 * @param inUfv UnitFacilityVisit
	 * @param inImdgCode String
	 * @param inUnCode String
	 * @throws BizViolation
	 */
	public static void attachHazardsToUnit(UnitFacilityVisit inUfv, String inImdgCode, String inUnCode) throws BizViolation {
		// ensureGoods gives the unit a goods record if it has none, so the hazard has a record to
		// attach to.
		Unit unit = inUfv.getUfvUnit();
		GoodsBase goods = unit.ensureGoods();
		goods.attachHazard(inImdgCode, inUnCode);
	}

	/**
	 * Clear hazardous from unit
	 * @param inUfv UnitFacilityVisit
	 */
	public static void clearHazardsInUnit(UnitFacilityVisit inUfv){
		Unit unit = inUfv.getUfvUnit();
		GoodsBase goods = unit.ensureGoods();
		goods.attachHazards(goods.getGdsHazards(), null, null);
	}

	/**
	 * Simply creates a unit at a location of type YARD.
	 *
	 * This version uses a generic inbound and outbound carrier visit.
	 *
	 * @param inEqId
	 * @param inEqTypeId
	 * @param inYardLoc
	 * @return Uyv for the created unit.
	 * @throws BizViolation
	 */
	@NotNull
	public static UnitYardVisit createUnitInYard(@NotNull String inEqId,
												 @NotNull String inEqTypeId,
												 @Nullable String inYardLoc) throws BizViolation {
		// Uses the generic truck and vessel visits as inbound and outbound carriers, and the
		// default S40 yard transit state.
		return createUnitInYard(inEqId, inEqTypeId, inYardLoc, null);
	}

	/**
	 * @param inEqId
	 * @param inEqTypeId
	 * @param inYardLoc
	 * @param inTransitStateEnum - transit state unit is to have. null will result in use of default state, which is S40
	 * @return Uyv for the created unit
	 * @throws BizViolation
	 */
	@NotNull
	public static UnitYardVisit createUnitInYard(@NotNull String inEqId,
												 @NotNull String inEqTypeId,
												 @Nullable String inYardLoc,
												 @Nullable UfvTransitStateEnum inTransitStateEnum) throws BizViolation{
		//Create generic carrier visits
		Complex complex = ContextHelper.getThreadComplex();
		// The generic visits come from the thread complex.
		CarrierVisit truckVisit = CarrierVisit.getGenericTruckVisit(complex);
		CarrierVisit vesselVisit = CarrierVisit.getGenericVesselVisit(complex);
		return createUnitInYard(inEqId, inEqTypeId, inYardLoc, inTransitStateEnum, truckVisit, vesselVisit);
	}

	/**
	 * @param inEqId
	 * @param inEqTypeId
	 * @param inYardLoc
	 * @param inTransitStateEnum - transit state unit is to have. null will result in use of default state, which is S40
	 * @param inIbCarrierVisit
	 * @param inObCarrierVisit
	 * @return Uyv for the created unit
	 * @throws BizViolation
	 */
	@NotNull
	public static UnitYardVisit createUnitInYard(@NotNull String inEqId,
												 @NotNull String inEqTypeId,
												 @Nullable String inYardLoc,
												 @Nullable UfvTransitStateEnum inTransitStateEnum,
												 @NotNull CarrierVisit inIbCarrierVisit,
												 @NotNull CarrierVisit inObCarrierVisit) throws BizViolation {
		// The thread data source is set to AUTOMATION and stays set after the method returns, so
		// it affects later writes on the same thread.
		LOGGER.info("createUnitInYard(eq id=" + inEqId + ", eq type=" + inEqTypeId + ", yard loc=" + inYardLoc + ", transit state=" + inTransitStateEnum + ")");
		ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

		// A null transit state falls back to S40_YARD.
		UfvTransitStateEnum transitStateEnum = (inTransitStateEnum != null)? inTransitStateEnum: UfvTransitStateEnum.S40_YARD;
		UnitFacilityVisit ufv = InventoryTestUtils.makeUfv(inEqId, inEqTypeId, transitStateEnum, inIbCarrierVisit, inObCarrierVisit, inYardLoc);
		Assert.assertNotNull(ufv);
		UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
		Assert.assertNotNull(uyv);

		// When the inbound carrier is a truck visit, a unit receive move event is recorded from
		// truck position 1 to the unit's last known position. It carries a fixed time in the PST
		// zone rather than the current time.
		if(LocTypeEnum.TRUCK.equals(inIbCarrierVisit.getCvCarrierMode())){
			LocPosition truckPosition = LocPosition.createTruckPosition(inIbCarrierVisit, "1", null);
			Date date = DateTestUtils.createDate(2015, 0, 1, 0, 0, TimeZone.getTimeZone("PST"));
			MoveInfoBean moveInfo = MoveInfoBean.createDefaultMoveInfoBean(WiMoveKindEnum.Receival, date);
			MoveEvent.recordMoveEvent(ufv, truckPosition, ufv.getUfvLastKnownPosition(), inIbCarrierVisit, moveInfo, EventEnum.UNIT_RECEIVE);
		}
		return uyv;
	}


	@NotNull
	public static UnitYardVisit createUnitOnVessel(String inEqId, String inEqTypeId,
												   String inCvId, String inVslSlot) throws BizViolation {

		// For sanity make sure default vessel class is set up with bin model.
		VesselClass vesselClass = setupDefaultVesselClass();

		// Makes sure the DEEPSEA vessel class has a bin model first, then creates the unit through
		// the ship bin model utilities with the POPEYE line operator.
		return ShipBinModelTestUtils.createUnitOnVessel(inEqId, inEqTypeId, inCvId, inVslSlot, "POPEYE", vesselClass.getVesclassId());
	}

	/**
	 * Finds/Creates a VesselClass entity and creates and associates a bin model to it. This is a shortcut.
	 * More explicit tests can find/create its own vessel class.
	 * @param inVesselClassId
	 * @return
	 */
	@NotNull
	public static VesselClass setUpVesselClassWithBinModel(String inVesselClassId) {
		// The vessel class id is also used as its name, with cell vessel type.
		VesselClass vesselClass = VesselClass.findOrCreateVesselClass(inVesselClassId, inVesselClassId, VesselTypeEnum.CELL);
		Assert.assertNotNull(vesselClass);

		ensureDefaultVesselClassModel(vesselClass);
		return vesselClass;
	}

	public static void ensureDefaultVesselClassModel(@NotNull VesselClass inVesselClass) {
		// For sanity make sure default vessel class is set up with bin model.
		if (inVesselClass.getVesclassBinModel() == null) {
			// A class that already has a bin model is left as it is. Otherwise a default ship bin
			// model named after the class id is filled, attached and flushed.
			ShipBinModel binModel = ShipBinModel.findOrCreateShipBinModel(inVesselClass.getVesclassId());
			TestShipBinGenerator testShipBinGenerator = new TestShipBinGenerator();
			testShipBinGenerator.fillShipBinModelWithDefault(binModel);
			inVesselClass.updateBinModel(binModel);
			HibernateApi.getInstance().flush();
		}
	}

	public static VesselClass setUpVesselClassWithBinModelFromShipFile(String inVesselClassId,
																	   String inShipFileLocation,
																	   UserContext inUserContext) throws BizViolation {
		// Forwards to the ship bin model utilities.
		return ShipBinModelTestUtils.setUpVesselClassWithBinModelFromShipFile(inVesselClassId, inShipFileLocation, inUserContext);
	}

	@NotNull
	public static WorkQueue findOrCreateTransferQueue() {

		// Finds or creates the yard-type queue with the standard transfer name and marks it
		// active.
		WorkQueue transferQueue = InventoryTestUtils.findOrCreateWorkQueue(
				WorkQueue.getTransferWqName(), WqTypeEnum.YARD);
		Assert.assertNotNull(transferQueue);
		transferQueue.setActive(Boolean.TRUE);
		HibernateApi.getInstance().saveOrUpdate(transferQueue);
		return transferQueue;
	}

	@NotNull
	public static WorkQueue findOrCreatePermanentQueue(String inPermWqName) {

		// Finds or creates a yard queue with the given name and marks it active; the permanent
		// flag itself is not set here.
		WorkQueue permanentQueue = InventoryTestUtils.findOrCreateWorkQueue(
				inPermWqName, WqTypeEnum.YARD);
		Assert.assertNotNull(permanentQueue);

		permanentQueue.setActive(Boolean.TRUE);
		HibernateApi.getInstance().saveOrUpdate(permanentQueue);
		return permanentQueue;
	}

	@NotNull
	public static WorkInstruction planUnitYardMove(UnitYardVisit inUyv, String inDest){
		// Uses the TEST queue.
		return planUnitYardMove(inUyv, inDest, "TEST");
	}

	@NotNull
	public static WorkInstruction planUnitYardMove(UnitYardVisit inUyv,
												   String inDest, String inWorkQueueName) {
		// The queue must not be permanent. It is served by a POW named YARD with no pool and the
		// default push rate.
		WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(
				inWorkQueueName, WqTypeEnum.YARD);
		Assert.assertNotNull(wq);
		Assert.assertFalse(wq.getWqPermanent());

		return planUnitYardMove(inUyv, inDest, wq, findOrCreatePow("YARD", null));
	}

	/**
	 * Plans a yard move of the unit in the given WQ, served by the given POW.
	 *
	 * @param inUyv
	 * @param inDest
	 * @param inWorkQueue
	 * @param inPointOfWork
	 * @return WorkInstruction
	 */
	@NotNull
	public static WorkInstruction planUnitYardMove(UnitYardVisit inUyv,
												   String inDest, @NotNull WorkQueue inWorkQueue, @NotNull PointOfWork inPointOfWork) {

		LOGGER.info("planUnitYardMove(" + inUyv.getUyvUfv().getPrimaryEqId() + ", "
				+ inDest + ")");

		Assert.assertNotNull(inWorkQueue);
		Assert.assertNotNull(inPointOfWork);

		// The shift DEFAULT is found or created for the POW, starting now and lasting 8 hours, and
		// becomes the queue's first related shift.
		WorkShift shift = InventoryTestUtils.findOrCreateWorkShift(
				"DEFAULT", inPointOfWork, ArgoUtils.timeNow(), TimeUnit.HOURS.toMillis(8L));
		inWorkQueue.updateWqFirstRelatedShift(shift);
		inWorkQueue.setActive(Boolean.TRUE);
		inWorkQueue.updateWqPow(inPointOfWork);
		HibernateApi.getInstance().saveOrUpdate(inWorkQueue);

		WorkInstruction wi = InventoryTestUtils.
				createWorkInstruction(inUyv, inWorkQueue, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED, inDest);
		Assert.assertNotNull(wi);

		// The estimated move time is set to now.
		wi.setEstimatedMoveTime(getEstimatedMoveTime());

		HibernateApi.getInstance().saveOrUpdate(wi);
		HibernateApi.getInstance().flush();

		return wi;
	}

	/**
	 * Plans a yard move to the destination slot without validating the slot.
	 */
	@NotNull
	public static WorkInstruction planUnitYardMoveRegardlessOfSlot(@NotNull UnitYardVisit inUyv, String inDest) {

		// Unlike planUnitYardMove, nothing here sets a shift, POW or active flag on the TEST
		// queue, and there is no save or flush.
		LOGGER.info("planUnitYardMove(" + inUyv.getUyvUfv().getPrimaryEqId() + ", "
				+ inDest + ")");

		WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("TEST", WqTypeEnum.YARD);
		Assert.assertNotNull(wq);
		WorkInstruction wi = createWorkInstructionRegardlessOfSlot(inUyv, wq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED, inDest);

		Assert.assertNotNull(wi);

		return wi;
	}

	@NotNull
	public static UnitYardVisit initUnitOnTruck(String inEqId, String inTruckIdOrLicenseNbr) throws BizViolation {
		// Defaults the equipment type to the same value as UNIT_EQUIP_TYPE_40FT.
		return initUnitOnTruck(inEqId, "4200", inTruckIdOrLicenseNbr);
	}

	@NotNull
	public static UnitYardVisit initUnitOnTruck(String inEqId, String inEqTypeId, String inTruckIdOrLicenseNbr) throws BizViolation {
		LOGGER.info("initUnitOnTruck(" + inEqId + ", " + inTruckIdOrLicenseNbr + ")");

		// Finds or creates an active truck visit for the facility and records its arrival now.
		CarrierVisit tv = CarrierVisit.findOrCreateActiveTruckVisit(ContextHelper.getThreadFacility(),inTruckIdOrLicenseNbr);
		Assert.assertNotNull(tv);
		tv.arriveToFacility(ArgoUtils.timeNow());

		CarrierVisit vesselVisit = CarrierVisit.getGenericVesselVisit(ContextHelper.getThreadComplex());
		ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
		// The unit starts inbound on the truck, with the generic vessel visit as outbound carrier
		// and no yard location.
		UnitFacilityVisit ufv = InventoryTestUtils.makeUfv(inEqId, inEqTypeId,	UfvTransitStateEnum.S20_INBOUND, tv, vesselVisit, null);
		Assert.assertNotNull(ufv);
		// The truck position has an empty slot and an AFT door direction, and receiving the unit
		// puts it into the facility at that position.
		LocPosition truckPosition = LocPosition.createTruckPosition(tv, "", DoorDirectionEnum.AFT.getKey());
        ufv.getUfvUnit().receiveIntoFacility(ufv.getUfvFacility(), truckPosition);
		UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
		Assert.assertNotNull(uyv);
		return uyv;
	}

	@NotNull
	public static WorkInstruction planUnitReceival(@NotNull UnitYardVisit inUyv, String inDest){
		LOGGER.info("planUnitReceival(" + inUyv.getUyvUfv().getPrimaryEqId() + ", " + inDest + ")");

		// Receival and delivery queues share the configurable road queue name, and that queue must
		// not be permanent.
		WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(getRoadWorkQueueName(), WqTypeEnum.YARD);
		Assert.assertNotNull(wq);
		Assert.assertFalse(wq.getWqPermanent());
		wq.setActive(Boolean.TRUE);
		HibernateApi.getInstance().saveOrUpdate(wq);

		WorkInstruction wi = InventoryTestUtils.createWorkInstruction(inUyv, wq, WiMoveKindEnum.Receival, WiMoveStageEnum.PLANNED, inDest);
		Assert.assertNotNull(wi);

		return wi;
	}

	@NotNull
	public static WorkInstruction planUnitDelivery(@NotNull UnitYardVisit inUyv, LocPosition inTruckPosition) {

		LOGGER.info("planUnitDelivery(" + inUyv.getUyvUfv().getPrimaryEqId() + ", " + inTruckPosition + ")");

		// Same queue handling as planUnitReceival.
		WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(getRoadWorkQueueName(), WqTypeEnum.YARD);
		Assert.assertNotNull(wq);
		Assert.assertFalse(wq.getWqPermanent());
		wq.setActive(Boolean.TRUE);
		HibernateApi.getInstance().saveOrUpdate(wq);

		WorkInstruction wi = InventoryTestUtils.createWorkInstruction(inUyv, wq, WiMoveKindEnum.Delivery, WiMoveStageEnum.PLANNED, inTruckPosition);
		Assert.assertNotNull(wi);

		// The WI's carrier location id is set to the truck position's location id.
		wi.setFieldValue(MovesField.WI_CARRIER_LOC_ID, inTruckPosition.getPosLocId());

		return wi;
	}

	public static WorkInstruction createWorkInstructionRegardlessOfSlot(UnitYardVisit inUyv, WorkQueue inWq, WiMoveKindEnum inMoveKind, WiMoveStageEnum inMoveStage, @Nullable String inSlotName) {
		try {
			// The slot becomes a yard position sized by the unit's basic length, without
			// validating it against the yard. A BizViolation is wrapped in a BizFailure.
			LocPosition position = LocPosition.createYardPosition(inUyv.getUyvYard(), inSlotName, null, inUyv.getUyvUfv().getBasicLength(), false);
			return InventoryTestUtils.createWorkInstruction(inUyv, inWq, inMoveKind, inMoveStage, position);

		} catch (BizViolation inViolation) {
			throw BizFailure.wrap(inViolation);
		}
	}

	// ===============================================
	// planUnitDsch()
	//
	// Plans a discharge of the unit by the given QC. Places the
	// unit's inbound vessel visit on a newly created berth.
	//
	// ===============================================

	@NotNull
	public static WorkInstruction planUnitDsch(@NotNull UnitYardVisit inUyv, String inDest, @NotNull PointOfWork inQcPow){
		// Plans a discharge that is not twinned.
		return planUnitDsch(inUyv, inDest, inQcPow, false);
	}

	@NotNull
	public static WorkInstruction planUnitDsch(@NotNull UnitYardVisit inUyv, String inDest, @NotNull PointOfWork inQcPow, boolean inPlanAsTwin) {

		// A unit without a first port of discharge gets the facility's routing point.
		UnitFacilityVisit ufv = inUyv.getUyvUfv();
		// if there is no POD, use this facility's routing point
		if (ufv.getUfvUnit().getUnitRouting().getRtgPOD1() == null) {
			ufv.getUfvUnit().getUnitRouting().setRtgPOD1(
					ContextHelper.getThreadFacility().getFcyRoutingPoint());
		}
		LOGGER.info("planUnitDsch(" + ufv.getPrimaryEqId() + ", " + inDest + ", " + inQcPow.getPointofworkName() +")");

		CarrierVisit vesselVisit = ufv.getInboundCarrierVisit();
		Assert.assertNotNull(vesselVisit);
		// Each call creates a new berth and places the unit's inbound vessel visit on it, deleting
		// earlier berthings of that visit.
		Berth berth = createBerth();
		placeVesselVisitOnBerth(vesselVisit, berth);
		// The vessel position reuses the unit's current slot, so the unit must already sit on the
		// vessel.
		String destSlot = ufv.getUfvLastKnownPosition().getPosSlot();
		LocPosition vesselPosition = LocPosition.createVesselPosition(vesselVisit, destSlot, DoorDirectionEnum.AFT.getKey());
		// The discharge queue uses the default test LCG of 2500 cm.
		WorkQueue dschWq = createWorkQueueForVesselVisit(vesselVisit, vesselPosition, inQcPow, inPlanAsTwin, TEST_WQ_LCG_CM, false);
		WorkInstruction wi = InventoryTestUtils.createWorkInstruction(inUyv, dschWq, WiMoveKindEnum.VeslDisch, WiMoveStageEnum.PLANNED, inDest);
		Assert.assertNotNull(wi);

		// A zero push-rate offset and an estimated move time of now are set before saving and
		// flushing.
		wi.updateWiPushrateTimeOffset(0);
		wi.setEstimatedMoveTime(getEstimatedMoveTime());

		HibernateApi.getInstance().saveOrUpdate(wi);
		HibernateApi.getInstance().flush();

		return wi;
	}

	// ===============================================
	// planUnitLoad()
	//
	// Plans a load of the unit onto the given vessel slot by the given QC.
	//
	// ===============================================

	@NotNull
	public static WorkInstruction planUnitLoad(@NotNull UnitYardVisit inUyv, String inCvId, String inDestSlot, @NotNull PointOfWork inQcPow) {
		// Plans a load that is not twinned, with FWD door direction.
		return planUnitLoad(inUyv, inCvId, inDestSlot,inQcPow, false);
	}
	
	/**
	 * Plans a load with the given twin flag, using the FWD door direction.
	 */
	@NotNull
	public static WorkInstruction planUnitLoad(@NotNull UnitYardVisit inUyv, String inCvId, String inDestSlot, @NotNull PointOfWork inQcPow, boolean inPlanAsTwin) {
		// Passes no queue, so a load queue is created for the vessel visit.
		return planUnitLoad(inUyv, inCvId, inDestSlot, inQcPow, null, inPlanAsTwin, DoorDirectionEnum.FWD);
	}
	// ------------------------------------------------------------------------------------------
	// Enums
	// ------------------------------------------------------------------------------------------

	public enum WaitForEventClassEnum
	{
		/**
		 * EC events are matched on CHE id and event description, ECI events on the bus event type,
		 * and service events on the event type gkey for the CHE.
		 */
		EC_EVENT,
		ECI_EVENT,
		SERVICE_EVENT,
	}
	/**
	 * One listener per key. ConcurrentHashMap lets registration, waits and cleanup touch the map
	 * from different threads.
	 * Shared across threads because callbacks run on bus threads. Each callback looks up its
	 * waiter by key only when an event arrives, so a waiter registered after the callback was
	 * created is still completed, and with no waiter registered a matching event is ignored.
	 */
	private static final Map<String, WaitForEvent> WAIT_FOR_EVENT_MAP = new ConcurrentHashMap<String, WaitForEvent>();

	// ------------------------------------------------------------------------------------------
	// Work Instruction Interfaces
	// ------------------------------------------------------------------------------------------

	@NotNull
	public static WorkInstruction planUnitLoad(@NotNull UnitYardVisit inUyv,
											   String inCvId,
											   String inDestSlot,
											   @NotNull PointOfWork inQcPow,
											   @Nullable WorkQueue inWorkQueue,
											   boolean inPlanAsTwin, 
											   @NotNull DoorDirectionEnum inPlannedDoorDirectionEnum)
	{
		// Creates the test vessel visit for the DEEPSEA class, moves it to ARRIVED if it is still
		// created or inbound, makes it the unit's outbound carrier and berths it. It then creates
		// the load WI and purges any other unit already at the same vessel position.
		UnitFacilityVisit ufv = inUyv.getUyvUfv();
		LOGGER.info("planUnitLoad(" + ufv.getPrimaryEqId() + ", " + inCvId + ", " + inDestSlot + ", " + inQcPow.getPointofworkName() + ")");

		VesselClass vesselClass = setupDefaultVesselClass();
		CarrierVisit vesselVisit = BaseArgoTestCase.createTestVesselVisit(inCvId,
                vesselClass.getVesclassId(), "POPEYE",
				ContextHelper.getThreadFacility());
		if(vesselVisit.getCvVisitPhase() == CarrierVisitPhaseEnum.CREATED || vesselVisit.getCvVisitPhase() == CarrierVisitPhaseEnum.INBOUND)
		{
			vesselVisit.safelyUpdateVisitPhase(CarrierVisitPhaseEnum.ARRIVED);
		}
		ufv.updateObCv(vesselVisit);

		Berth berth = createBerth();
		placeVesselVisitOnBerth(vesselVisit, berth);
		// The vessel position is built with the extra flag set to true. When the class bin model
		// has no bin for the slot, only a warning is logged and planning continues.
		LocPosition vesselPosition = LocPosition.createVesselPosition(vesselVisit, inDestSlot, DoorDirectionEnum.AFT.getKey(), true);
		if(vesselPosition.getPosBin() == null)
		{
			LOGGER.warn("the bin model of " + vesselClass + " does not have bin for slot " + inDestSlot + ", but continuing");
		}

		// When a queue is passed in, the UnitLoad shift for the QC POW must already exist, or
		// ensureWorkShift fails its assertion.
		WorkQueue loadWq = (inWorkQueue == null) ?
				createWorkQueueForVesselVisit(vesselVisit, vesselPosition, inQcPow, inPlanAsTwin, TEST_WQ_LCG_CM, true) :
				inWorkQueue;

		// if Ufv is already on board this vessel, plan a shift on board
		LocPosition ufvLastKnownPosition = ufv.getUfvLastKnownPosition();
		WiMoveKindEnum moveKind;
		// A unit already on this vessel with no next WI gets a ShiftOnBoard; every other case is a
		// VeslLoad.
		if(ufvLastKnownPosition.isVesselPosition() && inCvId.equals(ufvLastKnownPosition.getPosLocId()) && ufv.getNextWorkInstruction() == null)
		{
			LogUtils.forceLogAtInfo(LOGGER, String.format("same vessel? check (ufvPosLocId(%s), inCvId(%s))", ufvLastKnownPosition.getPosLocId(), inCvId));
			moveKind = WiMoveKindEnum.ShiftOnBoard;
		}
		else
			moveKind = WiMoveKindEnum.VeslLoad;

		WorkInstruction wi = InventoryTestUtils.createWorkInstruction(inUyv, loadWq, moveKind,
				WiMoveStageEnum.PLANNED, vesselPosition, inPlannedDoorDirectionEnum);

		Assert.assertNotNull(wi);
		// Resets the queue's first related shift to the first UnitLoad shift found for this POW
		// and yard.
		ensureWorkShift(loadWq, "UnitLoad", inQcPow);

		wi.updateWiPushrateTimeOffset(0L);
		wi.setEstimatedMoveTime(getEstimatedMoveTime());

		HibernateApi.getInstance().saveOrUpdate(wi);
		HibernateApi.getInstance().flush();

		// Other units occupying the target vessel position are purged so the slot is free, while
		// the planned unit itself is kept.
		for (UnitFacilityVisit occupantUfv : getUnitFinder().findUfvsByCarrierPosition(WiMoveKindEnum.VeslLoad,vesselPosition))
		{
			// don't purge our own ufv!!
			if (occupantUfv.equals(ufv))
			{
				LOGGER.info("NOT purging " + occupantUfv.getPrimaryEqId() + " which is occupying " + vesselPosition + " to make place for " + wi.describeWi());
				continue;
			}
			LOGGER.info("purging " + occupantUfv.getPrimaryEqId() + " which is occupying " + vesselPosition + ", to make place for " + wi.describeWi());
			getUnitManager().purgeUnit(occupantUfv.getUfvUnit());
		}
		return wi;
	}
	public static VesselClass setupDefaultVesselClass() {
		// DEEPSEA is the same value as DEFAULT_VESSEL_CLASS_ID.
		VesselClass vesselClass = VesselClass.findOrCreateVesselClass("DEEPSEA", "DEEPSEA", VesselTypeEnum.CELL);
		ensureDefaultVesselClassModel(vesselClass);
		return vesselClass;
	}

	private static void ensureWorkShift(WorkQueue inWq, String inWsName, PointOfWork inQcPow)
	{
		// Finds shifts by owning POW, name and the POW's yard. The first one found is set directly
		// on the queue field.
		DomainQuery dq = QueryUtils.createDomainQuery("WorkShift").
				addDqPredicate(PredicateFactory.eq(ArgoField.WORKSHIFT_OWNER_POW, inQcPow.getPointofworkGkey())).
				addDqPredicate(PredicateFactory.eq(ArgoField.WORKSHIFT_SHIFT_NAME, inWsName)).
				addDqPredicate(PredicateFactory.eq(ArgoField.WORKSHIFT_YARD, inQcPow.getPointofworkYard().getYrdGkey()));

		List shiftList = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

		Assert.assertTrue(!shiftList.isEmpty());

		WorkShift shift = (WorkShift) shiftList.get(0);
		inWq.setFieldValue(MovesField.WQ_FIRST_RELATED_SHIFT, shift);
	}

	@NotNull
	public static WorkQueue createWorkQueueForVesselVisit(@NotNull CarrierVisit inVesselVisit,
														  @NotNull LocPosition inVesselPosition,
														  @NotNull PointOfWork inQcPow,
														  boolean inPlanAsTwin,
														  long inWqVesselLcgCm,
														  boolean inIsLoad)
	{
		// Load queues use the UnitLoad shift and the -load- name part, discharge queues UnitDsch
		// and -dsch-. The shift is found or created for the POW, starting now and lasting 8 hours,
		// and gets the CV id if it has no visit yet.
		String wsName, wqNameDelim;
		WqTypeEnum wqTypeEnum;
		if(inIsLoad)
		{
			wsName = "UnitLoad";
			wqNameDelim = "-load-";
			wqTypeEnum = WqTypeEnum.LOAD;
		}
		else
		{
			wsName = "UnitDsch";
			wqNameDelim = "-dsch-";
			wqTypeEnum = WqTypeEnum.DISCH;
		}
		WorkShift workShift = InventoryTestUtils.findOrCreateWorkShift(wsName, inQcPow, ArgoUtils.timeNow(), TimeUnit.HOURS.toMillis(8));
		String cvId = inVesselVisit.getCvId();
		Assert.assertNotNull("Work Shift could not be created.", workShift);
		if(workShift.getWorkshiftVisit() == null)
		{
			workShift.setWorkshiftVisit(cvId);
		}

		StringBuilder wqBay = new StringBuilder();
		StringBuilder wqDeck = new StringBuilder();
		// Bay and deck come from the vessel slot; a twin queue maps odd bays to the even twin bay.
		extractWqBayAndDeck(inVesselPosition, inPlanAsTwin, wqBay, wqDeck);

		String vvId;
		// The visit id is the CV id cut to four characters, or the POW name when the CV id is
		// empty.
		if(cvId.isEmpty())
			vvId = inQcPow.getPointofworkName();
		else
			vvId = cvId.length() > 4 ? cvId.substring(0, 4) : cvId;

		// E.g. CV id CV0761 with slot 010281 and no twin gives bay 01 and deck A, so the queue
		// name is CV07-dsch-01A.
		WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(vvId + wqNameDelim + wqBay + wqDeck, wqTypeEnum);

		Assert.assertNotNull(wq);
		Assert.assertFalse(wq.getWqPermanent());
		// The queue code repeats the bay after a space, e.g. CV0701 01 for the example above.
		wq.updateWqCode(vvId + wqBay + " " + wqBay);
		wq.updateWqPow(inQcPow);
		wq.updateWqDeck(wqDeck.toString());
		wq.updateWqRow(wqBay.toString());
		wq.updateWqVesselLcg(inWqVesselLcgCm);
		wq.updateWqFirstRelatedShift(workShift);
		wq.updateWqFirstRelatedShiftPkey(workShift.getWorkshiftPkey());
		wq.updateWqPosLocId(inVesselPosition.getPosLocId());
		wq.updateWqPosLocType(inVesselPosition.getPosLocType());
		wq.setActive(Boolean.TRUE); 

		HibernateApi.getInstance().saveOrUpdate(wq);
		return wq;
	}

	public static void placeVesselVisitOnBerth(@NotNull CarrierVisit inVesselVisit,
											   @NotNull Berth inBerth)
	{
		// Defaults: a 10000 cm ship centred at 5100 cm along the berth, with bollards 1500 cm
		// apart.
		placeVesselVisitOnBerth(inVesselVisit, inBerth, TEST_SHIP_LENGTH_CM, TEST_SHIP_BERTH_LOCATION_CM, DISTANCE_BETWEEN_TEST_BOLLARDS);
	}

	public static void placeVesselVisitOnBerth(@NotNull CarrierVisit inVesselVisit,
											   @NotNull Berth inBerth,
											   long inShipLengthCm,
											   long inBerthLocationCm,
											   double inDistanceBetweenBollards)
	{
		LOGGER.info("placeVesselVisitOnBerth(" + inVesselVisit.getCarrierVehicleId() + ", " + inBerth.getAbnName() + ")");

		// The visit is made DEEPSEA, and its vessel class length is set to the ship length.
		VesselVisitDetails vvd = resolveVesselVisitDetailsAsDeepseaOfLength(inVesselVisit, inShipLengthCm);

		VesselVisitBerthing newBerthing = createVesselVisitBerthingWithBollards(vvd, inBerth, inBerthLocationCm, inDistanceBetweenBollards);

		// After the new berthing exists, every other berthing of the same visit is deleted, so the
		// visit keeps a single berthing.
		List<VesselVisitBerthing> otherBerthingsForSaveVisit = HibernateApi.getInstance().findEntitiesByDomainQuery(
			QueryUtils.createDomainQuery("VesselVisitBerthing")
				.addDqPredicate(PredicateFactory.eq(VesselField.BRTHG_VVD, vvd.getCvdGkey()))
				.addDqPredicate(PredicateFactory.ne(VesselField.BRTHG_GKEY, newBerthing.getBrthgGkey()))
		);

		for (VesselVisitBerthing vvb : otherBerthingsForSaveVisit)
		{
			LOGGER.warn("deleting pre-existing " + vvb + " to avoid clash with the new " + newBerthing);
			HibernateApi.getInstance().delete(vvb, true);
		}
	}

	@NotNull
	public static VesselVisitDetails resolveVesselVisitDetailsAsDeepseaOfLength(@NotNull CarrierVisit inVesselVisit, long inShipLengthCm)
	{
		// make sure the classification of vv is set/changed to DEEPSEA
		VesselVisitDetails vvd = VesselVisitDetails.resolveVvdFromCv(inVesselVisit);
		// The classification change is saved at once. The vessel class length change below applies
		// to every visit of that class.
		Assert.assertNotNull(vvd);
		vvd.setFieldValue(VesselField.VVD_CLASSIFICATION, VesselClassificationEnum.DEEPSEA);
		HibernateApi.getInstance().saveOrUpdate(vvd);

		// make sure the length of the vessel class is set to the given ship length
		VesselClass vesselClass = vvd.getVvdVessel().getVesVesselClass();
		Assert.assertNotNull(vesselClass);
		vesselClass.updateVesclassLoaCm(inShipLengthCm);
		HibernateApi.getInstance().saveOrUpdate(vesselClass);

		return vvd;
	}
	// ------------------------------------------------------------------------------------------
	// Twin Interface
	// ------------------------------------------------------------------------------------------
	public static void twinUpPlans(@NotNull WorkInstruction inWi1, @NotNull WorkInstruction inWi2)
	{
		// The two WIs must be distinct, in the same queue, and inWi2's sequence must be exactly
		// one above inWi1's. orderAndTwinWorkInstructions swaps sequences first when needed.
		LOGGER.info("twinUpPlans(" + inWi1.describeWi() + ", " + inWi2.describeWi() + ")");
		Assert.assertNotSame(inWi1, inWi2);
		Assert.assertEquals("Work Instructions can be twinned only from SAME work queue", inWi1.getWiWorkQueue(), inWi2.getWiWorkQueue());
		Assert.assertEquals("WI with immediate Q-sequence numbers can only be twinned", 1, inWi2.getWiSequence() - inWi1.getWiSequence());

        // The first WI points to the next and the second to the previous; findCandidateAhtWis
        // relies on this by skipping PREV WIs.
        inWi1.updateWiTwinWith(TwinWithEnum.NEXT);
		inWi2.updateWiTwinWith(TwinWithEnum.PREV);
        updateTwinFlags(inWi1);
        updateTwinFlags(inWi2);
		HibernateApi.getInstance().update(inWi1);
		HibernateApi.getInstance().update(inWi2);
		HibernateApi.getInstance().flush();
		// After the flush, each WI must find the other as its twin companion.
		Assert.assertEquals(inWi2, inWi1.getTwinCompanion(true));
        Assert.assertEquals(inWi1, inWi2.getTwinCompanion(true));
	}

	public static void updateTwinFlags(WorkInstruction inWorkInstruction)
	{
		// Marks the WI as intended to be fetched, carried and put as a twin.
		inWorkInstruction.setFieldValue(MovesField.WI_TWIN_INTENDED_FETCH, Boolean.TRUE);
		inWorkInstruction.setFieldValue(MovesField.WI_TWIN_INTENDED_CARRY, Boolean.TRUE);
		inWorkInstruction.setFieldValue(MovesField.WI_TWIN_INTENDED_PUT, Boolean.TRUE);
	}


	// ------------------------------------------------------------------------------------------
	// Bean Access
	// ------------------------------------------------------------------------------------------
	@NotNull
	public static IControlManager getControlManager()
	{
		// The bean getters look the bean up by name on every call; nothing is cached here.
		return (IControlManager) Roastery.getBean("controlManager");
	}

	@NotNull
	public static IControlDispatcher getControlDispatcher()
	{
		return (IControlDispatcher) Roastery.getBean("controlDispatcher");
	}

	@NotNull
	public static IControlFinder getControlFinder()
	{
		return (IControlFinder) Roastery.getBean("controlFinder");
	}

	@NotNull
	public static UnitManager getUnitManager()
	{
		return (UnitManager) Roastery.getBean("unitManager");
	}

	@NotNull
	public static IWorkAssignmentManager getWaManager()
	{
		return (IWorkAssignmentManager) Roastery.getBean("workAssignmentManager");
	}

	// ------------------------------------------------------------------------------------------
	// Wait-for-event Interface
	//
	// A test first registers a listener with listenForCheEvent / listenForAnyEvent, then
	// triggers the action that generates the event, and finally calls waitForCheEvent /
	// waitForAnyEvent to wait until the event is seen or the wait time has passed.
	// ------------------------------------------------------------------------------------------

	public static synchronized boolean listenForCheEvent(@NotNull String inCheShortName,
			@NotNull String inEventType, @NotNull WaitForEventClassEnum inEventClassEnum)
	{
		// Listens without an event type gkey, which only the service-event class needs.
		return listenForCheEvent(inCheShortName, inEventType, null, inEventClassEnum);
	}

	public static synchronized boolean listenForCheEvent(@NotNull String inCheShortName,
			@NotNull String inEventType, @Nullable Long inEventTypeGkey, @NotNull WaitForEventClassEnum inEventClassEnum)
	{
		// A blank event or CHE name is rejected before any state changes.
		if (inEventType == null || inEventType.isEmpty())
		{
			throw new IllegalArgumentException("Missing event");
		}
		if (inCheShortName == null || inCheShortName.isEmpty())
		{
			throw new IllegalArgumentException("Missing CHE name");
		}

		// Only one listener per key may exist, so a second registration before the wait throws.
		String eventKey = getWaitForEventKey(inCheShortName, inEventType, inEventTypeGkey);
		if (WAIT_FOR_EVENT_MAP.containsKey(eventKey))
		{
			throw new UnsupportedOperationException("event listener already registered for CHE:"
					+ inCheShortName + " and event:" + inEventType);
		}
		// look up the CHE by short name
		Che che = Che.findCheByShortNameProxy(inCheShortName.trim());
		// The lookup uses the trimmed name but the key uses the name as given, so the wait must
		// pass exactly the same text.
		if (che == null)
		{
			throw new IllegalArgumentException("Could not find CHE " + inCheShortName);
		}

		// Building the waiter registers its callback with the Mule test component and activates
		// it. It goes into the map on the next line, so an event that arrives in between finds no
		// waiter.
		WaitForEvent waitEcEvent = new WaitForEvent(eventKey, che.getCheId(), che.getCheGkey(),
				inEventType, inEventTypeGkey, inEventClassEnum);
		WAIT_FOR_EVENT_MAP.put(eventKey, waitEcEvent);

		LOGGER.debug("listening for event " + inEventType + ", CHE " + inCheShortName);
		return true;
	}

	public static boolean waitForCheEvent(@NotNull String inCheShortName,
			@NotNull String inEventType, long inTimeSec, @NotNull WaitForEventClassEnum inEventClassEnum)
	{
		// Waits without an event type gkey.
		return waitForCheEvent(inCheShortName, inEventType, null, inTimeSec, inEventClassEnum);
	}

	public static boolean waitForCheEvent(@NotNull String inCheShortName,
			@NotNull String inEventType, @Nullable Long inEventTypeGkey, long inTimeSec, @NotNull WaitForEventClassEnum inEventClassEnum)
	{
		// The test component is fetched lazily; without one, no callback could have been
		// registered.
		if (getMuleTestComponent() == null)
		{
			throw new UnsupportedOperationException("No active event listener registered");
		}
		if (inCheShortName == null || inCheShortName.isEmpty())
		{
			throw new IllegalArgumentException("Missing CHE name");
		}
		String eventKey = getWaitForEventKey(inCheShortName, inEventType, inEventTypeGkey);

		// wait for call back to exit by message
		WaitForEvent waitEvent = WAIT_FOR_EVENT_MAP.get(eventKey);
		// A wait needs an earlier listen with the same key; otherwise it throws instead of
		// waiting.
		if (waitEvent == null)
		{
			throw new IllegalStateException("No event listener callback registered with key " + eventKey);
		}
		// The wait time is in seconds, e.g. 30 waits at most half a minute for the callback.
		waitEvent.setWaitTime(inTimeSec);
		LOGGER.debug("starting wait for event " + inEventType + ", CHE " + inCheShortName);

		// The listener is removed whatever the outcome, so each listen serves one wait; listen
		// again before waiting again.
		boolean result = isEventFound(eventKey, waitEvent);
		LOGGER.debug("wait for event " + inEventType + ", CHE " + inCheShortName
				+ " " + (result ? "succeeded" : "failed"));
		return result;
	}

	/**
	 * Same as {@link #listenForCheEvent(String, String, WaitForEventClassEnum)}.
	 */
	public static boolean listenForEvent(@NotNull String inCheShortName,
			@NotNull String inEventType, @NotNull WaitForEventClassEnum inEventClassEnum)
	{
		// Alias without the Che prefix.
		return listenForCheEvent(inCheShortName, inEventType, inEventClassEnum);
	}

	/**
	 * Same as {@link #waitForCheEvent(String, String, long, WaitForEventClassEnum)}.
	 */
	public static boolean waitForEvent(@NotNull String inCheShortName,
			@NotNull String inEventType, long inTimeSec, @NotNull WaitForEventClassEnum inEventClassEnum)
	{
		// Alias without the Che prefix.
		return waitForCheEvent(inCheShortName, inEventType, inTimeSec, inEventClassEnum);
	}

	public static synchronized boolean listenForAnyEvent(@NotNull String inEventType, @NotNull WaitForEventClassEnum inEventClassEnum)
	{
		// The key is the event type alone, and the waiter holds CHE id and gkey 0, so it suits
		// event classes whose filter does not compare the CHE, such as ECI events.
		if (inEventType == null || inEventType.isEmpty())
		{
			throw new IllegalArgumentException("Missing event");
		}

		if (WAIT_FOR_EVENT_MAP.containsKey(inEventType))
		{
			throw new UnsupportedOperationException("event listener already registered event:"
					+ inEventType);
		}

		WaitForEvent waitEcEvent = new WaitForEvent(inEventType, 0L, 0L,
				inEventType, null, inEventClassEnum);
		WAIT_FOR_EVENT_MAP.put(inEventType, waitEcEvent);

		LOGGER.debug("listening for event " + inEventType);
		return true;
	}

	public static boolean waitForAnyEvent(@NotNull String inEventType,
										  long inTimeSec, @NotNull WaitForEventClassEnum inEventClassEnum)
	{
		// Same flow as waitForCheEvent, but keyed by event type only.
		if (getMuleTestComponent() == null)
		{
			throw new UnsupportedOperationException("No active event listener registered");
		}

		// wait for call back to exit by message
		WaitForEvent waitEvent = WAIT_FOR_EVENT_MAP.get(inEventType);
		if (waitEvent == null)
		{
			throw new IllegalStateException("No event listener callback registered");
		}
		waitEvent.setWaitTime(inTimeSec);
		LOGGER.debug("starting wait for event " + inEventType);

		boolean result = isEventFound(inEventType, waitEvent);
		LOGGER.debug("wait for event " + inEventType + " " + (result ? "succeeded" : "failed"));
		return result;
	}


	// A BizFailure while waiting counts as not found. The finally block detaches the callback and
	// removes the map entry in every case.
	private static boolean isEventFound(@NotNull String inEventIndetifier, @NotNull WaitForEvent inWaitForEvent)
	{
		boolean result = false;
		try
		{
			result = inWaitForEvent.isEventFound();
		}
		catch (BizFailure bex)
		{
			// ignore any errors
		}
		finally
		{
			// clear out the event map and callback
			inWaitForEvent.destroy();
			WAIT_FOR_EVENT_MAP.remove(inEventIndetifier);
			// make sure the Wait event is not still present in the WAIT_FOR_EVENT_MAP list
			assert !WAIT_FOR_EVENT_MAP.containsValue(inWaitForEvent);
		}
		return result;
	}

	// Detaches and removes every waiter, e.g. in teardown after a test failed between listen and
	// wait.
	public static void clearWaitForEventListeners()
	{
		LOGGER.debug("clearWaitForEventListeners");
		Iterator<Map.Entry<String, WaitForEvent>> eventEntryIter = WAIT_FOR_EVENT_MAP.entrySet().iterator();
		while (eventEntryIter.hasNext())
		{
			Map.Entry<String, WaitForEvent> waitEventEntry = eventEntryIter.next();
			LOGGER.info("clearing WaitForEvent for " + waitEventEntry.getKey());
			WaitForEvent waitEvent = waitEventEntry.getValue();
			waitEvent.destroy();
			eventEntryIter.remove();
			// make sure the Wait event is not still present in the WAIT_FOR_EVENT_MAP list
			assert !WAIT_FOR_EVENT_MAP.containsValue(waitEvent);
		}
	}

	// Looks up the CHE's active WA through the control finder and publishes the event for it; both
	// the CHE and the WA must exist.
	public static void generateEciEventForChesActiveWa(@NotNull UserContext inUserContext, @NotNull BusEventTypeEnum inEventType, @NotNull String inCheShortName) throws BizViolation
	{
		Che che = Che.findCheByShortNameProxy(inCheShortName);
		Assert.assertNotNull(che);

		WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(che);
		Assert.assertNotNull(wa);
		generateEciEventForWa(inUserContext, inEventType, wa.getWorkassignmentGkey());
	}

	/**
	 * Publish a work assignment bus event with an unknown status for the given work assignment.
	 *
	 * @param inUserContext The server's user context.
	 * @param inEventType   The event type.
	 * @param inWaGkey      The targeted WaGkey.
	 */
	public static void generateEciEventForWa(@NotNull final UserContext inUserContext,
	                                         @NotNull final BusEventTypeEnum inEventType,
	                                         @NotNull final Long inWaGkey) {
		// The event carries the WA gkey and an UNKNOWN status, with WorkAssignment as primary
		// entity keyed by the WA gkey field.
		Map<MetafieldId, Serializable> eventMap = new HashMap<MetafieldId, Serializable>();
		eventMap.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
		eventMap.put(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.UNKNOWN);

		BaseBusEvent event = new BaseBusEvent(inUserContext, inEventType.getKey(), "WorkAssignment",
				ArgoField.WORKASSIGNMENT_GKEY, eventMap);

		// Publishes on the event bus with the logging response handler, so replies are only
		// logged.
		IEventBusClient publisher = (IEventBusClient)PortalApplicationContext.getBean("eventBusPublisher");
		publisher.publish(event, null, BUS_RESPONSE_HANDLER);
	}

	// For each active WA of the CHE, every WI linked to it is returned to planned, unlinked and
	// marked not dispatched in the slot it occupies, and the WA is set to REJECTED. Nothing is
	// flushed here.
	public static void cancelActiveWasForChe(@NotNull String inCheShortName) {

		Che che = Che.findCheByShortNameProxy(inCheShortName);
		Assert.assertNotNull(che);

		for(WorkAssignment wa : getControlFinder().findActiveWAsForChe(che)) {
			LOGGER.info("undispatching " + ControlUtils.describeWaInclWi(wa));

			for(WorkInstruction wi : getControlFinder().findWorkInstructionsForWorkAssignment(wa)) {

				// The WA is compared by reference with each WI slot, so only the WA instance held
				// in the same session matches.
				if (wa == wi.getWiCheWorkAssignment()) {
					wi.updateWiMoveStage(WiMoveStageEnum.PLANNED);
					wi.updateWiCheWorkAssignment(null);
					wi.updateWiEcStateDispatch(false);

					LOGGER.info("undispatched " + wi.describeWi());

				} else if (wa == wi.getWiItvWorkAssignment()) {
					wi.updateWiMoveStage(WiMoveStageEnum.PLANNED);
					wi.updateWiItvWorkAssignment(null);
					wi.updateWiEcStateItvDispatch(false);

					LOGGER.info("undispatched " + wi.describeWi());
				}

			}

			wa.setWorkassignmentStatusEnum(WaStatusEnum.REJECTED);

		}

	}


	// One handler shared by every publish here; it logs bus responses through this class's logger.
	@NotNull
	private static final IEventBusResponseHandler BUS_RESPONSE_HANDLER =
			new LoggingEventBusResponseHandler(LOGGER);

	@NotNull
	public static IEventBusResponseHandler getLoggingEventBusResponseHandlerForTesting() {
		return BUS_RESPONSE_HANDLER;
	}


	public static Extension findOrCreateExtension(String inExtName, String inExtensionTypeId,
	                                              String inCodeExtensionPath) throws IOException {
		// The extension body is the raw bytes of the file at the given path. It is created or
		// updated at the thread user's scope, and then the extension service is told to update it
		// by key.
		byte[] extensionBody = loadGroovy(inCodeExtensionPath);

		UserContext userContext = ContextHelper.getThreadUserContext();
		Assert.assertNotNull(userContext);

		Extension updateExtension = Extension.createOrUpdateAtGivenScope(
				inExtName, ExtensionLanguageEnum.GROOVY, inExtensionTypeId, extensionBody,
				userContext.getScopeCoordinate());

		IExtensionService<IExtensionContext, EExtensionCallback, IExtensionResponse> extensionService =
				(IExtensionService<IExtensionContext, EExtensionCallback, IExtensionResponse>)
						PortalApplicationContext.getBean("extensionService");

		extensionService.updateExtension(updateExtension.getUniqueKey(), Extension.class.getSimpleName());

		return updateExtension;
	}

	@NotNull
	public static byte[] loadGroovy(String inFilePath) throws IOException {
		// Reads the whole stream into memory.
		return IOUtils.toByteArray(ArgoUtils.getFileInputStream(inFilePath));
	}

	public static void setupDeckingPenalties() {
		// Applies the default decking penalty table from the yard utilities.
		Map<String, String> penaltyTable = YardTestUtils.getDefaultDeckingPenaltyValues();
		YardTestUtils.setupDeckingPenaltiesForTable(penaltyTable);
	}

	public static void updateDeckingPenalties(Map<String, String> inPenaltyMap) {
		YardTestUtils.updateDeckingPenalties(inPenaltyMap);
	}

	public static void resetCheLastKnownLocPos(Che inChe) {
		// The position is a yard position with slot LOST, the same text as
		// CHE_LAST_KNOWN_POS_LOST.
		LocPosition cheLostPos = LocPosition.createLocPosition(LocTypeEnum.YARD, "", null, "LOST", null);
		inChe.setCheLastKnownLocPos(cheLostPos);
		HibernateApi.getInstance().update(inChe);
	}

	public static void resetCheMaxWeight(Che inChe) {
		// A null maximum weight clears any limit set by an earlier test.
		inChe.setCheMaximumWeight(null);
		HibernateApi.getInstance().update(inChe);
	}

	public static Date incrementByMinute(Date inTime, int inMinutes) {
		// Adds minutes in the system time zone; a negative count goes back, e.g. 10:50 plus 15
		// gives 11:05 and minus 15 gives 10:35.
		ZonedDateTime time = ZonedDateTime.ofInstant(inTime.toInstant(), ZoneId.systemDefault());
		ZonedDateTime revisedTime = time.plus(inMinutes, ChronoUnit.MINUTES);
		return Date.from(revisedTime.toInstant());
	}


	public static ISolveStatusEvent runCheDispatcher(UserContext inUserContext) {
		// The default timeout is 120000 ms, two minutes.
		return runCheDispatcher(inUserContext, 120000);
	}
	public static ISolveStatusEvent runCheDispatcher(UserContext inUserContext, long inTimeOutInMillis) {
		// Solves with the test dispatch configuration provider.
		DefaultCheDispatchSolveContext solveContext =
				new DefaultCheDispatchSolveContext(new TestCheDispatchConfigurationProvider());
		return runCheDispatcher(inUserContext, inTimeOutInMillis, solveContext);
	}

	public static ISolveStatusEvent runCheDispatcher(UserContext inUserContext, long inTimeOutInMillis, DefaultCheDispatchSolveContext inSolveContext) {
		// Runs the CHE_DISPATCHER problem type through the optimization test utilities and returns
		// its final status event.
		return OptimizationTestUtils.runProblemSolver(inUserContext,
				ControlProblemTypeEnum.CHE_DISPATCHER.getId(),
				inSolveContext,
				inTimeOutInMillis);
	}

	public static ISolveStatusEvent runCheDispatcher(UserContext inUserContext, ICheDispatchConfigurationProvider inConfigProvider) {
		// With a custom configuration provider the timeout is one hour.
		return runCheDispatcher(inUserContext, TimeUnit.HOURS.toMillis(1), new DefaultCheDispatchSolveContext(inConfigProvider));
	}

	// Enables the basic configuration reader library extension before the run; the reader path is
	// the same as AGV_SCHEDULER_BASIC_CONFIG_READER_FILE.
	public static ISolveStatusEvent runBasicAgvScheduler(@NotNull UserContext inUserContext, @NotNull Serializable inAgvPoolGKey) {

		//Enable the library code for AgvModelBasicConfigurationReader
		AgvTestUtils.createLibraryCodeExtension(inUserContext, "AgvModelBasicConfigurationReader", "extension/system/agv/basic/AgvModelBasicConfigurationReader.groovy");

		//Run the AGV scheduler with the basic job.
		return runBasicAgvScheduler(inUserContext, inAgvPoolGKey, null);

	}

	public static ISolveStatusEvent runBasicAgvScheduler(@NotNull UserContext inUserContext, @NotNull Serializable inAgvPoolGKey, @Nullable Long inTimeOutInMillis) {
		// Uses the AHT_BASIC configuration and picks the problem solution whose description
		// contains BASIC.
		AgvTestConfigurationProvider configurationProvider = new AgvTestConfigurationProvider(
				AhtSchedulerTypeEnum.AHT_BASIC);
		return runAhtScheduler(inUserContext, inAgvPoolGKey, "BASIC", inTimeOutInMillis, configurationProvider);
	}

	/**
	 * Clear the intended che of the pool's work instructions that have no preferred transfer location.
	 *
	 * @param inUserContext The server's user context.
	 * @param inChePoolGkey The AgvPoolGkey
	 * @param inConfigProvider The configuration used to run the AGV scheduler.
	 */
	private static void flushIntendedCheBeforeRunningAgvSchedulerIfNeeded(UserContext inUserContext, Serializable inChePoolGkey,
			IAhtSchedulerConfigurationProvider inConfigProvider) {
		// For a non-null pool, a separate transaction lists the pool's POWs and their WIs under
		// the configuration, and clears the intended CHE of each WI without a preferred transfer
		// location; WIs with one keep their intended CHE.
		if(inChePoolGkey != null) {
			Serializable chePoolGkey = inChePoolGkey;
			PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);
			persistenceTemplate.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					IAgvSchedulerDbHelper dbHelper = (IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper");
					Serializable[] powKeys = dbHelper.listPointOfWorkKeys(chePoolGkey);
					List<WorkInstruction> wis = dbHelper.listWorkInstructions(powKeys, inConfigProvider);
					for(WorkInstruction wi : wis) {
						if(wi.getWiPreferredTransferLocation() == null) {
							// clear intended che
							wi.updateIntendedChe(null);
						}
					}
				}
			});
		}
	}

	/**
	 * Update the specified solution with a filter predicate on the name of the given AHT pool.
	 * @param inProblemSolutionGKey the solution to update
	 * @param inAgvPoolGKey the agv pool to filter on.
	 */
	public static void setupPredicateForAgvSchedulerProblemSolution(Serializable inProblemSolutionGKey, Serializable inAgvPoolGKey) {
		// Hydrates the solution and the pool, and sets a filter predicate that the pool name
		// equals this pool's name.
		ProblemSolution solution = ProblemSolution.hydrate(inProblemSolutionGKey);
		ChePool pool = ChePool.hydrate(inAgvPoolGKey);
		ValueObject vao = UniversalQueryTestUtils.getTestPredicateVao(ArgoField.POOL_NAME, PredicateVerbEnum.EQ, pool.getPoolName());
		solution.updateFilterPredicate(vao);
	}

	public static ISolveStatusEvent runAdvancedAgvScheduler(@NotNull UserContext inUserContext, @NotNull Serializable inAgvPoolGKey) {
		// Runs without listeners and with the default timeout.
		return runAdvancedAgvScheduler(inUserContext, inAgvPoolGKey, (List<ProblemSolverEventListener>)null);
	}

	public static ISolveStatusEvent runAdvancedAgvScheduler(@NotNull UserContext inUserContext, @NotNull Serializable inAgvPoolGKey,
			@Nullable List<ProblemSolverEventListener> inProblemSolverEventListeners) {
		// Advanced AGV test configuration with push rate off, and without finishing the current
		// queue before starting the next.
		AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
		configProvider.setUsePushRate(false);
		configProvider.setCompleteCurrentWqBeforeStartingNext(false);
		return runAdvancedAgvScheduler(inUserContext, inAgvPoolGKey, "Advanced AGV", configProvider, inProblemSolverEventListeners, null);
	}

	public static ISolveStatusEvent runAdvancedAshScheduler(@NotNull UserContext inUserContext, @NotNull Serializable inAhtPoolGKey, IAhtSchedulerConfigurationProvider inConfigurationProvider) {
		// Uses the given configuration and the solution whose description contains Advanced ASH.
		return runAhtScheduler(inUserContext, inAhtPoolGKey, "Advanced ASH", null, inConfigurationProvider);
	}

	public static ISolveStatusEvent runAdvancedAshScheduler(@NotNull UserContext inUserContext, @NotNull Serializable inAhtPoolGKey) {
		// Advanced ASH test configuration with push rate off and 3 available and 3 occupied
		// backreach lanes by default.
		AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.ASH_ADVANCED);
		configProvider.setUsePushRate(false);
		configProvider.setDefaultAvailableBackreachLanes(3);
		configProvider.setDefaultOccupiedBackreachLanes(3);
		return runAhtScheduler(inUserContext, inAhtPoolGKey, "Advanced ASH", null, configProvider);
	}

	public static ISolveStatusEvent runAdvancedAgvScheduler(@NotNull UserContext inUserContext, @NotNull Serializable inAhtPoolGKey,
			@NotNull String inProblemSolutionDesc, @NotNull IAhtSchedulerConfigurationProvider inConfigurationProvider,
			@Nullable List<ProblemSolverEventListener> inProblemSolverEventListeners, @Nullable Long inTimeOutInMillis) {
		// Finds the AHT scheduler solution by description in its own transaction, fills the solve
		// context, clears intended CHEs, starts the solver and blocks for its status event.
		DefaultAgvSolveContext solveContext =  new DefaultAgvSolveContext();

		Long solutionGkey = (Long) new PersistenceTemplate(inUserContext)
				.invokeCallable(() -> findAgvSchedulerProblemSolutionGkey(inUserContext, inProblemSolutionDesc))
				.throwIfError()
				.getResult();
		// The error text names runAdvancedAshScheduler for every caller.
		if (solutionGkey == null) {
			throw BizFailure.create("runAdvancedAshScheduler: Could not find the problem solution key for the problem type["
			 + ControlProblemTypeEnum.AHT_SCHEDULER.getId() + "] which contains the string [" + inProblemSolutionDesc + "] ignoring the case");
		}
		solveContext.setChePoolGkey(inAhtPoolGKey);
		// OPL data is written under build/testresults/opl.
		solveContext.setProperty("OPL_DATA_FOLDER", "build/testresults/opl");
		if (inConfigurationProvider != null) {
			solveContext.setConfigProviderOverride(inConfigurationProvider);
		}

		flushIntendedCheBeforeRunningAgvSchedulerIfNeeded(inUserContext, inAhtPoolGKey, inConfigurationProvider);

		// A null timeout means 240000 ms, four minutes.
		long timeOut = (inTimeOutInMillis == null) ? 240000 : inTimeOutInMillis;
		IProblemSolverClient client = IProblemSolver.newBuilderFromDatabase(inUserContext, solutionGkey, solveContext).buildClientAndStart();
		try {
			// Interrupt, execution failure and timeout are rethrown through Throwables.propagate,
			// which wraps checked exceptions in a RuntimeException.
			return (ISolveStatusEvent) client.get(timeOut, TimeUnit.MILLISECONDS);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			throw Throwables.propagate(e);
		}
	}

	private static ISolveStatusEvent runAhtScheduler(@NotNull UserContext inUserContext, @NotNull Serializable inAhtPoolGKey,
			@NotNull String inProblemSolutionDesc, @Nullable Long inTimeOutInMillis, IAhtSchedulerConfigurationProvider inConfigurationProvider) {
		// Shared path for the basic and ASH runs, with no listeners.
		return runAdvancedAgvScheduler(inUserContext, inAhtPoolGKey, inProblemSolutionDesc, inConfigurationProvider, null, inTimeOutInMillis);
	}

	@Nullable
	public static Serializable findAgvSchedulerProblemSolutionGkey(@NotNull UserContext inUserContext, String inDescription) {

		// Looks up the AHT scheduler problem type, then returns the first effective scoped
		// solution whose description contains inDescription ignoring case, e.g. BASIC matches a
		// description AHT Basic Scheduler. Null means no match; a missing problem type throws.
		IProblemSolutionFinder problemSolutionFinder = (IProblemSolutionFinder) Roastery.getBean("problemSolutionFinder");
		Serializable problemTypeGkey = problemSolutionFinder.findProblemTypeGkey(ControlProblemTypeEnum.AHT_SCHEDULER.getId());
		if (problemTypeGkey == null) {
			throw BizFailure.create("Could not find the problem type gkey for problem id[" + ControlProblemTypeEnum.AHT_SCHEDULER.getId() + "]");
		}

		List<ProblemSolution> matches = problemSolutionFinder.findEffectiveScopedProblemSolutions(inUserContext, problemTypeGkey);
		for (ProblemSolution item : matches) {
			if(item.getSolutionDescription().toUpperCase().contains(inDescription.toUpperCase())) {
				return item.getPrimaryKey();
			}
		}
		LOGGER.error("findAgvSchedulerProblemSolutionKey: Could not find the problem solution key for the problem type[" +
				ControlProblemTypeEnum.AHT_SCHEDULER.getId() + "]");
		return null;

	}

	@Nullable
	public static Serializable findAshSchedulerProblemSolutionGkey(@NotNull UserContext inUserContext, String inDescription) {

		IProblemSolutionFinder problemSolutionFinder = (IProblemSolutionFinder) Roastery.getBean("problemSolutionFinder");
		// Same search as the AGV variant, but against the ASH backreach priority scheduler problem
		// type.
		Serializable problemTypeGkey = problemSolutionFinder.findProblemTypeGkey(ControlProblemTypeEnum.ASH_BACKREACH_PRIORITY_SCHEDULER.getId());
		if (problemTypeGkey == null) {
			throw BizFailure.create("Could not find the problem type gkey for problem id["
			                        + ControlProblemTypeEnum.ASH_BACKREACH_PRIORITY_SCHEDULER.getId() + "]");
		}

		List<ProblemSolution> matches = problemSolutionFinder.findEffectiveScopedProblemSolutions(inUserContext, problemTypeGkey);
		for (ProblemSolution item : matches) {
			if(item.getSolutionDescription().toUpperCase().contains(inDescription.toUpperCase())) {
				return item.getPrimaryKey();
			}
		}
		LOGGER.error("findAshSchedulerProblemSolutionGkey: Could not find the problem solution key for the problem type[" +
				ControlProblemTypeEnum.ASH_BACKREACH_PRIORITY_SCHEDULER.getId() + "]");
		return null;

	}

	public static AscSchedulerTestResults runAscScheduler(@NotNull UserContext inUserContext, @NotNull Serializable inBlockGkey) {

		// Uses the default ASC test configuration but lets CHEs from other blocks take part.
		AscTestConfigurationProvider configProvider = new AscTestConfigurationProvider(AscTestUtils.getDefaultAscidConfigProvider());

		//Allow CHEs from other blocks, and write the ASC solving logging to a folder named after the block.
		configProvider.findComponent(AscCheFinderComponent.class).setExcludeCheFromDifferentBlock(false);
		// Solver logs go under build/testresults/ followed by the block gkey, e.g.
		// build/testresults/42.
		configProvider.setOutputPath("build/testresults/" + inBlockGkey);

		try {
			AscSchedulerSolveContext solveContext = new AscSchedulerSolveContext(inBlockGkey, configProvider);
			AscSchedulerTestResults results = new BaseAscDataTestCase.AscSchedulerCallable(inUserContext, solveContext,
					ControlProblemTypeEnum.ASC_IDR_SCHEDULER).call();
			// A run that does not succeed fails here; any Exception is logged and rethrown wrapped
			// in a RuntimeException.
			results.assertSuccess();
			return results;
		} catch (Exception e) {
			String message = "exception while running asc scheduler for block: " + inBlockGkey;
			LOGGER.error(message, e);
			throw new RuntimeException(e);
		}
	}

	public static AscSchedulerTestResults runAscScheduler(@NotNull UserContext inUserContext, @NotNull Serializable inBlockGkey,
			AscTestConfigurationProvider inConfigurationProvider) {

		//Write the ASC solving logging to a folder named after the block.
		AscTestConfigurationProvider configProvider = inConfigurationProvider;
		// The caller's configuration provider is changed in place, so its output path stays
		// pointed at this block afterwards.
		configProvider.setOutputPath("build/testresults/" + inBlockGkey);

		try {
			AscSchedulerSolveContext solveContext = new AscSchedulerSolveContext(inBlockGkey, configProvider);
			AscSchedulerTestResults results = new BaseAscDataTestCase.AscSchedulerCallable(inUserContext, solveContext,
					ControlProblemTypeEnum.ASC_IDR_SCHEDULER).call();
			results.assertSuccess();
			return results;
		} catch (Exception e) {
			String message = "exception while running asc scheduler for block: " + inBlockGkey;
			LOGGER.error(message, e);
			throw new RuntimeException(e);
		}
	}

	public static void setupRacks(String inTzBlockCode) {
		// Marks as rack every stack in the section at row index 22 of the TZ, the last row of a TZ
		// built by initWsTz.
		StackBlock tzBlock = StackBlock.findStackBlock(inTzBlockCode);
		Assert.assertNotNull(tzBlock);
		YardSection rackSection = YardSection.findYardSectionFromBlockAndRowIndex(tzBlock, 22L);
		Assert.assertNotNull(rackSection);

		Serializable[] stackGKeys = YardStack.findAllYardStacksOwnedBySection(rackSection.getAbnGkey());
		for (Serializable stackGKey : stackGKeys) {
			YardStack stack = YardStack.hydrate(stackGKey);
			setupRackForBin(stack);
		}
	}

	public static void setupRackForBin(AbstractBin inBin) {
		// Creates the stack status if it is missing, sets the rack flag, and saves it.
		StackStatus binRackStatus = YardTestUtils.findOrCreateStackStatus(inBin);
		StackStatusUtils.updateRackStatus(binRackStatus, true);
		HibernateApi.getInstance().saveOrUpdate(binRackStatus);
	}

	public static void removeRackForBin(AbstractBin inBin) {
		// Creates the stack status if it is missing and clears the rack flag.
		StackStatus binRackStatus = YardTestUtils.findOrCreateStackStatus(inBin);
		StackStatusUtils.updateRackStatus(binRackStatus, false);
		HibernateApi.getInstance().save(binRackStatus);
	}

	public static AbstractBin getOneTpOfType(Serializable inTzBlockGkey, boolean inIsRack) {
		// Returns the first stack in the TZ whose rack flag equals inIsRack, in descendant lookup
		// order, or null when none matches.
		StackBlock tzBlock = StackBlock.hydrate(inTzBlockGkey);
		List<AbstractBin> tpBins = tzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
		for (AbstractBin bin : tpBins) {
			YardStack tpStack = YardStack.hydrate(bin.getAbnGkey());
			if (tpStack.isRack() == inIsRack) {
				return bin;
			}
		}
		return null;
	}
	

	public static EcEvent createEcEventForYardPutToAgv(
			@NotNull Che inChe, String inUnitIdName,
			@NotNull CarryPositionEnum inCarryPos,
			@NotNull DoorDirectionEnum inDoorDir) {
		// Creates a yard-move EC event for the AGV and unit, then sets its slot and operational
		// position to the AGV carry position and door direction.
		EcEvent evt = EcEvent.create("UC1C", new Date(), inChe, inUnitIdName,
				null, WiMoveKindEnum.YardMove.getKey(), Boolean.FALSE, Long.valueOf(0L),
				"", "", "", null, null, false);
		decorateEcEventForSettingCntrOnAgv(inChe, inCarryPos, inDoorDir, evt);
		return evt;
	}

	public static void decorateEcEventForSettingCntrOnAgv(
			@NotNull Che inChe, @NotNull CarryPositionEnum inCarryPos,
			@NotNull DoorDirectionEnum inDoorDir, EcEvent inEvt){
		// Encodes carry and door as letters: F for FWD, R for AFT, C for a centre carry, U
		// otherwise. E.g. AGV A01 carrying forward with door AFT gives slot A01.F.R and an
		// operational id of the AHT position type followed by .A01.F.R.
		String agvName = inChe.getCheShortName();
		String doorDir = DoorDirectionEnum.FWD.equals(inDoorDir) ? "F"
				: DoorDirectionEnum.AFT.equals(inDoorDir) ? "R" : "U";
		String carryPos = CarryPositionEnum.FWD.equals(inCarryPos) ? "F"
				: CarryPositionEnum.AFT.equals(inCarryPos) ? "R"
				: CarryPositionEnum.CENTER.equals(inCarryPos) ? "C" : "U";

		String posOpPosId = EciPosType.AHT.toString() + "." + agvName + "." + carryPos + "." + doorDir;
		String locSlot = agvName + "." + carryPos + "." + doorDir;

		inEvt.setEceventLocSlot(locSlot);
		inEvt.setEceventPosOperationalPosId(posOpPosId);

		// The event is saved and flushed.
		HibernateApi.getInstance().save(inEvt);
		HibernateApi.getInstance().flush();
	}

	public static void layoutBlocks(Map<String, Map<TZBlockAssociationEnum, AbstractBin>> inAssociatedBlockMap,
	                                List<Che> inAgvs, Double inOffsetX, Double inOffsetY) throws BizViolation {
		// Each layout helper hands resetDriveTimeManagerData to the yard utilities as callback, so
		// drive data is rebuilt for the thread yard after layout.
		YardTestUtils.layoutBlocks(inAssociatedBlockMap, inAgvs, inOffsetX, inOffsetY, ControlTestUtils::resetDriveTimeManagerData);
	}

	public static void updateAgvLastKnownPos(List<Che> inAgvs, List<StackBlock> inTransferZones) throws BizViolation {
		// Forwards to the yard utilities with the AGVs and TZs.
		YardTestUtils.updateItvLastKnownPos(inAgvs, inTransferZones);
	}

	@Nullable
	public static GraphVertex setUpVerticesAndBinPaths(StackBlock inTransferZone, @Nullable GraphVertex inNearByVertex,
	                                                   boolean inVertexOnHighEnd) {
		// Delegates to the yard utilities; vertex placement follows inVertexOnHighEnd.
		return YardTestUtils.setUpVerticesAndBinPaths(inTransferZone, inNearByVertex, inVertexOnHighEnd);
	}

	public static void setUpTwoWayPath(@Nullable GraphVertex inVertex1, @Nullable GraphVertex inVertex2, @Nullable Geometry inPathSpace) {
		YardTestUtils.setUpTwoWayPath(inVertex1, inVertex2, inPathSpace);
	}

	public static List<Che> findAllAhtsInYard() {
		// Delegates to the Argo test utilities.
		return ArgoTestUtil.findAllAhtsInYard();
	}

	/**
	 * Same as {@link #findAllAhtsInYard()}.
	 */
	public static List<Che> findAllAgvsInYard() {
		return findAllAhtsInYard();
	}

	@Nullable
	public static GraphVertex findClosestVertexInList(@NotNull GraphVertex inFromVertex, @NotNull List<GraphVertex> inToVertices) {
		return YardTestUtils.findClosestVertexInList(inFromVertex, inToVertices);
	}

	public static double getBollardOffset(@NotNull YardBinModel inYardBinModel, @NotNull BerthMarker inBollard) {
		// Maps the bollard's XY point to a one-dimensional offset in centimetres along the yard
		// model.
		Point bollardXyLocation = (Point) inBollard.getBhmLocation();
		return new ArgoBerthModelUtils().mapYardXyTo1dOffsetCm(inYardBinModel, bollardXyLocation);
	}

	public static void layoutYard() throws BizViolation {
		YardTestUtils.layoutYard(ControlTestUtils::resetDriveTimeManagerData);
	}

	public static void layoutYardNoAgvRepositioning() throws BizViolation {
		YardTestUtils.layoutYardNoAhtRepositioning(ControlTestUtils::resetDriveTimeManagerData);
	}

	public static void layoutYardWithXray() throws BizViolation {
		YardTestUtils.layoutYardWithXray(ControlTestUtils::resetDriveTimeManagerData);
	}

	public static void layoutYardWithBollards() throws BizViolation {
		YardTestUtils.layoutYardWithBollards(true, ControlTestUtils::resetDriveTimeManagerData);
	}

	public static void layoutYardWithBollards(boolean inNeedPositionAGVs) throws BizViolation {
		YardTestUtils.layoutYardWithBollards(inNeedPositionAGVs, ControlTestUtils::resetDriveTimeManagerData);
	}

	public static StackBlock createParallelBuffersBlock(int inStartRow, int inNumOfPBs) {
		return YardTestUtils.createParallelBuffersBlock(inStartRow, inNumOfPBs);
	}

	public static StackBlock createParallelBuffersBlock(String inParallelBufferBlockName, int inStartRow, int inNumOfPBs) {
		return YardTestUtils.createParallelBuffersBlock(inParallelBufferBlockName, inStartRow, inNumOfPBs);
	}

	public static AbstractYardBlock layoutXrayBlock() {
		return YardTestUtils.layoutXrayBlock();
	}

	public static void deleteParallelBuffersBlock() {
		LOGGER.info("parallel buffers block deleted");
		// For each parallel buffers block in the yard model, the yard path model is purged and
		// then the block with its owned objects is deleted.
		List<StackBlock> parallelBuffersBlocks = StackBlock.findParallelBuffersBlocks(getYardBinModel());
		for (StackBlock pb : parallelBuffersBlocks) {
			if (pb != null) {
				YardTestUtils.purgeYardPathModel(getYardBinModel());
				AbstractBin.deleteBinAndOwnedObjects(pb.getAbnGkey(), false);
			}
		}
	}

	public static void layoutYardWithParallelBuffers() throws BizViolation {
		YardTestUtils.layoutYardWithParallelBuffers(ControlTestUtils::resetDriveTimeManagerData);
	}

	public static void layoutYardWithParallelBuffers(int inNumOfPBs) throws BizViolation {
		YardTestUtils.layoutYardWithParallelBuffers(inNumOfPBs, ControlTestUtils::resetDriveTimeManagerData);
	}

	@Nullable
	public static YardBinModel getYardBinModel() {
		return YardTestUtils.getYardBinModel();
	}

	public static AutoDbDriveTimeEmulationHelper createAndRunAutoDbDriveTimeEmulationHelper() {
		// Creates drive times for all AGVs and WIs of the shared AHT pool and for all WS TZs and
		// parallel buffers, then invalidates the data provider cache.
		AutoDbDriveTimeEmulationHelper dteh = new AutoDbDriveTimeEmulationHelper();
		ChePool chePool = findOrCreateChePool(getAhtPoolName());
		dteh.createDriveTimesForAllAgvsAndWis(chePool.getPoolGkey());
		dteh.createDriveTimesForAllWsTzsAndPbs();
		AutoDbDriveTimeEmulationHelper.invalidateDataProviderCache(true);
		return dteh;
	}

	public static AutoDbDriveTimeEmulationHelper createAndRunAutoDbDriveTimeEmulationHelper(Serializable inChePoolGkey) {
		// Same as the no-argument form, with an explicit pool.
		AutoDbDriveTimeEmulationHelper dteh = new AutoDbDriveTimeEmulationHelper();
		dteh.createDriveTimesForAllAgvsAndWis(inChePoolGkey);
		dteh.createDriveTimesForAllWsTzsAndPbs();
		AutoDbDriveTimeEmulationHelper.invalidateDataProviderCache(true);
		return dteh;
	}

	public static void awaitEciDriveDataProviderCacheReady(long inTimeOutInSeconds) {
		// Polls the waterside and quayside drive-time cache statuses for the thread yard once per
		// second until both are READY. Past the timeout the test fails; an interrupt ends the
		// wait.
		Serializable eciYardKey = ContextHelper.getThreadYardKey();
		LogUtils.forceLogAtInfo(LOGGER, "cache ops - waiting for ECI drive data provider cache for yard key " + eciYardKey + " ready...");
		DriveTimeCacheAccessor.CacheStatus watersideStatus = DriveTimeCacheAccessor.getDriveDataCacheStatus(eciYardKey, "CONTROL:DRIVE_TIMES_WATERSIDE");
		DriveTimeCacheAccessor.CacheStatus quaysideStatus = DriveTimeCacheAccessor.getDriveDataCacheStatus(eciYardKey, "CONTROL:DRIVE_TIMES_QUAYSIDE");
		long begin = ArgoUtils.timeNowMillis(), now, timeout;
		while (!DriveTimeCacheAccessor.CacheStatus.READY.equals(watersideStatus) || !DriveTimeCacheAccessor.CacheStatus.READY.equals(quaysideStatus)) {
			now = ArgoUtils.timeNowMillis();
			timeout = inTimeOutInSeconds * 1000;
			// E.g. a timeout of 30 seconds fails once more than 30000 ms have passed since the
			// first check.
			if (now - begin > timeout) {
				Assert.fail("cache ops - ECI drive data provider cache for yard key " + eciYardKey + " did not" +
						" initialize within " + timeout + " ms");
				break;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				break;
			}
			watersideStatus = DriveTimeCacheAccessor.getDriveDataCacheStatus(eciYardKey, "CONTROL:DRIVE_TIMES_WATERSIDE");
			quaysideStatus = DriveTimeCacheAccessor.getDriveDataCacheStatus(eciYardKey, "CONTROL:DRIVE_TIMES_QUAYSIDE");
		}
		LogUtils.forceLogAtInfo(LOGGER, "cache ops - ECI drive data provider cache for yard key " + eciYardKey + " is ready");
	}

	public static Berth createBerth() {
		// Creates a berth through the yard utilities; planUnitDsch and planUnitLoad call it for
		// each plan.
		return YardTestUtils.createBerth();
	}

	@NotNull
	public static Berth createBerth(String inBerthName, long inLength, long inWidth, int inSequence) {
		return YardTestUtils.createBerth(inBerthName, inLength, inWidth, inSequence);
	}

	public static void createVesselVisitBerthing(
			@NotNull VesselVisitDetails inVvd, @NotNull String inBerthName,
			@NotNull String inForeBollardName, Long inForeBollardOffset,
			@NotNull String inAftBollardName, Long inAftBollardOffset,
			@NotNull BerthSideTypeEnum inBerthSideTypeEnum){

		// Builds a berthing from the named berth and bollards, at the midpoint of the two bollard
		// offsets, and then sets the ship side and the given bollard offsets.
		IArgoBerthModelUtils argoBerthModelUtils = (IArgoBerthModelUtils) Roastery.getBean("argoBerthModelUtils");

		YardBinModel yardBinModel = getYardBinModel();
		Berth berth = Berth.findBerthFromModelAndCode(yardBinModel, inBerthName);
		Assert.assertNotNull("berth is null", berth);

		BerthMarker aftBollard = BerthMarker.findBollardInYardModelFromName(yardBinModel, inAftBollardName);
		Assert.assertNotNull("aftBollard is null", aftBollard);

		BerthMarker foreBollard = BerthMarker.findBollardInYardModelFromName(yardBinModel, inForeBollardName);
		Assert.assertNotNull("foreBollard is null", foreBollard);

		Assert.assertNotNull("aftBollard.getBhmLocation() is null",aftBollard.getBhmLocation());
		double aftBollardOneDimOffset = argoBerthModelUtils.mapYardXyTo1dOffsetCm(yardBinModel, aftBollard.getBhmLocation().getCentroid());
		Assert.assertNotNull("foreBollard.getBhmLocation() is null",foreBollard.getBhmLocation());
		double foreBollardOneDimOffset = argoBerthModelUtils.mapYardXyTo1dOffsetCm(yardBinModel, foreBollard.getBhmLocation().getCentroid());
		// E.g. aft at 2000 cm and fore at 8000 cm put the berthing at 5000 cm.
		double berthQuayOffsetCm = (aftBollardOneDimOffset + foreBollardOneDimOffset) / 2;

		VesselVisitBerthing vesselVisitBerthing = createVesselVisitBerthingOnQuay(inVvd, berth, (long) berthQuayOffsetCm, berth.getAbnName(), foreBollard, aftBollard);
		Assert.assertNotNull("vesselVisitBerthing is null", vesselVisitBerthing);
		vesselVisitBerthing.setFieldValue(VesselField.BRTHG_SHIP_SIDE_TO, inBerthSideTypeEnum);
		// Offsets are stored as text, so a null offset becomes the string null.
		vesselVisitBerthing.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_FORE_OFFSET, String.valueOf(inForeBollardOffset));
		vesselVisitBerthing.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_AFT_OFFSET, String.valueOf(inAftBollardOffset));
		HibernateApi.getInstance().saveOrUpdate(vesselVisitBerthing);
	}

	public static VesselVisitBerthing createVesselVisitBerthingWithBollards(
			@NotNull VesselVisitDetails inVesselVisitDetails, @NotNull Berth inBerth, long inBerthLocationCm,
			double inDistanceBetweenBollards) {

		LOGGER.info("createVesselVisitBerthingWithBollards(" +
				inVesselVisitDetails.getVvdVessel().getVesId() +
				", " +
				inBerth.getAbnName() +
				")");

		// Places bollards every inDistanceBetweenBollards cm from the ship's start up to, but
		// excluding, its end. E.g. a 10000 cm ship at 5100 cm spans 100 to 10100; with 1500 cm
		// spacing, bollards sit at 100, 1600, ..., 9100, seven in all.
		long shipLengthCm = inVesselVisitDetails.getVvdVessel().getVesVesselClass().getVesclassLoaCm();
		long shipBerthMin = inBerthLocationCm - (shipLengthCm / 2);
		long shipBerthMax = inBerthLocationCm + (shipLengthCm / 2);

		BerthMarker firstBollard = null;
		BerthMarker lastBollard = null;
		for (double bollardLoc = shipBerthMin; bollardLoc < shipBerthMax; bollardLoc += inDistanceBetweenBollards) {
			// Each bollard is placed at 30000.0, the same value as TEST_BERTH_X_COORDINATE.
			BerthMarker bollard = YardTestUtils.createBollard(inBerth, 30000.0, bollardLoc);
			if (firstBollard == null) {
				firstBollard = bollard;
			}
			lastBollard = bollard;
		}
		// A ship length of zero gives an empty span and fails these assertions.
		Assert.assertNotNull(firstBollard);
		Assert.assertNotNull(lastBollard);

		// The first bollard is used as fore and the last as aft.
		return createVesselVisitBerthingOnQuay(inVesselVisitDetails, inBerth, inBerthLocationCm, inBerth.getAbnName(), firstBollard, lastBollard);
	}

	@NotNull
	public static VesselVisitBerthing createVesselVisitBerthingOnQuay(
			@NotNull VesselVisitDetails inVesselVisitDetails, @NotNull Berth inBerth,
			long inBerthLocationCm, @NotNull String inQuayName, @NotNull BerthMarker inForeBollard,
			@NotNull BerthMarker inAftBollard) {
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(String.format(
					"createVesselVisitBerthingOnQuay(%s,%s,%s,%s,%s,%s)",
					inVesselVisitDetails,
					inBerth,
					inBerthLocationCm,
					inQuayName,
					inForeBollard,
					inAftBollard));
		}

		// Finds or creates the quay in the yard's facility and a starboard berthing from the XPS
		// data source, and corrects the side if an existing berthing had another.
		Yard yard = ContextHelper.getThreadYard();
		Assert.assertNotNull(yard);

		Facility facility = yard.getYrdFacility();
		Assert.assertNotNull(facility);

		Quay quay = Quay.findOrCreateQuay(facility, inQuayName);
		Assert.assertNotNull(quay);

		BerthSideTypeEnum desiredBerthSide = BerthSideTypeEnum.STARBOARD;
		VesselVisitBerthing vesselVisitBerthing = VesselVisitBerthing.findOrCreateBerthing(quay, inVesselVisitDetails, desiredBerthSide, DataSourceEnum.XPS);
		Assert.assertNotNull("VesselVisitBerthing could not be created.", vesselVisitBerthing);

		if (vesselVisitBerthing.getBrthgShipSideTo() != desiredBerthSide) {
			LOGGER.warn("updated berth side of " + vesselVisitBerthing + " from " +
					vesselVisitBerthing.getBrthgShipSideTo() + " to " + desiredBerthSide);
			vesselVisitBerthing.setFieldValue(VesselField.BRTHG_SHIP_SIDE_TO, desiredBerthSide);
		}

		HibernateApi hibernateApi = HibernateApi.getInstance();

		// The berth location and berth position are set and saved before the bollard names and
		// zero offsets, which are then saved again.
		vesselVisitBerthing.updateBrthgBerthLocationCm(inBerthLocationCm);
		LocPosition berthPosition = LocPosition.createLocPosition(yard, inBerth.getAbnName(), null);
		vesselVisitBerthing.updatePosition(berthPosition);

		hibernateApi.saveOrUpdate(vesselVisitBerthing);

		vesselVisitBerthing.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_FORE, inForeBollard.getBhmName());
		vesselVisitBerthing.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_FORE_OFFSET, "0");
		vesselVisitBerthing.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_AFT, inAftBollard.getBhmName());
		vesselVisitBerthing.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_AFT_OFFSET, "0");

		hibernateApi.saveOrUpdate(vesselVisitBerthing);
		return vesselVisitBerthing;
	}

	public static void resetMoveKindAllowedForBin(@NotNull AbstractBin inBin) {
		// Clears all allowed move kinds on the bin's record, if one exists in the thread yard.
		MoveKindAllowed moveKindAllowed =  findMoveKindAllowedByBin(ContextHelper.getThreadYard(), inBin);
		if (moveKindAllowed != null) {
			moveKindAllowed.unsetAllMoveKindsAllowed();
			HibernateApi.getInstance().update(moveKindAllowed);
		}
	}

	@Nullable
	public static WorkInstruction findOrCreateTransferZoneWorkInstruction(
			WorkInstruction inWorkInstruction, QueueTimeWindow inQueueTimeWindow,
			Serializable inFindNearBinGkey, QueueServerClass inQueueServerClass, Che inAgv) throws BizViolation {
		// Asks the control manager for the required transfer WIs for this single WI and returns
		// the first, or null.
		Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
		List<WorkInstruction> tzWiList = getControlManager().findOrCreateRequiredTransferWorkInstruction(
				Arrays.asList(inWorkInstruction),
				inQueueTimeWindow,
				updatedReservations,
				inFindNearBinGkey,
				inQueueServerClass,
				null,
				false,
				null,
				inAgv,
				QueueJob.JobUrgency.UNDEFINED);
		if (tzWiList != null && !tzWiList.isEmpty()) {
			return tzWiList.get(0);
		}
		return null;
	}

	@Nullable
	public static WorkInstruction findOrCreateTransferZoneWorkInstruction(
			WorkInstruction inWorkInstruction, QueueServerClass inQueueServerClass, Che inAgv) throws BizViolation {
		// A WI that already goes to a transfer zone and needs no redecking is returned unchanged.
		if (inWorkInstruction.getWiToPosition() != null
				&& inWorkInstruction.getWiToPosition().isTransferZone()
				&& !ControlUtils.tzRedeckingPreferenceRequiresDecking(null, inWorkInstruction, inQueueServerClass)) {
			return inWorkInstruction;
		}
		// The time window runs from 10 to 20 minutes after now.
		QueueTimeWindow queueTimeWindow = new QueueTimeWindow(
				new Date(ArgoUtils.timeNowMillis() + 600000),
				new Date(ArgoUtils.timeNowMillis() + 1200000));
		return findOrCreateTransferZoneWorkInstruction(inWorkInstruction, queueTimeWindow, 0, inQueueServerClass, inAgv);
	}


	/**
	 * Initialises all the necessary entities to test vessel berthing.
	 *
	 *
	 * @param inBerthName          The name of the berth.
	 * @param inAftBollardName     name of bollard aft or astern of ship bow
	 * @param inForeBollardName    name of bollard fore or forward of ship bow
	 * @param inVesselLengthCm     Length of the vessel (cm).
	 * @param inWqVesselBayLcg     the work queue/instructions location
	 * @return A work queue created from the vessel visit with a fixed position of the provided longitudinal center of gravity value.
	 * @throws BizViolation If the test entities cannot be set up.
	 */
	@NotNull
	public static WorkQueue initializeVesselBerthingWq(final @NotNull String inBerthName,
													   final @NotNull String inAftBollardName,
													   final @NotNull String inForeBollardName,
													   final long inVesselLengthCm,
													   final long inWqVesselBayLcg) throws BizViolation {
		// Fixed names are used for the QC, unit, visit, TP and line operator, so the unit and
		// visit from a previous run are purged first.
		String qcCheName = "QC761";
		String unitId = "TEST0761";
		String cvId = "CV0761";
		String qcTpName = "QC101T";
		String lineOp = "LO761";
		String containerLocation = "010281";

		Che qcChe = initQcChe(qcCheName, qcTpName);

		purgeUnit(unitId);
		purgeCarrierVisit(cvId);

		// The unit is placed in the yard at slot 010281, which also becomes the vessel position of
		// the queue.
		UnitYardVisit uyv = createUnitInYard(unitId, "2200", containerLocation);
		UnitFacilityVisit ufv = uyv.getUyvUfv();

		//Associate the unit to the vessel visit above.
		CarrierVisit vesselVisit = BaseArgoTestCase.createTestVesselVisit(cvId, lineOp, ContextHelper.getThreadFacility());
		ufv.updateObCv(vesselVisit);
		// The visit moves to ARRIVED only from the created or inbound phases.
		if (vesselVisit.getCvVisitPhase() == CarrierVisitPhaseEnum.CREATED ||
				vesselVisit.getCvVisitPhase() == CarrierVisitPhaseEnum.INBOUND) {
			vesselVisit.safelyUpdateVisitPhase(CarrierVisitPhaseEnum.ARRIVED);
		}

		final Yard yard = ContextHelper.getThreadYard();
		Assert.assertNotNull(yard);
		final YardBinModel yardBinModel = YardBinModel.downcast(yard.getYrdBinModel());
		Assert.assertNotNull(yardBinModel);

		// Look up the berth and its bollards in the yard model
		final Berth berth = Berth.findBerthFromModelAndCode(yardBinModel, inBerthName);
		Assert.assertNotNull(berth);

		final BerthMarker aftBollard = BerthMarker.findBollardInYardModelFromName(yardBinModel, inAftBollardName);
		Assert.assertNotNull(aftBollard);

		final BerthMarker foreBollard = BerthMarker.findBollardInYardModelFromName(yardBinModel, inForeBollardName);
		Assert.assertNotNull(foreBollard);

		// The bollards' XY points are mapped to one-dimensional quay offsets, and the berthing
		// starts midway between them.
		final double aftBollardQuayOffsetCm = getBollardOffset(yardBinModel, aftBollard);
		final double foreBollardQuayOffsetCm = getBollardOffset(yardBinModel, foreBollard);

		// berth offset is midway between the two bollards
		final double berthQuayOffsetCm = (aftBollardQuayOffsetCm + foreBollardQuayOffsetCm) / 2.0;
		LogUtils.forceLogAtInfo(LOGGER, String.format("aft(%s) fore(%s) berth(%s) wqVesselLcg(%s)",
			(long)aftBollardQuayOffsetCm,
			(long)foreBollardQuayOffsetCm,
			(long)berthQuayOffsetCm, inWqVesselBayLcg));

		// The visit is made DEEPSEA and its class length is set to inVesselLengthCm.
		final VesselVisitDetails vesselVisitDetails = resolveVesselVisitDetailsAsDeepseaOfLength(vesselVisit, inVesselLengthCm);

		// create vessel-visit-berthing record, the start-position is at mid-berth
		final VesselVisitBerthing vesselVisitBerthing = createVesselVisitBerthingOnQuay(vesselVisitDetails,
			berth,
			(long) berthQuayOffsetCm,
			berth.getAbnName(),
			foreBollard,
			aftBollard);
		Assert.assertNotNull(vesselVisitBerthing);
		LogUtils.forceLogAtInfo(LOGGER, String.format("created vvb(%s)",vesselVisitBerthing));

		// QC POW for the work queue
		final PointOfWork qcPow = PointOfWork.findPointOfWorkByQCCheId(qcChe.getCheId(), yard);
		// The QC POW is the one that ensureQcPointOfWorkCheId linked to the QC CHE.
		Assert.assertNotNull(qcPow);

		// WQ position: vessel slot of the container, door facing aft
		LocPosition vesselPosition = LocPosition.createVesselPosition(vesselVisit, containerLocation, DoorDirectionEnum.AFT.getKey());

		// A discharge queue without twin bays, with the given LCG.
		final WorkQueue testWorkQueue = createWorkQueueForVesselVisit(vesselVisit,
			vesselPosition,
			qcPow,
			false,
			inWqVesselBayLcg, false);
		LogUtils.forceLogAtInfo(LOGGER, String.format("created wq(%s)", testWorkQueue));
		return testWorkQueue;
	}

	public static TruckTransaction setUpRoadMoveForReceival(final Serializable inUyvGkey,
					 final String inTruckId,
					 final String inTzBlockName,
					 final String inTzExchangeLaneName,
					 final String inSlot,
					 final Integer inPosOnTruck) {

		// Links the exchange lane to its area, sets the gate tasks, flushes, and finds or creates
		// the truck visit. It then creates a receive-export transaction at ingate whose notes
		// carry the target slot and exchange area. The resulting WI must be linked to the visit
		// and transaction and go to inSlot.
		Gate gate = RoadTestUtils.findOrCreateTestGate();

		ExchangeArea exchangeArea = ExchangeArea.findOrCreate(inTzBlockName);
		ExchangeLane exchangeLane = ExchangeLane.findOrCreate(inTzExchangeLaneName, exchangeArea);
		Set exchangeAreaLanes = exchangeArea.getXchareaLanes();
		// An area without lanes gets a new set before the lane is added.
		if (exchangeAreaLanes == null) {
			exchangeAreaLanes = new HashSet();
		}
		exchangeAreaLanes.add(exchangeLane);
		exchangeArea.setXchareaLanes(exchangeAreaLanes);

		includeExcludeNecessaryTasksForReceival(gate);

		// flush the task changes above before creating the truck visit
		HibernateApi.getInstance().flush();

		TruckVisitDetails truckVisitDetails = findOrCreateTruckVisit(inTruckId, exchangeLane, exchangeArea);

		LOGGER.info("Created truck visit details for asc road move : "
				+ truckVisitDetails
				+ " gkey =[" + truckVisitDetails.getCvdGkey()
				+ " truckId =[" + truckVisitDetails.getTvdtlsTruckId() + "]"
				+ " and exchangeLane =[" + truckVisitDetails.getTvdtlsExchangeLane() + "]");

		UnitYardVisit uyv = (UnitYardVisit) HibernateApi.getInstance().get(UnitYardVisit.class, inUyvGkey);
		Assert.assertNotNull("UnitYardVisit is null for gkey: " + inUyvGkey, uyv);
		UnitFacilityVisit ufv = uyv.getUyvUfv();
		TruckTransaction truckTransaction;
		try {
			FieldChanges fcs = new FieldChanges();
			fcs.setFieldChange(RoadField.TRAN_CTR_NBR, ufv.getUfvUnit().getUnitId());
			fcs.setFieldChange(RoadField.TRAN_STAGE_ID, "ingate");
			fcs.setFieldChange(RoadField.TRAN_NOTES, "QAPOS#" + inSlot + ";CREATEWI#;QAXAREA#" + exchangeArea.getXchareaId() + ";");
			fcs.setFieldChange(RoadField.TRAN_CTR_TYPE_ID, ufv.getFieldValue(UnitField.UFV_PRIMARY_EQTYPE_ID));
			fcs.setFieldChange(RoadField.TRAN_EXCHANGE_AREA_ID, exchangeArea.getXchareaId());
			fcs.setFieldChange(RoadField.TRAN_CTR_TRUCK_POSITION, inPosOnTruck);

			truckTransaction = RoadTestUtils.createReceiveExportTruckTransaction(truckVisitDetails, fcs);
			Assert.assertEquals("Truck transaction status is not OK", TranStatusEnum.OK,
					truckTransaction.getTranStatus());

			WorkInstruction workInstruction = uyv.getNextWorkInstruction();
			Assert.assertNotNull("Work instruction is null", workInstruction);
			Assert.assertNotNull("Work instruction does not contain a truck visit gkey", workInstruction.getWiTvGkey());
			Assert.assertEquals("Work instruction truck visit gkey does not match the expected truck visit gkey",
					truckVisitDetails.getCvdCv().getCvGkey(), workInstruction.getWiTvGkey());
			Assert.assertNotNull("Work instruction does not contain a truck transaction gkey", workInstruction.getWiTranGkey());
			Assert.assertEquals("Work instruction truck transaction gkey does not match the expected truck transaction gkey",
					truckTransaction.getTranGkey(), workInstruction.getWiTranGkey());
			Assert.assertEquals(inSlot, uyv.getNextWorkInstruction().getWiToPosition().getPosSlot());
			Assert.assertEquals(truckTransaction.getTranExchangeAreaId(), exchangeArea.getXchareaId());

			LOGGER.debug("Created WI for asc road move: " + workInstruction.describeWi());

			return truckTransaction;

		} catch (Exception inException) {
			// Assertion failures are errors and pass this catch unchanged; other exceptions become
			// a BizFailure carrying only their text.
			throw BizFailure.create("Error Creating Transaction [" + inException.toString() + " ]");
		}
	}

	/**
	 * Creates a deliver-import truck transaction that triggers a work instruction for the unit
	 * of the given yard visit.
	 */
	public static TruckTransaction setUpRoadMoveForDelivery(final Serializable inUyvGkey,
					 final String inTruckId,
					 final String inTzBlockName,
					 final String inTzExchangeLaneName,
					 final Integer inPosOnTruck) {

		// Same setup as the receival variant, but with delivery gate tasks and a deliver-import
		// transaction whose notes carry the exchange area without a slot.
		Gate gate = RoadTestUtils.findOrCreateTestGate();

		ExchangeArea exchangeArea = ExchangeArea.findOrCreate(inTzBlockName);
		ExchangeLane exchangeLane = ExchangeLane.findOrCreate(inTzExchangeLaneName, exchangeArea);
		Set exchangeAreaLanes = exchangeArea.getXchareaLanes();
		if (exchangeAreaLanes == null) {
			exchangeAreaLanes = new HashSet();
		}
		exchangeAreaLanes.add(exchangeLane);
		exchangeArea.setXchareaLanes(exchangeAreaLanes);

		includeExcludeNecessaryTasksForDelivery(gate);

		// flush the task changes above before creating the truck visit
		HibernateApi.getInstance().flush();

		TruckVisitDetails truckVisitDetails = findOrCreateTruckVisit(inTruckId, exchangeLane, exchangeArea);

		LOGGER.info("Created truck visit details for asc road move : "
				+ truckVisitDetails
				+ " gkey =[" + truckVisitDetails.getCvdGkey()
				+ " truckId =[" + truckVisitDetails.getTvdtlsTruckId() + "]"
				+ " and exchangeLane =[" + truckVisitDetails.getTvdtlsExchangeLane() + "]");


		UnitYardVisit uyv = (UnitYardVisit) HibernateApi.getInstance().get(UnitYardVisit.class, inUyvGkey);
		Assert.assertNotNull("UnitYardVisit is null for gkey: " + inUyvGkey, uyv);
		UnitFacilityVisit ufv = uyv.getUyvUfv();

		//
		// Create a deliver-import transaction
		//
		try {
			FieldChanges fcs = new FieldChanges();
			// The unit id is set as the assigned container number.
			fcs.setFieldChange(RoadField.TRAN_CTR_NBR_ASSIGNED, ufv.getUfvUnit().getUnitId());
			fcs.setFieldChange(RoadField.TRAN_STAGE_ID, "ingate");
			fcs.setFieldChange(RoadField.TRAN_CTR_TRUCK_POSITION, inPosOnTruck);
			fcs.setFieldChange(RoadField.TRAN_NOTES, "CREATEWI#;QAXAREA#" + exchangeArea.getXchareaId() + ";");
			TruckTransaction truckTransaction = RoadTestUtils.createDeliverImportTruckTransaction(truckVisitDetails, null, fcs);

			WorkInstruction workInstruction = uyv.getNextWorkInstruction();
			Assert.assertNotNull(workInstruction);
			LOGGER.debug("created WI for asc road move: " + workInstruction.describeWi());

			Assert.assertEquals(truckTransaction.getTranExchangeAreaId(), exchangeArea.getXchareaId());

			return truckTransaction;
		} catch (Exception inException) {
			// Same catch behaviour as the receival variant.
			throw BizFailure.create("Error Creating Transaction [" + inException.toString() + " ]");
		}
	}


	public static void assertTaskHandlerExtensionRunsOk(UserContext inUserContext, String inExtensionName, Map<String, Object> inInputMap) {
		// Runs the workflow extension handler with the given properties and requires an OK status.
		Assert.assertNotNull(inUserContext);
		WorkflowExtensionContext context =
				WorkflowExtensionContext.createExtensionContext(inUserContext, inExtensionName);
		context.setWorkflowProperties(inInputMap);
		WorkflowExtensionHandler workflowExtensionHandler = (WorkflowExtensionHandler) PortalApplicationContext.getBean("workflowExtensionHandler");
		WorkflowExtensionResponse response = (WorkflowExtensionResponse) workflowExtensionHandler.invoke(context);
		ExtensionResponseStatus responseStatus = response.getStatus();
		Assert.assertEquals(ExtensionResponseStatus.OK, responseStatus);
	}



	/**
	 * Shorthand to navigate for the equipment that may be present on the given <tt>UnitFacilityVisit</tt>
	 * and return its length
	 *
	 * @param inUnitFacilityVisit - the UFV to introspect to the domain model
	 * @return the unit length (enumerated type)
	 */
	public static EquipBasicLengthEnum getEquipBasicLength(@NotNull UnitFacilityVisit inUnitFacilityVisit) {
		// The unit's primary equipment must exist.
		final Equipment equipment = inUnitFacilityVisit.getUfvUnit().getPrimaryEq();
		Assert.assertNotNull(equipment);
		return equipment.getEqEquipType().getEqtypBasicLength();
	}

	/**
	 * Shorthand to navigate for the equipment that may be present on the given <tt>UnitFacilityVisit</tt>
	 * and return its nominal length
	 *
	 * @param inUnitFacilityVisit - the UFV to introspect to the domain model
	 * @return the nominal length (enumerated type)
	 */
	public static EquipNominalLengthEnum getEquipNomLength(@NotNull UnitFacilityVisit inUnitFacilityVisit) {
		final Equipment equipment = inUnitFacilityVisit.getUfvUnit().getPrimaryEq();
		Assert.assertNotNull(equipment);
		return equipment.getEqEquipType().getEqtypNominalLength();
	}

	/**
	 * Use the nominal length of a unit to lookup it's length in feet unit.
	 *
	 * @param inUnitFacilityVisit - the UFV to introspect to the domain model
	 * @return the nominal length (integer value of either 20,40,45,(or 0 if unknown))
	 */
	public static int getUnitNominalLength(@NotNull UnitFacilityVisit inUnitFacilityVisit) {
		// NOM20 gives 20, NOM40 gives 40, NOM45 gives 45, and any other nominal length gives 0.
		final EquipNominalLengthEnum equipNominalLengthEnum = getEquipNomLength(inUnitFacilityVisit);

		int nominalLength = 0;
		if (EquipNominalLengthEnum.NOM20.equals(equipNominalLengthEnum)) {
			nominalLength = 20;
		} else if (EquipNominalLengthEnum.NOM40.equals(equipNominalLengthEnum)) {
			nominalLength = 40;
		} else if (EquipNominalLengthEnum.NOM45.equals(equipNominalLengthEnum)) {
			nominalLength = 45;
		}
		return nominalLength;
	}

	/**
	 * Utility for inferring the {@link IEciAdapter} type of the provided test
	 * by consulting the java package name of the test-case class.
	 *
	 * @param inTestCase - the test case whose adapter type is inferred
	 * @return the ECI adapter type inferred from the test package name
	 */
	@NotNull
	public static String getInferredTestEciAdapterType(final @NotNull TestCase inTestCase) {
		// Checks the test class name for .tls, .dtls, .autodb and .yardcrane in that order; e.g.
		// com.x.dtls.FooTest gives dtls, because .tls needs a dot right before tls. Anything else
		// gives autodb with a warning.
		final String testClassName = inTestCase.getClass().getName();

		final String testEciAdapterType;
		if (testClassName.contains(".tls")) {
			LOGGER.info("returning TLS for test in tls java package");
			testEciAdapterType = "tls";
		} else if (testClassName.contains(".dtls")) {
			LOGGER.info("returning DTLS for test in tls java package");
			testEciAdapterType = "dtls";
		} else if (testClassName.contains(".autodb")) {
			LOGGER.info("returning AutoDb for test in autodb java package");
			testEciAdapterType = "autodb";
		} else if (testClassName.contains(".yardcrane")) {
			LOGGER.info("returning YARDCRANE for test in autodb java package");
			testEciAdapterType = "yardcrane";
		} else {
			LOGGER.warn("returning AutoDb for test in unknown java package (please consider moving this test into an adapter-specific package)");
			testEciAdapterType = "autodb";
		}
		LogUtils.forceLogAtInfo(LOGGER, String.format("returning ECI Adapter type(%s) for test(%s:%s)",
				testEciAdapterType, testClassName, inTestCase.getName()));
		return testEciAdapterType;
	}

	/**
	 * Resolves to the customary adapter-id for stubbed-mock adapters
	 * @param inEciAdapterType - a valid ECI adapter type, e.g. one of AutoDb,Teams,..
	 * @return the customary adapter-id(used in tests for mimicking existing configurations)
	 */
	@NotNull
	public static String getStandardAdapterId(final @NotNull String inEciAdapterType) {
		// Known types map to the type followed by 1, e.g. autodb gives autodb1; an unknown foo
		// gives foo.unknownAdapterId.
		switch (inEciAdapterType) {
			case "autodb":
				return "autodb1";
			case "teams":
				return "teams1";
			case "tls":
				return "tls1";
			case "dtls":
				return "dtls1";
			case "yardcrane":
				return "yardcrane1";
			default:
				return String.format("%s.unknownAdapterId", inEciAdapterType);
		}
	}


	/**
	 * Installs a mock ECI adapter together with a matching ECI configuration as overrides.
	 *
	 * @param inMockEciAdapterUserContext - the user context assuming the role of the mock client
	 * @param inMockEciAdapterType      - enumerated type string capturing the type of ECI
	 * @param inMockEciAdapterId   - human-friendly name used in correlating derived configuration
	 * @param inEciMessageRouter - message processor handed to the mock adapter
	 * @return a mocked {@link IEciAdapter} complying with the provided type and id
	 */
	public static IEciAdapter enableMockEciConfiguration(final @NotNull UserContext inMockEciAdapterUserContext,
	                                                     final @NotNull String inMockEciAdapterType,
	                                                     final @NotNull String inMockEciAdapterId,
	                                                     final @Nullable IEciMapProcessor<?> inEciMessageRouter) {
		// Leaves the closest available CLTP drive time flag false.
		return enableMockEciConfiguration(inMockEciAdapterUserContext, inMockEciAdapterType, inMockEciAdapterId, inEciMessageRouter, false);
	}

	/**
	 * Installs a mock ECI adapter together with a matching ECI configuration as overrides.
	 *
	 * @param inMockEciAdapterUserContext - the user context assuming the role of the mock client
	 * @param inMockEciAdapterType      - enumerated type string capturing the type of ECI
	 * @param inMockEciAdapterId   - human-friendly name used in correlating derived configuration
	 * @param inEciMessageRouter - message processor handed to the mock adapter
	 * @param inUseClosestAvailableCltp - value of the adapter's useClosestAvailableCltpDriveTime property
	 *
	 * @return a mocked {@link IEciAdapter} complying with the provided type and id
	 *
	 */
	public static IEciAdapter enableMockEciConfiguration(final @NotNull UserContext inMockEciAdapterUserContext,
	                                                     final @NotNull String inMockEciAdapterType,
	                                                     final @NotNull String inMockEciAdapterId,
	                                                     final @Nullable IEciMapProcessor<?> inEciMessageRouter,
														 final boolean inUseClosestAvailableCltp) {

	    // The user id is compared with the same text as MOCK_TEST_USER_ID.
	    final boolean isThisMockTestUser = "-mock-test-user-".equals(inMockEciAdapterUserContext.getUserId());

		if (isThisMockTestUser) {
			LOGGER.info("enableMockEciConfiguration is skipping the waitForEsbContextToStart, due to MOCK_TEST_USER_GKEY");
		} else {
			try {
				// Other users wait up to 60 seconds for the CONTROL ESB context; an interrupt or
				// timeout becomes an IllegalStateException.
				ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.CONTROL, 60_000L);
			} catch (InterruptedException|TimeoutException waitFailureException) {
				final String message = ExceptionUtils.getCaughtThrowableMessage(waitFailureException, "caught");
				throw new IllegalStateException(message, waitFailureException);
			}
		}

		// Every user needs a scope coordinate; blank business coordinates are allowed only for the
		// mock test user.
		final ScopeCoordinates scopeCoordinates = Preconditions.checkNotNull(inMockEciAdapterUserContext.getScopeCoordinate(),
				"inEciUserContext(%s) lacks required scope coordinate", inMockEciAdapterUserContext);

		final String businessCoords = scopeCoordinates.getBusinessCoords();

		// the mock test user is allowed to lack business coordinates
		Preconditions.checkArgument(!StringUtils.isBlank(businessCoords) || isThisMockTestUser,
				"inEciUserContext(%s) lacks required business coordinates",
				inMockEciAdapterUserContext);

		// 1) mock ECI adapter instance
		final IEciAdapter mockEciAdapterInstance = getMockEciAdapter(inMockEciAdapterUserContext, inMockEciAdapterType, inMockEciAdapterId, inEciMessageRouter);

		// base ECI adapter, served alongside the mock adapter
		final IEciAdapter mockBaseEciAdapterInstance = new BaseEciAdapter("base",
				new PropertiesPropertyGettable<>(String.class, createEnabledMockAdapterProperties("base", null)));

		// 2) adapter factory override returning the mock or the base adapter
		final IEciAdapterFactory mockEciAdapterFactory = new IEciAdapterFactory() {
			// The factory returns the mock adapter for its id and the base adapter for base; any
			// other id throws IllegalArgumentException.
			@SuppressWarnings(value = {"unchecked"})
			@Override @NotNull
			public <T extends IEciAdapter> T getEciAdapter(@NotNull Class<T> inAdapterClass,
					@NotNull String inEciAdapterId) throws BizFailure {
				if (inMockEciAdapterId.equals(inEciAdapterId)) {
					return (T) mockEciAdapterInstance;
				} else if ("base".equals(inEciAdapterId)) {
					return (T) mockBaseEciAdapterInstance;
				} else {
					throw new IllegalArgumentException(String.format("unsupported mock ECI adapter(%s,%s)",
							inAdapterClass, inEciAdapterId));
				}
			}
		};

		// 3) configuration override enabling the base and the mock adapters
		LogUtils.forceLogAtInfo(LOGGER, String.format("setting override configuration for mock ECI adapter(%s)", inMockEciAdapterId));

		// The configuration enables the base adapter and the mock adapter, gives the mock its type
		// and business coordinates, and lists both as base,<id>.
		final Properties mockAdapterProperties = new Properties();

		mockAdapterProperties.setProperty(EciConfiguration.getEciPropertyFullName("base", "type"), "base");
		mockAdapterProperties.setProperty(EciConfiguration.getEciPropertyFullName("base", "enabled"), Boolean.TRUE.toString());

		mockAdapterProperties.setProperty(EciConfiguration.getEciPropertyFullName(inMockEciAdapterId, "type"), inMockEciAdapterType);
		mockAdapterProperties.setProperty(EciConfiguration.getEciPropertyFullName(inMockEciAdapterId, "enabled"), Boolean.TRUE.toString());
		mockAdapterProperties.setProperty(EciConfiguration.getEciPropertyFullName(inMockEciAdapterId, "coordinate"), businessCoords);
		// comma separated list of adapter ids
		mockAdapterProperties.setProperty(EciConfiguration.PROPERTY_ECI_ADAPTERS, String.format("%s,%s", "base", inMockEciAdapterId));

		// Sets the mock adapter's closest available CLTP drive time property from the flag.
		mockAdapterProperties.setProperty(EciConfiguration.getEciPropertyFullName(inMockEciAdapterId, "useClosestAvailableCltpDriveTime"),
				String.valueOf(inUseClosestAvailableCltp));

		// Built for the calculated ECI node type.
		final EciConfiguration mockEciConfiguration = new EciConfiguration(EciConfiguration.getCalculatedEciNodeType(), mockAdapterProperties);

		// Both overrides are installed last and stay until disableMockEciConfiguration clears
		// them.
		EciAdapterHelper.setEciAdapterFactoryOverride(mockEciAdapterFactory);
		EciConfigurationHelper.setEciConfigurationOverride(mockEciConfiguration);

		return mockEciAdapterInstance;
	}

    // Cached test component, filled lazily by getMuleTestComponent.
    private static MuleTestComponent _muleTestComponent;

    /**
     * Method disableMockEciConfiguration.
     * Removes any test environment mock-ECI configuration-overrides.
     */
    public static void disableMockEciConfiguration() {
        // Clears both overrides set by enableMockEciConfiguration.
        EciConfigurationHelper.setEciConfigurationOverride(null);
        EciAdapterHelper.setEciAdapterFactoryOverride(null);
    }

    @NotNull
    public static UnitYardVisit createChassisUnitInYard(@NotNull String inChsId, @Nullable String inYardLoc)
            throws BizViolation {
        // Creates the chassis if needed and places it in the yard at the location; the yard visit
        // must exist.
        Chassis chs = findOrCreateTestChs(inChsId);
        UnitFacilityVisit chassisUfv = InventoryTestUtils.createInYardUfv(chs, inYardLoc);
        UnitYardVisit uyv = chassisUfv.getUyvForYard(ContextHelper.getThreadYard());
        Assert.assertNotNull(uyv);
        return uyv;
    }

    /**
     * Find or create a chassis to use for testing
     */
    @Nullable
    public static Chassis findOrCreateTestChs(String inChsNbr) throws BizViolation {
        // A null number returns null. Otherwise equipment type 40CB is created as a chassis type
        // when missing, and the chassis is found or created with testing as data source.
        Chassis chs = null;
        if (inChsNbr != null) {
            String eqTypeId = "40CB";
            EquipType eqType = EquipType.findEquipType(eqTypeId);
            if (eqType == null) {
                eqType = EquipType.createEquipType(eqTypeId, EquipClassEnum.CHASSIS);
            }
            chs = Chassis.findOrCreateChassis(inChsNbr, eqTypeId, DataSourceEnum.TESTING);
        }
        return chs;
    }

    public static void setEcParamValueForPhtSit(String inValue) {
        // The EC parameter helpers write a named EC parameter through the Argo test utilities; the
        // decoupled operations flag is translated to its parameter value first.
        ArgoTestUtil.createOrUpdateEcParameter("PHTSIT", inValue);
    }

    public static void createOrUpdateDecoupledOperationsEcParameter(boolean inIsDecoupledOperations) {
        ArgoTestUtil.createOrUpdateEcParameter("GENCHS", ArgoXpsUtils.translateDecoupleOperationsEcParameter(inIsDecoupledOperations));
    }

    public static void createOrUpdateLoadJobSwapTolerance(int inLoadJobSwapTolerance) {
        ArgoTestUtil.createOrUpdateEcParameter("STRLST", Integer.toString(inLoadJobSwapTolerance));
    }

    public static void createOrUpdateDeckingRowTolerance(int inDeckingRowTolerance) {
        ArgoTestUtil.createOrUpdateEcParameter("ASCDRT", Integer.toString(inDeckingRowTolerance));
    }

    public static void createEcAlarmGeneralNotice(String inEcAlarmCodeExtensionFile, EventEnum inEventEnum, String inCodeExtensionName, LogicalEntityEnum inEntityEnum) {
        // Forwards to the services test utilities.
        ServiceTestUtils.createEcAlarmGeneralNotice(inEcAlarmCodeExtensionFile, inEventEnum, inCodeExtensionName, inEntityEnum);
    }

    /**
     * Utility method to perform an ECI-emulation container handoff. This may be either a producer handoff or a consumer handoff based on the
     * parameter <code>inIsProducer</code>. Use this method to perform container hand-offs when running tests in a test-environment with ECI emulation enabled.
     *
     * @param inTestHelper The test-helper instance for ECI emulation.
     * @param inActor The actor/CHE involved in the container handoff
     * @param inUnitId The ID of the container involved in the handoff
     * @param inHandOffPosition The ECI handoff point on which this container is handed off
     * @param inIsAscynhronous If the handoff is to be performed asynchronously, or synchronously
     * @param inIsProducer True, if the handoff is initiated from a hand-off (producer) perspective, False, if the handoff is initiated from a hand-receive (consumer) perspective
     * @throws TimeoutException
     * @throws InterruptedException
     */
    public static void handOffContainer(EciEmulationTestHelper inTestHelper, @NotNull String inActor, @NotNull String inUnitId, @NotNull String inHandOffPosition, boolean inIsAscynhronous, boolean inIsProducer)
            throws TimeoutException, InterruptedException {

        // Producer or consumer mode is chosen from inIsProducer, and the handoff key is built from
        // the handoff position and the unit id.
        String producerConsumer = inIsProducer ? "HANDOFFMODE_ALWAYS_PRODUCER" : "HANDOFFMODE_ALWAYS_CONSUMER";
        EciEmulationContext emulationContext = inTestHelper.getEciEmulationContext();

        InterThreadValueHandoffManager<String, String> interThreadValueHandoffManager = emulationContext.getActiveObjectHandoffManager();
        String objectHandoffKey = EciEmulationHandshakeUtil.getObjectHandoffKey(inHandOffPosition, inUnitId);

        // The unit ID is relayed as the handed-off value
        interThreadValueHandoffManager.handoff(inActor, objectHandoffKey, inUnitId, inIsAscynhronous, producerConsumer);
    }

    /**
     * Purges the active workflows of the given WorkAssignment, so that a workflow left over from a cancelled
     * WorkAssignment cannot claim its WI in later test steps.
     *
     * @param inWorkAssignment WorkAssignment for which the active workflow is to be purged
     */
    public static void purgeActiveWorkflow(WorkAssignment inWorkAssignment) {
        // Looks up active workflow instances by the WA's entity name and key and purges them; with
        // none it only logs.
        IWorkflowManager wf = (IWorkflowManager) Roastery.getBean("workflowManager");
        List<Serializable> pids = wf.lookupActiveWorkflowInstancesBy(inWorkAssignment.getEntityName(), inWorkAssignment.getPrimaryKey());
        Assert.assertNotNull(pids);
        if (pids.isEmpty()) {
            LOGGER.info("No workflow processes to purge for " + inWorkAssignment.describeWa());
            return;
        }

        LOGGER.info("Purging workflow processes " + StringUtils.join(pids, ",") + " for " + inWorkAssignment.describeWa());
        WorkflowTestUtils.purgeWorkflows(pids);
    }

    /**
     * Places the vessel visit of the WQ on a new berth and optionally generates the ShipBinModel of its vessel class.
     *
     * @param inWq                    to get the CV
     * @param inGenerateShipBinModel whether to generate the ShipBinModel.
     */
    public static void createVVBAndBollards(@NotNull WorkQueue inWq, boolean inGenerateShipBinModel) {
        // The WQ's owner must be a carrier visit. It is placed on a new berth, and the vessel
        // class can get a freshly generated ship bin model.
        CarrierVisit cv = inWq.getOwnerFromLocation();
        Assert.assertNotNull(cv);
        Berth berth = createBerth();
        Assert.assertNotNull(berth);
        placeVesselVisitOnBerth(cv, berth);

        if (inGenerateShipBinModel) {
            VesselVisitDetails vvd = VesselVisitDetails.resolveVvdFromCv(cv);
            Assert.assertNotNull(vvd);
            VesselClass vesselClass = vvd.getVvdVessel().getVesVesselClass();
            Assert.assertNotNull(vesselClass);
            generateShipBinModel(vesselClass);
        }
    }

    /**
     * Convenience method to recreate permanent transfer and background WQs.
     */
    public static void createPermanentYardQueues() {
        // Recreates the transfer and background queues through findOrCreatePermanentQueue.
        findOrCreatePermanentQueue(WorkQueue.getTransferWqName());
        findOrCreatePermanentQueue(WorkQueue.getBackgroundWqName());
    }

    /**
     * Update ground-status of a TZ block
     *
     * @param inTzStackBlock Transfer zone block to be updated
     */
    public static void updateTzBlockGroundStatus(@NotNull StackBlock inTzStackBlock, boolean inIsGround) {
        // Covers every stack in the block's row and column range and creates statuses where
        // missing; no flush.
        List<AbstractStack> tzStacks = inTzStackBlock.findStacksInLogicalArea(
                inTzStackBlock.getMinRow(), inTzStackBlock.getMaxRow(), inTzStackBlock.getMinColumn(), inTzStackBlock.getMaxColumn());

        Assert.assertNotNull(tzStacks);

        for (AbstractStack tzStack : tzStacks) {
            StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(tzStack);
            StackStatusUtils.updateGroundStatus(stackStatus, inIsGround);
        }
    }

    /**
     * Rebuild the cache for the current yard
     *
     * @param inYardKey Yard Key
     */
    public static void rebuildLiveDataCacheForYard(Long inYardKey) {
        // Does not start the JMS broadcast consumers.
        rebuildLiveDataCacheForYard(inYardKey, false);
    }

    /**
     * Rebuild the cache for the current yard
     *
     * @param inYardKey Yard Key
     * @param inInitJmsBroadcastConsumers Whether to initialize the JMS Broadcast Consumers first.
     */
    public static void rebuildLiveDataCacheForYard(Long inYardKey, boolean inInitJmsBroadcastConsumers) {
        // Optionally starts the consumers first, then clears caches for all yards, loads all
        // caches for the given yard, and marks the cache initialized.
        if (inInitJmsBroadcastConsumers) {
            startEsbJmsBroadcastConsumers();
        }
        IYardCacheProvider yardCacheProvider = (IYardCacheProvider) PortalApplicationContext.getBean("yardCacheProvider");
        yardCacheProvider.clearCachesForAllYards();
        yardCacheProvider.getAllCachesForTheYard(inYardKey, true);
        yardCacheProvider.markCacheAsInitialized();
    }

    /**
     * Starts the EsbJmsBroadcastConsumer. Used when using JMS to broadcast events.
     */
    public static void startEsbJmsBroadcastConsumers() {
        // Initialises the JMS broadcast consumer bean.
        EsbJmsBroadcastConsumer esbJmsBroadcastConsumer = (EsbJmsBroadcastConsumer) PortalApplicationContext.getBean("esbJmsBroadcastConsumer");
        esbJmsBroadcastConsumer.initializeJmsBroadcastConsumer();
    }

    public static final String XRAY_BLOCK_NAME = "XRY";
    // These shift names match the ones createWorkQueueForVesselVisit uses, and
    // DEFAULT_VESSEL_CLASS_ID matches setupDefaultVesselClass.
    public static final String WORK_SHIFT_NAME_LOAD = "UnitLoad";
    public static final String WORK_SHIFT_NAME_DISCH = "UnitDsch";
    public static final String DEFAULT_VESSEL_CLASS_ID = "DEEPSEA";

    // Static helpers only; no instances.
    private ControlTestUtils() {}

    /**
     * Class WaitForEvent.  This is used to wait for specific events.  Usually we'll wait for ECEvents but the
     * type of event to wait on is configurable.
     *
     */
    private static class WaitForEvent {
        /**
         * Completed with true by the callback; isEventFound reads it with the wait time.
         */
        private SimpleFuture<Boolean> _simpleFuture = new SimpleFuture<Boolean>();
        /**
         * Wait time in seconds, set by the wait methods just before waiting.
         */
        private long _waitTime;

        /**
         * Callback registered with the Mule test component for this waiter's lifetime.
         */
        private EventCallback _eventCallback;

        WaitForEvent(@NotNull String inEventKey, long inCheId, long inCheGkey, @NotNull String inEcEventType, @Nullable Long inEventTypeGkey, @NotNull WaitForEventClassEnum inEventClassEnum) {
            // Registering the callback also activates the test component.
            _eventCallback = newWaitForEventCallback(inEventKey, inCheId, inCheGkey, inEcEventType, inEventTypeGkey, inEventClassEnum);
            getMuleTestComponent().addEventCallback(_eventCallback);
            getMuleTestComponent().setActive(true);
        }

        /**
         * Method isEventFound waits up to the wait time (in seconds) for the event.
         * @return true if the event was found.
         */
        public boolean isEventFound() {
            // A null value, e.g. when nothing arrives in time, counts as not found.
            Boolean booleanValue = _simpleFuture.getValue(_waitTime, TimeUnit.SECONDS);
            return booleanValue != null && booleanValue.booleanValue();
        }

        /**
         * Method destroy destroys any resources.
         */
        public void destroy() {
            // The callback is removed before the future is cleared; a second destroy fails the
            // assertion when assertions are on.
            assert (_eventCallback != null);
            getMuleTestComponent().removeEventCallback(_eventCallback);
            _eventCallback = null;
            _simpleFuture = null;
        }

        /**
         * Sets the simple future value.
         * @param inSimpleFuture The boolean value.
         */
        public void setSimpleFuture(boolean inSimpleFuture) {
            // Called from the bus callback thread.
            _simpleFuture.setValue(inSimpleFuture);
        }

        /**
         * Sets the wait time.
         *
         * @param inWaitTime the time to wait until fetch results.
         */
        public void setWaitTime(long inWaitTime) {
            _waitTime = inWaitTime;
        }
    }

    /**
     * Builds the properties of an enabled mock ECI adapter.
     *
     * @param inEciAdapterType  The ECI adapter type.
     * @param inCoordinates the adapter coordinates, if any.
     * @return a set of ECI/Che adapter properties, to be pushed into EC configuration.
     */
    @NotNull
    private static Properties createEnabledMockAdapterProperties(@NotNull String inEciAdapterType, @Nullable String inCoordinates) {

        // E.g. type base gives class mockbase, type base and enabled true; coordinates are added
        // only when given.
        Properties mockBaseEciAdapterProperties = new Properties();
        mockBaseEciAdapterProperties.setProperty("class", String.format("mock%s", inEciAdapterType));
        mockBaseEciAdapterProperties.setProperty("type", inEciAdapterType);
        mockBaseEciAdapterProperties.setProperty("enabled", String.valueOf(true));
        if (inCoordinates != null) {
            mockBaseEciAdapterProperties.setProperty("coordinate", inCoordinates);
        }

        return mockBaseEciAdapterProperties;
    }

    private static void generateShipBinModel(@NotNull VesselClass inVesselClass) {

        // The ship bin model is named after the vessel class name, filled with defaults and given
        // ancestors for all descendants, then set on the class and saved.
        ShipBinModel shipBinModel = ShipBinModel.findOrCreateShipBinModel(inVesselClass.getVesclassName());
        TestShipBinGenerator generator = new TestShipBinGenerator();
        generator.fillShipBinModelWithDefault(shipBinModel);
        AbstractBin.generateBinAncestorsForAllDescendants(shipBinModel.getAbnGkey(), MessageCollectorFactory.createMessageCollector());
        inVesselClass.setFieldValue(VesselField.VESCLASS_BIN_MODEL, shipBinModel.getAbnGkey());
        HibernateApi.getInstance().saveOrUpdate(inVesselClass);
    }

    @Nullable
    private static MoveKindAllowed findMoveKindAllowedByBin(@NotNull Yard inYard, AbstractBin inBin) {
        // Returns the first record for the bin in the yard, or null.
        DomainQuery dq = QueryUtils.createDomainQuery("MoveKindAllowed");
        dq.addDqPredicate(PredicateFactory.eq(ArgoField.MOVEKINDALLOWED_YARD, inYard.getYrdGkey()));
        dq.addDqPredicate(PredicateFactory.eq(ArgoField.MOVEKINDALLOWED_BIN, inBin.getPrimaryKey()));

        List<MoveKindAllowed> moveKindAllowedList = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

        return !moveKindAllowedList.isEmpty() ? moveKindAllowedList.get(0) : null;
    }

    private static synchronized MuleTestComponent getMuleTestComponent() {
        // Synchronized, so concurrent first calls share one cached component.
        if (_muleTestComponent == null) {
            _muleTestComponent = EventBusTestUtils.getTestComponent();
        }
        return _muleTestComponent;
    }

    /**
     * Looks up a CHE for dispatch. The CHE must exist, be automated and be idle.
     * @param inCheShortName the short name of the CHE.
     * @return the CHE entity.
     */
    private static Che getAutomatedCheForDispatch(String inCheShortName) {
        // Checks existence, automation and idle job step in that order, each failure with its own
        // BizFailure.
        Che che = Che.findCheByShortNameProxy(inCheShortName);
        if (che == null) {
            throw BizFailure.create("Che " + inCheShortName + " not found");
        }
        if (!che.isAutomatedChe()) {
            throw BizFailure.create("Disallowed dispatch of non-automated Che " + inCheShortName + " (kind " + che.getCheKindEnum().getName() + ")");
        }
        if (che.getCheJobStepStateEnum() != CheJobStepStateEnum.IDLE) {
            throw BizFailure.create(che.getCheShortName() + " has job step state " + che.getCheJobStepStateEnum().getName());
        }
        return che;
    }

    /**
     * Purge the EC events, work assignments and CHE zones of the specified CHEs, clear the CHE references of work
     * instructions, delete drive-instructions and reset the CHEs' last known position and max weight.
     * @param inCheShortNames the set of CHE short names to purge; null short name entries are tolerated.
     */
    private static void purgeChesByShortNames(@NotNull String... inCheShortNames) {

        // Deletes the EC events of the named CHEs and all transfer time history. Then, for the
        // named CHEs that are active, it clears CHE references on WIs, deletes drive instructions,
        // their WAs and zones, and resets position and maximum weight.
        HibernateApi hibernateApi = HibernateApi.getInstance();

        // Delete EC Events of the given CHEs
        DomainQuery dqDelEcEvent = QueryUtils.createDomainQuery("EcEvent");
        com.talbero.framework.portal.query.Disjunction disjunctionDelEcEvent = PredicateFactoryBase.disjunction();
        for (String cheShortName : inCheShortNames) {
            if (cheShortName != null) {
                disjunctionDelEcEvent.add(PredicateFactory.eq(ArgoField.ECEVENT_CHE_NAME, cheShortName));
            }
        }
        dqDelEcEvent.addDqPredicate(disjunctionDelEcEvent);
        hibernateApi.deleteByDomainQuery(dqDelEcEvent);

        purgeAllTransferTimeHistoryRecords();

        // Only active CHEs are resolved; names without an active CHE are logged at debug and
        // skipped.
        Collection<Che> ches = new ArrayList<Che>(inCheShortNames.length);
        for (String cheShortName : inCheShortNames) {
            Che che;
            if (cheShortName == null) {
                che = null;
            } else {
                DomainQuery query1 = QueryUtils.createDomainQuery("Che")
                        .addDqPredicate(PredicateFactory.eq(ArgoField.CHE_SHORT_NAME, cheShortName));
                query1.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
                che = (Che)hibernateApi.getUniqueEntityByDomainQuery(query1);
                if (che != null) {
                    ches.add(che);
                }
            }

            if (che == null) {
                LOGGER.debug(String.format("purgeChesByShortNames could not find CHE(%s)", cheShortName));
            }
        }

        // With no CHE found, only the event and history deletes above have happened.
        if (ches.isEmpty()) {
            return;
        }

        // The WI query matches any WI with an ITV or CHE assignment, ITV, CHE or nominated CHE
        // set, not only those of the named CHEs, and clears those five references in one batch
        // update.
        DomainQuery wiQuery = QueryUtils.createDomainQuery("WorkInstruction")
                .addDqPredicate(PredicateFactoryBase.disjunction()
                        .add(PredicateFactory.isNotNull(MovesField.WI_ITV_WORK_ASSIGNMENT))
                        .add(PredicateFactory.isNotNull(MovesField.WI_CHE_WORK_ASSIGNMENT))
                        .add(PredicateFactory.isNotNull(MovesField.WI_ITV))
                        .add(PredicateFactory.isNotNull(MovesField.WI_CHE))
                        .add(PredicateFactory.isNotNull(MovesField.WI_NOMINATED_CHE)));
        FieldChanges fcs = new FieldChanges();
        fcs.setFieldChange(MovesField.WI_ITV_WORK_ASSIGNMENT, null);
        fcs.setFieldChange(MovesField.WI_CHE_WORK_ASSIGNMENT, null);
        fcs.setFieldChange(MovesField.WI_ITV, null);
        fcs.setFieldChange(MovesField.WI_CHE, null);
        fcs.setFieldChange(MovesField.WI_NOMINATED_CHE, null);
        Serializable[] wiGkeys = hibernateApi.findPrimaryKeysByDomainQuery(wiQuery);
        hibernateApi.batchUpdate("WorkInstruction", wiGkeys, fcs);

        hibernateApi.flush();

        // Deletes every drive instruction in the table.
        DomainQuery diQuery = QueryUtils.createDomainQuery("DriveInstruction");
        hibernateApi.deleteByDomainQuery(diQuery);

        hibernateApi.flush();

        // Delete CHE work assignments, if CHEs were specified
        if (!ches.isEmpty()) {
            // WAs are selected by any of the named CHEs' gkeys.
            DomainQuery dqDelWas = QueryUtils.createDomainQuery("WorkAssignment");
            com.talbero.framework.portal.query.Disjunction disjunctionDelWas = PredicateFactoryBase.disjunction();
                for (Che che : ches) {
                    disjunctionDelWas.add(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_CHE, che.getCheGkey()));
                }
            dqDelWas.addDqPredicate(disjunctionDelWas);

            hibernateApi.deleteByDomainQuery(dqDelWas);
            hibernateApi.flush();
        }

        // Delete the CHE zones of the test CHEs
        if (!ches.isEmpty()) {
            // Zones are matched by CHE id, in every yard.
            DomainQuery dqDelCzs = QueryUtils.createDomainQuery("CheZone");
            com.talbero.framework.portal.query.Disjunction disjunctionDelCzs = PredicateFactoryBase.disjunction();
                for (Che che : ches) {
                    disjunctionDelCzs.add(PredicateFactory.eq(ArgoField.CHEZONE_CHE_ID, che.getCheId()));
                }
            dqDelCzs.addDqPredicate(disjunctionDelCzs);

            hibernateApi.deleteByDomainQuery(dqDelCzs);
            hibernateApi.flush();
        }

        // reset lastknown loc,pos
        for (Che che : ches) {
            // Resets each CHE's last known position to the LOST yard slot.
            resetCheLastKnownLocPos(che);
        }

        // Restore test CHEs to default max weight
        for (Che che : ches) {
            resetCheMaxWeight(che);
        }

        hibernateApi.flush();
    }

    @NotNull
    private static String getWaitForEventKey(@NotNull String inCheShortName, @NotNull String inEcEventType, @Nullable Long inEventTypeGkey) {
        // E.g. CHE A01 and event LIFT give A01:LIFT; with gkey 42 the key is A01:LIFT:42.
        StringBuilder eventKey = new StringBuilder (inCheShortName + ":" + inEcEventType);
        if (inEventTypeGkey != null) {
            eventKey.append(":" + inEventTypeGkey);
        }

        return eventKey.toString();
    }

	/**
	 * Creates a callback that completes the waiter registered under the event key once a matching bus event arrives.
	 */
	@NotNull
	private static EventCallback newWaitForEventCallback(@NotNull String inEventKey, @NotNull Long inCheId,
														 @NotNull Long inCheGkey, @NotNull String inEventType,
														 @Nullable Long inEventTypeGkey,
														 @NotNull WaitForEventClassEnum inEventClassEnum) {
		// Rejects event classes outside the three known ones before building the callback.
		if (inEventClassEnum != WaitForEventClassEnum.EC_EVENT
				&& inEventClassEnum != WaitForEventClassEnum.ECI_EVENT
				&& inEventClassEnum != WaitForEventClassEnum.SERVICE_EVENT) {
			throw BizFailure.create("unrecognized inEventClassEnum: " + inEventClassEnum);
		}
		return new EventCallback() {
			public void eventReceived(MuleEventContext inContext, Object inComponent) {
				// Messages without a payload that is a bus event are ignored.
				MuleMessage message = inContext.getMessage();
				if (message == null) {
					return;
				}
				Object messagePayload = message.getPayload();
				if (!(messagePayload instanceof IBusEvent)) {
					return;
				}
				IBusEvent busEvent = (IBusEvent) messagePayload;
				if (inEventClassEnum == WaitForEventClassEnum.EC_EVENT) {
					// EC events must carry this CHE id and the event type as their description.
					if (!inCheId.equals(busEvent.getFieldValue(ArgoField.ECEVENT_CHE_ID))) {
						return;
					}
					if (!inEventType.equals(busEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION))) {
						return;
					}
				} else if (inEventClassEnum == WaitForEventClassEnum.SERVICE_EVENT) {
					// Service events need the event type gkey; only creations of Event entities
					// applied to this CHE's gkey with that event type count.
					assert inEventTypeGkey != null;
					// only newly created service events recorded against this CHE
					if (!busEvent.getEventType().equals(BusEventTypeEnum.DB_ENTITY_CREATED.getKey())
							|| !"Event".equals(busEvent.getPrimaryEntityName())) {
						return;
					}
					LogicalEntityEnum evtAppliedToClass = (LogicalEntityEnum) busEvent.getFieldValue(ServicesField.EVNT_APPLIED_TO_CLASS);
					Long evtAppliedToPrimaryKey = (Long) busEvent.getFieldValue(ServicesField.EVNT_APPLIED_TO_PRIMARY_KEY);
					if (evtAppliedToClass != LogicalEntityEnum.CHE || !inCheGkey.equals(evtAppliedToPrimaryKey)) {
						return;
					}
					Long eventType = (Long) busEvent.getFieldValue(ServicesField.EVNT_EVENT_TYPE);
					if (!eventType.equals(inEventTypeGkey)) {
						return;
					}
				} else {
					if (inEventClassEnum != WaitForEventClassEnum.ECI_EVENT) {
						LOGGER.error("unrecognized inEventClassEnum: " + inEventClassEnum);
						return;
					}
					// ECI events match on the bus event type alone, without a CHE check.
					if (!inEventType.equals(busEvent.getEventType())) {
						return;
					}
				}
				// The waiter is looked up when the event arrives, so a waiter already removed is
				// simply not completed.
				WaitForEvent waitEcEvent = WAIT_FOR_EVENT_MAP.get(inEventKey);
				if (waitEcEvent != null) {
					waitEcEvent.setSimpleFuture(true);
				}
			}
		};
	}

	@NotNull
	private static UnitFinder getUnitFinder() {
		// Bean looked up on each call.
		return (UnitFinder) Roastery.getBean("unitFinder");
	}

	@NotNull
	private static IArgoYardUtils getArgoYardUtils() {
		return (IArgoYardUtils) Roastery.getBean("argoYardUtils");
	}

	private static void addWiToCheUnitAssignments(
			List<CheUnitAssignment> inCheUnitAssignments, WorkInstruction inWi) {
		// Vessel load and discharge WIs, and their twin, get an estimated move time of now when it
		// is blank; each change is saved and flushed at once.
		if (WiMoveKindEnum.VeslDisch == inWi.getWiMoveKind()
				|| WiMoveKindEnum.VeslLoad == inWi.getWiMoveKind()) {
			if (inWi.getWiEstimatedMoveTime() == null) {
				LOGGER.warn("populating the blank est.move time upon manual dispatch of " + inWi.describeWi());
				inWi.setEstimatedMoveTime(getEstimatedMoveTime());
				HibernateApi.getInstance().saveOrUpdate(inWi);
				HibernateApi.getInstance().flush();
			}

			WorkInstruction twinWi = inWi.getTwinCompanion(true);
			if (twinWi != null && twinWi.getWiEstimatedMoveTime() == null) {
				LOGGER.warn("populating the blank est.move time upon manual dispatch of twin of " + twinWi.describeWi());
				twinWi.setEstimatedMoveTime(getEstimatedMoveTime());
				HibernateApi.getInstance().saveOrUpdate(twinWi);
				HibernateApi.getInstance().flush();
			}

		}
		// The unit assignment uses the WI's to-position and the asynchronous transfer request type
		// with false.
		CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(inWi.getWiUyv().getUyvGkey(),
							inWi.getWiToPosition(),
							QueueServerClass.getAsynchronousTransferTypeRequest(false));
		inCheUnitAssignments.add(cheUnitAssignment);
	}

	private static void extractWqBayAndDeck(
			LocPosition inVesselPosition,
			boolean inIsTwinQueue,
			StringBuilder inOutVslBay,
			StringBuilder inOutVslDeck) {
		// Both builders are cleared first, so the outputs hold only this slot's bay and deck.
		inOutVslBay.setLength(0);
		inOutVslDeck.setLength(0);

		Assert.assertEquals(LocTypeEnum.VESSEL, inVesselPosition.getPosLocType());

		String vslSlot = inVesselPosition.getPosSlot();
		// Slots of three characters or more give their first two characters as bay.
		if (vslSlot != null && vslSlot.length() > 2) {
			String bay = vslSlot.substring(0, 2);
			// For twin queues, a second bay digit of 1 or 3 becomes 2 and 5 or 7 becomes 6, e.g.
			// bay 11 gives 12 and 07 gives 06.
			if(inIsTwinQueue) { // make it twin 20' (12, 16, etc)
				char bayChar = bay.charAt(1);
				switch (bayChar) {
					case '1':
					case '3': {
						bayChar = '2';
						break;
					}
					case '5':
					case '7': {
						bayChar = '6';
						break;
					}
					default: {
						break;
					}
				}
				bay = bay.substring(0,1)+bayChar;
			}
			inOutVslBay.append(bay);
			// tiers 8x and 9x go to deck A, all others to deck B
			if (vslSlot.length() == 6) {
				// Only six-character slots set a deck: a fifth character of 8 or 9 gives A, e.g.
				// 110282; otherwise B, e.g. 110202.
				char tier = vslSlot.charAt(4);
				if (tier == '8' || tier == '9') {
					inOutVslDeck.append("A");
				} else {
					inOutVslDeck.append("B");
				}
			}
		}
		// fall back to bay "99" and deck "A" when nothing could be extracted
		if (inOutVslBay.length() == 0) {
			// When nothing was extracted the bay is 99 and the deck A; e.g. a null slot gives 99
			// and A, and a four-character slot keeps its bay with deck A.
			inOutVslBay.append("99");
		}
		if (inOutVslDeck.length() == 0) {
			inOutVslDeck.append("A");
		}
	}


	private static PointOfWork createPointOfWork(String inPoolName,
												 Yard inYard) {
		// The parameter holds the POW name. The POW gets the yard and a generated pkey, and is
		// saved without a flush.
		PointOfWork pointOfWork = new PointOfWork();
		pointOfWork.setPointofworkYard(inYard);
		pointOfWork.setPointofworkPkey(getPowPkey(inYard.getYrdGkey()));
		pointOfWork.setPointofworkName(inPoolName);

		HibernateApi.getInstance().save(pointOfWork);
		return pointOfWork;
	}

	private static Long getPowPkey(Long inYrdGkey) {
		// Generates the next POW pkey scoped to the yard.
		return XpsPkeyGenerator.generate(10, "PointOfWork", ArgoField.POINTOFWORK_PKEY, ArgoField.POINTOFWORK_YARD, inYrdGkey);
	}

	public static CheZone createCheZone(Che inChe, BlockRange inBlockRange) {
		// Copies the CHE id, block name and the row and column bounds of the range into the zone,
		// with the CHE's yard and a generated per-yard pkey, and saves it without a flush.
		Yard yard = inChe.getCheYard();

		CheZone zone = new CheZone();
		zone.setChezoneCheId(inChe.getCheId());
		zone.setChezoneSelBlock(inBlockRange.getBrBlock().getBlockName());
		zone.setChezoneOrdFirstRow(inBlockRange.getBrFirstRowIndex().longValue());
		zone.setChezoneOrdLastRow(inBlockRange.getBrLastRowIndex().longValue());
		zone.setChezoneOrdFirstColumn(inBlockRange.getBrFirstColumnIndex().longValue());
		zone.setChezoneOrdLastColumn(inBlockRange.getBrLastColumnIndex().longValue());
		zone.setChezoneYard(yard);
		zone.setChezonePkey(getCheZonePkey(yard.getYrdGkey()));

		HibernateApi.getInstance().save(zone);

		return zone;
	}

	private static Long getCheZonePkey(Long inYrdGkey) {
		return XpsPkeyGenerator.generate(39, "CheZone", ArgoField.CHEZONE_PKEY, ArgoField.CHEZONE_YARD, inYrdGkey);
	}

	@NotNull
	private static Date getEstimatedMoveTime() {
		// Current time.
		Calendar calendar = Calendar.getInstance();
		return calendar.getTime();
	}

	/**
	 * Gets graph for the test yard
	 *
	 * @return Graph - graph for the test yard
	 */
	@NotNull
	private static Graph getGraph() {
		// Finds or creates the PRIMARY graph of the current yard bin model.
		YardBinModel yardBinModel = getYardBinModel();
		return Graph.findOrCreateGraph(yardBinModel, "PRIMARY");
	}

	/**
	 * Creates a default mock eci adapter and sets the mock adapter type and mock adapter user context.
	 *
	 * @param inMockEciAdapterUserContext User context for the mock adapter.
	 * @param inMockEciAdapterType Adapter type. Values with known field transformers are: "autodb", "teams", "tls", "dtls", "yardcrane"
	 * @param inMockEciAdapterId Adapter Id
	 * @param inEciMessageRouter Optional mock eci message router.
	 * @return Returns the mocked ECI Adapter object.
	 */
	@NotNull
	private static IEciAdapter getMockEciAdapter(@NotNull UserContext inMockEciAdapterUserContext,
												 @NotNull String inMockEciAdapterType,
												 @NotNull String inMockEciAdapterId,
												 @Nullable IEciMapProcessor<?> inEciMessageRouter) {
		// autodb and teams share the AutoDb transformers; tls, dtls and yardcrane use their own;
		// any other type leaves both transformer names unset.
		String inboundTransformerName = null;
		String outboundTransformerName = null;
		switch (inMockEciAdapterType) {
			case "autodb":
			case "teams": {
				inboundTransformerName = "DefaultAutoDbToN4FieldTransformer";
				outboundTransformerName = "DefaultN4ToAutoDbFieldTransformer";
				break;
			}
			case "tls": {
				inboundTransformerName = "DefaultTlsToN4FieldTransformer";
				outboundTransformerName = "DefaultN4ToTlsFieldTransformer";
				break;
			}
			case "dtls": {
				inboundTransformerName = "DefaultDtlsToN4FieldTransformer";
				outboundTransformerName = "DefaultN4ToDtlsFieldTransformer";
				break;
			}
			case "yardcrane": {
				inboundTransformerName = "DefaultYcToN4FieldTransformer";
				outboundTransformerName = "DefaultN4ToYcFieldTransformer";
				break;
			}
		}

		// The adapter's properties mark it enabled with the user's business coordinates, and it
		// returns the given user context.
		AbstractEciAdapter procExecAdapter = new AbstractEciAdapter(inMockEciAdapterId,
				new PropertiesPropertyGettable<>(String.class, createEnabledMockAdapterProperties(inMockEciAdapterType, inMockEciAdapterUserContext.getScopeCoordinate().getBusinessCoords()))) {
			@Override
			public UserContext getUserContext() {
				return inMockEciAdapterUserContext;
			}

			@Override
			@NotNull
			public IEciMapProcessor<?> getEciMessageRouter() {
				// The given router is used when present, else the adapter's default router.
				if (inEciMessageRouter != null) {
					return inEciMessageRouter;
				}
				return super.getEciMessageRouter();
			}
		};
		if (inboundTransformerName != null) {
			procExecAdapter.setInboundFieldTransformerName(inboundTransformerName);
		}
		if (outboundTransformerName != null) {
			procExecAdapter.setOutboundFieldTransformerName(outboundTransformerName);
		}
		return procExecAdapter;
	}

	public static void includeExcludeNecessaryTasksForReceival(Gate inGate) {
		// Ingate receive-export tasks plan the unit into the yard, create the container visit and
		// place it on the truck. The exchange lane is assigned on submit, the truck visit document
		// task is excluded, and on yard arrival the lane is reported and the area's WIs are
		// activated.
		RoadTestUtils.includeTask(inGate, false, "ingate", TranSubTypeEnum.RE, "PlanUnitIntoYard", (String[][]) null);
		RoadTestUtils.includeTask(inGate, false, "ingate", TranSubTypeEnum.RE, "CreateContainerVisit", (String[][]) null);
		RoadTestUtils.includeTask(inGate, false, "ingate", TranSubTypeEnum.RE, "PlaceContainerOnTruck", (String[][]) null);
		RoadTestUtils.includeTask(inGate, false, "ingate", "AssignExchangeLane", (String[][]) null, GateTaskTimingEnum.ON_SUBMIT);

		RoadTestUtils.excludeTask(inGate, false, "ingate", "CreateTruckVisitDocument", GateTaskTimingEnum.ON_SUBMIT);

		// tasks which will enable active WIs for this area
		RoadTestUtils.includeTask(inGate, false, "yard", "NotifyXpsOfExchangeLane", (String[][]) null, GateTaskTimingEnum.ON_ARRIVAL);
		RoadTestUtils.includeTask(inGate, false, "yard", "ActivateWorkInstructionsForArea", (String[][]) null, GateTaskTimingEnum.ON_ARRIVAL);
	}

	public static void includeExcludeNecessaryTasksForDelivery(Gate inGate) {
		// Ingate deliver-import tasks select the import container and confirm delivery; the other
		// tasks match the receival setup.
		RoadTestUtils.includeTask(inGate, false, "ingate", TranSubTypeEnum.DI, "SelectImportContainer", (String[][]) null);
		RoadTestUtils.includeTask(inGate, false, "ingate", TranSubTypeEnum.DI, "ConfirmDelivery", (String[][]) null);
		RoadTestUtils.includeTask(inGate, false, "ingate", "AssignExchangeLane", (String[][]) null, GateTaskTimingEnum.ON_SUBMIT);

		RoadTestUtils.excludeTask(inGate, false, "ingate", "CreateTruckVisitDocument", GateTaskTimingEnum.ON_SUBMIT);

		// tasks which will enable active WIs for this area
		RoadTestUtils.includeTask(inGate, false, "yard", "NotifyXpsOfExchangeLane", (String[][]) null, GateTaskTimingEnum.ON_ARRIVAL);
		RoadTestUtils.includeTask(inGate, false, "yard", "ActivateWorkInstructionsForArea", (String[][]) null, GateTaskTimingEnum.ON_ARRIVAL);
	}

	private static TruckVisitDetails findOrCreateTruckVisit(String inTruckId, ExchangeLane inExchangeLane, ExchangeArea inExchangeArea) {
		// Creates or finds the truck visit at gate TEST_GATE, with next stage ingate, the truck id
		// and the lane. Any exception becomes a BizFailure, and the visit's status must be OK.
		TruckVisitDetails truckVisitDetails = null;
		FieldChanges fcs = new FieldChanges();
		fcs.setFieldChange(RoadField.GATE_ID, "TEST_GATE");
		fcs.setFieldChange(RoadField.TVDTLS_NEXT_STAGE_ID, "ingate");
		fcs.setFieldChange(RoadField.TVDTLS_TRUCK_ID, inTruckId);
		fcs.setFieldChange(RoadField.TVDTLS_EXCHANGE_LANE, inExchangeLane.getLaneGkey());

		try {
			truckVisitDetails = RoadTestUtils.findOrCreateTruckVisit(inTruckId, null, fcs);
		} catch (Exception e) {
			String message = "Error Creating Truck Visit [" + e.toString() + " ]";
			LOGGER.error(message, e);
			throw BizFailure.create(message);
		}

		Assert.assertNotNull(truckVisitDetails);
		Assert.assertEquals("Truck visit details status is not OK", TruckVisitStatusEnum.OK, truckVisitDetails.getTvdtlsStatus());

		return truckVisitDetails;
	}

	/**
	 * Create an entry for a hold on a unit.
	 *
	 * @param inHoldEventType the event type on which to place the hold
	 * @param inUnitId  the unit to place the hold on
	 * @throws BizViolation
	 */
	public static void createHoldForUnit(String inHoldEventType, String inUnitId) throws BizViolation {
		// Forwards to the inventory test utilities.
		InventoryTestUtils.createHoldForUnit(inHoldEventType, inUnitId);
	}

	/**
	 * @param inHoldEventType the event type whose hold you want to release
	 * @param inUnitId        the unit id that you want to release the hold for
	 */
	public static void releaseHoldOnUnit(String inHoldEventType, String inUnitId) throws BizViolation {
		// get the unit
		Unit unit = getUnitFinder().findActiveUnit(ContextHelper.getThreadComplex(), Container.findContainer(inUnitId));
		// release it from hold
		ServicesManager sm = (ServicesManager) Roastery.getBean("servicesManager");
		// Ensures the hold flag type and a simple hold service rule for the event exist, then
		// applies a permission for that flag to the unit.
		FlagType flagType = FlagType.findOrCreateFlagType("HOLD_" + inHoldEventType, "test unit hold", FlagPurposeEnum.HOLD, false, LogicalEntityEnum.UNIT);
		EventType eventType = EventType.findEventType(inHoldEventType);
		ServiceRule.findOrCreateServiceRule(inHoldEventType + "_HOLD_RULE", ServiceRuleTypeEnum.SIMPLE_HOLD, null, null, eventType, flagType, null);
		sm.applyPermission(flagType.getFlgtypId(), unit, null, null, true);
	}

	/**
	 * @param inHoldEventType the event type on which you want to check for a hold
	 * @param inUnitId        the unit id that you want to see if a hold is on
	 * @return boolean true if hold exists, false otherwise
	 */
	public static boolean holdExistsForUnit(String inHoldEventType, String inUnitId) {
		// get the unit
		Unit unit = getUnitFinder().findActiveUnit(ContextHelper.getThreadComplex(), Container.findContainer(inUnitId));
		// returns true if a hold exists
		ServicesManager sm = (ServicesManager) Roastery.getBean("servicesManager");
		// A hold exists when the services manager does not allow the event for the unit.
		EventType eventType = EventType.findEventType(inHoldEventType);
		return !sm.isEventAllowed(eventType, unit);
	}

	@Deprecated
	public static String getTestSettingsForCheWeightLimits() {
		// Forwards to the inventory test utilities.
		return InventoryTestUtils.getTestSettingsForCheWeightLimits();
	}

	public static void assignTzAssociationGroup() {
		// Each TZ association without a group gets its stowage block's name as group, and its TZ
		// block type becomes straddle TZ; the changes are flushed.
		YardBinModel model = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());
		List<TransferZoneAssociation> associations = TransferZoneAssociation.findAllTransferZoneAssociationsForYardModel(model);
		for (TransferZoneAssociation tza : associations) {
			if (tza.getTzaGroupName() == null) {
				tza.getTzaTransferZoneBin().setFieldValue(YardField.AYBLK_BLOCK_TYPE, YardBlockTypeEnum.TRANSFER_ZONE_STRADDLE);
				tza.setFieldValue(YardField.TZA_GROUP_NAME, tza.getTzaStowageBin().getAbnName());
			}
		}
		HibernateApi.getInstance().flush();
	}

	/**
	 * Uses {@link #initAhtChe(String, CheKindEnum)} with {@link CheKindEnum#AGV}
	 *
	 * @param inAgvCheName name of the AGV
	 * @return Che instance
	 */
	@NotNull
	public static Che initAgvChe(final String inAgvCheName) {
		// Uses the shared AHT pool.
		return ControlTestUtils.initAhtChe(inAgvCheName, CheKindEnum.AGV);
	}

	@NotNull
	public static Che initAgvChe(@NotNull final String inAgvCheName, @NotNull final String inAgvChePoolName) {
		// Unlike initAgvChe(String), no automation flag, job step or position is set; only lift
		// status NONE, truck mode and working.
		LOGGER.info("initAgvChe(" + inAgvCheName + ", pool = " + inAgvChePoolName + ")");

		ChePool chePool = ControlTestUtils.findOrCreateChePool(inAgvChePoolName);
		Assert.assertNotNull(chePool);

		Che che = ControlTestUtils.findOrCreateChe(inAgvCheName, CheKindEnum.AGV, chePool, null); // no point of work for the AGV
		Assert.assertNotNull(che);
		// "online" it
		che.setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.NONE);
		che.setCheOperatingModeEnum(CheOperatingModeEnum.TRUCK);
		che.setCheStatusEnum(CheStatusEnum.WORKING);

		return che;
	}

	@NotNull
	public static Che initAshChe(@NotNull final String inAshCheName, @NotNull final String inAshChePoolName) {
		// ASH in crane mode and working, in the given pool without a POW.
		LOGGER.info("initAgvChe(" + inAshCheName + ", pool = " + inAshChePoolName + ")");

		ChePool chePool = ControlTestUtils.findOrCreateChePool(inAshChePoolName);
		Assert.assertNotNull(chePool);

		Che che = ControlTestUtils.findOrCreateChe(inAshCheName, CheKindEnum.ASH, chePool, null); // no point of work for the ASH either
		Assert.assertNotNull(che);
		// "online" it
		che.setCheOperatingModeEnum(CheOperatingModeEnum.CRANE);
		che.setCheStatusEnum(CheStatusEnum.WORKING);

		return che;
	}

	/**
	 * Generate eci position from pos location
	 *
	 * @param inUserContext	    user context
	 * @param inEciPos			pos location e.g. E08M10
	 * @return eci position
	 */
	public static EciPosition getEciPositionFromPos(@NotNull UserContext inUserContext, @Nullable String inEciPos) {
		// Uses a 20-foot basic length and no CHE kind.
		return getEciPositionFromPos(inUserContext, inEciPos, EquipBasicLengthEnum.BASIC20, null);
	}

	static {

		// Runs at class load, so this class's logger logs at debug level in every test JVM that
		// loads it.
		LOGGER.setLevel(Level.DEBUG);
	}

    /**
     * Returns an Eci Position, given a string representation.
     * @param inUserContext             UserContext
     * @param inEciPos                  ECI oriented position string
     * @param inBasicLengthEnum         Container length
     * @param inCheKindEnum             CHE type
     * @return                          Return an Eci Position
     */
    public static EciPosition getEciPositionFromPos(
        @NotNull final UserContext inUserContext,
        @Nullable final String inEciPos,
        @NotNull final EquipBasicLengthEnum inBasicLengthEnum,
        @Nullable final CheKindEnum inCheKindEnum) {

        // Builds the position inside a transaction that joins an existing one when present; errors
        // collected there are turned into a BizFailure.
        PersistenceTemplate pt = new PersistenceTemplatePropagationRequired(inUserContext);
        MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                setResult(new EciPosition(inUserContext, inEciPos, inBasicLengthEnum, null, inCheKindEnum));
            }
        });

        if (mc.hasError()) throw BizFailure.wrap(CarinaUtils.convertToBizViolation(mc));

        return (EciPosition) pt.getResult();
    }



    /**
     * Deletes all locks of a given lock type.
     * @param inLockTypeEnum            Lock Type
     */
    public static void purgeAllLocks(LockTypeEnum inLockTypeEnum) {
        // Deletes all locks of the type within the thread user's scope, at the level the lock type
        // is unique by; an unknown lock type does nothing.
        ArgoLockType lockType = ArgoLockType.findLockTypeById(inLockTypeEnum.getId());
        if (lockType != null) {
            ScopeCoordinates loginScope = ContextHelper.getThreadUserContext().getScopeCoordinate();
            Serializable scopeGkey = loginScope.getScopeLevelCoord(lockType.getLocktypeUniqueByScope().getScopeLevel());
            DomainQuery dq = QueryUtils.createDomainQuery("ArgoLock")
                .addDqPredicate(PredicateFactory.eq(ArgoField.LOCK_LOCK_TYPE, lockType.getLocktypeGkey()))
                .addDqPredicate(PredicateFactory.eq(ArgoField.LOCK_UNIQUE_BY_SCOPE_GKEY, scopeGkey));

            List<ArgoLock> lockList =  (List<ArgoLock>) HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
            for (ArgoLock ss : lockList) {
                HibernateApi.getInstance().delete(ss);
            }
        }
    }

	/**
	 * Deletes the berths of the given yard model together with their bollards, the facility's quays and the
	 * vessel visit berthings on those quays.
	 * @param inOwningModel yard bin model owning the berths
	 */
	public static void purgeAllBerths(@NotNull final YardBinModel inOwningModel) {
		// Deletes berth markers, berthings on the facility's quays, the quays, and then the berth
		// bins of the model. Obsoletable deletes are switched off so rows are really removed, and
		// the previous setting is restored in finally.
		final HibernateApi hibernateApi = HibernateApi.getInstance();
		final boolean isObsoletableDeleteEnabled = hibernateApi.getObsoletableDeleteEnabled();
		try {
			hibernateApi.setObsoletableDeleteEnabled(false); // Let's really delete the berths
			final Yard yard = inOwningModel.getYrdmdlOwningYard();
			final Facility facility = yard.getYrdFacility();
			LOGGER.info("purgeAllBerths(" + inOwningModel.toString() + ":" + yard.toString() + ":" + facility.toString() + ")");
			final DomainQuery berthBinDq = QueryUtils.createDomainQuery("Berth")
					.addDqPredicate(PredicateFactory.eq(BinField.ABN_PARENT_BIN, inOwningModel.getAbnGkey()));
			final List<Berth> berths =
					Roastery.getHibernateApi().findEntitiesByDomainQuery(berthBinDq);
			// With no berths nothing is deleted, not even quays.
			if (berths.isEmpty()) {
				return; // Nothing to do here.
			}

			final List<Long> berthGkeys = new ArrayList<Long>();
			for (final Berth berth : berths) {
				berthGkeys.add(berth.getAbnGkey());
			}

			// Obsolete markers are included through the filter, so they are deleted too.
			final DomainQuery berthMarkerDq = QueryUtils.createDomainQuery("BerthMarker")
					.addDqPredicate(PredicateFactory.in(YardField.BHM_OWNING_BERTH, berthGkeys));
			// Show obsoleted berth markers too, so that they are deleted as well.
			berthMarkerDq.setFilter(ObsoletableFilterFactory.createShowObsoleteableFilter());


			final DomainQuery quayDq = QueryUtils.createDomainQuery("Quay")
					.addDqPredicate(PredicateFactory.eq(ArgoField.QUAY_FACILITY, facility.getFcyGkey()));

			final List<Quay> quays =
					Roastery.getHibernateApi().findEntitiesByDomainQuery(quayDq);
			final List<Long> quayGkeys = new ArrayList<Long>();
			for (final Quay quay : quays) {
				quayGkeys.add(quay.getPrtlGkey());
			}

			// Berthings on any quay of the facility
			final DomainQuery vesselVisitBerthingDq = QueryUtils.createDomainQuery("VesselVisitBerthing")
					.addDqPredicate(PredicateFactory.in(VesselField.BRTHG_QUAY, quayGkeys));

			hibernateApi.deleteByDomainQuery(berthMarkerDq);
			LOGGER.info("   - purgeAllBollardsOfTheFacility");

			// Berthings are deleted only when the facility has quays, since the in-list would
			// otherwise be empty.
			if (!quays.isEmpty()) {
				hibernateApi.deleteByDomainQuery(vesselVisitBerthingDq);
			}
			LOGGER.info("   - purgeAllVesselVisitBerthingsOfTheFacility");

			hibernateApi.deleteByDomainQuery(quayDq);
			hibernateApi.flush();
			LOGGER.info("   - purgeAllQuaysOfTheFacility");

			// Berth bins go last, after their markers and the quays.
			for (final Berth berth : berths) {
				AbstractBin.deleteBinAndOwnedObjects(berth.getAbnGkey(), true);
			}
			LOGGER.info("   - purgeAllTheBerths");

		} catch (Exception e) {
			// Errors are logged and swallowed, so a failed purge does not fail the test.
			LOGGER.error("Error in purgeAllBerths()", e);
		}
		finally {
			hibernateApi.setObsoletableDeleteEnabled(isObsoletableDeleteEnabled);
		}
	}

    /**
     * Helps tests set the suspended status of work instructions
     * @param inSuspendState    the suspended status to set work instructions to
     * @param inWorkInstructions varargs of work instructions to set the state of
     */
    public static void updateSuspendStatus(final WiSuspendStateEnum inSuspendState, WorkInstruction... inWorkInstructions) {
            // Sets the suspend state on each WI; no save or flush.
            for (WorkInstruction wi : inWorkInstructions) {
                wi.updateWiSuspendState(inSuspendState);
            }
        }

    /**
     * Checks if a given lock exists.
     * @param inLockTypeEnum            Lock Type
     * @param inQualifier               Qualifier
     * @return                          true if lock exists, otherwise false
     */
    public static boolean lockExists(LockTypeEnum inLockTypeEnum, String inQualifier) {
        // Looks for locks of the type in the user's scope with the given qualifier, or with no
        // qualifier when it is null. An unknown type gives false, and a failing query counts as
        // locked.
        boolean isLocked = false;
        ArgoLockType lockType = ArgoLockType.findLockTypeById(inLockTypeEnum.getId());
        if (lockType != null) {
            ScopeCoordinates loginScope = ContextHelper.getThreadUserContext().getScopeCoordinate();
            Serializable scopeGkey = loginScope.getScopeLevelCoord(lockType.getLocktypeUniqueByScope().getScopeLevel());
            DomainQuery dq = QueryUtils.createDomainQuery("ArgoLock")
                .addDqPredicate(PredicateFactory.eq(ArgoField.LOCK_LOCK_TYPE, lockType.getLocktypeGkey()))
                .addDqPredicate(PredicateFactory.eq(ArgoField.LOCK_UNIQUE_BY_SCOPE_GKEY, scopeGkey));
            if (inQualifier == null) {
                dq.addDqPredicate(PredicateFactory.isNull(ArgoField.LOCK_QUALIFIER));
            } else {
                dq.addDqPredicate(PredicateFactory.eq(ArgoField.LOCK_QUALIFIER, inQualifier));
            }

            try {
                List lockList =  (List) HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
                isLocked = !lockList.isEmpty();
            } catch (Exception e) {
                isLocked = true;
            }
        }
        return isLocked;
    }
    /**
     * Orders the given vessel load WIs by sequence and optionally twins them up.
     * @param inWi1             first vessel load WI
     * @param inWi2             second vessel load WI, with a sequence adjacent to the first
     * @param inTwin            if true then mark both WIs as twin-intended and twin up their plans
     */
    public static void orderAndTwinWorkInstructions(@NotNull final WorkInstruction inWi1,
        @NotNull final WorkInstruction inWi2, final boolean inTwin) {
        // Both WIs must be vessel loads with sequences one apart.
        Assert.assertTrue("This method only used for vessel load WIs", WiMoveKindEnum.VeslLoad.equals(inWi1.getWiMoveKind()));
        Assert.assertTrue("This method only used for vessel load WIs", WiMoveKindEnum.VeslLoad.equals(inWi2.getWiMoveKind()));

        // Decide which is wi1 and which is wi2 based on the sequencing.
        final long seq1 = inWi1.getWiSequence();
        final long seq2 = inWi2.getWiSequence();
        Assert.assertTrue("WorkInstructions must have adjacent sequences", Math.abs(seq1 - seq2) == 1);
        // If the first WI comes later, sequences are swapped so inWi1 has the lower one, as
        // twinUpPlans requires.
        if (seq1 > seq2) {
            // Switch them
            inWi1.swapWqSequenceNums(inWi2);
        }

        // Twinning also sets intended put on both WIs before twinUpPlans sets its flags.
        if (inTwin) {
            inWi1.updateWiTwinIntendedPut(true);
            inWi2.updateWiTwinIntendedPut(true);

            // Call the actual twin method.
            twinUpPlans(inWi1, inWi2);
        }
    }


    /**
     *
     * @return the contents of the test energy state XML file
     */
    public static String getTestEnergyStateXml() {
        // Reads the test energy state file under testdata.
        return TestFileUtils.getFileContentsAsString(TEST_ENERGY_STATE_XML);
    }

    /**
     * Temp-Block all stacks except the ones in the given list
     * @param inBlock     the block to barricade
     * @param inExcludedStacks   the stacks to NOT block
     * @param inReason reason for the temp block
     *
     */
    public static void tempBlockStacksInBlock(String inBlock,List<Serializable> inExcludedStacks,@NotNull final String inReason) {
        // Temp-blocks every stack of the block in the thread yard whose gkey is not in the
        // excluded list, with the given reason.
        StackBlock block = StackBlock.findStackBlock(getYardBinModel(),inBlock);
        Assert.assertNotNull(block);
        Serializable[] yardStacks = YardStack.findAllYardStacksOwnedByBlock(block.getAbnGkey());

        for(Serializable stackGkey : yardStacks) {
            if(!inExcludedStacks.contains(stackGkey)) {
                YardStack stack = YardStack.hydrate(stackGkey);
                StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), stack, inReason);
            }


        }
    }

    /**
     * Create an AscBlock with the given name and rows/columns and add a TZ by name, specify a TZ group
     */
    public static void createAscAndTzBlockWithGroupName(String inAscBlock,
                                                        String inTzBlockName,
                                                        String inGroupName,
                                                        int inFirstRow,
                                                        int inLastRow,
                                                        int inFirstCol,
                                                        int inLastCol) {
        // Creates the ASC block with the given rows and columns and a WS TZ in the named group
        // with no move kinds passed.
        StackBlock ascBlock = initAscBlock(inAscBlock, YardTestUtils.getDefaultAscBlockFieldChanges(),
                YardTestUtils.getDefaultAscSectionFieldChanges(),
                inFirstRow, inLastRow, inFirstCol, inLastCol);
        initWsTz(ascBlock, inTzBlockName, inGroupName);
    }


    /**
     * Run a list of tasks concurrently - OPTIMALLY create a startLatch and completionLatch in the tasks
     *
     * @param inExecutorName         executor name
     * @param inTimeOutSeconds       maximum time to wait for tasks to finish
     * @param inTasksForConcurrentExecution Callables to execute concurrently
     * @throws Exception
     */
    public static void executeTasks(String inExecutorName, long inTimeOutSeconds, Callable<Object>... inTasksForConcurrentExecution) throws Exception {
        // Runs all tasks at once on a pool with one thread per task, waits for each result in
        // turn, and requires every result to be non-null. At the end the pool is shut down with a
        // 5-second wait.
        List<Callable<Object>> tasks = Arrays.asList(inTasksForConcurrentExecution);
        List<Future<Object>> results = new ArrayList<Future<Object>>();
        ExecutorTestHelper executorTestHelper = null;
        try {
            executorTestHelper = new ExecutorTestHelper(tasks.size(), inExecutorName);

            for (Callable<Object> task : tasks) {
                results.add(executorTestHelper.submit(task));
            }

            // Waiting up to the timeout for each task to complete
            for (Future<Object> obj : results) {
                // Each task gets its own timeout, counted from when its wait starts, so with three
                // tasks the total wait can reach three times inTimeOutSeconds.
                Assert.assertNotNull(obj.get(inTimeOutSeconds, TimeUnit.SECONDS));
            }
        } finally {
            if (executorTestHelper != null) {
                executorTestHelper.shutdownAndAwaitTermination(5, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Enables the PushrateTime move time source in place of the EMT, or switches back to the EMT.
     * @param inUserContext An active User Context
     * @param inEnable true to use PushrateTime, false to use the EMT
     */
    public static void setUseOfPushRateTime(@NotNull final UserContext inUserContext, final boolean inEnable) {
        // True selects push-rate time as the move time source, false the EMT.
        if (inEnable) {
            MoveTimeTestUtils.setMoveTimeSourceToPushrateTime(inUserContext);
        }
        else {
            MoveTimeTestUtils.setMoveTimeSourceToEmt(inUserContext);
        }
    }
    /**
     * Enables or disables use of the CHE dispatcher for AGV recharging.
     *
     * @param inEnableOrDisable Flag to tell if we want to use Charge Dispatcher.
     */
    public static void setUseOfCheDispatcherBatteryDispatching(@NotNull final UserContext inUserContext, final boolean inEnableOrDisable) {
        // Sets the boolean control config for AGV recharging through the CHE dispatcher.
        ArgoTestUtil.setBooleanConfig(inUserContext, ControlConfig.CONTROL_USE_CHE_DISPATCHER_FOR_AGV_RECHARGING, inEnableOrDisable);
    }

    /**
     * places an AGV in every stack of the transfer zone
     * @param inTzBlockName transfer zone block name
     */
    public static void makeTransferZoneCongested(String inTzBlockName) {
        // Creates AGVs KIR0, KIR1 and so on, one per stack of the TZ, and places each in its
        // stack, so every TP is occupied.
        StackBlock tzBlock = StackBlock.findStackBlock(inTzBlockName);
        Assert.assertNotNull(tzBlock);
        List<AbstractBin> tpSlots = tzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
        int i = 0;
        for(AbstractBin tp : tpSlots) {
            YardStack.downcast(tp);
            // Place AGVs in the TP Slots
            DriveTimeTestUtils.placeAgvInPosition(initAhtChe("KIR" + i, CheKindEnum.AGV), tp.getAbnName());
            i++;
        }
    }

    /**
     * Helper method to generate a mounted che's TZ location.
     * Che name must be no longer than 4 chars. Takes position name of che + "TP" and truncates to
     * 6 chars.
     *
     * @param inCheName CHE name, no more than 4 chars
     */
    public static String generateCheTZLocation(@NotNull final String inCheName) {
        // E.g. QC12 gives QC12TP, while QC123 gives QC123T after cutting to six characters.
        String tpLocation = inCheName + CHE_TZ_LOCATION_POSTFIX;
        if (tpLocation.length() > 6) {
            return tpLocation.substring(0, 6);
        }
        return tpLocation;
    }

    /**
     * Registers an EC Event.
     *
     * @param inUnitId name of the unit
     * @param inUnitReference reference of the unit
     * @param inPosId reference of the location
     * @param inEcEventType type of the EC event
     * @param inWa work assignment
     */
    public static void createEcEvent(String inUnitId, String inUnitReference, String inPosId, String inEcEventType, WorkAssignment inWa) {
        // Builds a yard position with slot SLOT and the operational position id, registers the
        // event for the WA, and sets unit id and reference on the first event returned.
        WorkAssignment qcWa = inWa;
        LocPosition position = LocPosition.createLocPosition(LocTypeEnum.YARD, ContextHelper.getThreadYard().getYrdId(),
                                                             null, "SLOT", null);
        position.setPosOperationalPosId(inPosId);
        // register event
        IControlManager controlFinder = (IControlManager) Roastery.getBean("controlManager");
        List<EcEvent> ecEvent =  controlFinder.registerEcEvent(inEcEventType, ArgoUtils.timeNow(), qcWa, position);
        ecEvent.get(0).setEceventUnitIdName(inUnitId);
        ecEvent.get(0).setEceventUnitReference(inUnitReference);
    }

    @Nullable
    public static ICheDispatchDataProvider getCheDispatcherDataProvider() {
        try {
            // Instantiates the CHE dispatch data provider from its Groovy file; a failure fails
            // the test, and the null return follows that failure.
            return (ICheDispatchDataProvider) ArgoTestUtil.createGroovyClassInstance(new GroovyClassCache(), CHE_DISPATCH_DATA_PROVIDER);
        } catch (Exception inException) {
            Assert.fail("Cannot get class instance " + inException.getLocalizedMessage());
            return null;
        }
    }

    public static String getRoadWorkQueueName() {
        // Shared by planUnitReceival and planUnitDelivery.
        return _roadWqName;
    }

    public static void setRoadWorkQueueName(String inWqName) {
        // Changes the name for all later receival and delivery plans in the JVM.
        _roadWqName = inWqName;
    }

    public static void setCodeExtensionLogLevel(Level inLevel) {
        // The level is set on the whole "com.talbero.extension" logger and stays in effect for the
        // JVM until it is set again.
        LogUtils.setLogLevel("com.talbero.extension", inLevel);
    }

    public static void setCodeExtensionLogLevelMoreVerbose() {
        // Debug level for code extensions.
        setCodeExtensionLogLevel(Level.DEBUG);
    }

    public static void setCodeExtensionLogLevelLessVerbose() {
        // Warn level for code extensions.
        setCodeExtensionLogLevel(Level.WARN);
    }

    public static void convertToAutoTruck(@NotNull final Che inChe) {
        // Makes the CHE an automated ITV in truck mode with a trailer and green battery state.
        // When a transaction is bound, it also checks that a bombcart equipment type exists.
        inChe.setCheKindEnum(CheKindEnum.ITV);
        inChe.setCheOperatingModeEnum(CheOperatingModeEnum.TRUCK);
        inChe.setCheIsAutomated(true);
        inChe.setHasTrailer((long) HasTrailer.HAS_A_TRAILER.toSerialValue());
        inChe.setCheEnergyStateEnum(BatteryStateEnum.GREEN);
        if (TransactionParms.isBound()) {
            final IEquipmentFinder equipmentFinder = (IEquipmentFinder) Roastery.getBean("equipmentFinder");
            final EquipType carriageEquipType = equipmentFinder.findEquipmentTypeForBombcart();
            Assert.assertNotNull("unable to convert to an autotruck, no equipment type for bombcart", carriageEquipType);
        }
    }

    public static void resetCheKindToAgv(@NotNull final String inAhtName) {
        // Reverts an autotruck: kind AGV, truck mode and no trailer; an unknown name does nothing.
        Che che = Che.findCheByShortName(inAhtName, ContextHelper.getThreadYard());
        if (che != null) {
            che.updateCheKindEnum(CheKindEnum.AGV);
            che.setCheOperatingModeEnum(CheOperatingModeEnum.TRUCK);
            che.setHasTrailer(null);
        }
    }

    public static void stopPostInitializePollingThreads() throws Exception {
        // Tells the JMS polling thread initializer not to start polling threads.
        IJmsPollingThreadInitializer jmsPollingThreadInitializer = ControlTestUtils.getJmsPollingThreadInitializer();
        jmsPollingThreadInitializer.setStartPollingThreads(false);
    }

    public static void stopJmsPollingThreads() throws Exception {
        IJmsPollingThreadInitializer jmsPollingThreadInitializer = ControlTestUtils.getJmsPollingThreadInitializer();
        jmsPollingThreadInitializer.stopJmsPollingThreads();
    }

    public static void restartJmsPollingThreads() throws Exception {
        IJmsPollingThreadInitializer jmsPollingThreadInitializer = ControlTestUtils.getJmsPollingThreadInitializer();
        jmsPollingThreadInitializer.restartJmsPollingThreads();
    }

    public static IJmsPollingThreadInitializer getJmsPollingThreadInitializer() {
        return (IJmsPollingThreadInitializer) PortalApplicationContext.getBean("jmsPollingThreadInitializer");
    }

    public static void updateVesselBerthSide(@Nullable final Long inWiGKey, @NotNull final BerthSideTypeEnum inBerthSideTypeEnum) {
        // The WI must exist and have a berthing through the control manager; only the ship side is
        // changed, without a save.
        final WorkInstruction wi = WorkInstruction.hydrate(inWiGKey);
        Assert.assertNotNull(wi);
        final VesselVisitBerthing vvb = getControlManager().getVesselVisitBerthing(wi);
        Assert.assertNotNull(vvb);
        vvb.setFieldValue(VesselField.BRTHG_SHIP_SIDE_TO, inBerthSideTypeEnum);
    }

    // Default road queue name, changed by setRoadWorkQueueName.
    private static String _roadWqName = "Road Queue";

    // Same value as the group literal that the scheduling helpers pass.
    private static final String SCHEDULER_JOB_NAME = "GLOBAL";

    public static final String DEFAULT_POOL = "UNASSIGNED";
    // Same text that enableMockEciConfiguration compares the user id with.
    public static final String MOCK_TEST_USER_ID = "-mock-test-user-";

    public static final String TEST_BERTH_NAME = "C3";
    // Test berth geometry in centimetres. The ship length and berth location are the defaults of
    // placeVesselVisitOnBerth, and the LCG is the default of the vessel work queues.
    private static final long TEST_SHIP_LENGTH_CM = 10000; //100M
    private static final double TEST_BERTH_X_COORDINATE = 30000;
    private static final long TEST_BERTH_START_LOCATION_CM = 100; //1M
    private static final long TEST_SHIP_BERTH_LOCATION_CM = 5100; //51M
    private static final long TEST_SHIP_WIDTH_CM = 2000; //20M
    private static final long TEST_WQ_LCG_CM = 2500; //25M
    private static final String CHE_TZ_LOCATION_POSTFIX = "TP";
    // Bollard spacing in centimetres for placeVesselVisitOnBerth.
    private static final double DISTANCE_BETWEEN_TEST_BOLLARDS = 1500;
    // Paths of the AGV scheduler configuration reader extensions; the basic one matches the path
    // runBasicAgvScheduler passes as a literal.
    private static final String AGV_SCHEDULER_ADVANCED_CONFIG_READER_FILE =
            "extension/system/agv/advanced/AgvModelAdvancedConfigurationReader.groovy";
    private static final String AGV_SCHEDULER_BASIC_CONFIG_READER_FILE =
            "extension/system/agv/basic/AgvModelBasicConfigurationReader.groovy";
    // Read by getTestEnergyStateXml.
    private static final String TEST_ENERGY_STATE_XML = "testdata/che-energy-state-test.xml";
    // Groovy file instantiated by getCheDispatcherDataProvider.
    private static final String CHE_DISPATCH_DATA_PROVIDER = "extension/system/dispatch/CheDispatchDataProvider.groovy";
}
