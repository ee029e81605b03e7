package com.talbero.control.business.ycbalancer.reader;

import com.talbero.control.portal.optimization.ycbalancer.model.DemandValues;
import com.talbero.control.portal.optimization.ycbalancer.model.IDemandValues;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.yard.business.layout.IBlockGroupLayout;

public class DemandValuesComponent extends AbstractYcBalancerDataProviderComponent {
	IYcBalancerModel _model;

	@Override
	protected void doRun() {
		_model = getModel();
		// Replaces the model's demand values, so components that read them must run after this
		// one.
		_model.setDemandValues(createDemandValues());
	}

	/**
	 * Creates the demand data for the blocks in the corresponding {@link IBlockGroupLayout}.
	 * <p>
	 * All demand ranges of the model's demand profile are added and the lane totals are computed.
	 *
	 * @return The demand data as a {@link com.talbero.control.portal.optimization.ycbalancer.model.IDemandValues}
	 * instance.
	 */
	protected IDemandValues createDemandValues() {
		IBlockGroupLayout layout = _model.getLayout();
		DemandValues values = new DemandValues(layout);
		// All demand ranges of the profile are added before computeLaneTotals runs.
		_model.getDemandProfile().getAllDemandRanges().forEach(values::addDemand);
		values.computeLaneTotals();
		return values;
	}
}
