/*
 * Tests the QC stopped-operation event generator against a point of work for a test QC CHE whose
 * qclane offset is preset. Each test may attach load work queues flagged as sent to TLS, then
 * pushes a stopped-operation event for the same QC through the ECI message path. It then checks,
 * in a new yard session, the pow offset and the queue flags. Helpers run in their own sessions and
 * return gkeys, so assertions rehydrate the entities after the generator has run.
 */
package com.talbero.control.esb.tls.transformers.inbound;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.beans.tls.QCPosition;
import com.talbero.control.beans.tls.QCStoppedOperationEvent;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.basetls.TlsMockBizFacade;
import com.talbero.control.esb.tls.TlsEventBusMessageGeneratorTestBase;
import com.talbero.control.eventbus.MockBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;

import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class QCStoppedOperationEventGeneratorSaTestSuite extends TlsEventBusMessageGeneratorTestBase
{
	private static final String TEST_WORKQUEUE_NAME = "TEST_WQ";
	private static final String TEST_QC_CHE_SHORT_NAME = "TEST_QC";
	/**
	 * The same offset is written to the pow by createTestPow and sent in each event, so a test can
	 * tell a kept offset (equal to this) from a cleared one (null).
	 */
	private static final long TEST_QCLANE_OFFSET_MM = 100000L;

	public QCStoppedOperationEventGeneratorSaTestSuite(@NotNull String inTestName) {
		super(inTestName);

		// Raises the generator's package logger to DEBUG so its debug output shows while this
		// suite runs.
		Logger.getLogger(QCStoppedOperationEventGenerator.class.getPackage().getName()).setLevel(Level.DEBUG);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();

		// Registered after super.setUp, so each test gets a fresh generator for
		// QCStoppedOperationEvent messages.
		registerEventGenerator(QCStoppedOperationEvent.class, new QCStoppedOperationEventGenerator());
	}

	public void testQCStoppedOperationClearsOffsetAndWqFlagWithMultipleWqs() throws Exception {
		final long powGkey = createTestPow();
		final long leastRecentWorkQueueGkey = createTestWorkQueue(TEST_WORKQUEUE_NAME + "1", powGkey);
		// The pause between the two creations lets the second queue count as the more recently
		// created one, which the assertions below rely on.
		sleep(1);
		final long mostRecentWorkQueueGkey = createTestWorkQueue(TEST_WORKQUEUE_NAME + "2", powGkey);

		QCStoppedOperationEvent stoppedOperationEvent = createQCStoppedOperationEvent(TEST_QC_CHE_SHORT_NAME, null, TEST_QCLANE_OFFSET_MM);
		// No expected bus events are passed, so the varargs array given to assertEventGeneration
		// is empty.
		assertQCStoppedOperationEventGeneration(stoppedOperationEvent);

		sessionForYard1111().invokeRunnable(() -> {
						PointOfWork pow = PointOfWork.hydrate(powGkey);
						WorkQueue leastRecentWorkQueue = WorkQueue.hydrate(leastRecentWorkQueueGkey);
						WorkQueue mostRecentWorkQueue = WorkQueue.hydrate(mostRecentWorkQueueGkey);
						// With two queues the expected outcome is that the offset of 100000 stays
						// on the pow and only the newer queue keeps its sent-to-TLS flag.
						assertEquals("Qclane offset should be set on pow", (Long) TEST_QCLANE_OFFSET_MM, pow.getPointofworkQclaneOffsetMm());
						assertFalse("WqhasWisSentToTLS should be false for the older WorkQueue", leastRecentWorkQueue.getWqhasWisSentToTLS());
						assertTrue("WqhasWisSentToTLS should be true for the most recently created WorkQueue", mostRecentWorkQueue.getWqhasWisSentToTLS());
					}
		).throwIfError();
	}

	public void testQCStoppedOperationClearsOffsetAndWqFlagWithSingleWq() throws Exception {
		final long powGkey = createTestPow();
		final long workQueueGkey = createTestWorkQueue(TEST_WORKQUEUE_NAME, powGkey);

		QCStoppedOperationEvent stoppedOperationEvent = createQCStoppedOperationEvent(TEST_QC_CHE_SHORT_NAME, null, TEST_QCLANE_OFFSET_MM);
		assertQCStoppedOperationEventGeneration(stoppedOperationEvent);

		sessionForYard1111().invokeRunnable(() -> {
						PointOfWork pow = PointOfWork.hydrate(powGkey);
						WorkQueue workQueue = WorkQueue.hydrate(workQueueGkey);
						// With a single queue the expected outcome is the opposite: the offset is
						// gone and the queue's flag is false.
						assertNull("pow qclane offset should be cleared", pow.getPointofworkQclaneOffsetMm());
						assertFalse("WqhasWisSentToTLS should be false on the WorkQueue", workQueue.getWqhasWisSentToTLS());
					}
		).throwIfError();
	}

	public void testQCStoppedOperationClearsPowOffsetWithNoWorkQueues() throws Exception {
		final long powGkey = createTestPow();

		QCStoppedOperationEvent stoppedOperationEvent = createQCStoppedOperationEvent(TEST_QC_CHE_SHORT_NAME, null, TEST_QCLANE_OFFSET_MM);
		assertQCStoppedOperationEventGeneration(stoppedOperationEvent);

		sessionForYard1111().invokeRunnable(() -> {
						PointOfWork pow = PointOfWork.hydrate(powGkey);
						assertNull("pow qclane offset should be cleared", pow.getPointofworkQclaneOffsetMm());
					}
		).throwIfError();
	}

	/**
	 * Creates a WorkQueue with {@link WqTypeEnum#LOAD} as its type and returns its gkey
	 * @return the created WorkQueue's gkey
	 */
	private long createTestWorkQueue(String inWorkQueueName, long inPowGkey) {
		{
			// Runs inside a yard session; throwIfError surfaces any failure before getResult, and
			// the boxed Long is unboxed to the returned gkey.
			return (Long)sessionForYard1111().invokeCallable(() -> {
						WorkQueue workQueue = InventoryTestUtils.findOrCreateWorkQueue(inWorkQueueName, WqTypeEnum.LOAD);
								PointOfWork pow = PointOfWork.hydrate(inPowGkey);
								WorkShift workShift = InventoryTestUtils.findOrCreateWorkShift("testWorkShift", pow, Date.from(Instant.now()), 1L);
								// Links the queue to the test pow, so the generator can reach it
								// from the QC's point of work.
								workQueue.updateWqPow(pow);
								//Setting the first related shift for the work queue
								workQueue.updateWqFirstRelatedShift(workShift);
								// Starts the flag as true so the tests can see whether the
								// generator resets it.
								workQueue.updateWqhasWisSentToTLS(true);

								return workQueue.getWqGkey();
							}
			).throwIfError().getResult();
		}
	}

	private long createTestPow() {
		{
			return (Long)sessionForYard1111().invokeCallable(() -> {
						// The pow is found through the QC CHE made here, whose short name is also
						// the QCID sent in the event. That shared name ties the event to this pow.
						final Che qcChe = ControlTestUtils.setupQcChe(TEST_QC_CHE_SHORT_NAME);
								PointOfWork pow = PointOfWork.findPowByChe(qcChe);
								pow.setPointofworkQclaneOffsetMm(TEST_QCLANE_OFFSET_MM);
								return pow.getPointofworkGkey();
							}
			).throwIfError().getResult();
		}
	}

	/**
	 * Every test passes a null area id, so only the QC id and the offset vary.
	 */
	private static QCStoppedOperationEvent createQCStoppedOperationEvent(String inQCID, String inAreaId, long inOffset) {
		QCStoppedOperationEvent qcStoppedOperationEvent = new QCStoppedOperationEvent();

		QCPosition qcPosition = createQCPosition(inAreaId, inOffset);

		qcStoppedOperationEvent.setPosition(qcPosition);
		qcStoppedOperationEvent.setQCID(inQCID);

		return qcStoppedOperationEvent;
	}

	private static QCPosition createQCPosition(@NotNull String inAreaId, long inOffset) {
		QCPosition qcPosition = new QCPosition();

		qcPosition.setAreaID(inAreaId);
		qcPosition.setOffset(inOffset);

		return qcPosition;
	}

	private List<IBusEvent> assertQCStoppedOperationEventGeneration(@NotNull QCStoppedOperationEvent inQCStoppedOperationEvent,
																	@NotNull MockBusEvent... inExpectedBusEvents) {
		// Installs a mock biz facade as the ECI override before the message is built and
		// processed.
		TlsMockBizFacade mockBiz = new TlsMockBizFacade();
		EciConfigurationHelper.setEciBizFacadeOverride(mockBiz);

		// Wraps the event as a tls_request message carrying the mock adapter id, for
		// assertEventGeneration to run through the registered generator.
		EciMessageAccessor eciMessageAccessor = new EciMessageMutator("tls_request")
				.setEciMessageField("eciAdapterId", getMockEciAdapterId())
				.setEciMessageField("tls_request_message", inQCStoppedOperationEvent);

		return assertEventGeneration(eciMessageAccessor, inExpectedBusEvents);
	}

	private static final Logger LOGGER = Logger.getLogger(QCStoppedOperationEventGeneratorSaTestSuite.class);
}
