package app.feed.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A FeedGroup module's JsonData: the Guids of the feeds the group gathers.
 */
public class FeedGroupData {

    @SerializedName("FeedGuids")
    public List<String> feedGuids;
}
