package com.talbero.argo.business.api;

import com.talbero.argo.business.atoms.BizRoleEnum;
import com.talbero.argo.business.reference.ScopedBizUnit;

import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's business unit manager: only what this module calls. */
public interface IBizUnitManager {
    /** Finds the business unit of the id and role, creating it when missing. */
    @NotNull
    ScopedBizUnit findOrCreateScopedBizUnit(@NotNull String inId, @NotNull BizRoleEnum inRole);
}
