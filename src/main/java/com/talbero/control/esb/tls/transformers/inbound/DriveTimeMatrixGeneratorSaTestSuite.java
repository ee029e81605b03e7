/*
 * Exercises DriveTimeMatrixEventGenerator end to end. setUp switches the yard model, registers the
 * generator for DriveTimeMatrixEvent and loads shared vessel test data once. The test builds one
 * matrix entry from a yard stack position to a quay crane position and wraps it in a "tls_request"
 * ECI message. It then checks the single generated bus event, its drive time in seconds and both
 * converted position names.
 */
package com.talbero.control.esb.tls.transformers.inbound;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.tls.DriveTimeFixedStackPosition;
import com.talbero.control.beans.tls.DriveTimeMatrixEntry;
import com.talbero.control.beans.tls.DriveTimeMatrixEvent;
import com.talbero.control.beans.tls.DriveTimePositionBase;
import com.talbero.control.beans.tls.DriveTimeSTSPosition;
import com.talbero.control.data.tls.TlsVesselTwinLoadJobTestData;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.basetls.transformers.BaseTlsTransformerUtils;
import com.talbero.control.esb.tls.TlsEventBusMessageGeneratorTestBase;
import com.talbero.control.eventbus.MockBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Unit testing {@link DriveTimeMatrixEventGenerator} implementation.
 */
public class DriveTimeMatrixGeneratorSaTestSuite extends TlsEventBusMessageGeneratorTestBase {

    // ----------------------------------------------------
    /**
     * Constructor for {@link TestCase} base class.
     *
     * @param inTestName specified test name
     */
    public DriveTimeMatrixGeneratorSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    // ----------------------------------------------------
    /**
     * {@inheritDoc}
     */
    @Override
    protected void setUp() throws Exception {
        // The base setup runs first so its fixtures exist before this class changes the yard model
        // and registers its generator.
        super.setUp();

        // Switches the test yard to the model identified by YARD_MODEL_CODE before any test data
        // is loaded.
        changeModelForYard1111(YARD_MODEL_CODE);
        // Registers the generator under the DriveTimeMatrixEvent message class, so the message
        // built in assertDriveTimeMatrixEventGeneration is routed to it.
        registerEventGenerator(DriveTimeMatrixEvent.class, new DriveTimeMatrixEventGenerator());
        // _data is static, so the vessel data is loaded and reset only on the first setUp in this
        // JVM; later tests reuse it.
        if (_data == null) {
            // Loading and resetting the data happen inside the Hibernate session opened here and
            // closed by endHibernate.
            startHibernateAtYard1111();
            _data = TlsVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
            _data.reset();
            endHibernate();
        }
    }

    // ----------------------------------------------------
    /**
     * tests the simple success path when converting a TLS DriveTimeMatrixEvent to an ECI IBusEvent.
     *
     * @throws BizViolation if something bad happens
     */
    public void testDriveTimeMatrixEventGenerations() throws BizViolation {
        DriveTimeMatrixEvent dtdEvent = createDriveTimeEvent();
        // Drive time is in milliseconds; DriveTimeMatrixUtil divides by 1000 with long division,
        // so 10000 becomes 10.0 seconds, and 10500 would also give 10.0.
        int driveTimeMs = 10000;
        // Stack position from the test data's block name, lane "A" and bay "01"; only area and
        // lane reach the ECI name, so the bay is absent from the expected "YARD.W09.A".
        DriveTimePositionBase pos1 = createStackPos(_data.getOrigin1AscBlockTzName(), "A", "01");
        // Quay crane position whose STS id becomes the expected "QCTP.QC01".
        DriveTimePositionBase pos2 = createSTSPos(_data.getPutChe1Name());
        // The entry goes into the list returned by getDriveTime, which the generator later reads
        // through the same getter.
        dtdEvent.getDriveTime().add(createDriveTimeMatrixEntry(driveTimeMs, pos1, pos2));

        // Exactly one ECI_DRIVE_TIME_UPDATED event is expected, because the utility wraps the
        // whole matrix into a single yard event however many entries it has.
        List<IBusEvent> events = assertDriveTimeMatrixEventGeneration(
                dtdEvent,
                new MockBusEvent(
                        BusEventTypeEnum.ECI_DRIVE_TIME_UPDATED,
                        "Yard"
                )
        );

        assertEquals("1 matrix event", 1, events.size());

        // The matrix attribute holds one map per convertible entry, keyed by the from, to and time
        // metafields; the unchecked cast mirrors how DriveTimeMatrixUtil stores it.
        List<Map<MetafieldId, Object>> entries = (List<Map<MetafieldId, Object>>) events.get(0).getFieldValue(EciBizMetafield.ECI_DRIVE_TIME_MATRIX);
        // One entry in, one out: if either position could not be converted, the entry would be
        // logged and dropped, leaving 0.
        assertEquals("expanded to 1 entry", 1, entries.size());
        Map<MetafieldId, Object> entry1 = entries.get(0);
        // The expected value must be the double 10.0, since the stored value is a Double and an
        // Integer 10 would not be equal.
        assertEquals("drivetime", 10.0, entry1.get(EciBizMetafield.ECI_DRIVE_TIME_STATUS_TIME));
        // The from position is "YARD", the area and the lane joined with ".".
        assertEquals("1st entry, 1st pos", "YARD.W09.A", entry1.get(EciBizMetafield.ECI_DRIVE_TIME_STATUS_FROM_TP_ID));
        assertEquals("1st entry, 2nd pos", "QCTP.QC01", entry1.get(EciBizMetafield.ECI_DRIVE_TIME_STATUS_TO_TP_ID));
    }

