package com.talbero.road.business.model;

import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;

/** Stand-in for the host platform's gate configuration stage: only what this module calls. */
public class GateConfigStage extends HibernatingEntity {

    private Long _stageGkey;
    private String _stageId;
    private Long _stageSeq;
    private Boolean _stageCheckIfAllDone;

    @Override
    public Serializable getPrimaryKey() {
        return _stageGkey;
    }

    /** @return the stage gkey */
    public Long getStageGkey() {
        return _stageGkey;
    }

    /** Sets the stage gkey. */
    public void setStageGkey(final Long inValue) {
        _stageGkey = inValue;
    }

    /** @return the stage id */
    public String getStageId() {
        return _stageId;
    }

    /** @return the stage seq */
    public Long getStageSeq() {
        return _stageSeq;
    }

    /** Sets the stage check if all done. */
    public void setStageCheckIfAllDone(final Boolean inValue) {
        _stageCheckIfAllDone = inValue;
    }
}
