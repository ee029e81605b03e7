package com.talbero.yard.business.decking;

import java.util.Map;

/** Stand-in for the host platform's base data provider of the transfer-zone decker: only what this module calls. */
public interface ITZDeckerBaseDataProvider {

    /** @return the transfer-zone data the context asks for, by option name */
    Map<String, Object> prepareTZData(TransferZoneDeckerSolveContext inContext);
}
