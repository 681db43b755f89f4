package com.appyet.manager;

import com.appyet.context.ApplicationContext;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import app.core.data.entity.ForumSite;

/**
 * Where a forum site's config file is published (beside its XML-RPC endpoint) and where the app
 * keeps its copy.
 */
public class ForumConfigHelper {

    public ApplicationContext context;

    public ForumConfigHelper(ApplicationContext context) {
        this.context = context;
    }

    public String getConfigUrl(ForumSite site) throws MalformedURLException {
        return new URL(new URL(site.url), "config.properties").toString();
    }

    public String getConfigStorageLocation(ForumSite site) {
        return new File(context.getFilesDir(), "forum/" + site.moduleId + "/config.properties").getPath();
    }
}
