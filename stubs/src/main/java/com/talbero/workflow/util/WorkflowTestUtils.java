package com.talbero.workflow.util;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.util.BeanFactoryUtil;
import com.talbero.framework.util.InitializationFailure;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.workflow.business.ResourceGroupLoader;
import com.talbero.workflow.business.api.IResources;
import com.talbero.workflow.business.api.IWorkflowManager;
import com.talbero.workflow.business.model.CompiledResource;
import com.talbero.workflow.business.model.Resource;
import com.talbero.workflow.business.model.ResourceGroup;
import com.talbero.workflow.business.model.WorkflowProcessInstance;
import com.talbero.workflow.portal.api.IWorkflowBizFacade;
import org.jetbrains.annotations.NotNull;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the host platform's workflow test helpers: stored workflow artifacts are kept by the persistence
 * stand-in; questions about running processes go to the host's workflow beans.
 */
public final class WorkflowTestUtils {

    private WorkflowTestUtils() {
    }

    /** Loads the resource beans of the bean factory into stored resource groups, as {@link #loadSystemProvidedWorkflows(boolean, boolean)} without a forced reload. */
    public static void loadSystemProvidedWorkflows() {
        loadSystemProvidedWorkflows(true, false);
    }

    /**
     * Loads each database-executed resource bean of the bean factory that is not a test resource into its stored
     * system-provided group; a group already stored is loaded again only when a reload is forced. The first flag is
     * not used by this stand-in.
     *
     * @throws InitializationFailure when a group cannot be loaded
     */
    public static void loadSystemProvidedWorkflows(final boolean inFlag, final boolean inForceReload) {
        UserContext userContext = UserContextUtils.getSystemUserContext();
        ResourceGroupLoader loader = new ResourceGroupLoader();
        for (String beanName : BeanFactoryUtil.beanNamesIncludingAncestors(PortalApplicationContext.getBeanFactory(), IResources.class)) {
            IResources resources = PortalApplicationContext.getBean(beanName);
            if (resources.getExecutionType() != IResources.ExecutionType.DATABASE || resources.isTestResource()) {
                continue;
            }
            if (!inForceReload && ResourceGroup.getSystemResourceGroupByName(resources.getResourceGroupName()) != null) {
                continue;
            }
            try {
                loader.saveResourceGroup(userContext, resources);
            } catch (RuntimeException e) {
                throw new InitializationFailure("cannot load the workflow resources " + beanName, e);
            }
        }
    }

    /** @return a stored group of the name at the scope level, made by the system user, holding the resources */
    @NotNull
    public static ResourceGroup createResourceGroup(@NotNull final String inName, final Long inScopeLevel, @NotNull final List<Resource> inResources) {
        ResourceGroup group = new ResourceGroup(inName, inName, false, UserContextUtils.getSystemUserContext().getUserId(), inScopeLevel);
        group.setResgrpResourcesToGroups(new HashSet<>(inResources));
        HibernateApi.getInstance().save(group);
        return group;
    }

    /** Deletes every stored process record, compiled resource, resource group and resource. */
    public static void deleteAllPersistedWorkflowAndRulesArtifacts() {
        for (String entityName : new String[]{"WorkflowProcessInstance", "CompiledResource", "ResourceGroup", "Resource"}) {
            for (Object entity : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery(entityName))) {
                HibernateApi.getInstance().delete(entity);
            }
        }
    }

    /** Deletes every stored workflow and rule artifact, as {@link #deleteAllPersistedWorkflowAndRulesArtifacts()}; the flag is not used by this stand-in. */
    public static void deleteAllPersistedWorkflowAndRulesArtifacts(final boolean inFlag) {
        deleteAllPersistedWorkflowAndRulesArtifacts();
    }

    /** Deletes the stored compiled resources older than their group's version, and the process records that run them. */
    public static void deleteOldPersistedWorkflowAndRulesArtifacts() {
        for (Object candidate : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("CompiledResource"))) {
            CompiledResource compiled = (CompiledResource) candidate;
            ResourceGroup group = compiled.getCrResourceGroup();
            if (group != null && compiled.getCrVersionNumber() != null && group.getResgrpVersionNumber() != null
                && compiled.getCrVersionNumber() < group.getResgrpVersionNumber()) {
                for (Object instance : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("WorkflowProcessInstance"))) {
                    if (((WorkflowProcessInstance) instance).getWpiCompiledResource() == compiled) {
                        HibernateApi.getInstance().delete(instance);
                    }
                }
                HibernateApi.getInstance().delete(compiled);
            }
        }
    }

    /** Deletes the stored records of the processes with the ids. */
    public static void purgeWorkflows(@NotNull final List<Serializable> inProcessIds) {
        for (Object instance : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("WorkflowProcessInstance"))) {
            if (inProcessIds.contains(((WorkflowProcessInstance) instance).getWpiProcessId())) {
                HibernateApi.getInstance().delete(instance);
            }
        }
    }

    /** Deletes the stored records of all processes. */
    public static void purgeAllWorkflows() {
        for (Object instance : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("WorkflowProcessInstance"))) {
            HibernateApi.getInstance().delete(instance);
        }
    }

    /** Deletes the stored records of all processes, as {@link #purgeAllWorkflows()}. */
    public static void purgeWorkflow(final UserContext inUserContext, final MessageCollector inMessageCollector) {
        purgeAllWorkflows();
    }

    /** @return whether the process with the id is active, as the host's workflow facade answers */
    public static boolean isProcessActive(final UserContext inUserContext, final MessageCollector inMessageCollector, final long inProcessId,
                                          final String inProcessName, final long inEntityGkey, final String inEntityName) {
        IWorkflowBizFacade facade = PortalApplicationContext.getBean("workflowBizFacade");
        return Boolean.TRUE.equals(facade.verifyWorkflowProcessesAreActive(inUserContext, inMessageCollector, Collections.singletonList(inProcessId)));
    }

    /** @return whether the process with the id is complete, as the host's workflow facade answers */
    public static boolean isProcessComplete(final UserContext inUserContext, final MessageCollector inMessageCollector, final long inProcessId,
                                            final String inProcessName, final long inEntityGkey, final String inEntityName) {
        IWorkflowBizFacade facade = PortalApplicationContext.getBean("workflowBizFacade");
        return Boolean.TRUE.equals(facade.verifyWorkflowProcessesAreComplete(inUserContext, inMessageCollector, Collections.singletonList(inProcessId)));
    }

    /** @return whether the process with the id waits for all the named events, as the host's workflow manager answers */
    public static boolean isEventActive(final UserContext inUserContext, final MessageCollector inMessageCollector, final long inProcessId,
                                        final String inProcessName, final long inEntityGkey, final String inEntityName,
                                        @NotNull final Set<String> inEventNames) {
        IWorkflowManager manager = PortalApplicationContext.getBean("workflowManager");
        List<String> active = manager.getActiveEventsForProcess(inProcessId);
        return active != null && active.containsAll(inEventNames);
    }
}
