/*
 * Tests that feed hand-built ECI_DISPATCH_BY_ECS bus events straight into a
 * DispatchByEcsEventBusProcessor and then check what it left in the database. Each test calls
 * initTwinYardMoveTestData first, builds an event keyed by a Che short name with WI gkeys and
 * optional unit ids, and runs it through one of the two helpers, which check the message
 * collector. Success cases then open a yard-1111 session to find the Che's active work assignment
 * and check its error details, its WIs, their dispatch flags and the recorded EC event. The static
 * _data is shared by every test, so each test must reset its moves and units before use.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ArgoPropertyKeys;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.dtls.DtlsTwinYardMoveTestData;
import com.talbero.control.util.MapBuilder;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * A Work Assignment has been created for the assigned Che by the ECS, the WIs have been pulled and the Che is considered
 * ready to execute the work.
 */
public class DispatchByEcsEventBusProcessorSaTestSuite extends BaseControlTestCase {

	/**
	 * Short name that the test data never creates, used to drive the Che-not-found error path.
	 */
	private static final String NO_SUCH_CHE = "NO_SUCH_CHE";
	/**
	 * Static so the yard and Ches are built once and survive across test instances; only moves,
	 * history and units are reset per test.
	 */
	protected static BaseTwinCntrMoveTestData _data;
	protected BaseEciEventBusProcessor _eciEventBusProcessor;

