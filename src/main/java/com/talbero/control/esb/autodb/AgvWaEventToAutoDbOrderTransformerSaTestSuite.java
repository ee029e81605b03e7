/*
 * Checks which AutoDb order messages the transformer from getOrderTransformer produces for work
 * assignments in different states. Each test first builds or changes data inside a Hibernate
 * session at yard 1111 and closes that session. It then passes the assignment's gkey to
 * generateEciOrderMessages and makes its assertions on the collection that call fills. Some tests
 * expect an empty collection, and others read the first message's AGVORD_* fields.
 */
package com.talbero.control.esb.autodb;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.eci.autodb.AutoDbWqId;
import com.talbero.control.esb.BaseWaEventToOrderTransformerSaTestCase;
import com.talbero.control.esb.api.IBusEventToEciMessageGenerator;
import com.talbero.control.esb.autodb.transformers.WaEventToAutoDbOrdersTransformer;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

/**
 * WaEvent Intent tests for AutoDb. Validates that the correct ECI messages are being generated
 * (or NOT generated in certain situations).
 */
public class AgvWaEventToAutoDbOrderTransformerSaTestSuite extends BaseWaEventToOrderTransformerSaTestCase {

	public AgvWaEventToAutoDbOrderTransformerSaTestSuite(@NotNull final String inTestName) {
		super(inTestName);
	}



	/**
	 * Dispatches the carry instruction, then reloads the assignment in a second session and marks
	 * it ABORTED. After that, no order message is expected.
	 */
	public void testNoEciUpdateForAbortedWa() throws Exception {
		startHibernateAtYard1111();
		BaseSingleCntrMoveTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		testData.reset();

		WorkAssignment wa = testData.dispatchCarryWi();
		endHibernate();

		startHibernateAtYard1111();

		// The assignment is reloaded by primary key so the status change is made inside the
		// session that is now open.
		wa = WorkAssignment.hydrate(wa.getPrimaryKey());
		wa.setWorkassignmentStatusEnum(WaStatusEnum.ABORTED);
		endHibernate();
		Collection<Map<String, Object>> generatedEciMessages = new LinkedList<>();
		// The gkey is read from the object after its session has ended.
		generateEciOrderMessages(wa.getWorkassignmentGkey(), generatedEciMessages);

		assertTrue("No ECI messge should be generated for this update", generatedEciMessages.isEmpty());


	}

	/**
	 * If the pos bin is null, the eci message should be generated regardless.
	 * @throws Exception if something unexpected bad happens
	 */
	public void testNoNpeForNullPositonBin() throws Exception {
		// An AtomicLong carries the gkey out of the lambda, because a lambda can only capture
		// effectively final locals.
		final AtomicLong waGkey = new AtomicLong();
		sessionForYard1111().invokeRunnable(() -> {
			BasicVesselDschOnAgvJobTestData data = BasicVesselDschOnAgvJobTestData.getDefaultData();
			// With this origin the carry instruction's from-position is expected to have no bin,
			// as the assertion just below checks.
			data.setOrigin("CLAD01");
			data.reset();

			WorkInstruction wi = data.getCarryWi();
			assertNull("Expecting the pos bin to be null", wi.getWiFromPosition().getPosBin());

			WorkAssignment wa = data.dispatchCarryWi();
			waGkey.set(wa.getWorkassignmentGkey());

			// With SENDING status and a null bin, a message is still expected.
			wa.setWorkassignmentStatusEnum(WaStatusEnum.SENDING);
		}).throwIfError();


		Collection<Map<String, Object>> generatedEciMessages = new LinkedList<>();
		generateEciOrderMessages(waGkey.get(), generatedEciMessages);

		assertFalse("ECI messge should be generated for this update", generatedEciMessages.isEmpty());
	}

