/*
 * Holds the inputs for one rail auto-stow solve in the base context's named properties: train
 * visit key, container keys, railcar visit keys or track names, a mode string and a
 * special-handling flag. The constructor writes all six properties, and the getters cast them
 * back. Absent lists come back as empty lists, and an absent mode comes back as UNKNOWN. An
 * optional config provider override is kept in a plain field, apart from the properties.
 */
package com.talbero.control.business.ras;

import com.talbero.control.business.atoms.RailAutoStowModeEnum;
import com.talbero.control.portal.ras.IRailAutoStowConfigProvider;
import com.talbero.optimization.portal.BaseSolveContext;
import com.talbero.optimization.portal.IConfigProviderOverride;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RailAutoStowSolveContext extends BaseSolveContext
		implements IConfigProviderOverride<IRailAutoStowConfigProvider> {

	public RailAutoStowSolveContext() {
	}


	/**
	 * Either list may be null and is stored as null. For example, railcar mode passes railcar keys
	 * with null tracks, and "TRACK" mode passes null railcars with track names.
	 */
	public RailAutoStowSolveContext(@NotNull Serializable inTrainVisitGKey
			, @NotNull List<Long> inRasContainerGKeys
			, @Nullable List<Serializable> inRailcarVisitGKeys
			, @Nullable List<String> inRailTrackNames
			, @NotNull String inRasMode
			, boolean inRasSpecialHandlingContainers) {

		setProperty(RAS_TRAIN_VISIT_GKEY, inTrainVisitGKey);
		setProperty(RAS_CONTAINER_GKEYS, inRasContainerGKeys);
		setProperty(RAS_RAILCAR_VISIT_GKEYS, inRailcarVisitGKeys);
		setProperty(RAS_RAILTRACK_NAMES, inRailTrackNames);
		setProperty(RAS_MODE, inRasMode);
		setProperty(RAS_IS_SPECIAL_HANDLING_CONTAINERS, inRasSpecialHandlingContainers);
	}

	@NotNull
	public Serializable getTrainVisitGKey() {
		return (Serializable) getProperty(RAS_TRAIN_VISIT_GKEY);
	}

	@NotNull
	public List<Long> getRasContainerGKeys() {
		return (List<Long>)getProperty(RAS_CONTAINER_GKEYS);
	}

	@NotNull
	public List<Long> getRasRailcarVisitGKeys() {
		List<Long> rcVisitGKeys = (List<Long>)getProperty(RAS_RAILCAR_VISIT_GKEYS);
		// A null list becomes an immutable empty list, so callers can iterate it without a null
		// check but must not add to it.
		if (rcVisitGKeys == null) {
            return Collections.emptyList();
        }
		return rcVisitGKeys;
	}

	@NotNull
	public List<String> getRasRailTrackList() {
		List<String> railTrackList = (List<String>)getProperty(RAS_RAILTRACK_NAMES);
		// Same null handling as the railcar list: an absent track list reads as an immutable empty
		// list.
		if (railTrackList == null) {
            return Collections.emptyList();
        }
		return railTrackList;
	}

	@NotNull
	public RailAutoStowModeEnum getRailAutoStowMode() {
		String rasMode = (String)getProperty(RAS_MODE);
		if (rasMode == null) {
            return RailAutoStowModeEnum.UNKNOWN;
        }
		// The stored string is upper-cased before lookup, so "railcar" and "RAILCAR" resolve to
		// the same mode.
		return RailAutoStowModeEnum.getEnum(rasMode.toUpperCase());
	}

	public boolean isIncludeSpecialHandlingContainers() {
		// The constructor sets this from a primitive boolean, so after that constructor the value
		// is never null.
		return (Boolean) getProperty(RAS_IS_SPECIAL_HANDLING_CONTAINERS);
	}

    @Override
    public void setConfigProviderOverride(IRailAutoStowConfigProvider inConfigProvider) {
        _configProviderOverride = inConfigProvider;
    }

    @Override
    public IRailAutoStowConfigProvider getConfigProviderOverride() {
        return _configProviderOverride;
    }

	/**
	 * Null until setConfigProviderOverride is called.
	 */
	private IRailAutoStowConfigProvider _configProviderOverride;
	private static final String RAS_TRAIN_VISIT_GKEY = "rasTrainVisitGKey";
	private static final String RAS_CONTAINER_GKEYS = "rasContainerGKeys";
	private static final String RAS_RAILCAR_VISIT_GKEYS = "rasRailcarVisitGKeys";
	private static final String RAS_RAILTRACK_NAMES = "rasRailTrackNames";
	private static final String RAS_MODE = "rasMode";
	private static final String RAS_IS_SPECIAL_HANDLING_CONTAINERS = "rasIsSpecialHandlingContainers";
}
