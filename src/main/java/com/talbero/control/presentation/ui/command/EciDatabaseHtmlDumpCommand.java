/*
 * Lets an administrator download an HTML dump of one ECI adapter's database. execute() opens the
 * ECI_DB_HTML_DUMP_CONFIG form and returns at once. The callback it registers runs when the form
 * is submitted: it reads the optional record limit and start/end datetimes, and builds a
 * byte-array download handler whose prepareData() renders the report with StandardEciDumpBuilder.
 * It then hands that handler, with an HTML-filtered file chooser, to the injected file transfer
 * handler. The adapter id comes from the command's "source" attribute, which must hold exactly one
 * element.
 */
package com.talbero.control.presentation.ui.command;

import com.google.common.collect.Iterables;
import com.talbero.control.database.StandardEciDumpBuilder;
import com.talbero.control.util.LongDateRange;
import com.talbero.control.web.ControlGuiMetafield;
import com.talbero.framework.FrameworkPropertyKeys;
import com.talbero.framework.portal.FieldChange;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.presentation.command.AbstractCustomUiCommand;
import com.talbero.framework.presentation.command.VariformUiCommand;
import com.talbero.framework.presentation.internationalization.MessageTranslator;
import com.talbero.framework.presentation.ui.IDialogCallback;
import com.talbero.framework.presentation.ui.event.listener.AbstractByteArrayFileToClientHandler;
import com.talbero.framework.presentation.ui.filetransfer.IFileTransferHandler;
import com.talbero.framework.presentation.ui.message.ButtonTypes;
import com.talbero.framework.presentation.ui.message.OptionDialog;
import com.talbero.framework.presentation.util.filetransfer.FileChooserHelper;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.io.FileTypeEnum;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Command to produce html dump of specified ECI Adapter Id Database
 * 
 */
public class EciDatabaseHtmlDumpCommand extends AbstractCustomUiCommand {

    public static final String BEAN_ID = "eciDbHtmlDumpFileDownload";

    /*
     * Variform used to fetch the database dump properties from the user.
     * Dump properties : Record Count, Start Datetime and End Datetime
     */
    private static final String ECI_DB_HTML_DUMP_CONFIG = "ECI_DB_HTML_DUMP_CONFIG";

    /**
     * Receives the prepared handler and pushes the generated bytes to the client.
     */
    private final IFileTransferHandler _fileTransferHandler;
    private final Supplier<MessageTranslator> _messageTranslatorSupplier;
    private static final long MAX_RECS = 500L;
    private static final String DUMP_TITLE_PATTERN = "ECI Adapter Id %s Database Dump";
    private static final String DUMP_FILE_NAME_PATTERN = "Eci_Adapter_Id_%s_Database_Dump.html";

    @Override
    public void initAttributes(@Nullable Map<String, Object> inAttributes)
    {
        super.initAttributes(inAttributes);
    }

    @Nullable
    @Override
    public Object createComponents(@Nullable Map<String, Object> inAttributes)
    {
        return super.createComponents(inAttributes);
    }

    public EciDatabaseHtmlDumpCommand(@NotNull IFileTransferHandler inFileTransferHandler,
                                      @NotNull Supplier<MessageTranslator> inMessageTranslatorSupplier) {
        _fileTransferHandler = inFileTransferHandler;
        _messageTranslatorSupplier = inMessageTranslatorSupplier;
    }

