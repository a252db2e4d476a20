/*
 * Hosts the Flutter UI and answers three method channels: one gives Dart the push payload received
 * at launch and the default WebView user agent, one saves PNG bytes into the shared image
 * collection, and one captures the first WebView in the window as a PNG. Launch payloads are
 * stored by onCreate and handed out once by getLaunchPayload, while payloads from later intents
 * are pushed to Dart over the same push channel. Page rendering runs on a single background
 * executor, capture replies are posted back to the UI thread, and the executor is shut down in
 * onDestroy.
 */
package com.ixsania.pelsator;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import kotlin.text.StringsKt;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.io.CloseableKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.SourceDebugExtension;

import kotlin.ranges.RangesKt;

@SourceDebugExtension({"SMAP\nMainActivity.kt\nKotlin\n*S Kotlin\n*F\n+ 1 MainActivity.kt\ncom/yzm/pelsator/MainActivity\n+ 2 fake.kt\nkotlin/jvm/internal/FakeKt\n*L\n1#1,299:1\n1#2:300\n*E\n"})
public final class MainActivity extends FlutterActivity {
    // Push channel kept so onNewIntent can call into Dart; it is null until configureFlutterEngine
    // runs, and new-intent payloads arriving before then are dropped.
    @Nullable
    public MethodChannel methodChannel;
    // Payload from the launching intent, returned by getLaunchPayload and then cleared, so a
    // second call replies null.
    @Nullable
    public String launchPayload;
    @NotNull
    public final String pushChannelName;
    @NotNull
    public final String galleryChannelName;
    @NotNull
    public final String pageCaptureChannelName;
    // Pixel budget for a rendered capture; larger pages are scaled down to fit. At four bytes per
    // ARGB_8888 pixel this caps the bitmap near 120,000,000 bytes.
    public final long maxPixels;
    // One worker thread, so captures are rendered one at a time in submission order.
    public final ExecutorService executor;

