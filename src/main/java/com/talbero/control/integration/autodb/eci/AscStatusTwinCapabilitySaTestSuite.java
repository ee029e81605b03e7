package com.talbero.control.integration.autodb.eci;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.esb.autodb.transformers.AscStatusEventGenerator;
import com.talbero.control.eventbus.processors.AscStatusEventBusProcessor;
import com.talbero.control.integration.autodb.AutoDbTestCase;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.message.MessageCollectorFactory;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This is a Service Append test of ASC_STATUS table in ECS database.
 * <p/>
 * Tests CONTAINER_ID_2 field to be available on insert.
 * Tests that asc status esb query selects fields CONTAINER_ID_2 and IS_TWIN_CAPABLE.
 * Tests AscStatusEventGenerator transformation of the IS_TWIN_CAPABLE values YES, NO and OFFLINE.
 * Tests AscStatusEventBusProcessor updating the twin lift capability of the CHE.
 */
public class AscStatusTwinCapabilitySaTestSuite extends AutoDbTestCase {


    private static final String ASC01 = "ASC01";
    private static final String CONTAINER_ID_2 = "TEST000002";
    private long _cheGkey;
    /**
     * Used only to build the generated ECI event, not by the database insert.
     */
    private static final String FIELDSTATUS = "IDLE";
    private static final String OPERATIONALSTATUS = "AUTOMATIC";
    private static final String TECHNICALSTATUS = "GREEN";
    private static final String LOCATION = "YARD.01ASC.1.018.1";
    /**
     * Key of the ESB jdbc query that selectAscStatusRecords runs.
     */
    private final static String ASC_STATUS_SELECT_QUERY = "jdbc://selectAscStatusUpdatesQueryKey";

    public AscStatusTwinCapabilitySaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    protected void setUp() throws Exception {
        // The base setup must run first so the yard session used below is available.
        super.setUp();

        //Create ASC equipment in yard01ASC
        sessionForYard1111().invokeRunnable(
                () -> {
                    Che che = ControlTestUtils.initAscChe(ASC01);
                    assertNotNull(che);
                    // Only the gkey is kept, because each later step runs in its own session and
                    // hydrates the Che again from this key.
                    _cheGkey = che.getCheGkey();
                }).throwIfError();
    }

    /**
     * Test insertion of db values in ASC_STATUS and check CONTAINER_ID_2 value in DB.
     */
    public void testAscStatus() {
        failIfNoAutoDbOrTeamsEci();
        // When the adapter type is not initialized the test returns early and passes without
        // checking anything.
        if (isAutoDbEciAdapterTypeNotInitialized(LOGGER)) return;

        // The insert writes its own fixed WORK_STATUS and LOCATION; only the CHE, statuses, second
        // container id and twin flag come from the arguments.
        insertTwinFieldsInAscStatus(ASC01, OPERATIONALSTATUS, TECHNICALSTATUS, CONTAINER_ID_2, "YES");

        // Select the records from the databases.
        List<Map<String, Object>> retrievedRecords = selectAscStatusRecords();

        // Check if we got any records from the Database.
        assertFalse(retrievedRecords.isEmpty());

        //Check the records retrieved contains the expected values for CONTAINER_ID_2 field
        Map<String, Object> recordValues = fetchDesiredRecord(retrievedRecords, ASC01);

        // An empty map means no returned record had CHEID equal to ASC01.
        assertFalse(recordValues.isEmpty());

        // Result keys are the column names without underscores, so IS_TWIN_CAPABLE comes back as
        // ISTWINCAPABLE and CONTAINER_ID_2 as CONTAINERID2.
        assertEquals("YES", recordValues.get("ISTWINCAPABLE"));
        assertEquals(CONTAINER_ID_2, recordValues.get("CONTAINERID2"));

    }

