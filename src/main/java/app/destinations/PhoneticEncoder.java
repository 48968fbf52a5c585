package app.destinations;

import java.util.Locale;

/**
 * Phonetic code for German words (Cologne phonetics), used to match spoken or typed search words
 * against category and group names. Words that sound alike give the same code, e.g. "Meier" and
 * "Mayr" both give "67".
 */
public class PhoneticEncoder {

    /**
     * Encoder variant. The callers always set 6; this encoder has only the one code.
     */
    public int mode;

    /**
     * Returns the code of each word, joined by single spaces, or null for null text.
     */
    public String normalize(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        // Empty or blank text gives an empty string; words with an empty code add no space.
        for (String word : text.trim().split("\\s+")) {
            String code = encode(word);
            if (code.length() > 0) {
                if (result.length() > 0) {
                    result.append(' ');
                }
                result.append(code);
            }
        }
        return result.toString();
    }

    /**
     * Returns the code of one word; letters other than A-Z and the umlauts are skipped.
     */
    public String encode(String word) {
        if (word == null) {
            return null;
        }
        // Umlauts fold to base letters before other non A-Z letters are dropped, so "Müller" codes
        // like "Muller".
        String s = word.toUpperCase(Locale.GERMAN)
                .replace("Ä", "A").replace("Ö", "O").replace("Ü", "U").replace("ß", "S")
                .replaceAll("[^A-Z]", "");
        StringBuilder digits = new StringBuilder(s.length() * 2);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // 0 marks no neighbour at either end of the word.
            char prev = i > 0 ? s.charAt(i - 1) : 0;
            char next = i + 1 < s.length() ? s.charAt(i + 1) : 0;
            switch (c) {
                case 'A': case 'E': case 'I': case 'J': case 'O': case 'U': case 'Y':
                    digits.append('0');
                    break;
                case 'H':
                    break;
                case 'B':
                    digits.append('1');
                    break;
                case 'P':
                    // PH sounds like F, so P before H gives 3.
                    digits.append(next == 'H' ? '3' : '1');
                    break;
                case 'D': case 'T':
                    // D or T before C, S or Z gives 8 instead of 2.
                    digits.append(next == 'C' || next == 'S' || next == 'Z' ? '8' : '2');
                    break;
                case 'F': case 'V': case 'W':
                    digits.append('3');
                    break;
                case 'G': case 'K': case 'Q':
                    digits.append('4');
                    break;
                case 'C':
                    // At the start C gives 4 before A, H, K, L, O, Q, R, U or X; inside a word
                    // only before A, H, K, O, Q, U or X and not after S or Z; otherwise 8.
                    if (i == 0) {
                        digits.append("AHKLOQRUX".indexOf(next) >= 0 && next != 0 ? '4' : '8');
                    } else {
                        digits.append("AHKOQUX".indexOf(next) >= 0 && next != 0 && prev != 'S' && prev != 'Z' ? '4' : '8');
                    }
                    break;
                case 'X':
                    // X gives 48 except after C, K or Q, where 4 is already written.
                    digits.append(prev == 'C' || prev == 'K' || prev == 'Q' ? "8" : "48");
                    break;
                case 'L':
                    digits.append('5');
                    break;
                case 'M': case 'N':
                    digits.append('6');
                    break;
                case 'R':
                    digits.append('7');
                    break;
                case 'S': case 'Z':
                    digits.append('8');
                    break;
                default:
                    break;
            }
        }
        // Repeated digits collapse to one; a 0 stays only at the start.
        StringBuilder code = new StringBuilder(digits.length());
        // Repeats are checked against the raw previous digit, so a dropped 0 between equal digits
        // keeps both: 606 gives 66. "Meier" gives 60007, then "67".
        for (int i = 0; i < digits.length(); i++) {
            char d = digits.charAt(i);
            if (i > 0 && d == digits.charAt(i - 1)) {
                continue;
            }
            if (d == '0' && i > 0) {
                continue;
            }
            code.append(d);
        }
        return code.toString();
    }
}
