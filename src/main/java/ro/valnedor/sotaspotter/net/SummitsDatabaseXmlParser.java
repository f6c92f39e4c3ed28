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

/**
 * Parses XML feeds from summits database file.
 * Given an InputStream representation of a feed, it returns a List of entries,
 * where each list element represents a single entry (item) in the XML feed.
 */
public class SummitsDatabaseXmlParser {

  private static final String TAG = "SummitsDatabaseXmlParser";

  /**
   * A null namespace lets require() match any namespace, because namespace processing is turned
   * off below.
   */
  private static final String ns = null;

  private static final int TAG_VERSION = 1;
  private static final int TAG_DATE = 2;
  private static final int TAG_COUNT = 3;
  private static final int TAG_URL = 4;

  /**
   * Version assumed when none is stored in preferences. A feed is parsed only if its version is
   * above the stored version, or above this one.
   */
  private static final int DEFAULT_SUMMITS_DB_VERSION = 11;

  /**
   * This class represents a single entry (post) in the XML feed.
   */
  public static class Item {
    /**
     * iVersion and iCount are the numeric forms of version and count. If either fails to parse,
     * both end up as 0.
     */
    public int iVersion;
    public String version;
    public final String date;
    final String count;
    public long iCount;
    public final String url;

    Item(final Context context,
         final String version, final String date, final String count,
         final String url) {
      this.version = version;
      this.date = date;
      this.count = count;
      this.url = url;

      try {
        iVersion = Integer.parseInt(version);
        iCount = Long.parseLong(count);
      } catch (NumberFormatException e) {
        Utils.LogE(context, TAG, "Number format exception: " + e.getMessage());
        iVersion = 0;
        iCount = 0;
      }
    }
  }

  /**
   * The stream is always closed, even when parsing throws. A null encoding lets the parser detect
   * it, and nextTag() moves to the root start tag.
   */
  public List<Item> parse(final Context context, final InputStream in)
      throws XmlPullParserException, IOException, ParseException {
    try {
      XmlPullParser parser = Xml.newPullParser();
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
      parser.setInput(in, null);
      parser.nextTag();
      return readFeed(context, parser);
    } finally {
      in.close();
    }
  }

  /**
   * Parse the feed of the XML document.
   */
  private List<Item> readFeed(final Context context,
                              final XmlPullParser parser)
      throws XmlPullParserException, IOException, ParseException {

    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);

    List<Item> entries = new ArrayList<Item>();
    String version = "";
    String date = "";
    String count = "";
    String url = "";
    int currentFeedVersion;
    int storedDbVersion = 0;

    // The root element must be <Summits>; anything else throws XmlPullParserException.
    parser.require(XmlPullParser.START_TAG, ns, "Summits");

    // Stops at the first END_TAG seen here, which is </Summits>. Each child element is consumed up
    // to its own end tag by readTag() or skip().
    while (parser.next() != XmlPullParser.END_TAG) {

      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }

      // Starts by looking for the xml tag
      switch (parser.getName()) {
        case "Version":
          version = readTag(parser, TAG_VERSION);

          // We compare the current feed version with the saved version
          // in preferences. If the feed version is not newer, we exit
          // the parsing process.

          currentFeedVersion = 0;

          // Get current summits database version
          // from settings (preferences)
          try {
            // ClassCastException is thrown if summits_db_version is stored with a non-int type.
            storedDbVersion = p.getInt("summits_db_version",
                DEFAULT_SUMMITS_DB_VERSION);

            currentFeedVersion = Integer.parseInt(version);
          } catch (NumberFormatException e) {
            Utils.LogE(context, TAG, "Number format exception: " +
                e.getMessage());
          } catch (ClassCastException e) {
            Utils.LogE(context, TAG, "Class cast exception: " + e.getMessage());
          }

          // An unparsable version leaves currentFeedVersion at 0, so the feed is treated as not
          // newer. Example: stored 11 and feed 11 returns the list as built so far; feed 12
          // continues.
          if (currentFeedVersion <= storedDbVersion) {
            return entries;
          }
          break;
        case "Date":
          date = readTag(parser, TAG_DATE);
          break;
        case "Count":
          count = readTag(parser, TAG_COUNT);
          break;
        case "Url":
          url = readTag(parser, TAG_URL);
          break;
        default:
          skip(parser);
          break;
      }

      // readText() returns null for an element without text, so both the null and the empty checks
      // are needed. Each new Item is inserted at the front of the list.
      if (version != null && date != null && count != null && url != null &&
          !version.isEmpty() && !date.isEmpty() && !count.isEmpty() &&
          !url.isEmpty()) {
        entries.add(0, new Item(context, version, date, count, url));
      }
    }

    return entries;
  }

  /**
   * Reads an attribute or tag.
   */
  private String readTag(XmlPullParser parser, final int type)
      throws IOException, XmlPullParserException {

    switch (type) {
      case TAG_VERSION:
        return readBasicTag(parser, "Version");
      case TAG_DATE:
        return readBasicTag(parser, "Date");
      case TAG_COUNT:
        return readBasicTag(parser, "Count");
      case TAG_URL:
        return readBasicTag(parser, "Url");
      default:
        throw new IllegalArgumentException("Unknown tag type: " + type);
    }
  }

  /**
   * The two require() calls leave the parser on this element's end tag, so the loop's next() moves
   * on to the following sibling.
   */
  private String readBasicTag(XmlPullParser parser, final String tagName)
      throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, ns, tagName);
    String tag = readText(parser);
    parser.require(XmlPullParser.END_TAG, ns, tagName);
    return tag;
  }

  /**
   * Reads the text of the tag.
   */
  private String readText(final XmlPullParser parser)
      throws IOException, XmlPullParserException {
    String result = null;
    // For an empty element, next() returns END_TAG. The method then returns null and leaves the
    // parser on that end tag.
    if (parser.next() == XmlPullParser.TEXT) {
      result = parser.getText();
      parser.nextTag();
    }
    return result;
  }

  /**
   * If the parser encounters a "feed" tag we don't care about, it skips it.
   */
  private void skip(XmlPullParser parser)
      throws XmlPullParserException, IOException {
    // Must start on a START_TAG. Depth counts nesting, e.g. <a><b/></a> gives 1, 2, 1, 0, and the
    // method ends on </a>.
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
