package com.talbero.control.portal.optimization.agv.rules;

/**
 * IRulesThreadManagerMutable.
 */
public interface IRulesThreadManagerMutable {
}
