package com.talbero.control.eci.util;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.eci.EciFailure;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides the ability to add, remove and modify the properties of a given ECI message (a Map).
 */
public class EciMessageMutator extends EciMessageAccessor {

  /**
   * Sets the ECI message type to be used in comparing this message with the subscription criteria
   *
   * @param inOutEciMessageMap ECI message to act on
   * @param inEciMessageType is the message type required by the fields in inEciMessageMap
   */
  public static void setEciMessageType(@NotNull Map<String, Object> inOutEciMessageMap, @NotNull String inEciMessageType) {
    // Overwrites any type already stored under this key, so a message carries exactly one type at
    // a time.
    inOutEciMessageMap.put("ECIMESSAGETYPE", inEciMessageType);
  }

  /**
   * Sets an ID for the ECI message.
   */
  public static void setEciMessageId(@NotNull Map<String, Object> inOutEciMessageMap, @NotNull Object inEciMessageId) {
    inOutEciMessageMap.put("eciMessageId", inEciMessageId);
  }

  /**
   * Sets a field in the ECI message data with a value of the given type
   */
  public static <T> void setEciMessageField(@NotNull Class<T> inEciMessageFieldClass, @NotNull Map<String, Object> inOutEciMessageMap, @NotNull String inEciMessageFieldName, @Nullable Object inEciMessageFieldValue)
      throws BizFailure {
    // Null skips the type check, so any field can be cleared whatever class is given. The check is
    // isInstance, not a conversion: a Long 5 set as Integer fails with EciFailure, while a
    // subclass of the given class passes.
    if ((inEciMessageFieldValue != null) && !inEciMessageFieldClass.isInstance(inEciMessageFieldValue)) {
      throw EciFailure.createFailure(String.format("conversion from received(%s) to desired(%s) type not supported", inEciMessageFieldValue.getClass().getName(), inEciMessageFieldClass.getName()));
    }
    setEciMessageField(inOutEciMessageMap, inEciMessageFieldName, inEciMessageFieldValue);
  }

  /**
   * Normalizes the class of the field value, such that it can be set or accessed with the desired class.
   * Without normalization, the field value might be of a class non-convertible to the desired class.
   * (e.g. Long.valueOf(5) where an Integer is desired)
   */
  public static <T> void normalizeFieldType(@NotNull Class<T> inDesiredFieldClass, @NotNull Map<String, Object> inOutEciMessageMap, @NotNull String inFieldName) {
    // The read yields the value as the desired class and the write replaces the original entry in
    // place, so later typed reads see the converted object.
    setEciMessageField(inOutEciMessageMap, inFieldName, getEciMessageFieldValue(inDesiredFieldClass, inOutEciMessageMap, inFieldName));
  }

  /**
   * Sets a field in the ECI message data with any type of value.
   */
  public static void setEciMessageField(@NotNull Map<String, Object> inOutEciMessageMap, @NotNull String inEciMessageFieldName, @Nullable Object inEciMessageFieldValue) {
    // For a map that accepts nulls, a null value leaves the key present mapped to null; use
    // unsetEciMessageField to remove the key.
    inOutEciMessageMap.put(inEciMessageFieldName, inEciMessageFieldValue);
  }

  /**
   * Removes the given field from an ECI message.
   */
  public static void unsetEciMessageField(@NotNull Map<String, Object> inOutEciMessageMap, @NotNull String... inEciMessageFieldNames) {
    // Names not present are ignored, and an empty list changes nothing.
    for (String eciMessageFieldName : inEciMessageFieldNames) {
      inOutEciMessageMap.remove(eciMessageFieldName);
    }
  }

  /**
   * Increments the value of a numeric field in an ECI message
   */
  @SuppressWarnings({"UnnecessaryUnboxing"})
  public static void incrementEciMessageField(@NotNull Map<String, Object> inOutEciMessageMap, @NotNull String inEciMessageFieldName) {
    // originalFieldValue is used below without a null check, so this call must yield a non-null
    // Number.
    Number originalFieldValue = getRequiredNonNullEciMessageFieldValue(Number.class, inOutEciMessageMap, inEciMessageFieldName);
    Number incrementedFieldValue;
    Class<? extends Number> fieldValueClass = originalFieldValue.getClass();
    // Exact class matches rather than instanceof keep the stored class unchanged after the
    // increment. Byte, Double, BigDecimal and other Numbers throw UnsupportedOperationException.
    // Overflow wraps: Integer.MAX_VALUE becomes Integer.MIN_VALUE.
    if (Long.class.equals(fieldValueClass)) {
      incrementedFieldValue = originalFieldValue.longValue() + 1L;
    } else if (Integer.class.equals(fieldValueClass)) {
      incrementedFieldValue = originalFieldValue.intValue() + 1;
    } else if (Short.class.equals(fieldValueClass)) {
      // short plus int is an int, so without the cast autoboxing would store an Integer and change
      // the field's class. 32767 wraps to -32768.
      incrementedFieldValue = (short) (originalFieldValue.shortValue() + 1);
    } else {
      throw new UnsupportedOperationException(String.format("can't increment field value of type(%s)", fieldValueClass));
    }
    setEciMessageField(inOutEciMessageMap, inEciMessageFieldName, incrementedFieldValue);
  }

