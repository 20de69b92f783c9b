package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.TextView;

import com.selmero.fota.engine.InitTask;
import com.selmero.fota.gloable.App;
import com.selmero.fota.service.OtaService;
import com.selmero.fota.ui.activity.MainActivity;
import com.selmero.iot_libs.engine.otaStatus.OtaStatus;
import com.selmero.iot_libs.engine.otaStatus.OtaStatusMgr;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.server.UpdateServer;

/**
 * The start command: runs the app on the device stand-in (Robolectric is the host) against the
 * update-server stand-in. It creates the Application and MainActivity, taps the controls named on
 * its command line in order (a view id name such as view_circle, or a visible text such as a menu
 * item or a dialog button, "_" standing for a space: Local_update), lets background work settle after each tap, prints the screen's
 * visible texts and writes a PNG of the screen to target/app-run/. A tap written NAME+N lets only N
 * seconds pass before the next tap. When the device reboots, the run keeps the device's storage
 * in target/app-run/device/ and ends; --after-reboot boots the device from there.
 *
 * <pre>
 * AppRunner [options] TAP...
 *   --server-down     no update server: the app's server address points at a closed port
 *   --server DIR      folder the server stand-in serves (default: a copy of stubs/server/sample)
 *   --ab              an A/B device (update_engine), the served package made an A/B one;
 *                     default: a recovery (non-A/B) device
 *   --usb-zip         puts an update.zip on the device's SD card/USB volume
 *   --usb-file NAME   puts a small file NAME on that volume
 *   --pick NAME       the file on that volume the file picker hands back when the app asks
 *   --firmware VERSION  the device has a build config: the ro.fota.* properties, version VERSION
 *   --after-reboot    boots the device the last reboot kept: its storage, the same server folder
 *                     and port, recovery's log; the boot broadcast is sent
 *   --log             prints the app's log (android.util.Log) as well
 * </pre>
 */
public final class AppRunner {

    static final File OUT = new File("target/app-run");
    /** What a reboot keeps of the device: the app's data folder, /cache/recovery, build.prop. */
    static final File KEPT = new File(OUT, "device");
    /** The command line, handed into the sandbox (which loads its own copy of this class). */
    private static final String ARGS = "stubs.device.AppRunner.args";

    public static void main(String[] args) throws Exception {
        System.setProperty(ARGS, String.join("\n", args));
        if (has("--log")) {
            System.setProperty("robolectric.logging", "stdout");
        }
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        File portFile = new File(OUT, "server.port");
        if (!has("--after-reboot")) {
            deleteTree(OUT.toPath());
        } else if (!KEPT.isDirectory()) {
            System.out.println("--after-reboot: no reboot has been kept in " + KEPT);
            System.exit(1);
        }
        OUT.mkdirs();
        UpdateServer server = null;
        if (has("--server-down")) {
            System.setProperty("ota.server.url", "http://127.0.0.1:" + closedPort());
        } else {
            File folder = new File(OUT, "server");
            String given = option("--server");
            int port = 0;
            if (!has("--after-reboot")) {
                copyTree(new File(given != null ? given : "stubs/server/sample").toPath(), folder.toPath());
            } else if (portFile.isFile()) {
                port = Integer.parseInt(new String(Files.readAllBytes(portFile.toPath()), StandardCharsets.UTF_8).trim());
            }
            server = new UpdateServer(folder);
            Files.write(portFile.toPath(), String.valueOf(server.start(port)).getBytes(StandardCharsets.UTF_8));
            System.setProperty("ota.server.url", server.url());
            System.out.println("update server stand-in: " + server.url() + " serving " + folder);
        }
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED: " + failure.getMessage());
            System.out.println(failure.getTrace());
        }
        if (server != null) {
            server.stop();
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The run itself, inside the Robolectric sandbox.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h720dp-port-mdpi", application = BootedApp.class)
    public static class Run {
        private final List<Activity> screens = new ArrayList<>();
        private int toasts;
        private int notifications;
        private int reboots;
        private int shot;

        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            if (has("--after-reboot")) {
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            }
            Robolectric.setupContentProvider(FilePicker.class, FilePicker.AUTHORITY);
            File packages = new File(OUT, "server/products/demo/packages/1.0.1.zip");
            if (has("--ab") && packages.exists() && !has("--after-reboot")) {
                // an A/B device takes A/B packages: the served one is rewritten as such
                DeviceStandIn.writeAbPackage(packages, new byte[256 * 1024]);
            }
            File usb = DeviceStandIn.usbRoot();
            if (has("--usb-zip")) {
                File zip = new File(usb, "update.zip");
                if (has("--ab")) {
                    DeviceStandIn.writeAbPackage(zip, new byte[4096]);
                } else {
                    writeZip(zip);
                }
            }
            if (option("--usb-file") != null) {
                Files.write(new File(usb, option("--usb-file")).toPath(), "not an update\n".getBytes(StandardCharsets.UTF_8));
            }
            long end = System.currentTimeMillis() + 30000;
            while (!InitTask.isInitCompleted() && System.currentTimeMillis() < end) {
                idle(200);
            }
            // bindService reaches OtaService the way the system would: its binder for its name.
            OtaService service = Robolectric.buildService(OtaService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OtaService.class), service.onBind(null));

            screens.add(Robolectric.buildActivity(MainActivity.class).setup().get());
            // after a boot, the app's boot work is let run: it uploads recovery's log 10 s after a failed update
            settle(has("--after-reboot") ? 15000 : 0);
            show("start");
            for (String tap : taps()) {
                int plus = tap.lastIndexOf('+');
                String name = plus > 0 ? tap.substring(0, plus) : tap;
                try {
                    tap(name);
                    settle(plus > 0 ? Integer.parseInt(tap.substring(plus + 1)) * 1000L : 0);
                } catch (StandInPowerManager.Rebooted rebooted) {
                    // the device went down: the reboot is recorded
                }
                show(tap);
                if (!DeviceStandIn.rebootReasons().isEmpty()) {
                    keep(app);
                    return;
                }
            }
        }

