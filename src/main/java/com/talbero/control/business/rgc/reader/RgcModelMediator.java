package com.talbero.control.business.rgc.reader;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.move.RgcMoveKind;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailTrack;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailcar;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcTrain;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.RgcRailTrack;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.RgcRailcar;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.RgcTrain;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.rail.business.atoms.RailPriorityEnum;
import com.talbero.rail.business.atoms.SpottingStatusEnum;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.rail.business.entity.TrackPriority;
import com.talbero.rail.business.entity.TrainVisitDetails;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.RailTrack;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Map persistent Argo RailcarVisit, Move and Train entities to non-persitent IRgc* model entities.
 *
 */
public class RgcModelMediator {

   /**
    * Default constructor
    *
    * @param inModel reference to the scheduler model
    */
   public RgcModelMediator(IRgcModel inModel) {
      // Every lookup and every new train, track and railcar go into this one model, which keeps
      // instances shared across calls.
      _rgcModel = inModel;
   }

   /**
    * Populates the scheduler rail track, train and railcar related to the given move, and sets the move kind.
    *
    * @param inRailcarVisit           the railcar visit for this move
    * @param inRgcMove                the scheduler move (new entity)
    * @param inWorkInstruction        the work instruction for this move
    * @return the RgcRailcar corresponding to the RailcarVisit
    */
   @Nullable
   public IRgcRailcar populateRgcMoveRelatedEntities(RailcarVisit inRailcarVisit, IRgcMove inRgcMove, WorkInstruction inWorkInstruction) {
      LocPosition railTrackPos = inRailcarVisit.getRcarvPosition();

      // find or create the RgcRailTrack for the railcar's position, updating its geometry if already known
      IRgcRailTrack rgcRailTrack = loadRailTrack(railTrackPos, inWorkInstruction);

      // find or create the train.  the below method assures the track is added to the rgcTrain and vice-versa
      IRgcTrain rgcTrain = rgcRailTrack == null ? null : loadRgcTrain(inRailcarVisit, inWorkInstruction, rgcRailTrack, _rgcModel);

      // find or create the railcar and link it with the train, track and move
      IRgcRailcar rgcRailcar = loadRgcRailcar(inRailcarVisit, rgcTrain, railTrackPos, rgcRailTrack, inRgcMove, _rgcModel);

      // The move kind is set even when no railcar was returned above.
      loadMoveKind(inRgcMove, inWorkInstruction);

      return rgcRailcar;
   }


   /**
    * Associates the Move represented by this work instruction with an RgcMoveKind (Discharge/Load)
    *
    * @param inRgcMove a valid IRgcMove
    * @param inWorkInstruction a work instruction
    */
   protected void loadMoveKind(IRgcMove inRgcMove, WorkInstruction inWorkInstruction) {
      // Only rail discharge and rail load are mapped; other move kinds leave the move kind
      // unchanged.
      if (WiMoveKindEnum.RailDisch.equals(inWorkInstruction.getWiMoveKind()))
         inRgcMove.getMutator().setRgcMoveKind(new RgcMoveKind("RDSC"));
      else if (WiMoveKindEnum.RailLoad.equals(inWorkInstruction.getWiMoveKind()))
         inRgcMove.getMutator().setRgcMoveKind(new RgcMoveKind("RLOD"));
   }

   /**
    * Finds or creates the RgcRailTrack corresponding to the bin of the given position.
    *
    * @param inRailTrackPos a RailcarVisit's position
    * @param inWorkInstruction a work instruction
    * @return a corresponding RgcRailTrack OR null if it was not created.
    */
   @Nullable
   protected IRgcRailTrack loadRailTrack(LocPosition inRailTrackPos, WorkInstruction inWorkInstruction) {
      // The rail track is read by the primary key of the position's bin, so the railcar's position
      // must be in a rail track bin.
      RailTrack railTrack = (RailTrack) HibernateApi.getInstance().get(RailTrack.class, inRailTrackPos.getPosBin().getPrimaryKey());

      if (LOGGER.isTraceEnabled())
         LOGGER.trace("Found Railtrack [" + railTrack.toString() + "] for WorkInstruction [" + inWorkInstruction.describeWi() + "]");

      // The geometry comes from the position's bin centerline. If it is null, no track is created
      // or updated and null is returned.
      LineString lineString = (LineString) inRailTrackPos.getPosBin().getAbnCenterline();
      return createOrUpdateRgcTrack((Long) railTrack.getPrimaryKey(), railTrack.getTrackName(), lineString);
   }

