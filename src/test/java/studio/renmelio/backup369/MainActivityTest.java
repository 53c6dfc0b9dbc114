package studio.renmelio.backup369;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.util.TypedValue;
import android.webkit.WebResourceResponse;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import studio.renmelio.backup369.stubs.Device;

// Runs the real MainActivity as the launcher starts it, with the stand-ins in stubs/.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static String read(InputStream input) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); input.transferTo(out); return out.toString("UTF-8");
    }

    // Job 1: the launcher's activity, theme and icon, the home page loaded and served with its headers.
    @Test public void startServesTheHomePageOnly() throws Exception {
        Device device = new Device().launch();
        ActivityInfo info = device.activity.getPackageManager().getActivityInfo(device.activity.getComponentName(), 0);
        assertEquals("AppTheme", device.activity.getResources().getResourceEntryName(info.getThemeResource()));
        assertEquals("ic_launcher", device.activity.getResources().getResourceEntryName(info.applicationInfo.icon));
        TypedValue background = new TypedValue();
        device.activity.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        assertEquals(0xFF171626, background.data);
        assertEquals(Device.HOME, device.engine.getLastLoadedUrl());

        WebResourceResponse home = device.request("GET", Device.HOME);
        assertEquals(200, home.getStatusCode());
        assertEquals("text/html", home.getMimeType());
        assertTrue(home.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'none'"));
        assertEquals("no-store", home.getResponseHeaders().get("Cache-Control"));
        assertTrue(read(home.getData()).contains("id=\"createFields\""));
        assertEquals(403, device.request("GET", "https://appassets.androidplatform.net/other/index.html").getStatusCode());
    }
}
