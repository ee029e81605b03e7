/*
 * Turns the text printed by a remote solver into an objective value, a list of move intervals and
 * one interval list per crane. readSolution turns away text carrying the no-solution marker and
 * otherwise hands it to parseSolution. parseSolution reads the objective from the first line and
 * sends the semicolon-separated key=value entries of the body to parseCraneWork and
 * parseIntervals. Results stay in instance fields that the getters return directly.
 */
package com.talbero.control.business.asc;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class AscSolutionReader {

  /**
   * Returns false, with earlier results left as they were, when the marker appears anywhere in the
   * text. A null argument fails at the contains call.
   */
  public boolean readSolution(String inSolutionText)
    throws IOException {
    LOGGER.info("Remote process yielded solution:\n" + inSolutionText);
    if (inSolutionText.contains(NO_SOLUTION_FOUND)) {
      return false;
    }
    parseSolution(inSolutionText);
    return true;
  }

  public List<AscSolutionInterval> getMoves() {
    return _moves;
  }

  public List<List<AscSolutionInterval>> getCraneWorkArray() {
    return _craneWorkArray;
  }

  public double getObjectiveValue() {
    return _objectiveValue;
  }

  protected void parseSolution(String inSolutionString) {
    int firstNewLine = inSolutionString.indexOf('\n');
    int lastNewLine = inSolutionString.lastIndexOf('\n');
    if (firstNewLine < 0 || lastNewLine < 0) {
      throw new IllegalStateException("Could not parse solution file");
    }
    // The objective is whatever follows the first PREFIX_LENGTH characters, up to the first
    // newline. A shorter first line makes substring throw.
    String objectiveString = inSolutionString.substring(PREFIX_LENGTH, firstNewLine);
    _objectiveValue = Double.parseDouble(objectiveString);
    // The body runs from just after the first newline to just before the last one, so any text
    // after the last newline is ignored.
    String solutionString = inSolutionString.substring(firstNewLine + 1, lastNewLine);
    List<String> list = Lists.newArrayList(Splitter.on(';').split(solutionString));
    for (String s : list) {
      List<String> keyValueList = Lists.newArrayList(Splitter.on('=').split(s));
      // Entries without exactly one '=' are skipped silently, and so are keys other than craneWork
      // and moves.
      if (keyValueList.size() == 2) {
        String key = keyValueList.get(0).trim();
        String value = keyValueList.get(1).trim();
        if ("craneWork".equals(key)) {
          parseCraneWork(value);
        } else if ("moves".equals(key)) {
          // moves replaces the previous list, while craneWork appends to _craneWorkArray, so
          // parsing a second solution adds crane rows after those of the first.
          _moves = parseIntervals(value);
        }
      }
    }
  }

  protected void parseCraneWork(String inCraneWorkString) {
    // Splitting on both brackets, with trimming before empty pieces are dropped, yields one string
    // per crane. For example, "[[<1 0 5 5> <1 6 9 3>][<0 0 0 0>]]" gives two groups, and the first
    // of them holds two intervals.
    List<String> craneWorkList = Lists.newArrayList(Splitter.on(CharMatcher.anyOf("[]"))
                                                            .omitEmptyStrings()
                                                            .trimResults()
                                                            .split(inCraneWorkString));
    for (String craneWork : craneWorkList) {
      List<AscSolutionInterval> craneInterval = parseIntervals(craneWork);
      _craneWorkArray.add(craneInterval);
    }
  }

  protected List<AscSolutionInterval> parseIntervals(String inIntervalString) {
    List<String> intervalList = Lists.newArrayList(Splitter.on(CharMatcher.anyOf("[<>]"))
                                                           .omitEmptyStrings()
                                                           .trimResults()
                                                           .split(inIntervalString));
    List<AscSolutionInterval> intervalArray = new ArrayList<>();
    for (String move : intervalList) {
      // Fields must be separated by single spaces, because a double space yields an empty field
      // that parseInt rejects. The fields are flag, start, end and duration, so "1 0 5 5" becomes
      // a present interval from 0 to 5 lasting 5.
      List<String> intervals = Lists.newArrayList(Splitter.on(' ').split(move));
      AscSolutionInterval interval = new AscSolutionInterval();
      interval.setIsPresent(Integer.parseInt(intervals.get(0)) > 0);
      interval.setStart(Integer.parseInt(intervals.get(1)));
      interval.setEnd(Integer.parseInt(intervals.get(2)));
      interval.setDuration(Integer.parseInt(intervals.get(3)));
      intervalArray.add(interval);
    }
    return intervalArray;
  }

  private List<AscSolutionInterval> _moves = new ArrayList<AscSolutionInterval>();
  private List<List<AscSolutionInterval>> _craneWorkArray = new ArrayList<List<AscSolutionInterval>>();
  private double _objectiveValue;

  private static final String NO_SOLUTION_FOUND = "No feasible solution found";
  private static final int PREFIX_LENGTH = 27;

  private static final Logger LOGGER = Logger.getLogger(AscSolutionReader.class);
}
