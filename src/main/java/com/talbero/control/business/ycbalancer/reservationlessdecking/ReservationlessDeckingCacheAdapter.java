/*
 * Stores and reloads reservationless decking slot choices as one named JSON resource, through the
 * JSON resource manager bean. writeResultsToCache turns a map of wiGkey to chosen binGkey into the
 * results object and creates or updates the record. readRdResultsFromCache fetches the record with
 * that same name and returns it only when isCacheStale finds it recent enough. The write and the
 * read are linked only by the shared resource name.
 */
package com.talbero.control.business.ycbalancer.reservationlessdecking;

import com.talbero.argo.business.api.IJsonResourceManager;
import com.talbero.argo.business.json.JsonResource;
import com.talbero.framework.util.context.BeanFactoryKeyEnum;
import com.talbero.framework.util.resolver.N4Resolver;

import java.util.Date;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;

/**
 * Class meant for providing the soft coupling and isolation for cache I/O operations for Reservationless Decking JSON resource
 * results.
 */
public class ReservationlessDeckingCacheAdapter implements N4Resolver {

    private final static Logger LOGGER = Logger.getLogger(ReservationlessDeckingCacheAdapter.class);

    /**
     * Fixed resource name used by both the write and the read, so each write targets the same
     * record that the read looks up.
     */
    public static final String YCB_RD_RESULTS = "ycbPredictedInboundMoveSlotChoices";

    public void writeResultsToCache(final Map<Long, Long> inWiGkeyChosenBinGkeyMap) {
        final PredictedInboundMoveSlotChoices resultsPojo = new PredictedInboundMoveSlotChoices();
        // Adds one choice per map entry. An empty map still produces an empty results object, and
        // that object is saved.
        inWiGkeyChosenBinGkeyMap.forEach((inKey, inValue) ->
                        resultsPojo.addOneResponse(new PredictedInboundMoveSlotChoice(inKey, inValue))
        );

        final IJsonResourceManager jsonManager =
                (IJsonResourceManager) getBean(BeanFactoryKeyEnum.ROASTERY, "jsonResourceManager");
        final JsonResource<PredictedInboundMoveSlotChoices> rdResultsJson = jsonManager.createOrUpdate(resultsPojo, YCB_RD_RESULTS);

        // The guard avoids building the JSON string when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Saved Reservationless Decking results JSON: " + rdResultsJson.getJsonString());
        }
    }

    public Optional<PredictedInboundMoveSlotChoices> readRdResultsFromCache(final long inStaleThresholdSeconds) {
        final IJsonResourceManager jsonManager =
                (IJsonResourceManager) getBean(BeanFactoryKeyEnum.ROASTERY, "jsonResourceManager");
        Optional<JsonResource<PredictedInboundMoveSlotChoices>> rdResultsJsonOpt =
                jsonManager.findByName(PredictedInboundMoveSlotChoices.class, YCB_RD_RESULTS);
        if (!rdResultsJsonOpt.isPresent()) {
            LOGGER.debug(YCB_RD_RESULTS + " JSON Resource record was not found in N4 DB.");
            return Optional.empty();
        }
        // A missing record and a stale record both return an empty Optional, so callers can tell
        // them apart only from the debug log.
        if (isCacheStale(inStaleThresholdSeconds, rdResultsJsonOpt.get())) {
            LOGGER.debug(YCB_RD_RESULTS + " JSON Resource record was ignored due to age. Greater than " + inStaleThresholdSeconds + " seconds old.");
            return Optional.empty();
        }
        return rdResultsJsonOpt.get().getPojoSafe();
    }

    /**
     * Measures age from the last change time, or from the creation time when the record has never
     * been changed. Example with a threshold of 10 s: a record changed 20 s ago is 20000 ms old,
     * which is earlier than now minus 10000 ms, so it is stale. A record changed just now is
     * fresh. A threshold of 0 marks any record stale once its timestamp is earlier than the
     * current millisecond.
     */
    protected boolean isCacheStale(long inStaleThresholdSeconds, JsonResource<PredictedInboundMoveSlotChoices> inRdResultsJson) {
        Date created = inRdResultsJson.getJsonresCreated();
        Date changed = inRdResultsJson.getJsonresChanged();
        if (changed == null) {
            return created.getTime() < (new Date().getTime() - (inStaleThresholdSeconds * 1000));
        } else {
            return changed.getTime() < (new Date().getTime() - (inStaleThresholdSeconds * 1000));
        }
    }

}