    public MainActivity() {
        this.maxPixels = 30000000L;
        this.pushChannelName = "com.ixsania.pelsator/push";
        this.galleryChannelName = "com.pelsator/gallery";
        this.pageCaptureChannelName = "com.pelsator/page_capture";
        this.executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void configureFlutterEngine(@NotNull FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        super.configureFlutterEngine(flutterEngine);
        this.methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), this.pushChannelName);
        this.methodChannel.setMethodCallHandler((call, result) -> handlePushCall(this, call, result));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), this.galleryChannelName).setMethodCallHandler((call, result) -> handleGalleryCall(this, call, result));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), this.pageCaptureChannelName).setMethodCallHandler((call, result) -> handlePageCaptureCall(this, call, result));
    }

    // Finds the WebView and records its content as a Picture on the calling thread, then hands
    // drawing to the executor. A zero-size view or picture is reported as CAPTURE_UNAVAILABLE
    // without queuing work; the call argument is not read.
    public final void capturePage(MethodCall call, MethodChannel.Result result) {
        View decorView = getWindow().getDecorView();
        Intrinsics.checkNotNullExpressionValue(decorView, "getDecorView(...)");
        WebView webView = findWebView(decorView);
        if (webView == null || webView.getWidth() <= 0 || webView.getHeight() <= 0) {
            result.error("CAPTURE_UNAVAILABLE", "web page is not laid out", null);
            return;
        }
        // Recording happens before the thread switch so the worker only draws the Picture and
        // never touches the WebView.
        final Picture picture = webView.capturePicture();
        if (picture.getWidth() <= 0 || picture.getHeight() <= 0) {
            result.error("CAPTURE_UNAVAILABLE", "web page content is unavailable", null);
        } else {
            this.executor.execute(() -> renderPicture(picture, this, result));
        }
    }

    // Draws the picture into a bitmap scaled down to at most maxPixels, encodes it as PNG
    // and replies on the UI thread.
    public static final void renderPicture(Picture picture, MainActivity mainActivity, MethodChannel.Result result) {
        try {
            // Multiplied as long so a large page's pixel count cannot overflow int.
            long pixels = (long) picture.getWidth() * picture.getHeight();
            // Scaling both sides by sqrt(max/pixels) scales the area by max/pixels. E.g. a 1080 x
            // 60000 page has 64,800,000 pixels, so scale is about 0.680 and the bitmap becomes 734
            // x 40824, about 29,964,816 pixels.
            float scale = pixels > mainActivity.maxPixels ? (float) Math.sqrt((double) mainActivity.maxPixels / pixels) : 1.0f;
            // Truncation could give 0 for a very thin page, and createBitmap rejects a zero
            // dimension, so each side is kept at least 1.
            final int width = RangesKt.coerceAtLeast((int) (picture.getWidth() * scale), 1);
            final int height = RangesKt.coerceAtLeast((int) (picture.getHeight() * scale), 1);
            final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Intrinsics.checkNotNullExpressionValue(bitmap, "createBitmap(...)");
            final byte[] pngBytes;
            try {
                Canvas canvas = new Canvas(bitmap);
                // The canvas uses the same scale as the bitmap size so the whole recorded page
                // lands inside the bitmap.
                canvas.scale(scale, scale);
                picture.draw(canvas);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try {
                    // The quality value is ignored for PNG, which is lossless.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                    pngBytes = output.toByteArray();
                } catch (Throwable th) {
                    try {
                        throw th;
                    } finally {
                        CloseableKt.closeFinally(output, th);
                    }
                }
                CloseableKt.closeFinally(output, null);
            } finally {
                // The bitmap is recycled whether or not encoding succeeded; pngBytes is a separate
                // array from the stream, so recycling does not affect the reply.
                bitmap.recycle();
            }
            mainActivity.runOnUiThread(() -> replyBytes(result, pngBytes));
        } catch (Exception e) {
            mainActivity.runOnUiThread(() -> replyCaptureError(result, e));
        }
    }

    public static final void replyBytes(MethodChannel.Result result, byte[] pngBytes) {
        result.success(pngBytes);
    }

    public static final void replyCaptureError(MethodChannel.Result result, Exception e) {
        result.error("CAPTURE_FAILED", e.getMessage(), null);
    }

    // Depth-first search returning the first WebView in child order, or null when the tree has
    // none; a WebView is returned without searching its own children.
    public final WebView findWebView(View root) {
        if (root instanceof WebView) {
            return (WebView) root;
        }
        if (root instanceof ViewGroup) {
            int childCount = ((ViewGroup) root).getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = ((ViewGroup) root).getChildAt(i);
                Intrinsics.checkNotNullExpressionValue(child, "getChildAt(...)");
                WebView found = findWebView(child);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        return null;
    }

    // getLaunchPayload replies with the stored payload and clears it, so it is delivered at most
    // once; getUserAgent replies with the default WebView user agent or UA_ERROR; any other method
    // is reported as not implemented.
    public static final void handlePushCall(MainActivity mainActivity, MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        String method = call.method;
        if (Intrinsics.areEqual(method, "getLaunchPayload")) {
            if (mainActivity.launchPayload != null) {
                result.success(mainActivity.launchPayload);
                mainActivity.launchPayload = null;
                return;
            } else {
                result.success(null);
                return;
            }
        }
        if (Intrinsics.areEqual(method, "getUserAgent")) {
            try {
                result.success(WebSettings.getDefaultUserAgent(mainActivity));
                return;
            } catch (Exception e) {
                result.error("UA_ERROR", e.getMessage(), null);
                return;
            }
        }
        result.notImplemented();
    }

    // saveImage needs non-null bytes and a non-blank fileName, otherwise it replies
    // INVALID_ARGUMENT; it then replies with the boolean from saveImageToGallery, and exceptions
    // become SAVE_IMAGE_FAILED.
    public static final void handleGalleryCall(MainActivity mainActivity, MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        if (!Intrinsics.areEqual(call.method, "saveImage")) {
            result.notImplemented();
            return;
        }
        byte[] bytes = call.argument("bytes");
        String fileName = call.argument("fileName");
        if (bytes == null || fileName == null || StringsKt.isBlank(fileName)) {
            result.error("INVALID_ARGUMENT", "bytes and fileName are required", null);
            return;
        }
        try {
            result.success(mainActivity.saveImageToGallery(bytes, fileName));
        } catch (Exception e) {
            result.error("SAVE_IMAGE_FAILED", e.getMessage(), null);
        }
    }

    // Only capturePage is handled; capturePage itself sends the reply, possibly later from the
    // executor.
    public static final void handlePageCaptureCall(MainActivity mainActivity, MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        if (Intrinsics.areEqual(call.method, "capturePage")) {
            mainActivity.capturePage(call, result);
        } else {
            result.notImplemented();
        }
    }

    // Builds an explicit intent back to this activity with a fixed data URI, payload extra, empty
    // gttask extra and FLAG_ACTIVITY_CLEAR_TOP, and logs its serialized form under the PUSH_LOG
    // tag between separator lines.
    public final void logPushIntentUri() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setData(Uri.parse("gtpushscheme://com.ixsania.pelsator.push/detail?"));
        intent.setPackage(getPackageName());
        intent.putExtra("payload", "{\"jumpType\":\"moodRecord\"}");
        intent.putExtra("gttask", "");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // URI_INTENT_SCHEME produces an "intent:" URI.
        String uri = intent.toUri(Intent.URI_INTENT_SCHEME);
        Log.i("PUSH_LOG", "========================================");
        Log.i("PUSH_LOG", "个推 Intent URI（复制此值到个推后台）：");
        Log.i("PUSH_LOG", uri);
        Log.i("PUSH_LOG", "========================================");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Must run before any WebView is created, so it precedes super.onCreate; it lets
        // capturePicture record the whole document rather than only the visible area.
        WebView.enableSlowWholeDocumentDraw();
        super.onCreate(savedInstanceState);
        // A smallest width of 600dp or more counts as a tablet: tablets follow the sensor in all
        // orientations, other devices stay in portrait.
        boolean isTabletDevice = getResources().getConfiguration().smallestScreenWidthDp >= 600;
        setRequestedOrientation(isTabletDevice ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (isTabletDevice) {
            Window window = getWindow();
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            // Tablets rotate with a jump cut instead of the animated rotation.
            attributes.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
            window.setAttributes(attributes);
        }
        // Logs the push Intent's URI for the push console.
        logPushIntentUri();
        try {
            Intent intent = getIntent();
            String payload = intent != null ? intent.getStringExtra("payload") : null;
            // A missing or empty payload leaves launchPayload null, so getLaunchPayload replies
            // null.
            if (payload == null || payload.length() == 0) {
                return;
            }
            this.launchPayload = payload;
            Log.i("PUSH_LOG", "从 Intent 获取到离线推送数据:");
            Log.i("PUSH_LOG", "launchPayload: " + this.launchPayload);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Queued renders are discarded, so their pending results receive no reply.
        this.executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(@NotNull Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        try {
            String payload = intent.getStringExtra("payload");
            if (payload == null || payload.length() == 0) {
                return;
            }
            MethodChannel ch = this.methodChannel;
            if (ch != null) {
                ch.invokeMethod("onPushNotificationClicked", payload);
            }
        } catch (Exception ignored) {
        }
    }

    // Inserts a pending MediaStore entry, writes the bytes and then publishes it;
    // the entry is deleted again if writing or publishing fails.
    public final boolean saveImageToGallery(byte[] bytes, String fileName) throws IOException {
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        // The image is stored under Pictures/Pelsator.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Pelsator");
        // IS_PENDING set to 1 keeps the entry hidden from other apps until the bytes are written.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            // A failed insert is reported as false rather than thrown.
            return false;
        }
        try {
            OutputStream outputStream = resolver.openOutputStream(uri);
            if (outputStream == null) {
                return false;
            }
            try {
                outputStream.write(bytes);
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    CloseableKt.closeFinally(outputStream, th);
                }
            }
            CloseableKt.closeFinally(outputStream, null);
            // The values are cleared so the update changes only IS_PENDING, publishing the
            // finished image.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            return true;
        } catch (Exception e) {
            // The partly written entry is removed before rethrowing, so the caller's
            // SAVE_IMAGE_FAILED reply leaves no leftover entry.
            resolver.delete(uri, null, null);
            throw e;
        }
    }
}
