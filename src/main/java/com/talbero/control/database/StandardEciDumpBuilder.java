/*
 * Collects the settings for a StandardEciDatabaseDumpUtil through chained setters that each return
 * this, and build then passes them all to the util's constructor in one call. Only the per-table
 * record cap gets a default at build time; every other field is handed over as it stands,
 * including null when its setter was never called. build reads the fields without clearing them,
 * so one builder can produce several utils, and later setter calls affect only utils built
 * afterwards.
 */
package com.talbero.control.database;

import com.talbero.control.util.LongDateRange;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;

/**
 * Builder-style object used to construct an {@link StandardEciDatabaseDumpUtil}.
 */
public class StandardEciDumpBuilder {

	/**
	 * Per-table record cap that build uses when setMaxRecs was never called.
	 */
	private static final Long DATABASEREPORT_MAXRECORDS_PERTABLE_DEFAULT = 200L;


	public StandardEciDatabaseDumpUtil build() {
		// For example, a builder with no setMaxRecs call yields maxRecs 200, while setMaxRecs(50L)
		// yields 50.
		Long maxRecs = _maxRecs == null ? DATABASEREPORT_MAXRECORDS_PERTABLE_DEFAULT : _maxRecs;
		return new StandardEciDatabaseDumpUtil(_eciAdapterId, _outputPath, _title, _dateRangeFromParams, maxRecs, _preserveXmlPath, _logLevel);
	}


	public StandardEciDumpBuilder() {
	}


	@NotNull
	public String getEciAdapterId() {
		return _eciAdapterId;
	}

	public StandardEciDumpBuilder setEciAdapterId(@NotNull String inEciAdapterId) {
		_eciAdapterId = inEciAdapterId;
		return this;
	}

	@NotNull
	public String getOutputPath() {
		return _outputPath;
	}

	public StandardEciDumpBuilder setOutputPath(@NotNull String inOutputPath) {
		_outputPath = inOutputPath;
		return this;
	}

	public String getTitle() {
		return _title;
	}

	public StandardEciDumpBuilder setTitle(@NotNull String inTitle) {
		_title = inTitle;
		return this;
	}

	/** a date range used to filter input records */
	public LongDateRange getDateRangeFromParams() {
		return _dateRangeFromParams;
	}

	public StandardEciDumpBuilder setDateRangeFromParams(@NotNull LongDateRange inDateRangeFromParams) {
		_dateRangeFromParams = inDateRangeFromParams;
		return this;
	}

	public long getMaxRecsFromParams() {
		return _maxRecsFromParams;
	}

	public long getMaxRecs() {
		return _maxRecs;
	}

	public StandardEciDumpBuilder setMaxRecs(@NotNull Long inMaxRecs) {
		_maxRecs = inMaxRecs;
		return this;
	}

	/** optional path to use if/when XML dumps are to be saved */
	public String getPreserveXmlPath() {
		return _preserveXmlPath;
	}

	public StandardEciDumpBuilder setPreserveXmlPath(@NotNull String inPreserveXmlPath) {
		_preserveXmlPath = inPreserveXmlPath;
		return this;
	}


	/** controls what level of logging will appear in the final report */
	public Level getLogLevel() {
		return _logLevel;
	}

	public StandardEciDumpBuilder setLogLevel(@NotNull Level inLogLevel) {
		_logLevel = inLogLevel;
		return this;
	}


	private String _eciAdapterId;
	private String _outputPath;
	private String _title;
	private LongDateRange _dateRangeFromParams;
	private Long _maxRecsFromParams;
	private Long _maxRecs;
	private String _preserveXmlPath;
	private Level _logLevel;
}
