/*
 * Checks how the Teams position adapter turns dotted position strings, led by a keyword such as
 * YARD, VESSEL, WSTP, QCSPREADER or PB, into a location type, location id, slot, position type and
 * extra attributes such as door direction, trolley and lift mode. Every adapter is built from the
 * one user context field and a raw string, then read only through the IEciPositionAdapter getters.
 * Some tests first create or reshape yard blocks between startHibernateAtYard1111 and
 * endHibernate, so the adapter has bins to resolve against. Malformed strings are expected to be
 * flagged unknown, mostly with null location fields, though the keyword can still set the position
 * type.
 */
package com.talbero.control.eci.util;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.EciCraneTrolleyType;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.eci.api.IEciPositionAdapter;
import com.talbero.control.eci.teams.TeamsEciPositionAdapter;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.UserContext;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.spatial.BinField;
import com.talbero.spatial.BlockField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinAncestor;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.block.AbstractSection;
import com.talbero.spatial.business.model.block.AbstractStack;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Each test method builds adapters for fixed input strings and compares every getter against a
 * hand-written expected value, so a change to slot formatting shows up as a string mismatch here.
 */
public class TeamsEciPositionAdapterSaTestSuite extends EciPositionAdapterTestCase {
    /**
     * Built at construction, before setUp runs, and passed to every adapter in the suite, so the
     * expected location id YRD1111 is the same in every test.
     */
    private final UserContext _userContext = getTestUserContextAtYrd1111();


