/*
 * Stand-in for the web engine's side of WebView.postWebMessage, which Robolectric's WebView shadow
 * leaves out: it keeps each message posted to the page, with its ports, as the page would receive
 * it. Registered for every test through robolectric.properties.
 */
package studio.renmelio.backup369.stubs;

import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebEngineShadow extends ShadowWebView {
    /** The messages posted to the page, oldest first. */
    public final List<WebMessage> posted = new ArrayList<>();

    @Implementation protected void postWebMessage(WebMessage message, Uri targetOrigin) { posted.add(message); }
}
