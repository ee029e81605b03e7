/*
 * Test base that builds an ECI message processor from generators for the "asc_commands",
 * "agv_commands" and "qc_commands" message types and names the inbound and outbound field
 * transformers before the superclass setup runs. The mock adapter type handed to the superclass
 * constructor comes from configuration, falling back to "autodb" when no unique adapter id or no
 * type for it is found. Subclasses start from the standard ASC or AGV response mutators, override
 * fields as needed, and check container carriage slots on the resulting bus events with the slot
 * assertions.
 */
package com.talbero.control.eci.autodb;

import com.talbero.control.EciBizMetafield;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.EciMessageProcessor;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.IEciEventGenerator;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.EciEventBusMessageGeneratorTestBase;
import com.talbero.control.esb.autodb.transformers.AgvCommandsEventGenerator;
import com.talbero.control.esb.autodb.transformers.AscCommandsEventGenerator;
import com.talbero.control.esb.autodb.transformers.QcCommandsEventGenerator;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Base class for ECI automated container handling system event generator test cases.
 *
 */
public class AutoDbCommandEventGeneratorTestBase extends EciEventBusMessageGeneratorTestBase {

    /**
     * AGV equipment id, used as both the order CHE and the command CHE in the standard AGV
     * mutator.
     */
    protected static final String TESTCHE_AGV01 = "AGV01";

    /**
     * Origin and planned destination yard locations of the standard ASC order.
     */
    protected static final String TESTLOC_ASC01_1_006_1 = "YARD.01ASC.1.006.1";
    protected static final String TESTLOC_ASC01_1_008_1 = "YARD.01ASC.1.008.1";

    /**
     * Planned destination of the standard AGV order.
     */
    protected static final String TESTLOC_ASC01_WSTP_1 = "WSTP.01WS.1";		// WS1
    protected static final String TESTLOC_ASC01_WSTP_2 = "WSTP.01WS.2.041.1";		// WS2 terminal pad 1
    protected static final String TESTLOC_QC101_QCTP = "QCTP.QC101";

    /**
     * ASC equipment id placed in ASCORD_CHEID by the standard ASC mutator.
     */
    protected static final String TESTCHE_ASC01 = "ASC01";

    /**
     * @param inTestName  JUnit test name
     */
    public AutoDbCommandEventGeneratorTestBase(@NotNull String inTestName) {
        // The adapter type comes from a static helper because no instance method can be called
        // before super(...) runs.
        super(inTestName, getTestMockEciAdapterType());
    }

    /**
     * JUnit setup.
     *
     * @throws Exception passed through
     */
    @Override
    protected void setUp() throws Exception {
        // Keys are ECI message types; with the default load factor of 0.75 a capacity of 4 holds
        // these three entries without resizing.
        Map<String, IEciEventGenerator> eciEventGeneratorMap = new HashMap<String, IEciEventGenerator>(4);
        eciEventGeneratorMap.put("asc_commands", new AscCommandsEventGenerator());
        eciEventGeneratorMap.put("agv_commands", new AgvCommandsEventGenerator());
        eciEventGeneratorMap.put("qc_commands", new QcCommandsEventGenerator());
        setEciEventGeneratorProcessor(new EciMessageProcessor(eciEventGeneratorMap));
        setInboundFieldTransformerName("DefaultAutoDbToN4FieldTransformer");
        setOutboundFieldTransformerName("DefaultN4ToAutoDbFieldTransformer");

        // Called last so the processor and transformer names set above are already in place when
        // the superclass setup runs.
        super.setUp();
    }

    /**
     * Caller must call
     * {@link EciMessageMutator#setEciMessageField(String, Object)} to override defaults and/or remove attribute values.
     *
     * @return mutator with standard values filled in
     */
    @NotNull
    protected EciMessageMutator getStandardAscCommandsResponseMutator() {
        // Each setter returns the mutator, so the chain builds one message: order gkey 1, WA ref
        // 2, command gkey 3 at version 1, and a null order-side command gkey. The copy comes last
        // because it reads ASCORD_ORDERGKEY, set earlier in the chain. It puts the same value 1
        // into ASCCOM_ORDERGKEY, linking command to order.
        return new EciMessageMutator("asc_commands")
                .setEciMessageField("eciAdapterId", getMockEciAdapterId())
                .setEciMessageField("ASCORD_ORDERGKEY", 1L)
                .setEciMessageField("ASCORD_WAREF", 2L)
                .setEciMessageField("ASCORD_COMMANDGKEY", null)
                .setEciMessageField("ASCORD_CHEID", TESTCHE_ASC01)
                .setEciMessageField("ASCORD_STATUS", "ENTERED")
                .setEciMessageField("ASCORD_ORIGIN", TESTLOC_ASC01_1_006_1)
                .setEciMessageField("ASCORD_PLANNEDDESTINATION", TESTLOC_ASC01_1_008_1)
                .setEciMessageField("ASCORD_CREATED", getTestRunTime())
                .setEciMessageField("ASCORD_UPDATED", getTestRunTime())
                .setEciMessageField("ASCCOM_COMMANDGKEY", 3L)
                .setEciMessageField("ASCCOM_COMMANDVERSION", 1L)
                .setEciMessageField("ASCCOM_STATUS", "WORKING")
                .copyEciMessageField("ASCCOM_ORDERGKEY", "ASCORD_ORDERGKEY");
    }

