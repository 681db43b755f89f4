/*
 * Stand-in for the forum server the Forum module talks to (its XML-RPC endpoint mobiquo.php and its
 * config file). StandInServer registers it under /forum/: POSTs are XML-RPC calls, answered through
 * org.apache.xmlrpc's server from the data file stubs/forum.json, with paging and matching done on
 * the request's values; sign-ins and new conversations are kept in memory. Other paths are served
 * as files from stubs/www/forum/.
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Each POST runs through the XML-RPC stream server, which asks getHandler for a handler and always
 * gets this same object, so execute picks the reply by method name while holding the class lock.
 * Forum listing, topic lookup, search and sign-in need no session, while the conversation calls
 * take the session token as their first parameter and get a failed result map when that token is
 * unknown. Replies are plain maps, arrays and byte arrays built from the static data, and paging
 * keeps the items from start through last inclusive, clamped to the list's size.
 */
public class ForumServer implements HttpHandler, XmlRpcHandlerMapping, XmlRpcHandler {

    public static File dataFile = new File("stubs/forum.json");
    /** The forum's data; tests may change it, reset() reads the file again. */
    public static Data data;
    /** Signed-in users by session token. */
    public static Map<String, User> sessions = new HashMap<>();

    public final XmlRpcStreamServer server = new XmlRpcStreamServer() {
    };

    public ForumServer() throws IOException {
        server.setHandlerMapping(this);
        if (data == null) {
            reset();
        }
    }

