package com.talbero.control.eci.teams;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.AbstractEciAdapter;
import com.talbero.control.eci.EciFailure;
import com.talbero.control.eci.EciMessageProcessor;
import com.talbero.control.eci.api.IEciAdapter;
import com.talbero.control.eci.api.IEciConfiguration;
import com.talbero.control.eci.api.IEciEventGenerator;
import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.teams.transformers.AgvCommandsEventGenerator;
import com.talbero.control.esb.teams.transformers.AscCommandsEventGenerator;
import com.talbero.control.esb.teams.transformers.QcCommandsEventGenerator;
import com.talbero.control.util.PropertiesAccessor;
import com.talbero.control.util.PropertyGettable;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.optimization.portal.solver.util.AssertionCollector;
import com.talbero.optimization.portal.solver.util.AssertionCollectorException;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Exercises the TEAMS ECI message handling, asserting the bus events generated for ASC and AGV command messages.
 *
 *
 * {@NotGlobal}
 */
@SuppressWarnings({"StringConcatenation"})
public class TeamsEciMessageHandlingSaTestSuite extends BaseArgoTestCase {

    private static final String TESTCHE_ASC01 = "ASC01";
    private static final String TESTCHE_AGV01 = "AGV01";

    // The yard slots serve as ASC origin and destination, while the WSTP locations serve as
    // transfer points in the transfer zone and AGV tests.
    private static final String TESTLOC_ASC01_1_006_1 = "YARD.01ASC.1.006.1";
    private static final String TESTLOC_ASC01_1_008_1 = "YARD.01ASC.1.008.1";
    private static final String TESTLOC_ASC01_WSTP_1 = "WSTP.01WS.1";
    private static final String TESTLOC_ASC01_WSTP_2 = "WSTP.01WS.2";

    public TeamsEciMessageHandlingSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    /**
     * Registers the TEAMS event generators with a message processor, installs the mocked ECI configuration and
     * loads the system provided code extensions.
     *
     * @throws Exception
     */
    @SuppressWarnings("PMD.ReplaceHashtableWithMap")
    @Override
    public void setUp() throws Exception {
        super.setUp();

        // notify the facility that it is operating in a detached mode for the purposes of this test.
        EciFailure.setDetachedMode(true);

        final Map<String, IEciEventGenerator> eciEventGeneratorMap = new HashMap<String, IEciEventGenerator>();
        // The keys are the same names the mutators in this suite give their messages,
        // "asc_commands" and "agv_commands".
        eciEventGeneratorMap.put("asc_commands", new AscCommandsEventGenerator(getMockEciAdapter()));
        eciEventGeneratorMap.put("agv_commands", new AgvCommandsEventGenerator(getMockEciAdapter()));
        eciEventGeneratorMap.put("qc_commands", new QcCommandsEventGenerator(getMockEciAdapter()));

        // This is set before any mutator is built, because the standard messages and
        // testAscCommandWorkingFromTz read it. A fresh value is taken for every test.
        _testRunTime = new Date();

        _eciEventGeneratorProcessor = new EciMessageProcessor(eciEventGeneratorMap);

        // assure the singleton configuration is set to use our mocked in-line object, prior to beginning a test
        // invocation.
        EciConfigurationHelper.setEciConfigurationOverride(getMockEciConfiguration());

        // Code extensions are loaded after the configuration override is installed.
        ControlTestUtils.loadSystemProvidedCodeExtensions();
    }

    /**
     * We need to clean up the mocked configuration override.  It was set into the configuration helper and therefore
     * would otherwise remain in effect for all later tests.
     *
     * @throws Exception whenever the base class does, relay the exception.
     */
    @Override
    protected void tearDown() throws Exception {

        super.tearDown();

        EciConfigurationHelper.setEciConfigurationOverride(null);
    }

