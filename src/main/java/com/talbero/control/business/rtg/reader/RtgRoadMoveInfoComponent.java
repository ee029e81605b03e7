/*
 * Attaches truck transaction, truck visit and appointed exchange lane data to each included gate
 * move, then sets the move's transfer coordinate to that lane's stack. doRun makes two passes in
 * order: the first looks the data up and either stores it on the move or blocks the move, and the
 * second reads the stored lane back. Both passes select moves with the same filter.
 */
package com.talbero.control.business.rtg.reader;

import com.google.common.base.Joiner;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.framework.util.internationalization.BasicUserMessage;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.layout.IBinCoordinateProvider;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Loads TOT & Truck Visit info
 */
public class RtgRoadMoveInfoComponent extends AbstractRtgDataProviderComponent {

    private static final Logger LOGGER = Logger.getLogger(RtgRoadMoveInfoComponent.class);

    @Override
    protected void doRun() {
        // The filter is applied afresh for the second pass, so a move whose state the first pass
        // changed away from INCLUDED is skipped. The second pass relies on
        // APPOINTED_EXCHANGE_LANE, which the first pass stores only when every check succeeds.
        getCandidateMoves(this::isIncludedRoadMove).forEach(this::findValidTruckVisit);
        getCandidateMoves(this::isIncludedRoadMove).forEach(this::updateTransferPoint);
    }

    protected boolean isIncludedRoadMove(IRtgCandidateMove inMove) {
        return inMove.getState() == IRtgCandidateMove.State.INCLUDED && inMove.isGateMove();
    }

    /**
     * Checks run in order, and the first failure blocks the move and returns, so nothing is stored
     * for it. A missing transaction key or truck visit blocks at ERROR, but a missing appointed
     * exchange lane blocks only at DEBUG.
     */
    protected void findValidTruckVisit(IRtgCandidateMove inMove) {
        final WorkInstruction carryWi = inMove.getCarryWi();
        final Long tranGkey = carryWi.getWiTranGkey();

        if (tranGkey == null) {
            UserMessage m = BasicUserMessage.create(ControlPropertyKeys.RTG_SEQUENCER_TRUCK_TRAN_GKEY_NOT_PRESENT,
                    new Object[]{carryWi.describeWi()});
            inMove.setStateBlocked(Level.ERROR, m);
            return;
        }

        TruckTransaction truckTransaction = (TruckTransaction) getEntity(TruckTransaction.class, tranGkey);
        // A transaction that is not found and one without a visit end in the same block, whose
        // message then carries the transaction, which may be null.
        TruckVisitDetails tvDetails = truckTransaction == null ? null : truckTransaction.getTranTruckVisit();
        if (tvDetails == null) {
            UserMessage m = BasicUserMessage.create(ControlPropertyKeys.RTG_SEQUENCER_TRUCK_VISIT_DETAILS_NOT_PRESENT,
                    new Object[]{truckTransaction});
            inMove.setStateBlocked(Level.ERROR, m);
            return;
        }

        ExchangeLane exchangeLane = truckTransaction.getTranAppointedExchangeLane();
        if (exchangeLane == null) {
            UserMessage m = BasicUserMessage.create(ControlPropertyKeys.RTG_SEQUENCER_APPOINTED_EXCHANGE_LANE_NOT_PRESENT,
                    new Object[]{truckTransaction});
            inMove.setStateBlocked(Level.DEBUG, m);
            return;
        }

        // Guava's Joiner rejects null parts, and the three checks above ensure none is null here.
        // The level check skips building the string when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            inMove.addAuditMessage(Level.DEBUG, Joiner.on(',').join(truckTransaction, tvDetails, exchangeLane));
        }
        inMove.putValue(IRtgCandidateMove.TRUCK_TRANSACTION, truckTransaction);
        inMove.putValue(IRtgCandidateMove.TRUCK_VISIT_DETAILS, tvDetails);
        inMove.putValue(IRtgCandidateMove.APPOINTED_EXCHANGE_LANE, exchangeLane);

        // The time is stored as epoch milliseconds on the underlying move rather than on the
        // candidate, and only when the visit records a yard entry time.
        Date enteredYard = tvDetails.getTvdtlsEnteredYard();
        if (enteredYard != null) {
            inMove.getMove().putValue(IRtgMove.OTR_ENTERED_YARD_TIME, enteredYard.getTime());
        }
    }

    /**
     * An inbound move starts at the exchange lane's stack on the ground tier, and any other move
     * ends there.
     */
    protected void updateTransferPoint(IRtgCandidateMove inMove) {
        ExchangeLane exchangeLane = (ExchangeLane) inMove.findResource(IRtgCandidateMove.APPOINTED_EXCHANGE_LANE);
        // Any exception inside blocks the move at ERROR with the exception's message. This
        // includes a null pointer when no lane was stored or a lookup returns null.
        try {
            AbstractBin tpBin = exchangeLane.getYardStack();
            IBinCoordinateProvider coordinateProvider = (IBinCoordinateProvider) findResource(IRtgDataProviderContext.COORDINATE_PROVIDER);
            ICoordinate tzCoordinate = coordinateProvider.getStackCoordinate(tpBin.getAbnGkey()).withGroundTier();
            if (inMove.isInbound()) {
                inMove.setStartCoordinate(tzCoordinate);
            } else {
                inMove.setEndCoordinate(tzCoordinate);
            }
        } catch (Exception e) {
            inMove.setStateBlocked(Level.ERROR, createUserMessage(ControlPropertyKeys.RTG_SEQUENCER_TZ_POSITION_NOT_UPDATED, inMove, e.getMessage()));
        }
    }
}
