package jp.co.cyberagent.coinplaza.gl;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.gclue.util.font.FntConverter;
import com.gclue.util.font.FntData;
import com.gclue.util.font.FntXmlParser;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import jp.co.cyberagent.common.util.SoundManager;

/**
 * ネイティブコードと交信クラス
 */
public class JNILib {

	private static final String TAG = "JNILib";
	private static final boolean DEBUG = false;

	static {
		// Loaded when the class initializes, before any native method here can be called.
		System.loadLibrary("coinplaza-jni");
	}

	/**
	 * リソースフォルダ
	 */
	public static final int FOLDER_ASSETS = 0; // assets/以下
	public static final int FOLDER_DATA = 1;   // data/以下

	/**
	 * タッチイベントコード
	 */
	public static final int EVENT_TOUCH_UP = 0;
	/**
	 * Values passed as ev to onTouch.
	 */
	public static final int EVENT_TOUCH_MOVE = 1;
	public static final int EVENT_TOUCH_DOWN = 2;

	/**
	 * コンテキスト
	 */
	private Context context;

	/**
	 * サウンドマネージャ
	 */
	private SoundManager soundManager;

	/**
	 * One player is shared by every mode 0 sound event, so each such call replaces the previous
	 * track.
	 */
	private MediaPlayer mediaPlayer;

	// フォントテクスチャの変換ユーティリティ
	private FntConverter fntConverter;

	/**
	 * Builds one FntData per FontTexture, at the index of its ordinal. If opening or parsing
	 * throws IOException, that slot stays null and the converter still receives the array.
	 */
	public JNILib(Context context) {
		this.mediaPlayer = new MediaPlayer();
		this.context = context;
		this.soundManager = new SoundManager(context);

		AssetManager assetMgr = context.getResources().getAssets();

		FntXmlParser fntXmlParser = new FntXmlParser();
		FontTexture[] textures = FontTexture.values();
		FntData[] fntDataArray = new FntData[textures.length];
		for (int i = 0 ; i < textures.length ; i++) {
			// The asset path is "font/" plus the enum's filename, e.g.
			// "font/font_R10_32px_pink.fnt".
			String filename = textures[i].toString();
			InputStream is;
			try {
				is = assetMgr.open("font/" + filename);
				fntDataArray[i] = fntXmlParser.parse(is);
			} catch (IOException e) {
			}
		}
		fntConverter = new FntConverter(fntDataArray);
	}

	public enum FontTexture {
		R10_32px_pink("font_R10_32px_pink.fnt"),
		;

		private String filename;

		private FontTexture(String filename) {
			this.filename = filename;
		}

		@Override
		public String toString() {
			return this.filename;
		}

		/**
		 * The id is the constant's ordinal, so reordering or inserting constants changes which
		 * file an id names. An id outside 0..length-1 returns null.
		 */
		public static String getFilenameById(int id) {
			FontTexture[] values = FontTexture.values();
			for (int i = 0 ; i < values.length ; i++) {
				if (values[i].ordinal() == id) {
					return values[i].toString();
				}
			}
			return null;
		}
	}

	public interface OnGameEventListener {
		public void onGameEvent(int id, int arg1, int arg2, int arg3, String arg);
	}

	/**
	 * ゲームイベント通知リスナー
	 */
	private OnGameEventListener listener;

	public void setOnGameEventListener(OnGameEventListener listener) {
		this.listener = listener;
	}

	/**
	 * 効果音イベント
	 *
	 * @param mode 効果音制御モード
	 * @param fname 効果音ファイル名
	 */
	public void soundEvent(int mode, String fname) {
		// Mode 0 plays a looping background track. Mode 2 only registers a sound with the
		// SoundManager. Mode 3 registers it, plays it, then plays all. Any other mode does
		// nothing.
		switch (mode) {
		case 0:
			try {
				AssetFileDescriptor assetFileDescriptor = this.context
				.getAssets().openFd(fname);

				// reset() returns the player to idle, which setDataSource requires when the player
				// already holds a track.
				this.mediaPlayer.reset();
				this.mediaPlayer.setDataSource(
						assetFileDescriptor.getFileDescriptor(),
						assetFileDescriptor.getStartOffset(),
						assetFileDescriptor.getLength());
				this.mediaPlayer.setLooping(true);
				this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// The descriptor may be closed once setDataSource has returned.
				assetFileDescriptor.close();

				// prepare() is synchronous and blocks the calling thread until the track is ready.
				// An IOException leaves the music silent with nothing logged.
				this.mediaPlayer.prepare();
				this.mediaPlayer.start();
			} catch (IOException e) {
			}
			break;
		case 2:
			this.soundManager.add(fname);
			break;
		case 3:
			// まとめて再生
			this.soundManager.add(fname).play();
			this.soundManager.playAll();
			break;
		}
	}

