package com.talbero.control.util;

import com.talbero.framework.util.LogUtils;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides for a template to process (a.k.a. submit or execute) scripts.
 * <p>
 * Scripts are expected to be textual in nature.
 */
public abstract class AbstractScriptTextProcessor implements IScriptTextProcessor, Closeable {

    /**
     * Provides for an execution context for both script execution and error or warning recording. It also acts as
     * a mechanism to handle the completion of processing.
     * <p>
     * Errors and warnings, which can be recorded during script submission or execution, are of {@link Object} in order
     * to defer their resolution. That is, the "toString" of the object are utilized.
     * <p>
     * These errors and warnings are processed right after submission or execution, where they are logged to
     * the logger of {@link AbstractScriptTextProcessor}.
     * <p>
     * If errors are encountered and the execution context deems it warrants to exit due to the error, the error
     * will be logged and then the exit code will be set.
     * <p>
     * Exiting by setting the exit code should be utilized in order to exit from the processing.
     */
    public static class Context {

        /**
         * Gets the exit code, if any.
         */
        @Nullable
        public Long getExitCode() {
            // Null means not exited; any non-null value, RC_EXIT_SUCCESS included, stops further
            // submission and execution.
            return _exitCode;
        }

        /**
         * Registers the error.
         */
        public void registerError(@NotNull Object inErrorObject) {
            // Holds at most five entries per batch; see ObjectRegistry for overflow.
            _errors.register(inErrorObject);
        }

        /**
         * Registers the warning.
         */
        public void registerWarning(@NotNull Object inWarningObject) {
            _warnings.register(inWarningObject);
        }

        /**
         * Indicates if the context is considered to be exiting when an error is encountered.
         */
        public boolean isExitOnError() {
            return _isExitOnError;
        }

        /**
         * Sets if the context is to be considered exiting on error.
         */
        public void setExitOnError(boolean inExitOnError) {
            _isExitOnError = inExitOnError;
        }

        /**
         * Sets the exit code.
         */
        public void setExitCode(@Nullable Long inExitCode) {
            // Logged at forced info level so every change, including a reset to null, is visible
            // whatever the logger level.
            LogUtils.forceLogAtInfo(LOGGER, String.format("setExitCode(%s) from(%s)", inExitCode, this));
            _exitCode = inExitCode;
        }

        /**
         * Is "echo on" status?
         */
        public boolean isEchoOn() {
            return _isEchoOn;
        }

        /**
         * Sets "echo on" status.
         * <p>
         * By default, "echo on" is set to {@code false}.
         */
        public void setEchoOn(boolean inEchoOn) {
            _isEchoOn = inEchoOn;
        }

        /**
         * Gets the error text or {@code null} if there is none.
         */
        @Nullable
        public String getErrors() {
            final Collection<Object> errorCollection = _errors.getRegistry();
            if (errorCollection.isEmpty()) {
                return null;
            }
            // Gives the list form of the entries, for example "[a, b]".
            return errorCollection.toString();
        }

        /**
         * Gets the warning text or {@code null} if there is none.
         */
        @Nullable
        public String getWarnings() {
            final Collection<Object> warningCollection = _warnings.getRegistry();
            if (warningCollection.isEmpty()) {
                return null;
            }
            return warningCollection.toString();
        }

        /**
         * Performs any processing on errors and warnings.
         * <p>
         * Errors and warnings are cleared (see {@link #_errors} and {@link #_warnings}) after processing.
         */
        public void processErrorsAndWarnings() {
            // Text is captured before the registries are cleared below; without exit-on-error,
            // errors are only logged and then dropped.
            final String errors = getErrors();
            if (errors != null) {
                LOGGER.error(String.format("NOTE: error(s) generated(%s)", errors));
            }
            final String warnings = getWarnings();
            if (warnings != null) {
                LOGGER.warn(String.format("NOTE: warning(s) generated(%s)", warnings));
            }
            // Only errors set the exit code; warnings never do.
            if (_isExitOnError && errors != null) {
                LogUtils.forceLogAtInfo(LOGGER, "NOTE: exiting due to error(s)");
                setExitCode(RC_EXIT_DUE_TO_ERROR);
            }
            // Cleared after every submit or execute, so each call is judged only on what it
            // registered.
            _errors.clear();
            _warnings.clear();
        }

