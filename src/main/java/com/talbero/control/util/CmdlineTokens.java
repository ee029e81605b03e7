package com.talbero.control.util;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Tokens are parsed once in the constructor. iterator() returns the same iterator every time, so
 * the tokens can be traversed only once.
 */
public class CmdlineTokens implements Iterable<String> {

	/**
	 * Initialize iteration of a command-line string broken into tokens. A token is a word (letters
	 * and characters in {@link #REGULAR_CHARS}) delimited by whitespace, a quoted string, or a
	 * sequence of other characters. For example, parsing of
	 * '-host 192.168.0.1 -port 9236 -die 1 -scene "one two three"'
	 * results in the iterator returned from <code>iterator</code> delivering
	 * '-host', '192.168.0.1', '-port', '9236', '-die', '1', '-scene' and 'one two three'.
	 *
	 * @param inCmdline Commandline to parse
	 */
	public CmdlineTokens(@NotNull final String inCmdline) {
		final StreamTokenizer cmdlineTokenizer = new StreamTokenizer(new StringReader(inCmdline));

		cmdlineTokenizer.slashSlashComments(false);
		cmdlineTokenizer.slashStarComments(false);
		cmdlineTokenizer.commentChar(0);

		// ordinaryChar first clears the default attributes, then wordChars adds the character to
		// words. Without this, '9236' would be parsed as a number with no sval, and '/' would
		// start a comment.
		for (final char aRegChar : REGULAR_CHARS) {
			cmdlineTokenizer.ordinaryChar(aRegChar);
			cmdlineTokenizer.wordChars(aRegChar, aRegChar);
		}

		// Runs of other characters are joined into one token. For example, "a=b" gives 'a', '=',
		// 'b'. Whitespace does not end a run, so "= =" yields "==".
		final CharArrayWriter ordinaryCharTokenCollector = new CharArrayWriter();
		final Collection<String> tokenCollection = new ArrayList<String>(0);

		// until end of command-line string is reached...
		while (true) {
			final int token;

			try {  // tokens can be words, quoted strings, or single ordinary characters
				token = cmdlineTokenizer.nextToken();
			} catch (IOException ioException) {
				// Tokens collected before the error are kept, and parsing stops.
				LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(ioException, "abandoned"), ioException);
				break;
			}

			if (token == StreamTokenizer.TT_EOF) {
				if (ordinaryCharTokenCollector.size() > 0) {  // flush any collected ordinary character tokens
					tokenCollection.add(ordinaryCharTokenCollector.toString());
				}
				break;  // the only normal exit!
			} else if ((token == StreamTokenizer.TT_WORD) ||   // terminate current collection of ordinary character tokens, if any
					(token == '\'') || (token == '"')) {       // then collect word or quoted token
				if (ordinaryCharTokenCollector.size() > 0) {
					tokenCollection.add(ordinaryCharTokenCollector.toString());
					ordinaryCharTokenCollector.reset();
				}
				tokenCollection.add(cmdlineTokenizer.sval);
			} else if (token > 0) {
				ordinaryCharTokenCollector.write(token);
			} else {
				// Numbers are never parsed and line ends are not significant, so this branch only
				// logs.
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("parser configuration error?(%s)", token));
				}
			}
		}

		_cmdTokenIterator = tokenCollection.iterator();
	}

	@Override
	public Iterator<String> iterator() {
		return _cmdTokenIterator;
	}

	private static final Logger LOGGER = Logger.getLogger(CmdlineTokens.class);

	// characters parsed as part of word tokens, in addition to letters
	private static final char[] REGULAR_CHARS = "0123456789.-:/_".toCharArray();

	/**
	 * Iterator over the parsed tokens, returned from <code>iterator</code>.
	 */
	private final Iterator<String> _cmdTokenIterator;
}
