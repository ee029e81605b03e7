package com.talbero.control.business.model.decking;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.StackStatusTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.asc.reader.AscCheFinderComponent;
import com.talbero.control.business.asc.reader.AscInitiatedMoveComponent;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.api.IYardManager;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;
import com.vividsolutions.jts.geom.Geometry;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Tests that a specific Transfer Zone is set as a preference for an ITV Receive WO that needs to move a container
 * to a Waterside Zone, and that that preference is honored when the ITV arrives at the ASC.
 */
@SuppressWarnings("unchecked")
public class PreferredTransferZoneDeckingSaTestSuite extends BaseControlTestCase {

    /**
     * This yard model is applied in setUp and used by the first two tests. The later tests switch
     * to their own model before opening a session.
     */
    private static final String YARD_MODEL_CODE_1 = "40397";

    public PreferredTransferZoneDeckingSaTestSuite(String inS) {
		super(inS);

    }

    public static Test suite() {
        return new TestSuite(PreferredTransferZoneDeckingSaTestSuite.class);
    }


    @Override
    protected void setUp() throws Exception {
        // setUp reopens a session after the base setup, purges the listed CHEs and lays out the
        // yard, so every test starts from the same CHE and yard state.
        super.setUp();

        // If debugging, set the log level to debug.
        setLogLevel(Level.DEBUG);
        ControlTestUtils.setCodeExtensionLogLevelMoreVerbose();
        changeModelForYard1111(YARD_MODEL_CODE_1);
        startHibernateAtYard1111();
        // Clear all Control data, before starting and run layout yard.
        try {
            ControlTestUtils.purgeChes("AGV01", "ASC01", "ASC02");
            ControlTestUtils.layoutYard();
        } catch (BizViolation bv) {
            // A BizViolation during purge or layout is only logged. setUp still ends the session,
            // and the test goes on with whatever state exists.
            Logger.getLogger(PreferredTransferZoneDeckingSaTestSuite.class.getName()).error(bv.getMessage());
        }
        endHibernate();
    }

    @Override
    protected void tearDown() throws Exception {
        // Log levels are returned to WARN so the DEBUG level set in setUp does not stay on after
        // this suite.
        super.tearDown();

        // Reset log levels.
        setLogLevel(Level.WARN);
        ControlTestUtils.setCodeExtensionLogLevelLessVerbose();
    }

    /**
     * Sets one level on every logger this suite watches, so setUp and tearDown change them all
     * together.
     */
    private static void setLogLevel(Level inLevel) {
        Logger.getLogger(ControlManagerPea.class.getName()).setLevel(inLevel);
        Logger.getLogger(TransferZoneWorkInstructionProvider.class.getName()).setLevel(inLevel);
        Logger.getLogger(AbstractExtensionCallback.class.getName()).setLevel(inLevel);
        Logger.getLogger(AscInitiatedMoveComponent.class.getName()).setLevel(inLevel);
        Logger.getLogger(AgvModelHelper.class.getName()).setLevel(inLevel);
        Logger.getLogger(PreferredTransferZoneDeckingSaTestSuite.class.getName()).setLevel(inLevel);
    }


