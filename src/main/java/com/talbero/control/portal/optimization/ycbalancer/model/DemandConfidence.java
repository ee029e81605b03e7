package com.talbero.control.portal.optimization.ycbalancer.model;

/**
 * How sure the YC balancer is that a demand source will come about.
 */
public enum DemandConfidence {
  /** Unlikely to come about as planned. */
  LOW,
  /** Likely to come about as planned. */
  MEDIUM,
  /** Sure to come about, for instance an active work instruction. */
  HIGH
}
