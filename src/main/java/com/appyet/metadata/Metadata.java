package com.appyet.metadata;

/**
 * The app's metadata, read with Gson from the asset metadata.json.
 */
public class Metadata {
}
