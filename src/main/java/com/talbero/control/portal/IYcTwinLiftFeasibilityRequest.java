/*
 * A read-only view of a twin-lift feasibility request for an automated yard crane. The getters
 * come in pairs: each gives a value for the main move and for its twin move. A default method
 * reads the truck position of a work instruction, and falls back to 0 when it is unknown.
 */
package com.talbero.control.portal;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.LiftModeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.road.business.model.TruckTransaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface for Automated Yard Crane Extension Points
 *
 */
public interface IYcTwinLiftFeasibilityRequest {

  String ORIENTATION_HIGHROW = "HIGHROW";
  String ORIENTATION_LOWROW = "LOWROW";

  /**
   * May be null, unlike the positions, move info, move kinds and lift modes below.
   */
  @Nullable Che getChe();

  @NotNull LocPosition getOrigin();
  @NotNull LocPosition getTwinOrigin();

  @NotNull LocPosition getDestination();
  @NotNull LocPosition getTwinDestination();

  @NotNull String getMoveInfo();
  @NotNull String getTwinMoveInfo();

  @Nullable UnitFacilityVisit getUfv();
  @Nullable UnitFacilityVisit getTwinUfv();

  @Nullable Unit getUnit();
  @Nullable Unit getTwinUnit();

  @NotNull WiMoveKindEnum getMoveKind();
  @NotNull WiMoveKindEnum getTwinMoveKind();

  @NotNull LiftModeEnum getLiftMode();
  @NotNull LiftModeEnum getTwinLiftMode();

  @NotNull DoorDirectionEnum getMovePlannedDoorDirection();
  @NotNull DoorDirectionEnum getTwinMovePlannedDoorDirection();

  @NotNull Integer getMovePlannedSlotPosOnCarriage();
  @NotNull Integer getTwinMovePlannedSlotPosOnCarriage();

  /**
   * Returns the container position on the truck of the WI's truck transaction, or 0 if unknown.
   */
  default Integer getContainerTruckPosition(@NotNull WorkInstruction inWi) {
    // 0 stands for unknown in two cases: when no truck transaction is found for the WI, and when
    // the transaction has no container truck position. Callers therefore cannot tell unknown from
    // a real 0.
    final Long tranGkey = inWi.getWiTranGkeyOrNull();
    final TruckTransaction truckTransaction = TruckTransaction.findTruckTransactionByGkey(tranGkey);
    if(truckTransaction == null) {
      return 0;
    }
    // The transaction may have no position set, so a null is mapped to 0 rather than unboxed.
    Integer ctrTruckPos = truckTransaction.getTranCtrTruckPosition();
    if(ctrTruckPos == null) {
      return 0;
    }
    return ctrTruckPos;
  }
}
