/*
 * Replays the app's Dart side from a terminal. main hands its arguments to Session as system
 * properties, runs Session with JUnit under Robolectric, and exits with 1 if it failed. Session
 * launches MainActivity with an optional payload extra and prints every message the platform sends
 * toward Dart. It also captures the engine's asset lookup through a small plugin. A daemon thread
 * feeds standard-input lines into a queue; the test thread polls it, runs the main looper while it
 * is empty, and sends each line to a command that prints its outcome on standard output. End of
 * input stops the loop and tears the activity down.
 */
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.ViewGroup;

import app.chin.TfliteManager;

import com.ixsania.pelsator.MainActivity;

import host.EglConstants;
import host.MediaStoreProvider;
import host.PageWebView;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's Dart side, played from a console: boots MainActivity under Robolectric and reads
 * commands from standard input, one a line (see the README). Arguments: [payload [qualifiers
 * [camera scene]]]; an empty one is not given. Android's log goes to standard error.
 */
public class PelsatorConsole {
    public static void main(String[] args) {
        // Robolectric loads the session class anew in its sandbox, so the arguments go by system property.
        System.setProperty("console.payload", args.length > 0 ? args[0] : "");
        if (args.length > 1 && !args[1].isEmpty()) {
            System.setProperty("qualifiers", args[1]);
        }
        if (args.length > 2 && !args[2].isEmpty()) {
            System.setProperty("camera.scene", args[2]);
        }
        // Runs Session's single test; any failure, including an exception escaping run, lands in
        // this list and its stack trace goes to standard error.
        List<Failure> failures = JUnitCore.runClasses(Session.class).getFailures();
        for (Failure failure : failures) {
            System.err.println(failure.getTrace());
        }
        // Camera threads may linger.
        System.exit(failures.isEmpty() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        /**
         * Built with new String so that the identity test in the loop matches only this sentinel,
         * never an input line that happens to read end of input.
         */
        private static final String END = new String("end of input");
        /**
         * Upper bound, in real milliseconds, for a call's reply and for a page to be laid out.
         */
        private static final long REPLY_TIMEOUT_MS = 60_000;

        /**
         * Filled by the stdin thread and drained by the test thread; this blocking queue is all
         * the two threads share.
         */
        private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        private ActivityController<MainActivity> controller;
        private DartExecutor dart;
        private FlutterPlugin.FlutterAssets assets;
        /**
         * Ids for created platform views start at 0 and grow by one per view command, even when no
         * factory answers.
         */
        private int nextViewId;
        /**
         * Only the last created view can be disposed; unview leaves this unchanged, so a second
         * unview names the same id again.
         */
        private int lastViewId;

        @Test
        public void run() throws Exception {
            // Keeps Android's log on standard error so standard output carries only command
            // results.
            ShadowLog.stream = System.err;
            String qualifiers = System.getProperty("qualifiers", "");
            if (!qualifiers.isEmpty()) {
                // Set before the activity is built, so its resources resolve with these
                // qualifiers.
                RuntimeEnvironment.setQualifiers(qualifiers);
            }
            EglConstants.install();
            // Registers the provider under the authority media, the one MediaStore uses, before
            // the activity starts.
            Robolectric.setupContentProvider(MediaStoreProvider.class, "media");

            Intent launch = new Intent();
            String payload = System.getProperty("console.payload", "");
            if (!payload.isEmpty()) {
                // With an empty argument the intent carries no payload extra at all.
                launch.putExtra("payload", payload);
            }
            // setup drives the activity through create, start and resume, so the Flutter engine
            // exists for the lines below.
            controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
            MainActivity activity = controller.get();
            print("orientation " + activity.getRequestedOrientation());
            dart = activity.getFlutterEngine().getDartExecutor();
            // Every call the platform side makes toward Dart prints as its channel, method and
            // arguments.
            dart.setDartReceiver((channel, call) -> print("dart " + channel + " " + call.method + " " + call.arguments));
            // Attaching this plugin is the only place the assets field gets set; the chin command
            // needs it.
            activity.getFlutterEngine().getPlugins().add(new FlutterPlugin() {
                @Override
                public void onAttachedToEngine(FlutterPluginBinding binding) {
                    assets = binding.getFlutterAssets();
                }

                @Override
                public void onDetachedFromEngine(FlutterPluginBinding binding) {
                }
            });

            // Reads until end of input or a read error, then enqueues END in either case, so the
            // loop always ends.
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        lines.add(line);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                lines.add(END);
            }, "stdin");
            // As a daemon it cannot keep the JVM alive while still blocked on standard input.
            reader.setDaemon(true);
            reader.start();

            while (true) {
                // Events arrive on the main looper, so it runs while no command is there.
                String line = lines.poll(10, TimeUnit.MILLISECONDS);
                if (line == null) {
                    idle();
                } else if (line == END) {
                    break;
                } else if (!line.isBlank()) {
                    try {
                        run(line.trim());
                    } catch (Exception e) {
                        print("failed " + e);
                    }
                }
            }
            // Takes the activity down through its lifecycle so its teardown callbacks run before
            // the test ends.
            controller.pause().stop().destroy();
        }

