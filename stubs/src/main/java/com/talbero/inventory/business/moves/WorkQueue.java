/*
 * Queue lookups in this stub load every stored WorkQueue through a domain query on each call and
 * filter the results in memory. A pkey or yard gkey that is null matches any queue, and a queue
 * with no yard matches any yard. The find-or-create methods save a new yard-type queue when
 * nothing matches. Sequence and time queries read the in-memory instruction list, sorting a copy
 * in which a null sequence counts as 0. setActive and preProcessUpdate stamp the last activation
 * change, and isWqUpToDateForDispatch compares instruction times against that stamp.
 */
package com.talbero.inventory.business.moves;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the host platform's work-queue entity: only what this module calls. The queue holds its work
 * instructions; it is up to date for dispatch while active and no instruction predates its last activation change.
 */
public class WorkQueue extends WorkQueueHbr {

    private static final String BACKGROUND_WQ_NAME = "BACKGROUND";
    private static final String TRANSFER_WQ_NAME = "TRANSFER";
    private static final String RAIL_TRANSFER_WQ_NAME = "RAIL_TRANSFER";

    private final List<WorkInstruction> _wqWorkInstructions = new ArrayList<>();
    private Boolean _active = Boolean.TRUE;

    /** Creates an empty, active work queue. */
    public WorkQueue() {
    }

    /** @return the name of the background queue */
    public static String getBackgroundWqName() {
        return BACKGROUND_WQ_NAME;
    }

    /** @return the name of the transfer queue */
    public static String getTransferWqName() {
        return TRANSFER_WQ_NAME;
    }

    /** @return the name of the rail transfer queue */
    public static String getRailTransferWqName() {
        return RAIL_TRANSFER_WQ_NAME;
    }

    /** @return the stored queue with the given key, or null */
    @Nullable
    public static WorkQueue hydrate(@Nullable final Serializable inKey) {
        return HibernateApi.getInstance().get(WorkQueue.class, inKey);
    }

    /** @return the stored queue of the yard with the given pkey, or null */
    @Nullable
    public static WorkQueue findByPkey(@Nullable final Serializable inYardGkey, @Nullable final Long inPkey) {
        for (WorkQueue wq : stored()) {
            if (inPkey != null && inPkey.equals(wq.getWqPkey()) && inYard(wq, inYardGkey)) {
                return wq;
            }
        }
        return null;
    }

    /** @return the first stored queue with the given name, or null */
    @Nullable
    public static WorkQueue findWorkQueue(@Nullable final String inName) {
        List<WorkQueue> found = findWorkQueues(inName);
        return found.isEmpty() ? null : found.get(0);
    }

    /** @return the stored queues with the given name */
    public static List<WorkQueue> findWorkQueues(@Nullable final String inName) {
        List<WorkQueue> found = new ArrayList<>();
        for (WorkQueue wq : stored()) {
            if (Objects.equals(inName, wq.getWqName())) {
                found.add(wq);
            }
        }
        return found;
    }

    /** @return the stored queue of the yard with the given name, or a new stored one */
    public static WorkQueue findOrCreateWorkQueue(@Nullable final Serializable inYardGkey, @Nullable final String inName) {
        for (WorkQueue wq : stored()) {
            if (Objects.equals(inName, wq.getWqName()) && inYard(wq, inYardGkey)) {
                return wq;
            }
        }
        WorkQueue wq = new WorkQueue();
        wq.setWqName(inName);
        wq.setWqYard(HibernateApi.getInstance().get(Yard.class, inYardGkey));
        wq.setWqType(WqTypeEnum.YARD);
        HibernateApi.getInstance().save(wq);
        wq.setWqPkey(wq.getWqGkey());
        return wq;
    }

    /** @return the stored queue of the yard with the pkey, or a new stored one with that pkey */
    public static WorkQueue findOrCreateWorkQueue(@Nullable final Serializable inYardGkey, @Nullable final Long inPkey) {
        WorkQueue found = findByPkey(inYardGkey, inPkey);
        if (found != null) {
            return found;
        }
        WorkQueue wq = new WorkQueue();
        wq.setWqYard(HibernateApi.getInstance().get(Yard.class, inYardGkey));
        wq.setWqType(WqTypeEnum.YARD);
        wq.setWqPkey(inPkey);
        HibernateApi.getInstance().save(wq);
        return wq;
    }

    /** @return the instructions of this queue (the live list) */
    public List<WorkInstruction> getWqWorkInstructions() {
        return _wqWorkInstructions;
    }

    /** @return whether the queue is active */
    public Boolean getActive() {
        return _active;
    }

    /** Sets whether the queue is active; a change stamps the last activation change. */
    public void setActive(final boolean inActive) {
        if (!Boolean.valueOf(inActive).equals(_active)) {
            setWqLastActivationChange(new Date());
        }
        _active = inActive;
    }

