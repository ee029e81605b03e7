package com.talbero.control.esb.mule;

import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.framework.util.LogUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Java component used for sending the application's "status" information to ECS.
 */
public class ApplicationStatusComponent {

  /**
   *
   * @param inSystemId the SAS_SYSTEMID value
   * @param inEciAdapterType the ECI adapter type used.  This value is used to determine
   * the correct SAS_IFCVERSION value based on the adapter being used
   * @param inInitialStatus the SAS_STATUS value during initial startup of the server
   */
  public ApplicationStatusComponent(
    @NotNull final String inSystemId,
    @NotNull final String inEciAdapterType,
    @NotNull final String inInitialStatus) {
    // An unknown adapter type does not fail construction; "unknown" is reported as SAS_IFCVERSION
    // instead.
    String tosInterfaceVersion = EciAdapterHelper.getEciInterfaceVersionForType(inEciAdapterType);
    if (tosInterfaceVersion != null) {
      _tosInterfaceVersion = tosInterfaceVersion;
    } else {
      LOGGER.error(String.format("unknown interface version for adapter type(%s)", inEciAdapterType));
      _tosInterfaceVersion = UNKNOWN_INTERFACE_VERSION;
    }
    _eciAdapterType = inEciAdapterType;
    _lastStatus = inInitialStatus;
    _systemId = inSystemId;
  }

  @NotNull
  public Map getStartMapForStartJobSchedulerFlow() {
    // Also updates the last status, so later heartbeats repeat "STARTING" until the UP flow runs.
    return nextStatus("STARTING");
  }

  @NotNull
  public Map getStartMapForUpJobSchedulerFlow() {
    return nextStatus("UP");
  }

  @NotNull
  public Map getMapForHeartbeatJobFlow() {
    // Resends the last status. After STARTING and then UP, heartbeats carry "UP".
    return nextStatus(_lastStatus);
  }

  /**
   * Provides the current ECS application status information.  Interface versions are only
   * compared for the "autodb" adapter type.
   *
   * @param inEcsApplicationStatusMaps the ECS's status info
   */
  public void processEcsApplicationStatus(
    @NotNull final Collection<Map<String, Object>> inEcsApplicationStatusMaps) {
    LogUtils.forceLogAtInfo(LOGGER, String.format("processEcsApplicationStatus(%s)",
      inEcsApplicationStatusMaps));
    // An empty collection warns for every adapter type. Only after this check do non-"autodb"
    // adapters return.
    if (inEcsApplicationStatusMaps.isEmpty()) {
      LOGGER.warn(NOTICE_TEXT_NO_ECS_STATUS);
      return;
    }
    if (!"autodb".equals(_eciAdapterType)) {
      return;
    }

    // Extra records are logged as an error, but every record is still compared below.
    if (inEcsApplicationStatusMaps.size() != 1) {
      LOGGER.error(NOTICE_TEXT_UNEXPECTED_RECORDS);
    }
    for (Map<String, Object> ecsApplicationStatusMap : inEcsApplicationStatusMaps) {
      Object ecsInterfaceVersion = ecsApplicationStatusMap.get("EAS_IFCVERSION");
      // Compares a String with the raw map value. A null or non-String version (for example a
      // number) never matches and so always warns.
      if (!_tosInterfaceVersion.equals(ecsInterfaceVersion)) {
        LOGGER.warn(String.format(NOTICE_TEXT_INTERFACE_VERSIONS_TOS_S_ECS_S, _tosInterfaceVersion, ecsInterfaceVersion));
      }
    }
  }

  @NotNull
  private synchronized Map nextStatus(@Nullable final String inNewStatus) {
    _lastStatus = inNewStatus;
    final Map<String, String> map = new HashMap<String, String>(8);
    map.put("SAS_STATUS", inNewStatus);
    map.put("SAS_SYSTEMID", _systemId);
    map.put("SAS_IFCVERSION", _tosInterfaceVersion);
    return map;
  }

  public static final String NOTICE_TEXT_NO_ECS_STATUS = "ECS has not provided any status information";
  public static final String NOTICE_TEXT_UNEXPECTED_RECORDS =
    "unexpected record(s) found in ECS application status table (only one record expected)";
  public static final String NOTICE_TEXT_INTERFACE_VERSIONS_TOS_S_ECS_S = "TOS INTERFACE_VERSION(%s) does not match ECS INTERFACE_VERSION(%s)";

  private static final Logger LOGGER = Logger.getLogger(ApplicationStatusComponent.class);

  private static final String UNKNOWN_INTERFACE_VERSION = "unknown";

  private final String _systemId;
  private volatile String _lastStatus;
  private final String _eciAdapterType;
  private final String _tosInterfaceVersion;
}
