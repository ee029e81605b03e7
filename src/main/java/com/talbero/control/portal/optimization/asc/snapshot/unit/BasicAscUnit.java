/*
 * Holds one unit under optimization: its visit key and unit ID (each returned by two getters), a
 * reefer flag, an ordered list of moves and a last known waypoint. Moves are appended by addMove
 * and read through first, last or a read-only list view. The first move added to an empty list
 * sets the last known waypoint to that move's start waypoint; setLastKnownWaypoint can replace it
 * later. getMutator hands back this same object for changes.
 */
package com.talbero.control.portal.optimization.asc.snapshot.unit;

import com.talbero.control.portal.optimization.AbstractIndexableObjectWithProperties;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper class for encapsulating all of pertinent details for a given unit being optimized
 */
public class BasicAscUnit extends AbstractIndexableObjectWithProperties implements IAscUnit, IAscUnitMutator {


  public BasicAscUnit(@NotNull Serializable inUfvKey,
                      @NotNull String inUnitID) {

    // Both keys are required; a null for either throws NullPointerException before any field is
    // set.
    if (inUfvKey == null || inUnitID == null) {
      throw new NullPointerException();
    }

    _ufvGkey = inUfvKey;
    _unitID = inUnitID;
    _moves = new LinkedList<IAscMove>();
    _isReefer = false;
  }

  @NotNull
  public Serializable getGkey() {
    return _ufvGkey;
  }

  @NotNull
  public Serializable getUfvGkey() {
    return _ufvGkey;
  }

  @NotNull
  public String getNameKey() {
    return _unitID;
  }

  @NotNull
  public String getUnitId() {
    return _unitID;
  }

  public boolean isReefer() {
    return _isReefer;
  }

  public void setIsReefer(boolean inIsReefer) {
    this._isReefer = inIsReefer;
  }

  @NotNull
  public List<IAscMove> getMoves() {
    // Callers get a read-only view that still reflects later addMove, deleteMove and clearMoves
    // calls on this unit.
    return Collections.unmodifiableList(_moves);
  }

  @Nullable
  public IAscMove getFirstMove() {
    // Returns null when no move is held, instead of throwing as getFirst would.
    return _moves.peekFirst();
  }

  @Nullable
  public IAscMove getLastMove() {
    return _moves.peekLast();
  }

  public void clearMoves() {
    _moves.clear();
  }

  public void deleteMove(@NotNull IAscMove inMove) {
    // Removes the first occurrence matched by equals; a move not in the list is ignored.
    _moves.remove(inMove);
  }

  public void addMove(@NotNull IAscMove inMove) {
    // If this is the first move, use the source as the last known waypoint
    if (_moves.isEmpty()) {
      _lastKnownWaypoint = inMove.getStartWaypoint();
    }
    _moves.add(inMove);
  }

  @NotNull
  public IAscWaypoint getLastKnownWaypoint() {
    return _lastKnownWaypoint;
  }

  public void setLastKnownWaypoint(@NotNull IAscWaypoint inWaypoint) {
    if (inWaypoint == null) {
      throw new NullPointerException();
    }
    _lastKnownWaypoint = inWaypoint;
  }



  /**
   * Returns this object, so changes made through the mutator apply to this unit directly.
   */
  public IAscUnitMutator getMutator() {
    return this;
  }

  @Override
  public String toString() {
    return "BasicAscUnit{" +
        "_unitID='" + _unitID + '\'' +
        ", _ufvGkey=" + _ufvGkey +
        '}';
  }


  private final Serializable _ufvGkey;
  private final String _unitID;
  private final LinkedList<IAscMove> _moves;
  private IAscWaypoint _lastKnownWaypoint;
  private boolean _isReefer;

}
