/*
 * Decision variable that ties one RAS unit to an optional rail car position and keeps the initial
 * solution's positions it was built with. After construction only the position changes: assignSlot
 * and unassignSlot set or clear it, and copyValueOf copies only the position. safeClone builds a
 * new variable that shares the same unit, position and list references.
 */
package com.talbero.control.business.ras.autostow.solution;

import com.talbero.control.business.ras.model.RasPosition;
import com.talbero.control.business.ras.model.RasUnit;
import com.talbero.optimization.rise.dv.DecisionVariable;
import com.talbero.optimization.rise.dv.hash.DecisionStateHasher;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RailAutoStowAssignmentDv implements DecisionVariable {

    public RailAutoStowAssignmentDv() {}

    public RailAutoStowAssignmentDv(RasUnit inContainer) {
        _rasUnit = inContainer;
    }

    public RailAutoStowAssignmentDv(@NotNull RasUnit inRasUnit, @NotNull RasPosition inRasCarPos, @NotNull List<RasPosition> inInitialSolutionPositions) {
        _rasUnit = inRasUnit;
        _rasCarPosition = inRasCarPos;
        _initialSolutionPositions = inInitialSolutionPositions;
    }

    public void assignSlot(@NotNull RasPosition inDeckingSlot) {
        _rasCarPosition = inDeckingSlot;
    }

    public void unassignSlot() {
        _rasCarPosition = null;
    }

    public boolean isAssigned() {
        return _rasCarPosition != null;
    }

    @NotNull
    public RasUnit getRasUnit() {
        return _rasUnit;
    }

    @Nullable
    public RasPosition getRasCarPosition() {
        return _rasCarPosition;
    }

    @NotNull
    public List<RasPosition> getInitialSolutionPositions() {
        return _initialSolutionPositions;
    }

    public void writeToHasher(DecisionStateHasher inHasher) {
        // Hashes the position's identity rather than its contents; a null position hashes as 0.
        inHasher.writeInt(System.identityHashCode(_rasCarPosition));
    }

    public void checkState() {
    }


    @Override
    public void copyValueOf(DecisionVariable inOther) {
        // The unchecked cast requires inOther to be a RailAutoStowAssignmentDv; unit and initial
        // positions stay as they are.
        _rasCarPosition = ((RailAutoStowAssignmentDv)inOther)._rasCarPosition;
    }

    @Override
    public DecisionVariable safeClone() {
        return new RailAutoStowAssignmentDv(_rasUnit, _rasCarPosition, _initialSolutionPositions);
    }

    @Override
    public boolean deepEquals(DecisionVariable inOther) {
        RailAutoStowAssignmentDv other = (RailAutoStowAssignmentDv) inOther;
        // Both unit and position are compared by reference, and the initial solution positions are
        // not compared.
        return _rasUnit == other._rasUnit && _rasCarPosition == other._rasCarPosition;

    }

    private RasUnit _rasUnit;
    private RasPosition _rasCarPosition;
    private List<RasPosition> _initialSolutionPositions;
}
