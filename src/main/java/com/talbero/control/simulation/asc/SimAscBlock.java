package com.talbero.control.simulation.asc;

import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;

import java.io.Serializable;

/**
 * A model of a logical block in ASC
 * For now it's a 3D array of ASC container occupants
 */
public class SimAscBlock implements Serializable {

    protected Serializable _blockGkey;
    protected Serializable[][][] _occupants;        // 3D model of occupants
    private Serializable _waterSideTransferZoneId;    // transfer zone id
    private Serializable _landSideTransferZoneId;    // transfer zone id
    private IAscBlock _stackBlock;

    /**
     * Constructor to initialize the array according to the logical stack values
     *
     * @param inBlockGkey the logical block gkey
     * @param inAscBlock  logical ASC block configuration
     */
    public SimAscBlock(Serializable inBlockGkey, IAscBlock inAscBlock) {
        _blockGkey = inBlockGkey;
        // The configuration is kept because every bounds check reads its bay, cell and tier
        // counts.
        _stackBlock = inAscBlock;

        // set the Occupants array before any attempt to insert occupants.
        _occupants = new Serializable[_stackBlock.getNbrBays() + 1][_stackBlock.getNbrCells() + 1][_stackBlock.getNbrTiers() + 1];
        setAllPositionsNotOccupied();
    }

    /**
     * Returns the block id
     *
     * @return block id
     */
    public Serializable getBlockGkey() {
        return _blockGkey;
    }

    public IAscBlock getStackBlock() {
        return _stackBlock;
    }

    /**
     * Set all occupants to NOT_OCCUPIED
     */
    protected void setAllPositionsNotOccupied() {
        // The <= bounds include the index-0 slots as well, so every entry, used or not, starts as
        // NOT_OCCUPIED.
        for (int i = 0; i <= _stackBlock.getNbrBays(); i++) {
            for (int j = 0; j <= _stackBlock.getNbrCells(); j++) {
                for (int k = 0; k <= _stackBlock.getNbrTiers(); k++) {
                    _occupants[i][j][k] = SimParams.NOT_OCCUPIED;
                }
            }
        }
    }

    /**
     * Sets the occupant ID at specified position (if position is valid)
     *
     * @param inBay        - bay to put the occupant in
     * @param inCell       - cell to put the occupant in
     * @param inTier       - tier to put the occupant in
     * @param inOccupantId - id of the occupant.
     */
    public void setOccupantAt(int inBay, int inCell, int inTier, Serializable inOccupantId) {
        // A position outside 1..count on any axis is silently ignored. Callers cannot tell a
        // rejected write from a stored one.
        if ((inBay > 0) && (inBay <= _stackBlock.getNbrBays())
                && (inCell > 0) && (inCell <= _stackBlock.getNbrCells())
                && (inTier > 0) && (inTier <= _stackBlock.getNbrTiers())) {
            _occupants[inBay][inCell][inTier] = inOccupantId;
        }
    }

    /**
     * Returns the occupant ID at specified position
     *
     * @param inBay  - given bay
     * @param inCell - given cell
     * @param inTier - given tier
     * @return occupant ID at given position
     */
    public Serializable getOccupantAt(int inBay, int inCell, int inTier) {
        // An out-of-range position reads as NOT_OCCUPIED, the same as an empty valid slot. Callers
        // cannot tell the two apart.
        if ((inBay > 0) && (inBay <= _stackBlock.getNbrBays())
                && (inCell > 0) && (inCell <= _stackBlock.getNbrCells())
                && (inTier > 0) && (inTier <= _stackBlock.getNbrTiers())) {
            return _occupants[inBay][inCell][inTier];
        }
        return SimParams.NOT_OCCUPIED;
    }

    /**
     * Sets the transfer zone id for waterside operations
     *
     * @param inWaterSideTransferZoneId - given transfer zone  id
     */
    public void setWaterSideTransferZoneId(Serializable inWaterSideTransferZoneId) {
        _waterSideTransferZoneId = inWaterSideTransferZoneId;
    }

    /**
     * Gets the transfer zone id for waterside operations
     *
     * @return inWaterSideTransferZoneId - transfer zone  id that corresponds to block position id
     */
    public Serializable getWaterSideTransferZoneId() {
        return _waterSideTransferZoneId;
    }

    /**
     * Sets the transfer zone id for landside operations
     *
     * @param inLandSideTransferZoneId - given transfer zone  id
     */
    public void setLandSideTransferZoneId(Serializable inLandSideTransferZoneId) {
        _landSideTransferZoneId = inLandSideTransferZoneId;
    }

    /**
     * Gets the transfer zone id for landside operations
     *
     * @return inLandSideTransferZoneId - transfer zone  id that corresponds to block position id
     */
    public Serializable getLandSideTransferZoneId() {
        return _landSideTransferZoneId;
    }
}
