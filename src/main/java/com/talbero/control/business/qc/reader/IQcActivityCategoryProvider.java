/*
 * Looks up QC activity categories: all registered ones, one by name, or all that match a
 * positioning state; the constants give fixed category names.
 */
package com.talbero.control.business.qc.reader;

import com.talbero.argo.business.atoms.CaPositioningEnum;
import com.talbero.control.portal.optimization.qc.model.IQcActivityCategory;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IQcActivityCategoryProvider {

  String BYPASSED_MOVES_CATEGORY = "BYPASSED_MOVES_CATEGORY";
  String STUCK_ONGOING_MOVES_CATEGORY = "STUCK_ONGOING_MOVES_CATEGORY";
  String BLOCKED_PLATFORM_CATEGORY = "BLOCKED_PLATFORM_CATEGORY";
  String INACTIVE_CRANE_CATEGORY = "INACTIVE_CRANE_CATEGORY";
  String WQ_TRANSITION_CATEGORY = "WQ_TRANSITION_CATEGORY";

  @NotNull
  Collection<IQcActivityCategory> getAllRegisteredCategories();

  /**
   * Returns null when no category is registered under the name.
   */
  @Nullable
  IQcActivityCategory getRegisteredCategory(String inCategoryName);

  @NotNull
  Collection<IQcActivityCategory> findAllCategoriesMatching(@NotNull CaPositioningEnum inPositioningState);
}
