package com.talbero.control.business.craneinventory.model;

/**
 * A position on a quay crane.
 */
public interface IQcPosition {
    /** @return the eci qc position */
    String getEciQcPosition();
}
