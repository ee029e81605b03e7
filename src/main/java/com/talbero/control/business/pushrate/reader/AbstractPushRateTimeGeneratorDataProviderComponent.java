/*
 * Runs one data-provider step of the push-rate time generator. run stores the given context, then
 * hands control to the subclass's doRun, timing the call when debug logging is on. The context
 * doubles as the typed map, so the push-rate model and config provider that subclasses read are
 * looked up from it by key. A subclass therefore only sees valid lookups once run or setContext
 * has been called.
 */
package com.talbero.control.business.pushrate.reader;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.pushrate.IPushRateTimeGeneratorConfigProvider;
import com.talbero.control.business.pushrate.IPushRateTimeGeneratorModel;
import com.talbero.framework.util.resolver.HasN4Resolver;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.framework.util.typedkey.HasTypedMap;
import com.talbero.framework.util.typedkey.TypedMap;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.movetime.IPushrateTimeDbHelper;
import com.talbero.inventory.business.moves.movetime.PushrateTimeDbHelper;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractPushRateTimeGeneratorDataProviderComponent implements IPushRateTimeGeneratorDataProviderComponent, HasTypedMap, HasN4Resolver {

  private static final Logger LOGGER = Logger.getLogger(AbstractPushRateTimeGeneratorDataProviderComponent.class);

  protected N4Resolver _resolver = N4Resolver.SYSTEM;
  /**
   * Default database helper; tests or subclasses can swap it through setPushRateTimeDbHelper.
   */
  protected IPushrateTimeDbHelper _pushRateTimeDbHelper = new PushrateTimeDbHelper();
  protected IPushRateTimeGeneratorDataProviderContext _context;

  @Override
  public void run(IPushRateTimeGeneratorDataProviderContext inContext) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("entering: " + this.getClass().getSimpleName());
    }
    long mark = System.currentTimeMillis();
    // Must precede doRun: getTypedMap returns _context, and every resource lookup a subclass makes
    // inside doRun reads through it.
    setContext(inContext);
    doRun();
    if (LOGGER.isDebugEnabled()) {
      // Clamped to zero so a wall-clock step backwards between the two readings never logs a
      // negative duration.
      long elapsed = Math.max(0, System.currentTimeMillis() - mark);
      LOGGER.debug(this.getClass().getSimpleName() + " elapsed time: " + elapsed + "ms");
    }
  }

  @Override
  public TypedMap getTypedMap() {
    // Null until run or setContext has supplied a context.
    return _context;
  }

  protected IPushRateTimeGeneratorModel getPushRateModel() {
    // Unchecked cast: a value of another type stored under this key fails here with a
    // ClassCastException.
    return (IPushRateTimeGeneratorModel) findResource(IPushRateTimeGeneratorDataProviderContext.PRTG_MODEL);
  }

  protected IPushRateTimeGeneratorConfigProvider getPushRateTimeGeneratorConfigProvider() {
    return (IPushRateTimeGeneratorConfigProvider) findResource(IPushRateTimeGeneratorDataProviderContext.CONFIG_PROVIDER);
  }

  protected abstract void doRun();

  protected IPushrateTimeDbHelper getPushRateTimeDbHelper() {
    return _pushRateTimeDbHelper;
  }

  protected void setPushRateTimeDbHelper(IPushrateTimeDbHelper inPushRateTimeDbHelper) {
    _pushRateTimeDbHelper = inPushRateTimeDbHelper;
  }

  protected void setContext(IPushRateTimeGeneratorDataProviderContext inContext) {
    _context = inContext;
  }

  protected WiMoveKindEnum getFirstWiMoveKindEnum(@NotNull List<WorkInstruction> inWis) {
    // An empty list yields Other instead of failing on get(0).
    if (inWis.isEmpty()) {
      return WiMoveKindEnum.Other;
    }
    return inWis.get(0).getWiMoveKind();
  }

  @Override
  public N4Resolver getN4Resolver() {
    return _resolver;
  }

  @Override
  public void setN4Resolver(N4Resolver inResolver) {
    _resolver = inResolver;
  }
}