    /**
     * Test CHE_TWIN_LIFT_CAPABLE in ASC Status eci event, when ISTWINCAPABLE is YES.
     */
    public void testAscStatusEventIsTwinCapableYes() {
        failIfNoAutoDbOrTeamsEci();
        if (isAutoDbEciAdapterTypeNotInitialized(LOGGER)) return;

        //Generate an ECI event.
        List<IBusEvent> iBusEvents = generateEciEvent("YES");
        //Assert that the ECI event was generated.
        assertEciEventGenerated(iBusEvents);

        // The cast unboxes the field value, so a missing CHE_TWIN_LIFT_CAPABLE throws
        // NullPointerException here instead of failing the assertion.
        boolean isTwinCapable = (boolean) iBusEvents.get(0).getFieldValue(ArgoField.CHE_TWIN_LIFT_CAPABLE);
        assertTrue("Expecting CHE_TWIN_LIFT_CAPABLE to be true", isTwinCapable);
    }

    /**
     * Test CHE_TWIN_LIFT_CAPABLE in ASC Status eci event, when ISTWINCAPABLE is NO.
     */
    public void testAscStatusEventIsTwinCapableNo() {
        failIfNoAutoDbOrTeamsEci();
        if (isAutoDbEciAdapterTypeNotInitialized(LOGGER)) return;

        //Generate an ECI event.
        List<IBusEvent> iBusEvents = generateEciEvent("NO");
        //Assert that the ECI event was generated.
        assertEciEventGenerated(iBusEvents);

        boolean isTwinCapable = (boolean) iBusEvents.get(0).getFieldValue(ArgoField.CHE_TWIN_LIFT_CAPABLE);
        assertFalse("Expecting CHE_TWIN_LIFT_CAPABLE to be false", isTwinCapable);
    }

    /**
     * Test CHE_TWIN_LIFT_CAPABLE in ASC Status eci event, when ISTWINCAPABLE is OFFLINE (asc offline).
     */
    public void testAscStatusEventIsTwinCapableOffline() {
        failIfNoAutoDbOrTeamsEci();
        if (isAutoDbEciAdapterTypeNotInitialized(LOGGER)) return;

        //Generate an ECI event.
        List<IBusEvent> iBusEvents = generateEciEvent("OFFLINE");
        //Assert that the ECI event was generated.
        assertEciEventGenerated(iBusEvents);

        boolean isTwinCapable = (boolean) iBusEvents.get(0).getFieldValue(ArgoField.CHE_TWIN_LIFT_CAPABLE);
        // OFFLINE is expected to map to false, the same as NO; only YES gives true.
        assertFalse("Expecting CHE_TWIN_LIFT_CAPABLE to be false", isTwinCapable);
    }

    /**
     * Test that processing a twin capable eci event makes the CHE twin lift capable.
     */
    public void testCheTwinLiftCapableTrue() {
        failIfNoAutoDbOrTeamsEci();
        if (isAutoDbEciAdapterTypeNotInitialized(LOGGER)) return;

        // Start from the opposite value so the assertion below can only pass if the processor
        // really changes the flag.
        resetCheTwinLiftCapableStatus(Boolean.FALSE);

        AscStatusEventBusProcessor ascStatusEventBusProcessor = new AscStatusEventBusProcessor();
        IBusEvent event = createEciCheEvent(Boolean.TRUE);
        // The collected messages are not inspected; only the resulting CHE state is checked.
        ascStatusEventBusProcessor.process(event, Collections.emptyMap(), MessageCollectorFactory.createMessageCollector());

        sessionForYard1111().invokeRunnable(
                () -> {
                    // Hydrate again by gkey in a new session, so the assertion reads the value the
                    // processor left behind, not the instance changed during the reset.
                    Che che = Che.hydrate(_cheGkey);
                    assertTrue("Expecting che to be twin lift capable",che.getCheTwinLiftCapable().booleanValue());
                }).throwIfError();

    }