        private void run(String line) throws Exception {
            // At most four words, so JSON arguments keep their spaces: call ch m {"a": 1} gives
            // ch, m and {"a": 1}. A missing word throws ArrayIndexOutOfBoundsException, which the
            // loop prints as failed.
            String[] words = line.split("\\s+", 4);
            switch (words[0]) {
                case "call": {
                    // Without a fourth word the method is called with null arguments.
                    Object arguments = words.length > 3 ? fromJson(new JSONTokener(words[3]).nextValue()) : null;
                    Reply reply = new Reply();
                    dart.invokeFromDart(words[1], words[2], arguments, reply);
                    // The looper keeps running until one of the Reply callbacks sets text, or 60 s
                    // pass.
                    if (!idleUntil(() -> reply.text != null, REPLY_TIMEOUT_MS)) {
                        print("no reply");
                    }
                    break;
                }
                case "listen": {
                    String channel = words[1];
                    // Listens with null arguments; the sink prints each event, error and end of
                    // stream as it comes.
                    dart.listenFromDart(channel, null, new EventChannel.EventSink() {
                        @Override
                        public void success(Object event) {
                            print("event " + channel + " " + show(event));
                        }

                        @Override
                        public void error(String errorCode, String errorMessage, Object errorDetails) {
                            print("event " + channel + " error " + errorCode + " " + errorMessage);
                        }

                        @Override
                        public void endOfStream() {
                            print("event " + channel + " end");
                        }
                    });
                    idle();
                    break;
                }
                case "cancel":
                    // Cancels with null arguments, then advances the looper once so the
                    // cancellation is processed.
                    dart.cancelFromDart(words[1], null);
                    idle();
                    break;
                case "intent":
                    // The payload is the rest of the line after the word intent, so its spaces
                    // survive; a bare intent sends an empty payload.
                    controller.newIntent(new Intent().putExtra("payload", line.substring("intent".length()).trim()));
                    idle();
                    break;
                case "view": {
                    // The line is split again in three so the JSON after the view type keeps its
                    // spaces, which the four-way split would have cut at words[2].
                    Object params = words.length > 2 ? fromJson(new JSONTokener(line.split("\\s+", 3)[2]).nextValue()) : null;
                    // The id is used up even if no factory answers.
                    int id = nextViewId++;
                    PlatformView view = controller.get().getFlutterEngine().getPlatformViewRegistry()
                            .createView(controller.get(), words[1], id, params);
                    lastViewId = id;
                    idle();
                    // Names both the PlatformView's class and the class of the Android view it
                    // shows.
                    print(view == null ? "no view factory for " + words[1]
                            : "view " + id + " " + view.getClass().getName() + " showing " + view.getView().getClass().getName());
                    break;
                }
                case "unview":
                    // Disposes lastViewId whether or not that view still exists.
                    controller.get().getFlutterEngine().getPlatformViewRegistry().disposeView(lastViewId);
                    idle();
                    print("disposed view " + lastViewId);
                    break;
                case "page": {
                    int width = Integer.parseInt(words[1]);
                    int height = Integer.parseInt(words[2]);
                    PageWebView page = new PageWebView(controller.get(), width, height);
                    controller.get().addContentView(page, new ViewGroup.LayoutParams(width, height));
                    // Waits for layout; after the timeout the size is printed as it stands,
                    // possibly 0 x 0.
                    idleUntil(() -> page.getHeight() > 0, REPLY_TIMEOUT_MS);
                    print("page " + page.getWidth() + " x " + page.getHeight());
                    break;
                }
                case "chin":
                    // Closed at the end of the block; its asset lookup comes from the plugin
                    // attached at startup, and detect gets the raw bytes of the named file.
                    try (TfliteManager chin = new TfliteManager(controller.get().getApplicationContext(), assets)) {
                        print("detect " + chin.detect(Files.readAllBytes(new File(words[1]).toPath())));
                        print("backends " + chin.getBackends());
                    }
                    break;
                case "wait": {
                    long ms = Long.parseLong(words[1]);
                    long end = System.currentTimeMillis() + ms;
                    // Runs the looper for about ms real milliseconds; the deadline equals the
                    // timeout, so the result does not matter.
                    idleUntil(() -> System.currentTimeMillis() >= end, ms);
                    break;
                }
                default:
                    print("unknown command: " + line);
            }
        }

