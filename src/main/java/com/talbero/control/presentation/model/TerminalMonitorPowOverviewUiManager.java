/*
 * Shows point-of-work overview rows taken from PowMonitorOverviewValuesProvider. The provider is
 * created in init only after the live positionable cache reports ready. If the cache is not ready,
 * init returns before super.init and the table model is an empty list.
 */
package com.talbero.control.presentation.model;

import com.talbero.control.portal.PowMonitorOverviewValuesProvider;
import com.talbero.framework.metafields.IMetafieldDictionary;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.presentation.FrameworkPresentationUtils;
import com.talbero.framework.presentation.table.ITableDefinition;
import com.talbero.framework.presentation.view.DefaultSharedUiTableManager;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueHolder;
import com.talbero.yard.presentation.YardPresentationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class TerminalMonitorPowOverviewUiManager extends DefaultSharedUiTableManager {

	private PowMonitorOverviewValuesProvider _powMonitorOverviewValuesProvider;

	@Override
	protected void init() {
		IMetafieldDictionary mfdDictionary = getRequestContext().getIMetafieldDictionary();
		ITableDefinition tableDefinition = getTableDefinition();
		MetafieldIdList inViewableFields = tableDefinition.getViewableFields(getRequestContext());
		// When the cache is not ready, super.init is skipped and the provider field stays null.
		if (!YardPresentationUtils.checkIfLivePositionableCacheIsReady(true)) {
			return;
		}
		super.init();
		_powMonitorOverviewValuesProvider = new PowMonitorOverviewValuesProvider(FrameworkPresentationUtils.getUserContext(),
				mfdDictionary, inViewableFields);
	}

	public List<? extends ValueHolder> createCustomModel(@Nullable Map inArgs) throws BizViolation {
		// With no provider a new empty list is returned rather than null.
		return _powMonitorOverviewValuesProvider != null ?
				_powMonitorOverviewValuesProvider.getValueObjects() :
				new ArrayList<>();
	}
	private static final Logger LOGGER = Logger.getLogger(TerminalMonitorPowOverviewUiManager.class);

}