    /**
     * Simple cycle usage of preferred TZ:  WO config, Receive ITV adds preferred TZ, on Release,
     * TZ is held onto by ITV until receive at ASC.
     *
     * @throws com.talbero.framework.util.BizViolation
     */
    @SuppressWarnings("unchecked")
    public void testPreferredTransferZoneDeckingForInterBlockMove() throws BizViolation {
		// Problem solutions are loaded before the first session of the test is opened.
		OptimizationTestUtils.loadSystemProvidedProblemSolutions();

        startHibernateAtYard1111();


        BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
        // The test data comes from a static accessor, so it is reset before use.
        testData.reset();

        // HibernateApi downcast is used rather than a plain Java cast because the bin model may be
        // a Hibernate proxy, and a plain cast can fail on a proxy.
        YardBinModel binModel = (YardBinModel) HibernateApi.getInstance().downcast(ContextHelper.getThreadYard().getYrdBinModel(), YardBinModel.class);
        // Get blocks.
        StackBlock asc01 = StackBlock.findStackBlock(binModel, testData.getOriginAscBlockName());
        StackBlock ws01 = StackBlock.findStackBlock(binModel, testData.getOriginTzName());
        // Yard moves, vessel loads and vessel discharges are all allowed on the cantilever TZ, so
        // the inter-block yard move can use it.
        WiMoveKindEnum[] wiMoveKindEnums = new WiMoveKindEnum[]{WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch};
        StackBlock c110 = ControlTestUtils.initClTz(asc01, "C110", wiMoveKindEnums);

        StackBlock asc02 = StackBlock.findStackBlock(binModel, testData.getDestinationAscBlockName());
        StackBlock ws02 = StackBlock.findStackBlock(binModel, testData.getDestinationTzName());
        StackBlock c220 = ControlTestUtils.initClTz(asc02, "S220", wiMoveKindEnums);

        YardTestUtils.initializeStackStatusForBlock(ws01);
        YardTestUtils.initializeStackStatusForBlock(ws02);
        YardTestUtils.initializeStackStatusForBlock(c110);
        YardTestUtils.initializeStackStatusForBlock(c220);

        // The zone covers row 1, columns 1 to 20 of C110 for the fetch crane. The same shape on
        // S220 is given to the put crane below.
        CheZone zone = ControlTestUtils.findOrCreateCheZone(testData.getFetchChe(), new BlockRange(c110, 1, 1, 1, 20, 0, 0));
        assertNotNull(zone);
        zone = ControlTestUtils.findOrCreateCheZone(testData.getPutChe(), new BlockRange(c220, 1, 1, 1, 20, 0, 0));
        assertNotNull(zone);

        // Layout runs only after the CHE zones exist, and AGV repositioning is left out of it.
        ControlTestUtils.layoutYardNoAgvRepositioning();

        // The session is ended and reopened so the TZ associations are read back from the store
        // before they are counted.
        endHibernate();
        startHibernateAtYard1111();

        // These checks confirm exactly one TZ per side for each ASC block. If there were more, the
        // TZ chosen by dispatch would not be fixed and the TP checks below could not name C110 or
        // S220.
        assertTotalTzBlocksForStowageBlock(asc01, TZBlockAssociationEnum.COLHIGH, 1);
        assertTotalTzBlocksForStowageBlock(asc01, TZBlockAssociationEnum.ROWHIGH, 1);
        assertTotalTzBlocksForStowageBlock(asc02, TZBlockAssociationEnum.COLHIGH, 1);
        assertTotalTzBlocksForStowageBlock(asc02, TZBlockAssociationEnum.ROWHIGH, 1);

        // Terminal will perform ITV Drop to TZ (load side).
        endHibernate();
        startHibernateAtYard1111();

        // This will allow the ASC to pick the ITV OnTheMove for this WI ?
        WorkAssignment wa = getControlDispatcher().preDispatchUnitMove(testData.getCarryWi(), testData.getCarryCheGkey(),
                WaMovePurposeEnum.ITV_RECEIVE, TransferLocationEnum.COLHIGH,
				QueueServerClass.getUndefinedTransferTypeRequest(), TransferLocationEnum.ROWHIGH, QueueServerClass.getUndefinedTransferTypeRequest(), new Date());
        // The pending assignment from pre-dispatch is only acted on once it is dispatched. The
        // returned instance replaces the pending one.
        wa = getControlDispatcher().dispatchPendingWorkAssignment(wa);
        endHibernate();
        startHibernateAtYard1111();
        WorkInstruction wi = testData.getCarryWi();
        LocPosition pos = wi.getWiFromPosition();

        // After pre-dispatch and dispatch with the ITV_RECEIVE purpose, the WI's from-position
        // must lie in C110, the TZ held for the ITV.
        ControlTestUtils.assertPosIsTp(pos, "C110");

        testData.arriveAgvAtAscToLoad();
        testData.completeAscLoadContainerOnAgv();

        endHibernate();
        startHibernateAtYard1111();
        // Terminal will perform ITV Drop to TZ (discharge side).
        getControlDispatcher().dispatchItvIfLaden(testData.getCarryWaFromWi(), true);
        wi = testData.getCarryWi();
        pos = wi.getWiToPosition();

        ControlTestUtils.assertPosIsTp(pos, "S220");

        endHibernate();
    }


    /**
     * Tests use of a preferred TZ for a vessel load.
     *
     * @throws com.talbero.framework.util.BizViolation
     */
    public void testPreferredTransferZoneDeckingForVesselLoad() throws BizViolation {
		OptimizationTestUtils.loadSystemProvidedProblemSolutions();

        String cantileverTzName = "C110";
        startHibernateAtYard1111();


        BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
        testData.reset();

        YardBinModel binModel = (YardBinModel) HibernateApi.getInstance().downcast(ContextHelper.getThreadYard().getYrdBinModel(), YardBinModel.class);
        // Get blocks.
        StackBlock asc01 = StackBlock.findStackBlock(binModel, testData.getOriginAscBlockName());
        StackBlock ws01 = StackBlock.findStackBlock(binModel, testData.getOriginTzName());
        WiMoveKindEnum[] wiMoveKindEnums = new WiMoveKindEnum[]{WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch};
        StackBlock c110 = ControlTestUtils.initClTz(asc01, cantileverTzName, wiMoveKindEnums);

        YardTestUtils.initializeStackStatusForBlock(ws01);
        YardTestUtils.initializeStackStatusForBlock(c110);

        // The zone spans rows 1 to 20 in column 1 of C110, the opposite shape to the inter-block
        // test.
        ControlTestUtils.findOrCreateCheZone(testData.getFetchChe(), new BlockRange(c110, 1, 20, 1, 1, 0, 0));

        endHibernate();
        startHibernateAtYard1111();

        assertTotalTzBlocksForStowageBlock(asc01, TZBlockAssociationEnum.COLHIGH, 1);
        assertTotalTzBlocksForStowageBlock(asc01, TZBlockAssociationEnum.ROWHIGH, 1);

        endHibernate();
        startHibernateAtYard1111();

        // This will allow the ASC to pick the ITV OnTheMove for this WI ?
        WorkAssignment wa = getControlDispatcher().preDispatchUnitMove(testData.getCarryWi(),
                testData.getCarryCheGkey(), WaMovePurposeEnum.ITV_RECEIVE, TransferLocationEnum.ROWHIGH,
				QueueServerClass.getUndefinedTransferTypeRequest(), TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest(), new Date());
        wa = getControlDispatcher().dispatchPendingWorkAssignment(wa);

        // The work assignment belongs to the session that is about to end. Only its gkey is kept,
        // so it can be hydrated again in the next session.
        Long waGkey = wa.getWorkassignmentGkey();
        endHibernate();
        startHibernateAtYard1111();
        // The assignment is reloaded so the arrive and complete steps work on an instance in the
        // current session.
        wa = WorkAssignment.hydrate(waGkey);
        WorkInstruction wi = testData.getCarryWi();
        LocPosition pos = wi.getWiFromPosition();

        ControlTestUtils.assertPosIsTp(pos, cantileverTzName);

        testData.arriveAgvAtAscToLoad(wa);
        testData.completeAscLoadContainerOnAgv(wa);

        endHibernate();

        startHibernateAtYard1111();
        // Dispatch runs in a new session after the load has completed.
        WorkAssignment newWorkAssignment = getControlDispatcher().dispatchItvIfLaden(testData.getCarryWaFromWi(), true);
        // no harm no foul.
        // There is no allowed unload position, but due to the selection, the wi from position is allowed.
        // If the conditions exist for the ctr to stay with the ITV, or the ITV on the TZ blocks become
        // overloaded, the new wa may not need to be a key assertion.
        assertNotNull(newWorkAssignment);

        endHibernate();
    }




