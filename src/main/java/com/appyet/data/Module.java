package com.appyet.data;

/**
 * A module of the app as stored in the Module table: a feed list, a feed query, a feed group,
 * a podcast list, the downloads or a forum, told apart by its type.
 */
public class Module {

    public Long ModuleId;
    public String Guid;
    public String Name;
    /** "Feed", "FeedQuery", "FeedGroup", "Media", "Download" or "Forum". */
    public String Type;
    public String Layout;
    /** Type-specific settings as JSON (a FeedGroup's feeds, a Forum's URL). */
    public String JsonData;
    public boolean IsActive = true;

    public Long getModuleId() {
        return ModuleId;
    }

    public void setModuleId(Long moduleId) {
        ModuleId = moduleId;
    }

    public String getGuid() {
        return Guid;
    }

    public void setGuid(String guid) {
        Guid = guid;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public String getLayout() {
        return Layout;
    }

    public void setLayout(String layout) {
        Layout = layout;
    }

    public String getJsonData() {
        return JsonData;
    }

    public void setJsonData(String jsonData) {
        JsonData = jsonData;
    }

    public boolean getIsActive() {
        return IsActive;
    }

    public void setIsActive(boolean isActive) {
        IsActive = isActive;
    }
}
