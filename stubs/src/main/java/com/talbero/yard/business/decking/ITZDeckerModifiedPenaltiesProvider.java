package com.talbero.yard.business.decking;

/** Stand-in for the host platform's provider of modified transfer-zone decking penalties: only what this module calls. */
public interface ITZDeckerModifiedPenaltiesProvider {

    /** Sets the value of the penalty with the given id. */
    void setModifiedPenaltyValue(String inPenaltyId, long inValue);
}
