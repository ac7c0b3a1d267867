/*
 * Part of the device stand-in (see Device): DownloadManager.Request as a device runs it for an app
 * that targets SDK 23, whose external storage is the legacy one, so any folder under it can take
 * a download. Robolectric's own shadow takes only the standard folders from SDK 29 on. Named in
 * src/test/resources/robolectric.properties.
 */
package standin;

import android.app.DownloadManager;
import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.Request.class)
public class LegacyDownloadRequest extends ShadowDownloadManager.ShadowRequest {

    @RealObject
    private DownloadManager.Request request;

    @Override
    @Implementation
    protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
        File folder = new File(Environment.getExternalStorageDirectory(), dirType);
        folder.mkdirs();
        setDestinationFromBase(folder, subPath);
        return request;
    }
}
