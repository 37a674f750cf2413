package com.tortenia.hifree.android.xml;

import com.tortenia.hifree.android.share.KKDebug;
import com.tortenia.hifree.android.util.KKHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Simple SAX like XML parser with support for streaming mode. Fireing events while reading the
 * input.
 */
public class KKXMLParser {

    public static final String DebugTag = "XML Parser";

    /**
     * All parser state is static, so only one parse can run at a time across the process.
     */
    private static char[] buffer;
    private static KKXMLEventHandler curHandler;
    private static BufferedReader inputReader;
    private static boolean isBreakParsing;

    private static String lastContent;

    /**
     * The name of the document's first start tag, reset at each parse, and how many elements of
     * that name are open.
     */
    private static String rootTag = null;
    private static int rootDepth;

    /**
     * Reads input buffer until reaches endCahr char.
     * 
     * @param endChar Char to read the buffer until.
     * @return String
     * @throws EndOfXMLException
     * @throws IOException
     */
    private static String readUntilEnd(String endChar) throws IOException, EndOfXMLException {

        StringBuffer data = new StringBuffer();

        int endIdx = -1;

        // Consumes text left over from the previous read before reading more input.
        if (lastContent != null) {
            String content = lastContent;

            if (content.startsWith(endChar)) {

                if (content.length() > 0) {
                    // substring(0) keeps the whole string, so a leading delimiter is left in place
                    // and the next call starts from it again.
                    lastContent = content.substring(0);
                } else
                    lastContent = null;

                return null;
            }

            endIdx = content.indexOf(endChar);

            if (endIdx >= 0) {
                if (content.length() > endIdx + 1) {
                    lastContent = content.substring(endIdx + 1);
                } else
                    lastContent = null;

                // Drops one leading '<' or '>' left from the previous delimiter.
                return decodeEntities((!content.startsWith("<") && !content.startsWith(">")) ? content.substring(0,
                        endIdx) : content.substring(1, endIdx));
            } else
                data.append(content);
        }

        // Reads at most one buffer of characters per call.
        int res = inputReader.read(buffer);

        if (res == -1) {

            throw new EndOfXMLException();
        }

        data.append(buffer, 0, res);

        // The raw text is searched and kept; only the text returned is decoded, so a decoded '<'
        // or '>' inside text is not taken as markup.
        String content = data.toString();

        if (content.startsWith(endChar)) {

            // endIdx is -1 at this point unless lastContent was already handled, so this keeps the
            // whole string from index 0.
            if (content.length() > endIdx + 1) {

                lastContent = content.substring(endIdx + 1);
            } else {

                lastContent = null;
            }
            return null;
        }

        while (true) {

            endIdx = content.indexOf(endChar);

            if (endIdx >= 0) {

                if (content.length() > endIdx + 1) {
                    lastContent = content.substring(endIdx + 1);
                } else
                    lastContent = null;

                return decodeEntities((!content.startsWith("<") && !content.startsWith(">")) ? content.substring(0,
                        endIdx) : content.substring(1, endIdx));
            }

            res = inputReader.read(buffer);

            if (res == -1) {
                // When input ends mid-token, the accumulated text is returned decoded and nothing is
                // left over.
                lastContent = null;
                return decodeEntities(data.toString());
            }

            data.append(buffer, 0, res);

            content = data.toString();
        }
    }

    private static boolean isWhitespace(char c) {
        return (c == ' ' || c == '\t' || c == '\r' || c == '\n');
    }

    private static void handleTag() throws IOException, EndOfXMLException {

        boolean startTag = true;
        boolean emptyTag = false;

        // Tags starting with '?', such as the XML declaration, or with '!', such as a comment or
        // DOCTYPE, produce no events.
        String data = readUntilEnd(">");

        // Ignore processing instructions, comments and declarations
        if (data != null && !data.startsWith("?") && !data.startsWith("!")) {

            int substringStart = 0;
            int substringEnd = data.length();

            // closing tag?
            if (data.startsWith("/")) {
                startTag = false;
                substringStart++;
            }

            // Empty tag?
            if (data.endsWith("/")) {
                emptyTag = true;
                substringEnd--;
            }

            data = data.substring(substringStart, substringEnd);

            int spaceIdx = 0;

            // The tag name runs up to the first whitespace; any attributes after it are dropped.
            while (spaceIdx < data.length() && !isWhitespace(data.charAt(spaceIdx)))
                spaceIdx++;

            String tagName = data.substring(0, spaceIdx);

            if (startTag) {

                if (rootTag == null) {

                    rootTag = tagName;
                }
                if (tagName.equals(rootTag))
                    rootDepth++;

                curHandler.tagStarted(tagName);
            }

            if (emptyTag || !startTag) {
                curHandler.tagEnded(tagName);

                // Closing the element of the first start tag seen ends the whole parse through
                // EndOfXMLException.
                if (rootTag != null && tagName.equals(rootTag) && --rootDepth == 0) {

                    // close the whole document
                    throw new EndOfXMLException();
                }

            }
        }
    }

    private static String decodeEntities(String data) {
        // "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
        return data == null ? null : data.replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")
                .replace("&apos;", "'");
    }

    private static void handlePlainText() throws IOException, EndOfXMLException {
        String text = readUntilEnd("<");
        curHandler.plaintextEncountered(text);
    }

    private static void parse(KKHttpClient httpClient, Reader _inputReader,
            KKXMLEventHandler _eventHandler) throws IOException {

        long t = System.currentTimeMillis();

        isBreakParsing = false;
        curHandler = _eventHandler;
        inputReader = new BufferedReader(_inputReader);
        // Allocates a fresh buffer of 196608 chars on every parse.
        buffer = new char[196608];
        lastContent = null;
        rootTag = null;
        rootDepth = 0;

        try {
            // Each loop reads the text up to '<', then one tag. It stops when breakParsing is
            // called, the client is cancelled, or the end of the document is reached.
            while (!isBreakParsing && !httpClient.isCancelled()) {
                handlePlainText();
                handleTag();
            }
        } catch (EndOfXMLException e) {
        }

        KKDebug.i(DebugTag, "XML: parse end!:" + (System.currentTimeMillis() - t));
    }

    /**
     * Takes effect only between tags, at the next check of the loop condition.
     */
    public static void breakParsing() {
        isBreakParsing = true;
    }

    public static void parseXMLStream(KKHttpClient httpClient, final Reader reader, final KKXMLEventHandler handler)
            throws IOException {
        // A null reader skips parsing without calling any handler events.
        if (reader != null)
            parse(httpClient, reader, handler);
    }
}
