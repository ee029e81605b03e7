/*
 * Answers each query of the decking data accessor interface by throwing an
 * UnsupportedOperationException, so no query reads its arguments or returns. Each throw gets a new
 * exception from one private helper. The cache-backed accessor that extends this class overrides
 * none of these queries, so it behaves the same way.
 */
package com.talbero.yard.data.access;

import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.framework.portal.Tuple;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.util.position.IPositionable;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.decking.ContainerMoveTimeData;
import com.talbero.yard.business.decking.RowColumnRange;
import com.talbero.yard.business.decking.StackInfo;
import com.talbero.yard.data.DeckingBlockTzLocation;
import com.talbero.yard.data.DeckingPositionablesData;
import com.talbero.yard.data.DeckingStacksAndSectionData;
import com.talbero.yard.deckingengine.model.DeckingAllocationGroup;
import com.talbero.yard.deckingengine.model.DeckingContainer;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host platform's database-backed decking data accessor: only what this module calls. The host's
 * yard database is not part of this build, so every query reports that it can't be answered.
 */
public class YardDbDeckingDataAccessor implements IYardDeckingDataAccessor {

    /**
     * Creates an accessor over the yard database.
     */
    public YardDbDeckingDataAccessor() {
    }

    /** {@inheritDoc} */
    @Override
    public RowColumnRange getBlockRowColumnRange(final Long inBlockGkey) {
        throw unavailable();
    }

    /** {@inheritDoc} */
    @Override
    public Tuple<Long, Long> getMinMaxTierForBlock(final Long inBlockGkey) {
        throw unavailable();
    }

    /** {@inheritDoc} */
    @Override
    public long getMaxTierForBlock(final Long inBlockGkey) {
        throw unavailable();
    }

    /** {@inheritDoc} */
    @Override
    public DeckingBlockTzLocation getDeckingBlockTzLocation(final Long inBlockGkey) {
        throw unavailable();
    }

    /** {@inheritDoc} */
    @Override
    public String getBlockName(final Long inBlockGkey) {
        throw unavailable();
    }

    /** {@inheritDoc} */
    @Override
    public YardBlockTypeEnum getBlockType(final Long inBlockGkey) {
        throw unavailable();
    }

    /** {@inheritDoc} */
    @Override
    public CompassDirectionEnum getBlockDoorDirection(final Long inBlockGkey) {
        throw unavailable();
    }

    /** {@inheritDoc} */
    @Override
    public Map<Long, String> createTierNameMap(final Long inBlockGkey) {
        throw unavailable();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isStackInTz(final Serializable inStackGkey) {
        throw unavailable();
    }

    /** {@inheritDoc} */
    @Override
    public Serializable getSectionGkeyFromStackGkey(final Serializable inStackGkey) {
        throw unavailable();
    }

    /** {@inheritDoc} */
    @Override
    public Serializable getBlockGkeyFromStackGkey(final Serializable inStackGkey) {
        throw unavailable();
    }

    /** {@inheritDoc} */
    @Override
    public String getStackName(final Serializable inStackGkey) {
        throw unavailable();
    }

    /** {@inheritDoc} */
    @Override
    public Tuple<Long, Long> getStackRowColumn(final Serializable inStackGkey) {
        throw unavailable();
    }

    /** {@inheritDoc} */
    @Override
    public Collection<IPositionable> getPositionables(final List<Serializable> inStackGkeys, final TimeFrame inTimeFrame) {
        throw unavailable();
    }

    /** {@inheritDoc} */
    @Override
    public DeckingStacksAndSectionData populateStacksAndSectionsData(final Long inBlockGkey, final long inStartRow, final long inEndRow, final List<Serializable> inStackGkeys, final Map<String, StackInfo> inStacksByName, final boolean inFlag) {
        throw unavailable();
    }

    /** {@inheritDoc} */
    @Override
    public DeckingPositionablesData populatePositionablesWiData(final List<Serializable> inStackGkeys, final List<IPositionable> inPositionables) {
        throw unavailable();
    }

    /** {@inheritDoc} */
    @Override
    public Long getUfvLastKnownRow(final Long inUfvGkey) {
        throw unavailable();
    }

    /** {@inheritDoc} */
    @Override
    public IPositionable getUfvPositionable(final Long inUfvGkey) {
        throw unavailable();
    }

    /** {@inheritDoc} */
    @Override
    public boolean doesSlotFitAllocations(final Long inStackGkey, final long inTier, final Long inUfvGkey) {
        throw unavailable();
    }

    /** {@inheritDoc} */
    @Override
    public List<DeckingAllocationGroup> getDeckingAllocationGroupsFor(final Long inUfvGkey, final List<StackInfo> inStackInfos) {
        throw unavailable();
    }

    /** {@inheritDoc} */
    @Override
    public String getNextPlanPosName(final Long inUfvGkey) {
        throw unavailable();
    }

    /** {@inheritDoc} */
    @Override
    public Long getNextPlanStackKey(final Long inUfvGkey) {
        throw unavailable();
    }

    /** {@inheritDoc} */
    @Override
    public ContainerMoveTimeData getCntrVesselMoveTimeData(final Long inUfvGkey, final Long inYardGkey, final Long inVisitDetailsGkey) {
        throw unavailable();
    }

    /** {@inheritDoc} */
    @Override
    public Date getCarrierVisitStartWorkTime(final Long inVisitDetailsGkey) {
        throw unavailable();
    }

    /** {@inheritDoc} */
    @Override
    public Date getCarrierVisitETA(final Long inVisitDetailsGkey) {
        throw unavailable();
    }

    /** {@inheritDoc} */
    @Override
    public Date getCarrierVisitETD(final Long inVisitDetailsGkey) {
        throw unavailable();
    }

    /** {@inheritDoc} */
    @Override
    public Long getClosestStackInStowageBlock(final Long inStackInTzGkey) {
        throw unavailable();
    }

    /** {@inheritDoc} */
    @Override
    public boolean stackInBlockOrAssociatedTz(final Long inStackGkey, final Serializable inBlockGkey) {
        throw unavailable();
    }

    /** {@inheritDoc} */
    @Override
    public Long getContainerStackKeyInTz(final DeckingContainer inContainer) {
        throw unavailable();
    }

    private static UnsupportedOperationException unavailable() {
        return new UnsupportedOperationException("The host's yard database is not part of this build");
    }
}