    /**
     * Caller must call
     * {@link EciMessageMutator#setEciMessageField(String, Object)} to override defaults and/or remove attribute values.
     *
     * @return mutator with standard values filled in
     */
    @NotNull
    protected EciMessageMutator getStandardAgvCommandsResponseMutator() {
        // Mirrors the ASC mutator with AGV field names, plus both container ids set to null and
        // AGVCOM_CHEID equal to AGVORD_CHEID. The final copy links AGVCOM_ORDERGKEY to the order
        // gkey 1.
        return new EciMessageMutator("agv_commands")
                .setEciMessageField("eciAdapterId", getMockEciAdapterId())
                .setEciMessageField("AGVORD_ORDERGKEY", 1L)
                .setEciMessageField("AGVORD_WAREF", 2L)
                .setEciMessageField("AGVORD_COMMANDGKEY", null)
                .setEciMessageField("AGVORD_CHEID", TESTCHE_AGV01)
                .setEciMessageField("AGVORD_STATUS", "ENTERED")
                .setEciMessageField("AGVORD_PLANNEDDESTINATION", TESTLOC_ASC01_WSTP_1)
                .setEciMessageField("AGVORD_CREATED", getTestRunTime())
                .setEciMessageField("AGVORD_UPDATED", getTestRunTime())
                .setEciMessageField("AGVORD_CONTAINERID1", null)
                .setEciMessageField("AGVORD_CONTAINERID2", null)
                .setEciMessageField("AGVCOM_COMMANDGKEY", 3L)
                .setEciMessageField("AGVCOM_COMMANDVERSION", 1L)
                .setEciMessageField("AGVCOM_CHEID", TESTCHE_AGV01)
                .setEciMessageField("AGVCOM_STATUS", "WORKING")
                .copyEciMessageField("AGVCOM_ORDERGKEY", "AGVORD_ORDERGKEY");
    }

    /**
     * Assert the carriage slot of the actual ECI position of the first container in the event.
     *
     * @param inEvent the event to evaluate
     * @param inExpectedSlotOnCarriage expected carriage slot for the container
     */
    protected static void assertCtr1SlotOnCarriage(@NotNull IBusEvent inEvent,
                                                   @NotNull String inExpectedSlotOnCarriage) {
        // Delegates with the metafield holding the first container's actual ECI position.
        assertCtrSlotOnCarriage(inEvent, inExpectedSlotOnCarriage, EciBizMetafield.ECI_CTR1_ACTUAL_ECI_POSITION);
    }

    /**
     * Assert the carriage slot of the actual ECI position of the second container in the event.
     *
     * @param inEvent the event to evaluate
     * @param inExpectedSlotOnCarriage expected carriage slot for the container
     */
    protected static void assertCtr2SlotOnCarriage(@NotNull IBusEvent inEvent,
                                                   @NotNull String inExpectedSlotOnCarriage) {
        // Delegates with the metafield holding the second container's actual ECI position.
        assertCtrSlotOnCarriage(inEvent, inExpectedSlotOnCarriage, EciBizMetafield.ECI_CTR2_ACTUAL_ECI_POSITION);
    }

    protected static void assertCtrSlotOnCarriage(@NotNull IBusEvent inEvent,
                                                  @NotNull String inExpectedSlotOnCarriage,
                                                  MetafieldId inEciPositionMetafieldId) {
        // The cast expects the field to hold an EciPosition; a value of another type throws
        // ClassCastException. A missing value fails at assertNotNull before the slot is read.
        EciPosition eciPosition = (EciPosition) inEvent.getFieldValue(inEciPositionMetafieldId);
        assertNotNull(eciPosition);
        // The slot is read through the position's location position, so the expected string must
        // match that exact value.
        assertEquals(inExpectedSlotOnCarriage, eciPosition.getLocPosition().getPosSlotOnCarriage());
    }

    @NotNull
    private static String getTestMockEciAdapterType() {
        // A null id means no single configured adapter was found, as the log message below
        // records, so the type falls back to "autodb".
        String configuredEciAdapterId = EciConfigurationHelper.getOptionalUniqueAdapterIdForType("autodb", "teams");
        String testMockEciAdapterType;
        if (configuredEciAdapterId == null) {
            testMockEciAdapterType = "autodb";
            LOGGER.info("no unique configured ECI Adapter instance; defaulting");
        } else {
            // Second fallback: an id was found but no type is known for it, which also yields
            // "autodb".
            String configuredEciAdapterType = EciConfigurationHelper.getEciAdapterTypeForId(configuredEciAdapterId);
            if (configuredEciAdapterType == null) {
                testMockEciAdapterType = "autodb";
                LOGGER.info(String.format("unknown 'type' for configured ECI Adapter instance(%s); defaulting", configuredEciAdapterId));
            } else {
                testMockEciAdapterType = configuredEciAdapterType;
            }
        }
        // The chosen type is logged in every branch before it is returned.
        LogUtils.forceLogAtInfo(LOGGER, String.format("testMockEciAdapterType(%s)", testMockEciAdapterType));
        return testMockEciAdapterType;
    }

    /**
     * Static fields initialise in textual order, but this logger is only used when a constructor
     * calls the helper, which happens after class initialisation, so declaring it last is fine.
     */
    private static final Logger LOGGER = Logger.getLogger(AutoDbCommandEventGeneratorTestBase.class);
}
