/*
 * Manual JUnit 3 tests that feed script text processors one line at a time. The sqlplus, sqlcmd
 * and dist-folder tests push canned lines through assertCanProcessScriptText and pass unless a
 * submit or a close throws. The live test reads a classpath script into a chain of processors and
 * fails if any processor's context holds errors. Two helpers supply collaborators: a batch
 * processor that only tracks whether non-blank text is waiting for a delimiter line, and a file
 * processor that submits one line built from a template instead of reading the file.
 */
package com.talbero.control.util;

import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.talbero.framework.util.LogUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Manual Test suite for extended script test processors.
 *
 */
public class ExtendedScriptTextProcessorManualTestSuite extends TestCase {
	public void testSqlplusScriptProcessor() throws IOException, ScriptExecutionException {
		// Each string is submitted as one line, in array order, so the lines after the second exit
		// still reach the processor.
		final String[] scriptTextLineArray = {
				 "set echo on;"
				, "expression which should 'look true': 'var1value' = '&var1'"
				, "test myone mytwo;"
				, "@new_2file.sql TABLE_ONE two.stuff"
				, "@new_3file.sql one two three four five six seven eight nine ten eleven twelve"
				, "@@newfile2"
				, "show errors;"
				, "&&unsupported;"
				, "&xx;"
				, "&xy"
				, " &xyz "
				, ".&xyzz"
				, "select * from what;"
				, "set stuff 99 please;"
				, "exit;"
				, "/"
				, "show errors;"
				, "exit;"
				, "should be ignored"
		};
		// The map supplies var1, the batch factory treats a line equal to "/" as its delimiter,
		// and the file processor turns any script it is handed into one templated line;
		// try-with-resources closes the processor after the last submit.
		try (AbstractScriptTextProcessor sqlplusScriptTextProcessor = new SqlplusScriptTextProcessor(null
				, ImmutableMap.of("var1", "var1value")
				, getTestBatchScriptProcessorFactory("/")
				, getTestScriptFileProcessor("-- %s one:&1 eleven:&11 end")
		)) {
			assertCanProcessScriptText(sqlplusScriptTextProcessor, scriptTextLineArray);
		}
	}

	/**
	 * Unlike the other tests, this one reads a real script from the classpath and checks every
	 * processor's error context afterwards.
	 */
	public void testDistFolderBuilderLive() throws IOException, ScriptExecutionException {
		final LineScriptFileProcessor scriptFileProcessor = new LineScriptFileProcessor();
		final String scriptsFolderString = "classpath:/eci/db/autodb/sqlscripts";
		final String filenamePathString = ControlFileUtils.concatPathStringParts(scriptsFolderString, "invoke-rebuild-ddl.script");
		// The resources are built innermost first (log writer, line writer, DistFolderBuilder,
		// if-then-else wrapper), each around the previous one, and they are closed in reverse
		// order, so the outer processors close before the writer they feed.
		try (final InputStream scriptInputStream = ControlFileUtils.getFileInputStreamSupportingClasspath(filenamePathString);
			 final Reader scriptFileReader = new InputStreamReader(scriptInputStream);
			 final BufferedWriter bufferedWriter = new BufferedWriter(new Log4jWriter("passthru: ", LOGGER, Level.DEBUG));
			 final LineWriterScriptTextProcessor lineWriterScriptTextProcessor = new LineWriterScriptTextProcessor(new AbstractScriptTextProcessor.Context(), bufferedWriter);
			 final DistFolderBuilder distFolderBuilder = new DistFolderBuilder(MapBuilder.of(
					 "eci_type", "autodb"
					 , "src_folder", "classpath:/eci/db/autodb/sqlscripts"
			 ), lineWriterScriptTextProcessor, scriptFileProcessor);
			 final AbstractScriptTextProcessor ifThenScriptTextProcessor = new IfThenElseScriptTextProcessor(distFolderBuilder);
		) {
			// Submission starts at the outermost processor, the if-then-else one.
			scriptFileProcessor.processScriptFile(scriptFileReader, ifThenScriptTextProcessor);

			final StringBuilder errorAccumulator = new StringBuilder(128);
			// A null error string means that processor reported nothing; the non-null ones are
			// joined so a single failure message names every processor that reported errors.
			for (AbstractScriptTextProcessor processor : new AbstractScriptTextProcessor[]{ifThenScriptTextProcessor, distFolderBuilder, lineWriterScriptTextProcessor}) {
				final String errors = processor.getContext().getErrors();
				if (errors != null) {
					errorAccumulator.append(String.format("errors from(%s) are(%s)", processor, errors));
				}
			}
			if (errorAccumulator.length() > 0) {
				fail(String.format("has errors(%s)", errorAccumulator));
			}
		}
	}