        // A method call's reply, printed when it comes.
        private final class Reply implements MethodChannel.Result {
            /**
             * Volatile so a reply set on another thread is seen by the polling loop; it is
             * non-null once any callback has run.
             */
            volatile String text;

            @Override
            public void success(Object result) {
                reply("success " + show(result));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply("error " + errorCode + " " + errorMessage);
            }

            @Override
            public void notImplemented() {
                reply("notImplemented");
            }

            private void reply(String line) {
                // Printed before text is set, so the line is out before idleUntil sees the reply
                // and the next command starts.
                print(line);
                text = line;
            }
        }

        // JSON objects become Maps, arrays Lists, whole numbers Integers (Longs when too big) and
        // "@<path>" that file's bytes.
        private static Object fromJson(Object json) throws Exception {
            // Maps keep the key order of the JSON object.
            if (json instanceof JSONObject) {
                JSONObject object = (JSONObject) json;
                Map<String, Object> map = new LinkedHashMap<>();
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, fromJson(object.get(key)));
                }
                return map;
            }
            if (json instanceof JSONArray) {
                JSONArray array = (JSONArray) json;
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    list.add(fromJson(array.get(i)));
                }
                return list;
            }
            // A Long is narrowed only when no value is lost: 7 becomes Integer 7, while 3000000000
            // stays a Long.
            if (json instanceof Long && (Long) json == ((Long) json).intValue()) {
                return ((Long) json).intValue();
            }
            if (json instanceof String && ((String) json).startsWith("@")) {
                // "@/tmp/a.png" gives that file's bytes; an unreadable file throws, and the
                // command prints failed.
                return Files.readAllBytes(new File(((String) json).substring(1)).toPath());
            }
            // JSONObject.NULL becomes Java null; booleans, doubles, integers and other strings
            // pass through unchanged.
            return json == JSONObject.NULL ? null : json;
        }

        // Bytes go to a file in java.io.tmpdir: its path, size and, for an image, its dimensions.
        private static String show(Object value) {
            // Anything but a byte array prints as String.valueOf, so null prints as null.
            if (!(value instanceof byte[])) {
                return String.valueOf(value);
            }
            byte[] bytes = (byte[]) value;
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // Only the header is read: inJustDecodeBounds fills size and MIME type without
            // allocating pixels.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            // image/png gives png; bytes the decoder cannot read give bin. The type is also the
            // temp file's suffix.
            String type = bounds.outMimeType == null ? "bin" : bounds.outMimeType.substring("image/".length());
            try {
                File file = File.createTempFile("pelsator-", "." + type);
                Files.write(file.toPath(), bytes);
                // For example, a 2048-byte PNG prints its path, then (2048 bytes, png 640 x 480);
                // for non-images outWidth is not positive, so the dimensions are dropped.
                return file + " (" + bytes.length + " bytes"
                        + (bounds.outWidth > 0 ? ", " + type + " " + bounds.outWidth + " x " + bounds.outHeight : "") + ")";
            } catch (Exception e) {
                return bytes.length + " bytes, not written: " + e;
            }
        }

        /**
         * Synchronized so lines from callbacks on other threads never interleave; flushed so a
         * process reading the console sees each line at once.
         */
        private static synchronized void print(String line) {
            System.out.println(line);
            System.out.flush();
        }

        private static void idle() {
            // Advances the paused main looper's clock by 10 ms and runs whatever became due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }

        // Runs the main looper in 10 ms steps until the condition holds; false when the time is up.
        private static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
            // A wall-clock deadline; the condition is checked first, so one that already holds
            // returns true without idling.
            long end = System.currentTimeMillis() + timeoutMs;
            while (!condition.getAsBoolean()) {
                // Comparing the difference with zero keeps the test right even if the sum above
                // wrapped around.
                if (System.currentTimeMillis() - end > 0) {
                    return false;
                }
                idle();
                // Real sleeping lets background threads, which the looper does not drive, make
                // progress.
                Thread.sleep(10);
            }
            return true;
        }
    }
}
