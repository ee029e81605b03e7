/*
 * Loads the WIs belonging to the model's POWs through the push rate time DB helper, wraps them in
 * a PushRateOffsetWiProvider, and sets that provider on the model for later components to read.
 */
package com.talbero.control.business.pushrate.reader;

import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.pushrate.IPushRateOffsetWiProvider;
import com.talbero.control.business.pushrate.IPushRateTimeGeneratorModel;
import com.talbero.control.business.pushrate.PushRateOffsetWiProvider;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * @see AbstractPushRateTimeGeneratorDataProviderComponent
 */
public class PushRateTimeWiProviderComponent extends AbstractPushRateTimeGeneratorDataProviderComponent {

	@Override
	protected void doRun() {
		IPushRateTimeGeneratorModel model = getPushRateModel();
		List<PointOfWork> pows = model.getPows();
		// An empty POW list is only logged. A provider over an empty list is still set, so readers
		// get an empty provider rather than none.
		if(pows.isEmpty()){
			LOGGER.debug("No POWS found that require push rate time");
		}
		List<WorkInstruction> wis = getWisForPushRateCalculation(pows);
		IPushRateOffsetWiProvider wiProvider = new PushRateOffsetWiProvider(wis);

		model.setPushRateWiProvider(wiProvider);
	}

	protected List<WorkInstruction> getWisForPushRateCalculation(List<PointOfWork> inPows){
		// The DB helper is not queried when there are no POWs; a new, mutable empty list is
		// returned instead.
		return inPows.isEmpty() ? new ArrayList<>() : getPushRateTimeDbHelper().getWisForPushRateModel(inPows);
	}

	private static final Logger LOGGER = Logger.getLogger(PushRateTimeWiProviderComponent.class );

}
