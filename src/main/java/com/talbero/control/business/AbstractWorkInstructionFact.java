/*
 * Gives a work-instruction fact neutral defaults (null, false, or true for isTwinWiAttachedToWa)
 * for most of its interface, so a subclass overrides only what it supports. Two methods hold real
 * logic, built on the move kind, positions and estimated move time that subclasses supply:
 * isMoveTimeValidForDispatch and isMoveToOrFromApron. doesWiHaveValidPow delegates to
 * ControlUtils.
 */
package com.talbero.control.business;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.portal.ICheFact;
import com.talbero.control.portal.IWorkInstructionFact;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractWorkInstructionFact implements IWorkInstructionFact {

    @Override
    public Boolean getWiEcStateItvDispatch() {
        return null;
    }

    @Override
    public Boolean getWiEcStateDispatch() {
        return null;
    }

	@Override
	public boolean isForTbdUnit() {
		return false;
	}

	@Override
	public Object getFieldValue(MetafieldId inMetafieldId) {
		return null;
	}

	@Override
	public IWorkInstructionFact getNextWorkInstruction() {
		return null;
	}

	@Override
	public IWorkInstructionFact getPreviousWorkInstruction() {
		return null;
	}

	@Override
	public ICheFact getWiItv() {
		return null;
	}

	@Override
	public boolean isMoveTimeValidForDispatch() {
		// A vessel discharge is never valid for dispatch without an estimated move time.
		if (WiMoveKindEnum.VeslDisch.equals(getWiMoveKindEnum()) && getWiEstimatedMoveTime() == null) {
			return false;
		}
		// A vessel load needs an estimated time only when its target is a vessel position. For
		// example, a VeslLoad to a vessel slot with no estimate gives false, while a load to a
		// non-vessel or null position gives true.
		if (WiMoveKindEnum.VeslLoad.equals(getWiMoveKindEnum())) {
			LocPosition toPosition = getWiToPosition();
			if (toPosition != null && toPosition.isVesselPosition()) {
				if (getWiEstimatedMoveTime() == null) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public WorkAssignment getDispatchedItvWorkAssignment() {
		return null;
	}

	@Override
	public boolean isWorkInstructionHandledByUtr() {
		return false;
	}

	@Override
	@Nullable
	public WorkAssignment getWorkAssignment() {
		return null;
	}

	@Override
	public boolean isCarryOrPutComplete() {
		return false;
	}

	@Override
	public boolean isMoveToOrFromApron() {

		LocPosition toPosition = getWiToPosition();
		LocPosition fromPosition = getWiFromPosition();

		// A move counts when either end is on the apron; a null end is ignored.
		if ((fromPosition != null && fromPosition.isApron()) || (toPosition != null && toPosition.isApron())) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean doesWiHaveValidPow() {
		return ControlUtils.doesWiHaveValidPoW(getWorkInstruction());
	}

	@Override
	public boolean doesUnitHaveRelevantHolds() {
		return false;
	}

	@Override
	public boolean isTwinWiAttachedToWa() {
		// Unlike the other flags here, this one defaults to true.
		return true;
	}

	@Override
	public boolean isSuspended() {
		return false;
	}

	@Override
	public boolean isBypassed() {
		return false;
	}

	@Override
	public boolean isCurrentDoorDirValid() {
		return false;
	}

	@Override
	public boolean isPlannedDoorDirValid() {
		return false;
	}

	@Override
	public DoorDirectionEnum getUfvCurDoorDirection() {
		return null;
	}

	@Override
	public DoorDirectionEnum getWiPlannedDoorDirection() {
		return null;
	}

	@Override
	public boolean isWiTwinLiftFeasibleForYardCrane(@NotNull ICheFact inChe) throws BizViolation {
		// By default twin lifts are never reported as feasible, and no BizViolation is thrown
		// here.
		return false;
	}
}
