package app.feed.parsing.formats;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads Atom 1.0 documents (root element feed in the Atom namespace).
 */
public class AtomParser extends FeedParser {

    public static final String NS_ATOM = "http://www.w3.org/2005/Atom";

    public AtomParser(ApplicationContext context) {
        super(context);
    }

    @Override
    public boolean isRoot(XmlPullParser parser) {
        return parser.getName().equals("feed") && NS_ATOM.equals(parser.getNamespace());
    }

    @Override
    public String itemElement() {
        return "entry";
    }

    @Override
    public boolean readItemElement(XmlPullParser parser, FeedItem item) throws Exception {
        if (!NS_ATOM.equals(parser.getNamespace())) {
            return false;
        }
        switch (parser.getName()) {
            case "title":
                item.setTitle(readContent(parser));
                return true;
            case "id":
                item.setGuid(readContent(parser));
                return true;
            case "link":
                String rel = parser.getAttributeValue(null, "rel");
                String href = parser.getAttributeValue(null, "href");
                if (rel == null || rel.equals("alternate")) {
                    if (item.getLink() == null) {
                        item.setLink(href);
                    }
                } else if (rel.equals("enclosure")) {
                    setEnclosure(item, href, parser.getAttributeValue(null, "type"));
                }
                return true;
            case "published":
                item.setPubDate(parseDate(readContent(parser)));
                return true;
            case "updated":
                String updated = readContent(parser);
                if (item.getPubDate() == null) {
                    item.setPubDate(parseDate(updated));
                }
                return true;
            case "content":
                item.setDescription(readContent(parser));
                return true;
            case "summary":
                String summary = readContent(parser);
                if (item.getDescription() == null) {
                    item.setDescription(summary);
                }
                return true;
            default:
                return false;
        }
    }
}
