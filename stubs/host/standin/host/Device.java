/*
 * The device's part under Robolectric, for the launcher and the tests: what Android itself would
 * do for the app and Robolectric leaves out, such as creating a bound service.
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public final class Device {

    private Device() {
    }

    /**
     * Creates the service anew, as Android does when the app binds it in a new process, and hands
     * its binder to every later bindService for it.
     */
    public static <T extends Service> ServiceController<T> provideBoundService(Application app, Class<T> service) {
        ServiceController<T> controller = Robolectric.buildService(service).create();
        ComponentName name = new ComponentName(app, service);
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                controller.get().onBind(new Intent().setComponent(name)));
        return controller;
    }

    /** Waits until the GL thread has run what was queued on VIEW before now. */
    public static void drainGlThread(android.opengl.GLSurfaceView view) {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        view.queueEvent(done::countDown);
        try {
            done.await(2, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs what the main thread has queued, letting its clock move on a frame (for animations). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MILLIS));
    }

    private static final long FRAME_MILLIS = 20;

    /**
     * Lets go of views removed while their animation ran once the animation is over. Android does
     * so while drawing them; Robolectric ends such animations on its own and leaves the views
     * drawn.
     */
    public static void endRemovedAnimations(android.view.View view) {
        if (!(view instanceof android.view.ViewGroup)) {
            return;
        }
        android.view.ViewGroup group = (android.view.ViewGroup) view;
        java.util.List<android.view.View> removed = org.robolectric.util.ReflectionHelpers.getField(group,
                "mDisappearingChildren");
        if (removed != null && removed.stream().anyMatch(child -> child.getAnimation() == null)) {
            group.clearDisappearingChildren();
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            endRemovedAnimations(group.getChildAt(i));
        }
    }
}
