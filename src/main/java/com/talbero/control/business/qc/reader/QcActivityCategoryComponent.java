/*
 * Registers a set of named activity categories in a map, then serves that map through lookup
 * methods once this component is installed on the reader context. Each category pairs a
 * positioning enum and an anchor entity class with a factory function. Given the anchor's key, the
 * factory builds a BasicQcActivity with a ready time, a due time, a duration in seconds and an
 * affector. The affector maps a given move's trolley states to incidence types through
 * blockTrolleys or direct puts. Factories whose anchor is missing or fails a check throw
 * IllegalArgumentException carrying the invalid-anchor property key. init captures the inherited
 * _model and _context into the factories, so those fields must be set before doRun calls it.
 */
package com.talbero.control.business.qc.reader;

import com.google.common.base.Function;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CaPlanStatusEnum;
import com.talbero.argo.business.atoms.CaPositioningEnum;
import com.talbero.argo.business.xps.model.CraneActivity;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.qc.candidate.IQcCandidateMove;
import com.talbero.control.business.qc.candidate.QcCandidateMoveState;
import com.talbero.control.portal.optimization.qc.model.BasicQcActivity;
import com.talbero.control.portal.optimization.qc.model.IQcActivity;
import com.talbero.control.portal.optimization.qc.model.IQcActivityCategory;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.QcActivityCategory;
import com.talbero.control.portal.optimization.qc.model.QcActivityIncedenceType;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Acts as the IQcActivityCategoryProvider for the model reader: doRun fills the registry, and the
 * three lookup methods read it.
 */
public class QcActivityCategoryComponent extends AbstractQcModelReaderComponent implements IQcActivityCategoryProvider {

    @Override
    protected void doRun(@NotNull IQcModelReaderContext inContext) throws BizViolation {
        init();
        inContext.setQcActivityCategoryProvider(this);
    }

    /**
     * Registers five synthetic categories, then the three categories built from crane activity
     * records. Each is stored under its name, so a later registration under the same name would
     * replace an earlier one.
     */
    protected void init() {
        addSyntheticCategoryForStuckMoves();
        addSyntheticCategoryForBypassedMoves();
        addSyntheticCategoryForInactiveCrane();
        addSyntheticCategoryForWqTransition();
        addSyntheticCategoryForBlockedPlatform();

        addDefaultCategoryForFixedPositioningType();
        addDefaultCategoryForPreWqPositioningType();
        addDefaultCategoryForPostWqPositioningType();
    }

    /**
     * Registers the category for crane activities that start at a fixed time within a work shift.
     * The factory accepts only a non-stopped FIXED_START crane activity whose work shift belongs
     * to this model's point of work and whose start, truncated to the second, is within the
     * threshold of the reference time. The activity runs from that start for the crane activity's
     * duration, and every move's main and portal trolleys must not overlap it.
     */
    protected void addDefaultCategoryForFixedPositioningType() {

        final IQcModel model = _model;
        final int threshold = APPLICABLE_CRANE_ACTIVITY_START_TIME_THRESHOLD_SECONDS;
        Function<Serializable, IQcActivity> function = new Function<Serializable, IQcActivity>() {
            @Override
            public IQcActivity apply(Serializable inAnchorEntityKey) {
                // A null key skips every check and ends in the exception at the bottom.
                if (inAnchorEntityKey != null) {
                    final Serializable caGkey = inAnchorEntityKey;
                    CraneActivity ca = CraneActivity.hydrate(inAnchorEntityKey);
                    // Crane activities marked CLERK_STOPPED, or with any other positioning type,
                    // are rejected here.
                    if (ca != null &&
                            !CaPlanStatusEnum.CLERK_STOPPED.equals(ca.getCraneactivityPlanStatusEnum()) &&
                            CaPositioningEnum.FIXED_START.equals(ca.getCraneactivityPositioningEnum())) {
                        // For FIXED_START, the positioning object key is looked up as a work shift
                        // primary key in the current thread's yard.
                        WorkShift ws = WorkShift.findByPkey(ContextHelper.getThreadYardKey(),
                                                            ca.getCraneactivityPositioningObjPkey());
                        // Warning: Truncating MS resolution (at least for now)
                        final Date ready = roundSeconds(ca.getCraneactivityAbsoluteStartTime());
                        // A missing shift or owner, an owner that is another point of work, or a
                        // start too far from the reference all fall through to the exception. A
                        // relative time of 7200 or -7200 passes; 7201 fails.
                        if (ws != null && ws.getWorkshiftOwnerPow() != null &&
                                ws.getWorkshiftOwnerPow().getPrimaryKey().equals(model.getPowGkey())
                                && Math.abs(model.toRelativeTime(ready)) <= threshold) {
                            // Converts milliseconds to whole seconds by integer division before
                            // the Double round trip, so 90500 ms becomes 90.
                            int duration = new Double(ca.getCraneactivityDuration().longValue() / 1000L).intValue();
                            // due is the truncated start plus the duration in seconds, e.g. 90 s
                            // after ready.
                            Date due = DateUtils.addSeconds(ready, duration);
                            // This affector ignores vessel visit and work queue and gives every
                            // move the same constraint.
                            final Function<IQcMove, Map<QcMoveState, QcActivityIncedenceType>> affector =
                                    new Function<IQcMove, Map<QcMoveState, QcActivityIncedenceType>>() {
                                        @Override
                                        public Map<QcMoveState, QcActivityIncedenceType> apply(IQcMove inMove) {
                                            Map<QcMoveState, QcActivityIncedenceType> result =
                                                    new HashMap<QcMoveState, QcActivityIncedenceType>();
                                            blockTrolleys(inMove, result,
                                                                       QcActivityIncedenceType.NO_OVERLAP_WITH_ACTIVITY);
                                            return result;
                                        }
                                    };
                            // The id prefixes "FS:" to the crane activity key, and the same key is
                            // also passed as the last constructor argument.
                            return new BasicQcActivity("FS:" + caGkey.toString(), ready, due, duration,
                                                          null, affector, caGkey);
                        }
                    }
                }
                // Every failed check above ends here instead of returning null.
                throw new IllegalArgumentException(ControlPropertyKeys.QC_SCHEDULER_INVALID_CRANE_ACTIVITY_ANCHOR.toString());
            }
        };

        // Filed under the enum's own name with FIXED_START positioning, CraneActivity as anchor
        // class and no crane delay type key.
        addNewActivityCategory(CaPositioningEnum.FIXED_START.getName(),
                               CaPositioningEnum.FIXED_START,
                               CraneActivity.class,
                               function,
                               null);

    }

