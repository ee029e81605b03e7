/*
 * Tests two static helpers of TransferZoneWorkInstructionProvider against models written with the
 * RTG builder for lane A. One test writes a crane and an inbound vessel-discharge move with a
 * truck in transit. It then checks that createTransferPlanForWi sends the carry WI to a
 * transfer-point stack, and that the new transfer WI takes over the carry WI's former ground
 * position. The other test drives collectCarryWiFieldChangesForPosOnCarriage through a mocked
 * WorkInstruction and reads back any WI_POS_SLOT_ON_CARRIAGE change, varying the carriage slot,
 * move kind, TBD-unit flag and to-position bin. Models are written before session().openAndRun,
 * and all entity access happens inside it.
 */
package com.talbero.control.business;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardStack;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;

public class TransferZoneWorkInstructionProviderSaTestSuite extends BaseN4Test implements RtgMixin {

    @Test
    public void testCreateTransferPlanForWi() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        IRtgMove move = builder.createInboundMove().withMoveKind(WiMoveKindEnum.VeslDisch).to(builder.coordinate("A1", 1, 1, 1)).withTruckInTransit();
        harness().writeModel(builder);

        // WHEN creating a transfer plan for a work instruction
        session().openAndRun(() -> {
            WorkInstruction carryWi = getEntity(WorkInstruction.class, move.getCarryWiGkey());
            LocPosition groundPos = carryWi.getWiToPosition();
            WorkQueue wq = WorkQueue.findWorkQueue(WorkQueue.getTransferWqName());
            // Stack T1 1 1 serves as the transfer point the carry WI is to be redirected to.
            YardStack tp = getEntity(YardStack.class, builder.yard().stack("T1", 1, 1).getBinGkey());
            Assert.assertNotEquals(tp, carryWi.getWiToPosition().getPosBin());
            LocPosition tpPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tp, "", EquipBasicLengthEnum.BASIC20, null);
            // The call changes carryWi in place and returns the second WI, so both are inspected
            // afterwards.
            WorkInstruction xferWi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(carryWi, wq, tpPos, false);
            // THEN the to position of the carry wi should be moved (to a tp) and the 2nd wi should be a transfer wi
            Assert.assertEquals(tp, carryWi.getWiToPosition().getPosBin());
            // The transfer WI inherits the original ground position captured before the call.
            Assert.assertEquals(groundPos, xferWi.getWiToPosition());
        });
    }

    /**
     * Unit test for {@link TransferZoneWorkInstructionProvider#collectCarryWiFieldChangesForPosOnCarriage}
     * method.
     */
    @Test
    public void testUpdatePosOnCarriageIfNecessary() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        harness().writeModel(builder);

        String expPosOnCarriage = "3";

        session().openAndRun(() -> {

            StackBlock tz = getEntity(StackBlock.class, builder.block("T1").getBinGkey());

            // Convert to a YardBinModel
            HibernateApi hapi = HibernateApi.getInstance();
            // The parent bin is kept as a YardBinModel so that toPos can later be pointed at it,
            // for the parent-bin case.
            YardBinModel ybm = hapi.downcast(tz.getAbnParentBin(), YardBinModel.class);

            // Set as dynamic transfer zone
            tz.updateAyblkBlockType(YardBlockTypeEnum.TRANSFER_ZONE_TRANSTAINER);

            // From and to positions sit in the same transtainer transfer zone block with an empty
            // slot, so the cases below differ only in the inputs passed to the helper.
            LocPosition fromPos = LocPosition.createYardPosition(
                    ContextHelper.getThreadYard(), tz, "",
                    EquipBasicLengthEnum.BASIC20, 1L);
            LocPosition toPos = LocPosition.createYardPosition(
                    ContextHelper.getThreadYard(),tz, "",
                    EquipBasicLengthEnum.BASIC20, 1L);

            boolean isNotForTbdu = false;

            // Work Instruction is not for a TBD unit.
            Assert.assertEquals("3", doUpdatePosOnCarriageIfNecessaryForWi("3", fromPos, toPos, isNotForTbdu, WiMoveKindEnum.VeslDisch));
            Assert.assertEquals(null, doUpdatePosOnCarriageIfNecessaryForWi("a", fromPos, toPos, isNotForTbdu, WiMoveKindEnum.VeslDisch));
            Assert.assertEquals(null, doUpdatePosOnCarriageIfNecessaryForWi("3", fromPos, toPos, isNotForTbdu, WiMoveKindEnum.VeslLoad));

            // Work Instruction is for a TBD unit; if the position on carriage is null, it won't be applied to TZ Transtainer Blocks.
            Assert.assertEquals(null, doUpdatePosOnCarriageIfNecessaryForWi(null, fromPos, toPos, true, WiMoveKindEnum.VeslDisch));

            // To position points to the parent bin model, we'll not update the posOnCarriage.
            toPos.setPosBin(ybm);
            // The same inputs that copied "3" above yield nothing once the to position's bin is
            // the parent model instead of the block.
            Assert.assertEquals(null, doUpdatePosOnCarriageIfNecessaryForWi("3", fromPos, toPos, isNotForTbdu, WiMoveKindEnum.VeslDisch));

            // To position has no bin, we'll not update the posOnCarriage.
            toPos.setPosBin(null);
            // With no bin on the to position, no change is expected either.
            Assert.assertEquals(null, doUpdatePosOnCarriageIfNecessaryForWi("3", fromPos, toPos, isNotForTbdu, WiMoveKindEnum.VeslDisch));
        });
    }

    /**
     * Returns the new WI_POS_SLOT_ON_CARRIAGE value the provider recorded, or null when it
     * recorded none. The to position's slot is cleared first, so any value returned comes from the
     * provider. The mock answers the TBD-unit flag, move kind, from and to positions and
     * description with the given inputs. replay switches it from recording to playback before the
     * provider is called.
     */
    private static String doUpdatePosOnCarriageIfNecessaryForWi(@NotNull final String inFromPosOnCarriage,
                                                                @NotNull final LocPosition inFromPos,
                                                                @NotNull final LocPosition inToPos,
                                                                final boolean inIsForTbdu,
                                                                @NotNull final WiMoveKindEnum inMoveKind ) {
        inFromPos.setPosSlotOnCarriage(inFromPosOnCarriage);
        inToPos.setPosSlotOnCarriage(null);
        WorkInstruction utrWi = EasyMock.createMock(WorkInstruction.class);
        EasyMock.expect(utrWi.isForTbdUnit()).andReturn(inIsForTbdu).atLeastOnce();
        EasyMock.expect(utrWi.getWiMoveKind()).andReturn(inMoveKind).atLeastOnce();
        EasyMock.expect(utrWi.getWiFromPosition()).andReturn(inFromPos).atLeastOnce();
        EasyMock.expect(utrWi.getWiToPosition()).andReturn(inToPos).atLeastOnce();
        EasyMock.expect(utrWi.describeWi()).andReturn("mockwi").atLeastOnce();
        EasyMock.replay(utrWi);

        // These calls to the mock go through the replayed expectations and check that the to
        // position starts with no carriage slot.
        Assert.assertNotNull(utrWi.getWiToPosition());
        Assert.assertNull(utrWi.getWiToPosition().getPosSlotOnCarriage());
        FieldChanges wiFcs = new FieldChanges();
        TransferZoneWorkInstructionProvider.collectCarryWiFieldChangesForPosOnCarriage(utrWi, utrWi.getWiToPosition(), wiFcs);
        return wiFcs.hasFieldChange(UnitField.WI_POS_SLOT_ON_CARRIAGE) ? (String) wiFcs.getFieldChange(UnitField.WI_POS_SLOT_ON_CARRIAGE).getNewValue() : null;
    }
}
