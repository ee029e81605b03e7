/*
 * Wraps another config provider and delegates most settings to it. It keeps its own tables of
 * adjustment counts and post-adjustment offsets, keyed by point of work name and move kind, which
 * tests can set. The no-argument constructor builds the backing provider from a Groovy script that
 * is packaged with the system extensions. The data provider component list is taken from the
 * backing provider once, at construction, and replaceComponent edits that held list in place, so
 * swaps show through getDataProviderComponents. shouldAdjustAshBackreachAvailability is fixed to
 * false whatever the backing provider says.
 */
package com.talbero.control.business.pushrate;

import com.google.common.base.Throwables;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Table;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.business.pushrate.reader.IPushRateTimeGeneratorDataProviderComponent;
import com.talbero.framework.configuration.Config;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.solver.IProblemSolver;

import java.io.IOException;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps the {@link PushRateTimeGeneratorConfigProvider}.
 *
 * Additionally,
 * <ul>
 *   <li>allows setting of per-pow AHT adjustments (e.g., Dray moves -> X).</li>
 * </ul>
 *
 */
public class PushRateTimeGeneratorTestConfigProvider implements IPushRateTimeGeneratorConfigProvider {

  /**
   * Returns a concrete {@link PushRateTimeGeneratorConfigProvider} packaged with the product.
   */
  public static IPushRateTimeGeneratorConfigProvider getSystemConfigProvider() {
    try {
      // Creates a fresh instance from the script on each call; IOException and BizViolation are
      // rethrown unchecked through Throwables.propagate.
      return (IPushRateTimeGeneratorConfigProvider) ArgoTestUtil.createGroovyClassInstance(SYSTEM_CONFIG_PROVIDER_PATH);
    } catch (IOException | BizViolation e) {
      throw Throwables.propagate(e);
    }
  }

  public PushRateTimeGeneratorTestConfigProvider(){
    // Each instance created this way gets its own backing provider, built from the system script.
    this(getSystemConfigProvider());
  }

  public PushRateTimeGeneratorTestConfigProvider(IPushRateTimeGeneratorConfigProvider inBacking) {
    _backing = inBacking;
    // The list reference is kept, not copied, so replaceComponent needs the backing provider's
    // list to support set.
    _dataProviderComponents = inBacking.getDataProviderComponents();
  }

  @Override
  public List<IPushRateTimeGeneratorDataProviderComponent> getDataProviderComponents() {
    return _dataProviderComponents;
  }

  @Override
  public boolean allowPushRateTimeAdjustment() {
    return _backing.allowPushRateTimeAdjustment();
  }

  @Override
  public int maxLoadMovesToAdjust() {
    return _backing.maxLoadMovesToAdjust();
  }

  @Override
  public int relativeOffsetForAdjustedMovesInSecs(){
    return _backing.relativeOffsetForAdjustedMovesInSecs();
  }

  @Override
  public Table<String, WiMoveKindEnum, Integer> getPowMoveKindAdjustmentCount() {
    // Empty until setPowMoveKindAdjustment is called; the backing provider's adjustment table is
    // never consulted.
    return _powWiKindAdjustmentTable;
  }

  @Override
  public Table<String, WiMoveKindEnum, Integer> getPostAdjustmentOffset() {
    // Empty until setPostAdjustmentOffsetForPow is called; the backing provider's offsets are not
    // used.
    return _powWiKindPostAdjustmentOffsetTable;
  }

  /**
   * Sets a per-pow AHT adjustment.
   *
   * @param inWiKindAdjustmentTable an indexed table of pow-name -> wi_move_kind -> aht adjustment.
   */
  public void setPowMoveKindAdjustment(@NotNull Table<String, WiMoveKindEnum, Integer> inWiKindAdjustmentTable) {
    // Stored as an immutable copy, so later edits to the caller's table do not reach this
    // provider.
    _powWiKindAdjustmentTable = ImmutableTable.copyOf(inWiKindAdjustmentTable);
  }

  public void setPostAdjustmentOffsetForPow(@NotNull Table<String, WiMoveKindEnum, Integer> inPostAdjustmentOffsetTable ){
   // Copied immutably for the same reason as the adjustment table.
   _powWiKindPostAdjustmentOffsetTable = ImmutableTable.copyOf(inPostAdjustmentOffsetTable);
  }

  @Override
  public String getConfigValue(String inKey) {
    return _backing.getConfigValue(inKey);
  }

  @Override
  public String getConfigValue(Config inConfig) {
    return _backing.getConfigValue(inConfig);
  }

  @Override
  public boolean isTransactionRequired() {
    return _backing.isTransactionRequired();
  }

  @Override
  public void setProblemSolver(IProblemSolver inProblemSolver) {
    _backing.setProblemSolver(inProblemSolver);
  }

  @Override
  public IProblemSolver getProblemSolver() {
    return _backing.getProblemSolver();
  }

  @Override
  @Nullable
  public String getComponentName() {
    return _backing.getComponentName();
  }


  @Override
  public boolean shouldAdjustAshBackreachAvailability() {
    // Fixed to false for tests, independent of the backing provider.
    return false;
  }

  /**
   * Swaps out data provider component of class {@code inExpectedClass}.
   *
   * @param inExpectedClass   Expected class of the data provider component.
   * @param inReplacement     Data provider component to replace.
   * @param <T>               Type extending {@link IPushRateTimeGeneratorDataProviderComponent}
   */
  public <T extends IPushRateTimeGeneratorDataProviderComponent>
  void replaceComponent(Class<T> inExpectedClass, T inReplacement) {
    final ListIterator<IPushRateTimeGeneratorDataProviderComponent> it = _dataProviderComponents.listIterator();
    int modCount = 0;
    // Every matching component is replaced, not only the first. With [A, B, A2], where A2
    // subclasses A and the expected class is A, the list becomes [R, B, R] and two lines are
    // logged.
    while (it.hasNext()){
      if (inExpectedClass.isInstance(it.next())){
        it.set(inReplacement);
        LOGGER.info("replaced data provider component " + inExpectedClass + " with " + inReplacement);
        ++modCount;
      }
    }
    // Finding no match is treated as a setup error, so a wrong class fails at once instead of
    // leaving the original component in place.
    if (modCount == 0) {
      throw new IllegalStateException("failed to replace component of type: " + inExpectedClass);
    }
  }

  /**
   * (POW-name, wi-move-kind) -> adjustment count; starts as an empty mutable table until a setter
   * replaces it with an immutable copy.
   */
  private Table<String, WiMoveKindEnum, Integer> _powWiKindAdjustmentTable = HashBasedTable.create();

  /**
   * (POW-name, wi-move-kind) -> relative post-adjustment time offset
   */
  private Table<String, WiMoveKindEnum, Integer> _powWiKindPostAdjustmentOffsetTable = HashBasedTable.create();

  private IPushRateTimeGeneratorConfigProvider _backing;
  private List<IPushRateTimeGeneratorDataProviderComponent> _dataProviderComponents;

  /**
   * Script path that getSystemConfigProvider loads to build the default backing provider.
   */
  public static final String SYSTEM_CONFIG_PROVIDER_PATH = "extension/system/pushrate/PushRateTimeGeneratorConfigProvider.groovy";



  private static final Logger LOGGER = Logger.getLogger(PushRateTimeGeneratorTestConfigProvider.class);
}
