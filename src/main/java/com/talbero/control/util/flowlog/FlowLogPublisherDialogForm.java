/*
 * Collects flow-log publishing parameters in a modal Swing dialog: a list of input log resources,
 * one output path, a name/value property table, and two filter tables. A caller fills the fields
 * through the set methods and then shows the dialog; because a modal show call blocks, the setters
 * must run before it. After the dialog is hidden, the caller reads isAccepted and the get methods.
 * The input list is backed by one shared list model that the setters, the getters and the insert
 * and remove buttons all act on. Entries are stored as plain strings and are turned back into Path
 * objects only when read, while the property table is converted to a Properties object that skips
 * rows with a null name or value.
 */
package com.talbero.control.util.flowlog;

import com.talbero.framework.util.LogUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

/**
 * GUI view for Flowlog Publish Parameters form. Fills in a few aesthetic details about the contents
 * of the fields and otherwise provides logic to operate on the data of interest.
 */
public class FlowLogPublisherDialogForm extends JDialog

{
	/**
	 * The superclass call comes first so the dialog exists before initComponents builds and lays
	 * out every child. The list model field initializer has already run by the time initComponents
	 * attaches that model to the list.
	 */
	@SuppressWarnings({"OverlyLongMethod", "OverlyCoupledMethod", "OverlyLongLambda"})
	public FlowLogPublisherDialogForm(Frame inParentFrame, boolean inModal)
	{
		super(inParentFrame, inModal);
		initComponents();
	}

	/**
	 * True only after OK was pressed. Closing from the window frame disposes the dialog without
	 * touching the flag, so it keeps its previous value, which is false on a fresh dialog.
	 */
	protected boolean isAccepted()
	{
		return _isAccepted;
	}


	/**
	 * Appends to whatever the list already holds rather than replacing it, and stores each entry
	 * as its toString form. A null array is ignored, but a null element inside the array throws
	 * NullPointerException at toString.
	 */
	protected void setLogfileResources(Path[] inLogFilePaths)
	{
		if (inLogFilePaths == null) {
			return;
		}
		final DefaultListModel<String> defaultListModel = (DefaultListModel<String>) logFileResourceList.getModel();
		for (Path path : inLogFilePaths)
		{
			defaultListModel.addElement(path.toString());
		}
	}

	/**
	 * A null path shows as an empty field, which getOutputPath turns back into null, so null
	 * survives a round trip.
	 */
	protected void setOutputPath(Path inOutputPath)
	{
		final String outputPathString = inOutputPath == null ? "" : inOutputPath.toString();
		outputFilePathText.setText(outputPathString);
	}

	/**
	 * Rebuilds Path objects in list order from the stored strings, and an empty list gives a
	 * zero-length array rather than null. Entries typed through the custom button are stored
	 * unchecked, so a string the default filesystem cannot parse makes Paths.get throw
	 * InvalidPathException here.
	 */
	protected Path[] getLogfileResources()
	{
		final DefaultListModel<String> defaultListModel = (DefaultListModel<String>) logFileResourceList.getModel();
		final Path[] logfileResources = new Path[defaultListModel.size()];
		for (int i = 0; i < logfileResources.length ; i++)
		{
			logfileResources[i] = Paths.get(defaultListModel.elementAt(i));
		}
		return logfileResources;
	}

	/**
	 * Surrounding spaces are trimmed, so "  out.svg " becomes the path out.svg, while an empty or
	 * all-blank field yields null instead of a path.
	 */
	protected Path getOutputPath()
	{
		final String outputPathString = outputFilePathText.getText().trim();
		return outputPathString.isEmpty() ? null : Paths.get(outputPathString);
	}

