package com.talbero.argo.business.api;

import com.talbero.argo.business.atoms.JobExecutionOrderEnum;

import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's base of the job execution order enum: only what this module calls. */
public abstract class AbstractJobExecutionOrderEnum {
    /** The execution order that the work instruction's dispatch order stands for; null when none does. */
    @Nullable
    public static JobExecutionOrderEnum convertFrom(@Nullable final Long inDispatchOrder) {
        if (inDispatchOrder == null) {
            return null;
        }
        for (final JobExecutionOrderEnum order : JobExecutionOrderEnum.getEnumList()) {
            if (inDispatchOrder.equals(order.convertTo())) {
                return order;
            }
        }
        return null;
    }
}
