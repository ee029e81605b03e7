package com.talbero.control.eci;

import com.talbero.control.eci.api.IEciOrderFromEciCommandGenerator;

import org.jetbrains.annotations.NotNull;

/**
 * Association class linking ECI queries to specific order processors that generate order sets from the respective ECI
 * queries.
 */
public class EciCommandsToOrdersMap {
  /**
   * Fields are final and set only in the constructor, so each instance pairs one message type with
   * one generator.
   */
  @NotNull
  private final String _commandQueryMessageType;
  /**
   * Names the field in the command query whose value is the gkey of the queried entity.
   */
  @NotNull
  private final String _commandQueryGkeyFieldName;
  @NotNull
  private final IEciOrderFromEciCommandGenerator _eciOrderFromEciCommandGenerator;

  /**
   * Create an association between a particular ECI message type to a specific {@link IEciOrderFromEciCommandGenerator}
   * supporting said message type by resolving the queried entity reference into order commands.
   *
   * @param inCommandQueryMessageType the ECI inbound message type to support
   * @param inCommandQueryGkeyFieldName Field in ECI command query that contains the GKey of the queried entity
   * @param inIEciOrderFromEciCommandGenerator the order generator for the above ECI message type
   */
  public EciCommandsToOrdersMap(@NotNull final String inCommandQueryMessageType,
      @NotNull final String inCommandQueryGkeyFieldName,
      @NotNull final IEciOrderFromEciCommandGenerator inIEciOrderFromEciCommandGenerator) {
    // Values are stored as given; the @NotNull annotations are not checked at runtime here.
    _commandQueryMessageType = inCommandQueryMessageType;
    _commandQueryGkeyFieldName = inCommandQueryGkeyFieldName;
    _eciOrderFromEciCommandGenerator = inIEciOrderFromEciCommandGenerator;
  }

  @NotNull
  public String getCommandQueryMessageType() {
    return _commandQueryMessageType;
  }

  @NotNull
  public String getCommandQueryGkeyFieldName() {
    return _commandQueryGkeyFieldName;
  }

  @NotNull
  public IEciOrderFromEciCommandGenerator getEciOrderFromEciCommandGenerator() {
    return _eciOrderFromEciCommandGenerator;
  }
}
