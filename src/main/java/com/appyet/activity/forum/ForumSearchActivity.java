/*
 * Shows the forum's topics that match the query, using the topic list layout with the query as the
 * title. The shared topic loading task fills that layout through a lambda that asks the forum
 * manager to search moduleId for query.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;

import app.forum.browse.ForumTopicFragment;
import mel.mitsapp.png.news.feeds.ky.R;

/**
 * Lists the forum's topics that match ARG_SEARCH_QUERY, as the forum server finds them.
 */
public class ForumSearchActivity extends AppCompatActivity {

    public long moduleId;
    public String query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_topic);
        // Falls back to -1 when the intent carries no module id.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", -1);
        query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        setTitle(query);
        ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        new ForumTopicFragment.TopicLoadTask(findViewById(android.R.id.content), () -> appContext.forumManager.searchTopics(moduleId, query)).execute();
    }
}
