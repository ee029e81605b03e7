package com.talbero.control.database;

import com.talbero.control.util.AbstractScriptTextProcessor;
import com.talbero.control.util.ControlFileUtils;
import com.talbero.control.util.IScriptFileProcessor;
import com.talbero.control.util.ScriptExecutionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs one script file through the shared file processor and a newly created text processor, and
 * reports any exit code the script set.
 */
public class ScriptProcessor {

    private final IScriptTextProcessorFactory<AbstractScriptTextProcessor> _scriptTextProcessorFactory;
    private final IScriptFileProcessor<AbstractScriptTextProcessor> _scriptFileProcessor;


    public ScriptProcessor(final @NotNull IScriptFileProcessor<AbstractScriptTextProcessor> inScriptFileProcessor,
                           final @NotNull IScriptTextProcessorFactory<AbstractScriptTextProcessor> inScriptTextProcessorFactory) {
        _scriptFileProcessor = inScriptFileProcessor;
        _scriptTextProcessorFactory = inScriptTextProcessorFactory;
    }

    /**
     * Process a script file and return the ExitCode, if any.
     *
     * @param inOutScriptVars   Map of script variable names and values.
     * @param inScriptDirVarName    Name of script file directory variable name
     * @param inScriptPathString    The name of the script file.
     * @return Null or the value of any "exit" command seen in the script.
     */
    public @Nullable Long processScriptFile(final @NotNull Map<String, Object> inOutScriptVars,
                                            final @Nullable String inScriptDirVarName,
                                            final @NotNull String inScriptPathString) throws IOException, ScriptExecutionException {
        if (inScriptDirVarName != null) {
            //
            // if caller specified the variable name of the script directory, ensure that
            // variable is defined with the parent directory of the script file.
            //
            // if the variable is already defined, it is presumed to already contain
            // the proper script directory value.
            //
            if (inOutScriptVars.get(inScriptDirVarName) == null) {
                final String scriptDirString = ControlFileUtils.getParentPathString(inScriptPathString);
                inOutScriptVars.put(inScriptDirVarName, scriptDirString);
            }
        }
        // Resources close in reverse order: the reader, then the text processor, then the stream.
        // Without a charset argument, InputStreamReader decodes with the platform default
        // encoding.
        try (final InputStream scriptInputStream = ControlFileUtils.getFileInputStreamSupportingClasspath(inScriptPathString)) {
            try (final AbstractScriptTextProcessor scriptTextProcessor = _scriptTextProcessorFactory.createScriptTextProcessor(_scriptFileProcessor, inOutScriptVars, inScriptDirVarName)) {
                try (final Reader scriptReader = new InputStreamReader(scriptInputStream)) {
                    _scriptFileProcessor.processScriptFile(scriptReader, scriptTextProcessor);
                    // The exit code is read while the text processor is still open, because it
                    // lives in that processor's context.
                    return scriptTextProcessor.getContext().getExitCode();
                }
            }
        }
    }

}
