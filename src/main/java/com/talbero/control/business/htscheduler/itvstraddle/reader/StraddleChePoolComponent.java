/*
 * Fills the model's HT CHE pool through the data accessor for this component's pool gkey, with the
 * step timed at debug level.
 */
package com.talbero.control.business.htscheduler.itvstraddle.reader;

import com.talbero.control.business.htscheduler.reader.AbstractHtSchedulerDataProviderComponent;
import com.talbero.framework.util.time.CodeTimer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class StraddleChePoolComponent extends AbstractHtSchedulerDataProviderComponent {
    @Override
    public void doRun() {
        CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);

        populateChePoolValues();

        ct.reportInterval("StraddleChePoolComponent");
    }

    protected void populateChePoolValues() {
        // The model's pool is passed to the accessor as the target to populate, and nothing is
        // returned or stored here.
        getDataAccessor().populateHtChePool((Long) getChePoolGkey(), getModel().getHtChePool());
    }

    private static final Logger LOGGER = Logger.getLogger(StraddleChePoolComponent.class);
}
