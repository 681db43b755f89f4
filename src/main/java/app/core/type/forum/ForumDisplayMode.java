package app.core.type.forum;

/**
 * How a forum's topic list was reached.
 */
public enum ForumDisplayMode {
	Browse
}
