package com.talbero.control.business.htscheduler.reader;

import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;

import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * A data provider component allowing the filtering out of moves having active swaps.
 * Reads the Wi Ready For Scheduling list from the current model and performs filtering
 * of Wis already included in an active che swap.
 */
public class FilterMovesWithCheSwapComponent extends AbstractHtSchedulerDataProviderComponent {
    /**
     * Runs the filter only when shouldRun allows it; the base class decides the call order.
     */
    @Override
    protected void doRun() {
        filterMovesWithActiveCheSwapPlan();
    }

    @Override
    protected boolean shouldRun() {
        // The flag is read only when both lists are non-empty, because && stops after a false left
        // side.
        return !(getModel().getWiReadyForScheduling().isEmpty() ||
                getModel().getChesReadyForScheduling().isEmpty())
                && isItvLoadSwapAtWatersideEnabled();
    }

    protected void filterMovesWithActiveCheSwapPlan() {

        // Collecting into a separate list first means removals start only after the stream over
        // the model's map has finished.
        final Collection<IHtCandidateMove> movesWithActiveCheSwap = collectMovesWithActiveCheSwap();
        movesWithActiveCheSwap.forEach(inCandidateMove ->
                getModel().removeAcceptedMove(inCandidateMove, "it has active CheSwap")
        );

    }

    protected Collection<IHtCandidateMove> collectMovesWithActiveCheSwap() {
        // One handler per pass, so active swaps are read once and not once per move.
        final IHtCheSwapHandler cheSwapHandler = getCheSwapHandler();
        return getModel().getWiReadyForScheduling().values().stream()
                .filter(inCandidateMove -> cheSwapHandler.checkIfMoveIsPartOfActiveCheSwap(inCandidateMove))
                .collect(Collectors.toList());
    }

    /**
     * Each call builds a new handler, which loads the active swaps when it is constructed.
     */
    protected IHtCheSwapHandler getCheSwapHandler() {
        return new HtCheSwapHandler(getDataAccessor());
    }


    protected static final Logger LOGGER = Logger.getLogger(FilterMovesWithCheSwapComponent.class);
}
