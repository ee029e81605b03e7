/*
 * Carries the input and working state for one rail auto-stow solver run. The input is the unit to
 * place, the candidate and initial solution positions, and the run mode. The working state covers
 * traversal iterators, a block-impact time window and train weight totals, all set by callers
 * through setters. getPenalty, the ProblemData hook, delegates to RasPenaltyParameters under the
 * current strategy name and turns missing parameters or unparsable values into NaN. Penalty
 * parameters and the strategy name should be set before penalties are requested.
 */
package com.talbero.control.business.ras.autostow.model;

import com.talbero.control.business.ras.autostow.RasPenaltyParameters;
import com.talbero.control.business.ras.model.RasPosition;
import com.talbero.control.business.ras.model.RasUnit;
import com.talbero.optimization.rise.problem.ProblemData;
import com.talbero.yard.business.decking.DeckingPenaltyParametersDataMissingException;
import com.talbero.yard.business.model.RailTrack;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Model object that holds the ProblemData of a rail auto stow problem.
 */
public class RailAutoStowProblemData implements ProblemData {


   /**
    * The list of {@code RasPositions} that are available for the solver to use.
    */
   private List<RasPosition> _availableSolutionPositions;
   private List<RasPosition> _initialSolutionPositions;
   private RailAutoStowProblemData _problemData;
   private RasUnit _rasUnit;
   /**
    * Null until setPenaltyParameters is called; getPenalty returns NaN while it is null.
    */
   private RasPenaltyParameters _penaltyParameters;
   private String _rasStrategyName;
   private boolean _rasSequenceOutboundOrder;
   /**
    * The iterator object itself is stored, so each reader continues from its current position
    * rather than from the start.
    */
   private Iterator<Map.Entry<RailTrack, Long>> _rasCachedTrackListIter;
   private Iterator<RasPosition> _rasOPTSCONextPosIterator;

   /**
    * Start and end time of the block for impacting position
    */
   private double _rasBlockImpactEndTime;
   private double _rasBlockImpactStartTime;
   /**
    * Current accumulated weight and Maximum weight limit of train
    */
   private double _currentTrainWeightKg;
   private double _maxTrainWeightKg;

   private int _putCheCount = 0;
   /**
    * Expected to be ASSIGNMENT_MODE or REVIEW_MODE; the constructor stores any int unchecked.
    */
   private int _problemMode;
   /**
    * To run in batch assignment manner
    */
   public static final int ASSIGNMENT_MODE = 1;
   /**
    * To run in review mode only
    */
   public static final int REVIEW_MODE = 2;

   private static final Logger LOGGER = Logger.getLogger(RailAutoStowProblemData.class);

   /**
    * Collections.emptyList is immutable, so positions must be supplied through the setters rather
    * than added to these lists.
    */
   public RailAutoStowProblemData() {
      _availableSolutionPositions = Collections.emptyList();
      _initialSolutionPositions = Collections.emptyList();
   }

   /**
    * The lists are stored by reference, so later changes to the caller's lists are visible here.
    */
   public RailAutoStowProblemData(@NotNull final RasUnit inRasUnit,
                                  @NotNull final List<RasPosition> inAvailableSolutionPositions,
                                  @NotNull final List<RasPosition> inInitialSolutionPositions,
                                  final int inProblemMode) {
      this._rasUnit = inRasUnit;
      this._availableSolutionPositions = inAvailableSolutionPositions;
      this._initialSolutionPositions = inInitialSolutionPositions;
      this._putCheCount = 0;
      this._problemMode = inProblemMode;
   }

   /**
    * Yields NaN in three cases. When parameters are missing, the case is only logged and nothing
    * is passed to inOutError. A missing or empty penalty map and an unparsable value both report a
    * message through inOutError. Otherwise it returns the converted value, for example 1.0 for
    * "Y".
    */
   @Override
   public double getPenalty(@NotNull final Consumer<String> inOutError, @NotNull final String inPenaltyID) {
      final double decking_penalty;
      try {
         if(_penaltyParameters == null) {
            LOGGER.warn("Penalty params was null, unable to get decking penalty");
            decking_penalty = Double.NaN;
         } else {
            decking_penalty = _penaltyParameters.getDeckingPenalty(getRasStrategyName(), inPenaltyID);
         }
      } catch(NumberFormatException ex) {
         String error = "Unable to turn the penalty into a number for Strategy=" + getRasStrategyName() + " PenaltyId=" + inPenaltyID + " : " + ex;
         inOutError.accept(error);
         return Double.NaN;
      } catch (DeckingPenaltyParametersDataMissingException inE) {
         inOutError.accept(inE.getMessage());
			LOGGER.debug(inE);
         return Double.NaN;
      }
      return decking_penalty;
   }

