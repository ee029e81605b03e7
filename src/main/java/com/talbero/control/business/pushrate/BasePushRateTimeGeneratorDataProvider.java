/*
 * Builds the push rate model for one solve. It stamps the model with the current time cut to the
 * minute, then puts the solve context, the model and the config provider into a shared context. It
 * then runs each configured data provider component against that context, in list order. The model
 * and the context stay readable through the two getters.
 */
package com.talbero.control.business.pushrate;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.business.pushrate.reader.IPushRateTimeGeneratorDataProviderComponent;
import com.talbero.control.business.pushrate.reader.IPushRateTimeGeneratorDataProviderContext;
import com.talbero.control.business.pushrate.reader.PushRateTimeGeneratorDataProviderContext;
import com.talbero.external.optimization.AbstractDataProvider;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;

public class BasePushRateTimeGeneratorDataProvider extends AbstractDataProvider implements IPushRateTimeGeneratorDataProvider {


    @Override
    public void initialize() {
        // Must run before the getters are used: until then _model is null, while _context already
        // exists because it is created with the object.
        _model = new PushRateTimeGeneratorModel(getReferenceTime());
        createModel();
    }

    protected void createModel() {
        // All three values go in before any component runs, so every component can read them from
        // the context.
        _context.putValue(IPushRateTimeGeneratorDataProviderContext.SOLVE_CONTEXT, getProblemSolver().getSolveContext());
        _context.putValue(IPushRateTimeGeneratorDataProviderContext.PRTG_MODEL, _model);
        _context.putValue(IPushRateTimeGeneratorDataProviderContext.CONFIG_PROVIDER, getConfigProvider());

        for (IPushRateTimeGeneratorDataProviderComponent component : getConfigProvider().getDataProviderComponents()) {
            component.run(_context);
        }
    }

    protected IPushRateTimeGeneratorConfigProvider getConfigProvider() {
        // The cast throws ClassCastException if the solver's configuration provider does not
        // implement the push rate interface.
        return (IPushRateTimeGeneratorConfigProvider) getProblemSolver().getConfigurationProvider();
    }

    @Override
    public IPushRateTimeGeneratorModel getPushRateTimeGeneratorModel() {
        return _model;
    }

    @Override
    public IPushRateTimeGeneratorDataProviderContext getPushRateTimeGeneratorDataProviderContext() {
        return _context;
    }

    protected Date getReferenceTime() {
        // Seconds and milliseconds are dropped, e.g. 10:42:37.512 becomes 10:42:00.000, so the
        // model's reference time is always a whole minute.
        return DateUtils.truncate(ArgoUtils.timeNow(), Calendar.MINUTE);
    }

    protected IPushRateTimeGeneratorModel _model;

    protected final IPushRateTimeGeneratorDataProviderContext _context = new PushRateTimeGeneratorDataProviderContext();

    private static final Logger LOGGER = Logger.getLogger(BasePushRateTimeGeneratorDataProvider.class);
}
