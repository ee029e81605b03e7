/*
 * Wraps a scheduler configuration provider so tests can override some of its settings.
 * Construction either loads a Groovy provider chosen by scheduler type or takes one passed in. It
 * then reads selected values from it into fields, which the setters can replace; every other
 * getter forwards to the wrapped provider on each call. Some forwarding getters cast the wrapped
 * provider to IAgvConfigurationProvider or AbstractIlogSnapshotConfigurationProvider, so they fail
 * with ClassCastException if it is not one. Setters only affect getter calls made after them.
 */
package com.talbero.control.portal.optimization.agv;

import com.google.common.base.Throwables;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.business.agv.IAgvMaxPmModifier;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.optimization.agv.calculators.IAhtInputCalculator;
import com.talbero.control.portal.optimization.agv.calculators.IAhtSolutionCalculator;
import com.talbero.control.portal.optimization.agv.calculators.advanced.IAgvInputCalculatorBuilder;
import com.talbero.control.portal.optimization.agv.calculators.advanced.IAgvSolutionProcessor;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtDispatchToBusyConfiguration;
import com.talbero.control.portal.optimization.agv.snapshot.IAgvControlActionBuilder;
import com.talbero.control.portal.optimization.agv.snapshot.IAhtProblemSnapshot;
import com.talbero.control.portal.optimization.autoshuttle.IAutoShuttleSchedulerConfigurationProvider;
import com.talbero.framework.configuration.Config;
import com.talbero.optimization.portal.api.ilog.IIlogSolverSetting;
import com.talbero.optimization.portal.api.ilog.ISnapshotCalculatorSetting;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.ilog.AbstractIlogSnapshotConfigurationProvider;
import com.talbero.optimization.portal.solver.ilog.IlogConfig;
import com.talbero.optimization.portal.solver.ilog.IlogSolverType;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/**
 * Configuration provider to use in scenario and integration tests. It uses the supplied IAhtSchedulerConfigurationProvider instance,
 * and it allows the use of a user's instance of an IAhtSchedulerConfigurationProvider (from groovy or custom jars) to be replaced
 * with a user's supplied instance with modified parameters.
 */
@SuppressWarnings(
{
        "rawtypes", "unchecked", "unused"
})

public class AgvTestConfigurationProvider implements IAgvConfigurationProvider, IAutoShuttleSchedulerConfigurationProvider
{
  // Source for every value not held in the fields below; set once and never replaced.
  private final IAhtSchedulerConfigurationProvider _configurationProvider;

  // Non-null only for AGV_ADVANCED or after setControlActionFunction; otherwise
  // getControlActionBuilder has nothing to apply.
  private Function<IAhtProblemSnapshot, IAgvControlActionBuilder> _controlActionFunction;

  private List<IAgvInputCalculatorBuilder> _inputCalculatorBuilders;

  // These three keep -1 unless the wrapped provider is an
  // IAutoShuttleSchedulerConfigurationProvider or a setter changes them; the push rate offset has
  // no setter here.
  private int _defaultPushRateOffsetForLoad = -1;
  private int _defaultOccupiedBackreachLanes = -1;
  private int _defaultAvailableBackreachLanes = -1;

  // Boxed so that null can mean "not decided yet"; getUsePushrateOffset fills it lazily from the
  // wrapped provider unless setUsePushRateOffset ran first.
  private Boolean _usePushRateOffset;
  // Never read from the wrapped provider; it stays false until setUsePushRate is called.
  private boolean _usePushRate;

  private boolean _completeCurrentWqFirst;

  private int _lastCraneAccessThreshold;

  // Zero unless the type is AGV_ADVANCED or setActiveZoneNoDispatchPenalty is called.
  private double _activeZoneNoDispatchPenalty;

  private boolean _strictSequencingEnabled;

  // Null for types other than AGV_ADVANCED unless setDriveTimeManager supplies one.
  private IDriveTimeManager _driveTimeManager;

