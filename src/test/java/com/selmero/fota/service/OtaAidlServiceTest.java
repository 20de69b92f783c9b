/*
 * Robolectric tests that drive OtaAidlService through IOtaInter as a client in another process
 * would. The service's binder and each callback are wrapped so that they look remote, which sends
 * every call through the generated proxies and parcels. One update server, started for the class,
 * serves a sample tree copied into a temp folder. The first test registers device-info, check,
 * download and install callbacks in turn and awaits the events they record. The second shows that
 * a check made before OtaService is bound gets no answer, and that a server without a newer
 * package gives error 8003.
 */
package com.selmero.fota.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.selmero.fota.ICheckVersionAidl;
import com.selmero.fota.IDownloadAidl;
import com.selmero.fota.IGetDeviceInfoAidl;
import com.selmero.fota.IOtaInter;
import com.selmero.fota.IUpdateAidl;
import com.selmero.fota.data.local.DeviceAidlInfo;
import com.selmero.fota.data.remote.NewVersionInfo;
import com.selmero.fota.engine.InitTask;
import com.selmero.iot_libs.SdkTestSupport;
import com.selmero.iot_libs.service.ClientTrigger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.device.DeviceStandIn;
import stubs.server.UpdateServer;

/**
 * A client app binds OtaAidlService and drives it through the AIDL interfaces; every call and
 * callback crosses a binder boundary with its arguments marshalled in parcels.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaAidlServiceTest {

    /**
     * Shared by both tests; the second test deletes every file under products/demo/packages in it.
     */
    private static File folder;
    private static UpdateServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        folder = Files.createTempDirectory("aidl-server").toFile();
        SdkTestSupport.copySample(folder);
        server = SdkTestSupport.startServer(folder);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void boundClientGetsDeviceInfoCheckDownloadAndInstall() throws Exception {
        DeviceStandIn.install();
        DeviceStandIn.setAbUpdate(true);
        // The size expected from the check below is read from this file on disk, so it follows
        // whatever writeAbPackage writes.
        DeviceStandIn.writeAbPackage(new File(folder, "products/demo/packages/1.0.1.zip"), new byte[4096]);
        await(InitTask::isInitCompleted);
        IOtaInter ota = bindAidlService();
        List<String> events = new CopyOnWriteArrayList<>();

        DeviceAidlInfo[] device = new DeviceAidlInfo[1];
        ota.registerDeviceInfoCallback(remote(new IGetDeviceInfoAidl.Stub() {
            @Override
            public void reportDeviceInfo(DeviceAidlInfo info) {
                device[0] = info;
            }
        }, IGetDeviceInfoAidl.Stub::asInterface));
        // Asserted without await, because the reply has already come back within the register
        // call.
        assertEquals("demo_oem", device[0].oem);
        assertEquals("1.0.0", device[0].version);

        NewVersionInfo[] found = new NewVersionInfo[1];
        ota.registerCheckVersionCallback(remote(new CheckCallback(found, events), ICheckVersionAidl.Stub::asInterface));
        // The check result comes back later, so it is awaited rather than asserted at once.
        await(() -> found[0] != null);
        assertEquals("1.0.1", found[0].versionName);
        assertEquals(new File(folder, "products/demo/packages/1.0.1.zip").length(), found[0].fileSize);

        ota.registerDownloadCallback(remote(new IDownloadAidl.Stub() {
            @Override public void start() { events.add("download start"); }
            @Override public void cancel() { events.add("download end"); }
            @Override public void setPriority(int progress) { events.add("download progress"); }
            @Override public void setSpeedLimit(int errorCode) { events.add("download error " + errorCode); }
            @Override public void pause() { events.add("download cancelled"); }
        }, IDownloadAidl.Stub::asInterface));
        await(() -> events.contains("download end"));
        // Any progress event counts; how many arrived is not checked.
        assertTrue(events.contains("download progress"));

        ota.registerUpdateCallback(remote(new IUpdateAidl.Stub() {
            @Override public void setUpdateType(int progress) { events.add("install progress"); }
            @Override public void notifySuccess() { events.add("install success"); }
            @Override public void setUpdateMode(int errorCode) { events.add("install error " + errorCode); }
        }, IUpdateAidl.Stub::asInterface));
        await(() -> events.contains("install success"));
        assertTrue(events.contains("install progress"));
    }

    @Test
    public void checkBeforeServiceBoundIsDroppedAndNoNewVersionGivesErrorCode() throws Exception {
        // the stand-in holds no package newer than the device's version
        for (File f : new File(folder, "products/demo/packages").listFiles()) {
            f.delete();
        }
        await(InitTask::isInitCompleted);
        Application app = RuntimeEnvironment.getApplication();
        deliverBinding(app);
        // Unlike bindAidlService, no priming request is sent here, so the first check below is the
        // one that binds OtaService.
        IBinder binder = Robolectric.buildService(OtaAidlService.class).create().get().onBind(new Intent());
        IOtaInter ota = IOtaInter.Stub.asInterface(remoteBinder(binder));
        List<String> events = new CopyOnWriteArrayList<>();
        NewVersionInfo[] found = new NewVersionInfo[1];
        ICheckVersionAidl callback = remote(new CheckCallback(found, events), ICheckVersionAidl.Stub::asInterface);

        // OtaService is not bound yet: the request only binds it and gets no answer
        ota.stopOta();
        ota.registerCheckVersionCallback(callback);
        runStartedServices();
        // The 300 ms give a reply time to arrive, and the empty list shows that none did.
        idle(300);
        assertTrue(events.isEmpty());

        // The same callback, registered again now that OtaService is bound, gets an answer.
        ota.registerCheckVersionCallback(callback);
        await(() -> !events.isEmpty());
        assertNull(found[0]);
        // The test name ties code 8003 to there being no new version, and no version is reported
        // alongside it.
        assertEquals("check error 8003", events.get(0));
    }

    /**
     * Keeps a found version in the caller's one-element array and each error code as an event
     * string, so a test can await either one.
     */
    private static final class CheckCallback extends ICheckVersionAidl.Stub {
        final NewVersionInfo[] found;
        final List<String> events;

        CheckCallback(NewVersionInfo[] found, List<String> events) {
            this.found = found;
            this.events = events;
        }

        @Override
        public void notifyNewVersion(NewVersionInfo info) {
            found[0] = info;
        }

        @Override
        public void notifyCheckResult(int errorCode) {
            events.add("check error " + errorCode);
        }
    }

    /** Binds OtaAidlService as a client app would; OtaService's binding is answered at once. */
    private static IOtaInter bindAidlService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        deliverBinding(app);
        Intent intent = new Intent("com.selmero.fota.action.OTA_AIDL").setPackage(app.getPackageName());
        // Fails early when no service in this package resolves the action.
        assertNotNull(app.getPackageManager().resolveService(intent, 0));
        IBinder binder = Robolectric.buildService(OtaAidlService.class, intent).create().get().onBind(intent);
        IOtaInter ota = IOtaInter.Stub.asInterface(remoteBinder(binder));
        // the first request that needs OtaService binds it (it gets no answer; see the test below)
        ota.registerCheckVersionCallback(null);
        idle(300);
        return ota;
    }

    private static void deliverBinding(Application app) {
        // Whenever the app binds OtaService, Robolectric hands back this instance's binder;
        // without it the binding would deliver none.
        OtaService otaService = Robolectric.buildService(OtaService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OtaService.class), otaService.onBind(new Intent(app, OtaService.class)));
    }

    /**
     * The device runs the services the client's requests start (Robolectric only records them);
     * the periodic check ClientTrigger would run is left out so that it does not race them.
     */
    private static void runStartedServices() {
        DeviceStandIn.runStartedServices(ClientTrigger.class);
    }

    static void await(BooleanSupplier condition) throws Exception {
        // Waits up to 30 s: the loop ends once the condition holds or time runs out, and the
        // assertion fails only if the last check was false.
        long end = System.currentTimeMillis() + 30000;
        boolean met;
        // The condition is checked first, so one that already holds returns without pumping.
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            runStartedServices();
            idle(50);
        }
        assertTrue(met);
    }

    private static void idle(long millis) throws InterruptedException {
        // Pumping before the sleep runs work already posted, and pumping after it runs what other
        // threads posted in the meantime.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The proxy another process would hold for this callback. */
    private static <T> T remote(IInterface local, java.util.function.Function<IBinder, T> asInterface) {
        // The stub's own binder is wrapped, so the returned object is a proxy that marshals each
        // call.
        return asInterface.apply(remoteBinder(local.asBinder()));
    }

    /** A binder that is not local, so every call goes through the generated proxy and parcels. */
    private static IBinder remoteBinder(IBinder target) {
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                // With no local interface, Stub.asInterface builds a proxy instead of returning
                // the target object, so arguments are really written to and read from parcels.
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // The raw transaction goes to the real binder, whose onTransact unmarshals it and
                // calls the implementation.
                return target.transact(code, data, reply, flags);
            }
        };
    }
}
