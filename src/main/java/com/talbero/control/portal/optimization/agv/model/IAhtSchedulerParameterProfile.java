package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.IIndexableObject;

/**
 * A profile of scheduler parameters. The names declared here are the valid ones.
 */
public interface IAhtSchedulerParameterProfile extends IIndexableObject {

    /** Urgent work. */
    String URGENT = "Urgent";
    /** Work to be serviced. */
    String SERVICE = "Service";
    /** Work done when the opportunity arises. */
    String OPPORTUNITY = "Opportunity";
}