    /**
     * Adds to inMap the trolley states of inMove that a given incidence type constrains. END types
     * constrain only the flow's last trolley, and START types constrain only the move's next
     * trolley if there is one. Every other type, NO_OVERLAP_WITH_ACTIVITY among them, constrains
     * MAIN and PORTAL where the flow contains them. Because it puts by state, a later call for the
     * same state replaces the type stored earlier.
     */
    private void blockTrolleys(IQcMove inMove, Map<QcMoveState, QcActivityIncedenceType> inMap, QcActivityIncedenceType inType) {

        QcMoveFlow flow = inMove.getMoveFlow();
        switch (inType) {
            case END_BEFORE_ACTIVITY :
            case END_RIGHT_BEFORE_ACTIVITY :
                // Potential problem: [room for further improvements]
                // The moves that are already at portal or beyond won't stop at the requested destination if they are
                // bypassing a crane activity along the way and never stopping at the requested destination.
                inMap.put(flow.lastTrolley(), inType);
                break;
            case START_AFTER_ACTIVITY :
            case START_RIGHT_AFTER_ACTIVITY :
                // getNextTrolley may return null; the map is then left unchanged and the START
                // type puts no constraint on this move.
                QcMoveState nextTrolley = inMove.getNextTrolley();
                if (nextTrolley != null) {
                    inMap.put(inMove.getNextTrolley(), inType);
                }
                break;
            default:
                // States absent from the flow are skipped, so a flow with neither MAIN nor PORTAL
                // leaves the map empty.
                if (flow.contains(QcMoveState.MAIN)) {
                    inMap.put(QcMoveState.MAIN, inType);
                }
                if (flow.contains(QcMoveState.PORTAL)) {
                    inMap.put(QcMoveState.PORTAL, inType);
                }
                break;
        }
    }

    /**
     * Registers the category for crane activities that must happen before a work queue begins. The
     * factory takes as anchor the included candidate move carrying the queue's first incomplete
     * sequence number. The affector makes the anchor start right after the activity, makes
     * lower-ordered queues of the same vessel visit end before it and makes later ones start after
     * it. Moves of other visits must not overlap it.
     */
    protected void addDefaultCategoryForPreWqPositioningType() {

        final IQcModel model = _model;
        final IQcModelReaderContext context = _context;
        Function<Serializable, IQcActivity> function = new Function<Serializable, IQcActivity>() {
            @Override
            public IQcActivity apply(Serializable inAnchorEntityKey) {
                if (inAnchorEntityKey != null) {
                    final Serializable caGkey = inAnchorEntityKey;
                    CraneActivity ca = CraneActivity.hydrate(inAnchorEntityKey);
                    if (ca != null &&
                            !CaPlanStatusEnum.CLERK_STOPPED.equals(ca.getCraneactivityPlanStatusEnum()) &&
                            CaPositioningEnum.PRE_WQ.equals(ca.getCraneactivityPositioningEnum())) {
                        // For PRE_WQ, the positioning object key is a work queue primary key, and
                        // the queue must belong to this model's point of work through its work
                        // shift.
                        WorkQueue wq = WorkQueue.findByPkey(ContextHelper.getThreadYardKey(),
                                                            ca.getCraneactivityPositioningObjPkey());
                        if (wq != null && wq.getWqPowViaWorkShift() != null &&
                                wq.getWqPowViaWorkShift().getPrimaryKey().equals(model.getPowGkey())) {
                            // Captured for the affector, which compares each move's queue order
                            // against it.
                            final Double wqOrder = wq.getWqOrder();
                            final Long firstWiSeq = wq.getFirstIncompleteSequenceNbr();
                            IQcCandidateMove caMove;
                            IQcMove move;
                            IQcMove anchor = null;
                            // Scans every candidate and keeps the latest included move of this
                            // queue at the first incomplete sequence. It stops at the first such
                            // match that is a load, is not tandem, or is the main-trolley move of
                            // a tandem. A tandem discharge that is not the main-trolley move stays
                            // anchor only if no preferred match follows it.
                            for (IQcCandidateMove caMove1 : context) {
                                caMove = caMove1;
                                move = caMove.getQcMove();
                                if (QcCandidateMoveState.INCLUDED.equals(caMove.getState()) &&
                                        move.getWqGkey().equals(wq.getWqGkey())
                                        && move.getPlannedSequence().equals(firstWiSeq)) {
                                    anchor = move;
                                    if (move.isLoad() || !move.isTandem() || move.isTandemMainTrolleyMove()) {
                                        break;
                                    }
                                }
                            }
                            // With no matching candidate the factory throws rather than building
                            // an anchorless activity.
                            if (anchor != null) {
                                final Serializable anchorGkey = anchor.getGkey();
                                final String vesselVisitId = anchor.getVesselVisitId();
                                // ready is always the model reference time, not the crane
                                // activity's own start.
                                final Date ready = model.getReferenceTime();
                                Date start = ca.getCraneactivityAbsoluteStartTime();
                                // For a CLERK_STARTED activity that began before ready, only the
                                // remaining time counts, with a 2000 ms floor. E.g. 600000 ms
                                // started 240000 ms earlier gives 360 s, and started 700000 ms
                                // earlier gives 2 s. Otherwise the full duration in seconds is
                                // used.
                                int duration =
                                        CaPlanStatusEnum.CLERK_STARTED.equals(ca.getCraneactivityPlanStatusEnum()) && start != null
                                                && start.before(ready) ?
                                                new Double(Math.max(2000L, ca.getCraneactivityDuration().longValue()
                                                        - ready.getTime()
                                                        + start.getTime())
                                                        / 1000L).intValue()
                                                : new Double(ca.getCraneactivityDuration().longValue() / 1000L).intValue();
                                // When the start lies after ready, due counts from the start. E.g.
                                // a start 300 s ahead with 600 s duration gives due 900 s after
                                // ready, while ready stays at the reference time.
                                Date due = start != null && start.after(ready) ? DateUtils.addSeconds(start, duration)
                                                                               : DateUtils.addSeconds(ready, duration);
                                final Function<IQcMove, Map<QcMoveState, QcActivityIncedenceType>> affector =
                                        new Function<IQcMove, Map<QcMoveState, QcActivityIncedenceType>>() {
                                            @Override
                                            public Map<QcMoveState, QcActivityIncedenceType> apply(IQcMove inMove) {
                                                Map<QcMoveState, QcActivityIncedenceType> result =
                                                        new HashMap<QcMoveState, QcActivityIncedenceType>();
                                                // Moves are classed first by vessel visit, using the
                                                // anchor's visit id captured when the activity was
                                                // built.
                                                if (vesselVisitId.equals(inMove.getVesselVisitId())) {
                                                    if (anchorGkey.equals(inMove.getGkey())) {
                                                        blockTrolleys(inMove, result, QcActivityIncedenceType.START_RIGHT_AFTER_ACTIVITY);
                                                    } else if (inMove.getWqOrder() < wqOrder) {
                                                        blockTrolleys(inMove, result, QcActivityIncedenceType.END_BEFORE_ACTIVITY);
                                                    } else {
                                                        blockTrolleys(inMove, result, QcActivityIncedenceType.START_AFTER_ACTIVITY);
                                                    }
                                                } else {
                                                    blockTrolleys(inMove, result,
                                                                               QcActivityIncedenceType.NO_OVERLAP_WITH_ACTIVITY);
                                                }
                                                return result;
                                            }
                                        };
                                // The "PreWQ:" id uses the crane activity key, which is also
                                // passed as the last argument.
                                return new BasicQcActivity("PreWQ:" + caGkey.toString(), ready, due, duration,
                                                              null, affector, caGkey);
                            }
                        }
                    }
                }
                throw new IllegalArgumentException(ControlPropertyKeys.QC_SCHEDULER_INVALID_CRANE_ACTIVITY_ANCHOR.toString());
            }
        };

        // Filed under the PRE_WQ name with CraneActivity as anchor class.
        addNewActivityCategory(CaPositioningEnum.PRE_WQ.getName(),
                               CaPositioningEnum.PRE_WQ,
                               CraneActivity.class,
                               function,
                               null);

    }

