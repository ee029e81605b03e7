/*
 * Tests that an AGV position written into the TEAMS agv_status table reaches the N4 Che record as
 * its last known and last position. Each test empties agv_status and inserts one row with the
 * position string. It then waits up to 240 seconds for a bus event saying the carry CHE was
 * updated. Next it runs the same string through the ECI-to-N4 transform, resolves a LocPosition
 * from the result and compares it with the Che's stored fields, including whether the position has
 * a bin. setUp resets the vessel load job data, and tests skip when ECI is not initialized.
 */
package com.talbero.control.esb.teams.interactions;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoCompoundField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.ArgoScope;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eventbus.processors.TeamsTestCase;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

public class CheLastKnownPositionSaTestSuite extends TeamsTestCase {


    public CheLastKnownPositionSaTestSuite(@NotNull final String inName) {
        super(inName);
    }

    // Agv arrives at WS; the resolved position is expected to have a bin
    public void testAgvArrivesWS() throws InterruptedException, BizViolation {
        if (!_isInitialized) {
            LOGGER.debug("skipping");
            return;
        }
        String inLastPostion = "WSTP.01WS.1";
        insertIntoTeamsTableAndWaitForN4Update(inLastPostion);
        LOGGER.debug("Che table is updated with the new record in agv_status table.");
        assertCheLocPosAsExpected(inLastPostion, true);

        LOGGER.debug("Test finished successfully.");
    }

   public void testAgvAtQcTP() throws InterruptedException, BizViolation {
        if (!_isInitialized) {
            LOGGER.debug("skipping");
            return;
        }
        String inLastPostion = "QCTP.QC101";
        insertIntoTeamsTableAndWaitForN4Update(inLastPostion);
        LOGGER.debug("Che table is updated with the new record in agv_status table.");
        assertCheLocPosAsExpected(inLastPostion, true);

        LOGGER.debug("Test finished successfully.");
    }
    
    public void notReadyToTestAgvReachParallelBuffer() {
    }



    public void testAgvTravelling() throws InterruptedException, BizViolation {
        if (!_isInitialized) {
            LOGGER.debug("skipping");
            return;
        }
        // A travelling position is expected to resolve without a bin, so the final check is
        // inverted compared with the two station tests.
        String inLastPostion = TEAMS_AGV_POS_TRAVELLING;
        insertIntoTeamsTableAndWaitForN4Update(inLastPostion);
        LOGGER.debug("Che table is updated with the new record in agv_status table.");
        assertCheLocPosAsExpected(inLastPostion, false);

        LOGGER.debug("Test finished successfully.");
    }


