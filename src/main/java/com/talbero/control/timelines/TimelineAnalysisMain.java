package com.talbero.control.timelines;

import com.talbero.control.timelines.control.TimelineController;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

public class TimelineAnalysisMain {

  /**
   * Command line entry point: parses the arguments and runs the timeline analysis.
   */
  public static void main(String[] args) throws Exception {
    Options options = createOptions();
    CommandLineParser parser = new BasicParser();
    CommandLine cmdLine = parser.parse(options, args);
    // Only ecEvents and output are required. If one is missing, usage is printed and the program
    // still exits with status 0.
    if (containsRequiredArguments(cmdLine, ARG_EC_EVENTS, ARG_OUTPUT)) {
      try {
        TimelineController controller = new TimelineController(cmdLine);
        // getOptionValue returns null when properties was not given.
        controller.readTimelineProperties(cmdLine.getOptionValue(ARG_PROPERTIES));
        new TimelineAnalysisRunner(controller).runAnalysis();
      } catch (Throwable t) {
        LOGGER.fatal("uncaught exception in main", t);
        System.exit(1);
      }
    }
    System.exit(0);
  }

  /**
   * Checks if a command line contains a list of arguments. If an argument is missing, that argument and the help usage
   * will be printed to SPOUT (command line output).
   *
   * @param inCmdLine the command line
   * @param inArgs    the arguments to check
   * @return true if the argument name is contained in the command line
   */
  private static boolean containsRequiredArguments(CommandLine inCmdLine, String... inArgs) {
    // Stops at the first missing argument, so only that one is reported.
    for (String s : inArgs) {
      if (!inCmdLine.hasOption(s)) {
        printUsage(TimelineAnalysisMain.class.getSimpleName() + " missing required argument: " + s);
        return false;
      }
    }
    return true;
  }

  private static void printUsage(String inMessage) {
    HelpFormatter formatter = new HelpFormatter();
    // A fresh option set is built so the help text lists every option, not just the missing one.
    formatter.printHelp(inMessage, createOptions());
  }

  private static Options createOptions() {
    Options options = new Options();
    // Option names are the ARG_ constants; true means each option takes a value.
    options.addOption(ARG_EC_EVENTS, true, "path to a tab delimited file containing EcEvents");
    options.addOption(ARG_SRV_EVENTS, true, "path to the tab delimited file containing ServiceEvents (optional)");
    options.addOption(ARG_OUTPUT, true, "path to the output directory (should be empty)");
    options.addOption(ARG_PROPERTIES, true, "path to the properties file (optional, default=config/timelines.properties)");
    options.addOption(ARG_EVENTS_RANGE, true, "events start date time, end date time to focus on (optional, date time format yyyy-MM-dd HH:mm:ss)");
    return options;
  }

  private static final Logger LOGGER = Logger.getLogger(TimelineAnalysisMain.class);
  public static final String ARG_OUTPUT = "output";
  public static final String ARG_SRV_EVENTS = "serviceEvents";
  public static final String ARG_EC_EVENTS = "ecEvents";
  public static final String ARG_PROPERTIES = "properties";
  public static final String ARG_EVENTS_RANGE = "eventsRange";


}
