<?xml version="1.0" encoding="UTF-8"?>
<!--
  HTML report of an ECI adapter's database dump, as DatabaseDumperHelper writes it: <results> holding one <query>
  per table (attributes name, count, filter; a <row> of <column name=".."> per record; a <note truncated-at=".."/>
  when the record limit was reached) and, first, the <query type="api-options"> with the options of the call.
  Parameters: report-title and report-subtitle.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8" indent="yes"/>

    <xsl:param name="report-title" select="'Database Report'"/>
    <xsl:param name="report-subtitle" select="''"/>

    <xsl:template match="/results">
        <html>
            <head>
                <title><xsl:value-of select="$report-title"/></title>
            </head>
            <body>
                <h1><xsl:value-of select="$report-title"/></h1>
                <xsl:if test="$report-subtitle != ''">
                    <h2><xsl:value-of select="$report-subtitle"/></h2>
                </xsl:if>
                <xsl:apply-templates select="query[@type = 'api-options']"/>
                <h2>Tables</h2>
                <ul>
                    <xsl:for-each select="query[not(@type = 'api-options')]">
                        <li><a href="#{@name}"><xsl:value-of select="@name"/></a> (<xsl:value-of select="@count"/>)</li>
                    </xsl:for-each>
                </ul>
                <xsl:apply-templates select="query[not(@type = 'api-options')]"/>
            </body>
        </html>
    </xsl:template>

    <xsl:template match="query[@type = 'api-options']">
        <h2>Options</h2>
        <table border="1">
            <xsl:for-each select="row">
                <tr>
                    <th><xsl:value-of select="column[@name = 'name']"/></th>
                    <td><xsl:value-of select="column[@name = 'value']"/></td>
                </tr>
            </xsl:for-each>
        </table>
    </xsl:template>

    <xsl:template match="query">
        <h3 id="{@name}"><xsl:value-of select="@name"/></h3>
        <p>
            records: <xsl:value-of select="@count"/>
            <xsl:if test="normalize-space(@filter) != ''">, filter: <xsl:value-of select="@filter"/></xsl:if>
            <xsl:if test="note/@truncated-at">, shown: the first <xsl:value-of select="note/@truncated-at"/></xsl:if>
        </p>
        <xsl:if test="row">
            <table border="1">
                <tr>
                    <xsl:for-each select="row[1]/column">
                        <th><xsl:value-of select="@name"/></th>
                    </xsl:for-each>
                </tr>
                <xsl:for-each select="row">
                    <tr>
                        <xsl:for-each select="column">
                            <td>
                                <xsl:choose>
                                    <xsl:when test="@null = 'true'"><i>null</i></xsl:when>
                                    <xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
                                </xsl:choose>
                            </td>
                        </xsl:for-each>
                    </tr>
                </xsl:for-each>
            </table>
        </xsl:if>
    </xsl:template>
</xsl:stylesheet>