    // ----------------------------------------------------
    @NotNull
    private static DriveTimeMatrixEvent createDriveTimeEvent() {
        // Only the timestamp is set here; the test adds the entries, and an event left empty would
        // fail in DriveTimeMatrixUtil.
        DriveTimeMatrixEvent dtdEvent = new DriveTimeMatrixEvent();
        dtdEvent.setTimestamp(BaseTlsTransformerUtils.getTimestamp());
        return dtdEvent;
    }

    // ----------------------------------------------------
    @NotNull
    private static DriveTimeMatrixEntry createDriveTimeMatrixEntry(
            long inDriveTime,
            @Nullable DriveTimePositionBase inPos1,
            @Nullable DriveTimePositionBase inPos2) {
        // Positions may be null; a null position makes the utility log an error and skip the
        // entry.
        DriveTimeMatrixEntry data = new DriveTimeMatrixEntry();
        data.setDriveTime(inDriveTime);
        data.setPosition1(inPos1);
        data.setPosition2(inPos2);
        return data;
    }

    @NotNull
    private static DriveTimeFixedStackPosition createStackPos(@Nullable String inAreaId, @Nullable String inLaneId, @Nullable String inBayId) {
        // The bay is set but ignored by the stack-name conversion, which reads only area and lane.
        DriveTimeFixedStackPosition pos = new DriveTimeFixedStackPosition();
        pos.setAreaID(inAreaId);
        pos.setLaneID(inLaneId);
        pos.setBayID(inBayId);
        return pos;
    }

    // ----------------------------------------------------
    @NotNull
    private static DriveTimeSTSPosition createSTSPos(@Nullable String inSTSId) {
        DriveTimeSTSPosition pos = new DriveTimeSTSPosition();
        pos.setSTSID(inSTSId);
        return pos;
    }

    // ----------------------------------------------------
    /**
     * Create a {@link EciMessageAccessor} for the ECI "tls_request" message type containing the specified TLS Object Model {@link DriveTimeMatrixEvent} as a field value,
     * then passes this to {@link TlsEventBusMessageGeneratorTestBase#assertEventGeneration(EciMessageAccessor, MockBusEvent...)},
     * asserts that the returned list of {@link IBusEvent}s matches the specified set of "expected" {@link MockBusEvent}s.
     *
     * @param inEvent                 specified TLS Object Model {@link DriveTimeMatrixEvent}
     * @param inExpectedBusEvents     list of expected {@link MockBusEvent}s
     * @return list of {@link IBusEvent}s returned from {@link TlsEventBusMessageGeneratorTestBase#assertEventGeneration(EciMessageAccessor, MockBusEvent...)}
     */
    private List<IBusEvent> assertDriveTimeMatrixEventGeneration(
            @NotNull DriveTimeMatrixEvent inEvent,
            @NotNull MockBusEvent... inExpectedBusEvents) {
        // Builds the message the delegating generator reads. The TLS object goes under
        // "tls_request_message", and its class simple name selects the generator. The mock adapter
        // id goes under "eciAdapterId".
        EciMessageAccessor eciMessageAccessor = new EciMessageMutator("tls_request")
                .setEciMessageField("eciAdapterId", getMockEciAdapterId())
                .setEciMessageField("tls_request_message", inEvent);
        return assertEventGeneration(eciMessageAccessor, inExpectedBusEvents);
    }

    // ----------------------------------------------------
    /**
     * {@link TlsVesselTwinLoadJobTestData} instance
     */
    private static TlsVesselTwinLoadJobTestData _data = null;

    /**
     * Yard model code for unit testing
     */
    private static final String YARD_MODEL_CODE = "81104";
}
