package com.talbero.yard.business.layout;

import com.talbero.argo.business.atoms.EquipNominalLengthEnum;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

/** Stand-in for the host platform's provider of the coordinates of a block group's bins: only what this module calls. */
public interface IBinCoordinateProvider extends HasBlocks {

    /** @return the block group the provider covers */
    IBlockGroup getBlockGroup();

    /** @return the blocks */
    List<IBlock> getAllBlocks();

    /** @return the coordinates of all sections */
    List<ICoordinate> getAllSections();

    /** @return the coordinates of all stacks */
    List<ICoordinate> getAllStacks();

    /** @return whether the provider knows the bin with the given key */
    boolean containsBin(Serializable inBinGkey);

    /** @return whether the provider knows the yard stack with the given key */
    boolean containsYardStack(Long inStackGkey);

    /** @return the coordinate of the bin with the given key, when the provider knows it */
    Optional<ICoordinate> getCoordinate(Serializable inBinGkey);

    /** @return the coordinate of the stack with the given key; fails when the provider does not know it */
    ICoordinate getStackCoordinate(Long inStackGkey);

    /** @return the coordinate of the stack with the given key, widened by the cells a container of the length overhangs */
    ICoordinate getStackCoordinateWithOverhang(Long inStackGkey, EquipNominalLengthEnum inLength);

    /** @return the block that holds the coordinate, or null */
    IBlock findBlockContaining(ICoordinate inCoordinate);

    /** @return the block that holds the bin with the given key, or null */
    IBlock findBlockContaining(Long inBinGkey);

    /** @return the keys of the stacks within the coordinate's range */
    List<Long> findStackGkeysForRange(ICoordinate inRange);
}
