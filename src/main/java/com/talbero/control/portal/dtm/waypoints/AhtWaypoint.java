/*
 * Holds the shared state of a named stopping point on the AHT track: persistent key, name key,
 * waypoint type, transfer location, zone location group type and queueing transfer class. The
 * public constructor fills the descriptive fields with undefined or unspecified defaults, and
 * subclasses overwrite them after calling it. Callers read these values through getters, test a
 * requested group type with isMatching, and map the waypoint into another coordinate system
 * through a drive data provider.
 */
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
 *
 * Title: This class describes virtual point on the AHT track, where drive can locate for a while
 */
public abstract class AhtWaypoint extends AbstractIndexableObject implements IAhtWaypoint {


	protected Serializable _gkey; // identifier of persistent object if present
	protected String _nameKey;
	protected AhtWaypointTypeEnum _agvWaypointType;
	protected com.talbero.argo.business.atoms.TransferLocationEnum _transferLocationEnum;
	protected ZoneLocationGroupType _zoneLocationGroupType;
		
	protected QueueServerClass _transferType;

	protected AhtWaypoint(){
		
	}

	/**
	 * Rejects a null key or name with NullPointerException, then sets defaults so that every
	 * getter returns a non-null value until a subclass overwrites it.
	 */
	public AhtWaypoint(@NotNull Serializable inGkey, @NotNull String inNameKey) {
		if (inGkey == null || inNameKey == null) {
			throw new NullPointerException();
		}

		_gkey = inGkey;
		_nameKey = inNameKey;

		_agvWaypointType = AhtWaypointTypeEnum.UNDEFINED;
		_transferLocationEnum = TransferLocationEnum.NONE;
		_zoneLocationGroupType = ZoneLocationGroupType.UNSPECIFIED;
		_transferType = QueueServerClass.getUndefinedTransferTypeRequest();
		
	}



	public QueueServerClass getTransferType(){
		return _transferType;
	}

	
	@NotNull
	public Serializable getGkey() {
		return _gkey;
	}

	@Override
	@NotNull
	public String getNameKey() {
		return _nameKey;
	}

	public AhtWaypointTypeEnum getAgvWaypointType() { return _agvWaypointType; }

	public TransferLocationEnum getTransferLocationEnum() { return _transferLocationEnum; }

	public ZoneLocationGroupType getTransferPositionType() { return _zoneLocationGroupType; }

	@Nullable
	public IAhtWaypoint convertToCoordSystem(@NotNull IDriveDataProvider inProvider) {
		// Asks the provider for the waypoint named by getNameForCoordSystem; in this class that
		// name is always null.
		return inProvider.getWaypoint(getNameForCoordSystem(inProvider));
	}

	@Nullable
	protected String getNameForCoordSystem(@NotNull IDriveDataProvider inProvider) {
		// Subclasses override this to give the name of the matching waypoint in the provider's
		// coordinate system.
		return null;
	}

	// UNSPECIFIED matches any position type
	public boolean isMatching(ZoneLocationGroupType inTZPositionType){

		// A null argument never matches; UNSPECIFIED matches whatever this waypoint holds, and any
		// other value must equal this waypoint's own group type.
		if(inTZPositionType == null) return false;

		if (inTZPositionType.equals(ZoneLocationGroupType.UNSPECIFIED) == false
				&& inTZPositionType.equals(_zoneLocationGroupType) == false ){
			return false;
		}


		return true;
	}


	public String toString(){
		// Dereferences _transferType and _agvWaypointType, so it relies on a constructor having
		// set both.
		return "AhtWaypoint{" +
				", _gkey = " + getGkey() + 
				", _name = " + getNameKey() +
				", _transferType = " + getTransferType().getPreferrableTransferTypeAsString() +
				", _transferPositionType = " + getTransferPositionType() +
				", _waypointType = " + _agvWaypointType.toString() +
				"}";
	}

}
