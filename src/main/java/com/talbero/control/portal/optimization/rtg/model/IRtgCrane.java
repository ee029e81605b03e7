/*
 * Contract for a yard crane in the RTG optimization model. It covers the crane's identity, the
 * block ranges it may reach, its list of assignments with one marked current, its position and its
 * block index. Extra per-crane values are read and written through the typed-key getter and putter
 * it extends. The keys declared here name those values, for example status, workload, automation
 * and height limit. Because it is an IIndexableObject, each crane also carries an index usable as
 * an array position.
 */
package com.talbero.control.portal.optimization.rtg.model;

import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.control.business.rtg.ordering.Extent;
import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.framework.util.typedkey.ResourceFinder;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.framework.util.typedkey.TypedKeyGetter;
import com.talbero.framework.util.typedkey.TypedKeyPutter;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IRtgCrane extends TypedKeyPutter, TypedKeyGetter, ResourceFinder, IIndexableObject {
    String getCheName();

    Long getCheGkey();

    TypedKey<Boolean> IS_AUTOMATED = TypedKey.create("IS_AUTOMATED", Boolean.class);

    /**
     * The gkey must not be null, per its annotation.
     */
    void setCheGkey(@NotNull Long gkey);

    /**
     * The key is created from the raw List.class. Java erases the element type, so nothing at
     * runtime checks that the stored list holds IBlockRange.
     */
    TypedKey<List<IBlockRange>> ORIGINAL_CHE_RANGE = TypedKey.create("ORIGINAL_CHE_RANGE", List.class);


    List<IBlockRange> getCheRanges();

    void setCheRanges(List<IBlockRange> inCheRanges);

    boolean isAccessible(IBlockRange inRange);

    List<IRtgAssignment> getAssignments();

    void addAssignment(IRtgAssignment inOptimizationEntry);

    /**
     * IRtgMove.isCurrentMove compares a move's assignment with this value by reference. The object
     * passed to setCurrentAssignment must therefore be the same instance the move holds, not an
     * equal copy.
     */
    IRtgAssignment getCurrentAssignment();

    void setCurrentAssignment(IRtgAssignment inCurrentAssignment);

    ICoordinate getLastKnownPosition();

    void setLastKnownPosition(ICoordinate inLastKnownPosition);

    ICoordinate getStartCoordinate();

    TypedKey<Date> AVAILABLE_UNAVAILABLE_TIME = TypedKey.create("AVAILABLE_UNAVAILABLE_TIME", Date.class);

    TypedKey<Boolean> WITHHOLD_ASSIGNMENTS_FROM_ECN4 = TypedKey.create("WITHHOLD_ASSIGNMENTS_FROM_ECN4", Boolean.class);

    TypedKey<Long> WORKLOAD = TypedKey.create("WORKLOAD", Long.class);

    TypedKey<Long> WORKLOAD_PREDECK = TypedKey.create("WORKLOAD_PREDECK", Long.class);

    TypedKey<Extent> POSITION_EXTENT = TypedKey.create("POSITION_EXTENT", Extent.class);

    TypedKey<CheStatusEnum> CHE_STATUS_ENUM = TypedKey.create("CHE_STATUS_ENUM", CheStatusEnum.class);

    int getBlockIndex();

    void setBlockIndex(int inI);

    /**
     * Null when no previous initial move is recorded. Callers must check before use.
     */
    @Nullable
    IRtgMove getPreviousInitialMove();

    /**
     * The lookup string is MAX_HEIGHT_CM, which differs from the constant's name. Any code
     * building the key by string must use that text.
     */
    TypedKey<Long> CHE_MAX_HEIGHT_CENTIMETERS = TypedKey.longKey("MAX_HEIGHT_CM");

    void setPreviousInitialMove(@Nullable IRtgMove inMove);

    TypedKey<String> LAST_SECTION_NAME = TypedKey.stringKey("LAST_SECTION_NAME");
}