  // When still null, getMaxPmModifier asks the wrapped provider on every call instead.
  private IAgvMaxPmModifier _maxPmMultiplier;
  
  private IAhtDispatchToBusyConfiguration _dispatchToBusyConfiguration;

  // Per-test overrides keyed by period string and move kind; starts empty and is filled only by
  // setPeriodDuration.
  private Table<String, String, Integer> _tableOfPeriods = HashBasedTable.create();

  // Any type other than AGV_ADVANCED or ASH_ADVANCED, including null (equals(null) is false), gets
  // the basic AGV script.
  public static IAhtSchedulerConfigurationProvider getConfigProvider(AhtSchedulerTypeEnum inProblemType)
  {
    IAhtSchedulerConfigurationProvider thisConfigurationProvider;

    try
    {
      if (AhtSchedulerTypeEnum.AGV_ADVANCED.equals(inProblemType))
      {
        thisConfigurationProvider = (IAhtSchedulerConfigurationProvider)
                ArgoTestUtil.createGroovyClassInstance("extension/system/agv/advanced/AgvSchedulerAdvancedConfigProvider.groovy");
      }
      else if (AhtSchedulerTypeEnum.ASH_ADVANCED.equals(inProblemType))
      {
        thisConfigurationProvider = (IAhtSchedulerConfigurationProvider) ArgoTestUtil.createGroovyClassInstance("extension/system/ash/advanced/AshSchedulerAdvancedConfigProvider.groovy");
      }

      else
      {
        thisConfigurationProvider = (IAhtSchedulerConfigurationProvider) ArgoTestUtil.createGroovyClassInstance("extension/system/agv/basic/AgvSchedulerBasicConfigProvider.groovy");
      }
    }
    catch (Exception e)
    {
      // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked ones in a
      // RuntimeException, so callers never see a checked exception.
      throw Throwables.propagate(e);
    }
    return thisConfigurationProvider;
  }

  public AgvTestConfigurationProvider(AhtSchedulerTypeEnum inProblemType)
  {
    this(getConfigProvider(inProblemType), inProblemType);
  }

  // For AGV_ADVANCED the wrapped provider must implement IAgvConfigurationProvider, or the casts
  // below throw ClassCastException; the auto-shuttle block is guarded by instanceof instead, so it
  // is simply skipped for other providers.
  public AgvTestConfigurationProvider(IAhtSchedulerConfigurationProvider inConfigurationProvider, AhtSchedulerTypeEnum inProblemType)
  {
    _configurationProvider = inConfigurationProvider;
    if (AhtSchedulerTypeEnum.AGV_ADVANCED.equals(inProblemType))
    {
      _controlActionFunction = ((IAgvConfigurationProvider) _configurationProvider)::getControlActionBuilder;
      _inputCalculatorBuilders = ((IAgvConfigurationProvider) _configurationProvider).getInputCalculatorBuilders();
      _driveTimeManager = ((IAgvConfigurationProvider) _configurationProvider).getDriveTimeManager();
      _activeZoneNoDispatchPenalty = ((IAgvConfigurationProvider) _configurationProvider).getActiveZoneNoDispatchPenalty();
      _maxPmMultiplier = ((IAgvConfigurationProvider) _configurationProvider).getMaxPmModifier();
    }
    if (inConfigurationProvider instanceof IAutoShuttleSchedulerConfigurationProvider)
    {
      IAutoShuttleSchedulerConfigurationProvider ashConfigProvider = (IAutoShuttleSchedulerConfigurationProvider) inConfigurationProvider;
      _defaultPushRateOffsetForLoad = ashConfigProvider.getDefaultPushRateOffsetForLoad();
      _defaultAvailableBackreachLanes = ashConfigProvider.getDefaultAvailableBackreachLaneCount();
      _defaultOccupiedBackreachLanes = ashConfigProvider.getDefaultOccupiedBackreachLaneCount();
      _strictSequencingEnabled = ashConfigProvider.isStrictSequencingEnabledForLoadMoves();
    }
    // These three are read for every scheduler type, so later overrides start from the wrapped
    // provider's values.
    _lastCraneAccessThreshold = _configurationProvider.getLastQuayAccessTimeThresholdInMinutes();
    _completeCurrentWqFirst = _configurationProvider.getCompleteCurrentWqBeforeStartingNext();
    _dispatchToBusyConfiguration = _configurationProvider.getDispatchToBusyConfiguration();
  }