    /**
     * Registers the category for crane activities that follow a work queue. The anchor is the
     * included move with the queue's last incomplete sequence number, and it must end right before
     * the activity. Queues of the same visit ordered at or below it end before the activity, and
     * higher ones start after. When the queue has no such move, the first incomplete move of the
     * next work queue becomes an alternative anchor that starts right after the activity, with
     * ready taken from the actual start once the activity has started.
     */
    protected void addDefaultCategoryForPostWqPositioningType() {

        final IQcModel model = _model;
        final IQcModelReaderContext context = _context;
        Function<Serializable, IQcActivity> function = new Function<Serializable, IQcActivity>() {
            @Override
            public IQcActivity apply(Serializable inAnchorEntityKey) {
                if (inAnchorEntityKey != null) {
                    final Serializable caGkey = inAnchorEntityKey;
                    CraneActivity ca = CraneActivity.hydrate(inAnchorEntityKey);
                    if (ca != null &&
                            !CaPlanStatusEnum.CLERK_STOPPED.equals(ca.getCraneactivityPlanStatusEnum()) &&
                            CaPositioningEnum.POST_WQ.equals(ca.getCraneactivityPositioningEnum())) {
                        WorkQueue wq = WorkQueue.findByPkey(ContextHelper.getThreadYardKey(),
                                                            ca.getCraneactivityPositioningObjPkey());
                        if (wq != null && wq.getWqPowViaWorkShift() != null &&
                                wq.getWqPowViaWorkShift().getPrimaryKey().equals(model.getPowGkey())) {
                            final Double wqOrder = wq.getWqOrder();
                            // The last incomplete sequence here, where the pre-queue category uses
                            // the first.
                            final Long lastWiSeq = wq.getLastIncompleteSequenceNbr();
                            IQcCandidateMove caMove;
                            IQcMove move;
                            IQcMove anchor = null;
                            IQcMove alternativeAnchor = null;
                            WorkQueue nextWq = null;
                            for (IQcCandidateMove caMove1 : context) {
                                caMove = caMove1;
                                move = caMove.getQcMove();
                                if (QcCandidateMoveState.INCLUDED.equals(caMove.getState()) &&
                                        move.getWqGkey().equals(wq.getWqGkey())
                                        && move.getPlannedSequence().equals(lastWiSeq)) {
                                    anchor = move;
                                    // Same scan as the pre-queue case, but discharges rather than
                                    // loads end it early.
                                    if (move.isDischarge() || !move.isTandem() || move.isTandemMainTrolleyMove()) {
                                        break;
                                    }
                                }
                            }
                            if (anchor == null) {
                                // If no move found in current wq to anchor the crane activity, see if the next open wq has a move
                                // assignable to current crane
                                nextWq = wq.findNextWorkQueue();
                                if (nextWq != null) {
                                    // Scans the next queue with the same load-first preference as
                                    // the pre-queue category.
                                    final Long firstSeq = nextWq.getFirstIncompleteSequenceNbr();
                                    for (IQcCandidateMove caMove1 : context) {
                                        caMove = caMove1;
                                        move = caMove.getQcMove();
                                        if (QcCandidateMoveState.INCLUDED.equals(caMove.getState()) &&
                                                move.getWqGkey().equals(nextWq.getWqGkey())
                                                && move.getPlannedSequence().equals(firstSeq)) {
                                            alternativeAnchor = move;
                                            if (move.isLoad() || !move.isTandem() || move.isTandemMainTrolleyMove()) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // The primary anchor wins whenever it exists; the alternative is only
                            // used otherwise.
                            if (anchor != null) {
                                final Serializable anchorGkey = anchor.getGkey();
                                final String vesselVisitId = anchor.getVesselVisitId();
                                final Date ready = model.getReferenceTime();
                                Date start = ca.getCraneactivityAbsoluteStartTime();
                                // Same remaining-time rule as the pre-queue category: a started
                                // activity 240000 ms into a 600000 ms duration gets 360 s, never
                                // below 2 s.
                                int duration =
                                        CaPlanStatusEnum.CLERK_STARTED.equals(ca.getCraneactivityPlanStatusEnum()) && start != null
                                                && start.before(ready) ?
                                                new Double(Math.max(2000L, ca.getCraneactivityDuration().longValue()
                                                        - ready.getTime() + start.getTime())
                                                        / 1000L).intValue()
                                                : new Double(ca.getCraneactivityDuration().longValue() / 1000L).intValue();
                                Date due = start != null && start.after(ready) ? DateUtils.addSeconds(start, duration)
                                                                               : DateUtils.addSeconds(ready, duration);
                                final Function<IQcMove, Map<QcMoveState, QcActivityIncedenceType>> affector =
                                        new Function<IQcMove, Map<QcMoveState, QcActivityIncedenceType>>() {
                                            @Override
                                            public Map<QcMoveState, QcActivityIncedenceType> apply(IQcMove inMove) {
                                                Map<QcMoveState, QcActivityIncedenceType> result =
                                                        new HashMap<QcMoveState, QcActivityIncedenceType>();
                                                if (vesselVisitId.equals(inMove.getVesselVisitId())) {
                                                    if (anchorGkey.equals(inMove.getGkey())) {
                                                        // Here the anchor must end its last trolley right
                                                        // before the activity instead of starting after it.
                                                        blockTrolleys(inMove, result, QcActivityIncedenceType.END_RIGHT_BEFORE_ACTIVITY);
                                                    }
                                                    else if (inMove.getWqOrder() > wqOrder) {
                                                        blockTrolleys(inMove, result, QcActivityIncedenceType.START_AFTER_ACTIVITY);
                                                    } else {
                                                        blockTrolleys(inMove, result, QcActivityIncedenceType.END_BEFORE_ACTIVITY);
                                                    }
                                                } else {
                                                    blockTrolleys(inMove, result,
                                                                               QcActivityIncedenceType.NO_OVERLAP_WITH_ACTIVITY);
                                                }
                                                return result;
                                            }
                                        };
                                // Both branches use the "PostWQ:" prefix, so the id does not
                                // reveal which anchor was chosen.
                                return new BasicQcActivity("PostWQ:" + caGkey.toString(), ready, due, duration,
                                                              null, affector, caGkey);
                            } else if (alternativeAnchor != null) {
                                // Arrange so that the alternative anchor can still honor the crane activity
                                final Serializable anchorGkey = alternativeAnchor.getGkey();
                                final String vesselVisitId = alternativeAnchor.getVesselVisitId();
                                // The next queue's order becomes the boundary, so the current
                                // queue and everything before it fall below and must end before
                                // the activity.
                                final Double nextWqOrder = nextWq.getWqOrder();
                                // Warning: Truncating MS resolution
                                final Date ready = CaPlanStatusEnum.CLERK_STARTED.equals(ca.getCraneactivityPlanStatusEnum()) ?
                                        roundSeconds(ca.getCraneactivityAbsoluteStartTime()) : model.getReferenceTime();
                                Date start = ca.getCraneactivityAbsoluteStartTime();
                                // This branch always uses the full duration, e.g. 600000 ms gives
                                // 600 s, because a started activity's ready is already its
                                // truncated start time.
                                int duration = new Double(ca.getCraneactivityDuration().longValue() / 1000L).intValue();
                                Date due = start != null && start.after(ready) ? DateUtils.addSeconds(start, duration)
                                                                               : DateUtils.addSeconds(ready, duration);
                                final Function<IQcMove, Map<QcMoveState, QcActivityIncedenceType>> affector =
                                        new Function<IQcMove, Map<QcMoveState, QcActivityIncedenceType>>() {
                                            @Override
                                            public Map<QcMoveState, QcActivityIncedenceType> apply(IQcMove inMove) {
                                                Map<QcMoveState, QcActivityIncedenceType> result =
                                                        new HashMap<QcMoveState, QcActivityIncedenceType>();
                                                if (vesselVisitId.equals(inMove.getVesselVisitId())) {
                                                    if (anchorGkey.equals(inMove.getGkey())) {
                                                        // The alternative anchor is treated like a pre-queue
                                                        // anchor: it starts right after the activity.
                                                        blockTrolleys(inMove, result, QcActivityIncedenceType.START_RIGHT_AFTER_ACTIVITY);
                                                    }
                                                    else if (inMove.getWqOrder() < nextWqOrder) {
                                                        blockTrolleys(inMove, result, QcActivityIncedenceType.END_BEFORE_ACTIVITY);
                                                    } else {
                                                        blockTrolleys(inMove, result, QcActivityIncedenceType.START_AFTER_ACTIVITY);
                                                    }
                                                } else {
                                                    blockTrolleys(inMove, result,
                                                                               QcActivityIncedenceType.NO_OVERLAP_WITH_ACTIVITY);
                                                }
                                                return result;
                                            }
                                        };
                                // Built from the alternative anchor's visit and the next queue's
                                // order.
                                return new BasicQcActivity("PostWQ:" + caGkey.toString(), ready, due, duration,
                                                              null, affector, caGkey);
                            }
                        }
                    }
                }
                // Reached when neither anchor exists or any earlier check fails.
                throw new IllegalArgumentException(ControlPropertyKeys.QC_SCHEDULER_INVALID_CRANE_ACTIVITY_ANCHOR.toString());
            }
        };

        addNewActivityCategory(CaPositioningEnum.POST_WQ.getName(),
                               CaPositioningEnum.POST_WQ,
                               CraneActivity.class,
                               function,
                               null);

    }

    /**
     * Registers a synthetic category anchored on a work instruction whose move reports a current
     * state and a last known move time. The activity runs from the reference time for a duration
     * the config provider derives from that state and how long the move has been still. A
     * trolley-state anchor yields an affector over all moves. Any other state constrains only the
     * anchor's own work instruction in that state.
     */
    protected void addSyntheticCategoryForStuckMoves() {

        final IQcModel model = _model;
        final IQcModelReaderContext context = _context;
        Function<Serializable, IQcActivity> function = new Function<Serializable, IQcActivity>() {
            @Override
            public IQcActivity apply(Serializable inAnchorEntityKey) {
                if (inAnchorEntityKey != null) {
                    IQcCandidateMove caMove;
                    IQcMove move;
                    IQcMove anchor = null;
                    final Serializable wiGkey = inAnchorEntityKey;
                    // Has no break, so the last included match in iteration order becomes the
                    // anchor.
                    for (IQcCandidateMove caMove1 : context) {
                        caMove = caMove1;
                        move = caMove.getQcMove();
                        if (QcCandidateMoveState.INCLUDED.equals(caMove.getState()) &&
                                move.getCurrentMoveState() != null && move.getLastKnownMoveTime() != null
                                && move.getWiGkey().equals(wiGkey)) {
                            anchor = move;
                        }
                    }
                    if (anchor != null) {
                        final QcMoveState state = anchor.getCurrentMoveState();
                        final Date lastMoveTime = anchor.getLastKnownMoveTime();
                        final Date ready = model.getReferenceTime();
                        // Elapsed still time is the negated relative time clamped at zero. A
                        // relative time of -45 gives 45, and a last move time after the reference
                        // gives 0.
                        int duration = context.getConfigProvider().getSyntheticCraneActivityDurationForStuckMoves(state,
                                                                                                                  -1 * Math.min(
                                                                                                                          0,
                                                                                                                          model.toRelativeTime(
                                                                                                                                  lastMoveTime)));
                        Date due = DateUtils.addSeconds(ready, duration);
                        final Function<IQcMove, Map<QcMoveState, QcActivityIncedenceType>> affector;
                        // Trolley states may hold up other moves' trolleys; other states only
                        // affect the stuck instruction itself.
                        if (state.isTrolley()) {
                            Date lastMainActivityTime =
                                    _model.getLastTrolleyActivityTimeForCurrentWorkQueue(false);
                            // IMPORTANT: Correct the conditions on which we allow the move to also overlap with other active
                            // crane activity. This works for auto move to PORTAL. Will it work when the move has to do a transfer
                            // to 2nd crane in dual operation?
                            final QcActivityIncedenceType type = QcMoveState.PORTAL.equals(state) &&
                                    (lastMainActivityTime == null || lastMainActivityTime.before(lastMoveTime)) ?
                                    QcActivityIncedenceType.START_AFTER_ACTIVITY :
                                    QcActivityIncedenceType.NO_OVERLAP_WITH_ACTIVITY;
                            // With START_AFTER_ACTIVITY every move's next trolley waits for the
                            // activity. Otherwise only moves whose flow includes the stuck state
                            // get that state kept clear.
                            affector = new Function<IQcMove, Map<QcMoveState, QcActivityIncedenceType>>() {
                                @Override
                                public Map<QcMoveState, QcActivityIncedenceType> apply(IQcMove inMove) {
                                    QcMoveFlow flow = inMove.getMoveFlow();
                                    Map<QcMoveState, QcActivityIncedenceType> result =
                                            new HashMap<QcMoveState, QcActivityIncedenceType>();
                                    if (QcActivityIncedenceType.START_AFTER_ACTIVITY.equals(type)) {
                                        blockTrolleys(inMove, result, type);
                                    } else if (flow.contains(state)) {
                                        result.put(state, type);
                                    }
                                    return result;
                                }
                            };
                        } else {
                            // Matches by work instruction key, so only the anchor's own move gets
                            // an entry, and it gets one even if its flow lacks the state.
                            affector = new Function<IQcMove, Map<QcMoveState, QcActivityIncedenceType>>() {
                                @Override
                                public Map<QcMoveState, QcActivityIncedenceType> apply(IQcMove inMove) {
                                    Map<QcMoveState, QcActivityIncedenceType> result =
                                            new HashMap<QcMoveState, QcActivityIncedenceType>();
                                    if (wiGkey.equals(inMove.getWiGkey())) {
                                        result.put(state, QcActivityIncedenceType.NO_OVERLAP_WITH_ACTIVITY);
                                    }
                                    return result;
                                }
                            };
                        }
                        // The id prefixes "STUCK:" to the work instruction key, and no crane
                        // activity key is passed as the last argument.
                        return new BasicQcActivity("STUCK:" + wiGkey.toString(), ready, due, duration,
                                                      null, affector, null);
                    }
                }
                throw new IllegalArgumentException(ControlPropertyKeys.QC_SCHEDULER_INVALID_CRANE_ACTIVITY_ANCHOR.toString());
            }
        };
        // Filed under PRE_WI positioning with WorkInstruction as anchor class.
        addNewActivityCategory("STUCK_ONGOING_MOVES_CATEGORY", CaPositioningEnum.PRE_WI,
                WorkInstruction.class, function, null);
    }

    /**
     * Registers a synthetic category anchored on a work queue of this point of work, standing for
     * a blocked platform. Its duration comes from the config provider for PLATFORM at the stuck
     * threshold. If no trolley activity in the current queue is known, or the last one is older
     * than that threshold before the reference, every move's next trolley must start after it.
     * Otherwise only the PLATFORM state of moves passing through it must not overlap.
     */
    protected void addSyntheticCategoryForBlockedPlatform() {

        final IQcModel model = _model;
        final IQcModelReaderContext context = _context;
        Function<Serializable, IQcActivity> function = new Function<Serializable, IQcActivity>() {
            @Override
            public IQcActivity apply(Serializable inAnchorEntityKey) {
                // The key is cast to Long without a check, so a key of another type throws
                // ClassCastException rather than the invalid-anchor exception.
                WorkQueue wq = WorkQueue.hydrate((Long) inAnchorEntityKey);
                if (wq != null) {
                    PointOfWork pow = wq.getWqPowViaWorkShift();
                    // Compares against _model read when the factory runs, not the captured model
                    // local.
                    if (pow != null && pow.getPrimaryKey().equals(_model.getPowGkey())) {
                        final QcMoveState platform = QcMoveState.PLATFORM;
                        // The configured threshold stands in for time spent stuck; no move's
                        // actual time is measured.
                        int timeSpentStuck = context.getConfigProvider().getThresholdTimeForStuckMoves(platform);
                        final Date ready = model.getReferenceTime();
                        int duration = context.getConfigProvider().getSyntheticCraneActivityDurationForStuckMoves(platform,
                                                                                                                    timeSpentStuck);
                        Date due = DateUtils.addSeconds(ready, duration);
                        Date lastMainActivityTime =
                                _model.getLastTrolleyActivityTimeForCurrentWorkQueue(false);
                        // IMPORTANT: Correct the conditions on which we allow the move to also overlap with other active
                        // crane activity. This works for auto move to PORTAL. Will it work when the move has to do a transfer
                        // to 2nd crane in dual operation?
                        final QcActivityIncedenceType type = lastMainActivityTime == null ||
                                lastMainActivityTime.before(_model.toAbsoluteTime(-1 * timeSpentStuck)) ?
                                QcActivityIncedenceType.START_AFTER_ACTIVITY :
                                QcActivityIncedenceType.NO_OVERLAP_WITH_ACTIVITY;
                        Function<IQcMove, Map<QcMoveState, QcActivityIncedenceType>> affector =
                                new Function<IQcMove, Map<QcMoveState, QcActivityIncedenceType>>() {
                                    @Override
                                    public Map<QcMoveState, QcActivityIncedenceType> apply(IQcMove inMove) {
                                        QcMoveFlow flow = inMove.getMoveFlow();
                                        Map<QcMoveState, QcActivityIncedenceType> result =
                                                new HashMap<QcMoveState, QcActivityIncedenceType>();
                                        if (QcActivityIncedenceType.START_AFTER_ACTIVITY.equals(type)) {
                                            blockTrolleys(inMove, result, type);
                                        } else if (flow.contains(platform)) {
                                            result.put(platform, type);
                                        }
                                        return result;
                                    }
                                };
                        // The id prefixes "BLOCKED_PLATFORM:" to the work queue key, and no crane
                        // activity key is passed.
                        return new BasicQcActivity("BLOCKED_PLATFORM:" + wq.getWqGkey().toString(),
                                                      ready, due, duration, null, affector, null);
                    }
                }
                throw new IllegalArgumentException(ControlPropertyKeys.QC_SCHEDULER_INVALID_CRANE_ACTIVITY_ANCHOR.toString());
            }
        };
        // Uses FIXED_START positioning with WorkQueue as anchor class, so a FIXED_START lookup
        // returns it together with the crane-activity and inactive-crane categories.
        addNewActivityCategory("BLOCKED_PLATFORM_CATEGORY",
                CaPositioningEnum.FIXED_START, WorkQueue.class, function, null);
    }

    /**
     * Registers a synthetic category anchored on the work instruction of a bypassed move. The
     * activity runs from the reference time for the configured bypass duration. Only the move with
     * that work instruction is affected: its first flow state may start only after the activity,
     * and every other move gets an empty map.
     */
    protected void addSyntheticCategoryForBypassedMoves() {

        final IQcModel model = _model;
        final IQcModelReaderContext context = _context;
        Function<Serializable, IQcActivity> function = new Function<Serializable, IQcActivity>() {
            @Override
            public IQcActivity apply(Serializable inAnchorEntityKey) {
                if (inAnchorEntityKey != null) {
                    IQcCandidateMove caMove;
                    IQcMove move;
                    IQcMove anchor = null;
                    final Serializable wiGkey = inAnchorEntityKey;
                    for (IQcCandidateMove caMove1 : context) {
                        caMove = caMove1;
                        move = caMove.getQcMove();
                        // Breaks on the first included match, unlike the stuck-move scan, which
                        // keeps the last.
                        if (QcCandidateMoveState.INCLUDED.equals(caMove.getState()) && move.getWiGkey().equals(wiGkey)) {
                            anchor = move;
                            break;
                        }
                    }
                    if (anchor != null) {
                        final Date ready = model.getReferenceTime();
                        // The first state of the whole flow, regardless of how far the move has
                        // progressed.
                        final QcMoveState state = anchor.getMoveFlow().first();
                        // Use a higher time, which will allow us to logically proactively ask the planning schedule to prioritize
                        // this move above others
                        int duration = context.getConfigProvider().getSyntheticCraneActivityDurationForBypassedMoves();
                        Date due = DateUtils.addSeconds(ready, duration);
                        final Function<IQcMove, Map<QcMoveState, QcActivityIncedenceType>> affector =
                                new Function<IQcMove, Map<QcMoveState, QcActivityIncedenceType>>() {
                                    @Override
                                    public Map<QcMoveState, QcActivityIncedenceType> apply(IQcMove inMove) {
                                        Map<QcMoveState, QcActivityIncedenceType> result =
                                                new HashMap<QcMoveState, QcActivityIncedenceType>();
                                        // Matching is by work instruction key, so no other move is
                                        // held back by this activity.
                                        if (wiGkey.equals(inMove.getWiGkey())) {
                                            result.put(state, QcActivityIncedenceType.START_AFTER_ACTIVITY);
                                        }
                                        return result;
                                    }
                                };
                        // The id prefixes "BYPASS:" to the work instruction key, with no crane
                        // activity key.
                        return new BasicQcActivity("BYPASS:" + wiGkey.toString(), ready, due, duration,
                                                      null, affector, null);
                    }
                }
                throw new IllegalArgumentException(ControlPropertyKeys.QC_SCHEDULER_INVALID_CRANE_ACTIVITY_ANCHOR.toString());
            }
        };
        // Shares PRE_WI positioning and the WorkInstruction anchor class with the stuck-move
        // category.
        addNewActivityCategory("BYPASSED_MOVES_CATEGORY", CaPositioningEnum.PRE_WI,
                WorkInstruction.class, function, null);
    }

    /**
     * Registers a synthetic category anchored on a work queue of this point of work that keeps the
     * crane idle. For the configured inactive-crane duration from the reference time, every move's
     * next trolley may only start after the activity.
     */
    protected void addSyntheticCategoryForInactiveCrane() {

        final IQcModel model = _model;
        final IQcModelReaderContext context = _context;
        Function<Serializable, IQcActivity> function = new Function<Serializable, IQcActivity>() {
            @Override
            public IQcActivity apply(Serializable inAnchorEntityKey) {
                // Same unchecked Long cast as the blocked-platform factory.
                WorkQueue wq = WorkQueue.hydrate((Long) inAnchorEntityKey);
                if (wq != null) {
                    PointOfWork pow = wq.getWqPowViaWorkShift();
                    if (pow != null && pow.getPrimaryKey().equals(_model.getPowGkey())) {
                        final Date ready = model.getReferenceTime();
                        // Reads _context directly at apply time instead of a captured local.
                        int duration = _context.getConfigProvider().getSyntheticCraneActivityDurationForInactiveCrane();
                        Date due = DateUtils.addSeconds(ready, duration);
                        final Function<IQcMove, Map<QcMoveState, QcActivityIncedenceType>> affector =
                                new Function<IQcMove, Map<QcMoveState, QcActivityIncedenceType>>() {
                                    @Override
                                    public Map<QcMoveState, QcActivityIncedenceType> apply(IQcMove inMove) {
                                        Map<QcMoveState, QcActivityIncedenceType> result =
                                                new HashMap<QcMoveState, QcActivityIncedenceType>();
                                        // Applies to every move, whatever its vessel visit or
                                        // queue.
                                        blockTrolleys(inMove, result,
                                                                   QcActivityIncedenceType.START_AFTER_ACTIVITY);
                                        return result;
                                    }
                                };
                        // The id prefixes "STOP:" to the work queue key, with no crane activity
                        // key.
                        return new BasicQcActivity("STOP:" + wq.getWqGkey().toString(), ready, due, duration,
                                                      null, affector, null);
                    }
                }
                throw new IllegalArgumentException(ControlPropertyKeys.QC_SCHEDULER_INVALID_CRANE_ACTIVITY_ANCHOR.toString());
            }
        };
        // Filed under FIXED_START positioning with WorkQueue as anchor class.
        addNewActivityCategory("INACTIVE_CRANE_CATEGORY", CaPositioningEnum.FIXED_START,
                WorkQueue.class, function, null);
    }

    /**
     * Registers a synthetic category for switching into a work queue, anchored on that queue's
     * key. It picks the same first-incomplete anchor as the pre-queue category and applies the
     * same per-move rules: the anchor starts right after the transition, lower-ordered queues of
     * the visit end before it, the rest start after it, and other visits must not overlap.
     */
    protected void addSyntheticCategoryForWqTransition() {

        final IQcModel model = _model;
        final IQcModelReaderContext context = _context;
        Function<Serializable, IQcActivity> function = new Function<Serializable, IQcActivity>() {
            @Override
            public IQcActivity apply(Serializable inAnchorEntityKey) {
                // The instanceof test sends null or non-Long keys straight to the invalid-anchor
                // exception.
                if (inAnchorEntityKey instanceof Long) {
                    Long wqGkey = (Long)inAnchorEntityKey;
                    WorkQueue wq = WorkQueue.hydrate(wqGkey);
                    if (wq != null && wq.getWqPowViaWorkShift() != null &&
                            wq.getWqPowViaWorkShift().getPrimaryKey().equals(model.getPowGkey())) {
                        final Double wqOrder = wq.getWqOrder();
                        final Long firstWiSeq = wq.getFirstIncompleteSequenceNbr();
                        IQcCandidateMove caMove;
                        IQcMove move;
                        IQcMove anchor = null;
                        // Same scan as the pre-queue category: the latest match is kept, and a
                        // load, non-tandem or tandem main-trolley match ends it.
                        for (IQcCandidateMove caMove1 : context) {
                            caMove = caMove1;
                            move = caMove.getQcMove();
                            if (QcCandidateMoveState.INCLUDED.equals(caMove.getState()) &&
                                    move.getWqGkey().equals(wq.getWqGkey())
                                    && move.getPlannedSequence().equals(firstWiSeq)) {
                                anchor = move;
                                if (move.isLoad() || !move.isTandem() || move.isTandemMainTrolleyMove()) {
                                    break;
                                }
                            }
                        }
                        if (anchor != null) {
                            final Serializable anchorGkey = anchor.getGkey();
                            final String vesselVisitId = anchor.getVesselVisitId();
                            final Date ready = model.getReferenceTime();
                            // Start from the anchor's expected move time when it lies more than 150 seconds ahead
                            final Date anchorStart = anchor.getEmt() != null &&
                                    anchor.getEmt().getTime() - ready.getTime() > 150000L ?
                                    anchor.getEmt() : ready;
                            // Under double banking the transition shrinks to one second; otherwise
                            // the configured duration applies.
                            int duration = model.isDoubleBanking() ? 1 :
                                    context.getConfigProvider().getSyntheticCraneActivityDurationForWqTransition();
                            // Only due moves with the expected move time; ready stays the
                            // reference time. An expected time 200000 ms ahead with 120 s duration
                            // puts due 320 s after ready, while one exactly 150000 ms ahead uses
                            // ready and due is 120 s after it.
                            Date due = DateUtils.addSeconds(anchorStart, duration);
                            final Function<IQcMove, Map<QcMoveState, QcActivityIncedenceType>> affector =
                                    new Function<IQcMove, Map<QcMoveState, QcActivityIncedenceType>>() {
                                        @Override
                                        public Map<QcMoveState, QcActivityIncedenceType> apply(IQcMove inMove) {
                                            Map<QcMoveState, QcActivityIncedenceType> result =
                                                    new HashMap<QcMoveState, QcActivityIncedenceType>();
                                            if (vesselVisitId.equals(inMove.getVesselVisitId())) {
                                                if (anchorGkey.equals(inMove.getGkey())) {
                                                    blockTrolleys(inMove, result, QcActivityIncedenceType.START_RIGHT_AFTER_ACTIVITY);
                                                } else if (inMove.getWqOrder() < wqOrder) {
                                                    blockTrolleys(inMove, result, QcActivityIncedenceType.END_BEFORE_ACTIVITY);
                                                } else {
                                                    blockTrolleys(inMove, result, QcActivityIncedenceType.START_AFTER_ACTIVITY);
                                                }
                                            } else {
                                                blockTrolleys(inMove, result,
                                                                            QcActivityIncedenceType.NO_OVERLAP_WITH_ACTIVITY);
                                            }
                                            return result;
                                        }
                                    };
                            // The id prefixes "TRANSITION:" to the work queue key, with no crane
                            // activity key.
                            return new BasicQcActivity("TRANSITION:" + wqGkey.toString(), ready, due, duration,
                                                          null, affector, null);
                        }
                    }
                }
                throw new IllegalArgumentException(ControlPropertyKeys.QC_SCHEDULER_INVALID_CRANE_ACTIVITY_ANCHOR.toString());
            }
        };
        // Filed under PRE_WQ positioning with WorkQueue as anchor class, so a PRE_WQ lookup
        // returns it beside the crane-activity PRE_WQ category.
        addNewActivityCategory("WQ_TRANSITION_CATEGORY", CaPositioningEnum.PRE_WQ,
                WorkQueue.class, function, null);
    }


    /**
     * Wraps the arguments into a QcActivityCategory and stores it by name, replacing any category
     * already registered under that name.
     */
    protected void addNewActivityCategory(@NotNull String inName,
                                          @NotNull CaPositioningEnum inCaPositioningEnum,
                                          @NotNull Class<? extends HibernatingEntity> inAnchorEntityClass,
                                          @NotNull Function<Serializable, IQcActivity> inActivityFactoryMethod,
                                          @Nullable Serializable inCraneDelayTypeGkey) {

        QcActivityCategory category = new QcActivityCategory(inName,
                inCaPositioningEnum,
                inAnchorEntityClass,
                inActivityFactoryMethod,
                inCraneDelayTypeGkey);
        _qcActivityCategoryRegistry.put(inName, category);
    }

    /**
     * Truncates to whole seconds by integer division, e.g. 12345 ms becomes 12000 ms.
     */
    private Date roundSeconds(Date inValue) {
        long time = inValue.getTime() / 1000L * 1000L;
        return new Date(time);
    }

    /**
     * Builds a new list on each call by scanning every registered category, and returns it empty
     * when none matches. Its order follows HashMap iteration.
     */
    @Override
    @NotNull
    public Collection<IQcActivityCategory> findAllCategoriesMatching(@NotNull CaPositioningEnum inCaPositioningEnum) {
        Collection<IQcActivityCategory> result = new ArrayList<IQcActivityCategory>();
        for (IQcActivityCategory category : _qcActivityCategoryRegistry.values()) {
            if (category.getPositioningType().equals(inCaPositioningEnum)) {
                result.add(category);
            }
        }
        return result;
    }

    @Override
    @NotNull
    public Collection<IQcActivityCategory> getAllRegisteredCategories() {
        return _qcActivityCategoryRegistry.values();
    }

    @Override
    @Nullable
    public IQcActivityCategory getRegisteredCategory(String inCategoryId) {
        return _qcActivityCategoryRegistry.get(inCategoryId);
    }

    /**
     * Maximum distance, on either side of the reference time, that the FIXED_START factory allows
     * for a crane activity's start.
     */
    protected static final int APPLICABLE_CRANE_ACTIVITY_START_TIME_THRESHOLD_SECONDS = 7200;

    /**
     * Category name to category, filled by init and read by the three lookup methods.
     */
    private Map<String, IQcActivityCategory> _qcActivityCategoryRegistry = new HashMap<String, IQcActivityCategory>();

    private static final Logger LOGGER = Logger.getLogger(QcActivityCategoryComponent.class);

}
