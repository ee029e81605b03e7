/*
 * Abstract base for DTLS twin-move integration tests. setUp opens a JMS producer on the TLS
 * inbound queue, installs a groovy override of the transfer-allowed extension unless a flag says
 * otherwise, and configures and starts ECI emulation itself; tearDown removes the override.
 * Outbound DTLS requests are captured into _dtlsRequests once the Mule test component is
 * activated. Tests call listenForOutboundMsg before changing data inside a Hibernate session, then
 * waitForOutboundMsg after endHibernate, and finally assert the captured requests by their index.
 * Inbound events and requests are JAXB-marshalled and pushed through the producer, and
 * markedSomeAhtCheckListItem maps bus events onto AHT checklist items.
 */
package com.talbero.control.integration.dtls;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.dtls.AddContainerMoveRequest;
import com.talbero.control.beans.dtls.CancelContainerMoveRequest;
import com.talbero.control.beans.dtls.Event;
import com.talbero.control.beans.dtls.RemoveWorkQueueRequest;
import com.talbero.control.beans.dtls.Request;
import com.talbero.control.beans.dtls.SingleTarget;
import com.talbero.control.beans.dtls.UpdateContainerMoveRequest;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.emulation.EciTestHelper;
import com.talbero.control.esb.dtls.transformers.outbound.AbstractRequestTransformer;
import com.talbero.control.esb.tls.util.TlsQueues;
import com.talbero.control.extension.ControlExtensionTypes;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.integration.JmsProducer;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.extension.business.Extension;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.io.Serializable;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.tck.functional.EventCallback;

/**
 * Subclasses must supply _data before any helper that reads it runs, and must call
 * startOutboundDtlsMessageCapture, directly or through useMuleTestComponent, before using the
 * listen, wait or assert helpers.
 */
abstract class BaseDtlsTwinIntegrationTestCase extends BaseAutoJobExecutionTestCase implements DtlsXmlNames {

	private static final Logger LOGGER = Logger.getLogger(BaseDtlsTwinIntegrationTestCase.class);

	static {
		// Set the log message level for this class
		LOGGER.setLevel(Level.INFO);
		// Log4j levels are global per logger name, so this DEBUG level on the request transformer
		// applies to every test in the JVM once this class is loaded.
		Logger.getLogger(AbstractRequestTransformer.class).setLevel(Level.DEBUG);
	}

	/**
	 * Read in both setUp and tearDown, so it must be set before setUp and left unchanged.
	 * Otherwise the override is removed without having been installed, or is left in place.
	 */
	protected boolean _useSysSeededTransferAllowedExtension = false;

	/**
	 * Stays null until startOutboundDtlsMessageCapture runs. Once created, it is kept for the life
	 * of the test, so request indices keep counting across reactivations.
	 */
	protected DtlsAssertRequests _dtlsRequests;

	/**
	 * Left null when setUp returns early because no ECI adapter types are configured.
	 */
	protected JmsProducer _jmsProducer;

	protected static final String UNIT_TRANSFER_ALLOWED_VALIDATION_EXT = "UnitTransferAllowedValidator";
	protected static final String DTLS_UNIT_TRANSFER_ALLOWED_VALIDATION_OVERRIDE = "test/extension/groovy/DtlsUnitTransferAllowedValidator.groovy";

	/**
	 * Read by cycleWisThroughDiffWqsAndAssert and markedSomeAhtCheckListItem but never assigned
	 * here.
	 */
	protected BaseTwinCntrMoveTestData _data;

	/**
	 * Holds the primary key of the most recent work-assignment event seen with status UNKNOWN.
	 * Each such event overwrites it.
	 */
	protected Serializable _waGkey;

	BaseDtlsTwinIntegrationTestCase(@NotNull String inTestName) {
		super(inTestName);
	}

	@Override
	public void setUp() throws Exception {
		super.setUp();

		// Returning here skips the producer, the extension override and emulation. tearDown still
		// runs the override removal, which deletes the extension by name whether or not this test
		// created it.
		if(EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getCandidateEciAdapterTypes())) {
			return;
		}

		JmsProducer.LOGGER.setLevel(Level.DEBUG);
		// Both receive helpers send through this producer, so they can only be used after a full
		// setUp.
		_jmsProducer = new JmsProducer(TlsQueues.TLS_INBOUND_QUEUE.getValue());

