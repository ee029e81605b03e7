package com.talbero.control.eventbus.processors;

/**
 * IYcBalancerCacheConsumer.
 */
public interface IYcBalancerCacheConsumer {

}
