/*
 * Fills the ASC model's transfer type set with seven fixed types: Void, plus Sync, AsyncPut and
 * AsyncFetch, each in Hard and Soft forms. The reader framework calls doRun, which ignores its
 * context argument and reaches the model through getContext().
 */
package com.talbero.control.business.asc.reader;

import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicTransferType;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;
import com.talbero.framework.util.BizViolation;

import org.apache.log4j.Logger;

/**
 * This class is responsible for generating the transfer types present in the ASC Model.
 */
public class AscTransferTypeComponent extends AbstractAscModelReaderComponent {

    @Override
    protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
        createTransferTypes();
    }

    protected void createTransferTypes() {
        // Adds to the set returned by the model, so running the component twice on one model calls
        // add twice for each name.
        IndexSet<ITransferType> transferTypes = getContext().getModel().getTransferTypes();

        transferTypes.add(new BasicTransferType("Void"));
        transferTypes.add(new BasicTransferType("SyncHard"));
        transferTypes.add(new BasicTransferType("AsyncPutHard"));
        transferTypes.add(new BasicTransferType("AsyncFetchHard"));
        transferTypes.add(new BasicTransferType("SyncSoft"));
        transferTypes.add(new BasicTransferType("AsyncFetchSoft"));
        transferTypes.add(new BasicTransferType("AsyncPutSoft"));
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    private static final Logger LOGGER = Logger.getLogger(AscTransferTypeComponent.class);

}
