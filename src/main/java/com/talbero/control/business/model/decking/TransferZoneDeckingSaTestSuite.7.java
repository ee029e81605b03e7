package com.talbero.control.business.model.decking;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.yard.business.YardTestUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import junit.framework.TestCase;
import org.apache.log4j.Logger;

/**
 * Tests decking onto the wheeled side transfer block SA from the ASC block 0ACMP. Each step runs
 * in its own transaction and passes state to the next through stored primary keys.
 */
public class TransferZoneDeckingSaTestSuite extends BaseTzDeckingTestCase {
    private static final Logger LOGGER = Logger.getLogger(TransferZoneDeckingSaTestSuite.class);

    /**
     * Requests a transfer instruction for one load at a time and checks the bin chosen. It also
     * checks the cases where no bin may be found: the first request, and the requests made after
     * rows of the transfer block are blocked.
     */
    public void testCreateOutboundSideTransferZoneWorkInstruction() throws Exception {
        final String equipmentId1 = "TEST0A01";
        final String equipmentId2 = "TEST0A02";
        final String equipmentId3 = "TEST0A03";
        final String equipmentId4 = "TEST0A04"; //T20
        final String equipmentId5 = "TEST0A05";
        final String equipmentId6 = "TEST0A06";
        final String equipmentId7 = "TEST0A07";
        final String equipmentId8 = "TEST0A08";
        final String equipmentId9 = "TEST0A09";
        final String equipmentIdOther = "TEST0A0X";


        // The holder is final so that the setup callback can store both blocks in it. Later steps
        // read the transfer block's row and column limits through it.
        final DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
        // The finally block purges every unit even when an assertion fails partway through.
        try { // finally
            // Units are purged here and again in the finally block, since an error could happen anywhere along the way.
            PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {

                    // clear out any previous units
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId5);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId6);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId7);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId8);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId9);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentIdOther);
                }
            });
            // Each step asserts that its transaction recorded no messages, so any error collected
            // during a step fails the test at that point.
            assertFalse("testCreateOutboundSideTransferZoneWorkInstruction: 1", msg.containsMessage());

            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    // Set settings on the yard
                    InventoryTestUtils.setTestCheWeightLimitsSettingForTest(
                            InventoryTestUtils.getTestSettingsForCheWeightLimits());
                    // Blocks
                    blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", YardTestUtils.getDefaultAscBlockFieldChanges());

                    // make the wheeled transfer zone block "SA"
                    blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("SA", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
                }
            });
            assertFalse("testCreateOutboundSideTransferZoneWorkInstruction: 2", msg.containsMessage());

            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
                        WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                                _vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0A", Boolean.FALSE);
                        WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                                _vesselVisitKey, "01.01.82", _qcCheKey, "0011.2", equipmentId2, null, "0A", Boolean.FALSE);

                        WorkInstruction loadWi3 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                                _vesselVisitKey, "01.01.82", _qcCheKey, "0012.1", equipmentId3, null, "0A", Boolean.FALSE);
                        WorkInstruction loadWi4 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                                _vesselVisitKey, "01.01.82", _qcCheKey, "0012.2", equipmentId4, null, "0A", Boolean.FALSE);

                        WorkInstruction loadWi5 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                                _vesselVisitKey, "01.01.82", _qcCheKey, "0013.1", equipmentId5, null, "0A", Boolean.FALSE);
                        WorkInstruction loadWi6 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                                _vesselVisitKey, "01.01.82", _qcCheKey, "0013.2", equipmentId6, null, "0A", Boolean.FALSE);

                        WorkInstruction loadWi7 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                                _vesselVisitKey, "01.01.82", _qcCheKey, "0014.1", equipmentId7, null, "0A", Boolean.FALSE);
                        WorkInstruction loadWi8 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                                _vesselVisitKey, "01.01.82", _qcCheKey, "0014.2", equipmentId8, null, "0A", Boolean.FALSE);

                        WorkInstruction loadWi9 = DeckingTestUtils.createLoadWorkInstructionForDecking(
                                _vesselVisitKey, "01.01.82", _qcCheKey, "0015.1", equipmentId9, null, "0A", Boolean.FALSE);

                        // Some other types of filler containers
                        Container.findOrCreateContainer(equipmentId4, "T20", DataSourceEnum.TESTING); //T20
                        // These weights are compared against the weight limit settings applied
                        // during block setup, when the AGV is passed to the request.
                        loadWi5.getWiUfv().getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("31000.0"));
                        loadWi6.getWiUfv().getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("9000.0"));
                        // The 4200 type gives the eighth unit a different container type. It is
                        // used only in the steps where no solution is expected.
                        Container.findOrCreateContainer(equipmentId8, "4200", DataSourceEnum.TESTING);

                        // the bin of the first load's yard position is the reference for decking
                        _binKeyToDeckClose = (Long)loadWi1.getWiUfv().getUfvLastKnownPosition().getPosBin().getPrimaryKey();

                        assertNotNull(loadWi1);
                        assertNotNull(loadWi2);
                        assertNotNull(loadWi3);
                        assertNotNull(loadWi4);
                        assertNotNull(loadWi5);
                        assertNotNull(loadWi6);
                        assertNotNull(loadWi7);
                        assertNotNull(loadWi8);
                        assertNotNull(loadWi9);

                        // Entities from one transaction are not reused in the next one. Only
                        // primary keys are kept, and each later step reloads what it needs by key.
                        _wiKey1 = (Long)loadWi1.getPrimaryKey();
                        _wiKey2 = (Long)loadWi2.getPrimaryKey();
                        _wiKey3 = (Long)loadWi3.getPrimaryKey();
                        _wiKey4 = (Long)loadWi4.getPrimaryKey();
                        _wiKey5 = (Long)loadWi5.getPrimaryKey();
                        _wiKey6 = (Long)loadWi6.getPrimaryKey();
                        _wiKey7 = (Long)loadWi7.getPrimaryKey();
                        _wiKey8 = (Long)loadWi8.getPrimaryKey();

                        // The AGV is created here once and used by key in the weight and
                        // out-of-service steps.
                        Che theAGV = ControlTestUtils.initLiftAgvChe("AGVFORLIFT");
                        _che1Key = (Long)theAGV.getPrimaryKey();
                        assertNotNull(theAGV);
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundSideTransferZoneWorkInstruction 3", msg.containsMessage());

            // first test, make sure that the request built with true finds no solution
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    {
                        // The instruction is reloaded by key in this transaction rather than
                        // reusing the object from the setup transaction.
                        WorkInstruction loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);
                        List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
                        wiList.add(loadWi1);
                        Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
                        List<WorkInstruction> tzWiList = null;
                        boolean caughtBizViol = false;
                        try {
                            // The boolean given to the request builder is what separates this
                            // expected failure from the successful requests that follow, which
                            // pass false.
                            tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations,
                                    _binKeyToDeckClose,
                                    QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);

                        } catch (BizViolation e) {
                            assertEquals("TZWI_NO_SOLUTIONS_FOUND", e.getMessageKey().getKey());
                            caughtBizViol = true;
                        }
                        assertTrue(caughtBizViol);
                        assertNull(tzWiList);
                        // A request that finds no solution must leave the reservation collection
                        // untouched.
                        assertTrue(updatedReservations.isEmpty());
                    }
                }
            });
            assertFalse("testCreateOutboundSideTransferZoneWorkInstruction 4", msg.containsMessage());

            // This list is shared by all the later callbacks, so it is final and declared outside
            // them. Each step clears it before its call, so the isEmpty check covers only that
            // step's request.
            final List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
                        WorkInstruction loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);
                        List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(loadWi1), null, updatedReservations,
                                _binKeyToDeckClose,
                                QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
                        assertTrue(updatedReservations.isEmpty());
                        WorkInstruction tzWi = tzWiList.get(0);
                        String wiPos = tzWi.getWiPosition().getPosBin().getAbnName();
                        assertEquals("SA0731", wiPos);
                        assertNotNull(tzWi);
                        assertNotNull(tzWi.getWiPosition());
                        assertNotNull(tzWi.getWiPosition().getPosBin());

                        // Rack statuses are changed only after the first transfer instruction is
                        // made, so SA0731 for the first unit was reached without them, and every
                        // later expectation depends on them.
                        setTPRackStatusesForSideTZDecking();

                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundSideTransferZoneWorkInstruction 3", msg.containsMessage());

            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
                        WorkInstruction loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey2);
                        updatedReservations.clear();
                        List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(loadWi2), null, updatedReservations,
                                _binKeyToDeckClose,
                                QueueServerClass.getSynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
                        assertTrue(updatedReservations.isEmpty());
                        WorkInstruction tzWi = tzWiList.get(0);
                        String wiPos = tzWi.getWiPosition().getPosBin().getAbnName();
                        assertEquals("SA0691", wiPos);
                        assertNotNull(tzWi);
                        assertNotNull(tzWi.getWiPosition());
                        assertNotNull(tzWi.getWiPosition().getPosBin());
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundSideTransferZoneWorkInstruction 5", msg.containsMessage());

            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
                        WorkInstruction loadWi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey3);
                        updatedReservations.clear();
                        List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(loadWi3), null, updatedReservations,
                                _binKeyToDeckClose,
                                QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
                        assertTrue(updatedReservations.isEmpty());
                        WorkInstruction tzWi = tzWiList.get(0);
                        String wiPos = tzWi.getWiPosition().getPosBin().getAbnName();
                        // The expected bins alternate between SA0731 and SA0691 because each
                        // request sees the transfer instructions and rack statuses committed by
                        // the steps before it. Reordering or removing a step changes every
                        // expectation after it.
                        assertEquals("SA0731", wiPos);
                        assertNotNull(tzWi);
                        assertNotNull(tzWi.getWiPosition());
                        assertNotNull(tzWi.getWiPosition().getPosBin());
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundSideTransferZoneWorkInstruction 6", msg.containsMessage());

            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
                        updatedReservations.clear();
                        WorkInstruction loadWi4 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey4);
                        List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(loadWi4), null, updatedReservations,
                                _binKeyToDeckClose,
                                QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
                        assertTrue(updatedReservations.isEmpty());
                        WorkInstruction tzWi = tzWiList.get(0);
                        String wiPos = tzWi.getWiPosition().getPosBin().getAbnName();
                        assertEquals("SA0691", wiPos);
                        assertNotNull(tzWi);
                        assertNotNull(tzWi.getWiPosition());
                        assertNotNull(tzWi.getWiPosition().getPosBin());
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundSideTransferZoneWorkInstruction 7", msg.containsMessage());

            // unit weighted at 31000 kg, decked with the AGV given
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
                        updatedReservations.clear();
                        WorkInstruction loadWi5 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey5);
                        // The AGV is hydrated again in each transaction from its stored key.
                        Che theAGV = Che.hydrate(_che1Key);
                        final List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(loadWi5), null, updatedReservations,
                                _binKeyToDeckClose,
                                QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, theAGV, QueueJob.JobUrgency.UNDEFINED);
                        assertTrue(updatedReservations.isEmpty());
                        WorkInstruction tzWi = tzWiList.get(0);
                        String wiPos = tzWi.getWiPosition().getPosBin().getAbnName();
                        // The 31000 kg unit and the 9000 kg unit below get different bins with the
                        // same AGV. The weight limit settings made during block setup decide this,
                        // so changing them or the weights moves these expectations.
                        assertEquals("SA0691", wiPos);
                        assertNotNull(tzWi);
                        assertNotNull(tzWi.getWiPosition());
                        assertNotNull(tzWi.getWiPosition().getPosBin());
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundSideTransferZoneWorkInstruction 8", msg.containsMessage());

            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
                        updatedReservations.clear();
                        WorkInstruction loadWi6 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey6);
                        Che theAGV = Che.hydrate(_che1Key);
                        List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(loadWi6), null, updatedReservations,
                                _binKeyToDeckClose,
                                QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, theAGV, QueueJob.JobUrgency.UNDEFINED);
                        assertTrue(updatedReservations.isEmpty());
                        WorkInstruction tzWi = tzWiList.get(0);
                        String wiPos = tzWi.getWiPosition().getPosBin().getAbnName();
                        assertEquals("SA0731", wiPos);
                        assertNotNull(tzWi);
                        assertNotNull(tzWi.getWiPosition());
                        assertNotNull(tzWi.getWiPosition().getPosBin());
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundSideTransferZoneWorkInstruction 9", msg.containsMessage());

            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    Che theAGV = Che.hydrate(_che1Key);
                    // The status change runs in its own transaction so that it is committed before
                    // the next request reads the AGV. Inside that request it would not be visible
                    // the same way.
                    theAGV.setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.OUTOFSERVICE);
                }
            });
            assertFalse("testCreateOutboundSideTransferZoneWorkInstruction 9.1", msg.containsMessage());

            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
                        Che theAGV = Che.hydrate(_che1Key);
                        updatedReservations.clear();
                        WorkInstruction loadWi7 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey7);
                        List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(loadWi7), null, updatedReservations,
                                _binKeyToDeckClose,
                                QueueServerClass.getAsynchronousTransferTypeRequest(false), null, false, null, theAGV, QueueJob.JobUrgency.UNDEFINED);
                        assertTrue(updatedReservations.isEmpty());
                        WorkInstruction tzWi = tzWiList.get(0);
                        String wiPos = tzWi.getWiPosition().getPosBin().getAbnName();
                        // With the AGV out of service but still passed in, the expected bin is
                        // SA0691.
                        assertEquals("SA0691", wiPos);
                        assertNotNull(tzWi);
                        assertNotNull(tzWi.getWiPosition());
                        assertNotNull(tzWi.getWiPosition().getPosBin());
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testCreateOutboundSideTransferZoneWorkInstruction 10", msg.containsMessage());

            // temporarily block every transfer zone row but the last one
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    // Every row from minRow to maxRow - 1 is blocked across all columns, which
                    // leaves only the last row open.
                    YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow() - 1L,
                                                                  blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn(),
                            StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
                }
            });
            assertFalse("testCreateOutboundSideTransferZoneWorkInstruction 10.1", msg.containsMessage());

            // with the rows blocked, no solution is expected
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    updatedReservations.clear();
                    WorkInstruction loadWi8 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey8);
                    boolean caughtBizViol = false;
                    try {
                        // The 4200-type unit gets no solution while only the last row is open.
                        _controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(loadWi8), null, updatedReservations,
                                _binKeyToDeckClose,
                                QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
                        // This line is reached only if no BizViolation is thrown, and in that case
                        // the assertTrue below fails the step anyway.
                        InventoryTestUtils.purgeUnitsByEqId(equipmentIdOther, ContextHelper.getThreadComplex());
                    } catch (BizViolation e) {
                        assertEquals("TZWI_NO_SOLUTIONS_FOUND", e.getMessageKey().getKey());
                        caughtBizViol = true;
                    }
                    assertTrue(caughtBizViol);
                }
            });
            assertFalse("testCreateOutboundSideTransferZoneWorkInstruction 11", msg.containsMessage());

            // put another unit at SA0791 and clear the stack statuses of the last rows
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
                        CarrierVisit vesselVisit = (CarrierVisit) _hibernateApi.load(CarrierVisit.class, _vesselVisitKey);
                        // The S40_YARD unit at SA0791 occupies a slot in the transfer block before
                        // the 4200-type unit is tried again.
                        UnitFacilityVisit ufv =
                                InventoryTestUtils.makeUfv(
                                        equipmentIdOther,
                                        UfvTransitStateEnum.S40_YARD,
                                        CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex()),
                                        vesselVisit,
                                        "SA0791");
                        assertNotNull(ufv);

                        // The extra unit is given type 2200 after it is made.
                        Container.findOrCreateContainer(equipmentIdOther, "2200", DataSourceEnum.TESTING);

                        // The cleared range starts at maxRow - 1, so it reopens the second-to-last
                        // row as well as the last one. For example, with maxRow 8, rows up to 7
                        // were blocked and rows 7 and 8 are cleared here.
                        YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMaxRow() - 1L, blTzPair._tzBlock.getMaxRow(),
                                                               blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }

                }
            });
            assertFalse("testCreateOutboundSideTransferZoneWorkInstruction 12", msg.containsMessage());

            // still no solution is expected
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            // Even with both last rows reopened and the extra unit in place, the 4200-type unit
            // must still find no solution.
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    updatedReservations.clear();
                    WorkInstruction loadWi8 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey8);
                    boolean caughtBizViol = false;
                    try {
                        _controlManager.findOrCreateRequiredTransferWorkInstruction(Collections.singletonList(loadWi8), null, updatedReservations,
                                _binKeyToDeckClose,
                                QueueServerClass.getAsynchronousTransferTypeRequest(true), null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
                    } catch (BizViolation e) {
                        assertEquals("TZWI_NO_SOLUTIONS_FOUND", e.getMessageKey().getKey());
                        caughtBizViol = true;
                    }
                    assertTrue(caughtBizViol);
                }
            });
            assertFalse("testCreateOutboundSideTransferZoneWorkInstruction 13", msg.containsMessage());

        } finally {
            PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {

                    // clear out any previous units
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId3);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId4);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId5);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId6);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId7);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId8);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId9);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentIdOther);
                }
            });
            // An assertion failure here replaces any exception already thrown from the try block.
            assertFalse("testCreateOutboundSideTransferZoneWorkInstruction finally", msg.containsMessage());
        }
    }

    /**
     * These hold the primary keys of the load instructions created during setup. Later
     * transactions use them to reload the instructions.
     */
    private Long _wiKey1;
    private Long _wiKey2;
    private Long _wiKey3;
    private Long _wiKey4;
    private Long _wiKey5;
    private Long _wiKey6;
    private Long _wiKey7;
    private Long _wiKey8;

    /**
     * Assigning the Long key to this primitive unboxes it, so the AGV's primary key must not be
     * null.
     */
    private long _che1Key;

    /**
     * This holds the bin key of the first load's last known yard position. It is passed unchanged
     * to every transfer request.
     */
    private Long _binKeyToDeckClose;

}
