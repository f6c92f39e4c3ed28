/*
 * Reads an XML list of SMS gateways from a stream into Item objects and tracks the list's version
 * in the default shared preferences. parse sets up a pull parser and hands off to readFeed, which
 * walks the children of the Gateways root. Each Gateway goes through readGateway, a Version
 * element is compared with the stored version, and any other element is skipped along with its
 * whole subtree. Leaf elements are read by readTag, readBasicTag and readText, which leave the
 * parser on the element's end tag so the enclosing loops stay in step. When the feed's version is
 * higher than the stored one, the new number is saved and a marker item is placed first in the
 * result.
 */
package ro.valnedor.sotaspotter.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ParseException;
import android.preference.PreferenceManager;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ro.valnedor.sotaspotter.common.Utils;

public class SmsGatewaysXmlParser {

    private static final String TAG = "SmsGatewaysXmlParser";

    /**
     * Source of the default shared preferences that readFeed reads and writes, and the context
     * passed to every log call.
     */
    private final Context context;

    public SmsGatewaysXmlParser(Context context) {
        this.context = context;
    }

    /**
     * Read-only record of one gateway; any field whose element is missing or empty stays null. Its
     * constructor is package-private, so outside code gets Items only from this parser.
     */
    public static class Item {
        public final String name;
        public final String number;
        public final String country;
        public final String carrier;
        public final String info;
        public final String url;
        public final String format;

        Item(String name, String number, String country, String carrier, String info, String url, String format) {
            this.name = name;
            this.number = number;
            this.country = country;
            this.carrier = carrier;
            this.info = info;
            this.url = url;
            this.format = format;
        }
    }

    /**
     * Namespace processing is turned off in parse, so element names are matched with a null
     * namespace.
     */
    private static final String ns = null;
    
    /**
     * Selectors for readTag, each mapped to one element name; they are internal codes, not values
     * taken from the XML.
     */
    private static final int TAG_VERSION    = 1;
    private static final int TAG_NAME       = 2;
    private static final int TAG_NUMBER     = 3;
    private static final int TAG_COUNTRY    = 4;
    private static final int TAG_CARRIER    = 5;
    private static final int TAG_INFO       = 6;
    private static final int TAG_URL        = 7;
    private static final int TAG_FORMAT     = 8;

    /**
     * The stream is closed in the finally block whether parsing succeeds or throws, so the caller
     * must not reuse it. nextTag moves past the prolog and any whitespace to the root start tag,
     * which readFeed then requires to be Gateways.
     */
    public List<Item> parse(InputStream inputStream)
            throws XmlPullParserException, IOException, ParseException {

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputStream, null);
            parser.nextTag();
            return readFeed(parser);
        } finally {
            inputStream.close();
        }
    }

    private List<Item> readFeed(XmlPullParser parser)
            throws XmlPullParserException, IOException, ParseException {

        int currentSMSGatewayListVersion = 0;
        int newSMSGatewayListVersion = 0;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        List<Item> items = new ArrayList<>();
        // Throws XmlPullParserException unless the root is Gateways. The loop ends at the root's
        // end tag, because each child start tag is consumed up to its own end tag by readGateway,
        // readTag or skip.
        parser.require(XmlPullParser.START_TAG, ns, "Gateways");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            switch (parser.getName()) {
                case "Gateway":
                   items.add(readGateway(parser));
                   break;
                case "Version":
                    // Reset for each Version element so that a value from an earlier one cannot
                    // carry over. Empty text makes parseInt throw NumberFormatException, as does
                    // any non-numeric text; the error is logged and the new value stays 0, so with
                    // the default stored value of 0 nothing is updated.
                    newSMSGatewayListVersion = 0;
                    String theVersion = readTag(parser, TAG_VERSION);
                    try {
                        currentSMSGatewayListVersion = sharedPreferences.getInt("sms_gateways_list_version", 0);
                        newSMSGatewayListVersion = Integer.parseInt(theVersion);
                    } catch (NumberFormatException e) {
                        Utils.LogE(context, TAG, "Number format exception: " + e.getMessage());
                    } catch (ClassCastException e) {
                        Utils.LogE(context, TAG, "Class cast exception: " + e.getMessage());
                    }
                    // Example: stored 3 and feed 5 saves 5 and adds the marker, while a feed value
                    // of 3 or lower changes nothing. The marker goes to index 0 even when Gateway
                    // items were read before the Version element, so callers always find it first.
                    if (newSMSGatewayListVersion > currentSMSGatewayListVersion) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("sms_gateways_list_version", newSMSGatewayListVersion);
                        editor.apply();
                        // Marker item at the head of the list signalling a newer gateway list
                        items.add(0, new Item("listupdate", null, null, null, null, null, null));
                    }
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
        return items;
    }

    /**
     * Collects the known child elements of one Gateway in any order. A repeated child overwrites
     * the earlier value, and unknown children are skipped.
     */
    private Item readGateway(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {
        parser.require(XmlPullParser.START_TAG, ns, "Gateway");
        String name = null;
        String number = null;
        String country = null;
        String carrier = null;
        String info = null;
        String url = null;
        String format = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "Name":
                    name = readTag(parser, TAG_NAME);
                    break;
                case "Number":
                    number = readTag(parser, TAG_NUMBER);
                    break;
                case "Country":
                    country = readTag(parser, TAG_COUNTRY);
                    break;
                case "Carrier":
                    carrier = readTag(parser, TAG_CARRIER);
                    break;
                case "Info":
                    info = readTag(parser, TAG_INFO);
                    break;
                case "Url":
                    url = readTag(parser, TAG_URL);
                    break;
                case "Format":
                    format = readTag(parser, TAG_FORMAT);
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
        return new Item(name, number, country, carrier, info, url, format);
    }

    /**
     * Maps a selector to the element name it expects. readBasicTag then requires that name, so
     * passing the wrong selector for the current element throws, and an unknown selector throws
     * IllegalArgumentException.
     */
    private String readTag(XmlPullParser parser, int tagType) throws IOException, XmlPullParserException {
        switch (tagType) {
            case TAG_VERSION:
                return readBasicTag(parser, "Version");
            case TAG_NAME:
                return readBasicTag(parser, "Name");
            case TAG_NUMBER:
                return readBasicTag(parser, "Number");
            case TAG_COUNTRY:
                return readBasicTag(parser, "Country");
            case TAG_CARRIER:
                return readBasicTag(parser, "Carrier");
            case TAG_INFO:
                return readBasicTag(parser, "Info");
            case TAG_URL:
                return readBasicTag(parser, "Url");
            case TAG_FORMAT:
                return readBasicTag(parser, "Format");
            default:
                throw new IllegalArgumentException("Unknown tag type: " + tagType);
        }
    }

    private String readBasicTag(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, tag);
        String text = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, tag);
        return text;
    }

    /**
     * Returns null when the element has no text, as in <Info/>, and the parser is then already on
     * the end tag. When there is text, nextTag moves on to the end tag so that readBasicTag's
     * second require holds.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = null;
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }
    
    /**
     * Consumes the current element and all its descendants by counting depth. For <A><B/></A>
     * starting at A, B's start makes the depth 2, B's end 1 and A's end 0, which leaves the parser
     * on A's end tag.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