  /**
   * Removes from each of the maps the values corresponding to all of the specified keys.
   *
   * @param inOutTargetMaps is a list of maps where entries with the specified keys will be removed
   * @param inEntryKeys specifies the keys, the entries of which should be removed from all maps in inOutTargetMaps list
   */
  @SafeVarargs
  public static <K, V> void stripMapEntries(@NotNull Iterable<Map<K, V>> inOutTargetMaps, @NotNull K... inEntryKeys) {
    // Keys missing from a map are ignored. Each map must support remove.
    for (Map<K, V> targetMap : inOutTargetMaps) {
      for (K entryKey : inEntryKeys) {
        targetMap.remove(entryKey);
      }
    }
  }

  /**
   * Constructs a new EciMessageMutator with an empty underlying EciMessageMap
   * @param inEciMessageType - sets the message type for this instance on construction
     */
  public EciMessageMutator(@NotNull String inEciMessageType) {
    // The empty map must exist before the type can be written into it.
    this();
    setEciMessageType(inEciMessageType);
  }

  /**
   * Constructs a new EciMessageMutator with an empty underlying EciMessageMap
   */
  public EciMessageMutator() {
    // Holds both the message and the copy source, so copy methods read and write the same map.
    this(new HashMap<String, Object>(16));
  }

  /**
   * Constructs a new EciMessageMutator for the given ECI message Map.
   */
  public EciMessageMutator(@NotNull Map<String, Object> inOutEciWritableMessageMap) {
    // With one map as both target and source, the copy loops only rewrite keys taken from its own
    // key set. This is not a structural change to a HashMap, so the iteration is not disturbed.
    this(inOutEciWritableMessageMap, inOutEciWritableMessageMap);
  }

  /**
   * Constructs a new EciMessageMutator for the given ECI message Map and copy source Map.
   */
  public EciMessageMutator(
      @NotNull Map<String, Object> inOutEciWritableMessageMap,
      @NotNull Map<String, Object> inEciCopySourceMessageMap) {
    super(inOutEciWritableMessageMap);
    // Only the reference is held, so later changes to the source map show up in later copies.
    _copySourceEciMessageMap = inEciCopySourceMessageMap;
  }

  /**
   * Normalizes the data value returned.
   * This method can be used to convert a field of a type that will need to be cast to some other type to a field of the desired type.
   */
  public <T> void normalizeFieldType(@NotNull Class<T> inDesiredFieldClass, @NotNull String inFieldName) {
    Map<String, Object> eciMessage = getEciMessage();
    setEciMessageField(eciMessage, inFieldName, getEciMessageFieldValue(inDesiredFieldClass, eciMessage, inFieldName));
  }

  /**
   * Sets the ECI message type to be used in comparing this message with the subscription criteria
   * @param inEciMessageType describes the type of this message, which will be compared in part with subscription criteria
   * @return a reference to this object for method chaining purposes
   */
  @NotNull
  public final EciMessageMutator setEciMessageType(@NotNull String inEciMessageType) {
    // Final, because the constructor calls it; an override would otherwise run before a subclass's
    // fields are set.
    setEciMessageType(getEciMessage(), inEciMessageType);
    return this;
  }

  /**
   * Sets a field in the ECI message data with a value of the given type.
   */
  @NotNull
  public <T> EciMessageMutator setEciMessageField(@NotNull Class<T> inEciMessageFieldClass, @NotNull String inEciMessageFieldName, @Nullable Object inEciMessageFieldValue) throws BizFailure {
    // On a type mismatch the failure is thrown before the map is touched, so the message stays
    // unchanged.
    setEciMessageField(inEciMessageFieldClass, getEciMessage(), inEciMessageFieldName, inEciMessageFieldValue);
    return this;
  }

  /**
   * Sets a field in the ECI message data with any type of value.
   */
  @NotNull
  public EciMessageMutator setEciMessageField(@NotNull String inEciMessageFieldName, @Nullable Object inEciMessageFieldValue) {
    setEciMessageField(getEciMessage(), inEciMessageFieldName, inEciMessageFieldValue);
    return this;
  }

  /**
   * Adds 1 in place, keeping Long, Integer or Short as the stored class; any other type throws.
   */
  @NotNull
  public EciMessageMutator incrementEciMessageField(@NotNull String inEciMessageFieldName) {
    incrementEciMessageField(getEciMessage(), inEciMessageFieldName);
    return this;
  }

  /**
   * Removes the given field from an ECI message.
   */
  @NotNull
  public EciMessageMutator unsetEciMessageField(@NotNull String... inEciMessageFieldNames) {
    unsetEciMessageField(getEciMessage(), inEciMessageFieldNames);
    return this;
  }

