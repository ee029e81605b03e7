package com.talbero.control.eci;

import com.talbero.control.eci.api.IEciOrderFromEciCommandGenerator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Association class linking ECI queries to specific order processors that generate order sets from the respective ECI
 * queries.
 */
public class EciCommandsToOrdersMap {
  /**
   * Fields are final and set only in the constructors, so each instance pairs one message type, or
   * one ESB endpoint, with one generator.
   */
  @Nullable
  private final String _commandQueryMessageType;
  /**
   * Names the field in the command query whose value is the gkey of the queried entity.
   */
  @Nullable
  private final String _commandQueryGkeyFieldName;
  /**
   * The ESB endpoint that answers the command query when given the gkey of the queried entity; null for an
   * association by message type.
   */
  @Nullable
  private final String _commandQueryEndpoint;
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
    _commandQueryEndpoint = null;
    _eciOrderFromEciCommandGenerator = inIEciOrderFromEciCommandGenerator;
  }

  /**
   * Create an association between the ESB endpoint that answers a command query, given the gkey of the queried entity,
   * and the {@link IEciOrderFromEciCommandGenerator} that resolves the answer into order commands. Such an association
   * has no message type and no gkey field name.
   *
   * @param inCommandQueryEndpoint the ESB endpoint of the command query
   * @param inIEciOrderFromEciCommandGenerator the order generator for the answers of that endpoint
   */
  public EciCommandsToOrdersMap(@NotNull final String inCommandQueryEndpoint,
      @NotNull final IEciOrderFromEciCommandGenerator inIEciOrderFromEciCommandGenerator) {
    _commandQueryMessageType = null;
    _commandQueryGkeyFieldName = null;
    _commandQueryEndpoint = inCommandQueryEndpoint;
    _eciOrderFromEciCommandGenerator = inIEciOrderFromEciCommandGenerator;
  }

  /**
   * @return the ECI message type; null for an association by ESB endpoint
   */
  @Nullable
  public String getCommandQueryMessageType() {
    return _commandQueryMessageType;
  }

  /**
   * @return the gkey field name of the command query; null for an association by ESB endpoint
   */
  @Nullable
  public String getCommandQueryGkeyFieldName() {
    return _commandQueryGkeyFieldName;
  }

  /**
   * @return the ESB endpoint of the command query; null for an association by message type
   */
  @Nullable
  public String getCommandQueryEndpoint() {
    return _commandQueryEndpoint;
  }

  @NotNull
  public IEciOrderFromEciCommandGenerator getEciOrderFromEciCommandGenerator() {
    return _eciOrderFromEciCommandGenerator;
  }
}
