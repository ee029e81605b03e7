/*
 * Test helpers: one writes the RTG sequencer's arrival setting through the config provider at the
 * current user's most specific scope level; the other sends a raw XML message through the
 * web-service generic invoke as an authenticated user against a fixed set of scope ids.
 */
package com.talbero.control.business;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IArgoControlTestUtils;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.ArgoWebServicesFacade;
import com.talbero.argo.webservice.IArgoWebService;
import com.talbero.argo.webservice.types.v1_0.GenericInvokeResponseWsType;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.ControlConfig;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.configuration.ConfigProvider;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.security.test.AuthenticationUtils;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ArgoControlTestUtils implements IArgoControlTestUtils {
	/**
	 * Sets the RTG sequencer arrival setting to transfer zone or transfer point,
	 * persisted at the most specific scope level of the current user context.
	 */
	public void updateTransferZoneArrivalEnabledForSequencer(boolean inIsTransferZoneEnabled) {

		// TRANSFER_POINT is the value stored when the transfer zone is disabled.
		String configValue = "TRANSFER_POINT";
		if (inIsTransferZoneEnabled){
			configValue = "TRANSFER_ZONE";
		}

		ConfigProvider cp = (ConfigProvider) Roastery.getBean("configProvider");
		UserContext userContext = ContextHelper.getThreadUserContext();
		ScopeCoordinates scopeCoordinates = userContext.getScopeCoordinate();
		// The deepest scope level also serves as the index into the coordinates, so the setting is
		// stored at that level against that level's gkey; the int cast matches the index
		// parameter.
		long scope = scopeCoordinates.getMaxScopeLevel();
		Serializable scopeGkey = scopeCoordinates.getScopeLevelCoord((int) scope);

		cp.persistConfigSetting(userContext, ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, configValue, scope, scopeGkey);

	}

	public static void genericInvokeArgoWebService(@NotNull String inXmlMessage) {

		LOGGER.info("Sending message via ArgoWebService:\n" + inXmlMessage);

		// The user context is built with an empty scope coordinate array, and the request's scope
		// is supplied separately for the call.
		UserContext adminUserContext = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin", new ScopeCoordinates(new Serializable[0]));

		IArgoWebService ws = new ArgoWebServicesFacade(adminUserContext);

		// These fixed scope ids decide which scope the invoked message runs against.
		ScopeCoordinateIdsWsType scopeCoordinatesWSType = ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");
		GenericInvokeResponseWsType wsResponse = ws.genericInvoke(scopeCoordinatesWSType, inXmlMessage);
		wsResponse.getCommonResponse();

	}

	private static final Logger LOGGER = Logger.getLogger(ArgoControlTestUtils.class);
}
