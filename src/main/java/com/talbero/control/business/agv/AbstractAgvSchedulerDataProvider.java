/*
 * Supplies a scheduling solve with its collaborators: a drive time manager, a job step planner, a
 * control action builder and a model configuration reader. Each comes from the problem solver's
 * configuration provider or solve context when present, otherwise from application beans or an
 * extension library whose names subclasses give through the abstract methods. getJobStepPlanner
 * calls getDriveTimeManager, so both follow the same solver-first order.
 */
package com.talbero.control.business.agv;

import com.talbero.argo.ContextHelper;
import com.talbero.control.business.jsm.AhtJobStepProjectionsProvider;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.optimization.agv.IAgvConfigurationProvider;
import com.talbero.control.portal.optimization.agv.IAgvModelConfigurationReader;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.IAgvControlActionBuilder;
import com.talbero.extension.handler.IExtensionContext;
import com.talbero.extension.handler.IExtensionResponse;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.extension.invocation.dynamiccode.IExtensionClassProvider;
import com.talbero.extension.portal.IExtensionService;
import com.talbero.external.framework.EExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.optimization.portal.api.IConfigurationProvider;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.ilog.AbstractIlogSnapshotDataProvider;
import com.talbero.yard.YardPropertyKeys;

import org.apache.log4j.Logger;

public abstract class AbstractAgvSchedulerDataProvider  extends AbstractIlogSnapshotDataProvider {

    /**
     * Uses the injected manager only when a solver exists, its provider is an
     * IAgvConfigurationProvider and the manager is non-null; every other case falls back to the
     * Roastery bean named by getDriveTimeManagerBean.
     */
    public IDriveTimeManager getDriveTimeManager() {
        IProblemSolver problemSolver = getProblemSolver();
        if (problemSolver != null) {
            IConfigurationProvider configProvider = getProblemSolver().getConfigurationProvider();
            if (configProvider instanceof IAgvConfigurationProvider) {
                IDriveTimeManager manager = ((IAgvConfigurationProvider) configProvider).getDriveTimeManager();
                if (manager != null) {
                    return manager;
                }
            }
        }
        // If not injected, get the one specifically for the model being used.
        return (IDriveTimeManager) Roastery.getBean(getDriveTimeManagerBean());
    }

    /**
     * Each call fetches both beans and re-runs init with the given snapshot, after the projections
     * provider has been given the manager chosen by getDriveTimeManager.
     */
    public IAhtJobStepPlanner getJobStepPlanner(AhtProblemSnapshot inSnapshot) {
        IAhtJobStepPlanner jobStepPlanner = (IAhtJobStepPlanner) PortalApplicationContext.getBean(getJobStepPlannerBean());
        AhtJobStepProjectionsProvider agvJobStepProjectionsProvider = (AhtJobStepProjectionsProvider) Roastery.getBean(getJobStepProjectionsProviderBean());
        agvJobStepProjectionsProvider.setDriveTimeManager(getDriveTimeManager());
        jobStepPlanner.init(agvJobStepProjectionsProvider, inSnapshot);
        return jobStepPlanner;
    }

    public IAgvControlActionBuilder getControlActionBuilder(AhtProblemSnapshot inSnapshot) {
        // Any exception from the lookup, the cast or the builder, such as a provider that is not
        // an IAgvConfigurationProvider, is rethrown wrapped in an unchecked RuntimeException.
        try {
            return ((IAgvConfigurationProvider) getProblemSolver().getConfigurationProvider()).getControlActionBuilder(inSnapshot);
        } catch (Exception inE) {
            throw new RuntimeException(inE);
        }
    }

    public IAgvModelConfigurationReader getConfigurationReader() throws Exception {
        // A reader stored in the solve context under OPTIONAL_CONFIGURATION_READER takes
        // precedence over the extension lookup.
        IAgvModelConfigurationReader configurationReader = (IAgvModelConfigurationReader) getProblemSolver().getSolveContext()
                .getProperty("OPTIONAL_CONFIGURATION_READER");
        if (configurationReader != null) {
            return configurationReader;
        }

        IExtensionService<IExtensionContext, EExtensionCallback, IExtensionResponse> extensionService =
                (IExtensionService) PortalApplicationContext.getBean("extensionService");
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        UserContext userContext = ContextHelper.getThreadUserContext();
        // Without a user context on the current thread no extension can be looked up, so the
        // method returns null instead of throwing.
        if (userContext == null) {
            return null;
        }
        // The library is looked up by the subclass-supplied name; if found, its class instance is
        // cast to the reader interface, otherwise a NO_ACTIVE_EXTENSION violation naming the
        // library is thrown.
        IExtension extension = extensionService.findLibraryByName(userContext, mc, getConfigurationReaderLibraryName());
        Object extensionClassInstance = null;
        if (extension != null) {
            IExtensionClassProvider extensionClassProvider = (IExtensionClassProvider) PortalApplicationContext.getBean("extensionClassProvider");
            extensionClassInstance = extensionClassProvider.getExtensionClassInstance(extension);
            return IAgvModelConfigurationReader.class.cast(extensionClassInstance);
        } else {
            throw BizViolation.create(YardPropertyKeys.NO_ACTIVE_EXTENSION, null, getConfigurationReaderLibraryName());
        }
    }

    /**
     * Name of the extension library searched when the solve context holds no reader.
     */
    public abstract String getConfigurationReaderLibraryName();

    /**
     * Bean names resolved by getJobStepPlanner and getDriveTimeManager; each must name a bean of
     * the matching type or the casts there fail.
     */
    public abstract String getJobStepPlannerBean();

    public abstract String getJobStepProjectionsProviderBean();

    public abstract String getDriveTimeManagerBean();

    private static final Logger LOGGER = Logger.getLogger(AbstractAgvSchedulerDataProvider.class);

}
