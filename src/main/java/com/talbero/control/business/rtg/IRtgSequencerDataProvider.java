package com.talbero.control.business.rtg;

import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.optimization.portal.api.IDataProvider;

/**
 * Data provider of the RTG sequencer.
 */
public interface IRtgSequencerDataProvider extends IDataProvider {
    /** @return the context */
    IRtgDataProviderContext getContext();

    /** @return the rtg model */
    IRtgModel getRtgModel();
}