    /**
     * Makes AGV01 the only row in AGV_STATUS, AUTOMATIC and GREEN at the given location, and
     * blocks until N4 publishes an update for the carry CHE. ORDER_GKEY, COMMAND_GKEY,
     * LIFT_CAPABILITY and FUEL_TYPE are fixed values. The calling test fails if no matching event
     * arrives in time.
     */
    private void insertIntoTeamsTableAndWaitForN4Update(@NotNull String inLastPostion) {
        //Update Simulator wih AGV posiiton
        getDatabaseHelper().execute("TRUNCATE TABLE AGV_STATUS");
        String insertSqlStatment = "INSERT INTO AGV_STATUS " +
                " (CHE_ID, OPERATIONAL_STATUS," +
                "TECHNICAL_STATUS, LOCATION, ORDER_GKEY, COMMAND_GKEY,LIFT_CAPABILITY,FUEL_TYPE ) " +
                " VALUES ('%s','%s','%s', '%s','1','2','YES', 'BATTERY' )";

        // Completed by the event callback below; the wait further down blocks on it.
        final SimpleFuture<Void> testResultCollector = new SimpleFuture<Void>();
        // The CHE key is read inside a session and kept in a final local so the anonymous callback
        // can compare event keys against it.
        startHibernateWithUser(getEciUserContext());
        final Serializable cheGkey = _loadJobTestData.getCarryCheGkey();
        endHibernate();

        //When CHE table is updated, testResultCollector will be notified.
        getTestComponent().setEventCallback(new EventCallback() {
            @Override
            public void eventReceived(@NotNull final MuleEventContext inContext, @NotNull final Object inComponent) {
                MuleMessage muleMessage = inContext.getMessage();
                final Object payload = muleMessage.getPayload();
                Assert.assertTrue(payload instanceof IBusEvent);
                final IBusEvent busEvent = (IBusEvent) payload;
                // Only an update of the Che entity with this exact key completes the future, so
                // unrelated bus traffic is ignored. A payload that is not an IBusEvent fails the
                // assertion inside the callback instead.
                if (BusEventTypeEnum.DB_ENTITY_UPDATED.getKey().equals(busEvent.getEventType())
                        && busEvent.getPrimaryEntityName().equals("Che") &&
                        busEvent.getEntityPrimaryKey().equals(cheGkey)) {
                    testResultCollector.setValue(null);
                }

            }
        });

        // The row is inserted only after the callback is registered, so the resulting Che update
        // event cannot arrive before anyone is listening.
        getDatabaseHelper()
                .execute(String.format(insertSqlStatment, "AGV01",
                        "AUTOMATIC", "GREEN", inLastPostion));
        try {
            // A BizFailure from the wait is taken as the 240-second timeout and turned into a test
            // failure.
            testResultCollector.getValue(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
        } catch (BizFailure timeOutException) {
            fail("Test failed, timed out.");
        }
    }


    /**
     * Builds the expected LocPosition independently, using the same ECI "teams1" transform the
     * adapter applies, and compares it with what was stored on AGV01. The position string is
     * compared in three ways: the full position object, the derived last-position string, and the
     * presence of a bin.
     */
    private void assertCheLocPosAsExpected(@NotNull String inCheLastPosition, boolean inExpectABin) {
        //Take postion from ECI and convert position to ARGO fields
        final ValueSource teamsEciPositionVao = (ValueSource) EciExtensionUtils
                .transformEciToN4("teams1", ArgoField.CHE_LAST_KNOWN_LOC_POS, inCheLastPosition);

        LocTypeEnum locTypeEnum = (LocTypeEnum) teamsEciPositionVao
                .getFieldValue(ArgoCompoundField.CHE_LAST_LOC_TYPE);

        String locId = (String) teamsEciPositionVao
                .getFieldValue(ArgoCompoundField.CHE_LAST_LOC_ID);


        String locSlot = (String) teamsEciPositionVao
                .getFieldValue(ArgoCompoundField.CHE_LAST_SLOT);

        LOGGER.info("LocTypeEnum is:" + locTypeEnum + "locId:" + locId + "locSloct:" + locSlot  + " inCheLastPosition:" + inCheLastPosition);

        startHibernateWithUser(getEciUserContext());

        //Che in TEAMS is mapped to AGV01 in N4
        Che che = Che.findCheByShortNameProxy(AGV_SHORT_NAME);

        assertNotNull(che);

        // The position is resolved at the facility taken from the ECI user context's scope, with a
        // fixed 20-foot basic length and no extra argument in the fifth slot.
        final LocPosition locPosition = LocPosition.resolvePosition(
                Facility.hydrate(getEciUserContext().getScopeCoordinate().getScopeLevelCoord(ArgoScope.FACILITY.intValue()))
                , locTypeEnum, locId, locSlot, null, EquipBasicLengthEnum.BASIC20);



        // Sets the operational position id to the raw TEAMS string so that the equality check
        // below can match the value stored on the Che.
        locPosition.updatePosOperationalPosId(inCheLastPosition);

        //Check Che locPosition
        assertEquals("Che's locPosition did not updated correctly.", locPosition, che.getFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS));

        //Check Che last postion
        final String posSlot = locPosition.getPosSlot();
        // With a slot, the expected last position is the one Che.cheLastPosition builds from
        // location type and slot; without one, it falls back to the position name.
        if (posSlot != null) {
            assertEquals("Che's last position did not updated correctly.",
                    Che.cheLastPosition(locPosition.getPosLocType(), posSlot),
                    (String) che.getFieldValue(ArgoField.CHE_LAST_POSITION));
        } else {
            assertEquals("Che's last position did not updated correctly.", locPosition.getPosName(), (String) che.getFieldValue(ArgoField.CHE_LAST_POSITION));
        }

        //Check aw bin
        if (inExpectABin) {
            assertTrue("There is not any bin.", locPosition.getPosBin() != null);
        } else {
            assertTrue("There is a bin.", locPosition.getPosBin() == null);
        }
        endHibernate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        _codeTimer.report("BEGIN test: " + getName());
        // Without ECI, _isInitialized stays false and every test returns at its first check
        // instead of failing.
        if (isEciInitialized()) {
            resetTestData();
            _isInitialized = true;
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void tearDown() throws Exception {
        // Cleared so the next test's setUp decides again whether ECI is available.
        _isInitialized = false;

        _codeTimer.report("END test: " + getName());
        super.tearDown();
    }

    private void resetTestData() throws BizViolation {
        startHibernateWithUser(getEciUserContext());
        _loadJobTestData.reset();
        endHibernate();
    }


    private static final Logger LOGGER = Logger.getLogger(CheLastKnownPositionSaTestSuite.class);

    static {
        LOGGER.setLevel(Level.DEBUG);
    }

    /**
     * Upper bound, in seconds, for waiting on the Che update event.
     */
    private static final int MAX_TEST_WAIT_TIME_SEC = 240;
    private final CodeTimer _codeTimer = new CodeTimer(LOGGER);
    private final BasicVesselLoadJobTestData _loadJobTestData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
    private static final String AGV_SHORT_NAME = "AGV01";
    private static final String TEAMS_AGV_POS_TRAVELLING = "AGV.AGV01.U.F";
    private boolean _isInitialized;


}
