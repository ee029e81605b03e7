package com.talbero.control.business.model.decking;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.OverridesField;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.JobStepProjectionRelationTypeEnum;
import com.talbero.argo.business.atoms.SectionLengthsAllowedEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.configuration.Config;
import com.talbero.framework.configuration.ConfigProvider;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * TZ decking tests against a set of ASC blocks with row-side and column-side transfer zones. The
 * suite uses its own yard model code and a setup flag shared across test instances.
 */
public class TransferZoneDeckingSaTestSuite extends BaseTzDeckingTestCase {

    private static final Logger LOGGER = Logger.getLogger(TransferZoneDeckingSaTestSuite.class);

    private Long _wiKey1;
    private Long _wiKey2;
    private Long _wiKey3;
    private Long _wiKey4;
    private Long _wiKey5;
    private Long _wiKey6;
    private Long _wiKey7;
    private Long _wiKey8;
    private Long _wiKey9;
    private Long _wiKey10;
    private Long _wiBypassedKey;
    private Long _wiSuspendKey;
    private Long _wiOtherKey;
    private Long _waAscKey;
    private Long _waAgv1Key;
    private Long _waAgv2Key;
    private Long _waDestPosKey;
    private long _che1Key;
    private long _che2Key;
    private long _che3Key;
    private long _che4Key;
    private long _che5Key;
    private long _che6Key;
    private long _che7Key;
    private long _cheAscKey;
    private Long _uyvGkey1;
    private Long _uyvGkey2;
    private Long _uyvGkey3;
    private Long _uyvGkey8;
    private Long _uyvGkey9;
    private Long _ufvGkey1;
    private Long _tzKey1;
    private Long _tzKey2;

    private Long _aStackKey;

    private Long _binKeyToDeckClose;


    private boolean _isTzDeckingTemporalModelOn;
    private LocPosition _locPosVessel;
    private LocPosition _locPos6;
    private LocPosition _locPos8;
    private LocPosition _locPos9;
    private LocPosition _carryWiFromPos;
    private CheUnitAssignment _cheUnitAssignment1;
    private CheUnitAssignment _cheUnitAssignment2;
    private QueueTimeWindow _timeWindow;

    private final AscTasks _ascTasks = new AscTasks();
    private final AgvTasks _agvTasks = new AgvTasks();


    private static final String TEST_TZ_DECKER_MODIFIED_PENALTIES_PROVIDER_FILE = "testdata/DeckingTest/TZDeckerModifiedPenaltiesProvider.groovy";
    private static final String DEFAULT_TZ_DECKER_MODIFIED_PENALTIES_PROVIDER_FILE = "extension/system/TZDeckerModifiedPenaltiesProvider.groovy";
    private static final String TZ_DECKER_MODIFIED_PENALTIES_PROVIDER_EXT_NAME = "TZDeckerModifiedPenaltiesProvider";