    /**
     * Takes the name of the test to run and hands it to the base case unchanged.
     */
    public TeamsEciPositionAdapterSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
        // log4j returns one shared logger per name, so this DEBUG level stays in force for later
        // tests in the same JVM, not just this suite.
        Logger.getLogger(TeamsEciPositionAdapter.class.getName()).setLevel(Level.DEBUG);
    }

    /**
     * A string with no dots and no known keyword is expected to be rejected completely: unknown
     * flag set, type UNKNOWN and a null location type.
     */
    public void testUnparseablePosition() {
        final IEciPositionAdapter adapter = new TeamsEciPositionAdapter(_userContext, "XYZ");

        assertTrue(adapter.isUnknownPosition());
        assertEquals(EciPosType.UNKNOWN,  adapter.getEciPosType());
        assertNull(adapter.getLocType());
    }

    /**
     * The literal UNDEFINED token is expected to give the same unknown state as garbage input, so
     * these getters cannot tell the two apart.
     */
    public void testUndefinedPosition() {
        final IEciPositionAdapter adapter = new TeamsEciPositionAdapter(_userContext, "UNDEFINED");

        assertTrue(adapter.isUnknownPosition());
        assertEquals(EciPosType.UNKNOWN,  adapter.getEciPosType());
        assertNull(adapter.getLocType());
    }

    public void testYardPosition() {
        // Works without any block setup in this test. The expected slot A10023.1 is built from
        // block A101 and the three fields 3, 002 and 1.
        final IEciPositionAdapter adapter1 = new TeamsEciPositionAdapter(_userContext, "YARD.A101.3.002.1");
        assertEquals(LocTypeEnum.YARD, adapter1.getLocType());
        assertEquals("YRD1111", adapter1.getLocId());
        assertEquals("A10023.1", adapter1.getLocSlot());
        assertEquals(EciPosType.YARD, adapter1.getEciPosType());

        // Same position with the middle field unpadded (2 instead of 002); the identical expected
        // slot A10023.1 shows that leading zeros in that field must not change the result.
        final IEciPositionAdapter adapter2 = new TeamsEciPositionAdapter(_userContext, "YARD.A101.3.2.1");
        assertEquals(LocTypeEnum.YARD, adapter2.getLocType());
        assertEquals("YRD1111", adapter2.getLocId());
        assertEquals("A10023.1", adapter2.getLocSlot());
        assertEquals(EciPosType.YARD, adapter2.getEciPosType());

        // Create a straddle transfer-zone block "STR"
        startHibernateAtYard1111();
        FieldChanges blockFieldChanges = YardTestUtils.getDefaultStraddleTZBlockFieldChanges();
        // The cast assumes findOrCreateStackBlock returns a StackBlock for this code; the field
        // changes come from the straddle transfer-zone defaults.
        StackBlock strdBlock = (StackBlock) YardTestUtils.findOrCreateStackBlock("STR", blockFieldChanges);
        YardTestUtils.createOrUpdateSectionsAndStacks(strdBlock, 1, 10, 1, 4, YardTestUtils.getDefaultStraddleTZSectionFieldChanges(), true);
        // The flag is set after the sections and stacks exist, and adapter3 is built after it in
        // the same session, so it parses against the block as configured here.
        strdBlock.setFieldValue(YardField.STKBLK40S_EXTEND_ASCENDING, Boolean.TRUE);

        // For STR the expected slot S002003.1 has another form than the A101 case: the block code
        // is not kept as typed and both middle fields are padded to three digits, so the slot
        // format follows the block setup, not a fixed string pattern.
        final IEciPositionAdapter adapter3 = new TeamsEciPositionAdapter(_userContext, "YARD.STR.2.3.1");
        assertEquals(LocTypeEnum.YARD, adapter3.getLocType());
        assertEquals("YRD1111", adapter3.getLocId());
        assertEquals("S002003.1", adapter3.getLocSlot());
        assertEquals(EciPosType.YARD, adapter3.getEciPosType());
        endHibernate();
    }

     public void testYardPositionWithDifferentNamingScheme() {
        // Change A56 block to have R/C/T scheme of alphas
        startHibernateAtYard1111();
        FieldChanges defaultAscBlockFieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
        // The UI full-position label and the host label scheme go into the field changes passed to
        // findOrCreateStackBlock, so they reach block A56 together with the ASC defaults.
        defaultAscBlockFieldChanges.setFieldChange(YardField.AYBLK_LABEL_U_I_FULL_POSITION, "B3/C1-R3.T1");
        defaultAscBlockFieldChanges.setFieldChange(YardField.AYBLK_LABEL_SCHEME_HOST, "B3C1R3");
        StackBlock ascBlock = YardTestUtils.findOrCreateStackBlock("A56", defaultAscBlockFieldChanges);
        assertNotNull(ascBlock);
        YardTestUtils.createOrUpdateSectionsAndStacks(ascBlock, 2, 20, 1, 8, YardTestUtils.getDefaultRtgSectionFieldChanges(), true);
        // Guards the later checks: if no sections had been created, the position assertions below
        // would fail for a setup reason rather than a parsing one.
        assertTrue(ascBlock.descendantsOfBinTypeExist(BinType.findBinType("ABM_SECTION")));
        // Unlike testYardPosition, the session is ended here, before the adapters below are built
        // and read.
        endHibernate();

        // Under the B3C1R3 scheme the middle field is a letter; the expected slot A56A017.1 keeps
        // the block code, the letter, the three-digit field and the last field.
        final IEciPositionAdapter adapter017 = new TeamsEciPositionAdapter(_userContext, "YARD.A56.A.017.1");
        assertEquals(LocTypeEnum.YARD, adapter017.getLocType());
        assertEquals("YRD1111", adapter017.getLocId());
        assertEquals("A56A017.1", adapter017.getLocSlot());
        assertEquals(EciPosType.YARD, adapter017.getEciPosType());

        // The unpadded 2 is expected to come back as 002 (A56A002.1), matching the padding seen
        // for 017.
        final IEciPositionAdapter adapter2 = new TeamsEciPositionAdapter(_userContext, "YARD.A56.A.2.1");
        assertEquals(LocTypeEnum.YARD, adapter2.getLocType());
        assertEquals("YRD1111", adapter2.getLocId());
        assertEquals("A56A002.1", adapter2.getLocSlot());
        assertEquals(EciPosType.YARD, adapter2.getEciPosType());
    }

    public void testVesselPositionFull() {
        // The token after VESSEL is expected as the location id and the remaining fields are
        // joined with their dots removed: 15, 01 and 82 give slot 150182.
        final IEciPositionAdapter adapter = new TeamsEciPositionAdapter(_userContext, "VESSEL.9850905.15.01.82");
        assertEquals(LocTypeEnum.VESSEL, adapter.getLocType());
        assertEquals("9850905", adapter.getLocId());
        assertEquals("150182", adapter.getLocSlot());
        assertEquals(EciPosType.VESSEL, adapter.getEciPosType());
    }

    public void testVesselPositionVisitOnly() {
        // With only a visit id the slot is expected to be an empty string, not null, unlike the
        // unknown cases where it is null.
        final IEciPositionAdapter adapter = new TeamsEciPositionAdapter(_userContext, "VESSEL.9850905");
        assertEquals(LocTypeEnum.VESSEL, adapter.getLocType());
        assertEquals("9850905", adapter.getLocId());
        assertEquals("", adapter.getLocSlot());
        assertEquals(EciPosType.VESSEL, adapter.getEciPosType());
    }

    public void testVesselPositionGenericVisit() {
        // With no visit id the location id is expected to be the generic vessel visit key, taken
        // from CarrierVisit rather than written out, so the test follows that key if it changes.
        final IEciPositionAdapter adapter = new TeamsEciPositionAdapter(_userContext, "VESSEL");
        assertEquals(LocTypeEnum.VESSEL, adapter.getLocType());
        assertEquals(CarrierVisit.getGenericCvKey(LocTypeEnum.VESSEL), adapter.getLocId());
        assertEquals("", adapter.getLocSlot());
        assertEquals(EciPosType.VESSEL, adapter.getEciPosType());
    }

    public void testWatersideTPPosition() {

        // Create a small tz wheeled area first
        startHibernateAtYard1111();
        StackBlock tzBlock1 = YardTestUtils.findOrCreateStackBlock("WS", YardTestUtils.getDefaultAscBlockFieldChanges());
        // Block WS takes ASC block defaults but wheeled transfer-zone section defaults; the stacks
        // built here are then trimmed by the loop below.
        YardTestUtils.createOrUpdateSectionsAndStacks(tzBlock1, 1, 4, 1, 10, YardTestUtils.getDefaultWheeledTZSectionFieldChanges(), true);

        // Delete the stack bins in positions (row > 2, col >= 2)
        List<Serializable> stacksToDelete = new ArrayList<Serializable>();
        // Each stack's column index is read from the stack and its row index from its parent
        // section, which is loaded explicitly for this.
        List<AbstractBin> allStacks1 = tzBlock1.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
        for (AbstractBin aStack : allStacks1) {
            Long column = (Long) aStack.getFieldValue(BlockField.AST_COL_INDEX);
            assert (column != null) : "column is null";
            AbstractSection aSection = ((AbstractStack) aStack).loadAndGetParentAbstractSection();
            assert (aSection != null) : "aSection is null";
            Long row = (Long) aSection.getFieldValue(BlockField.ASN_ROW_INDEX);
            assert (row != null) : "row is null";
            // Row and column are Long and are unboxed here, so a null would throw
            // NullPointerException when Java assertions are off, since the assert lines only run
            // with -ea. Example: row 3, column 2 is collected; row 2, column 5 is kept.
            if (row > 2 && column >= 2) {
                stacksToDelete.add(aStack.getAbnGkey());
            }
        }
        // Ancestor records and the YardStack rows are deleted with the same key list, so both
        // deletions cover exactly the collected stacks.
        BinAncestor.batchDeleteAncestorsForBins(stacksToDelete);
        Roastery.getHibernateApi().batchDelete("YardStack", stacksToDelete.toArray());

        // Now make sure a position is interpreted correctly
        final IEciPositionAdapter adapter1 = new TeamsEciPositionAdapter(_userContext, "WSTP.WS.3");
        assertEquals(LocTypeEnum.YARD, adapter1.getLocType());
        assertEquals("YRD1111", adapter1.getLocId());
        assertEquals("WS0023.1", adapter1.getLocSlot());
        assertEquals(EciPosType.WSTP, adapter1.getEciPosType());
        // Ends the first session before the straddle case opens its own.
        endHibernate();

        // Try again with a straddle
        startHibernateAtYard1111();
        FieldChanges blockFieldChanges = YardTestUtils.getDefaultStraddleTZBlockFieldChanges();
        StackBlock tzBlock2 = (StackBlock) YardTestUtils.findOrCreateStackBlock("W0", blockFieldChanges);
        YardTestUtils.createOrUpdateSectionsAndStacks(tzBlock2, 1, 10, 1, 4, YardTestUtils.getDefaultStraddleTZSectionFieldChanges(), true);
        tzBlock2.setFieldValue(YardField.STKBLK40S_EXTEND_ASCENDING, Boolean.TRUE);

        // Delete the stack bins in positions (row >= 2, col < 2)
        stacksToDelete.clear();
        List<AbstractBin> allStacks2 = tzBlock2.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
        for (AbstractBin aStack : allStacks2) {
            assert (aStack != null) : "aStack is null";
            Long column = (Long) aStack.getFieldValue(BlockField.AST_COL_INDEX);
            assert (column != null) : "column is null";
            AbstractSection aSection = ((AbstractStack) aStack).loadAndGetParentAbstractSection();
            assert (aSection != null) : "aSection is null";
            Long row = (Long) aSection.getFieldValue(BlockField.ASN_ROW_INDEX);
            assert (row != null) : "row is null";
            // Opposite region to the first block: a stack is collected when its column is below 2
            // and its row is 2 or more, e.g. row 4, column 1.
            if (column < 2 && row >= 2) {
                stacksToDelete.add(aStack.getAbnGkey());
            }
        }
        BinAncestor.batchDeleteAncestorsForBins(stacksToDelete);
        Roastery.getHibernateApi().batchDelete("YardStack", stacksToDelete.toArray());

        // Now make sure a position is interpreted correctly
        final IEciPositionAdapter adapter2 = new TeamsEciPositionAdapter(_userContext, "WSTP.W0.3");
        assertEquals(LocTypeEnum.YARD, adapter2.getLocType());
        assertEquals("YRD1111", adapter2.getLocId());
        assertEquals("W003004.1", adapter2.getLocSlot());
        assertEquals(EciPosType.WSTP, adapter2.getEciPosType());
        endHibernate();
    }

    public void testLandsideTPPosition() {
        // Built before any session is opened in this test; L101 with fields 2, 3 and 1 is expected
        // to give L10022.1 and type LSTP.
        final IEciPositionAdapter adapter = new TeamsEciPositionAdapter(_userContext, "LSTP.L101.2.3.1");
        assertEquals(LocTypeEnum.YARD, adapter.getLocType());
        assertEquals("YRD1111", adapter.getLocId());
        assertEquals("L10022.1", adapter.getLocSlot());
        assertEquals(EciPosType.LSTP, adapter.getEciPosType());

        // Create a straddle transfer-zone block "L0"
        startHibernateAtYard1111();
        FieldChanges blockFieldChanges = YardTestUtils.getDefaultStraddleTZBlockFieldChanges();
        StackBlock tzBlock = (StackBlock) YardTestUtils.findOrCreateStackBlock("L0", blockFieldChanges);
        // Block L0 gets one section only, enough for the single position checked below.
        YardTestUtils.createOrUpdateSectionsAndStacks(tzBlock, 1, 1, 1, 4, YardTestUtils.getDefaultStraddleTZSectionFieldChanges(), true);
        tzBlock.setFieldValue(YardField.STKBLK40S_EXTEND_ASCENDING, Boolean.TRUE);

        // L0 with fields 1, 2 and 1 is expected to give L001002.1: both middle fields padded to
        // three digits, the last one kept after the dot.
        final IEciPositionAdapter adapter1 = new TeamsEciPositionAdapter(_userContext, "LSTP.L0.1.2.1");
        assertEquals(LocTypeEnum.YARD, adapter1.getLocType());
        assertEquals("YRD1111", adapter1.getLocId());
        assertEquals("L001002.1", adapter1.getLocSlot());
        assertEquals(EciPosType.LSTP, adapter1.getEciPosType());
        endHibernate();
    }

    public void testRailTPPosition() {
        // A single field after the block code is expected to give R002004.1; the 004 and .1 do not
        // appear in the input, so the adapter must supply them.
        final IEciPositionAdapter adapter = new TeamsEciPositionAdapter(_userContext, "RCTP.R101.002");
        assertEquals(LocTypeEnum.YARD, adapter.getLocType());
        assertEquals("YRD1111", adapter.getLocId());
        assertEquals("R002004.1", adapter.getLocSlot());
        assertEquals(EciPosType.RCTP, adapter.getEciPosType());
    }

    public void testRailRackPosition() {
        // Same input shape as the RCTP case with another keyword; 001 gives R001004.1 and type
        // RCRACK.
        final IEciPositionAdapter adapter = new TeamsEciPositionAdapter(_userContext, "RCRACK.R101.001");
        assertEquals(LocTypeEnum.YARD, adapter.getLocType());
        assertEquals("YRD1111", adapter.getLocId());
        assertEquals("R001004.1", adapter.getLocSlot());
        assertEquals(EciPosType.RCRACK, adapter.getEciPosType());
    }

    public void testWatersideRackPosition() {

        // This string has the same shape as a YARD string and is expected to give the same slot
        // L10023.1; only the position type WSRACK differs.
        final IEciPositionAdapter adapter1 = new TeamsEciPositionAdapter(_userContext, "WSRACK.L101.3.002.1");
        assertEquals(LocTypeEnum.YARD, adapter1.getLocType());
        assertEquals("YRD1111", adapter1.getLocId());
        assertEquals("L10023.1", adapter1.getLocSlot());
        assertEquals(EciPosType.WSRACK, adapter1.getEciPosType());

        // Create a wsrack block with the B4R1C2.T1 naming scheme and alpha row/tier names
        startHibernateAtYard1111();
        FieldChanges blockFieldChanges = YardTestUtils.getDefaultStraddleTZBlockFieldChanges();
        blockFieldChanges.setFieldChange(YardField.AYBLK_LABEL_U_I_FULL_POSITION, "B4R1C2.T1");
        blockFieldChanges.setFieldChange(YardField.AYBLK_LABEL_SCHEME_HOST, "B4R1C2");
        // Standard and alternate row names both use the alpha name table, so row fields such as E
        // are expected to be read as letters.
        blockFieldChanges.setFieldChange(BlockField.ABL_CONV_ID_ROW_STD, YardTestUtils.findOrCreateAlphaBinNameTable());
        blockFieldChanges.setFieldChange(BlockField.ABL_CONV_ID_ROW_ALT, YardTestUtils.findOrCreateAlphaBinNameTable());
        StackBlock strdBlock = (StackBlock) YardTestUtils.findOrCreateStackBlock("WSRK", blockFieldChanges);
        // The tier name table is set on the block after creation rather than through the field
        // changes, and before sections are built on the next lines.
        strdBlock.setFieldValue(BlockField.ABL_CONV_ID_TIER, YardTestUtils.findOrCreateAlphaBinNameTable());

        FieldChanges sectionFieldChanges = YardTestUtils.getDefaultStraddleTZSectionFieldChanges();
        YardTestUtils.createOrUpdateSectionsAndStacks(strdBlock, 1, 10, 1, 4, sectionFieldChanges, true);
        strdBlock.setFieldValue(YardField.STKBLK40S_EXTEND_ASCENDING, Boolean.TRUE);

        // Letters in row and tier survive into the slot: block WSRK, row E, field 04 and tier A
        // give WSRKE04.A.
        final IEciPositionAdapter adapter2 = new TeamsEciPositionAdapter(_userContext, "WSRACK.WSRK.E.04.A");
        assertEquals(LocTypeEnum.YARD, adapter2.getLocType());
        assertEquals("YRD1111", adapter2.getLocId());
        assertEquals("WSRKE04.A", adapter2.getLocSlot());
        assertEquals(EciPosType.WSRACK, adapter2.getEciPosType());
        endHibernate();
    }

    public void testLandsideRackPosition() {
        // Same input and expected slot as the waterside rack case; only the position type LSRACK
        // differs.
        final IEciPositionAdapter adapter = new TeamsEciPositionAdapter(_userContext, "LSRACK.L101.3.002.1");
        assertEquals(LocTypeEnum.YARD, adapter.getLocType());
        assertEquals("YRD1111", adapter.getLocId());
        assertEquals("L10023.1", adapter.getLocSlot());
        assertEquals(EciPosType.LSRACK, adapter.getEciPosType());
    }

    public void testCantileverRackPosition() {
        // Unlike YARD and LSRACK strings of this shape, C101 with 3, 002 and 1 is expected to give
        // C003002.1: block code cut to C and both middle fields padded.
        final IEciPositionAdapter adapter = new TeamsEciPositionAdapter(_userContext, "CLRACK.C101.3.002.1");
        assertEquals(LocTypeEnum.YARD, adapter.getLocType());
        assertEquals("YRD1111", adapter.getLocId());
        assertEquals("C003002.1", adapter.getLocSlot());
        assertEquals(EciPosType.CLRACK, adapter.getEciPosType());
    }

    public void testCantileverTPPosition() {
        // The fields 002 and 04 do not appear as such in the expected slot C0014.1, so this case
        // checks the adapter's own mapping for cantilever transfer points.
        final IEciPositionAdapter adapter = new TeamsEciPositionAdapter(_userContext, "CLTP.C101.002.04");
        assertEquals(LocTypeEnum.YARD, adapter.getLocType());
        assertEquals("YRD1111", adapter.getLocId());
        String slot = adapter.getLocSlot();
        assertEquals("C0014.1", slot);
        assertEquals(EciPosType.CLTP, adapter.getEciPosType());
    }

    public void testAgvPosition() {
        // The whole text after the keyword is expected as the slot, AGV01.F.F, and the last field
        // sets the door direction: F gives FWD.
        final IEciPositionAdapter adapter1 = new TeamsEciPositionAdapter(_userContext, "AGV.AGV01.F.F");
        assertEquals(LocTypeEnum.YARD, adapter1.getLocType());
        assertEquals("YRD1111", adapter1.getLocId());
        assertEquals("AGV01.F.F", adapter1.getLocSlot());
        assertEquals(EciPosType.AGV, adapter1.getEciPosType());
        assertEquals(DoorDirectionEnum.FWD, adapter1.getDoorDir());

        // R gives AFT.
        final IEciPositionAdapter adapter2 = new TeamsEciPositionAdapter(_userContext, "AGV.AGV01.F.R");
        assertEquals(EciPosType.AGV, adapter2.getEciPosType());
        assertEquals(DoorDirectionEnum.AFT, adapter2.getDoorDir());

        // U and, in the next case, * both give UNKNOWN while the position type stays AGV, so an
        // unrecognised direction does not make the position unknown.
        final IEciPositionAdapter adapter3 = new TeamsEciPositionAdapter(_userContext, "AGV.AGV01.F.U");
        assertEquals(EciPosType.AGV, adapter3.getEciPosType());
        assertEquals(DoorDirectionEnum.UNKNOWN, adapter3.getDoorDir());

        final IEciPositionAdapter adapter4 = new TeamsEciPositionAdapter(_userContext, "AGV.AGV01.F.*");
        assertEquals(EciPosType.AGV, adapter4.getEciPosType());
        assertEquals(DoorDirectionEnum.UNKNOWN, adapter4.getDoorDir());
    }

    public void testAscSpreaderPosition() {
        // The spreader's machine id alone is expected as the slot.
        final IEciPositionAdapter adapter = new TeamsEciPositionAdapter(_userContext, "ASCSPREADER.ASC01");
        assertEquals(LocTypeEnum.YARD, adapter.getLocType());
        assertEquals("YRD1111", adapter.getLocId());
        assertEquals("ASC01", adapter.getLocSlot());
        assertEquals(EciPosType.ASCSPREADER, adapter.getEciPosType());
    }

    public void testQcTPPosition() {
        // QC101 with field 1 is expected to give QC101T.1.
        final IEciPositionAdapter adapter1 = new TeamsEciPositionAdapter(_userContext, "QCTP.QC101.1");
        assertEquals(LocTypeEnum.YARD, adapter1.getLocType());
        assertEquals("YRD1111", adapter1.getLocId());
        assertEquals("QC101T.1", adapter1.getLocSlot());
        assertEquals(EciPosType.QCTP, adapter1.getEciPosType());

        // Should fail (bad id, no such QC):
        final IEciPositionAdapter adapter2 = new TeamsEciPositionAdapter(_userContext, "QCTP.AGV01.1");
        assertTrue(adapter2.isUnknownPosition());

        // Should fail (no such QC)
        final IEciPositionAdapter adapter3 = new TeamsEciPositionAdapter(_userContext, "QCTP.UNKNOWNCHE.1");
        assertTrue(adapter3.isUnknownPosition());
    }

    public void testQcPlatformPosition() {
        // QC101 with WS and C is expected to give QC101WC.1.
        final IEciPositionAdapter adapter1 = new TeamsEciPositionAdapter(_userContext, "QCPLATFORM.QC101.WS.C");
        assertEquals(LocTypeEnum.YARD, adapter1.getLocType());
        assertEquals("YRD1111", adapter1.getLocId());
        assertEquals("QC101WC.1", adapter1.getLocSlot());
        assertEquals(EciPosType.QCPLATFORM, adapter1.getEciPosType());

        // Should fail (bad id, no such QC):
        final IEciPositionAdapter adapter2 = new TeamsEciPositionAdapter(_userContext, "QCPLATFORM.AGV01.WS.C");
        assertTrue(adapter2.isUnknownPosition());

        // Should fail (no such QC)
        final IEciPositionAdapter adapter3 = new TeamsEciPositionAdapter(_userContext, "QCPLATFORM.UnknownChe.WS.C");
        assertTrue(adapter3.isUnknownPosition());
    }


    public void testQcSpreaderPosition() {
        // Fields after the crane id: M gives trolley MAIN, and C with C gives lift mode SINGLE;
        // the slot is the crane id alone.
        final IEciPositionAdapter adapter1 = new TeamsEciPositionAdapter(_userContext, "QCSPREADER.QC101.M.C.C");
        assertEquals(LocTypeEnum.YARD, adapter1.getLocType());
        assertEquals("YRD1111", adapter1.getLocId());
        assertEquals("QC101", adapter1.getLocSlot());
        assertEquals(EciPosType.QCSPREADER, adapter1.getEciPosType());
        assertEquals(EciCraneTrolleyType.MAIN, adapter1.getQcTrolley());
        assertEquals(EciCraneLiftMode.SINGLE, adapter1.getCraneLiftMode());

        // P gives PORTAL, and C with R gives TWIN.
        final IEciPositionAdapter adapter2 = new TeamsEciPositionAdapter(_userContext, "QCSPREADER.QC101.P.C.R");
        assertEquals(LocTypeEnum.YARD, adapter2.getLocType());
        assertEquals("YRD1111", adapter2.getLocId());
        assertEquals("QC101", adapter2.getLocSlot());
        assertEquals(EciPosType.QCSPREADER, adapter2.getEciPosType());
        assertEquals(EciCraneTrolleyType.PORTAL, adapter2.getQcTrolley());
        assertEquals(EciCraneLiftMode.TWIN, adapter2.getCraneLiftMode());

        // An unrecognised trolley letter makes the whole position unknown with null location
        // fields, yet the type stays QCSPREADER and R with C still gives TANDEM, so each field is
        // decoded on its own.
        final IEciPositionAdapter adapter3 = new TeamsEciPositionAdapter(_userContext, "QCSPREADER.QC101.z.R.C");
        assertTrue(adapter3.isUnknownPosition());
        assertNull(adapter3.getLocType());
        assertNull(adapter3.getLocId());
        assertNull(adapter3.getLocSlot());
        assertEquals(EciPosType.QCSPREADER, adapter3.getEciPosType());
        assertEquals(EciCraneTrolleyType.UNKNOWN, adapter3.getQcTrolley());
        assertEquals(EciCraneLiftMode.TANDEM, adapter3.getCraneLiftMode());

        // R with R gives lift mode UNKNOWN but the location stays valid, so only a bad trolley
        // field voids the position.
        final IEciPositionAdapter adapter4 = new TeamsEciPositionAdapter(_userContext, "QCSPREADER.QC101.P.R.R");
        assertEquals(LocTypeEnum.YARD, adapter4.getLocType());
        assertEquals("YRD1111", adapter4.getLocId());
        assertEquals("QC101", adapter4.getLocSlot());
        assertEquals(EciPosType.QCSPREADER, adapter4.getEciPosType());
        assertEquals(EciCraneTrolleyType.PORTAL, adapter4.getQcTrolley());
        assertEquals(EciCraneLiftMode.UNKNOWN, adapter4.getCraneLiftMode());

    }

    public void testQcStackPosition() {
        // The adapter is built before the session is opened; its slot is compared further down to
        // the apron block name looked up inside the session.
        final IEciPositionAdapter adapter = new TeamsEciPositionAdapter(_userContext, "QCSTACK.QC101.C");
        assertEquals(LocTypeEnum.YARD, adapter.getLocType());
        assertEquals("YRD1111", adapter.getLocId());

        startHibernateAtYard1111();
        Yard yard = ContextHelper.getThreadYard();
        assert (yard != null) : "null yard";
        final AbstractBin ybm = yard.getYrdBinModel();
        AbstractBin apronBin = null;
        // With no yard bin model apronBin stays null and the next assertion fails with a message
        // naming the model.
        if (ybm != null) {
            apronBin = YardBinModel.fetchApronBlock(ybm.getAbnGkey());
        }
        assertNotNull(String.format("No apron defined in YardBinModel(%s)", ybm), apronBin);
        assertEquals(apronBin.getAbnName(), adapter.getLocSlot());
        endHibernate();

        // Checked after the session ends, since it does not depend on the bins.
        assertEquals(EciPosType.QCSTACK, adapter.getEciPosType());
    }

    public void testOutTerminalPosition() {
        // The only case here where null location id and slot do not mean unknown: the position is
        // flagged known, with type NOT_ON_TERMINAL and location type COMMUNITY.
        final IEciPositionAdapter adapter1 = new TeamsEciPositionAdapter(_userContext, "OUT.NOT_ON_TERMINAL");
        assertFalse(adapter1.isUnknownPosition());
        assertEquals(EciPosType.NOT_ON_TERMINAL, adapter1.getEciPosType());
        assertEquals(LocTypeEnum.COMMUNITY, adapter1.getLocType());
        assertNull(adapter1.getLocId());
        assertNull(adapter1.getLocSlot());
    }

    public void testMaintenanceRechargeXrayPosition() {
        // MAINT and RECH with the same area and field are expected to give the same slot 020421.1;
        // only the position type differs.
        final IEciPositionAdapter maintAdapter = new TeamsEciPositionAdapter(_userContext, "MAINT.02WS.1");
        assertEquals(LocTypeEnum.YARD, maintAdapter.getLocType());
        assertEquals("YRD1111", maintAdapter.getLocId());
        assertEquals("020421.1", maintAdapter.getLocSlot());
        assertEquals(EciPosType.MAINT, maintAdapter.getEciPosType());

        final IEciPositionAdapter rechAdapter = new TeamsEciPositionAdapter(_userContext, "RECH.02WS.1");
        assertEquals(LocTypeEnum.YARD, rechAdapter.getLocType());
        assertEquals("YRD1111", rechAdapter.getLocId());
        assertEquals("020421.1", rechAdapter.getLocSlot());
        assertEquals(EciPosType.RECH, rechAdapter.getEciPosType());
    }

    public void testXrayPosition() {
        // The keyword contains a hyphen, X-RAY, while the type is XRAY; XRY with field 3 is
        // expected to give XR0023.1.
        final IEciPositionAdapter adapter = new TeamsEciPositionAdapter(_userContext, "X-RAY.XRY.3");
        assertEquals(LocTypeEnum.YARD, adapter.getLocType());
        assertEquals("YRD1111", adapter.getLocId());
        assertEquals("XR0023.1", adapter.getLocSlot());
        assertEquals(EciPosType.XRAY, adapter.getEciPosType());
        endHibernate();
    }

    public void testParallelBufferPosition() {
        // Create a parallel buffers area first
        startHibernateAtYard1111();
        FieldChanges fcs = YardTestUtils.getDefaultStraddleBlockFieldChanges();
        // Caps the block's z index at 1 in the field changes passed to findOrCreateStackBlock.
        fcs.setFieldChange(BinField.ABN_Z_INDEX_MAX, 1L);
        String pbBlockCode = "P";
        final StackBlock parallelBuffersBlock = YardTestUtils.findOrCreateStackBlock(pbBlockCode, fcs);
        assertNotNull(parallelBuffersBlock);
        // The block type is changed to BUFFER_PARALLEL after the block is found or created, and
        // before its sections are built.
        parallelBuffersBlock.updateAyblkBlockType(YardBlockTypeEnum.BUFFER_PARALLEL);
        final FieldChanges parallelBufSectionFcs = YardTestUtils.getDefaultStraddleSectionFieldChanges();
        YardTestUtils.createOrUpdateSectionsAndStacks(parallelBuffersBlock, 1, 25, 1, 1, parallelBufSectionFcs, true);
        assertTrue(parallelBuffersBlock.descendantsOfBinTypeExist(BinType.findBinType("ABM_SECTION")));
        endHibernate();

        // Make sure a position is interpreted correctly for slot in first column
        final IEciPositionAdapter adapter1 = new TeamsEciPositionAdapter(_userContext, "PB.P001");
        assertEquals(LocTypeEnum.YARD, adapter1.getLocType());
        assertEquals("YRD1111", adapter1.getLocId());
        assertEquals("P001", adapter1.getLocSlot());
        assertEquals(EciPosType.PBUFFER, adapter1.getEciPosType());

        // Make sure a position is interpreted correctly for slot in a non-first column
        final IEciPositionAdapter adapter2 = new TeamsEciPositionAdapter(_userContext, "PB.P021");
        assertEquals(LocTypeEnum.YARD, adapter2.getLocType());
        assertEquals("YRD1111", adapter2.getLocId());
        assertEquals("P021", adapter2.getLocSlot());
        assertEquals(EciPosType.PBUFFER, adapter2.getEciPosType());

        // Try an invalid slot name
        final IEciPositionAdapter adapter3 = new TeamsEciPositionAdapter(_userContext, "PB.xxx");
        assertTrue(adapter3.isUnknownPosition());
        assertNull(adapter3.getLocId());
        assertNull(adapter3.getLocSlot());
        assertEquals(EciPosType.PBUFFER, adapter3.getEciPosType());
    }


    public void testPositionComponentTooLongDetection() {
        // A block code of seven characters (A101000) is expected to be rejected, with a null
        // location type.
        final IEciPositionAdapter adapterYard = new TeamsEciPositionAdapter(_userContext, "YARD.A101000.3.002.1");
        assertNull(adapterYard.getLocType());

        // An over-long field (31234) and, next, a missing field both give a null location type.
        final IEciPositionAdapter adapterWSTP = new TeamsEciPositionAdapter(_userContext, "WSTP.WS.31234");
        assertNull(adapterWSTP.getLocType());

        final IEciPositionAdapter adapterWSTP2 = new TeamsEciPositionAdapter(_userContext, "WSTP.WS");
        assertNull(adapterWSTP2.getLocType());

        // The literal text is passed as given; the test expects it to be reported as an unknown
        // position.
        final IEciPositionAdapter adapterOther = new TeamsEciPositionAdapter(_userContext, "TeamsMessageConstants.LOCATION_UNDEFINED");
        boolean isUnknown = adapterOther.isUnknownPosition();
        assertTrue(isUnknown);

    }

    /**
     * Overrides the base hook so this suite supplies its own yard model code.
     */
    @Override
    @NotNull
    protected String getYardModelCode() {
        return YARD_MODEL_CODE;
    }

    /**
     * The yard model of this suite alone, named like those of the other position adapter suites.
     */
    private static final String YARD_MODEL_CODE = "EciPaTms";

}
