/*
 * Acts as a filter on a payload. The payload is returned unchanged only when the CONTROL ESB
 * context has started, the payload names an eci adapter, and the waterside drive time cache for
 * that adapter's yard is invalid; otherwise null is returned.
 */
package com.talbero.control.eci.tls;

import com.talbero.argo.ContextHelper;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.BooleanTriStateEnum;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.server.IESBManager;
import com.talbero.framework.util.LogUtils;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.annotations.param.Payload;

/**
 * Passes the payload on as a drive time matrix request when the waterside drive time cache
 * of the adapter's yard is invalid.
 */
public final class DriveTimeMatrixRequestComponent {

  private static final Logger LOGGER = LogManager.getLogger(DriveTimeMatrixRequestComponent.class);

  @Nullable
  public Map createDriveTimeMatrixRequestIfNecessary(@Payload Map inPayload) {
    // Checked first, so while the context is not started even a payload without eciAdapterId is
    // dropped at debug level instead of logged as an error.
    if (!isEciAdapterReadyForDriveTimeRequests()) {
      LOGGER.debug("ignoring call; ECI adapter is not ready for drive time cache service requests...");
      return null;
    }

    String eciAdapterId = (String) inPayload.get("eciAdapterId");
    if (eciAdapterId == null) {
      LOGGER.error(String.format("ignoring call; field %s is not set in the payload", "eciAdapterId"));
      return null;
    }

    // The adapter id resolves to a user context, whose yard key selects the cache to check.
    boolean isDriveTimeCacheInvalid = DriveTimeCacheAccessor.isWatersideCacheInvalid(getEciYardGkey(eciAdapterId));
    if (isDriveTimeCacheInvalid) {
      LogUtils.forceLogAtDebug(LOGGER, "Drive time cache is invalid, should request ECS for drive time matrix...");
      return inPayload;
    } else {
      return null;
    }
  }

  private static boolean isEciAdapterReadyForDriveTimeRequests() {
    IESBManager esbManager = (IESBManager) Roastery.getBean("esbManager");
    // Only TRUE counts as ready; every other tri-state value blocks drive time requests.
    return BooleanTriStateEnum.TRUE.equals(esbManager.isContextStarted(EsbConfigurationTypeEnum.CONTROL));
  }

  @NotNull
  private static Serializable getEciYardGkey(@NotNull String inEciAdapterId) {
    Serializable eciYardGkey = ContextHelper.getYardKey(EciAdapterHelper.getUserContext(inEciAdapterId));
    assert eciYardGkey != null;
    return eciYardGkey;
  }

}