		//Allows transfer by default.  Needed for most test cases.
		if (!_useSysSeededTransferAllowedExtension) {
			// With the default false value, the groovy override is installed so that containers
			// can be moved.
			overrideTransferAllowedExtension();
		}

		turnOnN4MoveCompletion();

		// Must run last. startEciEmulationInTestSetup returns false, so the base setup never
		// starts emulation, and this call creates the scenario and starts it.
		setupTestSpecificEciEmulation();
	}
	@Override
	public void tearDown() throws Exception {

		// Mirrors the flag check in setUp. The base tearDown runs only after the override is gone.
		if (!_useSysSeededTransferAllowedExtension) {
			removeTransferAllowedExtensionOverride();
		}
		super.tearDown();
	}

	/**
	 * Purges all Moves and Wqs.
	 */
	protected void purgeTestData() {

		// Both purges run in a single session as the ECI user, and the session is ended
		// afterwards.
		startHibernateWithEciUser();

		ControlTestUtils.purgeMovesAndHistory();
		ControlTestUtils.purgeAllWorkQueues();

		endHibernate();

	}


	@Override
	protected void useMuleTestComponent(@NotNull EventCallback inCallback, boolean inActivate) {
		// When the test stub is being activated, start capturing outbound DTLS messages
		super.useMuleTestComponent(inCallback, inActivate);
		// The base component is switched first. Capture is only ever created, never stopped, so
		// deactivating leaves _dtlsRequests collecting.
		if (inActivate) {
			startOutboundDtlsMessageCapture();
		}
	}


	/**
	 * Allows subclasses to start capturing outbound messages. Until this method is called messages will not be
	 * captured.
	 */
	protected void startOutboundDtlsMessageCapture() {
		// The null check makes repeated activation keep the existing capture and its request
		// count, instead of starting from zero.
		if (_dtlsRequests == null ) {
			_dtlsRequests = DtlsAssertRequests.getNewInstance();
		}
	}

	/**
	 * Excludes particular requests classes from capturing.
	 * Useful for ignoring calls like UnitAdditionalCharacteristicsUpdatedRequest, VesselInfoRequest, etc.
	 *
	 * @param inRequests Vararg list of Requests not to be captured
	 */
	protected void doNotCapture(Class ...inRequests) {
		// A Java assert only runs with -ea. Without it, a capture that was never started fails
		// here with a NullPointerException instead.
		assert _dtlsRequests != null;
		_dtlsRequests.doNotCapture(inRequests);
	}

	/**
	 * Overrides system seeded extension <code>UNIT_TRANSFER_ALLOWED_VALIDATION_EXT</code> with the groovy
	 * <code>DTLS_UNIT_TRANSFER_ALLOWED_VALIDATION_OVERRIDE</code> at FCY-111.  This permits to move containers.
	 */
	protected void overrideTransferAllowedExtension() {
		try {
			// The session is opened at FCY-111 so that the extension lands at that scope. The
			// finally block ends the session even when creation fails.
			startHibernateAtFcy111();
			Extension extension = ControlTestUtils.findOrCreateExtension(UNIT_TRANSFER_ALLOWED_VALIDATION_EXT, ControlExtensionTypes.CTL_UNIT_TRANSFER_ALLOWED.getTypeId(),
					DTLS_UNIT_TRANSFER_ALLOWED_VALIDATION_OVERRIDE);
			assertNotNull(extension);
		} catch (Exception inException) {
			failOnException("Failed to create the extension", inException);
			return;
		} finally {
			endHibernate();
		}
	}

	protected void removeTransferAllowedExtensionOverride() {
		// There is no catch block, so a failure here propagates out of tearDown. The finally block
		// still ends the session and clears the extension cache.
		try {
			startHibernateAtFcy111();
			UserContext threadUserContext = ContextHelper.getThreadUserContext();
			assert threadUserContext != null;
			// The deletion uses the thread's scope coordinate, which is FCY-111 because the
			// session was opened there.
			ExtensionTestUtils.deleteExtensionAndItsTriggers(threadUserContext, UNIT_TRANSFER_ALLOWED_VALIDATION_EXT, threadUserContext.getScopeCoordinate());
		} finally {

			endHibernate();

			//The QA Framework needs extension caches to be cleared so that the subsequent tests
			// that rely on re-usable extensions get the right extension scripts from DB that are seeded
			//  by QA Framework
			super.clearExtensionsCache();
		}
	}

	/**
	 * setupTestSpecificEciEmulation builds the scenario and starts emulation at the end of setUp
	 * instead.
	 */
	@Override
	protected boolean startEciEmulationInTestSetup() {
        // Set up the test harness in such a way that we don't create the EciEmulationScenario and start EciEmulation in the test setup.
        return false;
    }

	/**
	 * Listens for the specific {@code Request} type among the captured outbound DTLS messages
	 *
	 * @param inMsgType Class of the {@code Request} to listen to
	 */
	protected void listenForOutboundMsg(@NotNull Class<? extends Request> inMsgType) {
		assertNotNull("DTLS message listener has been started", _dtlsRequests);
		// Listeners are keyed by simple class name, so two Request classes sharing a simple name
		// in different packages cannot be told apart.
		_dtlsRequests.listenForOutboundMsg(inMsgType.getSimpleName());
	}

	/**
	 * Waits for outbound specific {@code Request} to be collected within specified amount of time.
	 *
	 * @param inMsgType Class of the {@code Request} to wait for
	 * @param inTimeSec timeout value in seconds
	 */
	protected void waitForOutboundMsg(@NotNull Class<? extends Request> inMsgType, long inTimeSec) {
		assertNotNull("DTLS message listener has been started", _dtlsRequests);
		// The timeout is given in seconds. Every call in this class passes 5.
		_dtlsRequests.waitForOutboundMsg(inMsgType.getSimpleName(), inTimeSec);
	}

	/**
	 * Send a TLS event to the TLS inbound JMS Queue.
	 * @param inEvent - TLS Event to be marshalled and send to JMS
	 */
	protected void receiveEventFromDtls (Event inEvent) {
		try {
			// Any failure, including a marshalling error, is turned into a test failure that
			// carries only the exception message.
			_jmsProducer.sendTextMessage(createMarshalledObject(inEvent));
		} catch (Exception inExc) {
			fail(inExc.getLocalizedMessage());
		}
	}
	/**
	 * Send a TLS request to the TLS inbound JMS Queue.
	 * @param inRequest - TLS request to be marshalled and send to JMS
	 */
	protected void receiveRequestFromDtls(Request inRequest) {
		try {
			_jmsProducer.sendTextMessage(createMarshalledObject(inRequest));
		} catch (Exception inExc) {
			fail(inExc.getLocalizedMessage());
		}
	}
	/**
	 * Turns any JAXB object to String format by marshalling
	 * @param inMessage - TLS Event or Request to be Marshalled
	 * @return Stringified Marshalled xml output
	 * @throws JAXBException
	 */
	protected String createMarshalledObject(Object inMessage) throws JAXBException {

		// A new context is built from the runtime class on every call, so the argument must be a
		// JAXB-bound class. Output uses the marshaller defaults, so it is unformatted XML.
		JAXBContext jaxbContext = JAXBContext.newInstance(inMessage.getClass());
		Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

		StringWriter stringWriter = new StringWriter();
		jaxbMarshaller.marshal(inMessage, stringWriter);
		return stringWriter.toString();
	}

	/**
	 * The scenario must be initialized before the ESB configuration type is set, and both must be
	 * in place before setUpEciEmulation starts the emulation.
	 */
	private void setupTestSpecificEciEmulation() throws BizViolation {
		EciEmulationTestHelper eciEmulationTestHelper = getEciEmulationTestHelper();
		EciEmulationContext eciEmulationContext = eciEmulationTestHelper.getEciEmulationContext();

		// Initialize the eci emulation scenario (aka connection info) for the test
		eciEmulationContext.setEciEmulationScenario(eciEmulationTestHelper.createStandardEmulationScenario()).completeInitialization();

		// set the esb configuration to be used for the test.  This is needed for the other EciEmulationTestHelper and EciEmulationContext
		// methods.
		EsbConfigurationTypeEnum esbConfigType = EciEmulationTestHelper.getEciEmulationEsbConfigurationTypeEnum("dtls1");
		eciEmulationContext.setEsbConfigurationTypeEnum(esbConfigType);

		//Start the emulation after creating the ECI connection settings and EsbConfigurationTypeEnum
		setUpEciEmulation();
	}

	/**
	 * Preconditions: carry WI 1 is twinned NEXT, carry WI 2 is twinned PREV, both sit in the same
	 * work queue, and capture has started. inTargetClass is the Target type expected while both
	 * are paired in that queue.
	 */
	@SuppressWarnings("unchecked")
	protected void cycleWisThroughDiffWqsAndAssert(Class inTargetClass) {
		// Assertions address only requests captured from this point on. Fifteen assertions follow,
		// each incrementing the index, so a starting count of 3 must end at exactly 18.
		int nextReqIndex = _dtlsRequests.getRequestCount();
		// Expects both wis to be in the same wq
		//
		// wi1.twin - NEXT
		// wi2.twin - PREV

		// cycle the wi's through different wqs and assert that the serializer correctly serializes
		//  the target object as the expected target type.

		// 1) move the wis to the transfer wq
		listenForOutboundMsg(CancelContainerMoveRequest.class);
		startHibernateWithEciUser();

		WorkInstruction wi1 = _data.getCarryWi1();
		WorkInstruction wi2 = _data.getCarryWi2();

		WorkQueue wq = wi1.getWiWorkQueue();
		assertSame(wq, wi2.getWiWorkQueue());

		// The transfer queue is made to follow wq, with the same position type and ID and no
		// shift. For example, a wq order of 3.0 gives the transfer queue order 4.0.
		WorkQueue tq = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYardKey(), WorkQueue.getTransferWqName());
		tq.updateWqFirstRelatedShift(null);
		tq.updateWqPosLocType(wq.getWqPosLocType());
		tq.updateWqPosLocId(wq.getWqPosLocId());
		tq.updateWqOrder(wq.getWqOrder() + 1.0);

		wi1.updateWiWorkQueue(tq);
		// Both the queue reference and the WI_WQ_PKEY field are updated, and every move below
		// keeps the two in step.
		wi1.setFieldValue(MovesField.WI_WQ_PKEY, tq.getWqPkey());

		wi2.updateWiWorkQueue(tq);
		wi2.setFieldValue(MovesField.WI_WQ_PKEY, tq.getWqPkey());

		endHibernate();
		waitForOutboundMsg(CancelContainerMoveRequest.class, 5L);
		sleep(1);
		// Taking a twin pair out of wq is expected to cancel both moves, WI 1 first and then WI 2.
		// up() returns to the parent element for further checks.
		_dtlsRequests.assertRequestSentAndContinueCapturing(nextReqIndex++).assertRootType(CancelContainerMoveRequest.class)
				.assertElement("ContainerMoveID").assertValue(_data.getCarryWi1Gkey()).up();

		_dtlsRequests.assertRequestSentAndContinueCapturing(nextReqIndex++).assertRootType(CancelContainerMoveRequest.class)
				.assertElement("ContainerMoveID").assertValue(_data.getCarryWi2Gkey()).up();

		listenForOutboundMsg(AddContainerMoveRequest.class);
		startHibernateWithEciUser();

		// The previous session has ended, so the queue and WIs are loaded again by key before they
		// are changed.
		wq = WorkQueue.hydrate(wq.getWqGkey());

		wi1 = _data.getCarryWi1();
		wi1.updateWiWorkQueue(wq);
		wi1.setFieldValue(MovesField.WI_WQ_PKEY, wq.getWqPkey());

		wi2 = _data.getCarryWi2();
		wi2.updateWiWorkQueue(wq);
		wi2.setFieldValue(MovesField.WI_WQ_PKEY, wq.getWqPkey());

		endHibernate();
		waitForOutboundMsg(AddContainerMoveRequest.class, 5L);
		sleep(1);
		// On return to wq, each add must carry a Target of the twin type under test.
		_dtlsRequests.assertRequestSentAndContinueCapturing(nextReqIndex++).assertRootType(AddContainerMoveRequest.class)
				.assertElement("ContainerMove").assertElement("ContainerMoveID").assertValue(_data.getCarryWi1Gkey()).up()
				.assertTypeInstance("Target", inTargetClass);
		_dtlsRequests.assertRequestSentAndContinueCapturing(nextReqIndex++).assertRootType(AddContainerMoveRequest.class)
				.assertElement("ContainerMove").assertElement("ContainerMoveID").assertValue(_data.getCarryWi2Gkey()).up()
				.assertTypeInstance("Target", inTargetClass);

		startHibernateWithEciUser();
		// The shift is read before it is cleared, so it can be restored in the next step.
		WorkShift ws = wq.getWqFirstRelatedShift();

		tq = WorkQueue.hydrate(tq.getWqGkey());
		tq.updateWqFirstRelatedShift(null);

		wq = WorkQueue.hydrate(wq.getWqGkey());
		wq.updateWqFirstRelatedShift(null);

		// wq's shift was just set to null, so this also leaves the transfer queue with no shift.
		tq.updateWqFirstRelatedShift(wq.getWqFirstRelatedShift());

		wi1 = _data.getCarryWi1();
		wi1.updateWiWorkQueue(tq);
		wi1.setFieldValue(MovesField.WI_WQ_PKEY, tq.getWqPkey());

		wi2 = _data.getCarryWi2();
		wi2.updateWiWorkQueue(tq);
		wi2.setFieldValue(MovesField.WI_WQ_PKEY, tq.getWqPkey());

		endHibernate();
		// No listener is registered and nothing is asserted for this step. Because of the final
		// count check, it must add no captured requests.
		sleep(5);

		listenForOutboundMsg(UpdateContainerMoveRequest.class);
		startHibernateWithEciUser();

		// Associate to shift (if there is one)

		ws = WorkShift.hydrate(ws.getWorkshiftGkey());

		// The saved shift is restored on both queues, and the WIs are moved back. This is expected
		// to produce one update per WI instead of cancel and add.
		tq = WorkQueue.hydrate(tq.getWqGkey());
		tq.updateWqFirstRelatedShift(ws);

		wq = WorkQueue.hydrate(wq.getWqGkey());
		wq.updateWqFirstRelatedShift(ws);

		wi1 = _data.getCarryWi1();
		wi1.updateWiWorkQueue(wq);
		wi1.setFieldValue(MovesField.WI_WQ_PKEY, wq.getWqPkey());

		wi2 = _data.getCarryWi2();
		wi2.updateWiWorkQueue(wq);
		wi2.setFieldValue(MovesField.WI_WQ_PKEY, wq.getWqPkey());

		endHibernate();
		waitForOutboundMsg(UpdateContainerMoveRequest.class, 5L);
		sleep(1);
		_dtlsRequests.assertRequestSentAndContinueCapturing(nextReqIndex++).assertRootType(UpdateContainerMoveRequest.class)
				.assertElement("ContainerMove").assertElement("ContainerMoveID").assertValue(_data.getCarryWi1Gkey()).up()
				.assertTypeInstance("Target", inTargetClass);
		_dtlsRequests.assertRequestSentAndContinueCapturing(nextReqIndex++).assertRootType(UpdateContainerMoveRequest.class)
				.assertElement("ContainerMove").assertElement("ContainerMoveID").assertValue(_data.getCarryWi2Gkey()).up()
				.assertTypeInstance("Target", inTargetClass);

		listenForOutboundMsg(RemoveWorkQueueRequest.class);
		startHibernateWithEciUser();

		tq = WorkQueue.hydrate(tq.getWqGkey());
		// Deactivating the transfer queue is expected to send one RemoveWorkQueueRequest whose
		// QueueID is the queue name.
		tq.setActive(false);

		endHibernate();
		waitForOutboundMsg(RemoveWorkQueueRequest.class, 5L);
		_dtlsRequests.assertRequestSentAndContinueCapturing(nextReqIndex++).assertRootType(RemoveWorkQueueRequest.class)
				.assertElement("QueueID").assertValue(tq.getWqName());

		listenForOutboundMsg(CancelContainerMoveRequest.class);
		startHibernateWithEciUser();

		// Move the wis back to the transfer wq and untwin them
		//

		tq = WorkQueue.hydrate(tq.getWqGkey());

		wi1 = _data.getCarryWi1();
		wi1.updateWiWorkQueue(tq);
		wi1.setFieldValue(MovesField.WI_WQ_PKEY, tq.getWqPkey());
		// The WIs are untwinned while leaving wq, which still yields one cancel per WI.
		wi1.updateWiTwinWith(TwinWithEnum.NONE);

		wi2 = _data.getCarryWi2();
		wi2.updateWiWorkQueue(tq);
		wi2.setFieldValue(MovesField.WI_WQ_PKEY, tq.getWqPkey());
		wi2.updateWiTwinWith(TwinWithEnum.NONE);

		endHibernate();
		waitForOutboundMsg(CancelContainerMoveRequest.class, 5L);
		sleep(1);
		_dtlsRequests.assertRequestSentAndContinueCapturing(nextReqIndex++).assertRootType(CancelContainerMoveRequest.class)
				.assertElement("ContainerMoveID").assertValue(_data.getCarryWi1Gkey()).up();
		_dtlsRequests.assertRequestSentAndContinueCapturing(nextReqIndex++).assertRootType(CancelContainerMoveRequest.class)
				.assertElement("ContainerMoveID").assertValue(_data.getCarryWi2Gkey()).up();

		listenForOutboundMsg(AddContainerMoveRequest.class);
		startHibernateWithEciUser();

		wq = WorkQueue.hydrate(wq.getWqGkey());

		wi1 = _data.getCarryWi1();
		wi1.updateWiWorkQueue(wq);
		wi1.setFieldValue(MovesField.WI_WQ_PKEY, wq.getWqPkey());
		// The NEXT/PREV twin links are restored on the way back, so both adds again carry the twin
		// Target.
		wi1.updateWiTwinWith(TwinWithEnum.NEXT);

		wi2 = _data.getCarryWi2();
		wi2.updateWiWorkQueue(wq);
		wi2.setFieldValue(MovesField.WI_WQ_PKEY, wq.getWqPkey());
		wi2.updateWiTwinWith(TwinWithEnum.PREV);

		endHibernate();
		waitForOutboundMsg(AddContainerMoveRequest.class, 5L);
		sleep(1);
		_dtlsRequests.assertRequestSentAndContinueCapturing(nextReqIndex++).assertRootType(AddContainerMoveRequest.class)
				.assertElement("ContainerMove").assertElement("ContainerMoveID").assertValue(_data.getCarryWi1Gkey()).up()
				.assertTypeInstance("Target", inTargetClass);
		_dtlsRequests.assertRequestSentAndContinueCapturing(nextReqIndex++).assertRootType(AddContainerMoveRequest.class)
				.assertElement("ContainerMove").assertElement("ContainerMoveID").assertValue(_data.getCarryWi2Gkey()).up()
				.assertTypeInstance("Target", inTargetClass);

		// unpair
		listenForOutboundMsg(CancelContainerMoveRequest.class);
		startHibernateWithEciUser();

		tq = WorkQueue.hydrate(tq.getWqGkey());

		wi1 = _data.getCarryWi1();
		// The pair is now separated one WI at a time, so each move below produces a single
		// request.
		wi1.updateWiWorkQueue(tq);
		wi1.setFieldValue(MovesField.WI_WQ_PKEY, tq.getWqPkey());
		wi1.updateWiTwinWith(TwinWithEnum.NONE);

		endHibernate();

		waitForOutboundMsg(CancelContainerMoveRequest.class, 5L);
		sleep(1);
		_dtlsRequests.assertRequestSentAndContinueCapturing(nextReqIndex++).assertRootType(CancelContainerMoveRequest.class)
				.assertElement("ContainerMoveID").assertValue(_data.getCarryWi1Gkey()).up();

		listenForOutboundMsg(CancelContainerMoveRequest.class);

		startHibernateWithEciUser();

		tq = WorkQueue.hydrate(tq.getWqGkey());

		wi2 = _data.getCarryWi2();
		wi2.updateWiWorkQueue(tq);
		wi2.setFieldValue(MovesField.WI_WQ_PKEY, tq.getWqPkey());
		wi2.updateWiTwinWith(TwinWithEnum.NONE);
		endHibernate();

		waitForOutboundMsg(CancelContainerMoveRequest.class, 5L);
		sleep(1);
		_dtlsRequests.assertRequestSentAndContinueCapturing(nextReqIndex++).assertRootType(CancelContainerMoveRequest.class)
				.assertElement("ContainerMoveID").assertValue(_data.getCarryWi2Gkey()).up();

		listenForOutboundMsg(AddContainerMoveRequest.class);
		startHibernateWithEciUser();

		wq = WorkQueue.hydrate(wq.getWqGkey());

		wi1 = _data.getCarryWi1();
		wi1.updateWiWorkQueue(wq);
		wi1.setFieldValue(MovesField.WI_WQ_PKEY, wq.getWqPkey());
		// WI 1 returns to wq while WI 2 is still in the transfer queue, and the assertion below
		// expects a SingleTarget despite the NEXT twin setting.
		wi1.updateWiTwinWith(TwinWithEnum.NEXT);

		endHibernate();

		waitForOutboundMsg(AddContainerMoveRequest.class, 5L);
		sleep(1);
		_dtlsRequests.assertRequestSentAndContinueCapturing(nextReqIndex++).assertRootType(AddContainerMoveRequest.class)
				.assertElement("ContainerMove").assertElement("ContainerMoveID").assertValue(_data.getCarryWi1Gkey()).up()
				.assertTypeInstance("Target", SingleTarget.class);

		listenForOutboundMsg(AddContainerMoveRequest.class);
		startHibernateWithEciUser();

		wq = WorkQueue.hydrate(wq.getWqGkey());

		wi2 = _data.getCarryWi2();
		wi2.updateWiWorkQueue(wq);
		wi2.setFieldValue(MovesField.WI_WQ_PKEY, wq.getWqPkey());
		// Once WI 2 rejoins with PREV, its add is expected to use the twin Target type again.
		wi2.updateWiTwinWith(TwinWithEnum.PREV);

		endHibernate();
		waitForOutboundMsg(AddContainerMoveRequest.class, 5L);
		sleep(1);
		_dtlsRequests.assertRequestSentAndContinueCapturing(nextReqIndex++).assertRootType(AddContainerMoveRequest.class)
				.assertElement("ContainerMove").assertElement("ContainerMoveID").assertValue(_data.getCarryWi2Gkey()).up()
				.assertTypeInstance("Target", inTargetClass);

		_dtlsRequests.log();

		// The count must equal the index after the last assertion, so any unasserted request
		// captured since the start fails the test.
		_dtlsRequests.assertRequestCount(nextReqIndex);
	}

	/**
	 * The checks run in order and the first match marks one item with the unit ID and returns
	 * true. An event that matches none returns false. Picked and grounded are recognized only by
	 * carry WI 1's key together with its move stage.
	 */
	protected boolean markedSomeAhtCheckListItem(
			@NotNull BaseBusEvent inEvent,
			@NotNull BaseAutoJobExecutionTestCase.ICheckListItem inAhtJobDispatchedItem,
			@NotNull BaseAutoJobExecutionTestCase.ICheckListItem inAhtJobAcceptedItem,
			@NotNull BaseAutoJobExecutionTestCase.ICheckListItem inAhtJobPickedItem,
			@NotNull BaseAutoJobExecutionTestCase.ICheckListItem inAhtJobGroundedItem,
			@NotNull BaseAutoJobExecutionTestCase.ICheckListItem inAhtJobCompletedItem) throws BizViolation {
		// dispatched
		if (WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
			// The dispatched check comes first, so any event with status UNKNOWN counts as
			// dispatched whatever its other fields hold.
			_waGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
			markCheckListItem(inAhtJobDispatchedItem, _data.getUnitId());
			return true;
		}

		// accepted
		if (WaStatusEnum.ACCEPTED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
			markCheckListItem(inAhtJobAcceptedItem, _data.getUnitId());
			return true;
		}

		// picked up
		if (_data.getCarryWi1Gkey() != null &&
				WiMoveStageEnum.CARRY_UNDERWAY.equals(inEvent.getFieldValue(MovesField.WI_MOVE_STAGE)) &&
				_data.getCarryWi1Gkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
			markCheckListItem(inAhtJobPickedItem, _data.getUnitId());
			return true;
		}

		// grounded
		if (_data.getCarryWi1Gkey() != null &&
				WiMoveStageEnum.CARRY_COMPLETE.equals(inEvent.getFieldValue(MovesField.WI_MOVE_STAGE)) &&
				_data.getCarryWi1Gkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
			markCheckListItem(inAhtJobGroundedItem, _data.getUnitId());
			return true;
		}

		// completed
		if ((BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType())) &&
				(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE)))) {
			markCheckListItem(inAhtJobCompletedItem, _data.getUnitId());
			return true;
		}

		return false;
	}

}
