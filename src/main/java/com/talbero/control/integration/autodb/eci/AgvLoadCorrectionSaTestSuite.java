/*
 * Integration tests that check an AGV load or unload correction ends up as a row in the AutoDb
 * agv_container_update table. The single-event tests subscribe a callback to the emulation
 * helper's update-available Mule component, create an EcEvent for a freshly purged AGV inside a
 * Hibernate session at yard 1111, and block until a message whose EVENT starts with
 * "table_agv_container" arrives. The twin tests instead build a twinned discharge job, put both
 * containers on the carry AGV, and call the dispatcher's correctWiOnItv to move each work
 * instruction to another AGV. Every path ends in assertAutoDbEntry, which queries the table for
 * one matching row.
 */
package com.talbero.control.integration.autodb.eci;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.eci.api.IN4PositionAdapter;
import com.talbero.control.eci.autodb.N4EciPositionOnCheAdapter;
import com.talbero.control.eci.emulation.AutomationEciEmulationTestCase;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.util.DbEcsTestMethods;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.esb.autodb.emulation.AutoDbEmulationTestHelper;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.tck.functional.EventCallback;

public class AgvLoadCorrectionSaTestSuite extends AutomationEciEmulationTestCase {


    public AgvLoadCorrectionSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
        CODE_TIMER.report("construction finished");
    }


    public void testTestAgvContainerLoad() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();

        // Load case: the expected row has container_state LOADED. Each test uses its own AGV and
        // unit pair, so the che_id and container_id filter in assertAutoDbEntry cannot match the
        // row written by the other test.
        assertAgvContainerLoadOrUnload("AGV68", "TEST00068", true);
    }


    public void testTestAgvContainerUnload() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();

        // Unload case: the expected row has container_state UNLOADED.
        assertAgvContainerLoadOrUnload("AGV69", "TEST00069", false);
    }


    @Override
    @NotNull
    protected Class<? extends EciEmulationTestHelper> getEciEmulationTestHelperClass() {
        // assertAgvContainerLoadOrUnload casts the helper it gets back to
        // AutoDbEmulationTestHelper, so this return value must stay in step with that cast.
        return AutoDbEmulationTestHelper.class;
    }


    @Override
    @NotNull
    protected String[] getCandidateEciAdapterTypes() {
        // assertAutoDbEntry resolves its adapter with the same two type names, so both lists
        // should change together.
        return new String[]{"autodb", "teams"};
    }


    @Override
    protected void setUp() throws Exception {
        CODE_TIMER.report("setup started");

        super.setUp();

        CODE_TIMER.report("setup complete");
    }


    /**
     * Registers one load or unload EcEvent for a fresh AGV, waits for the matching AutoDb update
     * notification, and then checks the table row. The callback is attached before the event is
     * created and detached in a finally block, so it never stays subscribed after this method
     * returns.
     */
    private void assertAgvContainerLoadOrUnload(@NotNull final String inAgvName,
                                                @NotNull final String inUnitName,
                                                final boolean inLoadFlag) throws BizViolation {
        CODE_TIMER.report(String.format("test(%s) started", getName()));

        // Completed with null by the callback; the wait further down blocks on it, so it is the
        // only link between the Mule callback thread and the test thread.
        final SimpleFuture<Void> agvContainerUpdateReady = new SimpleFuture<Void>();
        /**
         * subscribe to "table_agv_container%" autoDb messages; when one is seen, look for the
         * entry in the AGV_CONTAINER_UPDATE table.
         */
        final AutoDbEmulationTestHelper autodbEmulationTestHelper = (AutoDbEmulationTestHelper) getEciEmulationTestHelper();
        final MuleTestComponent autodbUpdateAvailableTestComponent = autodbEmulationTestHelper.getAutoDbUpdateAvailableTestComponent();
        // Runs on the Mule side for every update-available message. Only events whose name starts
        // with "table_agv_container" complete the future, and any other message is ignored.
        final EventCallback eventCallback = new EventCallback() {
            @Override
            public void eventReceived(@NotNull final MuleEventContext inContext, @Nullable final Object inComponent) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("eventCallback received(%s)", inContext.getMessage()));
                }

                final EciMessageAccessor eciMessageAccessor = new EciMessageAccessor((Map) inContext.getMessage().getPayload());
                final String eventName = eciMessageAccessor.getEciMessageFieldValue(String.class, "EVENT");
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("eventName(%s)", eventName));
                }
                // The assert fires only when JVM assertions are enabled. With them off, a null
                // event name throws a NullPointerException at startsWith instead.
                assert eventName != null : "null event name";

                if (eventName.startsWith("table_agv_container")) {
                    if (LOGGER.isDebugEnabled()) {
                        LogUtils.forceLogAtInfo(LOGGER, String.format("observed(%s); setting agvContainerUpdateReady", eventName));
                    }
                    agvContainerUpdateReady.setValue(null);
                }
            }
        };
        if (LOGGER.isDebugEnabled()) {
            LogUtils.forceLogAtInfo(LOGGER, "subscribing to AutoDb update available events");
        }
        // The callback is added and the component made active before the event is registered, so a
        // notification produced right after registration is already observed.
        autodbUpdateAvailableTestComponent.addEventCallback(eventCallback);
        autodbUpdateAvailableTestComponent.setActive(true);

        try {

            startHibernateAtYard1111();
            try {
                CODE_TIMER.report(String.format("purging test CHE(%s)", inAgvName));
                // Purging the CHE first means initAhtChe later builds it from scratch rather than
                // reusing leftover state from an earlier run.
                ControlTestUtils.purgeChe(inAgvName);

                /**
                 * restart hibernate before sending the ECevent below for the CHE purged above
                 */
                endHibernate();
                startHibernateAtYard1111();

                CODE_TIMER.report(String.format(
                        "registering EcEvent for CHE(%s), UNIT(%s), for(%s)",
                        inAgvName,
                        inUnitName,
                        inLoadFlag ? "load" : "unload"
                        ));
                registerTestLoadCorrectionEcEvent(inAgvName, inUnitName, inLoadFlag);
            } finally {
                // The session is ended in a finally block even if registration throws, and the
                // wait below runs outside any session.
                endHibernate();
            }

            CODE_TIMER.report("waiting for TRIGGER_EVENT_STATUS entry indicating AGV_CONTAINER_UPDATE message was generated");
            // Blocks for at most MAX_TEST_WAIT_TIME_SEC seconds, which is 20.
            agvContainerUpdateReady.getValue(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
            CODE_TIMER.report("detected generation of AGV_CONTAINER_UPDATE message");
        } finally {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("unsubscribing AutoDb update available events");
            }
            // Deactivating and removing the callback here keeps it from firing for messages
            // produced by later tests.
            autodbUpdateAvailableTestComponent.setActive(false);
            autodbUpdateAvailableTestComponent.removeEventCallback(eventCallback);
        }

        /**
         * sleep briefly before checking the db
         */
        sleep(1);

        CODE_TIMER.report("checking AutoDb AGV_CONTAINER_UPDATE database entry");
        assertAutoDbEntry(inAgvName, inUnitName, inLoadFlag);
        CODE_TIMER.report(String.format("test(%s) complete", getName()));
    }

    /**
     * Discharges a twinned pair onto the carry AGV, then corrects each of the two work
     * instructions onto a second AGV. Containers go to the FWD and AFT positions respectively. The
     * last two asserts check UNLOADED rows for the carry AGV.
     */
    public void testCorrectTwinOnAgv() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();

        String anotherCheId = "AGV016";
        // Lambdas may only capture effectively final locals, so AtomicReference holders carry the
        // test data and the second AGV's gkey out of the session.
        final AtomicReference<BasicVesselTwinDschJobTestData> testData = new AtomicReference<>();
        final AtomicReference<Long> anotherCheGkey = new AtomicReference<>();

        sessionForYard1111().invokeRunnable(() -> {
            BasicVesselTwinDschJobTestData data = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
            data.reset();

            // This second AGV, "AGV016", is the target of the corrections below.
            final Che newChe = ControlTestUtils.initAgvChe(anotherCheId);

            testData.set(data);
            anotherCheGkey.set(newChe.getCheGkey());

            data.dispatchTwinnedCarryWi();
            final WorkAssignment[] qcWas = data.dispatchQcMove();

            data.moveContainerFromVesselToAgvViaPlatform(qcWas);
        });

        assertCorrectWiOnItv(testData.get().getCarryCheGkey(), anotherCheGkey.get(), testData.get().getCarryWi1Gkey(), CarryPositionEnum.FWD, DoorDirectionEnum.AFT);
        assertCorrectWiOnItv(testData.get().getCarryCheGkey(), anotherCheGkey.get(), testData.get().getCarryWi2Gkey(), CarryPositionEnum.AFT, DoorDirectionEnum.AFT);
        assertAutoDbEntry(testData.get().getCarryCheName(), testData.get().getUnit1Id(), false);
        assertAutoDbEntry(testData.get().getCarryCheName(), testData.get().getUnit2Id(), false);
    }

    /**
     * Moves the twin pair from the carry AGV to the second AGV, back again, and then once more.
     * Each assertCorrectWiOnItv call expects a LOADED row for that step's destination AGV.
     */
    public void testCorrectTwinOnAgvMultipleTimes() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();

        String anotherCheId = "AGV016";
        final AtomicReference<BasicVesselTwinDschJobTestData> testData = new AtomicReference<>();
        final AtomicReference<Long> anotherCheGkey = new AtomicReference<>();

        sessionForYard1111().invokeRunnable(() -> {
            BasicVesselTwinDschJobTestData data = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
            data.reset();

            final Che newChe = ControlTestUtils.initAgvChe(anotherCheId);

            testData.set(data);
            anotherCheGkey.set(newChe.getCheGkey());

            data.dispatchTwinnedCarryWi();
            final WorkAssignment[] qcWas = data.dispatchQcMove();

            data.moveContainerFromVesselToAgvViaPlatform(qcWas);
        });

        assertCorrectWiOnItv(testData.get().getCarryCheGkey(), anotherCheGkey.get(), testData.get().getCarryWi1Gkey(), CarryPositionEnum.FWD, DoorDirectionEnum.AFT);
        assertCorrectWiOnItv(testData.get().getCarryCheGkey(), anotherCheGkey.get(), testData.get().getCarryWi2Gkey(), CarryPositionEnum.AFT, DoorDirectionEnum.AFT);

        assertCorrectWiOnItv(anotherCheGkey.get(), testData.get().getCarryCheGkey(), testData.get().getCarryWi1Gkey(), CarryPositionEnum.FWD, DoorDirectionEnum.AFT);
        assertCorrectWiOnItv(anotherCheGkey.get(), testData.get().getCarryCheGkey(), testData.get().getCarryWi2Gkey(), CarryPositionEnum.AFT, DoorDirectionEnum.AFT);

        assertCorrectWiOnItv(testData.get().getCarryCheGkey(), anotherCheGkey.get(), testData.get().getCarryWi1Gkey(), CarryPositionEnum.FWD, DoorDirectionEnum.AFT);
        assertCorrectWiOnItv(testData.get().getCarryCheGkey(), anotherCheGkey.get(), testData.get().getCarryWi2Gkey(), CarryPositionEnum.AFT, DoorDirectionEnum.AFT);
    }

    /**
     * Inside one session, hydrates both CHEs and the work instruction and calls correctWiOnItv to
     * place the instruction's primary unit on the destination CHE at the given carry position and
     * door direction. It then expects a LOADED row for that CHE and unit. The source CHE is only
     * hydrated and checked for null.
     */
    private void assertCorrectWiOnItv(final @NotNull Serializable inFromCheGkey,
                                      final @NotNull Serializable inToCheGkey,
                                      final @NotNull Serializable inWiGkey,
                                      final @NotNull CarryPositionEnum inCarryPositionEnum,
                                      final @NotNull DoorDirectionEnum inDoorDirectionEnum) {

        final AtomicReference<String> fromCheId = new AtomicReference<>();
        final AtomicReference<String> toCheId = new AtomicReference<>();
        final AtomicReference<String> unitId = new AtomicReference<>();

        // The short names and the unit id are copied out before the session ends, because
        // assertAutoDbEntry runs outside it.
        sessionForYard1111().invokeRunnable(() -> {
            final Che fromChe = Che.hydrate(inFromCheGkey);
            assertNotNull(fromChe);
            fromCheId.set(fromChe.getCheShortName());

            final Che toChe = Che.hydrate(inToCheGkey);
            assertNotNull(toChe);
            toCheId.set(toChe.getCheShortName());

            final WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
            assertNotNull(wi);
            unitId.set(wi.getPrimaryEqId());

            getControlDispatcher().correctWiOnItv(toChe, wi, inCarryPositionEnum, inDoorDirectionEnum);
        }).throwIfError();

        // Uses the destination CHE's short name, so with the example in testCorrectTwinOnAgv the
        // row is keyed by the second AGV's name.
        assertAutoDbEntry(toCheId.get(), unitId.get(), true);
    }

    /**
     * create an ECevent as if an ECS has notified us of an AGV load or unload.
     */
    private void registerTestLoadCorrectionEcEvent(@NotNull final String inAgvName,
                                                   @NotNull final String inUnitName,
                                                   final boolean inLoadFlag) {
        // The facility, yard, yard id and user context all come from the thread context set up by
        // startHibernateAtYard1111, so this method must run inside that session.
        final Facility facility = ContextHelper.getThreadFacility();
        assertNotNull(facility);

        final Yard yard = ContextHelper.getThreadYard();
        assertNotNull(yard);

        final String yardId = yard.getYrdId();
        assertNotNull(yardId);

        final UserContext userContext = ContextHelper.getThreadUserContext();
        assertNotNull(userContext);

        // Creates the AGV-kind CHE whose gkey the position adapter below refers to.
        final Che che = ControlTestUtils.initAhtChe(inAgvName, CheKindEnum.AGV);

        // The adapter describes a spot on the CHE, at the AFT carry position with AFT door
        // direction. Its position then replaces the operational position id of a yard position
        // resolved for a 20-foot basic length.
        final IN4PositionAdapter n4EciPositionOnCheAdapter = new N4EciPositionOnCheAdapter(userContext, che.getCheGkey(), CarryPositionEnum.AFT, DoorDirectionEnum.AFT);
        final LocPosition locPosition = LocPosition.resolvePosition(facility, LocTypeEnum.YARD, yardId, "010421.1", null, EquipBasicLengthEnum.BASIC20);
        locPosition.updatePosOperationalPosId(n4EciPositionOnCheAdapter.getPosition());

        // inLoadFlag picks the event type code, one string for load and one for unload. The event
        // carries the CHE, the unit name and the position built above.
        EcEvent.create(
                inLoadFlag ? "UC1C" : "UC0C",
                new Date(),
                che,
                inUnitName,
                "",
                "",
                Boolean.FALSE,
                null,
                null,
                null,
                null,
                locPosition,
                null,
                false);
    }


    /**
     * Resolves the one autodb or teams adapter, then waits for rows in agv_container_update that
     * match the CHE, the unit and the state LOADED or UNLOADED taken from the flag. Exactly one
     * row must come back, and its LOCATION must start with "AGV." followed by the CHE name; for
     * "AGV68" that is "AGV.AGV68".
     */
    private static void assertAutoDbEntry(@NotNull final String inAgvName,
                                          @NotNull final String inUnitName,
                                          final boolean inLoadFlag) {
        final String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams");
        final DbEcsTestMethods autodbEciTestMethods = new DbEcsTestMethods(eciAdapterId);

        final String containerState = inLoadFlag ? "LOADED" : "UNLOADED";
        final String entryQuery = String.format(
                "select * from agv_container_update where che_id ='%s' and container_id='%s' and container_state='%s'",
                inAgvName,
                inUnitName,
                containerState
        );
        LogUtils.forceLogAtInfo(LOGGER, String.format("issuing query(%s)", entryQuery));

        // 20000L is passed as the wait limit for the query to return a result.
        final List<Map<String, Object>> resultSet = autodbEciTestMethods.waitForQueryResult(entryQuery, 20000L);
        LogUtils.forceLogAtInfo(LOGGER, String.format("results(%s)", resultSet));

        // A duplicate row fails here as surely as a missing one does.
        assertEquals(String.format("wrong size of result set returned by(%s)", entryQuery), 1, resultSet.size());

        final Map<String, Object> dbEntryMap = resultSet.get(0);
        final String dbLocation = (String) dbEntryMap.get("LOCATION");
        assertNotNull("missing location value", dbLocation);
        assertTrue("wrong location value", dbLocation.startsWith(String.format("AGV.%s", inAgvName)));
    }


    private static final Logger LOGGER = Logger.getLogger(AgvLoadCorrectionSaTestSuite.class);
    /**
     * Shared by every test in the class to log timed progress reports.
     */
    private static final CodeTimer CODE_TIMER = new CodeTimer(LOGGER);

    /**
     * Passed with TimeUnit.SECONDS as the timeout when waiting for the update notification.
     */
    private static final int MAX_TEST_WAIT_TIME_SEC = 20;
}
