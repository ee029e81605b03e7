/*
 * Base for the steps that read the QC model. run stores the context and its model in fields, then
 * calls beforeProcess, the subclass's doRun and afterProcess in that order, so helpers that use
 * _context or _model work only during or after run. The helpers build transport arrivals whose
 * times are checked against the current time and configured defaults, find candidate moves by work
 * instruction key, and add precedence relations to the model. Each step is timed through a stack
 * of marked start times. Model time conversions delegate to the model, and service beans are
 * looked up by name on each call.
 */
package com.talbero.control.business.qc.reader;

import com.google.common.base.Predicate;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IQcMoveManager;
import com.talbero.control.business.qc.QcModelHelper;
import com.talbero.control.business.qc.candidate.IQcCandidateMove;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepTypeAdapter;
import com.talbero.control.portal.optimization.qc.config.IQcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.qc.model.BasicTransportArrival;
import com.talbero.control.portal.optimization.qc.model.IModelTime;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveRelation;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedList;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractQcModelReaderComponent implements IQcModelReaderComponent, IModelTime {

    protected IQcModelReaderContext _context;

    protected IQcModel _model;

    protected abstract void doRun(@NotNull IQcModelReaderContext inContext) throws BizViolation;

    @Override
    public void run(IQcModelReaderContext inContext) throws BizViolation {
        _context = inContext;
        _model = _context.getModel();

        // afterProcess runs only when doRun returns normally.
        beforeProcess(inContext);
        doRun(inContext);
        afterProcess(inContext);
    }

    protected Comparator<IQcCandidateMove> getCandidateMoveComparator() {
        // Double-banked models order candidates with the EMT comparator; all others use the
        // standard comparator.
        return _model.isDoubleBanking() ? QcModelHelper.EMT_QC_CANDIDATE_MOVES_COMPARATOR : QcModelHelper.STANDARD_QC_CANDIDATE_MOVES_COMPARATOR;
    }

    protected ITransportArrival createSyntheticTransportArrival(@NotNull IQcMove inQcMove) {
        final boolean isVslReceive = inQcMove.isDischarge();
        // A move with no EMT uses the stuck-move default offset and one with an EMT uses the
        // undispatched default, each chosen by direction.
        int offset = inQcMove.getEmt() == null ?
                _context.getConfigProvider().getDefaultTransportArrivalTimeForStuckMoves(isVslReceive)
                : _context.getConfigProvider().getDefaultUndispatchedTransportArrivalTime(isVslReceive);
        Date defaultArrivalTime = DateUtils.addSeconds(ArgoUtils.timeNow(), offset);
        // The later of now plus offset and the EMT wins: with an offset of 120 s, an EMT 300 s
        // from now gives the EMT, while an EMT 60 s from now gives now plus 120 s.
        Date syntheticArrivalTime = (inQcMove.getEmt() != null && defaultArrivalTime.before(inQcMove.getEmt())) ? inQcMove.getEmt() : defaultArrivalTime;
        return new BasicTransportArrival(syntheticArrivalTime, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
    }

    protected ITransportArrival createTransportArrival(@NotNull WorkAssignment inWorkAssignment, @Nullable Date inArrivalTime) {
        // Only an assignment whose CHE is an ITV and that is neither aborted nor rejected is
        // accepted; anything else raises IllegalArgumentException.
        if (!inWorkAssignment.getWorkassignmentChe().isItv() || inWorkAssignment.isWorkAssignmentAbortedOrRejected()) {
            throw new IllegalArgumentException(inWorkAssignment.describeWa() + " is not a valid ITV WA");
        }
        BasicTransportArrival arrival = new BasicTransportArrival();
        arrival.setArrivalWaGkey(inWorkAssignment.getWorkassignmentGkey());
        final boolean isVesselReceive = QcModelHelper.isVesselReceive(inWorkAssignment);
        // The second argument is the negation of the vessel-receive flag.
        final ITransportArrival.ArrivalState arrivalState = QcModelHelper.resolveArrivalState(inWorkAssignment, !isVesselReceive);
        arrival.setArrivalState(arrivalState);
        Date now = ArgoUtils.timeNow();
        // Allows a grace period before now, using the stale-projection threshold of the
        // empty-at-origin step for vessel receives and that of the laden-at-destination step
        // otherwise.
        Date tolerantNow = isVesselReceive ?
                DateUtils.addSeconds(now, -1 * AhtJobStepTypeAdapter.EmptyAtOrig.getStaleProjectionDelayThreshold()) :
                DateUtils.addSeconds(now, -1 * AhtJobStepTypeAdapter.LadenAtDest.getStaleProjectionDelayThreshold());
        Date arrivalTime = inArrivalTime;
        // A supplied time is dropped in two cases: the transport has not arrived yet but the time
        // lies before the tolerant now, or the state is any other and the time lies after now.
        // Example with a 30 s threshold and HAS_NOT_ARRIVED_YET: a time 45 s ago is dropped and
        // replaced below, while a time 20 s ago is kept.
        if (arrivalTime != null &&
                (ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET.equals(arrivalState) && arrivalTime.before(tolerantNow)
                        || !ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET.equals(arrivalState) && arrivalTime.after(now))
                ) {
            arrivalTime = null;
        }
        if (arrivalTime == null) {
            int offset = _context.getConfigProvider().getDefaultDispatchedTransportArrivalTime(arrival.getArrivalState(), isVesselReceive);
            // A WA still pending dispatch uses the undispatched default instead of the state-based
            // one.
            if (WaStatusEnum.PENDING_DISPATCH.equals(inWorkAssignment.getWorkassignmentStatusEnum())) {
                offset = _context.getConfigProvider().getDefaultUndispatchedTransportArrivalTime(isVesselReceive);
            }
            arrivalTime = DateUtils.addSeconds(now, offset);
        }
        arrival.setArrivalTime(arrivalTime);
        return arrival;
    }

    @Override
    public boolean isEnabled(IQcModelReaderContext inContext) {
        // Enabled by default; subclasses can override this to report themselves as disabled.
        return true;
    }

    protected void beforeProcess(IQcModelReaderContext inContext) {
        LOGGER.debug("entering: " + getClass().getSimpleName());
        markTime();
    }

    protected void afterProcess(IQcModelReaderContext inContext) {
        reportTime(Level.DEBUG, "finished: " + getClass().getSimpleName());
    }

    protected void markTime() {
        // push adds at the head and poll in reportTime removes from the head, so nested mark and
        // report pairs match last-in-first-out.
        _markedTimes.push(System.currentTimeMillis());
    }

    protected void reportTime(Level inLevel, String inMessage) {
        Long markTime = _markedTimes.poll();
        // Without a matching markTime, nothing is logged.
        if (markTime != null) {
            long elapsed = System.currentTimeMillis() - markTime;
            inMessage = "timer: " + inMessage + " [elapsed time: " + elapsed + "ms]";
            LOGGER.log(inLevel, inMessage);
        }
    }

    protected Iterable<IQcCandidateMove> filterMoves(Predicate<IQcCandidateMove> inPredicate) {
        return _context.filterMoves(inPredicate);
    }

    @Nullable
    protected IQcCandidateMove findCandidateMove(Serializable inWiGkey, @Nullable QcMoveState inMoveState) {
        IQcCandidateMove result = null;
        for (IQcCandidateMove m : _context) {
            if (inWiGkey.equals(m.getQcMove().getWiGkey())) {
                // The first move with the key is taken. A later one replaces it only when a state
                // is given and its move flow contains that state, so the last such move wins. With
                // a null state the first match stays, and moves checked against a state need a
                // non-null move flow.
                if (result == null || inMoveState != null && m.getQcMove().getMoveFlow().contains(inMoveState)) {
                    result = m;
                }
            }
        }
        return result;
    }

    protected QcMoveRelation addPrecedenceRelation(@NotNull IQcCandidateMove inCandidate,
                                                   @NotNull IQcCandidateMove inPredecessorCandidate,
                                                   boolean inIsDirectPrecedence) {
        // The predecessor becomes the first member of the relation and the candidate the second;
        // inIsDirectPrecedence picks which registry receives it.
        final IQcMove move1 = inPredecessorCandidate.getQcMove();
        final IQcMove move2 = inCandidate.getQcMove();
        QcMoveRelation relation = _model.getMoveRelations().createRelation(move1, move2, null);
        if (inIsDirectPrecedence) {
            _model.getMoveRelations().addDirectPrecedence(relation);
        } else {
            _model.getMoveRelations().addPrecedence(relation);
        }
        return relation;
    }

    protected IQcSchedulerConfigurationProvider getConfigProvider() {
        return _context.getConfigProvider();
    }

    @Override
    public Date getReferenceTime() {
        // These three conversions delegate to the model and need run to have set _model first.
        return _model.getReferenceTime();
    }

    @Override
    public int toRelativeTime(Date inDate) {
        return _model.toRelativeTime(inDate);
    }

    @Override
    public Date toAbsoluteTime(int inRelativeTime) {
        return _model.toAbsoluteTime(inRelativeTime);
    }

    protected IQcMoveManager getQcMoveManager() {
        // Each call looks the bean up by name in Roastery instead of keeping a reference.
        return (IQcMoveManager) Roastery.getBean("qcMoveManager");
    }

    protected IControlFinder getControlFinder() {
        return (IControlFinder) Roastery.getBean("controlFinder");
    }

    public IArgoYardUtils getYardUtils() {
        return (IArgoYardUtils) Roastery.getBean("argoYardUtils");
    }

    /**
     * Start times pushed by markTime and consumed by reportTime.
     */
    private final Deque<Long> _markedTimes = new LinkedList<Long>();

    private static final Logger LOGGER = Logger.getLogger(AbstractQcModelReaderComponent.class);

}
