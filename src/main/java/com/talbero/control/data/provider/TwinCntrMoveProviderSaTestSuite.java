/*
 * Checks that TwinCntrMoveDataProvider turns three XML fixtures into keyed maps of twin-job test
 * data carrying the expected field values. Each test method loads one fixture through a static
 * provider call and asserts that the map is non-null and non-empty. It then looks up a single job
 * by its string key and compares its getters against literal expected values. A twin job carries
 * two units, so each test checks a unit 1 block and then a unit 2 block on the same job object.
 * The tests share only the path constants and build their own maps, so their run order does not
 * matter.
 */
package com.talbero.control.data.provider;

import com.talbero.control.data.BasicInterBlockTwinJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.framework.test.ManualHibernateTestCase;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Test class to test data provider apis.
 */
public class TwinCntrMoveProviderSaTestSuite extends ManualHibernateTestCase {

    /**
     * Constructor
     * @param inTestCaseName - unit test name
     */
    public TwinCntrMoveProviderSaTestSuite(@NotNull String inTestCaseName) {
        // Passes the test case name to ManualHibernateTestCase unchanged; the suite keeps no
        // per-instance state of its own.
        super(inTestCaseName);
    }

     /**
      * Fixture paths are relative strings handed straight to the provider, so moving or renaming
      * an XML file means changing the matching constant here too.
      */
     private static final String TEST_TWIN_LOAD_DATA_XML = "testdata/integration/twin/VesselTwinLoadProviderTestData.xml";
     /**
      * Discharge fixture; the discharge test reads only the job keyed "104" from it.
      */
     private static final String TEST_TWIN_DISCHARGE_DATA_XML = "testdata/integration/twin/VesselTwinDischargeProviderTestData.xml";
     /**
      * Inter-block fixture; the inter-block transfer test reads only the job keyed "101" from it.
      */
     private static final String TEST_TWIN_INTER_BLOCK_DATA_XML = "testdata/integration/twin/InterBlockTwinTransferProviderTestData.xml";

