<?xml version="1.0" encoding="UTF-8"?>
<!--
  HTML report of a build server project's currently failing tests with the issue tracker's issues that name them,
  as JiraTestIssueReportGenerator runs it. Input: the build server's <testOccurrences> (<testOccurrence id name
  status href/> each); the build configuration of an occurrence is read from its href (<build buildTypeId/>).
  Parameters: _inputSource (the input URL), _jiraReportUrl (the path of the slurped issue report:
  <jiraReport><issue key status><summary/></issue></jiraReport>), _jiraReportGenerator, _jiraReportUser,
  _tcProjectId and _tcBuildsToExclude (comma-separated build configuration ids left out).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8" indent="yes"/>

    <xsl:param name="_inputSource" select="''"/>
    <xsl:param name="_jiraReportUrl" select="''"/>
    <xsl:param name="_jiraReportGenerator" select="''"/>
    <xsl:param name="_jiraReportUser" select="''"/>
    <xsl:param name="_tcProjectId" select="''"/>
    <xsl:param name="_tcBuildsToExclude" select="''"/>

    <xsl:variable name="tcBaseUrl" select="substring-before($_inputSource, '/guestAuth/')"/>
    <xsl:variable name="jiraIssues" select="document(concat('file://', $_jiraReportUrl))/jiraReport/issue"/>

    <xsl:template match="/testOccurrences">
        <html>
            <head>
                <title>Failing tests of <xsl:value-of select="$_tcProjectId"/></title>
            </head>
            <body>
                <h1>Failing tests of <xsl:value-of select="$_tcProjectId"/></h1>
                <table border="1">
                    <tr><th>test</th><th>build configuration</th><th>issues</th></tr>
                    <xsl:for-each select="testOccurrence">
                        <xsl:variable name="testName" select="@name"/>
                        <xsl:variable name="buildTypeId"
                                      select="document(concat($tcBaseUrl, @href))/testOccurrence/build/@buildTypeId"/>
                        <xsl:if test="not(contains(concat(',', $_tcBuildsToExclude, ','), concat(',', $buildTypeId, ',')))">
                            <tr>
                                <td><xsl:value-of select="$testName"/></td>
                                <td><xsl:value-of select="$buildTypeId"/></td>
                                <td>
                                    <xsl:for-each select="$jiraIssues[contains(summary, $testName)]">
                                        <xsl:value-of select="@key"/> (<xsl:value-of select="@status"/>)<br/>
                                    </xsl:for-each>
                                    <xsl:if test="not($jiraIssues[contains(summary, $testName)])">no issue</xsl:if>
                                </td>
                            </tr>
                        </xsl:if>
                    </xsl:for-each>
                </table>
                <p>Issues as read by <xsl:value-of select="$_jiraReportUser"/>
                    (<xsl:value-of select="$_jiraReportGenerator"/>).</p>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
