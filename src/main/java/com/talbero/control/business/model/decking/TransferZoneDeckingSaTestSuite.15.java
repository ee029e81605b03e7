package com.talbero.control.business.model.decking;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import java.util.Arrays;
import org.apache.log4j.Logger;

/**
 * Transfer zone decking tests with the ascending lane order setting turned off, for a straddle and
 * a wheeled transfer zone block. Each step runs in its own PersistenceTemplate transaction, and an
 * assertFalse on the returned MessageCollector follows each one.
 */
public class TransferZoneDeckingSaTestSuite extends BaseTzDeckingTestCase {

    private static final Logger LOGGER = Logger.getLogger(TransferZoneDeckingSaTestSuite.class);
    /**
     * These keys are fields, not locals, because each step runs in a separate anonymous callback
     * that cannot assign to the method's local variables; they carry values from one transaction
     * to the next.
     */
    private Long _wiKey1;
    private Long _wiKey2;
    private long _che1Key;
    private long _che2Key;
    private Long _uyvGkey1;
    private Long _uyvGkey2;

	//-------------------------------------------------------------------------
    /**
     * Test case when ascending lane order setting is false for straddle transfer zone block while
     * the ABM_STACK stacks of a side transfer zone are temporarily blocked.
     * @throws Exception
     */
    public void testStraddleBlockLaneAscendingSettingFalse() throws Exception {
        final String equipmentId1 = "TEST0M01";
        final String equipmentId2 = "TEST0M02";
        // A final holder object, because the anonymous callbacks can set its fields but cannot
        // reassign a local; the finally block reads _ascBlock from it.
        final DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();

        // delete old test CMs and DEs.
        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        // Units left by an earlier run with the same equipment IDs are purged first, so creating
        // the load work instructions does not hit existing units.
        MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
                InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
            }

        });
        assertFalse("testStraddleBlockLaneAscendingSettingFalse: 0", msg.containsMessage());

        // The finally block purges the test units even when an assertion fails partway through.
        try {
            // creates the stow block and its straddle transfer zone block.
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());

            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0MCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
                    blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WM", YardTestUtils.getDefaultStraddleTZBlockFieldChanges());
                    YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);
                    // If association does not exist, try to create.
                    TransferZoneAssociation tza = TransferZoneAssociation.findTzAssociationForStowBlock(blTzPair._ascBlock, TZBlockAssociationEnum.ROWHIGH);
                    // If the find-or-create call above still leaves no ROWHIGH association, every
                    // association of the stow block is purged first. A fresh one is then created
                    // directly against the yard model at ancestor level 1.
                    if (tza == null) {
                        YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock);
                        YardBinModel yardModel = (YardBinModel)blTzPair._ascBlock.findAncestorBinAtLevel(1L);
                        assert (yardModel != null);
                        TransferZoneAssociation.findOrCreateTransferZoneAssociation(yardModel, blTzPair._ascBlock, blTzPair._tzBlock,
                                null, TZBlockAssociationEnum.ROWHIGH, 0L, 0L);
                    }

                    // temporarily block the side transfer zone.
                    StackBlock sideTz = findOrCreateAdditionalTZ(blTzPair._ascBlock, "SM", 1, 9, 20, 1, TZBlockAssociationEnum.COLLOW);
                    // When no side zone is returned, no stacks are blocked and the test runs
                    // against the straddle zone alone.
                    if (sideTz != null) {
                        // Every ABM_STACK stack of the side transfer zone is temp-blocked. The
                        // javadoc sets this as a condition of the test, so the dispatches that
                        // follow run while the side zone is blocked.
                        for (AbstractBin aBin : sideTz.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"))) {
                            // Put temp blocks on the stack
                            StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), aBin, "");
                        }
                    }
                }
            });
            assertFalse("testStraddleBlockLaneAscendingSettingFalse: 1", msg.containsMessage());

            // Straddle TZ block configuration
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    // Stack status for the straddle TZ block is reset before dispatching, so
                    // earlier runs do not affect which slot is chosen.
                    ControlTestUtils.initializeStackStatusForBlock("WM");
                    setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
                }
            });
            assertFalse("testStraddleBlockLaneAscendingSettingFalse: 0", msg.containsMessage());

            // Preference setting
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    // The condition under test. It is committed in its own transaction before any
                    // dispatch reads it.
                    setSetting(ControlConfig.TZ_DECKER_USES_ASCENDING_LANE_ORDER, Boolean.FALSE);
                }
            });
            assertFalse("testStraddleBlockLaneAscendingSettingFalse: 1", msg.containsMessage());


            // Straddle TZ configuration
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

                    // The same two AGV names are used in both tests. Only their primary keys are
                    // kept for the later CheAssignment objects.
                    Che cheAgv1 = ControlTestUtils.initLiftAgvChe("AGV1");
                    Che cheAgv2 = ControlTestUtils.initLiftAgvChe("AGV2");

                    _che1Key = (Long) cheAgv1.getPrimaryKey();
                    _che2Key = (Long) cheAgv2.getPrimaryKey();

                }
            });
            assertFalse("testStraddleBlockLaneAscendingSettingFalse: 2", msg.containsMessage());

            // Test data creation (DEs)
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    try {
                        // Load work instruction for 1st CM
                        WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0M", false);
                        _wiKey1 = (Long)loadWi1.getPrimaryKey();
                        _uyvGkey1 = (Long)loadWi1.getWiUyv().getPrimaryKey();

                        // Load work instruction for 2nd CM
                        WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0012.1", equipmentId2, null, "0M", false);
                        _wiKey2 = (Long)loadWi2.getPrimaryKey();
                        _uyvGkey2 = (Long)loadWi2.getWiUyv().getPrimaryKey();

                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testStraddleBlockLaneAscendingSettingFalse: 3", msg.containsMessage());

            // Set preference for the workassignment.
            final IControlDispatcher controlDispatcher = new TestControlDispatcher(TransferZoneRedeckingPreference.REFINE);

            // AGV 1 => DE 1
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    try {
                        // Reloaded by key because the work instruction was created in an earlier,
                        // already committed transaction, and this callback runs in a new one.
                        WorkInstruction loadWi1 = WorkInstruction.hydrate(_wiKey1);
                        // The unit assignment takes the work instruction's to-position. The
                        // assertions afterwards read the from-position, which is where dispatch
                        // records the chosen transfer zone slot.
                        CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(_uyvGkey1, loadWi1.getWiToPosition());
                        CheAssignment cheAssignment = new CheAssignment(_che1Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);

                        WorkAssignment waAgv1 = controlDispatcher.dispatch(cheAssignment);
                        // The key itself is unused, but the call throws a NullPointerException if
                        // dispatch returned null, so a missing work assignment fails the test
                        // here.
                        waAgv1.getPrimaryKey();
                        // With ascending lane order off, the first dispatch must put this work
                        // instruction's from-position at slot W025001.1.
                        assertEquals("W025001.1", loadWi1.getWiFromPosition().getPosSlot());
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testStraddleBlockLaneAscendingSettingFalse: 4", msg.containsMessage());

            // AGV 2 => DE 2
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    try {
                        WorkInstruction loadWi2 = WorkInstruction.hydrate(_wiKey2);
                        CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(_uyvGkey2, loadWi2.getWiToPosition());
                        CheAssignment cheAssignment = new CheAssignment(_che2Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);

                        // Both dispatches share one dispatcher and run in order. The expected slot
                        // for the second AGV is checked only after the first AGV's dispatch has
                        // been committed in its own transaction.
                        WorkAssignment waAgv2 = controlDispatcher.dispatch(cheAssignment);
                        waAgv2.getPrimaryKey();
                        LocPosition loadWi2TzPos = loadWi2.getWiFromPosition();
                        // The second dispatch must give W024001.1, a different slot from the first
                        // AGV's.
                        assertEquals("W024001.1", loadWi2TzPos.getPosSlot());

                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testStraddleBlockLaneAscendingSettingFalse: 5", msg.containsMessage());

        } finally {
            // delete test CMs and DEs.
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId2);

                    // Remove temp blocked.
                    StackBlock sideTz = findOrCreateAdditionalTZ(blTzPair._ascBlock, "SM", 1, 9, 20, 1, TZBlockAssociationEnum.COLLOW);
                    // Clears stack status over the side zone's full row and column range so its
                    // temp blocks do not carry over into other tests. The zone is looked up again
                    // with the same arguments because the setup's local reference is out of scope
                    // here.
                    YardTestUtils.purgeStackStatusForRange(sideTz, sideTz.getMinRow(), sideTz.getMaxRow(), sideTz.getMinColumn(), sideTz.getMaxColumn());
                }
            });
            assertFalse("testStraddleBlockLaneAscendingSettingFalse: finally", msg.containsMessage());
        }
    }

    /**
     * Test case when ascending lane order setting is false for wheeled transfer zone block.
     * @throws Exception - technical exception
     */
    public void testWheeledTzBlockLaneAscendingSettingFalse() throws Exception {
        final String equipmentId1 = "TEST0C01";
        final String equipmentId2 = "TEST0C02";

        // delete old test CMs and DEs.
        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
                InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
            }
        });
        assertFalse("testWheeledTzBlockLaneAscendingSettingFalse: 0", msg.containsMessage());

        try {
            // creates the stow block and its wheeled transfer zone block.
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            // Declared inside the try, so the finally block of this test only purges units. No
            // side zone is blocked in this test, so there is no stack status to clear.
            final DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0CCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
                    blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WC", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
                    YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);
                    // If association does not exist, try to create.
                    TransferZoneAssociation tza = TransferZoneAssociation.findTzAssociationForStowBlock(blTzPair._ascBlock, TZBlockAssociationEnum.ROWHIGH);
                    if (tza == null) {
                        YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock);
                        YardBinModel yardModel = (YardBinModel)blTzPair._ascBlock.findAncestorBinAtLevel(1L);
                        assert (yardModel != null);
                        TransferZoneAssociation.findOrCreateTransferZoneAssociation(yardModel, blTzPair._ascBlock, blTzPair._tzBlock,
                                null, TZBlockAssociationEnum.ROWHIGH, 0L, 0L);
                    }
                }
            });
            assertFalse("testStraddleBlockLaneAscendingSettingFalse: 1", msg.containsMessage());


            // Wheeled TZ block configuration
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    // Resets stack status for the wheeled TZ block "WC" before dispatching.
                    ControlTestUtils.initializeStackStatusForBlock("WC");
                    setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
                }
            });
            assertFalse("testStraddleBlockLaneAscendingSettingFalse: 0", msg.containsMessage());

            // Preference setting
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    setSetting(ControlConfig.TZ_DECKER_USES_ASCENDING_LANE_ORDER, Boolean.FALSE);
                }
            });
            assertFalse("testWheeledTzBlockLaneAscendingSettingFalse: 1", msg.containsMessage());


            // Wheeled TZ configuration
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);

                    Che cheAgv1 = ControlTestUtils.initLiftAgvChe("AGV1");
                    Che cheAgv2 = ControlTestUtils.initLiftAgvChe("AGV2");

                    _che1Key = (Long) cheAgv1.getPrimaryKey();
                    _che2Key = (Long) cheAgv2.getPrimaryKey();

                }
            });
            assertFalse("testWheeledTzBlockLaneAscendingSettingFalse: 2", msg.containsMessage());

            // Test data creation (DEs)
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    try {
                        // Load work instruction for 1st CM
                        WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId1, null, "0C", false);
                        _wiKey1 = (Long)loadWi1.getPrimaryKey();
                        _uyvGkey1 = (Long)loadWi1.getWiUyv().getPrimaryKey();

                        // Load work instruction for 2nd CM
                        WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0012.1", equipmentId2, null, "0C", false);
                        _wiKey2 = (Long)loadWi2.getPrimaryKey();
                        _uyvGkey2 = (Long)loadWi2.getWiUyv().getPrimaryKey();

                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testWheeledTzBlockLaneAscendingSettingFalse: 3", msg.containsMessage());

            // Set preference for the workassignment.
            final IControlDispatcher controlDispatcher = new TestControlDispatcher(TransferZoneRedeckingPreference.REFINE);

            // AGV 1 => DE 1
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    try {
                        WorkInstruction loadWi1 = WorkInstruction.hydrate(_wiKey1);
                        CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(_uyvGkey1, loadWi1.getWiToPosition());
                        CheAssignment cheAssignment = new CheAssignment(_che1Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);

                        WorkAssignment waAgv1 = controlDispatcher.dispatch(cheAssignment);
                        waAgv1.getPrimaryKey();
                        // With ascending lane order off, the first AGV's dispatch must give slot
                        // WC0415.1.
                        assertEquals("WC0415.1", loadWi1.getWiFromPosition().getPosSlot());
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testWheeledTzBlockLaneAscendingSettingFalse: 4", msg.containsMessage());

            // AGV 2 => DE 2
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    try {
                        WorkInstruction loadWi2 = WorkInstruction.hydrate(_wiKey2);
                        CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(_uyvGkey2, loadWi2.getWiToPosition());
                        CheAssignment cheAssignment = new CheAssignment(_che2Key, Arrays.asList(cheUnitAssignment), WaMovePurposeEnum.ITV_RECEIVE);

                        WorkAssignment waAgv2 = controlDispatcher.dispatch(cheAssignment);
                        waAgv2.getPrimaryKey();
                        LocPosition loadWi2TzPos = loadWi2.getWiFromPosition();
                        // The second AGV's dispatch, run after the first is committed, must give
                        // slot WC0414.1.
                        assertEquals("WC0414.1", loadWi2TzPos.getPosSlot());

                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("testWheeledTzBlockLaneAscendingSettingFalse: 5", msg.containsMessage());


        } finally {
            // delete test CMs and DEs.
            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    // Only the units are purged here. The blocks, associations and the lane order
                    // setting are left as they are.
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId1);
                    InventoryTestUtils.purgeUnitsByEqId(equipmentId2);
                }
            });
            assertFalse("testWheeledTzBlockLaneAscendingSettingFalse: finally", msg.containsMessage());
        }

    }
	//-------------------------------------------------------------------------
	
}
