/*
 * JUnit tests for YcBalancerCache. Each test builds a fresh cache and stores a holder under yard
 * key 0 to check get, containsKey, clear and the update stream.
 */
package com.talbero.control.portal.optimization.ycbalancer.cache;

import com.talbero.argo.ArgoField;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.ControlBizMetafield;
import com.talbero.framework.portal.rx.AbstractCarinaObserver;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.ValueObject;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

public class YcBalancerCacheTestSuite extends BaseN4Test {
  private final static Logger LOGGER = Logger.getLogger(YcBalancerCacheTestSuite.class);

  private final static long YARD_GKEY_VALUE = 0;

  @Test
  public void testGet() {
    ValueHolder shouldBeThere = createValueHolder();
    YcBalancerCache ybc = new YcBalancerCache();
    // Expecting null confirms that the new cache held nothing for the key before this put.
    Assert.assertNull(ybc.put(YARD_GKEY_VALUE, shouldBeThere));
    Assert.assertEquals(shouldBeThere, ybc.get(YARD_GKEY_VALUE));
  }

  @Test
  public void testPutWithObserver() throws InterruptedException {
    ValueHolder shouldBeThere = createValueHolder();
    CountDownLatch lock = new CountDownLatch(1);
    YcBalancerCache ybc = new YcBalancerCache();

    // Subscribed before the puts so that their updates can reach this observer; a single delivered
    // update is enough to release the latch.
    ybc.getYcBalancerCacheUpdateObservable().subscribe(new AbstractCarinaObserver<String>("Observer") {
      @Override
      protected void safeOnNext(String inUpdate) {
        lock.countDown();
      }
    });
    Assert.assertNull(ybc.put(YARD_GKEY_VALUE, shouldBeThere));
    Assert.assertEquals(shouldBeThere, ybc.get(YARD_GKEY_VALUE));
    ybc.put(YARD_GKEY_VALUE, createValueHolder());
    Assert.assertNotEquals(shouldBeThere, ybc.get(YARD_GKEY_VALUE));
    // Updates arrive on the cache's own thread, so the test waits up to one second for one instead
    // of checking right after the put.
    Assert.assertTrue(lock.await(1000, TimeUnit.MILLISECONDS));
  }

  @Test
  public void testContainsKey() {
    YcBalancerCache ybc = new YcBalancerCache();
    Assert.assertNull(ybc.put(YARD_GKEY_VALUE, createValueHolder()));
    Assert.assertTrue(ybc.containsKey(YARD_GKEY_VALUE));
  }

  @Test
  public void testClear() {
    YcBalancerCache ybc = new YcBalancerCache();
    Assert.assertNull(ybc.put(YARD_GKEY_VALUE, createValueHolder()));
    ybc.clear();
    Assert.assertFalse(ybc.containsKey(YARD_GKEY_VALUE));
  }

  private static ValueHolder createValueHolder() {
    ValueObject vh = new ValueObject("YCB_CACHE_ENTITY");
    vh.setFieldValue(ArgoField.YRD_GKEY, 1L);
    // The cache's update stream turns each event into the string of this field, so every holder
    // the tests store sets it.
    vh.setFieldValue(ControlBizMetafield.YCB_CACHE_ENTRY, "test");
    return vh;
  }
}