   @NotNull
   public RasUnit getRasUnit() {
      return _rasUnit;
   }

   /**
    * Returns the stored list itself, not a copy.
    */
   public List<RasPosition> getAvailableSolutionPositions() {
      return _availableSolutionPositions;
   }

   public void setAvailableSolutionPositions(final List<RasPosition> inAvailableSolutionPositions) {
      this._availableSolutionPositions = inAvailableSolutionPositions;
   }

   public List<RasPosition> getInitialSolutionPositions() {
      return _initialSolutionPositions;
   }

   public void setInitialSolutionPositions(final List<RasPosition> inInitialSolutionPositions) {
      this._initialSolutionPositions = inInitialSolutionPositions;
   }

   public void setPenaltyParameters(@NotNull RasPenaltyParameters inPenaltyParameters) {
      _penaltyParameters = inPenaltyParameters;
   }

   public RasPenaltyParameters getPenaltyParameters() {
      return _penaltyParameters;
   }

   public String getRasStrategyName() {
      return _rasStrategyName;
   }

   public void setRasStrategyName(String inRasStrategyName) {
      this._rasStrategyName = inRasStrategyName;
   }

   public int getPutCheCount() {
      return _putCheCount;
   }

   public double getRasBlockImpactStartTime() {
      return _rasBlockImpactStartTime;
   }

   public void setRasBlockImpactStartTime(double inRasBlockImpactStartTime) {
      this._rasBlockImpactStartTime = inRasBlockImpactStartTime;
   }

   public double getRasBlockImpactEndTime() {
      return _rasBlockImpactEndTime;
   }

   public void setRasBlockImpactEndTime(double inRasBlockImpactEndTime) {
      this._rasBlockImpactEndTime = inRasBlockImpactEndTime;
   }

	public double getCurrentTrainWeightKg() {
		return _currentTrainWeightKg;
	}

	public void setCurrentTrainWeightKg(double inCurrentTrainWeightKg) {
		_currentTrainWeightKg = inCurrentTrainWeightKg;
	}

	public double getMaxTrainWeightKg() {
		return _maxTrainWeightKg;
	}

	public void setMaxTrainWeightKg(double inMaxTrainWeightKg) {
		_maxTrainWeightKg = inMaxTrainWeightKg;
	}

   public boolean isRasSequenceOutboundOrder() {
      return _rasSequenceOutboundOrder;
   }

   public void setRasSequenceOutboundOrder(boolean inRasSequenceOutboundOrder) {
      this._rasSequenceOutboundOrder = inRasSequenceOutboundOrder;
   }

   /**
    * Replacing the iterator resets the traversal that getRasOPTSCONextPosIterator hands out.
    */
   public void setRasOPTSCONextPosIterator(Iterator<RasPosition> inRasOPTSCONextPosIterator) {
      this._rasOPTSCONextPosIterator = inRasOPTSCONextPosIterator;
   }

   public Iterator<RasPosition> getRasOPTSCONextPosIterator() {
      return _rasOPTSCONextPosIterator;
   }

	/**
	 * Cached rail tracks, each with its Long value
	 *
	 * @return iterator of cached track entries
	 */
   public Iterator<Map.Entry<RailTrack, Long>> getRasCachedTrackListIter() {
      // Shares one cursor with every caller, so entries consumed by one reader are not seen by the
      // next.
      return _rasCachedTrackListIter;
   }

	/**
	 * Sets cached track list iterator
	 *
	 * @param inRasCachedTrackListIter
	 */
   public void setRasCachedTrackListIter(Iterator<Map.Entry<RailTrack, Long>> inRasCachedTrackListIter) {
      this._rasCachedTrackListIter = inRasCachedTrackListIter;
   }

	/**
	 * Returns the problem mode in which problem is being run
	 *
	 * @return ASSIGNMENT_MODE or REVIEW_MODE
	 */
   public int getProblemMode() {
      return _problemMode;
   }

   private boolean isInAssignmentMode() {
      return this._problemMode == ASSIGNMENT_MODE;
   }

   private boolean isInReviewMode() {
      return this._problemMode == REVIEW_MODE;
   }
}
