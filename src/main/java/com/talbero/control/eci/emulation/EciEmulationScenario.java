/*
 * Holds a mutable ECI emulation test scenario: a handshake timeout, a pause provider, named
 * properties (three boolean flags and a response iterator factory) and two lookup tables. One
 * table maps a QC reference id to its quay crane steps, the other maps a handoff visit key to
 * reference ids. Setters store a value, log it at info through LogUtils.forceLogAtInfo and return
 * this so calls can be chained. Getters return null when nothing was set. The constructor and
 * clear both call initialize, which empties every field, so one scenario object can be reused
 * across tests.
 */
package com.talbero.control.eci.emulation;

import com.google.common.base.Function;
import com.talbero.control.eci.EciFailure;
import com.talbero.control.util.IPauseProvider;
import com.talbero.framework.util.LogUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Encapsulates a set of configuration data to describe a defined sequence of ECI calls for test purposes.
 */
public class EciEmulationScenario {

  public EciEmulationScenario() {
    // hashCode tags every log line of this instance, so messages from different scenarios can be
    // told apart.
    LogUtils.forceLogAtInfo(LOGGER, String.format("EciEmulationScenario(%s) created", hashCode()));

    // Field initializers have already created the empty collections, so here this only nulls the
    // timeout and pause provider; calling initialize keeps the constructor and clear in step.
    initialize();
  }

  @Override
  @NotNull
  public String toString() {
    @NotNull final String s =
        String.format(
            "EciEmulationScenario(%s) { properties(%s), referenceIdToQcStepsMap(%s), handoffVisitKeyToReferenceIdsMap(%s) }",
            hashCode(), _properties, _referenceIdToQcStepsMap, _handoffVisitKeyToReferenceIdsMap);

    return s;
  }

  @NotNull
  public final EciEmulationScenario clear() {
    initialize();

    LogUtils.forceLogAtInfo(LOGGER, String.format("EciEmulationScenario(%s) cleared", hashCode()));

    return this;
  }


  @NotNull
  public EciEmulationScenario setReferenceIdToQcSteps(@Nullable final Map<String, EciEmulationQcStepData[]> inReferenceIdToQcStepsMap) {
    // A null map is ignored. Entries are added one at a time, so ids not in the map are kept and
    // ids in it are overwritten.
    if (inReferenceIdToQcStepsMap != null) {
      for (@NotNull final Map.Entry<String, EciEmulationQcStepData[]> referenceIdToQcStepsMapEntry : inReferenceIdToQcStepsMap.entrySet()) {
        setReferenceIdToQcSteps(referenceIdToQcStepsMapEntry.getKey(), referenceIdToQcStepsMapEntry.getValue());
      }
    }

    return this;
  }


  @NotNull
  public EciEmulationScenario setHandoffVisitKeyToReferenceIds(@Nullable final Map<String, String[]> inQcHandoffVisitKeyToReferenceIdMap) {
    // Entries go through the single-key setter, so a key that is already present throws
    // AssertionError partway through, and the entries processed before it stay added.
    if (inQcHandoffVisitKeyToReferenceIdMap != null) {
      for (@NotNull final Map.Entry<String, String[]> qcHandoffVisitKeyToReferenceIdMapEntry : inQcHandoffVisitKeyToReferenceIdMap.entrySet()) {
        setHandoffVisitKeyToReferenceIds(qcHandoffVisitKeyToReferenceIdMapEntry.getKey(), qcHandoffVisitKeyToReferenceIdMapEntry.getValue());
      }
    }

    return this;
  }


  @NotNull
  public EciEmulationScenario setReferenceIdToQcSteps(@NotNull final String inReferenceId, @NotNull final EciEmulationQcStepData... inQcSteps) {
    // Unlike handoff keys, a reference id may be set again. The new steps replace the old array,
    // which is stored as passed and not copied.
    _referenceIdToQcStepsMap.put(inReferenceId, inQcSteps);

    LogUtils.forceLogAtInfo(LOGGER,
                       String.format("EciEmulationScenario(%s).setReferenceIdToQcSteps(%s, %s)", hashCode(), inReferenceId, Arrays.asList(inQcSteps)));

    return this;
  }


  @Nullable
  public EciEmulationQcStepData[] getQcSteps(@NotNull final String inQcReferenceId) {
    // Null when the id was never set or the scenario was cleared. Nothing checks that the
    // reference ids stored under handoff keys have steps here.
    return _referenceIdToQcStepsMap.get(inQcReferenceId);
  }