   /**
    * Finds or creates the RgcTrain for the TrainVisitDetails to which the railcar of inRailcarVisit is assigned.
    * Mutates rgcTrain to have this rgcRailTrack and vice-versa.
    *
    * @param inRailcarVisit      the RailcarVisit holding the move
    * @param inWorkInstruction   the work instruction for this move
    * @param inRgcRailTrack      the RgcRailTrack on which the railcar is positioned
    * @param inRgcModel          Scheduler model
    * @return a matching RgcTrain
    */
   protected IRgcTrain loadRgcTrain(RailcarVisit inRailcarVisit, WorkInstruction inWorkInstruction, IRgcRailTrack inRgcRailTrack, @NotNull IRgcModel inRgcModel) {
      // The outbound train visit is preferred; the inbound one is used only when there is no
      // outbound visit.
      TrainVisitDetails trainVisitDetails = inRailcarVisit.getRcarvTrainVisitOutbound() != null ? inRailcarVisit.getRcarvTrainVisitOutbound() : inRailcarVisit.getRcarvTrainVisitInbound();

      if (LOGGER.isTraceEnabled())
         LOGGER.trace("Found TrainVisitDetails [" + trainVisitDetails + "] for WorkInstruction [" + inWorkInstruction.describeWi() + "]");

      IRgcTrain rgcTrain = findOrCreateRgcTrain(trainVisitDetails, inRgcModel);
      if (rgcTrain == null)
         return null;

      // The train and track lists are linked both ways without duplicates, so repeated moves on
      // the same track and train leave them unchanged.
      if (!rgcTrain.getRailTracks().contains(inRgcRailTrack))
         rgcTrain.getRailTracks().add(inRgcRailTrack);

      if (!inRgcRailTrack.getTrains().contains(rgcTrain))
         inRgcRailTrack.getTrains().add(rgcTrain);

      return rgcTrain;
   }

   /**
    * Make rgcRailcar a railcar matching inRailcarVisit.  Update inRgcMove to also know about this inRgcRailcar.
    *
    * @param inRailcarVisit the RailcarVisit holding the move
    * @param inRgcTrain     the RgcTrain to which the railcar is assigned
    * @param inRailTrackPos the position of the railcar on the rail track
    * @param inRgcRailTrack the RgcRailTrack to populate with the RgcRailcar
    * @param inRgcMove      the scheduler move to link with the RgcRailcar
    * @param inRgcModel     the scheduler model
    * @return     a corresponding RgcRailcar OR null if it was not created
    */
   @Nullable
   protected IRgcRailcar loadRgcRailcar(RailcarVisit inRailcarVisit, IRgcTrain inRgcTrain, LocPosition inRailTrackPos, IRgcRailTrack inRgcRailTrack, IRgcMove inRgcMove, @NotNull IRgcModel inRgcModel) {
      IRgcRailcar rgcRailcar = findOrCreateRgcRailcar(inRailcarVisit, inRgcTrain, inRailTrackPos, inRgcModel);
      // A null railcar here means it is not spotted or input was missing. The track, train and
      // move are then left unlinked to any railcar.
      if (rgcRailcar == null) {
         LOGGER.error("Could not find or create railcar");
         return null;
      }
      rgcRailcar.getMutator().setTrain(inRgcTrain);
      rgcRailcar.getMutator().setRailTrack(inRgcRailTrack);

      // add rgcRailcar to rgcRailTrack only if it is not already known
      if (!inRgcRailTrack.getRailcars().contains(rgcRailcar))
         inRgcRailTrack.getRailcars().add(rgcRailcar);

      // add rgcRailcar to train only if it is not already known
      if (!inRgcTrain.getRailcars().contains(rgcRailcar))
         inRgcTrain.getRailcars().add(rgcRailcar);

      // sync add rgcMove to rgcRailcar only if it is not already known
      if (!rgcRailcar.getMoves().containsReference(inRgcMove))
         rgcRailcar.getMoves().add(inRgcMove);

      // if the move does not already refer to this railcar instance, set it
      if (!rgcRailcar.equals(inRgcMove.getRailcar())) {
         inRgcMove.getMutator().setRailcar(rgcRailcar);
      }

      return rgcRailcar;
   }

