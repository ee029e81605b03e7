/*
 * Records one Che swap: its gkey and status, the old and new Wa gkeys on the from side and the to
 * side, and a related Wi gkey. The static create passes every argument straight to the private
 * constructor, and the getters return the four Wa gkeys and the Wi gkey. The swap gkey and status
 * are read within this class only by toString.
 */
package com.talbero.control.portal.optimization.htscheduler.model;

import com.talbero.control.business.atoms.CheSwapStatusEnum;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HtCheSwap implements IHtCheSwap {
  private Long _cheSwapGkey;
  private CheSwapStatusEnum _cheSwapStatus;
  private Long _fromCheOldWaGkey;
  private Long _fromCheNewWaGkey;
  private Long _toCheOldWaGkey;
  private Long _toCheNewWaGkey;
  private Long _relatedWiGkey;

  public static HtCheSwap create(@NotNull Long inCheSwapGkey,
                                 @NotNull CheSwapStatusEnum inCheSwapStatus,
                                 @Nullable Long inFromCheOldWaGkey,
                                 @Nullable Long inFromCheNewWaGkey,
                                 @Nullable Long inToCheOldWaGkey,
                                 @Nullable Long inToCheNewWaGkey,
                                 @Nullable Long inRelatedWiGkey) {
    return new HtCheSwap(inCheSwapGkey,
        inCheSwapStatus,
        inFromCheOldWaGkey,
        inFromCheNewWaGkey,
        inToCheOldWaGkey,
        inToCheNewWaGkey,
        inRelatedWiGkey);
  }

  /**
   * Plain field assignment; all values are kept exactly as given.
   */
  private HtCheSwap(@NotNull Long inCheSwapGkey,
                    @NotNull CheSwapStatusEnum inCheSwapStatus,
                    @Nullable Long inFromCheOldWaGkey,
                    @Nullable Long inFromCheNewWaGkey,
                    @Nullable Long inToCheOldWaGkey,
                    @Nullable Long inToCheNewWaGkey,
                    @Nullable Long inRelatedWiGkey) {
    _cheSwapGkey = inCheSwapGkey;
    _cheSwapStatus = inCheSwapStatus;
    _fromCheOldWaGkey = inFromCheOldWaGkey;
    _fromCheNewWaGkey = inFromCheNewWaGkey;
    _toCheOldWaGkey = inToCheOldWaGkey;
    _toCheNewWaGkey = inToCheNewWaGkey;
    _relatedWiGkey = inRelatedWiGkey;
  }

  /**
   * May return null, as may the other Wa getters and getRelatedWiGkey, since all are optional in
   * create.
   */
  @Override
  public Long getFromCheOldWaGkey() {
    return _fromCheOldWaGkey;
  }

  @Override
  public Long getFromCheNewWaGkey() {
    return _fromCheNewWaGkey;
  }

  @Override
  public Long getToCheOldWaGkey() {
    return _toCheOldWaGkey;
  }

  @Override
  public Long getToCheNewWaGkey() {
    return _toCheNewWaGkey;
  }

  @Override
  public Long getRelatedWiGkey() {
    return _relatedWiGkey;
  }

  /**
   * Prints all seven fields, including the gkey and status that have no getters here.
   */
  @Override
  public String toString() {
    return "HtCheSwap{" +
        "_cheSwapGkey=" + _cheSwapGkey +
        ", _cheSwapStatus=" + _cheSwapStatus +
        ", _fromCheOldWaGkey=" + _fromCheOldWaGkey +
        ", _fromCheNewWaGkey=" + _fromCheNewWaGkey +
        ", _toCheOldWaGkey=" + _toCheOldWaGkey +
        ", _toCheNewWaGkey=" + _toCheNewWaGkey +
        ", _relatedWiGkey=" + _relatedWiGkey +
        '}';
  }
}
