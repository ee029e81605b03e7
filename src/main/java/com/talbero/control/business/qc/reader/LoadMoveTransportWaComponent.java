package com.talbero.control.business.qc.reader;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.qc.QcModelHelper;
import com.talbero.control.business.qc.candidate.IQcCandidateMove;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Component for obtaining and deciding on how to model yard->QC transport work assignments when reading candidate QC moves.
 */
public class LoadMoveTransportWaComponent extends AbstractQcModelReaderComponent {

    /**
     * The collection step must run first: it fills _projectedArrivalTimes, which the lookup below
     * reads, keyed by the WA's primary key.
     */
    @Override
    protected void doRun(@NotNull IQcModelReaderContext inContext) throws BizViolation {
        // first, collect all qc candidate moves and their associated transport WAs
        Map<Serializable, WorkAssignment> wiWaMap = collectTransportWorkAssignments();

        for (IQcCandidateMove candidateMove : inContext.filterMoves(IQcCandidateMove.LOAD)) {
            // skip this move entirely if it does not require transport assignments
            if (!candidateMove.getQcMove().requiresTransportAssignment()) {
                continue;
            }

            // try to resolve the transport info on the load move
            WorkAssignment wa = wiWaMap.get(candidateMove.getWorkInstruction().getPrimaryKey());
            // A move with no collected WA, including one whose resolution failed during
            // collection, skips this block and gets a synthetic arrival below.
            if (wa != null) {
                try {
                    // This is null when no projected time was resolved for this WA; it is passed
                    // on as is.
                    Date arrivalTime = _projectedArrivalTimes.get(wa.getPrimaryKey());
                    ITransportArrival transportData = createTransportArrival(wa, arrivalTime);
                    candidateMove.setTransportArrival(transportData);
                } catch (Exception e) {
                    // A failure here is only logged, so the move falls through to the synthetic
                    // arrival check below instead of aborting the run.
                    LOGGER.warn("Caught exception while resolving arrival state for " + wa.describeWa() + ": " + e);
                }
            }

            // Checked on the QC move itself, so every load move needing transport leaves this loop
            // with some arrival.
            if (candidateMove.getQcMove().getTransportArrival() == null) {
                candidateMove.addAuditMessage(Level.DEBUG, "No transport scheduled, assigning synthetic arrival info with EMT");
                // synthesize a transport arrival info if we can't find an actual one
                candidateMove.setTransportArrival(createSyntheticTransportArrival(candidateMove.getQcMove()));
            }
        }
    }

    /**
     * For twins, the companion's WA replaces this WI's own WA only when the own WA is neither
     * incomplete nor ITV deliver, and the companion's WA exists and is complete. With no ITV or
     * intended CHE, the own WA is returned, possibly null.
     */
    @Nullable
    protected WorkAssignment resolveTransportWa(@NotNull final WorkInstruction inWorkInstruction) {
        WorkAssignment wa = inWorkInstruction.getWiItvWorkAssignment();

        if (!QcModelHelper.isTwin(inWorkInstruction)) {
            // not a twin, just return the ITV assignment
            return wa;
        }

        // use the assigned ITV, or the intended CHE if there is none
        final Che che = inWorkInstruction.getWiItv() != null ? inWorkInstruction.getWiItv() : inWorkInstruction.getWiIntendedChe();
        // try to find the companion work instruction whose WA moves this CHE, if any
        if (che != null) {
            // an incomplete or ITV deliver WA is used as is
            if (wa != null && (wa.isWorkAssignmentIncomplete() || WaMovePurposeEnum.ITV_DELIVER.equals(wa.getWorkassignmentMovePurposeEnum()))) {
                // Returning here avoids the finder lookup entirely.
                return wa;
            }
            final WorkInstruction twinWi = findTwinCompanion(inWorkInstruction);

            // no twin companion found, keep the WI's own WA
            if (twinWi == null) {
                return wa;
            }

            final WorkAssignment twinWa = twinWi.getWiItvWorkAssignment();
            // companion has no usable WA, keep the WI's own WA
            if (twinWa == null || twinWa.isWorkAssignmentIncomplete()) {
                return wa;
            }
            // companion WA found and it's not incomplete, use that WA instead
            wa = twinWa;
        }
        return wa;
    }

    /**
     * A BizViolation is logged and treated the same as having no companion, so callers only ever
     * see null.
     */
    protected WorkInstruction findTwinCompanion(@NotNull final WorkInstruction inWorkInstruction) {
        try {
            return getControlFinder().findScheduledTwinCarryCompanion(inWorkInstruction);
        } catch (BizViolation inBizViolation) {
            LOGGER.warn("Error while resolving twin companion:", inBizViolation);
        }
        return null;
    }

    /**
     * Keys are WI primary keys, so two twin WIs can map to the same WA. This also fills
     * _projectedArrivalTimes for every collected WA, overwriting entries with equal keys.
     */
    protected Map<Serializable, WorkAssignment> collectTransportWorkAssignments() {
        final Map<Serializable, WorkAssignment> result = new HashMap<>();
        for (IQcCandidateMove candidateMove : _context.filterMoves(IQcCandidateMove.LOAD)) {
            if (!candidateMove.getQcMove().requiresTransportAssignment()) {
                continue;
            }
            try {
                final WorkAssignment wa = resolveTransportWa(candidateMove.getWorkInstruction());
                if (wa != null) {
                    result.put(candidateMove.getWorkInstruction().getPrimaryKey(), wa);
                }
            } catch (Exception e) {
                // A move that fails here is simply left out of the map.
                LOGGER.warn("Caught exception while collecting arrival state for " + candidateMove);
            }
        }

        _projectedArrivalTimes.putAll(QcModelHelper.resolveProjectedArrivalTime(result.values()));
        return result;
    }

    /**
     * Keyed by WA primary key and filled only by collectTransportWorkAssignments.
     */
    protected final Map<Serializable, Date> _projectedArrivalTimes = new HashMap<>();

    private static final Logger LOGGER = Logger.getLogger(LoadMoveTransportWaComponent.class);
}
