/*
 * Checks getExpectedPreviousWorkAssignments for quay crane, AGV and ASC assignments. The helpers
 * build a machine flagged by its kind, works whose unit starts at a given bin with a given move
 * kind, and assignments over those works. The expected count depends on the machine flag, the move
 * kind, the source bins, the twin links and, for the ASC, the move purpose attribute.
 */
package com.talbero.control.simulation.automation.model;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * How many assignments of other machines must come before an assignment, by the kind of machine and move.
 */
public class SimAssignmentTest {

    /**
     * The yard blocks carry no attributes. The vessel bin carries isVessel, which slot() copies
     * onto each of its slots.
     */
    private final SimBin _yard = new SimBin("A01");
    private final SimBin _otherYard = new SimBin("B01");
    private final SimBin _vessel = vessel();

    @Test
    public void expectedPreviousWorkAssignmentsByMachineAndMove() {
        // quay crane loading two twins from one block and a single from another: the twins share a predecessor
        final SimWork twin1 = work("U1", new SimBin("A01.1.1.1", _yard), WiMoveKindEnum.VeslLoad);
        final SimWork twin2 = work("U2", new SimBin("A01.1.2.1", _yard), WiMoveKindEnum.VeslLoad);
        twin1.setTwinCompanion(twin2);
        twin2.setTwinCompanion(twin1);
        final SimWork single = work("U3", new SimBin("B01.1.1.1", _otherYard), WiMoveKindEnum.VeslLoad);
        // The twins both start in A01 and are linked both ways, so together they count once; the
        // single from B01 adds one more, giving 2.
        assertEquals(2, assignment(che("QC1", "isQc"), twin1, twin2, single).getExpectedPreviousWorkAssignments());
        // quay crane discharging has none
        assertEquals(0, assignment(che("QC2", "isQc"),
                work("U4", slot("V1.1.1.1", _vessel), WiMoveKindEnum.VeslDisch)).getExpectedPreviousWorkAssignments());

        // AGV: one crane before a discharge from the vessel, one machine per work otherwise
        assertEquals(1, assignment(che("AGV1", "isAgv"),
                work("U5", slot("V1.2.1.1", _vessel), WiMoveKindEnum.VeslDisch),
                work("U6", slot("V1.2.2.1", _vessel), WiMoveKindEnum.VeslDisch)).getExpectedPreviousWorkAssignments());
        // Loads from the yard count one machine per work, so two works give 2 even when both come
        // from the same block.
        assertEquals(2, assignment(che("AGV2", "isAgv"),
                work("U7", new SimBin("A01.3.1.1", _yard), WiMoveKindEnum.VeslLoad),
                work("U8", new SimBin("A01.3.2.1", _yard), WiMoveKindEnum.VeslLoad)).getExpectedPreviousWorkAssignments());

        // ASC: nothing before a transfer out of the block, one otherwise
        final SimAssignment out = assignment(che("ASC1", "isAsc"), work("U9", new SimBin("A01.4.1.1", _yard), WiMoveKindEnum.VeslLoad));
        // The move purpose is an attribute of the assignment and is set after the assignment is
        // constructed.
        out.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.TRANSFER_OUT);
        assertEquals(0, out.getExpectedPreviousWorkAssignments());
        final SimAssignment in = assignment(che("ASC2", "isAsc"), work("U10", new SimBin("A01.5.1.1", _yard), WiMoveKindEnum.VeslDisch));
        in.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.TRANSFER_IN);
        assertEquals(1, in.getExpectedPreviousWorkAssignments());
    }

    private static SimBin vessel() {
        final SimBin vessel = new SimBin("V1");
        vessel.setAttribute("isVessel", Boolean.TRUE);
        return vessel;
    }

    /** A slot of a block, with the block's attributes, as the importer makes it. */
    private static SimBin slot(final String inId, final SimBin inBlock) {
        // Copying the block's attributes gives the slot the vessel flag that the discharge cases
        // need. Yard works skip this because their block has no attributes.
        final SimBin slot = new SimBin(inId, inBlock);
        slot.getAttributes().putAll(inBlock.getAttributes());
        return slot;
    }

    private static SimChe che(final String inId, final String inKindFlag) {
        final SimChe che = new SimChe(inId);
        // Sets only the one kind flag named by the caller, such as isQc or isAgv.
        che.setAttribute(inKindFlag, Boolean.TRUE);
        return che;
    }

    private static SimWork work(final String inUnit, final SimBin inFrom, final WiMoveKindEnum inMoveKind) {
        final SimUnit unit = new SimUnit(inUnit);
        unit.setLocation(inFrom);
        final SimWork work = new SimWork(unit);
        work.setMoveKind(inMoveKind);
        return work;
    }

    private static SimAssignment assignment(final SimChe inChe, final SimWork... inWorks) {
        // The explicit type argument lets the SimWork varargs form a List of SimInstruction.
        return new SimAssignment(inChe, Arrays.<SimInstruction>asList(inWorks));
    }
}
