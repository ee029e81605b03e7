/*
 * Builds the panel's components only when the live positionable cache reports ready. Otherwise it
 * logs the failure at forced debug level and returns null, so no components are created. When the
 * cache is ready, creation goes entirely to the inherited panel controller.
 */
package com.talbero.framework.presentation;

import com.talbero.framework.presentation.ui.panel.DefaultCarinaPanelController;
import com.talbero.framework.util.LogUtils;
import com.talbero.yard.presentation.YardPresentationUtils;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LiveDataViewsPanelController extends DefaultCarinaPanelController {

	private static final Logger LOGGER = Logger.getLogger(LiveDataViewsPanelController.class);

	@Nullable
	@Override
	public Object createComponents(@NotNull final String inVariformId, @NotNull final Map<String, Object> inArguments) {
		// Callers get null rather than a partly built panel when the readiness check fails.
		if (!YardPresentationUtils.checkIfLivePositionableCacheIsReady(true)) {
			LogUtils.forceLogAtDebug(LOGGER, getClass().getName() + " failed to initialize as the cache is not ready");
			return null;
		}
		return super.createComponents(inVariformId, inArguments);
	}
}
