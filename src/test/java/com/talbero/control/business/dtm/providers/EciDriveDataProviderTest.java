package com.talbero.control.business.dtm.providers;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.control.eventbus.processors.WorkQueueBufferStatus;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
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

    private static final Long YARD_KEY = 61L;

    private static ModuleStart _start;

    @BeforeClass
    public static void startModule() throws Exception {
        System.setProperty(ModuleStart.PORT_PROPERTY, "0");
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

        final Map<?, ?> entry = (Map<?, ?>) DriveTimeCacheAccessor.getQuaysideDriveDataFromCache(YARD_KEY, "QC01", "WQ7");
        assertEquals("QC01", entry.get("WQBS_QCID"));
        assertEquals("WQ7", entry.get("WQBS_WORKQUEUE"));
        assertEquals("PB1S", entry.get("WQBS_ENTRYBUFFERSTART"));
        assertEquals(11, entry.get("WQBS_ENTRYBUFFERSTARTTIME"));
        assertEquals("PB1E", entry.get("WQBS_ENTRYBUFFEREND"));
        assertEquals(12, entry.get("WQBS_ENTRYBUFFERENDTIME"));
        assertEquals("PB2S", entry.get("WQBS_EXITBUFFERSTART"));
        assertEquals(21, entry.get("WQBS_EXITBUFFERSTARTTIME"));
        assertEquals("PB2E", entry.get("WQBS_EXITBUFFEREND"));
        assertEquals(22, entry.get("WQBS_EXITBUFFERENDTIME"));
    }
}