    /**
     * Load case: the units are fetched by ASC02 and ASC03, carried on AGV02 and put by QC01, so
     * origins are yard slots and destinations are vessel positions.
     */
    public void testTwinMoveDataProviderForLoad() {

        // The provider returns a map keyed by job identifier as a String, which is why the lookup
        // below uses the string "102" and not a number.
        Map<String, BasicVesselTwinLoadJobTestData> vesselTwinLoadTestData = TwinCntrMoveDataProvider.getVesselTwinLoadTestData(TEST_TWIN_LOAD_DATA_XML);
        // Both map checks run before the lookup, so an empty or unparsed fixture fails here with a
        // readable message and not later inside a getter call.
        assertNotNull("No BasicVesselTwinLoadJobTestData objects returned for data provider for VesselTwinLoadTestData.xml", vesselTwinLoadTestData);
        assertFalse("No BasicVesselTwinLoadJobTestData objects returned for data provider for VesselTwinLoadTestData.xml", vesselTwinLoadTestData.isEmpty());

        // Map.get returns null for an absent key, so a fixture without job "102" makes the first
        // getter call below throw NullPointerException rather than fail an assertion.
        BasicVesselTwinLoadJobTestData twinLoadData = vesselTwinLoadTestData.get("102");

        // Each check calls equals on the getter's result, so a field the provider left null throws
        // NullPointerException instead of producing an assertion failure.
        assertTrue(twinLoadData.getFetchChe1Name().equals("ASC02"));
        assertTrue(twinLoadData.getCarryCheName().equals("AGV02"));
        assertTrue(twinLoadData.getPutChe1Name().equals("QC01"));
        assertTrue(twinLoadData.getUnit1Id().equals("TEST0000003"));
        // The AGV slot and its auto DB position are expected to be the identical string,
        // "AGV02.F.F" here and "AGV02.R.F" for unit 2, so the two units sit in different slots on
        // one carrier.
        assertTrue(twinLoadData.getLocSlot1Agv().equals("AGV02.F.F"));
        assertTrue(twinLoadData.getAutoDbPos1Agv().equals("AGV02.F.F"));
        // Each location is checked in two forms side by side, the short code "020151.1" and the
        // dotted form "YARD.02.1.015.1"; changing either one in the fixture fails its half of the
        // pair.
        assertTrue(twinLoadData.getOrigin1().equals("020151.1"));
        assertTrue(twinLoadData.getAutoDbPos1Origin().equals("YARD.02.1.015.1"));
        assertTrue(twinLoadData.getOrigin1TzPosition().equals("020421.1"));
        assertTrue(twinLoadData.getAutoDbPosOrigin1WsTzSlot().equals("WSTP.02.1"));
        assertTrue(twinLoadData.getDest1CvId().equals("ITVV01"));
        assertTrue(twinLoadData.getDest1QcRefId().equals("QC01_TEST0000003_REF"));
        // The trans id is compared with the Long literal 200L, and Long equals is false against an
        // Integer of 200, so the getter must keep returning a Long for this check to pass.
        assertTrue(twinLoadData.getDest1QcTransId().equals(200L));
        assertTrue(twinLoadData.getDestination1().equals("010282"));
        assertTrue(twinLoadData.getAutoDbPos1Destination().equals("VESSEL.ITVV01.01.02.82"));
        assertTrue(twinLoadData.getDest1QcPlatform().equals("QC01WH.1"));
        assertTrue(twinLoadData.getAutoDbPosDest1QcPlatform().equals("QCPLATFORM.QC01.WS.H"));
        assertTrue(twinLoadData.getDest1QcMainTrolley().equals("QC01"));
        assertTrue(twinLoadData.getAutoDbPosDest1QcMainTrolley().equals("QCSPREADER.QC01.M.C.H"));
        assertTrue(twinLoadData.getDest1QcPortalTrolley().equals("QC01"));
        assertTrue(twinLoadData.getAutoDbPosDest1QcPortalTrolley().equals("QCSPREADER.QC01.P.C.H"));
        assertTrue(twinLoadData.getDest1QcTp().equals("QC01TP"));
        assertTrue(twinLoadData.getAutoDbPosDest1QcTp().equals("QCTP.QC01"));

        // Second unit of the same job: its own unit id "TEST0000004" and fetch equipment ASC03,
        // while the carry equipment, put equipment and trans id 200L match unit 1.
        assertTrue(twinLoadData.getUnit2Id().equals("TEST0000004"));
        assertTrue(twinLoadData.getFetchChe2Name().equals("ASC03"));
        assertTrue(twinLoadData.getCarryCheName().equals("AGV02"));
        assertTrue(twinLoadData.getPutChe1Name().equals("QC01"));
        assertTrue(twinLoadData.getLocSlot2Agv().equals("AGV02.R.F"));
        assertTrue(twinLoadData.getAutoDbPos2Agv().equals("AGV02.R.F"));
        assertTrue(twinLoadData.getOrigin2().equals("030252.1"));
        assertTrue(twinLoadData.getAutoDbPos2Origin().equals("YARD.03.2.025.1"));
        assertTrue(twinLoadData.getOrigin2TzPosition().equals("030421.1"));
        assertTrue(twinLoadData.getAutoDbPosOrigin2WsTzSlot().equals("WSTP.03.1"));
        assertTrue(twinLoadData.getDest2CvId().equals("ITVV01"));
        assertTrue(twinLoadData.getDest2QcRefId().equals("QC01_TEST0000004_REF"));
        assertTrue(twinLoadData.getDest2QcTransId().equals(200L));
        assertTrue(twinLoadData.getDestination2().equals("030282"));
        assertTrue(twinLoadData.getAutoDbPos2Destination().equals("VESSEL.ITVV01.03.02.82"));
        // The platform pair differs from unit 1 only in its final letter: "QC01WH.1" with
        // "QCPLATFORM.QC01.WS.H" for unit 1, and "QC01WL.1" with "QCPLATFORM.QC01.WS.L" here.
        assertTrue(twinLoadData.getDest2QcPlatform().equals("QC01WL.1"));
        assertTrue(twinLoadData.getAutoDbPosDest2QcPlatform().equals("QCPLATFORM.QC01.WS.L"));
        assertTrue(twinLoadData.getDest2QcMainTrolley().equals("QC01"));
        assertTrue(twinLoadData.getAutoDbPosDest2QcMainTrolley().equals("QCSPREADER.QC01.M.C.L"));
        assertTrue(twinLoadData.getDest2QcPortalTrolley().equals("QC01"));
        assertTrue(twinLoadData.getAutoDbPosDest2QcPortalTrolley().equals("QCSPREADER.QC01.P.C.L"));
        assertTrue(twinLoadData.getDest2QcTp().equals("QC01TP"));
        assertTrue(twinLoadData.getAutoDbPosDest2QcTp().equals("QCTP.QC01"));

    }

