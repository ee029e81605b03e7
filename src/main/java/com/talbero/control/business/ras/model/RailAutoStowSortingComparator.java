/*
 * Collects comparators for sorting rail cars and auto-stow positions. The rail-car comparators
 * order RailcarVisit records by track X coordinate, cached car distance or track name. They rank
 * track names by their index in the yard's alphanumeric track list, read from the yard bound to
 * the current thread. The position comparators order RasPosition records by work queue presence,
 * preferred sequence, decking score, unit length, high-cube status or unit column index. All of
 * them sort ascending and keep no state.
 */
package com.talbero.control.business.ras.model;

import com.talbero.argo.ContextHelper;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.RailTrack;
import com.talbero.yard.business.model.YardBinModel;

import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Only a holder for the nested comparators; it has no members of its own.
 */
public class RailAutoStowSortingComparator {


	/**
	 * Orders cars by track X coordinate, ascending. A car with a coordinate comes before one without.
	 * If both coordinates are null, it falls back to each track name's index in the yard's
	 * alphanumeric track list. Equal coordinates compare as 0.
	 */
	public static class RailCarComparator implements Comparator<RailcarVisit> {
		/**
		 * List.indexOf gives -1 for a track name missing from the list, including a null name, so
		 * such cars sort ahead of every listed track, and two cars on unlisted tracks compare as
		 * 0.
		 */
		@Override
		public int compare(@NotNull final RailcarVisit inRcarv1, @NotNull RailcarVisit inRcarv2) {

			Long trackXCood1 = inRcarv1.getRcarvRailTrackXCoord();
			Long trackXCood2 = inRcarv2.getRcarvRailTrackXCoord();

			if (trackXCood1 != null && trackXCood2 != null) {

				if (trackXCood1 < trackXCood2) {
					return -1;
				} else if (trackXCood1 > trackXCood2) {
					return 1;
				}
			} else if (trackXCood1 != null || trackXCood2 != null) {
				return trackXCood1 != null ? -1 : 1;
			} else {
				// Needs a yard bound to the current thread, and the track list is rebuilt on every
				// comparison that reaches this branch.
				YardBinModel model = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());

				List<String> railTrackList =  RailTrack.getAllTrackNamesInAlphanumericAscOrder(model);

				if(railTrackList.indexOf(inRcarv1.getRcarvTrack()) < railTrackList.indexOf(inRcarv2.getRcarvTrack())){
					return -1;
				} else if(railTrackList.indexOf(inRcarv1.getRcarvTrack()) > railTrackList.indexOf(inRcarv2.getRcarvTrack())){
					return 1;
				}
			}
			return 0;
		}
	}

	/**
	 * Orders by cached car distance ascending and breaks ties by track, the reverse priority of
	 * RailCarTrackAndDistanceComparator.
	 */
	public static class RailCarDistanceComparator implements Comparator<RailcarVisit> {
		@Override
		public int compare(@NotNull final RailcarVisit inRcarv1, @NotNull RailcarVisit inRcarv2) {

			// Example: two cars both at 1200 cm tie here; on tracks whose list indexes are 1 and 0
			// the result is 1, so the second car sorts first.
			if(inRcarv1.getRasCachedCarDistanceInCm() < inRcarv2.getRasCachedCarDistanceInCm()){
				return -1;
			} else if(inRcarv1.getRasCachedCarDistanceInCm() > inRcarv2.getRasCachedCarDistanceInCm()){
				return 1;
			}else {
				String theTrack1 = inRcarv1.getRcarvTrack();
				String theTrack2 = inRcarv2.getRcarvTrack();
				// On equal distance a car with a track sorts before one without; two cars with no
				// track compare as 0.
				if (theTrack1 != null && theTrack2 == null) {
					return -1;
				} else if (theTrack1 == null && theTrack2 != null) {
					return 1;
				} else if (theTrack1 != null) {
					YardBinModel model = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());
					List<String> railTrackList = RailTrack.getAllTrackNamesInAlphanumericAscOrder(model);
					if (railTrackList.indexOf(theTrack1) < railTrackList.indexOf(theTrack2)) {
						return -1;
					} else if (railTrackList.indexOf(theTrack1) > railTrackList.indexOf(theTrack2)) {
						return 1;
					}
				}
			}
			return 0;
		}
	}
	
	/**
	 * Orders by track first, with the same null and list-index rules as above, and uses cached
	 * distance only within one track.
	 */
	public static class RailCarTrackAndDistanceComparator implements Comparator<RailcarVisit> {
		@Override
		public int compare(@NotNull final RailcarVisit inRcarv1, @NotNull RailcarVisit inRcarv2) {

			String theTrack1 = inRcarv1.getRcarvTrack();
			String theTrack2 = inRcarv2.getRcarvTrack();
			if (theTrack1 != null && theTrack2 == null) {
			  return -1;
			} else if (theTrack1 == null && theTrack2 != null) {
			  return 1;
			} else if (theTrack1 != null) {
			  YardBinModel model = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());
			  List<String> railTrackList = RailTrack.getAllTrackNamesInAlphanumericAscOrder(model);
			  if (railTrackList.indexOf(theTrack1) < railTrackList.indexOf(theTrack2)) {
			    return -1;
			  } else if (railTrackList.indexOf(theTrack1) > railTrackList.indexOf(theTrack2)) {
			    return 1;
			  } else {
			    // Reached when both list indexes match, which also covers two different tracks
			    // both missing from the list at -1.
			    if(inRcarv1.getRasCachedCarDistanceInCm() < inRcarv2.getRasCachedCarDistanceInCm()) {
			      return -1;
			    } else if(inRcarv1.getRasCachedCarDistanceInCm() > inRcarv2.getRasCachedCarDistanceInCm()) {
			      return 1;
			    }
			  }
			}
			return 0;
		}
	}

	/**
	 * Positions with no work queue sort before positions with one; two positions both with or both
	 * without a queue tie at 0.
	 */
	public static class RailCarPositionComparator implements Comparator<RasPosition> {
		@Override
		public int compare(@NotNull RasPosition inRcarvPos1, @NotNull RasPosition inRcarvPos2) {
			WorkQueue wq1 = inRcarvPos1.getRasPosWq();
			WorkQueue wq2 = inRcarvPos2.getRasPosWq();
			// Example: a position with queue WQ1 against one with none returns 1, putting the
			// unassigned position first.
			if ((wq1 != null && wq2 != null) || (wq1 == null && wq2 == null)) {
				return 0;
			} else if (wq1 != null && wq2 == null) {
				return 1;
			} else {
				return -1;
			}
		}
	}

	/**
	 * Orders by getPreferedSequence ascending; with equal sequences a stable sort keeps the
	 * positions in their input order.
	 */
	public static class RasFinalSolutionCompare implements Comparator<RasPosition> {
		@Override
		public int compare(@NotNull RasPosition inFinalSol1, @NotNull RasPosition inFinalSol2) {
			if (inFinalSol1.getPreferedSequence() < inFinalSol2.getPreferedSequence()) {
				return -1;

			} else if (inFinalSol1.getPreferedSequence() > inFinalSol2.getPreferedSequence()) {

				return 1;
			}

			return 0;
		}
	}

	/**
	 * Orders by decking score ascending and, on equal scores, by the unit's column index, so the
	 * leftmost of equally scored positions comes first.
	 */
	public static class RasFinalSolCompareByScore implements Comparator<RasPosition> {
		@Override
		public int compare(@NotNull RasPosition inFinalSol1, @NotNull RasPosition inFinalSol2) {
			if (inFinalSol1.getRasDeckingScore() < inFinalSol2.getRasDeckingScore()) {
				return -1;

			} else if (inFinalSol1.getRasDeckingScore() > inFinalSol2.getRasDeckingScore()) {

				return 1;
			}
			else if (inFinalSol1.getRasUnit().getRasUnitColumnIndex() < inFinalSol2.getRasUnit().getRasUnitColumnIndex()) {
				return -1;
			} else if (inFinalSol1.getRasUnit().getRasUnitColumnIndex() > inFinalSol2.getRasUnit().getRasUnitColumnIndex()) {
				return 1;
			}

			return 0;
		}
	}

	/**
	 * Orders by decking score, then puts 20-foot units before 40-foot units, then high cubes
	 * before others.
	 */
	public static class RasSolCompare20sFirst implements Comparator<RasPosition>{

		@Override
		public int compare(@NotNull RasPosition inFinalSol1, @NotNull RasPosition inFinalSol2) {
			RasUnit unit1 = inFinalSol1.getRasUnit() ;
			RasUnit unit2 =  inFinalSol2.getRasUnit() ;
			if(inFinalSol1.getRasDeckingScore() < inFinalSol2.getRasDeckingScore()){
				return -1;

			} else if(inFinalSol1.getRasDeckingScore() > inFinalSol2.getRasDeckingScore()){
				return 1;

			}else {
				EquipBasicLengthEnum unit1Length = unit1.getRasUnitBasicLen();
				EquipBasicLengthEnum unit2Length = unit2.getRasUnitBasicLen();
					// Only the BASIC20 against BASIC40 pair is ranked; equal lengths or any other
					// pair fall through to the high-cube check.
					if (EquipBasicLengthEnum.BASIC20.equals(unit1Length) && EquipBasicLengthEnum.BASIC40.equals(unit2Length)) {
					return -1;
				} else if (EquipBasicLengthEnum.BASIC40.equals(unit1Length) && EquipBasicLengthEnum.BASIC20.equals(unit2Length)) {
					return 1;
				}else if(inFinalSol1.isHighCubesMatterInSort()){

					if (unit1.isRasUnitIsHiCube() && !unit2.isRasUnitIsHiCube()) {
						return -1;
					} else if (!unit1.isRasUnitIsHiCube() && unit2.isRasUnitIsHiCube()) {
						return 1;
					}
				}
				return 0;
			}


		}
	}

	/**
	 * Orders solely by unit column index ascending; no penalty value is read.
	 */
	public static class RasSolnCompareByPenalties implements Comparator<RasPosition>{

		@Override
		public int compare(@NotNull RasPosition inFinalSol1, @NotNull RasPosition inFinalSol2) {

  			if (inFinalSol1.getRasUnit().getRasUnitColumnIndex() < inFinalSol2.getRasUnit().getRasUnitColumnIndex()) {
				return -1;
			} else if (inFinalSol1.getRasUnit().getRasUnitColumnIndex() > inFinalSol2.getRasUnit().getRasUnitColumnIndex()) {
				return 1;
			}else{
				return 0;
			}
		}
	}

}
