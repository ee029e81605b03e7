/*
 * Holds the emulation's shared settings behind one object monitor, since every public method is
 * synchronized. These are the scenario, the order processor, the handoff manager, the
 * transfer-zone access manager, the ESB configuration type and the key-equivalence adapter. The
 * expected order is to set a scenario and adapter, then call completeInitialization, which builds
 * both managers from the scenario's handshake timeout. The "Active" getters and
 * getTransferZoneAccessManager throw EciFailure when their item is unset, while the plain getters
 * return null. clear() returns every field to its construction state.
 */
package com.talbero.control.eci.emulation;

import com.talbero.control.eci.EciFailure;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.util.LogUtils;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Supports concurrent access to mutable shared configuration and operation data items of the ECI emulation.
 */
public class EciEmulationContext {

  public EciEmulationContext() {
    LogUtils.forceLogAtInfo(LOGGER, String.format("created(%s)", hashCode()));
    initialize();
  }

  @Override
  public synchronized String toString() {
    // Prints the identity hash code rather than calling super.toString().
    return String.format(
            "%s={objectHandoffManager(%s), transferZoneAccessManager(%s), scenario(%s), _handoffKeyEquivalenceAdapter(%s), _eciEmulationOrderProcessor(%s)}",
            hashCode(), _objectHandoffManager, _transferZoneAccessManager, _eciEmulationScenario, _handoffKeyEquivalenceAdapter, _eciEmulationOrderProcessor);
  }

  public synchronized void clear() {
    // Only drops references: the previous order processor and managers are not shut down here.
    initialize();
    LogUtils.forceLogAtInfo(LOGGER, "context cleared");
  }

  /**
   * Completes initialization of the handoff manager and the transfer zone access manager, using the handshake timeout of the
   * current emulation scenario.
   *
   * @return {@code this}
   */
  @NotNull
  public synchronized EciEmulationContext completeInitialization() {
    // Throws EciFailure when no scenario is set, so a scenario must be configured before this
    // call.
    final Long handshakeTimeoutMsec = getEciEmulationScenario().getHandshakeTimeoutMsec();

    _objectHandoffManager = new InterThreadValueHandoffManager<String, String>(handshakeTimeoutMsec);
    // The adapter is passed as it is now; setting a new adapter on this context later does not
    // reach the existing manager.
    _objectHandoffManager.setHandoffKeyEquivalenceAdapter(_handoffKeyEquivalenceAdapter);

    // Each call replaces both managers with new instances; the transfer-zone manager gets no
    // adapter.
    _transferZoneAccessManager = new ResourceAccessLockingQueue<String, String>(handshakeTimeoutMsec);
    LogUtils.forceLogAtInfo(LOGGER, "initialization completed");
    return this;
  }

  @NotNull
  public synchronized EciEmulationScenario getEciEmulationScenario() {
    if (_eciEmulationScenario == null) {
      throw createInitializationFailure("no emulation scenario configured");
    }

    return _eciEmulationScenario;
  }

  public synchronized void setDefaultEciEmulationScenarioIfNotDefinedYet(@NotNull EciEmulationScenario inDefaultEciEmulationScenario) {
    // The first scenario wins. An explicit setEciEmulationScenario still replaces it.
    if (_eciEmulationScenario != null) {
      LogUtils.forceLogAtInfo(LOGGER, String.format("using existing emulation scenario(%s); will ignore default(%s)",
              _eciEmulationScenario, inDefaultEciEmulationScenario));
      return;
    }

    LogUtils.forceLogAtInfo(LOGGER, String.format("setting default emulation scenario(%s)", inDefaultEciEmulationScenario));
    setEciEmulationScenario(inDefaultEciEmulationScenario);
  }

  public synchronized void setHandoffKeyEquivalenceAdapter(@Nullable IHandoffKeyEquivalenceAdapter<String> inHandoffKeyEquivalenceAdapter) {
    _handoffKeyEquivalenceAdapter = inHandoffKeyEquivalenceAdapter;
  }

