/*
 * Collects slot choices in the order they are added, stamped with the time of creation; the tests
 * count the stored choices.
 */
package com.talbero.control.business.ycbalancer.reservationlessdecking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class PredictedInboundMoveSlotChoices {
	private final List<PredictedInboundMoveSlotChoice> _results = new ArrayList<>();
	private final Date _created = new Date();

	public void addOneResponse(PredictedInboundMoveSlotChoice inResponse) {
		_results.add(inResponse);
	}

	public List<PredictedInboundMoveSlotChoice> getResponses() {
		// Callers get a read-only view, and later additions still show through it.
		return Collections.unmodifiableList(_results);
	}
}
