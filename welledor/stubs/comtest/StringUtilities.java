/*
 * Stand-in for the ComTest generator library, which can't be had: a small working replacement
 * holding only the members that this plug-in calls.
 */
package comtest;

/**
 * Text helpers for the content assist of test blocks.
 */
public class StringUtilities {

    /**
     * @return the length of the longest leading part of word that text ends with, 0 for none
     */
    public static int countEndIndex(String text, String word) {
        // Tries the longest prefix first: for text `" * #NOI"` and word `#NOIMPORT`, lengths 9 to
        // 5 fail and 4 matches. An empty word gives 0.
        for (int i = word.length(); i > 0; i--)
            if (text.endsWith(word.substring(0, i))) return i;
        return 0;
    }

    /**
     * @return the spaces and tabs that begin the line of text in which offset lies
     */
    public static String getLineIndent(String text, int offset) {
        // On the first line, `lastIndexOf` returns -1, so the start becomes 0; offset 0 also gives
        // 0.
        int start = text.lastIndexOf('\n', offset - 1) + 1;
        int end = start;
        while (end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\t')) end++;
        return text.substring(start, end);
    }
}
