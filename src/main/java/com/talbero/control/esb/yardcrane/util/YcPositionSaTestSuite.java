/*
 * Checks how YcPosition turns yard slot strings into crane bay coordinates (bay type, block, row,
 * col, tier) on yard 1111, and how it builds those strings back. Before each test, setUp switches
 * the yard model and builds the yard in two separate Hibernate sessions: an ASC block with its CHE
 * and wheeled transfer zones, a second ASC block with cantilever zones, and a straddle cantilever
 * zone on the first block. testCreateYcPosition parses slots with create, testToNavisLocSlot
 * composes the same slots back from the same coordinates, and testCreateLocPositionFromSlotString
 * checks a plain slot. Two local helpers compare ways of adding the tier to a formatted slot. The
 * constants at the bottom tie block names to the slot strings the assertions expect.
 */
package com.talbero.control.esb.yardcrane.util;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.util.AscBlockBuilder;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.control.data.util.AscBlockProperties;
import com.talbero.control.data.util.TzBlockProperties;
import com.talbero.control.esb.yardcrane.YcBayType;
import com.talbero.control.esb.yardcrane.api.IYcPosition;
import com.talbero.control.esb.yardcrane.impl.YcPosition;
import com.talbero.framework.portal.UserContext;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.PositionLabelScheme;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Test;

/**
 * Blackbox test for YcPosition.
 */
public class YcPositionSaTestSuite extends BaseControlTestCase {

