package app.core.model.forum;

import java.util.Date;

/**
 * One message of a conversation.
 */
public class Message {
	public String authorName;
	public String content;
	public Date date;
}
