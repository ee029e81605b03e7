/*
 * Jira issue slurper run by JiraTestIssueReportGenerator: asks the issue tracker's REST search for its issues
 * (basic authentication with the bindings _jiraReportUser and _jiraReportPassword), slurps the JSON answer and
 * writes it as XML to the path bound as _jiraReportPath:
 * <jiraReport user=".."><issue key=".." status=".."><summary>..</summary></issue>..</jiraReport>
 */
import groovy.json.JsonSlurper
import groovy.xml.MarkupBuilder

final String JIRA_BASE_URL = 'http://jira.example'

def connection = new URL("${JIRA_BASE_URL}/rest/api/2/search?fields=summary,status&maxResults=1000").openConnection()
connection.setRequestProperty('Authorization',
        'Basic ' + "${_jiraReportUser}:${_jiraReportPassword}".toString().getBytes('UTF-8').encodeBase64().toString())
connection.setRequestProperty('Accept', 'application/json')
def search = new JsonSlurper().parseText(connection.inputStream.getText('UTF-8'))

_jiraReportPath.toFile().withWriter('UTF-8') { writer ->
    new MarkupBuilder(writer).jiraReport(user: _jiraReportUser) {
        search.issues.each { jiraIssue ->
            issue(key: jiraIssue.key, status: jiraIssue.fields.status?.name) {
                summary(jiraIssue.fields.summary)
            }
        }
    }
}
