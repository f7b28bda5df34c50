/*
 * The device's part for the title screen under Robolectric, shared by the launcher and the tests:
 * it starts the stand-in server, creates the CommonService that the title binds, starts
 * CoinPusherTitle, plays the GL thread's part (Robolectric has no EGL: the renderer is called
 * directly), follows the activities the app starts (the game screen through GameHost) and hands
 * their results back, and tells what is on screen.
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.coinplaza.coinplaza.GameMain;
import jp.co.cyberagent.coinplaza.coinplaza.GameView;
import jp.co.cyberagent.coinplaza.coinpusher.CoinPusher;
import jp.co.cyberagent.coinplaza.coinpusher.CoinPusherTitle;
import jp.co.cyberagent.common.CommonService;
import jp.co.cyberagent.common.R;
import jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthLoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.server.PlatformServer;

public final class TitleHost {

    private static final Map<Integer, String> EVENT_NAMES = Map.ofEntries(Map.entry(3, "login result"),
            Map.entry(4, "SE"), Map.entry(5, "notification"), Map.entry(6, "daily challenge"),
            Map.entry(7, "first-login bonus"), Map.entry(8, "launch count"), Map.entry(11, "BG mode"),
            Map.entry(13, "logo shown"), Map.entry(14, "server time"), Map.entry(15, "version checked"),
            Map.entry(16, "logged in"), Map.entry(17, "coins at launch"), Map.entry(50, "panel redrawn"),
            Map.entry(51, "has pigg"), Map.entry(52, "coins"), Map.entry(53, "panel"),
            Map.entry(54, "first-launch coins"), Map.entry(80, "back on title"), Map.entry(82, "event count"),
            Map.entry(100, "network error"));

    public final Application app = RuntimeEnvironment.getApplication();

    public final ActivityController<CoinPusherTitle> title;

    /** Every event the title engine was sent, "id p1 p2 p3 [text]", in order. */
    public final List<String> events = new ArrayList<>();

    /** What the app started that is not an activity of its own, or not one the host can start. */
    public final List<Intent> started = new ArrayList<>();

    private int reported;

    private ActivityController<MelvozaOAuthLoginActivity> signIn;

    /** The screen that opened the sign-in page. */
    private Activity signInCaller;

    /** The game screen while it is open. */
    private GameHost gameScreen;

    /** How the last game ended, until it is told. */
    private String returned;

    /** What a stand-in's page answered, until it is told. */
    private final List<String> notes = new ArrayList<>();

    /** The address each web view was last given. */
    private final Map<WebView, String> pages = new java.util.WeakHashMap<>();

    private int notified;

    /** Started for a result and not startable here, until "back" returns from it. */
    private Intent away;

    private TitleHost() throws IOException {
        PlatformServer.start();
        Device.provideBoundService(app, CommonService.class);
        TitleEngine.takeEvents();
        title = Robolectric.buildActivity(CoinPusherTitle.class).setup();
        settle();
        GameView view = game().getGameView();
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        View root = title.get().getWindow().getDecorView();
        renderer.onSurfaceChanged(null, root.getWidth(), root.getHeight());
        renderer.onDrawFrame(null);
        settle();
    }

    /** Starts the title as the launcher would and waits until it has settled. */
    public static TitleHost start() throws IOException {
        return new TitleHost();
    }

    public GameMain game() {
        return ReflectionHelpers.getField(title.get(), "game");
    }

    /** The game screen, or null when it is not open. */
    public GameHost gameScreen() {
        return gameScreen;
    }

    /** Plays signed in as NAME, as a user does: play, sign in (the first time gives the bonus), play again. */
    public GameHost playSignedIn(String name) throws IOException {
        engineEvent(1, 0, 0, 0, null);
        signIn(name);
        engineEvent(1, 0, 0, 0, null);
        return gameScreen;
    }

    /** What the game engine would send to Java, then waits until the screen has settled. */
    public void gameEvent(int id, int p1, int p2, int p3, int p4, String text) {
        gameScreen.engineEvent(id, p1, p2, p3, p4, text);
        settle();
    }

    /** A call the game engine would make into the game (onClickHelp, playSE 1, ...). */
    public void call(String name, int... args) throws Exception {
        gameScreen.call(name, args);
        settle();
    }

    /** The user leaves the app (home key) with the front screen paused and stopped. */
    public void leave() {
        front().pause().stop();
        settle();
    }

    /** The user comes back to the screen left. */
    public void comeBack() {
        front().restart().resume();
        settle();
    }

    /** Time passes until the next alarm the app set, which then goes off. */
    public void alarm() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        if (next == null) {
            throw new IllegalStateException("no alarm is set");
        }
        alarms.fireAlarm(next);
        settle();
    }

    private ActivityController<? extends Activity> front() {
        return gameScreen != null ? gameScreen.game : title;
    }

    /** Events the engine got with this id, as "p1 p2 p3 [text]". */
    public List<String> sent(int id) {
        return withId(events, id);
    }

    /** The EVENTS ("id p1 ...") with this id, without it. */
    static List<String> withId(List<String> events, int id) {
        List<String> found = new ArrayList<>();
        for (String event : events) {
            if (event.startsWith(id + " ")) {
                found.add(event.substring(event.indexOf(' ') + 1));
            }
        }
        return found;
    }

    /** What the title engine would send to Java, sent on the GL thread. */
    public void engineEvent(int id, int p1, int p2, int p3, String text) {
        final GameMain game = game();
        game.getGameView().queueEvent(() -> game.getJNILib().onGameEvent(id, p1, p2, p3, text));
        settle();
    }

    /** A finger down and up at (x, y) on the front screen (on a stand-in's form page: its button there). */
    public void tap(float x, float y) throws IOException {
        View target = frontView();
        WebView page = webViewAt(target, (int) x, (int) y);
        if (page != null) {
            Rect area = new Rect();
            (page.getWidth() > 0 ? page : (View) page.getParent()).getGlobalVisibleRect(area);
            String answer = SignIn.pressFormButton(page, (x - area.left) / Math.max(1, area.width()));
            if (answer != null) {
                notes.add("page answered: " + answer);
                settle();
                return;
            }
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        target.dispatchTouchEvent(down);
        target.dispatchTouchEvent(up);
        settle();
    }

    /** A finger on VIEW's centre, where the screen shows it. */
    public void tap(View view) throws IOException {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        tap(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
    }

    /** A finger moved from (x1, y1) to (x2, y2) over 150 ms on the front screen. */
    public void swipe(float x1, float y1, float x2, float y2) {
        View target = frontView();
        long now = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 5; i++) {
            target.dispatchTouchEvent(MotionEvent.obtain(now, now + 30 * i, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
        }
        target.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, x2, y2, 0));
        settle();
    }

    /** The back key on the front screen. */
    public void back() {
        if (signIn != null) {
            press(signIn.get());
        } else if (gameScreen != null && shownDialog() == null) {
            press(gameScreen.game.get());
        } else if (away != null) {
            Intent request = away;
            away = null;
            shadowOf(title.get()).receiveResult(request, Activity.RESULT_CANCELED, null);
        } else if (shownDialog() != null) {
            shownDialog().onBackPressed();
        } else if (shownPopup() != null) {
            shownPopup().dismiss();
        } else {
            press(title.get());
        }
        settle();
    }

    /** Signs in as NAME on the sign-in page shown, as a user would, and follows it back. */
    public void signIn(String name) throws IOException {
        if (signIn != null) {
            SignIn.as(signIn, name);
        } else if (twitterPage(front().get().getWindow().getDecorView()) != null) {
            SignIn.asTwitterUser(twitterPage(front().get().getWindow().getDecorView()), name);
        } else {
            throw new IllegalStateException("no sign-in page is shown");
        }
        settle();
    }

    /**
     * The web engine's part (there is none here): each address a web view is newly given goes
     * into its history, so that going back works.
     */
    private void recordPages(View view) {
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            if (url != null && !url.equals(pages.put((WebView) view, url))) {
                shadowOf((WebView) view).pushEntryToHistory(url);
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            recordPages(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * The web view shown at (x, y) in VIEW's tree, or null. A web view has no size here (there is
     * no web engine): it is taken to fill what its siblings leave of its parent.
     */
    private static WebView webViewAt(View view, int x, int y) {
        Rect area = new Rect();
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(area) || !area.contains(x, y)) {
            return null;
        }
        if (view instanceof WebView) {
            return (WebView) view;
        }
        WebView unsized = null;
        boolean onSibling = false;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            WebView found = webViewAt(child, x, y);
            if (found != null) {
                return found;
            }
            if (child instanceof WebView && child.getWidth() == 0 && child.getVisibility() == View.VISIBLE) {
                unsized = (WebView) child;
            } else if (child.getGlobalVisibleRect(area) && area.contains(x, y)) {
                onSibling = true;
            }
        }
        return onSibling ? null : unsized;
    }

    /** The Twitter sign-in page shown in VIEW's tree, or null. */
    private static WebView twitterPage(View view) {
        if (view instanceof WebView && String.valueOf(shadowOf((WebView) view).getLastLoadedUrl())
                .contains("/oauth/authenticate")) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = twitterPage(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Writes the front screen to target/screenshots/NAME.png. */
    public File shot(String name) throws IOException {
        View root = frontView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        Device.endRemovedAnimations(root);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Ends the title as Android would on leaving it. */
    public void quit() {
        if (gameScreen != null) {
            gameScreen.game.pause().stop().destroy();
            gameScreen = null;
        }
        title.pause().stop().destroy();
        Device.idle();
    }

    /** What is on screen, and what the engine was sent since the last call. */
    public String describe() {
        StringBuilder text = new StringBuilder();
        if (signIn != null) {
            WebView webView = ReflectionHelpers.getField(signIn.get(), "webView");
            text.append("front: sign-in page ").append(webView == null ? "" : shadowOf(webView).getLastLoadedUrl())
                    .append('\n');
        } else if (away != null) {
            text.append("front: ").append(away.getComponent().getClassName())
                    .append(" (cannot be started here; back returns)").append('\n');
        } else if (gameScreen != null) {
            gameScreen.describe(text);
        } else {
            if (returned != null) {
                text.append(returned).append('\n');
                returned = null;
            }
            text.append("front: title").append(title.get().isFinishing() ? " (finished)" : "").append('\n');
        }
        if (gameScreen == null) {
            text.append("title engine: ").append(TitleEngine.state()).append('\n');
        }
        for (; reported < events.size(); reported++) {
            String event = events.get(reported);
            String name = EVENT_NAMES.get(Integer.valueOf(event.substring(0, event.indexOf(' '))));
            text.append("  sent ").append(event).append(name == null ? "" : "  (" + name + ")").append('\n');
        }
        Dialog dialog = shownDialog();
        if (dialog instanceof AlertDialog) {
            ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
            text.append("dialog: ").append(alert.getTitle()).append(" / ").append(alert.getMessage()).append('\n');
        }
        if (shownPopup() != null) {
            text.append("window: ").append(describeView(shownPopup().getContentView())).append('\n');
        }
        ViewGroup root = title.get().findViewById(R.id.title_root);
        for (int i = 0; gameScreen == null && i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof WebView) {
                text.append("window: web page ").append(shadowOf((WebView) root.getChildAt(i)).getLastLoadedUrl())
                        .append('\n');
            } else if (!(root.getChildAt(i) instanceof GameView)) {
                text.append("window: ").append(describeView(root.getChildAt(i))).append('\n');
                GameHost.contents(root.getChildAt(i), text);
            }
        }
        List<Notification> notifications = shadowOf(
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (Notification notification : notifications.subList(Math.min(notified, notifications.size()),
                notifications.size())) {
            text.append("notification: ").append(notification.tickerText).append('\n');
        }
        notified = notifications.size();
        for (String note : notes) {
            text.append(note).append('\n');
        }
        notes.clear();
        for (Intent intent : started) {
            text.append("started: ").append(describeIntent(intent)).append('\n');
        }
        started.clear();
        return text.toString();
    }

    /**
     * Runs the main thread, the GL thread and the workers until nothing has happened for a while.
     * The main thread's clock runs ahead while it has tasks due within a few seconds (animations,
     * delayed steps), up to 15 s per call.
     */
    public void settle() {
        long end = System.currentTimeMillis() + 20000;
        long quietSince = System.currentTimeMillis();
        long ahead = 0;
        boolean frame = true;
        while (System.currentTimeMillis() < end) {
            Device.idle();
            ahead += 20;
            drainGlThread();
            boolean changed = collect() | follow();
            recordPages(front().get().getWindow().getDecorView());
            if (gameScreen != null) {
                changed |= gameScreen.step(frame);
                frame = false;
            }
            long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
            boolean soon = next != 0 && next - SystemClock.uptimeMillis() <= 4000 && ahead < 15000;
            long now = System.currentTimeMillis();
            if (changed) {
                quietSince = now;
            } else if (!soon && now - quietSince > 400 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            try {
                Thread.sleep(soon ? 1 : 20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void drainGlThread() {
        GameMain game = title.get().isDestroyed() ? null : game();
        if (game == null || game.getGameView() == null) {
            return;
        }
        Device.drainGlThread(game.getGameView());
    }

    private boolean collect() {
        String taken = TitleEngine.takeEvents();
        for (String line : taken.split("\n")) {
            if (!line.isEmpty()) {
                events.add(line);
            }
        }
        return !taken.isEmpty();
    }

    /** Shows the activities the app starts, and hands finished ones' results back. */
    private boolean follow() {
        boolean changed = false;
        if (signIn != null && signIn.get().isFinishing()) {
            SignIn.finish(signInCaller, signIn);
            signIn = null;
            front().resume();
            changed = true;
        }
        if (gameScreen != null && gameScreen.game.get().isFinishing()) {
            // As Android does: the game pauses, the title gets its result and resumes, then the game ends.
            ShadowActivity ended = shadowOf(gameScreen.game.get());
            gameScreen.game.pause();
            shadowOf(title.get()).receiveResult(gameScreen.intent, ended.getResultCode(), ended.getResultIntent());
            title.resume();
            returned = "game ended: result " + (ended.getResultCode() == Activity.RESULT_OK ? "OK" : "canceled")
                    + (ended.getResultIntent() == null ? "" : describeIntent(ended.getResultIntent()).replaceFirst("^null", ""));
            gameScreen.game.stop().destroy();
            gameScreen = null;
            changed = true;
        }
        ShadowActivity shadow = shadowOf(front().get());
        ShadowActivity.IntentForResult next;
        while ((next = shadow.getNextStartedActivityForResult()) != null) {
            changed = true;
            Intent intent = next.intent;
            String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
            if (MelvozaOAuthLoginActivity.class.getName().equals(name)) {
                signInCaller = front().get();
                front().pause();
                signIn = Robolectric.buildActivity(MelvozaOAuthLoginActivity.class, intent).setup();
            } else if (CoinPusher.class.getName().equals(name) && gameScreen == null) {
                started.add(intent);
                title.pause();
                gameScreen = new GameHost(intent);
            } else {
                started.add(intent);
                if (name != null && next.requestCode >= 0) {
                    away = intent;
                }
            }
        }
        return changed;
    }

    private Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private PopupWindow shownPopup() {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup : null;
    }

    private View frontView() {
        if (signIn != null) {
            return signIn.get().getWindow().getDecorView();
        }
        if (shownDialog() != null) {
            return shownDialog().getWindow().getDecorView();
        }
        if (shownPopup() != null) {
            return shownPopup().getContentView().getRootView();
        }
        return front().get().getWindow().getDecorView();
    }

    private static void press(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    static String describeView(View view) {
        return view.getClass().getSimpleName()
                + (view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId()));
    }

    private static String describeIntent(Intent intent) {
        StringBuilder text = new StringBuilder();
        text.append(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
        if (intent.getData() != null) {
            text.append(' ').append(intent.getData());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                text.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        return text.toString();
    }
}
