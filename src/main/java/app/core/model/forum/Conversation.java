package app.core.model.forum;

import java.util.Date;
import java.util.HashMap;

/**
 * A private conversation in the conversation box.
 */
public class Conversation {
	public String id;
	public String title;
	public String authorId;
	/** Time of the last message. */
	public Date date;
	/** Each participant's data keyed by user id: "username" (bytes) and "icon_url". */
	public HashMap<String, Object> participants;
}
