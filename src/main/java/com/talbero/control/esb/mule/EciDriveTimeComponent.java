/*
 * Gives ESB flows access to the drive time cache of the yard that the single ECI adapter belongs
 * to. Each public method resolves that yard key afresh and delegates to DriveTimeCacheAccessor;
 * only the rebuild first checks that the ESB control context has started.
 */
package com.talbero.control.esb.mule;

import com.google.common.base.Preconditions;
import com.talbero.argo.ContextHelper;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciAdapterTypes;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.api.IDriveTimeStatusWriter;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.BooleanTriStateEnum;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.server.IESBManager;
import com.talbero.framework.portal.UserContext;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class EciDriveTimeComponent {

	public boolean isWatersideDriveDataCacheReady() {
		return DriveTimeCacheAccessor.isWatersideCacheReady(getEciYardGkey());
	}

	public void rebuildCacheIfNeeded() {
		// The started state is tri-state, so only TRUE lets the rebuild go ahead; FALSE and any
		// other value both skip it quietly.
		if (!isEciAdapterReadyForDriveTimeRequests()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("ignoring call; ECI adapter is not ready for drive time cache service requests...");
			}
			return;
		}

		final Serializable eciYardGkey = getEciYardGkey();
		// The returned flag is only traced; nothing else here depends on it.
		final boolean willRebuild = DriveTimeCacheAccessor.rebuildCacheIfNeeded(eciYardGkey);
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(String.format("rebuildCacheIfNeeded(%s) returns(%s)", eciYardGkey, willRebuild));
		}
	}

	@NotNull
	public IDriveTimeStatusWriter getWatersideDriveTimeStatusWriter() {
		// Unlike the rebuild, this is not gated on the ESB context having started.
		return DriveTimeCacheAccessor.getWatersideDriveTimeStatusWriter(getEciYardGkey());
	}

	private static boolean isEciAdapterReadyForDriveTimeRequests() {
		// The ESB manager is looked up by bean name on each call rather than held in a field.
		final IESBManager esbManager = (IESBManager) Roastery.getBean("esbManager");
		return BooleanTriStateEnum.TRUE.equals(esbManager.isContextStarted(EsbConfigurationTypeEnum.CONTROL));
	}

	/**
	 * @return the yard gkey of the user context of the unique ECI adapter
	 */
	@NotNull
	private static Serializable getEciYardGkey() {
		// The adapter id must be the unique one across all adapter types, and its user context
		// supplies the yard.
		final UserContext eciUserContext = EciAdapterHelper.getUserContext(
				EciConfigurationHelper.getRequiredUniqueAdapterIdForType(EciAdapterTypes.ALL_ADAPTER_TYPES));
		// A null yard key throws NullPointerException here, which upholds the NotNull result.
		return Preconditions.checkNotNull(ContextHelper.getYardKey(eciUserContext));
	}

	private static final Logger LOGGER = Logger.getLogger(EciDriveTimeComponent.class);
}
