/*
 * Robolectric tests for APK installation and app launch through SilentInstallModule,
 * PhPluginModule and YxPluginModule, with the board manufacturer chosen per test through
 * ShadowBuild. Each test builds its inputs on disk (plain text files, or a one-entry zip used as
 * an APK), calls a module method with a Host.Callback and reads the JSON results back with next()
 * in the order they were sent. The download test also runs a local HTTPS server and a plain HTTP
 * server serving the same bytes. The HTTPS server uses a freshly generated key that the JVM-wide
 * default socket factory is made to trust, and the factory is restored afterwards. Launch checks
 * first declare a MAIN/LAUNCHER activity in the shadow package manager, then inspect the next
 * started activity.
 */
package com.example.sysplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.alibaba.fastjson.JSONObject;
import com.example.Host;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** Silent install (SilentInstallModule, PhPluginModule, YxPluginModule), system install UI, launch. */
@RunWith(RobolectricTestRunner.class)
public class SilentInstallModuleTest {
    private final Activity activity = Host.activity();
    /**
     * The module is bound to a Robolectric activity, which the launch and system-install tests
     * inspect for started intents.
     */
    private final SilentInstallModule module = Host.module(new SilentInstallModule(), activity);

    /**
     * Builds the one-key options object that the module methods read, so install(null) passes a
     * path option whose value is null.
     */
    private static JSONObject options(String key, Object value) {
        JSONObject o = new JSONObject();
        o.put(key, value);
        return o;
    }

    /**
     * Runs SilentInstallModule.install and returns the first result the callback received; path is
     * typed Object so that null can be passed.
     */
    private JSONObject install(Object path) {
        Host.Callback cb = new Host.Callback();
        module.install(options("path", path), cb);
        return (JSONObject) cb.next();
    }

    /**
     * Each call makes its own temp directory, so the repeated app.apk files here never overwrite
     * each other; the text is the whole content, so an .apk made this way is not a zip.
     */
    private static File file(String name, String text) throws Exception {
        File f = new File(Files.createTempDirectory("apk").toFile(), name);
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    /**
     * Registers cn in Robolectric's package manager with a MAIN/LAUNCHER filter, so that a launch
     * intent for its package resolves to cn.
     */
    private void declareLauncher(ComponentName cn) {
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(cn);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(cn, launcher);
    }

    /**
     * A zip with one entry is enough for ZipFile to open it: the YxDeviceManager stub turns size()
     * 1 into progress 100, while a text file fails to open and gets -1.
     */
    private static File apkArchive() throws Exception {
        File f = File.createTempFile("app", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[] {3, 0, 8, 0});
        }
        return f;
    }

    @Test
    public void installErrorCodes() throws Exception {
        // Expected codes: -1 with no path, -2 when the file does not exist, and -3 for an existing
        // file named app.txt.
        assertEquals(-1, install(null).getIntValue("code"));
        assertEquals(-2, install("/tmp/no-such-dir/app.apk").getIntValue("code"));
        assertEquals(-3, install(file("app.txt", "x").getPath()).getIntValue("code"));
        File apk = file("app.apk", "x");
        JSONObject other = install("file://" + apk.getPath());
        assertEquals(-20, other.getIntValue("code"));
        assertEquals(apk.getAbsolutePath(), other.getString("localPath"));
    }

    @Test
    public void yuxianRouteInstallsOnlyApkArchives() throws Exception {
        // For manufacturer yuxian, a real zip must report success with code 100, which is the
        // value the stub's listener receives for a zip with entries. A text file named .apk must
        // give a negative code; the stub sends -1.
        ShadowBuild.setManufacturer("yuxian");
        JSONObject ok = install(apkArchive().getPath());
        assertTrue(ok.getBooleanValue("success"));
        assertEquals(100, ok.getIntValue("code"));
        JSONObject bad = install(file("app.apk", "not a zip").getPath());
        assertFalse(bad.getBooleanValue("success"));
        assertTrue(bad.getIntValue("code") < 0);
    }

    @Test
    public void rockchipRouteRunsPmInstallAndReadsItsOutput() throws Exception {
        // For manufacturer rockchip, the callback is expected to carry the install output as its
        // message: exactly Success for a real zip, and text starting with Failure for a text file.
        ShadowBuild.setManufacturer("rockchip");
        PhPluginModule ph = Host.module(new PhPluginModule(), activity);
        Host.Callback cb = new Host.Callback();
        // Called directly on PhPluginModule with false and no package name, unlike the download
        // test, which passes true and a package to launch.
        ph.silentInstallApk(apkArchive().getPath(), false, null, cb);
        JSONObject ok = (JSONObject) cb.next();
        assertTrue(ok.getBooleanValue("success"));
        assertEquals("Success", ok.getString("message"));
        JSONObject failed = install(file("app.apk", "not a zip").getPath());
        assertFalse(failed.getBooleanValue("success"));
        // The message doubles as the assertion text, so a failing run shows what the install
        // printed.
        assertTrue(failed.getString("message"), failed.getString("message").startsWith("Failure"));
    }

