/*
 * Exercises QCStartedOperationEventGenerator end to end against yard 1111. setUp registers the
 * generator, creates a QC CHE with its point of work once, and finds or creates a load queue and a
 * discharge queue on one vessel visit with the sent-to-TLS flag cleared. Each test builds a
 * QCStartedOperationEvent and sends it through assertQCStartedOperationEventGeneration as a
 * tls_request ECI message. It then re-reads the work queue or point of work in a separate session
 * call to check what the business facade changed. tearDown deletes both work queues, so the next
 * setUp builds them again.
 */
package com.talbero.control.esb.tls.transformers.inbound;

import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.beans.tls.QCPosition;
import com.talbero.control.beans.tls.QCStartedOperationEvent;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.basetls.TlsMockBizFacade;
import com.talbero.control.esb.tls.TlsEventBusMessageGeneratorTestBase;
import com.talbero.control.eventbus.MockBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;

import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Unit tests for QCStartedOperationEventGenerator
 *
 */
public class QCStartedOperationEventGeneratorSaTestSuite extends TlsEventBusMessageGeneratorTestBase {

	/**
	 * Static so it survives across test instances; a null value signals that the QC CHE and its
	 * point of work still need creating.
	 */
	private static Long _powGkey = null;
	/**
	 * Refreshed by every setUp and read by tearDown to delete the queues again.
	 */
	private static Long _loadWorkQueueGkey;
	private static Long _dischargeWorkQueueGkey;

	private static final String TEST_VESSEL_VISIT_ID = "TEST_VESSEL";
	private static final String TEST_DISCH_WORKQUEUE_NAME = "TEST_DISCH_WQ";
	private static final String TEST_LOAD_WORKQUEUE_NAME = "TEST_LOAD_WQ";
	private static final String TEST_QC_CHE_SHORT_NAME =       "TEST_QC";
	/**
	 * Lane offset in millimetres sent in the event; the offset test expects exactly this value,
	 * 100000, on the point of work.
	 */
	private static final long   TEST_QCLANE_OFFSET_MM =  100000L;

