/*
 * Defines the contract for each model reader step: isEnabled decides whether a step applies to a
 * context, and run performs the step against the shared context. The constants are the component
 * ids assigned to candidate moves.
 */
package com.talbero.control.portal.optimization.asc.reader;

import com.talbero.framework.util.BizViolation;

/**
 * Base interface for all model reader components.
 */
public interface IAscModelReaderComponent {


    public static final String ROAD_MOVE_COMPONENT_ID = "ROAD_MOVE_COMPONENT";


    public static final String AGV_MOVE_COMPONENT_ID = "AGV_MOVE_COMPONENT";


    public static final String UTR_MOVE_COMPONENT_ID = "UTR_MOVE_COMPONENT_ID";


    public static final String INTRASTACK_MOVE_COMPONENT_ID = "INTRASTACK_MOVE_COMPONENT_ID";


    public static final String ONGOING_MOVE_COMPONENT_ID = "ONGOING_MOVE_COMPONENT_ID";


    void run(IAscModelReaderContext inContext) throws BizViolation;


    /**
     * AscWorkQueueSequenceComponent, for example, returns this value from the configuration
     * provider.
     */
    boolean isEnabled(IAscModelReaderContext inContext);

}
