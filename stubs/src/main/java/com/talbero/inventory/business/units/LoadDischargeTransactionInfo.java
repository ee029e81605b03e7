package com.talbero.inventory.business.units;

import com.talbero.argo.business.model.VisitDetails;
import com.talbero.inventory.business.atoms.LiftModeEnum;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's load or discharge transaction of a crane at a carrier: values kept as set. */
public class LoadDischargeTransactionInfo {

    private final VisitDetails _visitDetails;
    private final String _cheName;
    private final List<LoadDischargeUnitInfo> _units = new ArrayList<>();
    private LiftModeEnum _liftModeEnum;

    /** Creates the transaction of the crane at the carrier visit. */
    public LoadDischargeTransactionInfo(final VisitDetails inVisitDetails, final String inCheName) {
        _visitDetails = inVisitDetails;
        _cheName = inCheName;
    }

    /** @return the crane name */
    public String getCheName() {
        return _cheName;
    }

    /** Sets the lift mode. @return this */
    public LoadDischargeTransactionInfo setLiftModeEnum(final LiftModeEnum inLiftModeEnum) {
        _liftModeEnum = inLiftModeEnum;
        return this;
    }

    /** Adds a unit. @return this */
    public LoadDischargeTransactionInfo addUnit(final LoadDischargeUnitInfo inUnit) {
        _units.add(inUnit);
        return this;
    }

    /** @return the units */
    public List<LoadDischargeUnitInfo> getUnits() {
        return _units;
    }
}
