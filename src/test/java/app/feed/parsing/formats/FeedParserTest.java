/*
 * Tests that the RSS, Atom and RDF parsers each turn a served document into a Feed with items, and
 * that each one rejects the other formats. setUp registers the three sample documents with a
 * FeedFiles instance by path, and tearDown stops it after every test. The parse helper points a
 * fresh Feed at one of those paths and hands it to a parser. The ParseResult status is checked
 * first, then the Feed's title and the fields of its items. The last test shows that a repeat
 * parse of an unchanged document returns NoChange.
 */
package app.feed.parsing.formats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedFiles;
import com.appyet.data.FeedItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {

    /**
     * The first item fills every field that is checked. The second item has only a title, yet it
     * still counts, so the feed has two items. The CDATA description holds the img tag that the
     * image link comes from.
     */
    static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
            + "<channel><title>Cast</title><item><title>One</title><link>/a/1</link><guid>g1</guid>"
            + "<pubDate>Mon, 14 Dec 2026 08:30:00 +0000</pubDate>"
            + "<description><![CDATA[<p>Hi <img src=\"http://x/i.png\"> there</p>]]></description>"
            + "<enclosure url=\"http://x/e.mp3\" length=\"9\" type=\"audio/mpeg\"/><itunes:duration>1:02:03</itunes:duration>"
            + "</item><item><title>Two</title></item></channel></rss>";
    /**
     * The entry has a self link, a link with no rel and an enclosure link, so the test can see
     * which one becomes the item link. It also has both a summary and xhtml content, so it can see
     * which one becomes the description.
     */
    static final String ATOM = "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Log</title>"
            + "<entry><title type=\"html\">A &amp; B</title><id>urn:1</id><link rel=\"self\" href=\"http://x/self\"/>"
            + "<link href=\"http://x/a\"/><link rel=\"enclosure\" href=\"http://x/e.ogg\" type=\"audio/ogg\"/>"
            + "<updated>2026-12-17T06:40:00.5+01:00</updated><summary>short</summary>"
            + "<content type=\"xhtml\"><div xmlns=\"http://www.w3.org/1999/xhtml\">long <b>text</b></div></content></entry></feed>";
    /**
     * RDF items sit beside the channel instead of inside it. Their identity comes from rdf:about,
     * and their date comes from the dc namespace.
     */
    static final String RDF = "<?xml version=\"1.0\"?><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
            + " xmlns=\"http://purl.org/rss/1.0/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
            + "<channel rdf:about=\"http://x/\"><title>Notes</title></channel>"
            + "<item rdf:about=\"http://x/n1\"><title>Note</title><link>http://x/n1</link><description>d</description>"
            + "<dc:date>2026-12-12T10:00:00Z</dc:date></item></rdf:RDF>";

    ApplicationContext app;
    FeedFiles server;

    @Before
    public void setUp() throws Exception {
        // The cast assumes the Robolectric application is this app's ApplicationContext, which the
        // parsers need in their constructors.
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        server = new FeedFiles();
        server.files.put("/f.rss", RSS);
        server.files.put("/f.atom", ATOM);
        server.files.put("/f.rdf", RDF);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each call uses a new Feed, so no state from an earlier parse carries over.
     */
    ParseResult parse(FeedParser parser, String path) {
        Feed feed = new Feed();
        feed.setLink(server.url(path));
        return parser.parse(feed);
    }

    @Test
    public void rssReadsItemsWithImageAndEnclosure() {
        ParseResult result = parse(new RssParser(app), "/f.rss");
        assertEquals(ParseResult.Status.Success, result.getStatus());
        assertEquals("Cast", result.getFeed().getTitle());
        // The count is 2 because the title-only item "Two" is kept.
        assertEquals(2, result.getFeed().getFeedItems().size());
        FeedItem item = result.getFeed().getFeedItems().get(0);
        assertEquals("One", item.getTitle());
        // The relative link is expected exactly as written, so the parser does not resolve it
        // against the feed URL.
        assertEquals("/a/1", item.getLink());
        assertEquals("g1", item.getGuid());
        // The expected value is the pubDate's instant in epoch milliseconds, with the +0000 offset
        // applied.
        assertEquals(1797237000000L, item.getPubDate().getTime());
        assertEquals("<p>Hi <img src=\"http://x/i.png\"> there</p>", item.getDescription());
        // The image link is the src of the img tag inside the HTML description.
        assertEquals("http://x/i.png", item.getImageLink());
        assertEquals("http://x/e.mp3", item.getEnclosureLink());
        assertEquals("audio/mpeg", item.getEnclosureType());
        // The itunes:duration 1:02:03 is read as hours, minutes and seconds: 3600 + 120 + 3 = 3723
        // s, which is 3723000 ms.
        assertEquals(Integer.valueOf(3723000), item.getEnclosureDuration());
    }

    @Test
    public void atomReadsAlternateLinkEnclosureDateAndContent() {
        ParseResult result = parse(new AtomParser(app), "/f.atom");
        assertEquals(ParseResult.Status.Success, result.getStatus());
        FeedItem item = result.getFeed().getFeedItems().get(0);
        assertEquals("A & B", item.getTitle());
        assertEquals("urn:1", item.getGuid());
        // The self link is skipped, and the link with no rel is taken as the item link.
        assertEquals("http://x/a", item.getLink());
        assertEquals("http://x/e.ogg", item.getEnclosureLink());
        // The +01:00 offset is subtracted, and the .5 fractional second is dropped, since the
        // expected value ends in whole seconds.
        assertEquals(1797486000000L, item.getPubDate().getTime());
        // The xhtml content wins over the summary, and its div is expected without the xmlns
        // attribute.
        assertEquals("<div>long <b>text</b></div>", item.getDescription());
    }

    @Test
    public void rdfReadsItems() {
        ParseResult result = parse(new RdfParser(app), "/f.rdf");
        assertEquals(ParseResult.Status.Success, result.getStatus());
        assertEquals("Notes", result.getFeed().getTitle());
        FeedItem item = result.getFeed().getFeedItems().get(0);
        // With no guid element, the guid comes from the item's rdf:about.
        assertEquals("http://x/n1", item.getGuid());
        assertEquals("Note", item.getTitle());
        assertEquals(1797069600000L, item.getPubDate().getTime());
        assertNull(item.getEnclosureLink());
    }

    @Test
    public void eachParserFailsOnOtherFormatsAndOnUnreachableLinks() {
        // Row i lists the two documents that are in the wrong format for parsers[i], so the
        // pairing depends on the order of the parsers array.
        String[][] wrong = {{"/f.atom", "/f.rdf"}, {"/f.rss", "/f.rdf"}, {"/f.rss", "/f.atom"}};
        FeedParser[] parsers = {new RssParser(app), new AtomParser(app), new RdfParser(app)};
        server.files.put("/html", "<html><body>not a feed</body></html>");
        for (int i = 0; i < parsers.length; i++) {
            // Besides the wrong formats, each parser must also fail on an HTML page and on a path
            // that was never registered.
            for (String path : new String[] {wrong[i][0], wrong[i][1], "/html", "/missing"}) {
                ParseResult result = parse(parsers[i], path);
                assertEquals(path, ParseResult.Status.Failed, result.getStatus());
            }
        }
    }

    @Test
    public void sameDocumentAsLastParseIsNoChange() {
        Feed feed = new Feed();
        feed.setLink(server.url("/f.rss"));
        assertEquals(ParseResult.Status.Success, new RssParser(app).parse(feed).getStatus());
        // A new RssParser is used for every call, so what marks the document as unchanged is not
        // kept inside a parser instance; it is carried by the same Feed object or the application.
        assertEquals(ParseResult.Status.NoChange, new RssParser(app).parse(feed).getStatus());
        // Once the served text changes, the next parse returns Success again and shows the new
        // item title.
        server.files.put("/f.rss", RSS.replace("Two", "Three"));
        ParseResult result = new RssParser(app).parse(feed);
        assertEquals(ParseResult.Status.Success, result.getStatus());
        assertEquals("Three", result.getFeed().getFeedItems().get(1).getTitle());
    }
}