    /** Sets whether the queue is permanent. */
    public void setPermanent(@Nullable final Boolean inPermanent) {
        setWqPermanent(inPermanent);
    }

    /** Stamps the last activation change when the blue status changes, then takes an activation time given in the changes. */
    @Override
    public void preProcessUpdate(final FieldChanges inFieldChanges, final FieldChanges inOutMoreChanges) {
        super.preProcessUpdate(inFieldChanges, inOutMoreChanges);
        if (inFieldChanges.hasFieldChange(MovesField.WQ_IS_BLUE)) {
            setWqLastActivationChange(new Date());
        }
        if (inFieldChanges.hasFieldChange(MovesField.WQ_LAST_ACTIVATION_CHANGE)) {
            setWqLastActivationChange((Date) inFieldChanges.getFieldChange(MovesField.WQ_LAST_ACTIVATION_CHANGE).getNewValue());
        }
    }

    /** @return whether an instruction of the queue was both created and modified before the given time */
    public boolean existStaleWiInWq(final Date inLastActivationTime) {
        for (WorkInstruction wi : _wqWorkInstructions) {
            if (wi.getWiTimeCreated() != null && wi.getWiTimeCreated().before(inLastActivationTime)
                    && wi.getWiTimeModified() != null && wi.getWiTimeModified().before(inLastActivationTime)) {
                return true;
            }
        }
        return false;
    }

    /** @return whether the queue is active and none of its instructions predates the last activation change */
    public boolean isWqUpToDateForDispatch() {
        if (!Boolean.TRUE.equals(getActive())) {
            return false;
        }
        return getWqLastActivationChange() == null || !existStaleWiInWq(getWqLastActivationChange());
    }

    /** @return the instructions of the queue by sequence */
    private List<WorkInstruction> bySequence() {
        List<WorkInstruction> list = new ArrayList<>(_wqWorkInstructions);
        list.sort((inA, inB) -> Long.compare(inA.getWiSequence() == null ? 0L : inA.getWiSequence(),
                inB.getWiSequence() == null ? 0L : inB.getWiSequence()));
        return list;
    }

    /** @return the highest sequence of the queue's instructions, 0 when it has none */
    public Long getLastSequenceNbr() {
        long last = 0L;
        for (WorkInstruction wi : _wqWorkInstructions) {
            if (wi.getWiSequence() != null && wi.getWiSequence() > last) {
                last = wi.getWiSequence();
            }
        }
        return last;
    }

    /** @return the sequence for a new instruction: one after the last */
    public int getNextSequenceNbrForNewWi() {
        return getLastSequenceNbr().intValue() + 1;
    }

    /** @return the lowest sequence of the incomplete instructions, or null */
    @Nullable
    public Long getFirstIncompleteSequenceNbr() {
        for (WorkInstruction wi : bySequence()) {
            if (!wi.isWiMoveComplete()) {
                return wi.getWiSequence();
            }
        }
        return null;
    }

    /** @return the highest sequence of the incomplete instructions, or null */
    @Nullable
    public Long getLastIncompleteSequenceNbr() {
        Long last = null;
        for (WorkInstruction wi : bySequence()) {
            if (!wi.isWiMoveComplete()) {
                last = wi.getWiSequence();
            }
        }
        return last;
    }

    /** @return whether an instruction of the queue is incomplete */
    public boolean hasIncompleteWorkInstructions() {
        return getFirstIncompleteSequenceNbr() != null || _wqWorkInstructions.stream().anyMatch(inWi -> !inWi.isWiMoveComplete());
    }

    /** @return the first planned load instruction by sequence to the given carrier, or null */
    @Nullable
    public WorkInstruction getNextLoadWiInSequence(@Nullable final String inCarrierLocId) {
        for (WorkInstruction wi : bySequence()) {
            if (WiMoveKindEnum.VeslLoad.equals(wi.getWiMoveKind()) && WiMoveStageEnum.PLANNED.equals(wi.getWiMoveStage())
                    && (inCarrierLocId == null || inCarrierLocId.equals(wi.getWiCarrierLocId()))) {
                return wi;
            }
        }
        return null;
    }

    /** @return the load instructions of the queue that have started and are not complete */
    public List<WorkInstruction> getUnderwayLoadWorkInstructions() {
        List<WorkInstruction> found = new ArrayList<>();
        for (WorkInstruction wi : bySequence()) {
            if (WiMoveKindEnum.VeslLoad.equals(wi.getWiMoveKind()) && wi.isWiMoveInProgress()) {
                found.add(wi);
            }
        }
        return found;
    }