    @Override
    public Object execute(@NotNull Map<String, Object> inArguments) {
        //1. Configured UI shall fetch from user the Database Dump properties
        VariformUiCommand command = new VariformUiCommand(ECI_DB_HTML_DUMP_CONFIG);

        // The callback runs only after the user submits the form, so everything below happens
        // asynchronously to execute().
        command.setAttribute("actionCommand", new IDialogCallback<Map<String, Object>>() {
            @Override
            public void process(Map<String, Object> formData) {
                ValueHolder configValueHolder = (ValueHolder) formData.get("formOriginalValues");
                FieldChanges fc = (FieldChanges) formData.get("formMetafieldList");
                //2. Generate HTML Database Dump file of specified ECI Adapter Id
                String sourceAdapterId = (String) Iterables.getOnlyElement((ArrayList) getAttribute("source"));
                String title = String.format(DUMP_TITLE_PATTERN, sourceAdapterId);
                //2.1 Parse Admin User Input
                FieldChange fcMaxRecsChange = fc.getFieldChange(ControlGuiMetafield.MAX_RECS);
                // A field the user did not change has no FieldChange, so the value stays null and
                // the builder's own default is used.
                Long maxRecs = fcMaxRecsChange == null ? null : (Long) fcMaxRecsChange.getNewValue();
                FieldChange fcStartDateTimeChange = fc.getFieldChange(ControlGuiMetafield.START_DATE_TIME);
                Date startDatetime = fcStartDateTimeChange == null ? null : (Date) fcStartDateTimeChange.getNewValue();
                FieldChange fcEndDateTimeChange = fc.getFieldChange(ControlGuiMetafield.END_DATE_TIME);
                Date endDatetime = fcEndDateTimeChange == null ? null : (Date) fcEndDateTimeChange.getNewValue();
                // Either end may be null when the user left that datetime unchanged.
                LongDateRange dateRangeFromParams = LongDateRange.fromDates(startDatetime, endDatetime);
                //2.2 Build HTML file
                AbstractByteArrayFileToClientHandler fc2cHandler = new AbstractByteArrayFileToClientHandler() {

                    @Override
                    protected void safeOnSucess(long inToClientByteCount, String inToClientAbsoluteFilePath) {
                        //nothing
                    }

                    @Override
                    protected void safeOnFailure(Exception inReason) {
                        String errorMessage = CarinaUtils.getCompactStackTrace(inReason);
                        // Download failures surface to the user as an OK dialog holding a compact
                        // stack trace.
                        OptionDialog.showMessage(errorMessage, "File Download Failure", ButtonTypes.OK, "errorMessage",  null);
                    }

                    @Nullable
                    @Override
                    protected byte[] prepareData() {
                        try (
                             ByteArrayOutputStream htmlOutputStream = new ByteArrayOutputStream();
                        ) {
                            // Report data is captured through the callback's local values, so the
                            // dump reflects the form values at submit time.
                            StandardEciDumpBuilder standardEciDumpBuilder = new StandardEciDumpBuilder()
                                    .setEciAdapterId(sourceAdapterId)
                                    .setTitle(title)
                                    .setDateRangeFromParams(dateRangeFromParams);
                            // The record limit is applied only when the user supplied one;
                            // otherwise the builder keeps its default.
                            if (maxRecs != null) {
                                standardEciDumpBuilder.setMaxRecs(maxRecs);
                            }
                            standardEciDumpBuilder.build().generateReport(htmlOutputStream);
                            return (htmlOutputStream.toByteArray());
                        } catch (Exception inException) {
                            // Any generation error is reported through the failure dialog and an
                            // empty array is returned instead of an exception escaping
                            // prepareData().
                            safeOnFailure(inException);
                            return new byte[0];
                        }
                    }
                };
                //2.3 Download the generated Database Dump HTML file
                _messageTranslatorSupplier.get().getMessage(FrameworkPropertyKeys.LABEL_FRAME_DOWNLOADING_FILE_TITLE);
                // For adapter id "A1" this yields "Eci_Adapter_Id_A1_Database_Dump.html",
                // pre-filled in the chooser.
                String filename = String.format(DUMP_FILE_NAME_PATTERN, sourceAdapterId);
                // Restricts the save dialog to the HTML extension and suggests the generated file
                // name.
                Object fileChooser = FileChooserHelper.getSelectedFileFilteredFileChooser(
                        FrameworkPropertyKeys.LABEL_FRAME_DOWNLOADING_FILE_TITLE,
                        new String[]{FileTypeEnum.HTML.getExtension()}, filename);

                _fileTransferHandler.storeFileToClient(fc2cHandler, fileChooser, title);
            }
        });
        // Opens the form; the dump is produced only if the callback above fires.
        command.execute();
        return null;
    }
}