  @Nullable
  public String[] getQcReferences(@NotNull final String inHandoffVisitKey) {
    return _handoffVisitKeyToReferenceIdsMap.get(inHandoffVisitKey);
  }


  @NotNull
  public EciEmulationScenario setHandoffVisitKeyToReferenceIds(@NotNull final String inHandoffVisitKey, @NotNull final String... inReferenceIds) {
    // Each handoff visit key may be assigned only once until clear. A second assignment throws
    // AssertionError and keeps the first value.
    if (_handoffVisitKeyToReferenceIdsMap.containsKey(inHandoffVisitKey)) {
      throw new AssertionError(String.format("EciEmulationScenario(%s) attempt to assign handoff key(%s) twice", hashCode(), inHandoffVisitKey));
    }

    _handoffVisitKeyToReferenceIdsMap.put(inHandoffVisitKey, inReferenceIds);

    LogUtils.forceLogAtInfo(LOGGER,
                       String.format(
                           "EciEmulationScenario(%s).setHandoffVisitKeyToReferenceIds(%s, %s)",
                           hashCode(),
                           inHandoffVisitKey,
                           Arrays.asList(inReferenceIds)));

    return this;
  }


  @Nullable
  public Long getHandshakeTimeoutMsec() {
    return _handshakeTimeoutMsec;
  }

  @Nullable
  public Function<Map<String, Object>, EcsEmulationResponseIterator> getResponseIteratorFactory() {
    // The factory is kept in _properties, not in a field. A stored value that is not a Function
    // fails this cast with ClassCastException.
    return (Function<Map<String, Object>, EcsEmulationResponseIterator>) _properties.get(PROPERTY_RESPONSE_ITERATOR_FACTORY);
  }

  @NotNull
  public EciEmulationScenario setHandshakeTimeoutMsec(@Nullable final Long inHandshakeTimeoutMsec) {
    _handshakeTimeoutMsec = inHandshakeTimeoutMsec;

    LogUtils.forceLogAtInfo(LOGGER,
                       String.format("EciEmulationScenario(%s).setHandshakeTimeoutMsec(%s)", hashCode(), inHandshakeTimeoutMsec));

    return this;
  }

  @Nullable
  public IPauseProvider getPauseProvider() {
    return _pauseProvider;
  }

  @NotNull
  public EciEmulationScenario setPauseProvider(@Nullable final IPauseProvider inPauseProvider) {
    _pauseProvider = inPauseProvider;

    LogUtils.forceLogAtInfo(LOGGER,
                       String.format("EciEmulationScenario(%s).setPauseProvider(%s)", hashCode(), inPauseProvider));

    return this;
  }


  public boolean isAcceptingJobCancelRequest() {
    return isBooleanPropertyTrue(PROPERTY_ACCEPTING_JOB_CANCEL_REQUEST);
  }


  @NotNull
  public EciEmulationScenario setAcceptingJobCancelRequest(final boolean inAcceptingJobCancelRequest) {
    // Stores a Boolean, so setting false keeps the key with FALSE instead of removing it;
    // isAcceptingJobCancelRequest returns false in both cases.
    return setPropertyValue(PROPERTY_ACCEPTING_JOB_CANCEL_REQUEST, inAcceptingJobCancelRequest);
  }


  public boolean isInitiatingJobRejection() {
    return isBooleanPropertyTrue(PROPERTY_INITIATING_JOB_REJECTION);
  }


  @NotNull
  public EciEmulationScenario setInitiatingJobRejection(final boolean inInitiatingJobRejection) {
    return setPropertyValue(PROPERTY_INITIATING_JOB_REJECTION, inInitiatingJobRejection);
  }


  public boolean isInitiatingJobAbortion() {
    return isBooleanPropertyTrue(PROPERTY_INITIATING_JOB_ABORTION);
  }


  @NotNull
  public EciEmulationScenario setInitiatingJobAbortion(final boolean inInitiatingJobAbortion) {
    return setPropertyValue(PROPERTY_INITIATING_JOB_ABORTION, inInitiatingJobAbortion);
  }

  @NotNull
  public EciEmulationScenario setResponseIteratorFactory(@Nullable final Function<Map<String, Object>, EcsEmulationResponseIterator> inResponseIteratorFactory) {
    return setPropertyValue(PROPERTY_RESPONSE_ITERATOR_FACTORY, inResponseIteratorFactory);
  }