        /**
         * Provides for recording errors and warnings in a fixed size registry.
         * <p>
         * Errors and warnings are not expected to grow more than the maximum set.
         * <p>
         * If the max is exceeded, the maximum list is set where the last position will indicate the count of
         * additional errors and warnings. This updates in favor of errors and warnings encountered later.
         */
        private static class ObjectRegistry {

            /**
             * Constructs an instance.
             *
             * @param inName the type of object being stored
             * @param inMaxSize the maximum size
             */
            public ObjectRegistry(@NotNull String inName, int inMaxSize) {
                _name = inName;
                _maxSize = inMaxSize;
                // Capacity equals the cap; the list never holds more than _maxSize entries.
                _registry = new ArrayList<>(_maxSize);
            }

            /**
             * Registers the object.
             * <p>
             * If the max is exceeded, the list is set where the last position will indicate the count of
             * additional errors or warnings. This updates in favor of objects encountered later.
             */
            public void register(@NotNull Object inObjectToRegister) {
                final int currentRegistrySize = _registry.size();
                // Worked example with max 5 and registrations a to g: slots hold a, b, c, d and
                // then "2 additional: errors(s), last(g)"; e is overwritten on the first overflow.
                if (currentRegistrySize < _maxSize) {
                    _registry.add(inObjectToRegister);
                } else {
                    _overflowCount++;
                    _registry.set(_maxSize - 1, String.format(
                            "%s additional: %s(s), last(%s)",
                            _overflowCount,
                            _name,
                            inObjectToRegister));
                }
            }

            /**
             * Clears all registered objects.
             */
            public void clear() {
                _registry.clear();
                // The count restarts at zero so the next batch reports only its own overflow.
                _overflowCount = 0;
            }

            /**
             * Gets the registry.
             */
            @NotNull
            public Collection<Object> getRegistry() {
                // A read-only view, so callers cannot add past the cap or skip the overflow count.
                return Collections.unmodifiableCollection(_registry);
            }

            private final List<Object> _registry;
            private final int _maxSize;
            private int _overflowCount;
            private final String _name;
        }

        /**
         * Registry for errors.
         */
        private final ObjectRegistry _errors = new ObjectRegistry("errors", 5);

        /**
         * Registry for warnings.
         */
        private final ObjectRegistry _warnings = new ObjectRegistry("warnings", 5);

        /**
         * "Echo on" status.  By default, it is set to {@code false}.
         */
        private boolean _isEchoOn;

        /**
         * If set to a non-{@code null} value, the processing will exit with this value as the exit code.
         */
        private Long _exitCode;

        /**
         * Indicates if the context is considered to be exiting when an error is encountered.
         */
        private boolean _isExitOnError;
    }

    /**
     * Exit codes used by the processing; RC_EXIT_DUE_TO_ERROR is set by processErrorsAndWarnings
     * when exit-on-error is on.
     */
    public static final Long RC_EXIT_SUCCESS = 0L;
    public static final Long RC_EXIT_DUE_TO_ERROR = 1L;

    /**
     * To be overridden by implementing classes to handle the submission of the script text, whether later executed
     * or executed during submission.
     * <p>
     * For implementations wishing to have every expression separately executed, they should provide the suitable
     * indicator to do so.
     * <p>
     * This method is only called when script text has not been already been explicitly or implicitly exited (see
     * {@link Context#getExitCode()}) and before error and warning processing (see {@link Context#processErrorsAndWarnings()}).
     * <p>
     * This method may update the exit code but this does not stop the processing of submission.
     * That is, it is up to the implementation to determine when to stop submission.
     *
     * @param inScript provides the text of the script to process
     *
     * @see Context#processErrorsAndWarnings()
     */
    public abstract void submitScriptTextInternal(@NotNull String inScript);

