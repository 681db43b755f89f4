package app.core.model.forum;

import java.util.List;

/**
 * One page of the conversation box.
 */
public class ConversationList {
	public List<Conversation> conversations;
}