    private static final boolean ALLOW_TZ_DECKING_REFINEMENT = true;
    private static final boolean DISALLOW_TZ_DECKING_REFINEMENT = false;
    private static final boolean ALLOW_YARD_PATH_CHECK = true;
    private static final boolean DISALLOW_YARD_PATH_CHECK = false;
    private static final boolean AVOID_CURRENT_TP = true;

/**
 * Plans two Outbound moves from the ASC block into the Transfer Zone and one Inbound move from the Transfer Zone
 * into the ASC block, reserving the TPs for them.
 */
    private void addPlansToContainersForTZDeckingTest(String[] inUfvsIDs,
                                                      int inNumPlannedIntoOrFromTZ,
                                                      StackBlock inAscBlock,
                                                      StackBlock inTzBlock,
                                                      long inTZSectionRow,
                                                      String inAgvNamePrefix,
                                                      String inAscNamePrefix,
                                                      long[] inPlannedToTZColumns,
                                                      long[] inUfvAtTZColumns) throws BizViolation {

        // The three arrays below are always indexed 0 to 2, so inNumPlannedIntoOrFromTZ and
        // inUfvsIDs need at least three entries, inPlannedToTZColumns at least two and
        // inUfvAtTZColumns at least one. Any extra entries are never used.
        String[] posSlots = new String[inNumPlannedIntoOrFromTZ];
        YardSection sectionBlk = YardSection.findYardSectionFromBlockAndRowIndex(inAscBlock, 1l);
        YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(sectionBlk, 1l);
        // A slot name is the stack's abn name, a dot, then the name of tier 1. The two outbound
        // sources are columns 1 and 2 of row 1 in the ASC block.
        posSlots[0] = new StringBuilder(stack.getAbnName()).append(".").append(stack.getTierName(1l)).toString();

        stack = YardStack.findYardStackFromSectionAndColumnIndex(sectionBlk, 2l);
        posSlots[1] = new StringBuilder(stack.getAbnName()).append(".").append(stack.getTierName(1l)).toString();

        //This ufv is in Transfer Zone with a plan into the ASC block.
        YardSection sectionTZ = YardSection.findYardSectionFromBlockAndRowIndex(inTzBlock, inTZSectionRow);
        stack = YardStack.findYardStackFromSectionAndColumnIndex(sectionTZ, inUfvAtTZColumns[0]);
        posSlots[2] = new StringBuilder(stack.getAbnName()).append(".").append(stack.getTierName(1l)).toString();

        String[] plannedSlots = new String[inNumPlannedIntoOrFromTZ];
        stack = YardStack.findYardStackFromSectionAndColumnIndex(sectionTZ, inPlannedToTZColumns[0]);
        plannedSlots[0] = new StringBuilder(stack.getAbnName()).append(".").append(stack.getTierName(1l)).toString();

        stack = YardStack.findYardStackFromSectionAndColumnIndex(sectionTZ, inPlannedToTZColumns[1]);
        plannedSlots[1] = new StringBuilder(stack.getAbnName()).append(".").append(stack.getTierName(1l)).toString();

        // The inbound destination is column 3 of row 3 in the ASC block, at tier 1.
        sectionBlk = YardSection.findYardSectionFromBlockAndRowIndex(inAscBlock, 3l);
        stack = YardStack.findYardStackFromSectionAndColumnIndex(sectionBlk, 3l);
        plannedSlots[2] = new StringBuilder(stack.getAbnName()).append(".").append(stack.getTierName(1l)).toString();


        // CHE names are the prefix followed by 1, 2 and 3. A prefix of "AGV" gives AGV1 and AGV2,
        // and the ASCs get the ASC prefix with 1, 2 and 3.
        arrangeTPReservationForOutboundAGVandASC(inAscBlock, inTzBlock, posSlots[0], plannedSlots[0], inUfvsIDs[0], inAgvNamePrefix + 1, inAscNamePrefix + 1);
        arrangeTPReservationForOutboundAGVandASC(inAscBlock, inTzBlock, posSlots[1], plannedSlots[1], inUfvsIDs[1], inAgvNamePrefix + 2, inAscNamePrefix + 2);
        arrangeTPReservationForInboundASC(inAscBlock, inTzBlock, posSlots[2], plannedSlots[2], inUfvsIDs[2], inAscNamePrefix + 3);
    }

/**
 * Plans an Outbound move from the ASC block to the TP together with the vessel load from that TP, and ties the
 * AGV's wait at the row to the ASC's laden wait at the row.
 */
    private WorkInstruction arrangeTPReservationForOutboundAGVandASC(AbstractBlock inAscBlock,
                                                                     AbstractBlock inTzBlock,
                                                                     String inAscStackName,
                                                                     String inTPName,
                                                                     String inCntrID,
                                                                     String inAgvName, String inAscName) throws BizViolation {
        //Create a pair of Work instructions tied by a Work assignment...
        //Outbound WI
        WorkInstruction wi = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey , inAscStackName, inTPName, inCntrID, null, "", "");
        wi.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
        wi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);

        HibernateApi hibernateApi = HibernateApi.getInstance();
        // Flush so the imminent and definite flags set above are written before the load
        // instruction is created.
        hibernateApi.flush();

        assertNotNull("Work Instruction is not created", wi);
        assertTrue(wi.getWiIsImminentMove());

        // The load uses the same ufv and equipment id as the outbound move, and the TP as its
        // slot. The outbound move ends at the TP and the vessel load continues from it.
        WorkInstruction wiNext = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "030402", _qcCheKey, inTPName, wi.getWiUfv().getPrimaryEqId(), wi.getWiUfv(), "", false);

		wiNext.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
		wiNext.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
		hibernateApi.save(wiNext);

        Serializable wiKey = wi.getPrimaryKey();
        Serializable wiNextKey = wiNext.getPrimaryKey();
        // Reload both instructions by primary key after the save, so the move number updates below
        // act on the loaded instances.
        wi = (WorkInstruction) hibernateApi.load(WorkInstruction.class, wiKey);
        wiNext = (WorkInstruction) hibernateApi.load(WorkInstruction.class, wiNextKey);

        // The outbound move gets move number 1.0 first. The load move then takes the number from
        // calculateNewWiMoveNumberNext.
        wi.updateWiMoveNumber(1.0);
        wiNext.updateWiMoveNumber(wiNext.calculateNewWiMoveNumberNext());

        // Reload again after the move number updates, before the work assignments are created from
        // these instances.
        wi = (WorkInstruction) hibernateApi.load(WorkInstruction.class, wiKey);
        wiNext = (WorkInstruction) hibernateApi.load(WorkInstruction.class, wiNextKey);

        Che cheAgv1 = ControlTestUtils.initAhtChe(inAgvName, CheKindEnum.AGV);
        assertNotNull(cheAgv1);

        WorkAssignment waNext = findOrCreateWorkAssignment(cheAgv1, wiNext);
        assertNotNull(waNext);

        ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
        assertNotNull(chePool);

        PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);
        assertNotNull(pow);

        Che cheAsc1 = findOrCreateAscAssignZones(inAscName, chePool, pow, inAscBlock, inTzBlock, null);
        cheAsc1.setCheStatusEnum(CheStatusEnum.WORKING);
        assertNotNull(cheAsc1);

        WorkAssignment wa = findOrCreateWorkAssignment(cheAsc1, wi);
        assertNotNull(wa);

        // The step list for each assignment is given in execution order. LADENATROW and
        // ATROWTOCOLLECTCNTR must stay in these lists, or the lookups below find no projection to
        // relate.
        wa.setWorkassignmentJobType(CheInstructionTypeEnum.ASC_OUTBOUND);
        createDefaultJobStepProjections(wa,
                Arrays.asList(CheJobStepStateEnum.EMPTYTOROW, CheJobStepStateEnum.LADENTOROW,
                        CheJobStepStateEnum.LADENATROW, CheJobStepStateEnum.IDLE), 10, 5);

        waNext.setWorkassignmentJobType(CheInstructionTypeEnum.AGV_VSL_LOAD);
        createDefaultJobStepProjections(waNext,
                Arrays.asList(CheJobStepStateEnum.TOROWTOCOLLECTCNTR, CheJobStepStateEnum.ATROWTOCOLLECTCNTR,
                        CheJobStepStateEnum.TOSHIPTODROPCNTR, CheJobStepStateEnum.ATSHIPTODROPCNTR), 10, 5);

        // Flush so the projections just created are in the database before findJobStepProjection
        // looks them up by work assignment key below.
        hibernateApi.flush();

        JobStepProjection ascWaitStep = JobStepProjection.findJobStepProjection(wa.getPrimaryKey(), CheJobStepStateEnum.LADENATROW, JobExecutionOrderEnum.SINGLE);
        JobStepProjection agvWaitStep = JobStepProjection.findJobStepProjection(waNext.getPrimaryKey(), CheJobStepStateEnum.ATROWTOCOLLECTCNTR, JobExecutionOrderEnum.SINGLE);
        // The AGV's wait at the row to collect the container is related to the ASC's laden wait at
        // the row with relation type CONCURS. This is the tie between the two moves that the
        // method's doc comment describes.
        agvWaitStep.setFieldValue(ArgoField.JSP_RELATED_PROJECTION, ascWaitStep);
        agvWaitStep.setFieldValue(ArgoField.JSP_RELATION_TYPE, JobStepProjectionRelationTypeEnum.CONCURS);
        // Returns the outbound instruction, not the vessel load.
        return wi;
    }

    /**
     * Describes one occupant of a TP: the bin, its time window, the queue class of the AGV
     * instruction and whether the job is inbound.
     */
    static class TpOccupancyData {
        //Bin occupying the TP, Source TZ, OR Destination ASC.
        AbstractBin _aBin;

        QueueTimeWindow _aTimeWindow;

        //Inbound AGV work instruction queue class. From the point of view of the ACN, this is actually outbound!
        QueueServerClass _aServerClass;

        //This is only critical for case where the source bin has the inbound/outbound job playing a role.
        boolean _isInbound;

        TpOccupancyData(AbstractBin inBin,QueueTimeWindow inTimeWindow, QueueServerClass inServerClass, boolean inInbound) {
            _aBin = inBin;
            _aTimeWindow = inTimeWindow;
            _aServerClass = inServerClass;
            _isInbound = inInbound;
        }
    }

    @Override
    protected void createAllBlocksForTZDeckingTests() {
        // The base class blocks are created first. The blocks below are added to them, and the
        // layout at the end covers all of them.
        super.createAllBlocksForTZDeckingTests();

        DeckingTestUtils.findOrCreateAscBlocks("0CCMP", "WC", 3, 5, 2, 5, 21, false, TZBlockAssociationEnum.ROWHIGH, false);
        DeckingTestUtils.findOrCreateAscBlocks("0DCMP", "WD", 3, 5, 2, 5, 21, false, TZBlockAssociationEnum.ROWHIGH, false);
        DeckingTestUtils.findOrCreateAscBlocks("0ICMP", "WI", 3, 5, 4, 5, 21, false, TZBlockAssociationEnum.ROWHIGH, false);
        DeckingTestUtils.findOrCreateAscBlocks("0KCMP", "WK", 3, 5, 4, 5, 21, false, TZBlockAssociationEnum.ROWHIGH, false);
        DeckingTestUtils.findOrCreateAscBlocks("0LCMP", "WL", 3, 5, 4, 5, 21, false, TZBlockAssociationEnum.ROWHIGH, false);
        DeckingTestUtils.BlockTZPair blTzPair = DeckingTestUtils.findOrCreateAscBlocks("0GCMP", "WG", 3, 5, 4, 5, 21, false, TZBlockAssociationEnum.ROWHIGH, false);
        findOrCreateAdditionalTZ(blTzPair._ascBlock, "SG", 1, 9, 20, 1, TZBlockAssociationEnum.COLLOW);
        blTzPair = DeckingTestUtils.findOrCreateAscBlocks("0HCMP", "WH", 3, 5, 4, 5, 21, false, TZBlockAssociationEnum.ROWHIGH, false);
        findOrCreateAdditionalTZ(blTzPair._ascBlock, "SH", 1, 9, 20, 1, TZBlockAssociationEnum.COLLOW);

        // Block B differs from the others: its main TZ is on the low row side, a side TZ is on the
        // low column side and another TZ is on the high row side.
        blTzPair = DeckingTestUtils.findOrCreateAscBlocks("0BCMP", "WB", 3, 5, 4, 5, 21, false, TZBlockAssociationEnum.ROWLOW, false);
        findOrCreateAdditionalTZ(blTzPair._ascBlock, "SB", 1, 9, 20, 1, TZBlockAssociationEnum.COLLOW);
        //Add a further TZ on the high row side
        findOrCreateAdditionalTZ(blTzPair._ascBlock, "LB", 0, 1, 1, 8, TZBlockAssociationEnum.ROWHIGH);

        // Blocks A and N get their TZ on the high column side only, with no additional TZ.
        DeckingTestUtils.findOrCreateAscBlocks("0ACMP", "SA", 3, 5, 20, 1, 21, false, TZBlockAssociationEnum.COLHIGH, false);
        //Append M as well
        blTzPair =DeckingTestUtils.findOrCreateAscBlocks("0MCMP", "WM", 3, 5, 5, 4, 21, false, TZBlockAssociationEnum.ROWHIGH, true);
        findOrCreateAdditionalTZ(blTzPair._ascBlock, "SM", 1, 9, 20, 1, TZBlockAssociationEnum.COLLOW);

        //Append N as well
        DeckingTestUtils.findOrCreateAscBlocks("0NCMP", "SN", 3, 5, 20, 1, 21, false, TZBlockAssociationEnum.COLHIGH, false);


        // A failed yard layout is only logged, under the DeckingTestUtils logger, and does not
        // stop the block setup.
        try {
            ControlTestUtils.layoutYard();
        } catch (BizViolation bizViolation) {
            Logger.getLogger(DeckingTestUtils.class.getName()).error(bizViolation.getMessage());
        }

    }

    /**
     * Marks the TP stack temporarily blocked, with "Testing" as the reason, so the TP counts as
     * occupied.
     */
    private static void markSideTzTpAsOccupied(@NotNull final String inTpSlotName) {
        StackStatus stackTPAsync = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(inTpSlotName));
        StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), stackTPAsync.getStackstatusBin(), "Testing");
    }


    /**
     * Purges units for each equipment id in order. An empty list does nothing.
     */
    private void purgeUnitsByEquipId(@NotNull final List<String> inEquipIds) {
        for (String equipId : inEquipIds) {
            InventoryTestUtils.purgeUnitsByEqId(equipId);
        }
    }

    /**
     * Sets ACNSN_LENGTHS_ALLOWED on every section of the block. A block with no sections is left
     * unchanged.
     */
    private void updateSectionsLengthForBlock(@NotNull Long inBlockGkey, @NotNull SectionLengthsAllowedEnum inInAny) {
        List<YardSection> sections = YardSection.findAllYardSectionsFromBlockGkey(inBlockGkey);
        for (YardSection section : sections) {
            section.setFieldValue(OverridesField.ACNSN_LENGTHS_ALLOWED, inInAny);
        }
    }

    /**
     * Runs purgeStackStatusesForSideTZDecking first, then sets the rack status on four TPs of
     * block SA: SA0711, SA0731, SA0751 and SA0771.
     */
    private static void setTPRackStatusesForSideTZDecking() {

        purgeStackStatusesForSideTZDecking();

         String stackName = "SA0711";
         StackStatus stackTPAsync = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(stackName));
         StackStatusUtils.updateRackStatus(stackTPAsync, true);

        stackName = "SA0731";
        stackTPAsync = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(stackName));
        StackStatusUtils.updateRackStatus(stackTPAsync, true);

        stackName = "SA0751";
        stackTPAsync = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(stackName));
        StackStatusUtils.updateRackStatus(stackTPAsync, true);

        stackName = "SA0771";
        stackTPAsync = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(stackName));
        StackStatusUtils.updateRackStatus(stackTPAsync, true);


    }

    private void setStackStatusCharging(@NotNull String inStackName) {
        StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(inStackName));
        assertNotNull(stackStatus);
        // Nine spaces then 'C', so 'C' sits at index 9 of the status chars and every earlier
        // position is blank.
        stackStatus.setStackstatusStatusChars("         C");
    }

    @Override
    public void setSetting(Config inConfig, Object inValue) {
        ConfigProvider cp = (ConfigProvider) Roastery.getBean("configProvider");
        UserContext userContext = ContextHelper.getThreadUserContext();
        ScopeCoordinates scopeCoordinates = userContext.getScopeCoordinate();
        long scope = scopeCoordinates.getMaxScopeLevel();
        // Settings are persisted at the highest scope level of the current user context. The level
        // is narrowed to int so it can index the scope coordinates.
        Serializable scopeGkey = scopeCoordinates.getScopeLevelCoord((int) scope);
        cp.persistConfigSetting(userContext, inConfig, inValue, scope, scopeGkey);
    }

    // override this to indicate that a root transaction (test method) was executed, and therefore setup is not needed
    @Override
    protected boolean isSetupInvoked() {
        // Reports the shared static flag rather than per-instance state.
        return _setupInvokedForSinglesTest;
    }

    // needed to track if the setup ran (if so, setRollbackOnly cannot be called)
    @Override
    protected void setSetupInvoked(boolean inSetupInvoked) {
        _setupInvokedForSinglesTest = inSetupInvoked;
    }

    /**
     * Static, so the flag is shared by every instance of this suite in the JVM and outlives the
     * instance of any single test method.
     */
    private static boolean _setupInvokedForSinglesTest = false;

    @Override
    protected String getYardModelCode() {
        return YARD_MODEL_CODE;
    }

    private static final String YARD_MODEL_CODE = "89750";
}
