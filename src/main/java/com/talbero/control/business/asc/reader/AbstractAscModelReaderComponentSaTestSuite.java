/*
 * Tests the transfer-time lookups of the ASC model reader component. One test walks a vessel
 * discharge onto an AGV through its stages inside a database session. At each stage it checks that
 * the inbound transfer time equals one of three values: the ATROWTODROPCNTR projected start of the
 * current work assignment, the default for stale projections, or the AYDR event timestamp. Three
 * other tests use EasyMock partial mocks to check which helper findTransferTimeForOutboundItv
 * delegates to, depending on the move's component id and estimated move time. Static helpers read
 * or rewrite projections and events, and a mocked context and model supply configuration, the
 * stowage block and a fixed snapshot time.
 */
package com.talbero.control.business.asc.reader;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModelMutator;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.util.Date;
import java.util.List;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.createMockBuilder;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

public class AbstractAscModelReaderComponentSaTestSuite extends BaseMockEciControlTestCase {
	public AbstractAscModelReaderComponentSaTestSuite(@NotNull String inS) {
		super(inS);
	}

	@Override
	public void setUp() throws Exception {
		super.setUp();
		// Runs after the base setup, so before every test the yard is switched to the model code
		// in YARD_MODEL_CODE.
		changeModelForYard1111(YARD_MODEL_CODE);
	}

	@Override
	public void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Test several different WI states to get transfer times for the ITV service.
	 */
	@SuppressWarnings("deprecation")
	public void testFindTransferTimeForInboundItv() throws BizViolation {
		// The Hibernate session opened here is closed in the finally block, even when an assertion
		// or a BizViolation fails the test.
		startHibernateAtYard1111();

		final BasicVesselDschOnAgvJobTestData dischTestData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		// The shared default data is reset before use so the discharge stages below start from
		// their first step.
		dischTestData.reset();
		try {
			StackBlock ascBlock = StackBlock.findStackBlock(dischTestData.getDestinationAscBlockName());
			final IAscModelReaderContext context = getMockReaderContext(ascBlock);
			// One minute before the mocked snapshot time; for a snapshot at time T this gives T
			// minus 60000 ms. Because getMockAscModel fixes the snapshot instant, the value stays
			// older than the snapshot for the whole test.
			final Date timeBeforeSnapshot = new Date(context.getModel().getSnapshotTime().getTime() - 60000L);

			final TestAscModelReaderComponent readerComponent = new TestAscModelReaderComponent();
			// The checks run inside this Runnable because readerComponent.run(context) calls
			// doRun, which invokes it. The lookups therefore execute while the component is
			// running with the mocked context.
			readerComponent.setTest(new Runnable() {
				@Override
				public void run() {
					try {
						// Before the carry WI is dispatched there is no job step to read, so null
						// is expected.
						Date transferTime = readerComponent.findTransferTimeForInboundItv(
								dischTestData.getCarryWi(), null);
						assertEquals("Transfer times do not match", null, transferTime);
						// This receive work assignment owns the ATROWTODROPCNTR projection that
						// the next two stages compare against.
						WorkAssignment agvReceiveWa = dischTestData.dispatchCarryWi();

						dischTestData.processAgvTravelToQcToLoad();
						Date atRowToDropJobStepTime = getAtRowToDropProjectedTime(agvReceiveWa);
						transferTime = readerComponent.findTransferTimeForInboundItv(dischTestData.getCarryWi(), null);
						LOGGER.debug("Transfer Time (after recieve dispatch):" + transferTime);
						assertEquals("Transfer times do not match", atRowToDropJobStepTime, transferTime);
						WorkAssignment fetchWa = dischTestData.initiateQcMove();

						// The projection is read again after the QC move starts, so the comparison
						// uses its current stored value rather than the one captured before.
						atRowToDropJobStepTime = getAtRowToDropProjectedTime(agvReceiveWa);
						transferTime = readerComponent.findTransferTimeForInboundItv(dischTestData.getCarryWi(), null);
						LOGGER.debug("Transfer Time (after qc dispatch):" + transferTime);
						assertEquals("Transfer times do not match", atRowToDropJobStepTime, transferTime);
						dischTestData.getCarryWi().updateWiActualSequence(666L);
						dischTestData.completeQcMoveCtrFromVesselToAgvViaPlatform(fetchWa);

						dischTestData.completeAgvLoadedAtQc(agvReceiveWa);
						atRowToDropJobStepTime = getAtRowToDropProjectedTime(agvReceiveWa);
						transferTime = readerComponent.findTransferTimeForInboundItv(dischTestData.getCarryWi(), null);
						LOGGER.debug("Transfer Time (after agv loaded):" + transferTime);
						assertEquals("Transfer times do not match", atRowToDropJobStepTime, transferTime);
						YardTestUtils.rebuildLivePositionableCacheForYard(
                            (Long) ContextHelper.getYardKey(getTestUserContextAtYrd1111()));
						// From here on the expected time comes from the projections of the laden
						// deliver work assignment, not the receive one.
						WorkAssignment agvDeliverWa = BaseControlTestCase.getControlDispatcher().attemptLadenItvDispatch(
								dischTestData.getCarryChe());

						atRowToDropJobStepTime = getAtRowToDropProjectedTime(agvDeliverWa);
						transferTime = readerComponent.findTransferTimeForInboundItv(dischTestData.getCarryWi(), null);
						LOGGER.debug("Transfer Time (after deliver dispatch):" + transferTime);
						assertEquals("Transfer times do not match", atRowToDropJobStepTime, transferTime);
						// Moving the projected start one minute before the snapshot makes the
						// projection stale. The component must then return
						// getDefaultTransferTimeForStaleProjections instead of the projection.
						setAtRowToDropProjectedTime(agvDeliverWa, timeBeforeSnapshot);
						atRowToDropJobStepTime = readerComponent.getDefaultTransferTimeForStaleProjections();
						transferTime = readerComponent.findTransferTimeForInboundItv(dischTestData.getCarryWi(), null);
						LOGGER.debug("Transfer Time (late agv job step):" + transferTime);
						assertEquals("Transfer times do not match", atRowToDropJobStepTime, transferTime);
						dischTestData.arriveAgvAtAscToUnload();
						// Once the AGV has arrived at the ASC, the expected value switches from a
						// projection to the timestamp of the AYDR event.
						atRowToDropJobStepTime = getAtRowToDropActualTime(agvDeliverWa);
						transferTime = readerComponent.findTransferTimeForInboundItv(dischTestData.getCarryWi(), null);
						LOGGER.debug("Transfer Time (after arrive at TZ):" + transferTime);
						assertEquals("Transfer times do not match", atRowToDropJobStepTime, transferTime);
					} catch (BizViolation inBizViolation) {
						// Runnable.run cannot throw a checked BizViolation, so the violation is
						// logged and the test is failed explicitly.
						LOGGER.error(inBizViolation);
						TestCase.fail();
					}
				}
			});

			readerComponent.run(context);
		} finally {
			endHibernate();
		}
	}

