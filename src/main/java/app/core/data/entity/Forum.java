package app.core.data.entity;

/**
 * One forum of a forum site, as the site's tree lists it flattened: parentId names the forum or
 * category it sits in.
 */
public class Forum {
	public String id;
	public String name;
	public String parentId;
	/** A category only groups forums and holds no topics of its own. */
	public boolean category;
	/** Set for a link forum, which opens this address instead of topics. */
	public String url;
	public boolean subscribed;
}