	public QCStartedOperationEventGeneratorSaTestSuite(@NotNull final String inTestName) {
		super(inTestName);

		//Enables debug logging for the generator's package
		org.apache.log4j.Logger.getLogger(QCStartedOperationEventGenerator.class.getPackage().getName()).setLevel(Level.DEBUG);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Registered before any event is sent, so that messages carrying a QCStartedOperationEvent
		// are handled by this generator.
		registerEventGenerator(QCStartedOperationEvent.class, new QCStartedOperationEventGenerator());

		// Runs only for the first test in the run; later tests reuse the saved point-of-work key.
		if(_powGkey == null) {
			sessionForYard1111().invokeRunnable(new Runnable() {
				@Override
				public void run() {
					Che qcChe = ControlTestUtils.setupQcChe(TEST_QC_CHE_SHORT_NAME);
					PointOfWork pow = PointOfWork.findPowByChe(qcChe);
					QCStartedOperationEventGeneratorSaTestSuite._powGkey = pow.getPointofworkGkey();
				}
			}).throwIfError();
		}

		sessionForYard1111().invokeRunnable(new Runnable() {
			@Override
			public void run() {
				// findOrCreate may return a queue that already exists, so the vessel location and
				// the cleared flag are set explicitly every time.
				WorkQueue loadWorkQueue = InventoryTestUtils.findOrCreateWorkQueue(TEST_LOAD_WORKQUEUE_NAME, WqTypeEnum.LOAD);
				loadWorkQueue.updateWqPosLocId(TEST_VESSEL_VISIT_ID);
				loadWorkQueue.updateWqPosLocType(LocTypeEnum.VESSEL);
				loadWorkQueue.updateWqhasWisSentToTLS(false);
				_loadWorkQueueGkey = loadWorkQueue.getWqGkey();

				WorkQueue dischargeWorkQueue = InventoryTestUtils.findOrCreateWorkQueue(TEST_DISCH_WORKQUEUE_NAME, WqTypeEnum.DISCH);
				dischargeWorkQueue.updateWqPosLocId(TEST_VESSEL_VISIT_ID);
				dischargeWorkQueue.updateWqPosLocType(LocTypeEnum.VESSEL);
				dischargeWorkQueue.updateWqhasWisSentToTLS(false);
				_dischargeWorkQueueGkey = dischargeWorkQueue.getWqGkey();
			}
		}).throwIfError();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
		sessionForYard1111().invokeRunnable(new Runnable() {
			@Override
			public void run() {
				// Loaded by the keys saved in setUp and then deleted.
				WorkQueue loadWorkQueue = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, QCStartedOperationEventGeneratorSaTestSuite._loadWorkQueueGkey);
				WorkQueue dischargeWorkQueue = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, QCStartedOperationEventGeneratorSaTestSuite._dischargeWorkQueueGkey);
				HibernateApi.getInstance().delete(loadWorkQueue);
				HibernateApi.getInstance().delete(dischargeWorkQueue);
			}
		}).throwIfError();
	}

	public void testWqhasWisSentToTLSUpdatedWhenMultipleWqShareName() throws Exception {

		// Adds a second LOAD queue with the same name but on another vessel visit. It is created
		// as temp and then renamed, so that findOrCreate does not hand back the existing test
		// queue.
		long sameNameWorkQueueGkey = (Long)sessionForYard1111().invokeCallable(new Callable(){
			@Override
			public Long call() {
				WorkQueue sameNameWorkQueue = InventoryTestUtils.findOrCreateWorkQueue("temp" , WqTypeEnum.LOAD);
				sameNameWorkQueue.updateWqName(TEST_LOAD_WORKQUEUE_NAME);
				sameNameWorkQueue.updateWqPosLocType(LocTypeEnum.VESSEL);
				sameNameWorkQueue.updateWqPosLocId("someOtherVisit");
				sameNameWorkQueue.updateWqhasWisSentToTLS(false);
				return sameNameWorkQueue.getWqGkey();
			}
		}).throwIfError().getResult();

		// The event names the load queue and TEST_VESSEL, so only the queue on that visit should
		// match; the renamed copy on someOtherVisit must keep its false flag.
		assertQCStartedOperationEventGeneration(createQCStartedOperationEvent(TEST_QC_CHE_SHORT_NAME, null, 0L, TEST_LOAD_WORKQUEUE_NAME, TEST_VESSEL_VISIT_ID));

		sessionForYard1111().invokeRunnable(new Runnable() {
			@Override
			public void run() {
				WorkQueue workQueue = WorkQueue.hydrate(_loadWorkQueueGkey);
				WorkQueue sameNameWorkQueue = WorkQueue.hydrate(sameNameWorkQueueGkey);
				assertTrue("WqhasWisSentToTLS should be set to true following QCStartedOperationEvent", workQueue.getWqhasWisSentToTLS());
				assertFalse("WqhasWisSentToTLS should be set to false for the duplicated WorkQueue", sameNameWorkQueue.getWqhasWisSentToTLS());
				HibernateApi.getInstance().delete(sameNameWorkQueue);
			}
		}).throwIfError();
	}

	public void testWqhasWisSentToTLSNotUpdatedOnDischargeWq() throws Exception {
		// Same event shape as the load tests, but naming the discharge queue; the flag is expected
		// to stay false here.
		assertQCStartedOperationEventGeneration(createQCStartedOperationEvent(TEST_QC_CHE_SHORT_NAME, null, 0L, TEST_DISCH_WORKQUEUE_NAME, TEST_VESSEL_VISIT_ID));
		sessionForYard1111().invokeRunnable(new Runnable() {
			@Override
			public void run() {
				WorkQueue workQueue = WorkQueue.hydrate(QCStartedOperationEventGeneratorSaTestSuite._dischargeWorkQueueGkey);
				assertFalse("WqhasWisSentToTLS should be false following QCStartedOperationEvent", workQueue.getWqhasWisSentToTLS());
			}
		}).throwIfError();
	}

	public void testWqhasWisSentToTLSFlagUpdated() throws Exception {
		assertQCStartedOperationEventGeneration(createQCStartedOperationEvent(TEST_QC_CHE_SHORT_NAME, null, 0L, TEST_LOAD_WORKQUEUE_NAME, TEST_VESSEL_VISIT_ID));
		sessionForYard1111().invokeRunnable(new Runnable() {
			@Override
			public void run() {
				WorkQueue workQueue = WorkQueue.hydrate(QCStartedOperationEventGeneratorSaTestSuite._loadWorkQueueGkey);
				assertTrue("WqhasWisSentToTLS should be set to true following QCStartedOperationEvent", workQueue.getWqhasWisSentToTLS());
			}
		}).throwIfError();
	}

	public void testQCStartedOperationOffsetSetOnPowQclaneOffsetMm() throws Exception {
		// The work queue and vessel ids are null here, so this test checks only that the offset
		// reaches the point of work of the QC named TEST_QC.
		assertQCStartedOperationEventGeneration(createQCStartedOperationEvent(TEST_QC_CHE_SHORT_NAME, null, TEST_QCLANE_OFFSET_MM, null, null));
		sessionForYard1111().invokeRunnable(new Runnable() {
			@Override
			public void run() {
				PointOfWork pow = PointOfWork.hydrate(QCStartedOperationEventGeneratorSaTestSuite._powGkey);
				assertEquals("pow qclane offset should be populated", TEST_QCLANE_OFFSET_MM, pow.getPointofworkQclaneOffsetMm().longValue());
			}
		}).throwIfError();
	}

	/**
	 * Every test passes null for the area id and TEST_QC as the QC id, which matches the CHE short
	 * name created in setUp.
	 */
	private static QCStartedOperationEvent createQCStartedOperationEvent(String inQCID, String inAreaId, long inOffset, String inWorkQueueID, String inVesselId) {
		QCStartedOperationEvent qcStartedOperationEvent = new QCStartedOperationEvent();
		QCPosition qcPosition = createQCPosition(inAreaId, inOffset);
		qcStartedOperationEvent.setPosition(qcPosition);
		qcStartedOperationEvent.setQCID(inQCID);
		qcStartedOperationEvent.setWorkQueueID(inWorkQueueID);
		qcStartedOperationEvent.setVesselID(inVesselId);
		return qcStartedOperationEvent;
	}

	private static QCPosition createQCPosition(@NotNull final String inAreaId, long inOffset) {
		QCPosition qcPosition = new QCPosition();
		qcPosition.setAreaID(inAreaId);
		qcPosition.setOffset(inOffset);
		return qcPosition;
	}

	/**
	 * The checks after each call depend on the generator reaching the facade, which it does only
	 * when ENABLE_AUTOMATED_QC_PLUMB_HANDLING is on for the adapter's user context.
	 */
	private List<IBusEvent>  assertQCStartedOperationEventGeneration(@NotNull QCStartedOperationEvent inQCStartedOperationEvent, @NotNull MockBusEvent... inExpectedBusEvents) {
		// A new mock biz facade is installed as the ECI override for every event sent.
		TlsMockBizFacade mockBiz = new TlsMockBizFacade();
		EciConfigurationHelper.setEciBizFacadeOverride(mockBiz);

		// The event travels as the tls_request_message field of a tls_request message, tagged with
		// the mock adapter id that the generator uses to find its user context.
		EciMessageAccessor eciMessageAccessor = new EciMessageMutator("tls_request").setEciMessageField("eciAdapterId", getMockEciAdapterId()).setEciMessageField("tls_request_message", inQCStartedOperationEvent);
		// No test here passes expected bus events, so the varargs array is always empty.
		return assertEventGeneration(eciMessageAccessor, inExpectedBusEvents);
	}

	private static final Logger LOGGER = Logger.getLogger(QCStartedOperationEventGeneratorSaTestSuite.class);
}
