/*
 * Move properties shared with truck handling, plus default methods that derive facts from
 * direction, coordinates, work-instruction kind and truck. Direction decides which end of the move
 * lies in the stacking block and which lies in the transfer zone. Inbound moves end in the block,
 * while outbound moves start there. The kind helpers compare getWiMoveKind against fixed pairs of
 * enum values, so a null kind makes all three return false.
 */
package com.talbero.control.portal.optimization.rtg.model;

import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruckProperties;
import com.talbero.control.portal.optimization.rtg.model.truck.NoTruck;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.yard.business.layout.ICoordinate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *  Common move properties with some useful default methods.
 */
public interface IRtgMoveCommon extends ITruckProperties {
    String getContainerId();

    Long getUfvGkey();

    CheInstructionTypeEnum getInstructionType();

    boolean isInbound();

    boolean isIntrastack();

    boolean isOutbound();

    void setStartCoordinate(ICoordinate inCoordinate);

    ICoordinate getStartCoordinate();

    void setEndCoordinate(ICoordinate inCoordinate);

    ICoordinate getEndCoordinate();

    @NotNull
    WaMovePurposeEnum getWaMovePurpose();

    void setWaMovePurpose(@NotNull WaMovePurposeEnum inPurpose);

    void setTruck(ITruck inTruck);

    ITruck getTruck();

    boolean isTruckReadyForTransfer();

    void setTruckReadyForTransfer(boolean inTruckReadyForTransfer);

    /**
     * Both ends must be reachable. The start is checked first, and the end is checked only if the
     * start passes.
     */
    default boolean isMoveAccessibleToCrane(IRtgCrane inCrane) {
        return inCrane.isAccessible(getStartCoordinate())
                && inCrane.isAccessible(getEndCoordinate());
    }

    void setUserMessage(UserMessage inMessage);
    UserMessage getUserMessage();

    /**
     * Inbound returns the end coordinate. Any other move, outbound or intrastack, returns the
     * start coordinate.
     */
    default ICoordinate getStowageBlockCoordinate(){
        return isInbound() ? getEndCoordinate() : getStartCoordinate();
    }

    /**
     * Inbound is tested first, so a move flagged both ways is treated as inbound. A move that is
     * neither, such as an intrastack move, throws IllegalStateException. Callers must check
     * direction before calling.
     */
    default ICoordinate getTransferZoneCoordinate() {
        if (isInbound()) {
            return getStartCoordinate();
        }
        if (isOutbound()) {
            return getEndCoordinate();
        }
        throw new IllegalStateException("The move is not Inbound / Outbound");
    }

    @Nullable
    WiMoveKindEnum getWiMoveKind();

    default boolean isGateMove(){
        return getWiMoveKind() == WiMoveKindEnum.Delivery || getWiMoveKind() == WiMoveKindEnum.Receival;
    }

    default boolean isRailMove(){
        return getWiMoveKind() == WiMoveKindEnum.RailLoad || getWiMoveKind() == WiMoveKindEnum.RailDisch;
    }

    default boolean isVesselMove(){
        return getWiMoveKind() == WiMoveKindEnum.VeslLoad || getWiMoveKind() == WiMoveKindEnum.VeslDisch;
    }

    /**
     * Example: a move with a truck and kind VeslLoad is an ITV move. A Delivery or Receival move
     * with a truck is not. A truck with a null kind also counts as ITV.
     */
    default boolean isItvMove(){
        return hasTruck() && !isGateMove();
    }

    /**
     * Absence of a truck is signalled by a NoTruck instance. A null getTruck() is not an instance
     * of NoTruck, so null makes this return true.
     */
    default boolean hasTruck(){
        return !(getTruck() instanceof NoTruck);
    }

    boolean isReadyToExecute();
    void setReadyToExecute(boolean inReadyToExecute);
}
