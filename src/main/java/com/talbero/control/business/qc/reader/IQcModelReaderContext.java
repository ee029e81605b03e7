/*
 * Holds the working state while a QC model is read: the candidate moves, which the context
 * iterates over, creates, adds and filters, together with the model, point of work, crane and
 * scheduler configuration. It also carries move, work instruction and activity category providers,
 * each set and read through its own setter and getter.
 */
package com.talbero.control.business.qc.reader;

import com.google.common.base.Predicate;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.qc.candidate.IQcCandidateMove;
import com.talbero.control.portal.optimization.qc.config.IQcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.qc.model.IQcModel;

import org.jetbrains.annotations.NotNull;

/**
 * Temporary data for use when reading.
 *
 */
public interface IQcModelReaderContext extends Iterable<IQcCandidateMove> {

  IQcCandidateMove createCandidateMove(String inMoveId);

  /**
   * Each candidate is added along with the id of the trolley work instruction it belongs to;
   * neither may be null.
   */
  void addCandidateMove(@NotNull IQcCandidateMove inCandidateMove, @NotNull String inTrolleyWiId);

  Iterable<IQcCandidateMove> filterMoves(Predicate<IQcCandidateMove> inFilter);

  @NotNull
  IQcModel getModel();

  @NotNull
  PointOfWork getPointOfWork();

  @NotNull
  Che getQc();

  IQcSchedulerConfigurationProvider getConfigProvider();

  IQcMoveEntityProvider getQcMoveEntityProvider();

  void setQcMoveEntityProvider(IQcMoveEntityProvider inMoveEntityProvider);

  IQcWorkInstructionEntityProvider getWiEntityProvider();

  void setWiEntityProvider(IQcWorkInstructionEntityProvider inWiEntityProvider);

  IQcActivityCategoryProvider getQcActivityCategoryProvider();

  void setQcActivityCategoryProvider(@NotNull IQcActivityCategoryProvider inCategoryProvider);
}