  @Override
  public void setProblemSolver(IProblemSolver inProblemSolver)
  {
    _configurationProvider.setProblemSolver(inProblemSolver);
  }

  @Override
  public IDriveTimeManager getDriveTimeManager()
  {
    return _driveTimeManager;
  }

  @Override
  public long getDefaultMaxPm()
  {
    return _configurationProvider.getDefaultMaxPm();
  }

  @Override
  public boolean getCompleteCurrentWqBeforeStartingNext()
  {
    return _completeCurrentWqFirst;
  }

  @Override
  public boolean isStrictSequencingEnabledForLoadMoves()
  {
    return _strictSequencingEnabled;
  }

  // Returns the modifier captured at construction or set later; otherwise it delegates.
  @Override
  public IAgvMaxPmModifier getMaxPmModifier()
  {
    if (_maxPmMultiplier != null)
    {
      return _maxPmMultiplier;
    }
    return _configurationProvider.getMaxPmModifier();
  }

  // True only when push rate was switched on here and the offset is off; e.g. setUsePushRate(true)
  // with the offset left null and the wrapped provider answering true gives false.
  @Override
  public boolean usePushRateForCraneEmt()
  {
    return _usePushRate && !getUsePushrateOffset();
  }

  @Override
  public double getPushRateFactor()
  {
    return _configurationProvider.getPushRateFactor();
  }

  @Override
  public int getLastQuayAccessTimeThresholdInMinutes()
  {
    return _lastCraneAccessThreshold;
  }

  @Override
  public List<IAgvInputCalculatorBuilder> getInputCalculatorBuilders()
  {
    return _inputCalculatorBuilders;
  }

  @Override
  public IProblemSolver getProblemSolver()
  {
    return _configurationProvider.getProblemSolver();
  }

  @Override
  public String getConfigValue(String inKey)
  {
    return _configurationProvider.getConfigValue(inKey);
  }

  @Override
  public boolean isTransactionRequired()
  {
    return _configurationProvider.isTransactionRequired();
  }

  @Override
  public IAgvControlActionBuilder getControlActionBuilder(IAhtProblemSnapshot inSnapshot)
  {
    return _controlActionFunction.apply(inSnapshot);
  }

  @Nullable
  @Override
  public String getComponentName()
  {
    return _configurationProvider.getComponentName();
  }

  @Override
  public String getConfigValue(Config inConfig)
  {
    return _configurationProvider.getConfigValue(inConfig);
  }

  // Casts on each call rather than caching, so a wrapped provider that is not an
  // IAgvConfigurationProvider fails only when this is called.
  @Override
  public IAgvSolutionProcessor getSolutionProcessor()
  {
    return ((IAgvConfigurationProvider) _configurationProvider).getSolutionProcessor();
  }

  @Override
  public double getTwinDeferralLatencyMultiplier()
  {
    return ((IAgvConfigurationProvider) _configurationProvider).getTwinDeferralLatencyMultiplier();
  }

  @Override
  public double getZoneDispatchOverPenalty()
  {
    return ((IAgvConfigurationProvider) _configurationProvider).getZoneDispatchOverPenalty();
  }

  @Override
  public double getZoneDispatchUnderPenalty()
  {
    return ((IAgvConfigurationProvider) _configurationProvider).getZoneDispatchUnderPenalty();
  }

  @Override
  public double getActiveZoneNoDispatchPenalty()
  {
    return _activeZoneNoDispatchPenalty;
  }

