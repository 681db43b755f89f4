/*
 * Stores modules, feeds and articles in three SQLite tables, built in onCreate and seeded from
 * context.metadata, so the metadata must be loaded before the database is first opened. Most
 * article reads go through queryItems, which builds one SQL string from a caller's WHERE clause,
 * and readItems, which maps the ITEM_COLUMNS by position onto FeedItem objects. moduleItemsWhere
 * turns a module into a WHERE clause plus bind values, and both markModuleRead and getUnreadCount
 * rely on it. Writes are ContentValues updates keyed by id, and batch writes run inside one
 * transaction.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import app.feed.models.FeedGroupData;

/**
 * The app's SQLite database: modules, feeds and their articles. It is created and seeded from
 * the metadata on first start. Article queries page by limit and offset, follow the stored sort
 * order, leave out deleted items and, while read items are hidden, read ones.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "feeds.db";
    public static final int DATABASE_VERSION = 1;
    /**
     * readItems reads these columns by index 0 to 14, so any change to their order must be made in
     * both places.
     */
    public static final String ITEM_COLUMNS = "FeedItemId, FeedId, Guid, Title, Link, PubDate, Description, ImageLink, "
            + "EnclosureLink, EnclosureType, EnclosureDuration, EnclosureCurrentPosition, IsRead, IsStar, IsDeleted";

    public ApplicationContext context;

    public DatabaseHelper(ApplicationContext context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Runs only when the database file does not exist yet, so the seed happens once per install.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Layout TEXT, "
                + "JsonData TEXT, IsActive INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT, "
                + "ImageLink TEXT, FeedType TEXT, ContentHash TEXT)");
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER NOT NULL, "
                + "Guid TEXT, Title TEXT, Link TEXT, PubDate INTEGER, Description TEXT, ImageLink TEXT, "
                + "EnclosureLink TEXT, EnclosureType TEXT, EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER, "
                + "IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0, "
                + "UNIQUE (FeedId, Guid))");
        seed(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Fills the Module and Feed tables from the metadata's modules and feeds. */
    public void seed(SQLiteDatabase db) {
        // Without metadata the Module and Feed tables stay empty.
        if (context.metadata == null) {
            return;
        }
        if (context.metadata.MetadataModules != null) {
            for (MetadataModule m : context.metadata.MetadataModules) {
                ContentValues values = new ContentValues();
                values.put("ModuleId", m.Id);
                values.put("Guid", m.Guid);
                values.put("Name", m.Name);
                values.put("Type", m.Type);
                values.put("Layout", m.Layout);
                values.put("JsonData", m.JsonData);
                // SQLiteDatabase.insert returns -1 on a constraint error rather than throwing, so
                // a repeated module id is skipped.
                db.insert("Module", null, values);
            }
        }
        if (context.metadata.MetadataModuleFeeds != null) {
            for (MetadataModuleFeed f : context.metadata.MetadataModuleFeeds) {
                ContentValues values = new ContentValues();
                values.put("FeedId", f.Id);
                values.put("ModuleId", f.ModuleId);
                values.put("Guid", f.Guid);
                values.put("Title", f.Title);
                values.put("Link", f.Link);
                values.put("ImageLink", f.ImageLink);
                db.insert("Feed", null, values);
            }
        }
    }

    public List<Module> getModules() {
        // Inactive modules are included as well, in ascending id order.
        return readModules(getReadableDatabase().rawQuery("SELECT ModuleId, Guid, Name, Type, Layout, JsonData, IsActive FROM Module ORDER BY ModuleId", null));
    }

    public Module getModule(Long moduleId) {
        List<Module> modules = readModules(getReadableDatabase().rawQuery(
                "SELECT ModuleId, Guid, Name, Type, Layout, JsonData, IsActive FROM Module WHERE ModuleId = ?", args(moduleId)));
        // Returns null when no module has this id.
        return modules.isEmpty() ? null : modules.get(0);
    }

    public void setModuleActive(Long moduleId, boolean active) {
        ContentValues values = new ContentValues();
        values.put("IsActive", active ? 1 : 0);
        getWritableDatabase().update("Module", values, "ModuleId = ?", args(moduleId));
    }

    /** Drops the articles of the feeds whose module is no longer active. */
    public void cleanUp() {
        // Removes starred and unread articles as well. The Module and Feed rows stay, so
        // reactivating a module fetches its feeds again.
        getWritableDatabase().execSQL("DELETE FROM FeedItem WHERE FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN "
                + "(SELECT ModuleId FROM Module WHERE IsActive = 0))");
    }

    public List<Feed> getFeeds() {
        return readFeeds("SELECT FeedId, ModuleId, Guid, Title, Link, ImageLink, FeedType, ContentHash FROM Feed ORDER BY FeedId", null);
    }

    /** The feeds of the active modules, or of the one module given, which the sync fetches. */
    public List<Feed> getActiveFeeds(Long moduleId) {
        String sql = "SELECT FeedId, ModuleId, Guid, Title, Link, ImageLink, FeedType, ContentHash FROM Feed "
                + "WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsActive = 1)";
        // A null moduleId means every active module, while a given id of an inactive module yields
        // an empty list.
        if (moduleId == null) {
            return readFeeds(sql + " ORDER BY FeedId", null);
        }
        return readFeeds(sql + " AND ModuleId = ? ORDER BY FeedId", args(moduleId));
    }

    /** Stores the type and document hash of the feed's last successful parse. */
    public void updateFeedState(Feed feed) {
        ContentValues values = new ContentValues();
        // Stored as the enum constant's name and read back with valueOf in readFeeds, so renaming
        // a constant makes stored rows fail to load.
        values.put("FeedType", feed.getFeedType() != null ? feed.getFeedType().name() : null);
        values.put("ContentHash", feed.getContentHash());
        getWritableDatabase().update("Feed", values, "FeedId = ?", args(feed.getFeedId()));
    }

    /**
     * Inserts the items the feed does not hold yet (matched by Guid, deleted ones included), gives
     * them their new ids and returns them.
     */
    public List<FeedItem> insertNewFeedItems(Feed feed, List<FeedItem> items) {
        List<FeedItem> inserted = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                ContentValues values = new ContentValues();
                values.put("FeedId", feed.getFeedId());
                values.put("Guid", item.getGuid());
                values.put("Title", item.getTitle());
                values.put("Link", item.getLink());
                // Publication dates are stored as epoch milliseconds, the same form readItems
                // turns back into Date.
                values.put("PubDate", item.getPubDate() != null ? item.getPubDate().getTime() : null);
                values.put("Description", item.getDescription());
                values.put("ImageLink", item.getImageLink());
                values.put("EnclosureLink", item.getEnclosureLink());
                values.put("EnclosureType", item.getEnclosureType());
                values.put("EnclosureDuration", item.getEnclosureDuration());
                values.put("EnclosureCurrentPosition", item.getEnclosureCurrentPosition());
                // CONFLICT_IGNORE returns -1 when the (FeedId, Guid) pair exists, even on a
                // deleted row, so deleted articles do not come back. SQLite treats NULL Guids as
                // distinct, so items without a Guid are inserted every time.
                long id = db.insertWithOnConflict("FeedItem", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (id != -1) {
                    // The caller's item objects are changed in place, gaining their new id and
                    // feed.
                    item.setFeedItemId(id);
                    item.setFeed(feed);
                    inserted.add(item);
                }
            }
            // Without this call endTransaction rolls back, so an exception in the loop stores none
            // of the items.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return inserted;
    }

    /** Selects the articles of the module's own feeds; its value is the module id. */
    public static final String MODULE_FEEDS_WHERE = "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)";

    public List<FeedItem> getModuleFeedItems(Long moduleId, long limit, long offset) {
        return queryItems(MODULE_FEEDS_WHERE, args(moduleId), limit, offset);
    }

    /** Selects the articles of the feeds the group names by Guid; its values are the Guids. */
    public static String feedGroupWhere(FeedGroupData feedGroup) {
        // Emits one placeholder per Guid: two Guids give "Guid IN (?, ?)", and the Guids must be
        // bound in the same order.
        return "FeedId IN (SELECT FeedId FROM Feed WHERE Guid IN (" + placeholders(feedGroup.feedGuids.size()) + "))";
    }

    /** The articles of the feeds the group names by Guid. */
    public List<FeedItem> getFeedGroupItems(FeedGroupData feedGroup, long limit, long offset) {
        return queryItems(feedGroupWhere(feedGroup), feedGroup.feedGuids.toArray(new String[0]), limit, offset);
    }

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        return queryItems(null, null, limit, offset);
    }

    /** The articles whose title or text holds the term. */
    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        // The term is wrapped for a substring match, so "news" becomes "%news%". Any % or _ inside
        // the term acts as a LIKE wildcard.
        String like = "%" + term + "%";
        return queryItems("(Title LIKE ? OR Description LIKE ?)", new String[] {like, like}, limit, offset);
    }

    /** The articles matching the given WHERE clause and, when ids are given, having one of them. */
    public List<FeedItem> getFeedItemsWhere(String sqlWhere, List<Long> downloadIds, long limit, long offset) {
        // The parentheses keep an OR in the caller's clause from escaping the AND conditions added
        // after it.
        String where = "(" + sqlWhere + ")";
        String[] whereArgs = null;
        // A null list means no id filter. Ids [5, 9] add "AND FeedItemId IN (?, ?)" bound to "5"
        // and "9".
        if (downloadIds != null) {
            where += " AND FeedItemId IN (" + placeholders(downloadIds.size()) + ")";
            whereArgs = new String[downloadIds.size()];
            for (int i = 0; i < whereArgs.length; i++) {
                whereArgs[i] = String.valueOf(downloadIds.get(i));
            }
        }
        return queryItems(where, whereArgs, limit, offset);
    }

    /** The stored copies of the given items (null slots and unsaved items are skipped). */
    public List<FeedItem> reloadFeedItems(List<FeedItem> items) {
        List<String> ids = new ArrayList<>();
        for (FeedItem item : items) {
            // Null slots, items without an id and negative ids are skipped.
            if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
                ids.add(String.valueOf(item.getFeedItemId()));
            }
        }
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        // Rows come back in SQLite's order, not the input order, and deleted and read items are
        // not filtered out.
        return readItems(getReadableDatabase().rawQuery("SELECT " + ITEM_COLUMNS + " FROM FeedItem WHERE FeedItemId IN ("
                + placeholders(ids.size()) + ")", ids.toArray(new String[0])));
    }

    public void markModuleRead(Long moduleId) {
        List<String> whereArgs = new ArrayList<>();
        String where = moduleItemsWhere(moduleId, whereArgs);
        // The bind values collected by moduleItemsWhere fill the clause's placeholders, while a
        // feed query's clause adds none.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE " + where, whereArgs.toArray());
    }

    /**
     * The WHERE clause that selects the module's articles the way its list does: a group's by the
     * Guids of its feeds, a feed query's by its SQL, any other's by its feeds. Its values are added
     * to whereArgs.
     */
    public String moduleItemsWhere(Long moduleId, List<String> whereArgs) {
        // The module must exist, or the getType call below throws NullPointerException.
        Module module = getModule(moduleId);
        if ("FeedGroup".equals(module.getType())) {
            FeedGroupData feedGroup = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
            whereArgs.addAll(feedGroup.feedGuids);
            return feedGroupWhere(feedGroup);
        }
        if ("FeedQuery".equals(module.getType())) {
            // The feed query's SQL is inserted as it stands, with no bind values.
            return "(" + context.feedQueryManager.getQuery(module) + ")";
        }
        whereArgs.add(String.valueOf(moduleId));
        return MODULE_FEEDS_WHERE;
    }

    /** Marks read the articles a feed query's WHERE clause selects. */
    public void markReadByQuery(String sqlWhere) {
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE " + sqlWhere);
    }

    public void markItemsRead(List<FeedItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                if (item != null && item.getFeedItemId() != null) {
                    // Null slots and items without an id are skipped, and all updates commit
                    // together at the end.
                    db.execSQL("UPDATE FeedItem SET IsRead = 1 WHERE FeedItemId = ?", new Object[] {item.getFeedItemId()});
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Stores the deleted mark of the items (false brings them back) and returns how many changed. */
    public int deleteFeedItems(List<FeedItem> items, boolean deleted) {
        int count = 0;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                // deleteFeedItem asks for the writable database again. SQLiteOpenHelper returns
                // the same open database, so each update joins this transaction.
                count += deleteFeedItem(item, deleted);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    public int deleteFeedItem(FeedItem item, boolean deleted) {
        // The in-memory flag changes even when no row matches, in which case the update returns 0
        // and adds nothing to the count.
        item.setIsDeleted(deleted);
        ContentValues values = new ContentValues();
        values.put("IsDeleted", deleted ? 1 : 0);
        return getWritableDatabase().update("FeedItem", values, "FeedItemId = ?", args(item.getFeedItemId()));
    }

    public void setStarred(Long feedItemId, boolean starred) {
        ContentValues values = new ContentValues();
        values.put("IsStar", starred ? 1 : 0);
        getWritableDatabase().update("FeedItem", values, "FeedItemId = ?", args(feedItemId));
    }

    public void setRead(FeedItem item, boolean read) {
        ContentValues values = new ContentValues();
        values.put("IsRead", read ? 1 : 0);
        getWritableDatabase().update("FeedItem", values, "FeedItemId = ?", args(item.getFeedItemId()));
    }

    public void setEnclosurePosition(Long feedItemId, Integer position) {
        ContentValues values = new ContentValues();
        values.put("EnclosureCurrentPosition", position);
        getWritableDatabase().update("FeedItem", values, "FeedItemId = ?", args(feedItemId));
    }

    /** One page of articles under the where clause, the deleted mark, the hide-read setting and the sort order. */
    public List<FeedItem> queryItems(String where, String[] whereArgs, long limit, long offset) {
        StringBuilder sql = new StringBuilder("SELECT " + ITEM_COLUMNS + " FROM FeedItem WHERE IsDeleted = 0");
        if (where != null) {
            sql.append(" AND ").append(where);
        }
        // Preferences are checked for null so that queries still work without them, showing read
        // items, newest first.
        if (context.preferences != null && context.preferences.isHideRead()) {
            sql.append(" AND IsRead = 0");
        }
        int sortOrder = context.preferences != null ? context.preferences.getSortOrder() : 0;
        // Sort order 1 means oldest first, and every other value means newest first. FeedItemId
        // breaks ties between equal or NULL dates, so pages do not overlap. SQLite puts NULL dates
        // first when ascending and last when descending.
        sql.append(sortOrder == 1 ? " ORDER BY PubDate ASC, FeedItemId ASC" : " ORDER BY PubDate DESC, FeedItemId DESC");
        // Offset counts rows, not pages: limit 20 with offset 40 returns the third page of 20.
        sql.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
        return readItems(getReadableDatabase().rawQuery(sql.toString(), whereArgs));
    }

    public List<FeedItem> readItems(Cursor cursor) {
        Hashtable<Long, Feed> feedsById = new Hashtable<>();
        // Every call reloads all feeds to attach them to the items. An item whose FeedId has no
        // Feed row gets a null feed.
        for (Feed feed : getFeeds()) {
            feedsById.put(feed.getFeedId(), feed);
        }
        List<FeedItem> items = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                FeedItem item = new FeedItem();
                item.setFeedItemId(cursor.getLong(0));
                item.setFeed(feedsById.get(cursor.getLong(1)));
                item.setGuid(cursor.getString(2));
                item.setTitle(cursor.getString(3));
                item.setLink(cursor.getString(4));
                item.setPubDate(cursor.isNull(5) ? null : new Date(cursor.getLong(5)));
                item.setDescription(cursor.getString(6));
                item.setImageLink(cursor.getString(7));
                item.setEnclosureLink(cursor.getString(8));
                item.setEnclosureType(cursor.getString(9));
                item.setEnclosureDuration(cursor.isNull(10) ? null : cursor.getInt(10));
                item.setEnclosureCurrentPosition(cursor.isNull(11) ? null : cursor.getInt(11));
                item.setIsRead(cursor.getInt(12) != 0);
                item.setIsStar(cursor.getInt(13) != 0);
                item.setIsDeleted(cursor.getInt(14) != 0);
                items.add(item);
            }
        } finally {
            // The cursor is closed here, so callers pass ownership of it in.
            cursor.close();
        }
        return items;
    }

    public List<Module> readModules(Cursor cursor) {
        List<Module> modules = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                Module module = new Module();
                module.setModuleId(cursor.getLong(0));
                module.setGuid(cursor.getString(1));
                module.setName(cursor.getString(2));
                module.setType(cursor.getString(3));
                module.setLayout(cursor.getString(4));
                module.setJsonData(cursor.getString(5));
                module.setIsActive(cursor.getInt(6) != 0);
                modules.add(module);
            }
        } finally {
            // The cursor passed in is closed here as well.
            cursor.close();
        }
        return modules;
    }

    public List<Feed> readFeeds(String sql, String[] selectionArgs) {
        List<Feed> feeds = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, selectionArgs)) {
            while (cursor.moveToNext()) {
                Feed feed = new Feed();
                feed.setFeedId(cursor.getLong(0));
                feed.setModuleId(cursor.getLong(1));
                feed.setGuid(cursor.getString(2));
                feed.setTitle(cursor.getString(3));
                feed.setLink(cursor.getString(4));
                feed.setImageLink(cursor.getString(5));
                feed.setFeedType(cursor.isNull(6) ? null : Feed.FeedTypeEnum.valueOf(cursor.getString(6)));
                feed.setContentHash(cursor.getString(7));
                feeds.add(feed);
            }
        }
        return feeds;
    }

    public static String[] args(Long id) {
        // A null id becomes the string "null", which matches no row.
        return new String[] {String.valueOf(id)};
    }

    public static String placeholders(int count) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // A count of 3 gives "?, ?, ?", and 0 gives an empty string.
            s.append(i == 0 ? "?" : ", ?");
        }
        return s.toString();
    }

    /** The number of unread articles of the module's list. */
    public int getUnreadCount(Long moduleId) {
        List<String> whereArgs = new ArrayList<>();
        String where = moduleItemsWhere(moduleId, whereArgs);
        // Counts unread, undeleted articles whatever the hide-read setting, using the same clause
        // as markModuleRead.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM FeedItem WHERE IsRead = 0 AND IsDeleted = 0 "
                + "AND " + where, whereArgs.toArray(new String[0]))) {
            // Returns 0 if the count query yields no row.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /** Stores the layout the user picked for the module. */
    public void setModuleLayout(Long moduleId, String layout) {
        ContentValues values = new ContentValues();
        values.put("Layout", layout);
        getWritableDatabase().update("Module", values, "ModuleId = ?", args(moduleId));
    }
}
