/*
 * Keeps the yard's occupancy grids, SimAscBlock for blocks and SimTransferZone for transfer zones,
 * in one map, and shares that map with the simulation through IModelHolder. removeOccupant and
 * insertOccupant follow the same chain of world model maps: ASC gkey, then its dispatched work
 * instruction, then the unit. They then clear or fill one bay/cell/tier slot. removeOccupant
 * empties the slot at the unit's current position, and insertOccupant writes the unit key at a
 * destination chosen by the move's transfer zone associations. If any link in the chain is
 * missing, either method returns without changing anything.
 */
package com.talbero.control.simulation.asc;

import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.simulation.combined.SimUnit;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.simulation.api.IModelHolder;
import com.talbero.optimization.portal.simulation.api.ISimulationWorldModel;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class SimBlocksModelAgent extends AbstractSimulationAgent implements IModelHolder {

    private String _modelId;
    /**
     * Blocks are keyed by block name and transfer zones by a transfer zone id or gkey, all in this
     * one map. setModelObject and the occupancy methods change it in place.
     */
    private Map<Serializable, Object> _modelData;

    public SimBlocksModelAgent(String inId, String inModelId, Map<Serializable, Object> inModelData) {
        super(inId);
        _modelId = inModelId;
        _modelData = inModelData;
    }

    public String getModelId() {
        return _modelId;
    }

    public Map<Serializable, Object> getModelData() {
        // A read-only view, so later puts through setModelObject are still visible to holders of
        // it.
        return Collections.unmodifiableMap(_modelData);
    }

    @Override
    public Collection<Object> getData() {
        // The values collection is backed by the map and reflects later changes.
        return _modelData.values();
    }

    @Override
    public Object getModelObject(Serializable inKey) {
        return _modelData.get(inKey);
    }

    @Override
    public void setModelObject(Serializable inKey, Object inValue) {
        _modelData.put(inKey, inValue);
    }

    /**
     * Frees the slot at the unit's current position. It does not look at where the move is going.
     */
    public void removeOccupant(@NotNull Serializable inKey, @NotNull ISimulationWorldModel inWorldModel) {
        Object ascsDataRaw = inWorldModel.get("ASCsModelAgent");
        Object wiDataRaw = inWorldModel.get("WIsModelAgent");
        Object unitDataRaw = inWorldModel.get("InventoryModelAgent");
        if (!(ascsDataRaw instanceof Map) || !(wiDataRaw instanceof Map) || !(unitDataRaw instanceof Map)) {
            return;
        }

        Object objASC = ((Map<Serializable, Object>) ascsDataRaw).get(inKey);
        if (!(objASC instanceof SimAsc)) {
            return;
        }

        SimAsc simAsc = (SimAsc) objASC;

        Serializable wiID = simAsc.getDispatchWorkInstruction();
        Object objWI = ((Map<Serializable, Object>) wiDataRaw).get(wiID);
        if (!(objWI instanceof SimWorkInstruction)) {
            return;
        }

        SimWorkInstruction simWI = (SimWorkInstruction) objWI;
        Serializable unitId = simWI.getUnitId();

        Object objUnit = ((Map<Serializable, Object>) unitDataRaw).get(unitId);
        if (!(objUnit instanceof SimUnit)) {
            return;
        }

        SimUnit simUnit = (SimUnit) objUnit;

        IAscWaypoint currentUnitPosition = simUnit.getPosition();
        if (currentUnitPosition instanceof SimTransferZonePosition) {
            // Transfer zones are keyed here by transfer zone id; blocks below are keyed by the
            // block name.
            Serializable blockID = ((SimTransferZonePosition) currentUnitPosition).getTransferZoneId();
            Object objBlock = _modelData.get(blockID);
            if (!(objBlock instanceof SimTransferZone)) {
                return;
            }

            SimTransferZone simTransferZone = ((SimTransferZone) objBlock);

            // The position's bay, cell and tier index the grid of the transfer zone found above.
            int bay = currentUnitPosition.getCoordinates().getBayIndex();
            int cell = currentUnitPosition.getCoordinates().getCellIndex();
            int tier = currentUnitPosition.getCoordinates().getTierIndex();

            // NOT_OCCUPIED marks the slot free.
            simTransferZone.setOccupantAt(bay, cell, tier, SimParams.NOT_OCCUPIED);
        } else if (currentUnitPosition instanceof IAscWaypoint) {
            Serializable blockID = currentUnitPosition.getCoordinates().getBlockName();
            Object objBlock = _modelData.get(blockID);
            if (!(objBlock instanceof SimAscBlock)) {
                return;
            }

            SimAscBlock simAscBlock = ((SimAscBlock) objBlock);

            int bay = currentUnitPosition.getCoordinates().getBayIndex();
            int cell = currentUnitPosition.getCoordinates().getCellIndex();
            int tier = currentUnitPosition.getCoordinates().getTierIndex();

            simAscBlock.setOccupantAt(bay, cell, tier, SimParams.NOT_OCCUPIED);
        }
    }

    /**
     * Writes the work instruction's unit key into one slot, chosen by the transfer zone
     * associations of the move's two ends. If neither end is associated, the unit goes into a
     * block. If only the from end is associated, the unit goes into the to block. If the to end is
     * associated, the unit goes into a transfer zone grid.
     */
    public void insertOccupant(@NotNull Serializable inKey, @NotNull ISimulationWorldModel inWorldModel) {
        Object ascsDataRaw = inWorldModel.get("ASCsModelAgent");
        Object wiDataRaw = inWorldModel.get("WIsModelAgent");
        Object unitDataRaw = inWorldModel.get("InventoryModelAgent");
        if (!(ascsDataRaw instanceof Map) || !(wiDataRaw instanceof Map) || !(unitDataRaw instanceof Map)) {
            return;
        }

        Object objASC = ((Map<Serializable, Object>) ascsDataRaw).get(inKey);
        if (!(objASC instanceof SimAsc)) {
            return;
        }

        SimAsc simAsc = (SimAsc) objASC;

        Serializable wiID = simAsc.getDispatchWorkInstruction();
        Object objWI = ((Map<Serializable, Object>) wiDataRaw).get(wiID);
        if (!(objWI instanceof SimWorkInstruction)) {
            return;
        }

        SimWorkInstruction simWI = (SimWorkInstruction) objWI;

        // neither end of the move is associated with a transfer zone
         if (simWI.getFromPosition().getCoordinates().getTzAssociation().equals(TZBlockAssociationEnum.NONE) &&
                 simWI.getToPosition().getCoordinates().getTzAssociation().equals(TZBlockAssociationEnum.NONE))
         {
            IAscWaypoint fromPosition = simWI.getFromPosition();
        IAscWaypoint toPosition = simWI.getToPosition();
 
        // The grid stores the work instruction's unit key, but the method still stops if that key
        // does not resolve to a SimUnit.
        Serializable unitId = simWI.getUnitId();
        Object objUnit = ((Map<Serializable, Object>) unitDataRaw).get(unitId);
        if (!(objUnit instanceof SimUnit)) {
            return;
        }

        SimUnit simUnit = (SimUnit) objUnit;

            // Move between blocks: an ASC in the from block leaves the unit at the transfer zone out
            // position, and an ASC in the to block puts it at the to position. An ASC in neither
            // block changes nothing.
            if (!fromPosition.getCoordinates().getBlockName().equals(toPosition.getCoordinates().getBlockName() )) {
                if (Objects.equals(simAsc.getBlockId(), fromPosition.getCoordinates().getBlockName())) {
                    IAscWaypoint tzPosition = simWI.getTransferZoneOutPosition();
                    // The transfer zone out position's gkey is the key used to find the transfer
                    // zone grid.
                    Serializable transferZoneId = tzPosition.getGkey();
                    Object block = _modelData.get(transferZoneId);
                    if (!(block instanceof SimTransferZone)) {
                        return;
                    }
                    SimTransferZone tzBlock = (SimTransferZone) block;


                    int bay = tzPosition.getCoordinates().getBayIndex();
                    int cell = tzPosition.getCoordinates().getCellIndex();
                    int tier = tzPosition.getCoordinates().getTierIndex();

                    tzBlock.setOccupantAt(bay, cell, tier, unitId);
                } else if (Objects.equals(simAsc.getBlockId(), toPosition.getCoordinates().getBlockName())) {
                    Serializable blockId = toPosition.getCoordinates().getBlockName();
                    Object block = _modelData.get(blockId);
                    if (!(block instanceof SimAscBlock)) {
                        return;
                    }

                    SimAscBlock ascBlock = (SimAscBlock) block;
                    int bay = toPosition.getCoordinates().getBayIndex();
                    int cell = toPosition.getCoordinates().getCellIndex();
                    int tier = toPosition.getCoordinates().getTierIndex();
                    ascBlock.setOccupantAt(bay, cell, tier, unitId);
                }
            }
            else {

                // Within one block the unit is always placed at its destination.
                Serializable blockId = toPosition.getCoordinates().getBlockName();
                Object block = _modelData.get(blockId);
                if (!(block instanceof SimAscBlock)) {
                    return;
                }

                SimAscBlock ascBlock = (SimAscBlock) block;
                int bay = toPosition.getCoordinates().getBayIndex();
                int cell = toPosition.getCoordinates().getCellIndex();
                int tier = toPosition.getCoordinates().getTierIndex();
                ascBlock.setOccupantAt(bay, cell, tier, unitId);

            }
        }

            else if (simWI.getToPosition().getCoordinates().getTzAssociation().equals(TZBlockAssociationEnum.NONE))
            {
                // Reached when the to end has no transfer zone association but the from end has
                // one. The unit is placed in the destination block.
                IAscWaypoint toPosition = simWI.getToPosition();
                Serializable unitId = simWI.getUnitId();
                Object objUnit = ((Map<Serializable, Object>) unitDataRaw).get(unitId);
                if (!(objUnit instanceof SimUnit)) {
                    return;
                }

                SimUnit simUnit = (SimUnit) objUnit;

                Serializable blockId = toPosition.getCoordinates().getBlockName();
                Object block = _modelData.get(blockId);
                if (!(block instanceof SimAscBlock)) {
                    return;
                }

                SimAscBlock ascBlock = (SimAscBlock) block;
                int bay = toPosition.getCoordinates().getBayIndex();
                int cell = toPosition.getCoordinates().getCellIndex();
                int tier = toPosition.getCoordinates().getTierIndex();
                ascBlock.setOccupantAt(bay, cell, tier, unitId);
            }

            else if (! simWI.getToPosition().getCoordinates().getTzAssociation().equals(TZBlockAssociationEnum.NONE))
            {
                // Reached when the to end is associated with a transfer zone. The destination's
                // block name is looked up as a SimTransferZone, unlike removeOccupant, which keys
                // transfer zones by transfer zone id.
                IAscWaypoint toPosition = simWI.getToPosition();
                Serializable unitId = simWI.getUnitId();
                Object objUnit = ((Map<Serializable, Object>) unitDataRaw).get(unitId);
                if (!(objUnit instanceof SimUnit)) {
                    return;
                }

                SimUnit simUnit = (SimUnit) objUnit;

                Serializable blockId = toPosition.getCoordinates().getBlockName();
                Object tzObject = _modelData.get(blockId);
                if (!(tzObject instanceof SimTransferZone)) {
                    return;
                }

                SimTransferZone tzBlock = (SimTransferZone) tzObject;

                int bay = toPosition.getCoordinates().getBayIndex();
                int cell = toPosition.getCoordinates().getCellIndex();
                int tier = toPosition.getCoordinates().getTierIndex();
                tzBlock.setOccupantAt(bay, cell, tier, unitId);
            }
    }

}
