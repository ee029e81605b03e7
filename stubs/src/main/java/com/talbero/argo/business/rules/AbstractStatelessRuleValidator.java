package com.talbero.argo.business.rules;

import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IResources;
import com.talbero.workflow.business.model.ResourceGroup;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's base of validators that run a resource group's rules over inserted facts:
 * only what this module calls. A group with no stored rule finds no violation; running stored rules needs the host's
 * rules engine and fails here.
 */
public abstract class AbstractStatelessRuleValidator {

    private IResources _resources;
    private final List<Object> _facts = new ArrayList<>();

    /**
     * @param inResources the resources whose rules the validator runs
     */
    public void setResources(@Nullable final IResources inResources) {
        _resources = inResources;
    }

    /**
     * @return the resources whose rules the validator runs
     */
    @Nullable
    public IResources getResources() {
        return _resources;
    }

    /**
     * Inserts the facts that the next validation runs the rules over.
     *
     * @param inFacts the facts
     */
    public void insertFacts(@NotNull final List<?> inFacts) {
        _facts.addAll(inFacts);
    }

    /**
     * @return the facts inserted so far
     */
    @NotNull
    public List<Object> getFacts() {
        return _facts;
    }

    /**
     * Runs the rules over the inserted facts: where the store holds no compiled rule of the resources' group, no rule
     * can break and there is no violation; running stored rules needs the host's rules engine and fails here.
     *
     * @return the violation the rules found, or null
     */
    @Nullable
    protected BizViolation validate() {
        final ResourceGroup group = _resources == null ? null : getResourceGroupByNameFor(_resources);
        if (group == null || group.getAssociatedCompiledResourceInstances().isEmpty()) {
            return null;
        }
        throw new UnsupportedOperationException("running rules needs the host platform's rules engine");
    }

    /**
     * @param inResources the resources
     * @return the system resource group of the resources' group name
     */
    @Nullable
    public static ResourceGroup getResourceGroupByNameFor(@NotNull final IResources inResources) {
        return ResourceGroup.getSystemResourceGroupByName(inResources.getResourceGroupName());
    }
}
