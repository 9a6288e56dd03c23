/*
 * Tests a Cordova install plugin end to end under Robolectric: before each test a local HTTP
 * server serves a small fixed byte array, exec loads the plugin by class name through a real
 * PluginManager, and the result sent to the mocked web view is checked. The install test follows
 * the started intent down to the bytes its URI yields, and the others check the 400 answer and the
 * invalid-action status.
 */
package org.apache.cordova.posinstaller;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import androidx.appcompat.app.AppCompatActivity;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import org.apache.cordova.*;
import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PosInstallerTest {
    /**
     * Served as the download body and later compared byte for byte with what the content URI
     * returns.
     */
    private static final byte[] APK = {'P', 'K', 3, 4, 42};
    private static final String FAILED = "{\"message\":\"download failed\",\"status\":400}";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which exec reads back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path has a handler, so a request for /missing.apk has no matching context and
        // the download fails.
        server.createContext("/app.apk", ex -> {
            ex.sendResponseHeaders(200, APK.length);
            ex.getResponseBody().write(APK);
            ex.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    // the plugin as Cordova loads it: by class name, through the host's PluginManager
    private PluginResult exec(String action, String path, String fileName) {
        AppCompatActivity activity = mock(AppCompatActivity.class);
        when(activity.getApplicationContext()).thenReturn(app);
        CordovaWebView webView = mock(CordovaWebView.class);
        new PluginManager(webView, new CordovaInterfaceImpl(activity),
                List.of(new PluginEntry("PosInstaller", "org.apache.cordova.posinstaller.PosInstaller", false)))
                .exec("PosInstaller", action, "cb", new JSONArray(List.of("http://127.0.0.1:" + server.getAddress().getPort() + path, fileName)).toString());
        ArgumentCaptor<PluginResult> result = ArgumentCaptor.forClass(PluginResult.class);
        // The plugin may answer on another thread, so verify waits up to ten seconds for one
        // result sent under callback id "cb".
        verify(webView, timeout(10000)).sendPluginResult(result.capture(), eq("cb"));
        return result.getValue();
    }

    @Test
    public void installApkDownloadsAndHandsTheProviderUriToTheInstaller() throws Exception {
        assertEquals("{\"message\":\"started package manager\",\"status\":200}", exec("installApk", "/app.apk", "app.apk").getMessage());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.getAction());
        assertEquals("content://org.apache.cordova.posinstaller.provider/files/app.apk", intent.getData().toString());
        // A nonzero masked value means the installer was granted read access to the URI.
        assertNotEquals(0, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try (InputStream in = app.getContentResolver().openInputStream(intent.getData())) {
            assertArrayEquals(APK, in.readAllBytes());
        }
    }

    @Test
    public void failedDownloadsAndNamesOutsideTheFilesDirAnswer400() {
        assertEquals(FAILED, exec("installApk", "/missing.apk", "app.apk").getMessage());
        // The ../ name would resolve to the parent of the files dir, so the next line checks
        // nothing was written there.
        assertEquals(FAILED, exec("installApk", "/app.apk", "../x.apk").getMessage());
        assertFalse(new File(app.getFilesDir().getParentFile(), "x.apk").exists());
        assertEquals(FAILED, exec("installApk", "/app.apk", "").getMessage());
        // None of the three failed calls may launch an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unknownActionIsInvalid() {
        // getStatus returns an int, hence the ordinal.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec("uninstall", "/app.apk", "app.apk").getStatus());
    }
}
