/*
 * Masks personal data such as names and email addresses. It splits the input on commas, semicolons
 * and spaces, copies the delimiters through unchanged and replaces each other token according to a
 * strategy. The default strategy is read once from the system property anonymizer.default.strategy
 * when the class loads, and anonymize(String) uses it. Each token goes through processToken, which
 * keeps an email domain for every strategy except XXX_FULL.
 */
package de.sollezo.demail.services;

import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility methods to anonymize personal identifiable information.
 *
 */
public class Anonymizer {

    static ANONYMIZATION_STRATEGY STRATEGY = ANONYMIZATION_STRATEGY.XXX_SKIP_SOME_LETTERS;
    static final Logger log = LogManager.getLogger(Anonymizer.class);

    public enum ANONYMIZATION_STRATEGY {
        XXX,
        XXX_CORRECT_LETTER_COUNT,
        XXX_SKIP_SOME_LETTERS,
        XXX_FULL
    }

    /**
     * Both must hold the same characters: the tokenizer splits on the string, and the list decides
     * which returned tokens are copied verbatim.
     */
    final static List<String> delimiters = Arrays.asList(",", ";", " ");
    final static String delimitersString = ",; ";

    static ANONYMIZATION_STRATEGY DEFAULT_STRATEGY;

    static {
        // set default strategy
        String strategyProp = System.getProperty("anonymizer.default.strategy", null);
        // A missing property gives XXX_CORRECT_LETTER_COUNT. A present one is trimmed and must
        // match an enum name exactly, case included.
        if (null == strategyProp) {
            DEFAULT_STRATEGY = ANONYMIZATION_STRATEGY.XXX_CORRECT_LETTER_COUNT;
        } else {
            strategyProp = strategyProp.trim();
            log.info("property \"anonymizer.default.strategy\" set - parsing value(" + strategyProp + ")");
            ANONYMIZATION_STRATEGY tmp;
            try {
                tmp = ANONYMIZATION_STRATEGY.valueOf(strategyProp);
                log.info("using strategy " + tmp.name());
            } catch (Exception e) {
                // invalid value
                StringBuilder tmpBldr = new StringBuilder();
                for (ANONYMIZATION_STRATEGY anonymization_strategy : ANONYMIZATION_STRATEGY.values()) {
                    if (tmpBldr.length() > 0) {
                        tmpBldr.append(" | ");
                    }
                    tmpBldr.append(anonymization_strategy.name());
                }
                log.warn("invalid value for \"anonymizer.default.strategy\" allowed values = [" + tmpBldr.toString() + "]");
                // An unknown name logs the allowed names joined by " | " and falls back to
                // XXX_CORRECT_LETTER_COUNT rather than failing class loading.
                tmp = ANONYMIZATION_STRATEGY.XXX_CORRECT_LETTER_COUNT;
            }
            DEFAULT_STRATEGY = tmp;
        }

    }

    private Anonymizer() {
    }

    public static String anonymize(String input) {
        return anonymize(input, DEFAULT_STRATEGY);
    }

    public static String anonymize(String input, ANONYMIZATION_STRATEGY strategy) {
        if (null == input) {
            return input;
        }

        // XXX_FULL returns "XXX" for any non-null input, even an empty string, without looking at
        // tokens.
        if (ANONYMIZATION_STRATEGY.XXX_FULL == strategy) {
            return "XXX";
        }

        final StringBuilder res = new StringBuilder();
        // returnDelims is true, so each comma, semicolon or space comes back as its own token; "a,
        // b" yields "a", ",", " ", "b".
        StringTokenizer tokenizer = new StringTokenizer(input, delimitersString, true);
        while (tokenizer.hasMoreElements()) {
            final String tmp = tokenizer.nextToken();
            if (delimiters.contains(tmp)) {
                res.append(tmp);
            } else {
                res.append(processToken(tmp, strategy));
            }
        }
        // Only an empty input leaves res empty here, so with XXX an empty string still becomes
        // "XXX", while other strategies return "" for it.
        if (res.length() == 0 && ANONYMIZATION_STRATEGY.XXX == strategy) {
            res.append("XXX");
        }
        return res.toString();
    }

    static String processToken(final String token, ANONYMIZATION_STRATEGY strategy) {
        if (null == token) {
            return token;
        }

        // keep data behind @
        String dataToProcess = token;
        String dataToPrepend = "";
        // Only a token with exactly one "@" and text after it splits into two parts. "bob@host"
        // keeps "@host", while "bob@" yields one part and is masked whole.
        String[] split = token.split("@");
        final boolean tryKeepDomain =
                ANONYMIZATION_STRATEGY.XXX_CORRECT_LETTER_COUNT == strategy
                        || ANONYMIZATION_STRATEGY.XXX_SKIP_SOME_LETTERS == strategy
                        || ANONYMIZATION_STRATEGY.XXX == strategy;
        if (tryKeepDomain && split.length == 2) {
            // may be an email address
            dataToProcess = split[0];
            dataToPrepend = "@" + split[1];
        }
        String res = "";

        final boolean skipSomeLetters = ANONYMIZATION_STRATEGY.XXX_SKIP_SOME_LETTERS == strategy;
        // Read on every call; a non-numeric value throws NumberFormatException.
        int lettersNotAnonymized = Integer.parseInt(System.getProperty("anonymizer.letters.not.anonymized", "1"));

        if (!skipSomeLetters) {
            if (ANONYMIZATION_STRATEGY.XXX == strategy) {
                res += "XXX";
            } else if (null != dataToProcess && !dataToProcess.isEmpty()) {
                // The length is kept, so "bob@host" becomes "XXX@host".
                res += StringUtils.leftPad("", dataToProcess.length(), 'X');
            }
        } else if (skipSomeLetters) {
            // With k letters to keep and length n, the first k survive only when n >= k + (n-1)/2
            // + 1, so about half or more stays masked. With k=1, "alice" passes (5 >= 4) and gives
            // "aXXXX".
            if (dataToProcess.length() >= lettersNotAnonymized + ((dataToProcess.length() - 1) / 2) + 1) {
                res += dataToProcess.substring(0, lettersNotAnonymized);
                res += StringUtils.leftPad("", dataToProcess.length() - lettersNotAnonymized, 'X');
            } else {
                // Otherwise the first n/2 letters are kept: "a" gives "X", and "abc" with k=2 (3
                // >= 4 fails) gives "aXX".
                res += dataToProcess.substring(0, dataToProcess.length() / 2);
                res += StringUtils.leftPad("", dataToProcess.length() - ((dataToProcess.length()) / 2), 'X');
            }
        }
        res += dataToPrepend;
        return res;
    }

}
