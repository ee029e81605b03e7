/*
 * Abstract base for ECI position adapter tests. Its setUp switches the thread's yard to the
 * subclass's yard model and then builds a shared fixture: stacking-crane, carrier and quay-crane
 * CHEs, stack blocks, transfer zones, rack statuses and an apron block, plus two units planned for
 * loading. The yard and CHE fixture is built only when the yard model code differs from the one
 * last initialised, and the CHE gkeys sit in static fields so later test instances reuse them.
 * Units and their work instructions are purged and recreated on every setUp, between the
 * startHibernateAtYard1111 and endHibernate calls in resetTestData. Subclasses supply
 * getYardModelCode and use the protected slot and block name constants as positions in their
 * tests.
 */
package com.talbero.control.eci.util;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlRailTestUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.spatial.BlockField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.YardField;
import com.talbero.yard.business.ArgoYardUtils;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
     * Common test-method functionality for ASC, STS and Mobile <code>IEciPositionAdapter</code>s
     *
     * It might be nice if this class could be refactored such that it doesn't depend on ASC-specific constants
     * or object initialization methods.  Just sayin'.
     * 
     */
public abstract class EciPositionAdapterTestCase extends BaseMockEciControlTestCase {

    /**
     * Short names of the CHEs built by initYardAndChes. The fetch CHE is returned with the ASC
     * block, the carry and autotruck CHEs are made as AGV and ITV kinds, and the put CHE is the
     * quay crane whose point of work receives the unit load plans.
     */
    protected static final String FETCH_CHE_NAME = "ASC01";
    protected static final String CARRY_CHE_NAME = "AGV01";
    protected static final String AUTOTRUCK_CHE_NAME = "AGV11";
    protected static final String PUT_CHE_NAME = "QC101";

    /**
     * Bin names of slots in the blocks built by initYardAndChes, for subclasses to use as
     * positions. WS_RACK_SLOT_WITH_TIER, LS_RACK_SLOT and the same value as RC_RACK_SLOT are the
     * bins whose stack status initYardAndChes marks as rack.
     */
    protected static final String LS_RACK_SLOT              = "L10012.1";
    protected static final String LS_RACK_RAIL_SLOT         = "L10011.1";
    protected static final String WS_RACK_SLOT_WITH_TIER     = "W10412.3";
    protected static final String WS_RACK_SLOT_NO_TIER     = "W10412";
    protected static final String LS_TP_SLOT               = "L10013.1";
    protected static final String LS_TP_2_SLOT       = "L30013.1";
    protected static final String LS_TP_RAIL_SLOT       = "L10014.1";
    protected static final String RC_TP_SLOT               = "R002001";
    protected static final String RC_RACK_SLOT       = "R001003";
    protected static final String WS_TP_SLOT               = "W10412.1";
    protected static final String CL_TP_SLOT               = "C0014.1";
    protected static final String CL_RACK_SLOT             = "C0011.1";
    protected static final String QC_PLATFORM_SLOT         = "QC101WC.1";
    protected static final String QC_TZ_SLOT               = "QC10111.1";
    protected static final String QC_TZ_SLOT_LANE_2        = "QC10112.1";
    protected static final String XRAY_SLOT                = "XR0012";
    protected static final String APRON_BLOCK_ID           = "APRN";
    protected static final String YARD_TRANS_SLOT        = "3R003A.1";
    protected static final String CL_TP_TRANS_20_SLOT    = "3T0031";
    protected static final String CL_TP_TRANS_40_SLOT    = "3T0021";


    /**
     * CHE gkeys are static because initYardAndChes runs only once per yard model code, so
     * instances created for later tests must still see the keys set by the first one.
     */
    protected static Serializable _agvGkey;
    protected static Serializable _autoTruckGkey;
    protected static Serializable _ascGkey;
    protected static Serializable _asc2Gkey;
    protected static Serializable _qcGkey;
    /**
     * Unit and work instruction gkeys are per instance and are reassigned by initUnits on every
     * setUp, since the units are purged and recreated each time.
     */
    protected Serializable _wi40FtGkey;
    protected Serializable _ufv40FtGkey;
    protected Serializable _ufv20FtGkey;
    protected Serializable _wi20FtGkey;


