/*
 * Cordova plugin that handles "installApk" by downloading an APK from a URL into the app's private
 * files directory and then starting the system package installer on it. Each execute call copies
 * the shared context into a fresh instance, so initialize must run before execute. The fresh
 * instance carries its own callback, file name and response. Results go back as a JSON object with
 * "message" and "status".
 */
package org.apache.cordova.posinstaller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CompletableFuture;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PosInstaller extends CordovaPlugin {

    private CallbackContext callbackContext;
    private Context ctx;
    JSONObject response;
    private String appName = "app-debug.apk";
    public static final String TAG = "PosInstaller";


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The application context is used for file paths and for starting the installer.
        this.ctx = this.cordova.getActivity().getApplicationContext();
        Log.d(TAG, "pos installer plugin initialized");
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // each call gets its own state, which a second call cannot overwrite
        PosInstaller call = new PosInstaller();
        // The new instance never had initialize called, so without this copy download would hit a
        // null context.
        call.ctx = this.ctx;
        call.callbackContext = callbackContext;
        call.response = new JSONObject();

        if (action.equals("installApk")) {
            call.installApk(args);
            return true;
        }

        // Returning false tells Cordova the action is not supported.
        return false;
    }

    public void installApk(JSONArray args) {
        try {
            // args[0] is the URL and args[1] the file name, which replaces the default name; a
            // missing entry throws and is reported with status 400.
            String url = args.getString(0);
            this.appName = args.getString(1);
            Log.d(TAG, "apk source url: " + url);
            download(url);
        } catch (Exception e) {
            log("parsing args failed for url", 400);
        }

    }


    /**
     * Downloads the file from the server
     */
    public void download(String url) {

        // The name is joined as given, so a name such as "../x.apk" can point outside the files
        // directory; the check below rejects it.
        final String filePath = this.ctx.getFilesDir() + "/" + this.appName;

        if (!isInsideFilesDir(new File(filePath))) {
            log("download failed", 400);
            return;
        }

        // This is a useful helper that handles the async and multithreading details
        CompletableFuture<Boolean> cf = CompletableFuture.supplyAsync(() -> {
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                File file = new File(filePath);
                try (BufferedInputStream inputStream = new BufferedInputStream(con.getInputStream())) {

                    // Overwrites any earlier download with the same name.
                    Files.copy(inputStream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    con.disconnect();
                }

            } catch (Exception e) {
                return false;
            }
            return true;
        });

        // run logic after the download system is complete using a callback
        cf.thenAccept((Boolean downloaded) -> {
            if (downloaded) {
                log("download succeeded");
                // Install runs only after the copy has fully finished.
                install();
            } else {
                log("download failed", 400);
            }

        });

        // handle the rejection case with an exceptionally callback
        cf.exceptionally((error) -> {
            log("download failed", 400);
            return false;
        });

    }

    /**
     * Little more than an Intent to open package installer
     */
    public void install() {
        // Rebuilds the same path that download wrote to.
        final File file = new File(ctx.getFilesDir(), this.appName);

        Log.d(this.TAG, "file dir: " + ctx.getFilesDir());

        if (!isInsideFilesDir(file) || !file.exists()) {
            log("Could not find APK: " + file.toString(), 400);
            return;
        }

        Log.d(this.TAG, "APK Filename: " + file.toString());

        try {

            // The authority must match the one the provider is registered under; a file outside
            // its configured paths throws and ends in status 500.
            Uri uri = FileProvider.getUriForFile(this.ctx, "org.apache.cordova.posinstaller.provider", file);

            Log.d(this.TAG, uri.toString());
            Intent i = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            i.setData(uri);

            // grant read access to the uri and start in a new task
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            ctx.startActivity(i);
            // Status 200 means only that the installer screen was started, not that installation
            // finished.
            log("started package manager", 200);

        } catch (Exception e) {
            log("Error installing apk: " + e.toString(), 500);
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test; a name of "."
     * resolves to the directory itself and is rejected.
     */
    private boolean isInsideFilesDir(File file) {
        try {
            File base = ctx.getFilesDir().getCanonicalFile();
            File target = file.getCanonicalFile();
            return target.toPath().startsWith(base.toPath()) && !target.equals(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Only records the message; the caller receives it when a later call with a status sends the
     * response.
     */
    private void log(String message) {
        try {
            Log.d(this.TAG, message);
            this.response.put("message", message);
        } catch (Exception e) {
            Log.e(this.TAG, "log failed");
        }
    }

    // also reports the status and sends the response back to the caller
    private void log(String message, Integer status) {
        try {
            Log.d(this.TAG, message);
            this.response.put("message", message);
            this.response.put("status", status);
            // Failures are sent through success too, so the caller must read "status" to tell
            // outcomes apart.
            this.callbackContext.success(this.response);
        } catch (Exception e) {
            Log.e(this.TAG, "log failed");
        }
    }

}
