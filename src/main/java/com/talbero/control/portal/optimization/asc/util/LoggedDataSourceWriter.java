/*
 * Decorates another data-source writer so that each parameter is logged before it is forwarded,
 * unchanged, to the wrapped writer. Values are logged at the level given to the constructor, only
 * when the logger has that level enabled, so the strings are built only then. Null array or matrix
 * values are always logged as warnings, whatever the level, and are still passed on. Matrices are
 * logged one row per line. The 3-D int matrix is the only type whose contents are never logged.
 */
package com.talbero.control.portal.optimization.asc.util;

import com.talbero.optimization.portal.api.ilog.IIlogDataSourceWriter;

import java.util.Arrays;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Extends {@link com.talbero.optimization.portal.api.ilog.IIlogDataSourceWriter} with a logging capability.
 */
public class LoggedDataSourceWriter implements IIlogDataSourceWriter {
    /**
     * Used both for the level-gated parameter lines and for the unconditional null-value warnings.
     */
    private final Logger _logger;
    private final Level _level;

    /**
     * Receives every call after logging, whether or not anything was logged.
     */
    private final IIlogDataSourceWriter _writer;

    public LoggedDataSourceWriter(final IIlogDataSourceWriter inWriter, final Logger inLogger, final Level inLevel) {
        _writer = inWriter;
        _logger = inLogger;
        _level = inLevel;
    }

    @Override
    public void addIntArrayParameter(@NotNull String inName, int[] inValue) {
        // The null check comes first so that a null value is reported even when the configured
        // level is off, and Arrays.toString is never reached with it.
        if (inValue == null) {
            _logger.warn("null parameter value:" + inName);
        } else if (_logger.isEnabledFor(_level)) {
            _logger.log(_level, "parameter " + inName + ": " + Arrays.toString(inValue));
        }
        // The null value is forwarded as is; how the wrapped writer treats it is up to that
        // writer.
        _writer.addIntArrayParameter(inName, inValue);
    }

    @Override
    public void addIntMatrixParameter(@NotNull String inName, int[][] inValue) {
        if (inValue == null) {
            _logger.warn("null parameter value:" + inName);
        } else if (_logger.isEnabledFor(_level)) {
            // Logs one line per row, so a 3x4 matrix gives three lines all tagged with the same
            // name; a null row prints as "null".
            for (int[] arr : inValue) {
                _logger.log(_level, "parameter " + inName + ": " + Arrays.toString(arr));
            }
        }
        _writer.addIntMatrixParameter(inName, inValue);
    }

    @Override
    public void addIntParameter(@NotNull String inName, int inValue) {
        // Primitive values cannot be null, so only the level check applies.
        if (_logger.isEnabledFor(_level)) {
            _logger.log(_level, "parameter " + inName + ": " + inValue);
        }
        _writer.addIntParameter(inName, inValue);
    }

    @Override
    public void addNumberArrayParameter(@NotNull String inName, double[] inValue) {
        if (inValue == null) {
            _logger.warn("null parameter value:" + inName);
        } else if (_logger.isEnabledFor(_level)) {
            _logger.log(_level, "parameter " + inName + ": " + Arrays.toString(inValue));
        }
        _writer.addNumberArrayParameter(inName, inValue);
    }

    @Override
    public void addNumberMatrixParameter(@NotNull String inName, double[][] inValue) {
        if (inValue == null) {
            _logger.warn("null parameter value:" + inName);
        } else if (_logger.isEnabledFor(_level)) {
            for (double[] arr : inValue) {
                _logger.log(_level, "parameter " + inName + ": " + Arrays.toString(arr));
            }
        }
        _writer.addNumberMatrixParameter(inName, inValue);
    }

    @Override
    public void addNamedTupleParameter(@NotNull String inName, Number[][] inValue) {
        if (inValue == null) {
            _logger.warn("null parameter value:" + inName);
        } else if (_logger.isEnabledFor(_level)) {
            // Each tuple goes on its own log line, like a matrix row.
            for (Number[] arr : inValue)
                _logger.log(_level, "parameter " + inName + ": " + Arrays.toString(arr));
        }
        _writer.addNamedTupleParameter(inName, inValue);
    }

    @Override
    public void addArraySetParameter(@NotNull String inName, Number[][] inValue) {
        if (inValue == null) {
            _logger.warn("null parameter value:" + inName);
        } else if (_logger.isEnabledFor(_level)) {
            for (Number[] arr : inValue) {
                _logger.log(_level, "parameter " + inName + ": " + Arrays.toString(arr));
            }
        }
        _writer.addArraySetParameter(inName, inValue);
    }

    @Override
    public void addNumberParameter(@NotNull String inName, double inValue) {
        if (_logger.isEnabledFor(_level)) {
            _logger.log(_level, "parameter " + inName + ": " + inValue);
        }
        _writer.addNumberParameter(inName, inValue);
    }

    @Override
    public void addStringVectorParameter(@NotNull String inName, String[] inValue) {
        if (inValue == null) {
            _logger.warn("null parameter value:" + inName);
        } else if (_logger.isEnabledFor(_level)) {
            _logger.log(_level, "parameter " + inName + ": " + Arrays.toString(inValue));
        }
        _writer.addStringVectorParameter(inName, inValue);
    }

    @Override
    public void addStringMatrixParameter(@NotNull String inName, String[][] inValue) {
        if (inValue == null) {
            _logger.warn("null parameter value:" + inName);
        } else if (_logger.isEnabledFor(_level)) {
            for (String[] arr : inValue) {
                _logger.log(_level, "parameter " + inName + ": " + Arrays.toString(arr));
            }
        }

        _writer.addStringMatrixParameter(inName, inValue);
    }

    @Override
    public void addIntMatrix3dParameter(@NotNull String inName, int[][][] inValue) {
        if (inValue == null) {
            _logger.warn("null parameter value:" + inName);
        } else if (_logger.isEnabledFor(_level)) {
            // Only a fixed debug note is written here, never the matrix contents, and it is gated
            // by the configured level but logged at debug.
            _logger.debug("logging not enabled for 3d int matrix");
        }

        _writer.addIntMatrix3dParameter(inName, inValue);
    }
}
