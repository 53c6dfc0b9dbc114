/*
 * The start: launches the real MainActivity under Robolectric with the stand-ins in this folder and
 * plays the device's and the web engine's part, no more. The page's part is a backup of the files
 * named by -Dstart.files (comma-separated), zipped as the page does and sent under -Dstart.name.
 * Run it as the README says.
 */
package studio.renmelio.backup369.stubs;

import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebResourceResponse;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        String[] files = System.getProperty("start.files", "").split(",");
        String name = System.getProperty("start.name", "backup.zip");
        Device device = new Device().launch();
        WebResourceResponse home = device.request("GET", Device.HOME);
        System.out.println("home page: " + home.getStatusCode() + " " + home.getMimeType());
        device.load(Device.HOME);
        System.out.println("page loaded: " + device.web.getUrl());
        System.out.println("ready poll answered true: " + device.answer("true"));
        WebMessage ready = device.take();
        System.out.println("page handed " + ready.getData() + " with " + ready.getPorts().length + " port");
        Uri[] documents = new Uri[files.length];
        for (int i = 0; i < files.length; i++) documents[i] = Uri.fromFile(new File(files[i]).getAbsoluteFile());
        Uri[] picked = device.pick(documents);
        System.out.println("picker opened: " + device.chooser);
        if (picked == null) throw new AssertionError("the picker handed nothing back");
        for (Uri uri : picked) System.out.println("picked: " + uri);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (Uri uri : picked) { byte[] bytes = Files.readAllBytes(new File(uri.getPath()).toPath());
                ZipEntry entry = new ZipEntry(uri.getLastPathSegment()); CRC32 crc = new CRC32(); crc.update(bytes);
                entry.setMethod(ZipEntry.STORED); entry.setSize(bytes.length); entry.setCrc(crc.getValue());
                out.putNextEntry(entry); out.write(bytes); out.closeEntry(); }
        }
        StringBuilder log = new StringBuilder();
        JSONObject reply = device.export(UUID.randomUUID().toString(), name, zip.toByteArray(), log);
        System.out.print(log);
        if (reply.has("error")) throw new AssertionError("the export failed: " + reply);
        File stored = new File(device.media.root, reply.getJSONObject("data").getString("path"));
        System.out.println("stored: " + stored + " (" + stored.length() + " bytes)");
    }
}
