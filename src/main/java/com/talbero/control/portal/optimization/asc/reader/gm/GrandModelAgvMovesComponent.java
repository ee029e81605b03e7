/*
 * Concrete grand model work-instruction component that adds only its component id and logger to
 * the inherited inclusion logic.
 */
package com.talbero.control.portal.optimization.asc.reader.gm;

import org.apache.log4j.Logger;

public class GrandModelAgvMovesComponent extends AbstractGrandModelWorkInstructionComponent {

  @Override
  protected String getComponentId() {
    return COMPONENT_ID;
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  private static final Logger LOGGER = Logger.getLogger(GrandModelAgvMovesComponent.class);

  private static final String COMPONENT_ID = "AGV_MOVE_COMPONENT";
}
