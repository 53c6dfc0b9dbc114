/*
 * Shows a bundled web page in a WebView and lets that page's script save a backup file into the
 * shared Downloads folder through a message port. Asset requests are answered from the app's asset
 * folder under a fixed origin with a content security policy, and any other request gets a 403.
 * When the home page finishes loading, the activity polls for a ready flag and then opens a
 * message channel. Each JSON request that arrives is run by handle on one background thread, and
 * the result or an error code is posted back on the UI thread. An export goes begin, then chunks
 * in order, then finish, with at most one export held in current, and a generation counter makes
 * callbacks from an older page or after destroy drop out.
 */
package studio.renmelio.backup369;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * ORIGIN is the virtual origin that shouldInterceptRequest serves assets from. HOME is the
     * entry page, and isHome accepts it both as /backup369/ and as /backup369/index.html.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net",
        HOME = ORIGIN + "/backup369/index.html";
    /**
     * The policy is attached to every served asset. Only same-origin scripts, styles and images
     * are allowed, and connect-src 'none' blocks fetches, so the message port is the page's only
     * link to native code.
     */
    private static final String CSP = "default-src 'none'; script-src 'self'; style-src 'self'; "
        + "img-src 'self'; connect-src 'none'; worker-src 'none'; manifest-src 'none'; "
        + "object-src 'none'; frame-src 'none'; base-uri 'none'; form-action 'none'";
    /**
     * Cap on the declared size of one export: 96 MiB, which is 100,663,296 bytes, checked in
     * begin.
     */
    private static final long MAX = 96L * 1024L * 1024L;
    private static final int PICK = 369;

    /**
     * State of one export. written counts the bytes accepted so far and must equal the next
     * chunk's offset. digest hashes every accepted chunk so finish can compare it with a read-back
     * of the stored file. published is set once IS_PENDING is cleared, so discard will not delete
     * the file. cancelled is volatile because the UI thread sets it while the io thread reads it.
     */
    private static final class Export {
        final String id, name; final long expected; final MessageDigest digest;
        FileOutputStream output; Uri uri; long written; boolean published;
        volatile boolean cancelled;
        Export(String id, String name, long expected) throws Exception {
            this.id = id; this.name = name; this.expected = expected;
            digest = MessageDigest.getInstance("SHA-256");
        }
    }

    /**
     * One thread runs every handle call, discard and cleanInterrupted in the order they are
     * queued, so chunks for an export are written one at a time in arrival order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private WebView web; private WebMessagePort channel;
    private volatile Export current; private volatile boolean destroyed;
    /**
     * Bumped on every page start and in onDestroy. Callbacks capture it as a token and do nothing
     * once it has changed.
     */
    private volatile int generation;
    private ValueCallback<Uri[]> picker; private boolean connecting;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(23, 22, 38));
        // Pads the root by the system bars, the cutout and, on API 30 and up, the keyboard, so the
        // page is never drawn under them. Returning consumed insets stops them from being
        // dispatched further.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return WindowInsets.CONSUMED;
            }
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });
        setContentView(root);
        // Queued before the page can send anything, so the leftover cleanup runs ahead of any
        // begin on the same thread.
        io.execute(this::cleanInterrupted);
        web = new WebView(this); web.setBackgroundColor(Color.rgb(23, 22, 38));
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false); s.setAllowContentAccess(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSafeBrowsingEnabled(true); s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setSupportMultipleWindows(false); s.setTextZoom(100);
        s.setUserAgentString(s.getUserAgentString() + " BACKUP369Android/0.2.1");
        CookieManager.getInstance().setAcceptCookie(false);

        web.setWebViewClient(new WebViewClient() {
            // Only main-frame navigations to the home page stay in the WebView, and subframe
            // navigations are refused. https and mailto links are handed to other apps, other
            // schemes are dropped, and a missing handler is ignored.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (!request.isForMainFrame()) return true;
                Uri uri = request.getUrl();
                if (isHome(uri.toString())) return false;
                String scheme = uri.getScheme();
                if ("https".equals(scheme) || "mailto".equals(scheme)) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (Exception ignored) {}
                }
                return true;
            }

            // Serves bundled assets only; everything else is answered with 403.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String path = uri.getPath();
                // Only a GET to exactly ORIGIN under /backup369/ with no ".." or backslash gets
                // this far.
                if (!ORIGIN.equals(uri.getScheme() + "://" + uri.getAuthority())
                        || !"GET".equals(request.getMethod()) || path == null
                        || !path.startsWith("/backup369/") || path.contains("..") || path.contains("\\")) return blocked();
                String name = path.substring("/backup369/".length());
                if (name.isEmpty()) name = "index.html";
                // The name must be a single flat segment of letters, digits, underscore, dot or
                // dash. For example, /backup369/app.mjs opens the asset backup369/app.mjs,
                // /backup369/ opens index.html, and /backup369/sub/x.css is refused.
                if (name.contains("/") || !name.matches("[a-zA-Z0-9_.-]+")) return blocked();
                try {
                    InputStream input = getAssets().open("backup369/" + name);
                    // The MIME type comes from the extension, and anything unknown is sent as
                    // text/plain, which nosniff keeps from being run as script. Text and SVG are
                    // declared UTF-8, and PNG gets no charset.
                    String type = name.endsWith(".html") ? "text/html" : name.endsWith(".mjs") ? "text/javascript"
                        : name.endsWith(".css") ? "text/css" : name.endsWith(".svg") ? "image/svg+xml"
                        : name.endsWith(".png") ? "image/png" : "text/plain";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Security-Policy", CSP); headers.put("Cache-Control", "no-store");
                    headers.put("X-Content-Type-Options", "nosniff"); headers.put("Referrer-Policy", "no-referrer");
                    return new WebResourceResponse(type, type.startsWith("text/")
                        || type.endsWith("+xml") ? "UTF-8" : null, 200, "OK", headers, input);
                } catch (Exception ignored) { return blocked(); }
            }

            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                // A new load drops the port and bumps the generation, so polls and replies meant
                // for the old page are ignored. It also flags the active export as cancelled and
                // queues discard behind any io work already waiting.
                closeChannel(); generation++; Export e = current;
                if (e != null) e.cancelled = true;
                io.execute(MainActivity.this::discard);
            }
            @Override public void onPageFinished(WebView view, String url) { if (isHome(url)) connect(); }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                // The chooser is refused off the home page or while an export is active; answering
                // null and returning true completes the callback. An earlier unanswered callback
                // is answered with null before it is replaced, so it is not left waiting.
                if (!isHome(view.getUrl()) || current != null) { callback.onReceiveValue(null); return true; }
                if (picker != null) picker.onReceiveValue(null);
                picker = callback;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                    params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                // If no activity can handle the intent, the callback is released at once with
                // null.
                try { startActivityForResult(intent, PICK); }
                catch (Exception e) { picker.onReceiveValue(null); picker = null; }
                return true;
            }
        });
        // On API 33 and up the back gesture goes to back(); older versions reach it through
        // onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher()
            .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        web.loadUrl(HOME);
    }

    /**
     * Only the scheme, authority and path are compared, so a query or fragment on the home URL
     * still counts, and a null URL does not.
     */
    private boolean isHome(String url) {
        if (url == null) return false; Uri uri = Uri.parse(url);
        return ORIGIN.equals(uri.getScheme() + "://" + uri.getAuthority())
            && ("/backup369/".equals(uri.getPath()) || "/backup369/index.html".equals(uri.getPath()));
    }
    private WebResourceResponse blocked() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
            Collections.<String, String>emptyMap(), new ByteArrayInputStream(new byte[0]));
    }
    /**
     * Also clears connecting, so a later connect can start a fresh poll.
     */
    private void closeChannel() { connecting = false;
        if (channel != null) { try { channel.close(); } catch (Exception ignored) {} channel = null; } }
    // Polls the page until its script signals readiness, then hands over a message port.
    private void connect() {
        // Stops overlapping polls and a second channel. The token records the page generation at
        // the start of the poll.
        if (destroyed || channel != null || connecting) return;
        connecting = true; int token = generation;
        web.evaluateJavascript("globalThis.__backup369NativeReady===true", value -> {
            // If the generation changed, the result is dropped; connecting was already reset by
            // closeChannel in onPageStarted.
            if (destroyed || token != generation) return; connecting = false;
            if (!isHome(web.getUrl()) || channel != null) return;
            // Not ready yet: poll again every 200 ms while the page is unchanged. A script that
            // sets the flag after 500 ms is seen on roughly the third retry.
            if (!"true".equals(value)) { web.postDelayed(() -> {
                if (!destroyed && token == generation) connect(); }, 200); return; }
            openChannel(token);
        });
    }
    private void openChannel(int token) {
        // ports[0] stays in native code; ports[1] goes to the page in the ready message, which is
        // only delivered if the page's origin is ORIGIN.
        WebMessagePort[] ports = web.createWebMessageChannel();
        channel = ports[0];
        channel.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override public void onMessage(WebMessagePort port, WebMessage message) {
                // Drops messages from an older generation, from a port that was replaced, or when
                // the page is not home.
                if (destroyed || token != generation || port != channel || !isHome(web.getUrl())) return;
                // The 100,000-character cap leaves room for the largest chunk: 32,768 bytes in
                // Base64 is 43,692 characters.
                String raw = message.getData(); if (raw == null || raw.length() > 100_000) return;
                final String id, command; final JSONObject args;
                try { JSONObject request = new JSONObject(raw); id = request.getString("id");
                    command = request.getString("command"); args = request.getJSONObject("args"); }
                catch (Exception ignored) { return; }
                // Messages without an id of 1 to 12 digits get no reply at all.
                if (!id.matches("[0-9]{1,12}")) return;
                // abort flags the export as cancelled right away on the UI thread, so a finish
                // already verifying stops at its next read. The abort itself is still queued and
                // runs discard.
                if ("abort".equals(command)) {
                    Export e = current;
                    if (e != null && e.id.equals(args.optString("transfer"))) e.cancelled = true;
                }
                io.execute(() -> {
                    try {
                        // A task queued before a page change or destroy fails as CANCELLED instead
                        // of running.
                        if (destroyed || token != generation) throw new Exception("CANCELLED");
                        reply(token, id, handle(command, args), null);
                    } catch (Exception e) {
                        // An error for the active transfer discards it, so a failure in begin,
                        // chunk or finish removes the partial file. An error naming another
                        // transfer leaves it alone.
                        Export x = current;
                        if (x != null && x.id.equals(args.optString("transfer"))) discard();
                        // Any other message, including OUTPUT and I/O errors, is reported as
                        // NATIVE_WRITE.
                        String code = e.getMessage();
                        reply(token, id, null, "CANCELLED".equals(code) ? "CANCELLED"
                            : "NATIVE_VERIFY".equals(code) ? "NATIVE_VERIFY" : "NATIVE_WRITE");
                    }
                });
            }});
        web.postWebMessage(new WebMessage("backup369-native-ready",
            new WebMessagePort[] { ports[1] }), Uri.parse(ORIGIN));
    }

    private void reply(int token, String id, JSONObject data, String error) {
        runOnUiThread(() -> {
            // Runs on the UI thread and is dropped if the page changed or the channel closed since
            // the request arrived.
            if (destroyed || token != generation || channel == null) return;
            try { JSONObject response = new JSONObject().put("id", id);
                if (error != null) response.put("error", error); else response.put("data", data);
                channel.postMessage(new WebMessage(response.toString())); }
            catch (Exception ignored) {}
        });
    }

    private JSONObject handle(String command, JSONObject args) throws Exception {
        // Every command needs a 36-character transfer id of lowercase hex and dashes.
        String transfer = args.getString("transfer");
        if (!transfer.matches("[a-f0-9-]{36}")) throw new Exception("OUTPUT");
        if ("begin".equals(command)) {
            // A begin for a new id while an export is active fails and leaves that export alone.
            // Repeating the active id also fails, and the catch in onMessage then discards that
            // export.
            if (current != null) throw new Exception("OUTPUT");
            long bytes = args.getLong("bytes"); String name = args.getString("name");
            // Size must be 1 to MAX. The name must be at most 150 characters of letters, digits,
            // underscore, dot, space or dash, ending in .b369 or .zip. For example, "My backup
            // 2.b369" passes and "a/b.zip" fails.
            if (bytes < 1 || bytes > MAX || name.length() > 150 || name.contains("/") || name.contains("\\")
                    || !name.matches("[\\p{L}\\p{N}_. -]+\\.(b369|zip)")) throw new Exception("OUTPUT");
            // current is set before the insert, so any failure below is caught as this transfer
            // and discard deletes a row that was already inserted.
            Export export = new Export(transfer, name, bytes); current = export;
            ContentValues values = new ContentValues(); values.put(MediaStore.Downloads.DISPLAY_NAME, name);
            values.put(MediaStore.Downloads.MIME_TYPE, name.endsWith(".zip") ? "application/zip"
                : "application/octet-stream");
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/BACKUP369");
            // IS_PENDING 1 keeps the entry hidden from other apps until finish clears it.
            values.put(MediaStore.Downloads.IS_PENDING, 1);
            export.uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (export.uri == null) throw new Exception("OUTPUT");
            // Remembered so an interrupted export can be removed on the next start.
            if (!getSharedPreferences("transfers", MODE_PRIVATE).edit()
                    .putString("pending", export.uri.toString()).commit()) throw new Exception("OUTPUT");
            ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(export.uri, "w");
            if (fd == null) throw new Exception("OUTPUT");
            // Closing this stream also closes the file descriptor.
            export.output = new ParcelFileDescriptor.AutoCloseOutputStream(fd);
            // The screen stays on while the export runs; finish or discard clears the flag.
            runOnUiThread(() -> getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
            return new JSONObject();
        }
        Export e = current; if (e == null || !e.id.equals(transfer)) throw new Exception("OUTPUT");
        // abort works even after the export was cancelled.
        if ("abort".equals(command)) { discard(); return new JSONObject(); }
        // Once cancelled, chunk and finish fail as CANCELLED, and the catch discards the export.
        if (e.cancelled) throw new Exception("CANCELLED");
        if ("chunk".equals(command)) {
            // Chunks are strictly in order. After two 32,768-byte chunks the next offset must be
            // 65,536; a repeated or skipped chunk fails and discards the export.
            if (args.getLong("offset") != e.written) throw new Exception("OUTPUT");
            String encoded = args.getString("data"); if (encoded.length() > 44_000) throw new Exception("OUTPUT");
            byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
            // Each chunk decodes to 1 to 32,768 bytes and may not run past the declared size.
            if (bytes.length < 1 || bytes.length > 32768 || e.written + bytes.length > e.expected) throw new Exception("OUTPUT");
            e.output.write(bytes); e.digest.update(bytes); e.written += bytes.length;
            return new JSONObject();
        }
        // Any other command, or a finish before all expected bytes arrived, fails.
        if (!"finish".equals(command) || e.written != e.expected) throw new Exception("OUTPUT");
        // Flush and fsync before closing so the read-back sees stored data. Nulling output keeps
        // discard from closing it again.
        e.output.flush(); e.output.getFD().sync(); e.output.close(); e.output = null;
        // Read the stored file back and compare its hash with the hash of the received chunks.
        MessageDigest verify = MessageDigest.getInstance("SHA-256"); long total = 0;
        try (InputStream input = getContentResolver().openInputStream(e.uri)) {
            if (input == null) throw new Exception("NATIVE_VERIFY");
            byte[] buffer = new byte[65536]; int n;
            while ((n = input.read(buffer)) != -1) {
                // Cancellation is checked after every read of up to 64 KiB.
                if (e.cancelled || destroyed) throw new Exception("CANCELLED");
                verify.update(buffer, 0, n); total += n;
                // More bytes than declared fails early, without reading the rest.
                if (total > e.expected) throw new Exception("NATIVE_VERIFY");
            }
        } catch (Exception verifying) { throw new Exception("CANCELLED".equals(verifying.getMessage())
            ? "CANCELLED" : "NATIVE_VERIFY", verifying); }
        if (total != e.expected || !MessageDigest.isEqual(e.digest.digest(), verify.digest())
                || e.cancelled || destroyed) throw new Exception(e.cancelled || destroyed ? "CANCELLED" : "NATIVE_VERIFY");
        // The provider may store the file under another display name, for example on a name clash,
        // so the name is read back; if it cannot be read, the requested name is used.
        String finalName = e.name;
        try (Cursor cursor = getContentResolver().query(e.uri,
                new String[] { MediaStore.Downloads.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) finalName = cursor.getString(0);
        }
        ContentValues done = new ContentValues(); done.put(MediaStore.Downloads.IS_PENDING, 0);
        // Publishing must change exactly one row.
        if (getContentResolver().update(e.uri, done, null, null) != 1) throw new Exception("OUTPUT");
        // Marked published and detached before anything else can fail, so no later discard deletes
        // the finished file.
        e.published = true; current = null;
        getSharedPreferences("transfers", MODE_PRIVATE).edit().remove("pending").commit();
        runOnUiThread(() -> getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        // The reply gives the stored name, the verified byte count and the path relative to shared
        // storage.
        return new JSONObject().put("name", finalName).put("size", total)
            .put("path", "Download/BACKUP369/" + finalName);
    }
    /**
     * Detaches current first, closes the stream, and deletes the entry unless it was published. It
     * always clears the pending record and the screen-on flag, even when no export is active.
     */
    private void discard() { Export e = current; current = null;
        if (e != null) { try { if (e.output != null) e.output.close(); } catch (Exception ignored) {}
            if (e.uri != null && !e.published) try { getContentResolver().delete(e.uri, null, null); }
            catch (Exception ignored) {}
        }
        getSharedPreferences("transfers", MODE_PRIVATE).edit().remove("pending").commit();
        // Skips the window change once the activity is being destroyed.
        runOnUiThread(() -> { if (!destroyed) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); });
    }
    // Deletes a still-pending download left behind by an earlier, interrupted export.
    private void cleanInterrupted() { String value = getSharedPreferences("transfers",
        MODE_PRIVATE).getString("pending", null); if (value == null) return;
        try { Uri uri = Uri.parse(value);
            // Only URIs inside the Downloads collection are acted on.
            if (!value.startsWith(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/")) return;
            try (Cursor cursor = getContentResolver()
                    .query(uri, new String[] { MediaStore.Downloads.IS_PENDING,
                        MediaStore.Downloads.OWNER_PACKAGE_NAME }, null, null, null)) {
                // Deletes only an entry that is still pending and owned by this app's package.
                if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) == 1
                    && getPackageName().equals(cursor.getString(1))) getContentResolver().delete(uri, null, null);
            } } catch (Exception ignored) {
        } finally { getSharedPreferences("transfers", MODE_PRIVATE).edit().remove("pending").commit(); } }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // picker is cleared before it is answered. A cancel or missing data answers null.
        if (request == PICK && picker != null) { ValueCallback<Uri[]> callback = picker; picker = null;
            if (result != RESULT_OK || data == null) { callback.onReceiveValue(null); return; }
            ArrayList<Uri> uris = new ArrayList<>(); ClipData clip = data.getClipData();
            // Multi-select results come from ClipData, capped at 2,048 items; otherwise the single
            // data URI is used. An empty list is answered as null.
            if (clip != null) for (int i = 0; i < clip.getItemCount() && i < 2048; i++)
                uris.add(clip.getItemAt(i).getUri());
            else if (data.getData() != null) uris.add(data.getData());
            callback.onReceiveValue(uris.isEmpty() ? null : uris.toArray(new Uri[0])); } }
    private String text(String en, String ru, String he) {
        // Chooses among the three given strings for English, Russian and Hebrew; the other listed
        // languages return a fixed line of their own, whatever the arguments are. "iw" is the
        // older Java code for Hebrew, and unlisted languages get English.
        String code = getResources().getConfiguration().getLocales().get(0).getLanguage();
        switch (code) {
            case "ru": return ru;
            case "zh": return "请等待当前操作完成，或点按取消。";
            case "hi": return "मौजूदा प्रक्रिया पूरी होने दें या रद्द करें पर टैप करें।";
            case "es": return "Espera a que termine la operación o toca Cancelar.";
            case "ar": return "انتظر اكتمال العملية الحالية أو اضغط على إلغاء.";
            case "pt": return "Aguarde a conclusão da operação ou toque em Cancelar.";
            case "fr": return "Attendez la fin de l’opération ou appuyez sur Annuler.";
            case "de": return "Warte, bis der Vorgang abgeschlossen ist, oder tippe auf Abbrechen.";
            case "he": case "iw": return he;
            case "th": return "รอให้การดำเนินการเสร็จสิ้นหรือแตะยกเลิก";
            case "uk": return "Дочекайтеся завершення операції або натисніть «Скасувати».";
            case "tr": return "İşlemin tamamlanmasını bekleyin veya İptal’e dokunun.";
            case "it": return "Attendi il completamento dell’operazione o tocca Annulla.";
            case "pl": return "Poczekaj na zakończenie operacji lub dotknij Anuluj.";
            default: return en;
        } }
    private void back() {
        // The page reports busy when its createFields element is disabled; optional chaining
        // yields false if that element is missing. Busy shows a toast, otherwise back goes back in
        // history or closes the activity.
        web.evaluateJavascript("!!document.getElementById('createFields')?.disabled", value -> {
            if ("true".equals(value)) Toast.makeText(this, text(
                "Wait for the current operation or tap Cancel.", "Дождитесь завершения или нажмите «Отменить».", "יש להמתין לסיום הפעולה או ללחוץ על ביטול."),
                Toast.LENGTH_LONG).show();
            else if (web.canGoBack()) web.goBack();
            else finish();
        });
    }
    @Override public void onBackPressed() { back(); }
    @Override protected void onDestroy() {
        // destroyed and the generation are set first, so queued tasks, polls and replies stop. A
        // waiting chooser is answered with null.
        destroyed = true; generation++; Export e = current; if (e != null) e.cancelled = true;
        closeChannel(); if (picker != null) { picker.onReceiveValue(null); picker = null; }
        // shutdown still lets queued tasks finish, so discard runs and removes an unfinished
        // export.
        io.execute(this::discard); io.shutdown(); if (web != null) web.destroy(); super.onDestroy();
    }
}
