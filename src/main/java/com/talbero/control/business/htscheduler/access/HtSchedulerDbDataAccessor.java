/*
 * Provides the HT scheduler data accessor under a fixed bean id. All its reads are inherited from
 * AbstractHtSchedulerDataAccessor.
 */
package com.talbero.control.business.htscheduler.access;

/**
 * The data accessor of the HT scheduler that reads from the database; it is the accessor used when no yard cache is
 * available.
 */
public class HtSchedulerDbDataAccessor extends AbstractHtSchedulerDataAccessor {
    /**
     * The name string under which this accessor's bean is identified.
     */
    public static final String BEAN_ID="htSchedulerDbDataAccessor";

    /**
     * Holds no state; every read goes to the database.
     */
    public HtSchedulerDbDataAccessor() {
    }
}
