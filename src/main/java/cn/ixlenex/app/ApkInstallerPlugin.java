package cn.ixlenex.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

/**
 * Capacitor plugin: downloads an APK via Android DownloadManager then
 * triggers the system package installer.
 *
 * Registered in MainActivity.java.
 *
 * JS API:
 *   ApkInstaller.downloadAndInstall({ url: string, origin?: string })
 *   Event "apkDownloadProgress": { state: "downloading", downloadId: number }
 *   Resolves: { state: "installing" }
 *   Rejects:  "Missing 'url' parameter" | "DownloadManager not available" |
 *             "Download failed with status: ..." | "Downloaded APK file not found" |
 *             "Download query failed" | "Download replaced by a newer one"
 */
@CapacitorPlugin(name = "ApkInstaller")
public class ApkInstallerPlugin extends Plugin {

    private long currentDownloadId = -1;
    private PluginCall pendingCall = null;
    private BroadcastReceiver receiver = null;

    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("Missing 'url' parameter");
            return;
        }

        // Resolve relative URL (e.g. "/apk/xxx.apk") to absolute
        if (url.startsWith("/")) {
            String bridgeUrl = getBridge().getServerUrl();
            String origin = call.getString("origin", "");
            // Use explicit origin if provided, otherwise use bridge server URL
            if (!origin.isEmpty()) {
                url = origin + url;
            } else if (bridgeUrl != null && !bridgeUrl.isEmpty()) {
                url = bridgeUrl + url;
            }
        }

        Context ctx = getContext();

        // Delete old APK if exists
        File downloadsDir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (downloadsDir != null) {
            File oldApk = new File(downloadsDir, "ixlenex-update.apk");
            if (oldApk.exists()) {
                oldApk.delete();
            }
        }

        // Set up download request
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle("织星更新");
        request.setDescription("正在下载新版本...");
        request.setNotificationVisibility(
            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
        );
        request.setDestinationInExternalFilesDir(ctx, Environment.DIRECTORY_DOWNLOADS, "ixlenex-update.apk");

        DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) {
            call.reject("DownloadManager not available");
            return;
        }

        // A newer download replaces the running one: settle its call and drop its receiver
        if (pendingCall != null) {
            pendingCall.release(getBridge());
            pendingCall.reject("Download replaced by a newer one");
            ctx.unregisterReceiver(receiver);
        }

        currentDownloadId = dm.enqueue(request);
        pendingCall = call;
        call.setKeepAlive(true);

        // Notify listeners that download has started
        JSObject startedEvt = new JSObject();
        startedEvt.put("state", "downloading");
        startedEvt.put("downloadId", currentDownloadId);
        notifyListeners("apkDownloadProgress", startedEvt);

        // Register broadcast receiver for download completion
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (downloadId != currentDownloadId) return;

                // Unregister receiver and release the kept-alive call from the bridge
                context.unregisterReceiver(this);
                if (pendingCall != null) pendingCall.release(getBridge());

                // Query download result
                handleDownloadComplete(context, dm, downloadId);
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
        } else {
            ctx.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    @Override
    protected void handleOnDestroy() {
        if (pendingCall != null) getContext().unregisterReceiver(receiver);
    }

    private void handleDownloadComplete(Context ctx, DownloadManager dm, long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = dm.query(query);

        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(columnIndex);
            cursor.close();

            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                // Download succeeded - trigger install
                File downloadsDir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                File apkFile = new File(downloadsDir, "ixlenex-update.apk");

                if (apkFile.exists()) {
                    Uri apkUri = FileProvider.getUriForFile(
                        ctx,
                        ctx.getPackageName() + ".fileprovider",
                        apkFile
                    );

                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(installIntent);

                    // Resolve the pending call with "installing" state
                    if (pendingCall != null) {
                        JSObject result = new JSObject();
                        result.put("state", "installing");
                        pendingCall.resolve(result);
                        pendingCall = null;
                    }
                } else {
                    // APK file not found
                    if (pendingCall != null) {
                        pendingCall.reject("Downloaded APK file not found");
                        pendingCall = null;
                    }
                }
            } else {
                // Download failed
                if (pendingCall != null) {
                    pendingCall.reject("Download failed with status: " + status);
                    pendingCall = null;
                }
            }
        } else {
            if (cursor != null) cursor.close();
            if (pendingCall != null) {
                pendingCall.reject("Download query failed");
                pendingCall = null;
            }
        }
    }
}
