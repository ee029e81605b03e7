package com.talbero.external.optimization;

import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.context.BeanFactoryKeyEnum;
import com.talbero.optimization.portal.solver.IProblemSolver;
import org.jetbrains.annotations.NotNull;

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
     * Looks a bean up in the named bean factory of the host.
     *
     * @param inFactoryKey the bean factory to look in
     * @param inBeanId the id of the bean
     * @param <T> the type the caller expects
     * @return the bean
     */
    protected <T> T getBean(@NotNull final BeanFactoryKeyEnum inFactoryKey, @NotNull final String inBeanId) {
        return inFactoryKey == BeanFactoryKeyEnum.PORTAL ? PortalApplicationContext.getBean(inBeanId) : Roastery.getBean(inBeanId);
    }

    /**
     * @return the host's persistence API of the current thread
     */
    protected HibernateApi getHibernateApi() {
        return Roastery.getHibernateApi();
    }

    private IProblemSolver _problemSolver;
}