    /**
     * Test that processing a not twin capable eci event makes the CHE not twin lift capable.
     */
    public void testCheTwinLiftCapableFalse() {
        failIfNoAutoDbOrTeamsEci();
        if (isAutoDbEciAdapterTypeNotInitialized(LOGGER)) return;

        // Start from true so that a processor which ignored the event would leave the flag true
        // and the test would fail.
        resetCheTwinLiftCapableStatus(Boolean.TRUE);

        AscStatusEventBusProcessor ascStatusEventBusProcessor = new AscStatusEventBusProcessor();
        IBusEvent event = createEciCheEvent(Boolean.FALSE);
        ascStatusEventBusProcessor.process(event, Collections.emptyMap(), MessageCollectorFactory.createMessageCollector());

        sessionForYard1111().invokeRunnable(
                () -> {
                    Che che = Che.hydrate(_cheGkey);
                    assertFalse("Expecting che not to be twin lift capable",che.getCheTwinLiftCapable().booleanValue());
                }).throwIfError();

    }

    /**
     * Insert values for fields CHE_ID, WORK_STATUS, OPERATIONAL_STATUS, TECHNICAL_STATUS, LOCATION, CONTAINER_ID_2
     * and IS_TWIN_CAPABLE in ASC_STATUS.
     *
     * @param inCheId             - The inserted CHE_ID.
     * @param inOperationalStatus - The inserted OPERATIONAL_STATUS.
     * @param inTechnicalStatus   - The inserted TECHNICAL_STATUS.
     * @param inContainerId2      - The inserted CONTAINER_ID_2.
     * @param inIsTwinCapable     - The inserted IS_TWIN_CAPABLE.
     */
    private void insertTwinFieldsInAscStatus(@NotNull String inCheId, @NotNull String inOperationalStatus, @NotNull String inTechnicalStatus, @NotNull String inContainerId2, @NotNull String inIsTwinCapable) {
        // SQL for inserting records in ASC_STATUS.
        final String insertQuery = " INSERT INTO ASC_STATUS (CHE_ID, WORK_STATUS, OPERATIONAL_STATUS, TECHNICAL_STATUS, LOCATION, CONTAINER_ID_2, IS_TWIN_CAPABLE) VALUES ('%s', 'IDLE', '%s', '%s', '123', '%s', '%s')";

        // Get the AutoDbEci instance.
        AutoDbEcsTestMethods autoDbEcsTestMethods = getAutoDbEciTestMethods();

        // Get the DatabaseHelper instance. DatabaseHelper contains the methods for executing the queries.
        EcsDbDatabaseHelper ecsDbDatabaseHelper = autoDbEcsTestMethods.getDatabaseHelper();

        // Execute the query.
        ecsDbDatabaseHelper.execute(String.format(insertQuery, inCheId, inOperationalStatus, inTechnicalStatus, inContainerId2, inIsTwinCapable));
    }

    /**
     * Select the ASC status records through the esb query.
     *
     * @return - A list of map. Each map is one record from the database.
     */
    private List<Map<String, Object>> selectAscStatusRecords() {
        // Synchronous call, so the selected rows are returned directly as a list of column maps.
        return (List<Map<String, Object>>) (getEsbClient().sendSynchronousNotification(
                EsbConfigurationTypeEnum.CONTROL, ASC_STATUS_SELECT_QUERY, null, null));
    }

    /**
     * Fetch the desired record/map by CHEID
     *
     * @param inRecords - List of map retrieved from the database.
     * @param inCheId   - The desired map/record will be fetched through this parameter.
     * @return - The desired map/record.
     */
    private Map<String, Object> fetchDesiredRecord(@NotNull List<Map<String, Object>> inRecords, @NotNull String inCheId) {
        // Loop through the list of map.
        for (Map<String, Object> record : inRecords) {
            // Get the CHEID.
            String cheId = (String) record.get("CHEID");

            // Check if the CHEID is equal to the given CHEID.
            if (cheId.equals(inCheId)) {
                return record;
            }
        }

        // No match gives an empty map, never null, so callers test with isEmpty. Every record must
        // carry a CHEID, since its value is compared without a null check.
        return Collections.emptyMap();
    }

