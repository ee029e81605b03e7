package com.talbero.control.business.dispatch2.rtg;

import com.google.common.collect.Lists;
import com.talbero.control.business.dispatch2.IDispatchHandler;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgAutoTruckSlotOnCarriageHandler;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgAutoTruckSwapAtTpHandler;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgDispatchCarryWiHandler;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgDispatchCheStatusValidation;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgDispatchFinalHandler;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgDispatchNullChecks;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgDispatchOverstowChecks;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgDispatchPositionValidation;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgDispatchPrecedingMovesHandler;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgDispatchRecentNoTruckAbort;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgDispatchRehandleTargetWiHandler;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgDispatchTpOccupancyValidation;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgDispatchUnitStatusValidation;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgDispatchWiStatusValidation;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgDispatchYardStowValidationHandler;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgInboundCarryCheAtTpHandler;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgOtrArrivalAtTpOnlyHandler;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgOtrArrivalInTzHandler;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgOutboundCarryCheAtTpHandler;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgRecentlyAbortedTransferHandler;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgStackConflictCheck;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgUtrArrivalInTzHandler;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgUtrSwapAtTpHandler;
import com.talbero.external.optimization.AbstractConfigurationProvider;

import java.util.List;

/**
 * The base implementation of {@link IRtgDispatchConfigProvider}
 */
public class BaseRtgDispatchConfigProvider extends AbstractConfigurationProvider implements IRtgDispatchConfigProvider {

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IDispatchHandler> getHandlers(IDispatchRequest inRequest) {
        // A new list with new handler instances is built on every call, so adding to it never
        // touches another request's context.
        List<IDispatchHandler> handlers = Lists.newArrayList(
                new RtgDispatchNullChecks(),
                new RtgDispatchWiStatusValidation(),
                new RtgDispatchCheStatusValidation(),
                new RtgDispatchUnitStatusValidation(),
                new RtgDispatchPositionValidation(),
                new RtgDispatchPrecedingMovesHandler(),
                new RtgRecentlyAbortedTransferHandler(),
                new RtgDispatchRecentNoTruckAbort());

        handlers.add(new RtgStackConflictCheck());
        handlers.add(new RtgDispatchYardStowValidationHandler());

        handlers.add(new RtgDispatchOverstowChecks());

        handlers.add(new RtgDispatchCarryWiHandler());

        // Exactly one of the two truck-arrival handler sets is added: either the transfer-zone
        // arrival handlers or the transfer-point handlers, never both.
        if (isTruckInTzDispatchReady()) {
            handlers.add(new RtgOtrArrivalInTzHandler());
            handlers.add(new RtgUtrArrivalInTzHandler());
        } else {
            handlers.add(new RtgOtrArrivalAtTpOnlyHandler());
            handlers.add(new RtgInboundCarryCheAtTpHandler());
            handlers.add(new RtgOutboundCarryCheAtTpHandler());
        }

        handlers.add(new RtgAutoTruckSlotOnCarriageHandler());
        handlers.add(new RtgUtrSwapAtTpHandler());

        handlers.add(new RtgAutoTruckSwapAtTpHandler());

        handlers.add(new RtgDispatchTpOccupancyValidation());
        handlers.add(new RtgDispatchRehandleTargetWiHandler());

        //  Finalize context values
        handlers.add(new RtgDispatchFinalHandler());
        // RtgDispatchFinalHandler is always the last entry, after every validation and truck
        // handler.
        return handlers;
    }

    /**
     * The dispatcher framework manages the transaction - if this method returns
     * true then the dispatcher will attempt to start this preview in a
     * transactional context. That means that all dispatches (for either preview or
     * scheduled dispatch) will be handled within a single transaction.
     * <p>
     * Returning false here will cause the dispatcher to handle
     * each dispatch in a separate transaction.
     *
     * @return false
     */
    @Override
    public final boolean isTransactionRequired() {
        // Declared final, so no subclass can switch RTG dispatch to a single shared transaction.
        return false;
    }

    /**
     * If true then this config method is not run on a regular basis.
     * This is just the method name for the framework call.  The config provider object itself may be used over and over.
     *
     * @return false
     */
    @Override
    public boolean isRunOnce() {
        return false;
    }


    /**
     * Gets the delay in milliseconds between processing runs.
     * The dispatching framework will wait at least this long between consecutive runs.
     * <p>
     * If a processing run takes longer than this interval another processing run
     * will start immediately.
     *
     * @return 1000
     */
    @Override
    public long getDelayMillis() {
        // With 1000 ms, a new run starts at most once per second unless the previous run overran.
        return 1000L;
    }


    /**
     * Gets the maximum number of tasks that can be dispatched simultaneously.
     * <p>
     * The dispatching framework may use more threads that this, depending on
     * the processing requirement.  This value and the delay indicate the
     * number of tasks that should be actively processed simultaneously.
     *
     * @return 4
     */
    @Override
    public int getWorkerThreadCount() {
        return 4;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isTruckSwapEnabled() {
        // The base provider always enables truck swaps; subclasses may override this.
        return true;
    }

    /**
     * The data provider uses this as the look-back window for aborted and redirect work
     * assignments. For example, with now at 1,000,000 ms the cutoff is 995,000 ms.
     */
    @Override
    public long getAbortHandlingPeriodMillis() {
        return 5000L;
    }
}
