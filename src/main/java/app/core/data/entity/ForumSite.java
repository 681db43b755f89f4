package app.core.data.entity;

import java.util.List;
import java.util.Properties;

/**
 * A forum module's site: its server address, its forum tree, its downloaded config and the
 * signed-in user's session.
 */
public class ForumSite {
	public long moduleId;
	/** The XML-RPC endpoint, from the module's JSON data. */
	public String url;
	public List<Forum> forums;
	public Properties config;
	/** The session the server gave at sign-in; null while signed out. */
	public String token;

	public boolean supportsSearch() {
		return config != null && Boolean.parseBoolean(config.getProperty("search"));
	}

	public boolean supportsSubscription() {
		return config != null && Boolean.parseBoolean(config.getProperty("subscription"));
	}

	public boolean isLoggedIn() {
		return token != null;
	}
}
