/*
 * Balancer data provider component whose run step leaves the model untouched.
 */
package com.talbero.control.business.ycbalancer.reader;

public class PriorityAdjustmentComponent extends AbstractYcBalancerDataProviderComponent {
  @Override
  protected void doRun() {
  }
}
