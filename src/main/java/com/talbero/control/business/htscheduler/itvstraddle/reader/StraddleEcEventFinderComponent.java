/*
 * Specialises the inherited EC event finder for straddles by supplying its own list of event type
 * codes that count as an active work assignment.
 */
package com.talbero.control.business.htscheduler.itvstraddle.reader;

import com.google.common.collect.ImmutableList;
import com.talbero.control.business.htscheduler.reader.EcEventFinderComponent;

import java.util.List;

import org.apache.log4j.Logger;

public class StraddleEcEventFinderComponent extends EcEventFinderComponent {

    @Override
    protected List<String> getActiveWaEcEventTypes() {
        return ImmutableList.of("LTRW", "LTTR", "LARW", "LTAR", "LASH", "LTAS");
    }


    private static final Logger LOGGER = Logger.getLogger(StraddleEcEventFinderComponent.class);
}
