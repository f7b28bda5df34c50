/*
 * Sets up the title screen. onCreate goes fullscreen, sets the layout and registers conn before
 * CommonUtil.load. The first service connection builds the GameMain and its GameView and puts the
 * view into the title root. Until then game and view are null, so every lifecycle and input
 * handler checks game first. Pause and resume go to both objects in mirrored order. Destroy tears
 * down a built game, counts the launch, and then removes the listener and unbinds. Results for
 * GameMain.GAME_REQUEST_CODE and back-key presses are forwarded to the game once it exists.
 */
package jp.co.cyberagent.coinplaza.coinplaza;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import jp.co.cyberagent.coinplaza.gl.JNILib;
import jp.co.cyberagent.common.CommonUtil;
import jp.co.cyberagent.common.ICommonService;
import jp.co.cyberagent.common.R;
import jp.co.cyberagent.common.util.ConditionUtils;
import jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthClientActivity;

/**
 * タイトル画面.
 * <p>
 * 共通サービスに接続してから (タイトルのシーンが設定を読む前に) GameMain と GameView を作る.
 */
public class CoinPlazaActivity extends MelvozaOAuthClientActivity {

    /**
     * Null until the first service connection and set back to null in onDestroy; view is always
     * assigned together with it.
     */
    private GameMain game;

    private GameView view;

    /**
     * サービス接続時のリスナー. 設定は接続のたびに読み直し、画面は最初の接続で作る.
     */
    private CommonUtil.OnConnectServiceListener conn = new CommonUtil.OnConnectServiceListener() {

        public void onConnectService(final ICommonService binder) {
            ConditionUtils.load(CoinPlazaActivity.this);

            if (game == null) {
                ViewGroup root = (ViewGroup) findViewById(R.id.title_root);
                game = new GameMain(CoinPlazaActivity.this, root);
                view = new GameView(CoinPlazaActivity.this, game);
                // Index 0 puts the GL view beneath the layout's other children, so those are drawn
                // on top of the scene.
                root.addView(view, 0, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // タイトル、ステータスバー非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Must come after requestWindowFeature, because Android rejects window features once
        // content has been set.
        setContentView(R.layout.coinplaza_title_main);

        // Registering before CommonUtil.load means the listener is in place before the connection
        // is requested.
        CommonUtil.addServiceConnection(conn);
        CommonUtil.load(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (game != null) {
            // The game is paused before the GL view stops its thread.
            game.pause();
            view.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (game != null) {
            // The order is the reverse of onPause: the GL view restarts first, then the game and
            // JNILib resume.
            view.onResume();
            game.resume();
            JNILib.resume();
        }
    }

    /**
     * The launch is counted when it ends, so the whole first launch reads as the first one.
     */
    @Override
    protected void onDestroy() {
        if (game != null) {
            game.destroy();
            // Inside the null check, so a launch that never reached the service connection is not
            // counted.
            CommonUtil.plusLaunchCount(this);
        }
        game = null;
        view = null;

        // Without this, a connection arriving after destroy would find game null and build a new
        // game on a finished activity.
        CommonUtil.removeServiceConnection(conn);
        CommonUtil.unbind(this);

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result can arrive before the first connection after the activity is recreated, while
        // game is still null; it is then ignored.
        if (requestCode == GameMain.GAME_REQUEST_CODE && game != null) {
            // The game sets the abort flag at each start; returning here ends that play.
            CommonUtil.saveAbortFlg(this, false);
            game.onReturnedFromGame();
        }
    }

    /**
     * 戻るキーは開いているウィンドウ、次にタイトルのシーンに渡し、どちらも使わなければ通常の処理.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN is tested, so the matching ACTION_UP goes to default handling. The ||
        // stops once the game consumes the key, so JNILib sees it only if the game does not.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && game != null && (game.pressBackKey() || JNILib.pressBackKey())) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
