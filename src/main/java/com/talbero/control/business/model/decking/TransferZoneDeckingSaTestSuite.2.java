package com.talbero.control.business.model.decking;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DeckingDetailsFieldsEnum;
import com.talbero.inventory.business.atoms.DeckingTypeEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.DeckingHistory;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.optimization.portal.queueing.QueueingModel;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;

/**
 * End-of-transfer-zone decking test for outbound vessel loads. Each pt.invoke runs in its own
 * transaction and must leave no messages. State that later steps need is carried between
 * transactions as primary keys and reloaded, not held as entities.
 */
public class TransferZoneDeckingSaTestSuite extends BaseTzDeckingTestCase {
    private static final Logger LOGGER = Logger.getLogger(TransferZoneDeckingSaTestSuite.class);

    /**
     * Primary keys of the load work instructions. Each later transaction reloads its instruction
     * through _hibernateApi.
     */
    private Long _wiKey1;
    private Long _wiKey2;
    private Long _wiKey4;
    private Long _wiKey6;
    private Long _wiKey7;

    /**
     * Key of the reposition work assignment whose destination is tpForDriveInstruction. Later
     * steps switch it between ABORTED and ACCEPTED.
     */
    private Long    _waDestPosKey;

    /**
     * Primitive longs filled by unboxing the (Long) primary key casts, so a null key would throw
     * at assignment.
     */
    private long    _che4Key;
    private long    _che6Key;

    /**
     * Unit visit keys and planned to-positions of the twinned pair. They are used to build the
     * CheUnitAssignments in later transactions.
     */
    private Long _uyvGkey8;
    private Long _uyvGkey9;
    private LocPosition   _locPos8;
    private LocPosition   _locPos9;
    /**
     * From-position of the first carry instruction in the synchronous run. The decking history
     * record for unit 8 is checked against it.
     */
    private LocPosition   _carryWiFromPos;

    /**
     * Built in one transaction and reused unchanged in the next, so the second lookup must return
     * the same source TPs.
     */
    private CheUnitAssignment _cheUnitAssignment1;
    private CheUnitAssignment _cheUnitAssignment2;