	/**
	 * For an AGV move whose estimated move time is null, the transfer time comes from the event or row projection.
	 */
	public void testFindTransferTimeForOutboundItvForAgvMoveTimeIsNull() {
		// The remaining three tests exercise only the branching in findTransferTimeForOutboundItv;
		// no database is used.
		ICandidateMove moveMock = createMock(ICandidateMove.class);
		WorkInstruction itvWiMock = createMock(WorkInstruction.class);
		Date eventTime = new Date();
		Date arriveTimeInTp = new Date();

		// This is a partial mock. Only the named methods are mocked, so
		// findTransferTimeForOutboundItv runs its real code against them.
		AbstractAscModelReaderComponent abstractAscModelReaderComponentMock = createMockBuilder(AbstractAscModelReaderComponent.class)
				.addMockedMethod("getEstimatedMoveTime")
				.addMockedMethod("findTransferTimeForItvFromEventOrRowProjection")
				.createMock();

		// The component id "AGV_MOVE_COMPONENT" selects the AGV branch, which asks for an
		// estimated move time first.
		expect(moveMock.getComponentId()).andReturn("AGV_MOVE_COMPONENT");
		// A null move time must send the lookup to the event or row projection helper. once()
		// together with verify fails the test if either call is skipped or repeated.
		expect(abstractAscModelReaderComponentMock.getEstimatedMoveTime(itvWiMock)).andReturn(null).once();
		expect(abstractAscModelReaderComponentMock.findTransferTimeForItvFromEventOrRowProjection(itvWiMock)).andReturn(arriveTimeInTp).once();
		// replay switches the mocks from recording expectations to answering calls.
		replay(moveMock, itvWiMock, abstractAscModelReaderComponentMock);

		assertEquals(abstractAscModelReaderComponentMock.findTransferTimeForOutboundItv(itvWiMock, moveMock), arriveTimeInTp);
		verify(moveMock, itvWiMock, abstractAscModelReaderComponentMock);
	}