   /**
    * Get or create the RgcTrain object from a TrainVisitDetails.
    *
    * @param inOutboundTrainVisit the train visit details (Inbound or Outbound)
    * @return                     the RgcTrain or null if one could not be found or created
    */
   @Nullable
   protected IRgcTrain findOrCreateRgcTrain(@NotNull TrainVisitDetails inOutboundTrainVisit, @NotNull IRgcModel inRgcModel) {

      // check to see if inOutboundTrainVisit is null
      if (inOutboundTrainVisit == null) {
         LOGGER.warn("Cannot create RgcTrain...TrainVisitDetails is null");
         return null;
      }

      IRgcTrain rgcTrain = null;

      // check to see if the RgcTrain already is known to the model so that we can always return the same RgcTrain reference.
      for (IRgcTrain train : inRgcModel.getTrains()) {
         // Matching on the train visit gkey makes every move of one visit share the same RgcTrain
         // instance.
         if (train.getTrainVisitGkey().equals(inOutboundTrainVisit.getCvdGkey())) {
            LOGGER.debug("RgcTrain already defined for TrainVisit [" + inOutboundTrainVisit.toString() + "].");
            rgcTrain = train;
            break;
         }
      }

      if (rgcTrain == null) {
         //  If no RgcTrain is found for the above criteria, make a new one.
         LOGGER.debug("Creating RgcTrain for TrainVisit [" + inOutboundTrainVisit + "].");

         // create new train if existing reference is null
         rgcTrain = new RgcTrain(inOutboundTrainVisit.getCvdGkey());

         // set the train departure date
         if (inOutboundTrainVisit.getCvdETD() != null) {
            LOGGER.debug("Setting RgcTrain ETD [" + inOutboundTrainVisit.getCvdETD() + "].");
            rgcTrain.getMutator().setDepartureDate(inOutboundTrainVisit.getCvdETD());
         }
         // add the new train only if it is not already known
         if (!inRgcModel.getTrains().containsReference(rgcTrain))
            inRgcModel.getTrains().add(rgcTrain);
      }

      if (LOGGER.isTraceEnabled())
         LOGGER.trace("Created RgcTrain [" + rgcTrain.toString() + "] for TrainVisit [" + inOutboundTrainVisit.toString() + "]");
      return rgcTrain;
   }

   /**
    * Make and return a RgcRailTrack object from a RailTrack.
    *
    * @param inRailTrack the RailTrack to map to RgcRailTrack
    * @return            corresponding RgcRailTrack object
    */
   @Nullable
   protected IRgcRailTrack findOrCreateRgcTrack(RailTrack inRailTrack) {

      if (inRailTrack == null) {
         LOGGER.warn("Cannot create RgcTrack...no RailTrack available.");
         return null;
      }

      IRgcRailTrack rgcRailTrack = null;

      // search for and return existing rgcRailTrack
      for (IRgcRailTrack railTrack : _rgcModel.getRailTracks()) {
         // An existing track is returned as it is; its geometry is not refreshed here, unlike in
         // createOrUpdateRgcTrack.
         if (railTrack.getRailTrackGkey().equals(inRailTrack.getAbnGkey())) {
            LOGGER.debug("RgcTrack already defined for track gkey [" + inRailTrack.getAbnGkey() + "].");
            rgcRailTrack = railTrack;
            break;
         }
      }

      // if an RgcRailTrack is not already known, make one and add it to the model.
      if (rgcRailTrack == null) {
         LineString lineString = (LineString) inRailTrack.getAbnCenterline();
         LOGGER.debug("Creating RgcTrack for Track Gkey [" + inRailTrack.getAbnGkey() + "].");
         rgcRailTrack = new RgcRailTrack(inRailTrack.getAbnGkey(), inRailTrack.getTrackName());

         // A track created without a centerline has no line string or start point.
         if (lineString != null) {
            Point startPoint = lineString.getStartPoint();
            rgcRailTrack.getMutator().setLineString(lineString);
            LOGGER.debug("Setting start point [" + startPoint + "].");
            rgcRailTrack.getMutator().setRailTrackStartPoint(startPoint);
         }

         if (!_rgcModel.getRailTracks().containsReference(rgcRailTrack)) {
            _rgcModel.getRailTracks().add(rgcRailTrack);
         }
      }
      if (LOGGER.isTraceEnabled())
         LOGGER.trace("Created RgcRailTrack [" + rgcRailTrack.toString() + "] for RailTrackGkey [" + inRailTrack.getAbnGkey() + "]");
      return rgcRailTrack;
   }

