package com.talbero.external.optimization;

import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.context.BeanFactoryKeyEnum;
import com.talbero.optimization.portal.solver.IProblemSolver;
import org.jetbrains.annotations.NotNull;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the optimisation library's base of the code extensions a problem solver is made of (data provider,
 * solve strategy, configuration provider, status handler): only what this module calls.
 */
public abstract class AbstractOptimizationCallback extends AbstractExtensionCallback {

    /**
     * @return the problem solver this component is wired into, or null before wiring
     */
    public IProblemSolver getProblemSolver() {
        return _problemSolver;
    }

    /**
     * @param inProblemSolver the problem solver this component is wired into
     */
    public void setProblemSolver(final IProblemSolver inProblemSolver) {
        _problemSolver = inProblemSolver;
    }

    /**
     * Looks a bean up: one put in by {@link #overrideBean} first, else in the named bean factory of the host.
     *
     * @param inFactoryKey the bean factory to look in
     * @param inBeanId the id of the bean
     * @param <T> the type the caller expects
     * @return the bean
     */
    @SuppressWarnings("unchecked")
    protected <T> T getBean(@NotNull final BeanFactoryKeyEnum inFactoryKey, @NotNull final String inBeanId) {
        final Map<String, Object> overrides = _beanOverrides.get(inFactoryKey);
        if (overrides != null && overrides.containsKey(inBeanId)) {
            return (T) overrides.get(inBeanId);
        }
        return inFactoryKey == BeanFactoryKeyEnum.PORTAL ? PortalApplicationContext.getBean(inBeanId) : Roastery.getBean(inBeanId);
    }

    /**
     * Replaces, for this component only, the named bean of the given bean factory.
     *
     * @param inFactoryKey the bean factory whose bean is replaced
     * @param inBeanId the id of the bean
     * @param inBean the bean {@link #getBean} returns from now on
     */
    public void overrideBean(@NotNull final BeanFactoryKeyEnum inFactoryKey, @NotNull final String inBeanId, final Object inBean) {
        _beanOverrides.computeIfAbsent(inFactoryKey, k -> new HashMap<>()).put(inBeanId, inBean);
    }

    /**
     * @return the host's persistence API of the current thread
     */
    protected HibernateApi getHibernateApi() {
        return Roastery.getHibernateApi();
    }

    private IProblemSolver _problemSolver;
    private final Map<BeanFactoryKeyEnum, Map<String, Object>> _beanOverrides = new EnumMap<>(BeanFactoryKeyEnum.class);
}
