/*
 * Builds per-project HTML reports of currently failing tests, cross-referenced with an issue
 * report. A Groovy script first writes the issue report to a temporary XML file using the supplied
 * user and password. Then, for each TC project buildspec, an XSLT transform reads that project's
 * failing test occurrences and receives the issue report path and other settings as properties.
 * The multi-project path bundles the pages as entries of one zip via ZippedTestResultsHelper,
 * while the single-project path writes straight to the given stream. Credentials are always a
 * two-element array: user first, password second.
 */
package com.talbero.control.util;

import com.google.common.collect.ImmutableMap;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.framework.util.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.script.ScriptException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Generates Jira test issues report.
 *
 * @see XsltTransformerUtil#generateReport(String, String, OutputStream, Properties)
 */
public final class JiraTestIssueReportGenerator {

  /**
   * Generates Jira test issues report.
   * <p/>
   * First generates an XML transformed slurped Jira report.  Then, uses the generated slurped Jira report next to transform a template into a report.
   *
   * @param inArgs command line args where optionally--
   *               <ol>
   *               <li>args[0] - JIRA report user</li>
   *               <li>args[1] - JIRA report password</li>
   *               </ol>
   * @throws IOException        on Jira report generation failure
   * @throws ScriptException    on script execution failure
   * @throws URISyntaxException mustn't; test code
   */
  public static void main(@NotNull String[] inArgs) throws IOException, ScriptException, URISyntaxException {

    final String[] jiraCredentials;
    // No args means prompting on the console; exactly two args are taken as user and password, and
    // any other count is rejected.
    if (inArgs.length == 0) {
      jiraCredentials = getJiraCredentialsFromUser();
    } else if (inArgs.length != 2) {
      throw new IllegalArgumentException("syntax: [<jira-user> <jira-password>]");
    } else {
      jiraCredentials = inArgs;
    }

    // With a null stream, the zip goes wherever ZippedTestResultsHelper places it, and that
    // location is logged at the end.
    generateJiraTestIssuesReportForProjects(jiraCredentials, null, TEAMCITY_BUILDSPECS);
  }

  /**
   * Each entry is a project id, optionally followed by ':-' and a comma-separated list of build
   * types to exclude. For example, 'P:-b1,b2' means project P without b1 and b2, while 'N431'
   * excludes nothing.
   */
  private static final String[] TEAMCITY_BUILDSPECS = new String[]{
    "A4:-bt1956,bt1785,A4_IntegrationTestsApex30211patch,A4_IntegrationTests_Teams_IntegrationTestsApex30220patch,A4_IntegrationTests_Teams_IntegrationTestsApex30225patch,A4_IntegrationTestsApex30212patch,A4_IntegrationTestsPersonalBuilds2,A4_SchedulerTests_AgvSchedulerTestsApex30220patch,A4_SchedulerTests_AgvSchedulerTestsApex30225patch,A4_SchedulerTests_AgvSchedulerTestsApex30229copyPatch,A4_SchedulerTests_AscSchedulerTestsApex30220patch,A4_SchedulerTests_AscSchedulerTestsApex30225patch,A4_SchedulerTests_AscSchedulerTestsApex30229patch",
    "ApexTrunk_1",
    "N431",
    "Apex302rel",
  };

  /**
   * Generates Jira issues report for specified project(s)' TC id(s).
   *
   * @param inJiraCredentials         user/password
   * @param inOutHtmlOutputStream     the output stream for saving the report; optional (null = no output stream)
   * @param inTcProjectBuildspecStrings TC projects' buildspec(s)
   * @throws IOException        thrown for any I/O error
   * @throws ScriptException    thrown for any script execution failure
   * @throws URISyntaxException mustn't; implies bug
   */
  public static void generateJiraTestIssuesReportForProjects(
    @NotNull String[] inJiraCredentials, @Nullable OutputStream inOutHtmlOutputStream, @NotNull String... inTcProjectBuildspecStrings) throws IOException, ScriptException, URISyntaxException {
    // The issue report is generated once, before any transform, and every project shares it
    // because each transform reads it through this path.
    final Path jiraReportPath = generateJiraReport(inJiraCredentials);

    final Class<JiraTestIssueReportGenerator> reportGeneratorClass = JiraTestIssueReportGenerator.class;
    // Because of try-with-resources, the helper is closed after every project's entry is written,
    // and also if a transform throws.
    try (ZippedTestResultsHelper zippedResultsHelper = new ZippedTestResultsHelper(reportGeneratorClass, "jiraTestFailuresReport", new Date(), inOutHtmlOutputStream)) {
      for (final String tcProjectBuildspecString : inTcProjectBuildspecStrings) {
        final ITcProjectBuildspec projectBuildspec = getTcProjectBuildspec(tcProjectBuildspecString);
        // Entry names come from the project id alone: 'A4:-bt1956,...' gives 'A4.html', so two
        // buildspecs with the same id produce entries with the same name.
        final String outputFilenameWithExt = String.format("%s.%s", projectBuildspec.getProjectId(), FILEEXT_HTML);
        final OutputStream outputStream = zippedResultsHelper.newZipEntryOutputStream(outputFilenameWithExt);
        // Only the user name is passed on here; the password is used solely by the issue-report
        // step.
        generateTestFailuresReportForProject(projectBuildspec, inJiraCredentials[0], jiraReportPath, outputStream);
      }
      LogUtils.forceLogAtInfo(LOGGER, String.format("wrote output to(%s)", zippedResultsHelper.getZipFile()));
    }
  }

