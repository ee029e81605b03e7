package com.talbero.control.portal.dtm.waypoints;

import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.optimization.AbstractIndexableObject;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.optimization.portal.queueing.QueueServerClass;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstraction of a waypoint origin/destination of AGVs
 *
 */
public abstract class AgvWaypoint extends AbstractIndexableObject implements IAgvWaypoint {

	private final Serializable _gkey;
	protected final String _nameKey;
	protected AgvWaypointTypeEnum _agvWaypointType;
	protected TransferLocationEnum _transferLocationEnum;
	protected ZoneLocationGroupType _zoneLocationGroupType;
	protected QueueServerClass _transferType;

	/**
	 * Both arguments are checked at run time as well, so a null either way throws
	 * NullPointerException whatever the annotations say.
	 */
	public AgvWaypoint(@NotNull Serializable inGkey, @NotNull String inNameKey) {
		super();
		if ((inGkey == null) || (inNameKey == null)) {
			throw new NullPointerException();
		}
		_gkey = inGkey;
		_nameKey = inNameKey;

		// Defaults that leave every protected field non-null; subclasses overwrite them as they
		// classify the waypoint.
		_agvWaypointType = AgvWaypointTypeEnum.UNDEFINED;
		_transferLocationEnum = TransferLocationEnum.NONE;
		_zoneLocationGroupType = ZoneLocationGroupType.UNSPECIFIED;
		_transferType = QueueServerClass.getUndefinedTransferTypeRequest();
	}

	@Override
	public QueueServerClass getTransferType() {
		return _transferType;
	}

	@Override
	@NotNull
	public Serializable getGkey() {
		return _gkey;
	}

	@Override
	@NotNull
	public String getNameKey() {
		return _nameKey;
	}

	@Override
	public AgvWaypointTypeEnum getAgvWaypointType() {
		return _agvWaypointType;
	}

	@Override
	public TransferLocationEnum getTransferLocationEnum() {
		return _transferLocationEnum;
	}

	@Override
	public ZoneLocationGroupType getTransferPositionType() {
		return _zoneLocationGroupType;
	}

	/**
	 * Retrieves the waypoint corresponding to this one in the coordinate system
	 * of the specified provider.
	 *
	 * @param inProvider the provider whose coordinate system is to be used
	 * @return the matching waypoint of the provider, or null if there is none
	 */
	@Override
	@Nullable
	public IAhtWaypoint convertToCoordSystem(@NotNull IDriveDataProvider inProvider) {
		return inProvider.getWaypoint(getNameForCoordSystem(inProvider));
	}

	/**
	 * The base gives no name, so convertToCoordSystem looks up null unless a subclass overrides
	 * this.
	 */
	@Nullable
	protected String getNameForCoordSystem(@NotNull IDriveDataProvider inProvider) {
		return null;
	}

	/**
	 * Verifies if this waypoint instance corresponds to the specified TZ
	 * positioning condition
	 *
	 * @param inTZPositionType the position in the TZ
	 * @return true if the TZ position matces, false otherwise
	 */
	@Override
	public boolean isMatching(ZoneLocationGroupType inTZPositionType) {
		// A null position never matches; UNSPECIFIED acts as a wildcard that matches every
		// waypoint. Any other value, e.g. PARALLEL, matches only a waypoint whose group is that
		// same value.
		if (inTZPositionType == null) {
			return false;
		}

		if (!inTZPositionType.equals(ZoneLocationGroupType.UNSPECIFIED) && !inTZPositionType.equals(_zoneLocationGroupType)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Requires a non-null transfer type and waypoint type, since both are dereferenced here.
		return "AgvWaypoint{, _gkey = " + getGkey() + ", _name = " + getNameKey() + ", _transferType = " + getTransferType().getPreferrableTransferTypeAsString() + ", _transferPositionType = " + getTransferPositionType() + ", _waypointType = " + _agvWaypointType.toString() + "}";
	}
}
