package com.talbero.framework.presentation.util.filetransfer;

import com.talbero.framework.presentation.ui.event.listener.AbstractByteArrayFileToClientHandler;

/** Stand-in for the host's file transfer helpers: only what this module calls. */
public class FileTransferUtil {

    private FileTransferUtil() {
    }

    /** @throws UnsupportedOperationException always: the stand-in has no client to store files on */
    public static void storeFileToClient(final AbstractByteArrayFileToClientHandler inHandler, final Object inFileChooserConfig) {
        throw new UnsupportedOperationException("no client file transfer in the stand-in");
    }
}