    /**
     * Obtains a mocked {@link IEciConfiguration} object with state that will cause the {@link #getMockEciAdapter()}
     * object to be returned whenever subject code relies on the configuration.
     *
     * @return a mocked {@link IEciConfiguration} object with state that will cause the
     * {@link #getMockEciAdapter()} object to be returned whenever subject code relies on the configuration.
     */
    private IEciConfiguration getMockEciConfiguration() {
        return new IEciConfiguration() {
            @SuppressWarnings("ReturnOfCollectionOrArrayField")
            @Override
            @NotNull
            public List<String> getEnabledEciAdapterIds() {
                // The one enabled adapter id is the mock adapter's id, "dummy", which matches what
                // getEciAdapter returns.
                return Arrays.asList(getMockEciAdapter().getAdapterId());
            }

            @Override
            @NotNull
            public List<String> getConfiguredEciAdapterIds() {
                return getEnabledEciAdapterIds();
            }

            @Override
            @Nullable
            public Integer getAdapterStatusHeartBeatMinutes() {
                return null;
            }

            @Override
            @NotNull
            public EciNodeType getEciNodeType() {
                // a detached test node, neither center nor worker
                return EciNodeType.DEV;
            }

            @Override
            @NotNull
            @SuppressWarnings("unchecked")
            public <T extends IEciAdapter> T getEciAdapter(@NotNull Class<T> inAdapterClass, @NotNull final String inEciAdapterId) throws BizFailure {
                // The requested class and id are ignored and the same kind of anonymous adapter is
                // always returned. Because the cast is unchecked, a caller asking for a type the
                // adapter does not implement gets a ClassCastException where it assigns the
                // result, not here.
                return (T) getMockEciAdapter();
            }

            @Override
            @NotNull
            public PropertyGettable<String> adapterProperties(@NotNull final String inEciAdapterId) {
                return new PropertyGettable<String>() {
                    @Nullable
                    @Override
                    public String getProperty(@NotNull final String inPropertyName) {
                        //no properties at this time.
                        return null;
                    }
                };
            }

            @NotNull
            @Override
            public PropertiesAccessor getPropertiesAccessor() {
                return new PropertiesAccessor();
            }

            @Override
            public void enableEciEventBusProcessing() {
                _eventProcessingEnabled = true;
            }

            @Override
            public void disableEciEventBusProcessing() {
                _eventProcessingEnabled = false;
            }

            @Override
            public boolean isEciEventBusProcessingEnabled() {
                return _eventProcessingEnabled;
            }

            // Event bus processing starts enabled. The flag is held per configuration object, and
            // each call to getMockEciConfiguration returns a new one.
            private boolean _eventProcessingEnabled = true;
        };
    }

    /**
     * This method tests the case where the asc order status transitions to ENTERED.
     */
    public void testAscCommandEntered() {
        // Passing no expected events asserts that processing yields an empty list.
        assertEventGeneration(
            //notice the message driven here.
            getStandardAscCommandsResponseMutator()
                   .setEciMessageField("ASCCOM_CREATED", new Date())
                   .setEciMessageField("ASCCOM_UPDATED", new Date())
                   .setEciMessageField("ASCCOM_STATUS", "ENTERED")
            // notice our assertion here is an empty list of events generated
        );
    }

