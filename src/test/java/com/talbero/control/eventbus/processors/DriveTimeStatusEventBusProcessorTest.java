/*
 * Drives the drive-time status processor through a one-processor bus on a module started once for
 * the whole class, then reads results back through DriveTimeCacheAccessor's static lookups. Each
 * test publishes a yard-keyed event whose matrix is a list of from/to/time maps. It then checks
 * the per-yard waterside cache and the waterside and quayside status flags. The module, processor
 * and caches live for the whole class, so every test uses its own yard key; otherwise entries and
 * statuses left by one test could satisfy another test's assertions.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.host.ModuleStart;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Drive-time matrix updates published on a bus with the processor registered as the module's start does. */
public class DriveTimeStatusEventBusProcessorTest {

    private static ModuleStart _start;
    private static ProcessorBus _bus;

    @BeforeClass
    public static void startModule() throws Exception {
        System.setProperty(ModuleStart.PORT_PROPERTY, "0");
        _start = ModuleStart.start();
        // The processor is created once here and reused, so its state and the caches it fills
        // carry across the tests of this class.
        _bus = new ProcessorBus(DriveTimeStatusEventBusProcessor.class);
    }

    @AfterClass
    public static void stopModule() {
        _start.stop();
    }

    @Test
    public void matrixUpdateFillsWatersideCacheAndMarksBothCachesReady() {
        final Long yard = 7101L;
        // Two entries for one yard: TPA to TPB takes 12.0 and the reverse takes 14.0. An empty
        // collector shows the processor reported nothing.
        final MessageCollector collector = _bus.publish(event(yard, matrix(entry("TPA", "TPB", 12.0), entry("TPB", "TPA", 14.0))));

        assertTrue(collector.getMessages().isEmpty());
        assertEquals(12.0, DriveTimeCacheAccessor.getWatersideDriveDataFromCache(yard, "TPA", "TPB"));
        assertEquals(14.0, DriveTimeCacheAccessor.getWatersideDriveDataFromCache(yard, "TPB", "TPA"));
        // One valid matrix marks the quayside cache ready as well, although the matrix holds no
        // quayside entries.
        assertEquals(DriveTimeCacheAccessor.CacheStatus.READY, status(yard, DriveTimeCacheAccessor.WATERSIDE_CACHE_NAME));
        assertEquals(DriveTimeCacheAccessor.CacheStatus.READY, status(yard, DriveTimeCacheAccessor.QUAYSIDE_CACHE_NAME));
    }

    /** A malformed entry is skipped and the others still written; a malformed matrix writes nothing and marks nothing. */
    @Test
    public void malformedEntriesAreSkippedAndMalformedMatrixChangesNothing() {
        final Long yard = 7102L;
        // Of these three entries, the first has no destination and the second has an Integer time
        // rather than a Double. Only TPC to TPA with 9.0 is stored, which gives a cache size of 1.
        _bus.publish(event(yard, matrix(entry("TPA", null, 5.0), entry("TPA", "TPC", 7), entry("TPC", "TPA", 9.0))));
        assertNull(DriveTimeCacheAccessor.getWatersideDriveDataFromCache(yard, "TPA", "TPC"));
        assertEquals(9.0, DriveTimeCacheAccessor.getWatersideDriveDataFromCache(yard, "TPC", "TPA"));
        assertEquals(1, DriveTimeCacheAccessor.getWatersideDriveDataCacheSize(yard));

        final Long otherYard = 7103L;
        // A String in place of the list is a malformed matrix. The size stays 0 and no status is
        // set at all, so the status lookup gives null rather than a not-ready value.
        _bus.publish(event(otherYard, "TPA,TPB,12"));
        assertEquals(0, DriveTimeCacheAccessor.getWatersideDriveDataCacheSize(otherYard));
        assertNull(status(otherYard, DriveTimeCacheAccessor.WATERSIDE_CACHE_NAME));
    }

