/*
 * The forum client keeps one ForumSite per module id, created on first use by getForumSite, and
 * every server method goes through call, which fills in the site's URL from the module's JSON on
 * first contact. Forum trees and first pages of topics are cached per module until cleared, while
 * searches and private conversations always go to the server. The config file must be saved with
 * downloadConfig before loadConfig can read it. Server replies are loosely typed maps and arrays
 * that each reader casts to the shape it expects.
 */
package com.appyet.manager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import app.core.api.ApiResponse;
import app.core.data.entity.Forum;
import app.core.data.entity.ForumSite;
import app.core.model.forum.Conversation;
import app.core.model.forum.ConversationList;
import app.core.model.forum.Message;
import app.core.model.forum.Topic;

/**
 * The forum client: talks XML-RPC to each forum module's server, caching the forum tree and the
 * topic lists per module. User names travel as base64 (bytes), other text as strings.
 */
public class ForumManager {

    /** How many topics a forum's list and a search ask for. */
    public static final int TOPIC_PAGE_SIZE = 50;

    public ApplicationContext context;
    /**
     * Keyed by module id; the same site object is shared by every method, so its url, token,
     * config and forums persist across calls.
     */
    public Hashtable<Long, ForumSite> forumSites = new Hashtable<>();
    /**
     * Flattened forum list per module id; clearForumCache drops the list so the next loadForums
     * fetches it again.
     */
    public Hashtable<Long, List<Forum>> forumCache = new Hashtable<>();
    /**
     * Module id to forum id to that forum's first topic page; only getTopics fills it.
     */
    public Hashtable<Long, Hashtable<String, List<Topic>>> topicCache = new Hashtable<>();
    /**
     * One flag for all modules, set only after a download has been fully written.
     */
    public boolean configDownloaded = false;

    public ForumManager(ApplicationContext context) {
        this.context = context;
    }

    /**
     * Never returns null: an unknown module id gets a fresh site holding just its module id.
     */
    public ForumSite getForumSite(long moduleId) {
        ForumSite site = forumSites.get(moduleId);
        if (site == null) {
            site = new ForumSite();
            site.moduleId = moduleId;
            forumSites.put(moduleId, site);
        }
        return site;
    }

    /**
     * Linear search of the flattened list; null when the forums have not been loaded yet or no
     * forum has that id.
     */
    public Forum getForum(long moduleId, String forumId) {
        List<Forum> forums = getForumSite(moduleId).forums;
        if (forums != null) {
            for (Forum forum : forums) {
                if (forum.id.equals(forumId)) {
                    return forum;
                }
            }
        }
        return null;
    }

    /** Reads the site's server address from its module's JSON data. */
    public void loadForumSite(long moduleId) {
        Module module = context.moduleManager.getModule(moduleId);
        // The module's JSON must be an object holding a string Url.
        getForumSite(moduleId).url = new Gson().fromJson(module.getJsonData(), JsonObject.class).get("Url").getAsString();
    }

    public boolean isConfigDownloaded() {
        return configDownloaded;
    }

    /** Saves the file at url to storageLocation. */
    public void downloadConfig(String url, String storageLocation) throws IOException {
        File file = new File(storageLocation);
        // Creates the directory the storage path names, as the saved file's folder may not exist
        // yet.
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which stops the loop; each chunk is
            // written with its actual length.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        configDownloaded = true;
    }

    public void loadConfig(long moduleId) throws IOException {
        ForumSite site = getForumSite(moduleId);
        Properties config = new Properties();
        // Reads the file downloadConfig saved at the same location; without it this throws
        // FileNotFoundException, an IOException.
        try (InputStream in = new FileInputStream(context.forumConfigHelper.getConfigStorageLocation(site))) {
            config.load(in);
        }
        // Assigned only after a successful load, so a failed read leaves the previous config in
        // place.
        site.config = config;
    }

