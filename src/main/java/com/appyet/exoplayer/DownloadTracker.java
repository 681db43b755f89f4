package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.core.util.ErrorLogger;

/**
 * Keeps the download manager's downloads by their media Uri, current from its listener, and
 * starts new downloads.
 */
public class DownloadTracker {

    private final DownloadManager downloadManager;
    private final HashMap<Uri, Download> downloads = new HashMap<>();

    public DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                downloads.put(download.request.uri, download);
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                downloads.remove(download.request.uri);
            }
        });
        // The downloads stored by earlier runs.
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (IOException e) {
            ErrorLogger.logException(e);
        }
    }

    /** The download of the media URL, or null when there is none. */
    public Download getDownload(String url) {
        return downloads.get(Uri.parse(url));
    }

    public Map<Uri, Download> getDownloads() {
        return downloads;
    }

    /**
     * Adds a download of the url under the given id. The media is one progressive file, so no
     * tracks are chosen: the title, extension, fragment manager and renderers factory go unused.
     */
    public void download(FragmentManager fragmentManager, String id, String title, String url, String ext, RenderersFactory renderersFactory) {
        downloadManager.addDownload(new DownloadRequest.Builder(id, Uri.parse(url)).build());
    }
}
