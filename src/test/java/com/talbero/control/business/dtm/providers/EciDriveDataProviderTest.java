package com.talbero.control.business.dtm.providers;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.cache.Caching;
import com.talbero.cache.ICache;
import com.talbero.control.eventbus.processors.WorkQueueBufferStatus;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.dtm.waypoints.QcWorkQueueAhtWaypoint;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.host.ModuleStart;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The start's eciDriveDataProvider mirroring a work_queue_buffer_status record into the yard's quayside drive-time cache. */
public class EciDriveDataProviderTest {

    /**
     * Yard key for the first test. The second test uses 62, so its status and quayside cache names
     * differ from these.
     */
    private static final Long YARD_KEY = 61L;

    private static ModuleStart _start;

    @BeforeClass
    public static void startModule() throws Exception {
        // Set before ModuleStart.start(), so the module being started sees the value.
        System.setProperty(ModuleStart.PORT_PROPERTY, "0");
        // A single module serves both tests and is stopped once in stopModule; the bean lookups
        // below depend on it being started.
        _start = ModuleStart.start();
    }

    @AfterClass
    public static void stopModule() {
        _start.stop();
    }

    /** Each WQBS_* field is stored under the name a rebuild uses and holds its own value (start and end apart). */
    @Test
    public void quaysideUpdateStoresEachBufferFieldUnderItsOwnName() {
        final EciDriveDataProvider provider = (EciDriveDataProvider) Roastery.getBean(EciDriveDataProvider.BEAN_ID);
        // After the QC id and work queue come four name and time pairs, mapped by the assertions
        // below to entry start, entry end, exit start and exit end. The times 11, 12, 21 and 22
        // are all different, so a swapped field would show up.
        final WorkQueueBufferStatus status = new WorkQueueBufferStatus("QC01", "WQ7", "PB1S", 11, "PB1E", 12,
                                                                       "PB2S", 21, "PB2E", 22);
        final MessageCollector mc = new PersistenceTemplate(ContextHelper.getSystemUserContextForScope(ScopeEnum.YARD, YARD_KEY))
                .invoke(new CarinaPersistenceCallback() {
                    @Override
                    protected void doInTransaction() {
                        provider.updateQuaysideDriveTime(status);
                    }
                });
        assertFalse(mc.toString(), mc.hasError());

        // The entry is looked up by yard key, QC id and work queue, the same keys the stored
        // status carries.
        final Map<?, ?> entry = (Map<?, ?>) DriveTimeCacheAccessor.getQuaysideDriveDataFromCache(YARD_KEY, "QC01", "WQ7");
        assertEquals("QC01", entry.get("WQBS_QCID"));
        assertEquals("WQ7", entry.get("WQBS_WORKQUEUE"));
        assertEquals("PB1S", entry.get("WQBS_ENTRYBUFFERSTART"));
        // entry.get returns Object, so the literal is boxed to an Integer and compared with
        // equals. The stored time must be an Integer equal to 11; a Long would not match.
        assertEquals(11, entry.get("WQBS_ENTRYBUFFERSTARTTIME"));
        assertEquals("PB1E", entry.get("WQBS_ENTRYBUFFEREND"));
        assertEquals(12, entry.get("WQBS_ENTRYBUFFERENDTIME"));
        assertEquals("PB2S", entry.get("WQBS_EXITBUFFERSTART"));
        assertEquals(21, entry.get("WQBS_EXITBUFFERSTARTTIME"));
        assertEquals("PB2E", entry.get("WQBS_EXITBUFFEREND"));
        assertEquals(22, entry.get("WQBS_EXITBUFFERENDTIME"));
    }