    /** TLS with a fresh self-signed key for 127.0.0.1, trusted by this JVM's https connections. */
    private static SSLContext localTls() throws Exception {
        File store = new File(Files.createTempDirectory("tls").toFile(), "server.p12");
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-keystore", store.getPath(), "-storepass", "secret", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1").inheritIO().start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore serves as the trust store, so clients using this context trust exactly
        // the self-signed certificate the server presents.
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the provider use its default source.
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return tls;
    }

    @Test
    public void downloadsOverHttpsOnlyThenStartsLaunchPackage() throws Exception {
        ShadowBuild.setManufacturer("yuxian");
        ComponentName kiosk = new ComponentName("com.example.kiosk", "com.example.kiosk.Main");
        declareLauncher(kiosk);
        byte[] body = Files.readAllBytes(apkArchive().toPath());
        SSLContext tls = localTls();
        // Saved so the finally block can restore the JVM-wide default; otherwise later tests in
        // the same JVM would trust only this throwaway key.
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Makes every HttpsURLConnection created afterwards in this JVM trust the generated key,
        // so a download can reach the local server.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // One handler sends the same APK bytes, with their exact length, on both servers, so the
        // only difference between the two downloads is the scheme.
        HttpHandler sendApk = ex -> {
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        };
        // Port 0 lets the OS pick a free port, which is read back through getAddress().getPort()
        // when the URL is built.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/app.apk", sendApk);
        server.start();
        HttpServer plainServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plainServer.createContext("/app.apk", sendApk);
        plainServer.start();
        try {
            YxPluginModule yx = Host.module(new YxPluginModule(), activity);
            Host.Callback cb = new Host.Callback();
            // Passes true and com.example.kiosk, whose activity was declared as launcher above;
            // after the install, that activity must be the next one started.
            yx.silentInstallApk("https://127.0.0.1:" + server.getAddress().getPort() + "/app.apk", true,
                    "com.example.kiosk", cb);
            JSONObject ok = (JSONObject) cb.next();
            assertTrue(ok.getBooleanValue("success"));
            // The file must be at cacheDir/remote_upgrade.apk with the full body length, which
            // shows the download was saved whole.
            File local = new File(activity.getCacheDir(), "remote_upgrade.apk");
            assertEquals(local.getAbsolutePath(), ok.getString("localPath"));
            assertEquals(body.length, local.length());
            assertEquals(kiosk, shadowOf(activity).getNextStartedActivity().getComponent());

            // The same bytes served over plain http through SilentInstallModule.install must not
            // succeed.
            JSONObject plain = install("http://127.0.0.1:" + plainServer.getAddress().getPort() + "/app.apk");
            assertFalse(plain.getBooleanValue("success"));
        } finally {
            // Delay 0 stops both servers at once, and the finally block runs this even when an
            // assertion above failed.
            server.stop(0);
            plainServer.stop(0);
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        }
    }

    @Test
    public void openSystemInstallViewsTheApkThroughFileProvider() throws Exception {
        Host.Callback cb = new Host.Callback();
        module.openSystemInstall(options("path", file("app.apk", "x").getPath()), cb);
        assertEquals(0, ((JSONObject) cb.next()).getIntValue("code"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.example.complugin.sysplugin.fileprovider", view.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", view.getType());

        // The same callback is reused, and the results come back in call order: -2 for a missing
        // file, then -1 when no path is given.
        module.openSystemInstall(options("path", "/tmp/no-such-dir/app.apk"), cb);
        assertEquals(-2, ((JSONObject) cb.next()).getIntValue("code"));
        module.openSystemInstall(new JSONObject(), cb);
        assertEquals(-1, ((JSONObject) cb.next()).getIntValue("code"));
    }

    @Test
    public void launchPackageCodes() {
        ComponentName self = activity.getComponentName();
        // Declaring the test activity as launcher is what lets the app's own package resolve to a
        // launch intent.
        declareLauncher(self);
        Host.Callback cb = new Host.Callback();
        // All three calls run before any result is read, so the assertions rely on call order. The
        // expected codes are -1 with no packageName, -3 for a package that is not installed, and 0
        // for the app's own package.
        module.launchPackage(new JSONObject(), cb);
        module.launchPackage(options("packageName", "com.example.absent"), cb);
        module.launchPackage(options("packageName", activity.getPackageName()), cb);
        assertEquals(-1, ((JSONObject) cb.next()).getIntValue("code"));
        assertEquals(-3, ((JSONObject) cb.next()).getIntValue("code"));
        assertEquals(0, ((JSONObject) cb.next()).getIntValue("code"));
        assertEquals(self, shadowOf(activity).getNextStartedActivity().getComponent());
    }
}
