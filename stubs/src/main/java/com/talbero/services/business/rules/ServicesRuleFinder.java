package com.talbero.services.business.rules;

import com.talbero.argo.business.atoms.LogicalEntityEnum;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/** Stand-in for the host platform's service rule finder bean: only what this module calls. */
public class ServicesRuleFinder {

    /** @return the active rules whose flag type applies to the entity kind */
    @NotNull
    public Collection<ServiceRule> findActiveServiceRulesForEntityType(@NotNull final LogicalEntityEnum inEntityType) {
        return ServiceRule.findActiveServiceRulesForEntityType(inEntityType);
    }
}