    /** Puts the forum tree on the site, flattened, from the cache or else from the server. */
    public void loadForums(long moduleId) throws IOException, XmlRpcException {
        ForumSite site = getForumSite(moduleId);
        List<Forum> forums = forumCache.get(moduleId);
        if (forums == null) {
            forums = new ArrayList<>();
            // The reply to get_forum is an array of root nodes, each possibly holding a child
            // array.
            addForums(forums, (Object[]) call(site, "get_forum"));
            forumCache.put(moduleId, forums);
        }
        site.forums = forums;
    }

    /**
     * Depth-first, with each parent added before its children: a root A with child B, followed by
     * root C, gives [A, B, C]; parentId keeps the tree recoverable from the flat list.
     */
    public void addForums(List<Forum> forums, Object[] nodes) {
        for (Object o : nodes) {
            Map<String, Object> node = (Map<String, Object>) o;
            Forum forum = new Forum();
            forum.id = (String) node.get("forum_id");
            forum.name = (String) node.get("forum_name");
            forum.parentId = (String) node.get("parent_id");
            // Boolean.TRUE.equals makes a missing or false flag read as false.
            forum.category = Boolean.TRUE.equals(node.get("sub_only"));
            forum.url = (String) node.get("url");
            forum.subscribed = Boolean.TRUE.equals(node.get("is_subscribed"));
            forums.add(forum);
            if (node.containsKey("child")) {
                addForums(forums, (Object[]) node.get("child"));
            }
        }
    }

    public void clearForumCache(long moduleId) {
        forumCache.remove(moduleId);
    }

    public void clearTopicCache(long moduleId) {
        topicCache.remove(moduleId);
    }

    /** The first page of a forum's topics, from the cache or else from the server. */
    public List<Topic> getTopics(long moduleId, String forumId) throws IOException, XmlRpcException {
        Hashtable<String, List<Topic>> topics = topicCache.get(moduleId);
        if (topics == null) {
            topics = new Hashtable<>();
            // The per-module table is stored before the server call, so it stays even when the
            // call throws; the topic list itself is cached only on success.
            topicCache.put(moduleId, topics);
        }
        List<Topic> list = topics.get(forumId);
        if (list == null) {
            // The range is inclusive, start 0 to end 49, so TOPIC_PAGE_SIZE topics are asked for.
            list = toTopics(call(getForumSite(moduleId), "get_topic", forumId, 0, TOPIC_PAGE_SIZE - 1));
            topics.put(forumId, list);
        }
        return list;
    }

    public List<Topic> searchTopics(long moduleId, String query) throws IOException, XmlRpcException {
        return toTopics(call(getForumSite(moduleId), "search_topic", query, 0, TOPIC_PAGE_SIZE - 1));
    }

    public List<Topic> toTopics(Object response) {
        List<Topic> topics = new ArrayList<>();
        for (Object o : (Object[]) ((Map<String, Object>) response).get("topics")) {
            Map<String, Object> item = (Map<String, Object>) o;
            Topic topic = new Topic();
            topic.id = (String) item.get("topic_id");
            topic.title = (String) item.get("topic_title");
            // User names come back as byte arrays and are decoded as UTF-8.
            topic.authorName = new String((byte[]) item.get("topic_author_name"), StandardCharsets.UTF_8);
            topic.date = (Date) item.get("post_time");
            topics.add(topic);
        }
        return topics;
    }

    /** Signs in; on success the site keeps the session. */
    public ApiResponse.Result<Boolean> signIn(long moduleId, String username, String password) throws IOException, XmlRpcException {
        ForumSite site = getForumSite(moduleId);
        // Name and password are sent as bytes, which XML-RPC carries as base64.
        Map<String, Object> response = (Map<String, Object>) call(site, "login", bytes(username), bytes(password));
        ApiResponse.Result<Boolean> result = toResult(response);
        if (result.success) {
            // The token is kept only on success, and later conversation calls send it via token().
            site.token = (String) response.get("token");
        }
        result.data = result.success;
        return result;
    }

