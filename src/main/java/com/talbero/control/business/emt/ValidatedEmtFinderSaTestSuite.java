/*
 * Checks that ControlUtils.findEstimatedMoveTime drops an estimated move time that lies too far in
 * the past, yet returns it again once the move is in progress. Each scenario opens a session with
 * startHibernateAtYard1111, builds one job's test data and takes its carry instruction. It then
 * zeroes the EMT horizon minutes and sets a recent past EMT, which is expected back. Next comes an
 * older EMT, expected as null, and finally the move is marked under way, after which the old EMT
 * is expected back. The accepted and rejected ages differ by job kind: 2 and 12 minutes for vessel
 * jobs, 10 and 60 for rail jobs, and 50 and 150 for an interblock yard job.
 */
package com.talbero.control.business.emt;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicRailDschJobTestData;
import com.talbero.control.data.BasicRailLoadJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.inventory.InvField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ValidatedEmtFinderSaTestSuite extends BaseMockEciControlTestCase {

    //--------------------------------------------------------------------------
    //
    //                              TESTS
    //
    //--------------------------------------------------------------------------

    public ValidatedEmtFinderSaTestSuite(final String inS) {
        super(inS);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();

        // Fixture Setup
        // Locally set the logger for ControlUtils class to a debug level to enable the debug logging in the finder logic
        final Logger logger = Logger.getLogger(ControlUtils.class.getName());
        // log4j loggers are shared per name, so the DEBUG level stays set on ControlUtils' logger
        // after this test ends.
        logger.setLevel(Level.DEBUG);
    }

    /**
     * VESL, RAIL.DSCH
     */
    public void testStaleEmtDischargeCases() throws Exception {
        //----------------------------------------------------------------------
        // Vessel Discharge job
        //----------------------------------------------------------------------
        startHibernateAtYard1111();
        BasicVesselDschOnAgvJobTestData data = BasicVesselDschOnAgvJobTestData.getDefaultData();

        data.reset();
        WorkInstruction wi = data.getCarryWi();
        // Reading the value back through the getter confirms the field write took effect before
        // any EMT check relies on it.
        wi.setFieldValue(MovesField.WI_EMT_TIME_HORIZON_MIN, 0L);
        assertTrue(wi.getWiEmtTimeHorizonMin() == 0L);

        // Two minutes in the past is within the age the finder accepts for a vessel discharge.
        Date lastRunNow = DateUtils.addMinutes(ArgoUtils.timeNow(), -2);
        wi.setEstimatedMoveTime(lastRunNow);
        assertEquals("Time now was invalidated as EMT", lastRunNow, ControlUtils.findEstimatedMoveTime(wi));

        //ignoring due to staleness
        Date staleEmt = DateUtils.addMinutes(lastRunNow, -10);
        // Twelve minutes in the past counts as stale, so the finder returns null.
        wi.setEstimatedMoveTime(staleEmt);
        assertNull("Stale EMT returned", ControlUtils.findEstimatedMoveTime(wi));

        // Dispatching the QC move and identifying its container put the move in progress, after
        // which the same stale EMT is returned.
        WorkAssignment qcWa = data.dispatchQcMove();
        // Identify the container of the QC move
        data.identifyContainer(qcWa);
        assertEquals("EMT in the past invalidated for move in progress", staleEmt, ControlUtils.findEstimatedMoveTime(wi));
        // Closes this session so the rail scenario can open a fresh one.
        endHibernate();

        //----------------------------------------------------------------------
        // Rail Discharge job
        //----------------------------------------------------------------------
        startHibernateAtYard1111();
        BasicRailDschJobTestData data1 = BasicRailDschJobTestData.getDefaultData();

        data1.reset();
        wi = data1.getCarryWi();
        wi.setFieldValue(MovesField.WI_EMT_TIME_HORIZON_MIN, 0L);
        assertTrue(wi.getWiEmtTimeHorizonMin() == 0L);

        // Rail accepts an older EMT: ten minutes old is returned, while sixty minutes old below is
        // stale.
        lastRunNow = DateUtils.addMinutes(ArgoUtils.timeNow(), -10);
        wi.setEstimatedMoveTime(lastRunNow);
        assertEquals("Time now was invalidated as EMT", lastRunNow, ControlUtils.findEstimatedMoveTime(wi));

        //ignoring due to staleness
        staleEmt = DateUtils.addMinutes(lastRunNow, -50);
        wi.setEstimatedMoveTime(staleEmt);
        assertNull("Stale EMT returned", ControlUtils.findEstimatedMoveTime(wi));

        // Setting the unit's last known position to the instruction's to-position is what puts
        // this rail discharge in progress.
        wi.getWiUfv().setFieldValue(InvField.UFV_LAST_KNOWN_POSITION, wi.getWiToPosition());
        assertEquals("EMT in the past invalidated for move in progress", staleEmt, ControlUtils.findEstimatedMoveTime(wi));
        endHibernate();
    }

    /**
     * VESL, RAIL.LOAD
     */
    public void testStaleEmtLoadCases() throws Exception {
        //----------------------------------------------------------------------
        // Vessel Load job (YARD -> QC)
        //----------------------------------------------------------------------
        startHibernateAtYard1111();
        BasicVesselLoadJobTestData data = BasicVesselLoadJobTestData.getVesselLoadJobTestData();

        data.reset();
        WorkInstruction wi = data.getCarryWi();
        wi.setFieldValue(MovesField.WI_EMT_TIME_HORIZON_MIN, 0L);
        assertTrue(wi.getWiEmtTimeHorizonMin() == 0L);

        // Same ages as the vessel discharge: two minutes old is accepted and twelve minutes old is
        // rejected.
        Date lastRunNow = DateUtils.addMinutes(ArgoUtils.timeNow(), -2);
        wi.setEstimatedMoveTime(lastRunNow);
        assertEquals("Time now was invalidated as EMT", lastRunNow, ControlUtils.findEstimatedMoveTime(wi));

        //ignoring due to staleness
        Date staleEmt = DateUtils.addMinutes(lastRunNow, -10);
        wi.setEstimatedMoveTime(staleEmt);
        assertNull("Stale EMT returned", ControlUtils.findEstimatedMoveTime(wi));

        // For a vessel load, dispatching the QC move alone is enough to bring the stale EMT back.
        data.dispatchQcMove();
        assertEquals("EMT in the past invalidated for move in progress", staleEmt, ControlUtils.findEstimatedMoveTime(wi));
        endHibernate();

        //----------------------------------------------------------------------
        // Rail Load job (YARD -> RAIL)
        //----------------------------------------------------------------------
        startHibernateAtYard1111();
        BasicRailLoadJobTestData data1 = BasicRailLoadJobTestData.getDefaultData();

        data1.reset();
        wi = data1.getCarryWi();
        wi.setFieldValue(MovesField.WI_EMT_TIME_HORIZON_MIN, 0L);
        assertTrue(wi.getWiEmtTimeHorizonMin() == 0L);

        // Rail load uses the rail ages: ten minutes old is accepted and sixty minutes old is
        // rejected.
        lastRunNow = DateUtils.addMinutes(ArgoUtils.timeNow(), -10);
        wi.setEstimatedMoveTime(lastRunNow);
        assertEquals("Time now was invalidated as EMT", lastRunNow, ControlUtils.findEstimatedMoveTime(wi));

        //ignoring due to staleness
        staleEmt = DateUtils.addMinutes(lastRunNow, -50);
        wi.setEstimatedMoveTime(staleEmt);
        assertNull("Stale EMT returned", ControlUtils.findEstimatedMoveTime(wi));

        // Setting the instruction's EC dispatch state marks the rail load in progress.
        wi.updateWiEcStateDispatch(true);
        assertEquals("EMT in the past invalidated for move in progress", staleEmt, ControlUtils.findEstimatedMoveTime(wi));
        endHibernate();
    }


    /**
     * YARD moves
     */
    public void testStaleEmtYardCases() throws Exception {
        //----------------------------------------------------------------------
        // Interblock job (YARD -> YARD)
        //----------------------------------------------------------------------
        startHibernateAtYard1111();
        BasicInterBlockJobTestData data = BasicInterBlockJobTestData.getTestData();

        data.reset();
        WorkInstruction wi = data.getCarryWi();
        wi.setFieldValue(MovesField.WI_EMT_TIME_HORIZON_MIN, 0L);
        assertTrue(wi.getWiEmtTimeHorizonMin() == 0L);

        // The interblock job accepts the oldest EMT in these tests: fifty minutes ago is returned
        // and one hundred fifty minutes ago is stale.
        Date lastRunNow = DateUtils.addMinutes(ArgoUtils.timeNow(), -50);
        wi.setEstimatedMoveTime(lastRunNow);
        assertEquals("Time now was invalidated as EMT", lastRunNow, ControlUtils.findEstimatedMoveTime(wi));

        //ignoring due to staleness
        Date staleEmt = DateUtils.addMinutes(lastRunNow, -100);
        wi.setEstimatedMoveTime(staleEmt);
        assertNull("Stale EMT returned", ControlUtils.findEstimatedMoveTime(wi));

        // With no EMT, the finder falls back to the validated horizon, which is non-null while the
        // horizon minutes are zero.
        wi.setEstimatedMoveTime(null);
        assertNotNull("Time horizon is invalid", wi.getValidatedEmtTimeHorizon());

        assertTrue("Time horizon is not returned", Objects.equals(ControlUtils.findEstimatedMoveTime(wi), wi.getValidatedEmtTimeHorizon()));

        // Horizon minutes of -1 make the validated horizon null. With no EMT either, the finder
        // then returns null.
        wi.setFieldValue(MovesField.WI_EMT_TIME_HORIZON_MIN, -1L);
        assertTrue(wi.getWiEmtTimeHorizonMin() == -1L);
        assertNull("Time horizon is valid", wi.getValidatedEmtTimeHorizon());

        assertNull("Stale EMT returned", ControlUtils.findEstimatedMoveTime(wi));
        endHibernate();
    }

    //--------------------------------------------------------------------------
    //
    //                             FIXTURE DATA
    //
    //--------------------------------------------------------------------------
    private static final Logger LOGGER = Logger.getLogger(ValidatedEmtFinderSaTestSuite.class);
}