	/**
	 * For an AGV move with an estimated move time, the transfer time is derived from that move time.
	 */
	public void testFindTransferTimeForOutboundItvForAgvMoveTimeIsNotNull() {
		ICandidateMove moveMock = createMock(ICandidateMove.class);
		WorkInstruction itvWiMock = createMock(WorkInstruction.class);
		Date moveTime = new Date();
		Date arriveTimeInTp = new Date();

		AbstractAscModelReaderComponent abstractAscModelReaderComponentMock = createMockBuilder(AbstractAscModelReaderComponent.class)
				.addMockedMethod("getEstimatedMoveTime")
				.addMockedMethod("findTransferTimeForItvFromMoveTime")
				.createMock();

		expect(moveMock.getComponentId()).andReturn("AGV_MOVE_COMPONENT");
		expect(abstractAscModelReaderComponentMock.getEstimatedMoveTime(itvWiMock)).andReturn(moveTime).once();
		// With a non-null move time, that same Date object must be passed on to
		// findTransferTimeForItvFromMoveTime.
		expect(abstractAscModelReaderComponentMock.findTransferTimeForItvFromMoveTime(itvWiMock, moveTime)).andReturn(arriveTimeInTp).once();
		replay(moveMock, itvWiMock, abstractAscModelReaderComponentMock);

		assertEquals(abstractAscModelReaderComponentMock.findTransferTimeForOutboundItv(itvWiMock, moveMock), arriveTimeInTp);
		verify(moveMock, itvWiMock, abstractAscModelReaderComponentMock);
	}

	/**
	 * For a UTR move, the transfer time comes from the event or row projection.
	 */
	public void testFindTransferTimeForOutboundItvForUtr() {
		ICandidateMove moveMock = createMock(ICandidateMove.class);
		WorkInstruction itvWiMock = createMock(WorkInstruction.class);
		Date arriveTimeInTp = new Date();

		// Only the projection helper is mocked; any other method the UTR branch calls runs its
		// real code.
		AbstractAscModelReaderComponent abstractAscModelReaderComponentMock = createMockBuilder(AbstractAscModelReaderComponent.class)
				.addMockedMethod("findTransferTimeForItvFromEventOrRowProjection")
				.createMock();

		// The component id "UTR_MOVE_COMPONENT_ID" selects the UTR branch, which must go straight
		// to the event or row projection helper.
		expect(moveMock.getComponentId()).andReturn("UTR_MOVE_COMPONENT_ID");
		expect(abstractAscModelReaderComponentMock.findTransferTimeForItvFromEventOrRowProjection(itvWiMock)).andReturn(arriveTimeInTp).once();
		replay(moveMock, itvWiMock, abstractAscModelReaderComponentMock);

		assertEquals(abstractAscModelReaderComponentMock.findTransferTimeForOutboundItv(itvWiMock, moveMock), arriveTimeInTp);
		verify(moveMock, itvWiMock, abstractAscModelReaderComponentMock);
	}

	/**
	 * A concrete reader whose doRun executes the Runnable given to setTest. Its overrides pass
	 * straight to the superclass lookups the test calls.
	 */
	private static class TestAscModelReaderComponent extends AbstractAscModelReaderComponent {

		/**
		 * Main processing method.
		 *
		 * @param inContext the reader context
		 */
		@Override
		protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
			// setTest must be called before run; if _test is unset, this line throws
			// NullPointerException.
			_test.run();

		}

		void setTest(Runnable inTest) {
			_test = inTest;
		}

		@Override
		protected Logger getLogger() {
			return LOGGER;
		}

		@Override
		@Nullable
		public Date findTransferTimeForInboundItv(WorkInstruction inAscWi, ICandidateMove inAscMove) {
			return super.findTransferTimeForInboundItv(inAscWi, inAscMove);
		}

		@Override
		@Nullable
		public Date findTransferTimeForOutboundItv(WorkInstruction inItvWi, ICandidateMove inAscMove) {
			return super.findTransferTimeForOutboundItv(inItvWi, inAscMove);
		}

		@Override
		public Date getDefaultTransferTimeForStaleProjections() {
			return super.getDefaultTransferTimeForStaleProjections();
		}

