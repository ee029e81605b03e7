package com.talbero.rail.business.entity;

import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.rail.business.atoms.RailcarPinModelEnum;

import java.io.Serializable;

/** Stand-in for the host platform's railcar platform details (sequence, label and what a platform takes): only what this module calls. */
public class RailcarPlatformDetails extends HibernatingEntity {

    private Long _plfdGkey;
    private Long _plfdSequence;
    private String _plfdLabel;
    private Boolean _plfdIsLower20;
    private Boolean _plfdIsLower40;
    private Boolean _plfdIsUpper20;
    private Boolean _plfdIsUpper40;
    private Boolean _plfdIsLower45;
    private Boolean _plfdIsLower48;
    private Boolean _plfdIsUpper45;
    private Boolean _plfdIsUpper48;
    private Boolean _plfdConesReq;
    private RailcarPinModelEnum _plfdPinGeometry;

    @Override
    public Serializable getPrimaryKey() {
        return _plfdGkey;
    }

    /** @return the plfd gkey */
    public Long getPlfdGkey() {
        return _plfdGkey;
    }

    /** Sets the plfd gkey. */
    public void setPlfdGkey(final Long inValue) {
        _plfdGkey = inValue;
    }

    /** @return the plfd sequence */
    public Long getPlfdSequence() {
        return _plfdSequence;
    }

    /** Sets the plfd sequence. */
    public void setPlfdSequence(final Long inValue) {
        _plfdSequence = inValue;
    }

    /** @return the plfd label */
    public String getPlfdLabel() {
        return _plfdLabel;
    }

    /** Sets the plfd label. */
    public void setPlfdLabel(final String inValue) {
        _plfdLabel = inValue;
    }

    /** @return the plfd is lower20 */
    public Boolean getPlfdIsLower20() {
        return _plfdIsLower20;
    }

    /** Sets the plfd is lower20. */
    public void setPlfdIsLower20(final Boolean inValue) {
        _plfdIsLower20 = inValue;
    }

    /** @return the plfd is lower40 */
    public Boolean getPlfdIsLower40() {
        return _plfdIsLower40;
    }

    /** Sets the plfd is lower40. */
    public void setPlfdIsLower40(final Boolean inValue) {
        _plfdIsLower40 = inValue;
    }

    /** @return the plfd is upper20 */
    public Boolean getPlfdIsUpper20() {
        return _plfdIsUpper20;
    }

    /** Sets the plfd is upper20. */
    public void setPlfdIsUpper20(final Boolean inValue) {
        _plfdIsUpper20 = inValue;
    }

    /** @return the plfd is upper40 */
    public Boolean getPlfdIsUpper40() {
        return _plfdIsUpper40;
    }

    /** Sets the plfd is upper40. */
    public void setPlfdIsUpper40(final Boolean inValue) {
        _plfdIsUpper40 = inValue;
    }

    /** Sets the plfd cones req. */
    public void setPlfdConesReq(final Boolean inValue) {
        _plfdConesReq = inValue;
    }

    /** @return the plfd pin geometry */
    public RailcarPinModelEnum getPlfdPinGeometry() {
        return _plfdPinGeometry;
    }

    /** Sets the plfd pin geometry. */
    public void setPlfdPinGeometry(final RailcarPinModelEnum inValue) {
        _plfdPinGeometry = inValue;
    }

    /** Sets the plfd is lower45. */
    public void setPlfdIsLower45(final Boolean inValue) {
        _plfdIsLower45 = inValue;
    }

    /** Sets the plfd is lower48. */
    public void setPlfdIsLower48(final Boolean inValue) {
        _plfdIsLower48 = inValue;
    }

    /** Sets the plfd is upper45. */
    public void setPlfdIsUpper45(final Boolean inValue) {
        _plfdIsUpper45 = inValue;
    }

    /** Sets the plfd is upper48. */
    public void setPlfdIsUpper48(final Boolean inValue) {
        _plfdIsUpper48 = inValue;
    }
}