    /**
     * Passes the test name unchanged to BaseControlTestCase.
     */
    public YcPositionSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    @Test
    public void testCreateYcPosition() {
        // create needs a user context at yard 1111, so a session is opened here and is closed by
        // endHibernate at the end of the method.
        startHibernateAtYard1111();
        final UserContext userContext = getTestUserContextAtYrd1111();
        /**
         * The RMG slot with '04019' is the slot for the 20' 1st stack slot
         * The RMG slot with '04020' is the slot for the 40' 1st stack slot
         */
        //RMG slot
        IYcPosition ycPosition = YcPosition.create(ASC_BLOCK1_SLOT, EquipBasicLengthEnum.BASIC20, /*truckTransNbr*/null,/*qpos*/null, userContext);
        // The full slot "040191.1" with BASIC20 is read as an RMG stack slot: block "04A", row
        // "019", col "1", tier "1".
        assertEquals(YcBayType.RMG.getName(), ycPosition.getBayType());
        assertEquals(ASC_BLOCK1, ycPosition.getBlock());
        assertEquals("019", ycPosition.getRow());
        assertEquals("1", ycPosition.getCol());
        assertEquals("1", ycPosition.getTier());

        //RMG slotloc 20 ft
        ycPosition = YcPosition.create(ASC_BLOCK1_YARD_SECTION, EquipBasicLengthEnum.BASIC20, /*truckTransNbr*/null, /*qpos*/null, userContext);
        // A yard section string carries no cell or tier, so col and tier both come back as "0"
        // instead of being left empty.
        assertEquals(YcBayType.RMG.getName(), ycPosition.getBayType());
        assertEquals(ASC_BLOCK1, ycPosition.getBlock());
        assertEquals("019", ycPosition.getRow());
        assertEquals("0", ycPosition.getCol());
        assertEquals("0", ycPosition.getTier());

        //RMG slotloc 40 ft
        ycPosition = YcPosition.create(ASC_BLOCK1_YARD_SECTION, EquipBasicLengthEnum.BASIC40, /*truckTransNbr*/null,/*qpos*/null, userContext);
        // This is the same section string as the case above, but with BASIC40 the row moves from
        // "019" to "020". The equipment length, and not only the string, decides the row.
        assertEquals(YcBayType.RMG.getName(), ycPosition.getBayType());
        assertEquals(ASC_BLOCK1, ycPosition.getBlock());
        assertEquals("020", ycPosition.getRow());
        assertEquals("0", ycPosition.getCol());
        assertEquals("0", ycPosition.getTier());

        //RMG slotloc 40ft
        ycPosition = YcPosition.create(ASC_BLOCK1_YARD_SECTION_40ft, EquipBasicLengthEnum.BASIC40, /*truckTransNbr*/null,/*qpos*/null, userContext);
        // The 40-foot section "04020" also gives row "020", so both section strings lead to the
        // same 40-foot row when the length is BASIC40.
        assertEquals(YcBayType.RMG.getName(), ycPosition.getBayType());
        assertEquals(ASC_BLOCK1, ycPosition.getBlock());
        assertEquals("020", ycPosition.getRow());
        assertEquals("0", ycPosition.getCol());
        assertEquals("0", ycPosition.getTier());

        //RMG TP
        ycPosition = YcPosition.create(ASC_BLOCK1_SLOT, EquipBasicLengthEnum.BASIC40, /*truckTransNbr*/null,/*qpos*/null, userContext);
        // The full slot with BASIC40 keeps col "1" and tier "1" from the string, while the row is
        // still shifted to "020".
        assertEquals(YcBayType.RMG.getName(), ycPosition.getBayType());
        assertEquals(ASC_BLOCK1, ycPosition.getBlock());
        assertEquals("020", ycPosition.getRow());
        assertEquals("1", ycPosition.getCol());
        assertEquals("1", ycPosition.getTier());

        //HR
        ycPosition = YcPosition.create(HR_WHEELED_TZ1_TP, EquipBasicLengthEnum.BASIC20, /*truckTransNbr*/null,/*qpos*/null, userContext);
        assertEquals(YcBayType.HIGH_ROW.getName(), ycPosition.getBayType());
        // The returned block is the transfer zone's block name "WSTZ", not the "WS" prefix that
        // appears in the slot string.
        assertEquals(HR_WHEELED_TZ1, ycPosition.getBlock());
        assertEquals("041", ycPosition.getRow());
        assertEquals("1", ycPosition.getCol());
        assertEquals("1", ycPosition.getTier());

        //LR
        ycPosition = YcPosition.create(LR_WHEELED_TZ_TP, EquipBasicLengthEnum.BASIC20, /*truckTransNbr*/null,/*qpos*/null, userContext);
        assertEquals(YcBayType.LOW_ROW.getName(), ycPosition.getBayType());
        assertEquals(LR_WHEELED_TZ, ycPosition.getBlock());
        assertEquals("001", ycPosition.getRow());
        assertEquals("1", ycPosition.getCol());
        assertEquals("1", ycPosition.getTier());

        //HC
        ycPosition = YcPosition.create(HC_WHEELED_TZ2_TP, EquipBasicLengthEnum.BASIC20, /*truckTransNbr*/null,/*qpos*/null, userContext);
        assertEquals(YcBayType.HIGH_COL.getName(), ycPosition.getBayType());
        assertEquals(HC_WHEELED_TZ2, ycPosition.getBlock());
        assertEquals("001", ycPosition.getRow());
        // Col "7" matches the 7, 7 column pair given to the WS cantilever zone properties during
        // setup.
        assertEquals("7", ycPosition.getCol());
        assertEquals("1", ycPosition.getTier());

        //LC
        ycPosition = YcPosition.create(LC_TZ_BLOCK_TP, EquipBasicLengthEnum.BASIC20, /*truckTransNbr*/null,/*qpos*/null, userContext);
        assertEquals(YcBayType.LOW_COL.getName(), ycPosition.getBayType());
        assertEquals(LC_TZ_BLOCK, ycPosition.getBlock());
        assertEquals("001", ycPosition.getRow());
        assertEquals("1", ycPosition.getCol());
        assertEquals("1", ycPosition.getTier());

        //SA
        ycPosition = YcPosition.create(HC_STRADDLE_TZ_TP, EquipBasicLengthEnum.BASIC20, /*truckTransNbr*/null,/*qpos*/null, userContext);
        assertEquals(YcBayType.HIGH_COL.getName(), ycPosition.getBayType());
        assertEquals(HC_STRADDLE_TZ_BLOCK, ycPosition.getBlock());
        // In the straddle case the three-digit part comes back as the col ("001") and the single
        // digit as the row ("1"). This is the reverse of the wheeled cases.
        assertEquals("1", ycPosition.getRow());
        assertEquals("001", ycPosition.getCol());
        assertEquals("1", ycPosition.getTier());

        endHibernate();
    }