	/**
	 * Each test instance gets its own processor, and that processor's class logger is set to DEBUG
	 * so its debug branches also run during tests.
	 */
	public DispatchByEcsEventBusProcessorSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
		_eciEventBusProcessor = new DispatchByEcsEventBusProcessor();
		Logger.getLogger(_eciEventBusProcessor.getClass()).setLevel(Level.DEBUG);
	}

	/**
	 * Must run before building any event, because the events read gkeys and unit ids from _data.
	 * The first call builds the yard and Ches; every call then purges moves and history and
	 * recreates units, so results from one test do not leak into the next.
	 */
	void initTwinYardMoveTestData() {
		sessionForYard1111().invokeRunnable(() -> {
			if (_data == null) {
				_data = DtlsTwinYardMoveTestData.getTestData();
				_data.initYardAndChes();
			}
			_data.purgeMovesAndHistory();
			_data.initUnits();
		}).throwIfError();
	}

	/**
	 * One WI with its matching unit id; the EC event is expected to carry that single unit id,
	 * with the flag after the four nulls set to false, while the two-WI tests pass true.
	 */
	public void testSingleWiDispatch() {
		initTwinYardMoveTestData();

		BaseBusEvent event = new BaseBusEvent(getTestUserContextAtYrd1111(),
				BusEventTypeEnum.ECI_DISPATCH_BY_ECS.getKey(),
				"Che",
				ArgoField.CHE_SHORT_NAME,
				MapBuilder.of(ArgoField.CHE_SHORT_NAME, _data.getCarryCheName(),
						EciBizMetafield.ECI_COMMANDS_CREATED_TIME, new Date(),
						EciBizMetafield.ECI_WI1_GKEY, _data.getCarryWi1Gkey(),
						EciBizMetafield.ECI_AHT_CTR1_ID, _data.getUnit1Id()));

		assertEventBusMessageProcessedSuccessfully(event);

		sessionForYard1111().invokeRunnable(() -> {
			// Now we should have one WA for the carry Che.
			WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(_data.getCarryChe());
			assertNotNull("active WA found", wa);
			assertEquals("WA error details", null, wa.getWorkassignmentErrorDetails());

			assertWaHasWis(wa, _data.getCarryWi1());

			// WIs are marked dispatched
			assertTrue("WI showing as dispatched", _data.getCarryWi1().getWiEcStateDispatch());

			// CRANECOMMANDSTATUS should have now changed to DSPT
			assertEcEvent(_data.getCarryCheName(), "DSPT", wa.getWorkassignmentGkey(), _data.getUnit1Id(), null, null, null, null, false, true);
		}).throwIfError();
	}

	/**
	 * Both WIs with matching unit ids in order; the EC event unit field is expected as the two ids
	 * joined by a comma, e.g. "U1,U2" for units U1 and U2.
	 */
	public void testTwinWiDispatch() {
		initTwinYardMoveTestData();

		BaseBusEvent event = new BaseBusEvent(getTestUserContextAtYrd1111(),
				BusEventTypeEnum.ECI_DISPATCH_BY_ECS.getKey(),
				"Che",
				ArgoField.CHE_SHORT_NAME,
				MapBuilder.of(ArgoField.CHE_SHORT_NAME, _data.getCarryCheName(),
						EciBizMetafield.ECI_COMMANDS_CREATED_TIME, new Date(),
						EciBizMetafield.ECI_WI1_GKEY, _data.getCarryWi1Gkey(),
						EciBizMetafield.ECI_AHT_CTR1_ID, _data.getUnit1Id(),
						EciBizMetafield.ECI_WI2_GKEY, _data.getCarryWi2Gkey(),
						EciBizMetafield.ECI_AHT_CTR2_ID, _data.getUnit2Id()
				));
		assertEventBusMessageProcessedSuccessfully(event);

		sessionForYard1111().invokeRunnable(() -> {
			// Now we should have one WA for the carry Che.
			WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(_data.getCarryChe());
			assertNotNull("active WA found", wa);

			// Checks that the work assignment holds exactly the WIs given.
			assertWaHasWis(wa, _data.getCarryWi1(), _data.getCarryWi2());
			assertEquals("WA error details", null, wa.getWorkassignmentErrorDetails());

			// WIs are marked dispatched
			assertTrue("WI showing as dispatched", _data.getCarryWi1().getWiEcStateDispatch());
			assertTrue("WI showing as dispatched", _data.getCarryWi2().getWiEcStateDispatch());

			// CRANECOMMANDSTATUS should have now changed to DSPT
			assertEcEvent(_data.getCarryCheName(), "DSPT", wa.getWorkassignmentGkey(), _data.getUnit1Id() + "," + _data.getUnit2Id(), null, null, null, null, true, true);
		}).throwIfError();
	}

	/**
	 * Same two WIs as the twin test but with no unit id fields. The expected outcome is identical,
	 * including both unit ids in the EC event, so those ids come from the WIs rather than from the
	 * event.
	 */
	public void testDispatchWithNoUnitIds() {
		initTwinYardMoveTestData();

		BaseBusEvent event = new BaseBusEvent(getTestUserContextAtYrd1111(),
				BusEventTypeEnum.ECI_DISPATCH_BY_ECS.getKey(),
				"Che",
				ArgoField.CHE_SHORT_NAME,
				MapBuilder.of(ArgoField.CHE_SHORT_NAME, _data.getCarryCheName(),
						EciBizMetafield.ECI_COMMANDS_CREATED_TIME, new Date(),
						EciBizMetafield.ECI_WI1_GKEY, _data.getCarryWi1Gkey(),
						EciBizMetafield.ECI_WI2_GKEY, _data.getCarryWi2Gkey()
				));
		assertEventBusMessageProcessedSuccessfully(event);

		sessionForYard1111().invokeRunnable(() -> {
			// Now we should have one WA for the carry Che.
			WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(_data.getCarryChe());
			assertNotNull("active WA found", wa);

			assertEquals("WA error details", null, wa.getWorkassignmentErrorDetails());
			assertWaHasWis(wa, _data.getCarryWi1(), _data.getCarryWi2());

			// WIs are marked dispatched
			assertTrue("WI showing as dispatched", _data.getCarryWi1().getWiEcStateDispatch());
			assertTrue("WI showing as dispatched", _data.getCarryWi2().getWiEcStateDispatch());

			// CRANECOMMANDSTATUS should have now changed to DSPT
			assertEcEvent(_data.getCarryCheName(), "DSPT", wa.getWorkassignmentGkey(), _data.getUnit1Id() + "," + _data.getUnit2Id(), null, null, null, null, true, true);
		}).throwIfError();
	}

	/**
	 * Unit ids are swapped relative to the WIs, WI1 with unit 2 and WI2 with unit 1. The collector
	 * still shows no error, but the work assignment is created empty and its error details hold
	 * the WA_ERROR_FINDING_SPECIFIED_WIS message.
	 */
	public void testDispatchWithWrongTwinUnitIds() {
		initTwinYardMoveTestData();

		BaseBusEvent event = new BaseBusEvent(getTestUserContextAtYrd1111(),
				BusEventTypeEnum.ECI_DISPATCH_BY_ECS.getKey(),
				"Che",
				ArgoField.CHE_SHORT_NAME,
				MapBuilder.of(ArgoField.CHE_SHORT_NAME, _data.getCarryCheName(),
						EciBizMetafield.ECI_COMMANDS_CREATED_TIME, new Date(),
						EciBizMetafield.ECI_WI1_GKEY, _data.getCarryWi1Gkey(),
						EciBizMetafield.ECI_AHT_CTR1_ID, _data.getUnit2Id(),
						EciBizMetafield.ECI_WI2_GKEY, _data.getCarryWi2Gkey(),
						EciBizMetafield.ECI_AHT_CTR2_ID, _data.getUnit1Id()));
		assertEventBusMessageProcessedSuccessfully(event);

		sessionForYard1111().invokeRunnable(() -> {
					// Now we should have one WA for the carry Che.
					WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(_data.getCarryChe());
					assertNotNull("active WA found", wa);


					assertEquals("WA error details",
							ControlUtils.getMessage(ControlPropertyKeys.WA_ERROR_FINDING_SPECIFIED_WIS, null),
							wa.getWorkassignmentErrorDetails());
					// A mismatch on either WI leaves no WI attached at all, and neither WI is
					// flagged dispatched.
					assertTrue("WIs on WA", getControlFinder().findWorkInstructionsForWorkAssignment(wa).isEmpty());

					// WIs are not marked dispatched
					assertFalse("WI showing as dispatched", _data.getCarryWi1().getWiEcStateDispatch());
					assertFalse("WI showing as dispatched", _data.getCarryWi2().getWiEcStateDispatch());

					// Uses the shorter assertEcEvent overload with a null unit id field, since no
					// WI was attached.
					assertEcEvent(_data.getCarryCheName(), "DSPT", wa.getWorkassignmentGkey(), null, true);

				}
		).throwIfError();
	}

	/**
	 * The only case reported through the collector as an error, with XPE_CHE_NOT_FOUND. No
	 * database state is checked afterwards.
	 */
	public void testDispatchOfUnknownChe() {
		initTwinYardMoveTestData();

		BaseBusEvent event = new BaseBusEvent(getTestUserContextAtYrd1111(),
				BusEventTypeEnum.ECI_DISPATCH_BY_ECS.getKey(),
				"Che",
				ArgoField.CHE_SHORT_NAME,
				MapBuilder.of(ArgoField.CHE_SHORT_NAME, NO_SUCH_CHE,
						EciBizMetafield.ECI_COMMANDS_CREATED_TIME, new Date(),
						EciBizMetafield.ECI_WI1_GKEY, _data.getCarryWi1Gkey(),
						EciBizMetafield.ECI_AHT_CTR1_ID, _data.getUnit1Id(),
						EciBizMetafield.ECI_WI2_GKEY, _data.getCarryWi2Gkey(),
						EciBizMetafield.ECI_AHT_CTR2_ID, _data.getUnit2Id()));
		assertEventBusMessageProcessedWithError(event, ArgoPropertyKeys.XPE_CHE_NOT_FOUND);
	}

	/**
	 * A WI gkey of -1 matches no WI. The outcome is the same as for swapped unit ids: an empty
	 * work assignment with the error details set. The check that WI2 is not dispatched confirms
	 * the processor touched no other WI.
	 */
	public void testDispatchOfNonExistentWi() {
		initTwinYardMoveTestData();

		BaseBusEvent event = new BaseBusEvent(getTestUserContextAtYrd1111(),
				BusEventTypeEnum.ECI_DISPATCH_BY_ECS.getKey(),
				"Che",
				ArgoField.CHE_SHORT_NAME,
				MapBuilder.of(ArgoField.CHE_SHORT_NAME, _data.getCarryCheName(),
						EciBizMetafield.ECI_COMMANDS_CREATED_TIME, new Date(),
						EciBizMetafield.ECI_WI1_GKEY, -1L,
						EciBizMetafield.ECI_AHT_CTR1_ID, _data.getUnit1Id()));
		assertEventBusMessageProcessedSuccessfully(event);

		sessionForYard1111().invokeRunnable(() -> {
					// Now we should have one WA for the carry Che.
					WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(_data.getCarryChe());
					assertNotNull("active WA found", wa);


					assertEquals("WA error details",
							ControlUtils.getMessage(ControlPropertyKeys.WA_ERROR_FINDING_SPECIFIED_WIS, null),
							wa.getWorkassignmentErrorDetails());
					assertTrue("WIs on WA", getControlFinder().findWorkInstructionsForWorkAssignment(wa).isEmpty());

					// WIs are not marked dispatched
					assertFalse("WI showing as dispatched", _data.getCarryWi1().getWiEcStateDispatch());
					assertFalse("WI showing as dispatched", _data.getCarryWi2().getWiEcStateDispatch());

					assertEcEvent(_data.getCarryCheName(), "DSPT", wa.getWorkassignmentGkey(), null, true);

				}
		).throwIfError();
	}

	// --------------------------------------------------------------------------------------------------
	// Helper methods
	// --------------------------------------------------------------------------------------------------
	private void assertEventBusMessageProcessedSuccessfully(@NotNull IBusEvent inBusEvent) {
		// Runs the processor outside any test session with null properties and a fresh collector.
		// It only asserts that the collector has no error, so work-assignment-level failures must
		// be checked through the database afterwards.
		List<String> testBusEvents = new LinkedList<String>();

		MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
		_eciEventBusProcessor.process(inBusEvent, null, messageCollector);
		assertFalse(messageCollector.hasError());
	}


	/**
	 * Requires both an error in the collector and a message under the given key; an error under
	 * any other key fails the test.
	 */
	private void assertEventBusMessageProcessedWithError(@NotNull IBusEvent inBusEvent, @NotNull PropertyKey inErrorKey) {
		List<String> testBusEvents = new LinkedList<String>();

		MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
		_eciEventBusProcessor.process(inBusEvent, null, messageCollector);
		assertTrue(messageCollector.hasError());
		assertTrue(messageCollector.containsMessage(inErrorKey));
	}
}