   /**
    * Make and return a RgcRailTrack object from a RailTrack gkey, or update the line string and start point of an
    * existing one.
    *
    * @param inRailTrackGkey the RailTrack gkey to map to RgcRailTrack, if this doesn't exist we'll create it.
    * @param inRailTrackName the RailTrack name used when creating the RgcRailTrack
    * @param inLineString the LineString for the geometry
    * @return corresponding RgcRailTrack object
    */
   @Nullable
   protected IRgcRailTrack createOrUpdateRgcTrack(@NotNull Long inRailTrackGkey, @NotNull String inRailTrackName, @NotNull LineString inLineString) {

      // The name is not checked; it is used only when a new track is created.
      if (inRailTrackGkey == null || inLineString == null) {
         LOGGER.warn("Cannot create or update RgcTrack...insufficient information RailTrackGkey [" + inRailTrackGkey + "], LineString [" + inLineString + "].");
         return null;
      }

      IRgcRailTrack rgcRailTrack = null;

      // search for existing rgcRailTrack
      for (IRgcRailTrack railTrack : _rgcModel.getRailTracks()) {
         if (railTrack.getRailTrackGkey().equals(inRailTrackGkey)) {
            LOGGER.debug("Found RgcTrack for track gkey [" + inRailTrackGkey + "]...will update now..");

            // update the line string and start point only where they differ from the known values
            rgcRailTrack = railTrack;
            // The line string and start point are replaced only when they differ. An existing
            // track keeps its original name.
            if (!inLineString.equals(railTrack.getLineString())) {
               LOGGER.debug("Setting line string [" + inLineString + "].");
               railTrack.getMutator().setLineString(inLineString);
            }
            Point startPoint = inLineString.getStartPoint();
            if (startPoint != null && !startPoint.equals(railTrack.getRailTrackStartPoint())) {
               LOGGER.debug("Setting start point [" + startPoint + "].");
               railTrack.getMutator().setRailTrackStartPoint(startPoint);
            }
            break;
         }
      }

      // if an RgcRailTrack is not already known, make one and add it to the model.
      if (rgcRailTrack == null) {
         LOGGER.debug("RgcTrack was not defined for track gkey [" + inRailTrackGkey + "]...will create now..");
         rgcRailTrack = new RgcRailTrack(inRailTrackGkey, inRailTrackName);

         Point startPoint = inLineString.getStartPoint();
         rgcRailTrack.getMutator().setLineString(inLineString);
         LOGGER.debug("Setting start point [" + startPoint + "].");
         rgcRailTrack.getMutator().setRailTrackStartPoint(startPoint);

         if (!_rgcModel.getRailTracks().containsReference(rgcRailTrack)) {
            _rgcModel.getRailTracks().add(rgcRailTrack);
         }
      }
      if (LOGGER.isTraceEnabled())
         LOGGER.trace("update RgcRailTrack [" + rgcRailTrack.toString() + "] for RailTrackGkey [" + inRailTrackGkey + "]");
      return rgcRailTrack;
   }

