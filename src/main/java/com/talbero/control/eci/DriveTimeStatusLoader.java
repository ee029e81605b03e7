package com.talbero.control.eci;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.talbero.control.eci.api.IDriveTimeStatusWriter;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Loads drive time entries from map payloads into a configured {@link IDriveTimeStatusWriter}.
 */
public class DriveTimeStatusLoader implements Function<Object, Object> {

  @Nullable
  public IDriveTimeStatusWriter getDriveTimeStatusWriter() {
    return _driveTimeStatusWriter;
  }

  /**
   * Bean configuration method to supply the writer receiving the drive time entries.
   *
   * @param inDriveTimeStatusWriter the writer to use
   */
  public void setDriveTimeStatusWriter(@Nullable final IDriveTimeStatusWriter inDriveTimeStatusWriter) {
    _driveTimeStatusWriter = inDriveTimeStatusWriter;
  }

  @Nullable
  public String[] getKeyNames() {
    // A copy is returned, so callers cannot alter the configured key names.
    return _keyNames == null ? null : _keyNames.clone();
  }

  /**
   * Configuration bean method to specify the key names to use when accessing the key/value pairs.
   *
   * @param inKeyNames exactly 3 key names: the key of the "from" transfer point ID, the key of the "to" transfer
   *                   point ID and the key of the drive time
   */
  public void setKeyNames(@NotNull final String... inKeyNames) {
    // Any count other than three is rejected, including more than three.
    Preconditions.checkArgument(inKeyNames.length == 3,
        String.format("3 arguments expected, only %s received", inKeyNames.length));
    // The array is copied, so later changes to the caller's array do not affect lookups.
    _keyNames = inKeyNames.clone();
  }

  /**
   * Reads the "from" and "to" transfer point IDs and the drive time from the entry and puts them into the writer.
   *
   * @param inEntry a map holding the values under the configured key names
   * @return always {@code null}
   */
  @Override
  @SuppressWarnings("NullableProblems")
  @Nullable
  public Object apply(@Nullable final Object inEntry) {
    // All checks run before anything is written. A missing writer throws NullPointerException; the
    // other failed checks throw IllegalArgumentException.
    Preconditions.checkNotNull(_driveTimeStatusWriter, ERROR_MESSAGE_NO_WRITER);
    Preconditions.checkArgument(inEntry instanceof Map, ERROR_MESSAGE_NON_MAP_PAYLOAD_ENCOUNTERED);
    Preconditions.checkArgument(_keyNames != null && _keyNames.length == 3,
        ERROR_MESSAGE_KEY_NAMES_NOT_SET_PROPERLY);
    final String fromTpIdKeyName = _keyNames[0];
    final String toTpIdKeyName = _keyNames[1];
    final String driveTimeKeyName = _keyNames[2];
    assert inEntry != null;

    final Map<?, ?> map = (Map)inEntry;

    Object fromTpObject = map.get(fromTpIdKeyName);
    Object toTpObject = map.get(toTpIdKeyName);
    final Object driveTimeObject = map.get(driveTimeKeyName);
    // A missing key gives null, which fails these checks the same way a value of the wrong type
    // does.
    Preconditions.checkArgument(fromTpObject instanceof String, ERROR_MESSAGE_INVALID_DATA_ENCOUNTERED);
    Preconditions.checkArgument(toTpObject instanceof String, ERROR_MESSAGE_INVALID_DATA_ENCOUNTERED);
    Preconditions.checkArgument(driveTimeObject instanceof Number, ERROR_MESSAGE_INVALID_DATA_ENCOUNTERED);
    assert fromTpObject instanceof String;
    assert toTpObject instanceof String;
    assert driveTimeObject instanceof Number;

    // intValue truncates, so a drive time of 12.9 is stored as 12. A long beyond the int range
    // wraps.
    _driveTimeStatusWriter.putDriveTimeStatusEntry((String)fromTpObject,(String)toTpObject, ((Number)driveTimeObject).intValue());
    // Only the write matters; the result of the Function is always null.
    return null;
  }

  private static final String ERROR_MESSAGE_TEMPLATE_ARGUMENTS_EXPECTED_ONLY_S_RECEIVED = "3 arguments expected, only %s received";
  private static final String ERROR_MESSAGE_INVALID_DATA_ENCOUNTERED = "invalid data encountered";
  private static final String ERROR_MESSAGE_NO_WRITER = "no writer";
  private static final String ERROR_MESSAGE_NON_MAP_PAYLOAD_ENCOUNTERED = "non-map payload encountered";
  private static final String ERROR_MESSAGE_KEY_NAMES_NOT_SET_PROPERLY = "key names not set properly";

  private IDriveTimeStatusWriter _driveTimeStatusWriter;
  private String[] _keyNames;
}
