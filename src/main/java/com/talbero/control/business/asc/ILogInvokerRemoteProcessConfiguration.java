/*
 * Holds the settings for a solver child process and turns them into the argument list that follows
 * the java executable. The setters only store values. getArguments reads them in a fixed order,
 * and getTimeToWaitForProcessCompletion derives the caller's wait limit from the solver timeout.
 * Values are read only when those two methods run, so every setter must be called first.
 */
package com.talbero.control.business.asc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Builds the command line that starts com.talbero.ilog.ILogInvoker in its own JVM with a fixed 256
 * MB heap.
 */
public class ILogInvokerRemoteProcessConfiguration implements IRemoteProcessConfiguration {
  /**
   * If the solution is not available within this many seconds, an error will occur
   */
  private double _timeoutSeconds;
  /**
   * Whole seconds, passed as -jmstimeout only when the broker URL and the queue name are both set.
   */
  private double _jmsTimeoutSeconds;
  private int _workers;
  private String _dataFileName;
  private String _modelFileName;
  private String _outputFileName;
  private String _javaLibraryPath;
  private String _classPath;
  private String _messageBrokerUrl;
  private String _tmpQueueName;

  @Override
  public List<String> getArguments() {
    List<String> args = new ArrayList<>();
    args.add("-Xms256m");
    args.add("-Xmx256m");
    args.add("-cp");
    args.add(_classPath);
    // The library path is wrapped in literal quote characters inside this single argument.
    args.add("-Djava.library.path=\"" + _javaLibraryPath + "\"");
    args.add("com.talbero.ilog.ILogInvoker");
    args.add("-workers");
    args.add(Integer.toString(_workers));
    args.add("-timeout");
    args.add(Long.toString((long) _timeoutSeconds));
    args.add("-modfile");
    args.add(_modelFileName);
    // Data and output files are passed only as a pair; if either is null, both are left out.
    if (_dataFileName != null && _outputFileName != null) {
      args.add("-datfile");
      args.add(_dataFileName);
      args.add("-outfile");
      args.add(_outputFileName);
    }
    if (_messageBrokerUrl != null && _tmpQueueName != null) {
      args.add("-brokerurl");
      args.add(_messageBrokerUrl);
      args.add("-tmpqueue");
      args.add(_tmpQueueName);
      args.add("-jmstimeout");
      args.add(Long.toString((long)_jmsTimeoutSeconds));
    }
    LOGGER.info(args);
    return args;
  }

  public void setTimeout(double inTime, TimeUnit inUnit) {
    // The amount is truncated to a whole number before conversion, and toSeconds truncates again.
    // So 1500 milliseconds becomes 1 second, and 2.7 minutes becomes 120 seconds.
    _timeoutSeconds = inUnit.toSeconds((long) inTime);
  }

  public void setWorkers(int inWorkers) {
    _workers = inWorkers;
  }

  public void setDataFileName(String inDataFileName) {
    _dataFileName = inDataFileName;
  }

  public void setModelFileName(String inModelFileName) {
    _modelFileName = inModelFileName;
  }

  public String getOutputFileName() {
    return _outputFileName;
  }

  public String getDataFileName() {
    return _dataFileName;
  }

  public void setOutputFileName(String inOutputFileName) {
    _outputFileName = inOutputFileName;
  }

  public void setClassPath(String inClassPath) {
    _classPath = inClassPath;
  }

  public void setJavaLibraryPath(String inJavaLibraryPath) {
    _javaLibraryPath = inJavaLibraryPath;
  }

  public void setMessageBrokerUrl(String inMessageBrokerUrl) {
    _messageBrokerUrl = inMessageBrokerUrl;
  }

  public void setTemporaryQueueName(String inTmpQueueName) {
    _tmpQueueName = inTmpQueueName;
  }

  public void setJmsTimeout(double inTime, TimeUnit inUnit) {
    _jmsTimeoutSeconds = inUnit.toSeconds((long) inTime);
  }

  @Override
  public long getTimeToWaitForProcessCompletion() {
    // Allows 60 seconds beyond the solver timeout, so a 120 s timeout gives a 180 s wait.
    return (long) (_timeoutSeconds + 60);
  }

  private static final Logger LOGGER = Logger.getLogger(ILogInvokerRemoteProcessConfiguration.class);
}
