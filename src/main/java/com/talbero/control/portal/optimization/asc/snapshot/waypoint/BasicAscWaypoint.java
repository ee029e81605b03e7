/*
 * Represents a location inside the optimized block by its gkey, name key, coordinates and an
 * optional bin gkey, and answers spatial questions by comparing its coordinates with another
 * waypoint's. In the three comparison methods, another waypoint with null coordinates counts as
 * outside the block and never matches. Cantilever and end-loading checks read the coordinates'
 * transfer-zone association. Besides its fixed location it keeps mutable per-waypoint state: a
 * lazily created set of allowed move kinds, a stack status that decides the async transfer-point
 * check, and its own optional property store.
 */
package com.talbero.control.portal.optimization.asc.snapshot.waypoint;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.portal.optimization.AbstractIndexableObject;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscCoordinates;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Basic implementation of the {@link IAscWaypoint} interface.
 */
public class BasicAscWaypoint extends AbstractIndexableObject implements IAscTransferWaypoint {
 
  /**
   * No null checks are made here; only the bin gkey is marked as optional.
   */
  public BasicAscWaypoint(@NotNull Serializable inGkey,
                          @NotNull String inNameKey,
                          @NotNull IAscCoordinates inCoordinates,
                          @Nullable Serializable inBinGkey) {
    _gkey = inGkey;
    _nameKey = inNameKey;
    _coordinates = inCoordinates;
    _binGkey = inBinGkey;
  }

  public BasicAscWaypoint(@NotNull Serializable inGkey,
                          @NotNull String inNameKey,
                          @NotNull IAscCoordinates inCoordinates) {

    // Passes a null bin gkey, so getBinGkey returns null for waypoints built this way.
    this(inGkey, inNameKey, inCoordinates, null);
  }

  @NotNull
  public Serializable getGkey() {
    return _gkey;
  }

  @NotNull
  public String getNameKey() {
    return _nameKey;
  }

  @Override
  public IAscCoordinates getCoordinates() {
    return _coordinates;
  }

  @Override
  public boolean isExternalToBlock() {
    // A waypoint of this class always holds coordinates, so it is always treated as inside the
    // block.
    return false;
  }

  @Override
  public boolean isInCantileverBlock() {
    // COLHIGH or COLLOW marks a cantilever position; any other association, including null, gives
    // false.
    final TZBlockAssociationEnum association = _coordinates.getTzAssociation();
    return TZBlockAssociationEnum.COLHIGH.equals(association) ||
           TZBlockAssociationEnum.COLLOW.equals(association);
  }

  @Override
  public boolean isInEndLoadingBlock() {
    final TZBlockAssociationEnum association = _coordinates.getTzAssociation();
    // ROWHIGH or ROWLOW marks an end-loading position; since an association holds one value, a
    // waypoint cannot be both cantilever and end-loading.
    return TZBlockAssociationEnum.ROWHIGH.equals(association) ||
           TZBlockAssociationEnum.ROWLOW.equals(association);
  }

  /**
   * Needs an identical block name and identical first and last bay, cell and tier bounds;
   * overlapping ranges do not count, so bays 3 to 5 against bays 3 to 4 gives false.
   */
  @Override
  public boolean isSameCoordinate(IAscWaypoint inOther) {

    // Get the coordinates
    final IAscCoordinates coordThis = _coordinates;
    final IAscCoordinates coordOther = inOther.getCoordinates();

    // Short-circuit if other is outside the block
    if (coordOther == null) {
      // Reached for a waypoint with no coordinates, which lies outside the block.
      return false;
    }

    // Check whether the coordinates are the same
     return  coordThis.getBlockName().equals(coordOther.getBlockName())
         &&  coordThis.getFirstBayIndex() == coordOther.getFirstBayIndex()
         &&  coordThis.getLastBayIndex() == coordOther.getLastBayIndex()
         &&  coordThis.getFirstCellIndex() == coordOther.getFirstCellIndex()
         &&  coordThis.getLastCellIndex() == coordOther.getLastCellIndex()
         &&  coordThis.getFirstTierIndex() == coordOther.getFirstTierIndex()
         &&  coordThis.getLastTierIndex() == coordOther.getLastTierIndex();
  }

  /**
   * Compares only block, bay and cell, so two waypoints at different tiers of one stack match.
   */
  @Override
  public boolean isSameStack(IAscWaypoint inOther) {

    // Get the coordinates
    final IAscCoordinates coordThis = _coordinates;
    final IAscCoordinates coordOther = inOther.getCoordinates();

    // Short-circuit if other is outside the block
    if (coordOther == null) {
      return false;
    }

    // Short-circuit if multiple bays or cells were specified for either waypoint
    if (coordThis.spansMultipleBays() ||
        coordThis.spansMultipleCells() ||
        coordOther.spansMultipleBays() ||
        coordOther.spansMultipleCells()) {

      // A range of bays or cells names no single stack, so it never matches, even against an
      // identical range.
      return false;
    }

    // Check for a match
    return coordThis.getBlockName().equals(coordOther.getBlockName())
                                 && coordThis.getBayIndex() == coordOther.getBayIndex()
                                 && coordThis.getCellIndex() == coordOther.getCellIndex();
  }