	public void testDistFolderBuilder() throws IOException, ScriptExecutionException {
		final String[] scriptTextLineArray = {
				 "/** this is a test */"
				, ".add *.sql, *.sqlcmd, *.txt, sd_maint"
				, ".set var1 var1value"
				, "expression which should 'look true': 'var1value' = '${var1}'"
				, ".unset var1"
				, "expression which should not 'look true': 'var1value' = '${var1}'"
				, ".exit;"
		};
		// Lines that reach the line writer go through the BufferedWriter to Log4jWriter and are
		// logged at DEBUG with the "passthru: " prefix.
		try (final BufferedWriter bufferedWriter = new BufferedWriter(new Log4jWriter("passthru: ", LOGGER, Level.DEBUG));
			 final LineWriterScriptTextProcessor lineWriterScriptTextProcessor = new LineWriterScriptTextProcessor(new AbstractScriptTextProcessor.Context(), bufferedWriter);
			 AbstractScriptTextProcessor scriptTextProcessor = new DistFolderBuilder(ImmutableMap.of(
					 "var1", "var1value")
					 , lineWriterScriptTextProcessor
					 , getTestScriptFileProcessor("-- %s one:${1} eleven:${11} end")
			 );
		) {
			assertCanProcessScriptText(scriptTextProcessor, scriptTextLineArray);
		}
	}

	/*sqlcmd*/
	public void testSqlcmdScriptProcessor() throws IOException, ScriptExecutionException {
		// The lines use sqlcmd forms (":r", ":setvar", "$(name)"), and xyz is printed before,
		// during and after a ":setvar" so each of those cases reaches the processor.
		final String[] scriptTextLineArray = {
				 ":on error ignore;"
				, ":r new_2file.sql TABLE_ONE two.stuff"
				, ":r new_3file.sql one two three four five six seven eight nine ten eleven twelve"
				, "expression which should 'look true': 'var1value' = '$(var1)'"
				, "$(unsupported);"
				, "$(x);"
				, "$()"
				, " $(xyz) "
				, "print '$(xyz)';"
				, ":setvar xyz one two three"
				, " $(xyz) "
				, "print '$(xyz)';"
				, ":setvar xyz"
				, " $(xyz) "
				, "print '$(xyz)';"
				, ".$(xyzz)"
				, "select * from what;"
				, ":exit;"
				, "go"
				, "should be ignored"
				, "go"
				, ":exit;"
		};
		// This variant gets a mutable MapBuilder map and "go" as the batch delimiter; its file
		// template also carries a $(test) reference.
		try (AbstractScriptTextProcessor testScriptTextProcessor = new SqlcmdScriptTextProcessor("src_folder"
				, MapBuilder.of("var1", "var1value")
				, getTestBatchScriptProcessorFactory("go")
				, getTestScriptFileProcessor("-- %s one:$(1) eleven:$(11) test($(test)) end")
		)) {
			assertCanProcessScriptText(testScriptTextProcessor, scriptTextLineArray);
		}
	}

	@NotNull
	private static IScriptFileProcessor<AbstractScriptTextProcessor> getTestScriptFileProcessor(@NotNull final String inTestSqlScriptFileTemplate) {
		return new IScriptFileProcessor<AbstractScriptTextProcessor>() {
			@Override
			public void processScriptFile(@NotNull final Reader inReader, @NotNull final AbstractScriptTextProcessor inSqlScriptTextProcessor) {
				LogUtils.forceLogAtInfo(LOGGER, String.format("processing(%s) with(%s)", inReader, inSqlScriptTextProcessor));
				// %s receives the Reader's toString, so the template "-- %s one:&1 eleven:&11 end"
				// yields "-- " plus that text plus " one:&1 eleven:&11 end"; execute() is called
				// right after this single submit.
				inSqlScriptTextProcessor.submitScriptText(String.format(inTestSqlScriptFileTemplate, inReader));
				inSqlScriptTextProcessor.execute();
			}
		};
	}

	private static void assertCanProcessScriptText(@NotNull final IScriptTextProcessor inScriptTextProcessor
			, @NotNull final String... inScriptTextLines) {
		for (String scriptTextLine : inScriptTextLines) {
			inScriptTextProcessor.submitScriptText(scriptTextLine);
		}
	}

	/**
	 * Each get() returns a new anonymous processor with its own pending flag, so batches produced
	 * by separate calls share no state.
	 */
	@NotNull
	private Supplier<AbstractScriptTextProcessor> getTestBatchScriptProcessorFactory(@NotNull final String inBatchDelimiter) {
		return new Supplier<AbstractScriptTextProcessor>() {
			@Override
			public AbstractScriptTextProcessor get() {
				return new AbstractScriptTextProcessor(new AbstractScriptTextProcessor.Context()) {
					private boolean _hasPending;

					@Override
					public void submitScriptTextInternal(final @NotNull String inSqlScriptText) {
						LogUtils.forceLogAtInfo(LOGGER, String.format("batch.submitScriptTextInternal(%s): %s", this, inSqlScriptText));
						final String text = inSqlScriptText.trim();
						// Both checks compare trimmed text, so " go " counts as the delimiter and
						// triggers execute(). A line starting with "-", such as "-- note", and a
						// blank line are both skipped, while "select * from what;" sets the
						// pending flag.
						if (inBatchDelimiter.equals(inSqlScriptText.trim())) {
							this.execute();
						} else if (!text.isEmpty() && !text.startsWith("-")) {
							LogUtils.forceLogAtInfo(LOGGER, String.format("batch.submitted(%s)", inSqlScriptText));
							_hasPending = true;
						}
					}

					@Override
					public void executeInternal() {
						LogUtils.forceLogAtInfo(LOGGER, String.format("batch.executeInternal(%s) pending(%s)", this, _hasPending));
						_hasPending = false;
					}

					@Override
					public boolean isPending() {
						return _hasPending;
					}
				};
			}
		};
	}

	private static final Logger LOGGER = Logger.getLogger(ExtendedScriptTextProcessorManualTestSuite.class);
}
