/*
 * Guesses whether bytes are UTF-8 or ISO-8859-1 by strictly decoding them as UTF-8 and falling
 * back to ISO-8859-1. For a stream, getDataExcerpt first reads a bounded prefix and trims any
 * UTF-8 sequence split at its end, so the cut alone cannot make UTF-8 text look invalid.
 */
package de.sollezo.helpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Detects whether data is UTF-8 or ISO-8859-1.
 *
 *   Streams are read up to a buffersize of about 2MByte.
 */
public class CharsetDetector {

	private static final Logger log = LogManager.getLogger(CharsetDetector.class);
	static final int MAXSIZE = 2 * 1024 * 1024;

    /**
     * Only their charset() is used: each check builds its own new decoder, so concurrent calls do
     * not share decoder state.
     */
    static final CharsetDecoder
        UTF8_DECODER = Charset.availableCharsets().get("UTF-8").newDecoder(),
        ISO_8859_1_DECODER = Charset.availableCharsets().get("ISO-8859-1").newDecoder();

    public static Charset detectCharset(byte[] rawString) {

        // Pure ASCII decodes as UTF-8 and is reported as UTF-8. ISO-8859-1 maps every byte value,
        // so any other input ends as ISO-8859-1 through either branch.
        if (isValidUTF8(rawString)) {
            return Charset.forName("UTF-8");
        } else if (isValidISO8859_1(rawString)) {
            return Charset.forName("ISO-8859-1");
        }
        
        return Charset.forName("ISO-8859-1");
    }

    static  byte[] getDataExcerpt(InputStream is) {
        log.debug("getDataExcerpt(InputStream is)");
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        boolean cut = false;

        try {
            byte[] data = new byte[16384];
            int nRead;
            // Each chunk is read before the size check, so the excerpt stays below MAXSIZE plus
            // one 16 KiB chunk. A read made once the buffer is full discards its data and leaves
            // cut true. A read error keeps the bytes read so far, with cut false.
            while ((nRead = is.read(data, 0, data.length)) != -1 && buffer.size() < MAXSIZE) {
                buffer.write(data, 0, nRead);
            }
            cut = nRead != -1;

            buffer.flush();
        } catch (Exception e) {
            log.warn("error getting byte[] from Inputstream: " + e.getMessage());
            log.debug(e);
        }

        byte[] res = buffer.toByteArray();
        if (cut) {
            // the excerpt ends inside the stream: leave out a UTF-8 sequence that the cut split
            int lead = res.length - 1;
            // cut is true only once MAXSIZE bytes are held, so res is not empty here. If the
            // excerpt ends in E2 82, the lead byte E2 needs 3 bytes but only 2 remain, so both are
            // dropped.
            while (lead > 0 && res.length - lead < 4 && (res[lead] & 0xC0) == 0x80) {
                lead--;
            }
            int length = (res[lead] & 0xE0) == 0xC0 ? 2 : (res[lead] & 0xF0) == 0xE0 ? 3 : (res[lead] & 0xF8) == 0xF0 ? 4 : 1;
            if (res.length - lead < length) {
                res = Arrays.copyOf(res, lead);
            }
        }
        return res;
    }
    public static Charset detectCharset(InputStream rawStream) {
        byte[] raw = getDataExcerpt(rawStream);
        return detectCharset(raw);
    }

    public static boolean isValidUTF8(byte[] bytes) {
        try {
            UTF8_DECODER.charset().newDecoder().decode(ByteBuffer.wrap(bytes));
        } catch (CharacterCodingException e) {
            return false;
        }

        return true;
    }

    public static boolean isValidISO8859_1(byte[] bytes) {
        try {
            ISO_8859_1_DECODER.charset().newDecoder().decode(ByteBuffer.wrap(bytes));
        } catch (CharacterCodingException e) {
            return false;
        }

        return true;
    }
}