  @NotNull
  public synchronized EciEmulationContext setEciEmulationScenario(@NotNull EciEmulationScenario inEciEmulationScenario) {
    // The managers are not rebuilt, so completeInitialization must run again for a new handshake
    // timeout to take effect.
    _eciEmulationScenario = inEciEmulationScenario;
    LogUtils.forceLogAtInfo(LOGGER, String.format("reset emulation scenario(%s)", _eciEmulationScenario));
    return this;
  }

  @Nullable
  public synchronized IEciEmulationOrderProcessor getEciEmulationOrderProcessor() {
    return _eciEmulationOrderProcessor;
  }

  @NotNull
  public synchronized EciEmulationContext setEciEmulationOrderProcessor(@Nullable IEciEmulationOrderProcessor inEciEmulationOrderProcessor) {
    _eciEmulationOrderProcessor = inEciEmulationOrderProcessor;
    LogUtils.forceLogAtInfo(LOGGER, String.format("reset emulation order processor(%s)", _eciEmulationOrderProcessor));
    return this;
  }

  @Nullable
  public synchronized InterThreadValueHandoffManager<String, String> getObjectHandoffManager() {
    return _objectHandoffManager;
  }

  @NotNull
  public synchronized InterThreadValueHandoffManager<String, String> getActiveObjectHandoffManager() {
    if (_objectHandoffManager == null) {
      throw createInitializationFailure("no handoff manager configured");
    }

    return _objectHandoffManager;
  }

  @NotNull
  public synchronized ResourceAccessLockingQueue<String, String> getTransferZoneAccessManager() {
    if (_transferZoneAccessManager == null) {
      throw createInitializationFailure("no transfer zone access manager configured");
    }

    return _transferZoneAccessManager;
  }

  @Nullable
  public synchronized EsbConfigurationTypeEnum getEsbConfigurationTypeEnum() {
    return _esbConfigurationTypeEnum;
  }

  @NotNull
  public synchronized EsbConfigurationTypeEnum getActiveEsbConfigurationTypeEnum() {
    if (_esbConfigurationTypeEnum == null) {
      throw createInitializationFailure("no ESB configuration type configured");
    }

    return _esbConfigurationTypeEnum;
  }

  @NotNull
  public synchronized EciEmulationContext setEsbConfigurationTypeEnum(@Nullable EsbConfigurationTypeEnum inEsbConfigurationTypeEnum) {
    _esbConfigurationTypeEnum = inEsbConfigurationTypeEnum;
    LogUtils.forceLogAtInfo(LOGGER, String.format("reset emulation ESB context(%s)", _esbConfigurationTypeEnum));
    return this;
  }

  @NotNull
  private static EciFailure createInitializationFailure(@NotNull String inComplaintDetail) {
    String complaint = String.format("ECI emulation context is not properly initialized due to(%s)", inComplaintDetail);
    LOGGER.error(String.format("generating EciFailure(%s)", complaint));
    return EciFailure.createFailure(complaint);
  }

  /**
   * Also called from the constructor and from clear(). The monitor is re-entrant, so calling it
   * from synchronized clear() is fine.
   */
  private synchronized void initialize() {
    _eciEmulationScenario = null;
    _eciEmulationOrderProcessor = null;
    _objectHandoffManager = null;
    _transferZoneAccessManager = null;
    _esbConfigurationTypeEnum = null;
    _handoffKeyEquivalenceAdapter = null;
  }

  private static final Logger LOGGER = Logger.getLogger(EciEmulationContext.class);

  /*
   * WARNING: All instance fields must be reset to null in initialize() to guarantee re-initialization of references to the initial state.
   */
  @Nullable
  private EciEmulationScenario _eciEmulationScenario;

  @Nullable
  private IEciEmulationOrderProcessor _eciEmulationOrderProcessor;

  @Nullable
  private InterThreadValueHandoffManager<String, String> _objectHandoffManager;

  @Nullable
  private ResourceAccessLockingQueue<String, String> _transferZoneAccessManager;

  @Nullable
  private EsbConfigurationTypeEnum _esbConfigurationTypeEnum;

  @Nullable
  private IHandoffKeyEquivalenceAdapter<String> _handoffKeyEquivalenceAdapter;
}
