/*
 * Writes a one-line load.sql into a temporary folder and submits "@load;" to a
 * SqlplusScriptTextProcessor whose vars map "dir" to that folder. The file processor is a lambda
 * that records the first line of each nested script instead of running it. The test then checks
 * that exactly the script's text was read.
 */
package com.talbero.control.util;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * Runs a SQL*Plus nested-script command ended by a semicolon and checks that the nested script is read.
 */
public class SqlplusScriptTextProcessorTest {

    @Rule
    public final TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void nestedScriptCommandWithTrailingSemicolonRunsTheScript() throws Exception {
        final File folder = _tmp.getRoot();
        Files.write(new File(folder, "load.sql").toPath(), "select 1 from dual".getBytes(StandardCharsets.UTF_8));
        final Map<String, Object> vars = new HashMap<>();
        // The variable is keyed by the same name passed as the first constructor argument.
        vars.put("dir", folder.getPath());
        final List<String> runs = new ArrayList<>();
        // The processor records the first line of the reader it gets; nothing is executed.
        final IScriptFileProcessor<AbstractScriptTextProcessor> fileProcessor = (inReader, inProcessor) ->
                runs.add(new BufferedReader(inReader).readLine());

        // The trailing semicolon is part of the command, yet the script must still resolve to
        // load.sql in the folder.
        new SqlplusScriptTextProcessor("dir", vars, () -> null, fileProcessor).submitScriptText("@load;");

        // One recorded line means the nested script was found and read once.
        assertEquals("[select 1 from dual]", runs.toString());
    }
}
