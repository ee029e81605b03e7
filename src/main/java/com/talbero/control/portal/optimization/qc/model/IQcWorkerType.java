package com.talbero.control.portal.optimization.qc.model;

/**
 * The type of a QC of the QC model.
 */
public interface IQcWorkerType {
}
