/*
 * Represents a waypoint known only by its name, which also serves as its endpoint. A name that
 * wholly matches the pattern, by default one such as "A012-WS" or "A012-WS-3", marks it as
 * YARD_TZ.
 */
package com.talbero.control.portal.dtm.waypoints;

import com.talbero.control.business.dtm.providers.BinBackedDriveDataProvider;
import com.talbero.control.portal.dtm.providers.ExcelBackedDriveDataProvider;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExcelBackedAgvWaypoint extends AgvWaypoint {

	@NotNull
	private String _waypointNamePattern;

	public ExcelBackedAgvWaypoint(@NotNull Serializable inGkey, @NotNull String inNameKey) {
		this(inGkey, inNameKey, "A0[0-9][0-9]-WS(-[0-9])?");
	}

	public ExcelBackedAgvWaypoint(@NotNull Serializable inGkey, @NotNull String inNameKey, @NotNull String inNamePattern) {
		super(inGkey, inNameKey);
		_waypointNamePattern = inNamePattern;
		// The pattern is checked only here, so a later setWaypointNamePattern does not change the
		// type.
		if (isASCTransferZoneWaypoint()) {
			_agvWaypointType = AgvWaypointTypeEnum.YARD_TZ;
		}
	}

	private boolean isASCTransferZoneWaypoint() {
		return _nameKey.matches(_waypointNamePattern);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getEndpoint() {
		return (T) _nameKey;
	}

	public void setWaypointNamePattern(@NotNull String inWaypointNamePattern) {
		this._waypointNamePattern = inWaypointNamePattern;
	}

	@Override
	@Nullable
	protected String getNameForCoordSystem(@NotNull IDriveDataProvider inProvider) {
		// The Excel provider drops the first dash-digit, turning "A012-WS-3" into "A012-WS"; the
		// bin-backed provider turns "-WS" and an optional suffix into "WS", giving "A012WS"; any
		// other provider gets null.
		if (inProvider instanceof ExcelBackedDriveDataProvider) {
			return _nameKey.replaceFirst("-[0-9]", "");
		} else if (inProvider instanceof BinBackedDriveDataProvider) {
			return _nameKey.replaceFirst("-WS(-[0-9])?", "WS");
		} else {
			return null;
		}
	}
}