    /** Reads the data file again and forgets sign-ins and new conversations. */
    public static synchronized void reset() throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, Data.class);
        }
        sessions.clear();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInServer.serveFile(exchange);
            return;
        }
        try {
            server.execute(new XmlRpcHttpRequestConfigImpl(), new ServerStreamConnection() {
                public InputStream newInputStream() {
                    return exchange.getRequestBody();
                }

                public OutputStream newOutputStream() throws IOException {
                    exchange.getResponseHeaders().set("Content-Type", "text/xml");
                    exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
                    return exchange.getResponseBody();
                }

                public void close() {
                    exchange.close();
                }
            });
        } catch (XmlRpcException e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    @Override
    public XmlRpcHandler getHandler(String name) {
        return this;
    }

    @Override
    public Object execute(XmlRpcRequest request) throws XmlRpcException {
        synchronized (ForumServer.class) {
            switch (request.getMethodName()) {
                case "get_forum":
                    return forumTree();
                case "get_topic":
                    return topics((String) request.getParameter(0), null, request);
                case "search_topic":
                    return topics(null, ((String) request.getParameter(0)).toLowerCase(), request);
                case "login":
                    return login(text(request.getParameter(0)), text(request.getParameter(1)));
            }
            User user = sessions.get(request.getParameter(0));
            if (user == null) {
                return result(false, "Please sign in first.");
            }
            switch (request.getMethodName()) {
                case "get_conversations":
                    return conversations(user, (Integer) request.getParameter(1), (Integer) request.getParameter(2));
                case "get_conversation":
                    return conversation(user, (String) request.getParameter(1));
                case "new_conversation":
                    return newConversation(user, (Object[]) request.getParameter(1), (String) request.getParameter(2), (String) request.getParameter(3));
            }
            throw new XmlRpcException("Unknown method " + request.getMethodName());
        }
    }

    /** The top-level forums (those whose parent is no forum), each with its children nested. */
    static Object[] forumTree() {
        List<Object> roots = new ArrayList<>();
        for (ForumData forum : data.forums) {
            if (data.forums.stream().noneMatch(f -> f.id.equals(forum.parent_id))) {
                roots.add(forumNode(forum));
            }
        }
        return roots.toArray();
    }

    static Map<String, Object> forumNode(ForumData forum) {
        Map<String, Object> node = new HashMap<>();
        node.put("forum_id", forum.id);
        node.put("forum_name", forum.name);
        node.put("parent_id", forum.parent_id);
        node.put("sub_only", forum.category);
        if (forum.url != null) {
            node.put("url", forum.url);
        }
        List<Object> children = new ArrayList<>();
        for (ForumData child : data.forums) {
            if (child.parent_id.equals(forum.id)) {
                children.add(forumNode(child));
            }
        }
        if (!children.isEmpty()) {
            node.put("child", children.toArray());
        }
        return node;
    }

    /** Topics of a forum, or whose title holds the query, newest first, from start to last. */
    static Map<String, Object> topics(String forumId, String query, XmlRpcRequest request) {
        List<TopicData> matches = new ArrayList<>();
        for (TopicData topic : data.topics) {
            if (forumId != null ? topic.forum_id.equals(forumId) : topic.title.toLowerCase().contains(query)) {
                matches.add(topic);
            }
        }
        matches.sort(Comparator.comparing((TopicData t) -> Instant.parse(t.date)).reversed());
        List<Object> list = new ArrayList<>();
        for (TopicData topic : page(matches, (Integer) request.getParameter(1), (Integer) request.getParameter(2))) {
            Map<String, Object> item = new HashMap<>();
            item.put("topic_id", topic.id);
            item.put("topic_title", topic.title);
            item.put("topic_author_name", topic.author.getBytes(StandardCharsets.UTF_8));
            item.put("post_time", Date.from(Instant.parse(topic.date)));
            list.add(item);
        }
        Map<String, Object> response = new HashMap<>();
        response.put("total_topic_num", matches.size());
        response.put("topics", list.toArray());
        return response;
    }

    static Map<String, Object> login(String username, String password) {
        for (User user : data.users) {
            if (user.username.equals(username) && user.password.equals(password)) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, user);
                Map<String, Object> response = result(true, "");
                response.put("token", token);
                response.put("user_id", user.id);
                return response;
            }
        }
        return result(false, "The user name or password is incorrect.");
    }

    /** The user's conversations, newest first, from start to last. */
    static Map<String, Object> conversations(User user, int start, int last) {
        List<ConversationData> mine = new ArrayList<>();
        for (ConversationData conversation : data.conversations) {
            if (conversation.participants.contains(user.id)) {
                mine.add(conversation);
            }
        }
        mine.sort(Comparator.comparing((ConversationData c) -> Instant.parse(c.lastDate())).reversed());
        List<Object> list = new ArrayList<>();
        for (ConversationData conversation : page(mine, start, last)) {
            Map<String, Object> item = new HashMap<>();
            item.put("conv_id", conversation.id);
            item.put("conv_subject", conversation.subject);
            item.put("msg_author_id", conversation.author_id);
            item.put("last_reply_time", Date.from(Instant.parse(conversation.lastDate())));
            item.put("participants", participants(conversation));
            list.add(item);
        }
        Map<String, Object> response = result(true, "");
        response.put("total_conversation_num", mine.size());
        response.put("list", list.toArray());
        return response;
    }

    static Map<String, Object> participants(ConversationData conversation) {
        Map<String, Object> participants = new HashMap<>();
        for (String id : conversation.participants) {
            User user = user(id);
            Map<String, Object> participant = new HashMap<>();
            participant.put("username", user.username.getBytes(StandardCharsets.UTF_8));
            participant.put("icon_url", user.icon_url != null ? user.icon_url : "");
            participants.put(id, participant);
        }
        return participants;
    }

    static Map<String, Object> conversation(User user, String id) {
        for (ConversationData conversation : data.conversations) {
            if (conversation.id.equals(id) && conversation.participants.contains(user.id)) {
                List<Object> list = new ArrayList<>();
                for (MessageData message : conversation.messages) {
                    Map<String, Object> item = new HashMap<>();
                    item.put("msg_author_name", user(message.author_id).username.getBytes(StandardCharsets.UTF_8));
                    item.put("msg_content", message.body);
                    item.put("post_time", Date.from(Instant.parse(message.date)));
                    list.add(item);
                }
                Map<String, Object> response = result(true, "");
                response.put("conv_subject", conversation.subject);
                response.put("list", list.toArray());
                return response;
            }
        }
        return result(false, "No such conversation.");
    }

    static Map<String, Object> newConversation(User user, Object[] recipients, String subject, String body) {
        if (recipients.length == 0) {
            return result(false, "Please name at least one recipient.");
        }
        ConversationData conversation = new ConversationData();
        conversation.id = String.valueOf(data.conversations.size() + 1);
        conversation.subject = subject;
        conversation.author_id = user.id;
        conversation.participants = new ArrayList<>();
        conversation.participants.add(user.id);
        for (Object recipient : recipients) {
            User to = data.users.stream().filter(u -> u.username.equalsIgnoreCase(text(recipient))).findFirst().orElse(null);
            if (to == null) {
                return result(false, "Unknown user: " + text(recipient));
            }
            conversation.participants.add(to.id);
        }
        MessageData message = new MessageData();
        message.author_id = user.id;
        message.body = body;
        message.date = Instant.now().toString();
        conversation.messages = new ArrayList<>();
        conversation.messages.add(message);
        data.conversations.add(conversation);
        Map<String, Object> response = result(true, "");
        response.put("conv_id", conversation.id);
        return response;
    }

    static <T> List<T> page(List<T> items, int start, int last) {
        return items.subList(Math.min(start, items.size()), Math.min(last + 1, items.size()));
    }

    static User user(String id) {
        return data.users.stream().filter(u -> u.id.equals(id)).findFirst().get();
    }

    static String text(Object base64) {
        return new String((byte[]) base64, StandardCharsets.UTF_8);
    }

    static Map<String, Object> result(boolean success, String message) {
        Map<String, Object> response = new HashMap<>();
        response.put("result", success);
        response.put("result_text", message);
        return response;
    }

    public static class Data {
        public List<User> users;
        public List<ForumData> forums;
        public List<TopicData> topics;
        public List<ConversationData> conversations;
    }

    public static class User {
        public String id, username, password, icon_url;
    }

    public static class ForumData {
        public String id, name, parent_id, url;
        public boolean category;
    }

    public static class TopicData {
        public String id, forum_id, title, author, date;
    }

    public static class ConversationData {
        public String id, subject, author_id;
        public List<String> participants;
        public List<MessageData> messages;

        String lastDate() {
            return messages.get(messages.size() - 1).date;
        }
    }

    public static class MessageData {
        public String author_id, body, date;
    }
}