		private Runnable _test;
	}


	/**
	 * Requires exactly one ATROWTODROPCNTR projection for the work assignment. Flushing pushes the
	 * new start time to the database so the component's later queries read it.
	 */
	private static void setAtRowToDropProjectedTime(WorkAssignment inWorkAssignment, Date inStartTime) {
		List<JobStepProjection> jsps = JobStepProjection.findJobStepProjection(inWorkAssignment.getWorkassignmentGkey(), CheJobStepStateEnum.ATROWTODROPCNTR);
		assertEquals("Did not find the required job step projections", 1, jsps.size());
		JobStepProjection jsp = jsps.get(0);
		jsp.updateStartTime(inStartTime);
		HibernateApi.getInstance().flush();
	}

	@SuppressWarnings("deprecation")
	private static Date getAtRowToDropProjectedTime(WorkAssignment inWorkAssignment) {
		List<JobStepProjection> jsps = JobStepProjection.findJobStepProjection(inWorkAssignment.getWorkassignmentGkey(), CheJobStepStateEnum.ATROWTODROPCNTR);
		assertEquals("Did not find the required job step projections", 1, jsps.size());
		JobStepProjection jsp = jsps.get(0);
		return jsp.getStartTime();
	}

	/**
	 * Returns the timestamp of the first AYDR event found for the work assignment. The helper
	 * asserts that the assignment has a CHE and that at least one event exists; when there are
	 * several events, list order decides which is used.
	 */
	private static Date getAtRowToDropActualTime(WorkAssignment inWorkAssignment) {
		final Che waChe = inWorkAssignment.getWorkassignmentChe();
		assertNotNull(waChe);
		EcEvent event = null;
		List<EcEvent> events = EcEvent.findByWaAndEventType(inWorkAssignment.getWorkassignmentGkey(), "AYDR");
		if (events != null && !events.isEmpty()) {
			event = events.get(0);
		}
		assertNotNull(event);
		return event.getEceventTimestamp();
	}

	/**
	 * Counterparts of the drop helpers for the ATROWTOCOLLECTCNTR state and AYCO events, with the
	 * same single-projection, flush and first-event rules.
	 */
	private static void setAtRowToCollectProjectedTime(WorkAssignment inWorkAssignment, Date inStartTime) {
		List<JobStepProjection> jsps = JobStepProjection.findJobStepProjection(inWorkAssignment.getWorkassignmentGkey(), CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertEquals("Did not find the required job step projections", 1, jsps.size());
		JobStepProjection jsp = jsps.get(0);
		jsp.updateStartTime(inStartTime);
		HibernateApi.getInstance().flush();
	}

	@SuppressWarnings("deprecation")
	private static Date getAtRowToCollectProjectedTime(WorkAssignment inWorkAssignment) {
		List<JobStepProjection> jsps = JobStepProjection.findJobStepProjection(inWorkAssignment.getWorkassignmentGkey(), CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertEquals("Did not find the required job step projections", 1, jsps.size());
		JobStepProjection jsp = jsps.get(0);
		return jsp.getStartTime();
	}

	private static Date getAtRowToCollectActualTime(WorkAssignment inWorkAssignment) {
		final Che waChe = inWorkAssignment.getWorkassignmentChe();
		assertNotNull(waChe);
		EcEvent event = null;
		List<EcEvent> events = EcEvent.findByWaAndEventType(inWorkAssignment.getWorkassignmentGkey(), "AYCO");
		if (events != null && !events.isEmpty()) {
			event = events.get(0);
		}
		assertNotNull(event);
		return event.getEceventTimestamp();
	}


	/**
	 * Every expectation uses anyTimes, so the component may query the context any number of times.
	 * The stowage block is served under the "MAIN_STOWAGE_BLOCK" property.
	 */
	private static IAscModelReaderContext getMockReaderContext(StackBlock inStowageBlock) {
		IAscModelReaderContext mock = createMock(IAscModelReaderContext.class);
		IAscConfigurationProvider configurationProvider = new AscTestConfigurationProvider(AscTestUtils.getDefaultAscidConfigProvider());
		expect(mock.getConfigProvider()).andReturn(configurationProvider).anyTimes();
		expect(mock.getOptionalProperty("MAIN_STOWAGE_BLOCK")).andReturn(inStowageBlock).anyTimes();
		expect(mock.getModel()).andReturn(getMockAscModel()).anyTimes();
		replay(mock);
		return mock;
	}

	private static IAscModelMutator getMockAscModel() {
		IAscModelMutator mock = createMock(IAscModelMutator.class);
		// ArgoUtils.timeNow() is evaluated once, when the expectation is recorded, so every
		// getSnapshotTime call on this mock returns the same instant.
		expect(mock.getSnapshotTime()).andReturn(ArgoUtils.timeNow()).anyTimes();
		replay(mock);
		return mock;
	}

	private static final Logger LOGGER = Logger.getLogger(AbstractAscModelReaderComponentSaTestSuite.class);
	private static final String YARD_MODEL_CODE = "55115";
}
