/*
 * Fills an HTML glossary page: it loads the template at a fixed test-data path and writes into it
 * a table of event codes read from a CSV file.
 */
package com.talbero.control.timelines.report;

import java.io.StringWriter;

public class EcEventGlossaryInfoHtmlBuilder extends AbstractFileTemplate {

	@Override
	protected void makeReplacements(StringWriter inWriter) {
		new EcEventGlossaryInfoTableWriter("testdata/timelines/EcEventsCSV.csv").write(this);
	}

	@Override
	protected String getTemplateLocation() {
		return "testdata/timelines/ecevent_glossary_template.html";
	}

}
