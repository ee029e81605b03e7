/*
 * Tests that the generator registered under "truck_status" turns an autodb truck status message
 * into the expected yard event. setUp seeds a UTR CHE, registers the generator, and names both
 * field transformers before the base setup runs. Each test builds a message through
 * getStandardTruckStatusResponseMutator, fills in the vehicle, CHE, location and timestamps, and
 * hands it to assertEventGeneration. An OTR vehicle id is expected to raise an OTR event keyed by
 * truck id. The UTR id created in setUp is expected to raise a UTR event keyed by CHE id.
 */
package com.talbero.control.eci.autodb.transformers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.eci.EciMessageProcessor;
import com.talbero.control.eci.api.IEciEventGenerator;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.EciEventBusMessageGeneratorTestBase;
import com.talbero.control.esb.autodb.transformers.AutoDbTruckStatusEventGenerator;
import com.talbero.control.eventbus.MockBusEvent;
import com.talbero.control.util.MetafieldValuePair;
import com.talbero.road.RoadField;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * This test suite tests the AutoDbTruckStatusEventGenerator
 *
 */


public class AutoDbTruckStatusEventGeneratorSaTestSuite extends EciEventBusMessageGeneratorTestBase {

    public AutoDbTruckStatusEventGeneratorSaTestSuite(@NotNull String inTestName) {
        super(inTestName, "autodb");
    }

    @Override
    protected void setUp() throws Exception {
        // The UTR is created before anything else so that UTR_ID is a known CHE in yard 1111 when
        // testUtrTruckStatusUpdated runs. The generator map, processor and transformer names are
        // set before super.setUp() is called.
        createInitUtrForYard1111(UTR_ID);
        Map<String, IEciEventGenerator> eciEventGeneratorMap = new HashMap<String, IEciEventGenerator>(4);
        eciEventGeneratorMap.put("truck_status", new AutoDbTruckStatusEventGenerator());
        setEciEventGeneratorProcessor(new EciMessageProcessor(eciEventGeneratorMap));
        setInboundFieldTransformerName("DefaultAutoDbToN4FieldTransformer");
        setOutboundFieldTransformerName("DefaultN4ToAutoDbFieldTransformer");
        super.setUp();
    }

    /**
     * OTR_ID was never created as a CHE. The expected event is ECI_OTR_STATUS_UPDATED, which
     * carries the truck id and SLOT rather than the raw LOCATION string.
     */
    public void testOtrTruckStatusUpdated() {
        assertEventGeneration(getStandardTruckStatusResponseMutator().setEciMessageField("TRUCK_STATUS_VEHICLEID", OTR_ID)
                                                                     .setEciMessageField("TRUCK_STATUS_YCCHEID", CHE_ID)
                                                                     .setEciMessageField("TRUCK_STATUS_VEHICLELOCATION", LOCATION)
                                                                     .setEciMessageField("TRUCK_STATUS_CREATED", new Date())
                                                                     .setEciMessageField("TRUCK_STATUS_UPDATED", new Date()),
                              new MockBusEvent(BusEventTypeEnum.ECI_OTR_STATUS_UPDATED,
                                               "Yard",
                                               new MetafieldValuePair(RoadField.TVDTLS_TRUCK_ID, OTR_ID),
                                               new MetafieldValuePair(ArgoField.POS_SLOT, SLOT))
        );

    }
    /**
     * This message differs from the OTR case only in the vehicle id. Because UTR_ID exists as a
     * CHE, the expected event changes to ECI_UTR_STATUS_UPDATED, keyed by ArgoField.CHE_ID instead
     * of the truck id.
     */
    public void testUtrTruckStatusUpdated() {
        assertEventGeneration(getStandardTruckStatusResponseMutator().setEciMessageField("TRUCK_STATUS_VEHICLEID", UTR_ID)
                                                                     .setEciMessageField("TRUCK_STATUS_YCCHEID", CHE_ID)
                                                                     .setEciMessageField("TRUCK_STATUS_VEHICLELOCATION", LOCATION)
                                                                     .setEciMessageField("TRUCK_STATUS_CREATED", new Date())
                                                                     .setEciMessageField("TRUCK_STATUS_UPDATED", new Date()),
                              new MockBusEvent(BusEventTypeEnum.ECI_UTR_STATUS_UPDATED,
                                               "Yard",
                                               new MetafieldValuePair(ArgoField.CHE_ID, UTR_ID),
                                               new MetafieldValuePair(ArgoField.POS_SLOT, SLOT))
        );

    }
    /**
     * The location "UNKNOWN" cannot be matched to a block, and assertEventGeneration receives no
     * expected MockBusEvent here.
     */
    public void testTruckStatusUpdatedUnknownBlock() {
        assertEventGeneration(getStandardTruckStatusResponseMutator().setEciMessageField("TRUCK_STATUS_VEHICLEID", OTR_ID)
                                                                     .setEciMessageField("TRUCK_STATUS_YCCHEID", CHE_ID)
                                                                     .setEciMessageField("TRUCK_STATUS_VEHICLELOCATION", "UNKNOWN")
                                                                     .setEciMessageField("TRUCK_STATUS_CREATED", new Date())
                                                                     .setEciMessageField("TRUCK_STATUS_UPDATED", new Date()));

    }

    /**
     * Every message starts from the "truck_status" type plus the mock adapter id. Tests then chain
     * further setEciMessageField calls onto the returned mutator.
     */
    @NotNull
    protected EciMessageMutator getStandardTruckStatusResponseMutator() {
        return new EciMessageMutator("truck_status")
                .setEciMessageField("eciAdapterId",
                          this.getMockEciAdapterId());
    }

    private void createInitUtrForYard1111(String inUtrId) {
        // throwIfError makes a failure inside the yard 1111 session surface in setUp, instead of
        // later as a confusing missing-CHE mismatch.
        sessionForYard1111().invokeRunnable(() -> ControlTestUtils.initUTRChe(inUtrId))
                            .throwIfError();
    }

    /**
     * UTR_ID is the only vehicle seeded as a CHE; OTR_ID and CHE_ID are used only as message field
     * values.
     */
    private static final String UTR_ID = "UTR001";
    private static final String OTR_ID = "OTR001";
    private static final String CHE_ID = "RMG03";


    /**
     * SLOT is the position the tests expect in the generated event, while LOCATION is the raw
     * value sent in the message.
     */
    private static final String SLOT = "010141.1";
    private static final String LOCATION = "YARD.01ASC.1.014.1";

}
