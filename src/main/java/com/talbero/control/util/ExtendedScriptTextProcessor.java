package com.talbero.control.util;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class to provide a "delegate resolving" {@code ScriptTextProcessor} for scripts and script text that support a small set,
 * to be defined by delegate annotation, of "extended" commands and/or variable substitutions that can appear in script
 * text.
 */
public class ExtendedScriptTextProcessor<P extends AbstractScriptTextProcessor> extends AbstractScriptTextProcessor {

    /**
     * Convenience CTR that supports optional default variables.
     *
     * @param inPassthruScriptTextProcessor
     * @param inOutScriptVars
     */
     public ExtendedScriptTextProcessor(@Nullable P inPassthruScriptTextProcessor, @NotNull Map<String, Object> inOutScriptVars) {
          // Sharing the passthrough's context lets errors registered here and by the passthrough
          // collect in one place.
          super(inPassthruScriptTextProcessor == null ? new Context() : inPassthruScriptTextProcessor.getContext());
          _passthruScriptTextProcessor = inPassthruScriptTextProcessor;
          _substitutionPlaceholderEvaluatorEntries = new TreeSet<>(getExtendedEntryComparator());
          _commandEvaluatorEntries = new TreeSet<>(getExtendedEntryComparator());
          // The caller's map is kept as is, so setVar and unsetVar change the map the caller
          // passed in.
          _varsMap = inOutScriptVars;
     }

     @Override
    @NotNull
    public String toString() {
        // The vars map is included, so this text can grow with the number of variables.
        return String.format("%s(%s)", super.toString(), _varsMap);
    }

    public void setPassthruScriptTextProcessor(@NotNull P inPassthruScriptTextProcessor) {
        _passthruScriptTextProcessor = inPassthruScriptTextProcessor;
    }