   /**
    * Get or create the RgcRailcar for a spotted RailcarVisit and assign it to the given train.
    *
    * @param inRailcarVisit RailcarVisit to map to an RgcRailcar
    * @param inTrain        RgcTrain object for the RgcRailcar
    * @param inRailTrackPos the position of the railcar on the rail track
    * @param inRgcModel     the scheduler model
    * @return               the RgcRailcar object, or null if the railcar is not spotted or information is missing
    */
   @Nullable
   protected IRgcRailcar findOrCreateRgcRailcar(@NotNull RailcarVisit inRailcarVisit, @NotNull IRgcTrain inTrain, @NotNull LocPosition inRailTrackPos, @NotNull IRgcModel inRgcModel) {

      // check to see if inRailcarVisit, inTrain or inRailTrackPos is null
      if (inRailcarVisit == null || inTrain == null || inRailTrackPos == null) {
         LOGGER.warn("Cannot create RgcRailcar...insufficient information RailcarVisit [" + inRailcarVisit + "], RgcTrain [" + inTrain + "] and Position Slot [" + inRailTrackPos + "].");
         return null;
      }

      // validate that the car IS spotted
      if (SpottingStatusEnum.NOTSPOTTED.equals(inRailcarVisit.getRcarvSpottingStatus())) {
         LOGGER.warn("Cannot create RgcRailcar... for the solver because the car is not spotted [" + inRailcarVisit + "], RgcTrain [" + inTrain + "] and Position Slot [" + inRailTrackPos.getPosSlot() + "].");
         return null;
      }

      LOGGER.debug("Creating RgcRailcar for RailcarVisit [" + inRailcarVisit.toString() + "], RgcTrain [" + inTrain + "] and Position Slot [" + inRailTrackPos.getPosSlot() + "].");

      IRgcRailcar rgcRailcar = null;

      // search for and return existing rgcRailcar.  it could be that more than one move is allocated to
      // a given railcar, so we want to make the same instance.
      for (IRgcRailcar railcar : inRgcModel.getRailCars()) {
         // The loop does not stop at a match, so if several railcars share this visit gkey, the
         // last one found is used.
         if (railcar.getRcarVisitGkey().equals(inRailcarVisit.getPrimaryKey())) {
            LOGGER.debug("RgcRailcar already defined for RailcarVisit [" + inRailcarVisit.toString() + "].");
            rgcRailcar = railcar;

         }
      }

      // if an RgcRailcar is not already known, make one and add it to the model.
      if (rgcRailcar == null) {
         LOGGER.debug("Creating RgcRailcar for railcar [" + inRailcarVisit.getRcarvRailcar() + "].");
         // The railcar is built from the railcar gkey and the visit gkey, but looked up only by
         // the visit gkey. A railcar seen on a second visit therefore gets a second instance.
         rgcRailcar = new RgcRailcar((Long) inRailcarVisit.getRcarvRailcar().getPrimaryKey(), (Long) inRailcarVisit.getPrimaryKey());
         rgcRailcar.getMutator().setRailcarId(inRailcarVisit.getRcarvRailcar().getRcarId());

         LOGGER.debug("Railcar posAnchor[" + inRailTrackPos.getPosAnchor() + "].");
         // The centroid and max 20s per platform are set only when the railcar is created. Later
         // moves for the same visit keep the first position seen.
         rgcRailcar.getMutator().setRailcarCentroid(inRailTrackPos.getPosAnchor());

         // Here we will set the railcar max20sPerPlatform
         LOGGER.debug("Railcar Max20sPerPlatform [" + inRailcarVisit.getRcarvRailcar().getRcarRailcarDetails().getRcdMax20sPerPlatform() + "].");
         rgcRailcar.getMutator().setMax20sPerPlatform(inRailcarVisit.getRcarvRailcar().getRcarRailcarDetails().getRcdMax20sPerPlatform());

         // now add the new railcar to the model
         if (!inRgcModel.getRailCars().containsReference(rgcRailcar)) {
            inRgcModel.getRailCars().add(rgcRailcar);
         }
      }

      // The train is set on every call, including for an existing railcar, so the latest move's
      // train visit wins.
      rgcRailcar.getMutator().setTrain(inTrain);


      if (LOGGER.isTraceEnabled())
         LOGGER.trace("Created RgcRailcar [" + rgcRailcar.toString() + "] for RailcarVisit [" + inRailcarVisit.toString() + "]");
      return rgcRailcar;
   }