  // This and the other AbstractIlogSnapshotConfigurationProvider getters pass through without
  // override and throw ClassCastException for other provider kinds.
  public String getConfigValue(IlogConfig inConfig)
  {
    return ((AbstractIlogSnapshotConfigurationProvider) _configurationProvider).getConfigValue(inConfig);
  }

  @Nullable
  public IlogSolverType getIlogSolverType()
  {
    return ((AbstractIlogSnapshotConfigurationProvider) _configurationProvider).getIlogSolverType();
  }

  @Nullable
  public Collection<IIlogSolverSetting> getIlogSolverSettings()
  {
    return ((AbstractIlogSnapshotConfigurationProvider) _configurationProvider).getIlogSolverSettings();
  }

  public boolean isModelLoggingEnabled()
  {
    return ((AbstractIlogSnapshotConfigurationProvider) _configurationProvider).isModelLoggingEnabled();
  }


  @Override
  public int getDefaultAvailableBackreachLaneCount()
  {
    return _defaultAvailableBackreachLanes;
  }

  @Override
  public int getDefaultOccupiedBackreachLaneCount()
  {
    return _defaultOccupiedBackreachLanes;
  }

  @Override
  public int getDefaultPushRateOffsetForLoad()
  {
    return _defaultPushRateOffsetForLoad;
  }

  // Returns the threshold it was given.
  public int setLastQuayAccessTimeThresholdInMinutes(int inThreshold)
  {
    _lastCraneAccessThreshold = inThreshold;
    return inThreshold;
  }

  public void setDriveTimeManager(IDriveTimeManager inDriveTimeManager)
  {
    _driveTimeManager = inDriveTimeManager;
  }

  public void setControlActionFunction(Function<IAhtProblemSnapshot, IAgvControlActionBuilder> inFunction)
  {
    _controlActionFunction = inFunction;
  }

  // Replaces every element that is an instance of the given type, subclasses included, not just
  // the first one. For example, [A, B, A2] where A2 extends A becomes [new, B, new] for type A.
  // The list obtained at construction is changed in place through ListIterator.set, so it must
  // support set, and it must not be null. Throws a RuntimeException if no element matched.
  public <T extends IAgvInputCalculatorBuilder> void replaceInputCalculator(Class<T> inBuilderType, T inCalcultoreBuilder)
  {
    ListIterator<IAgvInputCalculatorBuilder> it = _inputCalculatorBuilders.listIterator();
    boolean isReplaced = false;
    while (it.hasNext())
    {
      if (inBuilderType.isInstance(it.next()))
      {
        it.set(inCalcultoreBuilder);
        isReplaced = true;
      }
    }
    if (!isReplaced)
    {
      throw new RuntimeException("No calculator builder found of type : " + inBuilderType.getName());
    }
  }

  @Nullable
  public Collection<ISnapshotCalculatorSetting> getCalculatorSettings()
  {
    return ((AbstractIlogSnapshotConfigurationProvider) _configurationProvider).getCalculatorSettings();
  }

  @Nullable
  public SortedMap<Integer, Set<ISnapshotCalculatorSetting>> getInputCalculatorSettingsMap()
  {
    return ((AbstractIlogSnapshotConfigurationProvider) _configurationProvider).getInputCalculatorSettingsMap();
  }

  @Nullable
  public SortedMap<Integer, Set<ISnapshotCalculatorSetting>> getConfigurationCalculatorSettingsMap()
  {
    return ((AbstractIlogSnapshotConfigurationProvider) _configurationProvider).getConfigurationCalculatorSettingsMap();
  }

  @Nullable
  public SortedMap<Integer, Set<ISnapshotCalculatorSetting>> getSolutionCalculatorSettingsMap()
  {
    return ((AbstractIlogSnapshotConfigurationProvider) _configurationProvider).getSolutionCalculatorSettingsMap();
  }

