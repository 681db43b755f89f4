package com.appyet.manager;

import com.appyet.context.ApplicationContext;

import app.core.model.forum.Conversation;

/**
 * What the forum screens hand each other: the conversation last chosen in the box.
 */
public class ForumState {

    public ApplicationContext context;
    public Conversation selectedConversation;

    public ForumState(ApplicationContext context) {
        this.context = context;
    }
}
