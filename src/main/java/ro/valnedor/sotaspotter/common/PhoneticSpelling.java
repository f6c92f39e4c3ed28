/*
 * Spells text, mainly amateur radio callsigns, as phonetic words, producing one word or character
 * per input character separated by spaces. callsignToPhoneticSpelling handles the /P and /M
 * suffixes and delegates the rest to textToPhoneticSpelling.
 */
package ro.valnedor.sotaspotter.common;

import java.util.HashMap;
import java.util.Map;

class PhoneticSpelling {
    /**
     * Keys are single upper-case letters plus "/" and "-"; lower-case letters, digits and any
     * other characters are not found and pass through as themselves.
     */
    private static final Map<String, String> alphabet = new HashMap<String, String>() {{
        put("A", "Alfa");
        put("B", "Bravo");
        put("C", "Charlie");
        put("D", "Delta");
        put("E", "Echo");
        put("F", "Foxtrot");
        put("G", "Golf");
        put("H", "Hotel");
        put("I", "India");
        put("J", "Juliett");
        put("K", "Kilo");
        put("L", "Leemah");
        put("M", "Mike");
        put("N", "November");
        put("O", "Oscar");
        put("P", "Papa");
        put("Q", "Quebec");
        put("R", "Romeo");
        put("S", "Sierra");
        put("T", "Tango");
        put("U", "Uniform");
        put("V", "Victor");
        put("W", "Whiskey");
        put("X", "X-ray");
        put("Y", "Yankee");
        put("Z", "Zulu");

        put("/", "stroke");
        put("-", "dash");
    }};

    static String textToPhoneticSpelling(String text) {
        StringBuilder ps = new StringBuilder();

        for (int i = 0; i < text.length(); i++) {
            String l =  alphabet.get(String.valueOf(text.charAt(i)));
            if (l != null) {
                ps.append(l);
            }
            else {
                ps.append(text.charAt(i));
            }
            // Every character is followed by a space, so the result ends in one.
            ps.append(" ");
        }

        // A period passes through as " . ", so this joins its neighbours across it: "A.B" builds
        // "Alfa . Bravo " and returns "Alfa.Bravo ".
        return ps.toString().replace(" . ", ".");
    }

    static String callsignToPhoneticSpelling(String callsign) {
        // The two-character suffix is cut off, so its slash is not spoken as "stroke": "X/P"
        // becomes "X-ray portable ". Any other suffix is spelled normally, its slash as "stroke".
        if (callsign.endsWith("/P")) {
            String portableCallsign = callsign.substring(0, callsign.length() - 2);
            return textToPhoneticSpelling(portableCallsign) + "portable ";
        }
        else if (callsign.endsWith("/M")) {
            String mobileCallsign = callsign.substring(0, callsign.length() - 2);
            return textToPhoneticSpelling(mobileCallsign) + "mobile ";
        }
        else {
            return textToPhoneticSpelling(callsign);
        }
    }
}
