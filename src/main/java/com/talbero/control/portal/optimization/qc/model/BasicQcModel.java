/*
 * Holds the input for one QC optimization run: index sets of moves, transport arrivals, crane
 * activities, move states and flows, plus the move relations, the schedule, the POW and QC gkeys,
 * crane flags and the last activity time per trolley. Dates are converted to and from seconds
 * relative to a reference time, which setReferenceTime truncates to whole seconds and
 * toRelativeTime clamps to plus or minus the model horizon. The constructor sets the reference
 * time to now and the horizon to 10000, so conversions work before any setter is called.
 */
package com.talbero.control.portal.optimization.qc.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Default QC Model implementation.
 */
@SuppressWarnings("serial")
public class BasicQcModel extends BasicOptionalProperties implements IQcModel, Serializable {

    private Date _referenceTime;                                // the reference time on this model.
    private IndexSet<IQcMove> _moves = new IndexSet<IQcMove>(1, "moves");                                        // The jobs to be optimized
    private IndexSet<ITransportArrival> _arrivals = new IndexSet<ITransportArrival>(1, "arrivals");               // Transport  arrivals
    private IndexSet<IQcActivity> _craneActivities = new IndexSet<IQcActivity>(1, "craneactivities");   // The various crane related activities
    private IndexSet<QcMoveState> _moveStates = QcMoveState.createIndexSet();
    private IndexSet<QcMoveFlow> _flows = QcMoveFlow.createIndexSet();
    private IQcMoveRelations _moveRelations = new BasicQcMoveRelations();

    private IQcSchedule _schedule;

    private Long _powGkey;     // DB Pow gkey
    private Long _qcGkey;      // DB QC  gkey

    private boolean _singleTrolleyCrane;
    private boolean _doubleBanking;

    private Map<QcMoveState, Date> _lastActivityTime = new HashMap<QcMoveState, Date>(2);
    // bound applied to relative times, in seconds.
    private int _modelHorizon;

    /**
     * Default constructor.
     */
    public BasicQcModel() {

        _moves = new IndexSet<IQcMove>(1);
        setReferenceTime(new Date());
        setModelHorizon(10000);
    }

    /**
     * @return IndexSet<IQcMove>
     */
    @Override
    public IndexSet<IQcMove> getMoves() {
        return _moves;
    }

    @Override
    public void setReferenceTime(final Date inReferenceTime) {
        // truncate the reference time to whole seconds
        long time = (inReferenceTime.getTime() / 1000) * 1000;
        // Example: 1234567 ms becomes 1234000 ms; before the epoch integer division rounds toward
        // zero, so -1500 ms becomes -1000 ms.
        _referenceTime = new Date(time);
    }

    @Override
    public Date getReferenceTime() {
        return _referenceTime;
    }

    @Override
    @NotNull
    public IndexSet<ITransportArrival> getTransportArrivals() {
        return _arrivals;
    }

    @Override
    @NotNull
    public IndexSet<IQcActivity> getCraneActivities() {
        return _craneActivities;
    }

    @Override
    @NotNull
    public IndexSet<QcMoveState> getMoveStates() {
        return _moveStates;
    }

    @Override
    @NotNull
    public IndexSet<QcMoveFlow> getMoveFlows() {
        return _flows;
    }

    @Override
    public IQcMoveRelations getMoveRelations() {
        return _moveRelations;
    }

    @Override
    @NotNull
    public Iterable<QcMoveState> getTrolleys() {
        // A live filtered view: states added to the move-state set later also appear if they pass
        // predIsTrolley.
        return Iterables.filter(getMoveStates(), QcMoveState.predIsTrolley());
    }

    @Override
    public IQcSchedule getSchedule() {
        return _schedule;
    }

    @Override
    public void setSchedule(IQcSchedule inSchedule) {
        // Rejects null; until the first call getSchedule returns null.
        _schedule = Preconditions.checkNotNull(inSchedule);
    }

    @Override
    public int toRelativeTime(Date inDate) {
        int value = AscSchedulerUtils.getRelativeTimeSeconds(inDate, _referenceTime);
        // With the default horizon of 10000, an offset of 300 stays 300, 12000 becomes 10000 and
        // -15000 becomes -10000, so all dates beyond the horizon collapse onto its edges.
        return (value >= 0) ? Math.min(getModelHorizon(), value) : Math.max((-1 * getModelHorizon()), value);
    }

    @Override
    public Date toAbsoluteTime(int inRelativeTime) {
        // No clamp is applied here, so a relative time that toRelativeTime clamped cannot be
        // mapped back to the date it came from.
        return AscSchedulerUtils.getAbsoluteTime(inRelativeTime,
                _referenceTime);
    }

    @Override
    public Long getPowGkey() {
        return _powGkey;
    }

    @Override
    public Long getQcGkey() {
        return _qcGkey;
    }

    @Override
    public void setPowGkey(final Long inPowGkey) {
        // Write-once: a second call fails with IllegalStateException. The state check runs before
        // the null check, so passing null throws NullPointerException and leaves the field unset.
        Preconditions.checkState(_powGkey == null, "powGkey has already been set");
        _powGkey = Preconditions.checkNotNull(inPowGkey);
    }

    @Override
    public void setQcGkey(final Long inQcGkey) {
        // Same write-once rule as setPowGkey.
        Preconditions.checkState(_qcGkey == null, "qcGkey has already been set");
        _qcGkey = Preconditions.checkNotNull(inQcGkey);
    }

    @Override
    public boolean isSingleTrolleyCrane() {
        return _singleTrolleyCrane;
    }

    @Override
    public void setSingleTrolleyCrane() {
        // One-way flag; nothing here clears it, and setDoubleBanking works the same way.
        _singleTrolleyCrane = true;
    }

    @Override
    public Date getLastTrolleyActivityTimeForCurrentWorkQueue(final boolean inIsPortalTrolley) {
        // The flag picks the PORTAL entry, otherwise MAIN; returns null until the matching setter
        // has run for that trolley.
        QcMoveState state = inIsPortalTrolley ? QcMoveState.PORTAL : QcMoveState.MAIN;
        return _lastActivityTime.get(state);
    }

    @Override
    public void setLastTrolleyActivityTimeForCurrentWorkQueue(@NotNull final Date inLastActivityTime, final boolean inIsPortalTrolley) {
        QcMoveState state = inIsPortalTrolley ? QcMoveState.PORTAL : QcMoveState.MAIN;
        // Overwrites any earlier time for the same trolley; only PORTAL and MAIN keys are ever
        // stored.
        _lastActivityTime.put(state, inLastActivityTime);
    }

    @Override
    public void setModelHorizon(int inModelHorizon) {
        // Takes effect on later toRelativeTime calls only; values already converted keep the old
        // clamp.
        _modelHorizon = inModelHorizon;
    }

    @Override
    public int getModelHorizon() {
        return _modelHorizon;
    }

    @Override
    public boolean isDoubleBanking() {
        return _doubleBanking;
    }

    @Override
    public void setDoubleBanking() {
        _doubleBanking = true;
    }

    @Override
    public String toString() {
        // Prints only the reference time and QC gkey, none of the collections.
        return "BasicQcModel{" + "_referenceTime=" + _referenceTime + ',' +
                "_qcGkey=" + _qcGkey + '}';
    }
}
