/*
 * Checks how CommonEciPositionAdapter parses dotted position strings, asserting the location type,
 * location id, slot, position type and crane or carrier details that each string yields. Every
 * test builds a fresh adapter from a literal string with the suite's user context for the YRD1111
 * test yard, so yard-type positions are expected to report that yard as their loc id. setUp runs
 * the parent setup, then raises the adapter class's logger to DEBUG. The length-detection test
 * swaps in a validator that always complains and records outcomes through an assertion collector,
 * which assertTested checks once all four strings have run.
 */
package com.talbero.control.eci.util;

import com.google.common.base.Function;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.EciCraneTrolleyType;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.eci.AbstractEciPositionAdapter;
import com.talbero.control.eci.CommonEciPositionAdapter;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.eci.api.IEciPositionAdapter;
import com.talbero.control.eci.api.IEciPositionLengthValidator;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommonEciPositionAdapterSaTestSuite extends EciPositionAdapterTestCase {
    // ----------------------------------------------------------------------------
    //    Construction
    // ----------------------------------------------------------------------------

    public CommonEciPositionAdapterSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }


    @Override
    public void setUp() throws Exception {
        super.setUp();
        // Raising the adapter's logger to DEBUG puts its parsing decisions in the test output,
        // which helps when an expected slot does not match.
        Logger.getLogger(CommonEciPositionAdapter.class.getName()).setLevel(Level.DEBUG);
    }

    // ----------------------------------------------------------------------------
    //    Test Cases
    // ----------------------------------------------------------------------------

    public void testUnparseablePosition() {
        // A first segment that matches no known type gives an UNKNOWN position with a null loc
        // type rather than an exception.
        IEciPositionAdapter eciPosition;
        // Random strings are unknown positions

        eciPosition = new CommonEciPositionAdapter(_userContext, "XYZ");
        assertTrue(eciPosition.isUnknownPosition());
        assertEquals(EciPosType.UNKNOWN, eciPosition.getEciPosType());
        assertNull(eciPosition.getLocType());
    }

    @SuppressWarnings("SpellCheckingInspection")
    public void testYardPosition() {
        // The slot is not the segments joined in order: the fourth segment comes before the third,
        // then the last segment follows a dot, so 3, 002 and 1 give A10023.1.
        IEciPositionAdapter eciPosition = new CommonEciPositionAdapter(_userContext, "YARD.A101.3.002.1");
        assertEquals(LocTypeEnum.YARD, eciPosition.getLocType());
        // YRD1111 is the yard for all SA inventory unit tests
        assertEquals("YRD1111", eciPosition.getLocId());
        assertEquals("A10023.1", eciPosition.getLocSlot());
        assertEquals(EciPosType.YARD, eciPosition.getEciPosType());

        //Bad breakup pos
        eciPosition = new CommonEciPositionAdapter(_userContext, "YARD.A101.3.2.1");
        assertEquals(LocTypeEnum.YARD, eciPosition.getLocType());
        // YRD1111 is the yard for all SA inventory unit tests
        assertEquals("YRD1111", eciPosition.getLocId());
        assertEquals("A10023.1", eciPosition.getLocSlot());
        assertEquals(EciPosType.YARD, eciPosition.getEciPosType());

        //Sterile position
        eciPosition = new CommonEciPositionAdapter(_userContext, "YARD.STR.2.3.1");
        assertEquals(LocTypeEnum.YARD, eciPosition.getLocType());
        // YRD1111 is the yard for all SA inventory unit tests
        assertEquals("YRD1111", eciPosition.getLocId());
        assertEquals("S002003.1", eciPosition.getLocSlot());
        assertEquals(EciPosType.YARD, eciPosition.getEciPosType());
        assertEquals(null, eciPosition.getDoorDir());

        // Unknown Door
        eciPosition = new CommonEciPositionAdapter(_userContext, "YARD.A101.3.2.1.U");
        assertEquals(LocTypeEnum.YARD, eciPosition.getLocType());
        // YRD1111 is the yard for all SA inventory unit tests
        assertEquals("YRD1111", eciPosition.getLocId());
        assertEquals("A10023.1", eciPosition.getLocSlot());
        assertEquals(EciPosType.YARD, eciPosition.getEciPosType());
        assertEquals(DoorDirectionEnum.UNKNOWN, eciPosition.getDoorDir());

        // Door only
        eciPosition = new CommonEciPositionAdapter(_userContext, "YARD.A101.3.2..W");
        assertEquals(LocTypeEnum.YARD, eciPosition.getLocType());
        // YRD1111 is the yard for all SA inventory unit tests
        assertEquals("YRD1111", eciPosition.getLocId());
        assertEquals("A10023", eciPosition.getLocSlot());
        assertEquals(EciPosType.YARD, eciPosition.getEciPosType());
        assertEquals(DoorDirectionEnum.WEST, eciPosition.getDoorDir());

        // Wildcard in door direction
        eciPosition = new CommonEciPositionAdapter(_userContext, "YARD.A101.2.3..***");
        assertEquals(LocTypeEnum.YARD, eciPosition.getLocType());
        // YRD1111 is the yard for all SA inventory unit tests
        assertEquals("YRD1111", eciPosition.getLocId());
        assertEquals("A10032", eciPosition.getLocSlot());
        assertEquals(EciPosType.YARD, eciPosition.getEciPosType());
        assertEquals(DoorDirectionEnum.UNKNOWN, eciPosition.getDoorDir());
    }

    @SuppressWarnings("SpellCheckingInspection")
    public void testYardPositionWithDifferentNamingScheme() {
        // When the row is a letter, the segments keep their order: A56, A and 017 join to A56A017,
        // unlike the numeric-row strings in the test above.
        IEciPositionAdapter eciPosition = new CommonEciPositionAdapter(_userContext, "YARD.A56.A.017.1");
        assertEquals(LocTypeEnum.YARD, eciPosition.getLocType());
        // YRD1111 is the yard for all SA inventory unit tests
        assertEquals("YRD1111", eciPosition.getLocId());
        assertEquals("A56A017.1", eciPosition.getLocSlot());
        assertEquals(EciPosType.YARD, eciPosition.getEciPosType());

        //Bad breakup pos
        eciPosition = new CommonEciPositionAdapter(_userContext, "YARD.A56.A.2.1");
        assertEquals(LocTypeEnum.YARD, eciPosition.getLocType());
        // YRD1111 is the yard for all SA inventory unit tests
        assertEquals("YRD1111", eciPosition.getLocId());
        assertEquals("A56A002.1", eciPosition.getLocSlot());
        assertEquals(EciPosType.YARD, eciPosition.getEciPosType());

    }

    public void testAscSpreaderPosition() {
        // The slot is the machine name as given, while the loc id is still the test yard.
        IEciPositionAdapter eciPosition = new CommonEciPositionAdapter(_userContext, "ASCSPREADER.ASC01");
        assertEquals(LocTypeEnum.YARD, eciPosition.getLocType());
        // YRD1111 is the yard for all SA inventory unit tests
        assertEquals("YRD1111", eciPosition.getLocId());
        assertEquals("ASC01", eciPosition.getLocSlot());
        assertEquals(EciPosType.ASCSPREADER, eciPosition.getEciPosType());
    }

    public void testQcLanePosition() {
        // The lane number shows up as the last digit before the .1 suffix: lane 1 gives QC10111.1
        // and lane 2 gives QC10112.1.
        IEciPositionAdapter eciPosition = new CommonEciPositionAdapter(_userContext, "QCLANE.QC101.1");
        assertEquals(LocTypeEnum.YARD, eciPosition.getLocType());

        // YRD1111 is the yard for all SA inventory unit tests
        assertEquals("YRD1111", eciPosition.getLocId());
        assertEquals("QC10111.1", eciPosition.getLocSlot());
        assertEquals(EciPosType.QCLANE, eciPosition.getEciPosType());

        eciPosition = new CommonEciPositionAdapter(_userContext, "QCLANE.QC101.2");
        assertEquals("QC10112.1", eciPosition.getLocSlot());
        assertEquals(EciPosType.QCLANE, eciPosition.getEciPosType());

        // Only a recognised crane resolves a lane. AGV01 and UNKNOWNCHE both give unknown
        // positions.
        eciPosition = new CommonEciPositionAdapter(_userContext, "QCLANE.AGV01.1");
        assertTrue(eciPosition.isUnknownPosition());

        eciPosition = new CommonEciPositionAdapter(_userContext, "QCLANE.UNKNOWNCHE.1");
        assertTrue(eciPosition.isUnknownPosition());

        // With no lane, the slot is QC1011 without the .1 suffix.
        eciPosition = new CommonEciPositionAdapter(_userContext, "QCLANE.QC101");
        assertEquals("QC1011", eciPosition.getLocSlot());

        // Lane 6 gives the same QC1011 slot as no lane at all.
        eciPosition = new CommonEciPositionAdapter(_userContext, "QCLANE.QC101.6");
        assertEquals("QC1011", eciPosition.getLocSlot());

        // If zone info is unknown, use slot name
        eciPosition = new CommonEciPositionAdapter(_userContext, "QCLANE.UNKNOWN");
        // A bare UNKNOWN machine with no further segments is still an unknown position.
        assertTrue(eciPosition.isUnknownPosition());

        // With the machine UNKNOWN, the sixth segment is the slot exactly as given, whether the
        // middle segments are empty or filled.
        eciPosition = new CommonEciPositionAdapter(_userContext, "QCLANE.UNKNOWN....QCA");
        assertEquals("QCA", eciPosition.getLocSlot());

        eciPosition = new CommonEciPositionAdapter(_userContext, "QCLANE.UNKNOWN.03.12600.A.QCA");
        assertEquals("QCA", eciPosition.getLocSlot());

        eciPosition = new CommonEciPositionAdapter(_userContext, "QCLANE.UNKNOWN.03.12600.A.QC101T");
        assertEquals("QC101T", eciPosition.getLocSlot());

        eciPosition = new CommonEciPositionAdapter(_userContext, "QCLANE.UNKNOWN....BR");
        assertEquals("BR", eciPosition.getLocSlot());

        // A fifth segment gives the spreader position, which is passed through here as H.
        eciPosition = new CommonEciPositionAdapter(_userContext, "QCLANE.QC101.1.1.H");
        assertEquals("H", eciPosition.getSpreaderPosition());

        // This gives QC101 a lane offset of 50000 mm inside a YRD1111 session. The adapter built
        // next is expected to read a fifth segment equal to that offset as spreader position C.
        sessionForYard1111().invokeRunnable(() -> {
            PointOfWork pow = ControlTestUtils.findOrCreatePow("QC101", null);
            pow.setPointofworkQclaneOffsetMm(50000L);
        });
        eciPosition = new CommonEciPositionAdapter(_userContext, "QCLANE.QC101.1.1.50000");
        assertEquals("C", eciPosition.getSpreaderPosition());

    }

    public void testPositionComponentTooLongDetection() {
        // Each string is parsed with a validator that always complains, so every case must come
        // back unknown with a null loc type.
        Function<String, Void> validateFunction = new Function<String, Void>() {
            @Override
            public Void apply(@Nullable String inInvalidEciPosition) {
                AbstractEciPositionAdapter eciPosition;
                eciPosition = new CommonEciPositionAdapter(_userContext, inInvalidEciPosition);
                // The replacement ignores its components and always returns a non-null complaint,
                // which is expected to mark the position unknown.
                eciPosition.setEciPositionLengthValidator(new IEciPositionLengthValidator() {
                    @Override
                    public String getLengthValidationComplaints(@NotNull String... inComponents) {
                        return "Unsupported";
                    }
                });
                // Names the string under check in the log before its assertions run, so a
                // collected failure can be traced to its input.
                LogUtils.forceLogAtDebug(LOGGER,
                                         String.format("asserting(%s) is invalid and produces null locType",
                                                       inInvalidEciPosition));
                // The collector records failures instead of throwing, so the later strings are
                // still checked after one of them fails.
                _assertionCollector.assertTrue(String.format("position(%s) not reported as 'unknown'",
                                                             inInvalidEciPosition),
                                               eciPosition.isUnknownPosition());
                _assertionCollector.assertNull(String.format("position(%s) did not produce null 'locType'",
                                                             inInvalidEciPosition),
                                               eciPosition.getLocType());
                return null;
            }

        };
        // The four strings cover the yard, WSTP and PB position types, with WSTP tried both with
        // and without a trailing segment.
        validateFunction.apply("YARD.A101000.3.002.1");
        validateFunction.apply("WSTP.WS.31234");
        validateFunction.apply("WSTP.WS");
        validateFunction.apply("PB.P23456");
        // Checks the outcomes recorded by the collector across the four calls above.
        assertTested();
    }

    public void testVesselPositionFull() {
        // The segments after the visit id join without dots: 15, 01 and 82 give slot 150182.
        IEciPositionAdapter eciPosition = new CommonEciPositionAdapter(_userContext, "VESSEL.9850905.15.01.82");
        assertEquals(LocTypeEnum.VESSEL, eciPosition.getLocType());
        assertEquals("9850905", eciPosition.getLocId());
        assertEquals("150182", eciPosition.getLocSlot());
        assertEquals(EciPosType.VESSEL, eciPosition.getEciPosType());
    }

    public void testVesselPositionVisitOnly() {
        // A visit id alone gives an empty slot, not null.
        IEciPositionAdapter eciPosition = new CommonEciPositionAdapter(_userContext, "VESSEL.9850905");
        assertEquals(LocTypeEnum.VESSEL, eciPosition.getLocType());
        assertEquals("9850905", eciPosition.getLocId());
        assertEquals("", eciPosition.getLocSlot());
        assertEquals(EciPosType.VESSEL, eciPosition.getEciPosType());
    }

    public void testVesselPositionGenericVisit() {
        // Without a visit id, the loc id falls back to the generic vessel carrier visit key.
        IEciPositionAdapter eciPosition = new CommonEciPositionAdapter(_userContext, "VESSEL");
        assertEquals(LocTypeEnum.VESSEL, eciPosition.getLocType());
        assertEquals(CarrierVisit.getGenericCvKey(LocTypeEnum.VESSEL), eciPosition.getLocId());
        assertEquals("", eciPosition.getLocSlot());
        assertEquals(EciPosType.VESSEL, eciPosition.getEciPosType());
    }

    public void testQcSpreaderPosition() {
        // The segments after the crane are trolley, hoist position and spreader position. M maps
        // to MAIN, and the lift mode comes from the last two segments together: C and C give
        // SINGLE.
        IEciPositionAdapter eciPosition = new CommonEciPositionAdapter(_userContext, "QCSPREADER.QC101.M.C.C");
        assertEquals(LocTypeEnum.YARD, eciPosition.getLocType());
        // YRD1111 is the yard for all SA inventory unit tests
        assertEquals("YRD1111", eciPosition.getLocId());
        assertEquals("QC101", eciPosition.getLocSlot());
        assertEquals(EciPosType.QCSPREADER, eciPosition.getEciPosType());
        assertEquals(EciCraneTrolleyType.MAIN, eciPosition.getQcTrolley());
        assertEquals(EciCraneLiftMode.SINGLE, eciPosition.getCraneLiftMode());
        assertEquals("C", eciPosition.getHoistPosition());
        assertEquals("C", eciPosition.getSpreaderPosition());
        SpreaderOrientation spreaderOrientation = eciPosition.getSpreaderOrientation();
        // The same two letters also appear in the SpreaderOrientation, mapped to enums: C becomes
        // CENTER for both hoist and spreader.
        assertEquals(SpreaderOrientation.HoistPositionEnum.CENTER, spreaderOrientation.getHoistPosition());
        assertEquals(SpreaderOrientation.SpreaderPositionEnum.CENTER, spreaderOrientation.getSpreaderPosition());

        // P maps to the PORTAL trolley, and hoist C with spreader R gives TWIN.
        eciPosition = new CommonEciPositionAdapter(_userContext, "QCSPREADER.QC101.P.C.R");
        assertEquals(LocTypeEnum.YARD, eciPosition.getLocType());
        // YRD1111 is the yard for all SA inventory unit tests
        assertEquals("YRD1111", eciPosition.getLocId());
        assertEquals("QC101", eciPosition.getLocSlot());
        assertEquals(EciPosType.QCSPREADER, eciPosition.getEciPosType());
        assertEquals(EciCraneTrolleyType.PORTAL, eciPosition.getQcTrolley());
        assertEquals(EciCraneLiftMode.TWIN, eciPosition.getCraneLiftMode());


        // Test unknowns
        eciPosition = new CommonEciPositionAdapter(_userContext, "QCSPREADER.QC101.z.R.C");
        assertTrue(eciPosition.isUnknownPosition());
        assertNull(eciPosition.getLocType());
        assertNull(eciPosition.getLocId());
        assertNull(eciPosition.getLocSlot());
        assertEquals(EciPosType.QCSPREADER, eciPosition.getEciPosType());
        assertEquals(EciCraneTrolleyType.UNKNOWN, eciPosition.getQcTrolley());
        assertEquals(EciCraneLiftMode.TANDEM, eciPosition.getCraneLiftMode());

        // R and R map to no lift mode, which is reported as UNKNOWN, yet the position itself still
        // resolves.
        eciPosition = new CommonEciPositionAdapter(_userContext, "QCSPREADER.QC101.P.R.R");
        assertEquals(LocTypeEnum.YARD, eciPosition.getLocType());
        // YRD1111 is the yard for all SA inventory unit tests
        assertEquals("YRD1111", eciPosition.getLocId());
        assertEquals("QC101", eciPosition.getLocSlot());
        assertEquals(EciPosType.QCSPREADER, eciPosition.getEciPosType());
        assertEquals(EciCraneTrolleyType.PORTAL, eciPosition.getQcTrolley());
        assertEquals(EciCraneLiftMode.UNKNOWN, eciPosition.getCraneLiftMode());


        // LS with H gives QUAD. In the orientation, LS maps to LANDSIDE and H to HIGHBOLLARD.
        eciPosition = new CommonEciPositionAdapter(_userContext, "QCSPREADER.QC101.M.LS.H");
        assertEquals(LocTypeEnum.YARD, eciPosition.getLocType());
        // YRD1111 is the yard for all SA inventory unit tests
        assertEquals("YRD1111", eciPosition.getLocId());
        assertEquals("QC101", eciPosition.getLocSlot());
        assertEquals(EciPosType.QCSPREADER, eciPosition.getEciPosType());
        assertEquals(EciCraneTrolleyType.MAIN, eciPosition.getQcTrolley());
        assertEquals(EciCraneLiftMode.QUAD, eciPosition.getCraneLiftMode());
        assertEquals("LS", eciPosition.getHoistPosition());
        assertEquals("H", eciPosition.getSpreaderPosition());
        spreaderOrientation = eciPosition.getSpreaderOrientation();
        assertEquals(SpreaderOrientation.HoistPositionEnum.LANDSIDE, spreaderOrientation.getHoistPosition());
        assertEquals(SpreaderOrientation.SpreaderPositionEnum.HIGHBOLLARD, spreaderOrientation.getSpreaderPosition());
    }

    public void testQcPlatformPosition() {
        // QC101, WS and C give the platform slot QC101WC.1, while the hoist position keeps the
        // full WS.
        IEciPositionAdapter eciPosition = new CommonEciPositionAdapter(_userContext, "QCPLATFORM.QC101.WS.C");
        assertEquals(LocTypeEnum.YARD, eciPosition.getLocType());
        // YRD1111 is the yard for all SA inventory unit tests
        assertEquals("YRD1111", eciPosition.getLocId());
        assertEquals("QC101WC.1", eciPosition.getLocSlot());
        assertEquals(EciPosType.QCPLATFORM, eciPosition.getEciPosType());

        // Platform spreader position
        assertEquals("WS", eciPosition.getHoistPosition());
        assertEquals("C", eciPosition.getSpreaderPosition());
        SpreaderOrientation eciSpreaderPosition = eciPosition.getSpreaderOrientation();
        assertEquals(SpreaderOrientation.HoistPositionEnum.WATERSIDE, eciSpreaderPosition.getHoistPosition());
        assertEquals(SpreaderOrientation.SpreaderPositionEnum.CENTER, eciSpreaderPosition.getSpreaderPosition());

        // As with QC lanes, a machine that is not a recognised crane gives an unknown position.
        eciPosition = new CommonEciPositionAdapter(_userContext, "QCPLATFORM.AGV01.WS.C");
        assertTrue(eciPosition.isUnknownPosition());

        eciPosition = new CommonEciPositionAdapter(_userContext, "QCPLATFORM.UnknownChe.WS.C");
        assertTrue(eciPosition.isUnknownPosition());

    }

    public void testAhtPosition() {
        // The slot keeps the machine and both letters. The third segment sets the carry position
        // and the slot on the carriage, and the fourth sets the door direction.
        IEciPositionAdapter eciPosition = new CommonEciPositionAdapter(_userContext, "AHT.AGV01.F.F");
        assertEquals(LocTypeEnum.YARD, eciPosition.getLocType());
        // YRD1111 is the yard for all SA inventory unit tests
        assertEquals("YRD1111", eciPosition.getLocId());
        assertEquals("AGV01.F.F", eciPosition.getLocSlot());
        assertEquals(EciPosType.AHT, eciPosition.getEciPosType());
        assertEquals(DoorDirectionEnum.FWD, eciPosition.getDoorDir());

        // Carry letters map to carriage slots: F gives 1, C gives 2, R gives 3, and the wildcard
        // in the last case gives 0.
        assertEquals(CarryPositionEnum.FWD, eciPosition.getCarryPosOnItv());
        assertEquals("1", eciPosition.getSlotPositionOnCarriage());

        eciPosition = new CommonEciPositionAdapter(_userContext, "AHT.AGV01.R.R");
        assertEquals(EciPosType.AHT, eciPosition.getEciPosType());
        assertEquals(DoorDirectionEnum.AFT, eciPosition.getDoorDir());
        assertEquals(CarryPositionEnum.AFT, eciPosition.getCarryPosOnItv());
        assertEquals("3", eciPosition.getSlotPositionOnCarriage());

        // U in the fourth segment gives an UNKNOWN door even though the carry position C still
        // resolves to CENTER.
        eciPosition = new CommonEciPositionAdapter(_userContext, "AHT.AGV01.C.U");
        assertEquals(EciPosType.AHT, eciPosition.getEciPosType());
        assertEquals(DoorDirectionEnum.UNKNOWN, eciPosition.getDoorDir());
        assertEquals(CarryPositionEnum.CENTER, eciPosition.getCarryPosOnItv());
        assertEquals("2", eciPosition.getSlotPositionOnCarriage());

        eciPosition = new CommonEciPositionAdapter(_userContext, "AHT.AGV01.*.*");
        assertEquals(EciPosType.AHT, eciPosition.getEciPosType());
        assertEquals(DoorDirectionEnum.UNKNOWN, eciPosition.getDoorDir());
        assertEquals(CarryPositionEnum.UNKNOWN, eciPosition.getCarryPosOnItv());
        assertEquals("0", eciPosition.getSlotPositionOnCarriage());
    }


    // ----------------------------------------------------------------------------
    //    Suite and setup Methods
    // ----------------------------------------------------------------------------

    @Override
    @NotNull
    protected String getYardModelCode() {
        // Supplies the yard model code that the parent test case asks for.
        return YARD_MODEL_CODE;
    }

    // ----------------------------------------------------------------------------
    //    Members
    // ----------------------------------------------------------------------------
    @NotNull private final UserContext _userContext = getTestUserContextAtYrd1111();
    private static final String YARD_MODEL_CODE = "EciPaCom";
    /**
     * Used only for the debug line that names each string in the length-detection test.
     */
    private static final Logger LOGGER = Logger.getLogger(CommonEciPositionAdapterSaTestSuite.class);

}
