/*
 * The device's part for the game screen (CoinPusher) under Robolectric, shared by the launcher
 * and the tests: TitleHost starts it when the title starts the game. It gives the loading view
 * its surface, plays the GL thread's part (the renderer is called directly: the surface once the
 * game view exists, then one frame per step), sends what the engine would send to Java, and tells
 * what is on screen.
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.coinplaza.coinpusher.CoinPusher;
import jp.co.cyberagent.coinplaza.coinpusher.GameMain;
import jp.co.cyberagent.coinplaza.coinpusher.GameView;
import jp.co.cyberagent.common.R;
import jp.co.cyberagent.common.amebasp.RankData;
import jp.co.cyberagent.common.util.CustomImageButton;
import jp.co.cyberagent.common.util.LoadingView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public final class GameHost {

    private static final Map<Integer, String> EVENT_NAMES = Map.ofEntries(Map.entry(8, "item count"),
            Map.entry(9, "purchase"), Map.entry(10, "purchase shown"), Map.entry(15, "post finished"),
            Map.entry(18, "coins generated while away"), Map.entry(21, "logged in"), Map.entry(24, "AmeGold"),
            Map.entry(26, "login result"), Map.entry(27, "login error"), Map.entry(29, "network"),
            Map.entry(31, "face image"), Map.entry(32, "overlay closed"), Map.entry(40, "ranking lines"),
            Map.entry(42, "ranking shown"));

    public final Intent intent;

    public final ActivityController<CoinPusher> game;

    /** Every event the game engine was sent, "id p1 p2 p3 p4 [text]", in order. */
    public final List<String> events = new ArrayList<>();

    private int reported;

    private GLSurfaceView.Renderer renderer;

    private Bitmap screen;

    /** Steps since the game opened: the screen is drawn every fifth (100 ms of the main thread's clock). */
    private long steps;

    /** The overlays on screen at the last step, and those that came and went since the last describe. */
    private Map<View, String> current = new LinkedHashMap<>();

    private final List<String> gone = new ArrayList<>();

    GameHost(Intent intent) {
        this.intent = intent;
        GameEngine.takeEvents();
        // The device plays every sound the game gives it (ten minutes each).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        game = Robolectric.buildActivity(CoinPusher.class, intent).setup();
        // The device creates the loading view's surface (its drawing thread starts the game).
        ViewGroup layout = game.get().findViewById(R.id.game_main_layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof LoadingView) {
                SurfaceHolder holder = ((SurfaceView) layout.getChildAt(i)).getHolder();
                for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) layout.getChildAt(i))
                        .getFakeSurfaceHolder().getCallbacks()) {
                    callback.surfaceCreated(holder);
                }
            }
        }
    }

    public GameMain main() {
        return ReflectionHelpers.getField(game.get(), "main");
    }

    /** Events the engine got with this id, as "p1 p2 p3 p4 [text]". */
    public List<String> sent(int id) {
        return TitleHost.withId(events, id);
    }

    /** What the game engine would send to Java, sent on the GL thread. */
    public void engineEvent(int id, int p1, int p2, int p3, int p4, String text) {
        GameMain main = main();
        main.getGameView().queueEvent(() -> main.onGameEvent(id, p1, p2, p3, p4, text));
    }

    /** A call the game engine would make into GameMain (onClickHelp, playSE 1, ...), on the GL thread. */
    public void call(String name, int... args) throws Exception {
        GameMain main = main();
        for (Method method : GameMain.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length
                    && (args.length == 0 || method.getParameterTypes()[0] == int.class)) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = args[i];
                }
                Exception[] failure = new Exception[1];
                CountDownLatch done = new CountDownLatch(1);
                main.getGameView().queueEvent(() -> {
                    try {
                        method.invoke(main, values);
                    } catch (Exception e) {
                        failure[0] = e;
                    }
                    done.countDown();
                });
                done.await(5, TimeUnit.SECONDS);
                if (failure[0] != null) {
                    throw failure[0];
                }
                return;
            }
        }
        throw new IllegalArgumentException("no GameMain." + name + " with " + args.length + " int arguments");
    }

    /**
     * The display's part: the views are drawn, as the screen refreshes (scrolling moves on while
     * drawn), every fifth step. Then the GL thread's part: the surface once the view exists, then one frame; then
     * queued events.
     */
    boolean step(boolean frame) {
        View decor = game.get().getWindow().getDecorView();
        if (decor.getWidth() > 0 && (frame || ++steps % 5 == 0)) {
            if (screen == null) {
                screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            }
            Device.endRemovedAnimations(decor);
            decor.draw(new Canvas(screen));
        }
        GameMain main = main();
        if (main == null || main.getGameView() == null) {
            return false;
        }
        GameView view = main.getGameView();
        boolean changed = false;
        if (renderer == null) {
            renderer = ReflectionHelpers.getField(view, "mRenderer");
            View root = game.get().getWindow().getDecorView();
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, root.getWidth(), root.getHeight());
            frame = changed = true;
        }
        if (frame) {
            renderer.onDrawFrame(null);
        }
        Device.drainGlThread(view);
        Map<View, String> now = overlays();
        for (Map.Entry<View, String> overlay : current.entrySet()) {
            if (!now.containsKey(overlay.getKey())) {
                gone.add(overlay.getValue());
            }
        }
        current = now;
        String taken = GameEngine.takeEvents();
        for (String line : taken.split("\n")) {
            if (!line.isEmpty()) {
                events.add(line);
            }
        }
        return changed || !taken.isEmpty();
    }

    /** What is on the game screen, and what the engine was sent since the last call. */
    void describe(StringBuilder text) {
        text.append("front: game").append(game.get().isFinishing() ? " (finished)" : "").append('\n');
        text.append("engine: ").append(GameEngine.state()).append('\n');
        for (; reported < events.size(); reported++) {
            String event = events.get(reported);
            String name = EVENT_NAMES.get(Integer.valueOf(event.substring(0, event.indexOf(' '))));
            text.append("  sent ").append(event).append(name == null ? "" : "  (" + name + ")").append('\n');
        }
        for (String overlay : gone) {
            text.append("shown and gone: ").append(overlay);
        }
        gone.clear();
        current = overlays();
        for (String overlay : current.values()) {
            text.append("overlay: ").append(overlay);
        }
    }

    /** Everything over the game view, with its texts, its art and the centre of what can be tapped. */
    private Map<View, String> overlays() {
        Map<View, String> found = new LinkedHashMap<>();
        ViewGroup layout = game.get().findViewById(R.id.game_main_layout);
        if (layout != null) {
            overlays((ViewGroup) layout.getParent(), found);
        }
        return found;
    }

    private static void overlays(ViewGroup group, Map<View, String> found) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            int id = child.getId();
            if (id == R.id.game_main_layout || id == R.id.game_main_view) {
                overlays((ViewGroup) child, found);
            } else if (!(child instanceof GameView)) {
                StringBuilder text = new StringBuilder(TitleHost.describeView(child)).append('\n');
                contents(child, text);
                found.put(child, text.toString());
            }
        }
    }

    static void contents(View view, StringBuilder text) {
        contents(view, text, false);
    }

    /** In a list only the rows' buttons are told, after the rows themselves. */
    private static void contents(View view, StringBuilder text, boolean inList) {
        if (view.getVisibility() != View.VISIBLE || (view.getWidth() > 0 && !view.getGlobalVisibleRect(new Rect()))) {
            return;
        }
        if (view instanceof ListView) {
            // A ranking list: its rows as the adapter holds them.
            Adapter adapter = ((ListView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                if (adapter.getItem(i) instanceof RankData) {
                    RankData row = (RankData) adapter.getItem(i);
                    text.append("  row: ").append(row.getRank()).append(" ")
                            .append(row.getProfile() == null ? "" : row.getProfile().getNickname()).append(" ")
                            .append(row.getScore()).append('\n');
                }
            }
            inList = true;
        }
        if (!inList && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("  text: ").append(((TextView) view).getText()).append('\n');
        }
        if (!inList && view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            int res;
            try {
                res = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
            } catch (RuntimeException e) {
                res = 0; // drawn in code, not from a resource
            }
            if (res > 0) {
                text.append("  art: ").append(view.getResources().getResourceEntryName(res)).append('\n');
            }
        }
        if (view instanceof WebView) {
            text.append("  page: ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        }
        Object listeners = ReflectionHelpers.getField(view, "mListenerInfo");
        if (view.isClickable() || view.hasOnClickListeners() || view instanceof CustomImageButton
                || (listeners != null && ReflectionHelpers.getField(listeners, "mOnTouchListener") != null)) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            text.append("  button: ").append(view.getId() == View.NO_ID ? view.getClass().getSimpleName()
                    : view.getResources().getResourceEntryName(view.getId())).append(" at ")
                    .append(at[0] + view.getWidth() / 2).append(' ').append(at[1] + view.getHeight() / 2).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                contents(((ViewGroup) view).getChildAt(i), text, inList);
            }
        }
    }
}
