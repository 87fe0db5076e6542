/*
 * Reads double-quoted names that a Scanner has split at whitespace, and joins the tokens back
 * together with one space each, so a run of spaces or tabs inside the quotes comes back as a
 * single space.
 */
package Braratia.oesf;

import java.util.Scanner;

/**
 * Reading of double-quoted names, which may hold spaces, from a Scanner
 */
public class OESF {

	/**
	 * @return true when the next token starts with a double quote
	 */
	public static boolean hasNextQuotedString(Scanner sc) {
		return sc.hasNext("\".*");
	}

	/**
	 * @return the tokens up to one that ends with a quote, joined by one space, quotes removed
	 */
	public static String nextQuotedString(Scanner sc) {
		StringBuilder sb = new StringBuilder(sc.next());
		// A lone quote token is one character long, so it cannot also close the name; if no token
		// ever ends in a quote, sc.next throws NoSuchElementException when the input runs out.
		while (sb.length() < 2 || sb.charAt(sb.length() - 1) != '"') {
			sb.append(' ').append(sc.next());
		}
		return sb.substring(1, sb.length() - 1);
	}
}
