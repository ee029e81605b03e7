package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

import java.util.List;

/** Stand-in for the host platform's JobExecutionOrderEnum atoms: only the values and members this module uses. */
public class JobExecutionOrderEnum extends AtomizedEnum {

    /** The SINGLE atom. */
    public static final JobExecutionOrderEnum SINGLE = new JobExecutionOrderEnum("SINGLE", 0L);
    /** The TWIN_FIRST atom. */
    public static final JobExecutionOrderEnum TWIN_FIRST = new JobExecutionOrderEnum("TWIN_FIRST", 1L);
    /** The TWIN_SECOND atom. */
    public static final JobExecutionOrderEnum TWIN_SECOND = new JobExecutionOrderEnum("TWIN_SECOND", 2L);
    /** The TWIN_BOTH atom. */
    public static final JobExecutionOrderEnum TWIN_BOTH = new JobExecutionOrderEnum("TWIN_BOTH", 3L);

    private final Long _dispatchOrder;

    /**
     * All atoms of this type in the order they are declared.
     *
     * @return the atoms
     */
    @SuppressWarnings("unchecked")
    public static List<JobExecutionOrderEnum> getEnumList() {
        return (List<JobExecutionOrderEnum>) getEnumList(JobExecutionOrderEnum.class);
    }

    /**
     * The execution order that a work instruction's dispatch order stands for.
     *
     * @param inDispatchOrder the dispatch order
     * @return the execution order, or null when none stands for it
     */
    public static JobExecutionOrderEnum convertFrom(final Long inDispatchOrder) {
        if (inDispatchOrder == null) {
            return null;
        }
        for (JobExecutionOrderEnum order : getEnumList()) {
            if (inDispatchOrder.equals(order.convertTo())) {
                return order;
            }
        }
        return null;
    }

    /**
     * The work instruction's dispatch order that stands for this execution order.
     *
     * @return the dispatch order value
     */
    public Long convertTo() {
        return _dispatchOrder;
    }

    private JobExecutionOrderEnum(final String inKey, final Long inDispatchOrder) {
        super(inKey, "atom.JobExecutionOrderEnum." + inKey + ".description", "atom.JobExecutionOrderEnum." + inKey + ".code", "", "", "");
        _dispatchOrder = inDispatchOrder;
    }
}