	/**
	 * The String casts rely on every cell holding a String or null, which the preset data, the
	 * String column classes and setPublisherProperties all ensure. With the default table this
	 * yields three properties (publisher-class, format and style), and the seventeen blank rows
	 * are skipped because their name is null. If two rows share a name, the later row's value
	 * wins.
	 */
	protected Properties getPublisherProperties()
	{
		Properties properties = new Properties();
		final DefaultTableModel tableModel = (DefaultTableModel)publisherPropertiesTable.getModel();
		final int nRows = tableModel.getRowCount();
		for (int row = 0 ; row < nRows; row++) {
			final String propertyName = (String) tableModel.getValueAt(row, 0);
			final String propertyValue = (String) tableModel.getValueAt(row, 1);
			if (propertyName != null) {
				if (propertyValue == null) {
					LOGGER.warn(String.format("not setting null valued property(%s)", propertyName));
				} else {
					LogUtils.forceLogAtInfo(LOGGER,
						String.format("setting property(%s,%s)", propertyName, propertyValue));
					//noinspection DuplicateStringLiteralInspection
					properties.setProperty(propertyName, propertyValue);
				}
			}
		}
		return properties;
	}



	/**
	 * A null argument leaves the table untouched. Otherwise every row is removed first, including
	 * the preset and blank rows, so the table ends up with exactly one row per property name. Rows
	 * follow the iteration order of stringPropertyNames, which also includes names that come only
	 * from the Properties defaults.
	 */
	protected void setPublisherProperties(Properties inProperties)
	{
		if (inProperties == null) {
			return;
		}
		final DefaultTableModel tableModel = (DefaultTableModel)publisherPropertiesTable.getModel();
		tableModel.setRowCount(0);
		for (String propertyName : inProperties.stringPropertyNames()) {
			tableModel.addRow(new Object[] {propertyName, inProperties.getProperty(propertyName)});
		}
	}


	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 */
	@SuppressWarnings({"OverlyLongMethod", "OverlyCoupledMethod", "OverlyLongLambda"})
	private void initComponents()
	{
		// Every component is created up front because the listener and layout code below refers to
		// these fields by name.
		tabbedPane = new JTabbedPane();
		logFilePanel = new JPanel();
		jPanelOutputFile = new JPanel();
		jButtonOutputFileSelect = new JButton();
		outputFilePathText = new JTextField();
		jPanelInputFiles = new JPanel();
		logFileUrlText = new JTextField();
		logFileResourceInsertCustomUrlButton = new JButton();
		logFileResourceInsertFromFilesystemButton = new JButton();
		logFileResourceRemoveSelectedButton = new JButton();
		jScrollPane1 = new JScrollPane();
		logFileResourceList = new JList<String>();
		publisherPropertiesPanel = new JPanel();
		jScrollPane3 = new JScrollPane();
		publisherPropertiesTable = new javax.swing.JTable();
		inclusionFilterPanel = new JPanel();
		jScrollPane2 = new JScrollPane();
		inclusionFilterTable = new JTable();
		exclusionFilterPanel = new JPanel();
		jScrollPane4 = new JScrollPane();
		exclusionFilterTable = new JTable();
		okButton = new JButton();
		cancelButton = new JButton();

		// Closing from the frame disposes the dialog without going through the OK or Cancel
		// handlers.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("FlowLog Publisher Parameters");
		setMinimumSize(new java.awt.Dimension(700, 0));
		// This makes the dialog modal whatever inModal the constructor was given.
		setModal(true);
		setName("flowlogParametersDialog"); // NOI18N

		tabbedPane.setMinimumSize(new java.awt.Dimension(0, 0));

		jPanelOutputFile.setBorder(javax.swing.BorderFactory.createTitledBorder("Output File"));

		jButtonOutputFileSelect.setText("Select");
		// Each button listener only forwards to a private handler method further down.
		jButtonOutputFileSelect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				outputFileFromFilesystemButtonActionPerformed(evt);
			}
		});

		// The button keeps its preferred width and the text field takes the remaining horizontal
		// space.
		GroupLayout jPanelOutputFileLayout = new GroupLayout(jPanelOutputFile);
		jPanelOutputFile.setLayout(jPanelOutputFileLayout);
		jPanelOutputFileLayout.setHorizontalGroup(
			jPanelOutputFileLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanelOutputFileLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jButtonOutputFileSelect)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(outputFilePathText)
				.addContainerGap())
		);
		jPanelOutputFileLayout.setVerticalGroup(
			jPanelOutputFileLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, jPanelOutputFileLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(jPanelOutputFileLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jButtonOutputFileSelect, GroupLayout.DEFAULT_SIZE, 28, Short.MAX_VALUE)
					.addComponent(outputFilePathText))
				.addContainerGap())
		);

		jPanelInputFiles.setBorder(javax.swing.BorderFactory.createTitledBorder("Input File(s)"));
		jPanelInputFiles.setName(""); // NOI18N

		logFileResourceInsertCustomUrlButton.setText("Insert Custom From Above");
		logFileResourceInsertCustomUrlButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				logFileResourceInsertCustomUrlButtonActionPerformed(evt);
			}
		});

		logFileResourceInsertFromFilesystemButton.setText("Insert From Filesystem...");
		logFileResourceInsertFromFilesystemButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				logFileResourceInsertFromFilesystemButtonActionPerformed(evt);
			}
		});

		logFileResourceRemoveSelectedButton.setText("Remove Selected");
		logFileResourceRemoveSelectedButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				logFileResourceRemoveSelectedButtonActionPerformed(evt);
			}
		});

		// This attaches the shared model, and the casts to DefaultListModel in the setters,
		// getters and handlers depend on the list keeping it.
		logFileResourceList.setModel(_logFileEntryListModel);
		logFileResourceList.setName(""); // NOI18N
		jScrollPane1.setViewportView(logFileResourceList);

		GroupLayout jPanelInputFilesLayout = new GroupLayout(jPanelInputFiles);
		jPanelInputFiles.setLayout(jPanelInputFilesLayout);
		jPanelInputFilesLayout.setHorizontalGroup(
			jPanelInputFilesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanelInputFilesLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(jPanelInputFilesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jScrollPane1)
					.addComponent(logFileUrlText)
					.addGroup(jPanelInputFilesLayout.createSequentialGroup()
						.addComponent(logFileResourceInsertCustomUrlButton, GroupLayout.PREFERRED_SIZE, 185, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(logFileResourceInsertFromFilesystemButton, GroupLayout.PREFERRED_SIZE, 178, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(logFileResourceRemoveSelectedButton, GroupLayout.PREFERRED_SIZE, 160, GroupLayout.PREFERRED_SIZE)
						.addGap(0, 375, Short.MAX_VALUE)))
				.addContainerGap())
		);

		// Axis 0 is SwingConstants.HORIZONTAL, so the three buttons are forced to the width of the
		// widest one.
		jPanelInputFilesLayout.linkSize(0, new Component[] {logFileResourceInsertCustomUrlButton, logFileResourceInsertFromFilesystemButton, logFileResourceRemoveSelectedButton});

		jPanelInputFilesLayout.setVerticalGroup(
			jPanelInputFilesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanelInputFilesLayout.createSequentialGroup()
				.addComponent(logFileUrlText, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE).
				addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).
				addGroup(jPanelInputFilesLayout.createParallelGroup(GroupLayout.Alignment.LEADING).
					addComponent(logFileResourceInsertFromFilesystemButton, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE)
					.addGroup(jPanelInputFilesLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).
						addComponent(logFileResourceInsertCustomUrlButton, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE)
						.addComponent(logFileResourceRemoveSelectedButton, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 98, Short.MAX_VALUE)
				.addContainerGap())
		);

		GroupLayout logFilePanelLayout = new GroupLayout(logFilePanel);
		logFilePanel.setLayout(logFilePanelLayout);
		logFilePanelLayout.setHorizontalGroup(
			logFilePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, logFilePanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(logFilePanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
					.addComponent(jPanelOutputFile, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(jPanelInputFiles, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				.addContainerGap())
		);
		logFilePanelLayout.setVerticalGroup(
			logFilePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(logFilePanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jPanelOutputFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(jPanelInputFiles, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addContainerGap())
		);

		tabbedPane.addTab("Input and Output", logFilePanel);

		// The model starts with three preset publisher rows and seventeen blank rows for user
		// entries. DefaultTableModel leaves every cell editable, including the names.
		publisherPropertiesTable.setModel(new DefaultTableModel(
			new Object[][]
				{
					{"publisher-class", "com.talbero.control.util.flowlog.PlantUmlImageFlowSequencePublisher"},
					{"format", "svg"},
					{"style", "BlueModern"},
					{null, null},
					{null, null},
					{null, null},
					{null, null},
					{null, null},
					{null, null},
					{null, null},
					{null, null},
					{null, null},
					{null, null},
					{null, null},
					{null, null},
					{null, null},
					{null, null},
					{null, null},
					{null, null},
					{null, null}
				},
			new String[]
				{
					"Name", "Value"
				}
		) {
			// Declaring String for both columns keeps edited cells as Strings, which
			// getPublisherProperties depends on when it casts them.
			Class[] types = new Class[]
				{
					String.class, String.class
				};

			public Class getColumnClass(int columnIndex)
			{
				return types[columnIndex];
			}
		});
		publisherPropertiesTable.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_LAST_COLUMN);
		publisherPropertiesTable.setFillsViewportHeight(true);
		jScrollPane3.setViewportView(publisherPropertiesTable);

		javax.swing.GroupLayout publisherPropertiesPanelLayout = new javax.swing.GroupLayout(publisherPropertiesPanel);
		publisherPropertiesPanel.setLayout(publisherPropertiesPanelLayout);
		publisherPropertiesPanelLayout.setHorizontalGroup(
			publisherPropertiesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(publisherPropertiesPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jScrollPane3, javax.swing.GroupLayout.DEFAULT_SIZE, 974, Short.MAX_VALUE)
				.addContainerGap())
		);
		publisherPropertiesPanelLayout.setVerticalGroup(
			publisherPropertiesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(publisherPropertiesPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jScrollPane3, javax.swing.GroupLayout.DEFAULT_SIZE, 288, Short.MAX_VALUE)
				.addContainerGap())
		);

		tabbedPane.addTab("Publisher Properties", publisherPropertiesPanel);

		inclusionFilterPanel.setMinimumSize(new java.awt.Dimension(0, 0));

		// There are four fixed filter fields, each with an empty expression that the user can fill
		// in.
		inclusionFilterTable.setModel(new DefaultTableModel(
			new Object[][]
				{
					{"messages", ""},
					{"flows", ""},
					{"ids", ""},
					{"locations", ""},
				},
			new String[]
				{
					"Filter Field", "Filter Expression"
				}
		) {
			Class[] types = new Class[]
				{
					String.class, String.class
				};
			// Indexed by column only, so the field names stay read-only and only the expression
			// column can be edited, on every row.
			boolean[] canEdit = new boolean[]
				{
					false, true
				};

			public Class getColumnClass(int columnIndex)
			{
				return types[columnIndex];
			}

			public boolean isCellEditable(int rowIndex, int columnIndex)
			{
				return canEdit[columnIndex];
			}
		});
		inclusionFilterTable.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_LAST_COLUMN);
		inclusionFilterTable.setFillsViewportHeight(true);
		inclusionFilterTable.setMaximumSize(null);
		inclusionFilterTable.setMinimumSize(null);
		jScrollPane2.setViewportView(inclusionFilterTable);

		javax.swing.GroupLayout inclusionFilterPanelLayout = new javax.swing.GroupLayout(inclusionFilterPanel);
		inclusionFilterPanel.setLayout(inclusionFilterPanelLayout);
		inclusionFilterPanelLayout.setHorizontalGroup(
			inclusionFilterPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(inclusionFilterPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 974, Short.MAX_VALUE)
				.addContainerGap())
		);
		inclusionFilterPanelLayout.setVerticalGroup(
			inclusionFilterPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(inclusionFilterPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 288, Short.MAX_VALUE)
				.addContainerGap())
		);

		tabbedPane.addTab("Inclusion Filter(s)", inclusionFilterPanel);

		// This table is built exactly like the inclusion table, with the same four fields and the
		// same editing rule.
		exclusionFilterTable.setModel(new DefaultTableModel(
			new Object[][]
				{
					{"messages", ""},
					{"flows", ""},
					{"ids", ""},
					{"locations", ""},
				},
			new String[]
				{
					"Filter Field", "Filter Expression"
				}
		) {
			Class[] types = new Class[]
				{
					String.class, String.class
				};
			boolean[] canEdit = new boolean[]
				{
					false, true
				};

			public Class getColumnClass(int columnIndex)
			{
				return types[columnIndex];
			}

			public boolean isCellEditable(int rowIndex, int columnIndex)
			{
				return canEdit[columnIndex];
			}
		});
		exclusionFilterTable.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_LAST_COLUMN);
		exclusionFilterTable.setFillsViewportHeight(true);
		exclusionFilterTable.setMaximumSize(null);
		exclusionFilterTable.setMinimumSize(null);
		jScrollPane4.setViewportView(exclusionFilterTable);

		javax.swing.GroupLayout exclusionFilterPanelLayout = new javax.swing.GroupLayout(exclusionFilterPanel);
		exclusionFilterPanel.setLayout(exclusionFilterPanelLayout);
		exclusionFilterPanelLayout.setHorizontalGroup(
			exclusionFilterPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(exclusionFilterPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jScrollPane4, javax.swing.GroupLayout.DEFAULT_SIZE, 974, Short.MAX_VALUE)
				.addContainerGap())
		);
		exclusionFilterPanelLayout.setVerticalGroup(
			exclusionFilterPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(exclusionFilterPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jScrollPane4, javax.swing.GroupLayout.DEFAULT_SIZE, 288, Short.MAX_VALUE)
				.addContainerGap())
		);

		tabbedPane.addTab("Exclusion Filter(s)", exclusionFilterPanel);

		okButton.setText("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				okButtonActionPerformed(evt);
			}
		});

		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				cancelButtonActionPerformed(evt);
			}
		});

		// Horizontally, a stretchable leading gap pushes OK and Cancel to the right edge, while
		// the tabbed pane sits beneath them after a 19-pixel indent and takes all remaining width.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(okButton, GroupLayout.PREFERRED_SIZE, 61, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(cancelButton))
					.addGroup(layout.createSequentialGroup()
						.addGap(19,19,19)
						.addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 0, Short.MAX_VALUE)))
				.addContainerGap())
		);
		// The false argument makes the button group non-resizable, so OK and Cancel share one
		// height instead of stretching with the dialog.
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addGap(19,19,19)
				.addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
					.addComponent(okButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(cancelButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				.addContainerGap())
		);

		tabbedPane.getAccessibleContext().setAccessibleName("tabPane1");

		// Sizes the dialog to its preferred layout, but never narrower than the 700-pixel minimum
		// width set above.
		pack();
	}

	/**
	 * The flag is set before hiding because hiding a modal dialog returns control to the blocked
	 * show call, whose caller then reads isAccepted. Dispose releases the window but leaves the
	 * component models in place for the getters.
	 */
	private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
		System.out.println("OK closing");
		_isAccepted = true;
		setVisible(false);
		System.out.println("OK closed");
		dispose();
	}

	/**
	 * This mirrors OK but clears the flag, so a dialog that was accepted earlier and then
	 * cancelled reports false.
	 */
	private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
		System.out.println("Cancel closing");
		_isAccepted = false;
		setVisible(false);
		System.out.println("Cancel closed");
		dispose();
	}

	/**
	 * The typed text is added as-is with no validation, and even an empty field adds an entry.
	 */
	private void logFileResourceInsertCustomUrlButtonActionPerformed(java.awt.event.ActionEvent evt) {
		_logFileEntryListModel.addElement(logFileUrlText.getText());
	}

	private void logFileResourceRemoveSelectedButtonActionPerformed(ActionEvent evt) {
		// remove from the end so earlier indices stay valid
		final int[] selectedIndices = logFileResourceList.getSelectedIndices();
		// Selected indices arrive in ascending order. For example, with [1, 3] selected, index 3
		// is removed before index 1, whereas removing 1 first would shift the old item 3 down to
		// index 2.
		for (int i = selectedIndices.length - 1 ; i >= 0 ; i--) {
			_logFileEntryListModel.remove(selectedIndices[i]);
		}
	}

	/**
	 * Multi-selection lets one approval add several files at once, each appended to the end of the
	 * list.
	 */
	private void logFileResourceInsertFromFilesystemButtonActionPerformed(ActionEvent evt) {

		final JFileChooser filesystemFileChooser = new JFileChooser();
		filesystemFileChooser.setMultiSelectionEnabled(true);
		// A null parent centers the chooser on the screen rather than over this dialog.
		final int result = filesystemFileChooser.showOpenDialog(null);
		//noinspection MagicNumber
		if (result != 0) // 0 = APPROVE
		{
			return;
		}
		// This is the same shared model that was attached in initComponents, reached through the
		// list.
		final DefaultListModel defaultListModel = (DefaultListModel) logFileResourceList.getModel();
		final File[] files = filesystemFileChooser.getSelectedFiles();
		//noinspection UseOfSystemOutOrSystemErr
		System.out.println("files = " + Arrays.asList(files));
		for (File file : files)
		{
			// Adds plain path strings, as setLogfileResources does.
			defaultListModel.addElement(file.toString());
		}
	}

	/**
	 * Only a single file can be picked here, and its path replaces whatever is in the output
	 * field.
	 */
	private void outputFileFromFilesystemButtonActionPerformed(ActionEvent evt) {
		final JFileChooser filesystemFileChooser = new JFileChooser();
		final int result = filesystemFileChooser.showOpenDialog(null);
		//noinspection MagicNumber
		if (result != 0) // 0 = APPROVE
		{
			return;
		}
		final File selectedFile = filesystemFileChooser.getSelectedFile();
		// Guards the case where the chooser is approved without a file selected, leaving the field
		// unchanged.
		if (selectedFile == null) {
			return;
		}
		outputFilePathText.setText(selectedFile.toString());
	}

	/**
	 * Starts false and is written only by the OK and Cancel handlers.
	 */
	private boolean _isAccepted;

	/**
	 * getPublisherProperties writes to this logger: a warning for a null value and a forced info
	 * entry for each property it sets.
	 */
	private static final Logger LOGGER = Logger.getLogger(FlowLogPublisherDialogForm.class);

	/**
	 * This field is initialized before the constructor body runs, so it already exists when
	 * initComponents attaches it to the list.
	 */
	private final DefaultListModel<String> _logFileEntryListModel = new DefaultListModel<String>();

		private JButton cancelButton;
		private JPanel exclusionFilterPanel;
		private JPanel inclusionFilterPanel;
		private JButton jButtonOutputFileSelect;
		private JPanel jPanelInputFiles;
		private JPanel jPanelOutputFile;
		private JScrollPane jScrollPane1;
		private JScrollPane jScrollPane2;
		private JScrollPane jScrollPane3;
		private JScrollPane jScrollPane4;
		private JTextField outputFilePathText;
		private JPanel logFilePanel;
		private JButton logFileResourceInsertCustomUrlButton;
		private JButton logFileResourceInsertFromFilesystemButton;
		/**
		 * This is a raw JList, so callers cast its model to DefaultListModel to read and write
		 * entries.
		 */
		private JList logFileResourceList;
		private JButton logFileResourceRemoveSelectedButton;
		private JTextField logFileUrlText;
		private JTable inclusionFilterTable;
		private JTable exclusionFilterTable;
		private JButton okButton;
		private JPanel publisherPropertiesPanel;
		private JTable publisherPropertiesTable;
		private JTabbedPane tabbedPane;
}
