package de.sollezo.helpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class CharsetDetector {

    private static final Logger log = Logger.getLogger(CharsetDetector.class);

    final static int MAXSIZE = 2*1024*1024;             // read no more than 2MB
    final static CharsetDecoder UTF8_DECODER = Charset.availableCharsets().get("UTF-8").newDecoder();
    final static CharsetDecoder ISO_8859_1_DECODER = Charset.availableCharsets().get("ISO-8859-1").newDecoder();

    /**
     * Wrapper method to guess charset from an array of bytes.
     *
     * @param rawString raw byte array
     * @return guessed charset
     */
    public static Charset detectCharset(byte[] rawString) {
        // An empty array decodes as UTF-8, and any input that is not valid UTF-8 ends up as
        // ISO-8859-1.
        if (isValidUTF8(rawString)) {
            return Charset.forName("UTF-8");
        } else if (isValidISO8859_1(rawString)) {
            return Charset.forName("ISO-8859-1");
        }
        // default to ISO-8859-1
        return Charset.forName("ISO-8859-1");
    }

    /**
     * Reads an excerpt of the stream, stopping once about MAXSIZE bytes have been read.
     *
     * @param is inputstream to read data excerpt from
     * @return bytes read from the stream
     */
    static byte[] getDataExcerpt(InputStream is) {
        log.debug("getDataExcerpt(InputStream is)");
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        boolean cut = false;
        try {
            byte[] data = new byte[16384];
            int nRead;
            // The size test runs after the next read, so that last chunk is dropped. With full
            // 16384-byte reads the buffer stops after 128 chunks, at exactly 2,097,152 bytes.
            while ((nRead = is.read(data, 0, data.length)) != -1 && buffer.size() < MAXSIZE) {
                buffer.write(data, 0, nRead);
            }
            // True only when reading stopped on size with data still left in the stream.
            cut = nRead != -1;
            buffer.flush();
        } catch (Exception e) {
            log.warn("error getting byte[] from Inputstream: " + e.getMessage());
            log.debug(e);

        }
        byte[] res = buffer.toByteArray(); // could be empty if there was an exception to begin with
        if (cut) {
            // the excerpt ends inside the stream: leave out a UTF-8 sequence that the cut split
            int lead = res.length - 1;
            // Step back over at most three continuation bytes (10xxxxxx) to the lead byte of the
            // last sequence.
            while (lead > 0 && res.length - lead < 4 && (res[lead] & 0xC0) == 0x80) {
                lead--;
            }
            // Lead bytes 110xxxxx, 1110xxxx and 11110xxx start sequences of 2, 3 and 4 bytes. For
            // example, an excerpt ending in E2 82 has lead E2 and length 3 but only 2 bytes
            // present, so both are trimmed.
            int length = (res[lead] & 0xE0) == 0xC0 ? 2 : (res[lead] & 0xF0) == 0xE0 ? 3 : (res[lead] & 0xF8) == 0xF0 ? 4 : 1;
            if (res.length - lead < length) {
                res = Arrays.copyOf(res, lead);
            }
        }
        return res;
    }

    /**
     * Wrapper method to guess charset from an inputstream object.
     *
     * @param rawStream
     * @return guessed charset
     */
    public static Charset detectCharset(InputStream rawStream) {

        // get byte array from inputstream - don't read more than MAXSIZE of the stream!
        byte[] raw = getDataExcerpt(rawStream);

        return detectCharset(raw);
    }

    /**
     * simple UTF-8 format checking for byte array.
     *
     * @param bytes byte array to test
     * @return boolean indicating whether byte array is valid UTF-8 or not
     */
    public static boolean isValidUTF8(byte[] bytes) {
        try {
            // A fresh decoder is made per call, because CharsetDecoder keeps state and is not
            // thread-safe. Its default action reports malformed input as an exception.
            UTF8_DECODER.charset().newDecoder().decode(ByteBuffer.wrap(bytes));
        } catch (CharacterCodingException ex) {
            return false;
        }
        return true;
    }

    /**
     * simple ISO-8859-1 format checking for byte array.
     *
     * @param bytes byte array to test
     * @return boolean indicating whether byte array is valid ISO-8859-1 or not
     */
    public static boolean isValidISO8859_1(byte[] bytes) {
        try {
            ISO_8859_1_DECODER.charset().newDecoder().decode(ByteBuffer.wrap(bytes));
        } catch (CharacterCodingException ex) {
            return false;
        }
        return true;
    }

}