    /** Without a yard the processor reports a SEVERE processing error; with ECI processing off it is not reached. */
    @Test
    public void missingYardIsReportedAndDisabledEciProcessingSkipsTheProcessor() {
        // The yard field is null here, and a SEVERE count of exactly 1 shows the missing yard is
        // reported once.
        final MessageCollector collector = _bus.publish(event(null, matrix(entry("TPA", "TPB", 1.0))));
        assertEquals(1, collector.getMessages(MessageLevel.SEVERE).size());
        assertTrue(collector.containsMessage(ControlPropertyKeys.ECI_PROCESSING_ERROR));
        // nothing is marked ready (a yard-less update would be keyed by the yard "null")
        assertNull(status("null", DriveTimeCacheAccessor.WATERSIDE_CACHE_NAME));

        // The ECI configuration belongs to the whole started module, so it is switched back on in
        // finally. Without that, later tests in this class would also run with processing off.
        EciConfigurationHelper.getEciConfiguration().disableEciEventBusProcessing();
        try {
            final Long yard = 7104L;
            // With processing off, a fresh yard gets no messages, no status and no cache entries.
            assertTrue(_bus.publish(event(yard, matrix(entry("TPA", "TPB", 1.0)))).getMessages().isEmpty());
            assertNull(status(yard, DriveTimeCacheAccessor.WATERSIDE_CACHE_NAME));
            assertEquals(0, DriveTimeCacheAccessor.getWatersideDriveDataCacheSize(yard));
        } finally {
            EciConfigurationHelper.getEciConfiguration().enableEciEventBusProcessing();
        }
    }

    /**
     * Takes a Serializable so a test can look up the String yard key "null" as well as Long yard
     * gkeys.
     */
    private static DriveTimeCacheAccessor.CacheStatus status(final Serializable inYard, final String inCacheName) {
        return DriveTimeCacheAccessor.getDriveDataCacheStatus(inYard, inCacheName);
    }

    @SafeVarargs
    private static ArrayList<Map<MetafieldId, Object>> matrix(final Map<MetafieldId, Object>... inEntries) {
        final ArrayList<Map<MetafieldId, Object>> matrix = new ArrayList<>();
        for (Map<MetafieldId, Object> entry : inEntries) {
            matrix.add(entry);
        }
        return matrix;
    }

    private static Map<MetafieldId, Object> entry(final String inFrom, final String inTo, final Object inTime) {
        final Map<MetafieldId, Object> entry = new HashMap<>();
        entry.put(EciBizMetafield.ECI_DRIVE_TIME_STATUS_FROM_TP_ID, inFrom);
        entry.put(EciBizMetafield.ECI_DRIVE_TIME_STATUS_TO_TP_ID, inTo);
        // The cast lets a test pass either an Integer or a Double time, so the processor's check
        // on the time's type is exercised.
        entry.put(EciBizMetafield.ECI_DRIVE_TIME_STATUS_TIME, (Serializable) inTime);
        return entry;
    }

    private static BaseBusEvent event(final Long inYard, final Serializable inMatrix) {
        final Map<MetafieldId, Serializable> fields = new HashMap<>();
        // A null yard is stored as a null value under YRD_GKEY; that is how the missing-yard case
        // is built.
        fields.put(ArgoField.YRD_GKEY, inYard);
        fields.put(EciBizMetafield.ECI_DRIVE_TIME_STATUS_TIME, new Date());
        fields.put(EciBizMetafield.ECI_DRIVE_TIME_MATRIX, inMatrix);
        // YRD_GKEY is the primary-key field, so the event is keyed by its yard. At the event level
        // the time field holds the current Date, while inside the matrix the same metafield holds
        // each entry's drive time.
        return new BaseBusEvent(null, "ECI_DRIVE_TIME_UPDATED", "Yard", ArgoField.YRD_GKEY, fields);
    }
}
