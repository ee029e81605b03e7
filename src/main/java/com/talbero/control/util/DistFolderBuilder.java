package com.talbero.control.util;

import com.google.common.io.ByteStreams;
import com.talbero.framework.util.LogUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * DistFolderBuilder generates a distribution folder based on # directives provided by an instruction script file.
 * <p/>
 * <h6>Supported directives</h6>
 * # directives include:<br/>
 * <ul>
 * <li>
 * <pre>
 * .copy srcfilespec destfilespec
 * </pre>
 * Copies the named file from the source directory to the destination directory.  When only one arg is provided, the name given for the file in the destination directory will be the same as was provided for the source directory.  When two args are supplied the second arg represents the name to use for the file within the destination directory.
 * </li>
 * <li>
 * <pre>
 * .remove filename
 * </pre>
 * Removes the named file from the destination directory.  The filename may be any path representing any file within the distribution folder.
 * </li>
 * <li>
 * <pre>
 * .render templatefile renderedfile
 * </pre>
 * Renders the named template file to the named destination file.  The template file may be any path representing any file within the source directory.  The rendered file may be any path representing any file within the destination directory.  The DistributionFolderBuilder script processor's variable values are available within the template.
 * </li>
 * <li>
 * <pre>
 * .zip zipfilename
 * </pre>
 * Create the named zip file from the contents of the source folder.  The zip file is created within the destination folder.
 * </li>
 * <li>
 * <pre>
 * .on error action
 * </pre>
 * Specifies what the script should do if an error occurs.<br/>
 * <ul>
 * <li>
 * <pre>action: exit</pre>
 * Script aborts and exits with a non-zero status.
 * </li>
 * <li>
 * <pre>action: ignore</pre>
 * Execution continues.
 * </li>
 * </ul>
 * </li>
 * <li>
 * <pre>
 * .echo msg
 * </pre>
 * Display a message in the log.
 * </li>
 * <li>
 * <pre>
 * .warning msg
 * </pre>
 * Display a message in the log and register the associated signal with the exit status.
 * </li>
 * <li>
 * <pre>
 * .error msg
 * </pre>
 * Display a message in the log and register the associated signal with the exit status.  Script execution is terminated if exit on error is in effect.
 * </li>
 * </ul>
 */
public class DistFolderBuilder extends ExtendedScriptTextProcessor<AbstractScriptTextProcessor>
{
	/**
	 * Constructor.
	 *
	 * @param inOutScriptVars     script variables
	 * @param inPassthruScriptTextProcessor
	 *                            a possibly null AbstractScriptTextProcessor that will receive any
	 *                            source file lines that are not considered to be processor
	 *                            statements and which are not statements reserved for other
	 *                            AbstractScriptTextProcessor sibling filters
	 * @param inNestedScriptFileProcessor
	 *                            the script file processor used to process rendered template files
	 */
	public DistFolderBuilder(@NotNull Map<String, Object> inOutScriptVars
			, @Nullable AbstractScriptTextProcessor inPassthruScriptTextProcessor
			, @NotNull IScriptFileProcessor<AbstractScriptTextProcessor> inNestedScriptFileProcessor)
	{
		super(inPassthruScriptTextProcessor, inOutScriptVars);
		_nestedScriptFileProcessor = inNestedScriptFileProcessor;

		processAnnotations(this);
	}


	@NotNull
	public IScriptFileProcessor<AbstractScriptTextProcessor> getNestedScriptFileProcessor()
	{
		return _nestedScriptFileProcessor;
	}


	/**
	 * The name may contain only word characters, dots, dashes, colons, slashes and backslashes, so
	 * a name with spaces is not recognised as a .zip command.
	 */
	@ExtendedCommand(syntax = "\\s*\\.zip\\s+([\\w\\.\\-:\\\\/]+)\\s*$")
	public boolean zipCommand(@NotNull String inZipfileName) throws IOException
	{
		LogUtils.forceLogAtInfo(LOGGER, String.format("zip(%s)", inZipfileName));

		// The archive always packs the whole source folder, not the destination folder, and is
		// written into the destination folder, overwriting any file of that name.
		internalZipFolder(Paths.get(getFolderPathString(SCRIPTVAR_SRC_FOLDER)), Paths.get(getFilePathString(SCRIPTVAR_DEST_FOLDER, inZipfileName)));

		return true;
	}


