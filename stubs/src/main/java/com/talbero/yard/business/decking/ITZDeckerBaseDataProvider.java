package com.talbero.yard.business.decking;

import com.talbero.optimization.portal.queueing.QueueingModel;
import java.util.Map;

/** Stand-in for the host platform's base data provider of the transfer-zone decker: only what this module calls. */
public interface ITZDeckerBaseDataProvider {

    /** @return the transfer-zone data the context asks for, by option name */
    Map<String, Object> prepareTZData(TransferZoneDeckerSolveContext inContext);

    /** Drops the servers of the queueing model that can no longer take jobs. */
    void invalidateServers(QueueingModel inModel);

    /** Sorts the servers of the queueing model by their external score. */
    void sortServersByExternalScore(QueueingModel inModel);
}
