/*
 * Tests YcBalancerCacheConsumer in two ways. testBusEvents calls consume directly and checks that
 * the cache gains yard key 1. testProdConsume starts the ESB lifecycle, refreshes the JMS
 * broadcast and waits for the bridge context. It then subscribes to the cache's update observable,
 * sends real broadcasts and waits on a latch before checking the same key. Both tests clear the
 * shared cache bean first, so the initial assertFalse holds whatever ran before. getTestEvent and
 * makeHeaderMap build the event and headers that both paths use.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.ControlBizMetafield;
import com.talbero.control.portal.optimization.ycbalancer.cache.IYcBalancerCache;
import com.talbero.control.portal.optimization.ycbalancer.cache.YcBalancerCache;
import com.talbero.framework.business.atoms.BooleanTriStateEnum;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.business.atoms.ServerModeEnum;
import com.talbero.framework.esb.client.ESBClientHelper;
import com.talbero.framework.esb.server.BroadcastTypeEnum;
import com.talbero.framework.esb.server.ESBServerHelper;
import com.talbero.framework.esb.server.EsbJmsBroadcastConsumer;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.context.server.DefaultServerConfig;
import com.talbero.framework.portal.context.server.service.ESBLifecycleService;
import com.talbero.framework.portal.rx.AbstractCarinaObserver;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;
import org.zkoss.lang.Threads;

/**
 * Test suite for YcBalancerCacheConsumer.
 */
public class YcBalancerCacheConsumerTestSuite extends BaseN4Test {

    /**
     * This yard gkey is set in every test event and is the key each test checks for in the cache.
     */
    private static final long YRD_GKEY_KEY = 1l;

    @Test
    public void testBusEvents() {
        IYcBalancerCacheConsumer consumer = (IYcBalancerCacheConsumer) PortalApplicationContext.getBean("ycBalancerCacheConsumer");
        consumer.initialize();

        IYcBalancerCache ybc = (YcBalancerCache)PortalApplicationContext.getBean("ycBalancerCache");
        // The cache bean is shared, so entries left by another test are removed before the
        // empty-cache assertion.
        ybc.clear();
        Assert.assertFalse(ybc.containsKey(YRD_GKEY_KEY));
        IBusEvent busEvent = getTestEvent();
        // The event goes straight into consume rather than through JMS, so the key is present as
        // soon as consume returns.
        consumer.consume(busEvent, makeHeaderMap());
        Assert.assertTrue(ybc.containsKey(YRD_GKEY_KEY));

        consumer.shutdown();
    }

    @Test
    public void testProdConsume() throws InterruptedException {
        DefaultServerConfig config = new DefaultServerConfig(ServerModeEnum.SERVLET);
        ESBLifecycleService esblifecycleService = (ESBLifecycleService)PortalApplicationContext.getBean("esbLifecycleService");
        esblifecycleService.initialize(config);

        IYcBalancerCacheConsumer consumer = (IYcBalancerCacheConsumer) PortalApplicationContext.getBean("ycBalancerCacheConsumer");
        consumer.initialize();

        EsbJmsBroadcastConsumer esbJmsBroadcastConsumer = (EsbJmsBroadcastConsumer) PortalApplicationContext.getBean("esbJmsBroadcastConsumer");
        esbJmsBroadcastConsumer.refreshJmsBroadcast(true);

        // Wait only for 10 seconds max for Jms broadcast to start
        int retry = 10;
        // Polls once a second for at most 10 tries and stops early once the bridge context reports
        // anything other than FALSE. Nothing is asserted afterwards, so the test continues even if
        // the context never started.
        while (retry > 0 && (BooleanTriStateEnum.FALSE.equals(ESBServerHelper.isESBContextRunning(EsbConfigurationTypeEnum.N4_BRIDGE, null)))) {
            Threads.sleep(1000);
            retry--;
        }
        // A count of one means the first update notification from the cache releases the await
        // below.
        final CountDownLatch lock = new CountDownLatch(1);
        IYcBalancerCache ybc = (YcBalancerCache)PortalApplicationContext.getBean("ycBalancerCache");
        ybc.clear();
        Assert.assertFalse(ybc.containsKey(YRD_GKEY_KEY));
        // Subscribing before any broadcast is sent keeps the notification from being missed.
        ybc.getYcBalancerCacheUpdateObservable().subscribe(new AbstractCarinaObserver<String>("Observer") {
            @Override
            protected void safeOnNext(String inUpdate) {
                lock.countDown();
            }
        });
        exerciseJmsBroadcastProd();
        // Two broadcasts are sent, each followed by a one-second pause, although a single
        // notification is enough to open the latch.
        exerciseJmsBroadcastProd();
        // await returns false after 10 seconds with no notification, which fails the test.
        Assert.assertTrue(lock.await(10000, TimeUnit.MILLISECONDS));
        Assert.assertTrue(ybc.containsKey(YRD_GKEY_KEY));

        consumer.shutdown();
        // Unregisters the consumer, stops the JMS broadcast consumer and re-initializes the
        // lifecycle with the same config.
        esbJmsBroadcastConsumer.stopJmsBroadcastConsumer();
        esblifecycleService.initialize(config);
    }

    @NotNull
    private IBusEvent getTestEvent() {
        Map<MetafieldId,Serializable> eventAttributes = new HashMap<>(2);
        eventAttributes.put(ArgoField.YRD_GKEY, YRD_GKEY_KEY);
        eventAttributes.put(ControlBizMetafield.YCB_CACHE_ENTRY, "test");
        // The attributes hold yard gkey 1 and entry "test", which are the two fields consume reads
        // from the payload.
        return new BaseBusEvent(harness().getUserForYard(), BusEventTypeEnum.YC_BALANCER_UPDATE.getKey(), "YCB_CACHE_ENTITY", ArgoField.YRD_GKEY, eventAttributes);
    }

    private void exerciseJmsBroadcastProd() {
        Map<String, Serializable> headerProps = makeHeaderMap();
        ESBClientHelper.esbBroadcastJmsMessage(getTestEvent(), BroadcastTypeEnum.YARD_CRANE_BALANCER_UPDATE, headerProps);
        // A one-second pause after each send gives the broadcast time to be delivered.
        Threads.sleep(1000);
    }

    @NotNull
    private static Map<String, Serializable> makeHeaderMap() {
        Map<String, Serializable> headerProps = new HashMap<>();
        headerProps.put("someHeader", "Hello");
        // The timestamp header is taken when the map is built, so each call yields different
        // headers.
        headerProps.put("timestamp", System.currentTimeMillis());
        return headerProps;
    }

    private static final Logger LOGGER = Logger.getLogger(YcBalancerCacheConsumerTestSuite.class);
}