	/**
	 * The message may be empty, as in a bare ".echo". Only warning and error register anything
	 * with the context; echo only logs.
	 */
	@ExtendedCommand(syntax = "\\s*\\.(echo|error|warning)\\s?(.*)\\s*$")
	public boolean userMessageCommand(@NotNull String inVerb, @NotNull String inMessageText)
	{
		LogUtils.forceLogAtInfo(LOGGER, String.format("%s(%s)", inVerb, inMessageText));

		if ("warning".equals(inVerb))
			getContext().registerWarning(inMessageText);
		else if ("error".equals(inVerb))
			getContext().registerError(inMessageText);

		return true;
	}


	/**
	 * Only decimal digits are accepted and the space after .exit is optional, so ".exit3" also
	 * sets 3. A value beyond the long range makes Long.valueOf throw NumberFormatException.
	 */
	@ExtendedCommand(syntax = "\\s*\\.exit\\s*([0-9]+).*$")
	public boolean exitCommand1(@NotNull String inExitCodeString)
	{
		getContext().setExitCode(Long.valueOf(inExitCodeString));

		return true;
	}


	/**
	 * A bare .exit sets the success code.
	 */
	@ExtendedCommand(syntax = "\\s*\\.exit\\s*$")
	public boolean exitCommand2()
	{
		getContext().setExitCode(RC_EXIT_SUCCESS);

		return true;
	}


	/**
	 * The whole group is optional, so blank and whitespace-only lines match here as well as lines
	 * starting with #.
	 */
	@ExtendedCommand(syntax = "\\s*(?:#.*)?$")
	public boolean commentCommand()
	{
		LOGGER.trace("skipping comment");
		return true;
	}


	@ExtendedCommand(syntax = "\\s*\\.create-tempdir\\s+([\\w]+).*$")
	public boolean createTempdirCommand(@NotNull String inTempDirPathVariableName) throws IOException
	{
		// deleteOnExit removes the directory only if it is empty when the JVM exits.
		File tempDirectory = Files.createTempDirectory(TEMPDIR_PREFIX).toFile();
		tempDirectory.deleteOnExit();
		// The variable name is word characters only, so later lines can always refer to it as
		// ${name}.
		setVar(inTempDirPathVariableName, tempDirectory.toString());
		if (LOGGER.isDebugEnabled())
			LOGGER.debug(String.format("script variable(%s) set to location of created temporary directory(%s)", inTempDirPathVariableName, tempDirectory));

		return true;
	}


	@ExtendedCommand(syntax = "\\s*\\.end-build\\s*$")
	public boolean endBuild() throws IOException
	{
		LOGGER.debug("end-build");
		return true;
	}


	/**
	 * Anything after the second name is ignored.
	 */
	@ExtendedCommand(syntax = "\\s*\\.copy\\s+([^\\s]+)\\s+([^\\s]+).*$")
	public boolean processCopyCommand1(@NotNull String inSrcFilespec, @NotNull String inDestFilespec)
			throws IOException
	{
		internalCopyCommand(inSrcFilespec, inDestFilespec);

		return true;
	}


	/**
	 * This pattern also matches two-argument lines, where the trailing .* absorbs the second name.
	 * With one argument the file keeps its name in the destination folder.
	 */
	@ExtendedCommand(syntax = "\\s*\\.copy\\s+([^\\s]+).*$")
	public boolean processCopyCommand2(@NotNull String inFilespec) throws IOException
	{
		internalCopyCommand(inFilespec, inFilespec);

		return true;
	}