    /**
     * This method tests the case where the asc order status transitions to WORKING.
     */
    public void testAscCommandWorking() {
        // A single WORKING message is expected to yield two events, ENTERED and then ACCEPTED.
        assertEventGeneration(
            //notice the message driven here.
            getStandardAscCommandsResponseMutator()
                    .setEciMessageField("ASCCOM_CREATED", new Date())
                    .setEciMessageField("ASCCOM_UPDATED", new Date())
                    .setEciMessageField("ASCCOM_STATUS", "WORKING"),
                new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, "WorkAssignment"),
                new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, "WorkAssignment")
        );
    }

    /**
     * Test when the ASC transitions to a WORKING status (for a transfer zone) and is the ORDER_ORIGIN
     */
    public void testAscCommandWorkingFromTz() {
        // With a transfer point as origin and a transfer point entry time, AT_TRANSFER_ZONE is
        // expected as a third event, after ENTERED and ACCEPTED.
        assertEventGeneration(getStandardAscCommandsResponseMutator()
                        .setEciMessageField("ASCCOM_CREATED", new Date())
                        .setEciMessageField("ASCCOM_UPDATED", new Date())
                        .setEciMessageField("ASCORD_ORIGIN", TESTLOC_ASC01_WSTP_1)
                        .setEciMessageField("ASCCOM_STATUS", "WORKING")
                        .setEciMessageField("ASCCOM_TRANSFERPOINTENTRY", _testRunTime),
                new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, "WorkAssignment"),
                new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, "WorkAssignment"),
                new MockBusEvent(BusEventTypeEnum.ECI_ASC_AT_TRANSFER_ZONE, "WorkAssignment")
        );
    }

    /**
     * Test when the ASC transitions to a WORKING status (for a transfer zone) and is the ORDER_DESTINATION
     * (no transfer zone event is generated)
     */
    public void testAscCommandWorkingAtTz() {
        // Here the transfer point is the planned destination and no entry time is set, so only
        // ENTERED and ACCEPTED are expected.
        assertEventGeneration(getStandardAscCommandsResponseMutator()
                        .setEciMessageField("ASCCOM_CREATED", new Date())
                        .setEciMessageField("ASCCOM_UPDATED", new Date())
                        .setEciMessageField("ASCORD_PLANNEDDESTINATION", TESTLOC_ASC01_WSTP_1)
                        .setEciMessageField("ASCCOM_STATUS", "WORKING"),
                new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, "WorkAssignment"),
                new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, "WorkAssignment")
        );
    }

    /**
     * This method tests the case where the asc assignment aborts due to an error when the ASC was lifting
     */
    public void testAscCommandAbortedOnLift() {
        // The lift time is set to null explicitly. The expected pair with null requires the
        // generated event's lift time to be null as well.
        assertEventGeneration(
            //notice the message driven here.
            getStandardAscCommandsResponseMutator()
                    .setEciMessageField("ASCCOM_CREATED", new Date())
                    .setEciMessageField("ASCCOM_UPDATED", new Date())
                    .setEciMessageField("ASCORD_STATUS", "WORKING")
                    .setEciMessageField("ASCCOM_STATUS", "ABORTED")
                    .setEciMessageField("ASCCOM_LIFTTIME", null),
                new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ABORTED, "WorkAssignment",
                new MetafieldValuePair(EciBizMetafield.ECI_LIFT_TIME, null))
        );
    }

    /**
     * This method tests the case where the asc assignment aborts due to an error when the ASC was setting down
     */
    public void testAscCommandAbortedOnSet() {
        final Date liftTime = new Date();

        // A lift time is present but the set time is null, so both fields are checked: the first
        // must match, the second must be null.
        assertEventGeneration(
            //notice the message driven here.
            getStandardAscCommandsResponseMutator()
                   .setEciMessageField("ASCCOM_CREATED", new Date())
                   .setEciMessageField("ASCCOM_UPDATED", new Date())
                   .setEciMessageField("ASCORD_STATUS", "WORKING")
                   .setEciMessageField("ASCCOM_STATUS", "ABORTED")
                   .setEciMessageField("ASCCOM_LIFTTIME", liftTime)
                   .setEciMessageField("ASCCOM_SETTIME", null),
                   new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ABORTED, "WorkAssignment",
                   new MetafieldValuePair(EciBizMetafield.ECI_LIFT_TIME, liftTime),
                   new MetafieldValuePair(EciBizMetafield.ECI_SET_TIME, null))
        );
    }

    /**
     * This method tests the case where the asc assignment aborts due to an error when the ASC was setting down
     * (and the problem is captured as a BLOCKMAP_ERROR)
     */
    public void testAscCommandAbortedDueToBlockmapError() {
        // Fixed instants keep the equals comparison exact; 1234L is 1.234 seconds after the epoch.
        final Date liftTime = new Date(1234L);
        final Date setTime = new Date(4567L);
        final String problemDetail = "A blockmap error occurred";

        assertEventGeneration(
                //notice the message driven here.
                getStandardAscCommandsResponseMutator()
                        .setEciMessageField("ASCCOM_CREATED", new Date())
                        .setEciMessageField("ASCCOM_UPDATED", new Date())
                        .setEciMessageField("ASCORD_STATUS", "WORKING")
                        .setEciMessageField("ASCCOM_STATUS", "ABORTED")
                        .setEciMessageField("ASCCOM_LIFTTIME", liftTime)
                        .setEciMessageField("ASCCOM_SETTIME", setTime)
                        .setEciMessageField("ASCCOM_PROBLEMTYPE", "BLOCKMAP_ERROR")
                        .setEciMessageField("ASCCOM_PROBLEMDESCRIPTION", "A blockmap error occurred"),
                new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ABORTED, "WorkAssignment",
                        new MetafieldValuePair(EciBizMetafield.ECI_LIFT_TIME, liftTime),
                        new MetafieldValuePair(EciBizMetafield.ECI_SET_TIME, setTime),
                        new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "BLOCKMAP_ERROR"),
                        new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, "A blockmap error occurred"))
        );
    }

    /**
     * This method tests the case where the asc assignment aborts due to an error when the ASC was setting down
     * (and the problem is captured as a ABORTED_BY_OPERATOR)
     */
    public void testAscCommandAbortedByOperator() {
        final Date liftTime = new Date(123L);
        final Date setTime = new Date(456L);
        // The same Integer value is passed to the message and to the expected pair, so equals
        // matches by value.
        final Integer craneAbortCode = 789;
        final String craneAbortDetail = "Free text description of error passed to TEAMS by the ABB system";

        assertEventGeneration(
                //notice the message driven here.
                getStandardAscCommandsResponseMutator()
                        .setEciMessageField("ASCCOM_CREATED", new Date())
                        .setEciMessageField("ASCCOM_UPDATED", new Date())
                        .setEciMessageField("ASCORD_STATUS", "WORKING")
                        .setEciMessageField("ASCCOM_STATUS", "ABORTED")
                        .setEciMessageField("ASCCOM_LIFTTIME", liftTime)
                        .setEciMessageField("ASCCOM_SETTIME", setTime)
                        .setEciMessageField("ASCCOM_CRANEABORTCODE", craneAbortCode)
                        .setEciMessageField("ASCCOM_CRANEABORTDESC", "Free text description of error passed to TEAMS by the ABB system")
                        .setEciMessageField("ASCCOM_PROBLEMTYPE", "ABORTED_BY_OPERATOR"),
                new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ABORTED, "WorkAssignment",
                        new MetafieldValuePair(EciBizMetafield.ECI_LIFT_TIME, liftTime),
                        new MetafieldValuePair(EciBizMetafield.ECI_SET_TIME, setTime),
                        new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "ABORTED_BY_OPERATOR"),
                        new MetafieldValuePair(EciBizMetafield.ECI_CRANE_ABORT_CODE, craneAbortCode),
                        new MetafieldValuePair(EciBizMetafield.ECI_CRANE_ABORT_DETAIL, "Free text description of error passed to TEAMS by the ABB system"))
        );
    }

    /**
     * This method tests the case where the asc assignment is rejected by the ASC
     */
    public void testAscCommandRejected() {
        // The problem type is set, but the expected event lists no fields, so only the event type
        // is checked.
        assertEventGeneration(
                //notice the message driven here.
                getStandardAscCommandsResponseMutator()
                        .setEciMessageField("ASCCOM_CREATED", new Date())
                        .setEciMessageField("ASCCOM_UPDATED", new Date())
                        .setEciMessageField("ASCORD_STATUS", "WORKING")
                        .setEciMessageField("ASCCOM_STATUS", "REJECTED")
                        .setEciMessageField("ASCCOM_PROBLEMTYPE", "BLOCKMAP_ERROR"),

                new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_REJECTED, "WorkAssignment")
        );
    }

    /**
     * This method tests the case where the asc assignment aborts due to an error during execution
     */
    public void testAscCommandAbortedDueToExecutionFailed() {
        final String problemDescription = "Free text description of error passed to TEAMS by the ABB system";
        // The set time is one minute after the lift time, for example a lift at 10:00:00 gives a
        // set at 10:01:00.
        final Calendar calendar = Calendar.getInstance();
        final Date liftTime = calendar.getTime();
        calendar.add(Calendar.MINUTE, 1);
        final Date setTime = calendar.getTime();


        assertEventGeneration(
                //notice the message driven here.
                getStandardAscCommandsResponseMutator()
                        .setEciMessageField("ASCCOM_CREATED", new Date())
                        .setEciMessageField("ASCCOM_UPDATED", new Date())
                        .setEciMessageField("ASCORD_STATUS", "WORKING")
                        .setEciMessageField("ASCCOM_STATUS", "ABORTED")
                        .setEciMessageField("ASCCOM_PROBLEMTYPE", "EXECUTION_FAILED")
                        .setEciMessageField("ASCCOM_PROBLEMDESCRIPTION", "Free text description of error passed to TEAMS by the ABB system")
                        .setEciMessageField("ASCCOM_LIFTTIME", liftTime)
                        .setEciMessageField("ASCCOM_SETTIME", setTime),

                new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_ABORTED, "WorkAssignment",
                        new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "EXECUTION_FAILED"),
                        new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, "Free text description of error passed to TEAMS by the ABB system"),
                        new MetafieldValuePair(EciBizMetafield.ECI_LIFT_TIME, liftTime),
                        new MetafieldValuePair(EciBizMetafield.ECI_SET_TIME, setTime))
        );
    }

    /**
     * This method tests the case where the asc assignment is rejected due to an error validation error
     */
    public void testAscCommandRejectedDueToValidationError() {

        final String problemDescription = "Free text description of error passed to TEAMS by the ABB system";
        assertEventGeneration(
                //notice the message driven here.
                getStandardAscCommandsResponseMutator()
                        .setEciMessageField("ASCCOM_CREATED", new Date())
                        .setEciMessageField("ASCCOM_UPDATED", new Date())
                        .setEciMessageField("ASCORD_STATUS", "WORKING")
                        .setEciMessageField("ASCCOM_STATUS", "REJECTED")
                        .setEciMessageField("ASCCOM_PROBLEMTYPE", "VALIDATION_ERROR")
                        .setEciMessageField("ASCCOM_PROBLEMDESCRIPTION", "Free text description of error passed to TEAMS by the ABB system"),

                new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_REJECTED, "WorkAssignment",
                        new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "VALIDATION_ERROR"),
                        new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, "Free text description of error passed to TEAMS by the ABB system"))
        );
    }

    /**
     * This method tests the case where the asc assignment is rejected due an unavailable ASC
     */
    public void testAscCommandRejectedDueToUnavaliableASC() {
        final String problemDescription = "Free text description of error passed to TEAMS by the ABB system";

        assertEventGeneration(
                //notice the message driven here.
                getStandardAscCommandsResponseMutator()
                        .setEciMessageField("ASCCOM_CREATED", new Date())
                        .setEciMessageField("ASCCOM_UPDATED", new Date())
                        .setEciMessageField("ASCORD_STATUS", "WORKING")
                        .setEciMessageField("ASCCOM_STATUS", "REJECTED")
                        .setEciMessageField("ASCCOM_PROBLEMTYPE", "ASC_NOT_AVAILABLE")
                        .setEciMessageField("ASCCOM_PROBLEMDESCRIPTION", "Free text description of error passed to TEAMS by the ABB system"),
                new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_REJECTED, "WorkAssignment",
                        new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "ASC_NOT_AVAILABLE"),
                        new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, "Free text description of error passed to TEAMS by the ABB system")
                )
        );
    }

    /**
     * This method tests the case where the agv order status transitions to ENTERED.
     */
    public void testAgvCommandEntered() {
        assertEventGeneration(
            //notice the message driven here.
            getStandardAgvCommandsResponseMutator()
                   .setEciMessageField("AGVCOM_CREATED", new Date())
                   .setEciMessageField("AGVCOM_UPDATED", new Date())
                   .setEciMessageField("AGVCOM_STATUS", "ENTERED")
            // notice our assertion here is an empty list of events generated
        );
    }

    /**
     * This method tests the case where the agv order status transitions to WORKING.
     */
    public void testAgvCommandWorking() {
        assertEventGeneration(
            //notice the message driven here.
            getStandardAgvCommandsResponseMutator()
                    .setEciMessageField("AGVCOM_CREATED", new Date())
                    .setEciMessageField("AGVCOM_UPDATED", new Date())
                    .setEciMessageField("AGVCOM_STATUS", "WORKING"),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, "WorkAssignment"),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, "WorkAssignment")
        );
    }

    /**
     * This method tests the case where the agv assignment rejected
     */
    public void testAgvCommandRejected() {
        // AGV messages carry the problem in AGVCOM_PROBLEMCODE where ASC messages use
        // ASCCOM_PROBLEMTYPE. Both are expected to surface as ECI_ORDER_PROBLEM_CODE.
        assertEventGeneration(
            //notice the message driven here.
            getStandardAgvCommandsResponseMutator()
                    .setEciMessageField("AGVCOM_CREATED", new Date())
                    .setEciMessageField("AGVCOM_UPDATED", new Date())
                    .setEciMessageField("AGVORD_STATUS", "ENTERED")
                    .setEciMessageField("AGVCOM_STATUS", "REJECTED")
                    .setEciMessageField("AGVCOM_PROBLEMCODE", "DESTINATION_INVALID"),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_REJECTED, "WorkAssignment",
                 new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "DESTINATION_INVALID"))
        );
    }

    /**
     * This method tests the case where the agv assignment aborted
     */
    public void testAgvCommandAborted() {
        assertEventGeneration(
            //notice the message driven here.
            getStandardAgvCommandsResponseMutator()
                    .setEciMessageField("AGVCOM_CREATED", new Date())
                    .setEciMessageField("AGVCOM_UPDATED", new Date())
                    .setEciMessageField("AGVORD_STATUS", "WORKING")
                    .setEciMessageField("AGVCOM_STATUS", "ABORTED")
                    .setEciMessageField("AGVCOM_PROBLEMCODE", "DESTINATION_UNREACHABLE"),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, "WorkAssignment",
                 new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "DESTINATION_UNREACHABLE"))
        );
    }

    /**
     * This method tests the case where the agv has arrived at its destination
     */
    public void testAgvCommandAtDestination() {
        // The planned destination is WSTP_1 and the actual one is WSTP_2. The expected event must
        // carry the actual position, WSTP_2.
        assertEventGeneration(
            //notice the message driven here.
            getStandardAgvCommandsResponseMutator()
                    .setEciMessageField("AGVCOM_CREATED", new Date())
                    .setEciMessageField("AGVCOM_UPDATED", new Date())
                    .setEciMessageField("AGVORD_STATUS", "WORKING")
                    .setEciMessageField("AGVORD_PLANNEDDESTINATION", TESTLOC_ASC01_WSTP_1)
                    .setEciMessageField("AGVCOM_STATUS", "WORKING")
                    .setEciMessageField("AGVCOM_TIMEATDESTINATION", new Date())
                    .setEciMessageField("AGVCOM_ACTUALDESTINATION", TESTLOC_ASC01_WSTP_2),
                    new MockBusEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, "WorkAssignment",
                    new MetafieldValuePair(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, TESTLOC_ASC01_WSTP_2))
        );
    }

    /**
     * This method tests the case where the agv has entered a parallel buffer
     */
    public void testAgvCommandEnteredParallelBuffer() {
        // Only the buffer entry time is set, so a single PBUFFER_ENTERED event is expected.
        assertEventGeneration(
            //notice the message driven here.
            getStandardAgvCommandsResponseMutator()
                    .setEciMessageField("AGVCOM_CREATED", new Date())
                    .setEciMessageField("AGVCOM_UPDATED", new Date())
                    .setEciMessageField("AGVORD_STATUS", "WORKING")
                    .setEciMessageField("AGVORD_PLANNEDDESTINATION", TESTLOC_ASC01_WSTP_1)
                    .setEciMessageField("AGVCOM_STATUS", "WORKING")
                    .setEciMessageField("AGVCOM_PARALLELBUFENTRY", new Date()),
                    new MockBusEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, "WorkAssignment")
        );
    }

    /**
     * This method tests the case where the agv has exited a parallel buffer
     */
    public void testAgvCommandExitedParallelBuffer() {
        // With both entry and exit times set, ENTERED is expected before EXITED.
        assertEventGeneration(
            //notice the message driven here.
            getStandardAgvCommandsResponseMutator()
                    .setEciMessageField("AGVCOM_CREATED", new Date())
                    .setEciMessageField("AGVCOM_UPDATED", new Date())
                    .setEciMessageField("AGVORD_STATUS", "WORKING")
                    .setEciMessageField("AGVORD_PLANNEDDESTINATION", TESTLOC_ASC01_WSTP_1)
                    .setEciMessageField("AGVCOM_STATUS", "WORKING")
                    .setEciMessageField("AGVCOM_PARALLELBUFENTRY", new Date())
                    .setEciMessageField("AGVCOM_PARALLELBUFEXIT", new Date()),
                    new MockBusEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, "WorkAssignment"),
                    new MockBusEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED, "WorkAssignment")
        );
    }