    /** @return whether an instruction of the queue is a 40-foot unit or a twin */
    public boolean doesWqHaveAny40sOrTwins() {
        for (WorkInstruction wi : _wqWorkInstructions) {
            if (wi.isTwinLiftAtQCIntended()) {
                return true;
            }
            if (wi.getWiUfv() != null && wi.getWiUfv().getUfvUnit() != null && wi.getWiUfv().getUfvUnit().getPrimaryEq() != null) {
                Long lengthMm = wi.getWiUfv().getUfvUnit().getPrimaryEq().getEqLengthMm();
                if (lengthMm != null && lengthMm >= 12000L) {
                    return true;
                }
            }
        }
        return false;
    }

    /** @return the estimated move times of the incomplete instructions */
    private List<Date> incompleteMoveTimes() {
        List<Date> times = new ArrayList<>();
        for (WorkInstruction wi : _wqWorkInstructions) {
            if (!wi.isWiMoveComplete() && wi.getWiEstimatedMoveTime() != null) {
                times.add(wi.getWiEstimatedMoveTime());
            }
        }
        times.sort(null);
        return times;
    }

    /** @return the earliest estimated move time of the incomplete instructions, or null */
    @Nullable
    public Date getEstimatedRestartTimeAfterLastStatusChange() {
        return getEstimatedStartTime();
    }

    /** @return whether an incomplete instruction's estimated move time is within the given seconds from now */
    public boolean getEstimatedRestartTimeAfterLastStatusChange(final long inHorizonSeconds) {
        Date start = getEstimatedStartTime();
        return start != null && start.getTime() <= System.currentTimeMillis() + inHorizonSeconds * 1000L;
    }

    /** @return the earliest estimated move time of the incomplete instructions, or null */
    @Nullable
    public Date getEstimatedStartTime() {
        List<Date> times = incompleteMoveTimes();
        return times.isEmpty() ? null : times.get(0);
    }

    /** @return the latest estimated move time of the incomplete instructions, or null */
    @Nullable
    public Date getEstimatedEndTime() {
        List<Date> times = incompleteMoveTimes();
        return times.isEmpty() ? null : times.get(times.size() - 1);
    }

    /** @return whether the instruction is the queue's first incomplete one by sequence */
    public boolean isWiNextInSequence(final WorkInstruction inWi) {
        Long first = getFirstIncompleteSequenceNbr();
        return first != null && first.equals(inWi.getWiSequence());
    }

    /** @return the pkey of the queue's point of work */
    @Nullable
    public Long getWqPowPkey() {
        PointOfWork pow = getWqPowViaWorkShift();
        return pow == null ? null : pow.getPointofworkPkey();
    }

    /** @return the stored queue of the same point of work with the next higher order, or null */
    @Nullable
    public WorkQueue findNextWorkQueue() {
        WorkQueue next = null;
        for (WorkQueue wq : stored()) {
            if (wq != this && wq.getWqOrder() != null && getWqOrder() != null && wq.getWqOrder() > getWqOrder()
                    && Objects.equals(wq.getWqPowViaWorkShift(), getWqPowViaWorkShift())
                    && (next == null || wq.getWqOrder() < next.getWqOrder())) {
                next = wq;
            }
        }
        return next;
    }

    /** @return the point of work of the first related shift, else the queue's own */
    @Nullable
    public PointOfWork getWqPowViaWorkShift() {
        WorkShift shift = getWqFirstRelatedShift();
        return shift != null && shift.getWorkshiftOwnerPow() != null ? shift.getWorkshiftOwnerPow() : getWqPow();
    }

    /** @return the point of work of the queue */
    @Nullable
    public PointOfWork getPointOfWorkForWorkQueue() {
        return getWqPowViaWorkShift();
    }

    /** @return the shift of the chain from the first related shift that covers the given time, else the first */
    @Nullable
    public WorkShift getEffectiveWorkShift(@Nullable final Date inTime) {
        WorkShift first = getWqFirstRelatedShift();
        if (inTime == null) {
            return first;
        }
        for (WorkShift shift = first; shift != null; shift = shift.getWorkshiftNextShift()) {
            Date start = shift.getWorkshiftStartTime();
            Long duration = shift.getWorkshiftDuration();
            if (start != null && duration != null && !inTime.before(start) && inTime.getTime() < start.getTime() + duration) {
                return shift;
            }
            if (shift.getWorkshiftNextShift() == first) {
                break;
            }
        }
        return first;
    }

    /** @return the stored queue of the same point of work with the next lower order, or null */
    @Nullable
    public WorkQueue findPreviousWorkQueue() {
        WorkQueue previous = null;
        for (WorkQueue wq : stored()) {
            if (wq != this && wq.getWqOrder() != null && getWqOrder() != null && wq.getWqOrder() < getWqOrder()
                    && Objects.equals(wq.getWqPowViaWorkShift(), getWqPowViaWorkShift())
                    && (previous == null || wq.getWqOrder() > previous.getWqOrder())) {
                previous = wq;
            }
        }
        return previous;
    }