    /**
     * Discharge reverses the load roles: fetch from QC02, carry on AGV04 and put to ASC04, so
     * origins are vessel positions with QC details and destinations are yard slots.
     */
    public void testTwinMoveDataProviderForDischarge() {
        Map<String, BasicVesselTwinDschJobTestData> vesselTwinDischargeTestData = TwinCntrMoveDataProvider.getVesselTwinDischargeTestData(TEST_TWIN_DISCHARGE_DATA_XML);
        assertNotNull("No BasicVesselTwinDschJobTestData objects returned for data provider for VesselTwinDischargeTestData.xml", vesselTwinDischargeTestData);
        assertFalse("No BasicVesselTwinDischargeJobTestData objects returned for data provider for VesselTwinDischargeTestData.xml", vesselTwinDischargeTestData.isEmpty());

        // Same null-on-missing behaviour as the load lookup, here for key "104".
        BasicVesselTwinDschJobTestData twinDischargeData = vesselTwinDischargeTestData.get("104");

        assertTrue(twinDischargeData.getFetchChe1Name().equals("QC02"));
        assertTrue(twinDischargeData.getCarryCheName().equals("AGV04"));
        assertTrue(twinDischargeData.getPutChe1Name().equals("ASC04"));
        assertTrue(twinDischargeData.getUnit1Id().equals("TEST0000007"));
        assertTrue(twinDischargeData.getLocSlot1Agv().equals("AGV04.F.F"));
        assertTrue(twinDischargeData.getAutoDbPos1Agv().equals("AGV04.F.F"));
        assertTrue(twinDischargeData.getOrigin1CvId().equals("ITVV01"));
        assertTrue(twinDischargeData.getOrigin1QcRefId().equals("QC02_TEST0000007_REF"));
        // Both units of this job expect trans id 400L, compared as a Long in the same way as in
        // the load test.
        assertTrue(twinDischargeData.getOrigin1QcTransId().equals(400L));
        assertTrue(twinDischargeData.getOrigin1().equals("310282"));
        assertTrue(twinDischargeData.getAutoDbPos1Origin().equals("VESSEL.ITVV01.31.02.82"));
        assertTrue(twinDischargeData.getOrigin1QcPlatform().equals("QC02WH.1"));
        assertTrue(twinDischargeData.getAutoDbPosOrigin1QcPlatform().equals("QCPLATFORM.QC02.WS.H"));
        assertTrue(twinDischargeData.getOrigin1QcMainTrolley().equals("QC02"));
        assertTrue(twinDischargeData.getAutoDbPosOrigin1QcMainTrolley().equals("QCSPREADER.QC02.M.C.H"));
        assertTrue(twinDischargeData.getOrigin1QcPortalTrolley().equals("QC02"));
        assertTrue(twinDischargeData.getAutoDbPosOrigin1QcPortalTrolley().equals("QCSPREADER.QC02.P.C.H"));
        assertTrue(twinDischargeData.getOrigin1QcTp().equals("QC02TP"));
        assertTrue(twinDischargeData.getAutoDbPosOrigin1QcTp().equals("QCTP.QC02"));
        // The destination block and transfer zone names, "04ASC" and "04WS", come from the unit 1
        // getters and are checked again in the unit 2 block.
        assertTrue(twinDischargeData.getDest1AscBlockName().equals("04ASC"));
        assertTrue(twinDischargeData.getDest1AscBlockTzName().equals("04WS"));
        assertTrue(twinDischargeData.getDestination1().equals("040151.1"));
        assertTrue(twinDischargeData.getAutoDbPos1Destination().equals("YARD.04.1.015.1"));
        assertTrue(twinDischargeData.getDest1TzPosition().equals("040421.1"));
        assertTrue(twinDischargeData.getAutoDbPosDest1WsTzSlot().equals("WSTP.04.1"));


        // Unit 2 expects vessel origin "330282" against unit 1's "310282", on the same QC02
        // equipment and AGV04.
        assertTrue(twinDischargeData.getUnit2Id().equals("TEST0000008"));
        assertTrue(twinDischargeData.getFetchChe1Name().equals("QC02"));
        assertTrue(twinDischargeData.getCarryCheName().equals("AGV04"));
        assertTrue(twinDischargeData.getPutChe1Name().equals("ASC04"));
        assertTrue(twinDischargeData.getLocSlot2Agv().equals("AGV04.R.F"));
        assertTrue(twinDischargeData.getAutoDbPos2Agv().equals("AGV04.R.F"));
        assertTrue(twinDischargeData.getOrigin2CvId().equals("ITVV01"));
        assertTrue(twinDischargeData.getOrigin2QcRefId().equals("QC02_TEST0000008_REF"));
        assertTrue(twinDischargeData.getOrigin2QcTransId().equals(400L));
        assertTrue(twinDischargeData.getOrigin2().equals("330282"));
        assertTrue(twinDischargeData.getAutoDbPos2Origin().equals("VESSEL.ITVV01.33.02.82"));
        assertTrue(twinDischargeData.getOrigin2QcPlatform().equals("QC02WL.1"));
        assertTrue(twinDischargeData.getAutoDbPosOrigin2QcPlatform().equals("QCPLATFORM.QC02.WS.L"));
        assertTrue(twinDischargeData.getOrigin2QcMainTrolley().equals("QC02"));
        assertTrue(twinDischargeData.getAutoDbPosOrigin2QcMainTrolley().equals("QCSPREADER.QC02.M.C.L"));
        assertTrue(twinDischargeData.getOrigin2QcPortalTrolley().equals("QC02"));
        assertTrue(twinDischargeData.getAutoDbPosOrigin2QcPortalTrolley().equals("QCSPREADER.QC02.P.C.L"));
        assertTrue(twinDischargeData.getOrigin2QcTp().equals("QC02TP"));
        assertTrue(twinDischargeData.getAutoDbPosOrigin2QcTp().equals("QCTP.QC02"));
        assertTrue(twinDischargeData.getDest1AscBlockName().equals("04ASC"));
        assertTrue(twinDischargeData.getDest1AscBlockTzName().equals("04WS"));
        assertTrue(twinDischargeData.getDestination2().equals("040252.1"));
        assertTrue(twinDischargeData.getAutoDbPos2Destination().equals("YARD.04.2.025.1"));
        // Both units expect transfer zone position "040421.1" and slot "WSTP.04.1", while their
        // yard destinations differ: "040151.1" and "040252.1".
        assertTrue(twinDischargeData.getDest2TzPosition().equals("040421.1"));
        assertTrue(twinDischargeData.getAutoDbPosDest2WsTzSlot().equals("WSTP.04.1"));

    }

