/*
 * Stand-in for the device and the web engine around the real MainActivity under Robolectric: it
 * registers the MediaStore stand-in, launches the activity, loads pages through the activity's own
 * WebViewClient, answers the ready poll as the page's script would, holds the page's end of the
 * message port, sends requests as the page does and answers the system file picker.
 */
package studio.renmelio.backup369.stubs;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import studio.renmelio.backup369.MainActivity;

public final class Device {
    public static final String HOME = "https://appassets.androidplatform.net/backup369/index.html";
    public final MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    public MainActivity activity; public WebView web; public WebEngineShadow engine;
    /** The page's end of the port that the activity handed over, or null before that. */
    public RoboWebMessagePort page;
    /** The system picker that the last pick opened, or null when the activity opened none. */
    public Intent chooser;
    private int id;

    /** Starts the activity, as the launcher does, and finds its WebView. */
    public Device launch() {
        activity = controller.setup().get();
        web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        engine = Shadow.extract(web); return this;
    }
    /** A request as the engine makes it for the page. */
    private static WebResourceRequest request(String method, String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
    /** A request that the engine would make for the page, answered by the activity's WebViewClient. */
    public WebResourceResponse request(String method, String url) {
        return engine.getWebViewClient().shouldInterceptRequest(web, request(method, url, true));
    }
    /** Asks the activity's WebViewClient whether a navigation leaves the WebView. */
    public boolean navigate(String url, boolean mainFrame) {
        return engine.getWebViewClient().shouldOverrideUrlLoading(web, request("GET", url, mainFrame));
    }
    /** Loads a page as the engine does: the page starts, enters the history, then finishes. */
    public void load(String url) {
        web.loadUrl(url); engine.pushEntryToHistory(url); engine.getWebViewClient().onPageStarted(web, url, null);
        engine.getWebViewClient().onPageFinished(web, url); idle();
    }
    /** Answers the script that the activity last evaluated, as the page would, and returns that script. */
    public String answer(String value) {
        String script = engine.getLastEvaluatedJavascript();
        engine.getLastEvaluatedJavascriptCallback().onReceiveValue(value); idle(); return script;
    }
    /** Loads the home page, answers the ready poll and takes the port from the ready message. */
    public WebMessage connect() { load(HOME); answer("true"); return take(); }
    /** Takes the port from the last message posted to the page, as the page's script does. */
    public WebMessage take() {
        WebMessage ready = engine.posted.get(engine.posted.size() - 1);
        page = (RoboWebMessagePort) ready.getPorts()[0]; return ready;
    }
    /** Sends a request over the port as the page does, without waiting, and returns its id. */
    public String post(String command, JSONObject args) throws Exception {
        String request = String.valueOf(++id);
        page.postMessage(new WebMessage(new JSONObject().put("id", request).put("command", command)
            .put("args", args).toString()));
        return request;
    }
    /** Waits for the reply with the given id. */
    public JSONObject reply(String request) throws Exception {
        JSONObject[] found = { null };
        await(() -> { for (String message : page.getReceivedMessages()) try {
                JSONObject reply = new JSONObject(message);
                if (request.equals(reply.getString("id"))) { found[0] = reply; return true; }
            } catch (Exception e) { throw new AssertionError(message, e); }
            return false; });
        return found[0];
    }
    /** Sends a request over the port as the page does and waits for the reply with its id. */
    public JSONObject send(String command, JSONObject args) throws Exception { return reply(post(command, args)); }
    /** Sends begin, the chunks of at most 32768 bytes in order and finish; stops at the first error. */
    public JSONObject export(String transfer, String name, byte[] bytes, StringBuilder log) throws Exception {
        JSONObject reply = send("begin", new JSONObject().put("transfer", transfer).put("bytes", bytes.length)
            .put("name", name)); log.append("begin ").append(reply).append('\n');
        for (int offset = 0; offset < bytes.length && !reply.has("error"); offset += 32768) {
            reply = send("chunk", new JSONObject().put("transfer", transfer).put("offset", offset).put("data",
                Base64.encodeToString(Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + 32768)),
                    Base64.NO_WRAP)));
            log.append("chunk ").append(offset).append(' ').append(reply).append('\n');
        }
        if (reply.has("error")) return reply;
        reply = send("finish", new JSONObject().put("transfer", transfer)); log.append("finish ").append(reply).append('\n');
        return reply;
    }
    /**
     * Opens the file chooser as the page's file input does (several files at once), then answers
     * the system picker with the given documents, or cancels it when there are none. Returns what
     * the page is handed.
     */
    public Uri[] pick(Uri... documents) {
        Uri[][] handed = { null }; ValueCallback<Uri[]> callback = uris -> handed[0] = uris;
        engine.getWebChromeClient().onShowFileChooser(web, callback, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
        ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        chooser = started == null ? null : started.intent;
        if (chooser == null) return handed[0];
        Intent result = null;
        if (documents.length > 0) { ClipData clip = ClipData.newRawUri("", documents[0]);
            for (int i = 1; i < documents.length; i++) clip.addItem(new ClipData.Item(documents[i]));
            result = new Intent(); result.setClipData(clip); }
        Shadows.shadowOf(activity).receiveResult(chooser, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        return handed[0];
    }
    /** Runs what is due on the main thread. */
    public static void idle() { Shadows.shadowOf(Looper.getMainLooper()).idle(); }
    /** Runs the main thread until the condition holds, for work that the activity's io thread does. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(2)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
        }
    }
}
