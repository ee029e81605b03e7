/*
 * Builds an RTG yard model holding one truck move, either an inbound receival or an outbound
 * delivery, between a stowage block and a transfer-zone block. It then publishes OTR status bus
 * events carrying the truck id and a yard slot, and checks the stored truck visit. Each test first
 * reports the truck at a non-exchange bay, then at the bay used as the move's transfer point.
 * After each event it waits for an ECI_OTR_STATUS_UPDATED event on the processor's after-test
 * component. It then reads the truck visit by primary key and checks its position, its exchange
 * lanes against each active transaction's appointed lane, and the unit's last known position.
 * createTestHarness must run first because it sets _truckName.
 */
package com.talbero.control.integration.autodb.eci;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.testharness.N4TestAdapter;
import com.talbero.argo.testharness.TestHarness;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgFixture;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.yardcrane.emulation.YcEmulationTestHelper;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.esb.util.BusEventMatcher;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.eventbus.processors.OtrStatusEventBusProcessor;
import com.talbero.control.integration.autodb.AutoDbTestCase;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.eventbus.api.IEventBusClient;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.road.RoadField;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.layout.BasicBinCoordinateProviderSaTestSuite;
import com.talbero.yard.business.layout.IBinCoordinateCache;
import com.talbero.yard.business.layout.IBinCoordinateProvider;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Exercises the OTR status event bus processor and checks the truck visit position, exchange lane and unit position updates.
 */


public class OtrStatusEventBusProcessorSaTestSuite extends AutoDbTestCase {

	/**
	 * Used here only to obtain the bean id of the after-test component that generateOtrStatusEvent
	 * listens on.
	 */
	private static final OtrStatusEventBusProcessor OTR_STATUS_EVENT_BUS_PROCESSOR = new OtrStatusEventBusProcessor();

	/**
	 * The %s is filled with the expected bus event type name.
	 */
	private static final String WAIT_FOR_EVENTBUS_MESSAGE_S_TIMEOUT_MESSAGE = "expected event bus message(%s) not produced within allowed timeframe";
	/**
	 * Upper bound, in seconds, for waiting on the matching bus event after each publish.
	 */
	private static final int MAX_TEST_WAIT_TIME_SEC = 20;

	private static final EciEmulationTestHelper YC_EMULATION_TEST_HELPER = new YcEmulationTestHelper();

	private static final String YARD_MODEL = "RTGBINS";
	/**
	 * Null until createTestHarness takes it from the move's truck; getTvdGkey and getTestEvent
	 * both read it, so neither works before the harness is built.
	 */
	private String _truckName;

	/**
	 * Scope coordinates handed to harness.setScopeCoordinate; the session helpers used by the
	 * assertions are bound to the same yard code.
	 */
	private static final String OPERATOR = "OPR1";
	private static final String COMPLEX = "CPX11";
	private static final String FACILITY = "FCY111";
	private static final String YARD = "YRD1111";
	/**
	 * Holds the RTG position; TZ_BLOCK holds the transfer points the truck is reported at.
	 */
	private static final String STOWAGE_BLOCK = "A1";
	private static final String TZ_BLOCK = "T1";

	/**
	 * Bay 2 is not the move's transfer point, so an event there should leave the appointed lane
	 * unmatched.
	 */
	private static final int OTHER_BAY = 2;
	/**
	 * Bay 5 is the transfer point given to the move in createTestHarness, so an event there
	 * reports the truck at its appointed exchange point.
	 */
	private static final int EXCHANGE_BAY = 5;

	private static final Logger LOGGER = Logger.getLogger(OtrStatusEventBusProcessorSaTestSuite.class);

	/**
	 * Selects which move createTestHarness builds.
	 */
	private enum MoveType {
		INBOUND,
		OUTBOUND
	}

	public OtrStatusEventBusProcessorSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	@Override
	@Before
	protected void setUp() throws Exception {
		super.setUp();

		// getLogger is static, so this sets the processor's own named logger to DEBUG, not this
		// class's logger.
		LOGGER.getLogger("com.talbero.control.eventbus.processors.OtrStatusEventBusProcessor").setLevel(Level.DEBUG);
		// Blocks until the event bus ESB context is up, so later test-component lookups and
		// publishes find it started.
		ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.EVENT_BUS);
	}


	/**
	 * Outbound case: the lanes match only after the exchange-bay event, and the unit position is
	 * expected to differ from the truck position after both events.
	 */
	@Test
	public void testEventProcessedOutboundOtr() {

		TestHarness harness = createTestHarness(MoveType.OUTBOUND);
		Long tvdGkey = getTvdGkey();

		ICoordinate otherTransferPoint = getTransferPoint(harness, OTHER_BAY);
		generateOtrStatusEvent(otherTransferPoint);
		assertOtrPositionUpdated(tvdGkey, otherTransferPoint);
		assertExchangeLaneVsAppointedLane(tvdGkey, false);
		assertUfvPositionVsTvdPosition(tvdGkey, false);


		ICoordinate exchangeTransferPoint = getTransferPoint(harness, EXCHANGE_BAY);
		generateOtrStatusEvent(exchangeTransferPoint);
		assertOtrPositionUpdated(tvdGkey, exchangeTransferPoint);
		assertExchangeLaneVsAppointedLane(tvdGkey, true);
		assertUfvPositionVsTvdPosition(tvdGkey, false);


	}

	/**
	 * Inbound case: same as outbound except that after the exchange-bay event the unit's last
	 * known position must equal the truck visit position.
	 */
	@Test
	public void testEventProcessedInboundOtr() {

		TestHarness harness = createTestHarness(MoveType.INBOUND);
		Long tvdGkey = getTvdGkey();

		ICoordinate otherTransferPoint = getTransferPoint(harness, OTHER_BAY);
		generateOtrStatusEvent(otherTransferPoint);
		assertOtrPositionUpdated(tvdGkey, otherTransferPoint);
		assertExchangeLaneVsAppointedLane(tvdGkey, false);
		assertUfvPositionVsTvdPosition(tvdGkey, false);


		ICoordinate exchangeTransferPoint = getTransferPoint(harness, EXCHANGE_BAY);
		generateOtrStatusEvent(exchangeTransferPoint);
		assertOtrPositionUpdated(tvdGkey, exchangeTransferPoint);
		assertExchangeLaneVsAppointedLane(tvdGkey, true);
		assertUfvPositionVsTvdPosition(tvdGkey, true);

	}

	/**
	 * Publishes one status event and blocks until the processor's after-test component sees a
	 * matching event, failing after MAX_TEST_WAIT_TIME_SEC.
	 */
	private void generateOtrStatusEvent(ICoordinate inTransferPoint) {

		final MuleTestComponent otrStatusEventBusProcessorTestComponent = EsbTestUtils.getTestComponent(EsbConfigurationTypeEnum.EVENT_BUS,
				OTR_STATUS_EVENT_BUS_PROCESSOR.getAfterTestComponentBeanId());

		final String expectedEventBusMessageType = BusEventTypeEnum.ECI_OTR_STATUS_UPDATED.getName();
		// The queue is obtained before publishing, so a matching event produced right after the
		// publish is captured.
		final BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(otrStatusEventBusProcessorTestComponent,
				new BusEventMatcher(expectedEventBusMessageType));

		try {
			if (!otrStatusEventBusProcessorTestComponent.isActive()) {
				otrStatusEventBusProcessorTestComponent.setActive(true);
			}

			publishEvent(getTestEvent(inTransferPoint));

			// poll returns null on timeout, which falls through to fail; any matching event ends
			// the wait.
			if (null != busEventQueue.poll(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS)) {
				return;
			}

			fail(String.format(WAIT_FOR_EVENTBUS_MESSAGE_S_TIMEOUT_MESSAGE, expectedEventBusMessageType));
		} catch (InterruptedException inE) {
			fail("Failed with exception: " + inE.getLocalizedMessage());
		} finally {
			// Clearing the callback and deactivating the component on every exit lets the next
			// call start with a fresh queue.
			otrStatusEventBusProcessorTestComponent.setEventCallback(null);
			otrStatusEventBusProcessorTestComponent.setActive(false);
		}
	}

	/**
	 * Any exception from the publish is turned into a test failure rather than propagated.
	 */
	private void publishEvent(@NotNull IBusEvent inBusEvent) {
		IEventBusClient publisher = (IEventBusClient) PortalApplicationContext.getBean("eventBusPublisher");
		try {
			LOGGER.debug(String.format("publishing event(%s)", inBusEvent));
			publisher.publish(inBusEvent, null, getAssertNoErrorsTimingEventHandler());
		} catch (Exception e) {
			fail(ExceptionUtils.getCaughtThrowableMessage(e, "publish could not be completed"));
		}
	}

	/**
	 * The slot comes from the same getLocPosition conversion that assertOtrPositionUpdated uses,
	 * so the expected and stored positions are built alike.
	 */
	@NotNull
	private IBusEvent getTestEvent(ICoordinate inTransferPoint) {
		LocPosition locPosition = getLocPosition(inTransferPoint);
		Map<MetafieldId, Serializable> eventAttributes = new HashMap<>(11);
		eventAttributes.put(RoadField.TVDTLS_TRUCK_ID, _truckName);
		eventAttributes.put(ArgoField.POS_SLOT, locPosition.getPosSlot());
		final String eventType = BusEventTypeEnum.ECI_OTR_STATUS_UPDATED.getKey();
		return new BaseBusEvent(getTestUserContextAtYrd1111(), eventType, "Che", ArgoField.CHE_ID, eventAttributes);
	}

	/**
	 * Runs in a yard 1111 session and takes the first truck visit found for _truckName; get(0)
	 * throws if none exists, and throwIfError rethrows any failure raised in the callable.
	 */
	private Long getTvdGkey() {
		PersistenceTemplate pt = sessionForYard1111().invokeCallable(() -> {
			List<TruckVisitDetails> truckVisitDetailsList = TruckVisitDetails.findTruckVisitByTruckId(_truckName, 1);
			TruckVisitDetails tvd = truckVisitDetailsList.get(0);
			assertNotNull(tvd);
			return tvd.getPrimaryKey();
		});
		pt.throwIfError();
		return (Long) pt.getResult();
	}

	/**
	 * Compares the whole LocPosition, so the slot, the yard and the 20-ft length set in
	 * getLocPosition all have to match.
	 */
	private void assertOtrPositionUpdated(Long inTvdGkey, ICoordinate inTransferPoint) {
		LocPosition expectedLocPosition = getLocPosition(inTransferPoint);

		sessionForYard1111().invokeRunnable(() -> {
			TruckVisitDetails tvd = TruckVisitDetails.hydrate(inTvdGkey);
			assertNotNull(tvd);
			assertEquals(expectedLocPosition, tvd.getTvdtlsPosition());
		}).throwIfError();
	}

	/**
	 * Checks both the truck visit's lane and each transaction's lane against that transaction's
	 * appointed lane; with no active transactions nothing is asserted.
	 */
	private void assertExchangeLaneVsAppointedLane(Long inTvdGkey, boolean inShouldBeEqual) {
		sessionForYard1111().invokeRunnable(() -> {
			TruckVisitDetails tvd = TruckVisitDetails.hydrate(inTvdGkey);
			Set<TruckTransaction> truckTransactions = tvd.getActiveTransactions();
			truckTransactions.forEach(truckTransaction -> {
				ExchangeLane appointedLane = truckTransaction.getTranAppointedExchangeLane();
				ExchangeLane tvdExchangeLane = tvd.getTvdtlsExchangeLane();
				ExchangeLane tranExchangeLane = truckTransaction.getTranExchangeLane();
				if(inShouldBeEqual) {
					assertEquals("Appointed Lane should be equal to TVD ExchangeLane",appointedLane, tvdExchangeLane);
					assertEquals("Appointed Lane should be equal to TRAN ExchangeLane",appointedLane, tranExchangeLane);
				}
				else {
					Assert.assertNotEquals("Appointed Lane should NOT be equal to TVD ExchangeLane",appointedLane, tvdExchangeLane);
					Assert.assertNotEquals("Appointed Lane should NOT be equal to TRAN ExchangeLane",appointedLane, tranExchangeLane);
				}
			});
		}).throwIfError();
	}

	/**
	 * For each active transaction, compares the truck visit position with the transaction unit's
	 * last known position; an empty set asserts nothing.
	 */
	private void assertUfvPositionVsTvdPosition(Long inTvdGkey, boolean inShouldBeEqual) {
		sessionForYard1111().invokeRunnable(() -> {
			TruckVisitDetails tvd = TruckVisitDetails.hydrate(inTvdGkey);
			Set<TruckTransaction> truckTransactions = tvd.getActiveTransactions();
			truckTransactions.forEach(truckTransaction -> {
				if(inShouldBeEqual) {
					assertEquals("Tvd Position should be equal to Ufv Position",tvd.getTvdtlsPosition(), truckTransaction.getTranUfv().getUfvLastKnownPosition());
				}
				else {
					Assert.assertNotEquals("Tvd Position should NOT be equal to Ufv Position",tvd.getTvdtlsPosition(), truckTransaction.getTranUfv().getUfvLastKnownPosition());
				}
			});
		}).throwIfError();
	}

	/**
	 * The cache bean is fetched outside the session, while the block lookup and the coordinate
	 * computation run inside the harness session; checkInvariants validates the provider before it
	 * is returned.
	 */
	private static IBinCoordinateProvider getCoordinateProviderForBlock(TestHarness inHarness, String inBlockName) {
		IBinCoordinateCache coordinateCache = (IBinCoordinateCache) Roastery.getBean("binCoordinateCache");
		return (IBinCoordinateProvider) inHarness.session().openAndGet(() -> {
			StackBlock stackBlock = StackBlock.findStackBlock(inBlockName);
			IBinCoordinateProvider provider = coordinateCache.getCoordinatesForBlock(stackBlock);
			return BasicBinCoordinateProviderSaTestSuite.checkInvariants(provider);
		});
	}

	/**
	 * Turns a transfer-point coordinate into a yard LocPosition for the stack at that coordinate
	 * in the thread's yard, using a 20-ft basic length.
	 */
	private LocPosition getLocPosition(ICoordinate inTransferPoint) {
		PersistenceTemplate pt = sessionForYard1111().invokeCallable(() -> {
			YardStack yardStack = RtgTestUtils.getYardStackForCoordinate(inTransferPoint);
			return LocPosition.createYardPosition(ContextHelper.getThreadYard(), yardStack, "", EquipBasicLengthEnum.BASIC20, null);
		});
		pt.throwIfError();
		return (LocPosition) pt.getResult();
	}

	/**
	 * Builds a lane-A model with one crane covering the whole lane. One move connects coordinate
	 * (5,1,1) in STOWAGE_BLOCK with the TZ_BLOCK point at EXCHANGE_BAY. The transfer-zone arrival
	 * setting is written together with the model.
	 */
	private TestHarness createTestHarness(MoveType inMoveType) {
		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneA();
		modelBuilder.createCrane().coveringEntireLane();
		ICoordinate rtgPosition = modelBuilder.coordinate(STOWAGE_BLOCK, 5, 1, 1);
		// EXCHANGE_BAY makes this the appointed exchange point.
		ICoordinate exchangeTransferPoint = modelBuilder.coordinate(TZ_BLOCK, EXCHANGE_BAY, 1, 1);

		IRtgMove move;
		// Outbound is a delivery from the RTG position to the transfer point; inbound is a
		// receival in the opposite direction; both start with the truck in transit.
		if (MoveType.OUTBOUND.equals(inMoveType)) {
			move = modelBuilder.createOutboundMove()
					.withMoveKind(WiMoveKindEnum.Delivery)
					.from(rtgPosition)
					.to(exchangeTransferPoint)
					.withTruckInTransit();
		} else if (MoveType.INBOUND.equals(inMoveType)) {
			move = modelBuilder.createInboundMove()
					.withMoveKind(WiMoveKindEnum.Receival)
					.from(exchangeTransferPoint)
					.to(rtgPosition)
					.withTruckInTransit();
		} else {
			throw new IllegalArgumentException("Invalid Move Type: " + inMoveType.name());
		}

		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

		TestHarness harness = N4TestAdapter.create(RtgFixture.INSTANCE).harness();
		harness.setScopeCoordinate(OPERATOR, COMPLEX, FACILITY, YARD);
		RtgMixin.create(harness);
		harness.writeModels(configModel, modelBuilder);
		// Read after writeModels, so later lookups by truck id target the truck of the model just
		// written.
		_truckName = move.getTruck().getTruckName();

		return harness;
	}


	/**
	 * Returns the TZ_BLOCK stack at the given bay with 1 as its last argument, using the
	 * coordinate provider built for STOWAGE_BLOCK.
	 */
	private static ICoordinate getTransferPoint(TestHarness inHarness, int inRow) {
		IBinCoordinateProvider provider = getCoordinateProviderForBlock(inHarness, STOWAGE_BLOCK);
		return provider.stack(TZ_BLOCK, inRow, 1);
	}

}
