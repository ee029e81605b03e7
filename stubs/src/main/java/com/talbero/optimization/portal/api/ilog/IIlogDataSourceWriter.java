package com.talbero.optimization.portal.api.ilog;

/** Stand-in for the optimisation library's writer of a solver model's data source: what this module implements or calls. */
public interface IIlogDataSourceWriter {

    /** Adds an integer. */
    void addIntParameter(String inName, int inValue);

    /** Adds a number. */
    void addNumberParameter(String inName, double inValue);

    /** Adds an array of integers. */
    void addIntArrayParameter(String inName, int[] inValue);

    /** Adds an array of numbers. */
    void addNumberArrayParameter(String inName, double[] inValue);

    /** Adds a matrix of integers. */
    void addIntMatrixParameter(String inName, int[][] inValue);

    /** Adds a matrix of numbers. */
    void addNumberMatrixParameter(String inName, double[][] inValue);

    /** Adds a three-dimensional matrix of integers. */
    void addIntMatrix3dParameter(String inName, int[][][] inValue);

    /** Adds a set of named tuples, one row a tuple. */
    void addNamedTupleParameter(String inName, Number[][] inValue);

    /** Adds an array of sets, one row a set. */
    void addArraySetParameter(String inName, Number[][] inValue);

    /** Adds a vector of strings. */
    void addStringVectorParameter(String inName, String[] inValue);

    /** Adds a matrix of strings. */
    void addStringMatrixParameter(String inName, String[][] inValue);
}