    /**
     * Names of the blocks built in initYardAndChes; the protected ones can also be used by
     * subclasses.
     */
    protected static final String ASC_STOWAGE_BLOCK_NAME = "A101";
    private static final String ASC_WSTZ_BLOCK_NAME       = "W104";
    private static final String ASC_LSTZ_BLOCK_NAME       = "L101";
    private static final String ASC_LSTZ_BLOCK_2_NAME       = "L301";
    private static final String RAIL_TRACKPLAN_NAME   = "T101";
    private static final String RAIL_TZ_BLOCK_NAME    = "R101";
    protected static final String ASC_CLTZ_BLOCK_NAME       = "C101";
    private static final String QC_LANE_AREA_NAME         = "QCA";
    private static final String QC_TZ_BLOCK_NAME          = "QC101T";
    private static final String QC_TP_SLOT				  = "QC101T";
    private static final String QC_STACK_SLOT			  = "QC101SC.1";
    private static final String XRAY_BLOCK_NAME           = "XRY";
    /**
     * Ids, origin bins and load plan targets of the two test units made by initUnits; purgeUnits
     * removes units by these same ids.
     */
    private static final String UNIT_40FT_ID               = "TEST0000401";
    private static final String UNIT_20FT_ID               = "TEST0000201";
    private static final String ORIGIN_40FT             = "A10142.1";
    private static final String ORIGIN_20FT             = "A10112.1";
    private static final String DESTINATION                  = "010182";
    private static final String CV_ID                  = "9850905";
    private static final String CUSTOM_LABEL_SCHEME_FOR_LSTP="B4C1";
    private static final String CUSTOM_LABEL_FOR_TIER =".T1";

    /**
     * Blocks made with findOrCreateStackBlock in initYardAndChes; the two custom FC names get
     * modified label field changes.
     */
    protected static  final String TRANS_TZ_BLOCK_NAME="3TZ";
    protected static final  String RTG_BLOCK_NAME="3RTG";
    protected static final String STRADDLE_TZ_BLOCK_NAME="STR";

    protected static  final String ASC_BLOCK_CUSTOM_FC="A56";

    protected static final String STRADDLE_TZ_BLOCK_CUSTOM_FC="WSRK";


    public EciPositionAdapterTestCase(@NotNull String inTestName) {
        super(inTestName);
    }

