package com.talbero.control.business.qc.reader;

import com.talbero.control.business.model.QcMove;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;

import java.io.Serializable;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Contract for helping the model reader identify move entities at runtime (lookups can be expensive).
 * Implementation details, such as caching strategy, are left to the implementation.
 */
public interface IQcMoveEntityProvider {

  /**
   * These are all moves the provider exposes. The lookups below narrow the search by gkey and,
   * when given, by flow.
   */
  Collection<QcMove> getVisibleMoves();

  /**
   * Does not guarantee uniqueness.
   */
  @Nullable
  QcMove findMatchingMoveByWaGkey(@NotNull Serializable inWaGkey, @Nullable QcMoveFlow inMoveFlow);

  /**
   * Will always return unique value, or null.
   */
  @Nullable
  QcMove findMatchingMoveByWiGkey(@NotNull Serializable inWiGkey, @Nullable QcMoveFlow inMoveFlow);
}
