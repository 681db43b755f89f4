package app.feed.parsing.formats;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads RSS 1.0 documents (root element rdf:RDF, items in the RSS 1.0 namespace).
 */
public class RdfParser extends FeedParser {

    public static final String NS_RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    public static final String NS_RSS1 = "http://purl.org/rss/1.0/";

    public RdfParser(ApplicationContext context) {
        super(context);
    }

    @Override
    public boolean isRoot(XmlPullParser parser) {
        return parser.getName().equals("RDF") && NS_RDF.equals(parser.getNamespace());
    }

    @Override
    public String itemElement() {
        return "item";
    }

    @Override
    public boolean readItemElement(XmlPullParser parser, FeedItem item) throws Exception {
        if (!NS_RSS1.equals(parser.getNamespace())) {
            return false;
        }
        switch (parser.getName()) {
            case "title":
                item.setTitle(readContent(parser));
                return true;
            case "link":
                item.setLink(readContent(parser));
                return true;
            case "description":
                String text = readContent(parser);
                if (item.getDescription() == null) {
                    item.setDescription(text);
                }
                return true;
            default:
                return false;
        }
    }
}
