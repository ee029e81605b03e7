/*
 * Single-WI variant of the WI move filter component; it adds only a log4j logger and inherits all
 * filtering.
 */
package com.talbero.control.business.rtg.reader.singlewi;

import com.talbero.control.business.rtg.reader.RtgWiMoveFilterComponent;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class SingleWiMoveFilterComponent extends RtgWiMoveFilterComponent {

    @SuppressWarnings("UnusedDeclaration")
    private static final Logger LOGGER = LogManager.getLogger(SingleWiMoveFilterComponent.class);
}