    @Nullable
    public P getPassthruScriptTextProcessor() {
        return _passthruScriptTextProcessor;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            // The trace is written even when super.close throws.
            LOGGER.trace(String.format("closed(%s)", toString()));
        }
    }

    @Override
    public boolean isPending() {
        // Without a passthrough processor nothing is ever pending.
        return _passthruScriptTextProcessor != null && _passthruScriptTextProcessor.isPending();
    }

    @Override
    public void submitScriptTextInternal(@NotNull String inScriptText) {
        // Substitution happens before command matching, so commands and passthrough text both see
        // resolved text.
        String text = resolveSubstitutionPlaceholders(inScriptText);

        final boolean isHandledAsInternalCommand = handledAsInternalCommand(text);
        if (!isHandledAsInternalCommand) {
            processPassthroughText(text);
        }
    }

    @Override
    public void executeInternal() {
        if (_passthruScriptTextProcessor != null) {
            _passthruScriptTextProcessor.execute();
        }
        // don't mess with the context
    }

    /**
     * Method to supply what may be considered a "default" logic for supporting AOP-like processing to identify and
     * enroll methods with annotation marking those methods as extended commands or substitution placeholders.
     *
     * @param inDelegateInstance
     */
    public void processAnnotations(@NotNull final Object inDelegateInstance) {
        // Only public methods, inherited ones included, are enrolled, because getMethods is used.
        addAnnotatedInternalCommands(inDelegateInstance);
        addAnnotatedSubstitutionPlaceholders(inDelegateInstance);
    }

    /**
     * Method to locate and wrap/enroll as internal commands any methods on the delegate that have been marked to be so
     * handled, using the annotation the method has been so marked with.
     *
     * @param inDelegateInstance
     */
    public void addAnnotatedInternalCommands(@NotNull final Object inDelegateInstance) {
        for(final Method method : inDelegateInstance.getClass().getMethods()) {
            final ExtendedCommand extendedCommand = method.getAnnotation(ExtendedCommand.class);
            if (extendedCommand != null) {
                addExtendedCommand(extendedCommand, getEvaluatorFunction(method, inDelegateInstance, true));
            }
        }
    }

    /**
     * Method to locate and wrap/enroll as substitution placeholders any methods on the delegate that have been marked to
     * be so handled, using the annotation the method has been so marked with.
     *
     * @param inDelegateInstance
     */
    public void addAnnotatedSubstitutionPlaceholders(@NotNull final Object inDelegateInstance) {
        for(final Method method : inDelegateInstance.getClass().getMethods()) {
            final SubstitutionPlaceholder substitutionPlaceholder = method.getAnnotation(SubstitutionPlaceholder.class);
            if (substitutionPlaceholder != null) {
                addSubstitutionPlaceholder(substitutionPlaceholder, getEvaluatorFunction(method, inDelegateInstance, ""));
            }
        }
    }

    public final void addExtendedCommand(@NotNull final ExtendedCommand inExtendedCommand, @NotNull Function<String[], Boolean> inCommandEvaluator) {
        // With an empty ordering, the evaluator's toString is used instead. For reflective
        // evaluators this is "method(...)", so those entries sort by method signature text.
        final PatternEvaluatorEntry<Boolean> patternEvaluatorEntry = new PatternEvaluatorEntry<>(
                "".equals(inExtendedCommand.ordering()) ? inCommandEvaluator.toString() : inExtendedCommand.ordering(),
                Pattern.compile(inExtendedCommand.syntax()),
                inCommandEvaluator
        );
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("adding extended command(%s)", patternEvaluatorEntry));
        }

        _commandEvaluatorEntries.add(patternEvaluatorEntry);
    }

    public void addSubstitutionPlaceholder(@NotNull final SubstitutionPlaceholder inSubstitutionPlaceholder, @NotNull Function<String[], String> inSubstitutionFunction) {
        final PatternEvaluatorEntry<String> patternEvaluatorEntry = new PatternEvaluatorEntry<>(
                "".equals(inSubstitutionPlaceholder.ordering()) ? inSubstitutionFunction.toString() : inSubstitutionPlaceholder.ordering(),
                Pattern.compile(inSubstitutionPlaceholder.syntax()),
                inSubstitutionFunction
        );
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("adding substitution placeholder(%s)", patternEvaluatorEntry));
        }

        _substitutionPlaceholderEvaluatorEntries.add(patternEvaluatorEntry);
    }

    /**
     * Method to set a <var>non-null</var> value in the global vars map for the associated script/text.
     */
    public void setVar(@NotNull String inVarname, @NotNull Object inValue) {
        _varsMap.put(inVarname, inValue);
    }

    /**
     * Method to remove if present a value for the indicated name from the vars map.
     *
     * @param inVarname
     */
    public void unsetVar(@NotNull String inVarname) {
        _varsMap.remove(inVarname);
    }

    /**
     * Method to retrieve the value associated with the indicated "var," if defined.
     *
     * @param inVarName
     * @return
     */
    @Nullable
    public Object getVar(@NotNull String inVarName) {
        return _varsMap.get(inVarName);
    }

    @NotNull
    public Object getRequiredVar(@NotNull String inVarName) {
        return Preconditions.checkNotNull(getVar(inVarName), "no value defined for required variable(%s)", inVarName);
    }

    /**
     * With the assumption that a value stored in the variables under the given property name is a simple string value
     * that represents the <emph>folder</emph> to which the given {@code inFilename} is a child/member name, that parent
     * folder name and the {@code inFilename} parameter value are combined using the {@code File.separatorChar} delimiter
     * [as with {@code ControlFileUtils.concatPathStringParts}].
     *
     * @param inFolderPropertyName
     * @param inFilename
     *
     * @return
     */
    @NotNull
    protected String getFilePathString(@Nullable String inFolderPropertyName, @NotNull String inFilename) {
        if (inFolderPropertyName == null) {
            return inFilename;
        }
        // A null property name returns the file name unchanged rather than prefixing ".".
        return ControlFileUtils.concatPathStringParts(getFolderPathString(inFolderPropertyName), inFilename);
    }

    /**
     * Convenience method to obtain a property string value that represents a folder or directory path that may be used
     * with a file name value randomly acquired to fully identify the file.
     *
     * @param inFolderPropertyName
     * @return
     */
    @NotNull
    protected String getFolderPathString(@Nullable String inFolderPropertyName) {
        if (inFolderPropertyName == null) {
            return ".";
        }

        // A missing variable throws a NullPointerException carrying the variable name. Any other
        // value is turned into a string with String.valueOf.
        return String.valueOf(getRequiredVar(inFolderPropertyName));
    }

    @NotNull
    protected Map<String, Object> getVars() {
        return _varsMap;
    }

    protected boolean handledAsInternalCommand(@NotNull String inCandidateInternalCommandText) {
        for (PatternEvaluatorEntry<Boolean> patternEvaluatorEntry : _commandEvaluatorEntries) {
            final Matcher matcher = patternEvaluatorEntry.getPattern().matcher(inCandidateInternalCommandText);
            if (matcher.matches()) {
                final Function<String[], Boolean> internalCommandFn = patternEvaluatorEntry.getEvaluator();
                // The pattern must match the whole text. A command method that returns null throws
                // here. A reflective command that fails returns the default true, so the text
                // counts as handled and is not passed through.
                final Boolean internalCommandResult = Preconditions.checkNotNull(internalCommandFn.apply(getCaptureGroupValues(matcher)));
                //noinspection RedundantIfStatement
                if (internalCommandResult) {
                    return true; // early out
                }
            }
        }

        // found no matching command
        return false;
    }

    protected void processPassthroughText(@NotNull String inPassthroughText) {
        if (_passthruScriptTextProcessor == null) {
            // Without a passthrough processor, unrecognized text is reported as an error and
            // dropped.
            getContext().registerError(String.format("no passthru processor available to handle unrecognized text(%s)", inPassthroughText));
            return;
        }
        _passthruScriptTextProcessor.submitScriptText(inPassthroughText);
    }

    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------
    // HelperClasses
    private static class PatternEvaluatorEntry<T> {
        public PatternEvaluatorEntry(@NotNull final String inOrdering, @NotNull final Pattern inPattern, @NotNull final Function<String[],T> inEvaluator) {
            _pattern = inPattern;
            _ordering = inOrdering;
            _evaluator = inEvaluator;
        }

        @NotNull
        public Pattern getPattern() {
            return _pattern;
        }

        @NotNull
        public String getOrdering() {
            return _ordering;
        }

        @NotNull
        public Function<String[], T> getEvaluator() {
            return _evaluator;
        }

        @NotNull
        @Override
        public String toString() {
            return String.format("PatternEvaluatorEntry(%s,%s,%s)", _pattern, _ordering, _evaluator);
        }

        //--------------------------------------------------------------------------
        //--------------------------------------------------------------------------
        // Data Members
        private final Pattern _pattern;
        private final String _ordering;
        private final Function<String[], T> _evaluator;
    }


    @NotNull
    private static Comparator<PatternEvaluatorEntry<?>> getExtendedEntryComparator() {
        return new Comparator<PatternEvaluatorEntry<?>>() {
            @Override
            public int compare(@Nullable PatternEvaluatorEntry inLeft, @Nullable PatternEvaluatorEntry inRight) {
                assert inLeft != null  &&  inRight != null;
                // Entries sort by ordering text joined directly to the pattern text, so ordering
                // decides which evaluator is tried first. A TreeSet keeps only the first of two
                // entries whose joined strings are equal, so a later add with the same ordering
                // and syntax is silently ignored.
                final Comparable<String> leftCanonical = inLeft.getOrdering().concat(inLeft.getPattern().pattern());
                final String rightCanonical = inRight.getOrdering().concat(inRight.getPattern().pattern());
                return leftCanonical.compareTo(rightCanonical);
            }
        };
    }

    @NotNull
    private static String[] getCaptureGroupValues(@NotNull MatchResult inMatchResult) {
        // Group 0, the whole match, is left out, so element i holds group i + 1. An optional group
        // that did not take part in the match gives a null element.
        final int groupCount = inMatchResult.groupCount();
        final String[] captureGroupValues = new String[groupCount];
        for (int i = 0; i < groupCount; i++) {
            captureGroupValues[i] = inMatchResult.group(i + 1);
        }
        return captureGroupValues;
    }


    @NotNull
    private <T> Function<String[],T> getEvaluatorFunction(
            @NotNull final Method inMethod,
            @Nullable final Object inDelegateInstance,
            @NotNull final T inDefaultValue
    ) {
        return new Function<String[],T>() {
            @Override
            public T apply(@Nullable String[] inStrings) {
                try {
                    // if the method expects a string[] as its (only) parameter, then pass the String[] wholesale
                    final Class<?>[] parameterTypes = inMethod.getParameterTypes();
                    // A single array-typed parameter receives the whole capture array. Otherwise
                    // each capture becomes one argument, so the method's parameter count must
                    // equal the pattern's group count. A mismatch ends in the
                    // IllegalArgumentException branch.
                    if (parameterTypes.length == 1  &&  parameterTypes[0].isArray()) {
                        //noinspection unchecked
                        return (T) inMethod.invoke(inDelegateInstance, new Object[] { inStrings });

                    } else {
                        //noinspection unchecked
                        return (T) inMethod.invoke(inDelegateInstance, (Object[])inStrings);
                    }

                } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException indirectException) {
                    // The error is registered on the shared context before the default is
                    // returned, so a failure is not lost even though nothing is thrown.
                    final Throwable rootCause = getAndRegisterIndirectException(indirectException); // side-effect to ensure all errors are known
                    LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(rootCause, String.format(WHILE_INVOKING_S_FOR_S, inMethod, inStrings == null ? null : Arrays.asList(inStrings))),
                                 rootCause);
                    return inDefaultValue; // either COULD allow any exception to blow up, or just log and return the caller-defined default value
                }
            }

            @Override
            public String toString() {
                return String.format("method(%s)", inMethod);
            }

            @NotNull
            private Throwable getAndRegisterIndirectException(@NotNull Throwable inIndirectException) {
                final Throwable rootCause;
                // Only an exact InvocationTargetException is unwrapped, to the exception the
                // delegate method itself threw.
                if (!InvocationTargetException.class.equals(inIndirectException.getClass())) {
                    rootCause = inIndirectException;

                } else {
                    final Throwable cause = inIndirectException.getCause();
                    if (cause != null) {
                        rootCause = cause;

                    } else {
                        rootCause = inIndirectException;
                    }
                }
                getContext().registerError(rootCause);
                return rootCause;
            }
        };
    }

    @NotNull
    private String resolveSubstitutionPlaceholders(@NotNull String inScriptText) {
        // check for and perform substitutions when substitution expressions are found
        String text = inScriptText;

        boolean foundPlaceholder;
        // Passes repeat until one finds no placeholder, so a value inserted by a later entry can
        // still be resolved by an earlier entry. For example, "${a}" may resolve to "${b}", which
        // then resolves to "x".
        do {
            foundPlaceholder = false;

            // NOTE: Assumes only ONE substitution placeholder administered at a time; otherwise receiving evaluators must manage their own internal persistence storage
            for (PatternEvaluatorEntry<String> substitutionPlaceholderEvaluator : _substitutionPlaceholderEvaluatorEntries) {
                Matcher matcher;
                // The matcher is rebuilt on the updated text after each substitution, so scanning
                // restarts at index 0 and substituted values are scanned again. A value that keeps
                // producing a match, or a pattern that can match the empty string, keeps this loop
                // running.
                while ((matcher = substitutionPlaceholderEvaluator.getPattern().matcher(text)).find()) {
                    foundPlaceholder = true;
                    final int start = matcher.start();
                    final int end = matcher.end();

                    final String lhs = text.substring(0, start);
                    final String rhs = text.substring(end);

                    final String subValue = substitutionPlaceholderEvaluator.getEvaluator().apply(getCaptureGroupValues(matcher));
                    // A null evaluator result removes the placeholder. The reflective evaluators
                    // return "" on failure, which also removes it.
                    text = lhs + (subValue == null ? "" : subValue) + rhs;
                }
            }
        } while (foundPlaceholder);

        return text;
    }


    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------
    // Constants
    private static final Logger LOGGER = Logger.getLogger(ExtendedScriptTextProcessor.class);

    private static final String WHILE_INVOKING_S_FOR_S = "while invoking(%s) for(%s)";


    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------
    // Data Members
    private final Collection<PatternEvaluatorEntry<Boolean>> _commandEvaluatorEntries;
    private final Collection<PatternEvaluatorEntry<String>> _substitutionPlaceholderEvaluatorEntries;

    private final Map<String, Object> _varsMap;

    private P _passthruScriptTextProcessor;
}