  @NotNull
  public EciEmulationScenario setPropertyValue(@NotNull final String inPropertyName, @Nullable final Object inPropertyValue) {
    // Properties is a Hashtable and rejects null values, so passing null removes the property
    // instead.
    if (inPropertyValue == null) {
      _properties.remove(inPropertyName);
    } else {
      _properties.put(inPropertyName, inPropertyValue);
    }

    LogUtils.forceLogAtInfo(LOGGER,
        String.format("EciEmulationScenario(%s).setPropertyValue(%s,%s)", hashCode(), inPropertyName, inPropertyValue));

    return this;
  }


  @Nullable
  public <T> T getPropertyValue(@NotNull final Class<T> inValueClass, @NotNull final String inPropertyName) {
    @Nullable final Object propertyValue = _properties.get(inPropertyName);

    // An absent property gives null without any type check.
    if (propertyValue == null) {
      return null;
    }

    if (inValueClass.isInstance(propertyValue)) {
      return (T) propertyValue;
    }

    // EciFailure.createFailure builds the exception thrown here. For example, a Boolean stored
    // under a name that is read with String.class ends here.
    throw EciFailure.createFailure(
        String.format("EciEmulationScenario(%s) value of scenario property(%s) is not of expected type(%s), but is(%s)",
                          hashCode(), inPropertyName, inValueClass.getName(), propertyValue.getClass().getName()));
  }


  public boolean isBooleanPropertyTrue(@NotNull final String inBooleanPropertyName) {
    // Reading with Object.class means getPropertyValue never rejects the type; the checks below
    // decide what is accepted.
    @Nullable final Object booleanPropertyValue = getPropertyValue(Object.class, inBooleanPropertyName);

    if (booleanPropertyValue == null) {
      return false;
    }

    if (booleanPropertyValue instanceof Boolean) {
      return (Boolean) booleanPropertyValue;
    }

    if (booleanPropertyValue instanceof String) {
      // Boolean.valueOf returns true only for "true" in any letter case, so "TRUE" gives true
      // while "yes" or "1" gives false.
      return Boolean.valueOf((String) booleanPropertyValue);
    }

    // Any other stored type, such as an Integer, ends with this failure being thrown.
    throw EciFailure.createFailure(
        String.format(
            "EciEmulationScenario(%s) returning false for unsupported type(%s) of boolean value for scenario property(%s)", hashCode(),
            booleanPropertyValue.getClass().getName(),
            inBooleanPropertyName));
  }

  private void initialize() {
    _handshakeTimeoutMsec = null;
    _pauseProvider = null;

    // The collections are final fields, so they are cleared in place instead of being replaced.
    _properties.clear();
    _referenceIdToQcStepsMap.clear();
    _handoffVisitKeyToReferenceIdsMap.clear();
  }

  private static final Logger LOGGER = Logger.getLogger(EciEmulationScenario.class);

  /**
   * Indicates if job cancel requests should be accepted in this test scenario.
   */
  private static final String PROPERTY_ACCEPTING_JOB_CANCEL_REQUEST = "PROPERTY_ACCEPTING_JOB_CANCEL_REQUEST";

  /**
   * Indicates if this is a test scenario for job abortion.
   */
  private static final String PROPERTY_INITIATING_JOB_ABORTION = "PROPERTY_INITIATE_JOB_ABORTION";

  /**
   * Indicates if this is a test scenario for job rejection.
   */
  private static final String PROPERTY_INITIATING_JOB_REJECTION = "PROPERTY_INITIATING_JOB_REJECTION";

  /**
   * Key for the Function that getResponseIteratorFactory casts back; unlike the three flags, it is
   * never read as a boolean.
   */
  private static final String PROPERTY_RESPONSE_ITERATOR_FACTORY = "PROPERTY_RESPONSE_ITERATOR_FACTORY";

  /**
   * Null means no timeout is configured for the scenario; initialize resets it to null.
   */
  @Nullable
  private Long _handshakeTimeoutMsec;

  @Nullable
  private IPauseProvider _pauseProvider;

  @NotNull
  private final Map<String, EciEmulationQcStepData[]> _referenceIdToQcStepsMap = new HashMap<String, EciEmulationQcStepData[]>(4);

  @NotNull
  private final Map<String, String[]> _handoffVisitKeyToReferenceIdsMap = new HashMap<String, String[]>(16);

  @NotNull
  private final Properties _properties = new Properties();
}
