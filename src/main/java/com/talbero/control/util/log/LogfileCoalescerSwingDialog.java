package com.talbero.control.util.log;

import com.google.common.base.Function;
import com.talbero.control.util.io.FileGlobResolver;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LogfileCoalescerSwingDialog extends JDialog {
    public static void main(@NotNull final String[] inArgs) {

        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (final UnsupportedLookAndFeelException
                | ClassNotFoundException
                | InstantiationException
                | IllegalAccessException exception) {
            LOGGER.warn(getExceptionComplaint(exception));
        }
        final LogfileCoalescerSwingDialog dialog =
                new LogfileCoalescerSwingDialog();
        try {
            EventQueue.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    try {
                        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                    }
                    catch (final ClassNotFoundException
                            | IllegalAccessException
                            | InstantiationException
                            | UnsupportedLookAndFeelException exception) {
                        LOGGER.warn(getExceptionComplaint(exception));
                    }

                    dialog.pack();
                    dialog.setVisible(true);
                }
            });
        }
        catch (final InterruptedException
                | InvocationTargetException exception) {
            final String complaint =
                    getExceptionComplaint(exception);
            LOGGER.error(complaint, exception);
            throw new RuntimeException(complaint, exception);
        }
    }

    private static final long serialVersionUID = -7509221338504386857L;

    public LogfileCoalescerSwingDialog() {
        $$$setupUI$$$();
        setTitle(getClass().getSimpleName());
        setContentPane(_contentPane);
        setModal(true);
        getRootPane().setDefaultButton(_okButton);

        _okButton.addActionListener(new ActionListener() {
            public void actionPerformed(@NotNull final ActionEvent inActionEvent) {
                onOK();
            }
        });

        _selectInputFolderButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(@NotNull final ActionEvent inActionEvent) {
                onSelectInputFolder();
            }
        });

        _selectInfoDeskFileButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(@NotNull final ActionEvent inActionEvent) {
                onSelectInfoDeskFile();
            }
        });

        _cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(@NotNull final ActionEvent inActionEvent) {
                onCancel();
            }
        });

        _useStartDateCb.setSelected(false);
        _startDateSpinner.setEnabled(_useStartDateCb.isSelected());
        _useStartDateCb.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(@NotNull final ActionEvent inActionEvent) {
                _startDateSpinner.setEnabled(_useStartDateCb.isSelected());
            }
        });
        _useEndDateCb.setSelected(false);
        _endDateSpinner.setEnabled(_useEndDateCb.isSelected());
        _useEndDateCb.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(@NotNull final ActionEvent inActionEvent) {
                _endDateSpinner.setEnabled(_useEndDateCb.isSelected());
            }
        });
        _outputFileSizeLimitCheckbox.setSelected(false);
        _outputFileSizeLimitMb.setEnabled(false);
        _outputFileSizeLimitCheckbox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(@NotNull final ActionEvent inActionEvent) {
                _outputFileSizeLimitMb.setEnabled(_outputFileSizeLimitCheckbox.isSelected());
            }
        });

        _tabbedPane.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(@NotNull final ChangeEvent inChangeEvent) {
                final Object eventObject = inChangeEvent.getSource();
                if (eventObject instanceof JTabbedPane) {
                    final JTabbedPane pane = (JTabbedPane) eventObject;
                    _currentComponent = pane.getSelectedComponent();
                }
            }
        });

// call onCancel() when cross is clicked
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(@NotNull final WindowEvent inActionEvent) {
                onCancel();
            }
        });