    /**
     * To be overridden by implementing classes to handle the execution of pending script text.
     * <p>
     * This is called only when non-{@link Context#setExitCode(Long) exited} state.
     * It is also invoked only when {@link #isPending()} is {@code true}.
     * <p>
     * This method may set {@link #RC_EXIT_SUCCESS} as the {@link Context#setExitCode(Long) exit code},
     * if desired.
     */
    public void executeInternal() {
        // Default does nothing; execute reaches it only when isPending returns true, which the
        // default never does.
        ;
    }

    /**
     * Indicates if there is script text pending execution.
     * <p>
     * Implementations with deferred script execution are expected to override this method.
     * The default is to return no pending content (e.g. {@code false}).
     * <p>
     * When {@code true} is returned, {@link #executeInternal()} is expected to be then invoked.
     * <p>
     * This is only applicable if the exit code of the {@link #_context} has not been set.
     *
     * @return returns {@code true} if there is pending content to process
     *
     * @see #execute()
     */
    @Override
    public boolean isPending() {
        return false;
    }

    /**
     * Provides for the ability to flush pending script text using {@link #execute()} if the
     * exit code {@link #_context} has not been set (e.g. <code>_context.getExitCode() == null</code>)
     * and there is pending script text as indicated by {@link #isPending()}.
     */
    @Override
    public void close() throws IOException {
        // When already exited, pending text is left unexecuted and nothing is logged here.
        if (_context.getExitCode() == null) {
            if (isPending()) {
                execute();
            }
        }
    }

    /**
     * Constructs an instance.
     *
     */
    public AbstractScriptTextProcessor(@NotNull Context inContext) {
        _context = inContext;
    }

    /**
     * Gets the {@link Context} defined as part of construction.
     */
    @NotNull
    public Context getContext() {
        return _context;
    }

    /**
     * Final so the exit check and the error processing always wrap the subclass hook.
     */
    @Override
    public final void submitScriptText(@NotNull String inScript) {
        // Once any exit code is set, every later submission is dropped, with only a trace log.
        if (isIgnoringDueToExitedState(inScript)) {
            return;
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("%s: %s", this.getClass().getSimpleName(), inScript));
        }
        submitScriptTextInternal(inScript);
        // Processing follows each submission, so with exit-on-error an error here sets the exit
        // code and blocks the next submission.
        getContext().processErrorsAndWarnings();
    }

    /**
     * Final so the pending check, the exit check and the error processing always wrap
     * executeInternal.
     */
    @Override
    public final void execute() {
        // Checked before the exit state, so a call with nothing pending returns without logging.
        if (!isPending()) {
            return;
        }
        // A fixed label stands in for the script text in the trace log.
        if (isIgnoringDueToExitedState("<execute pending()>")) {
            return;
        }
        executeInternal();
        getContext().processErrorsAndWarnings();
    }

    /**
     * Uses the exit code from the {@link #_context}, if any to determine if processing
     * (e.g. when submission or execution) should stop in order to exit.
     * <p>
     * An exit code from the context, when not {@code null}, is utilized in order
     * to limit further processing.  This applies to both submission and execution of script text.
     * <p>
     * Implementations may cause the exit code (see {@link Context#setExitCode(Long)}) to be equal to anything.
     * The null or <i>not</i> null determines this determination.
     * <p>
     * This method also logs when the exit state is reached and if the script will not be able to be submitted
     * or executed.
     *
     * @param inScript the contents that could not be processed due to being {@link Context#setExitCode(Long) exited}
     *      state
     *
     * @return returns {@code true} if the script is being processed in an {@link Context#setExitCode(Long) exited}
     *      state
     */
    private boolean isIgnoringDueToExitedState(@NotNull String inScript) {
        // This only reads the code; the exited state lasts until setExitCode(null) is called.
        final Long exitCode = _context.getExitCode();
        if (exitCode == null) {
            return false;
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("exited(%s); ignored(%s)", exitCode, inScript));
        }
        return true;
    }

    /**
     * For logging.
     */
    private static final Logger LOGGER =
            Logger.getLogger(AbstractScriptTextProcessor.class);

    /**
     * The execution context describing the exit and warning status.
     * <p>
     * Once exiting occurs, further script submission and execution is disabled.
     */
    private final Context _context;
}
