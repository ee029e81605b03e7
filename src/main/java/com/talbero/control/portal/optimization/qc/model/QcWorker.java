/*
 * Holds a worker's gkey and name key, plus a type, push rate and move list that are filled in
 * after construction through setters and read back through the IQcWorker getters.
 */
package com.talbero.control.portal.optimization.qc.model;

import com.talbero.control.portal.optimization.AbstractIndexableObject;
import com.talbero.control.portal.optimization.IWaypoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class QcWorker extends AbstractIndexableObject implements IQcWorker{

  private Serializable _gkey;
  private String       _nameKey;

  private List<IQcMove>  _moves;
  private IQcWorkerType _type;
  private Long _pushRate;

  public QcWorker(Serializable inGkey, String inNameKey) {
    _gkey = inGkey;
    _nameKey = inNameKey;
  }

  /**
   * Copies the given moves into a new list, so later changes to inMoves do not affect this worker;
   * a null collection makes addAll throw NullPointerException.
   */
  public void setMoves(Collection<IQcMove> inMoves) {
    _moves = new ArrayList<>();
    _moves.addAll(inMoves);
  }

  public void setType(IQcWorkerType inType) {
    _type = inType;
  }

  @Override
  public void setPushRate(Long inPushRate) {
    _pushRate = inPushRate;
  }

  @Override
  public List<IQcMove> getMoves() {
    return _moves;
  }

  @Override
  public IQcWorkerType getType(){
    return _type;
  }

  @Override
  @NotNull
  public IWaypoint getStartWaypoint() {
    return null;
  }

  @Override
  @NotNull
  public Date getStartTime() {
    return null;
  }

  @Override
  @NotNull
  public IWaypoint getLastKnownWaypoint() {
    return null;
  }

  @Override
  @NotNull
  public Serializable getGkey() {
    return _gkey;
  }

  @Override
  @NotNull
  public String getNameKey(){
    return _nameKey;
  }

  @Override
  public Long getPushRate() {
    return _pushRate;
  }
}
