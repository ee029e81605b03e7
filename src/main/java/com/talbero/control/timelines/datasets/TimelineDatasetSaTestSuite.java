/*
 * Runs a separate timeline build for every file found below the shared event directory, to check
 * that no dataset fails to build. A file visitor walks the tree and hands each file to
 * runWithEcEvents, which builds with that path as the event source. The build result is discarded,
 * so only thrown errors fail the test.
 */
package com.talbero.control.timelines.datasets;

import com.talbero.control.timelines.BaseTimelineTest;
import com.talbero.control.timelines.TimelineTestFactory;
import com.talbero.control.timelines.control.TimelineController;

import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TimelineDatasetSaTestSuite extends BaseTimelineTest{

    private static final Logger LOGGER = Logger.getLogger(TimelineDatasetSaTestSuite.class);
    static {
        LOGGER.setLevel(Level.DEBUG);
    }

    public void testAllDatasetsEcEventsOnly() throws Exception {
        Path path = Paths.get("../extrafiles/timelines/ecevents");
        SimpleFileVisitor<Path> simpleFileVisitor = new SimpleFileVisitor<Path>(){
            @Override
            public FileVisitResult visitFile(Path inPath, BasicFileAttributes inAtt) {
                // Directory entries are skipped. Every other entry is built as an event file,
                // whatever it contains.
                if(!inAtt.isDirectory()){
                    runWithEcEvents(inPath);
                }
                return FileVisitResult.CONTINUE;
            }
        };

        Files.walkFileTree(path, simpleFileVisitor);
    }

    protected void runWithEcEvents(Path inPath) {
        LOGGER.info("running dataset: " + inPath);
        try {
            TimelineTestFactory.newBuilder()
                    .with(TimelineController.EC_EVENT_PATH, inPath.toString())
                    .build();
        } catch (Exception | AssertionError e){
            // Exceptions and assertion failures alike are rethrown with the file path attached.
            // The error leaves visitFile and ends the walk, so files not yet visited are not run.
            throw new AssertionError("while running: " + inPath, e);
        }
    }
}
