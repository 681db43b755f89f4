package app.feed.parsing.formats;

import android.util.Xml;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.util.ErrorLogger;

/**
 * What the RSS, Atom and RDF parsers share: fetching the feed's link, the NoChange check against
 * the hash of the last document, and reading the elements of an item that the formats have in
 * common (content, Dublin Core, Media RSS and iTunes extensions).
 */
public abstract class FeedParser {

    public static final String NS_CONTENT = "http://purl.org/rss/1.0/modules/content/";
    public static final String NS_DC = "http://purl.org/dc/elements/1.1/";
    public static final String NS_MEDIA = "http://search.yahoo.com/mrss/";
    public static final String NS_ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
    public static final Pattern IMG_SRC = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    public ApplicationContext context;

    public FeedParser(ApplicationContext context) {
        this.context = context;
    }

    /** Whether the root element belongs to this parser's format. */
    public abstract boolean isRoot(XmlPullParser parser);

    /** The name of the element that holds one item. */
    public abstract String itemElement();

    /** Reads one child element of an item; false when the format leaves it to the shared rules. */
    public abstract boolean readItemElement(XmlPullParser parser, FeedItem item) throws Exception;

    public ParseResult parse(Feed feed) {
        byte[] document;
        List<FeedItem> items = new ArrayList<>();
        String title = null;
        try {
            document = fetch(feed.getLink());
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new ByteArrayInputStream(document), null);
            if (parser.nextTag() != XmlPullParser.START_TAG || !isRoot(parser)) {
                return new ParseResult(ParseResult.Status.Failed, null);
            }
            FeedItem item = null;
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    if (item == null && parser.getName().equals(itemElement())) {
                        item = new FeedItem();
                        String about = parser.getAttributeValue(RdfParser.NS_RDF, "about");
                        item.setGuid(about);
                    } else if (item != null) {
                        if (!readItemElement(parser, item)) {
                            readCommonElement(parser, item);
                        }
                    } else if (title == null && parser.getName().equals("title")) {
                        title = readContent(parser);
                    }
                } else if (event == XmlPullParser.END_TAG && item != null && parser.getName().equals(itemElement())) {
                    if (item.getImageLink() == null && item.getDescription() != null) {
                        Matcher m = IMG_SRC.matcher(item.getDescription());
                        if (m.find()) {
                            item.setImageLink(m.group(1));
                        }
                    }
                    items.add(item);
                    item = null;
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            return new ParseResult(ParseResult.Status.Failed, null);
        }
        String hash = hash(document);
        if (hash.equals(feed.getContentHash())) {
            return new ParseResult(ParseResult.Status.NoChange, feed);
        }
        feed.setContentHash(hash);
        feed.setFeedItems(items);
        if (feed.getTitle() == null) {
            feed.setTitle(title);
        }
        return new ParseResult(ParseResult.Status.Success, feed);
    }

    /** The extension elements RSS, Atom and RDF items share. */
    public void readCommonElement(XmlPullParser parser, FeedItem item) throws Exception {
        String ns = parser.getNamespace();
        String name = parser.getName();
        if (NS_CONTENT.equals(ns) && name.equals("encoded")) {
            item.setDescription(readContent(parser));
        } else if (NS_DC.equals(ns) && name.equals("date")) {
            item.setPubDate(parseDate(readContent(parser)));
        } else if (NS_MEDIA.equals(ns) && name.equals("thumbnail")) {
            setImage(item, parser.getAttributeValue(null, "url"));
        } else if (NS_MEDIA.equals(ns) && name.equals("content")) {
            String type = parser.getAttributeValue(null, "type");
            if ("image".equals(parser.getAttributeValue(null, "medium")) || (type != null && type.startsWith("image/"))) {
                setImage(item, parser.getAttributeValue(null, "url"));
            }
        } else if (NS_ITUNES.equals(ns) && name.equals("image")) {
            setImage(item, parser.getAttributeValue(null, "href"));
        } else if (NS_ITUNES.equals(ns) && name.equals("duration")) {
            item.setEnclosureDuration(parseDuration(readContent(parser)));
        }
    }

    /** An enclosure: images become the item's image, anything else its media. */
    public void setEnclosure(FeedItem item, String link, String type) {
        if (type != null && type.startsWith("image/")) {
            setImage(item, link);
        } else if (link != null && item.getEnclosureLink() == null) {
            item.setEnclosureLink(link);
            item.setEnclosureType(type);
        }
    }

    public void setImage(FeedItem item, String link) {
        if (link != null && item.getImageLink() == null) {
            item.setImageLink(link);
        }
    }

    /** The text inside the current element, nested markup kept as written, trimmed. */
    public static String readContent(XmlPullParser parser) throws Exception {
        StringBuilder text = new StringBuilder();
        int depth = parser.getDepth();
        int event;
        while (!((event = parser.nextToken()) == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT || event == XmlPullParser.ENTITY_REF) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.START_TAG) {
                text.append('<').append(parser.getName());
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    text.append(' ').append(parser.getAttributeName(i)).append("=\"").append(parser.getAttributeValue(i)).append('"');
                }
                text.append('>');
            } else if (event == XmlPullParser.END_TAG) {
                text.append("</").append(parser.getName()).append('>');
            } else if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return text.toString().trim();
    }

    /** RFC 822 dates (RSS) and ISO 8601 dates (Atom, Dublin Core); null when neither reads. */
    public static Date parseDate(String s) {
        if (s == null) {
            return null;
        }
        String iso = s.trim().replaceFirst("\\.\\d+", "").replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        String[][] tries = {
                {s.trim(), "EEE, d MMM yyyy HH:mm:ss Z"}, {s.trim(), "EEE, d MMM yyyy HH:mm:ss z"},
                {s.trim(), "d MMM yyyy HH:mm:ss Z"}, {s.trim(), "EEE, d MMM yyyy HH:mm Z"},
                {iso, "yyyy-MM-dd'T'HH:mm:ssZ"}, {iso, "yyyy-MM-dd'T'HH:mmZ"}, {iso, "yyyy-MM-dd"}};
        for (String[] t : tries) {
            ParsePosition position = new ParsePosition(0);
            Date date = new SimpleDateFormat(t[1], Locale.US).parse(t[0], position);
            if (date != null && position.getIndex() == t[0].length()) {
                return date;
            }
        }
        return null;
    }

    /** An iTunes duration (seconds, MM:SS or HH:MM:SS) in milliseconds; null when it does not read. */
    public static Integer parseDuration(String s) {
        try {
            int seconds = 0;
            for (String part : s.trim().split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
            return seconds * 1000;
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] fetch(String link) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + link);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    public static String hash(byte[] document) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(document)) {
                s.append(String.format("%02x", b));
            }
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
