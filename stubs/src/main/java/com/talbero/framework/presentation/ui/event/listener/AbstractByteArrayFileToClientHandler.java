package com.talbero.framework.presentation.ui.event.listener;

import org.apache.log4j.Logger;

/** Stand-in for the host's byte-array file-to-client handler: only what this module calls and overrides. */
public abstract class AbstractByteArrayFileToClientHandler {

    private static final Logger LOGGER = Logger.getLogger(AbstractByteArrayFileToClientHandler.class);

    /** @return the bytes of the file to store on the client */
    protected abstract byte[] prepareData();

    /** Called when the file was stored on the client. */
    protected abstract void safeOnSucess(long inToClientByteCount, String inToClientAbsoluteFilePath);

    /** Called when storing the file failed; logs the reason unless overridden. */
    protected void safeOnFailure(final Exception inReason) {
        LOGGER.error("file transfer to client failed", inReason);
    }
}