    @Test
    public void testToNavisLocSlot() {

        // The lambda runs inside a yard 1111 session. The assertNotNull checks the precondition
        // that a thread user context exists, since every toNavisLocSlot call below reads it.
        sessionForYard1111().invokeRunnable(() -> {
            assertNotNull(ContextHelper.getThreadUserContext());
            //RMG
            String n4StackPos = YcPosition.toNavisLocSlot(YcBayType.RMG.getName(), ASC_BLOCK1, "019", "1", "1", ContextHelper.getThreadUserContext());
            // This is the inverse of the first create case: the same block, row, col and tier
            // rebuild "040191.1".
            assertEquals(ASC_BLOCK1_SLOT, n4StackPos);

            //HR
            n4StackPos = YcPosition.toNavisLocSlot(YcBayType.HIGH_ROW.getName(), HR_WHEELED_TZ1, "041", "1", "1", ContextHelper.getThreadUserContext());
            assertEquals(HR_WHEELED_TZ1_TP, n4StackPos);

            //LR
            n4StackPos = YcPosition.toNavisLocSlot(YcBayType.LOW_ROW.getName(), LR_WHEELED_TZ, "001", "1", "1", ContextHelper.getThreadUserContext());
            assertEquals(LR_WHEELED_TZ_TP, n4StackPos);

            //HC
            n4StackPos = YcPosition.toNavisLocSlot(YcBayType.HIGH_COL.getName(), HC_WHEELED_TZ2, "001", "7", "1", ContextHelper.getThreadUserContext());
            assertEquals(HC_WHEELED_TZ2_TP, n4StackPos);

            //LC
            n4StackPos = YcPosition.toNavisLocSlot(YcBayType.LOW_COL.getName(), LC_TZ_BLOCK, "001", "1", "1", ContextHelper.getThreadUserContext());
            assertEquals(LC_TZ_BLOCK_TP, n4StackPos);

            //HR with no tier
            n4StackPos = YcPosition.toNavisLocSlot(YcBayType.HIGH_ROW.getName(), HR_WHEELED_TZ1, "041", "1", null, ContextHelper.getThreadUserContext());
            // With a null tier the result has no ".1" suffix: "WS0411" instead of "WS0411.1".
            assertEquals(HR_WHEELED_TZ1_TP_NO_TIER, n4StackPos);

            //SA
            n4StackPos = YcPosition.toNavisLocSlot(YcBayType.HIGH_COL.getName(), HC_STRADDLE_TZ_BLOCK, "1", "001", "1", ContextHelper.getThreadUserContext());
            // Row "1" and col "001" are passed in the swapped order that create returned for the
            // straddle zone, and they rebuild "C0011.1".
            assertEquals(HC_STRADDLE_TZ_TP, n4StackPos);
        });
    }

    @Test
    public void testCreateLocPositionFromSlotString() {

        // A six-digit slot with no tier part is kept unchanged as the position slot, and the
        // location type is YARD.
        final LocPosition locPos = YcPosition.createLocPositionFromSlotString("040191", getTestUserContextAtYrd1111());
        assertEquals("040191", locPos.getPosSlot());
        assertEquals(LocTypeEnum.YARD, locPos.getPosLocType());

    }

    /**
     * Compares the two local helpers. toNavisLocSlotNewVersion adds the tier itself, while
     * toNavisLocSlotOldVersion hands the tier to the label scheme.
     */
    public void testToNavisLocSlotComparisonToOldVersion() {

        String labelSchema = "B2R3C1";
        boolean isStraddle = false;
        String block = "03";
        String bay = "001";
        String cell = "1";
        String tier = "1";
        // This first result is only logged, not asserted.
        String locSlot = toNavisLocSlotNewVersion(labelSchema, isStraddle, block, bay, cell, tier);
        LOGGER.info(locSlot);

        // "B2R2" contains no 'T', so toNavisLocSlotNewVersion never appends a tier here. The
        // assertion holds only if the scheme also leaves the tier out of the formatted position.
        labelSchema = "B2R2";
        bay = "01";
        String locSlotNewVersion = toNavisLocSlotNewVersion(labelSchema, isStraddle, block, bay, cell, tier);
        String locSlotOldVersion = toNavisLocSlotOldVersion(labelSchema, isStraddle, block, bay, cell, tier);
        assertEquals(locSlotNewVersion, locSlotOldVersion);

        // Both helpers turn a null tier into "" through getValidString, so this checks the
        // empty-tier path as well.
        locSlotNewVersion = toNavisLocSlotNewVersion(labelSchema, isStraddle, block, bay, cell, /*tier*/null);
        locSlotOldVersion = toNavisLocSlotOldVersion(labelSchema, isStraddle, block, bay, cell, /*tier*/null);
        assertEquals(locSlotNewVersion, locSlotOldVersion);
    }



    /**
     * Sets up test.
     *
     * @throws java.lang.Exception when any exception occurs
     */
    @Override
    protected void setUp() throws Exception {
        // The base setup must run first, because resetTestData opens sessions and changes yard
        // data. This reset happens before every test, so the tests do not depend on each other's
        // data.
        super.setUp();
        resetTestData();
    }