        /**
         * The device went down for a reboot: what it keeps (its storage once pending writes are
         * done, build.prop, /cache/recovery after recovery has run) goes to target/app-run/device/.
         */
        private void keep(Application app) throws Exception {
            android.app.QueuedWork.waitToFinish();
            DeviceStandIn.runRecovery();
            deleteTree(KEPT.toPath());
            copyTree(app.getDataDir().toPath(), new File(KEPT, "data").toPath());
            copyTree(DeviceStandIn.recoveryDir().toPath(), new File(KEPT, "recovery").toPath());
            Files.copy(new File("target/device-standin/build.prop").toPath(), new File(KEPT, "build.prop").toPath());
            System.out.println("device rebooted: its storage is kept in " + KEPT + "; boot it with --after-reboot");
        }

        private void tap(String name) {
            View view = find(name);
            System.out.println();
            System.out.println(">>> tap " + name);
            if (view == null) {
                System.out.println("    (nothing named \"" + name + "\" on the screen)");
                return;
            }
            ViewParent parent = view.getParent();
            View item = view;
            while (parent instanceof View && !(parent instanceof AdapterView)) {
                item = (View) parent;
                parent = parent.getParent();
            }
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(item);
                list.performItemClick(item, position, list.getItemIdAtPosition(position));
                return;
            }
            View target = view;
            while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            if (!target.isEnabled()) {
                System.out.println("    (" + name + " is disabled)");
                return;
            }
            target.performClick();
        }

        /**
         * The view on the screen (dialogs first, topmost first) with that id name or that text.
         */
        private View find(String name) {
            int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.rp.fota");
            for (View root : roots()) {
                View found = id != 0 ? root.findViewById(id) : null;
                if (found != null && found.isShown()) {
                    return found;
                }
                found = findText(root, name);
                if (found == null) {
                    found = findText(root, name.replace('_', ' '));
                }
                if (found != null) {
                    return found;
                }
            }
            return null;
        }

        private View findText(View view, String text) {
            if (!view.isShown()) {
                return null;
            }
            if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
                return view;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View found = findText(group.getChildAt(i), text);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        /**
         * The windows of the screen, topmost first: showing dialogs, then the front activity.
         */
        private List<View> roots() {
            List<View> roots = new ArrayList<>();
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (int i = dialogs.size() - 1; i >= 0; i--) {
                if (dialogs.get(i).isShowing()) {
                    roots.add(dialogs.get(i).getWindow().getDecorView());
                }
            }
            Activity front = front();
            if (front != null) {
                roots.add(front.getWindow().getDecorView());
            }
            return roots;
        }

        private Activity front() {
            for (int i = screens.size() - 1; i >= 0; i--) {
                if (!screens.get(i).isFinishing()) {
                    return screens.get(i);
                }
            }
            return null;
        }

        /**
         * Runs the main thread and what the system would do (started services and activities, the
         * file picker) until the screen has not changed for three seconds (fifteen while a check,
         * download or install is under way; at most two minutes), or for exactly {@code millis}
         * when that is given, or until the device reboots.
         */
        private void settle(long millis) throws Exception {
            String last = null;
            String lastProgress = null;
            long stableSince = System.currentTimeMillis();
            long end = stableSince + (millis > 0 ? millis : 120000);
            while (System.currentTimeMillis() < end && DeviceStandIn.rebootReasons().isEmpty()) {
                idle(100);
                DeviceStandIn.runStartedServices();
                startActivities();
                String now = texts() + "|" + ShadowToast.shownToastCount() + "|" + OtaStatusMgr.getInstance().getCurStatus();
                String progress = progress();
                if (progress != null && !progress.equals(lastProgress)) {
                    System.out.println("    ... " + progress);
                }
                lastProgress = progress;
                if (!now.equals(last)) {
                    last = now;
                    stableSince = System.currentTimeMillis();
                } else if (millis == 0 && System.currentTimeMillis() - stableSince > (busy() ? 15000 : 3000)) {
                    return;
                }
            }
        }

        /**
         * Whether a check, download or install is under way (it may pause longer between steps).
         */
        private boolean busy() {
            OtaStatus status = OtaStatusMgr.getInstance().getCurStatus();
            return status == OtaStatus.CHECKING || status == OtaStatus.DOWNLOADING || status == OtaStatus.UPGRADING;
        }

        /**
         * The ring's progress while it shows one, e.g. "DOWNLOADING 45%".
         */
        private String progress() {
            Activity main = screens.get(0);
            View text = main.findViewById(main.getResources().getIdentifier("tv_progress", "id", "com.rp.fota"));
            if (text == null || !text.isShown()) {
                return null;
            }
            return OtaStatusMgr.getInstance().getCurStatus() + " " + ((TextView) text).getText();
        }

        private void startActivities() {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (Intent.ACTION_GET_CONTENT.equals(intent.getAction())) {
                    answerPicker(intent);
                } else if (intent.getComponent() != null && MainActivity.class.getName().equals(intent.getComponent().getClassName())) {
                    for (Activity screen : screens) {
                        if (!(screen instanceof MainActivity)) {
                            screen.finish();
                        }
                    }
                } else if (intent.getComponent() != null) {
                    try {
                        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                        screens.add(Robolectric.buildActivity(cls, intent).setup().get());
                        System.out.println("    (started " + cls.getSimpleName() + ")");
                    } catch (ClassNotFoundException e) {
                        System.out.println("    (cannot start " + intent + ")");
                    }
                }
            }
        }

        private void answerPicker(Intent request) {
            String pick = option("--pick");
            Activity main = screens.get(0);
            if (pick == null) {
                System.out.println("    (file picker opened; no --pick given, cancelled)");
                shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
                return;
            }
            File file = new File(DeviceStandIn.usbRoot(), pick);
            System.out.println("    (file picker hands back " + file.getName() + ")");
            shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(FilePicker.uriOf(file)));
        }

        private void idle(long realMillis) throws InterruptedException {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(realMillis * 5));
            Thread.sleep(realMillis);
            shadowOf(Looper.getMainLooper()).idle();
        }

        private String texts() {
            StringBuilder text = new StringBuilder();
            List<View> roots = roots();
            for (int i = roots.size() - 1; i >= 0; i--) {
                collect(roots.get(i), text);
            }
            return text.toString();
        }

        private void collect(View view, StringBuilder text) {
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                text.append("    ").append(((TextView) view).getText().toString().replace("\n", " / ")).append('\n');
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    collect(group.getChildAt(i), text);
                }
            }
        }

        private void show(String step) throws IOException {
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("--- screen after " + step + " [" + OtaStatusMgr.getInstance().getCurStatus() + "]");
            System.out.print(texts());
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("    toast: " + ShadowToast.getTextOfLatestToast());
            }
            List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
            for (int i = notifications; i < posted.size(); i++) {
                System.out.println("    notification: " + posted.get(i).extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " - " + posted.get(i).extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            notifications = posted.size();
            List<String> rebootReasons = DeviceStandIn.rebootReasons();
            for (int i = reboots; i < rebootReasons.size(); i++) {
                System.out.println("    reboot requested: " + rebootReasons.get(i));
            }
            reboots = rebootReasons.size();
            File png = new File(OUT, String.format("%02d-%s.png", shot++, step.replaceAll("[^A-Za-z0-9_.-]", "_")));
            try (OutputStream out = new FileOutputStream(png)) {
                screenshot().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("    png: " + png.getPath());
        }

        /**
         * The front activity with its showing dialogs drawn over it, centred.
         */
        private Bitmap screenshot() {
            View decor = front().getWindow().getDecorView();
            int width = Math.max(decor.getWidth(), 1);
            int height = Math.max(decor.getHeight(), 1);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            decor.draw(canvas);
            List<View> roots = roots();
            for (int i = roots.size() - 2; i >= 0; i--) {
                View dialog = roots.get(i);
                if (dialog.getWidth() == 0) {
                    dialog.measure(View.MeasureSpec.makeMeasureSpec(width * 9 / 10, View.MeasureSpec.AT_MOST),
                            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
                    dialog.layout(0, 0, dialog.getMeasuredWidth(), dialog.getMeasuredHeight());
                }
                canvas.drawColor(0x66000000);
                canvas.save();
                canvas.translate((width - dialog.getWidth()) / 2f, (height - dialog.getHeight()) / 2f);
                dialog.draw(canvas);
                canvas.restore();
            }
            return bitmap;
        }
    }

    /**
     * The app as the device starts it: before the app's own onCreate, the device stand-in is set
     * up (DeviceStandIn.install()) and, on --after-reboot, given what the last reboot kept.
     */
    public static class BootedApp extends App {
        @Override
        public void onCreate() {
            try {
                DeviceStandIn.install();
                if (has("--after-reboot")) {
                    copyTree(new File(KEPT, "data").toPath(), getDataDir().toPath());
                    copyTree(new File(KEPT, "recovery").toPath(), DeviceStandIn.recoveryDir().toPath());
                    for (String line : Files.readAllLines(new File(KEPT, "build.prop").toPath())) {
                        DeviceStandIn.setProp(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
                    }
                }
                if (!has("--after-reboot") || has("--ab")) {
                    DeviceStandIn.setAbUpdate(has("--ab"));
                }
                String firmware = option("--firmware");
                if (firmware != null) {
                    // the build config of the sample product
                    DeviceStandIn.setProp("ro.fota.version", firmware);
                    DeviceStandIn.setProp("ro.fota.oem", "demo_oem");
                    DeviceStandIn.setProp("ro.fota.device", "demo_model");
                    DeviceStandIn.setProp("ro.fota.platform", "demo_platform");
                    DeviceStandIn.setProp("ro.fota.type", "box");
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    /**
     * Stands in for the device's document picker: hands out a content Uri for a file and answers
     * its display name and path.
     */
    public static class FilePicker extends ContentProvider {
        public static final String AUTHORITY = "stubs.device.files";

        /**
         * The Uri's path is the file's absolute path, where a DocumentsProvider's Uri carries a
         * document id instead.
         */
        public static Uri uriOf(File file) {
            return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * One row with the name and absolute path comes back for any path, whether or not the file
         * exists, and the projection is ignored. A DocumentsProvider answers through queryDocument
         * with the projection it was asked for.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            File file = new File(uri.getPath());
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{file.getName(), file.getAbsolutePath()});
            return cursor;
        }

        /**
         * No MIME type is given for any file, unlike a DocumentsProvider, which answers with the
         * document's type.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Here and in delete and update, the call changes nothing and reports nothing done. A
         * DocumentsProvider throws UnsupportedOperationException for all three.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    static String[] args() {
        String line = System.getProperty(ARGS, "");
        return line.isEmpty() ? new String[0] : line.split("\n");
    }

    static boolean has(String flag) {
        String[] args = args();
        for (String arg : args) {
            if (arg.equals(flag)) {
                return true;
            }
        }
        return false;
    }

    static String option(String name) {
        String[] args = args();
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals(name)) {
                return args[i + 1];
            }
        }
        return null;
    }

    static List<String> taps() {
        List<String> taps = new ArrayList<>();
        String[] args = args();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--server") || args[i].equals("--usb-file") || args[i].equals("--pick") || args[i].equals("--firmware")) {
                i++;
            } else if (!args[i].startsWith("--")) {
                taps.add(args[i]);
            }
        }
        return taps;
    }

    /**
     * A recovery (non-A/B) update package: a zip with the update script's place.
     */
    public static void writeZip(File zip) throws IOException {
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("META-INF/com/google/android/updater-script"));
            out.write("ui_print(\"update\");\n".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
    }

    public static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void deleteTree(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(path)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
