/*
 * These tests call WaMovePurposeResolver.resolveWaMovePurposeForAutomatedChe with hand-built CHEs,
 * work instructions and drive instructions. Each test checks either the returned WaMovePurposeEnum
 * or the message key of the BizViolation thrown. The helpers build a CHE whose ITV and AYC answers
 * are overridden, and a WI whose from and to positions are yard positions on a new stack parented
 * to a given block. Tests then steer the resolver by changing one thing: the WI's move stage, or a
 * stack's parent bin.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The move purpose the dispatcher gives a work assignment of an automated CHE.
 */
public class WaMovePurposeResolverTest {

    /**
     * JUnit 4 creates a new test instance for every test method, so each test gets its own
     * resolver and no state carries over between tests.
     */
    private final WaMovePurposeResolver _resolver = new WaMovePurposeResolver();

    /** An AYC's purpose follows the blocks that own the from and to positions; a carried move is a laden redirect. */
    @Test
    public void aycPurposeFollowsOwningBlocks() throws BizViolation {
        // Automated, not an ITV, an AYC.
        Che ayc = che(true, false, true);
        StackBlock stowage = block(YardBlockTypeEnum.ASC);
        StackBlock otherStowage = block(YardBlockTypeEnum.ASC);
        StackBlock tz = block(YardBlockTypeEnum.TRANSFER_ZONE_TRANSTAINER);

        // Both positions hang off the same block, though each wi call makes its own stack, so two
        // different stacks in one block still count as INTRASTACK.
        assertEquals(WaMovePurposeEnum.INTRASTACK, _resolver.resolveWaMovePurposeForAutomatedChe(ayc, wi(stowage, stowage)));
        assertEquals(WaMovePurposeEnum.TRANSFER_OUT, _resolver.resolveWaMovePurposeForAutomatedChe(ayc, wi(stowage, otherStowage)));
        assertEquals(WaMovePurposeEnum.TRANSFER_OUT, _resolver.resolveWaMovePurposeForAutomatedChe(ayc, wi(stowage, tz)));
        assertEquals(WaMovePurposeEnum.TRANSFER_IN, _resolver.resolveWaMovePurposeForAutomatedChe(ayc, wi(tz, stowage)));

        WorkInstruction carried = wi(tz, stowage);
        // Only the stage changes, from PLANNED to CARRY_UNDERWAY. The same blocks that gave
        // TRANSFER_IN now give LADEN_REDIRECT, so the carry stage takes precedence over the block
        // comparison.
        carried.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        assertEquals(WaMovePurposeEnum.LADEN_REDIRECT, _resolver.resolveWaMovePurposeForAutomatedChe(ayc, carried));
    }

    /** An ITV delivers a move it carries and receives any other. */
    @Test
    public void itvDeliversCarriedMoveElseReceives() throws BizViolation {
        Che itv = che(true, true, false);
        // This WI has no positions at all, so an ITV's purpose comes from the move stage alone and
        // needs no block lookup.
        WorkInstruction wi = new WorkInstruction();
        wi.updateWiMoveStage(WiMoveStageEnum.PLANNED);
        assertEquals(WaMovePurposeEnum.ITV_RECEIVE, _resolver.resolveWaMovePurposeForAutomatedChe(itv, wi));
        wi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        assertEquals(WaMovePurposeEnum.ITV_DELIVER, _resolver.resolveWaMovePurposeForAutomatedChe(itv, wi));
    }

    /** A manual CHE, or an AYC move whose positions resolve to no block, has no purpose: the dispatch fails. */
    @Test
    public void unresolvablePurposeIsRefused() {
        // This CHE answers isItv true, yet it is refused with the not-automated key. The
        // automation check therefore wins over the ITV answer.
        assertRefused(ControlPropertyKeys.MANUAL_DISPATCH_FAILED_CHE_IS_NOT_AUTOMATED, che(false, true, false),
                new WorkInstruction());

        Che ayc = che(true, false, true);
        // An AYC move with no from or to position cannot be matched to blocks.
        assertRefused(ControlPropertyKeys.MANUAL_DISPATCH_FAILED_UNABLE_TO_RESOLVE_WA_MOVE_PURPOSE, ayc, new WorkInstruction());

        WorkInstruction noFromBlock = wi(block(YardBlockTypeEnum.ASC), block(YardBlockTypeEnum.ASC));
        // The from position keeps its stack, but the stack has no block above it; this alone is
        // enough to refuse the move.
        noFromBlock.getWiFromPosition().getPosBin().setAbnParentBin(null);
        assertRefused(ControlPropertyKeys.MANUAL_DISPATCH_FAILED_UNABLE_TO_RESOLVE_WA_MOVE_PURPOSE, ayc, noFromBlock);

        WorkInstruction noToBlock = wi(block(YardBlockTypeEnum.ASC), block(YardBlockTypeEnum.ASC));
        // The same cut applied to the to side, so each end is checked on its own.
        noToBlock.getWiToPosition().getPosBin().setAbnParentBin(null);
        assertRefused(ControlPropertyKeys.MANUAL_DISPATCH_FAILED_UNABLE_TO_RESOLVE_WA_MOVE_PURPOSE, ayc, noToBlock);

        // an automated CHE that is neither ITV nor AYC
        assertRefused(ControlPropertyKeys.MANUAL_DISPATCH_FAILED_UNABLE_TO_RESOLVE_WA_MOVE_PURPOSE, che(true, false, false),
                new WorkInstruction());
    }

