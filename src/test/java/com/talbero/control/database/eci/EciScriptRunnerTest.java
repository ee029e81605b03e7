/*
 * Writes a source folder holding a text file, a template and a script of dot commands, then runs
 * the ECI script runner's main with a type argument, the script and an empty destination. It
 * checks the copied file, the rendered template and the zip that appear in the destination. The
 * type argument supplies ${eci_type}, which both the echo line and the template use.
 */
package com.talbero.control.database.eci;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Runs the ECI script runner's main with an adapter type and a distribution folder script, and checks the folder it
 * builds.
 */
public class EciScriptRunnerTest {

    @Rule
    public final TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void buildsTheDistributionFolderTheScriptDescribes() throws Exception {
        final File src = _tmp.newFolder("src");
        final File dest = _tmp.newFolder("dest");
        Files.write(new File(src, "readme.txt").toPath(), "hello\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(src, "info.tmpl").toPath(), "adapter type is ${eci_type}\n".getBytes(StandardCharsets.UTF_8));
        final File script = new File(src, "build.dist");
        // The commands run in order: .copy writes readme.txt under a new name, .render substitutes
        // ${eci_type} into info.tmpl, and .zip packs a bundle.
        Files.write(script.toPath(), (".echo building ${eci_type}\n.copy readme.txt README-copy.txt\n"
                + ".render info.tmpl info.txt\n.zip bundle.zip\n").getBytes(StandardCharsets.UTF_8));

        // TYPE_PREFIX followed by "autodb" forms the type argument; the relative names in the
        // script are taken from the script's folder.
        EciScriptRunner.main(new String[]{EciScriptRunner.TYPE_PREFIX + "autodb", script.getPath(), dest.getPath()});

        // The copy must match byte for byte, including the trailing newline.
        assertEquals("hello\n", new String(Files.readAllBytes(new File(dest, "README-copy.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("adapter type is autodb\n", new String(Files.readAllBytes(new File(dest, "info.txt").toPath()), StandardCharsets.UTF_8));
        try (ZipFile zip = new ZipFile(new File(dest, "bundle.zip"))) {
            // The zip holds the source folder's files under bundle/, the script included, and not
            // the copied or rendered files in dest.
            assertNotNull(zip.getEntry("bundle/readme.txt"));
            assertNotNull(zip.getEntry("bundle/build.dist"));
        }
    }
}
