/*
 * Decides whether a candidate move must be treated as tied to an active CHE swap. The constructor
 * stores the data accessor and immediately loads the active swaps into a set, so each handler
 * works from the snapshot taken at construction and later checks make no further queries. A move
 * qualifies only if its effective move kind is VeslLoad and either an active swap references its
 * WI gkey or one of four work-assignment gkeys, or its assigned and intended CHEs differ while its
 * ITV work assignment is not aborted or rejected.
 */
package com.talbero.control.business.htscheduler.reader;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.htscheduler.access.IHtSchedulerDataAccessor;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCheSwap;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Checks whether a vessel load move is part of an active che swap.
 */
public class HtCheSwapHandler implements IHtCheSwapHandler {

    /**
     * Constructor.
     *
     * @param inDataAccessor interface to DB
     */
    public HtCheSwapHandler(@NotNull IHtSchedulerDataAccessor inDataAccessor) {
        _dataAccessor = inDataAccessor;
        // init runs inside the constructor and reads the accessor, so the assignment above must
        // come first.
        init();
    }

    protected void init() {
        _activeCheSwaps = new HashSet<>();
        // Copies the accessor's result into a set owned by this handler; a null result would throw
        // here.
        _activeCheSwaps.addAll(findActiveCheSwaps());
        logActiveCheSwaps();
    }

    @SuppressWarnings("VariableArgumentMethod")
    protected void logActiveCheSwaps() {
        // The guard avoids building the message, one line per swap, unless trace logging is on.
        if(LOGGER.isTraceEnabled()) {
            StringBuilder msg = new StringBuilder("Active che swaps...");
            getActiveCheSwaps().forEach(inHtCheSwap -> msg.append(System.lineSeparator()).append(inHtCheSwap));
            LOGGER.trace(msg);
        }
    }

    @Override
    public boolean checkIfMoveIsPartOfActiveCheSwap(@NotNull IHtCandidateMove inCandidateMove) {
        // Short-circuits: non-load moves skip both checks, and the CHE comparison runs only when
        // no active swap matches.
        return  WiMoveKindEnum.VeslLoad.equals(inCandidateMove.getWiEffectiveMoveKind()) &&
                (moveHasActiveCheSwap(inCandidateMove) || isN4InitiatedCancelInProgressForCheSwap(inCandidateMove));
    }

    /**
     * Finds all active swaps.
     * @return Collection of active che swaps (WIBK)
     */
    protected Set<IHtCheSwap> findActiveCheSwaps() {
        return getDataAccessor().findActiveCheSwaps();
    }

    protected IHtSchedulerDataAccessor getDataAccessor() {
        return _dataAccessor;
    }

    protected Set<IHtCheSwap> getActiveCheSwaps() {
        return Collections.unmodifiableSet(_activeCheSwaps);
    }

    protected boolean moveHasActiveCheSwap(@NotNull IHtCandidateMove inCandidateMove) {
        // Stops at the first matching swap, and returns false when no active swaps were loaded.
        return getActiveCheSwaps()
                .stream()
                .filter(inSwap -> isSwapForMove(inCandidateMove, inSwap))
                .findFirst().isPresent();
    }

    protected boolean isSwapForMove(@NotNull IHtCandidateMove inCandidateMove, @NotNull IHtCheSwap inActiveCheSwap) {
        // waGkey may be null, in which case only the WI gkey is compared; wiGkey is dereferenced
        // directly, so it must not be null. Example: waGkey 10 and a swap whose toCheNewWaGkey is
        // 10 give true.
        Long waGkey = inCandidateMove.getWiItvWorkAssignmentGkey();
        Long wiGkey = inCandidateMove.getWiGkey();
        // test the wi gkey or any of the swap's work assignment gkeys
        return wiGkey.equals(inActiveCheSwap.getRelatedWiGkey()) ||
                (waGkey != null && (waGkey.equals(inActiveCheSwap.getFromCheOldWaGkey()) ||
                        waGkey.equals(inActiveCheSwap.getFromCheNewWaGkey()) ||
                        waGkey.equals(inActiveCheSwap.getToCheOldWaGkey()) ||
                        waGkey.equals(inActiveCheSwap.getToCheNewWaGkey())));
    }

    protected boolean isN4InitiatedCancelInProgressForCheSwap(@NotNull IHtCandidateMove inMove) {
        // Both CHE null checks come before the gkey comparison to avoid a null dereference.
        // Example: assigned CHE gkey 5, intended gkey 7 and a work assignment not aborted or
        // rejected give true.
        return inMove.getIntendedChe() != null && inMove.getAssignedChe() != null
                && !inMove.isWiItvWorkAssignmentAbortedOrRejected()
                && !inMove.getAssignedChe().getCheGkey().equals(inMove.getIntendedChe().getCheGkey());
    }

    protected IHtSchedulerDataAccessor _dataAccessor;
    protected Set<IHtCheSwap> _activeCheSwaps;

    protected static final Logger LOGGER = Logger.getLogger(HtCheSwapHandler.class);
}
