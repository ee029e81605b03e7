/*
 * Builds and runs JUnit 3 suites from a roster of test specs, one per line, given either as a
 * class name or as class#method. main fetches a build log from a URL, picks out test names with
 * one of two patterns chosen by log type, and writes them to a roster file under a header of '#'
 * lines. createSuite reads such a roster back and resolves each spec to a TestCase class or a
 * single test. It wraps every test so that running it logs a "Starting Test:" line, which is
 * exactly what the "lrf" pattern matches, so main can turn a run's log into a new roster.
 */
package com.talbero.control.util;

import com.talbero.argo.business.api.ArgoUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestResult;
import junit.framework.TestSuite;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.talbero.control.util.ExceptionUtils.traceIgnoredException;
import static com.talbero.framework.util.LogUtils.forceLogAtInfo;
import static java.lang.String.format;

public final class ManualTestSuiteRunner {

    /**
     * Generate a test spec roster file from a TeamCity or logger-result-formatter test log.
     */
    public static void main( @NotNull final String[] inArgs )
        throws IOException {
        // Exactly three arguments are required: the log type ("tc" or "lrf"), the log URL and the
        // output roster path; any other count throws IllegalArgumentException.
        checkArgument( inArgs.length == 3, format(
            "syntax: <logType> <teamCityLogInputUrl>" +
                " <testSpecRosterFilename> (expected 3, received %s)", inArgs.length ) );
        final String logType = inArgs[0];
        final Pattern testSpecPattern;
        // The two patterns have different group counts, and that count later decides how each
        // match is written.
        if ( LOGTYPE_TEAMCITY.equals( logType ) ) {
            testSpecPattern = TEAMCITY_TESTCLASS_PATTERN;
        }
        else if ( LOGTYPE_LOGGER_RESULT_FORMATTER.equals( logType ) ) {
            testSpecPattern = LRF_TEST_PATTERN;
        }
        else {
            throw new IllegalArgumentException( format(
                "invalid logType(%s); must be one of '%s' or '%s'",
                logType,
                LOGTYPE_TEAMCITY,
                LOGTYPE_LOGGER_RESULT_FORMATTER ) );
        }

        final String teamCityLogInputUrl = inArgs[1];
        final URL sourceUrl = new URL( teamCityLogInputUrl );
        final String sterileSourceUrl;
        // Credentials embedded in the URL as user:password are removed from the copy written to
        // the roster header and are also supplied to the connection.
        final String userInfo = sourceUrl.getUserInfo();
        if ( userInfo == null ) {
            sterileSourceUrl = sourceUrl.toExternalForm();
        }
        else {
            // Exactly one ':' must separate user and password, so a password containing ':' fails
            // the check below.
            final String[] userInfoParts = userInfo.split( ":" );
            checkArgument( userInfoParts.length == 2,
                "wrong number of parts in user info(%s)", userInfo );
            final String userName = userInfoParts[0];
            final String userPassword = userInfoParts[1];
            // strip the password so it is not written to the roster file
            sterileSourceUrl = sourceUrl.toExternalForm().replaceFirst(
                format( ":\\s*%s\\s*@", Pattern.quote( userPassword ) ), "@" );
            // Authenticator.setDefault applies to the whole JVM; openStream below consults it when
            // the server asks for credentials.
            Authenticator.setDefault( new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication( userName, userPassword.toCharArray() );
                }
            } );
        }

        // Resources close in reverse order of opening, and both the log reader and the roster
        // writer use the platform default charset.
        try (
            final InputStream inputStream = sourceUrl.openStream();
                final Reader inputStreamReader =
                    new InputStreamReader( inputStream );
                final BufferedReader bufferedReader =
                    new BufferedReader( inputStreamReader );
                final BufferedWriter bufferedWriter =
                    Files.newBufferedWriter( Paths.get( inArgs[2] ),
                        Charset.defaultCharset() );
                final PrintWriter printWriter =
                    new PrintWriter( bufferedWriter ) ) {

            forceLogAtInfo( LOGGER, STARTED_MESSAGE );

            // Every header line starts with '#', so getTestSpecs skips the header when the roster
            // is read back.
            printWriter.println( COMMENT_PREFIX );
            printWriter.println( format(
                CREATED_ON_S_BY_S_AT_S_USING_S,
                getComputerName(),
                getInvokingUserName(),
                new Date(),
                VERSION_STAMP ) );
            printWriter.println( format( SOURCE_URL_S, sterileSourceUrl ) );
            printWriter.println( format( USING_PATTERN_S, testSpecPattern ) );
            printWriter.println( COMMENT_PREFIX );

            long inputLineNumber = 0;
            long testSpecNumber = 0;

            // Read each line individually.

            for ( String line = bufferedReader.readLine();
                  line != null;
                  line = bufferedReader.readLine() ) {

                inputLineNumber++;

                if ( ( inputLineNumber % LOG_INPUTPROGRESS_LINECOUNT ) == 0 ) {
                    forceLogAtInfo( LOGGER,
                        format( PROGRESS_PREFIX + LOG_LINES_S_TEST_SPECS_S,
                        inputLineNumber, testSpecNumber ) );
                }

                // find() matches anywhere in the line, and only the first match is used, so each
                // input line yields at most one spec.
                final Matcher teamCityTestSpecMatcher =
                    testSpecPattern.matcher( line );

                // For each line see if it contains a JUnit test principal name.

                if ( teamCityTestSpecMatcher.find() ) {
                    testSpecNumber++;
                    // groupCount comes from the pattern, not from the match: the tc pattern has
                    // two groups and the lrf pattern has one. A tc line is written as
                    // "com.x.FooTest (0m:12s)", and getTestSpecs later keeps only its first token.
                    if ( teamCityTestSpecMatcher.groupCount() > 1 ) {
                        // TeamCity format: test class name and run time
                        final String testClassName = teamCityTestSpecMatcher.group( 1 );
                        final String testRunTime = teamCityTestSpecMatcher.group( 2 );
                        printWriter.println( format( "%s (%s)",
                            testClassName, testRunTime ) );
                    }
                    else {
                        // "Starting Test:" format: qualified test method name, written as class#method
                        final String testName = teamCityTestSpecMatcher.group( 1 );
                        // The last '.' separates class from method, so "com.x.FooTest.testBar"
                        // becomes "com.x.FooTest#testBar", and "com.x.FooTest." from a whole-class
                        // wrapper becomes "com.x.FooTest#".
                        final int methodNameDelimiterIndex =
                            testName.lastIndexOf( '.' );
                        final String testSpec =
                            testName.substring( 0, methodNameDelimiterIndex )
                                + '#'
                                + testName.substring( methodNameDelimiterIndex + 1 );
                        printWriter.println( testSpec );
                    }
                }
            }
            // The footer also begins with '#', so it too is skipped when the roster is read.
            printWriter.println( format( ENDED_MESSAGE_S_SPECS, testSpecNumber ) );
            forceLogAtInfo( LOGGER,
                format( COMPLETED_PREFIX +
                    LOG_LINES_S_TEST_SPECS_S,
                    inputLineNumber, testSpecNumber ) );
        }
    }

    /**
     * Specs that getTest cannot resolve are logged there and left out, so the suite may hold fewer
     * tests than the roster has specs.
     */
    @NotNull
    public static TestSuite createSuite( @NotNull final String inTestSpecRosterFilename ) {

        forceLogAtInfo( LOGGER, format( "createSuite(%s)", inTestSpecRosterFilename ) );
        final TestSuite testSuite = new TestSuite();
        for ( String testSpec : getTestSpecs( inTestSpecRosterFilename ) ) {
            final Test test = getTest( testSpec );
            if ( test != null ) {
                forceLogAtInfo( LOGGER, format( "adding(%s)", testSpec ) );
                testSuite.addTest( test );
            }
        }

        // countTestCases counts the individual test cases inside the wrappers, while testCount
        // counts the direct children, one per accepted spec.
        forceLogAtInfo( LOGGER, format(
            "createSuite(%s) returns TestSuite with(%s) test cases and(%s) tests",
            inTestSpecRosterFilename, testSuite.countTestCases(), testSuite.testCount() ) );
        return testSuite;
    }

    /**
     * Only static members are used; no instance is ever created.
     */
    private ManualTestSuiteRunner() {}

    /**
     * The wrapper forwards counting and running to the wrapped test and only adds the start line
     * logged before each run.
     */
    @NotNull
    private static Test createTestRunWrapper( @NotNull final Test inTest ) {
        return new Test() {
            @Override
            public int countTestCases() {
                return inTest.countTestCases();
            }

            @Override
            public void run( @Nullable final TestResult inOutTestResult ) {
                // Logs the same "Starting Test: " prefix that LRF_TEST_PATTERN matches, so a log
                // of this run can be fed back in with log type "lrf". A single test is logged as
                // "Class.method" and a whole class as "Class.", which main turns into "Class#".
                final String loggedTestName;
                if ( inTest instanceof TestCase ) {
                    loggedTestName = inTest.getClass().getName() + '.'
                        + ( (TestCase) inTest ).getName();
                }
                else {
                    loggedTestName = inTest + ".";
                }
                forceLogAtInfo( LOGGER, "Starting Test: " + loggedTestName);
                inTest.run( inOutTestResult );
            }
        };
    }

    /**
     * The spec is split on '#'. "Cls" and "Cls#" both give one part, because split drops trailing
     * empty strings, and run every test of Cls. "Cls#testX" gives two parts and runs only testX.
     * "a#b#c" is logged as an error and yields null.
     */
    @Nullable
    private static Test getTest( @NotNull final String inTestSpec ) {
        final String[] testSpecParts = inTestSpec.split( "#" );
        if ( testSpecParts.length != 1 && testSpecParts.length != 2 ) {
            LOGGER.error( format("inTestSpec(%s) has wrong number of parts(%s); should be 1 or 2",
                inTestSpec, testSpecParts.length) );
            return null;
        }
        final String testClassName = testSpecParts[0];
        final Class<? extends TestCase> testClass = getTestClass( testClassName );
        if ( testClass == null ) {
            LOGGER.error( format("inTestSpec(%s) refers to test class(%s) which could not be found",
                inTestSpec, testClassName) );
            return null;
        }

        if ( testSpecParts.length == 1 ) {
            return createTestRunWrapper( new TestSuite( testClass ) );
        }

        final String testName = testSpecParts[1];
        // checkNotNull turns a null from createTest into a NullPointerException naming the class
        // and test, and that exception leaves createSuite instead of the spec being skipped.
        return createTestRunWrapper( checkNotNull( TestSuite.createTest( testClass, testName ),
            "createTest(%s, %s) failed", testClass, testName ) );
    }

    /**
     * Returns null both when the class cannot be loaded (the exception is traced and ignored) and
     * when it is not a TestCase subclass (logged at debug); getTest treats both cases as
     * unresolvable.
     */
    @Nullable
    private static Class<? extends TestCase> getTestClass( @NotNull final String inTestClassName ) {
        final Class<?> testClass;
        try {
            testClass = Class.forName( inTestClassName );
        } catch ( ClassNotFoundException classNotFoundException ) {
            traceIgnoredException( LOGGER, classNotFoundException );
            return null;
        }
        final Class<? extends TestCase> baseTestClass = TestCase.class;
        if ( baseTestClass.isAssignableFrom( testClass ) ) {
            // This unchecked cast holds because isAssignableFrom was just confirmed.
            return ( Class<? extends TestCase> ) testClass;
        }
        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug( format("the class represented by(%s) is(%s) which is not assignable from(%s); returning null",
                inTestClassName, testClass, baseTestClass) );
        }
        return null;
    }

    /**
     * Reads the roster in the default charset. If that read throws IOException, it falls back to
     * ArgoUtils.loadFileAsString and splits the text on \r?\n. Blank lines and '#' lines are
     * dropped, and of every other line only the first whitespace-separated token is kept, so
     * "com.x.FooTest (0m:12s)" yields "com.x.FooTest".
     */
    @NotNull
    private static String[] getTestSpecs( @NotNull final String inTestSpecRosterFilename ) {
        String[] testSpecRosterLines;
        try {
            Collection<String> testSpecsFromPath = Files.readAllLines(
                Paths.get( inTestSpecRosterFilename ), Charset.defaultCharset() );
            testSpecRosterLines = testSpecsFromPath.toArray( new String[testSpecsFromPath.size()] );
        } catch ( IOException ioException ) {
            traceIgnoredException( LOGGER, ioException );
            String testSpecRosterAsString = ArgoUtils.loadFileAsString( inTestSpecRosterFilename );
            testSpecRosterLines = LINESPLIT_PATTERN.split( testSpecRosterAsString );
        }
        Collection<String> testSpecs = new ArrayList<>( testSpecRosterLines.length );
        for ( String testSpec : testSpecRosterLines ) {
            final String testRosterLineTrimmed = testSpec.trim();
            if ( testRosterLineTrimmed.isEmpty() ) {
                // Silently ignore empty lines.
                continue;
            }
            if ( testRosterLineTrimmed.startsWith( "#" ) ) {
                // Silently ignore comment lines.
                continue;
            }
            // Leading whitespace was already trimmed, so the first token is the spec itself and
            // anything after it, such as a run time, is discarded.
            String[] testSpecParts = ROSTERLINESPLIT_PATTERN.split( testRosterLineTrimmed );
            if ( testSpecParts.length == 0 ) {
                LOGGER.error( format( "ignored invalid test spec(%s); only one token allowed", testSpec) );
            }
            else {
                testSpecs.add( testSpecParts[0] );
            }
        }
        return testSpecs.toArray( new String[testSpecs.size()] );
    }

    @NotNull
    public static String getComputerName() {
        // Read from the environment; when the variable is unset, the header shows "unknown".
        final String computerName = System.getenv( "COMPUTERNAME" );
        return computerName != null ? computerName : UNKNOWN_COMPUTERNAME;
    }

    @NotNull
    public static String getInvokingUserName() {
        // The user.name system property, or "unknown" when it is absent.
        final String invokingUserName = System.getProperty( "user.name" );
        return invokingUserName != null ? invokingUserName : UNKNOWN_USERNAME;
    }

    private static final Logger LOGGER = Logger.getLogger( ManualTestSuiteRunner.class );

    /**
     * Written into each roster header as the using(...) value.
     */
    private static final String VERSION_STAMP =
        "$Id: ManualTestSuiteRunner.java 236383 2015-12-24 03:46:30Z devuser $";

    private static final String CREATED_ON_S_BY_S_AT_S_USING_S =
        "# created on(%s) by(%s) at(%s) using(%s)";
    private static final String SOURCE_URL_S = "# Source URL(%s)";
    private static final String USING_PATTERN_S = "# Using Pattern(%s)";
    private static final String ENDED_MESSAGE_S_SPECS = "# end of roster (%s specs)";
    private static final String COMPLETED_PREFIX = "completed: ";
    private static final String PROGRESS_PREFIX = "progress: ";
    private static final String STARTED_MESSAGE = "started";

    private static final String COMMENT_PREFIX = "#";

    private static final String LOG_LINES_S_TEST_SPECS_S = "log lines(%s) test specs(%s)";
    private static final String UNKNOWN_COMPUTERNAME = "unknown";
    private static final String UNKNOWN_USERNAME = "unknown";
    /**
     * Number of input lines between progress log messages.
     */
    private static final long LOG_INPUTPROGRESS_LINECOUNT = 10000;
    /**
     * Splits the fallback roster text into lines, accepting both \n and \r\n endings.
     */
    private static final Pattern LINESPLIT_PATTERN = Pattern.compile( "\\r?\\n" );
    /**
     * Separates a roster line's spec from the text that follows it.
     */
    private static final Pattern ROSTERLINESPLIT_PATTERN = Pattern.compile( "\\s+" );

    /**
     * Matches text like "[junit]  com.x.FooTest (0m:12s)": group 1 is the non-space name and group
     * 2 is the minutes:seconds time, where either digit run may be empty.
     */
    private static final Pattern TEAMCITY_TESTCLASS_PATTERN =
        Pattern.compile( "\\[junit\\]\\s+([^\\s]+)\\s+\\(([0-9]*m:[0-9]*s)\\)" );

    private static final String LRF_STARTING_TEST_PREFIX = "Starting Test: ";
    /**
     * Group 1 is the first non-space run after "Starting Test: ", which is the name logged by the
     * run wrapper.
     */
    private static final Pattern LRF_TEST_PATTERN =
        Pattern.compile( LRF_STARTING_TEST_PREFIX + "([^\\s]+)" );

    /**
     * Accepted values of main's first argument.
     */
    private static final String LOGTYPE_TEAMCITY = "tc";
    private static final String LOGTYPE_LOGGER_RESULT_FORMATTER = "lrf";
}
