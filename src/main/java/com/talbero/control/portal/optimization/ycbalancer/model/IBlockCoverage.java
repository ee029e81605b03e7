package com.talbero.control.portal.optimization.ycbalancer.model;

import com.talbero.optimization.rise.CopyAndClone;

/**
 * An object which represents the coverage (assigned crane WORK HOURS) for a block. The underlying structure is a
 * two-dimensional array <code>mCoverage</code> where the first dimension is the time frame in which the
 * DEMAND is incurred and the second is the time frame in which the WORK must complete in order to avoid
 * lateness deficit.
 */
public interface IBlockCoverage extends CopyAndClone<IBlockCoverage> {

  /**
   * Implicitly public static final, so every implementation and caller shares this one absolute
   * tolerance of one millionth.
   */
  double TOLERANCE = 1e-6;

  /** Clears all portal coverage to zero */
  void clear();

  /**
   * Returns the object which defines the (portal-block) DEMAND.
   * @return the object which defines the (portal-block) DEMAND.
   */
  IBlockDemand getBlockDemand();

  /**
   * Returns the amount of supply coverage assigned to DEMAND incurred in time frame <code>inDemandTimeFrame</code>
   * and completed by <code>inActualTimeFrame</code>.
   * @param inDemandTimeFrame the time frame during which the DEMAND is incurred
   * @param inActualTimeFrame the time frame during which the DEMAND is completed
   * @return the amount of supply coverage assigned to this DEMAND.
   */
  double getCoverage(int inDemandTimeFrame, int inActualTimeFrame);

  /**
   * Returns the cumulative supply of coverage assigned to all DEMAND through the given <code>inTimeFrame</code>
   * @param inTimeFrame the time frame through which the cumulative coverage is to be returned
   * @return the coverage
   */
  default double getCumulativeCoverage(int inTimeFrame) {
    // Starts at 0, so a negative time frame returns 0 without calling getCoverage.
    double supplied = 0;
    // Only pairs whose completion frame is at or after the demand frame are summed. For example,
    // frame 1 adds (0,0), (0,1) and (1,1).
    for (int i = 0; i <= inTimeFrame; i++) {
      for (int j = i; j <= inTimeFrame; j++) {
        supplied += getCoverage(i, j);
      }
    }
    return supplied;
  }

  /**
   * Returns the coverage provided during the given time frame.
   * @param inTimeFrame the time frame
   * @return the coverage
   */
  default double getCoverageDuring(int inTimeFrame) {
    double supplied = 0;
    // Adds the coverage completed in this frame for every demand frame up to it. For example,
    // frame 2 adds (0,2), (1,2) and (2,2). Coverage stored with completion before demand is never
    // read by either default method.
    for (int i = 0; i <= inTimeFrame; i++) {
      supplied += getCoverage(i, inTimeFrame);
    }
    return supplied;
  }

  /**
   * True if this block coverage has any coverage assigned to demand incurred in the given time frame
   * or completed in the given time frame.
   * @param inTimeFrame the time frame
   * @return True if this block coverage has any coverage assigned to demand incurred in the given time frame
   * or completed in the given time frame.
   */
  boolean hasAnyCoverageDuring(int inTimeFrame);

  /**
   * Sets the coverage from Demand time frame <code>inDemandTimeFrame</code> completed
   * in time frame <code>inCompletionFrame</code>.
   * @param inDemandTimeFrame the time frame during which the Demand is incurred
   * @param inCompletionFrame the time frame during which the Demand is completed
   * @param inCoverage the coverage
   */
  void setCoverage(int inDemandTimeFrame, int inCompletionFrame, double inCoverage);

  /**
   * Returns the total Demand coverage for all Demand incurred in
   * time frame <code>inDemandTimeFrame</code>
   * @param inDemandTimeFrame the time frame during which the Demand was incurred
   * @return the Demand coverage
   */
  double getCoverageForDemandFrom(int inDemandTimeFrame);

  /**
   * Returns the total Demand supplied by this MMO.
   * @return the total Demand supplied by this MMO
   */
  double getTotalCoverage();

  /**
   * Returns the total Demand supplied by this MMO, but only the Demand completed in a time frame
   * at which the corresponding Demand is incurred.
   * @return the total Demand supplied by this MMO, but only  the Demand completed in a time frame
   * at which the corresponding Demand is incurred.
   */
  double getOnTimeCoverage();

  /**
   * Returns the sum of coverage, weighted by the lateness incurred by supply provided. For example, DEMAND
   * supplied in the same time frame as it is incurred will not add any lateness. Supply which is completed
   * in the time frame following the DEMAND being incurred will incur one "time period" of lateness, which will
   * be multiplied by the amount of coverage assigned.
   *
   * e.g. coverage = {10, 8, 2, 1, 1},  returns (10 * 0) + (8 * 1) + (2 * 1) + (1 * 1) + (1 * 1) = 12
   *
   * @return the latenessWeightedCoverage
   */
  double getLatenessWeightedCoverage();

  /**
   * Returns the portal's deficits.
   * @return the portal's per-time (cumulative) deficits.
   */
  double[] getDeficits();

  /**
   * Returns the cumulative deficit through the given time frame (inclusive).
   * @param inTimeFrame the time frame through which the accumulated deficit is to be returned.
   * @return the cumulative deficit
   */
  double getDeficit(int inTimeFrame);

  /**
   * Returns true if any cumulative deficit through time frame <code>inTimeFrame</code> is incurred.
   * @param inTimeFrame the time frame to be checked for a deficit
   * @return true if any cumulative deficit through time frame <code>inTimeFrame</code> is incurred.
   */
  boolean hasCumulativeDeficit(int inTimeFrame);

  /**
   * Returns the first time frame in which any deficit is incurred
   * @return the first time frame in which any deficit is incurred
   */
  int getFirstTimeFrameWithDeficit();

  /**
   * Returns the number of time frames which are covered for this block. This is the number of times DEMAND is defined for
   * the block
   * @return the number of time frames which have DEMAND
   */
  int getTimeFramesWithCoverage();
}
