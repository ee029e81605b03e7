package com.talbero.control.util;

import com.talbero.framework.util.io.ResourceUtils;
import com.talbero.security.crypto.ISymmetricCryptoManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

public final class ControlFileUtils {

	/**
	 * @param inFilePath path of the encrypted resource
	 * @param inHexSecretKey hex-encoded secret key used for decryption
	 * @return DecryptedInputStream from the given FilePath
	 * @throws IOException if the resource cannot be read
	 */
	public static InputStream getInputStream(@NotNull final String inFilePath,@NotNull final String inHexSecretKey) throws IOException {
		// A new crypto manager is built on every call from the given key.
		final ISymmetricCryptoManager crytoManager = new ControlCrytoManager(inHexSecretKey);
		final Resource resource = ResourceUtils.loadResource(inFilePath);

		final String encryptedData;
		// The stream is closed once read, before decryption. This IOUtils.toString overload uses
		// the platform default charset.
		try (InputStream stream = resource.getInputStream()) {
			encryptedData = IOUtils.toString(stream);
		}

		final Serializable decryptedData = crytoManager.decryptObject(encryptedData);
		// Concatenating with an empty string turns the decrypted object into text, so a null
		// result becomes "null".
		return IOUtils.toInputStream(decryptedData + "");

	}


	/**
	 * Supports 'classpath'-type filename as resource on the Spring-recognized classpath; otherwise
	 * loads inputStream for file named <code>inFilenamePath</code>. The 'classpath:' prefix is
	 * recognized only at the start of the filename string. Other platform-style path components
	 * and ':' characters are not translated. Does not check existence or readability of file.
	 *
	 * @param inFilenamePath filename of the resource content or resource location path
	 * @return an input stream for the given classpath resource or file
	 * @throws IOException if the resource or file cannot be opened
	 */
	@NotNull
	public static InputStream getFileInputStreamSupportingClasspath(@NotNull final String inFilenamePath)
	throws IOException {
		// The prefix is recognized only at the start. Any other path is opened as a plain file,
		// relative to the working directory if not absolute.
		if (inFilenamePath.startsWith(ResourceLoader.CLASSPATH_URL_PREFIX)) {
			return new DefaultResourceLoader().getResource(
					inFilenamePath).getInputStream();
		} else {
			return new FileInputStream(inFilenamePath);
		}
	}

	@NotNull
	public static String concatPathStringParts(@NotNull final String... inPathStringParts) {
		// Assumes about 16 characters per part as the initial capacity.
		final StringBuilder stringBuilder = new StringBuilder(inPathStringParts.length * 16);

		boolean isFirst = true;
		// Parts are joined with '/' and never trimmed. For example, ("a", "b/", "c") gives
		// "a/b//c", and no parts gives "".
		for (final String pathStringPart : inPathStringParts) {
			if (!isFirst) {
				stringBuilder.append(PATHSTRING_PATH_DELIMITER_CHAR);
			} else {
				isFirst = false;
			}

			stringBuilder.append(pathStringPart);
		}

		return stringBuilder.toString();
	}

	@NotNull
	public static String getParentPathString(@NotNull final String inScriptPathString) {
		final String scriptsFolderPath;
		// For example, "scripts/run.groovy" gives "scripts", and "/run.groovy" gives "".
		final int lastPathSeparator = inScriptPathString.lastIndexOf(PATHSTRING_PATH_DELIMITER_CHAR);

		if (lastPathSeparator != -1) {
			scriptsFolderPath = inScriptPathString.substring(0, lastPathSeparator);
		} else {
			// A path with no '/' yields "/", not an empty string.
			scriptsFolderPath = String.valueOf(PATHSTRING_PATH_DELIMITER_CHAR);
		}

		return scriptsFolderPath;
	}

	private static final char PATHSTRING_PATH_DELIMITER_CHAR
			= '/';
}
