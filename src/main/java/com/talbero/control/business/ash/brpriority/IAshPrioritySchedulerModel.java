package com.talbero.control.business.ash.brpriority;

import com.google.common.collect.Multimap;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.ash.brpriority.reader.IAshOngoingWorkAssignmentProvider;
import com.talbero.control.business.ash.brpriority.reader.ITwinCompanionProvider;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.framework.util.typedkey.TypedKeyGetter;
import com.talbero.framework.util.typedkey.TypedKeyPutter;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Model of the ASH backreach priority scheduler: the CHEs, work instructions, moves and workers of a run, and typed values.
 */
public interface IAshPrioritySchedulerModel extends TypedKeyGetter, TypedKeyPutter {
  /** @return the snapshot time */
  Date getSnapshotTime();

  /** @return the che pool gkey */
  Serializable getChePoolGkey();

  /** @return the che list */
  List<Che> getCheList();

  /** @return the ches ready for scheduling */
  List<Che> getChesReadyForScheduling();

  /** @return the pow gkeys */
  List<Long> getPowGkeys();

  /** Adds the worker. */
  void addWorker(@NotNull IAhtWorker inWorker);

  /** Adds the move. */
  void addMove(@NotNull IAhtMove inMove, @NotNull Date inEmt);

  /** Adds the wis. */
  void addWis(@NotNull Multimap<PointOfWork, WorkInstruction> inWiMap);

  /** @return the wi map */
  Multimap<PointOfWork, WorkInstruction> getWiMap();

  /** @return the candidate wi map */
  Multimap<PointOfWork, WorkInstruction> getCandidateWiMap();

  /** @return the wi ready for scheduling */
  Multimap<PointOfWork, WorkInstruction> getWiReadyForScheduling();

  /** @return the aht moves for scheduling */
  Multimap<Long, IAhtMove> getAhtMovesForScheduling();

  /** @return the aht workers for scheduling */
  List<IAhtWorker> getAhtWorkersForScheduling();

  /** Sets the twin companion provider. */
  void setTwinCompanionProvider(@NotNull ITwinCompanionProvider inTwinCompanionProvider);

  /** @return the twin companion provider */
  ITwinCompanionProvider getTwinCompanionProvider();

  /** Sets the ongoing work provider. */
  void setOngoingWorkProvider(@NotNull IAshOngoingWorkAssignmentProvider inOngoingWorkProvider);

  /** @return the ongoing work provider */
  IAshOngoingWorkAssignmentProvider getOngoingWorkProvider();

  /** Adds the pow gkeys. */
  void addPowGkeys(@NotNull List<Long> inPowGkeys);

  /** Adds the ches. */
  void addChes(@NotNull List<Che> inCheList);

  /** Adds the ches ready for scheduling. */
  void addChesReadyForScheduling(@NotNull List<Che> inCheList);
}