    private void resetTestData() {
        final String model = "62710";
        // The model is switched before any session is opened, so both sessions below work with it.
        changeModelForYard1111(model);
        // initChe must run before initHighColStraddleTz. That method runs in its own, later
        // session and looks up ASC_BLOCK1, the block that initChe passes to initAscBlockAndChe.
        startHibernateAtYard1111();
        initChe();
        resetYardAndCheData();
        endHibernate();

        startHibernateAtYard1111();
        initHighColStraddleTz();
        endHibernate();
    }

    //---------Init straddle cantilever TZ-------------------------------------------------
    private static void initHighColStraddleTz() {
        // These move kinds are given to the straddle cantilever zone. They are the same three
        // kinds as WS_MOVE_KIND, in a different order.
        final WiMoveKindEnum[] wiMoveKindEnums = new WiMoveKindEnum[] {WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch};
        // The block is looked up in the yard bin model, and the straddle zone "CLTZ01" is then
        // attached to it by initClTz.
        final StackBlock asc01 = StackBlock.findStackBlock(ControlTestUtils.getYardBinModel(), ASC_BLOCK1);
        ControlTestUtils.initClTz(asc01, HC_STRADDLE_TZ_BLOCK, wiMoveKindEnums);
    }

    //---------Init test data-------------------------------------------------
    private static void resetYardAndCheData() {
        // The second ASC block supplies the HIGH_COL and LOW_COL cases: "20SWS" as the WS
        // cantilever zone and "20SLS" as the LS one, worked by CHE "ASC20".
        final AscBlockData ascBlockWithWheeledTz = new AscBlockData(ASC_BLOCK2)
                .setWsCantileverTzName(HC_WHEELED_TZ2)
                .setLsCantileverTzName(LC_TZ_BLOCK)
                .setCheName(ASC_CHE2);
        final AscBlockBuilder builder = new AscBlockBuilder()
                .addBlock(ascBlockWithWheeledTz)
                .setStowageBlockProperties(getAscBlockProperties())
                .setWsCantileverTzBlockProperties(getDefaultWsCantileverWheeledTzBlockProperties())
                .setLsCantileverTzBlockProperties(getDefaultLsCantileverWheeledTzBlockProperties());
        // The block and its zones are created only when build is called. The setters above only
        // collect the settings.
        builder.build();
    }

    private static AscBlockProperties getAscBlockProperties() {
        return new AscBlockProperties(YardTestUtils.getDefaultAscBlockFieldChanges(),
                YardTestUtils.getDefaultAscSectionFieldChanges(), 1, 20, 2, 6);
    }

    private static TzBlockProperties getDefaultLsCantileverWheeledTzBlockProperties() {
        // The 1, 1 pair here and the 7, 7 pair in the WS properties match the columns "1" and "7"
        // that the LOW_COL and HIGH_COL cases expect.
        return new TzBlockProperties(YardTestUtils.getDefaultWheeledTZBlockFieldChanges(),
                YardTestUtils.getDefaultWheeledTZSectionFieldChanges(), 1, 20, 1, 1, TZBlockAssociationEnum.COLLOW,
                LS_MOVE_KIND, false);
    }

    private static TzBlockProperties getDefaultWsCantileverWheeledTzBlockProperties() {
        return new TzBlockProperties(YardTestUtils.getDefaultWheeledTZBlockFieldChanges(),
                YardTestUtils.getDefaultWheeledTZSectionFieldChanges(), 1, 20, 7, 7, TZBlockAssociationEnum.COLHIGH,
                WS_MOVE_KIND, false);
    }

    private static String toNavisLocSlotNewVersion(String inLabelSchema, boolean inIsStraddleBlock, String inBlockName,
                                     String inBay, final String inCell, final String inTier) {
        // If the schema is null, no formatting is done and null is logged and returned.
        String result = null;
        // The tier is normalised first, so a null, blank or "?" tier counts as absent.
        String tier = getValidString(inTier);
        if (inLabelSchema != null) {
            final PositionLabelScheme positionLabelScheme = new PositionLabelScheme(inLabelSchema);
            // For a straddle block, cell and bay are passed to the scheme in swapped positions.
            // The same swap appears in the straddle assertions.
            if (inIsStraddleBlock) {
                result = positionLabelScheme.getFormattedYardPosition(null, inBlockName, inCell, inBay, null);
            } else {
                result = positionLabelScheme.getFormattedYardPosition(null, inBlockName, inBay, inCell, null);
            }
            // the tier is appended separately when the scheme has a tier part
            if (inLabelSchema.contains(String.valueOf('T')) &&
                    !tier.isEmpty()) {
                // With tier "1" a formatted slot gets ".1" added. An empty tier adds nothing, so
                // the result never ends with a bare dot.
                result += "." + tier;
            }
        }
        LOGGER.debug("result : " + result);
        return result;
    }

