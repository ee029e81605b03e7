package com.talbero.control.portal.optimization.agv.calculators.advanced;

/**
 * AgvInputCalculatorAgendaGroup2BuilderD2B.
 */
public class AgvInputCalculatorAgendaGroup2BuilderD2B {
}