    public void testAgvSchedulerGettingPreferredTzLocationFromAscScheduler() throws BizViolation {

        changeModelForYard1111("918461");
        OptimizationTestUtils.loadSystemProvidedProblemSolutions();

        startHibernateAtYard1111();


        BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
        testData.reset();

        YardBinModel binModel = (YardBinModel) HibernateApi.getInstance().downcast(ContextHelper.getThreadYard().getYrdBinModel(), YardBinModel.class);
        // Get blocks.
        StackBlock asc01 = StackBlock.findStackBlock(binModel, testData.getOriginAscBlockName());
        StackBlock ws01 = StackBlock.findStackBlock(binModel, testData.getOriginTzName());
        WiMoveKindEnum[] wiMoveKindEnums = new WiMoveKindEnum[]{WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch};
        StackBlock c110 = ControlTestUtils.initClTz(asc01, "C110", wiMoveKindEnums);

        YardTestUtils.initializeStackStatusForBlock(ws01);
        YardTestUtils.initializeStackStatusForBlock(c110);

        // Initialize the TZ block reserved for AGV repositioning.
        YardTestUtils.findOrCreateStackStatusForWholeBlock( StackBlock.findStackBlock(binModel, testData.getOriginTzName()), "      R");

        // Raise ASC block so calc can be done.
        UnitFacilityVisit ufv = testData.getUfv();
        // The UFV is given a yard position in the ASC block so the scheduler has a start slot to
        // plan from. Without it there is no position to compute a move from.
        LocPosition locPositionUfv = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010311.1", null, EquipBasicLengthEnum.BASIC40, false);
        ufv.setFieldValue(InventoryField.UFV_LAST_KNOWN_POSITION, locPositionUfv);
        endHibernate();
        startHibernateAtYard1111();


        assertTotalTzBlocksForStowageBlock(asc01, TZBlockAssociationEnum.COLHIGH, 1);
        assertTotalTzBlocksForStowageBlock(asc01, TZBlockAssociationEnum.ROWHIGH, 1);
        // The fetch crane zone is created after the association checks and before the ITV pool is
        // assigned, all in the same session.
        ControlTestUtils.findOrCreateCheZone(testData.getFetchChe(), new BlockRange(c110, 1, 1, 1, 20, 0, 0));

        // Get ITV and pool, need ITV pool to pass to scheduler for testing.
        Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForPow(testData);

        endHibernate();

        // This will allow the ASC to pick the ITV OnTheMove for this WI ?
        ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), asc01.getAbnGkey());

        startHibernateAtYard1111();

        // check that the preferred TP is not yet set on the UFV.
        ufv = testData.getUfv();
        // After the ASC scheduler alone, the UFV has no preferred transfer location; the ASC move
        // only carries a destination stack. The preference appears on the UFV only after the AGV
        // scheduler has run.
        assertNull(ufv.getUfvPreferredTransferLocation());

        IAscMoveManager ascMoveManager = (IAscMoveManager)Roastery.getBean("ascMoveManager");
        AscMove ascMove = ascMoveManager.findMoveByWorkInstruction(testData.getCarryWi().getWiGkey());
        YardStack preselectedTP = YardStack.hydrate(ascMove.getAscmoveDestYardStackGkey());
        // The destination stack's ancestor at level 2 is compared with block names, so this checks
        // which TZ block the scheduler preselected, not which stack.
        AbstractBin tzBlock = preselectedTP.findAncestorBinAtLevel(2L);
        assertEquals(testData.getOriginTzName(), tzBlock.getAbnName());

        endHibernate();

        ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), ahtPoolGkey);
        startHibernateAtYard1111();

        // check that the preferred TP was set on the UFV.
        ufv = testData.getCarryWi().getWiUfv();

        // ROWHIGH is the side of the preselected TZ block checked above.
        assertEquals(TransferLocationEnum.ROWHIGH, ufv.getUfvPreferredTransferLocation());


        endHibernate();

    }

    public void testSettingPreferredTzLocationByAscSchedulerTwoCranesMoveNeedsOneCrane() throws BizViolation {

        changeModelForYard1111("918462");
        OptimizationTestUtils.loadSystemProvidedProblemSolutions();

        startHibernateAtYard1111();


        BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
        testData.reset();

        YardBinModel binModel = (YardBinModel) HibernateApi.getInstance().downcast(ContextHelper.getThreadYard().getYrdBinModel(), YardBinModel.class);
        // Get blocks.
        StackBlock asc01 = StackBlock.findStackBlock(binModel, testData.getOriginAscBlockName());
        StackBlock ws01 = StackBlock.findStackBlock(binModel, testData.getOriginTzName());
        WiMoveKindEnum[] wiMoveKindEnums = new WiMoveKindEnum[]{WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch};
        StackBlock c110 = ControlTestUtils.initTz(asc01, "C110", null, wiMoveKindEnums, YardTestUtils.getDefaultWheeledTZBlockFieldChanges(), YardTestUtils.getDefaultWheeledTZSectionFieldChanges(), 1, 20, 1, 1, TZBlockAssociationEnum.COLHIGH);
        
        YardTestUtils.initializeStackStatusForBlock(ws01);
        YardTestUtils.initializeStackStatusForBlock(c110);

        // Initialize the TZ block reserved for AGV repositioning.
        YardTestUtils.findOrCreateStackStatusForWholeBlock( StackBlock.findStackBlock(binModel, testData.getOriginTzName()), "      R");

        // Raise ASC block so calc can be done.
        UnitFacilityVisit ufv = testData.getUfv();
        LocPosition locPositionUfv = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010161.1", null, EquipBasicLengthEnum.BASIC40, false);
        ufv.setFieldValue(InventoryField.UFV_LAST_KNOWN_POSITION, locPositionUfv);

        // Fill up the C110 TZ with bricks.
        for (long row = c110.getMinRow() + 1; row <= c110.getMaxRow(); row++) {
            YardSection sect = YardSection.findYardSectionFromBlockAndRowIndex(c110, row);
            YardStack stk = YardStack.findYardStackFromSectionAndColumnIndex(sect, 1L);
            StackStatusTestUtils.setStackStatus(stk.getAbnName(), "X     D");
        }

        endHibernate();
        startHibernateAtYard1111();


        assertTotalTzBlocksForStowageBlock(asc01, TZBlockAssociationEnum.COLHIGH, 1);
        assertTotalTzBlocksForStowageBlock(asc01, TZBlockAssociationEnum.ROWHIGH, 1);


        // Need two cranes, required by the asc1 crane to fully access all areas, one of its 8 bays is on top of
        // C110 (the tz can only serve one asc crane at a time).
        Che cheAsc2 = ControlTestUtils.initAscChe("ASC02");

        // Existing zones of the fetch crane are removed so that only the ranges listed below apply
        // to it.
        ControlTestUtils.removeCheZonesForChe(testData.getFetchChe());
        // Unlike the two-crane case, the fetch crane reaches rows 1 to 20 of the ASC block, so it
        // can do the move alone. The expected TZ is then the block's own TZ rather than C110.
        ControlTestUtils.findOrCreateCheZone(testData.getFetchChe(), new BlockRange(asc01, 1, 20, 1, 8, 0, 0));
        ControlTestUtils.findOrCreateCheZone(testData.getFetchChe(), new BlockRange(c110, 1, 20, 1, 1, 0, 0));
        // The zone covers the whole of ws01 by using the block's own bounds, cast from long to int
        // for BlockRange.
        ControlTestUtils.findOrCreateCheZone(testData.getFetchChe(), new BlockRange(ws01, (int) ws01.getMinRow(), (int) ws01.getMaxRow(), (int) ws01.getMinColumn(), (int) ws01.getMaxColumn(), 0, 0));
        ControlTestUtils.findOrCreateCheZone(cheAsc2, new BlockRange(asc01, 5, 20, 1, 8, 0, 0));
        ControlTestUtils.findOrCreateCheZone(cheAsc2, new BlockRange(c110, 1, 20, 1, 1, 0, 0));


        // Place ASCs at opposite ends so it must use both.
        LocPosition locPositionAsc01 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010041.1", null, EquipBasicLengthEnum.BASIC40, false);
        testData.getFetchChe().setCheLastKnownLocPos(locPositionAsc01);
        cheAsc2.setCheLastKnownLocPos(locPositionUfv);

        // Assign the ITV pool to the POW.
        AgvTestUtils.assignItvPoolForPow(testData);

        endHibernate();

        // This will allow the ASC to pick the ITV OnTheMove for this WI ?
        ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), asc01.getAbnGkey());

        startHibernateAtYard1111();

        // There is a preferred TP for this WA.
        IAscMoveManager ascMoveManager = (IAscMoveManager)Roastery.getBean("ascMoveManager");
        AscMove ascMove = ascMoveManager.findMoveByWorkInstruction(testData.getCarryWi().getWiGkey());
        YardStack preselectedTP = YardStack.hydrate(ascMove.getAscmoveDestYardStackGkey());
        AbstractBin tzBlock = preselectedTP.findAncestorBinAtLevel(2L);
        assertEquals(testData.getOriginAscBlockTzName(), tzBlock.getAbnName());

        endHibernate();

    }

    public void testSettingPreferredTzLocationByAscSchedulerMoveNeedsTwoCranes() throws BizViolation {

        changeModelForYard1111("918462");
        OptimizationTestUtils.loadSystemProvidedProblemSolutions();

        startHibernateAtYard1111();


        BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
        testData.reset();

        YardBinModel binModel = (YardBinModel) HibernateApi.getInstance().downcast(ContextHelper.getThreadYard().getYrdBinModel(), YardBinModel.class);
        // Get blocks.
        StackBlock asc01 = StackBlock.findStackBlock(binModel, testData.getOriginAscBlockName());
        StackBlock ws01 = StackBlock.findStackBlock(binModel, testData.getOriginTzName());
        WiMoveKindEnum[] wiMoveKindEnums = new WiMoveKindEnum[]{WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch};
        StackBlock c110 = ControlTestUtils.initTz(asc01, "C110", null, wiMoveKindEnums, YardTestUtils.getDefaultWheeledTZBlockFieldChanges(), YardTestUtils.getDefaultWheeledTZSectionFieldChanges(), 1, 20, 1, 1, TZBlockAssociationEnum.COLHIGH);
        
        YardTestUtils.initializeStackStatusForBlock(ws01);
        YardTestUtils.initializeStackStatusForBlock(c110);

        // Initialize the TZ block reserved for AGV repositioning.
        YardTestUtils.findOrCreateStackStatusForWholeBlock( StackBlock.findStackBlock(binModel, testData.getOriginTzName()), "      R");

        // Raise ASC block so calc can be done.
        UnitFacilityVisit ufv = testData.getUfv();
        LocPosition locPositionUfv = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010181.1", null, EquipBasicLengthEnum.BASIC40, false);
        ufv.setFieldValue(InventoryField.UFV_LAST_KNOWN_POSITION, locPositionUfv);

        // Fill up the C110 TZ with bricks.
        for (long row = c110.getMinRow() + 3; row <= c110.getMaxRow(); row++) {
            YardSection sect = YardSection.findYardSectionFromBlockAndRowIndex(c110, row);
            YardStack stk = YardStack.findYardStackFromSectionAndColumnIndex(sect, 1L);
            StackStatusTestUtils.setStackStatus(stk.getAbnName(), "X     D");
        }

        endHibernate();

        startHibernateAtYard1111();


        assertTotalTzBlocksForStowageBlock(asc01, TZBlockAssociationEnum.COLHIGH, 1);
        assertTotalTzBlocksForStowageBlock(asc01, TZBlockAssociationEnum.ROWHIGH, 1);


        // Need two cranes, required by the asc1 crane to fully access all areas, one of its 8 bays is on top of
        // C110 (the tz can only serve one asc crane at a time).
        Che cheAsc2 = ControlTestUtils.initAscChe("ASC02");

        ControlTestUtils.removeCheZonesForChe(testData.getFetchChe());
        // BlockRange takes rows before columns, as the whole-block range for ws01 shows. Here the
        // fetch crane reaches only rows 1 to 8 of the ASC block and the second crane rows 5 to 20,
        // so rows 5 to 8 are shared and a move across the block needs both cranes.
        ControlTestUtils.findOrCreateCheZone(testData.getFetchChe(), new BlockRange(asc01, 1, 8, 1, 8, 0, 0));
        ControlTestUtils.findOrCreateCheZone(testData.getFetchChe(), new BlockRange(c110, 1, 20, 1, 1, 0, 0));
        ControlTestUtils.findOrCreateCheZone(testData.getFetchChe(), new BlockRange(ws01, (int) ws01.getMinRow(), (int) ws01.getMaxRow(), (int) ws01.getMinColumn(), (int) ws01.getMaxColumn(), 0, 0));
        ControlTestUtils.findOrCreateCheZone(cheAsc2, new BlockRange(asc01, 5, 20, 1, 8, 0, 0));
        ControlTestUtils.findOrCreateCheZone(cheAsc2, new BlockRange(c110, 1, 20, 1, 1, 0, 0));


        // Place ASCs at opposite ends so it must use both.
        LocPosition locPositionAsc01 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010041.1", null, EquipBasicLengthEnum.BASIC40, false);
        testData.getFetchChe().setCheLastKnownLocPos(locPositionAsc01);
        cheAsc2.setCheLastKnownLocPos(locPositionUfv);

        // Assign the ITV pool to the POW.
        AgvTestUtils.assignItvPoolForPow(testData);

        endHibernate();

        // This will allow the ASC to pick the ITV OnTheMove for this WI ?
        ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), asc01.getAbnGkey());

        startHibernateAtYard1111();

        // There is a preferred TP for this WA.
        IAscMoveManager ascMoveManager = (IAscMoveManager)Roastery.getBean("ascMoveManager");
        AscMove ascMove = ascMoveManager.findMoveByWorkInstruction(testData.getCarryWi().getWiGkey());
        YardStack preselectedTP = YardStack.hydrate(ascMove.getAscmoveDestYardStackGkey());
        AbstractBin tzBlock = preselectedTP.findAncestorBinAtLevel(2L);
        assertEquals(c110.getAbnName(), tzBlock.getAbnName());

        endHibernate();

    }

    public void testSettingPreferredTzLocationByAscSchedulerMoveNeedsTwoCranesDblEndedBlock() throws BizViolation {

        changeModelForYard1111("918462");
        OptimizationTestUtils.loadSystemProvidedProblemSolutions();

        startHibernateAtYard1111();


        BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
        testData.reset();

        YardBinModel binModel = (YardBinModel) HibernateApi.getInstance().downcast(ContextHelper.getThreadYard().getYrdBinModel(), YardBinModel.class);
        // Get blocks.
        StackBlock asc01 = StackBlock.findStackBlock(binModel, testData.getOriginAscBlockName());
        StackBlock ws01 = StackBlock.findStackBlock(binModel, testData.getOriginTzName());
        WiMoveKindEnum[] wiMoveKindEnums = new WiMoveKindEnum[]{WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch};
        StackBlock ls01 = ControlTestUtils.initTz(asc01, "LS01", null, wiMoveKindEnums, 
														YardTestUtils.getDefaultWheeledTZBlockFieldChanges(), YardTestUtils.getDefaultStraddleTZSectionFieldChanges(),
														1, 2, 1, 2, TZBlockAssociationEnum.ROWLOW);
        // move this block (to the east by 10,000)
        Geometry poly1 = ls01.getAbnPolygon();
        IYardManager yardManager = (IYardManager)Roastery.getBean("yardManager");
        // The block is moved with its descendants, so its sections and stacks shift along with it.
        // The polygons before and after are logged only at debug level.
        yardManager.moveBinAndDescendants(ls01, 10000, 0);
        Geometry poly2 = ls01.getAbnPolygon();
        Logger theLogger = Logger.getLogger(PreferredTransferZoneDeckingSaTestSuite.class.getName());
        theLogger.debug("Shifted LS from " + poly1 + " to " + poly2);

        YardTestUtils.initializeStackStatusForBlock(ws01);
        YardTestUtils.initializeStackStatusForBlock(ls01);

        // Initialize the TZ block reserved for AGV repositioning.
        YardTestUtils.findOrCreateStackStatusForWholeBlock( StackBlock.findStackBlock(binModel, testData.getOriginTzName()), "      R");

        // Raise ASC block so calc can be done.
        UnitFacilityVisit ufv = testData.getUfv();
        LocPosition locPositionUfv = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010181.1", null, EquipBasicLengthEnum.BASIC40, false);
        ufv.setFieldValue(InventoryField.UFV_LAST_KNOWN_POSITION, locPositionUfv);

        endHibernate();

        startHibernateAtYard1111();


        // LS01 was created with the ROWLOW association, so this block is checked for ROWLOW and
        // ROWHIGH rather than COLHIGH.
        assertTotalTzBlocksForStowageBlock(asc01, TZBlockAssociationEnum.ROWLOW, 1);
        assertTotalTzBlocksForStowageBlock(asc01, TZBlockAssociationEnum.ROWHIGH, 1);


        // Need two cranes, required by the asc1 crane to fully access all areas.
        Che cheAsc2 = ControlTestUtils.initAscChe("ASC02");

        ControlTestUtils.removeCheZonesForChe(testData.getFetchChe());
        ControlTestUtils.findOrCreateCheZone(testData.getFetchChe(), new BlockRange(asc01, 1, 8, 1, 8, 0, 0));
        ControlTestUtils.findOrCreateCheZone(testData.getFetchChe(), new BlockRange(ws01, (int) ws01.getMinRow(), (int) ws01.getMaxRow(), (int) ws01.getMinColumn(), (int) ws01.getMaxColumn(), 0, 0));
        ControlTestUtils.findOrCreateCheZone(cheAsc2, new BlockRange(asc01, 5, 20, 1, 8, 0, 0));
        // Only the second crane gets a zone on LS01 and the fetch crane gets none. A handoff
        // through LS01 therefore always involves ASC02, and the assertion expects LS01 as the
        // chosen TZ block.
        ControlTestUtils.findOrCreateCheZone(cheAsc2, new BlockRange(ls01, 1, 2, 1, 2, 0, 0));


        // Place ASCs at opposite ends so it must use both.
        LocPosition locPositionAsc01 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010041.1", null, EquipBasicLengthEnum.BASIC40, false);
        testData.getFetchChe().setCheLastKnownLocPos(locPositionAsc01);
        cheAsc2.setCheLastKnownLocPos(locPositionUfv);

        // Assign the ITV pool to the POW.
        AgvTestUtils.assignItvPoolForPow(testData);

        endHibernate();

        // This will allow the ASC to pick the ITV OnTheMove for this WI ?
        ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), asc01.getAbnGkey());

        startHibernateAtYard1111();

        // There is a preferred TP for this WA.
        IAscMoveManager ascMoveManager = (IAscMoveManager)Roastery.getBean("ascMoveManager");
        AscMove ascMove = ascMoveManager.findMoveByWorkInstruction(testData.getCarryWi().getWiGkey());
        YardStack preselectedTP = YardStack.hydrate(ascMove.getAscmoveDestYardStackGkey());
        AbstractBin tzBlock = preselectedTP.findAncestorBinAtLevel(2L);
        assertEquals(ls01.getAbnName(), tzBlock.getAbnName());

        endHibernate();

    }

    public void testSettingPreferredTzLocationByAscSchedulerTwinsFromSameBlockSameRow() throws BizViolation {

        changeModelForYard1111("918461");
        OptimizationTestUtils.loadSystemProvidedProblemSolutions();

        startHibernateAtYard1111();


        BasicVesselTwinLoadJobTestData testData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
        testData.reset();

        YardBinModel binModel = (YardBinModel) HibernateApi.getInstance().downcast(ContextHelper.getThreadYard().getYrdBinModel(), YardBinModel.class);
        // Get blocks.
        StackBlock asc01 = StackBlock.findStackBlock(binModel, testData.getOrigin1AscBlockName());
        StackBlock ws01 = StackBlock.findStackBlock(binModel, testData.getOrigin1AscBlockTzName());
        WiMoveKindEnum[] wiMoveKindEnums = new WiMoveKindEnum[]{WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch};
        StackBlock c110 = ControlTestUtils.initClTz(asc01, "C110", wiMoveKindEnums);

        YardTestUtils.initializeStackStatusForBlock(ws01);
        YardTestUtils.initializeStackStatusForBlock(c110);

        // Initialize the TZ block reserved for AGV repositioning.
        YardTestUtils.findOrCreateStackStatusForWholeBlock( StackBlock.findStackBlock(binModel, testData.getOrigin1AscBlockTzName()), "      R");

        // Raise UFV so calc can be done.
        UnitFacilityVisit ufv1 = testData.getUfv1();
        // The UFV position is set before the session ends so the scheduler sees it.
        LocPosition locPositionUfv1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010271.1", null, EquipBasicLengthEnum.BASIC40, false);
        ufv1.setFieldValue(InventoryField.UFV_LAST_KNOWN_POSITION, locPositionUfv1);

        // Second UFV is in the same row and bay.
        UnitFacilityVisit ufv2 = testData.getUfv2();
        LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010272.1", null, EquipBasicLengthEnum.BASIC40, false);
        ufv2.setFieldValue(InventoryField.UFV_LAST_KNOWN_POSITION, locPositionUfv1);

        endHibernate();
        startHibernateAtYard1111();


        assertTotalTzBlocksForStowageBlock(asc01, TZBlockAssociationEnum.COLHIGH, 1);
        assertTotalTzBlocksForStowageBlock(asc01, TZBlockAssociationEnum.ROWHIGH, 1);


        ControlTestUtils.findOrCreateCheZone(testData.getFetchChe1(), new BlockRange(c110, 1, 1, 1, 20, 0, 0));


        // Give the AHT Pool to the POW of the Twin loader.
        testData.getCarryChe().getChePool().getPrimaryKey();

        // The POW of the first twin WI gets the carry CHE's pool as its owner pool, so ITVs for
        // the twin load come from that pool.
        PointOfWork pow = testData.getCarryWi1().getWiWorkQueue().getWqPowViaWorkShift();
        pow.setPointofworkOwnerPool(testData.getCarryChe().getChePool());
        pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);


        endHibernate();

        // This will allow the ASC to pick the ITV OnTheMove for this WI ?
        ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), asc01.getAbnGkey());

        startHibernateAtYard1111();

        IAscMoveManager ascMoveManager = (IAscMoveManager)Roastery.getBean("ascMoveManager");
        // There is a preferred TP for this WA.
        AscMove ascMove = ascMoveManager.findMoveByWorkInstruction(testData.getCarryWi1().getWiGkey());
        YardStack preselectedTP = YardStack.hydrate(ascMove.getAscmoveDestYardStackGkey());
        AbstractBin tzBlock = preselectedTP.findAncestorBinAtLevel(2L);
        // With both twins in the same row and bay, both moves are expected to use the ASC block's
        // own TZ.
        assertEquals(testData.getOrigin1AscBlockTzName(), tzBlock.getAbnName());

        // The second twin's move is looked up by its own WI and must end in the same TZ block as
        // the first.
        ascMove = ascMoveManager.findMoveByWorkInstruction(testData.getCarryWi2().getWiGkey());
        preselectedTP = YardStack.hydrate(ascMove.getAscmoveDestYardStackGkey());
        tzBlock = preselectedTP.findAncestorBinAtLevel(2L);
        assertEquals(testData.getOrigin1AscBlockTzName(), tzBlock.getAbnName());



        endHibernate();

    }

    /**
     * Moves to the same ASC Bay can use same TZ block (ships can have multiple cranes).
     * In this test, within the Bay, the moves are in different Rows, but that's OK.
     *
     * @throws BizViolation
     */
    public void testSettingPreferredTzLocationByAscSchedulerTwinsFromSameBlockOtherRow() throws BizViolation {

        changeModelForYard1111("918461");
        OptimizationTestUtils.loadSystemProvidedProblemSolutions();

        startHibernateAtYard1111();


        BasicVesselTwinLoadJobTestData testData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
        testData.reset();

        YardBinModel binModel = (YardBinModel) HibernateApi.getInstance().downcast(ContextHelper.getThreadYard().getYrdBinModel(), YardBinModel.class);
        // Get blocks.
        StackBlock asc01 = StackBlock.findStackBlock(binModel, testData.getOrigin1AscBlockName());
        StackBlock ws01 = StackBlock.findStackBlock(binModel, testData.getOrigin1AscBlockTzName());
        WiMoveKindEnum[] wiMoveKindEnums = new WiMoveKindEnum[]{WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch};
        StackBlock c110 = ControlTestUtils.initClTz(asc01, "C110", wiMoveKindEnums);

        YardTestUtils.initializeStackStatusForBlock(ws01);
        YardTestUtils.initializeStackStatusForBlock(c110);

        // Initialize the TZ block reserved for AGV repositioning.
        YardTestUtils.findOrCreateStackStatusForWholeBlock( StackBlock.findStackBlock(binModel, testData.getOrigin1AscBlockTzName()), "      R");

        // Raise UFV so calc can be done.
        UnitFacilityVisit ufv1 = testData.getUfv1();
        LocPosition locPositionUfv1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010231.1", null, EquipBasicLengthEnum.BASIC40, false);
        ufv1.setFieldValue(InventoryField.UFV_LAST_KNOWN_POSITION, locPositionUfv1);

        // Second UFV is in a different row, but still in the same bay.
        UnitFacilityVisit ufv2 = testData.getUfv2();
        LocPosition locPositionUfv2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010272.1", null, EquipBasicLengthEnum.BASIC40, false);
        ufv2.setFieldValue(InventoryField.UFV_LAST_KNOWN_POSITION, locPositionUfv2);

        endHibernate();
        startHibernateAtYard1111();


        assertTotalTzBlocksForStowageBlock(asc01, TZBlockAssociationEnum.COLHIGH, 1);
        assertTotalTzBlocksForStowageBlock(asc01, TZBlockAssociationEnum.ROWHIGH, 1);


        ControlTestUtils.findOrCreateCheZone(testData.getFetchChe1(), new BlockRange(c110, 1, 1, 1, 20, 0, 0));


        // Give the AHT Pool to the POW of the Twin loader.
        testData.getCarryChe().getChePool().getPrimaryKey();

        PointOfWork pow = testData.getCarryWi1().getWiWorkQueue().getWqPowViaWorkShift();
        pow.setPointofworkOwnerPool(testData.getCarryChe().getChePool());
        pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);



        endHibernate();


        ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), asc01.getAbnGkey());

        startHibernateAtYard1111();

        IAscMoveManager ascMoveManager = (IAscMoveManager)Roastery.getBean("ascMoveManager");
        // There is a preferred TP for this WA.
        AscMove ascMove = ascMoveManager.findMoveByWorkInstruction(testData.getCarryWi1().getWiGkey());
        YardStack preselectedTP = YardStack.hydrate(ascMove.getAscmoveDestYardStackGkey());
        AbstractBin tzBlock = preselectedTP.findAncestorBinAtLevel(2L);
        // With the twins in different rows of the same bay, both moves are expected to use C110
        // rather than the ASC block's own TZ.
        assertEquals(c110.getAbnName(), tzBlock.getAbnName());

        ascMove = ascMoveManager.findMoveByWorkInstruction(testData.getCarryWi2().getWiGkey());
        preselectedTP = YardStack.hydrate(ascMove.getAscmoveDestYardStackGkey());
        tzBlock = preselectedTP.findAncestorBinAtLevel(2L);
        assertEquals(c110.getAbnName(), tzBlock.getAbnName());



        endHibernate();


    }

    /**
     * Allows the ASC Scheduler to set the Preferred TP on the 2 WOs for the twin move from different blocks.
     *
     * @throws BizViolation
     */
    public void testSettingPreferredTzLocationByAscSchedulerTwinsFromDifferentBlock() throws BizViolation {

        changeModelForYard1111("918461");
        OptimizationTestUtils.loadSystemProvidedProblemSolutions();

        startHibernateAtYard1111();

        // This data set puts the two twin units in different blocks, which is why the CHE finder
        // is told below not to exclude cranes from other blocks.
        BasicVesselTwinLoadJobTestData testData = BasicVesselTwinLoadJobTestData.getTwinLoadDataFromDiffBlocks();
        testData.reset();

        YardBinModel binModel = (YardBinModel) HibernateApi.getInstance().downcast(ContextHelper.getThreadYard().getYrdBinModel(), YardBinModel.class);
        // Get blocks.
        StackBlock asc01 = StackBlock.findStackBlock(binModel, testData.getOrigin1AscBlockName());
        StackBlock ws01 = StackBlock.findStackBlock(binModel, testData.getOrigin1AscBlockTzName());
        WiMoveKindEnum[] wiMoveKindEnums = new WiMoveKindEnum[]{WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch};
        StackBlock c110 = ControlTestUtils.initClTz(asc01, "C110", wiMoveKindEnums);

        YardTestUtils.initializeStackStatusForBlock(ws01);
        YardTestUtils.initializeStackStatusForBlock(c110);

        // Initialize the TZ block reserved for AGV repositioning.
        YardTestUtils.findOrCreateStackStatusForWholeBlock( StackBlock.findStackBlock(binModel, testData.getOrigin1AscBlockTzName()), "      R");

        // Raise the load UFV, leaves it in the TP block above the Twin load block.
        UnitFacilityVisit ufv = testData.getUfv1();
        LocPosition locPositionUfv = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010271.1", null, EquipBasicLengthEnum.BASIC40, false);
        ufv.setFieldValue(InventoryField.UFV_LAST_KNOWN_POSITION, locPositionUfv);

        endHibernate();
        startHibernateAtYard1111();


        assertTotalTzBlocksForStowageBlock(asc01, TZBlockAssociationEnum.COLHIGH, 1);
        assertTotalTzBlocksForStowageBlock(asc01, TZBlockAssociationEnum.ROWHIGH, 1);


        ControlTestUtils.findOrCreateCheZone(testData.getFetchChe1(), new BlockRange(c110, 1, 1, 1, 20, 0, 0));


        // Give the AHT Pool to the POW of the Twin loader.
        testData.getCarryChe().getChePool().getPrimaryKey();

        PointOfWork pow = testData.getCarryWi1().getWiWorkQueue().getWqPowViaWorkShift();
        pow.setPointofworkOwnerPool(testData.getCarryChe().getChePool());
        pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);



        endHibernate();

        // Do not exclude CHEs from a different block when scheduling.
        AscTestConfigurationProvider configProvider = new AscTestConfigurationProvider(AscTestUtils.getDefaultAscidConfigProvider());
        // The finder component is changed on a provider built from the default, and that provider
        // is passed explicitly to the scheduler. The other tests run with the default
        // configuration.
        AscCheFinderComponent finderComponent = configProvider.findComponent(AscCheFinderComponent.class);
        finderComponent.setExcludeCheFromDifferentBlock(false);

        ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), asc01.getAbnGkey(), configProvider);

        startHibernateAtYard1111();

        IAscMoveManager ascMoveManager = (IAscMoveManager)Roastery.getBean("ascMoveManager");
        // There is a preferred TP for this WA.
        AscMove ascMove = ascMoveManager.findMoveByWorkInstruction(testData.getCarryWi1().getWiGkey());
        YardStack preselectedTP = YardStack.hydrate(ascMove.getAscmoveDestYardStackGkey());
        AbstractBin tzBlock = preselectedTP.findAncestorBinAtLevel(2L);
        // Here the TZ block is compared as an entity rather than by name.
        assertEquals(c110, tzBlock);


        endHibernate();


    }


    /**
     * Counts TZ associations of one kind that reference the given block. The failure message names
     * the block so a miscount shows which block is affected.
     */
    private void assertTotalTzBlocksForStowageBlock(StackBlock inAscBlock, TZBlockAssociationEnum inBlockAssociationEnum, int inTotal) {
        @SuppressWarnings("unchecked")
        List<TransferZoneAssociation> transferZoneAssociations = TransferZoneAssociation.findAllTransferZoneAssociationsReferencingBin(inAscBlock, inBlockAssociationEnum);
        assertEquals("Number of Side Tz's for Block " + inAscBlock.getAbnName(), inTotal, transferZoneAssociations.size());
    }




}
