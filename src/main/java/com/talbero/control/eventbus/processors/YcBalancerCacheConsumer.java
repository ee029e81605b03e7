/*
 * Keeps the yard crane balancer cache in step with broadcast updates: each consumed event's yard
 * gkey and cache entry string are wrapped in a ValueObject and put into the "ycBalancerCache" bean
 * under that gkey. initialize registers this instance with the "esbJmsBroadcastConsumer" bean and
 * shutdown unregisters the same instance. supportedType names the one broadcast type this consumer
 * declares. The instance holds no state of its own, and both beans are looked up again on every
 * call.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.control.ControlBizMetafield;
import com.talbero.control.portal.optimization.ycbalancer.cache.IYcBalancerCache;
import com.talbero.control.portal.optimization.ycbalancer.cache.YcBalancerCache;
import com.talbero.framework.esb.server.BroadcastTypeEnum;
import com.talbero.framework.esb.server.EsbJmsBroadcastConsumer;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.ValueObject;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class YcBalancerCacheConsumer implements IYcBalancerCacheConsumer {

    @NotNull
    public BroadcastTypeEnum supportedType() {
        return BroadcastTypeEnum.YARD_CRANE_BALANCER_UPDATE;
    }

    @Override
    public void consume(IBusEvent inPayload, @NotNull Map<String, Serializable> inMessageHeaders) {
        Long yardGkey = (Long) inPayload.getFieldValue(ArgoField.YRD_GKEY);
        // Without a yard gkey there is no cache key, so the payload and headers are logged and the
        // event is dropped.
        if (yardGkey == null) {
            LOGGER.error("yardGkey is null for " + inPayload + "," + inMessageHeaders);
            return;
        }

        // A missing entry is not checked and is stored as null.
        String entryValue = (String) inPayload.getFieldValue(ControlBizMetafield.YCB_CACHE_ENTRY);
        ValueObject vh = new ValueObject("YCB_CACHE_ENTITY");
        vh.setFieldValue(ArgoField.YRD_GKEY, yardGkey);
        vh.setFieldValue(ControlBizMetafield.YCB_CACHE_ENTRY, entryValue);
        IYcBalancerCache ycbCache = (YcBalancerCache) PortalApplicationContext.getBean("ycBalancerCache");
        // The cache is keyed by yard gkey, so each update for the same yard is put under the same
        // key.
        ycbCache.put(yardGkey, vh);
    }

    public void reset() {

    }

    @Override
    public void initialize() {
        EsbJmsBroadcastConsumer esbJmsBroadcastConsumer = (EsbJmsBroadcastConsumer)
                PortalApplicationContext.getBean("esbJmsBroadcastConsumer");
        esbJmsBroadcastConsumer.registerConsumer(this);
    }

    @Override
    public void shutdown() {
        EsbJmsBroadcastConsumer esbJmsBroadcastConsumer = (EsbJmsBroadcastConsumer)
                PortalApplicationContext.getBean("esbJmsBroadcastConsumer");
        esbJmsBroadcastConsumer.unregisterConsumer(this);
    }

    private static final Logger LOGGER = Logger.getLogger(YcBalancerCacheConsumer.class);
}
