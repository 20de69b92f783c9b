package com.selmero.fota.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.selmero.fota.engine.InitTask;
import com.selmero.fota.service.OtaService;
import com.selmero.fota.ui.activity.MainActivity;
import com.selmero.iot_libs.SdkTestSupport;
import com.selmero.iot_libs.service.ClientTrigger;
import com.rp.fota.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.device.DeviceStandIn;
import stubs.device.StandInPowerManager;
import stubs.server.UpdateServer;

/**
 * The main screen as a user drives it, on the device stand-in against the server stand-in. Each
 * job's test is a class of its own, so that it gets a fresh process (the SDK keeps its singletons).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MainScreenTest {

    protected File folder;
    protected UpdateServer server;
    protected ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // A fresh copy of the sample tree and a fresh server for every test, so one test's changes
        // do not carry over.
        folder = Files.createTempDirectory("ui-server").toFile();
        SdkTestSupport.copySample(folder);
        server = SdkTestSupport.startServer(folder);
        DeviceStandIn.install();
        // Non-A/B device: updates go through recovery.
        DeviceStandIn.setAbUpdate(false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    protected void start() throws Exception {
        await(InitTask::isInitCompleted);
        OtaService service = Robolectric.buildService(OtaService.class).create().get();
        // Makes a bindService for OtaService get this instance's binder.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), OtaService.class), service.onBind(null));
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The screen counts as ready once the ring has a tag.
        await(() -> view(R.id.view_circle).getTag() != null);
    }

    protected void menu(String item) throws Exception {
        tap(R.id.btn_menu);
        View found = find(topDialog().getWindow().getDecorView(), item);
        assertNotNull(item, found);
        ((View) found.getParent()).performClick();
        idle();
    }

    protected void dialogButton(int text) throws Exception {
        View button = find(topDialog().getWindow().getDecorView(), app().getString(text));
        assertNotNull(app().getString(text), button);
        button.performClick();
        idle();
    }

    /**
     * The last shown dialog that is still showing; null when none is.
     */
    protected Dialog topDialog() {
        Dialog top = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                top = d;
            }
        }
        return top;
    }

    /**
     * Depth-first, case-insensitive match on the whole text; the first match wins, null when none.
     */
    protected View find(View root, String text) {
        if (root instanceof TextView && text.equalsIgnoreCase(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Every TextView's text in depth-first order, each followed by a newline.
     */
    protected String texts(View root) {
        if (root instanceof TextView) {
            return ((TextView) root).getText() + "\n";
        }
        StringBuilder s = new StringBuilder();
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                s.append(texts(((android.view.ViewGroup) root).getChildAt(i)));
            }
        }
        return s.toString();
    }

    protected void tap(int id) throws Exception {
        view(id).performClick();
        idle();
    }

    protected View view(int id) {
        return main.get().findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main thread and the services the screen starts. The check that InitTimelessTask
     * starts at boot (ClientTrigger) is left out: the ring's own check is refused while it runs.
     * A reboot asked for on the main thread ends what asked for it (rebootReasons() has it).
     */
    protected void idle() throws Exception {
        // A Rebooted from the power manager ends the round; the rest of it is skipped.
        try {
            // idleFor moves the paused main looper's clock 500 ms ahead, so messages delayed up to
            // then run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            DeviceStandIn.runStartedServices(ClientTrigger.class);
            shadowOf(Looper.getMainLooper()).idle();
        } catch (StandInPowerManager.Rebooted rebooted) {
            // the device went down
        }
    }

    /** Runs the main thread and the started services until the condition holds (60 s at most). */
    protected void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            // Fails once 60 s have passed with the condition still false; checked before each
            // round.
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            // The pause gives background threads time between rounds.
            Thread.sleep(100);
        }
    }
}
