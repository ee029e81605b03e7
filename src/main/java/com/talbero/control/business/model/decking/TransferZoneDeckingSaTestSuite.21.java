package com.talbero.control.business.model.decking;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.extension.invocation.dynamiccode.IExtensionClassProvider;
import com.talbero.external.framework.util.ExtensionUtils;
import com.talbero.framework.extension.FrameworkExtensionTypes;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardPropertyKeys;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.decking.ITZDeckerBaseDataProvider;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import org.apache.log4j.Logger;

public class TransferZoneDeckingSaTestSuite extends BaseTzDeckingTestCase {


    private static final Logger LOGGER = Logger.getLogger(TransferZoneDeckingSaTestSuite.class);

    /**
     * Tests:
     * 1. With a red battery AGV at WI0411 and WI0411 set to charging, decking picks WI0411.1.
     * 2. Once that AGV is charging, decking finds no solution (TZWI_NO_SOLUTIONS_FOUND).
     * 3. With changed blocked rows and a yellow battery, decking picks WI0412.1.
     */
    public void testCreateOutboundEndTransferZoneWorkInstructionConsiderBatteryState() throws Exception {
        final String equipmentId1 = "TEST0I07";

        try {
            startHibernateAtYard1111();

            // Associate the WI transfer zone with the 0ICMP block on its high row side

            DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
            blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ICMP", YardTestUtils.getDefaultAscBlockFieldChanges());
            blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WI", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

            YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
            YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);

            // Commits the block association before stack statuses are set in a new session.
            endHibernate();
            startHibernateAtYard1111();

            ControlTestUtils.initializeStackStatusForBlock("WI");
            setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

            endHibernate();
            startHibernateAtYard1111();

            // Blocks positions 2 through 5 on every row of the transfer zone block, from min row
            // to max row, so decking can only choose from the positions left open.
            YardTestUtils.findOrCreateStackStatusForRange(
                    blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), 2L, 5L,
                    StackStatusUtils.getStatusCharsForTempBlocked("      D", true)
            );

            WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0015.2",
                    equipmentId1, null, "0I", Boolean.valueOf(false));
            assertNotNull(loadWi1);
            Serializable wiKey1= loadWi1.getPrimaryKey();

            endHibernate();

            startHibernateAtYard1111();

            String tpForChe1LNP = "WI0411";
            String tpForChe2LNP = "WI0412";

            Che che1 = ControlTestUtils.initAhtChe("AGVB01", CheKindEnum.AGV);
            assertNotNull(che1);
            che1.setCheLastPosition(tpForChe1LNP);
            che1.setCheLastKnownLocPos(LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpForChe1LNP, "", EquipBasicLengthEnum.BASIC20, true));
            che1.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
            che1.getPrimaryKey();

            Che che2 = ControlTestUtils.initAhtChe("AGVB02", CheKindEnum.AGV);
            assertNotNull(che2);
            che2.setCheLastPosition(tpForChe2LNP);
            che2.setCheLastKnownLocPos(LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpForChe2LNP, "", EquipBasicLengthEnum.BASIC20, true));
            che2.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);

            endHibernate();
            endHibernate();
            startHibernateAtYard1111();

            // The load is created again in this fresh session, and its key replaces the earlier
            // one so the later reload fetches this instance.
            loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0015.2",
                    equipmentId1, null, "0I", Boolean.valueOf(false));
            wiKey1= loadWi1.getPrimaryKey();

            // Re-hydrated because the earlier instance belongs to a session that has already
            // ended.
            che1 = Che.hydrate(che1.getPrimaryKey()); //NOSONAR
            che1.setCheEnergyStateEnum(BatteryStateEnum.RED);

            // Marks the AGV's own transfer point as a charging stack. With a red battery the
            // decker is expected to keep the AGV there, which is why WI0411.1 is asserted below.
            setStackStatusCharging(tpForChe1LNP);

            endHibernate();

            startHibernateAtYard1111();

            // Reloaded by key because the instance from the previous session cannot be used in
            // this one.
            loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey1);
            List <WorkInstruction> wiList = new ArrayList<>();
            List<QueueJob> updatedReservations = new ArrayList<>();
            wiList.add(loadWi1);

            // Every decking call in these tests passes the same arguments apart from the work
            // instruction list, so a change in outcome comes only from the yard and equipment
            // state.
            List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
                    wiList, null, updatedReservations, Integer.valueOf(0), QueueServerClass.getUndefinedTransferTypeRequest(),
                    null, false, TransferZoneRedeckingPreference.REFINE, null, QueueJob.JobUrgency.UNDEFINED);

            WorkInstruction tzWi = tzWiList.get(0);

            assertNotNull(tzWi);
            assertNotNull(tzWi.getWiPosition());
            assertNotNull(tzWi.getWiPosition().getPosBin());
            assertEquals("WI0411.1", tzWi.getWiPosition().getPosSlot());


            che1 = Che.hydrate(che1.getPrimaryKey());
            // Persisting the charging flag before the session ends is what makes the next decking
            // call find no solution.
            che1.setCheIsCharging(Boolean.TRUE);
            _hibernateApi.update(che1);

            endHibernate();
            startHibernateAtYard1111();

            loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0015.2",
                    equipmentId1, null, "0I", Boolean.valueOf(false));
            wiKey1= loadWi1.getPrimaryKey();

            endHibernate();
            startHibernateAtYard1111();

            loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey1);
            wiList.clear();
            wiList.add(loadWi1);


            // With the AGV charging, no transfer point is expected to be found
            boolean caughtBizViol = false;
            // The call must throw. The flag makes the test fail if it returns normally instead of
            // raising TZWI_NO_SOLUTIONS_FOUND.
            try {
                tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
                        wiList, null, updatedReservations, Integer.valueOf(0), QueueServerClass.getUndefinedTransferTypeRequest(),
                        null, false, TransferZoneRedeckingPreference.REFINE, null, QueueJob.JobUrgency.UNDEFINED);
            } catch (BizViolation e) {
                assertEquals("TZWI_NO_SOLUTIONS_FOUND", e.getMessageKey().getKey());
                caughtBizViol = true;
            }
            assertTrue(caughtBizViol);
            startHibernateAtYard1111();

            loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0015.2",
                    equipmentId1, null, "0I", Boolean.valueOf(false));
            wiKey1= loadWi1.getPrimaryKey();

            // Resets the block before re-blocking with a range that starts at 3 instead of 2, so
            // position 2 opens again for the third decking call.
            YardTestUtils.initializeStackStatusForBlock(blTzPair._tzBlock);

            YardTestUtils.findOrCreateStackStatusForRange(
                    blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), 3L, 5L,
                    StackStatusUtils.getStatusCharsForTempBlocked("      D", true)
            );

            che1 = Che.hydrate(che1.getPrimaryKey());
            // A yellow battery together with the reopened positions should move the choice to
            // WI0412.1, where the second AGV stands.
            che1.setCheEnergyStateEnum(BatteryStateEnum.YELLOW);
            _hibernateApi.update(che1);

            endHibernate();
            startHibernateAtYard1111();

            loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiKey1);
            wiList.clear();
            // Clears reservations collected by earlier calls so this call's output is checked from
            // an empty list.
            updatedReservations.clear();
            wiList.add(loadWi1);

            tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(
                    wiList, null, updatedReservations, Integer.valueOf(0), QueueServerClass.getUndefinedTransferTypeRequest(),
                    null, false, TransferZoneRedeckingPreference.REFINE, null, QueueJob.JobUrgency.UNDEFINED);

            tzWi = tzWiList.get(0);

            assertNotNull(tzWi);
            assertNotNull(tzWi.getWiPosition());
            assertNotNull(tzWi.getWiPosition().getPosBin());
            assertEquals("WI0412.1", tzWi.getWiPosition().getPosSlot());

            che1 = Che.hydrate(che1.getPrimaryKey());
            che1.setCheIsCharging(Boolean.TRUE);
            _hibernateApi.update(che1);

            endHibernate();

        } finally {
            // Runs in its own session so the unit is purged even when the test fails. A rerun then
            // creates it with fresh keys.
            startHibernateAtYard1111();
            InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
            endHibernate();
        }


    }

    /**
     * Checks that the transfer point of a load is kept when the AHT already stands at that transfer point.
     */
    public void testOutboundWorkInstructionsPositionNotChangedWhenAhtAlreadyAtTP() throws Exception {
        final String equipmentId1 = "TEST0A01";
        // Single-element arrays carry keys between the lambdas, because a lambda can only capture
        // effectively final locals.
        final Serializable[] qcCheKey = new Serializable[1];
        // Setting yard model
        sessionForYard1111().invokeRunnable(() -> {
            ControlTestUtils.purgeAllEcEvents();
            ControlTestUtils.purgeUnit(equipmentId1); // Assure that the test new units will be built with fresh unit keys

            Che qcChe = ControlTestUtils.initQcChe("QC011", "QC01TZ", false);
            qcCheKey[0] = qcChe.getPrimaryKey();

            DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

            blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", YardTestUtils.getDefaultAscBlockFieldChanges());
            blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WI", YardTestUtils.getDefaultStraddleTZBlockFieldChanges());

            YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
            YardBinModel yardModel = (YardBinModel)blTzPair._ascBlock.findAncestorBinAtLevel(1L);
            YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock,	TZBlockAssociationEnum.ROWHIGH);

            YardTestUtils.initializeStackStatusForBlock(blTzPair._tzBlock);
            setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
        }).throwIfError();

        final Serializable[] wiGkeys = new Serializable[1];

        sessionForYard1111().invokeRunnable(() -> {

            WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", qcCheKey[0], //$NON-NLS-1$ //$NON-NLS-2$
                    "0011.1", equipmentId1, null, "0A", Boolean.valueOf(true));
            assertNotNull(loadWi1);
            // The door direction is set on the load before decking reads it.
            loadWi1.updateWiDoorDirection(DoorDirectionEnum.EAST);
            wiGkeys[0] = loadWi1.getWiGkey();

        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
            Che theAht1 = ControlTestUtils.initLiftAgvChe("LOAD_AGV1");
            assertNotNull(theAht1);
            theAht1.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
            // Places the AHT on WI0411.1, the transfer point the test expects decking to leave
            // unchanged.
            LocPosition preferredTp1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "WI0411.1", null, EquipBasicLengthEnum.BASIC40, true);
            assertNotNull(preferredTp1);
            theAht1.setCheLastKnownLocPos(preferredTp1);

            WorkInstruction loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiGkeys[0]);

            // Binding the load to this AHT through a pending assignment before decking is the
            // precondition under test.
            WorkAssignment waPend1 = getWorkAssignmentManager().createPendingDispatchWorkAssignment(theAht1, WaMovePurposeEnum.ITV_RECEIVE);
            assertNotNull(waPend1);
            getControlManager().preDispatchUnitMoveToPendingAssignment(loadWi1, waPend1, JobExecutionOrderEnum.SINGLE, true,
                    TransferLocationEnum.NONE, QueueServerClass.getSynchronousTransferType(), TransferLocationEnum.NONE,
                    QueueServerClass.getUndefinedTransferTypeRequest());

        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiGkeys[0]);
            List<WorkInstruction> wiList = new ArrayList<>();
            wiList.add(loadWi1);
            List<QueueJob> updatedReservations = new ArrayList<>();

            LOGGER.debug("===== LOAD EE -> FF Block E TZ ROWHIGH ====="); //$NON-NLS-1$
            // Unlike the first test, no redecking preference is passed here.
            _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null,
                    updatedReservations, Integer.valueOf(0), QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);


            // No new reservations means decking kept the existing transfer point rather than
            // reserving a new one.
            assertTrue(updatedReservations.isEmpty());
        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction loadWi1 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wiGkeys[0]);
            // The pickup point of the unit's last work instruction must still be the stack where
            // the AHT already stands.
            assertEquals("WI0411", loadWi1.getWiUfv().getLastWorkInstruction().getWiFromPosition().getPosBin().getAbnName());

        }).throwIfError();


    }


    // Instantiates the base TZ decker data provider from the active extension of that name
    private ITZDeckerBaseDataProvider getBaseTZDeckerDataProvider() throws BizViolation {

        // Looks up the extension under the current user context. When none is active, a
        // BizViolation with NO_ACTIVE_EXTENSION is thrown instead of returning null.
        IExtension extension = ExtensionUtils.findExtension(
                ContextHelper.getThreadUserContext()
                , FrameworkExtensionTypes.BEAN_PROTOTYPE
                , "BaseTZDeckerDataProvider");
        if (extension != null) {
            IExtensionClassProvider extClassProvider = (IExtensionClassProvider) PortalApplicationContext.getBean("extensionClassProvider");
            return (ITZDeckerBaseDataProvider) extClassProvider.getExtensionClassInstance(extension);

        } else {
            throw BizViolation.create(YardPropertyKeys.NO_ACTIVE_EXTENSION, null, "BaseTZDeckerDataProvider");
        }

    }

    /**
     * Checks the work instruction chain of the carried unit. Before the first transfer, the carry
     * move starts in the transfer zone, the unit's next move goes into it, and the move after that
     * is the carry move. Otherwise the carry move ends in the transfer zone and is itself the
     * unit's next move.
     */
    private static void performAssertionForCheUnitAssignmentDecking(WorkInstruction inCarryWi, boolean inBeforeFirstTransfer, String inTzName) {
        // The zone is checked on the from-position before the first transfer and on the
        // to-position after it.
        LocPosition carryWiPosition = inBeforeFirstTransfer ? inCarryWi.getWiFromPosition() : inCarryWi.getWiToPosition();
        assertEquals(inTzName, carryWiPosition.getPosBin().getAbnName());

        UnitFacilityVisit ufv = inCarryWi.getWiUfv();
        WorkInstruction nextWi = ufv.getNextWorkInstruction();
        assertNotNull(nextWi);

        if (inBeforeFirstTransfer) {
            assertEquals(inTzName, nextWi.getWiToPosition().getPosBin().getAbnName());
        } else {
            assertEquals(inCarryWi, nextWi);
        }

        if (inBeforeFirstTransfer) {
            nextWi = nextWi.getNextWorkInstruction();
            assertEquals(inCarryWi, nextWi);
        }
    }

    /**
     * Sets the rack status on every row, but only in the first two columns. For example, with min
     * column 1 only columns 1 and 2 are marked.
     */
    private static void setTPRackStatusesForStraddleEndTZ(StackBlock inTZ) {
        for (long row = inTZ.getMinRow(); row <= inTZ.getMaxRow(); row++) {
            YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(inTZ, row);
            for (long col = inTZ.getMinColumn(); col <= (inTZ.getMinColumn() + 1); col++) {
                YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, col);
                String stackName = stack.getAbnName();

                StackStatus stackTPAsync = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(stackName));
                StackStatusUtils.updateRackStatus(stackTPAsync, true);
            }
        }
    }

    /**
     * Resets stack status on three fixed stacks so earlier side transfer zone decking leaves
     * nothing behind.
     */
    private static void purgeStackStatusesForSideTZDecking() {
        String stackName = "SA0411";
        AbstractBin stackToInitializeStackStatus = getYardBinFromBinName(stackName);
        YardTestUtils.initializeStackStatus(stackToInitializeStackStatus);

        stackName = "SA0431";
        stackToInitializeStackStatus = getYardBinFromBinName(stackName);
        YardTestUtils.initializeStackStatus(stackToInitializeStackStatus);

        stackName = "SA0451";
        stackToInitializeStackStatus = getYardBinFromBinName(stackName);
        YardTestUtils.initializeStackStatus(stackToInitializeStackStatus);

    }

    /**
     * Clears units from column 2 of the given row in the first block and from column 2 of row 21
     * in the other block.
     */
    private void purgeUnitsReferencingBins(StackBlock inTzBlock, StackBlock inTzBlockOther, int inTzRow) {
        YardSection sectionTZ = YardSection.findYardSectionFromBlockAndRowIndex(inTzBlock, inTzRow);
        YardStack stackTZ = YardStack.findYardStackFromSectionAndColumnIndex(sectionTZ, 2L);
        YardTestUtils.purgeUnitsReferencingBin(stackTZ);
        String posTZName = stackTZ.getAbnName() + "." + stackTZ.getTierName(Long.valueOf(1L));

        YardSection sectionTZOther = YardSection.findYardSectionFromBlockAndRowIndex(inTzBlockOther, 21L);
        YardStack stackTZOther = YardStack.findYardStackFromSectionAndColumnIndex(sectionTZOther, 2L);
        YardTestUtils.purgeUnitsReferencingBin(stackTZOther);

    }

    /**
     * Creates three inbound reservations. The first and third containers go through an AGV and an
     * ASC with different flags, and the second goes through an ASC only.
     */
    private void add3InboundTzReservations(StackBlock inAscBlock, StackBlock inTzBlock, StackBlock inTzBlockOther, int inTzRow) throws BizViolation {
        int numPlannedIntoOrFromTZ = 3;
        String[] cntrIds = new String[]{"TESTTOBL001", "TESTTZAC002", "TESTTOBL003"};

        YardSection sectionTZ = YardSection.findYardSectionFromBlockAndRowIndex(inTzBlock, inTzRow);
        YardStack stackTZ = YardStack.findYardStackFromSectionAndColumnIndex(sectionTZ, 2L);

        YardSection sectionTZOther = YardSection.findYardSectionFromBlockAndRowIndex(inTzBlockOther, 21L);
        YardStack stackTZOther = YardStack.findYardStackFromSectionAndColumnIndex(sectionTZOther, 2L);
        // Position names are built as stack name plus tier 1, so each reservation targets the
        // ground tier.
        String posTZNameOther = stackTZOther.getAbnName() + "." + stackTZOther.getTierName(Long.valueOf(1L));

        YardSection sectionAscBlk = YardSection.findYardSectionFromBlockAndRowIndex(inAscBlock, 3L);
        YardStack stackAscBlk = YardStack.findYardStackFromSectionAndColumnIndex(sectionAscBlk, 3L);
        String posAscBlkName = stackAscBlk.getAbnName() + "." + stackAscBlk.getTierName(Long.valueOf(1L));

        String posTZName = stackTZ.getAbnName() + "." + stackTZ.getTierName(Long.valueOf(1L));

        // Each AGV and ASC pair uses its own equipment names, so the reservations do not share
        // machines.
        arrangeTPReservationForInboundAGVandASC(inAscBlock, inTzBlock, posTZNameOther, posTZName, posAscBlkName, cntrIds[0], "AGV81", "ASC81", true, false);
        arrangeTPReservationForInboundAGVandASC(inAscBlock, inTzBlock, posTZNameOther, posTZName, posAscBlkName, cntrIds[2], "AGV82", "ASC82", false, false);
        arrangeTPReservationForInboundASC(inAscBlock, inTzBlock, posTZName, posAscBlkName, cntrIds[1], "ASC83");

    }

}