	public ImageData loadFontImage(int id, String text) {
	    Bitmap bitmap = this.fntConverter.createBitmapFromAssets(context, "font", id, text, 0);
		if (bitmap == null) {
			return null;
		}

		ImageData data = new ImageData();
		if (!data.loadBitmap(bitmap)) {
			return null;
		}

		return data;
	}

	/**
	 * シェーダファイル読み込み
	 *
	 * @param name
	 *            ファイル名 assets以下
	 * @return ファイルデータ
	 */
	public byte[] loadShader(String name) {
		return readAsset(context, name);
	}

	/**
	 * アセットファイル読み込み
	 *
	 * @param fileName
	 *            ファイル名 assets以下
	 * @return ファイルデータ
	 */
	public byte[] loadAsset(String fileName) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream is = null;
		try {
			is = context.getAssets().open(fileName);
			byte[] b = new byte[8 * 1024];
			int len;
			// read() returns -1 only at end of stream, so an empty file gives a zero-length array
			// rather than null.
			while ((len = is.read(b)) >= 0) {
				baos.write(b, 0, len);
			}
		} catch (Exception e) {
			// Unlike readAsset, failures here are logged. Both return null on any read error or
			// OutOfMemoryError.
			Log.w(TAG, "loadAsset:" + fileName, e);
			return null;
		} catch (OutOfMemoryError er) {
			Log.w(TAG, "loadAsset:" + fileName, er);
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ignore) {
				}
			}
		}
		return baos.toByteArray();
	}

	/**
	 * ファイル読み込み
	 *
	 * @param fileName
	 *            ファイル名 /data以下
	 * @return ファイルデータ
	 */
	public byte[] loadLocalFile(String fileName) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream is = null;
		try {
			is = context.openFileInput(fileName);
			byte[] b = new byte[8 * 1024];
			int len;
			while ((len = is.read(b)) >= 0) {
				baos.write(b, 0, len);
			}
		} catch (Exception e) {
			Log.w(TAG, "loadLocalFile:" + fileName, e);
			return null;
		} catch (OutOfMemoryError er) {
			Log.w(TAG, "loadLocalFile:" + fileName, er);
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ignore) {
				}
			}
		}
		return baos.toByteArray();
	}

	/**
	 * 画像アセット読み込み
	 *
	 * @param folder
	 *            ディレクトリ
	 * @param name
	 *            ファイル名
	 * @return ファイルデータ
	 */
	public ImageData loadImage(int folder, String name) {
		// An unknown folder value, or an image that fails to load, gives null.
		ImageData data = new ImageData();
		switch (folder) {
		case FOLDER_ASSETS:
			if (data.loadImage(readAsset(context, name))) {
				return data;
			}
			break;
		case FOLDER_DATA:
			if (data.loadImage(readData(context, name))) {
				return data;
			}
			break;
		}
		return null;
	}

	/**
	 * Figure生成
	 *
	 * @param name
	 *            オブジェクトファイル名 assets以下
	 * @return Figure
	 */
	public Figure loadFigure(String name) {
		WFObjLoader loader = new WFObjLoader();
		Figure figure = loader.object3D(readAsset(context, name));
		return figure;
	}

	/**
	 * ゲームイベント通知(native側で使用)
	 *
	 * @param type
	 *            タイプ
	 * @param param1
	 *            引数1
	 * @param param2
	 *            引数2
	 * @param param3
	 *            引数3
	 * @param param
	 *            引数
	 */
	public void onGameEvent(int type, int param1, int param2, int param3,
			String param) {
		// Events from native code are dropped when no listener is set.
		if (this.listener != null) {
			this.listener.onGameEvent(type, param1, param2, param3, param);
		}
	}

	/**
	 * ゲームイベント送信
	 *
	 * @param type
	 *            コード
	 * @param arg1
	 *            引数1
	 * @param arg2
	 *            引数2
	 * @param arg3
	 *            引数3
	 * @param str
	 *            文字列データ
	 */
	public static synchronized native void sendGameEvent(int type, int arg1,
			int arg2, int arg3, String str);

	/**
	 * ゲームイベント送信
	 *
	 * @param type
	 *            コード
	 * @param arg1
	 *            引数1
	 * @param arg2
	 *            引数2
	 * @param arg3
	 *            引数3
	 */
	public static void sendGameEvent(int type, int arg1, int arg2, int arg3) {
		// The shorter overloads pass 0 for missing ints and null for the string. All of them reach
		// the native sendGameEvent, which holds the JNILib.class lock like the other static
		// synchronized natives; calcLevel does not take that lock.
		sendGameEvent(type, arg1, arg2, arg3, null);
	}

	/**
	 * ゲームイベント送信
	 *
	 * @param type
	 *            コード
	 * @param arg1
	 *            引数1
	 * @param arg2
	 *            引数2
	 */
	public static void sendGameEvent(int type, int arg1, int arg2) {
		sendGameEvent(type, arg1, arg2, 0, null);
	}

	/**
	 * ゲームイベント送信
	 *
	 * @param type
	 *            コード
	 * @param arg1
	 *            引数1
	 */
	public static void sendGameEvent(int type, int arg1) {
		sendGameEvent(type, arg1, 0, 0, null);
	}

	/**
	 * ゲームイベント送信
	 *
	 * @param type
	 *            コード
	 */
	public static void sendGameEvent(int type) {
		sendGameEvent(type, 0, 0, 0, null);
	}

	/**
	 * アセット読み込み
	 *
	 * @param context
	 *            コンテキスト
	 * @param name
	 *            ファイル名
	 * @return ファイルデータ
	 */
	public static byte[] readAsset(Context context, String name) {
		// Returns null without logging on a missing file, a read error or OutOfMemoryError.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream is = null;
		try {
			is = context.getAssets().open(name);
			byte[] b = new byte[8 * 1024];
			int len;
			while ((len = is.read(b)) >= 0) {
				baos.write(b, 0, len);
			}
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		} catch (OutOfMemoryError er) {
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ignore) {
				}
			}
		}
		return baos.toByteArray();
	}

	/**
	 * データ読み込み
	 *
	 * @param context
	 *            コンテキスト
	 * @param name
	 *            ファイル名
	 * @return ファイルデータ
	 */
	public static byte[] readData(Context context, String name) {
		// Reads from the app's private files directory through openFileInput, with the same null
		// rules as readAsset.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream is = null;
		try {
			is = context.openFileInput(name);
			byte[] b = new byte[8 * 1024];
			int len;
			while ((len = is.read(b)) >= 0) {
				baos.write(b, 0, len);
			}
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		} catch (OutOfMemoryError er) {
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ignore) {
				}
			}
		}
		return baos.toByteArray();
	}

	/**
	 * Native 初期化
	 *
	 * @param jniLib
	 *            JNI通信インスタンス
	 * @return true：成功
	 */
	public static synchronized native boolean setup(JNILib jniLib);

	/**
	 * Native 終了
	 */
	public static synchronized native void shutdown();

	/**
	 * Native リサイズ
	 *
	 * @param surfaceWidth
	 *            幅
	 * @param surfaceHeight
	 *            高さ
	 * @param fontScale
	 *            フォントのスケール
	 */
	public static synchronized native void resize(int surfaceWidth,
			int surfaceHeight, float fontScale);

	/**
	 * Native タッチ
	 *
	 * @param ev
	 *            タッチイベント
	 * @param x
	 *            X座標
	 * @param y
	 *            Y座標
	 * @return true：有効
	 */
	public static synchronized native boolean onTouch(int ev, float x, float y);

	/**
	 * Native バックキー
	 *
	 * @return true：有効
	 */
	public static synchronized native boolean pressBackKey();

	/**
	 * Native 描画
	 */
	public static synchronized native void render();

	/**
	 * 一時停止
	 */
	public static synchronized native void pause();

	/**
	 * 一時停止中チェック
	 *
	 * @return true：停止中
	 */
	public static synchronized native boolean isPausing();

	/**
	 * 再開
	 */
	public static synchronized native void resume();

	/**
	 * debug機能
	 * @param x
	 * @param y
	 */
	public static synchronized native int clickDebug(int x, int y);

	/**
	 * レベル計算式
	 * @param coinNum
	 * @return レベル
	 */
	public static native int calcLevel(int coinNum);
}