  // An override in the table wins; otherwise the wrapped provider answers, so overriding one
  // period and move kind leaves all other pairs unchanged.
  @Override
  public int getPeriodDuration(String inPeriodString, String inMoveKindString)
  {
    if (_tableOfPeriods.get(inPeriodString, inMoveKindString) != null)
    {
      return _tableOfPeriods.get(inPeriodString, inMoveKindString);
    }
    return _configurationProvider.getPeriodDuration(inPeriodString, inMoveKindString);
  }

  // Both halves go through getPeriodDuration, so overrides apply to each separately; e.g. Imminent
  // overridden to 5 with Planned still 10 in the wrapped provider gives 15.
  @Override
  public int getTotalPeriodDurationForMoveKind(String inMoveKindString)
  {
    return getPeriodDuration("Imminent", inMoveKindString) + getPeriodDuration(
        "Planned", inMoveKindString);
  }
  
  // A null here, whether from the wrapped provider at construction or from the setter, falls back
  // to asking the wrapped provider again.
  @Override
  public IAhtDispatchToBusyConfiguration getDispatchToBusyConfiguration()
  {
    if (_dispatchToBusyConfiguration != null)
    {
      return _dispatchToBusyConfiguration;
    }
    return _configurationProvider.getDispatchToBusyConfiguration();
  }

  // Putting the same period and move kind again replaces the earlier duration.
  public void setPeriodDuration(String inPeriodString, String inMoveKindString, int inDuration)
  {
    _tableOfPeriods.put(inPeriodString, inMoveKindString, inDuration);
  }

  @Override
  public List<IAhtInputCalculator> getInputCalculators()
  {
    return _configurationProvider.getInputCalculators();
  }

  @Override
  public List<IAhtSolutionCalculator> getSolutionCalculators()
  {
    return _configurationProvider.getSolutionCalculators();
  }

  /**
   * Sets whether PushRate is to be used in crane EMT calculation.
   */
  public void setUsePushRate(boolean inUsePushRate)
  {
    _usePushRate = inUsePushRate;
  }

  public void setUsePushRateOffset(boolean inUsePushRateOffset)
  {
    _usePushRateOffset = inUsePushRateOffset;
  }
  // After the first read the wrapped provider's answer is cached, so later changes in it are not
  // seen; setUsePushRateOffset replaces the cached value at any time.
  @Override
  public boolean getUsePushrateOffset()
  {
    if(_usePushRateOffset == null)
    {
      _usePushRateOffset = _configurationProvider.getUsePushrateOffset();
    }
    return _usePushRateOffset;
  }

  // Replaces the value read from the wrapped provider at construction.
  public void setCompleteCurrentWqBeforeStartingNext(boolean inCompleteCurrentWqFirst)
  {
    _completeCurrentWqFirst = inCompleteCurrentWqFirst;
  }

  public void setStrictSequencingEnabled(boolean inStrictSequencingEnabled)
  {
    _strictSequencingEnabled = inStrictSequencingEnabled;
  }

  public void setActiveZoneNoDispatchPenalty(double inActiveZoneNoDispatchPenalty)
  {
    _activeZoneNoDispatchPenalty = inActiveZoneNoDispatchPenalty;
  }

  // Passing null restores delegation to the wrapped provider in getDispatchToBusyConfiguration.
  public void setDispatchToBusyConfiguration(IAhtDispatchToBusyConfiguration inAhtDispatchToBusyConfiguration)
  {
    _dispatchToBusyConfiguration = inAhtDispatchToBusyConfiguration;
  }

  // Replaces either the value read from an auto-shuttle provider or the -1 default.
  public void setDefaultOccupiedBackreachLanes(int inDefaultOccupiedBackreachLanes)
  {
    _defaultOccupiedBackreachLanes = inDefaultOccupiedBackreachLanes;
  }

  public void setDefaultAvailableBackreachLanes(int inDefaultAvailableBackreachLanes)
  {
    _defaultAvailableBackreachLanes = inDefaultAvailableBackreachLanes;
  }
}
