/*
 * Derives a JMS group id from a Map payload by looking up a configured key and optionally
 * prefixing the value. The constructors fix the key and prefix, getJmsGroupIdObject does the
 * lookup, and toString shows the prefixed key for logs.
 */
package com.talbero.control.esb.standard.processors;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.esb.mule.AbstractGroupIDAssigner;
import com.talbero.framework.util.BizViolation;

import java.util.Map;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"SerializableHasSerializationMethods"})
public class BasicGroupIdAssigner extends AbstractGroupIDAssigner {
  public BasicGroupIdAssigner(@NotNull String inPayloadGroupIdKey) {
    // A null prefix makes the group id the raw map value.
    this(inPayloadGroupIdKey, null);
  }

  public BasicGroupIdAssigner(@NotNull String inPayloadGroupIdKey, @Nullable String inPayloadGroupIdPrefix) {
    _payloadGroupIdKey = inPayloadGroupIdKey;
    _payloadGroupIdPrefix = inPayloadGroupIdPrefix;
  }

  @Override
  public String toString() {
    if (_payloadGroupIdPrefix == null) {
      return String.format("%s(%s)", super.toString(), _payloadGroupIdKey);
    } else {
      return String.format("%s(%s)", super.toString(), _payloadGroupIdPrefix + _payloadGroupIdKey);
    }
  }

  @Override
  @Nullable
  protected Object getJmsGroupIdObject(@Nullable Object inPayload, @Nullable String inMessageId) throws BizViolation {
    // Anything that is not a Map, null included, is logged with its id and class and rejected with
    // BizViolation instead of getting a group id.
    if (!(inPayload instanceof Map)) {
      String messageDescription = String.format("id=%s, class=%s", inMessageId,
          inPayload == null ? "null" : ("'" + inPayload.getClass().getName() + "'"));
      String complaint = String.format("received incompatible message(%s); ignored", messageDescription);
      LOGGER.error(String.format("complaint(%s) about payload(%s)", complaint, inPayload));
      throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, complaint);
    }

    @SuppressWarnings({"unchecked", "UnnecessaryLocalVariable"})
    final Map<Object, Object> eciMessageMap = (Map) inPayload;
    // Without a prefix the value keeps its own type, and a missing key gives null. With prefix
    // "Q-" and value 7 the result is the String "Q-7", and a missing key gives "Q-null".
    if (_payloadGroupIdPrefix == null) {
      return eciMessageMap.get(_payloadGroupIdKey);
    } else {
      return _payloadGroupIdPrefix + eciMessageMap.get(_payloadGroupIdKey);
    }
  }

  private static final Category LOGGER = Logger.getLogger(BasicGroupIdAssigner.class);
  private final String _payloadGroupIdKey;
  private final String _payloadGroupIdPrefix;
}
