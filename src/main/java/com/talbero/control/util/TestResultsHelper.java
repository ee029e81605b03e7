/*
 * Locates and names result artifacts for one test case, given its class, name and start time.
 * Results folders sit under a root taken from the test-results.dir system property or the build
 * folder. Per-class and per-test subfolders are created on demand. Filenames and titles are
 * stamped with the start time, and folder lookups return null and log the reason when a folder is
 * unavailable.
 */
package com.talbero.control.util;

import com.talbero.argo.util.FileUtil;
import com.talbero.framework.util.LogUtils;

import java.io.File;
import java.util.Date;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("JavaDoc")
public class TestResultsHelper {

  /**
   * Yields a two-digit year, month, day, hour, minute and second from the start time, then a dash,
   * the publisher name and the optional extension. For example, publisher "report" with format
   * "html" gives "yymmddHHMMSS-report.html".
   */
  private static final String FORMAT_PUBLISHED_FILENAME = "%3$ty%<tm%<td%<tH%<tM%<tS-%1$s%2$s";
  /**
   * Joins suite and test with a dot, then adds the artifact title and, in parentheses, the start
   * time in full date-time form followed by the run qualifier.
   */
  private static final String FORMAT_PUBLISHED_TITLE = "%1$s.%2$s %3$s (%4$tc%5$s)";

  public TestResultsHelper(@NotNull final Class<?> inTestClass, @NotNull final String inTestName, @NotNull final Date inTestStartTime) {
    _testClass = inTestClass;
    _testName = inTestName;
    // The Date is copied so later changes to the caller's object cannot move the recorded start
    // time.
    _testStartTime = new Date(inTestStartTime.getTime());
  }

  @NotNull
  public Class<?> getTestClass() {
    return _testClass;
  }

  @NotNull
  public String getTestName() {
    return _testName;
  }

  @NotNull
  public Date getTestStartTime() {
    return new Date(_testStartTime.getTime()); // conservatively clone
  }

  @Nullable
  public File getTestSuiteResultsFolder() {
    final String teamCityTestResultsFolderString = System.getProperty("test-results.dir");
    LogUtils.forceLogAtInfo(LOGGER, String.format("NOTE: TeamCity test-results.dir(%s)", teamCityTestResultsFolderString));
    final String testResultsRootFolderString;
    if (teamCityTestResultsFolderString != null) {
      testResultsRootFolderString = teamCityTestResultsFolderString;
    } else {
      // Unlike the subfolders, this root must already exist and is never created here.
      testResultsRootFolderString = FileUtil.getBuildFolderPath() + "/testresults";
    }
    final File testResultsRootFolderFile = new File(testResultsRootFolderString);

    if (!testResultsRootFolderFile.exists()) {
      LOGGER.error(String.format("expected test results root folder(%s) not found", testResultsRootFolderFile));
      return null;
    }

    // Dots in the class name become path separators, so class a.b.C maps to root/a/b/C.
    final File testSuiteResultsFolder = new File(testResultsRootFolderFile, getTestClass().getName().replace(".", "/"));
    if (!isFolderPresentOrNewlyCreated(testSuiteResultsFolder)) {
      return null;
    }

    return testSuiteResultsFolder;
  }

  @Nullable
  public File getTestCaseResultsFolder() {
    final File testSuiteResultsFolderFile = getTestSuiteResultsFolder();
    if (testSuiteResultsFolderFile == null) {
      return null;
    }
    final File testCaseResultsFolderFile = new File(testSuiteResultsFolderFile, getTestName());
    if (!isFolderPresentOrNewlyCreated(testCaseResultsFolderFile)) {
      return null;
    }
    return testCaseResultsFolderFile;
  }

  @NotNull
  public String getPublishedArtifactFilename(@NotNull final String inPublisherName, @Nullable final String inPublishedFormat) {
    // A null format leaves out both the dot and the extension.
    return String.format(FORMAT_PUBLISHED_FILENAME,
        inPublisherName,
        inPublishedFormat == null ? "" : "." + inPublishedFormat,
        _testStartTime);
  }

  @NotNull
  public String getPublishedTitle(@NotNull final String inTestSuite, @NotNull final String inTestName, @NotNull final String inArtifactTitle) {
    final String userName = System.getProperty("user.name");
    // When user.name is set, the title ends with " by <name>".
    final String runQualifier = userName != null ? String.format(" by %s", userName) : "";
    return String.format(FORMAT_PUBLISHED_TITLE,
        inTestSuite, inTestName,
        inArtifactTitle,
        _testStartTime, runQualifier);
  }


  private static boolean isFolderPresentOrNewlyCreated(@NotNull final File inFolderFile) {
    // mkdirs also creates missing parent folders. An existing path passes without any check that
    // it is a directory.
    if (!inFolderFile.exists() && !inFolderFile.mkdirs()) {
      LOGGER.error(String.format("could not create test results folder(%s)", inFolderFile));
      return false;
    }
    return true;
  }


  private static final Logger LOGGER = Logger.getLogger(TestResultsHelper.class);

  @NotNull
  private final Class<?> _testClass;
  @NotNull
  private final String _testName;
  @NotNull
  private final Date _testStartTime;

}
