/*
 * Serves the failing-test issue reports over HTTP GET. Exactly one of the projectId or projectIds
 * parameters selects either a single HTML report or a zip of several. Credentials are read from a
 * one-line CSV file on each request, and the report is streamed into the response. Script and URI
 * failures are logged and rethrown as IOException, the only checked exception doGet declares.
 */
package com.talbero.control.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.script.ScriptException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class JiraTestIssueReportGeneratorServlet extends HttpServlet {

  private static final long serialVersionUID = -1733240553259371865L;

  private static final Logger LOGGER = Logger.getLogger(JiraTestIssueReportGeneratorServlet.class);

  private static final String MIMETYPE_APPLICATION_ZIP = "application/zip";

  @Override
  public void doGet(@NotNull final HttpServletRequest inRequest, @NotNull final HttpServletResponse inResponse) throws IOException {

    final String tcProjectName = inRequest.getParameter(TC_PROJECT_NAME_PARAMETER_NAME);
    final String tcProjectNames = inRequest.getParameter(TC_PROJECT_NAMES_PARAMETER_NAME);

    // Having neither parameter, or both, is rejected with IOException before any credentials are
    // read or any output is produced.
    if (tcProjectName == null && tcProjectNames == null) {
      final String errorMessage = String.format("TeamCity project name(s) (parameter '%s' or '%s') was not specified", TC_PROJECT_NAME_PARAMETER_NAME, TC_PROJECT_NAMES_PARAMETER_NAME);
      throw new IOException(errorMessage);
    }
    if (tcProjectName != null && tcProjectNames != null) {
      throw new IOException(String.format("Ambiguous request: both TeamCity project name and names parameters ('%s' and '%s') were specified", TC_PROJECT_NAME_PARAMETER_NAME, TC_PROJECT_NAMES_PARAMETER_NAME));
    }

    // The file is read on every request, so a change to it takes effect without a restart.
    final String[] jiraCredentialArray = getJiraRestApiAuthenticationCredentials();

    try (OutputStream outputStream = inResponse.getOutputStream()) {
      if (tcProjectName != null) {
        // Unlike the zip case, a single project gets no explicit content type here.
        JiraTestIssueReportGenerator.generateJiraTestIssuesReport(jiraCredentialArray, outputStream, tcProjectName);
      } else {
        // Set before the generator writes anything, because response headers can't change once
        // output has been committed.
        inResponse.setContentType(MIMETYPE_APPLICATION_ZIP);
        // A value such as 'A4,N431' becomes two buildspecs, and so two zip entries: A4.html and
        // N431.html.
        JiraTestIssueReportGenerator.generateJiraTestIssuesReportForProjects(jiraCredentialArray, outputStream, tcProjectNames.split(","));
      }
    } catch (ScriptException | URISyntaxException e) {
      String caughtThrowableMessage = ExceptionUtils.getCaughtThrowableMessage(e, "caught");
      LOGGER.error(caughtThrowableMessage, e);
      throw new IOException(caughtThrowableMessage, e);
    }
  }

  private static final String TC_PROJECT_NAME_PARAMETER_NAME = "projectId";
  private static final String TC_PROJECT_NAMES_PARAMETER_NAME = "projectIds";

  private static final String JIRA_CREDENTIALS_FILE_PATH_STRING = "c:/temp/jira_credential.csv";

  @NotNull
  private static String[] getJiraRestApiAuthenticationCredentials() throws IOException {
    final Path jiraCredentialPath = Paths.get(JIRA_CREDENTIALS_FILE_PATH_STRING);
    if (!Files.exists(jiraCredentialPath)) throw new IOException(String.format("jira credentials file(%s) was not found", jiraCredentialPath));
    // Blank trailing lines count as lines, so a file that ends with an extra empty line is
    // rejected below.
    final List<String> jiraCredentials = Files.readAllLines(jiraCredentialPath, Charset.defaultCharset());
    if (jiraCredentials.size() != 1) throw new IOException(String.format("jira credentials file(%s) does not contain exactly one line", jiraCredentialPath));
    // "username,password"
    final String jiraCredentialsCsvLine = jiraCredentials.get(0);
    // Plain comma split: 'user,pass' gives two values, while a password containing a comma gives
    // three values and is rejected below.
    final String[] jiraCredentialArray = jiraCredentialsCsvLine.split(",");
    if (jiraCredentialArray.length != 2) throw new IOException(String.format("jira credentials CSV line(%s) does not contain exactly two values", jiraCredentialsCsvLine));
    return jiraCredentialArray;
  }
}
