package com.talbero.control.extension;

import com.talbero.extension.type.ExtensionTypeIdFactory;
import com.talbero.extension.type.IExtensionTypeId;

/**
 * Types of extension, used in a Code Extension, Deployable Code Extension, or when looking up a bean from the application context
 * configuration.
 *
 */
public class ControlExtensionTypes {

  /**
   * Extension types are constants only so here we enforce that.
   */
  private ControlExtensionTypes() {
  }


  /**
   * Job Step Estimator
   */
  public static final IExtensionTypeId CTL_JOB_STEP_ESTIMATOR = ExtensionTypeIdFactory.valueOf("CTL_JOB_STEP_ESTIMATOR");

  /**
   * Job Step Provider
   */
  public static final IExtensionTypeId CTL_JOB_STEP_PROVIDER = ExtensionTypeIdFactory.valueOf("CTL_JOB_STEP_PROVIDER");

  /**
   * Unit Transfer Allowed
   */
  public static final IExtensionTypeId CTL_UNIT_TRANSFER_ALLOWED = ExtensionTypeIdFactory.valueOf("CTL_UNIT_TRANSFER_ALLOWED");

  /**
   * The field transformer used in Control.
   */
  public static final IExtensionTypeId CTL_FIELD_TRANSFORMER = ExtensionTypeIdFactory.valueOf("CTL_FIELD_TRANSFORMER");

  /**
   * The work queue interleaving strategy used for sorting work queue items.
   */
  public static final IExtensionTypeId WQ_INTERLEAVING_STRATEGY_CODE_EXTENSION = ExtensionTypeIdFactory.valueOf("WQ_INTERLEAVING_STRATEGY_CODE_EXTENSION");

  /**
   * Load Swap Handling
   */
  public static final IExtensionTypeId CTL_LOAD_SWAP_HANDLER = ExtensionTypeIdFactory.valueOf("CTL_LOAD_SWAP_HANDLER");

  /**
   * Drive Time Refinement
   */
  public static final IExtensionTypeId CTL_DRIVE_TIME_REFINEMENT_HANDLER = ExtensionTypeIdFactory.valueOf("CTL_DRIVE_TIME_REFINEMENT_HANDLER");

}
