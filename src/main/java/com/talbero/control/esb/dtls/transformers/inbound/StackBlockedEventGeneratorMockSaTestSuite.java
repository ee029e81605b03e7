/*
 * Tests StackBlockedEventGenerator against persistent yard test data rather than mocks. setUp maps
 * StackBlockedEvent to a new generator, and the test loads yard, equipment and units in a yard
 * session before sending any event. A blocked and an unblocked event for the same fixed stack must
 * each produce one ECI_AREA_STATUS_UPDATED stack status event that differs only in the impediment
 * character.
 */
package com.talbero.control.esb.dtls.transformers.inbound;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.dtls.StackBlockedEvent;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.dtls.DtlsTwinYardMoveTestData;
import com.talbero.control.esb.dtls.DtlsEventBusMessageGeneratorTestBase;
import com.talbero.control.esb.dtls.DtlsInboundTestMessageFactory;
import com.talbero.control.eventbus.MockBusEvent;
import com.talbero.control.util.MetafieldValuePair;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Test cases for {@link StackBlockedEventGenerator}
 * <p/>
 *
 */

public class StackBlockedEventGeneratorMockSaTestSuite extends DtlsEventBusMessageGeneratorTestBase {

	public StackBlockedEventGeneratorMockSaTestSuite(@NotNull final String testName) {
		super(testName);
		// Raises the whole generator package to DEBUG, so the generators' log output appears
		// during these runs.
		final Logger logger = Logger.getLogger(StackBlockedEventGenerator.class.getPackage().getName());
		logger.setLevel(Level.DEBUG);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Done after base setup so that each test starts with the generator under test registered.
		registerEventGenerator(StackBlockedEvent.class, new StackBlockedEventGenerator());
	}


	public void testStackBlockedEventGeneration() {
		_data = DtlsTwinYardMoveTestData.getTestData();
		sessionForYard1111().invokeRunnable(new PersistenceTemplate.RunnableWithTemplate() {
			@Override
			public void run() throws Exception {
				// Order matters: yard and CHEs come first, old moves and history are purged, and
				// then units are created on that yard.
				_data.initYardAndChes();
				_data.purgeMovesAndHistory();
				_data.initUnits();
			}
		}).throwIfError();

		MetafieldValuePair stackStatus = new MetafieldValuePair(EciBizMetafield.ECI_STACK_STATUS_IMPEDIMENT_CHAR, Character.valueOf('X'));
		// Expected area name: the generator keeps the bin name only up to its first dot, so the
		// origin-1 bin must start with "A002003".
		MetafieldValuePair pos = new MetafieldValuePair(ArgoField.STACKSTATUS_BIN_NAME, "A002003");
		assertEventGeneration(DtlsInboundTestMessageFactory.createStackBlockedEvent(DtlsInboundTestMessageFactory.createFixedStack(_data.getOrigin1PosParts().getParts()), true),
				new MockBusEvent(BusEventTypeEnum.ECI_AREA_STATUS_UPDATED, "StackStatus", pos, stackStatus));

		// A false blocked flag maps to a space instead of 'X', while the expected position stays
		// the same.
		stackStatus = new MetafieldValuePair(EciBizMetafield.ECI_STACK_STATUS_IMPEDIMENT_CHAR, Character.valueOf((' ')));
		assertEventGeneration(DtlsInboundTestMessageFactory.createStackBlockedEvent(DtlsInboundTestMessageFactory.createFixedStack(_data.getOrigin1PosParts().getParts()), false),
				new MockBusEvent(BusEventTypeEnum.ECI_AREA_STATUS_UPDATED, "StackStatus", pos, stackStatus));
	}

	/**
	 * Shared between the persistence runnable and the later calls that build stack positions.
	 */
	protected BaseTwinCntrMoveTestData _data;

}
