/*
 * Reads glossary entries from a CSV file once, when the writer is built, and emits them as a
 * three-column table. Each entry becomes one row, written through the base table writer's row and
 * cell helpers.
 */
package com.talbero.control.timelines.report;

import com.talbero.control.timelines.events.EcEventGlossaryInfoReader;
import com.talbero.control.timelines.model.EcEventGlossaryInfo;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class EcEventGlossaryInfoTableWriter extends AbstractGoogleTableWriter {

	private List<EcEventGlossaryInfo> _eventGlossaryInfoList;
	
    private static Logger LOGGER = Logger.getLogger(EcEventGlossaryInfoTableWriter.class);

	public EcEventGlossaryInfoTableWriter(String inPath) {
		try {
			final EcEventGlossaryInfoReader reader = new EcEventGlossaryInfoReader(inPath);
			_eventGlossaryInfoList = reader.getEventInfoList();
		} catch (IOException e) {
			// Construction does not throw when the file cannot be read. The error is only logged,
			// and the writer still produces its header columns.
			LOGGER.error(e.getMessage(), e);
		}
	}

	@Override
	public void addColumns() {
		addStringColumn("code");
		addStringColumn("expanded form");
		addStringColumn("description");
		
	}

	@Override
	protected void addData() {
		// the list stays unset when the glossary file could not be read
		if (_eventGlossaryInfoList == null) {
			return;
		}
		for (EcEventGlossaryInfo eventGlossaryInfo : _eventGlossaryInfoList) {
			addRow(eventGlossaryInfo);
		}		
	}

	/**
	 * Cells go in the same order as addColumns declares them, so the mnemonic fills the "expanded
	 * form" column.
	 */
	private void addRow(EcEventGlossaryInfo inEventGlossaryInfo) {
		rowStart();

		addStringCell(inEventGlossaryInfo.getCode());
		addStringCell(inEventGlossaryInfo.getMnemonic());
		addStringCell(inEventGlossaryInfo.getDescription());
		rowEnd();
	}

}
