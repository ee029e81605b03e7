/*
 * Describes the job sent to a CHE for one work assignment: its move purpose, and either a list of
 * unit assignments or one drive assignment. The WA gkey is not set by the constructor; it stays
 * null until setWorkAssignmentGkey is called. describeDispatchActions turns these fields into
 * readable text.
 */
package com.talbero.control.portal.dispatch;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;

import java.io.Serializable;
import java.util.List;

public class CheDispatchJobData {
    private WaMovePurposeEnum _waMovePurposeEnum;
    private List<CheUnitAssignment> _cheUnitAssignmentList;
    private CheDriveAssignment _cheDriveAssignment;
    private Serializable _waGkey;

    public CheDispatchJobData(WaMovePurposeEnum inWaMovePurposeEnum,
                              List<CheUnitAssignment> inCheUnitAssignmentList,
                              CheDriveAssignment inCheDriveAssignment) {
        _waMovePurposeEnum = inWaMovePurposeEnum;
        _cheUnitAssignmentList = inCheUnitAssignmentList;
        _cheDriveAssignment = inCheDriveAssignment;
    }

    public WaMovePurposeEnum getWaMovePurposeEnum() {
        return _waMovePurposeEnum;
    }

    public List<CheUnitAssignment> getCheUnitAssignmentList() {
        return _cheUnitAssignmentList;
    }

    public CheDriveAssignment getCheDriveAssignment() {
        return _cheDriveAssignment;
    }

    public Serializable getWorkAssignmentGkey() {
        return _waGkey;
    }
    public void setWorkAssignmentGkey(Serializable inWorkAssignmentGkey) {
         _waGkey = inWorkAssignmentGkey;
    }

    public String describeDispatchActions() {
        StringBuilder builder = new StringBuilder();
        builder.append("move purpose=").append(getWaMovePurposeEnum()).append(", ");
        builder.append("wa gkey=").append(_waGkey);
        // A null drive assignment selects the unit-list branch, which iterates the list, so the
        // list must not be null there. A ", " follows every unit entry, including the last.
        if (_cheDriveAssignment == null) {
            builder.append("{unit assignments [[");
            for (CheUnitAssignment unitAssignment : _cheUnitAssignmentList) {
                builder.append(unitAssignment.describeUnitAssignment()).append(", ");
            }
            builder.append("]] }");
        } else {
            builder.append("drive assignment {").append(_cheDriveAssignment.describeDriveAssignment()).append("}");
        }
        return builder.toString();
    }
}