// ------------------------------------------------------------------
// The remainder of this class consists of helper methods.
// ------------------------------------------------------------------

    /**
     * {@NotGlobal}
     *
     * @return a mutator holding a standard asc_commands message for a WORKING command.
     */
    @NotNull
    private EciMessageMutator getStandardAscCommandsResponseMutator() {
        // This is the base asc_commands message: order key 1, work assignment reference 2, command
        // key 3, version 1. The order is ENTERED and the command is WORKING. Tests set
        // ASCCOM_STATUS and other fields again on top of these values. The final copy gives the
        // command the order's key, 1L; it reads ASCORD_ORDERGKEY, so it must stay after that field
        // is set.
        return new EciMessageMutator("asc_commands")
                .setEciMessageField("ASCORD_ORDERGKEY", 1L)
                .setEciMessageField("ASCORD_WAREF", 2L)
                .setEciMessageField("ASCORD_COMMANDGKEY", null)
                .setEciMessageField("ASCORD_CHEID", TESTCHE_ASC01)
                .setEciMessageField("ASCORD_STATUS", "ENTERED")
                .setEciMessageField("ASCORD_ORIGIN", TESTLOC_ASC01_1_006_1)
                .setEciMessageField("ASCORD_PLANNEDDESTINATION", TESTLOC_ASC01_1_008_1)
                .setEciMessageField("ASCORD_CREATED", _testRunTime)
                .setEciMessageField("ASCORD_UPDATED", _testRunTime)
                .setEciMessageField("ASCCOM_COMMANDGKEY", 3L)
                .setEciMessageField("ASCCOM_COMMANDVERSION", 1L)
                .setEciMessageField("ASCCOM_STATUS", "WORKING")
                .copyEciMessageField("ASCCOM_ORDERGKEY", "ASCORD_ORDERGKEY");
    }

    /**
     * {@NotGlobal}
     *
     * @return a mutator holding a standard agv_commands message for a WORKING command.
     */
    @NotNull
    private EciMessageMutator getStandardAgvCommandsResponseMutator() {
        // This is the base agv_commands message, with the same keys as the ASC message and a
        // transfer point as planned destination. The final copy gives AGVCOM_ORDERGKEY the value
        // 1L from AGVORD_ORDERGKEY, so it must stay after that field is set.
        return new EciMessageMutator("agv_commands")
                .setEciMessageField("AGVORD_ORDERGKEY", 1L)
                .setEciMessageField("AGVORD_WAREF", 2L)
                .setEciMessageField("AGVORD_COMMANDGKEY", null)
                .setEciMessageField("AGVORD_CHEID", TESTCHE_AGV01)
                .setEciMessageField("AGVORD_STATUS", "ENTERED")
                .setEciMessageField("AGVORD_PLANNEDDESTINATION", TESTLOC_ASC01_WSTP_1)
                .setEciMessageField("AGVORD_CREATED", _testRunTime)
                .setEciMessageField("AGVORD_UPDATED", _testRunTime)
                .setEciMessageField("AGVCOM_COMMANDGKEY", 3L)
                .setEciMessageField("AGVCOM_COMMANDVERSION", 1L)
                .setEciMessageField("AGVCOM_STATUS", "WORKING")
                .copyEciMessageField("AGVCOM_ORDERGKEY", "AGVORD_ORDERGKEY");
    }

    /**
     * {@NotGlobal}
     *
     * @param inOutAssertionCollector collects a failure for every mismatch found
     * @return a comparator checking the event type and every field of the expected (left) event
     */
    private Comparator<IBusEvent> getComparatorForAllExpectedFields(
            @NotNull final AssertionCollector inOutAssertionCollector) {

        // A filled-in failure reads, for example, {eventType:expected=X,actual=Y}.
        final String assertionFailureTextTemplate = "{%s:expected=%s,actual=%s}";

        return new Comparator<IBusEvent>() {
            @Override
            public int compare(@Nullable final IBusEvent inBusEventLeft, @Nullable final IBusEvent inBusEventRight) {

                if (inBusEventLeft == null || inBusEventRight == null) {
                    // Both null gives 0, only the expected event null gives -1, and only the
                    // generated event null gives 1. Every nonzero result is also recorded in the
                    // collector.
                    final int retValue = inBusEventLeft == inBusEventRight ? 0 : inBusEventLeft == null ? -1 : 1;

                    if (retValue != 0) {
                        inOutAssertionCollector.fail(String.format(
                                assertionFailureTextTemplate,
                                "event",
                                inBusEventLeft,
                                inBusEventRight));
                    }

                    return retValue;
                }

                // The event type is compared before any field. A type mismatch records one failure
                // and skips the field checks for that pair.
                final int retValue = inBusEventLeft.getEventType().compareTo(inBusEventRight.getEventType());
                if (retValue != 0) {
                    inOutAssertionCollector.fail(String.format(
                            assertionFailureTextTemplate,
                            "eventType",
                            inBusEventLeft.getEventType(),
                            inBusEventRight.getEventType()));
                    return retValue;
                }

                // here unroll all the expected fields.
                for (Iterator iterLeft = inBusEventLeft.getFields().iterator(); iterLeft.hasNext(); ) {
                    MetafieldId leftMetafieldId = (MetafieldId) iterLeft.next();
                    Object leftFieldValue = inBusEventLeft.getFieldValue(leftMetafieldId);
                    Object rightFieldValue = inBusEventRight.getFieldValue(leftMetafieldId);

                    // A null expected value passes only when the generated value is also null, and
                    // the reverse holds too. Comparing the two by reference is enough here because
                    // at least one side is null.
                    if (null == leftFieldValue || null == rightFieldValue) {
                        if (leftFieldValue != rightFieldValue) {
                            inOutAssertionCollector.fail(String.format(
                                    assertionFailureTextTemplate,
                                    String.format("metafieldId(%s)", leftMetafieldId),
                                    leftFieldValue,
                                    rightFieldValue));
                            return leftFieldValue == null ? -1 : 1;
                        }

                        continue;
                    }

                    // Values are compared with equals, so a Date must hold the same millisecond
                    // and an Integer the same value as the generated field.
                    if (!leftFieldValue.equals(rightFieldValue)) {
                        inOutAssertionCollector.fail(String.format(
                                assertionFailureTextTemplate,
                                String.format("metafieldId(%s)", leftMetafieldId),
                                leftFieldValue,
                                rightFieldValue));
                        // The sign here is derived from hash codes and carries no meaningful
                        // order. assertEventGeneration only tests for zero versus nonzero, so this
                        // comparator must not be used to sort events.
                        return leftFieldValue.hashCode() < rightFieldValue.hashCode() ? -1 : 1;
                    }
                }
                return 0;
            }
        };
    }

    /**
     * {@NotGlobal}
     *
     * @param inEciMessageAccessor the message to process
     * @param inExpectedBusEvents the events expected, in order
     */
    private void assertEventGeneration(
            @NotNull final EciMessageAccessor inEciMessageAccessor,
            @NotNull final IBusEvent... inExpectedBusEvents) {

        final List<IBusEvent> eventList = _eciEventGeneratorProcessor.processMap(inEciMessageAccessor.getEciMessage());

        assertNotNull(eventList);
        // The event count is checked with a plain assertion first, so a count mismatch fails at
        // once before any field is compared. It also guarantees that eventList.get(i) below stays
        // in range.
        assertEquals(inExpectedBusEvents.length, eventList.size());

        final AssertionCollector assertionCollector = new AssertionCollector();
        final Comparator<IBusEvent> comparatorForAllExpectedFields =
                getComparatorForAllExpectedFields(assertionCollector);

        // Expected and generated events are paired by position, so a test must list its expected
        // events in the order the processor emits them.
        for (int i = 0; i < inExpectedBusEvents.length; i++) {
            IBusEvent expectedBusEvent = inExpectedBusEvents[i];
            IBusEvent actualBusEvent = eventList.get(i);

            // The comparator has already recorded the differing field; this adds a summary of the
            // whole event pair.
            if (0 != comparatorForAllExpectedFields.compare(expectedBusEvent, actualBusEvent)) {
                assertionCollector.fail(String.format("expected(%s) != actual(%s)", expectedBusEvent, actualBusEvent));
            }
        }

        // Every mismatch across all event pairs is collected first and reported together, then
        // rethrown wrapped as an EciFailure.
        try {
            assertionCollector.doAssert(LOGGER);
        } catch (AssertionCollectorException assertionCollectorException) {
            throw EciFailure.wrap(assertionCollectorException);
        }
    }

    /**
     * {@NotGlobal}
     *
     * @return a mock adapter using the default TEAMS field transformers.
     */
    @NotNull
    private IEciAdapter getMockEciAdapter() {
        // Each call builds a new adapter with the id "dummy". The three event generators and the
        // configuration therefore each hold a distinct instance that shares only that id.
        AbstractEciAdapter adapter = new AbstractEciAdapter("dummy", getMockEciConfiguration().adapterProperties("dummy")) {

            // The user context is fetched once, when the adapter is built, and the same object is
            // returned on every call.
            private final UserContext _userContext = getTestUserContextAtYrd1111();

            @Override
            public UserContext getUserContext() {
                return _userContext;
            }
        };

        // Transformers are selected by name. The inbound name is used for messages arriving in
        // this suite, the outbound name for the reverse direction.
        adapter.setInboundFieldTransformerName("DefaultTeamsToN4FieldTransformer");
        adapter.setOutboundFieldTransformerName("DefaultN4ToTeamsFieldTransformer");
        return adapter;
    }

    private static final Logger LOGGER = Logger.getLogger(TeamsEciMessageHandlingSaTestSuite.class);
    // This is rebuilt in every setUp, so no state carries over between tests.
    private IEciMapProcessor<List<IBusEvent>> _eciEventGeneratorProcessor;
    private Date _testRunTime;
}
