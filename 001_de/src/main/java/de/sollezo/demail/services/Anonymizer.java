/*
 * Masks text such as address lists so that each token between commas, semicolons or spaces is
 * replaced by X characters according to a strategy, while the separators stay in place. anonymize
 * splits the input, copies each separator and hands every other token to processToken. For most
 * strategies processToken keeps the part after a single @ and masks only the part before it. The
 * fallback strategy is fixed once when the class loads, from a system property, and the count of
 * unmasked leading letters is read from another system property for each token.
 */
package de.sollezo.demail.services;

import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class Anonymizer {
	/**
	 * XXX turns each token into three X, XXX_CORRECT_LETTER_COUNT uses one X per character,
	 * XXX_SKIP_SOME_LETTERS keeps leading letters, and XXX_FULL replaces the whole input with a
	 * single XXX.
	 */
	public enum ANONYMIZATION_STRATEGY {XXX, XXX_CORRECT_LETTER_COUNT, XXX_SKIP_SOME_LETTERS, XXX_FULL};
	
	static ANONYMIZATION_STRATEGY STRATEGY = ANONYMIZATION_STRATEGY.XXX_SKIP_SOME_LETTERS;
	static final Logger log = Logger.getLogger(Anonymizer.class);

	private Anonymizer() {	
	}
	
	/**
	 * Must hold the same characters as delimitersString, since tokens are cut by that string but
	 * recognised as separators by this list; tabs and newlines are in neither, so they are masked
	 * as token characters.
	 */
	static final List<String> delimiters = Arrays.asList(
		new String[] { ",", ";", " " }	
	);
	
	static final String delimitersString = ",; ";
	
	static ANONYMIZATION_STRATEGY DEFAULT_STRATEGY = null;
	static {
		String strategyProp = System.getProperty("anonymizer.default.strategy", null);
		
		if (null == strategyProp)
			DEFAULT_STRATEGY = ANONYMIZATION_STRATEGY.XXX_CORRECT_LETTER_COUNT;
		else {
			strategyProp = strategyProp.trim();
			log.info("property \"anonymizer.default.strategy\" set - parsing value(" + strategyProp + ")");
			ANONYMIZATION_STRATEGY tmp;
			try {
				// valueOf needs the exact, case-sensitive constant name; any other value is logged
				// with the allowed names and falls back to XXX_CORRECT_LETTER_COUNT.
				tmp = ANONYMIZATION_STRATEGY.valueOf(strategyProp);
				log.info("using strategy " + tmp.name());
			} catch (Exception e) {
				StringBuilder tmpBldr = new StringBuilder();
				for (ANONYMIZATION_STRATEGY anonymization_strategy : ANONYMIZATION_STRATEGY.values()) {
					if (tmpBldr.length() > 0)
						tmpBldr.append(" | ");
					
					tmpBldr.append(anonymization_strategy.name());
				}
				
				log.warn("invalid value for \"anonymizer.default.strategy\" allowed values = [" + tmpBldr.toString() + "]");
				tmp = ANONYMIZATION_STRATEGY.XXX_CORRECT_LETTER_COUNT;
			}
			
			DEFAULT_STRATEGY = tmp;
		}
	}
	
	/**
	 * Anonymize given input string (uses strategy {@link Anonymizer#DEFAULT_STRATEGY})
	 * 
	 * @param input string to anonymize
	 * @return		input string anonymized 
	 */
	public static String anonymize(String input) {
		return anonymize(input, DEFAULT_STRATEGY);
	}
	
	/**
	 * Anonymize given input string using provided {@link ANONYMIZATION_STRATEGY}
	 * 
	 * @param input		string to anonymize
	 * @param strategy	{@link ANONYMIZATION_STRATEGY} to anonymize string
	 * @return			input string anonymized
	 * @see ANONYMIZATION_STRATEGY
	 */
	public static String anonymize(String input, ANONYMIZATION_STRATEGY strategy) {
		if (null == input) {
			return input;
		}

		if (ANONYMIZATION_STRATEGY.XXX_FULL == strategy)
			return "XXX";
		
		StringBuilder res = new StringBuilder();
		// With returnDelims true each separator character comes back as its own one-character
		// token, so a run such as ", " is copied unchanged.
		StringTokenizer tokenizer = new StringTokenizer(input, delimitersString, true);
		
		while (tokenizer.hasMoreElements()) {
			String tmp = tokenizer.nextToken();
			
			// keep delimiters (including whitespace) unchanged
			if (delimiters.contains(tmp)) {
				res.append(tmp);
			}
			else {
				res.append(processToken(tmp, strategy));
			}
		}
		
		// The result is empty here only for empty input; XXX then yields XXX, while the other
		// strategies return an empty string.
		if (res.length() == 0 && ANONYMIZATION_STRATEGY.XXX == strategy)
			res.append("XXX");
		
		return res.toString();
	}
	
	static String processToken(String token, ANONYMIZATION_STRATEGY strategy) {
		if (null == token) {
			return token;
		}
		
		String dataToProcess = token;
		String dataToPrepend = "";
		String[] split = token.split("@");
		
		boolean tryKeepDomain = ANONYMIZATION_STRATEGY.XXX_CORRECT_LETTER_COUNT == strategy || ANONYMIZATION_STRATEGY.XXX_SKIP_SOME_LETTERS == strategy || ANONYMIZATION_STRATEGY.XXX == strategy;
		// Only a token with exactly one @ and text after it keeps "@" plus the domain; "a@" or
		// "a@b@c" split into one or three parts and are masked whole. A null strategy keeps no
		// domain and takes the one-X-per-character branch.
		if (tryKeepDomain && split.length == 2) {
			dataToProcess = split[0];
			dataToPrepend = ("@" + split[1]);
		}
		
		String res = "";
		boolean skipSomeLetters = ANONYMIZATION_STRATEGY.XXX_SKIP_SOME_LETTERS == strategy;
		// Read on every call, so changes apply at once; a non-numeric value throws
		// NumberFormatException out of anonymize.
		int lettersNotAnonymized = Integer.parseInt(System.getProperty("anonymizer.letters.not.anonymized", "1")); 
		if (!skipSomeLetters) {
			if (ANONYMIZATION_STRATEGY.XXX == strategy) {
				res += "XXX";
			} else
			if (null != dataToProcess && !dataToProcess.isEmpty()) {
				int quantityReplacedChars = dataToProcess.length();
				
				res += StringUtils.leftPad("", quantityReplacedChars, 'X');
			}
		}
		else 
		if (skipSomeLetters) {
			// With the default of 1, "abcd" needs 4 >= 1 + (3/2 + 1) = 3, so it becomes "aXXX"; a
			// one-letter token fails 1 >= 2 and goes to the half rule.
			if (dataToProcess.length() >= (lettersNotAnonymized + ((dataToProcess.length() - 1)/2 + 1)/*prevent too short data*/) ) {
				res += dataToProcess.substring(0, lettersNotAnonymized);
				res += StringUtils.leftPad("", dataToProcess.length() - lettersNotAnonymized, 'X');
			}
			else {
				// Keeps the first half, rounded down, and masks the rest: "a" gives "X", and "abc"
				// with the property set to 3 gives "aXX".
				res += dataToProcess.substring(0, dataToProcess.length()/2);
				res += StringUtils.leftPad("", (dataToProcess.length() - dataToProcess.length()/2), 'X' );
			}
		}
		
		res += dataToPrepend;
		
		return res;
	}
	
}
