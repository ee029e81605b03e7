package com.talbero.control.portal.optimization.agv.calculators.advanced;

/**
 * The agenda group 2 input calculator builder used when busy workers may be dispatched. It builds the
 * same feasibility calculators as {@link AgvInputCalculatorAgendaGroup2Builder}; the dispatch to busy
 * actions come from the control action builder it is given.
 */
public class AgvInputCalculatorAgendaGroup2BuilderD2B extends AgvInputCalculatorAgendaGroup2Builder {
}
