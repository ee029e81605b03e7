package com.talbero.control.business.ash.brpriority;

import com.google.common.base.Throwables;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.business.ash.brpriority.reader.IAshPrioritySchedulerDataProviderComponent;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.framework.configuration.Config;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.framework.util.typedkey.TypedMap;
import com.talbero.optimization.portal.solver.IProblemSolver;

import java.io.IOException;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * A {@link IAshBackreachPrioritySchedulerConfigProvider} provider that delegates (where possible) to provided delegate,
 * but allows for on the fly tweaks for use in tests.
 *
 * This provider uses the delegate config provider when the method is not otherwise overridden. Setting
 * to setConsiderBusyShuttle(true) will alter the behavior so that calling shouldConsiderBusyShuttle will return true as well.
 */
public class AshBackreachPrioritySchedulerTestConfigProvider implements IAshBackreachPrioritySchedulerConfigProvider {
    /**
     * This is the only overridable setting. While no value is stored under this key, the delegate
     * decides.
     */
    private static final TypedKey<Boolean> CONSIDER_BUSY_SHUTTLE = TypedKey.booleanKey("CONSIDER_BUSY_SHUTTLE");

    private final TypedMap _overrides = TypedMap.create();

    private IAshBackreachPrioritySchedulerConfigProvider _delegate;
    private List<IAshPrioritySchedulerDataProviderComponent> _dataProviderComponents;

    /**
     * Constructs the {@link IAshBackreachPrioritySchedulerConfigProvider} provider based on the system config provider
     */
    public AshBackreachPrioritySchedulerTestConfigProvider() {
        // This loads the system Groovy config provider, so tests using this constructor depend on
        // that script being present.
        this(getSystemConfigProvider());
    }
    /**
     * Constructs the {@link IAshBackreachPrioritySchedulerConfigProvider} using the  provided {@link IAshBackreachPrioritySchedulerConfigProvider} instance for configuration properties that
     * are not otherwise overridden.
     */
    public AshBackreachPrioritySchedulerTestConfigProvider(IAshBackreachPrioritySchedulerConfigProvider inDelegate) {
        _delegate = inDelegate;
        // The component list is fetched once. replaceComponent calls set on it, so the delegate
        // must return a list that supports set.
        _dataProviderComponents = inDelegate.getDataProviderComponents();
    }

    @Override
    public List<IAshPrioritySchedulerDataProviderComponent> getDataProviderComponents() {
        return _dataProviderComponents;
    }

    @Override
    public boolean shouldConsiderBusyShuttle() {
        // A value stored by setConsiderBusyShuttle wins. Otherwise the delegate is asked on every
        // call, not cached.
        return _overrides.findResourceOptional(CONSIDER_BUSY_SHUTTLE).orElseGet(_delegate::shouldConsiderBusyShuttle);
    }

    @Override
    public boolean shouldPerformWeightValidation() {
        return _delegate.shouldPerformWeightValidation();
    }

    @Override
    public List<CheJobStepStateEnum> getJobStepsEligibleForScheduleToBusy() {
        return _delegate.getJobStepsEligibleForScheduleToBusy();
    }

    @Override
    public TransferLocationEnum getWatersideTzLocation() {
        return _delegate.getWatersideTzLocation();
    }

    @Override
    public IDriveTimeManager getDriveTImeManager() {
        return _delegate.getDriveTImeManager();
    }

    @Override
    public String getConfigValue(String inKey) {
        return _delegate.getConfigValue(inKey);
    }

    @Override
    public String getConfigValue(Config inConfig) {
        return _delegate.getConfigValue(inConfig);
    }

    @Override
    public boolean isTransactionRequired() {
        return _delegate.isTransactionRequired();
    }

    @Override
    public void setProblemSolver(IProblemSolver inProblemSolver) {
        _delegate.setProblemSolver(inProblemSolver);
    }

    @Override
    public IProblemSolver getProblemSolver() {
        return _delegate.getProblemSolver();
    }

    @Nullable
    @Override
    public String getComponentName() {
        return _delegate.getComponentName();
    }

    @Override
    public boolean shouldAdjustBackreachAvailability() {
        // This is always false, whatever the delegate is configured to return.
        return false;
    }


    /**
     * Overrides the should consider busy shuttle flag.
     */
    public void setConsiderBusyShuttle(boolean inConsiderBusyShuttle) {
        _overrides.putValue(CONSIDER_BUSY_SHUTTLE, inConsiderBusyShuttle);
    }

    /**
     * Replaces an existing data provider component with one provided in arguments.  The first argument indicates which component is to be replaced.
     */
    @SuppressWarnings("unchecked")
    public <T extends IAshPrioritySchedulerDataProviderComponent> void replaceComponent(Class<T> inExpectedClass, T inReplacement) {
        // Every element that is an instance of the expected class is replaced, including
        // subclasses, not just the first match.
        ListIterator<IAshPrioritySchedulerDataProviderComponent> it = _dataProviderComponents.listIterator();
        boolean componentReplaced = false;
        while (it.hasNext()) {
            if (inExpectedClass.isInstance(it.next())) {
                it.set(inReplacement);
                LOGGER.info("replaced data provider component " + inExpectedClass + " with " + inReplacement);
                componentReplaced = true;
            }
        }
        // If no element matched, it fails loudly, so a test cannot silently run with the original
        // component.
        if (!componentReplaced) {
            throw new IllegalStateException("failed to replace component of type: " + inExpectedClass);
        }
    }

    /**
     * Returns the config provider as defined by extension/system/ash/brpriority/AshBackreachPrioritySchedulerConfigProvider.groovy
     * If that file is removed or changed in some way, this will need to be modified to reflect.
     */
    public static IAshBackreachPrioritySchedulerConfigProvider getSystemConfigProvider() {
        try {
            return (IAshBackreachPrioritySchedulerConfigProvider) ArgoTestUtil.createGroovyClassInstance("extension/system/ash/brpriority/AshBackreachPrioritySchedulerConfigProvider.groovy");
        } catch (IOException | BizViolation e) {
            // The checked IOException and BizViolation are rethrown unchecked, so callers need no
            // throws clause.
            throw Throwables.propagate(e);
        }
    }

    private static final Logger LOGGER = Logger.getLogger(AshBackreachPrioritySchedulerTestConfigProvider.class);
}
