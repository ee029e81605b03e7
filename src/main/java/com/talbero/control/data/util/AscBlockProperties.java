/*
 * Holds the settings for creating a block: block and section field changes, plus first and last
 * row and column bounds. The builder uses them both to create the block and to set the range of
 * the CHE zone on it.
 */
package com.talbero.control.data.util;

import com.talbero.framework.portal.FieldChanges;

public class AscBlockProperties {

	/**
	 * The values are stored as given, with no check that first is at most last.
	 */
	public AscBlockProperties(FieldChanges inBlockChanges, FieldChanges inSectionChanges, int inFirstRow, int inLastRow, int inFirstColumn, int inLastColumn) {
		_blockChanges = inBlockChanges;
		_sectionChanges = inSectionChanges;
		_firstRow = inFirstRow;
		_lastRow = inLastRow;
		_firstColumn = inFirstColumn;
		_lastColumn = inLastColumn;
	}

	public FieldChanges getBlockChanges() {
		return _blockChanges;
	}

	public FieldChanges getSectionChanges() {
		return _sectionChanges;
	}

	public int getFirstRow() {
		return _firstRow;
	}

	public int getLastRow() {
		return _lastRow;
	}

	public int getFirstColumn() {
		return _firstColumn;
	}

	public int getLastColumn() {
		return _lastColumn;
	}

	private FieldChanges _blockChanges;
	private FieldChanges _sectionChanges;
	private int _firstRow;
	private int _lastRow;
	private int _firstColumn;
	private int _lastColumn;

}
