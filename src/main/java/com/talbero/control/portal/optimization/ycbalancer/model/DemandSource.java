/*
 * A named, positive amount of demand. Its time frame, confidence and move kind may each be set
 * once, while its priority multiplier starts at 1.0 and can change freely. It also carries a typed
 * property map for extra values. DemandRange treats this demand as the upper limit on any share
 * cut from it.
 */
package com.talbero.control.portal.optimization.ycbalancer.model;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.framework.util.typedkey.HasTypedMap;
import com.talbero.framework.util.typedkey.TypedMap;

import java.io.Serializable;

public class DemandSource implements IDemandSource, HasTypedMap, Serializable {
    protected final String _description;
    protected final double _demand;
    protected double _priorityMultiplier;
    protected DemandTimeFrame _timeFrame;
    protected DemandConfidence _confidence;
    protected WiMoveKindEnum _moveKind;

    /**
     * Extra properties exposed live through getTypedMap.
     */
    protected final TypedMap _properties = TypedMap.create();

    public DemandSource(final String inDescription) {
        // Without an explicit amount, the demand is 1.0.
        this(inDescription, 1);
    }

    public DemandSource(final String inDescription, final double inDemand) {
        // A zero, negative or NaN demand throws IllegalArgumentException, and this check runs
        // before the description null check.
        Preconditions.checkArgument(inDemand > 0.0);
        _description = Preconditions.checkNotNull(inDescription);
        _demand = inDemand;
        _priorityMultiplier = 1.0;
    }

    @Override
    public String getDescription() {
        return _description;
    }

    @Override
    public double getDemand() {
        return _demand;
    }

    public TypedMap getTypedMap() {
        return _properties;
    }

    @Override
    public DemandTimeFrame getTimeFrame() {
        return _timeFrame;
    }

    @Override
    public void setTimeFrame(final DemandTimeFrame inTimeFrame) {
        // This setter and the two below it throw IllegalStateException on a second call and
        // NullPointerException on null, and their getters return null until set.
        Preconditions.checkState(_timeFrame == null, "time frame has already been set");
        _timeFrame = Preconditions.checkNotNull(inTimeFrame);
    }

    @Override
    public DemandConfidence getConfidence() {
        return _confidence;
    }

    @Override
    public void setConfidence(final DemandConfidence inConfidence) {
        Preconditions.checkState(_confidence == null, "confidence has already been set");
        _confidence = Preconditions.checkNotNull(inConfidence);
    }

    @Override
    public WiMoveKindEnum getMoveKind() {
        return _moveKind;
    }

    @Override
    public void setMoveKind(final WiMoveKindEnum inMoveKind) {
        Preconditions.checkState(_moveKind == null, "move kind has already been set");
        _moveKind = Preconditions.checkNotNull(inMoveKind);
    }

    @Override
    public void setPriorityMultiplier(final double inPriorityMultiplier) {
        // No range check is made, so any value, including zero or a negative number, is accepted.
        _priorityMultiplier = inPriorityMultiplier;
    }

    @Override
    public double getPriorityMultiplier() {
        return _priorityMultiplier;
    }

    @Override
    public String toString() {
        return "DemandSource{" +
                "_description='" + _description + '\'' +
                ", _demand=" + _demand +
                ", _timeFrame=" + _timeFrame +
                ", _confidence=" + _confidence +
                ", _moveKind=" + _moveKind +
                ", _priority=" + _priorityMultiplier +
                '}';
    }
}
