/*
 * Turns a persisted yard bin into an AGV waypoint, fixing its waypoint type, transfer location,
 * zone position group and transfer type once in the constructor from the bin hierarchy, its
 * transfer zone associations and, for stacks, the stack status. The bin itself is reloaded by gkey
 * whenever it is needed, while the graph vertex keys for entering and leaving it are looked up
 * through the yard manager on first use and then cached. It also maps its name into the naming
 * scheme of an Excel-backed or bin-backed drive data provider.
 */
package com.talbero.control.portal.dtm.waypoints;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.dtm.providers.BinBackedDriveDataProvider;
import com.talbero.control.portal.dtm.providers.ExcelBackedDriveDataProvider;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.graph.GraphVertex;
import com.talbero.yard.business.ArgoYardUtils;
import com.talbero.yard.business.api.IYardManager;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TrackPlan;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BinBackedAgvWaypoint extends VertexWaypoint {

	/**
	 * Stays null until setEciName is called; nothing else in this class reads or writes it.
	 */
	private String _eciName = null;

	public BinBackedAgvWaypoint(@NotNull AbstractBin inBin) {
		this(inBin, null, null);
	}

	public BinBackedAgvWaypoint(@NotNull AbstractBin inBin, @Nullable QueueServerClass inPrefServerClass) {
		this(inBin, null, inPrefServerClass);
	}

	/**
	 * The given association is used directly only when it points at the bin's own level-2
	 * ancestor; otherwise the bin hierarchy is walked and associations are looked up here. A
	 * defined inPrefServerClass only fills in a transfer type the association left undefined.
	 */
	public BinBackedAgvWaypoint(@NotNull AbstractBin inBin, @Nullable TransferZoneAssociation inTZA, @Nullable QueueServerClass inPrefServerClass) {
		super(inBin.getAbnGkey(), inBin.getAbnName());
		AbstractBin parent = inBin.findAncestorBinAtLevel(2L);
		if (parent == null || inTZA == null || inTZA.getTzaTransferZoneBin() == null ||
		    !parent.getAbnGkey().equals(inTZA.getTzaTransferZoneBin().getAbnGkey())) {
			// A level-2 ancestor that is missing or not a stack block gives an undefined waypoint.
			if (!AbstractBin.isBinInstanceOf(parent, StackBlock.class)) {
				setFieldsForUndefinedWaypoint(inBin);
			} else {
				StackBlock parentBlock = (StackBlock) HibernateApi.getInstance().downcast(parent, StackBlock.class);
				if (AbstractBin.isBinInstanceOf(inBin, StackBlock.class)) {
					StackBlock thisBlock = (StackBlock) HibernateApi.getInstance().downcast(inBin, StackBlock.class);
					// A stack block counts only when it is itself a transfer zone block; the first
					// association referencing it is used, and none at all gives an undefined
					// waypoint.
					if (thisBlock.isTransferZoneBlock()) {
						List<TransferZoneAssociation> transferZoneAssociations = TransferZoneAssociation.findAllTransferZoneAssociationsReferencingBin(inBin);
						if (transferZoneAssociations.isEmpty()) {
							setFieldsForUndefinedWaypoint(inBin);
						} else {
							setFieldsFromTZA(transferZoneAssociations.get(0));
							if (inPrefServerClass != null && !inPrefServerClass.isUndefined() && _transferType.isUndefined()) {
								_transferType = inPrefServerClass;
							}
						}
					} else {
						setFieldsForUndefinedWaypoint(inBin);
					}
				} else if (AbstractBin.isBinInstanceOf(inBin, YardStack.class)) {
					YardStack thisStack = (YardStack) HibernateApi.getInstance().downcast(inBin, YardStack.class);
					// For a stack it is the parent block that must be a transfer zone block, and
					// the associations are looked up on that block.
					if (parentBlock.isTransferZoneBlock()) {
						List<TransferZoneAssociation> transferZoneAssociations = TransferZoneAssociation.findAllTransferZoneAssociationsReferencingBin(parentBlock);
						if (transferZoneAssociations.isEmpty()) {
							setFieldsForUndefinedWaypoint(inBin);
						} else {
							// The YARD_TZ or RAIL_TZ type taken from the association becomes
							// YARD_TP or RAIL_TP, and the stack status then decides the transfer
							// type; no preferred class applies on this path.
							setFieldsFromTZA(transferZoneAssociations.get(0));
							// cross-reference with stack status
							if (AhtWaypointTypeEnum.YARD_TZ.equals(_agvWaypointType)) {
								_agvWaypointType = AhtWaypointTypeEnum.YARD_TP;
							} else if (AhtWaypointTypeEnum.RAIL_TZ.equals(_agvWaypointType)) {
								_agvWaypointType = AhtWaypointTypeEnum.RAIL_TP;
							}
							setTransferTypeFromStackStatus(thisStack);
						}
					} else {
						setFieldsForUndefinedWaypoint(inBin);
					}
				} else if (AbstractBin.isBinInstanceOf(inBin, YardSection.class)) {
					// A section counts only under a BUFFER_PARALLEL block and becomes a QC buffer
					// in the parallel position group with no transfer location; any other bin kind
					// under a stack block sets no field here.
					if (YardBlockTypeEnum.BUFFER_PARALLEL.equals(parentBlock.getAyblkBlockType())) {
						_agvWaypointType = AhtWaypointTypeEnum.QC_BUFFER;
						_transferLocationEnum = TransferLocationEnum.NONE;
						_zoneLocationGroupType = ZoneLocationGroupType.PARALLEL;
					} else {
						setFieldsForUndefinedWaypoint(inBin);
					}
				}
			}
		} else {
			setFieldsFromTZA(inTZA);
			if (inPrefServerClass != null && !inPrefServerClass.isUndefined() && _transferType.isUndefined()) {
				_transferType = inPrefServerClass;
			}
			// For a stack the TZ type becomes the TP type, and the stack status then replaces the
			// transfer type set above, preferred class included.
			if (AbstractBin.isBinInstanceOf(inBin, YardStack.class)) {
				//cross-reference with stack status
				if (AhtWaypointTypeEnum.YARD_TZ.equals(_agvWaypointType)) {
					_agvWaypointType = AhtWaypointTypeEnum.YARD_TP;
				} else if (AhtWaypointTypeEnum.RAIL_TZ.equals(_agvWaypointType)) {
					_agvWaypointType = AhtWaypointTypeEnum.RAIL_TP;
				}
				setTransferTypeFromStackStatus(inBin);
			}
		}
	}

	@Override
	public Serializable getEgressVertexGkey() {
		// If neither an egress nor an ingress vertex is found, the cache stays null, so each later
		// call repeats the lookup and logs again.
		if (_egressVertexGkey == null) {
			IYardManager yardManager = (IYardManager) Roastery.getBean("yardManager");
			GraphVertex vertex = yardManager.getEgressVertexUsingAncestors(getBin());
			if (vertex == null) {
				LOGGER.warn("Could not get egress vertex for AGV waypoint[" + getNameKey() + "], trying to substitute with an ingress waypoint...");
				vertex = yardManager.getIngressVertexUsingAncestors(getBin());
				if (vertex == null) {
					LOGGER.error("Could not get neither ingress or egress vertex for AGV waypoint: " + getNameKey());
				}
			}
			if (vertex != null) {
				_egressVertexGkey = vertex.getPrimaryKey();
			}
		}
		return _egressVertexGkey;
	}

	@Override
	public Serializable getIngressVertexGkey() {
		// Ingress first and egress as fallback, with a failed lookup left uncached just as in
		// getEgressVertexGkey.
		if (_ingressVertexGkey == null) {
			IYardManager yardManager = (IYardManager) Roastery.getBean("yardManager");
			GraphVertex vertex = yardManager.getIngressVertexUsingAncestors(getBin());
			if (vertex == null) {
				LOGGER.warn("Could not get ingress vertex for AGV waypoint[" + getNameKey() + "], trying to substitute with an egress waypoint...");
				vertex = yardManager.getEgressVertexUsingAncestors(getBin());
				if (vertex == null) {
					LOGGER.error("Could not get neither ingress or egress vertex for AGV waypoint: " + getNameKey());
				}
			}
			if (vertex != null) {
				_ingressVertexGkey = vertex.getPrimaryKey();
			}
		}
		return _ingressVertexGkey;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getEndpoint() {
		return (T) getBin();
	}

	public AbstractBin getBin() {
		// Loads the bin by gkey on each call; getEndpoint, both vertex getters and the
		// coordinate-system mapping all go through this lookup.
		return (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, getGkey());
	}

	public String getEciName() {
		return _eciName;
	}

	public void setEciName(String inEciName) {
		this._eciName = inEciName;
	}

	/**
	 * Helper method to determine if this is a TP waypoint.
	 */
	public boolean isTPWaypoint() {
		return (AhtWaypointTypeEnum.YARD_TP.equals(_agvWaypointType) || AhtWaypointTypeEnum.RAIL_TP.equals(_agvWaypointType));
	}

	/**
	 * Helper method to determine if this is a TZ waypoint.
	 */
	public boolean isTZWaypoint() {
		return (AhtWaypointTypeEnum.YARD_TZ.equals(_agvWaypointType) || AhtWaypointTypeEnum.RAIL_TZ.equals(_agvWaypointType));
	}

	/**
	 * Resets all four classification fields, so calling it after partial setup from an association
	 * discards what was already set.
	 */
	private void setFieldsForUndefinedWaypoint(AbstractBin inBin) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Creating an AGV waypoint for the undefined location: " + inBin.getAbnName());
		}
		_agvWaypointType = AhtWaypointTypeEnum.UNDEFINED;
		_transferLocationEnum = TransferLocationEnum.NONE;
		_zoneLocationGroupType = ZoneLocationGroupType.UNSPECIFIED;
		_transferType = QueueServerClass.getUndefinedTransferTypeRequest();
	}

	/**
	 * Determine the AGV transfer type based on the stack status.
	 * An asynchronous TP stack status gives the asynchronous transfer type,
	 * anything else the synchronous one.
	 *
	 * @param inStack the stack whose status is checked
	 */
	private void setTransferTypeFromStackStatus(@NotNull AbstractBin inStack) {

		// The status is looked up for the stack in the yard bound to the current thread; no
		// status, or one that StackStatusUtils does not report as async, gives the synchronous
		// transfer type.
		String stackStatus = StackStatus.findStackStatusChar(inStack, ContextHelper.getThreadYard().getYrdGkey());
		boolean isRack = (stackStatus != null) && StackStatusUtils.isTpTransferTypeAsync(stackStatus);

		if (isRack) {
			_transferType = QueueServerClass.getAsynchronousTransferType();
		} else {
			_transferType = QueueServerClass.getSynchronousTransferType();
		}
	}

	private void setFieldsFromTZA(@NotNull TransferZoneAssociation inTZA) {

		try {
			AbstractBin block = inTZA.getTzaStowageBin();

			_transferLocationEnum = ArgoYardUtils.convertToTransferLocationEnum(inTZA.getTzaLocation());

			_zoneLocationGroupType = AgvModelHelper.getTZPositionType(inTZA);

			// With more than one supported transfer type the type stays an undefined request,
			// leaving the choice to the preferred class or stack status; exactly one is taken as
			// is, and an empty collection makes next() throw into the catch below.
			Collection<QueueServerClass> supportedTTs = AgvModelHelper.getSupportedSpecifiedTransferTypes(inTZA);
			if (supportedTTs.size() > 1) {
				_transferType = QueueServerClass.getUndefinedTransferTypeRequest();
			} else {
				_transferType = supportedTTs.iterator().next();
			}

			// The stowage bin decides the type: a track plan or RAIL block gives RAIL_TZ and
			// overrides the position group with CANTILEVER, an ASC block gives YARD_TZ, and
			// anything else resets every field to undefined.
			if (AbstractBin.isBinInstanceOf(block, TrackPlan.class)) {
				_agvWaypointType = AhtWaypointTypeEnum.RAIL_TZ;
				_zoneLocationGroupType = ZoneLocationGroupType.CANTILEVER;
			} else if (AbstractBin.isBinInstanceOf(block, AbstractYardBlock.class)) {
				AbstractYardBlock stowageBlock = (AbstractYardBlock) HibernateApi.getInstance().downcast(block, AbstractYardBlock.class);

				if (YardBlockTypeEnum.ASC.equals(stowageBlock.getAyblkBlockType())) {
					_agvWaypointType = AhtWaypointTypeEnum.YARD_TZ;
				} else if (YardBlockTypeEnum.RAIL.equals(stowageBlock.getAyblkBlockType())) {
					_agvWaypointType = AhtWaypointTypeEnum.RAIL_TZ;
					_zoneLocationGroupType = ZoneLocationGroupType.CANTILEVER;
				} else {
					setFieldsForUndefinedWaypoint(inTZA.getTzaTransferZoneBin());
				}
			} else {
				setFieldsForUndefinedWaypoint(inTZA.getTzaTransferZoneBin());
			}
		} catch (Exception e) {
			LOGGER.error("setFieldsFromTZA: An exception was thrown " + e.getMessage());
			setFieldsForUndefinedWaypoint(inTZA.getTzaTransferZoneBin());
		}
	}

	@Override
	@Nullable
	protected String getNameForCoordSystem(@NotNull IDriveDataProvider inProvider) {

		// For the Excel provider only ASC waypoints are renamed: the first "WS" plus an optional
		// digit becomes "-WS", so "A012WS3" gives "A012-WS"; other types pass unchanged.
		if (inProvider instanceof ExcelBackedDriveDataProvider) {
			//get corresponding waypoint name in the Excel coordinate system
			boolean isASCWaypoint = (AhtWaypointTypeEnum.YARD_TZ.equals(getAgvWaypointType()) || AhtWaypointTypeEnum.YARD_TP.equals(getAgvWaypointType()));
			if (!isASCWaypoint) {
				return _nameKey;
			} else {
				return _nameKey.replaceFirst("WS([0-9])?", "-WS");
			}
		} else if ((inProvider instanceof BinBackedDriveDataProvider) && isTPWaypoint()) {
			AbstractBin bin = getBin();
			if (bin != null) {
				AbstractBin blockBin = bin.findAncestorBinAtLevel(2L);
				if (blockBin != null) {
					return blockBin.getAbnName();
				}
			}
		}
		//otherwise the name is used unchanged
		return _nameKey;
	}

	// States of parallel buffer TP waypoints

	public enum PbTpActiveInactiveState {
		ACTIVE,
		INACTIVE,
		UNDEFINED
	}

	public enum PbTpEntryExitState {
		ENTRY,
		EXIT,
		BOTH,
		UNDEFINED
	}

	private static final Logger LOGGER = LogManager.getLogger(BinBackedAgvWaypoint.class);
}
