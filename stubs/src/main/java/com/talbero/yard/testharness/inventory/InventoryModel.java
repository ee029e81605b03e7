package com.talbero.yard.testharness.inventory;

import com.talbero.argo.models.N4SetupModel;
import com.talbero.yard.business.layout.HasBlocks;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.testharness.YardModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the host platform's test model of units in a yard: only what this module calls. It keeps the units
 * made in it; blocks are looked up in its yard layout.
 */
public class InventoryModel implements N4SetupModel, HasBlocks {

    private final YardModel _yard;
    private final List<UfvBuilder> _units = new ArrayList<>();

    /**
     * Creates a model without a yard layout.
     */
    public InventoryModel() {
        this(null);
    }

    /**
     * @param inYard the yard layout the units are in
     */
    public InventoryModel(final YardModel inYard) {
        _yard = inYard;
    }

    /** @return the yard layout, or null */
    public YardModel yard() {
        return _yard;
    }

    /** @return the block of the name in the yard layout, or null */
    @Override
    public IBlock findBlockByName(final String inName) {
        return _yard == null ? null : _yard.findBlockByName(inName);
    }

    /** @return all the blocks of the yard model (none without one) */
    @Override
    public Collection<IBlock> getAllBlocks() {
        return _yard == null ? new ArrayList<>() : new ArrayList<>(_yard.getAllBlocks());
    }

    /** @return a new container with a new id */
    public UfvBuilder createContainer() {
        final UfvBuilder unit = new UfvBuilder(UfvBuilder.nextContainerId());
        _units.add(unit);
        return unit;
    }

    /**
     * @param inIsoCode the container's ISO type code
     * @return a new container of the type with a new id
     */
    public UfvBuilder createUnitWithIsoCode(final String inIsoCode) {
        return createContainer().withProperty(UfvBuilder.ISO_CODE, inIsoCode);
    }

    /** @return the units in the order of creation */
    public List<UfvBuilder> getUnits() {
        return new ArrayList<>(_units);
    }

    /** @return the models to write before this one: the yard layout, if any */
    public Collection<N4SetupModel> getSubModels() {
        final List<N4SetupModel> subModels = new ArrayList<>();
        if (_yard != null) {
            subModels.add(_yard);
        }
        return subModels;
    }
}
