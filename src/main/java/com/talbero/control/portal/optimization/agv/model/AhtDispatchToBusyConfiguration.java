package com.talbero.control.portal.optimization.agv.model;

/**
 * The default settings of dispatching a busy worker, as declared by {@link IAhtDispatchToBusyConfiguration}.
 */
public class AhtDispatchToBusyConfiguration implements IAhtDispatchToBusyConfiguration {
}