    /** @return the carrier visit that the queue's location names */
    @Nullable
    public CarrierVisit getOwnerFromLocation() {
        try {
            return CarrierVisit.findCarrierVisit(ContextHelper.getThreadFacility(), getWqPosLocType(), getWqPosLocId());
        } catch (BizViolation e) {
            throw BizFailure.create("no carrier visit for work queue " + getWqName() + ": " + e);
        }
    }

    /** Adds one to the planned drive-instruction count. */
    public void incrementWqDriveInstructionPlannedCount() {
        setWqDriveInstructionPlannedCount(count(getWqDriveInstructionPlannedCount()) + 1L);
    }

    /** Takes one from the planned drive-instruction count. */
    public void decrementWqDriveInstructionPlannedCount() {
        setWqDriveInstructionPlannedCount(count(getWqDriveInstructionPlannedCount()) - 1L);
    }

    /** Adds one to the underway drive-instruction count. */
    public void incrementWqDriveInstructionUnderwayCount() {
        setWqDriveInstructionUnderwayCount(count(getWqDriveInstructionUnderwayCount()) + 1L);
    }

    /** Takes one from the underway drive-instruction count. */
    public void decrementWqDriveInstructionUnderwayCount() {
        setWqDriveInstructionUnderwayCount(count(getWqDriveInstructionUnderwayCount()) - 1L);
    }

    private static long count(@Nullable final Long inCount) {
        return inCount == null ? 0L : inCount;
    }

    /** Sets the planned drive-instruction count. */
    public void updateWqDriveInstructionPlannedCount(@Nullable final Long inCount) {
        setWqDriveInstructionPlannedCount(inCount);
    }

    /** Sets the underway drive-instruction count. */
    public void updateWqDriveInstructionUnderwayCount(@Nullable final Long inCount) {
        setWqDriveInstructionUnderwayCount(inCount);
    }

    /** Sets the code. */
    public void updateWqCode(@Nullable final String inCode) {
        setWqCode(inCode);
    }

    /** Sets the deck. */
    public void updateWqDeck(@Nullable final String inDeck) {
        setWqDeck(inDeck);
    }

    /** Sets the first related shift. */
    public void updateWqFirstRelatedShift(@Nullable final WorkShift inShift) {
        setWqFirstRelatedShift(inShift);
    }

    /** Sets the pkey of the first related shift. */
    public void updateWqFirstRelatedShiftPkey(@Nullable final Long inPkey) {
        setWqFirstRelatedShiftPkey(inPkey);
    }

    /** Sets the name. */
    public void updateWqName(@Nullable final String inName) {
        setWqName(inName);
    }

    /** Sets the order. */
    public void updateWqOrder(@Nullable final Double inOrder) {
        setWqOrder(inOrder);
    }

    /** Sets the pkey. */
    public void updateWqPkey(@Nullable final Long inPkey) {
        setWqPkey(inPkey);
    }

    /** Sets the location id. */
    public void updateWqPosLocId(@Nullable final String inLocId) {
        setWqPosLocId(inLocId);
    }

    /** Sets the location type. */
    public void updateWqPosLocType(@Nullable final LocTypeEnum inLocType) {
        setWqPosLocType(inLocType);
    }

    /** Sets the point of work. */
    public void updateWqPow(@Nullable final PointOfWork inPow) {
        setWqPow(inPow);
    }

    /** Sets the row. */
    public void updateWqRow(@Nullable final String inRow) {
        setWqRow(inRow);
    }

    /** Sets the type. */
    public void updateWqType(@Nullable final WqTypeEnum inType) {
        setWqType(inType);
    }

    /** Sets the vessel LCG. */
    public void updateWqVesselLcg(@Nullable final Long inLcg) {
        setWqVesselLcg(inLcg);
    }

    /** Sets the yard. */
    public void updateWqYard(@Nullable final Yard inYard) {
        setWqYard(inYard);
    }

    /** Sets whether instructions were sent to the terminal logistics system. */
    public void updateWqhasWisSentToTLS(@Nullable final Boolean inSent) {
        setWqhasWisSentToTLS(inSent);
    }

    private static boolean inYard(final WorkQueue inWq, @Nullable final Serializable inYardGkey) {
        return inYardGkey == null || inWq.getWqYard() == null || inYardGkey.equals(inWq.getWqYard().getYrdGkey());
    }

    /** @return the stored queues */
    private static List<WorkQueue> stored() {
        List<WorkQueue> list = new ArrayList<>();
        for (Object wq : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("WorkQueue"))) {
            list.add((WorkQueue) wq);
        }
        return list;
    }

    @Override
    public String toString() {
        return "WQ[" + getWqGkey() + " " + getWqName() + "]";
    }
}