    protected static void assertTested() {}

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Debug logging for this class and for ArgoYardUtils during each test.
        LOGGER.setLevel(Level.DEBUG);
        Logger.getLogger(ArgoYardUtils.class).setLevel(Level.DEBUG); // Get debug logs from these too
        // The yard model must be switched before resetTestData, because resetTestData both decides
        // whether to rebuild the fixture and builds it for getYardModelCode().
        changeModelForYard1111(getYardModelCode());
        resetTestData();
    }
    //Get the yard model code for the yard, which is unique from yard to yard.
    @NotNull
    protected abstract String getYardModelCode();

    /**
     * All work runs between startHibernateAtYard1111 and endHibernate; a BizViolation from
     * initUnits propagates before endHibernate is reached.
     */
    private void resetTestData() throws BizViolation {
        startHibernateAtYard1111();
        // Units are removed first so initUnits can create the same unit ids again.
        purgeUnits();
        // Example: running tests for model codes X, X, Y builds the fixture twice, because the
        // second X test finds X already recorded in _initializedYardModelCode.
        if (!getYardModelCode().equals(_initializedYardModelCode)) {
            _initializedYardModelCode = getYardModelCode();
            LOGGER.info("initializing yard and CHEs for yard model " + _initializedYardModelCode);
            initYardAndChes();
        }
        initUnits();
        endHibernate();
    }


    //
    // "One button" init method for stacking-crane positions.  Purges the test CHEs, then creates the CHEs and
    // the yard blocks, transfer zones and stack statuses used by the tests.
    //
    protected void initYardAndChes() {
        ControlTestUtils.purgeChes(FETCH_CHE_NAME, CARRY_CHE_NAME, PUT_CHE_NAME);
        // initAscBlockAndChe builds the stowage block together with the W104, L101 and C101
        // transfer zone blocks, which are looked up by name just below, and its result gives the
        // fetch CHE gkey.
        _ascGkey = ControlTestUtils.initAscBlockAndChe(ASC_STOWAGE_BLOCK_NAME,
                ASC_WSTZ_BLOCK_NAME, ASC_LSTZ_BLOCK_NAME, ASC_CLTZ_BLOCK_NAME, FETCH_CHE_NAME, false).getCheGkey();
        _agvGkey = ControlTestUtils.initAhtChe(CARRY_CHE_NAME, CheKindEnum.AGV).getCheGkey(); // AGV
        _autoTruckGkey = ControlTestUtils.initAhtChe(AUTOTRUCK_CHE_NAME, CheKindEnum.ITV).getCheGkey(); // AutoTruck
        _qcGkey = ControlTestUtils.initQcChe(PUT_CHE_NAME, QC_TZ_BLOCK_NAME).getCheGkey();    // QC
        // Each lookup is asserted non-null so that a failed builder stops set-up at the missing
        // block rather than failing later inside a test.
        StackBlock ascBlock = YardTestUtils.findStackBlock(ASC_STOWAGE_BLOCK_NAME);
        assertNotNull("Could not find stackBlock" + ASC_STOWAGE_BLOCK_NAME, ascBlock);
        StackBlock wsTz = YardTestUtils.findStackBlock(ASC_WSTZ_BLOCK_NAME);
        assertNotNull("Could not find stackBlock" + ASC_WSTZ_BLOCK_NAME, wsTz);
        StackBlock lsTz = YardTestUtils.findStackBlock(ASC_LSTZ_BLOCK_NAME);
        assertNotNull("Could not find stackBlock" + ASC_LSTZ_BLOCK_NAME, lsTz);
        StackBlock clTz = YardTestUtils.findStackBlock(ASC_CLTZ_BLOCK_NAME);
        assertNotNull("Could not find stackBlock" + ASC_CLTZ_BLOCK_NAME, clTz);
        // A second landside transfer zone, L301, is attached to the ASC block with the Receival
        // and Delivery move kinds.
        ControlTestUtils.initLsTz(ascBlock, ASC_LSTZ_BLOCK_2_NAME, new WiMoveKindEnum[]{WiMoveKindEnum.Receival, WiMoveKindEnum.Delivery});
        StackBlock lsTz2 = YardTestUtils.findStackBlock(ASC_LSTZ_BLOCK_2_NAME);
        assertNotNull("Could not find stackBlock" + ASC_LSTZ_BLOCK_2_NAME, lsTz2);
        StackBlock xrayTz = ControlTestUtils.initServiceOrXrayTz("XRAY", XRAY_BLOCK_NAME);
        assertNotNull("Could not find stackBlock" + XRAY_BLOCK_NAME, xrayTz);
        // The rail transfer zone is created with its track plan and is then looked up by name.
        ControlRailTestUtils.initializeTrackPlanAndTransferZone(RAIL_TRACKPLAN_NAME, RAIL_TZ_BLOCK_NAME);
        StackBlock rcTz = YardTestUtils.findStackBlock(RAIL_TZ_BLOCK_NAME);
        assertNotNull("Could not find stackBlock" + RAIL_TZ_BLOCK_NAME, rcTz);

        StackBlock qca = YardTestUtils.findOrCreateStackBlock(QC_LANE_AREA_NAME, YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
        assertNotNull("Could not find/create stackBlock" + QC_LANE_AREA_NAME, qca);


        StackBlock rtgBlock = YardTestUtils.findOrCreateStackBlock(RTG_BLOCK_NAME, YardTestUtils.getDefaultRtgBlockFieldChanges());
        assertNotNull("Could not find/create stackBlock" + RTG_BLOCK_NAME, rtgBlock);
        YardTestUtils.createOrUpdateSectionsAndStacks(rtgBlock, 1, 10, 1, 5, YardTestUtils.getDefaultRtgSectionFieldChanges(), true);

        StackBlock transTz = YardTestUtils.findOrCreateStackBlock(TRANS_TZ_BLOCK_NAME, YardTestUtils.getDefaultTranstainerTZBlockFieldChanges());
        assertNotNull("Could not find/create stackBlock" + TRANS_TZ_BLOCK_NAME, transTz);
        YardTestUtils.createOrUpdateSectionsAndStacks(transTz, 1, 10, 1, 1, YardTestUtils.getDefaultTranstainerTZSectionFieldChanges(),true);
        // The transtainer TZ is associated with the RTG block as COLLOW, and its stack statuses
        // are then purged.
        YardTestUtils.findOrCreateTransferZoneAssociation(rtgBlock, transTz, TZBlockAssociationEnum.COLLOW);
        YardTestUtils.purgeStackStatusForBlock(transTz);

        StackBlock straddleTz = YardTestUtils.findOrCreateStackBlock(STRADDLE_TZ_BLOCK_NAME, YardTestUtils.getDefaultStraddleTZBlockFieldChanges());
        assertNotNull("Could not find/create stackBlock" + STRADDLE_TZ_BLOCK_NAME, straddleTz);
        YardTestUtils.createOrUpdateSectionsAndStacks(straddleTz, 1, 10, 1, 4, YardTestUtils.getDefaultStraddleTZSectionFieldChanges(),true);
        straddleTz.setFieldValue(YardField.STKBLK40S_EXTEND_ASCENDING,true);

        // Stack block with custom label properties
        FieldChanges customFieldChangesAscBlock = YardTestUtils.getDefaultAscBlockFieldChanges();
        // A56 gets custom UI and host label schemes, and its sections and stacks use the default
        // RTG section field changes, not ASC ones.
        customFieldChangesAscBlock.setFieldChange(YardField.AYBLK_LABEL_U_I_FULL_POSITION, "B3/C1-R3.T1");
        customFieldChangesAscBlock.setFieldChange(YardField.AYBLK_LABEL_SCHEME_HOST, "B3C1R3");
        StackBlock ascBlockCustomFC = YardTestUtils.findOrCreateStackBlock(ASC_BLOCK_CUSTOM_FC, customFieldChangesAscBlock);
        assertNotNull("Could not find/create stackBlock" + ASC_BLOCK_CUSTOM_FC, ascBlockCustomFC);
        YardTestUtils.createOrUpdateSectionsAndStacks(ascBlockCustomFC, 2, 20, 1, 8,YardTestUtils.getDefaultRtgSectionFieldChanges(),true);

        // Initialize a modified instance of the Straddle TZ
        FieldChanges customFieldChangesStraddleTz = YardTestUtils.getDefaultStraddleTZBlockFieldChanges();
        // WSRK starts from the straddle TZ defaults, overrides both label schemes and uses the
        // alpha bin name table for the standard and alternate row conversions; the tier conversion
        // is set on the block after it is created.
        customFieldChangesStraddleTz.setFieldChange(YardField.AYBLK_LABEL_U_I_FULL_POSITION, "B4R1C2.T1");
        customFieldChangesStraddleTz.setFieldChange(YardField.AYBLK_LABEL_SCHEME_HOST, "B4R1C2");
        customFieldChangesStraddleTz.setFieldChange(BlockField.ABL_CONV_ID_ROW_STD, YardTestUtils.findOrCreateAlphaBinNameTable());
        customFieldChangesStraddleTz.setFieldChange(BlockField.ABL_CONV_ID_ROW_ALT, YardTestUtils.findOrCreateAlphaBinNameTable());


        StackBlock straddleTzWithCustomFC=YardTestUtils.findOrCreateStackBlock(STRADDLE_TZ_BLOCK_CUSTOM_FC, customFieldChangesStraddleTz);

        assertNotNull("Could not find/create stackBlock" + STRADDLE_TZ_BLOCK_CUSTOM_FC, straddleTzWithCustomFC);
        straddleTzWithCustomFC.setFieldValue(BlockField.ABL_CONV_ID_TIER,YardTestUtils.findOrCreateAlphaBinNameTable());
        YardTestUtils.createOrUpdateSectionsAndStacks(straddleTzWithCustomFC, 1, 10, 1, 4, YardTestUtils.getDefaultStraddleTZSectionFieldChanges(),true);
        straddleTzWithCustomFC.setFieldValue(YardField.STKBLK40S_EXTEND_ASCENDING,true);

        // WS and LS rack slots, R001003, WSRKB00 and WSRKC00 are set as rack and WSRKA00 is not.
        // Each bin's stack status is found or created first, so these bins must already exist from
        // the blocks built above.
        StackStatus stackTPAsync = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(WS_RACK_SLOT_WITH_TIER));
        StackStatusUtils.updateRackStatus(stackTPAsync, true);
        stackTPAsync = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(LS_RACK_SLOT));
        StackStatusUtils.updateRackStatus(stackTPAsync, true);
        stackTPAsync = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName("R001003"));
        StackStatusUtils.updateRackStatus(stackTPAsync, true);
        stackTPAsync = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName("WSRKA00"));
        StackStatusUtils.updateRackStatus(stackTPAsync,false);

        stackTPAsync = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName("WSRKB00"));
        StackStatusUtils.updateRackStatus(stackTPAsync,true);

        stackTPAsync = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName("WSRKC00"));
        StackStatusUtils.updateRackStatus(stackTPAsync,true);

        // The logical apron block is found or created first, but when the thread yard has a bin
        // model, that model's apron block replaces it, so the assertion checks whichever one was
        // chosen.
        AbstractBin apronBin = YardTestUtils.findOrCreateLogicalBlock(APRON_BLOCK_ID, YardBlockPurposeEnum.APRN);
        Yard yard = ContextHelper.getThreadYard();
        AbstractBin ybm=yard.getYrdBinModel();
        if(ybm!=null)
        {
            apronBin= YardBinModel.findApronBlock(ybm.getAbnGkey());

        }
        assertNotNull("Could not find/create logical block" + APRON_BLOCK_ID, apronBin);

    }

    //
    // Creates a 20 and 40 foot unit in the yard to be used for tests and plans them for loading.
    // This is one part of "one button" set-up method described above.
    //
    protected void initUnits() throws BizViolation {
        // Requires initYardAndChes to have created the put CHE; its QC point of work is the target
        // of both load plans.
        Che putChe = Che.findCheByShortNameProxy(PUT_CHE_NAME);
        assertNotNull(putChe);
        PointOfWork putChePow = PointOfWork.findPointOfWorkByQCCheId(putChe.getCheId(), ContextHelper.getThreadYard());
        // Each unit is created at its origin bin and its UFV gkey is kept. It is then planned for
        // load to CV_ID and DESTINATION, and the work instruction gkey is kept.
        UnitYardVisit uyv40ft = ControlTestUtils.createUnitInYard(UNIT_40FT_ID, "4200", ORIGIN_40FT);
        _ufv40FtGkey = uyv40ft.getUyvUfv().getUfvGkey();
        _wi40FtGkey = ControlTestUtils.planUnitLoad(uyv40ft, CV_ID, DESTINATION, putChePow).getWiGkey();
        UnitYardVisit uyv20ft = ControlTestUtils.createUnitInYard(UNIT_20FT_ID, "2200", ORIGIN_20FT);
        _ufv20FtGkey = uyv20ft.getUyvUfv().getUfvGkey();
        _wi20FtGkey = ControlTestUtils.planUnitLoad(uyv20ft, CV_ID, DESTINATION, putChePow).getWiGkey();
    }

    /**
     * Removes the 20 and 40 foot units by id; resetTestData calls this before initUnits so that
     * each test starts with freshly created units.
     */
    protected void purgeUnits() {
        ControlTestUtils.purgeUnit(UNIT_20FT_ID);
        ControlTestUtils.purgeUnit(UNIT_40FT_ID);
        
    }

    private static final Logger LOGGER = Logger.getLogger(EciPositionAdapterTestCase.class);

    /**
     * Yard model code for which the fixture was last built, shared by all instances. It is null
     * before the first setUp, so the first test always builds the fixture.
     */
    private static String _initializedYardModelCode;
}
