/*
 * Keeps the simulation's inventory model as a map keyed by serializable ids, and moves units
 * within it when an ASC finishes a fetch or a put. The constructor stores the caller's map itself
 * rather than copying it, so changes made through setModelObject are seen by every holder of that
 * map. updatePosition follows a chain of lookups: the ASC from the world model's "ASCsModelAgent"
 * map, then its dispatch work instruction from "WIsModelAgent", then the unit from this agent's
 * own map. If any link is missing or of the wrong type, the call returns without changing
 * anything.
 */
package com.talbero.control.simulation.asc;

import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.simulation.combined.SimEventType;
import com.talbero.control.simulation.combined.SimUnit;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.simulation.api.IModelHolder;
import com.talbero.optimization.portal.simulation.api.ISimulationWorldModel;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class SimInventoryModelAgent extends AbstractSimulationAgent implements IModelHolder {


	public SimInventoryModelAgent(String inId, String inModelId, Map<Serializable, Object> inModelData) {
		super(inId);
		_modelId = inModelId;
		_modelData = inModelData;
	}


	@Override
	public String getModelId() {
		return _modelId;
	}

	@Override
	public Map<Serializable, Object> getModelData() {
		return _modelData;
	}

	/**
	 * Returns the map's live values view, so later puts and removals show up in it.
	 */
	public Collection<Object> getData() {
		return _modelData.values();
	}

	@Override
	public Object getModelObject(final Serializable inKey) {
		return _modelData.get(inKey);
	}

	public void setModelObject(Serializable inKey, Object inValue) {
		_modelData.put(inKey, inValue);
	}

	/**
	 * Find the associated work Instruction. Find SimUnit . Update its Location to be the last known position of the assigned ASC
	 *
	 * @param inKey
	 */
	public void updatePosition(Serializable inKey, String inEventType, @NotNull ISimulationWorldModel inWorldModel) {
		// On a fetch the unit is on the crane, so it takes the ASC's last known position; the
		// blocks map is not consulted.
		if (SimEventType.ASC_FETCH_COMPLETE.name().equals(inEventType)) {
			Object ascsDataRaw = inWorldModel.get("ASCsModelAgent");
			Object wiDataRaw = inWorldModel.get("WIsModelAgent");
			if (!(wiDataRaw instanceof Map) || !(ascsDataRaw instanceof Map)) {
				return;
			}

			Object objASC = ((Map) ascsDataRaw).get(inKey);
			if (!(objASC instanceof SimAsc)) {
				return;
			}
			SimAsc simAsc = (SimAsc) objASC;
			Serializable wiId = simAsc.getDispatchWorkInstruction();
			Object objWI = ((Map) wiDataRaw).get(wiId);
			if (!(objWI instanceof SimWorkInstruction)) {
				return;
			}
			SimWorkInstruction simWI = (SimWorkInstruction) objWI;
			Serializable unitId = simWI.getUnitId();
			Object objUnit = _modelData.get(unitId);
			if (!(objUnit instanceof SimUnit)) {
				return;
			}
			SimUnit simUnit = (SimUnit) objUnit;

			simUnit.setPosition(simAsc.getLastKnownPosition());
		} else if (SimEventType.ASC_PUT_COMPLETE.name().equals(inEventType)) {
			Object ascsDataRaw = inWorldModel.get("ASCsModelAgent");
			Object wiDataRaw = inWorldModel.get("WIsModelAgent");
			Object blockDataRaw = inWorldModel.get("BlocksModelAgent");
			// A put also needs the blocks map, because the unit only moves if its destination is
			// registered there as a block or transfer zone.
			if (!(wiDataRaw instanceof Map) || !(ascsDataRaw instanceof Map) || !(blockDataRaw instanceof Map)) {
				return;
			}

			Object objASC = ((Map) ascsDataRaw).get(inKey);
			if (!(objASC instanceof SimAsc)) {
				return;
			}
			SimAsc simAsc = (SimAsc) objASC;
			Serializable wiId = simAsc.getDispatchWorkInstruction();
			Object objWI = ((Map) wiDataRaw).get(wiId);
			if (!(objWI instanceof SimWorkInstruction)) {
				return;
			}
			SimWorkInstruction simWI = (SimWorkInstruction) objWI;
			Serializable unitId = simWI.getUnitId();
			Object objUnit = _modelData.get(unitId);
			if (!(objUnit instanceof SimUnit)) {
				return;
			}
			SimUnit simUnit = (SimUnit) objUnit;
			// When both ends have no transfer-zone association, the move is between stacking
			// positions. When only the source has an association, neither branch below runs and
			// the unit keeps its position.
			if (simWI.getFromPosition().getCoordinates().getTzAssociation().equals(TZBlockAssociationEnum.NONE) && simWI.getToPosition().getCoordinates().getTzAssociation().equals(TZBlockAssociationEnum.NONE)) {
				IAscWaypoint fromPosition = simWI.getFromPosition();
				IAscWaypoint toPosition = simWI.getToPosition();
				// The blocks differ, so two ASCs share the move; which leg this put completed
				// depends on the block the ASC works in.
				if (!fromPosition.getCoordinates().getBlockName().equals(toPosition.getCoordinates().getBlockName())) {//inter block move
					// The ASC works the source block, so its put ends at the handover point. The
					// unit goes to the instruction's transfer-zone-out waypoint, but only if the
					// blocks map has a SimTransferZone under that waypoint's gkey.
					if (fromPosition.getCoordinates().getBlockName().equals(simAsc.getBlockId())) {//IL side ASC, check if previous position was tz

						IAscWaypoint tzPosition = simWI.getTransferZoneOutPosition();
						Serializable transferZoneId = tzPosition.getGkey();//Get Gkey for transferzone
						Object block = ((Map) blockDataRaw).get(transferZoneId);
						if (!(block instanceof SimTransferZone)) {
							return;
						}
						simUnit.setPosition(tzPosition);
					} else if (toPosition.getCoordinates().getBlockName().equals(simAsc.getBlockId())) {//EL side ASC, check if previous position was block
						// The ASC works the destination block, so the unit reaches its final slot.
						// If the ASC's block matches neither end, nothing changes.
						Serializable blockId = toPosition.getCoordinates().getBlockName();
						Object block = ((Map) blockDataRaw).get(blockId);
						if (!(block instanceof SimAscBlock)) {
							return;
						}
						simUnit.setPosition(toPosition);
					}
				} else {
					// For a move within one block, the unit goes straight to the destination once
					// the blocks map shows that block as a SimAscBlock.
					Serializable blockId = toPosition.getCoordinates().getBlockName();
					Object block = ((Map) blockDataRaw).get(blockId);
					if (!(block instanceof SimAscBlock)) {
						return;
					}
					simUnit.setPosition(toPosition);
				}
			} else if (!simWI.getToPosition().getCoordinates().getTzAssociation().equals(TZBlockAssociationEnum.NONE)) {
				// The destination lies in a transfer zone, so the unit is placed there once the
				// zone is found in the blocks map.
				IAscWaypoint toPosition = simWI.getToPosition();
				Serializable transferZoneId = toPosition.getCoordinates().getBlockName();//Transfer zones are keyed by block name
				Object block = ((Map) blockDataRaw).get(transferZoneId);
				if (!(block instanceof SimTransferZone)) {
					return;
				}
				simUnit.setPosition(toPosition);
			}
		}

	}

	/**
	 * Set only by the constructor.
	 */
	private String _modelId;
	/**
	 * Shared with the caller; not copied.
	 */
	private Map<Serializable, Object> _modelData;

}
