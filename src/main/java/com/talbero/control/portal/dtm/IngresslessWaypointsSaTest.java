package com.talbero.control.portal.dtm;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.dtm.providers.BinBackedDriveDataProvider;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.InterBlockTestDataProvider;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.yard.business.model.StackBlock;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This test expects to exercise getDriveTime() with waypoints that have no ingresses. So we expect to use BinBackedWayPoints.
 * The drive time manager is obtained via Roastery bean lookup.
 */

public class IngresslessWaypointsSaTest extends BaseControlTestCase {

    private static final String YARD_MODEL_CODE = "53890";
    private static IDriveTimeManager _dtm;                  // Obtained via Roastery bean lookup.
    private static BasicInterBlockJobTestData _testData;
    private static AhtWorker _agvWorker;

    private static final String TEST_DATA_XML = "testdata/steadystate/DriveTimeManagerWsTestData.xml";


    /**
     * Test case constructor.
     * @param inS
     */
    public IngresslessWaypointsSaTest(String inS) {
        super(inS);
        // Raises BinBackedDriveDataProvider logging to DEBUG so its lookups show in the test
        // output. This runs for every test instance constructed.
        Logger.getLogger(BinBackedDriveDataProvider.class.getName()).setLevel(Level.DEBUG);
    }


    /**
     * Test case. Do a getDriveTime() on AGV between two bin-backed waypoints.
     */
    public void test() throws Exception {
        // The bin lookups below need a Hibernate session at the yard model. resetTestData ends the
        // session it opened.
        changeModelForYard1111(YARD_MODEL_CODE);
        startHibernateAtYard1111();

        // Get WS stack bins.
        AbstractBin wsTp1Bin = getTpFromTzName(_testData.getOriginAscBlockTzName());
        assertNotNull(wsTp1Bin);
        AbstractBin wsTp2Bin = getTpFromTzName(_testData.getDestinationAscBlockTzName());
        assertNotNull(wsTp2Bin);

        IAhtWaypoint wp1 = new BinBackedAhtWaypoint(wsTp1Bin);
        assertNotNull(wp1);
        IAhtWaypoint wp2 = new BinBackedAhtWaypoint(wsTp2Bin);
        assertNotNull(wp2);

        try {
            // Uses the four-argument overload, so both times default to now. Only a non-null
            // result is checked, not its value.
            Double result = _dtm.getDriveTime(_agvWorker, wp1, wp2, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
            assertNotNull(result);
        }
        catch (BizViolation bv) {
            fail(bv.getMessage());
        }
        endHibernate();
    }


    /**
     * Finds the ABM_STACK bins under the named stack block and returns the fifth one. The block
     * needs at least five such bins, or get throws IndexOutOfBoundsException.
     */
    private static AbstractBin getTpFromTzName(String inTzName) {
        StackBlock tz = StackBlock.findStackBlock(ControlTestUtils.getYardBinModel(), inTzName);
        List<AbstractBin> tps = tz.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
        assertNotNull(tps);
        // Fifth bin, so index 4.
        int tpNumToGet = 5;
        // One-based position, zero-based index.
        assertNotNull(tps.get(tpNumToGet - 1));
        return tps.get(tpNumToGet - 1);
    }


    private void resetTestData() throws BizViolation {

        // The fields are static, so the costly setup runs once per class. Later setUp calls for
        // other test instances return here.
        if (_testData != null) {
            return;
        }

        changeModelForYard1111(YARD_MODEL_CODE);
        startHibernateAtYard1111();

        // Load the test data from file.
        List<BasicInterBlockJobTestData> dataList = new ArrayList<BasicInterBlockJobTestData>();
        dataList.addAll(new InterBlockTestDataProvider().getTestData(TEST_DATA_XML));
        assertFalse(dataList.isEmpty());

        // Clean out old test data.
        ControlTestUtils.purgeMovesAndHistory();
        for (BasicInterBlockJobTestData data : dataList) {

            // For origin TP...
            ControlTestUtils.purgeUnit(data.getUnitId());

            // And for the CHEs...
            ControlTestUtils.purgeChes(data.getFetchCheName(), data.getCarryCheName(), data.getPutCheName());

            data.initYardAndChes();
        }

        // Units are initialised only after every record has its yard and CHEs and this buffers
        // block exists.
        ControlTestUtils.createParallelBuffersBlock(1, 5);

        for (BasicInterBlockJobTestData data : dataList) {
            data.initUnits();
        }

        // Consciously use the first record, if there are multiple test records.
        _testData = dataList.get(0);

        // Just do this here, rather than each time thru for each test case.
        _dtm = (IDriveTimeManager)Roastery.getBean("driveTimeManager");
        assertNotNull(_dtm);

        // The AGV is the carry CHE of the first record. The worker is built from its gkey and
        // short name.
        Che agv = ControlTestUtils.initAhtChe(_testData.getCarryCheName(), CheKindEnum.AGV);
        assertNotNull(agv);
        _agvWorker = new AhtWorker(agv.getCheGkey(), agv.getCheShortName());
        assertNotNull(_agvWorker);

        endHibernate();
    }


    @Override
    protected void setUp() throws Exception {
        super.setUp();
        ControlTestUtils.loadSystemProvidedCodeExtensions();
        // Code extensions are loaded before the test data is built.
        resetTestData();
    }

}