// call onCancel() on ESCAPE
        _contentPane.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(@NotNull final ActionEvent inActionEvent) {
                onCancel();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        _outputFileSizeLimitMb.setValue(DEFAULT_OUTPUTFILESIZE_MB);
        _currentComponent = _quickSelectPanel;
        _tabbedPane.setSelectedComponent(_quickSelectPanel);
        labelButtons("Next", BUTTONLABEL_QUIT);
    }

    private void onSelectInfoDeskFile() {
        final JFileChooser folderChooser = new JFileChooser();
        folderChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        final int result = folderChooser.showOpenDialog(null);
        if (result != JFileChooser.APPROVE_OPTION)
            return;

        final File file = folderChooser.getSelectedFile();
        _infoDeskFileTextField.setText(file.toString());
    }

    private void onSelectInputFolder() {
        final JFileChooser folderChooser = new JFileChooser();
        folderChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        final int result = folderChooser.showOpenDialog(null);
        if (result != JFileChooser.APPROVE_OPTION)
            return;

        final File file = folderChooser.getSelectedFile();
        _inputFolderTextField.setText(file.toString());
    }

    private void onOK() {
        assert _currentComponent != null;
        if (_currentComponent.equals(_quickSelectPanel)) {
            loadInputParametersPanel();
            _tabbedPane.setSelectedComponent(_inputParametersPanel);
            labelButtons("Next", BUTTONLABEL_QUIT);
            return;
        }
        if (_currentComponent.equals(_inputParametersPanel)) {
            loadConfirmInputFilesPanel();
            _tabbedPane.setSelectedComponent(_confirmInputFilesPanel);
            labelButtons(BUTTONLABEL_RUN, BUTTONLABEL_QUIT);
            return;
        }
        if (_currentComponent.equals(_confirmInputFilesPanel)) {
            _tabbedPane.setSelectedComponent(_processingLogPanel);
            labelButtons(BUTTONLABEL_RESTART, "Cancel");
            runJob();
            return;
        }
        labelButtons("Next", BUTTONLABEL_QUIT);
        _tabbedPane.setSelectedComponent(_quickSelectPanel);
    }

    private void onCancel() {
        // a running job is canceled; otherwise the dialog is closed
        if (_coalescingWorker != null) {
            _coalescingWorker.cancel(true);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("canceled(%s)", _coalescingWorker));
            }
            return;
        }
        dispose();
    }

    private boolean loadInputParametersPanel() {
        final Path nodeInfoDeskFilePath = Paths.get(_infoDeskFileTextField.getText());
        final Path basePath = nodeInfoDeskFilePath.toAbsolutePath().getParent();
        final String nodeInfoDeskFilename =
                nodeInfoDeskFilePath.getFileName().toString();
        final Matcher matcher =
                NODEINFODESK_LOGFN_ID_INPUT_PATTERN.matcher(nodeInfoDeskFilename);
        if (!matcher.matches())
            return false;
        final String filter = matcher.group(1);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("filter(%s)", filter));
        }
        _inputFilterTextField.setText(
                String.format(NODEINFODESK_LOGFN_ID_OUTPUT_PATTERN, filter));
        _inputFolderTextField.setText(basePath.toString());
        _outputPathTextField.setText(Paths.get(basePath.toString(),
                String.format(BATCH_OUTPUTFILENAME_IDENTIFIER_TEMPLATE, filter)).toString());
        return true;
    }

    private boolean loadConfirmInputFilesPanel() {
        final String basePathString = _inputFolderTextField.getText();
        final Path basePathToUse =
                Paths.get(basePathString.isEmpty() ? System.getProperty("user.dir") : basePathString);
        final String filterString = _inputFilterTextField.getText();
        final Collection<Path> inputPaths = new LinkedList<>();
        try {
            for (Path path : FileGlobResolver.resolveRelativeFilesystemGlobPaths(basePathToUse, false, 1, filterString)) {
                inputPaths.add(path);
            }
        }
        catch (final IOException e) {
            LOGGER.error(getExceptionComplaint(e), e);
        }
        final Path[] paths = inputPaths.toArray(new Path[inputPaths.size()]);
        _inputFileList.setListData(paths);
        return paths.length > 0;
    }

    private void runJob() {
        _coalescingWorker = new SwingWorker<Void, String>() {

            @Override
            @Nullable
            protected Void doInBackground()
                    throws Exception {
                // forwards job messages to the UI thread via publish()
                final Function<String, Void> logger = new Function<String, Void>() {
                    @Override
                    public Void apply(
                            @Nullable final String inMessage) {
                        if (inMessage != null) {
                            publish(inMessage);
                        }
                        return null;
                    }
                };
                final ILogfileCoalescerParameters logfileCoalescerParameters =
                        getLogfileCoalescerParametersWithLogger(logger);
                final Runnable logfileCoalescerCommandProcessor =
                        new LogfileCoalescerCommandProcessor(logfileCoalescerParameters);
                final Function<String, Void> messageLogger =
                        logfileCoalescerParameters.getMessageLogger();
                if (messageLogger != null) {
                    messageLogger.apply("job started");
                }
                logfileCoalescerCommandProcessor.run();
                return null;
            }

            @Override
            protected void done()  {
                String finalStatus =
                        String.format("job %s", _coalescingWorker.isCancelled() ? "canceled" : "completed");
                if (!isCancelled()) {
                    try {
                        get();
                    }
                    catch (final InterruptedException
                            | ExecutionException exception) {
                        LOGGER.error(getExceptionComplaint(exception), exception);
                        finalStatus = String.format("job failed: %s", getExceptionComplaint(exception));
                    }
                }
                _coalescingWorker = null;
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("%s; buttons re-enabled", finalStatus));
                }
                labelButtons(BUTTONLABEL_RESTART, BUTTONLABEL_DONE);
                _okButton.setEnabled(true);
                appendLogMessage(finalStatus);
            }

            @Override
            protected void process(
                    @NotNull final List<String> inMessages) {
                for (final String message : inMessages) {
                    appendLogMessage(message);
                }
            }
        };
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("OK button disabled");
        }
        _okButton.setEnabled(false);
        _coalescingWorker.execute();
    }

    final void labelButtons(
            @NotNull final String inOkButtonLabel,
            @NotNull final String inCancelButtonLabel) {
        _okButton.setText(inOkButtonLabel);
        _cancelButton.setText(inCancelButtonLabel);
    }

    final void appendLogMessage(
            @NotNull final String inMessage) {
        final int messageLength = inMessage.length();
        if (_nLogCols < messageLength) {
            _nLogCols = messageLength;
            _processingLogTextArea.setColumns(_nLogCols);
        }
        _processingLogTextArea.append(inMessage + "\n");
        _processingLogTextArea.setRows(++_nLogRows);
        _processingLogTextArea.setCaretPosition(_processingLogTextArea.getDocument().getLength());
    }

    @NotNull
    private static String getExceptionComplaint(
            @NotNull final Throwable inCaughtThrowable) {
        return String.format("caught(%s(%s))",
                inCaughtThrowable.getClass().getSimpleName(),
                inCaughtThrowable.getMessage());
    }

    static final Logger LOGGER =
            Logger.getLogger(LogfileCoalescerSwingDialog.class);
    private static final int DEFAULT_OUTPUTFILESIZE_MB =
            300;
    private static final Pattern NODEINFODESK_LOGFN_ID_INPUT_PATTERN =
            Pattern.compile(".*_logs_([0-9T]+)_[0-9]*.zip");
    private static final String NODEINFODESK_LOGFN_ID_OUTPUT_PATTERN =
                "*_logs_%s*.zip";
    private static final String BATCH_OUTPUTFILENAME_IDENTIFIER_TEMPLATE =
            "coalesced_%s.log";
    private static final String BUTTONLABEL_RESTART = "Restart";
    private static final String BUTTONLABEL_DONE = "Done";
    private static final String BUTTONLABEL_RUN = "Run";
    private static final String BUTTONLABEL_QUIT = "Quit";

    private JPanel _contentPane;
    JButton _okButton;
    private JButton _cancelButton;
    private JTabbedPane _tabbedPane;
    private JButton _selectInputFolderButton;
    private JTextField _inputFolderTextField;
    private JTextField _inputFilterTextField;
    private JTextField _outputPathTextField;
    private JPanel _inputParametersPanel;
    private JPanel _processingLogPanel;
    private JTextArea _processingLogTextArea;
    private JList<Path> _inputFileList;
    private JTextField _infoDeskFileTextField;
    private JButton _selectInfoDeskFileButton;
    private JPanel _quickSelectPanel;
    private JPanel _confirmInputFilesPanel;
    private JCheckBox _outputFileSizeLimitCheckbox;
    private JSpinner _outputFileSizeLimitMb;
    private JSpinner _startDateSpinner;
    private JSpinner _endDateSpinner;
    private JCheckBox _useStartDateCb;
    private JCheckBox _useEndDateCb;
    private Component _currentComponent;
    private int _nLogRows;
    private int _nLogCols;
    transient SwingWorker<Void, String> _coalescingWorker;

    @SuppressWarnings("unused")
    @NotNull
    final ILogfileCoalescerParameters getLogfileCoalescerParametersWithLogger(
            @Nullable final Function<String, Void> inLogger) {
        return new ILogfileCoalescerParameters() {
            @NotNull
            @Override
            public String getLogfileTimestampFormatstring() {
                return "yyyy-MM-dd HH:mm:ss,SSS";
            }

            @Deprecated
            @Override
            @NotNull
            public Path getBasePath() {
                return Paths.get(_inputFolderTextField.getText());
            }

            @NotNull
            @Override
            public Path getOutputPath() {
                final String logfileOutputString = _outputPathTextField.getText();
                final String logfileOutputPathToUse
                        = (logfileOutputString == null || logfileOutputString.isEmpty())
                        ? "default" : logfileOutputString;
                return Paths.get(logfileOutputPathToUse);
            }

            @Nullable
            @Override
            public Integer getOutputMaxMbPerFile() {
                if (!_outputFileSizeLimitCheckbox.isSelected()) return null;
                final Number numberValue = (Number)_outputFileSizeLimitMb.getValue();
                return numberValue.intValue();
            }

            @Nullable
            @Override
            public Date getStartDate() {
                if (!_useStartDateCb.isSelected())
                    return null;
                return (Date)_startDateSpinner.getValue();
            }

            @Nullable
            @Override
            public Date getEndDate() {
                if (!_useEndDateCb.isSelected())
                    return null;
                return (Date)_endDateSpinner.getValue();
            }

            @Nullable
            @Override
            public Function<String, Void> getMessageLogger() {
                return inLogger;
            }

            @NotNull
            @Override
            public Iterable<Path> getInputPathSequence() {
                // build from model input path list
                final ListModel<Path> listModel = _inputFileList.getModel();
                assert listModel != null;
                final int nEntries = listModel.getSize();
                final Path[] paths = new Path[nEntries];
                for (int i = 0; i < nEntries; i++) {
                    paths[i] = listModel.getElementAt(i);
                }
                return Arrays.asList(paths);                
            }
        };
    }

    private void createUIComponents() {
        final Calendar calendar = Calendar.getInstance();
        final Date endDate = calendar.getTime();
        final SpinnerDateModel endSm = new SpinnerDateModel(endDate, null, null, Calendar.HOUR_OF_DAY);
        _endDateSpinner = new JSpinner(endSm);
        final JComponent endDe = new JSpinner.DateEditor(_endDateSpinner, "yyyy-MM-dd HH:mm:ss,SSS");
        _endDateSpinner.setEditor(endDe);
        calendar.add(Calendar.HOUR, -1);
        final Date startDate = calendar.getTime();
        final SpinnerDateModel startSm = new SpinnerDateModel(startDate, null, null, Calendar.HOUR_OF_DAY);
        _startDateSpinner = new JSpinner(startSm);
        final JComponent startDe = new JSpinner.DateEditor(_startDateSpinner, "yyyy-MM-dd HH:mm:ss,SSS");
        _startDateSpinner.setEditor(startDe);
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        createUIComponents();
        _contentPane = new JPanel();
        _contentPane.setLayout(new GridBagLayout());
        _contentPane.setInheritsPopupMenu(true);
        _contentPane.setMinimumSize(new Dimension(-1, -1));
        _contentPane.setPreferredSize(new Dimension(400, 340));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridBagLayout());
        GridBagConstraints gbc;
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.SOUTH;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        _contentPane.add(panel1, gbc);
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridBagLayout());
        gbc = new GridBagConstraints();
        gbc.gridx = 2;
        gbc.gridy = 0;
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.EAST;
        panel1.add(panel2, gbc);
        _okButton = new JButton();
        _okButton.setText("Next");
        _okButton.setToolTipText("Proceed to the logical \"next\" step of the procedure.");
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel2.add(_okButton, gbc);
        _cancelButton = new JButton();
        _cancelButton.setText("Exit");
        _cancelButton.setToolTipText("Cancel and/or exit the program or procedure.");
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel2.add(_cancelButton, gbc);
        final JPanel spacer1 = new JPanel();
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel1.add(spacer1, gbc);
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridBagLayout());
        panel3.setMinimumSize(new Dimension(262, 538));
        panel3.setPreferredSize(new Dimension(262, 538));
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        _contentPane.add(panel3, gbc);
        _tabbedPane = new JTabbedPane();
        _tabbedPane.setTabLayoutPolicy(1);
        _tabbedPane.setTabPlacement(1);
        _tabbedPane.setToolTipText("");
        _tabbedPane.putClientProperty("html.disable", Boolean.FALSE);
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        panel3.add(_tabbedPane, gbc);
        _quickSelectPanel = new JPanel();
        _quickSelectPanel.setLayout(new GridBagLayout());
        _tabbedPane.addTab("Quick Select", null, _quickSelectPanel, "Use this tab to select one of the files downloaded from node info desk.  This will be used to find other files downloaded as part of the same \"batch\" of files.");
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new GridBagLayout());
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        _quickSelectPanel.add(panel4, gbc);
        panel4.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Node Info Desk File"));
        _selectInfoDeskFileButton = new JButton();
        _selectInfoDeskFileButton.setText("Select File");
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel4.add(_selectInfoDeskFileButton, gbc);
        _infoDeskFileTextField = new JTextField();
        _infoDeskFileTextField.setToolTipText("Enter / select path to an N4 log file downloaded via \"node info desk.\"");
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel4.add(_infoDeskFileTextField, gbc);
        _inputParametersPanel = new JPanel();
        _inputParametersPanel.setLayout(new GridBagLayout());
        _inputParametersPanel.setMinimumSize(new Dimension(-1, -1));
        _inputParametersPanel.setPreferredSize(new Dimension(-1, -1));
        _inputParametersPanel.setToolTipText("Input Parameters");
        _tabbedPane.addTab("Validate Input Parameters", null, _inputParametersPanel, "Validate the generated parameters, or enter your own.  These parameters will be used to build the list of input files to be processed.");
        final JPanel panel5 = new JPanel();
        panel5.setLayout(new GridBagLayout());
        panel5.setMinimumSize(new Dimension(515, 60));
        panel5.setOpaque(true);
        panel5.setPreferredSize(new Dimension(515, 60));
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        _inputParametersPanel.add(panel5, gbc);
        panel5.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Base Folder"));
        _selectInputFolderButton = new JButton();
        _selectInputFolderButton.setText("Select Folder");
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel5.add(_selectInputFolderButton, gbc);
        _inputFolderTextField = new JTextField();
        _inputFolderTextField.setToolTipText("Enter / select the \"base folder\" used to resolve any relative path(s) specified");
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel5.add(_inputFolderTextField, gbc);
        final JPanel panel6 = new JPanel();
        panel6.setLayout(new GridBagLayout());
        panel6.setMinimumSize(new Dimension(515, 75));
        panel6.setPreferredSize(new Dimension(515, 75));
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        _inputParametersPanel.add(panel6, gbc);
        panel6.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Output Path"));
        _outputPathTextField = new JTextField();
        _outputPathTextField.setToolTipText("Enter the path to the (coalesced) output log file to be produced.");
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel6.add(_outputPathTextField, gbc);
        final JPanel panel7 = new JPanel();
        panel7.setLayout(new GridBagLayout());
        panel7.setDoubleBuffered(false);
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 2;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.EAST;
        panel6.add(panel7, gbc);
        _outputFileSizeLimitCheckbox = new JCheckBox();
        _outputFileSizeLimitCheckbox.setHorizontalTextPosition(10);
        _outputFileSizeLimitCheckbox.setText("Limit Size");
        _outputFileSizeLimitCheckbox.setToolTipText("Check this to limit the size of output file(s) produced");
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.EAST;
        panel7.add(_outputFileSizeLimitCheckbox, gbc);
        _outputFileSizeLimitMb = new JSpinner();
        _outputFileSizeLimitMb.setToolTipText("Select maximum size of output file(s)");
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.ipadx = 50;
        panel7.add(_outputFileSizeLimitMb, gbc);
        final JLabel label1 = new JLabel();
        label1.setAlignmentX(0.5f);
        label1.setText("MB");
        gbc = new GridBagConstraints();
        gbc.gridx = 2;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.EAST;
        panel7.add(label1, gbc);
        final JPanel panel8 = new JPanel();
        panel8.setLayout(new GridBagLayout());
        panel8.setMinimumSize(new Dimension(515, 40));
        panel8.setPreferredSize(new Dimension(515, 40));
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        _inputParametersPanel.add(panel8, gbc);
        panel8.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Input Filter"));
        _inputFilterTextField = new JTextField();
        _inputFilterTextField.setToolTipText("Enter the relative path \"glob\" filter used to group all log file(s) to be processed.");
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel8.add(_inputFilterTextField, gbc);
        final JPanel panel9 = new JPanel();
        panel9.setLayout(new FlowLayout(2, 10, 0));
        panel9.setAlignmentX(0.5f);
        panel9.setAlignmentY(0.5f);
        panel9.setMinimumSize(new Dimension(563, 80));
        panel9.setPreferredSize(new Dimension(563, 80));
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        _inputParametersPanel.add(panel9, gbc);
        panel9.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Date Range Filter"));
        final JPanel panel10 = new JPanel();
        panel10.setLayout(new FlowLayout(2, 0, 0));
        panel10.setMaximumSize(new Dimension(2147483647, 2147483647));
        panel10.setMinimumSize(new Dimension(340, 32));
        panel10.setPreferredSize(new Dimension(340, 32));
        panel9.add(panel10);
        _useStartDateCb = new JCheckBox();
        _useStartDateCb.setActionCommand("ApplyDateRangeFilter");
        _useStartDateCb.setContentAreaFilled(true);
        _useStartDateCb.setHorizontalTextPosition(10);
        _useStartDateCb.setLabel("From Timestamp");
        _useStartDateCb.setText("From Timestamp");
        _useStartDateCb.setToolTipText("Check this to filter out log entries prior to the specified timestamp");
        _useStartDateCb.setVerifyInputWhenFocusTarget(true);
        _useStartDateCb.setVerticalAlignment(0);
        panel10.add(_useStartDateCb);
        _startDateSpinner.setFocusCycleRoot(false);
        _startDateSpinner.setMinimumSize(new Dimension(200, 22));
        _startDateSpinner.setName("");
        _startDateSpinner.setOpaque(true);
        _startDateSpinner.setPreferredSize(new Dimension(200, 22));
        _startDateSpinner.setToolTipText("Select the starting date/time to consider from the coalesced log records");
        panel10.add(_startDateSpinner);
        final JPanel panel11 = new JPanel();
        panel11.setLayout(new FlowLayout(2, 0, 0));
        panel11.setAlignmentX(0.0f);
        panel11.setAlignmentY(0.0f);
        panel11.setInheritsPopupMenu(true);
        panel11.setMaximumSize(new Dimension(2147483647, 2147483647));
        panel11.setMinimumSize(new Dimension(340, 32));
        panel11.setOpaque(false);
        panel11.setPreferredSize(new Dimension(340, 32));
        panel9.add(panel11);
        _useEndDateCb = new JCheckBox();
        _useEndDateCb.setHorizontalTextPosition(10);
        _useEndDateCb.setLabel("To Timestamp");
        _useEndDateCb.setMaximumSize(new Dimension(104, 22));
        _useEndDateCb.setMinimumSize(new Dimension(104, 22));
        _useEndDateCb.setText("To Timestamp");
        _useEndDateCb.setToolTipText("Check this to filter out log entries after the specified timestamp");
        panel11.add(_useEndDateCb);
        _endDateSpinner.setDoubleBuffered(false);
        _endDateSpinner.setMinimumSize(new Dimension(200, 22));
        _endDateSpinner.setPreferredSize(new Dimension(200, 22));
        _endDateSpinner.setToolTipText("Select the ending date/time to consider from the coalesced log records");
        panel11.add(_endDateSpinner);
        _confirmInputFilesPanel = new JPanel();
        _confirmInputFilesPanel.setLayout(new GridBagLayout());
        _tabbedPane.addTab("Confirm Input Files", null, _confirmInputFilesPanel, "The list of input file(s) to be processed is displayed in this tab.  Once you verify they are correct, go ahead and launch the coalescing process.");
        final JScrollPane scrollPane1 = new JScrollPane();
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        _confirmInputFilesPanel.add(scrollPane1, gbc);
        _inputFileList = new JList<Path>();
        final DefaultListModel defaultListModel1 = new DefaultListModel();
        _inputFileList.setModel(defaultListModel1);
        _inputFileList.setToolTipText("File(s) to be processed");
        scrollPane1.setViewportView(_inputFileList);
        _processingLogPanel = new JPanel();
        _processingLogPanel.setLayout(new GridBagLayout());
        _processingLogPanel.setAutoscrolls(false);
        _processingLogPanel.setInheritsPopupMenu(true);
        _processingLogPanel.setMinimumSize(new Dimension(-1, -1));
        _processingLogPanel.setOpaque(true);
        _processingLogPanel.setPreferredSize(new Dimension(-1, -1));
        _tabbedPane.addTab("Processing Log", null, _processingLogPanel, "Real-time status of the logfile coalescing process is communicated on this tab.  You may cancel a running process, or once the process completes, restart or exit the dialog.");
        final JScrollPane scrollPane2 = new JScrollPane();
        scrollPane2.setAutoscrolls(false);
        scrollPane2.setHorizontalScrollBarPolicy(30);
        scrollPane2.setVerticalScrollBarPolicy(20);
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        _processingLogPanel.add(scrollPane2, gbc);
        _processingLogTextArea = new JTextArea();
        _processingLogTextArea.setAutoscrolls(false);
        _processingLogTextArea.setColumns(0);
        _processingLogTextArea.setEditable(false);
        _processingLogTextArea.setLineWrap(false);
        _processingLogTextArea.setMinimumSize(new Dimension(-1, -1));
        _processingLogTextArea.setOpaque(true);
        _processingLogTextArea.setPreferredSize(new Dimension(-1, -1));
        _processingLogTextArea.setRequestFocusEnabled(true);
        _processingLogTextArea.setRows(0);
        _processingLogTextArea.setToolTipText("Real-time procesisng status");
        _processingLogTextArea.setWrapStyleWord(false);
        scrollPane2.setViewportView(_processingLogTextArea);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return _contentPane;
    }
}
