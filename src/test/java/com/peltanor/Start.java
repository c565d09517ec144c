package com.peltanor;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Instrumentation;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.peltanor.account.AutomaticAccountService;
import com.peltanor.ui.launch.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertNotNull;

/**
 * The start: runs the app in its host, Robolectric. Robolectric creates the app (StartApplication: the
 * backend replacement started and the app's settings pointed at it, then AutomaticApplication.onCreate); this launches LaunchActivity and does the host's part that Robolectric only records (started
 * services and activities, AccountManager asking the app's authenticator for the add-account intent) until
 * the app rests, then prints the screen's class and visible texts and writes target/start.png.
 * Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Activity screen = run(Robolectric.buildActivity(LaunchActivity.class).setup().get());
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : visibleTexts(screen.getWindow().getDecorView())) System.out.println("  " + text);
        System.out.println("Picture: " + shoot(screen, new File("target/start.png")));
        assertNotNull(screen);
    }

    /** Plays the host until nothing more is asked of it; returns the activity the app rests on. */
    public static Activity run(Activity current) throws Exception {
        ShadowApplication host = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        asked = false;
        services.clear();
        for (boolean busy = true; busy; ) {
            ShadowLooper.idleMainLooper();
            busy = false;
            Intent service;
            while ((service = host.getNextStoppedService()) != null) {
                ServiceController<? extends Service> stopped = running.remove(service.getComponent().getClassName());
                if (stopped != null) stopped.destroy();
            }
            while ((service = host.getNextStartedService()) != null) {
                services.add(startService(service));
                busy = true;
            }
            Intent activity = Shadows.shadowOf(current).getNextStartedActivity();
            if (activity == null && pendingAddAccount() != null && !asked) {
                asked = true;
                activity = addAccountIntent(current);
            }
            if (activity != null && activity.getComponent() != null) {
                Activity front = bringToFront(activity, new ArrayList<>(AuthFlowsTest.reached));
                if (front != null) {
                    current = front;
                } else {
                    @SuppressWarnings("unchecked")
                    Class<Activity> cls = (Class<Activity>) Class.forName(activity.getComponent().getClassName());
                    current = Robolectric.buildActivity(cls, activity).setup().get();
                    AuthFlowsTest.reached.add(current);
                }
                busy = true;
            }
        }
        return current;
    }

    /**
     * As Android starts an activity that the manifest declares singleTask while one of it is open (open: the
     * screens, oldest first): the screens above that one finish, and it gets the intent through onNewIntent and
     * comes back to the front. Returns it, or null when a new one is to be built.
     */
    static Activity bringToFront(Intent intent, List<Activity> open) throws Exception {
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
        if (info.launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) return null;
        for (int i = 0; i < open.size(); i++) {
            Activity task = open.get(i);
            if (task.getClass().getName().equals(intent.getComponent().getClassName()) && !task.isFinishing()) {
                for (Activity above : open.subList(i + 1, open.size())) above.finish();
                Instrumentation host = InstrumentationRegistry.getInstrumentation();
                host.callActivityOnPause(task);
                host.callActivityOnNewIntent(task, intent);
                host.callActivityOnResume(task);
                return task;
            }
        }
        return null;
    }

    static boolean asked;
    static final List<Service> services = new ArrayList<>();

    public static boolean started(Class<? extends Service> cls) {
        for (Service service : services) if (cls.isInstance(service)) return true;
        return false;
    }

    /** ShadowAccountManager keeps an addAccount call made with an activity as its pending future. */
    static Object pendingAddAccount() throws Exception {
        Field pending = ShadowAccountManager.class.getDeclaredField("pendingAddFuture");
        pending.setAccessible(true);
        return pending.get(null);
    }

    /** The authenticator's final answer goes back to the addAccount caller, as AccountManager does. */
    static void finishAddAccount(Bundle result) throws Exception {
        Object future = pendingAddAccount();
        if (future == null) return;
        Field bundle = future.getClass().getDeclaredField("resultBundle");
        bundle.setAccessible(true);
        ((Bundle) bundle.get(future)).putAll(result);
        Method start = ShadowAccountManager.class.getDeclaredMethod("start", future.getClass().getSuperclass());
        start.setAccessible(true);
        start.invoke(Shadow.extract(AccountManager.get(RuntimeEnvironment.getApplication())), future);
        Field pending = ShadowAccountManager.class.getDeclaredField("pendingAddFuture");
        pending.setAccessible(true);
        pending.set(null, null);
    }

    /** Services of this app that were started and not stopped, by class name. */
    static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    /** Destroys the services that were started and not stopped, as the end of the app's process does. */
    static void destroyServices() {
        for (ServiceController<? extends Service> service : running.values()) service.destroy();
        running.clear();
    }

    /** As on a device, a service that is already running gets the new start command; otherwise it is created. */
    static Service startService(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        ServiceController<? extends Service> service = running.get(cls.getName());
        if (service == null || service.get().getApplication() != RuntimeEnvironment.getApplication()) {
            service = Robolectric.buildService(cls, intent).create();
            running.put(cls.getName(), service);
        }
        return service.withIntent(intent).startCommand(0, 1).get();
    }

    /** What AccountManager does for addAccount: binds the manifest's authenticator and asks it for its intent. */
    static Intent addAccountIntent(Activity caller) throws Exception {
        // The caller here is the system's account service, which holds this permission.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        // The manifest's authenticator (res/xml/authenticator) is known to the account service for its account type.
        Shadows.shadowOf(AccountManager.get(caller)).addAuthenticator(caller.getString(2131165274));
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
        AutomaticAccountService service = Robolectric.buildService(AutomaticAccountService.class, bind).create().get();
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(service.onBind(bind));
        final Bundle[] reply = new Bundle[1];
        Bundle options = new Bundle();
        options.putString("androidPackageName", caller.getPackageName());
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override public void onResult(Bundle value) {
                if (value.containsKey(AccountManager.KEY_INTENT)) reply[0] = value;
                else try { finishAddAccount(value); } catch (Exception e) { throw new RuntimeException(e); }
            }
            @Override public void onRequestContinued() { }
            @Override public void onError(int code, String message) { reply[0] = new Bundle(); }
        }, caller.getString(2131165274), caller.getString(2131165295), null, options);
        return reply[0] == null ? null : (Intent) reply[0].getParcelable(AccountManager.KEY_INTENT);
    }

    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    public static File shoot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