    /**
     * Walks TP selection through a series of yard states: no solution, first TP, blocked TP,
     * avoided stack, restricted rows and columns, timed synchronous requests, and twinned carry
     * assignments. It ends by checking the persisted decking details.
     */
    public void testCreateOutboundEndTransferZoneWorkInstruction() throws Exception {
        final String equipmentId1 = "TEST0I01";
        final String equipmentId2 = "TEST0I02";
        final String equipmentId4 = "TEST0I04";
        final String equipmentId6 = "TEST0I06";
        final String equipmentId7 = "TEST0I07";
        final String equipmentId8 = "TEST0I08";
        final String equipmentId9 = "TEST0I09";
        final String equipmentIdOther1 = "TEST0IT1";
        final String equipmentIdOther2 = "TEST0IT2";
        final String equipmentIdOther3 = "TEST0IT3";

        // Holder for the two blocks, because the anonymous callbacks can only capture final
        // locals. The fields are filled inside the first transaction.
        final DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

        final long[] plannedToTzColumns = {1, 1};
        final long[] posAtTzColumns = {1};

        try {
            // A BizViolation caught inside a callback is only logged. A failed setup therefore
            // shows up as a later assertion or a NullPointerException, not at the step that
            // failed.
            PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    // ASC
                    blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ICMP", YardTestUtils.getDefaultAscBlockFieldChanges());
                    // Wheeled TZ
                    blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WI", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

                    // The association is created only when none exists, so reruns reuse it.
                    // Existing associations of the ASC block are purged first so only the ROWHIGH
                    // one remains.
                    TransferZoneAssociation tza = TransferZoneAssociation.findTzAssociationForStowBlock(blTzPair._ascBlock, TZBlockAssociationEnum.ROWHIGH);
                    if (tza == null) {
                        YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock);
                        // The Java assert runs only with assertions enabled. Without them a
                        // missing level-1 ancestor reaches findOrCreateTransferZoneAssociation as
                        // null.
                        YardBinModel yardModel = (YardBinModel) blTzPair._ascBlock.findAncestorBinAtLevel(1);
                        assert yardModel != null;
                        TransferZoneAssociation.findOrCreateTransferZoneAssociation(yardModel, blTzPair._ascBlock, blTzPair._tzBlock, null,
                                TZBlockAssociationEnum.ROWHIGH, 0, 0);
                    }
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 1", msg.containsMessage());

            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    // Stack statuses for the TZ block are initialised and committed before the WS
                    // move-kind flag and the rack statuses are set in later transactions.
                    ControlTestUtils.initializeStackStatusForBlock("WI");
                    setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 2", msg.containsMessage());

            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    setTPRackStatusesForEndTZDecking("WI");
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 3", msg.containsMessage());

            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
                        WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0I", false);
                        WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.02.82", _qcCheKey, "0012.1", equipmentId2, null, "0I", false);
                        WorkInstruction tzOtherWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0013.1", equipmentIdOther1, null, "0I", false);
                        WorkInstruction tzOtherWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.05.82", _qcCheKey, "0015.1", equipmentIdOther2, null, "0I", false);

                        WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.04.82", _qcCheKey, "0014.1", equipmentId4, null, "0I", false);
                        // loadWi7 shares ship slot 01.03.82 with tzOtherWi1 but has its own move
                        // and equipment.
                        WorkInstruction loadWi7 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.82", _qcCheKey, "0015.2", equipmentId7, null, "0I", false);

                        Container.findOrCreateContainer(equipmentId4, "4200", DataSourceEnum.TESTING);

                        assertNotNull(tzOtherWi1);
                        assertNotNull(tzOtherWi2);

                        // confirm that work instruction was created
                        assertNotNull(loadWi1);
                        assertNotNull(loadWi2);
                        assertNotNull(tzOtherWi1);
                        assertNotNull(loadWi4);
                        assertNotNull(loadWi7);

                        _wiKey4 = (Long) loadWi4.getPrimaryKey();
                        _wiKey7 = (Long) loadWi7.getPrimaryKey();

                        // Assign TP locations to the other WIs
                        tzOtherWi1.setFieldValue(MovesField.WI_POSITION, LocPosition.createYardPosition(ContextHelper.getThreadYard(), "WI0413.1", null, tzOtherWi1.getWiUfv().getBasicLength(), true));
                        tzOtherWi2.setFieldValue(MovesField.WI_POSITION, LocPosition.createYardPosition(ContextHelper.getThreadYard(), "WI0414.1", null, tzOtherWi1.getWiUfv().getBasicLength(), true));

                        tzOtherWi1.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
                        tzOtherWi1.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
                        tzOtherWi1.setFieldValue(MovesField.WI_MOVE_NUMBER, 1.0);
                        tzOtherWi1.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PLANNED);

                        tzOtherWi2.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
                        tzOtherWi2.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
                        // Physically dispatch tzOtherWi1
                        tzOtherWi1.setFieldValue(MovesField.WI_EC_STATE_ITV_DISPATCH, true);

                        _wiKey1 = (Long) loadWi1.getPrimaryKey();
                        _wiKey2 = (Long) loadWi2.getPrimaryKey();