  /**
   * Stores the ValueSource value as returned, with no type check; a null value is stored as null.
   */
  @NotNull
  public EciMessageMutator copyEciMessageField(@NotNull String inEciMessageTargetFieldName, @NotNull ValueSource inValueSource, @NotNull MetafieldId inValueSourceFieldId) {
    setEciMessageField(getEciMessage(), inEciMessageTargetFieldName, inValueSource.getFieldValue(inValueSourceFieldId));
    return this;
  }

  @NotNull
  public EciMessageMutator verifyEciMessageFieldValue(@NotNull String inEciMessageFieldName, @NotNull ValueSource inValueSource, @NotNull MetafieldId inValueSourceFieldId) throws BizViolation {
    Object eciMessageFieldValue = getEciMessageFieldValue(inEciMessageFieldName);
    Object valueSourceFieldValue = inValueSource.getFieldValue(inValueSourceFieldId);

    // The reference comparison covers both values being null.
    boolean areEqual = (eciMessageFieldValue == valueSourceFieldValue);
    // A null ECI value with a non-null source value stays unequal, and skipping equals avoids
    // calling it on null. equals is class-strict, so Integer 5 against Long 5 fails.
    if (!areEqual && (eciMessageFieldValue != null)) {
      areEqual = eciMessageFieldValue.equals(valueSourceFieldValue);
    }

    if (!areEqual) {
      throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, String.format("ECI field '%s'(%s) not equal to ValueSource field '%s'(%s)", inEciMessageFieldName, eciMessageFieldValue, inValueSourceFieldId, valueSourceFieldValue));
    }

    return this;
  }

  /**
   * Sets all eci fields from the same source EciMessageMap having one of the given prefixes.
   */
  @NotNull
  public EciMessageMutator copyAllEciMessageFieldsHavingPrefix(@NotNull String... inEciMessageFieldPrefixes) {
    // A field matching several prefixes is copied once per match with the same value. An empty
    // prefix matches every field; no prefixes copy nothing.
    for (String eciMessageFieldName : getCopySourceEciMessageMap().keySet()) {
      for (String eciMessageFieldPrefix : inEciMessageFieldPrefixes) {
        if (eciMessageFieldName.startsWith(eciMessageFieldPrefix)) {
          copyEciMessageField(eciMessageFieldName, eciMessageFieldName);
        }
      }
    }
    return this;
  }

  /**
   * Sets all eci fields from the same source EciMessageMap except for the ones given in the parameter.
   */
  @NotNull
  public EciMessageMutator copyAllEciMessageFieldsExcept(@NotNull String... inEciMessageFieldNames) {
    // A HashSet makes each exclusion lookup constant time during the key-set loop.
    return copyAllEciMessageFieldsExcept(new HashSet<String>(Arrays.asList(inEciMessageFieldNames)));
  }

  /**
   * Sets all eci fields from the same source EciMessageMap except for the ones given in the parameter.
   */
  @NotNull
  public EciMessageMutator copyAllEciMessageFieldsExcept(@NotNull Collection<String> inExceptionFields) {
    for (String eciMessageFieldName : getCopySourceEciMessageMap().keySet()) {
      if (!inExceptionFields.contains(eciMessageFieldName)) {
        copyEciMessageFields(eciMessageFieldName);
      }
    }
    return this;
  }

  /**
   * Sets an ECI message field from the same source EciMessageMap field.
   *
   * @param inEciMessageTargetFieldName - the ECI model field name to be set.
   * @param inEciMessageSourceFieldName - the ECI model field name from which to get the value.
   */
  @NotNull
  public EciMessageMutator copyEciMessageField(@NotNull String inEciMessageTargetFieldName, @NotNull String inEciMessageSourceFieldName) {
    // Reads through an accessor over the copy source and writes into this message; target and
    // source names may differ.
    setEciMessageField(getEciMessage(), inEciMessageTargetFieldName, new EciMessageAccessor(getCopySourceEciMessageMap()).getEciMessageFieldValue(inEciMessageSourceFieldName));
    return this;
  }

  /**
   * Sets all given eci fields from the same source EciMessageMap.
   */
  @NotNull
  public EciMessageMutator copyEciMessageFields(@NotNull String... inEciMessageFieldNames) {
    for (String eciMessageFieldName : inEciMessageFieldNames) {
      copyEciMessageField(eciMessageFieldName, eciMessageFieldName);
    }
    return this;
  }

  /**
   * @return the source Map from which to copy the values of EciMessageFields into the ECI message this object mutates
   */
  @NotNull
  public Map<String, Object> getCopySourceEciMessageMap() {
    return _copySourceEciMessageMap;
  }

  /**
   * Source ECI message from which to get values for setting fields in the message to which this object applies
   */
  @NotNull
  private final Map<String, Object> _copySourceEciMessageMap;
}
