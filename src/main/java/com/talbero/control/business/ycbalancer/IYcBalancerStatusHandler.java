package com.talbero.control.business.ycbalancer;

/**
 * Status handler of the yard crane balancer.
 */
public interface IYcBalancerStatusHandler {
}
