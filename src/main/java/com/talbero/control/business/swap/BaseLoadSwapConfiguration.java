/*
 * Each method returns a fixed answer, so every instance behaves alike and holds no state.
 */
package com.talbero.control.business.swap;

/**
 * The default configuration of flexible load swap, used when no library provides one: no swapping with bypassed or
 * system bypassed work instructions, events recorded on success and on failure, and swaps initiated by
 * {@link LoadSwapInitiator#N4} requests only. Subclasses override what they change.
 */
public class BaseLoadSwapConfiguration implements IFlexibleLoadSwapConfiguration {

  /**
   * Both bypass checks answer false, so a subclass must override them to allow bypassed work
   * instructions in swaps.
   */
  @Override
  public boolean isSwappingAllowedWithBypassedWi() {
    return false;
  }

  @Override
  public boolean isSwappingAllowedWithSystemBypassedWi() {
    return false;
  }

  @Override
  public boolean shouldRecordEventOnSuccessfulSwap() {
    return true;
  }

  @Override
  public boolean shouldRecordEventOnSwapFailure() {
    return true;
  }

  @Override
  public LoadSwapInitiator getAllowedSwapInitiator() {
    // Only one initiator is returned, so ECS, the other initiator, is not the one this default
    // names.
    return LoadSwapInitiator.N4;
  }
}