    /**
     * Generate an ECI event given the values of the record/map.
     *
     * @return - list of IBusEvent,
     */
    private List<IBusEvent> generateEciEvent(@NotNull String inTwinLiftCapableStatus) {
        // Map that contains the field as a key and its value.
        Map<String, Object> objectMap = new HashMap<>();

        // Add the CHEID.
        objectMap.put("CHEID", ASC01);

        // Add the WORKSTATUS.
        objectMap.put("WORKSTATUS", FIELDSTATUS);

        // Add the OPERATIONALSTATUS.
        objectMap.put("OPERATIONALSTATUS", OPERATIONALSTATUS);

        // Add the TECHNICALSTATUS.
        objectMap.put("TECHNICALSTATUS", TECHNICALSTATUS);

        // The value of CHE_STATUS_ENUM is not tested here.
        objectMap.put(ArgoField.CHE_STATUS_ENUM.getFieldId(), CheStatusEnum.WORKING);

        // Add the LOCATION.
        objectMap.put("LOCATION", LOCATION);

        // Add the UPDATED.
        objectMap.put("UPDATED", new Timestamp(System.currentTimeMillis()));

        // Add isTwinCapable field
        objectMap.put("ISTWINCAPABLE", inTwinLiftCapableStatus);

        // Add eciAdapterId.
        objectMap.put("eciAdapterId", getAutoDbEciAdapterId());

        // It encapsulates the map (objectMap) that we have instantiated earlier.
        EciMessageAccessor eciMessageAccessor = new EciMessageAccessor(objectMap);

        // This class generates the ECI event. It converts the Map to IBusEvent.
        AscStatusEventGenerator ascStatusEventGenerator = new AscStatusEventGenerator();

        // This is where the generated ECI event will reside.
        List<IBusEvent> iBusEvents = new ArrayList<>();

        // Generate the ECI event given the values of eciMessageAccessor.
        ascStatusEventGenerator.generateEciEvents(iBusEvents, eciMessageAccessor);

        // The generator may add any number of events; assertEciEventGenerated requires exactly
        // one.
        return iBusEvents;
    }

    /**
     * Check if a single ECI event was generated with bus event type equal to ECI_ASC_STATUS_UPDATED.
     *
     * @param inIBusEvent - The generated ECI event.
     */
    private void assertEciEventGenerated(@NotNull List<IBusEvent> inIBusEvent) {
        // Assert that the ECI event is a single event.
        assertEquals(1, inIBusEvent.size());

        // Assert that bus event type is equal to ECI_ASC_STATUS_UPDATED
        assertEquals(BusEventTypeEnum.ECI_ASC_STATUS_UPDATED.getKey(), inIBusEvent.get(0).getEventType());
    }

    private void resetCheTwinLiftCapableStatus(@NotNull Boolean inTwinCapableStatus) {
        sessionForYard1111().invokeRunnable(
                () -> {
                    Che che = Che.hydrate(_cheGkey);
                    che.setCheTwinLiftCapable(inTwinCapableStatus);
                    // This only checks the value on the instance in this session, before it is
                    // read back in another session.
                    assertEquals(inTwinCapableStatus, che.getCheTwinLiftCapable());

                }).throwIfError();

    }

    private IBusEvent createEciCheEvent(@NotNull Boolean inTwinCapableStatus) {
        Map<MetafieldId, Serializable> cheAttribute = new HashMap<>();
        cheAttribute.put(ArgoField.CHE_TWIN_LIFT_CAPABLE, inTwinCapableStatus);

        // The adapter id ties the event to the AutoDb ECI adapter under test.
        EciEventHelper eciEventHelper = new EciEventHelper(getAutoDbEciAdapterId());
        // Uses the same event type the generator produces, so the processor receives the kind of
        // event it would get from the ASC status feed.
        return eciEventHelper.createEciCheEvent(BusEventTypeEnum.ECI_ASC_STATUS_UPDATED, ASC01, cheAttribute);
    }

    private static IESBClient getEsbClient() {
        // The ESB client bean is looked up by name on every call.
        return (IESBClient) Roastery.getBean("esbClient");
    }

    /**
     * Passed to isAutoDbEciAdapterTypeNotInitialized, which decides whether a test is skipped.
     */
    private static final Logger LOGGER = Logger.getLogger(AscStatusTwinCapabilitySaTestSuite.class);
}