  /**
   * True only for the same block, bay and cell with this tier strictly higher: tier 3 over tier 2
   * gives true, equal tiers give false.
   */
  @Override
  public boolean isStackedAbove(IAscWaypoint inOther) {

    // Get the coordinates
    final IAscCoordinates coordAbove = _coordinates;
    final IAscCoordinates coordBelow = inOther.getCoordinates();

    // Short-circuit if other is outside the block
    if (coordBelow == null) {
      return false;
    }

    // Short-circuit unless both coordinates are fully defined
    if (!coordAbove.isFullyDefined() ||
        !coordBelow.isFullyDefined()) {

      // Partial locations are rejected before their single bay, cell and tier indexes are
      // compared.
      return false;
    }

    // Check for a match
    final boolean isSameStack = coordAbove.getBlockName().equals(coordBelow.getBlockName())
                                && coordAbove.getBayIndex() == coordBelow.getBayIndex()
                                && coordAbove.getCellIndex() == coordBelow.getCellIndex()
                                && coordAbove.getTierIndex() > coordBelow.getTierIndex();

    return isSameStack;
  }

  @Override
  public boolean isFullyDefined() {
    return _coordinates.isFullyDefined();
  }

  @Override
  public boolean isInMainStowageBlock() {
    // The exact negation of isInTransferZone, so every waypoint here is in either the main stowage
    // block or a transfer zone.
    return !_coordinates.isTransferZone();
  }

  @Override
  public boolean isInTransferZone() {
    return _coordinates.isTransferZone();
  }

  @Override
  public Serializable getBinGkey() {
    return _binGkey;
  }

  @Override
  public String describeWaypoint() {

    // Fully defined output lists the indexes plus bay, cell and tier positions in centimetres cast
    // to float; otherwise the coordinates' own text is bracketed right after the name key.
    if (isFullyDefined()) {

      // Write fully defined coordinates in single location format
      final IAscCoordinates coord = getCoordinates();
      return getNameKey() + " [block=" + coord.getBlockName()
             + ", bay=" + coord.getBayIndex()
             + ", cell=" + coord.getCellIndex()
             + ", tier=" + coord.getTierIndex()
             + ", bayCm=" + (float) coord.getBayCoord()
             + ", cellCm=" + (float) coord.getCellCoord()
             + ", tierCm=" + (float) coord.getTierCoord()
             + "]";
    }

    // Write partially defined coordinates in range format
    return getNameKey() + "[" + getCoordinates() + "]";
  }

  @Override
  public String toString() {
    // Logging a waypoint therefore shows its location, not just its identity.
    return describeWaypoint();
  }

  private Collection<WiMoveKindEnum> getMoveKindsLazy() {

    // The set is created by the first add or query, so a waypoint with no kinds added answers
    // false for every kind.
    if (_moveKinds  == null) {
      _moveKinds = new HashSet<WiMoveKindEnum>();
    }

    return _moveKinds;
  }

  public void addMoveKindAllowed(WiMoveKindEnum inMoveKind) {
    // Null kinds are dropped, and duplicates collapse because the set is a HashSet.
    if (inMoveKind != null) {
      getMoveKindsLazy().add(inMoveKind);
    }
  }

  public boolean isMoveKindAllowed(WiMoveKindEnum inMoveKind) {
    // A null argument gives false, since null is never added.
    return getMoveKindsLazy().contains(inMoveKind);
  }

  /**
   * Returns the distance from this waypoint to another in centimeters
   *
   * @param inOther the other waypoint
   * @return the distance to the other waypoint in centimeters
   */
  public double distanceTo(IAscWaypoint inOther) {

    // Planar Euclidean distance over bay and cell positions; tier height is ignored, so a bay
    // difference of 300 and a cell difference of 400 give 500.
    final double distX = inOther.getCoordinates().getBayCoord() - _coordinates.getBayCoord();
    final double distY = inOther.getCoordinates().getCellCoord() - _coordinates.getCellCoord();
    return Math.sqrt(distX * distX + distY * distY);
  }

  @Override
  public boolean isAsyncTransferPoint() {
    // Decided only by the status string from setStackStatus, which stays null until set.
    return StackStatusUtils.isTpTransferTypeAsync(getStackStatus());
  }

  @Override
  public String getStackStatus() {
    return _stackStatus;
  }

  @Override
  public void setStackStatus(String inStatus) {
    _stackStatus = inStatus;
  }
  
  // -------------------------------------------------
  // Optional Properties
  // -------------------------------------------------

  @Override
  @Nullable
  public <T> T getOptionalProperty(String inKey) {
    // noinspection unchecked
    return (T)_optionalProperties.getOptionalProperty(inKey);
  }

  @Override
  public void setOptionalProperty(@NotNull String inKey, @NotNull final Object inValue) {
    // Properties go to this waypoint's own BasicOptionalProperties instance and are not shared
    // with other waypoints.
    _optionalProperties.setOptionalProperty(inKey, inValue);
  }

  @Override
  public boolean containsOptionalProperty(@NotNull String inKey,
                                          @NotNull final Class<?> inExpectedType) {
    return _optionalProperties.containsOptionalProperty(inKey, inExpectedType);
  }

  // -------------------------------------------------
  // Helpers
  // -------------------------------------------------

  protected final IOptionalProperties _optionalProperties = new BasicOptionalProperties();

  private final Serializable _gkey;
  private final String _nameKey;
  private final IAscCoordinates _coordinates;
  private final Serializable _binGkey;
  /**
   * Null until getMoveKindsLazy first runs.
   */
  private Collection<WiMoveKindEnum> _moveKinds;

  /**
   * Written only by setStackStatus and read by isAsyncTransferPoint.
   */
  private String _stackStatus;
}