    private static String toNavisLocSlotOldVersion(String inLabelSchema, boolean inIsStraddleBlock, String inBlockName,
                                     String inBay, final String inCell, final String inTier) {
        String result = null;
        String tier = getValidString(inTier);
        if (inLabelSchema != null) {
            final PositionLabelScheme positionLabelScheme = new PositionLabelScheme(inLabelSchema);
            if (inIsStraddleBlock) {
                // Unlike toNavisLocSlotNewVersion, this helper passes the normalised tier to the
                // scheme and never appends it itself.
                result = positionLabelScheme.getFormattedYardPosition(null, inBlockName, inCell, inBay, tier);
            }
            else {
                result = positionLabelScheme.getFormattedYardPosition(null, inBlockName, inBay, inCell, tier);
            }
        }
        LOGGER.debug("result : " + result);
        return result;
    }

    private static String getValidString(@Nullable String inStr) {
        // Null and blank strings are caught by isBlank before trim is called, so trim never sees
        // null. "?" also becomes "", and " 1 " becomes "1".
        return StringUtils.isBlank(inStr) || "?".equals(inStr) ? "" : inStr.trim();
    }

    private void initChe() {
        // Sets up block 04A with "WSTZ" and "LSTZ" as its zones and CHE "ASC01", and keeps the CHE
        // gkey that is returned.
        _fetchCheGkey = ControlTestUtils.initAscBlockAndChe(ASC_BLOCK1, HR_WHEELED_TZ1, LR_WHEELED_TZ, "ASC01").getCheGkey();
    }

    /**
     * The WS zones take vessel and yard moves. The LS move kinds below take receival, delivery and
     * yard moves. Both arrays are handed to the cantilever zone properties.
     */
    private static final WiMoveKindEnum[] WS_MOVE_KIND = new WiMoveKindEnum[] {WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch,
            WiMoveKindEnum.YardMove};
    private static final WiMoveKindEnum[] LS_MOVE_KIND = new WiMoveKindEnum[] {WiMoveKindEnum.Receival, WiMoveKindEnum.Delivery,
            WiMoveKindEnum.YardMove};


    //RMG
    private static final String ASC_BLOCK2 = "20ASC";
    private static final String ASC_CHE2 = "ASC20";
    private static final String HC_WHEELED_TZ2 = "20SWS";
    /**
     * HIGH_COL slot for "20SWS": create reads it as row "001", col "7", tier "1".
     */
    private static final String HC_WHEELED_TZ2_TP = "200017.1";
    private static final String LC_TZ_BLOCK = "20SLS";
    private static final String LC_TZ_BLOCK_TP = "200011.1";

    private static final String ASC_CHE1 = "ASC01";
    private static final String ASC_BLOCK1 = "04A";

    /**
     * Full stack slot with tier. The two section strings below have no cell or tier part.
     */
    private static final String ASC_BLOCK1_SLOT = "040191.1";
    private static final String ASC_BLOCK1_YARD_SECTION = "04019";
    private static final String ASC_BLOCK1_YARD_SECTION_40ft = "04020";

    //Rubber Tired Gantry

    private static final String HR_WHEELED_TZ1 = "WSTZ";
    private static final String HR_WHEELED_TZ1_TP = "WS0411.1";
    private static final String HR_WHEELED_TZ1_TP_NO_TIER = "WS0411";// without Tier
    private static final String LR_WHEELED_TZ = "LSTZ";
    private static final String LR_WHEELED_TZ_TP = "LS0011.1";
    //Straddle
    private static final String HC_STRADDLE_TZ_BLOCK = "CLTZ01";
    /**
     * Straddle slot for "CLTZ01". It is checked in both directions, with row and col swapped.
     */
    private static final String HC_STRADDLE_TZ_TP = "C0011.1";

    /**
     * Set by initChe on each reset.
     */
    private Serializable _fetchCheGkey;
    private static final Logger LOGGER = Logger.getLogger(YcPositionSaTestSuite.class);



}
