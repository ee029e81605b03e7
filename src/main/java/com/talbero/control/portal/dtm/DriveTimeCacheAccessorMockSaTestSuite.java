/*
 * Unit tests for static methods of DriveTimeCacheAccessor, run under PowerMock so that the class's
 * own static helpers can be replaced by mocks. Each test partially mocks the accessor: the method
 * under test runs for real, while the named helpers it calls are expected with given arguments and
 * then replayed. Two of the tests also check those expectations with verifyAll. The cases are
 * removing drive data when a cache is found, removing it when no cache is returned, and writing a
 * quayside drive time status entry through the writer the accessor returns.
 */
package com.talbero.control.portal.dtm;

import com.talbero.cache.ICache;
import com.talbero.control.eci.autodb.AutoDbWqId;

import java.io.Serializable;
import java.util.HashMap;

import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.easymock.EasyMock;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PowerMockIgnore;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit3.PowerMockSuite;

/**
 * Prepares the accessor for static mocking; the ignored packages stay with the system class loader
 * rather than PowerMock's.
 */
@PrepareForTest(DriveTimeCacheAccessor.class )
@PowerMockIgnore({"javax.management.*", "com.yourkit.*", "org.apache.log4j.*"})
public class DriveTimeCacheAccessorMockSaTestSuite extends TestCase {

    // JUnit 3 picks up suite(); wrapping the class in PowerMockSuite runs the tests under
    // PowerMock's class loader, which the static mocking needs.
    public static TestSuite suite() throws Exception {
        return new PowerMockSuite("Unit tests for " + DriveTimeCacheAccessorMockSaTestSuite.class.getSimpleName(), new Class[]{DriveTimeCacheAccessorMockSaTestSuite.class});
    }

    public void testRemoveDriveDataFromCacheNotNull() throws NoSuchMethodException, ClassNotFoundException {
        Serializable inYardGkey = new Long(1);
        String inFirstKey = new String("A");
        String inSecondKey = new String("B");
        String inCacheName = new String("C");
        String hashKey = new String("hash");

        // Only these three statics are mocked, so removeDriveDataFromCache runs its real body and
        // must call each of them exactly once with these arguments for verifyAll to pass.
        PowerMock.mockStaticPartial(DriveTimeCacheAccessor.class, "getDriveDataCache", "getCompoundKey", "deleteFromCache");
        ICache cacheMock = (ICache)EasyMock.createNiceMock(ICache.class);

        EasyMock.expect(DriveTimeCacheAccessor.getDriveDataCache(inYardGkey, inCacheName)).andReturn(cacheMock).once();
        EasyMock.expect(DriveTimeCacheAccessor.getCompoundKey(inFirstKey, inSecondKey)).andReturn(hashKey).once();

        DriveTimeCacheAccessor.deleteFromCache(cacheMock, hashKey);
        EasyMock.expectLastCall().once();

        // The nice cache mock is created by EasyMock, not PowerMock, so it is replayed separately;
        // replayAll covers the static mocks.
        EasyMock.replay(cacheMock);
        PowerMock.replayAll();


        DriveTimeCacheAccessor.removeDriveDataFromCache(inYardGkey, inFirstKey, inSecondKey, inCacheName);
        PowerMock.verifyAll();

    }

    public void testRemoveDriveDataFromCacheNull() {
        Serializable inYardGkey = new Long(1);
        String inFirstKey = new String("A");
        String inSecondKey = new String("B");
        String inCacheName = new String("C");
        String hashKey = new String("hash");


        // With the cache lookup returning null, the test passes as long as
        // removeDriveDataFromCache returns without throwing; getCompoundKey and deleteFromCache
        // keep their real bodies here.
        PowerMock.mockStaticPartial(DriveTimeCacheAccessor.class, "getDriveDataCache");
        EasyMock.expect(DriveTimeCacheAccessor.getDriveDataCache(inYardGkey, inCacheName)).andReturn(null).once();

        EasyMock.replay();
        PowerMock.replayAll();

        DriveTimeCacheAccessor.removeDriveDataFromCache(inYardGkey, inFirstKey, inSecondKey, inCacheName);
    }

    public void testgetQuaysideDriveTimeStatusWriterNotNull() throws Exception {

        String inEcsQcId = "escQc1";
        String inEcsWorkQueueName = "db~1";
        Object inData = new HashMap();
        String n4QcId = "n4Qc1";
        String hashKey = "hash";
        Serializable inYardGkey = new Long(1);
        ICache cacheMock = (ICache)EasyMock.createNiceMock(ICache.class);;


        PowerMock.mockStaticPartial(DriveTimeCacheAccessor.class, "getQuaysideDriveDataCacheForYard", "setCacheData", "getN4QcNameForAutoDbQcName", "getCompoundKey");

        /**
         * Success
         */
        EasyMock.expect(DriveTimeCacheAccessor.getQuaysideDriveDataCacheForYard(inYardGkey)).andReturn(cacheMock).once();

        // expectPrivate is used because getN4QcNameForAutoDbQcName is private; any QC string and
        // any work queue id match.
        PowerMock.expectPrivate(DriveTimeCacheAccessor.class, "getN4QcNameForAutoDbQcName", EasyMock.anyString(), EasyMock.anyObject(AutoDbWqId.class)).andReturn("n4Qc1").once();
        EasyMock.expect(DriveTimeCacheAccessor.getCompoundKey(EasyMock.anyString(), EasyMock.anyString())).andReturn("hash").once();

        // setCacheData is expected once, with any cache, key and data.
        DriveTimeCacheAccessor.setCacheData((ICache)EasyMock.anyObject(), EasyMock.anyString(), EasyMock.anyObject());
        EasyMock.expectLastCall().once();

        EasyMock.replay(cacheMock);
        PowerMock.replayAll();

        // Fetching the writer and putting one entry must between them make each expected call
        // exactly once for verifyAll to pass.
        DriveTimeCacheAccessor.getQuaysideDriveTimeStatusWriter(inYardGkey).putDriveTimeStatusEntry(inEcsQcId, inEcsWorkQueueName, inData);
        PowerMock.verifyAll();

    }



}
