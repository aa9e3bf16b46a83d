/*
 * Drives ApkInstaller's downloadAndInstall through the bridge against Robolectric's
 * DownloadManager. Each case reads the download id from the first progress event and checks the
 * enqueued URI and the exported completion receiver. It then sets the final status, optionally
 * creates the APK file, sends the completion broadcast and reads the call's last reply. Success
 * must open the package installer on a FileProvider URI. A missing url, a failed status or an
 * absent file must each reject.
 */
package cn.ixlenex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.io.File;

public class ApkInstallerPluginTest extends BridgeTestBase {
    /**
     * Registers for apkDownloadProgress before each test, so that downloadAndInstall emits the
     * progress events that download() reads back.
     */
    @Before
    public void listen() {
        post("ApkInstaller", "addListener", "{eventName:'apkDownloadProgress'}");
    }

    /** Starts a download, checks what was enqueued, completes it with the given status; answers the call's reply. */
    private JSONObject download(String options, String expectedUri, int status, boolean apkPresent) throws Exception {
        post("ApkInstaller", "downloadAndInstall", options);
        // The reply read right after posting is the 'downloading' progress event, which carries
        // the id that DownloadManager assigned.
        JSONObject progress = lastReply().getJSONObject("data");
        assertEquals("downloading", progress.getString("state"));
        long id = progress.getLong("downloadId");

        DownloadManager.Request request = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
        assertEquals(expectedUri, shadowOf(request).getUri().toString());
        // The system's download app sends the completion broadcast: only an exported receiver gets it.
        assertEquals(Context.RECEIVER_EXPORTED, shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
            .filter(r -> r.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).findFirst().get().flags);
        shadowOf(request).setStatus(status);
        // Creates the file only when apkPresent, using the fixed name in the app's external
        // Downloads dir. Without it, even STATUS_SUCCESSFUL ends in 'Downloaded APK file not
        // found'.
        if (apkPresent) new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ixlenex-update.apk").createNewFile();
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // idle runs the receiver and whatever it queues on the plugin and main threads, so the
        // final reply exists before it is read.
        idle();
        JSONObject reply = lastReply();
        assertEquals("downloadAndInstall", reply.getString("methodName"));
        return reply;
    }

    @Test
    public void downloadAndInstallStartsThePackageInstaller() throws Exception {
        String url = "https://example.com/ixlenex.apk";
        JSONObject reply = download("{url:'" + url + "'}", url, DownloadManager.STATUS_SUCCESSFUL, true);
        assertEquals("installing", reply.getJSONObject("data").getString("state"));

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI under the app's fileprovider authority and 'downloads'
        // path, not a file path.
        assertEquals("content://cn.ixlenex.app.fileprovider/downloads/ixlenex-update.apk", install.getData().toString());
    }

    @Test
    public void missingUrlAndFailedDownloadsReject() throws Exception {
        // With no url the call rejects straight away, so its reply is the one carrying this
        // callbackId.
        assertEquals("Missing 'url' parameter", error(call("ApkInstaller", "downloadAndInstall", "{}")));
        assertEquals("Download failed with status: 16", error(download("{url:'/apk/a.apk',origin:'https://cdn.example.com'}",
            "https://cdn.example.com/apk/a.apk", DownloadManager.STATUS_FAILED, false)));
        assertEquals("Downloaded APK file not found", error(download("{url:'https://example.com/a.apk'}",
            "https://example.com/a.apk", DownloadManager.STATUS_SUCCESSFUL, false)));
    }
}
