/*
 * Holds the inputs for one ASC dispatch decision: the dispatch data and configuration providers
 * and the AscMove, all given at construction. A few derived facts are computed lazily and cached
 * in fields on first use and never reset, so they reflect the state when first asked. isAgvAtTp
 * finds the ITV through the master WI of the move's unit yard visit and compares the ITV's last
 * known position by ASC block. The main stowage block is loaded from the move's block gkey and
 * feeds the control-finder query for ASCs with zones in that block.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.portal.dispatch.ICheDispatchConfigurationProvider;
import com.talbero.control.portal.dispatch.ICheDispatchDataProvider;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.StackBlock;

import java.util.Collection;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AscDispatchDecisionEvaluatorContext {

  private static final Logger LOGGER = Logger.getLogger(AscDispatchDecisionEvaluatorContext.class);

  protected ICheDispatchDataProvider _cheDispatchDataProvider;
  protected ICheDispatchConfigurationProvider _cheDispatchConfigurationProvider;
  protected AscMove _ascMove;
  /**
   * Left null by the constructor and filled on first use by getControlFinder.
   */
  protected IControlFinder _controlFinder;

  protected Boolean _isAgvAtTp; // true if agv is docked at TP for the ascmove, null if not yet known

  /**
   * Both caches stay null until their getters first run.
   */
  protected StackBlock _mainStowageBlock;
  protected Collection<Che> _ascsOnTheBlock;

  public AscDispatchDecisionEvaluatorContext(@NotNull ICheDispatchDataProvider inCheDispatchDataProvider,
                                             @NotNull ICheDispatchConfigurationProvider inCheDispatchConfigurationProvider,
                                             @NotNull AscMove inAscMove) {
    _cheDispatchDataProvider = inCheDispatchDataProvider;
    _cheDispatchConfigurationProvider = inCheDispatchConfigurationProvider;
    _ascMove = inAscMove;
  }

  @NotNull
  public ICheDispatchDataProvider getCheDispatchDataProvider() {
    return _cheDispatchDataProvider;
  }

  @NotNull
  public ICheDispatchConfigurationProvider getCheDispatchConfigurationProvider() {
    return _cheDispatchConfigurationProvider;
  }

  /**
   * Delegates to the configuration provider on each call.
   */
  public int getCancelledMoveRedispatchThresholdInSeconds() {
    return getCheDispatchConfigurationProvider().getCancelledMoveRedispatchThresholdInSeconds();
  }

  @NotNull
  public AscMove getAscMove() {
    return _ascMove;
  }

  /**
   * we expect the move to be inbound or outbound move with normal wi at tp and end of twin carry
   * @return true for inbound or outbound move when the itv is located at the TP for this move
   */
  public boolean isAgvAtTp() {
    // A false result is cached too, so an AGV that docks later is not seen through the same
    // context.
    if (_isAgvAtTp == null) {
      _isAgvAtTp = isAgvAtTp(_ascMove);
    }
    return _isAgvAtTp;
  }

  /**
   * Returns false when the ITV, the move's WI or an inbound/outbound direction is missing.
   */
  protected boolean isAgvAtTp(@NotNull AscMove inAscMove) {
    Che itvChe = getItvChe(inAscMove);
    if (itvChe == null) {
      LogUtils.log(LOGGER, Level.TRACE, () -> "Itv che is not available for AscMove " + inAscMove);
      return false;
    }

    // The ITV comes from the unit's master WI, while the positions compared come from the
    // AscMove's own WI.
    WorkInstruction wi = inAscMove.getAscmoveWorkInstruction();
    if (wi == null) {
      LogUtils.log(LOGGER, Level.TRACE, () -> "Asc move WI is not available for AscMove " + inAscMove);
      return false;
    }

    boolean isCheAtTp;
    // Inbound moves compare the ITV with the WI's to-position and outbound moves with its
    // from-position, meaning the TP side of the move in each case.
    if (inAscMove.isInbound()) {
      isCheAtTp = ControlUtils.doPositionsBelongToSameAscBlock(
          itvChe.getCheLastKnownLocPos(), wi.getWiToPosition());
    } else if (inAscMove.isOutbound()) {
      isCheAtTp = ControlUtils.doPositionsBelongToSameAscBlock(
          itvChe.getCheLastKnownLocPos(), wi.getWiFromPosition());
    } else {
      LogUtils.log(LOGGER, Level.TRACE, () -> "Not an inbound/outbound AscMove  " + inAscMove);
      return false;
    }
    if (isCheAtTp) {
      LogUtils.log(LOGGER, Level.DEBUG, () -> "AGV is at TP for AscMove " + inAscMove);
    }

    return isCheAtTp;
  }

  /**
   * Null when there is no master WI; the WI's own ITV may also be null.
   */
  protected Che getItvChe(@NotNull AscMove inAscMove) {
    WorkInstruction wi = getAgvWorkInstruction(inAscMove);
    if (wi == null) return null;
    return wi.getWiItv();
  }

  @Nullable
  protected WorkInstruction getAgvWorkInstruction(@NotNull AscMove inAscMove) {
    UnitYardVisit uyv = inAscMove.getAscmoveUyv();
    if (uyv == null) {
      LogUtils.log(LOGGER, Level.TRACE, () -> "uyv is not available for AscMove " + inAscMove);
      return null;
    }

    WorkInstruction wi = TransferZoneDeckerUtils.getMasterWorkInstruction(uyv);
    if (wi == null) {
      LogUtils.log(LOGGER, Level.TRACE, () -> "Itv WI is not available for AscMove " + inAscMove);
      return null;
    }

    return wi;
  }

  protected StackBlock getMainStowageBlock() {
    if (_mainStowageBlock == null) {
      // Loaded by primary key and cast to StackBlock; if nothing is found the field stays null and
      // the load repeats on the next call.
      _mainStowageBlock = (StackBlock) HibernateApi.getInstance().get(StackBlock.class, _ascMove.getAscmoveBlockGkey());
    }
    return _mainStowageBlock;
  }

  @Nullable
  protected Collection<Che> getAscsOnTheBlock() {
    // A null result is not cached, so the finder query reruns on each call until it returns a
    // collection.
    if (_ascsOnTheBlock == null) {
      _ascsOnTheBlock = getControlFinder().findChesWithZonesInBlock(getMainStowageBlock());
    }
    return _ascsOnTheBlock;
  }

  protected IControlFinder getControlFinder() {
    if (_controlFinder == null) {
      // The bean is looked up once per context and reused.
      _controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
    }
    return _controlFinder;
  }

}
