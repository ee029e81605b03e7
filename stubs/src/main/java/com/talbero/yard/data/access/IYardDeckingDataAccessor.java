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

/** Stand-in for the host platform's source of yard data for decking: only what this module calls. */
public interface IYardDeckingDataAccessor {

    /** @return the row and column range of the block */
    RowColumnRange getBlockRowColumnRange(Long inBlockGkey);

    /** @return the lowest and highest tier of the block */
    Tuple<Long, Long> getMinMaxTierForBlock(Long inBlockGkey);

    /** @return the highest tier of the block */
    long getMaxTierForBlock(Long inBlockGkey);

    /** @return where the block's transfer zones lie */
    DeckingBlockTzLocation getDeckingBlockTzLocation(Long inBlockGkey);

    /** @return the block's name */
    String getBlockName(Long inBlockGkey);

    /** @return the block's type */
    YardBlockTypeEnum getBlockType(Long inBlockGkey);

    /** @return the door direction of the block */
    CompassDirectionEnum getBlockDoorDirection(Long inBlockGkey);

    /** @return the block's tier names by tier index */
    Map<Long, String> createTierNameMap(Long inBlockGkey);

    /** @return true if the stack lies in a transfer zone */
    boolean isStackInTz(Serializable inStackGkey);

    /** @return the section of the stack */
    Serializable getSectionGkeyFromStackGkey(Serializable inStackGkey);

    /** @return the block of the stack */
    Serializable getBlockGkeyFromStackGkey(Serializable inStackGkey);

    /** @return the stack's name */
    String getStackName(Serializable inStackGkey);

    /** @return the stack's row and column */
    Tuple<Long, Long> getStackRowColumn(Serializable inStackGkey);

    /** @return the positionables in the stacks within the time frame */
    Collection<IPositionable> getPositionables(List<Serializable> inStackGkeys, TimeFrame inTimeFrame);

    /** @return the stacks and sections of the block between the rows */
    DeckingStacksAndSectionData populateStacksAndSectionsData(Long inBlockGkey, long inStartRow, long inEndRow, List<Serializable> inStackGkeys,
                                                              Map<String, StackInfo> inStacksByName, boolean inFlag);

    /** @return the work instruction data of the positionables in the stacks */
    DeckingPositionablesData populatePositionablesWiData(List<Serializable> inStackGkeys, List<IPositionable> inPositionables);

    /** @return the last known row of the unit visit */
    Long getUfvLastKnownRow(Long inUfvGkey);

    /** @return the positionable of the unit visit */
    IPositionable getUfvPositionable(Long inUfvGkey);

    /** @return true if the slot fits the unit visit's allocations */
    boolean doesSlotFitAllocations(Long inStackGkey, long inTier, Long inUfvGkey);

    /** @return the allocation groups of the unit visit over the stacks */
    List<DeckingAllocationGroup> getDeckingAllocationGroupsFor(Long inUfvGkey, List<StackInfo> inStackInfos);

    /** @return the position name of the unit visit's next plan */
    String getNextPlanPosName(Long inUfvGkey);

    /** @return the stack of the unit visit's next plan */
    Long getNextPlanStackKey(Long inUfvGkey);

    /** @return the vessel move time data of the unit visit */
    ContainerMoveTimeData getCntrVesselMoveTimeData(Long inUfvGkey, Long inYardGkey, Long inVisitDetailsGkey);

    /** @return the start of work of the carrier visit */
    Date getCarrierVisitStartWorkTime(Long inVisitDetailsGkey);

    /** @return the estimated arrival of the carrier visit */
    Date getCarrierVisitETA(Long inVisitDetailsGkey);

    /** @return the estimated departure of the carrier visit */
    Date getCarrierVisitETD(Long inVisitDetailsGkey);

    /** @return the stowage block stack closest to the transfer zone stack */
    Long getClosestStackInStowageBlock(Long inStackInTzGkey);

    /** @return true if the stack lies in the block or in a transfer zone associated with it */
    boolean stackInBlockOrAssociatedTz(Long inStackGkey, Serializable inBlockGkey);

    /** @return the transfer zone stack of the container */
    Long getContainerStackKeyInTz(DeckingContainer inContainer);
}