	/**
	 * The argument is the rest of the line, spaces included.
	 */
	@ExtendedCommand(syntax = "\\s*\\.remove\\s+(.+)$")
	public boolean processRemoveCommand(@NotNull String inRemoveArg) throws IOException
	{
		final String removeFilePath = getFilePathString(SCRIPTVAR_DEST_FOLDER, inRemoveArg);

		LOGGER.debug(String.format(".remove(%s)", removeFilePath));

		// Files.delete throws if the file does not exist or is a non-empty directory, so removing
		// a missing file fails the command.
		Files.delete(Paths.get(removeFilePath));

		return true;
	}


	@ExtendedCommand(syntax = "\\s*\\.render\\s+([^\\s]+)\\s+([^\\s]+).*$")
	public boolean processRenderCommand(@NotNull String inTemplateFilename, @NotNull String inRenderedFilename)
			throws IOException, ScriptExecutionException
	{
		LOGGER.debug(String.format(".render(%s,%s)", inTemplateFilename, inRenderedFilename));

		String templatePathString = getFilePathString(SCRIPTVAR_SRC_FOLDER, inTemplateFilename);
		try (InputStream inputStream = ControlFileUtils.getFileInputStreamSupportingClasspath(templatePathString))
		{
			// An existing rendered file is overwritten. The reader and writer use the platform
			// default charset.
			try (FileWriter fileWriter = new FileWriter(getFilePathString(SCRIPTVAR_DEST_FOLDER, inRenderedFilename)))
			{
				try (BufferedWriter bufferedWriter = new BufferedWriter(fileWriter))
				{
					// Template lines that are not commands fall through to this processor and are
					// written to the rendered file.
					try (AbstractScriptTextProcessor collectingTextProcessor = new LineWriterScriptTextProcessor(new AbstractScriptTextProcessor.Context(), bufferedWriter))
					{
						// The nested builder works on a copy of the variables, so .set and .unset
						// inside a template do not change this script's variables.
						try (DistFolderBuilder distFolderBuilder = new DistFolderBuilder(new LinkedHashMap<>(getVars())
								, collectingTextProcessor, _nestedScriptFileProcessor))
						{
							// Wrapped like the top-level builder so .if constructs also work
							// inside templates.
							try (AbstractScriptTextProcessor ifThenElseScriptTextProcessor = new IfThenElseScriptTextProcessor(distFolderBuilder))
							{
								// Resources close innermost first, so the processors finish before
								// the BufferedWriter is flushed and the file is closed.
								try (Reader reader = new InputStreamReader(inputStream))
								{
									_nestedScriptFileProcessor.processScriptFile(reader, ifThenElseScriptTextProcessor);
								}
							}
						}
					}
				}
			}
		}

		return true;
	}


	@ExtendedCommand(syntax = "\\s*\\.unset\\s+([^\\s]+)\\s*$")
	public boolean processUnsetCommand(@NotNull String inName)
	{
		LOGGER.debug(String.format(".unset(%s)", inName));
		unsetVar(inName);
		return true;
	}


	/**
	 * Exactly one whitespace character separates name and value. The value is the rest of the
	 * line, trailing spaces included and possibly empty. ".set x" with nothing after the name does
	 * not match.
	 */
	@ExtendedCommand(syntax = "\\s*\\.set\\s+([^\\s]+)\\s(.*)")
	public boolean processSetCommand(@NotNull String inName, @NotNull String inValue)
	{
		LOGGER.debug(String.format(".set(%s,%s)", inName, inValue));
		setVar(inName, inValue);
		return true;
	}


	/**
	 * Exactly one whitespace character must precede the action; a trailing semicolon is allowed.
	 */
	@ExtendedCommand(syntax = "\\s*\\.on\\s+error\\s(exit|ignore)\\s*;?")
	public boolean setOnErrorAction(@NotNull String inErrorAction)
	{
		getContext().setExitOnError("exit".equals(inErrorAction));
		LOGGER.debug(String.format("set exitOnError(%s)", getContext().isExitOnError()));

		return true;
	}