	/**
	 * Checks the ECI order generated when a drive instruction to the QC is dispatched.
	 * @throws BizViolation If fail
	 */
	public void testCorrectEciMessageIsGeneratedWhenItvReceiveDiIsDispatched() throws BizViolation {
		// Both are declared outside the try block so they can still be used after the finally
		// block closes the session.
		BasicVesselDschOnAgvJobTestData testData;
		AutoDbWqId wqId;

		startHibernateAtYard1111();
		try {
			testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
			testData.reset();

			testData.dispatchDriveInstructionToQc();

			// The expected work queue id is worked out while the session is still open.
			wqId = AutoDbWqId.of(testData.getCarryWi().getWiWorkQueue());
		} finally {
			endHibernate();
		}

		Collection<Map<String, Object>> generatedEciMessages = new LinkedList<>();
		generateEciOrderMessages(testData.getCarryWaGkey(), generatedEciMessages);

		// iterator().next() throws NoSuchElementException on an empty collection, so a missing
		// message makes the test error out instead of failing an assertion.
		Map<String, Object> eciOrdersMessage = generatedEciMessages.iterator().next();
		assertNotNull(eciOrdersMessage);

		// Each expected value comes from the same test data that dispatched the drive instruction
		// to the QC.
		assertEquals("unexpected che id", testData.getCarryCheName(), eciOrdersMessage.get("AGVORD_CHEID"));
		assertEquals("unexpected order status ", "ENTERED", eciOrdersMessage.get("AGVORD_STATUS"));
		assertEquals("unexpected planned destination ", testData.getAutoDbPosQcTp(), eciOrdersMessage.get("AGVORD_PLANNEDDESTINATION"));
		assertEquals("unexpected order type ", "RECEIVE", eciOrdersMessage.get("AGVORD_AGVORDERTYPE"));
		assertEquals("unexpected work queue name ", wqId.toString(), eciOrdersMessage.get("AGVORD_WORKQUEUE"));
		assertEquals("unexpected wa reference ", testData.getCarryWaGkey(), eciOrdersMessage.get("AGVORD_WAREF"));
	}

	/**
	 * Runs two rounds on the same assignment. The first round expects the work queue id in
	 * AGVORD_WORKQUEUE. The second nulls the queue's name and expects a message that is still
	 * non-empty but has a null AGVORD_WORKQUEUE.
	 */
	public void testNoNpeWhenDiWqNameIsNull() throws BizViolation {
		// The references carry the test data and the expected id out of the session lambda.
		AtomicReference<BasicVesselDschOnAgvJobTestData> data = new AtomicReference<>();
		AtomicReference<AutoDbWqId> wqId = new AtomicReference<>();

		sessionForYard1111().invokeRunnable(() -> {
			BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
			testData.reset();

			testData.dispatchDriveInstructionToQc();

			data.set(testData);
			wqId.set(AutoDbWqId.of(testData.getCarryWi().getWiWorkQueue()));

		}).throwIfError();

		Collection<Map<String, Object>> generatedEciMessages = new LinkedList<>();
		generateEciOrderMessages(data.get().getCarryWaGkey(), generatedEciMessages);

		Map<String, Object> eciOrdersMessage = generatedEciMessages.iterator().next();
		assertFalse(eciOrdersMessage.isEmpty());

		assertEquals("unexpected work queue name ", wqId.get().toString(), eciOrdersMessage.get("AGVORD_WORKQUEUE"));
		assertEquals("unexpected wa reference ", data.get().getCarryWaGkey(), eciOrdersMessage.get("AGVORD_WAREF"));


		// A separate session clears the work queue name before messages are generated again.
		sessionForYard1111().invokeRunnable(() -> {
			WorkQueue wq = data.get().getCarryWi().getWiWorkQueue();
			wq.updateWqName(null);
		}).throwIfError();

		// A new collection keeps the first round's message from being read a second time.
		Collection<Map<String, Object>> generatedEciMessages1 = new LinkedList<>();
		generateEciOrderMessages(data.get().getCarryWaGkey(), generatedEciMessages1);

		Map<String, Object> eciOrdersMessage1 = generatedEciMessages1.iterator().next();
		assertFalse(eciOrdersMessage1.isEmpty());


		// A null queue name leaves this field null rather than stopping message generation.
		assertNull("unexpected work queue name ", eciOrdersMessage1.get("AGVORD_WORKQUEUE"));
	}


	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Template methods

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected IBusEventToEciMessageGenerator getOrderTransformer() {
		// Each call returns a new transformer instance, which the base test case then uses.
		return new WaEventToAutoDbOrdersTransformer();
	}


}