    /** Drive instructions: an AYC repositions; any other CHE services, receives or repositions by the DI type. */
    @Test
    public void driveInstructionPurpose() {
        // An AYC gets CHE_REPOSITION even for a SERVICING instruction, so the DI type plays no
        // part for AYCs. This test declares no checked BizViolation, so the drive-instruction
        // overload declares none either.
        assertEquals(WaMovePurposeEnum.CHE_REPOSITION,
                _resolver.resolveWaMovePurposeForAutomatedChe(che(true, false, true), di(DriveInstructionTypeEnum.SERVICING)));
        Che itv = che(true, true, false);
        assertEquals(WaMovePurposeEnum.ITV_SERVICING, _resolver.resolveWaMovePurposeForAutomatedChe(itv, di(DriveInstructionTypeEnum.SERVICING)));
        assertEquals(WaMovePurposeEnum.ITV_RECEIVE, _resolver.resolveWaMovePurposeForAutomatedChe(itv, di(DriveInstructionTypeEnum.ITV_RECEIVE)));
        // A drive instruction with no type set falls through to ITV_REPOSITION.
        assertEquals(WaMovePurposeEnum.ITV_REPOSITION, _resolver.resolveWaMovePurposeForAutomatedChe(itv, di(null)));
    }

    /**
     * fail is reached only when the resolver returns normally. inKey is an Object, so it is
     * compared with equals against whatever getMessageKey returns.
     */
    private void assertRefused(final Object inKey, final Che inChe, final WorkInstruction inWi) {
        try {
            _resolver.resolveWaMovePurposeForAutomatedChe(inChe, inWi);
            fail("expected " + inKey);
        } catch (BizViolation e) {
            assertEquals(inKey, e.getMessageKey());
        }
    }

    /** @return a CHE whose kind answers as given (the host entity decides the kind from its CHE kind) */
    private static Che che(final boolean inAutomated, final boolean inItv, final boolean inAyc) {
        Che che = new Che() {
            @Override
            public boolean isItv() {
                return inItv;
            }

            @Override
            public boolean isAutomatedYardCrane() {
                return inAyc;
            }
        };
        che.setAutomatedChe(inAutomated);
        return che;
    }

    /**
     * The block gets bin level 2; the stacks hung under it in yardPosition get level 3.
     */
    private static StackBlock block(final YardBlockTypeEnum inType) {
        StackBlock block = new StackBlock();
        block.setAyblkBlockType(inType);
        block.setAbnBinLevel(2L);
        return block;
    }

    /** @return a WI from a stack in one block to a stack in another */
    private static WorkInstruction wi(final StackBlock inFrom, final StackBlock inTo) {
        WorkInstruction wi = new WorkInstruction();
        // Starts at PLANNED, so no carry-stage case applies unless a test changes the stage.
        wi.updateWiMoveStage(WiMoveStageEnum.PLANNED);
        wi.setWiFromPosition(yardPosition(inFrom));
        wi.setWiToPosition(yardPosition(inTo));
        return wi;
    }

    /**
     * Each call builds a fresh stack whose parent bin is the given block, so the from and to
     * positions never share a stack.
     */
    private static LocPosition yardPosition(final StackBlock inBlock) {
        YardStack stack = new YardStack();
        stack.setAbnBinLevel(3L);
        stack.setAbnParentBin(inBlock);
        LocPosition position = new LocPosition();
        position.setPosLocType(LocTypeEnum.YARD);
        position.setPosBin(stack);
        return position;
    }

    private static DriveInstruction di(final DriveInstructionTypeEnum inType) {
        DriveInstruction di = new DriveInstruction();
        di.setDiType(inType);
        return di;
    }
}
