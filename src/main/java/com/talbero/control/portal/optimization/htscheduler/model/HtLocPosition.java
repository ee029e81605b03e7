/*
 * Describes a location position: its location type, location and bin gkeys, and whether it is a
 * waterside transfer point or a backreach. The block bin gkey is left out of the constructor and
 * is only filled in afterwards through setPosBlockBinGkey.
 */
package com.talbero.control.portal.optimization.htscheduler.model;

import com.talbero.argo.business.atoms.LocTypeEnum;

public class HtLocPosition implements IHtLocPosition {
  private LocTypeEnum _locTypeEnum;
  private Long _posLocGkey;
  private Long _posBinGkey;
  private Long _posBlockBinGkey;
  private boolean _isWatersideTp;
  private boolean _isBackreach;

  /**
   * Stores the values as given with no null checks; _posBlockBinGkey stays null.
   */
  public HtLocPosition(LocTypeEnum inLocTypeEnum, Long inPosLocGkey, Long inPosBinGkey, boolean inIsWatersideTp, boolean inIsBackreach){
    this._locTypeEnum = inLocTypeEnum;
    this._posLocGkey = inPosLocGkey;
    this._posBinGkey = inPosBinGkey;
    this._isWatersideTp = inIsWatersideTp;
    this._isBackreach = inIsBackreach;
  }

  @Override
  public LocTypeEnum getLocTypeEnum(){
    return _locTypeEnum;
  }

  @Override
  public Long getPosLocGkey(){
    return _posLocGkey;
  }
  @Override
  public Long getPosBinGkey(){
    return _posBinGkey;
  }
  /**
   * Returns null until setPosBlockBinGkey has been called.
   */
  @Override
  public Long getPosBlockBinGkey(){
    return _posBlockBinGkey;
  }

  @Override
  public boolean isWatersideTransferPoint(){
    return _isWatersideTp;
  }

  @Override
  public boolean isBackreach(){
    return _isBackreach;
  }

  /**
   * The only mutator. It may be called more than once; each call overwrites the previous value,
   * and null is accepted.
   */
  public void setPosBlockBinGkey(Long inBlockBinGkey){
    _posBlockBinGkey = inBlockBinGkey;
  }
}
