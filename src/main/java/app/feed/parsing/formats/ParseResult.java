package app.feed.parsing.formats;

import com.appyet.data.Feed;

/**
 * What a parser made of a feed's document: Success with the feed and its items, NoChange when the
 * document is the same as at the last successful parse, Failed when it is not the parser's format
 * or could not be fetched.
 */
public class ParseResult {

    public enum Status {
        Success,
        Failed,
        NoChange
    }

    public Status status;
    public Feed feed;

    public ParseResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() {
        return status;
    }

    public Feed getFeed() {
        return feed;
    }
}