    /** Page page (from 0) of the signed-in user's conversations, newest first. */
    public ApiResponse.Result<ConversationList> getConversations(long moduleId, int page, int pageSize) throws IOException, XmlRpcException {
        ForumSite site = getForumSite(moduleId);
        // Start and end indexes are inclusive: page 2 with pageSize 20 asks for 40 through 59.
        Map<String, Object> response = (Map<String, Object>) call(site, "get_conversations", token(site), page * pageSize, (page + 1) * pageSize - 1);
        ApiResponse.Result<ConversationList> result = toResult(response);
        if (result.success) {
            result.data = new ConversationList();
            result.data.conversations = new ArrayList<>();
            for (Object o : (Object[]) response.get("list")) {
                Map<String, Object> item = (Map<String, Object>) o;
                Conversation conversation = new Conversation();
                conversation.id = (String) item.get("conv_id");
                conversation.title = (String) item.get("conv_subject");
                conversation.authorId = (String) item.get("msg_author_id");
                conversation.date = (Date) item.get("last_reply_time");
                // Kept as the server's map, without converting its entries.
                conversation.participants = (HashMap<String, Object>) item.get("participants");
                result.data.conversations.add(conversation);
            }
        }
        return result;
    }

    /** The messages of one conversation, oldest first. */
    public ApiResponse.Result<List<Message>> getConversation(long moduleId, String conversationId) throws IOException, XmlRpcException {
        ForumSite site = getForumSite(moduleId);
        Map<String, Object> response = (Map<String, Object>) call(site, "get_conversation", token(site), conversationId);
        ApiResponse.Result<List<Message>> result = toResult(response);
        if (result.success) {
            result.data = new ArrayList<>();
            // Messages keep the order of the server's list.
            for (Object o : (Object[]) response.get("list")) {
                Map<String, Object> item = (Map<String, Object>) o;
                Message message = new Message();
                message.authorName = new String((byte[]) item.get("msg_author_name"), StandardCharsets.UTF_8);
                message.content = (String) item.get("msg_content");
                message.date = (Date) item.get("post_time");
                result.data.add(message);
            }
        }
        return result;
    }

    /** Starts a conversation with the named users; its data is the new conversation's id. */
    public ApiResponse.Result<String> newConversation(long moduleId, List<String> recipients, String subject, String body) throws IOException, XmlRpcException {
        ForumSite site = getForumSite(moduleId);
        Object[] names = new Object[recipients.size()];
        for (int i = 0; i < names.length; i++) {
            // Each recipient name goes as bytes, like the user names the server sends back.
            names[i] = bytes(recipients.get(i));
        }
        Map<String, Object> response = (Map<String, Object>) call(site, "new_conversation", token(site), names, subject, body);
        ApiResponse.Result<String> result = toResult(response);
        // Read whether or not the call succeeded; null when the reply has no conv_id.
        result.data = (String) response.get("conv_id");
        return result;
    }

    /**
     * A missing or non-true result gives success false; data is left unset for the caller to fill.
     */
    public <T> ApiResponse.Result<T> toResult(Map<String, Object> response) {
        ApiResponse.Result<T> result = new ApiResponse.Result<>();
        result.success = Boolean.TRUE.equals(response.get("result"));
        result.message = (String) response.get("result_text");
        return result;
    }

    public static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** XML-RPC has no null: a signed-out user sends an empty session. */
    public static String token(ForumSite site) {
        return site.token != null ? site.token : "";
    }

    public Object call(ForumSite site, String method, Object... params) throws IOException, XmlRpcException {
        if (site.url == null) {
            loadForumSite(site.moduleId);
        }
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        // A new client is built for each call, so a changed site URL takes effect on the next
        // request.
        config.setServerURL(new URL(site.url));
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        // The varargs array is passed as the XML-RPC parameter list in order.
        return client.execute(method, params);
    }
}
