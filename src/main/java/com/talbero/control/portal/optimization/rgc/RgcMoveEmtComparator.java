/*
 * Sorts moves by estimated move time, earliest first, and puts every move without one after all
 * moves that have one. For example, times 10:05, none, 10:00 sort to 10:00, 10:05, none.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

public class RgcMoveEmtComparator implements Comparator<IRgcMove> {
	@Override
	public int compare(@NotNull IRgcMove inRgcMove1, @NotNull IRgcMove inRgcMove2) {
    if(inRgcMove1.getEstimatedMoveTime() == null && inRgcMove2.getEstimatedMoveTime() == null)
			return 0;
    if(inRgcMove1.getEstimatedMoveTime() != null && inRgcMove2.getEstimatedMoveTime() == null)
			return -1;
    if(inRgcMove1.getEstimatedMoveTime() == null && inRgcMove2.getEstimatedMoveTime() != null)
			return 1;
    // Reached only when both times are set.
    return inRgcMove1.getEstimatedMoveTime().compareTo(inRgcMove2.getEstimatedMoveTime());
	}
}
