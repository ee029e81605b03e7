package com.talbero.control.business.model.decking;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.model.Facility;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.decking.ITZDeckerModifiedPenaltiesProvider;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import org.apache.log4j.Logger;

/**
 * Tests transfer-zone decking for an inbound discharge while the modified-penalties provider
 * extension is replaced by a test script.
 */
public class TransferZoneDeckingSaTestSuite extends BaseTzDeckingTestCase {

	private static final Logger LOGGER = Logger.getLogger(TransferZoneDeckingSaTestSuite.class);

    /**
     * These fields carry the work instruction key and time window from the transaction that
     * creates them into the next one.
     */
    private Long _wiKey1;
    private QueueTimeWindow _timeWindow;

    public void testCreateInboundEndTransferZoneWorkInstructionModifiedPenalties() throws Exception {

        final String EQUIPMENT_ID_1 = "TEST0C01";

        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                // Leftover units and positionables from an earlier run are purged first so they
                // cannot occupy transfer-zone slots.
                InventoryTestUtils.purgeUnitsByEqId(EQUIPMENT_ID_1);
                purgeAddedPositionables(false);
            }
        });
        assertFalse("testCreateInboundEndTransferZoneWorkInstructionModifiedPenalties: purge", msg.containsMessage());

        try {
            // Create extension to modify the default provider penalty values
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    // The existing extension is deleted first so only the test script version is
                    // present afterwards.
                    ExtensionTestUtils.deleteExtension("TZDeckerModifiedPenaltiesProvider");
                    Facility facility = ContextHelper.getThreadFacility();
                    Serializable fcyGkey = facility.getFcyGkey();
                    Complex complex = facility.getFcyComplex();
                    Serializable cpxGkey = complex.getCpxGkey();
                    Serializable oprGkey = complex.getCpxOperator().getOprGkey();
                    // The scope address is the operator, complex and facility gkeys joined by
                    // dots; gkeys 1, 2 and 3 give "1.2.3".
                    String scopeAddress = oprGkey.toString() + "." +
                                            cpxGkey.toString() + "." +
                                            fcyGkey.toString();
                    ExtensionTestUtils.createLibraryGroovyExtension(ContextHelper.getThreadUserContext(),
                            "testdata/DeckingTest/TZDeckerModifiedPenaltiesProvider.groovy",
                            ScopeCoordinates.getScopeCoordinatesFromScopeAddress(scopeAddress));
                }
            });
            assertFalse("testCreateInboundEndTransferZoneWorkInstructionModifiedPenalties: extensions", msg.containsMessage());

            sessionForYard1111().invokeRunnable(() -> {
                ITZDeckerModifiedPenaltiesProvider modifiedPenaltiesProvider = DeckingTestUtils.getModifiedPenaltiesProvider();
                // TPRSRV is set to one below Long.MAX_VALUE.
                modifiedPenaltiesProvider.setModifiedPenaltyValue("TPRSRV", Long.MAX_VALUE - 1);
            }).throwIfError();

            final DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0CCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
                    // Existing associations on 0CCMP are purged in their own committed
                    // transaction, so the ROWHIGH association created next is the only one.
                    YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
                }
            });
            assertFalse("testCreateInboundEndTransfetrZoneWorkInstructionModifiedPenalties: purge TZ assc", msg.containsMessage());

            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    // Blocks are fetched again inside this transaction instead of reusing the
                    // instances loaded by the previous session.
                    blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0CCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
                    blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WC", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
                    YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);
                }
            });
            assertFalse("testCreateInboundEndTransferZoneWorkInstructionModifiedPenalties: create TZ assc", msg.containsMessage());

            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    ControlTestUtils.initializeStackStatusForBlock("WC");
                    setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
                }
            });
            assertFalse("testCreateInboundEndTransferZoneWorkInstructionModifiedPenalties: MKA", msg.containsMessage());

            // Row 21 of the transfer zone is filled with positionables beforehand, so it is not
            // free for the new instruction.
            final long usedTZSectionRow = 21;
            populatePositionablesAtTZinMultipleTransactions(blTzPair, usedTZSectionRow, false);

            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    WorkInstruction dischWi1 = null;

                    try {
                        dischWi1 = DeckingTestUtils.createDischargeWorkInstructionForDecking(_vesselVisitKey,
                                _qcCheKey,
                                "01.01.82",
                                "0011.1",
                                EQUIPMENT_ID_1,
                                null,
                                "0C",
                                Boolean.FALSE);
                    } catch (BizViolation inBizViolation) {
                        // A BizViolation is only logged here; the assertNotNull below then fails
                        // the test.
                        LOGGER.error(inBizViolation.getMessage());
                    }

                    assertNotNull(dischWi1);
                    // The window opens 25 minutes (1,500,000 ms) from now and closes 32 minutes
                    // (1,920,000 ms) from now, a 7-minute span.
                    _timeWindow = new QueueTimeWindow(new Date(ArgoUtils.timeNowMillis() + 25*60*1000), new Date(ArgoUtils.timeNowMillis() + 32*60*1000));
                    // Only the key is kept, because the entity belongs to this transaction's
                    // session.
                    _wiKey1 = (Long) dischWi1.getPrimaryKey();
                }
            });
            assertFalse("testCreateInboundEndTransferZoneWorkInstructionModifiedPenalties-1", msg.containsMessage());

            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    // The work instruction is reloaded by key in this new session.
                    WorkInstruction dischWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiKey1);
                    List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
                    wiList.add(dischWi1);
                    // This collection receives any reservations the call updates; the test does
                    // not inspect it.
                    Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();

                    List<WorkInstruction> tzWiList = null;
                    try {
                        tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList,
                                _timeWindow, updatedReservations, 0, QueueServerClass.getUndefinedTransferTypeRequest(),
                                null, false, null, null, QueueJob.JobUrgency.UNDEFINED);
                    } catch (BizViolation inBizViolation) {
                        // If the call throws, tzWiList stays null and the get(0) below ends the
                        // test with an exception.
                        LOGGER.error(inBizViolation.getMessage());
                    }

                    WorkInstruction tzWi = tzWiList.get(0);
                    assertNotNull(tzWi);
                    assertNotNull(tzWi.getWiPosition());
                    assertNotNull(tzWi.getWiPosition().getPosBin());

                    // The transfer instruction must be a separate instruction from the discharge
                    // one.
                    assertFalse(tzWi.getWiGkey().equals(dischWi1.getWiGkey()));
                    // This checks the discharge instruction's bin after the call, not the transfer
                    // instruction's.
                    assertEquals("WC0415", dischWi1.getWiPosition().getPosBin().getAbnName());
                }
            });
            assertFalse("testCreateInboundEndTransferZoneWorkInstructionModifiedPenalties-2", msg.containsMessage());

        } finally {
            // Return the penalty provider extension back to system version
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    // The cleanup runs whether the test passes or fails, so later tests see the
                    // system extension again.
                    InventoryTestUtils.purgeUnitsByEqId(EQUIPMENT_ID_1);
                    purgeAddedPositionables(false);
                    ExtensionTestUtils.deleteExtension("TZDeckerModifiedPenaltiesProvider");
                    // The system script is restored at the user context's scope coordinate, not at
                    // the facility address built above.
                    ExtensionTestUtils.createLibraryGroovyExtension(ContextHelper.getThreadUserContext(),
                        "extension/system/TZDeckerModifiedPenaltiesProvider.groovy", ContextHelper.getThreadUserContext().getScopeCoordinate());
                }
            });
            assertFalse("testCreateInboundEndTransferZoneWorkInstructionModifiedPenalties: finally", msg.containsMessage());
        }
    }

}
