/*
 * Tests the telemetry generator through the TLS event-bus test base. Each case builds a
 * TelemetryDataEvent and installs a mock business facade that returns chosen CHE values (short
 * name, kind and an optional stored last known position). It then runs the message through
 * assertEventGeneration and compares the generated events with expected MockBusEvents. One ASH
 * case covers the energy level and coordinates, and one ASC case covers the position label and
 * invalid labels.
 */
package com.talbero.control.esb.tls.transformers.inbound;

import com.google.common.collect.ImmutableMap;
import com.talbero.argo.ArgoConfig;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.beans.tls.telemetry.CHETelemetryData;
import com.talbero.control.beans.tls.telemetry.TelemetryDataEvent;
import com.talbero.control.beans.tls.telemetry.TelemetryDataItem;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.tls.TlsInterblockJobTestData;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.basetls.TlsMockBizFacade;
import com.talbero.control.esb.basetls.transformers.BaseTlsTransformerUtils;
import com.talbero.control.esb.tls.TlsEventBusMessageGeneratorTestBase;
import com.talbero.control.eventbus.MockBusEvent;
import com.talbero.control.util.MetafieldValuePair;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TelemetryDataEventGeneratorSaTestSuite extends TlsEventBusMessageGeneratorTestBase {

	public TelemetryDataEventGeneratorSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * The generator is registered before every test, but the shared static test data is built and
	 * reset only once, inside a session at yard 1111.
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		registerTelemetryEventGenerator(TelemetryDataEvent.class, new TelemetryDataEventGenerator());
		if (_data == null) {
			startHibernateAtYard1111();
			_data = TlsInterblockJobTestData.getTestData();
			_data.reset();
			endHibernate();
		}
	}

	public void testAshTelemetryEventGenerations() {
		startHibernateAtYard1111();
		// Installs the test energy-state settings, under which the test expects 67 % to convert to
		// YELLOW.
		setSetting(ArgoConfig.CHE_ENERGY_STATE, ControlTestUtils.getTestEnergyStateXml());
		endHibernate();

		//Should work

		String cheName = _data.getCarryCheName();
		TelemetryDataEvent cheEvent = createTelemetryDataEvent();
		CHETelemetryData cheData = createCHETelemetryData(cheName);
		cheEvent.getCHETelemetryData().add(cheData);

		long energyLevel = 67;
		cheData.getTelemetryData().add(createTelemetryDataItem(10003, String.valueOf(energyLevel), "%"));

		// Suppose the read data item is yellow energy state, 67%!
		MetafieldValuePair mfCheId = new MetafieldValuePair(ArgoField.CHE_SHORT_NAME, cheName);
		MetafieldValuePair mfCheEnergy = new MetafieldValuePair(ArgoField.CHE_ENERGY_LEVEL, energyLevel);
		MetafieldValuePair mfCheEnergyState = new MetafieldValuePair(ArgoField.CHE_ENERGY_STATE_ENUM, BatteryStateEnum.YELLOW);

		// two events to be raised: yellow energy state and CHE energy
		assertTelemetryDataEventGeneration(cheEvent, cheName, CheKindEnum.ASH, null,
				new MockBusEvent(BusEventTypeEnum.ECI_ASH_ENERGY_STATE_UPDATED, "Che", mfCheId, mfCheEnergyState),
				new MockBusEvent(BusEventTypeEnum.ECI_AGV_STATUS_UPDATED, "Che", mfCheId, mfCheEnergy)
		);


		// CHE position
		int xPos = 1000;
		// The coordinate items are added to the same record, so the next run sees the energy item
		// and both coordinates.
		cheData.getTelemetryData().add(createTelemetryDataItem(10000, String.valueOf(xPos), null));
		int yPos = 2000;
		cheData.getTelemetryData().add(createTelemetryDataItem(10001, String.valueOf(yPos), null));
		LocPosition lastPos = null;
		try {
			startHibernateAtYard1111();
			// This position is what the mock facade returns as the CHE's stored last known
			// position, which the generator then anchors with the coordinates.
			lastPos = LocPosition.createYardPosition(getYrd1111(), _data.getOriginTzPosition(), null, EquipBasicLengthEnum.BASIC20, false);
			endHibernate();
		} catch (BizViolation inBizViolation) {
			fail(inBizViolation.getMessage());
		}

		MetafieldValuePair mfCheLastPos = new MetafieldValuePair(ArgoField.CHE_LAST_KNOWN_LOC_POS, lastPos);
		List<IBusEvent> eventList = assertTelemetryDataEventGeneration(cheEvent, cheName, CheKindEnum.ASH, lastPos,
																	   new MockBusEvent(BusEventTypeEnum.ECI_ASH_ENERGY_STATE_UPDATED, "Che", mfCheId, mfCheEnergyState),
																	   new MockBusEvent(BusEventTypeEnum.ECI_AGV_STATUS_UPDATED, "Che", mfCheId, mfCheEnergy, mfCheLastPos)
		);

		// Index 1 is the status event, because the energy-state event is added first.
		LocPosition locPos = (LocPosition) eventList.get(1).getFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS);
		assertNotNull("CHE_LAST_KNOWN_LOC_POS not null", locPos);
		assertEquals("Che position", _data.getOriginTzPosition(), locPos.getPosSlot());
		assertEquals("Che anchor.x", xPos, (int) locPos.getPosAnchor().getX());
		assertEquals("Che anchor.y", yPos, (int) locPos.getPosAnchor().getY());

		// BUGGY TelemetryDataEvent

		final TelemetryDataEvent failEvent = createTelemetryDataEvent();
		// The name "XXX" and item id 99999 are expected to produce no events at all.
		CHETelemetryData failData = createCHETelemetryData("XXX");
		failEvent.getCHETelemetryData().add(failData);
		failData.getTelemetryData().add(createTelemetryDataItem(99999, "NOTHING", null));
		assertTelemetryDataEventGeneration(failEvent, cheName, CheKindEnum.ASH, null);

		// known CHE, but unknown telemetry data item id
		failData.setCHEID(cheName);
		assertTelemetryDataEventGeneration(failEvent, cheName, CheKindEnum.ASH, null);
	}

	public void testAscTelemetryEventGenerations() {
		final String cheName = _data.getFetchCheName();
		// The position label used for the crane is "A09.A.01" from _origin.
		final String cheTlsPos = _origin;

		TelemetryDataEvent cheEvent = createTelemetryDataEvent();
		CHETelemetryData cheData = createCHETelemetryData(cheName);
		cheEvent.getCHETelemetryData().add(cheData);
		TelemetryDataItem tdItem = createTelemetryDataItem(11000, cheTlsPos, null);
		cheData.getTelemetryData().add(tdItem);
		LocPosition lastPos = null;
		try {
			startHibernateAtYard1111();
			// The expected yard position is created from the label with its dots removed, e.g.
			// "A09.A.01" becomes "A09A01".
			lastPos = LocPosition.createYardPosition(getYrd1111(), cheTlsPos.replaceAll("\\.", ""), null, EquipBasicLengthEnum.BASIC20, false);
			endHibernate();
		} catch (BizViolation inBizViolation) {
			fail(inBizViolation.getMessage());
		}
		MetafieldValuePair mfCheId = new MetafieldValuePair(ArgoField.CHE_SHORT_NAME, cheName);
		MetafieldValuePair mfCheLastPos = new MetafieldValuePair(ArgoField.CHE_LAST_POSITION, lastPos.toString());
		MetafieldValuePair mfCheLastKnownPos = new MetafieldValuePair(ArgoField.CHE_LAST_KNOWN_LOC_POS, lastPos);
		// Expects one ASC status event carrying the CHE name, the position name and the resolved
		// position.
		assertTelemetryDataEventGeneration(cheEvent, cheName, CheKindEnum.ASC, lastPos,
										   new MockBusEvent(BusEventTypeEnum.ECI_ASC_STATUS_UPDATED, "Che", mfCheId, mfCheLastPos, mfCheLastKnownPos)
		);

		// buggy
		tdItem.setValue(null);
		assertTelemetryDataEventGeneration(cheEvent, cheName, CheKindEnum.ASC, lastPos);

		// still buggy
		tdItem.setValue("A09.A.0");
		assertTelemetryDataEventGeneration(cheEvent, cheName, CheKindEnum.ASC, lastPos);

		// still buggy
		tdItem.setValue("A08.A.01");
		assertTelemetryDataEventGeneration(cheEvent, cheName, CheKindEnum.ASC, lastPos);

	}

	// Create a new TelemetryDataEvent for testing
	@NotNull
	private static TelemetryDataEvent createTelemetryDataEvent() {
		TelemetryDataEvent cheEvent = new TelemetryDataEvent();
		cheEvent.setTimestamp(BaseTlsTransformerUtils.getTimestamp());
		return cheEvent;
	}

	@NotNull
	private static CHETelemetryData createCHETelemetryData(@Nullable String inCheID) {
		CHETelemetryData data = new CHETelemetryData();
		data.setCHEID(inCheID);
		return data;
	}

	@NotNull
	private static TelemetryDataItem createTelemetryDataItem(int inID, @Nullable String inValue, @Nullable String inUnit) {
		TelemetryDataItem item =  new TelemetryDataItem();
		item.setID(inID);
		item.setValue(inValue);
		item.setUnit(inUnit);
		return item;
	}

	// Runs the generator against a mocked CHE and checks the generated bus events
	private List<IBusEvent> assertTelemetryDataEventGeneration(
			@NotNull TelemetryDataEvent inEvent,
			@NotNull String inCheShortName,
			@Nullable CheKindEnum inCheKind,
			@Nullable LocPosition inLocPos,
			@NotNull MockBusEvent... inExpectedBusEvents
	) {

		ImmutableMap.Builder<MetafieldId, Object> builder = new ImmutableMap.Builder<MetafieldId, Object>();
		builder.put(ArgoField.CHE_SHORT_NAME, inCheShortName);
		if (inLocPos != null) {
			builder.put(ArgoField.CHE_LAST_KNOWN_LOC_POS, inLocPos);
		}
		builder.put(ArgoField.CHE_KIND_ENUM, inCheKind);
		Map<MetafieldId, Object> cheValues = builder.build();

		TlsMockBizFacade mockBiz = new TlsMockBizFacade();
		mockBiz.setCheValuesToReturn(cheValues);

		EciConfigurationHelper.setEciBizFacadeOverride(mockBiz);

		// The message carries the same two fields that generateEciEvents reads.
		final EciMessageAccessor eciMessageAccessor = new EciMessageMutator("tls_request")
				.setEciMessageField("eciAdapterId", getMockEciAdapterId())
				.setEciMessageField("tls_request_message", inEvent);

		return assertEventGeneration(eciMessageAccessor, inExpectedBusEvents);
	}

	/**
	 * Static, so it keeps its value across test instances and setUp builds it only once.
	 */
	private static BasicInterBlockJobTestData _data = null;
	private String _origin = "A09.A.01";

}
