/*
 * Names three scheduler parameter profiles as string constants: urgent, service and opportunity.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.IIndexableObject;

/**
 * The interface Agv schedule parameter profile.
 */
public interface IAgvSchedulerParameterProfile extends IIndexableObject {

    String URGENT = "Urgent";
    String SERVICE = "Service";
    String OPPORTUNITY= "Opportunity";
}
