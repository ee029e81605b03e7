/*
 * Turns each selected primary key into a simulation case name by ordinal and sends the matching
 * .xlsx resource to the client through the framework's file transfer helper. execute loops over
 * the keys, and downloadExcel builds a handler whose prepareData loads the bytes.
 * createExportFileChooserConfig supplies the .xlsx filter for each download.
 */
package com.talbero.control.presentation.ui.command;

import com.talbero.control.presentation.model.ISimUiTable;
import com.talbero.framework.FrameworkUiPropertyKeys;
import com.talbero.framework.presentation.command.AbstractNoUiCommand;
import com.talbero.framework.presentation.ui.event.listener.AbstractByteArrayFileToClientHandler;
import com.talbero.framework.presentation.util.filetransfer.FileChooserHelper;
import com.talbero.framework.presentation.util.filetransfer.FileTransferUtil;
import com.talbero.framework.util.io.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.Resource;

/**
 * Downloads the Excel file of each selected simulation case to the client.
 */
public class SimFileDownloadCommand extends AbstractNoUiCommand {

  @Override
  public void execute(final String inEntityName, final Serializable[] inPrimaryKeys) {
    for (Serializable gkey : inPrimaryKeys)  {
      // Each key must be a Long holding an ordinal of ISimUiTable.SimulationCases. Any other type
      // throws ClassCastException, and an out-of-range value throws
      // ArrayIndexOutOfBoundsException. Example: key 0L picks the first declared case and loads
      // that constant's name plus .xlsx.
      int simulationChoice = ((Long) gkey).intValue();
      String simulationName = ISimUiTable.SimulationCases.values()[simulationChoice].name();
      downloadExcel(simulationName);
    }
  }

  /**
   * To download the Excel file for inFileName
   * @param inFileName resource name without the .xlsx extension
   */
  private void downloadExcel(final String inFileName) {
    // A fresh chooser config is made for each file, so several selected keys lead to several
    // separate transfers.
    final Object fcConfig = createExportFileChooserConfig();
    FileTransferUtil.storeFileToClient(new AbstractByteArrayFileToClientHandler() {
      @Override
      protected byte[] prepareData() {
        Resource resource = ResourceUtils.loadResource(inFileName+".xlsx");
        InputStream stream = null;
        // The inner finally closes the stream whether or not reading succeeds. An IOException from
        // opening, reading or closing falls to the outer catch, and the handler then returns an
        // empty array.
        try {
          stream = resource.getInputStream();
          try {
            return IOUtils.toByteArray(stream);
          }
          finally {
            stream.close();
          }
        }
        catch (IOException ex) {
        }
        return new byte[0];
      }
      @Override
      protected void safeOnSucess(final long inToClientByteCount, final String inToClientAbsoluteFilePath) {
      }
    }, fcConfig);
  }

  /**
   * Creates a file chooser config restricted to the .xlsx file extension
   *
   * @return file chooser config for xlsx files.
   */
  private static Object createExportFileChooserConfig() {
    final String[] fileExtensions = {".xlsx" };
    return FileChooserHelper.getFilteredFileChooser(FrameworkUiPropertyKeys.LABEL__EXPORT_FILE, fileExtensions);
  }

}
