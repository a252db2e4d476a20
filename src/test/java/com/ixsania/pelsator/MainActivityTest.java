/*
 * Drives a launched MainActivity through its method channels the way the Dart side would, under
 * Robolectric with the media store and EGL setup that App.launch installs. It covers launch
 * orientation on phones and tablets, the launch payload and push clicks, the logged push intent
 * URI, saving images into the media store and capturing the page WebView. Each test launches its
 * own app and expects an empty media store.
 */
package com.ixsania.pelsator;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import host.MediaStoreProvider;
import host.PageWebView;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import testing.App;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PUSH = "com.ixsania.pelsator/push";
    private static final String GALLERY = "com.pelsator/gallery";
    private static final String CAPTURE = "com.pelsator/page_capture";
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    /**
     * The payload goes under the "payload" extra, the key the activity reads both at launch and on
     * new intents.
     */
    private static App launchWithPayload(String payload) {
        return App.launch(new Intent().putExtra("payload", payload));
    }

    @Test
    public void phoneLaunchHoldsPortraitAndRegistersChannelsAndPlugins() {
        App app = launchWithPayload("p1");
        // These are Android's raw constant values: orientation 1 is SCREEN_ORIENTATION_PORTRAIT
        // and rotation animation 0 is ROTATION_ANIMATION_ROTATE.
        assertEquals(1, app.activity.getRequestedOrientation());
        assertEquals(0, app.activity.getWindow().getAttributes().rotationAnimation);
        assertEquals("p1", app.call(PUSH, "getLaunchPayload", null).value);
        assertEquals("success", app.call("pelsator_camera/method", "getCapabilities", null).kind);
        assertEquals("success", app.call("pelsator_camera_ohos/method", "getCapabilities", null).kind);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletLaunchTurnsWithSensorAndJumpCuts() {
        App app = App.launch();
        // With sw600dp, orientation 10 is SCREEN_ORIENTATION_FULL_SENSOR and rotation animation 2
        // is ROTATION_ANIMATION_JUMPCUT.
        assertEquals(10, app.activity.getRequestedOrientation());
        assertEquals(2, app.activity.getWindow().getAttributes().rotationAnimation);
    }

    @Test
    public void launchPayloadIsHandedOutOnce() {
        App app = launchWithPayload("{\"jumpType\":\"moodRecord\"}");
        assertEquals("{\"jumpType\":\"moodRecord\"}", app.call(PUSH, "getLaunchPayload", null).value);
        // The first read consumes the payload, so a repeat read still succeeds but answers null.
        App.Reply second = app.call(PUSH, "getLaunchPayload", null);
        assertEquals("success", second.kind);
        assertNull(second.value);
    }

    @Test
    public void userAgentIsTheDefaultWebUserAgent() {
        App app = App.launch();
        Object agent = app.call(PUSH, "getUserAgent", null).value;
        assertNotNull(agent);
        // It is compared with the platform default rather than a literal, so the test holds
        // whatever agent the runtime reports.
        assertEquals(WebSettings.getDefaultUserAgent(app.activity), agent);
    }

    @Test
    public void clickedPushReachesDartAndEmptyPayloadIsDropped() {
        App app = App.launch();
        List<String> received = new ArrayList<>();
        app.dart.setDartReceiver((channel, call) -> received.add(channel + " " + call.method + " " + call.arguments));
        app.controller.newIntent(new Intent().putExtra("payload", "p2"));
        // An empty payload and an intent with no payload send nothing, so exactly one call, for
        // p2, is expected.
        app.controller.newIntent(new Intent().putExtra("payload", ""));
        app.controller.newIntent(new Intent());
        assertEquals(Arrays.asList(PUSH + " onPushNotificationClicked p2"), received);
    }

    @Test
    public void pushIntentUriIsLoggedAndOpensTheAppWithItsPayload() throws Exception {
        App.launch();
        String uri = null;
        // At launch the app logs a sample intent: URI under PUSH_LOG, and this loop keeps the last
        // such line.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PUSH_LOG")) {
            if (item.msg.startsWith("intent:")) {
                uri = item.msg;
            }
        }
        assertNotNull(uri);
        // Parsed as a URI_INTENT_SCHEME link, it must target MainActivity with the sample payload,
        // the gtpushscheme scheme and FLAG_ACTIVITY_CLEAR_TOP.
        Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("{\"jumpType\":\"moodRecord\"}", intent.getStringExtra("payload"));
        assertEquals("gtpushscheme", intent.getScheme());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void saveImageStoresTheBytesUnderPicturesPelsator() throws Exception {
        App app = App.launch();
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // The arguments are a map holding the byte[] under "bytes" and a "fileName", and success
        // answers true.
        App.Reply reply = app.call(GALLERY, "saveImage", Map.of("bytes", bytes, "fileName", "a.png"));
        assertEquals(Boolean.TRUE, reply.value);
        ContentResolver resolver = app.activity.getContentResolver();
        try (Cursor row = resolver.query(IMAGES, null, null, null, null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals("a.png", row.getString(row.getColumnIndexOrThrow("_display_name")));
            assertEquals("image/png", row.getString(row.getColumnIndexOrThrow("mime_type")));
            // The file lands under Pictures/Pelsator, and is_pending 0 shows the entry was
            // published once written.
            assertEquals("Pictures/Pelsator", row.getString(row.getColumnIndexOrThrow("relative_path")));
            assertEquals(0, row.getInt(row.getColumnIndexOrThrow("is_pending")));
            Uri entry = ContentUris.withAppendedId(IMAGES, row.getLong(row.getColumnIndexOrThrow("_id")));
            try (InputStream in = resolver.openInputStream(entry)) {
                // The stored file holds exactly the sent bytes.
                assertArrayEquals(bytes, in.readAllBytes());
            }
        }
    }

    @Test
    public void capturePageScalesTheWholePageDownToThePixelCap() {
        App app = App.launch();
        // A 1080x50000 page is 54 million pixels, and 804x37267 is about 29.96 million. Both sides
        // shrink by about 0.745, so the aspect ratio holds.
        Bitmap png = capture(app, 1080, 50000);
        assertEquals(804, png.getWidth());
        assertEquals(37267, png.getHeight());
        // The page's last grey band (49000-49100) lands scaled near the bottom: drawn whole, not cropped.
        assertNotEquals(0xFFFFFFFF, png.getPixel(400, 36560));
        assertEquals(0xFFFFFFFF, png.getPixel(400, 36700));
    }

    @Test
    public void capturePageNeedsAWebViewAndKeepsASmallPageAtItsSize() {
        App app = App.launch();
        // Before any PageWebView is in the content, capturePage errors with CAPTURE_UNAVAILABLE.
        assertEquals("CAPTURE_UNAVAILABLE", app.call(CAPTURE, "capturePage", null).code);
        Bitmap png = capture(app, 300, 200);
        assertEquals(300, png.getWidth());
        assertEquals(200, png.getHeight());
    }

    private static Bitmap capture(App app, int width, int height) {
        PageWebView view = new PageWebView(app.activity, width, height);
        // The view is added to the activity's content so that capturePage finds it.
        app.activity.addContentView(view, new ViewGroup.LayoutParams(width, height));
        // Capture needs a laid-out view, so the looper runs for up to 2 s until the view has a
        // height.
        assertTrue(App.idleUntil(() -> view.getHeight() > 0, 2000));
        App.Reply reply = app.call(CAPTURE, "capturePage", null);
        assertEquals("success", reply.kind);
        byte[] bytes = (byte[]) reply.value;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void saveImageRejectsMissingArgumentsBeforeWriting() {
        App app = App.launch();
        byte[] bytes = {1};
        // A missing bytes, a missing fileName and a blank fileName are each refused, and the row
        // count below shows nothing was written.
        assertEquals("INVALID_ARGUMENT", app.call(GALLERY, "saveImage", Map.of("fileName", "a.png")).code);
        assertEquals("INVALID_ARGUMENT", app.call(GALLERY, "saveImage", Map.of("bytes", bytes)).code);
        assertEquals("INVALID_ARGUMENT", app.call(GALLERY, "saveImage", Map.of("bytes", bytes, "fileName", " ")).code);
        try (Cursor rows = app.activity.getContentResolver().query(IMAGES, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        App app = App.launch();
        for (String channel : new String[] {PUSH, GALLERY, CAPTURE}) {
            // The channel is the assertion message, so a failure names the channel that answered
            // otherwise.
            assertEquals(channel, "notImplemented", app.call(channel, "other", null).kind);
        }
    }

    /** A media store whose files cannot be opened; it notes is_pending as each entry is inserted. */
    public static class UnwritableMediaStore extends MediaStoreProvider {
        /**
         * This field is static because Robolectric, not the test, creates the provider; the test
         * resets it before use.
         */
        static Integer pendingAtInsert;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            pendingAtInsert = values.getAsInteger("is_pending");
            return super.insert(uri, values);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every open fails, so saveImage's write step fails after the insert has already
            // happened.
            throw new FileNotFoundException("disk full");
        }
    }

    @Test
    public void failedWriteDeletesThePendingEntry() {
        App app = App.launch();
        // This is set up after launch, because launch registers the default provider for the same
        // "media" authority.
        Robolectric.setupContentProvider(UnwritableMediaStore.class, "media");
        UnwritableMediaStore.pendingAtInsert = null;
        App.Reply reply = app.call(GALLERY, "saveImage", Map.of("bytes", new byte[] {1}, "fileName", "a.png"));
        assertEquals("SAVE_IMAGE_FAILED", reply.code);
        // The entry was inserted as pending (1), and after the failed write it is gone, so no
        // half-written image stays in the store.
        assertEquals(Integer.valueOf(1), UnwritableMediaStore.pendingAtInsert);
        try (Cursor rows = app.activity.getContentResolver().query(IMAGES, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }
}