	/**
	 * Lookup order is script variable, then Java system property, then environment variable, else
	 * the empty string, so an unknown ${name} silently disappears. Example: ${user.home} with no
	 * script variable of that name gives the system property.
	 */
	@SubstitutionPlaceholder(syntax = "\\$\\{([\\w\\.]*)\\}")
	@NotNull
	public String processVariableSubstitution(@NotNull String inPlaceholderParameter)
	{
		final Object variableValue = getVar(inPlaceholderParameter);
		if (variableValue != null)
			return String.valueOf(variableValue);

		// The pattern allows ${}, and System.getProperty throws IllegalArgumentException on an
		// empty key.
		if (!inPlaceholderParameter.isEmpty())
		{
			String userEnvironmentValue = System.getProperty(inPlaceholderParameter);
			if (userEnvironmentValue != null)
				return userEnvironmentValue;
		}

		String systemEnvironmentValue = System.getenv(inPlaceholderParameter);
		if (systemEnvironmentValue != null)
			return systemEnvironmentValue;

		return "";
	}


	private void internalZipFolder(@NotNull final Path inSrcFolderPath, @NotNull Path inDestZipfilePath) throws IOException
	{
		if (LOGGER.isDebugEnabled())
			LOGGER.debug(String.format("internalZipFolder(%s,%s)", inSrcFolderPath, inDestZipfilePath));

		// Every entry sits under a top folder named after the zip file without ".zip". replace
		// removes each occurrence, not just the suffix. Example: dist.zip and src/a/b.txt give the
		// entry dist/a/b.txt.
		final Path baseZipPath = Paths.get(inDestZipfilePath.getFileName().toString().replace(".zip", ""));
		try (FileOutputStream fileOutputStream = new FileOutputStream(inDestZipfilePath.toFile()))
		{
			try (final ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream))
			{
				// Only visitFile is overridden, so directories get no entries of their own and
				// empty ones are left out of the archive.
				Files.walkFileTree(inSrcFolderPath, new SimpleFileVisitor<Path>()
				{
					@Override
					@NotNull
					public FileVisitResult visitFile(@NotNull Path inFile, @NotNull BasicFileAttributes inAttrs) throws IOException
					{
						final Path zipfilePath = baseZipPath.resolve(inSrcFolderPath.relativize(inFile));
						if (LOGGER.isDebugEnabled())
							LOGGER.debug(String.format("%s => %s", inFile, zipfilePath));

						zipOutputStream.putNextEntry(new ZipEntry(zipfilePath.toString()));
						Files.copy(inFile, zipOutputStream);
						zipOutputStream.closeEntry();

						return FileVisitResult.CONTINUE;
					}
				});
			}

		}

		if (LOGGER.isDebugEnabled())
			LOGGER.debug(String.format("finished(%s)", inDestZipfilePath));
	}


	private void internalCopyCommand(@NotNull String inSrcFilespec, @NotNull String inDestFilespec) throws IOException
	{
		String srcFilePathString = getFilePathString(SCRIPTVAR_SRC_FOLDER, inSrcFilespec);
		// Both names are resolved against their folder variables, so a spec may include
		// subfolders. The destination's parent folders must already exist.
		String distFilePathString = getFilePathString(SCRIPTVAR_DEST_FOLDER, inDestFilespec);

		LOGGER.debug(String.format(".copy(%s, %s)", srcFilePathString, distFilePathString));

		try (InputStream inputStream = ControlFileUtils.getFileInputStreamSupportingClasspath(srcFilePathString))
		{
			try (OutputStream outputStream = new FileOutputStream(distFilePathString))
			{
				ByteStreams.copy(inputStream, outputStream);
			}
		}
	}


	public static final String	SCRIPTVAR_SRC_FOLDER	= "src_folder";
	public static final String	SCRIPTVAR_DEST_FOLDER	= "dest_folder";
	public static final String	SCRIPTVAR_ECI_TYPE		= "eci_type";
	public static final String	SCRIPTVAR_ADAPTER_ID	= "adapter_id";

	private static final Logger LOGGER = Logger.getLogger(DistFolderBuilder.class);

	private static final String TEMPDIR_PREFIX = "dfb";

	private final IScriptFileProcessor<AbstractScriptTextProcessor> _nestedScriptFileProcessor;
}
