package com.talbero.control.portal.optimization.rtg.model.truck;

import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.framework.util.typedkey.TypedMap;

import java.util.Set;

/**
 * A truck of the RTG model: its properties, the moves it is linked to, and further values by typed key.
 */
public interface ITruck extends ITruckProperties, TypedMap {

    /**
     * The truck of a move that has none.
     */
    ITruck NO_TRUCK = new NoTruck();

    /**
     * The gkey of the terminal truck CHE.
     */
    TypedKey<Long> TERMINAL_TRUCK_CHE_GKEY = TypedKey.longKey("TERMINAL_TRUCK_CHE_GKEY");

    /**
     * The gkey of the exchange lane of the truck visit.
     */
    TypedKey<Long> TRUCK_VISIT_EXCHANGE_LANE_GKEY = TypedKey.longKey("TRUCK_VISIT_EXCHANGE_LANE_GKEY");

    /**
     * Whether the truck is automated.
     */
    TypedKey<Boolean> IS_AUTOMATED = TypedKey.booleanKey("IS_AUTOMATED");

    /**
     * The projected arrival time of an ITV at the transfer point, in milliseconds.
     */
    TypedKey<Long> ITV_PROJECTED_TP_ARRIVAL_TIME = TypedKey.longKey("ITV_PROJECTED_TP_ARRIVAL_TIME");

    /**
     * Links the move to this truck.
     */
    void linkTruckToMove(IRtgMove inMove);

    /**
     * Unlinks the move from this truck; returns whether it was linked.
     */
    boolean unlinkTruckToMove(IRtgMove inMove);

    /**
     * Returns the moves linked to this truck.
     */
    Set<IRtgMove> getTruckMoves();

    /**
     * Returns whether this is a road truck rather than a terminal one.
     */
    boolean isRoadTruck();

}
