package com.talbero.control.portal.optimization.agv.calculators;

/**
 * IAhtInputCalculator.
 */
public interface IAhtInputCalculator {
}
