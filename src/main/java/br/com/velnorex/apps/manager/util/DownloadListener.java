/*
 * Singleton that reports whether the system DownloadManager currently holds any download that is
 * pending or running.
 */
package br.com.velnorex.apps.manager.util;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

public class DownloadListener {
    private DownloadListener() {
    }

    private static final DownloadListener INSTANCE = new DownloadListener();

    public static DownloadListener getInstance() {
        return INSTANCE;
    }

    public boolean isDownloading(Context context) {
        DownloadManager mgr = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query downloadingQuery = new DownloadManager.Query();
        // The status flags are OR-ed, so the query matches downloads in either state.
        downloadingQuery.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);
        Cursor cur = mgr.query(downloadingQuery);
        // Any matching row makes the result true; the cursor is closed before returning.
        boolean downloading = cur.getCount() > 0;
        cur.close();

        return downloading;
    }
}