    /**
     * Inter-block case: both ends are yard blocks, so no vessel or QC getters are checked; each
     * unit has its own origin block and its own destination block.
     */
    public void testTwinMoveDataProviderForInterBlockTransfer() {
        Map<String, BasicInterBlockTwinJobTestData> interBlockTwinTransferTestData = TwinCntrMoveDataProvider.getInterBlockTwinTestData(TEST_TWIN_INTER_BLOCK_DATA_XML);
        assertNotNull("No BasicInterBlockTwinJobTestData objects returned for data provider for InterBlockTwinTransferTestData.xml", interBlockTwinTransferTestData);
        assertFalse("No BasicInterBlockTwinJobTestData objects returned for data provider for InterBlockTwinTransferTestData.xml", interBlockTwinTransferTestData.isEmpty());

        // Same null-on-missing behaviour as the other lookups, here for key "101".
        BasicInterBlockTwinJobTestData twinInterlockTransferData = interBlockTwinTransferTestData.get("101");

        assertTrue(twinInterlockTransferData.getFetchChe1Name().equals("ASC01"));
        assertTrue(twinInterlockTransferData.getCarryCheName().equals("AGV05"));
        assertTrue(twinInterlockTransferData.getPutChe1Name().equals("ASC03"));
        assertTrue(twinInterlockTransferData.getUnit1Id().equals("TEST0000009"));
        assertTrue(twinInterlockTransferData.getLocSlot1Agv().equals("AGV05.F.F"));
        assertTrue(twinInterlockTransferData.getAutoDbPos1Agv().equals("AGV05.F.F"));
        // Origin block and transfer zone names pair by number: block "01ASC" with zone "01WS", and
        // the origin slot "WSTP.01.1".
        assertTrue(twinInterlockTransferData.getOrigin1AscBlockName().equals("01ASC"));
        assertTrue(twinInterlockTransferData.getOrigin1AscBlockTzName().equals("01WS"));
        assertTrue(twinInterlockTransferData.getOrigin1().equals("010111.1"));
        assertTrue(twinInterlockTransferData.getAutoDbPos1Origin().equals("YARD.01.1.011.1"));
        assertTrue(twinInterlockTransferData.getOrigin1TzPosition().equals("010421.1"));
        assertTrue(twinInterlockTransferData.getAutoDbPosOrigin1WsTzSlot().equals("WSTP.01.1"));
        // Destination for unit 1 is block "03ASC" with zone "03WS", so unit 1 goes from block 01
        // to block 03 on AGV05.
        assertTrue(twinInterlockTransferData.getDest1AscBlockName().equals("03ASC"));
        assertTrue(twinInterlockTransferData.getDest1AscBlockTzName().equals("03WS"));
        assertTrue(twinInterlockTransferData.getDestination1().equals("030151.1"));
        assertTrue(twinInterlockTransferData.getAutoDbPos1Destination().equals("YARD.03.1.015.1"));
        assertTrue(twinInterlockTransferData.getDest1TzPosition().equals("030421.1"));
        assertTrue(twinInterlockTransferData.getAutoDbPosDest1WsTzSlot().equals("WSTP.03.1"));


        assertTrue(twinInterlockTransferData.getUnit2Id().equals("TEST0000010"));
        // Unit 2 moves from ASC02 to ASC04 instead of ASC01 to ASC03, so its fetch and put
        // equipment are read through the unit-2 getters.
        assertTrue(twinInterlockTransferData.getFetchChe2Name().equals("ASC02"));
        assertTrue(twinInterlockTransferData.getCarryCheName().equals("AGV05"));
        assertTrue(twinInterlockTransferData.getPutChe2Name().equals("ASC04"));
        assertTrue(twinInterlockTransferData.getLocSlot2Agv().equals("AGV05.R.F"));
        assertTrue(twinInterlockTransferData.getAutoDbPos2Agv().equals("AGV05.R.F"));
        assertTrue(twinInterlockTransferData.getOrigin2AscBlockName().equals("02ASC"));
        assertTrue(twinInterlockTransferData.getOrigin2AscBlockTzName().equals("02WS"));
        assertTrue(twinInterlockTransferData.getOrigin2().equals("020151.1"));
        assertTrue(twinInterlockTransferData.getAutoDbPos2Origin().equals("YARD.02.1.015.1"));
        assertTrue(twinInterlockTransferData.getOrigin2TzPosition().equals("020421.1"));
        assertTrue(twinInterlockTransferData.getAutoDbPosOrigin2WsTzSlot().equals("WSTP.02.1"));
        // Unit 2's destination block "04ASC" and zone "04WS" differ from unit 1's "03ASC" and
        // "03WS".
        assertTrue(twinInterlockTransferData.getDest2AscBlockName().equals("04ASC"));
        assertTrue(twinInterlockTransferData.getDest2AscBlockTzName().equals("04WS"));
        // Destination short code "040191.1" is paired with "YARD.04.1.019.1"; the transfer zone
        // slot "WSTP.04.1" is the same one the discharge test expects for block 04.
        assertTrue(twinInterlockTransferData.getDestination2().equals("040191.1"));
        assertTrue(twinInterlockTransferData.getAutoDbPos2Destination().equals("YARD.04.1.019.1"));
        assertTrue(twinInterlockTransferData.getDest2TzPosition().equals("040421.1"));
        assertTrue(twinInterlockTransferData.getAutoDbPosDest2WsTzSlot().equals("WSTP.04.1"));
    }

}