    /**
     * QC to QC: each QC work-queue waypoint finds its quayside record under its QC name and work queue, so
     * the cache stays READY (the buffers resolve to no yard section here, hence INVALID); a QC without a
     * record gives INVALID and marks the quayside cache INVALID.
     */
    @Test
    public void qcToQcLooksUpEachQuaysideRecordByQcNameAndWorkQueue() {
        // Its own yard key, so the READY statuses put below and the records stored here do not mix
        // with the first test's cache.
        final Long yardKey = 62L;
        final EciDriveDataProvider provider = (EciDriveDataProvider) Roastery.getBean(EciDriveDataProvider.BEAN_ID);
        // The replicated status cache for this yard is named with the yard key appended. Its
        // entries are keyed by cache name plus yard key.
        final ICache<String, Object> status = Caching.getCacheManager().getReplicatedCache(DriveTimeCacheAccessor.STATUS_CACHE_NAME + yardKey);
        // Both statuses are preset to READY, so any INVALID seen afterwards was set by the lookups
        // in this test.
        status.put(DriveTimeCacheAccessor.QUAYSIDE_CACHE_NAME + yardKey, EciDriveDataProvider.CacheStatus.READY);
        status.put(DriveTimeCacheAccessor.WATERSIDE_CACHE_NAME + yardKey, EciDriveDataProvider.CacheStatus.READY);
        final QcWorkQueueAhtWaypoint qc1 = new QcWorkQueueAhtWaypoint(71L, "WQ7", 81L, "QC01");
        final QcWorkQueueAhtWaypoint qc2 = new QcWorkQueueAhtWaypoint(72L, "WQ8", 82L, "QC02");
        final QcWorkQueueAhtWaypoint qc3 = new QcWorkQueueAhtWaypoint(73L, "WQ9", 83L, "QC03");
        // The anonymous callback can only write through effectively final references. The results
        // are therefore kept in arrays and checked after invoke returns.
        final double[] driveTimes = new double[2];
        final EciDriveDataProvider.CacheStatus[] quaysideStatus = new EciDriveDataProvider.CacheStatus[2];
        final MessageCollector mc = new PersistenceTemplate(ContextHelper.getSystemUserContextForScope(ScopeEnum.YARD, yardKey))
                .invoke(new CarinaPersistenceCallback() {
                    @Override
                    protected void doInTransaction() {
                        provider.updateQuaysideDriveTime(new WorkQueueBufferStatus("QC01", "WQ7", "A1", 1, "A2", 2, "A3", 3, "A4", 4));
                        provider.updateQuaysideDriveTime(new WorkQueueBufferStatus("QC02", "WQ8", "B1", 1, "B2", 2, "B3", 3, "B4", 4));
                        // doInTransaction declares no checked exceptions, so the BizViolation from
                        // getDriveData is rethrown as an AssertionError.
                        try {
                            driveTimes[0] = provider.getDriveData(qc1, qc2, CheJobStepStateEnum.TOSHIPTODROPCNTR, null, null);
                            // The status is queried by the bare quayside cache name, without the
                            // yard key.
                            quaysideStatus[0] = provider.getDriveDataCacheStatus(DriveTimeCacheAccessor.QUAYSIDE_CACHE_NAME);
                            driveTimes[1] = provider.getDriveData(qc1, qc3, CheJobStepStateEnum.TOSHIPTODROPCNTR, null, null);
                            quaysideStatus[1] = provider.getDriveDataCacheStatus(DriveTimeCacheAccessor.QUAYSIDE_CACHE_NAME);
                        } catch (BizViolation bv) {
                            throw new AssertionError(bv);
                        }
                    }
                });
        assertFalse(mc.toString(), mc.hasError());
        // Both lookups give INVALID_DRIVE_DATA, compared with a zero delta. The two cases differ
        // only in the cache status: READY after the QC01 to QC02 lookup, INVALID after the QC01 to
        // QC03 lookup, whose target has no record.
        assertEquals(IDriveDataProvider.INVALID_DRIVE_DATA, driveTimes[0], 0.0);
        assertEquals(EciDriveDataProvider.CacheStatus.READY, quaysideStatus[0]);
        assertEquals(IDriveDataProvider.INVALID_DRIVE_DATA, driveTimes[1], 0.0);
        assertEquals(EciDriveDataProvider.CacheStatus.INVALID, quaysideStatus[1]);
    }
}
