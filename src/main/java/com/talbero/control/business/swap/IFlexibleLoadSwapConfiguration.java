package com.talbero.control.business.swap;

import com.talbero.inventory.business.atoms.WiSuspendStateEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Configuration of flexible load swap: which suspend states a secondary move may be in, which
 * moves may start a swap, and whether events are recorded.
 */
public interface IFlexibleLoadSwapConfiguration {

  /**
   * Check if it's allowed to swap with a work instruction in Bypass suspend state.
   *
   * @return {@code true} if swapping with a bypassed work instruction is allowed; {@code false} if not.
   */
  boolean isSwappingAllowedWithBypassedWi();

  /**
   * Check if it's allowed to swap with a work instruction in SystemBypass suspend state.
   *
   * @return {@code true} if swapping with a system bypassed work instruction is allowed; {@code false} if not.
   */
  boolean isSwappingAllowedWithSystemBypassedWi();

  /**
   * Determine if swap events should be recorded on the unit after creation of actions for a flex swap.
   *
   * @return            TRUE if an event should be recorded on each successful pair swap, FALSE if not.
   */
  boolean shouldRecordEventOnSuccessfulSwap();

  /**
   * Determine if events should be recorded on the unit when flex swap actions are NOT created.
   *
   * @return            TRUE if an event should be recorded when a swap is not allowed, FALSE if not.
   */
  boolean shouldRecordEventOnSwapFailure();

  /**
   * Get the allowed initiator of flexible swap. Flexible swap
   * can be allowed only on requests initiated by future moves,
   * by current moves, or by both.
   *
   * @return            specific enum indicating if flex swap is allowed on future moves, current moves, or all moves
   */
  LoadSwapInitiator getAllowedSwapInitiator();


  /**
   * Get suspend states on which secondary move must be swapped for flex swap operation.
   * @param inConfig to get suspend states from
   *
   * @return            {@code Collection<WiSuspendStateEnum>} of suspend states on which swap is allowed
   */
  @NotNull
  static Collection<WiSuspendStateEnum> getSuspendStatesAllowedToSwap(@NotNull final IFlexibleLoadSwapConfiguration inConfig) {
    // NONE is always added, so the result is never empty. Capacity 3 covers the most states this
    // method can add.
    List<WiSuspendStateEnum> allowedSuspendStates = new ArrayList<>(3);
    allowedSuspendStates.add(WiSuspendStateEnum.NONE);

    if (inConfig.isSwappingAllowedWithBypassedWi()) {
      allowedSuspendStates.add(WiSuspendStateEnum.BYPASS);
    }

    if (inConfig.isSwappingAllowedWithSystemBypassedWi()) {
      allowedSuspendStates.add(WiSuspendStateEnum.SYSTEM_BYPASS);
    }

    // With both flags on, the order is NONE, BYPASS, SYSTEM_BYPASS. The list is unmodifiable, so
    // callers get UnsupportedOperationException if they add or remove.
    return Collections.unmodifiableList(allowedSuspendStates);
  }

}