  /**
   * Generates Jira issues report for specified project's TC id.
   *
   * @param inJiraCredentials         user/password
   * @param inOutHtmlOutputStream     the output stream for saving the report
   * @param inTcProjectBuildspecString TC project's buildspec
   * @throws IOException        thrown for any I/O error
   * @throws ScriptException    thrown for any script execution failure
   * @throws URISyntaxException mustn't; implies bug
   */
  public static void generateJiraTestIssuesReport(
    @NotNull String[] inJiraCredentials, @NotNull OutputStream inOutHtmlOutputStream, @NotNull String inTcProjectBuildspecString) throws IOException, URISyntaxException, ScriptException {
    final Path jiraReportPath = generateJiraReport(inJiraCredentials);
    // No zip is involved on this path: the single HTML report goes directly into the caller's
    // stream.
    generateTestFailuresReportForProject(getTcProjectBuildspec(inTcProjectBuildspecString), inJiraCredentials[0], jiraReportPath, inOutHtmlOutputStream);
  }

  private JiraTestIssueReportGenerator() { /* prevent instantiation */ }

  @NotNull
  private static String[] getJiraCredentialsFromUser() throws IOException {
    // Closing this reader also closes System.in, so the console can't be read again later in the
    // same JVM.
    try (
      BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(System.in))
    ) {
      LogUtils.forceLogAtInfo(LOGGER, "Enter JIRA user name (likely same as your Windows user name): ");
      final String jiraUsername = bufferedReader.readLine();
      LOGGER.warn("*** ENTERED PASSWORD WILL BE VISIBLE ON CONSOLE - PLEASE SECURE CONSOLE BEFORE TYPING ***");
      LogUtils.forceLogAtInfo(LOGGER, "Enter JIRA password: ");
      // At end of input, readLine returns null, which becomes a null credential instead of an
      // error.
      final String jiraPassword = bufferedReader.readLine();
      return new String[]{jiraUsername, jiraPassword};
    }
  }

  private static void generateTestFailuresReportForProject(
    @NotNull ITcProjectBuildspec inProjectBuildspec, @NotNull String inJiraReportUser, @NotNull final Path inJiraReportPath, @NotNull final OutputStream inOutOutputStream) throws IOException, URISyntaxException {

    final String projectId = inProjectBuildspec.getProjectId();
    final String buildTypesToExclude = inProjectBuildspec.getBuildTypesToExclude();

    final Properties properties = new Properties();
    // These properties go to XsltTransformerUtil.generateReport along with the stylesheet; the
    // issue report's file path is passed under _jiraReportUrl.
    properties.setProperty(JIRA_REPORT_URL, inJiraReportPath.toString());
    properties.setProperty(JIRA_REPORT_GENERATOR, JiraTestIssueReportGenerator.class.getSimpleName());
    properties.setProperty(JIRA_REPORT_USER, inJiraReportUser);
    properties.setProperty(TC_PROJECT_ID, projectId);
    // The exclusion property is set only when the buildspec had a ':-' part, so its absence, not
    // an empty value, means there are no exclusions.
    if (buildTypesToExclude != null) properties.setProperty(TC_BUILDS_TO_EXCLUDE, buildTypesToExclude);

    LogUtils.forceLogAtInfo(LOGGER, String.format("generating report for(%s)", inProjectBuildspec));
    // The source is the test-occurrences template filled with the base address and project id:
    // project N431 gives a locator ending in affectedProject:N431,count:1000.
    XsltTransformerUtil.generateReport(TESTDATA_REPORTS_TC_TEST_RESULTS_FORMATTER_RPT_XSL,
      String.format(TEST_OCCURRENCES_S_URL_S, TEAMCITY_BASE_URL, projectId),
      inOutOutputStream,
      properties
    );
  }

  @NotNull
  private static Path generateJiraReport(@NotNull String[] inJiraCredentials) throws IOException, ScriptException {
    // Each call creates a new temporary file with the jiraReport prefix and the .xml suffix.
    final Path jiraReportPath = Files.createTempFile(FILEPREFIX_JIRA_REPORT, FILESUFFIX_JIRA_REPORT);
    final ScriptExecutor groovy = new ScriptExecutor("groovy", ArgoUtils.loadFileAsString(JIRA_ISSUE_SLURPER_GROOVY));
    // The script receives the target path and both credentials under the keys below; whatever it
    // leaves at that path is what the transforms later read.
    groovy.executeScript(ImmutableMap.of(
      JIRA_REPORT_PATH, jiraReportPath,
      JIRA_REPORT_USER, inJiraCredentials[0],
      JIRA_REPORT_PASSWORD, inJiraCredentials[1]
    ));
    return jiraReportPath;
  }

  @NotNull
  private static ITcProjectBuildspec getTcProjectBuildspec(@NotNull final String inTcProjectBuildspecString) {

    // Splits on ':-' and drops trailing empty parts. 'P:-b1' gives [P, b1]; 'P' and 'P:-' give
    // [P]; a bare ':-' gives no parts; 'P:-a:-b' gives three parts. The last two cases are
    // rejected below.
    final String[] tcProjectBuildspecParts = TC_BUILDSPEC_EXCLUDE_BUILDS_SEPARATOR_PATTERN.split(inTcProjectBuildspecString);
    if (tcProjectBuildspecParts.length < 1 || tcProjectBuildspecParts.length > 2) {
      throw new IllegalArgumentException(String.format("invalid TC project buildspec(%s)", inTcProjectBuildspecString));
    }

    final String tcProjectId = tcProjectBuildspecParts[0];
    final String tcBuildsToExclude = tcProjectBuildspecParts.length > 1 ? tcProjectBuildspecParts[1] : null;

    // An anonymous immutable value whose toString appears in the 'generating report' log line.
    return new ITcProjectBuildspec() {
      @Override
      @NotNull
      public String getProjectId() {
        return tcProjectId;
      }

      @Nullable
      @Override
      public String getBuildTypesToExclude() {
        return tcBuildsToExclude;
      }

      @Override
      @NotNull
      public String toString() {
        return String.format("tcProjectId(%s),tcBuildsToExclude(%s)", tcProjectId, tcBuildsToExclude);
      }
    };
  }

  private interface ITcProjectBuildspec {
    @NotNull
    String getProjectId();

    @Nullable
    String getBuildTypesToExclude();
  }

  private static final String TEAMCITY_BASE_URL = "http://teamcity.example";
  private static final String TEST_OCCURRENCES_S_URL_S = "%s/guestAuth/app/rest/testOccurrences?locator=currentlyFailing:true,affectedProject:%s,count:1000";
  private static final Pattern TC_BUILDSPEC_EXCLUDE_BUILDS_SEPARATOR_PATTERN = Pattern.compile(":-");

  private static final String TESTDATA_REPORTS_TC_TEST_RESULTS_FORMATTER_RPT_XSL = "testdata/reports/TcTestResultsFormatterRpt.xsl";
  private static final String JIRA_ISSUE_SLURPER_GROOVY = "/testdata/groovy/util/JiraIssueSlurper.groovy";

  private static final String FILEEXT_HTML = "html", FILEEXT_XML = "xml";
  private static final String FILEPREFIX_JIRA_REPORT = "jiraReport", FILESUFFIX_JIRA_REPORT = "." + FILEEXT_XML;

  /**
   * Keys shared by the Groovy bindings and the stylesheet properties; _jiraReportUser is used by
   * both.
   */
  private static final String
    TC_BUILDS_TO_EXCLUDE = "_tcBuildsToExclude",
    TC_PROJECT_ID = "_tcProjectId",
    JIRA_REPORT_URL = "_jiraReportUrl",
    JIRA_REPORT_PATH = "_jiraReportPath",
    JIRA_REPORT_GENERATOR = "_jiraReportGenerator",
    JIRA_REPORT_USER = "_jiraReportUser",
    JIRA_REPORT_PASSWORD = "_jiraReportPassword";

  private static final Logger LOGGER = Logger.getLogger(JiraTestIssueReportGenerator.class);
}