                        // WS moves are turned off last, so the next transaction's request is
                        // expected to find no TP.
                        boolean allowWSMoves = false;
                        setWSMoveKindAllowedForTZ(blTzPair._tzBlock, allowWSMoves);
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 4", msg.containsMessage());

            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    WorkInstruction loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);

                    Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
                    List<WorkInstruction> tzWiList = null;
                    boolean caughtBizViol = false;
                    try {
                        // With WS moves disallowed, the call must throw TZWI_NO_SOLUTIONS_FOUND
                        // and leave tzWiList null. caughtBizViol proves the exception was actually
                        // raised.
                        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(Arrays.asList(loadWi1), null, updatedReservations,
                            0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
                    } catch (BizViolation e) {
                        assertEquals("TZWI_NO_SOLUTIONS_FOUND", e.getMessageKey().getKey());
                        caughtBizViol = true;
                    }
                    assertTrue(caughtBizViol);
                    assertNull(tzWiList);

                    // WS moves are re-enabled. Then the last three rows, from maxRow - 2 to
                    // maxRow, are invalidated in every column, plus the last column of the first
                    // row. With maxRow 7 that is rows 5, 6 and 7.
                    boolean allowWSMoves = true;
                    setWSMoveKindAllowedForTZ(blTzPair._tzBlock, allowWSMoves);
                    invalidateMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMaxRow() - 2L,
                        blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());
                    invalidateMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinRow(),
                        blTzPair._tzBlock.getMaxColumn(), blTzPair._tzBlock.getMaxColumn());
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 5", msg.containsMessage());

            // Aborted Destination Position is WI0411

            final String tpForDriveInstruction = "WI0411";
            final String tpForChe2LNP = "WI0412";
            final String tpForChe3LNP = "WI0413";
            final String tpForChe4LNP = "WI0414";
            final String tpForChe4LNPnew = "WI0454";
            final String tpForChe5LNP = "WI0455";
            final String tpForChe5LNPnew = "WI0432";

            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
                        Che che1 = ControlTestUtils.initLiftAgvChe("AGV01");
                        assertNotNull(che1);

                        LocPosition destPosForAgv = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpForDriveInstruction,
                            null, EquipBasicLengthEnum.BASIC20, false);
                        // The reposition to WI0411 is dispatched and then set to ABORTED in the
                        // same transaction, before its key is kept.
                        WorkAssignment waDestPos = BaseControlTestCase.getControlDispatcher().dispatchDriveInstruction(che1, destPosForAgv, DriveInstructionTypeEnum.REPOSITION);
                        assertNotNull(waDestPos);

                        Che che3 = ControlTestUtils.initAhtChe("AGV03", CheKindEnum.AGV);
                        assertNotNull(che3);
                        // che3 is reported at WI0413 and on its way to collect a container.
                        che3.setCheLastPosition(tpForChe3LNP);
                        che3.setCheLastKnownLocPos(LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpForChe3LNP, "", EquipBasicLengthEnum.BASIC20, true));
                        che3.setCheJobStepStateEnum(CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

                        waDestPos.setWorkassignmentStatusEnum(WaStatusEnum.ABORTED);
                        _waDestPosKey = (Long) waDestPos.getPrimaryKey();

                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 6", msg.containsMessage());

            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
                        WorkAssignment waDestPos = (WorkAssignment) _hibernateApi.load(WorkAssignment.class, _waDestPosKey);
                        assertEquals(WaStatusEnum.ABORTED, waDestPos.getWorkassignmentStatusEnum()); // aborted WI for destination
                        // load work instructions for TZ decking
                        WorkInstruction loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);

                        List<Serializable> avoidStackList = new ArrayList<Serializable>();
                        Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
                        // The avoid list is empty. No reservation may be updated, and the first TP
                        // WI0411 is expected even though an aborted assignment targets it.
                        List<WorkInstruction> tzWiList = findOrCreateTransferWorkInstructionDirectInvokerCall(Arrays.asList(loadWi1), null, updatedReservations,
                            0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, avoidStackList, null, null, null, null);
                        assertTrue(updatedReservations.isEmpty());

                        WorkInstruction tzWi = tzWiList.get(0);
                        // verify that the new work instruction is on the first TP
                        assertNotNull(tzWi);
                        assertNotNull(tzWi.getWiPosition());
                        assertNotNull(tzWi.getWiPosition().getPosBin());
                        assertEquals("WI0411.1", tzWi.getWiPosition().getPosSlot());

                        tzWi.getPrimaryKey();

                        waDestPos = (WorkAssignment) _hibernateApi.get(WorkAssignment.class, _waDestPosKey);
                        // The assignment is set back to ACCEPTED. Unit 1 is purged so the next
                        // transaction can recreate it under the same equipment id.
                        waDestPos.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED); // leave available for dispatch
                        InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 7", msg.containsMessage());

            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {

                        // The instruction is recreated with the same plan, and _wiKey1 is replaced
                        // because the old unit was purged.
                        WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0I", false);
                        _wiKey1 = (Long) loadWi1.getPrimaryKey();

                        WorkAssignment waDestPos = (WorkAssignment) _hibernateApi.get(WorkAssignment.class, _waDestPosKey);
                        waDestPos.setWorkassignmentStatusEnum(WaStatusEnum.ABORTED);

                        // che2 sits idle at WI0412, marked WORKING, with automatic dispatch
                        // suspended.
                        Che che2 = ControlTestUtils.initLiftAgvChe("AGV02");
                        che2.setCheLastPosition(tpForChe2LNP);
                        che2.setCheLastKnownLocPos(LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpForChe2LNP, "", EquipBasicLengthEnum.BASIC20, true));
                        che2.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
                        che2.setCheStatusEnum(CheStatusEnum.WORKING);
                        che2.setCheSuspendAutoDispatch(true);

                        assertTrue(CheStatusEnum.WORKING.equals(che2.getCheStatusEnum()));

                        // Column 1 of every TZ row gets a temporarily blocked status. This is what
                        // pushes the next choice off WI0411.
                        YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), 1, 1,
                            StackStatusUtils.getStatusCharsForTempBlocked("      D", true));

                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 8", msg.containsMessage());

            // Confirm that chosen stack is now bad and another is chosen.
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {

                        WorkAssignment waDestPos = (WorkAssignment) _hibernateApi.load(WorkAssignment.class, _waDestPosKey);
                        assertEquals(WaStatusEnum.ABORTED, waDestPos.getWorkassignmentStatusEnum()); // aborted WI for destination
                        // retrieve saved WI keys
                        WorkInstruction loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);
                        waDestPos = (WorkAssignment) _hibernateApi.load(WorkAssignment.class, _waDestPosKey);
                        assertEquals(WaStatusEnum.ABORTED, waDestPos.getWorkassignmentStatusEnum());
                        loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);

                        Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
                        // With column 1 blocked, WI0414.1 is expected instead of WI0411.1.
                        List<WorkInstruction> tzWiList = findOrCreateTransferWorkInstructionDirectInvokerCall(Arrays.asList(loadWi1), null, updatedReservations,
                            0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, new ArrayList<Serializable>(), null, null, null, null);
                        assertTrue(updatedReservations.isEmpty());

                        WorkInstruction tzWi = tzWiList.get(0);
                        // verify that the new work instruction is on the next TP due to blocked TP
                        assertNotNull(tzWi);
                        assertNotNull(tzWi.getWiPosition());
                        assertNotNull(tzWi.getWiPosition().getPosBin());
                        assertEquals("WI0414.1", tzWi.getWiPosition().getPosSlot());

                        waDestPos = (WorkAssignment) _hibernateApi.get(WorkAssignment.class, _waDestPosKey);
                        waDestPos.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED); // leave available for dispatch

                        // The column 1 block is removed so it does not affect the following steps.
                        YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), 1, 1);
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }

                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 9", msg.containsMessage());

            // Generate WI for the next TP while first WI (WI0411) is in progress
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {

                        WorkInstruction loadWi7 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey7);
                        Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
                        // loadWi7 is requested on its own, and WI0414.1 is expected again.
                        List<WorkInstruction> tzWiList = findOrCreateTransferWorkInstructionDirectInvokerCall(Arrays.asList(loadWi7), null, updatedReservations,
                            0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, new ArrayList<Serializable>(), null, null, null, null);
                        assertTrue(updatedReservations.isEmpty());

                        WorkInstruction tzWi = tzWiList.get(0);
                        // verify that the new work instruction is on the next TP (WI0414) due to in progress WI0411
                        assertNotNull(tzWi);
                        assertNotNull(tzWi.getWiPosition());
                        assertNotNull(tzWi.getWiPosition().getPosBin());
                        assertEquals("WI0414.1", tzWi.getWiPosition().getPosSlot());

                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 10", msg.containsMessage());

            // Allow vessel loads in column 2, invalidate move kinds at column 5 of the first row
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    // Column 2 is limited to vessel loads in every row. Column 5 of the first row
                    // is invalidated.
                    allowMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), 2, 2, Collections.singletonList(WiMoveKindEnum.VeslLoad));
                    invalidateMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinRow(), 5, 5);
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 11", msg.containsMessage());

            // Avoiding WI0414 leaves no solution
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {

                        // che4 is idle at WI0414. Its key is kept because a later step moves it.
                        Che che4 = ControlTestUtils.initAhtChe("AGV04", CheKindEnum.AGV);
                        assertNotNull(che4);
                        che4.setCheLastPosition(tpForChe4LNP);
                        che4.setCheLastKnownLocPos(LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpForChe4LNP, "", EquipBasicLengthEnum.BASIC20, true));
                        che4.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
                        _che4Key = (Long) che4.getPrimaryKey();

                        // The avoid list holds bin primary keys, not positions. Avoiding the
                        // WI0414 bin must leave no candidate.
                        LocPosition avoidPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpForChe4LNP, null, EquipBasicLengthEnum.BASIC20, true);
                        List<Serializable> avoidStackList = new ArrayList<Serializable>();
                        avoidStackList.add(avoidPos.getPosBin().getPrimaryKey());

                        WorkInstruction loadWi4 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey4);
                        List<WorkInstruction> tzWiList = null;
                        boolean caughtBizViol = false;
                        try {
                            tzWiList = findOrCreateTransferWorkInstructionDirectInvokerCall(Arrays.asList(loadWi4), null, new ArrayList<QueueJob>(),
                                0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, avoidStackList, null, null, null, null);

                        } catch (BizViolation e) {
                            assertEquals("TZWI_NO_SOLUTIONS_FOUND", e.getMessageKey().getKey());
                            caughtBizViol = true;
                        }
                        assertTrue(caughtBizViol);
                        // Either a null or an empty list is accepted alongside the expected
                        // TZWI_NO_SOLUTIONS_FOUND.
                        assertTrue(tzWiList == null || tzWiList.isEmpty());

                        // Vessel loads are allowed again at column 5 of the first row. This
                        // reopens the slot that the next transaction expects, WI0425.1.
                        allowMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMinRow(), 5, 5, Collections.singletonList(WiMoveKindEnum.VeslLoad));
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 12", msg.containsMessage());

            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {

                        WorkInstruction loadWi4 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey4);
                        Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
                        List<WorkInstruction> tzWiList = findOrCreateTransferWorkInstructionDirectInvokerCall(Arrays.asList(loadWi4), null, updatedReservations,
                            0, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, new ArrayList<Serializable>(), null, null, null, null);
                        assertTrue(updatedReservations.isEmpty());

                        WorkInstruction tzWi = tzWiList.get(0);
                        // verify that the new work instruction is on WI0425
                        assertNotNull(tzWi);
                        assertNotNull(tzWi.getWiPosition());
                        assertNotNull(tzWi.getWiPosition().getPosBin());
                        assertEquals("WI0425.1", tzWi.getWiPosition().getPosSlot());
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 13", msg.containsMessage());

            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    // Every TZ stack is invalidated, then only row maxRow - 2 is reopened for
                    // vessel loads. With maxRow 7 that leaves row 5. Rack statuses are reset
                    // afterwards.
                    invalidateMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());
                    allowMoveKindsForTzRange(blTzPair._tzBlock, blTzPair._tzBlock.getMaxRow() - 2L, blTzPair._tzBlock.getMaxRow() - 2L,
                        blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn(), Collections.singletonList(WiMoveKindEnum.VeslLoad));
                    setTPRackStatusesForEndTZDecking("WI");
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 14", msg.containsMessage());

            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {

                        WorkInstruction loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey2);
                        // This request uses the asynchronous transfer type. Only the bin name
                        // WI0434 is checked, not the slot.
                        List<WorkInstruction> tzWiList = findOrCreateTransferWorkInstructionDirectInvokerCall(Arrays.asList(loadWi2), null, new ArrayList<QueueJob>(),
                            0, QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, new ArrayList<Serializable>(), null, null, null, null);

                        WorkInstruction tzWi = tzWiList.get(0);
                        // verify that the new work instruction is on the next TP (WI0434)
                        assertNotNull(tzWi);
                        assertNotNull(tzWi.getWiPosition());
                        assertNotNull(tzWi.getWiPosition().getPosBin());
                        assertEquals("WI0434", tzWi.getWiPosition().getPosBin().getAbnName());
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 15", msg.containsMessage());

            // Clear Moves and Toggle Grouping Ability
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
                        // Obsoletable deletes are enabled before the ASC, move and history purges
                        // below.
                        _hibernateApi.setObsoletableDeleteEnabled(true);
                        ControlTestUtils.purgeAllAscs();
                        purgeMovesAndHistory();

                        // Set WS ASC Loads and Discharges to Allowed
                        setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

                        // Uses the ASC block stack at row index 1, column index 3, addressed as
                        // "<stack>.<tier 1>". An outbound reservation to WI0411 is arranged for
                        // AGV05 and ASCX0 with equipmentIdOther3.
                        YardSection sect = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._ascBlock, 1);
                        YardStack stk = YardStack.findYardStackFromSectionAndColumnIndex(sect, 3);
                        arrangeTPReservationForOutboundAGVandASC(blTzPair._ascBlock, blTzPair._tzBlock, stk.getAbnName() + "." + stk.getTierName(1L),
                            tpForDriveInstruction, equipmentIdOther3, "AGV05", "ASCX0");

                        setTPRackStatusesForWholeEndTZRow("WI", "04");
                        new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 60000L),
                            new Date(ArgoUtils.timeNowMillis() + 240000L));
                        // These three status edits combine. With minColumn 1, columns 3 to
                        // maxColumn are blocked, columns 4 and 5 are then cleared, and column 2 is
                        // blocked. That leaves columns 1, 4 and 5 open.
                        YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn() + 2, blTzPair._tzBlock.getMaxColumn(),
                            StackStatusUtils.getStatusCharsForTempBlocked("      D", true));

                        // loadWi6 is created while the column blocks are being rearranged. Only
                        // the final state is committed with it.
                        WorkInstruction loadWi6 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.04.83", _qcCheKey, "0014.2", equipmentId6, null, "0I", false);
                        assertNotNull(loadWi6);
                        _wiKey6 = (Long) loadWi6.getPrimaryKey();

                        YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), 4, 5);

                        YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), 2, 2,
                            StackStatusUtils.getStatusCharsForTempBlocked("      D", true));

                        // che4 moves to WI0454 and heads to drop a container. che5 is idle with
                        // last position WI0455 and last-known position WI0432.
                        Che che4 = (Che) _hibernateApi.load(Che.class, _che4Key);
                        che4.setCheLastKnownLocPos(LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpForChe4LNPnew, "", EquipBasicLengthEnum.BASIC20, true));
                        che4.setCheJobStepStateEnum(CheJobStepStateEnum.TOROWTODROPCNTR);

                        Che che5 = ControlTestUtils.initAhtChe("AGV05", CheKindEnum.AGV);
                        assertNotNull(che5);
                        che5.setCheLastPosition(tpForChe5LNP);
                        che5.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
                        che5.getPrimaryKey();
                        che5.setCheLastKnownLocPos(LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpForChe5LNPnew, "", EquipBasicLengthEnum.BASIC20, true));

                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 16", msg.containsMessage());

            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
                        WorkInstruction loadWi6 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey6);

                        // The window opens 60 000 ms from now and closes 240 000 ms from now, a
                        // span of three minutes. With a synchronous request, WI0415 is expected.
                        QueueTimeWindow timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 60000L),
                            new Date(ArgoUtils.timeNowMillis() + 240000L));
                        List<WorkInstruction> tzWiList = findOrCreateTransferWorkInstructionDirectInvokerCall(Arrays.asList(loadWi6), timeWindow, new ArrayList<QueueJob>(),
                            0, QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, new ArrayList<Serializable>(), null, null, null, null);

                        WorkInstruction tzWi = tzWiList.get(0);
                        // verify that the new work instruction is on the next TP (WI0415)
                        assertNotNull(tzWi);
                        assertNotNull(tzWi.getWiPosition());
                        assertNotNull(tzWi.getWiPosition().getPosBin());
                        assertEquals("WI0415", tzWi.getWiPosition().getPosBin().getAbnName());
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 17", msg.containsMessage());

            // Set up twinned load plans for two units
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
                        // Two loads are planned with forward doors and twinned. Their unit visit
                        // keys and to-positions are kept for the CheUnitAssignments.
                        WorkInstruction loadWi8 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.83", _qcCheKey, "0031.1", equipmentId8, null, "0I", false);
                        WorkInstruction loadWi9 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.03.83", _qcCheKey, "0032.1", equipmentId9, null, "0I", false);

                        assertNotNull(loadWi8);
                        assertNotNull(loadWi9);

                        loadWi8.updateWiDoorDirection(DoorDirectionEnum.FWD);
                        loadWi9.updateWiDoorDirection(DoorDirectionEnum.FWD);
                        ControlTestUtils.twinUpPlans(loadWi8, loadWi9);
                        _uyvGkey8 = (Long) loadWi8.getWiUyv().getPrimaryKey();
                        _uyvGkey9 = (Long) loadWi9.getWiUyv().getPrimaryKey();

                        Che che6 = ControlTestUtils.initLiftAgvChe("AGV06");
                        _che6Key = (Long) che6.getPrimaryKey();

                        _locPos8 = loadWi8.getWiToPosition();
                        _locPos9 = loadWi9.getWiToPosition();

                        setTPRackStatusesForWholeEndTZRow("WI", "04");
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 18", msg.containsMessage());

            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {

                        // Asynchronous requests for the twinned pair. Only the second assignment
                        // has its redecking preference set to NONE.
                        _cheUnitAssignment1 = new CheUnitAssignment(_uyvGkey8, _locPos8, QueueServerClass.getAsynchronousTransferTypeRequest(false));
                        _cheUnitAssignment2 = new CheUnitAssignment(_uyvGkey9, _locPos9, QueueServerClass.getAsynchronousTransferTypeRequest(false));

                        _cheUnitAssignment2.setTransferZoneRedeckingPreference(TransferZoneRedeckingPreference.NONE);

                        Che che6 = Che.hydrate(_che6Key);

                        // Check Carry-After and Carry-Before WI Found
                        WorkInstruction carryWi1 = _controlManager.findOrCreateWIForCheUnitAssignment(_cheUnitAssignment1, che6);
                        WorkInstruction carryWi2 = _controlManager.findOrCreateWIForCheUnitAssignment(_cheUnitAssignment2, che6);
                        // Carry instructions for the two units are expected to come from WI0435
                        // and WI0415.
                        assertEquals("WI0435", carryWi1.getWiFromPosition().getPosBin().getAbnName());
                        assertEquals("WI0415", carryWi2.getWiFromPosition().getPosBin().getAbnName());
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 19", msg.containsMessage());


            // The same assignments are resolved again for che6 in a new transaction and must give
            // the same bins. Decking history is then purged, so the records checked below come
            // only from the synchronous run.
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
                        Che che6 = Che.hydrate(_che6Key);

                        // Check Carry-After and Carry-Before WI Found
                        WorkInstruction carryWi1 = _controlManager.findOrCreateWIForCheUnitAssignment(_cheUnitAssignment1, che6);
                        WorkInstruction carryWi2 = _controlManager.findOrCreateWIForCheUnitAssignment(_cheUnitAssignment2, che6);
                        assertEquals("WI0435", carryWi1.getWiFromPosition().getPosBin().getAbnName());
                        assertEquals("WI0415", carryWi2.getWiFromPosition().getPosBin().getAbnName());


                        InventoryTestUtils.purgeAllDeckingHistoryRecords();
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 20", msg.containsMessage());

            // Repeat with synchronous transfer type requests
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
                        // Synchronous requests for the same units move the expected sources to
                        // WI0475 and WI0455.
                        _cheUnitAssignment1 = new CheUnitAssignment(_uyvGkey8, _locPos8, QueueServerClass.getSynchronousTransferTypeRequest(false));
                        _cheUnitAssignment2 = new CheUnitAssignment(_uyvGkey9, _locPos9, QueueServerClass.getSynchronousTransferTypeRequest(false));

                        _cheUnitAssignment2.setTransferZoneRedeckingPreference(TransferZoneRedeckingPreference.NONE);

                        Che che6 = Che.hydrate(_che6Key);

                        // Check Carry-After and Carry-Before WI Found
                        WorkInstruction carryWi1 = _controlManager.findOrCreateWIForCheUnitAssignment(_cheUnitAssignment1, che6);
                        WorkInstruction carryWi2 = _controlManager.findOrCreateWIForCheUnitAssignment(_cheUnitAssignment2, che6);
                        assertEquals("WI0475", carryWi1.getWiFromPosition().getPosBin().getAbnName());
                        assertEquals("WI0455", carryWi2.getWiFromPosition().getPosBin().getAbnName());

                        // Save TP for later comparison
                        _carryWiFromPos = carryWi1.getWiFromPosition();

                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 21", msg.containsMessage());

            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    boolean jsonDeserializationOk = false;
                    try {
                        // The first decking history record of unit 8 is used. Its details are a
                        // JSON object, read by Jackson into a plain Map.
                        List<DeckingHistory> historyList = DeckingHistory.findDeckingHistoryForUnit(_uyvGkey8);

                        DeckingHistory dhRecord = historyList.get(0);
                        String details = dhRecord.getDhDetails();

                        ObjectMapper reader = new ObjectMapper();
                        Map<String, Serializable> detailsMap = (Map) reader.readValue(details, Map.class);

                        // Verify the optimization urgency
                        String urgencyStr = (String) detailsMap.get(DeckingDetailsFieldsEnum.URGENCY.getKey());
                        // Map values are compared through toString, so the numeric type Jackson
                        // picks does not matter.
                        assertEquals("NON_URGENT", urgencyStr);

                        // Verify the TRAFFIC REGIMES
                        Map<String, String> trafficRegimesMap = (Map<String, String>) detailsMap.get(DeckingDetailsFieldsEnum.TRAFFIC_REGIMES.getKey());
                        assertEquals(QueueingModel.TrafficRegime.MEDIUM.toString(), trafficRegimesMap.get(QueueServerClass.getUndefinedTypeName()));
                        assertEquals(QueueingModel.TrafficRegime.MEDIUM.toString(), trafficRegimesMap.get(QueueServerClass.getAsynchronousTypeName()));
                        assertEquals(QueueingModel.TrafficRegime.MEDIUM.toString(), trafficRegimesMap.get(QueueServerClass.getSynchronousTypeName()));

                        // Verify the final penalty map
                        Map<String, Serializable> scoresMap = (Map<String, Serializable>) detailsMap.get(DeckingDetailsFieldsEnum.APPLIED_PENALTIES.getKey());
                        // The chosen slot has four entries, three penalties plus the total: 1 + 50
                        // + 14 = 65.
                        assertEquals(4, scoresMap.size());
                        assertNotNull(scoresMap.get("ASNCPR"));
                        assertEquals("1", scoresMap.get("ASNCPR").toString());
                        assertNotNull(scoresMap.get("TZCONG"));
                        assertEquals("50", scoresMap.get("TZCONG").toString());
                        assertNotNull(scoresMap.get("DISTML"));
                        assertEquals("14", scoresMap.get("DISTML").toString());
                        assertNotNull(scoresMap.get("Total Score"));
                        assertEquals("65", scoresMap.get("Total Score").toString());

                        // Alternative slots are keyed by the title key with the index 1 or 2
                        // appended. Their penalty maps use the same suffixes.
                        assertEquals("WI0454.1", detailsMap.get(DeckingDetailsFieldsEnum.ALTERNATIVE_SLOT_TITLE.getKey() + 1).toString());
                        assertEquals("WI0415.1", detailsMap.get(DeckingDetailsFieldsEnum.ALTERNATIVE_SLOT_TITLE.getKey() + 2).toString());

                        // Verify penalty map of the first alternative
                        Map<String, Serializable> scoresMap1 = (Map<String, Serializable>) detailsMap.get(DeckingDetailsFieldsEnum.ALTERNATIVE_SLOT_PENALTIES.getKey() + 1);
                        // The first alternative has five penalties plus the total: 3 + 1 + 14 +
                        // 100 + 50 = 168.
                        assertEquals(6, scoresMap1.size());
                        assertNotNull(scoresMap1.get("AGVAWY"));
                        assertEquals("3", scoresMap1.get("AGVAWY").toString());
                        assertNotNull(scoresMap1.get("ASNCPR"));
                        assertEquals("1", scoresMap1.get("ASNCPR").toString());
                        assertNotNull(scoresMap1.get("DISTML"));
                        assertEquals("14", scoresMap1.get("DISTML").toString());
                        assertNotNull(scoresMap1.get("PRTPOV"));
                        assertEquals("100", scoresMap1.get("PRTPOV").toString());
                        assertNotNull(scoresMap1.get("TZCONG"));
                        assertEquals("50", scoresMap1.get("TZCONG").toString());
                        assertNotNull(scoresMap1.get("Total Score"));
                        assertEquals("168", scoresMap1.get("Total Score").toString());

                        // Verify penalty map of the second alternative
                        Map<String, Serializable> scoresMap2 = (Map<String, Serializable>) detailsMap.get(DeckingDetailsFieldsEnum.ALTERNATIVE_SLOT_PENALTIES.getKey() + 2);
                        // The second alternative has three penalties plus the total: 14 + 500 + 50
                        // = 564. Both alternatives score above the chosen slot's 65.
                        assertEquals(4, scoresMap2.size());
                        assertNotNull(scoresMap2.get("DISTML"));
                        assertEquals("14", scoresMap2.get("DISTML").toString());
                        assertNotNull(scoresMap2.get("TTPOVR"));
                        assertEquals("500", scoresMap2.get("TTPOVR").toString());
                        assertNotNull(scoresMap2.get("TZCONG"));
                        assertEquals("50", scoresMap2.get("TZCONG").toString());
                        assertNotNull(scoresMap2.get("Total Score"));
                        assertEquals("564", scoresMap2.get("Total Score").toString());

                        jsonDeserializationOk = true;

                        // The flag is set before this check, so an IOException from here on does
                        // not fail the assertion in the catch.
                        DeckingTestUtils.assertDeckingHistoryRecordCreated(_uyvGkey8, DeckingTypeEnum.TZ_DECKING.getKey(), _carryWiFromPos);
                    } catch (IOException e) {
                        // A parse failure in readValue leaves the flag false, so this assertion
                        // fails.
                        assertTrue(jsonDeserializationOk);
                    }
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: 9", msg.containsMessage());

        } finally {
            // Cleanup runs in its own transaction after any outcome. It purges the units of all
            // ten equipment ids used above.
            PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId6);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId7);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId8);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId9);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentIdOther1);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentIdOther2);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentIdOther3);
                }
            });
            assertFalse("testCreateOutboundEndTransferZoneWorkInstruction: finally", msg.containsMessage());
        }
    }
}
