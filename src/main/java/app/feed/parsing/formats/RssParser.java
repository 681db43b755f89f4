package app.feed.parsing.formats;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads RSS 0.9x and 2.0 documents (root element rss).
 */
public class RssParser extends FeedParser {

    public RssParser(ApplicationContext context) {
        super(context);
    }

    @Override
    public boolean isRoot(XmlPullParser parser) {
        return parser.getName().equals("rss");
    }

    @Override
    public String itemElement() {
        return "item";
    }

    @Override
    public boolean readItemElement(XmlPullParser parser, FeedItem item) throws Exception {
        if (!"".equals(parser.getNamespace())) {
            return false;
        }
        switch (parser.getName()) {
            case "title":
                item.setTitle(readContent(parser));
                return true;
            case "link":
                item.setLink(readContent(parser));
                return true;
            case "guid":
                item.setGuid(readContent(parser));
                return true;
            case "pubDate":
                item.setPubDate(parseDate(readContent(parser)));
                return true;
            case "description":
                String text = readContent(parser);
                if (item.getDescription() == null) {
                    item.setDescription(text);
                }
                return true;
            case "enclosure":
                setEnclosure(item, parser.getAttributeValue(null, "url"), parser.getAttributeValue(null, "type"));
                return true;
            default:
                return false;
        }
    }
}
