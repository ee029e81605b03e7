/*
 * Gson target for execution-criteria JSON: the key "requiredMoves" fills a list of gkeys, and jobs
 * count as active only when that list is non-empty.
 */
package com.talbero.control.business.rtg;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class LaneChangeExecutionCriteria {
  @SerializedName("requiredMoves")
  public final List<Long> _requiredWiGkeys = new ArrayList<>();

  public boolean areRequiredJobsActive() {
    return !_requiredWiGkeys.isEmpty();
  }

  public List<Long> getRequiredJobs() {
    return _requiredWiGkeys;
  }
}