   /**
    * Sets the priority settings of the scheduler model from the given TrackPriority list.
    *
    * @param inTrackPriorityList list of TrackPriority records
    */
   protected void createRgcTrackPriority(@NotNull List<TrackPriority> inTrackPriorityList) {

      // An empty list means no priority, so the model is set to not solve for priority moves.
      boolean isValidPriority = !inTrackPriorityList.isEmpty();
      AbstractBin priorityTrack = null;
      TrainVisitDetails priorityTvd = null;
      boolean isHighPriority = false;
      RailPriorityEnum prioritizeBy = null;
      Date tctTime = null;

      //TODO: This is only populating 1 TrackPrority object, this will need to be iterated to support multiple priority rows should it ever be necessary
      if (isValidPriority) {
         // Only the first record supplies the high priority flag, target completion time and
         // prioritize-by value. Later records add only their track or train visit gkeys, and they
         // are logged with the first record's flag and time.
         TrackPriority firstTrackPriority = inTrackPriorityList.get(0);

         //Ensuring that at least one of these fields are populated
         priorityTrack = firstTrackPriority.getRtrackprtyTrack();
         priorityTvd = firstTrackPriority.getRtrackprtyTrainVisit();
         isHighPriority = firstTrackPriority.getRtrackprtyIsHighPriority();
         tctTime = firstTrackPriority.getRtrackprtyTargetCompletionTime();
         prioritizeBy = firstTrackPriority.getRtrackprtyPrioritizeBy();

         // A record needs a track or a train visit. If it is not high priority, it also needs a
         // target completion time. When either check fails, priority solving is switched off in
         // the model.
         if (priorityTrack == null && priorityTvd == null) {
            LOGGER.error("TrackPriority [" + firstTrackPriority.toString() + "] has no Track nor Train Visit defined.  No Track Priorities will be defined.");
            isValidPriority = false;
         } else if ((!isHighPriority) && (tctTime == null)) {
            LOGGER.error("TrackPriority [" + firstTrackPriority.toString() + "] has null Target Completion Time.  No Track Priorities will be defined.");
            isValidPriority = false;
         }
      }

      // Logic to support either a high priority or a target completion time, by track or by train visit
      if (isValidPriority) {
         // Set the optimization properties from the first priority record in the input list
         if (RailPriorityEnum.TRACK.equals(prioritizeBy)) {
            LOGGER.info("Tracks Per Track Plan Priority is defined for this model:");
            for (TrackPriority tp : inTrackPriorityList) {
               LOGGER.info("  TrackPlan: " + tp.getRtrackprtyTrackPlan().getAbnName() + " Track: " + tp.getRtrackprtyTrack().getAbnName() + " High Priority: " + isHighPriority + " TCT: " + tctTime);
            }
         } else {
            LOGGER.info("Train Visits Priority is defined for this model:");
            for (TrackPriority tp : inTrackPriorityList) {
               LOGGER.info("  TrainVisit: " + tp.getRtrackprtyTrainVisit().getRvdtlsId() + " High Priority: " + isHighPriority + " TCT: " + tctTime);
            }
         }

         // set the priority in the model
         _rgcModel.getModelMutator().setIsHighPriorityMoves(isHighPriority);
         // PrioritizeBy is stored even when it is null, and the solver reads it together with the
         // gkey list set below.
         _rgcModel.getModelMutator().setSolveForPriorityMoves(true);
         _rgcModel.getModelMutator().setOptionalProperty("PrioritizeBy", prioritizeBy);

         // Any prioritize-by value other than TRACK, including null, is treated as prioritize by
         // train visit. Every record must then have a train visit; in the TRACK branch every
         // record must have a track.
         if (RailPriorityEnum.TRACK.equals(prioritizeBy)) {
            // prioritize by track
            List<Long> trackGkeys = new ArrayList<>();
            for (TrackPriority tp : inTrackPriorityList) {
               trackGkeys.add(tp.getRtrackprtyTrack().getAbnGkey());
            }
            _rgcModel.getModelMutator().setOptionalProperty("PriorityTrackGkey", trackGkeys);
         } else {
            // prioritize by train visit
            List<Long> trainVisitGkeys = new ArrayList<>();
            for (TrackPriority tp : inTrackPriorityList) {
               trainVisitGkeys.add(tp.getRtrackprtyTrainVisit().getCvdGkey());
            }
            _rgcModel.getModelMutator().setOptionalProperty("PriorityTrainVisitGkey", trainVisitGkeys);
         }

         // target completion time in seconds
         if (!isHighPriority && tctTime != null) {
            // Seconds from the model snapshot to the target completion time, as a double. For
            // example, a target 30 minutes after the snapshot gives 1800000 ms / 1000.0 = 1800.0.
            // A target before the snapshot gives a negative value.
            _rgcModel.getModelMutator().setOptionalProperty("TargetCompletionTime", (tctTime.getTime() - _rgcModel.getSnapshotTime().getTime()) / 1000.0);
         }
      } else {
         // set the priority in the model to OFF so that we know we are not solving for priority
         _rgcModel.getModelMutator().setSolveForPriorityMoves(false);
         _rgcModel.getModelMutator().setIsHighPriorityMoves(false);
      }
   }

   IRgcModel _rgcModel;

   protected final static Logger LOGGER = Logger.getLogger(RgcModelMediator.class);
}
