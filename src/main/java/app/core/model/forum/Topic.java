package app.core.model.forum;

import java.util.Date;

/**
 * A topic of a forum, as its topic list and the search results show it.
 */
public class Topic {
	public String id;
	public String title;
	public String authorName;
	public Date date;
}
