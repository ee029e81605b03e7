package com.talbero.control.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Generates UML sequence diagrams from textual description using a {@link <a href='http://www.websequencediagrams.com/' />} online web service.
 * PNG format is the default.
 */
public class WsdWebServiceClient {
    //
    // Constants
    //

    /**
     * Draw style.
     *
     * @see <a href='http://www.websequencediagrams.com/usage.php' />
     */
    public enum DrawStyle {
        /**
         * Ordinals index DRAW_STYLES, so any reordering or addition here must be mirrored in that
         * array.
         */
        DEFAULT,
        EARTH,
        MODERN_BLUE,
        MSCGEN,
        OMEGAPPLE,
        QSD,
        ROSE,
        ROUNDGREEN,
        NAPKIN}

    // all logging is delegated to this reference
    private static final Logger LOGGER = Logger.getLogger(WsdWebServiceClient.class);

    /**
     * Image format.
     * @see <a href='http://www.websequencediagrams.com/usage.php' />
     */
    public static final String IMAGEFORMAT_IMG = "img";
    public static final String IMAGEFORMAT_GIF = "gif";
    public static final String IMAGEFORMAT_PNG = "png";
    public static final String IMAGEFORMAT_PDF = "pdf";
    public static final String IMAGEFORMAT_SVG = "svg";
    public static final String IMAGEFORMAT_DEFAULT = IMAGEFORMAT_PNG;

    /**
     * Draw style.
     * @see <a href='http://www.websequencediagrams.com/usage.php' />
     */
    public static final String DRAWSTYLE_EARTH = "earth";
    public static final String DRAWSTYLE_MODERNBLUE = "modern-blue";
    public static final String DRAWSTYLE_MSCGEN = "mscgen";
    public static final String DRAWSTYLE_OMEGAPPLE = "omegapple";
    public static final String DRAWSTYLE_QSD = "qsd";
    public static final String DRAWSTYLE_ROSE = "rose";
    public static final String DRAWSTYLE_ROUNDGREEN = "roundgreen";
    public static final String DRAWSTYLE_NAPKIN = "napkin";
    public static final String DRAWSTYLE_DEFAULT = "default";

    /**
     * The default base URL for the web service.
     */
    public static final String DEFAULT_WSD_BASEURL = "http://www.websequencediagrams.com";

    /**
     * Matches a portion with the image location within a response from the WSD web service.
     * Something like "?(img|gif|pdf|png|svg)=[a-zA-Z0-9]+"
     */
    private static final Pattern WSD_RESPONSE_IMGLOC_PATTERN = Pattern.compile("(\\?(img|gif|pdf|png|svg)=[a-zA-Z0-9]+)");

    /**
     * Enumeration values for draw styles.
     */
    @NotNull
    private static final String[] DRAW_STYLES = {
            DRAWSTYLE_DEFAULT,
            DRAWSTYLE_EARTH,
            DRAWSTYLE_MODERNBLUE,
            DRAWSTYLE_MSCGEN,
            DRAWSTYLE_OMEGAPPLE,
            DRAWSTYLE_QSD,
            DRAWSTYLE_ROSE,
            DRAWSTYLE_ROUNDGREEN,
            DRAWSTYLE_NAPKIN
    };


    //
    // Members
    //
    /**
     * The Web Sequence Diagrams server's base HTTP URL.
     */
    @NotNull
    private final String _baseUrlString;


    //
    // Constructors
    //
    /**
     * Constructor using {@link #DEFAULT_WSD_BASEURL} as the web servers' base URL.
     */
    public WsdWebServiceClient() {
        // Uses the public service at DEFAULT_WSD_BASEURL.
        this(DEFAULT_WSD_BASEURL);
    }


    /**
     * @param inBaseUrl the web service URL.
     */
    public WsdWebServiceClient(@NotNull final String inBaseUrl) {
        _baseUrlString = inBaseUrl;
    }

    /**
     * @param inSequenceText the text file with the WSD-format text for the sequence diagram.
     * @param inOutOutputStream the generated image stream.
     * @param inImageFormat the image format.
     *
     * @throws java.io.IOException
     *
     * @see <a href='http://www.websequencediagrams.com/usage.php' />
     */
    public void generate(@NotNull final String inSequenceText,
                         @NotNull final OutputStream inOutOutputStream,
                         @Nullable final String inImageFormat) throws IOException {
        // The cast selects the String overload; a bare null would be ambiguous against the
        // DrawStyle overload.
        generate(inSequenceText,
                 inOutOutputStream,
                 inImageFormat,
                 (String) null);
    }



    /**
     * @param inSequenceText the text file with the WSD-format text for the sequence diagram.
     * @param inOutImageOutputStream the generated image stream.
     * @param inImageFormat the image format, null for system default.
     * @param inDrawStyle draw styles, null for system default.
     *
     * @throws java.io.IOException
     *
     * @see <a href='http://www.websequencediagrams.com/usage.php' />
     */
    public void generate(@NotNull final String inSequenceText,
                         @NotNull final OutputStream inOutImageOutputStream,
                         @Nullable final String inImageFormat,
                         @Nullable final DrawStyle inDrawStyle) throws IOException {
        // A null style, or one with no entry in DRAW_STYLES, becomes null and no style parameter
        // is sent.
        generate(inSequenceText,
                 inOutImageOutputStream,
                 inImageFormat,
                 getDrawStyleString(inDrawStyle));
    }

