package com.talbero.framework.presentation.ui.filetransfer;

import com.talbero.framework.presentation.ui.event.listener.AbstractByteArrayFileToClientHandler;

/** Stand-in for the host's file transfer handler: only what this module calls. */
public interface IFileTransferHandler {

    /** Stores the file the handler prepares on the client, through the given file chooser, under the given title. */
    void storeFileToClient(AbstractByteArrayFileToClientHandler inHandler, Object inFileChooser, String inTitle);
}
