/*
 * Checks one transfer rule per test through a freshly launched MainActivity, mostly by the error
 * code in the reply. NATIVE_WRITE marks a refused begin, chunk or finish, CANCELLED a request
 * overtaken by an abort, and NATIVE_VERIFY stored bytes that differ from those received. Two more
 * tests check the busy toast in three languages and when the picker may open. The args come from
 * MainActivityTest's helpers, and error() turns each reply into its code or null.
 */
package studio.renmelio.backup369;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static studio.renmelio.backup369.MainActivityTest.begin;
import static studio.renmelio.backup369.MainActivityTest.chunk;
import static studio.renmelio.backup369.MainActivityTest.pending;
import static studio.renmelio.backup369.MainActivityTest.transfer;

import android.net.Uri;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.UUID;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import studio.renmelio.backup369.stubs.Device;

// The rules that the jobs rest on, through the running MainActivity and the page's port.
@RunWith(RobolectricTestRunner.class)
public class TransferRulesTest {
    /**
     * Gives null when the reply has no error, so assertNull means the command succeeded.
     */
    private static String error(JSONObject reply) { return reply.optString("error", null); }
    private static Device connected() throws Exception { Device device = new Device().launch(); device.connect(); return device; }

    @Test public void beginRefusesBadNamesSizesIdsAndASecondBegin() throws Exception {
        Device device = connected(); String id = UUID.randomUUID().toString();
        // The refused cases are a slash in the name, a .txt name, a 151-character name, 0 bytes,
        // 96 MiB + 1 bytes, an id that is not a UUID and an uppercase UUID.
        for (JSONObject bad : new JSONObject[] { begin(id, 10, "a/b.zip"), begin(id, 10, "b.txt"),
                begin(id, 10, "x".repeat(147) + ".zip"), begin(id, 0, "b.zip"), begin(id, 96L * 1024 * 1024 + 1, "b.zip"),
                begin("ABC", 10, "b.zip"), begin(id.toUpperCase(), 10, "b.zip") })
            assertEquals(bad.toString(), "NATIVE_WRITE", error(device.send("begin", bad)));
        // The upper limits are accepted: 100663296 bytes (96 MiB) and a 150-character name.
        assertNull(error(device.send("begin", begin(id, 96L * 1024 * 1024, "x".repeat(146) + ".zip"))));
        // A begin for another id leaves the running export alone; the same id again discards it.
        assertEquals("NATIVE_WRITE", error(device.send("begin", begin(UUID.randomUUID().toString(), 10, "c.zip"))));
        assertNull(error(device.send("chunk", chunk(id, 0, 10))));
        Uri row = pending(device);
        assertEquals("NATIVE_WRITE", error(device.send("begin", begin(id, 10, "b.zip"))));
        assertNull(device.media.file(row));
        // This chunk would have been next in order. It fails because the same-id begin discarded
        // the transfer.
        assertEquals("NATIVE_WRITE", error(device.send("chunk", chunk(id, 10, 10))));
    }

    @Test public void chunksMustComeInOrderWithinTheSizeAndFinishNeedsEveryByte() throws Exception {
        Device device = connected();
        // Each case: the declared size, then the chunk's offset and byte count.
        for (int[] bad : new int[][] { { 50000, 1, 10 }, { 50000, 0, 32769 }, { 50000, 0, 0 }, { 10, 0, 11 } }) {
            String id = UUID.randomUUID().toString();
            // Each case's begin succeeds, so the chunk alone is refused.
            assertNull(error(device.send("begin", begin(id, bad[0], "b.zip"))));
            // The cases are an offset that is not 0, a chunk over 32768 bytes, an empty chunk and
            // 11 bytes against a declared 10.
            assertEquals(Arrays.toString(bad), "NATIVE_WRITE", error(device.send("chunk", chunk(id, bad[1], bad[2]))));
        }
        String id = UUID.randomUUID().toString();
        device.send("begin", begin(id, 20, "b.zip")); device.send("chunk", chunk(id, 0, 10));
        Uri row = pending(device);
        // Only 10 of the 20 declared bytes arrived, so finish is refused and the partial file is
        // deleted.
        assertEquals("NATIVE_WRITE", error(device.send("finish", transfer(id))));
        assertNull(device.media.file(row));
    }

    // CANCELLED: a chunk queued behind a begin that the provider holds up, then an abort.
    // NATIVE_VERIFY: the stored bytes differ from those received.
    @Test public void cancelledAndVerifyErrorsAreReportedAsTheirCodes() throws Exception {
        Device device = connected(); String id = UUID.randomUUID().toString(); String begun, chunked;
        // The provider's methods synchronize on the provider itself, so holding its monitor stalls
        // the activity's insert for begin.
        synchronized (device.media) {
            begun = device.post("begin", begin(id, 10, "b.zip"));
            // Waits until some thread is blocked inside Provider.insert, which means begin has
            // reached the provider.
            Device.await(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(thread ->
                thread.getKey().getState() == Thread.State.BLOCKED && Arrays.toString(thread.getValue()).contains("Provider.insert")));
            chunked = device.post("chunk", chunk(id, 0, 10)); device.post("abort", transfer(id));
        }
        // The begin already running finishes without error, but the chunk queued behind it is
        // cancelled by the abort.
        assertNull(error(device.reply(begun)));
        assertEquals("CANCELLED", error(device.reply(chunked)));

        id = UUID.randomUUID().toString();
        device.send("begin", begin(id, 10, "b.zip")); device.send("chunk", chunk(id, 0, 10));
        Uri row = pending(device);
        // Overwrites the first stored byte, which the chunk wrote as 0, with 1.
        try (RandomAccessFile stored = new RandomAccessFile(device.media.file(row), "rw")) { stored.write(1); }
        assertEquals("NATIVE_VERIFY", error(device.send("finish", transfer(id))));
        assertNull(device.media.file(row));
    }

    @Test public void theBusyToastSpeaksTheDevicesLanguage() {
        // Android uses iw as the code for Hebrew.
        String[][] languages = { { "en", "Wait for the current operation or tap Cancel." },
            { "ru", "Дождитесь завершения или нажмите «Отменить»." }, { "iw", "יש להמתין לסיום הפעולה או ללחוץ על ביטול." } };
        for (String[] language : languages) {
            // The qualifiers are set before launch, so the new activity's resources use that
            // language.
            RuntimeEnvironment.setQualifiers(language[0]);
            Device device = new Device().launch();
            // Answering true reports the page busy, which makes the activity show the toast.
            device.activity.onBackPressed(); device.answer("true");
            assertEquals(language[0], language[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test public void thePickerIsRefusedOffTheHomePageAndWhileAnExportRuns() throws Exception {
        Device device = new Device().launch();
        // This page is under the app's folder but is not the home page, so the picker opens no
        // intent and the page gets null.
        device.load("https://appassets.androidplatform.net/backup369/other.html");
        assertNull(device.pick(Uri.parse("content://docs/1"))); assertNull(device.chooser);
        device.connect(); String id = UUID.randomUUID().toString();
        // begin alone leaves an export running, which blocks the picker.
        device.send("begin", begin(id, 10, "b.zip"));
        assertNull(device.pick(Uri.parse("content://docs/1"))); assertNull(device.chooser);
        device.send("abort", transfer(id));
        // After the abort the picker opens again and hands over the one document.
        assertEquals(1, device.pick(Uri.parse("content://docs/1")).length);
        assertNotNull(device.chooser);
    }
}
