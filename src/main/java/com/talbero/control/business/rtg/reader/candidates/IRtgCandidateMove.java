package com.talbero.control.business.rtg.reader.candidates;

import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgMoveCommon;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.typedkey.ResourceFinder;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.framework.util.typedkey.TypedKeyGetter;
import com.talbero.framework.util.typedkey.TypedKeyPutter;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A candidate wraps one IRtgMove and adds what only the reader phase needs: the lift and carry
 * WIs, the UFV, the carry CHE, carry partners, a lifecycle state and an audit trail.
 */
public interface IRtgCandidateMove extends TypedKeyPutter, TypedKeyGetter, ResourceFinder, IRtgMoveCommon {
    /**
     * Truck visit details that contain destination exchange lane
     */
    TypedKey<TruckVisitDetails> TRUCK_VISIT_DETAILS = TypedKey.forClass(TruckVisitDetails.class).avoidKeyCollisions();
    /**
     * Truck transaction the candidate move is originated from.
     */
    TypedKey<TruckTransaction> TRUCK_TRANSACTION = TypedKey.forClass(TruckTransaction.class).avoidKeyCollisions();
    /**
     * Exchange lane the truck is appointed to.
     */
    TypedKey<ExchangeLane> APPOINTED_EXCHANGE_LANE = TypedKey.forClass(ExchangeLane.class).avoidKeyCollisions();
    /**
     * Used for container moves - when an instruction will be queried for an existing container, this is the
     * position from where to look for the container/instruction.
     */
    TypedKey<LocPosition> QUERY_WI_FROM_POS = TypedKey.create("QUERY_WI_FROM_POS", LocPosition.class);

    /**
     * The states double as predicates, so a state can filter candidates directly, e.g. keep only
     * those where State.ACCEPTED.test(candidate) holds.
     */
    enum State implements Predicate<IRtgCandidateMove> {
        INCLUDED,
        EXCLUDED,
        ACCEPTED,
        BLOCKED;

        @Override
        public boolean test(IRtgCandidateMove inTest) {
            // Compares by identity with the candidate's current state; a null candidate throws
            // NullPointerException.
            return this == inTest.getState();
        }
    }

    /**
     * The underlying IRtgMove instance.
     *
     * @return the IRtgMove instance
     */
    @NotNull
    IRtgMove getMove();

    /**
     * Retrieve the WI that involved lifting the container.
     *
     * @return the lift WI
     */
    @Nullable
    WorkInstruction getLiftWi();

    /**
     * Retrieve the WI that involved carrying the container.
     *
     * @return the carry WI;  may be a virtual WI.
     */
    @Nullable
    WorkInstruction getCarryWi();

    /**
     * Gets UFV to be moved.
     *
     * @return Ufv
     */
    UnitFacilityVisit getUfv();

    /**
     * Gets EquipType of move's container.
     *
     * @return EquipType
     */
    EquipType getEquipType();

    /**
     * Retrieve the Che assigned to carry out this move, if any.
     *
     * @return a Che
     */
    Che getCarryChe();

    /**
     * Set the Che assigned to carry out this move.
     *
     * @param inCarryChe a Che assigned to carry out this move.
     */
    void setCarryChe(Che inCarryChe);

    /**
     * Sets Ufv
     *
     * @param inUfv Ufv
     */
    void setUfv(UnitFacilityVisit inUfv);

    /**
     * retrieve the current move state.
     *
     * @return current move state.
     */
    State getState();

    /**
     * Adds an audit message
     *
     * @param inLevel   the log level
     * @param inMessage explains what happened
     */
    void addAuditMessage(Level inLevel, String inMessage);

    /**
     * Transitions to the {@link State#EXCLUDED} state if that transition is allowed from the current state;
     * otherwise raises an IllegalArgumentException.
     *
     * @param inLevel   the log level
     * @param inMessage explains what happened
     */
    void setStateExcluded(Level inLevel, String inMessage);

    /**
     * Transitions to the {@link State#BLOCKED} state.
     *
     * @param inLevel   the log level
     * @param inMessage explains what happened
     */
    void setStateBlocked(Level inLevel, UserMessage inMessage);

    /**
     * Transitions to the {@link State#ACCEPTED} state if that transition is allowed from the current state;
     * otherwise raises an IllegalArgumentException.
     *
     * @param inLevel   the log level
     * @param inMessage explains what happened
     */
    void setStateAccepted(Level inLevel, String inMessage);

    /**
     * Retrieve the last reason that the move became blocked.
     *
     * @return the reason.  Note: could be null or empty if the move is not blocked
     */
    UserMessage getBlockedReason();

    /**
     * Set the lift WI
     *
     * @param inWi the lift WI
     */
    void setLiftWi(WorkInstruction inWi);

    /**
     * Set the carry WI
     *
     * @param inWi the carry WI
     */
    void setCarryWi(WorkInstruction inWi);

    /**
     * Set the ID of the container to be moved.
     *
     * @param inPrimaryEqId the primary equipment ID of the container to be moved.
     */
    void setContainerId(String inPrimaryEqId);

    /**
     * Set the carry partners of this move; could be marine moves, combos with another move, or intrastacks.
     * The move itself must not be among its partners.
     *
     * @param inPartners candidate carry partners.
     */
    void setCarryPartners(@NotNull Collection<IRtgCandidateMove> inPartners);

    /**
     * Retrieve the currently associated carry partners.
     *
     * @return the carry partners
     */
    Collection<IRtgCandidateMove> getCarryPartners();

    /**
     * Get Change Messages
     *
     * @return list of messages
     */
    List<String> getAuditMessages();
}