    /**
     * @param inSequenceText    the text file with the WSD-format text for the sequence diagram.
     * @param inOutImageOutputStream the generated image stream.
     * @param inImageFormat     the image format, null for system default.
     * @param inDrawStyleString draw style string, null for default.
     *
     * @throws java.io.IOException
     *
     * @see <a href='http://www.websequencediagrams.com/usage.php' />
     */
    public void generate(@NotNull final String inSequenceText,
                         @NotNull final OutputStream inOutImageOutputStream,
                         @Nullable final String inImageFormat,
                         @Nullable final String inDrawStyleString) throws IOException {
        // compose request, send it to the service and obtain the page content
        final StringBuffer queryStringBuffer = new StringBuffer("message=" + URLEncoder.encode(inSequenceText, "UTF-8"));
        // Style and format are appended without URL encoding, so they must already be URL-safe;
        // only the message is encoded.
        if (inDrawStyleString != null) {
            queryStringBuffer.append("&style=" + inDrawStyleString);
        }
        // A null format omits the parameter and leaves the choice to the service.
        if (inImageFormat != null) {
            queryStringBuffer.append("&format=" + inImageFormat);
        }

        final StringBuffer stringBuffer = new StringBuffer();
        loadPage(_baseUrlString,
                 queryStringBuffer.toString(),
                 stringBuffer);

        // parse the response page ...
        // find in its content: ?png="
        final Matcher matcher = WSD_RESPONSE_IMGLOC_PATTERN.matcher(stringBuffer.toString());
        // Without an image location nothing can be downloaded; the full response is logged and
        // only a short message goes into the exception.
        if (!matcher.find()) {
            final String unRecognizedResponseBaseMessage = "unrecognized response from '" + _baseUrlString + "'";
            LOGGER.error(unRecognizedResponseBaseMessage + ": '" + stringBuffer + "'");

            // Can't proceed further, throw a failure exception
            throw new IOException(unRecognizedResponseBaseMessage);
        }

        // ... to get hold of the image id and use it to download the image
        final String imageLocation =_baseUrlString + "/" + matcher.group(1);
        // group(1) keeps the leading '?', so the location reads like base + "/?png=abc123".
        savePage(imageLocation,
                 inOutImageOutputStream);
    }

    /**
     * @param inDrawStyle
     *
     * @return the draw style string coding.
     */
    @Nullable
    public String getDrawStyleString(@Nullable final DrawStyle inDrawStyle) {
        // The bound check guards against a constant with no entry in DRAW_STYLES.
        if (inDrawStyle != null && inDrawStyle.ordinal() < DRAW_STYLES.length) {
            return DRAW_STYLES[inDrawStyle.ordinal()];
        }
        return null;
    }

    /**
     * Loads a web page and place results in a StringBuffer.
     * @param inBaseUrlString
     * @param inQueryString
     * @param inOutStringBuffer
     *
     * @throws java.io.IOException
     */
    private void loadPage(@NotNull final String inBaseUrlString,
                          @NotNull final String inQueryString,
                          @NotNull final StringBuffer inOutStringBuffer) throws IOException {
        final URL url = new URL(inBaseUrlString);
        final URLConnection urlConnection = url.openConnection();
        // Enabling output makes the request a POST, with the query string sent as the body.
        urlConnection.setDoOutput(true);

        OutputStreamWriter writer = null;
        BufferedReader reader = null;
        try {
            // No charset is given, so the platform default applies; the encoded message is plain
            // ASCII.
            writer = new OutputStreamWriter(urlConnection.getOutputStream());
            writer.write(inQueryString);
            // Flush before reading so the whole request body is sent first.
            writer.flush();

            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators, so the page is joined into one line; the
                // pattern only needs to match somewhere in it.
                inOutStringBuffer.append(line);
            }
        }
        finally {
            // Close errors are ignored so they cannot replace an exception thrown inside the try
            // block.
            if (writer != null) {
                try {
                    writer.close();
                }
                catch (Exception ignore) {
                    // no-op
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (Exception ignore) {
                    // no-op
                }
            }
        }
    }


    /**
     * @param inUrlString the location of the image
     * @param inOutOutputStream
     *
     * @throws IOException
     */
    private void savePage(@NotNull final String inUrlString,
                          @NotNull final OutputStream inOutOutputStream) throws IOException {
        final URL url = new URL(inUrlString);
        final URLConnection urlConnection = url.openConnection();
        final InputStream inputStream = urlConnection.getInputStream();
        final OutputStream outputStream;
        // Reuse a caller's buffered stream instead of buffering twice.
        if (inOutOutputStream instanceof BufferedOutputStream) {
            outputStream = inOutOutputStream;
        } else {
            outputStream = new BufferedOutputStream(inOutOutputStream);
        }
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, n);
            }
            // The flush pushes buffered bytes into the caller's stream, which stays open; only the
            // download stream is closed.
            outputStream.flush();
        }
        finally {
            inputStream.close();
        }
    }
}
