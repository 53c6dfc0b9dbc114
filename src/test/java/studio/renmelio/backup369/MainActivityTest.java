/*
 * Drives the real MainActivity through Device, which calls the activity's WebViewClient and
 * WebChromeClient directly, answers the scripts that the activity evaluates and exchanges JSON
 * requests with it over the page's message port. Each test builds its own Device and launches it
 * before doing anything else. Requests need connect first, because connect loads the home page,
 * answers the ready poll and takes the port. The static helpers at the end build the JSON args
 * that every command takes, and TransferRulesTest shares them. They also read the
 * shared-preference record that points to the MediaStore row of the export in progress.
 */
package studio.renmelio.backup369;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.TypedValue;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebResourceResponse;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import studio.renmelio.backup369.stubs.Device;

// Runs the real MainActivity as the launcher starts it, with the stand-ins in stubs/.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Reads the whole stream into memory and decodes it as UTF-8, so the home page's HTML can be
     * searched as one string.
     */
    private static String read(InputStream input) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); input.transferTo(out); return out.toString("UTF-8");
    }

    // Job 1: the launcher's activity, theme and icon, the home page loaded and served with its headers.
    @Test public void startServesTheHomePageOnly() throws Exception {
        Device device = new Device().launch();
        // Flags 0 are enough here because the theme and the application icon come with the plain
        // ActivityInfo that the manifest declares for the launched component.
        ActivityInfo info = device.activity.getPackageManager().getActivityInfo(device.activity.getComponentName(), 0);
        assertEquals("AppTheme", device.activity.getResources().getResourceEntryName(info.getThemeResource()));
        assertEquals("ic_launcher", device.activity.getResources().getResourceEntryName(info.applicationInfo.icon));
        TypedValue background = new TypedValue();
        device.activity.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        // resolveAttribute with resolveRefs true leaves the final ARGB int in data, and the 0xFF
        // alpha means the background is opaque.
        assertEquals(0xFF171626, background.data);
        // launch alone has already made the activity load the home page.
        assertEquals(Device.HOME, device.engine.getLastLoadedUrl());

        // Calls shouldInterceptRequest directly with a main-frame GET, so the response is whatever
        // the activity's client builds, headers included.
        WebResourceResponse home = device.request("GET", Device.HOME);
        assertEquals(200, home.getStatusCode());
        assertEquals("text/html", home.getMimeType());
        assertTrue(home.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'none'"));
        assertEquals("no-store", home.getResponseHeaders().get("Cache-Control"));
        assertTrue(read(home.getData()).contains("id=\"createFields\""));
        // The host is the same, but a path outside /backup369/ gets 403, so only the app's own
        // folder is served.
        assertEquals(403, device.request("GET", "https://appassets.androidplatform.net/other/index.html").getStatusCode());
    }

    // Job 2: the home page stays, https and mailto go to another app, the rest is refused.
    @Test public void linksLeaveOnlyForHttpsAndMailto() {
        Device device = new Device().launch();
        // false means the WebView loads the URL itself, and a query string on the home URL still
        // counts as the home page.
        assertFalse(device.navigate(Device.HOME + "?from=link", true));
        for (String url : new String[] { "https://example.org/help", "mailto:help@example.org" }) {
            assertTrue(device.navigate(url, true));
            // getNextStartedActivity removes the intent from the queue, so each pass of the loop
            // sees only its own ACTION_VIEW.
            Intent view = Shadows.shadowOf(device.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction()); assertEquals(url, view.getDataString());
        }
        assertTrue(device.navigate("http://example.org/", true));
        // With mainFrame false, even the home URL is refused.
        assertTrue(device.navigate(Device.HOME, false));
        assertNull(Shadows.shadowOf(device.activity).getNextStartedActivity());
    }

    // Job 3: the ready flag is polled every 200 ms, then the port comes; a new load drops it.
    @Test public void connectPollsThenHandsThePortAndAReloadDropsIt() throws Exception {
        Device device = new Device().launch();
        // This load replays onPageStarted and onPageFinished, which starts a fresh ready poll.
        device.load(Device.HOME);
        ValueCallback<String> first = device.engine.getLastEvaluatedJavascriptCallback();
        // answer returns the script that was evaluated, so this checks the poll expression, and
        // "false" is the string the engine would return for that boolean.
        assertEquals("globalThis.__backup369NativeReady===true", device.answer("false"));
        // Moving the main looper 200 ms forward runs the next poll, which evaluates again with a
        // new callback.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertNotSame(first, device.engine.getLastEvaluatedJavascriptCallback());
        assertTrue(device.engine.posted.isEmpty());
        device.answer("true");
        // take keeps the port of the last posted message in device.page.
        WebMessage ready = device.take();
        assertEquals("backup369-native-ready", ready.getData()); assertEquals(1, ready.getPorts().length);
        // Keeps the first port, because connect reloads the page and replaces device.page with a
        // new one.
        RoboWebMessagePort old = device.page;
        device.connect();
        old.postMessage(new WebMessage("{\"id\":\"1\",\"command\":\"abort\",\"args\":{\"transfer\":\"" + UUID.randomUUID() + "\"}}"));
        Device.idle();
        // A request that arrives on the old port after the reload gets no reply at all.
        assertTrue(old.getReceivedMessages().isEmpty());
        // The new port does not know this transfer, so the abort replies with NATIVE_WRITE instead
        // of an empty data object.
        assertEquals("NATIVE_WRITE", device.send("abort", transfer(UUID.randomUUID().toString())).getString("error"));
    }

    // Job 4: begin, chunks and finish store the zip in Download/BACKUP369, published once verified.
    @Test public void createStoresTheBackupAndRepliesWhereItIs() throws Exception {
        Device device = new Device().launch(); device.connect();
        // The seed makes the bytes repeatable. Export sends them as chunks of 32768, 32768 and
        // 4464 bytes (70000 − 65536 = 4464).
        byte[] zip = new byte[70000]; new Random(369).nextBytes(zip);
        JSONObject saved = device.export(UUID.randomUUID().toString(), "Mein Backup 2.zip", zip, new StringBuilder())
            .getJSONObject("data");
        assertEquals("Mein Backup 2.zip", saved.getString("name")); assertEquals(70000, saved.getLong("size"));
        // The path is relative to the shared storage root: the fixed folder followed by the
        // display name, with its spaces kept.
        assertEquals("Download/BACKUP369/Mein Backup 2.zip", saved.getString("path"));
        assertArrayEquals(zip, Files.readAllBytes(new File(device.media.root, saved.getString("path")).toPath()));
        // Id 1 is the first row that this Device's fresh provider inserts, which is the backup's
        // row.
        Uri row = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1");
        try (Cursor cursor = device.activity.getContentResolver().query(row,
                new String[] { MediaStore.Downloads.IS_PENDING, MediaStore.Downloads.MIME_TYPE }, null, null, null)) {
            // IS_PENDING 0 shows the row was published after finish.
            cursor.moveToFirst(); assertEquals(0, cursor.getInt(0)); assertEquals("application/zip", cursor.getString(1));
        }
    }

    // Job 5: a refused chunk deletes the partial file, and a new begin works again.
    @Test public void aRefusedChunkDeletesThePartialFile() throws Exception {
        Device device = new Device().launch(); device.connect();
        String id = UUID.randomUUID().toString();
        // The .b369 extension is accepted as well as .zip.
        assertFalse(device.send("begin", begin(id, 40000, "b.b369")).has("error"));
        // The URI comes from the record that begin writes to the "transfers" preferences.
        Uri row = pending(device);
        assertTrue(device.media.file(row).exists());
        // A transfer's first chunk must start at offset 0, so offset 100 is refused.
        assertEquals("NATIVE_WRITE", device.send("chunk", chunk(id, 100, 10)).getString("error"));
        // null means the provider row is gone, not only the file.
        assertNull(device.media.file(row));
        // The same id can begin again, so the refused transfer left nothing behind.
        assertFalse(device.send("begin", begin(id, 40000, "b.b369")).has("error"));
    }

    // Job 6: abort, a reload and closing the app each delete the partial file.
    @Test public void cancelReloadAndCloseDeleteThePartialFile() throws Exception {
        Device device = new Device().launch(); device.connect();
        // way 0 aborts, way 1 reloads the page, way 2 destroys the activity. Destroying comes
        // last, because no more requests can be sent after it.
        for (int way = 0; way < 3; way++) {
            String id = UUID.randomUUID().toString();
            device.send("begin", begin(id, 40000, "b.zip")); device.send("chunk", chunk(id, 0, 1000));
            Uri row = pending(device); assertTrue(device.media.file(row).exists());
            if (way == 0) assertEquals("{}", device.send("abort", transfer(id)).getJSONObject("data").toString());
            else if (way == 1) device.connect();
            else device.controller.pause().stop().destroy();
            // The deletion can happen on the activity's io thread, so this waits up to 10 s while
            // running the main looper.
            Device.await(() -> device.media.file(row) == null);
        }
    }

    // Job 7: the picker takes several files and hands them to the page; a cancel hands none.
    @Test public void theFileInputOpensThePickerForSeveralFiles() {
        Device device = new Device().launch(); device.load(Device.HOME);
        Uri one = Uri.parse("content://docs/1"), two = Uri.parse("content://docs/2");
        // Several documents come back in ClipData, and the page receives all of them in order.
        assertArrayEquals(new Uri[] { one, two }, device.pick(one, two));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, device.chooser.getAction());
        assertTrue(device.chooser.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // With no documents the picker is cancelled and the page gets null, although the picker
        // still opened.
        assertNull(device.pick());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, device.chooser.getAction());
    }

    // Job 8: back while busy shows the toast; otherwise it goes back in history, then closes.
    @Test public void backWaitsWhileBusyThenGoesBackThenCloses() {
        // The two loads leave two history entries, so exactly one goBack is possible.
        Device device = new Device().launch(); device.load(Device.HOME); device.load(Device.HOME + "#next");
        device.activity.onBackPressed();
        // The !! turns undefined (no such element) into false, so only a disabled createFields
        // counts as busy.
        assertEquals("!!document.getElementById('createFields')?.disabled", device.answer("true"));
        assertEquals("Wait for the current operation or tap Cancel.", ShadowToast.getTextOfLatestToast());
        device.activity.onBackPressed(); device.answer("false");
        // A back press while the page is not busy steps back once and does not finish the
        // activity.
        assertEquals(1, device.engine.getGoBackInvocations()); assertFalse(device.activity.isFinishing());
        device.activity.onBackPressed(); device.answer("false");
        // With no earlier entry left, back finishes the activity.
        assertTrue(device.activity.isFinishing());
    }

    // Job 9: a pending download of this app's left by an interrupted export goes at the next start;
    // one that another package owns stays.
    @Test public void theNextStartDeletesOnlyItsOwnPendingDownload() throws Exception {
        for (String owner : new String[] { null, "org.example.other" }) {
            Device device = new Device().launch(); device.connect();
            // Only begin is sent, so the row stays pending and its record stays stored.
            device.send("begin", begin(UUID.randomUUID().toString(), 40000, "b.zip"));
            Uri row = pending(device);
            if (owner != null) { ContentValues values = new ContentValues();
                // Changes the owner directly in the provider, bypassing the activity.
                values.put(MediaStore.Downloads.OWNER_PACKAGE_NAME, owner); device.media.update(row, values, null, null); }
            // A second MainActivity starts in the same test and finds the pending record.
            Robolectric.buildActivity(MainActivity.class).setup();
            if (owner == null) Device.await(() -> device.media.file(row) == null);
            else { Device.await(() -> pendingRecord(device) == null); assertTrue(device.media.file(row).exists()); }
        }
    }

    /**
     * Every command's args carry the transfer id.
     */
    static JSONObject transfer(String id) throws Exception { return new JSONObject().put("transfer", id); }
    static JSONObject begin(String id, long bytes, String name) throws Exception {
        return transfer(id).put("bytes", bytes).put("name", name);
    }
    static JSONObject chunk(String id, long offset, int bytes) throws Exception {
        // The data is Base64 of zero bytes. Only the count matters to these tests.
        return transfer(id).put("offset", offset).put("data", Base64.encodeToString(new byte[bytes], Base64.NO_WRAP));
    }
    static String pendingRecord(Device device) {
        // Mode 0 is MODE_PRIVATE, and the result is null when no export is recorded.
        return device.activity.getSharedPreferences("transfers", 0).getString("pending", null);
    }
    static Uri pending(Device device) { return Uri.parse(pendingRecord(device)); }
}
