/*
 * Shows a paged window of coin rankings, one page per ranking id from the rankings array that the
 * inflated layout actually contains. The constructor inflates the layout, loads bitmap fonts and
 * fills per-page maps keyed by ranking id; setCoinPlazaClient must be called before show, because
 * show fades the view in and, when the fade ends, asks the client for all three rankings. Each
 * result comes back through onReceivedRankingResult, which fills that page's login-user row and
 * list adapter and wires a "more" footer for paging. One shared KeyLock keeps the arrow, close,
 * profile, "more" and icon taps from overlapping until each action finishes.
 */
package jp.co.cyberagent.coinplaza.mypage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gclue.util.ImageQueue;
import com.gclue.util.font.FntConverter;
import com.gclue.util.font.FntData;
import com.gclue.util.font.FntXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.melvoza.amebasp.common.android.util.NetworkUtil;
import jp.co.cyberagent.common.CommonConstants;
import jp.co.cyberagent.common.CommonUtil;
import jp.co.cyberagent.common.GameEvent;
import jp.co.cyberagent.common.GameEventHandler;
import jp.co.cyberagent.common.R;
import jp.co.cyberagent.common.amebasp.CoinPlazaClient;
import jp.co.cyberagent.common.amebasp.CoinPlazaClient.PiggFace;
import jp.co.cyberagent.common.amebasp.RankData;
import jp.co.cyberagent.common.amebasp.RankListData;
import jp.co.cyberagent.common.amebasp.RankingRequest;
import jp.co.cyberagent.common.amebasp.RankingResult;
import jp.co.cyberagent.common.event.EventWindow;
import jp.co.cyberagent.common.util.AnimationAdapter;
import jp.co.cyberagent.common.util.CustomImageButton;
import jp.co.cyberagent.common.util.CustomImageButton.OnButtonClickListener;
import jp.co.cyberagent.common.util.HttpUtil;
import jp.co.cyberagent.common.util.KeyLock;
import jp.co.cyberagent.common.util.LogUtil;
import jp.co.cyberagent.common.util.SoundManager;
import jp.co.cyberagent.common.util.SoundObject;
import jp.co.cyberagent.common.util.StringUtils;
import jp.co.cyberagent.common.util.TrackerUtil;

/**
 * Acts as its own listener for icon touches, button clicks, page changes and ranking results, so
 * one instance must outlive any request it has started.
 */
public class RankingWindow implements OnTouchListener, OnClickListener, OnButtonClickListener,
		OnScrollListener, PageScrollView.OnPageChangedListener, CoinPlazaClient.RankingListener {
	
	private static final boolean DEBUG = false;
	private static final String TAG = "Common";
	
	private static final String FNT_FILE_DIR = "font";
	
    /**
     * Resource ids of every ranking the app knows; initViews keeps only those with a page in the
     * layout.
     */
    private TypedArray allRankings;
    /**
     * Ranking ids in page order, so page index n shows rankingIdList.get(n) and every per-page map
     * below is keyed by these ids.
     */
    private List<Integer> rankingIdList = new ArrayList<Integer>();
    
    private static final int RANKING_DAILY_COIN = R.id.mypage_ranking_list_daily_coin; 
    private static final int RANKING_DAILY_DELTA = R.id.mypage_ranking_list_daily_delta; 
    private static final int RANKING_TOTAL_COIN = R.id.mypage_ranking_list_total_coin; 
    
    /**
     * One lock shared by the arrows, close, profile and "more" buttons and the icon touches; while
     * any of them holds it, onTouch ignores icon taps.
     */
    private KeyLock lock = new KeyLock();
    
    /**
     * Below this many total entries, a page shows its "now counting" view.
     */
    public static final long MIN_RANKING = 100;
    private static final long MIN_DAILY_RANKING = MIN_RANKING;
    private static final long MIN_DELTA_RANKING = MIN_RANKING;
    private static final long MIN_TOTAL_RANKING = MIN_RANKING;
    
	private CoinPlazaClient client;
	private GameEventHandler eventHandler;
    private Context context;
	private ViewGroup root;
    private LayoutInflater inflater;
    private Handler handler;
    
	/**
	 * Indexed by rank minus one, so rank 1 uses slot 0 and rank 3 uses slot 2.
	 */
	private static final int[] TOP_RANK_RESOURCE_ID = {
		R.drawable.maypage_ranking_rank1st,
		R.drawable.maypage_ranking_rank2nd,
		R.drawable.maypage_ranking_rank3rd,
	};
	/**
	 * Indexed by pigg gender after it is clamped into 0..2; slot 0 holds 0 rather than a drawable.
	 */
	private static final int[] PIGG_BODY_RESOURCE_ID = {
		0,
		R.drawable.mypage_pigg_body_male_0000,
		R.drawable.mypage_pigg_body_female_0000, 
	};
	private static final int[] PIGG_ACCE_RESOURCE_ID = {
		0,
		R.drawable.mypage_pigg_acce_male_0000,
		R.drawable.mypage_pigg_acce_female_0000, 
	};
	/**
	 * Background for the login user's icon, indexed by the same clamped gender.
	 */
	private static final int[] USER_ICON_BG_RESOURCE_ID = {
		R.drawable.mypage_pigg_bg_0000,
		R.drawable.mypage_pigg_bg_user_male,
		R.drawable.mypage_pigg_bg_user_female,
	};
	/**
	 * Indexed by the row's index from getView: 1 to 3 for the top three ranks and 0 for every
	 * lower rank.
	 */
	private static final int[] ICON_BG_RESOURCE_ID = {
		R.drawable.mypage_pigg_bg_0000,
		R.drawable.mypage_pigg_bg_0001,
		R.drawable.mypage_pigg_bg_0002,
		R.drawable.mypage_pigg_bg_0003,
	};
	private static final int[] ICON_FRAME_RESOURCE_ID = {
		0,
		R.drawable.mypage_pigg_frame_0001,
		R.drawable.mypage_pigg_frame_0002,
		R.drawable.mypage_pigg_frame_0003,
	};
	
	/**
	 * Maps each ranking id to its "now counting" threshold; onReceivedRankingResult looks it up
	 * with the request's ranking id.
	 */
	private static final Map<Integer, Long> MIN_RANKING_VALUES;
	static {
		MIN_RANKING_VALUES = new HashMap<Integer, Long>();
		MIN_RANKING_VALUES.put(RANKING_DAILY_COIN, MIN_DAILY_RANKING);
		MIN_RANKING_VALUES.put(RANKING_DAILY_DELTA, MIN_DELTA_RANKING);
		MIN_RANKING_VALUES.put(RANKING_TOTAL_COIN, MIN_TOTAL_RANKING);
	}
	
    /**
     * Bitmap font files read from the assets font folder; the converter is built from them in this
     * order.
     */
    private static final String FNT_FILE[] = {
    	"font_R10_24px_black.fnt",
    	"font_R10_24px_white.fnt",
    	"font_R7_22px_black.fnt",
    	"font_R7_22px_white.fnt",
    };
	private FntConverter fntConverter; 
	private FntData fntDataArray[] = new FntData[FNT_FILE.length];
	
	private View view;
	private PageScrollView mPageScrollView;
	private CustomImageButton leftArrowBtn;
	private CustomImageButton rightArrowBtn;
	private ImageView titleView;
	private PageDot pageDot;
	
	private CustomImageButton closeBtn;
	private View closeBtnArea;

	/**
	 * Each page's root view, used to find its no-data dialog and counting view when results
	 * arrive.
	 */
	private Map<Integer, View> pageViewMap = new HashMap<Integer, View>();
	/**
	 * The login user's row on each page, filled by onDownloadedLoginUserRank and
	 * setLoginUserPiggFace.
	 */
	private Map<Integer, View> loginUserViewMap = new HashMap<Integer, View>();
	private Map<Integer, ListView> listViewMap = new HashMap<Integer, ListView>();
	/**
	 * Adapter per page; a first-page result replaces it and a later page appends to it.
	 */
	private Map<Integer, RankingListAdapter> listAdapterMap = new HashMap<Integer, RankingListAdapter>();
	/**
	 * One footer view per page holding the "more" button; it is inflated once and reused.
	 */
	private Map<Integer, View> footerViewMap = new HashMap<Integer, View>();
	private Map<Integer, CustomImageButton> reloadButtonMap = new HashMap<Integer, CustomImageButton>();
	/**
	 * Pigg register button per page, recorded when the login user's row is filled so onClick can
	 * recognise it.
	 */
	private Map<Integer, CustomImageButton> piggButtonMap = new HashMap<Integer, CustomImageButton>();

	private ProgressDialog progressDialog;
	
	private SoundManager soundManager;
	
	private ProfileWindow profileWindow;
	private EventWindow eventWindow;
	
	/**
	 * The login user's face bitmap, cached once downloaded so later loads of the login-user rows
	 * reuse it instead of fetching again.
	 */
	private Bitmap myPigg;
	private static final int NO_FACE_RESOURCE = R.drawable.mypage_pigg_noimage;
	
    // Windowの状態 
    public static enum State { CLOSED, FADE_IN, OPENING, FADE_OUT };
    
    // 現在のWindowの状態 
    private State state = State.CLOSED;
    
    public static interface OnDismissListener {
    	public abstract void onDismiss();
    }
    public static interface OnShowListener {
    	public abstract void onShow();
    }
    
    private OnDismissListener mOnDismissListener;
    private OnShowListener mOnShowListener;
	
    /**
     * コンストラクタ. 
     * 
     * @param	root	親ビュー	
     * @param	soundManager	効果音の管理	
     */
    public RankingWindow(ViewGroup root, SoundManager soundManager) {
    	this.root = root;
    	this.soundManager = soundManager;
    	
    	// With a null root nothing is inflated and the dialog is never built, so show and the
    	// result handlers cannot run on such an instance.
    	if(root != null) {
    		handler = root.getHandler();
    		context = root.getContext();
    		inflater = (LayoutInflater) root.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		view = inflater.inflate(R.layout.mypage_rankng, null); 
    		
    		DisplayMetrics met = context.getResources().getDisplayMetrics();
    		// Density must be set before initViews and any getView call, since dip2px multiplies
    		// by it.
    		density = met.density;
    		
			AssetManager am = context.getResources().getAssets();
			FntXmlParser fntXmlParser = new FntXmlParser();
			// A font file that fails to open leaves its slot null; the converter is still built
			// from the whole array.
			for( int i=0; i<FNT_FILE.length; i++ ) {
    			try {
    				InputStream is = am.open(FNT_FILE_DIR + "/" + FNT_FILE[i]);
    				fntDataArray[i] = fntXmlParser.parse(is);
    			} catch( IOException ie ) {
    			}
    		}
			fntConverter = new FntConverter(fntDataArray);
			
    		initViews();
    		
    		progressDialog = new ProgressDialog(context);
    		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		progressDialog.setMessage("ランキング取得中...");
    		progressDialog.setCancelable(true);
    	}
    }
    
    // DPIによってピクセルを変換する
    private float density; 
    /**
     * Truncates toward zero: at density 1.5, 65 dip gives 97.5 and returns 97.
     */
    private int dip2px(int dip) {
    	return (int)(dip * density);
    }
    
    private void initViews() {
    	allRankings = context.getResources().obtainTypedArray(R.array.rankings);
    	mPageScrollView = (PageScrollView) findViewById(R.id.mypage_ranking);
    	mPageScrollView.setOnPageChangedListener(this);
    	
    	PageLayout pageLayout = (PageLayout)mPageScrollView.findViewById(R.id.mypage_ranking_layout);
    	// Ranking ids whose view is missing from the page layout are skipped, which keeps page
    	// count, dots and rankingIdList the same length.
    	for(int i = 0; i < allRankings.length(); i++) {
    		int rankingId = allRankings.getResourceId(i, 0);
    		View v = pageLayout.findViewById(rankingId);
    		if(v != null) {
    			rankingIdList.add(rankingId);
    		}
    	}
    	
    	// The close button takes the shared lock when pressed; dismiss and cancel release it.
    	closeBtn = (CustomImageButton) findViewById(R.id.mypage_ranking_btn_close);
    	closeBtn.setOnButtonClickListener(this);
    	closeBtn.setKeyLock(lock);
    	closeBtn.setSoundManager(soundManager);
        closeBtnArea = findViewById(R.id.mypage_ranking_btn_close_area);
        // 閉じるボタンの周辺をタップしても閉じるボタンを押したことにする
        closeBtnArea.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(closeBtn != null) {
					closeBtn.performClick();
				}
			}
		});
        
        PageDot.Builder builder = new PageDot.Builder();
        builder.setRoot((ViewGroup)findViewById(R.id.mypage_ranking_footer_indicator));
        builder.setOffDotImageResourceId(R.drawable.mypage_dot_off);
        builder.setOnDotImageResourceId(R.drawable.mypage_dot_on);
        builder.setSize(rankingIdList.size());
        pageDot = builder.build();
        pageDot.show();

    	// Builds one page per kept ranking id, then records that page's list, login-user row,
    	// reload button and a fresh footer under the id.
    	pageLayout.setPageCount(rankingIdList.size(), 1);
    	for(int i = 0; i < rankingIdList.size(); i++) {
    		int key = rankingIdList.get(i);
    		View pageView = pageLayout.findViewById(key);
    		pageViewMap.put(key, pageView);
    		listViewMap.put(key, (ListView) pageView.findViewById(R.id.mypage_ranking_list));
    		
    		loginUserViewMap.put(key, pageView.findViewById(R.id.mypage_ranking_myrank));
    		
    		CustomImageButton reloadButton = (CustomImageButton) pageView.findViewById(R.id.mypage_btn_reload);
    		reloadButton.setOnButtonClickListener(this);
			reloadButtonMap.put(key, reloadButton);
    		
			footerViewMap.put(key, inflater.inflate(R.layout.mypage_ranking_list_footer, null));
    	}
    	
    	leftArrowBtn = (CustomImageButton)findViewById(R.id.mypage_ranking_footer_left_arrow);
    	leftArrowBtn.setOnButtonClickListener(this);
    	leftArrowBtn.setSoundManager(soundManager);
    	leftArrowBtn.setKeyLock(lock);
    	
    	rightArrowBtn = (CustomImageButton)findViewById(R.id.mypage_ranking_footer_right_arrow);
    	rightArrowBtn.setOnButtonClickListener(this);
    	rightArrowBtn.setSoundManager(soundManager);
    	rightArrowBtn.setKeyLock(lock);
    	
    	titleView = (ImageView)findViewById(R.id.mypage_ranking_title);
    	
    	// Sets the title and arrow state for the first page; it needs at least one kept ranking id
    	// or get(0) throws.
    	onPageChanged(0);
    }
    
    /**
     * 指定したIDに対応するViewを取得. 
     * 
     * @param	id	取得するViewのID
     * @return	指定したIDのView
     */
    public View findViewById(int id) {
    	// Returns null until a view has been inflated, that is, when the constructor got a null
    	// root.
    	return view != null ? view.findViewById(id) : null;
    }
    
    /**
     * CoinPlazaClientを設定. 
     * 
     * @param	client	CoinPlazaClient
     */
    public void setCoinPlazaClient(CoinPlazaClient client) {
    	// This is the only place that registers this window as a ranking listener, so after
    	// dismiss unregisters it the client must be set again before the next show.
    	this.client = client;
    	if(this.client != null) {
    		this.client.addRankingListener(this);
    	}
    }
    
    /**
     * リスナーを登録. 
     * 
     * @param	listener	リスナー
     */
    public void setOnDismissListener(OnDismissListener listener) {
    	mOnDismissListener = listener;
    }
    
    /**
     * Windowが表示された時のリスナーを登録. 
     * 
     * @param listener
     */
    public void setOnShowListener(OnShowListener listener) {
    	mOnShowListener = listener;
    }
    
    /**
     * 表示. 
     */
    public void show() {
    	// The spinner stays up until the first ranking result comes back, since only
    	// onReceivedRankingResult dismisses it.
    	progressDialog.show();
    	setState(State.FADE_IN);
    	view.setVisibility(View.INVISIBLE);
    	// The view is added while invisible and made visible only when the fade ends; ranking
    	// requests start at that point, not before.
    	root.addView(view);
    	Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
    	fadeIn.setInterpolator(new LinearInterpolator());
    	fadeIn.setDuration(400);
		fadeIn.setAnimationListener(new AnimationAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.VISIBLE);
				setState(State.OPENING);
				onLogin();
				if(mOnShowListener != null) {
					mOnShowListener.onShow();
				}
			}
    	});
		view.startAnimation(fadeIn);
    }
    
    /**
     * ウィンドウを閉じる. 
     */
    public void dismiss() {
    	// Stops receiving ranking results before fading out, so a result arriving during the fade
    	// is not applied to a closing window.
    	setState(State.FADE_OUT);
		dispose();
    	Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
    	fadeOut.setInterpolator(new LinearInterpolator());
    	fadeOut.setDuration(400);
		fadeOut.setAnimationListener(new AnimationAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// Runs after the fade: removes the view, frees the close button's lock, then
				// reports CLOSED to the dismiss listener.
				view.setVisibility(View.INVISIBLE);
		    	if( (view != null) && (root != null) ) {
		    		root.removeView(view);
		    	}
				if(closeBtn != null) {
					closeBtn.releaseKeyLock();
				}
				setState(State.CLOSED);
				if(mOnDismissListener != null) {
					mOnDismissListener.onDismiss();
				}
			}
    	});
		view.startAnimation(fadeOut);
    }
    
    /**
     * アニメーションなどを強制終了して即座にウィンドウを閉じる. 
     */
    public void cancel() {
    	if(profileWindow != null) {
    		profileWindow.cancel();
    	}
		if( (view != null) && (root != null) ) {
			root.removeView(view);
		}
		if(closeBtn != null) {
			closeBtn.releaseKeyLock();
		}
		setState(State.CLOSED);
		if(mOnDismissListener != null) {
			mOnDismissListener.onDismiss();
		}
    }
    
    private void dispose() {
    	if(client != null) {
    		client.removeRankingListener(this);
    	}
    }
    
    /**
     * ユーザーがログインした際に処理をキック. 
     */
	public void onLogin() {
		// Called from the end of the fade-in in show; it needs client to have been set.
		startRankingRequest();
	}
    
    // ランキングの情報を取得
    private void startRankingRequest() {
		// Each request carries its page's ranking id, which onReceivedRankingResult uses to route
		// the answer to that page.
		RankingRequest totalCoinRankingRequest = new RankingRequest("総合ランキング", 1, 1, 0, false);
    	RankingRequest dailyCoinRankingRequest = new RankingRequest("当日ランキング", 1, 2, 0, false);
    	RankingRequest dailyDeltaRankingRequest = new RankingRequest("荒稼ぎランキング", 2, 2, 0, false);
    	totalCoinRankingRequest.setRankingId(RANKING_TOTAL_COIN);
    	dailyCoinRankingRequest.setRankingId(RANKING_DAILY_COIN);
    	dailyDeltaRankingRequest.setRankingId(RANKING_DAILY_DELTA);
    	
    	// Asks the client to include pigg face data so each row can show a face image.
    	totalCoinRankingRequest.setNeedPigg(true);
    	dailyCoinRankingRequest.setNeedPigg(true);
    	dailyDeltaRankingRequest.setNeedPigg(true);
    	
    	client.requestRanking(dailyCoinRankingRequest);
    	client.requestRanking(dailyDeltaRankingRequest);
    	client.requestRanking(totalCoinRankingRequest);
    }
    
    private void invalidateViews() {
    	// UIスレッドで処理
    	handler.post(new Runnable() {
    		@Override
			public void run() {
    			Iterator<ListView> itr = listViewMap.values().iterator();
    			while(itr.hasNext()) {
    				ListView listView = itr.next();
    				if(listView != null) {
    					listView.invalidateViews();
    				}
    			}
    		}
    	});
    }
    
    // ログインユーザーのランキング情報を生成
    private void onDownloadedLoginUserRank(int rankingId, RankData rankData) {
    	
    	// Needs a login-user row for rankingId; this comes from the same ids registered in
    	// initViews.
    	View view = loginUserViewMap.get(rankingId);
    	
    	View iconView = view.findViewById(R.id.rank_icon_face);
		// The tag carries the user's id to openEventWindow, which reads it when the icon is
		// tapped.
		iconView.setTag(R.id.icon_melvoza_id, new String(rankData.getMelvozaId()));
		setListener(iconView);
		
		CustomImageButton piggBtn = (CustomImageButton)view.findViewById(R.id.mypage_btn_pigg_regist);
		if(piggBtn != null) {
			piggBtn.setOnButtonClickListener(this);
			piggBtn.setSoundManager(soundManager);
		}
		piggButtonMap.put(rankingId, piggBtn);

		
		ImageView piggNoImageView = (ImageView)iconView.findViewById(R.id.mypage_ranking_text_noimage);
		ImageView piggFaceView = (ImageView)iconView.findViewById(R.id.mypage_ranking_icon_pigg_face);
		ImageView piggBodyView = (ImageView)iconView.findViewById(R.id.mypage_ranking_icon_pigg_body);
		ImageView piggAcceView = (ImageView)iconView.findViewById(R.id.mypage_ranking_icon_pigg_acce);
		// Clears body and accessory first so a row shown again does not keep the previous images
		// when no face is set below.
		piggBodyView.setImageBitmap(null);
    	piggAcceView.setImageBitmap(null);
    	
    	//コイン枚数、ランキング順位の設定
    	String rank = "";
    	String score = "";
    	// Rank and score appear only for a positive score; otherwise both strings stay empty and
    	// the bitmaps show only their suffix, with "-" in the fallback text views. For the delta
    	// ranking a score of 1200 becomes "+1200".
    	if ( (rankData != null) && 
    		 (rankData.getScore() != null) && 
    		 (rankData.getScore() > 0) )	{
    		rank = String.valueOf(rankData.getRank());
    		score = String.valueOf(rankData.getScore());
    		if ( (rankingId == RANKING_DAILY_DELTA) && 
    			 (rankData.getScore() > 0) )	{
    			score = "+" + score;
    		}
    	}else{
    		TextView noMyRankView = (TextView)view.findViewById(R.id.no_myrank);
    		TextView noMyScoreView = (TextView)view.findViewById(R.id.no_myscore);
    		if ( noMyRankView != null ) noMyRankView.setText("-");
    		if ( noMyScoreView != null ) noMyScoreView.setText("-");
    	}
    	// 順位
    	Bitmap numBmp = fntConverter.createBitmapFromAssets(context, FNT_FILE_DIR, 1, rank + "位", 0);
    	ImageView numberView = (ImageView)view.findViewById(R.id.rank_number);
    	numberView.setImageBitmap(numBmp);
    	// スコア
    	Bitmap scoreBmp = fntConverter.createBitmapFromAssets(context, FNT_FILE_DIR, 3, score + "枚", 0);
    	ImageView scoreView = (ImageView)view.findViewById(R.id.rank_score);
    	scoreView.setImageBitmap(scoreBmp);
    	
		TextView nicknameView = (TextView)view.findViewById(R.id.rank_nickname);
		if (rankData.getProfile() != null) {
			nicknameView.setText(StringUtils.omit(rankData.getProfile().getNickname(), 15, "..."));
		}
		
		final PiggFace piggFace = rankData.getPiggFaceDefault();
		final String uri = piggFace.getUri();
		// Uses the cached face when one exists; otherwise downloads it on a worker thread, and
		// with no uri shows the no-image state and the register button.
		if(myPigg != null) {
			// 画像をキャッシュしていたらそれを設定
			piggNoImageView.setVisibility(View.INVISIBLE);
			piggFaceView.setImageBitmap(myPigg);
			if(piggFace.getGender() != -1) {
				// A gender above 2 falls back to slot 0. A gender of -1 leaves body and accessory
				// empty.
				int i = piggFace.getGender() > 2 ? 0 : piggFace.getGender(); 
				piggBodyView.setImageResource(PIGG_BODY_RESOURCE_ID[i]);
				piggAcceView.setImageResource(PIGG_ACCE_RESOURCE_ID[i]);
			}
		} else if(uri != null) {

	    	// 別スレッドで画像を生成
	    	new Thread(new Runnable() {
				@Override
				public void run() {
					LogUtil.d(TAG, "[LoginUserPigg] Start to obtain bytes of pigg image: url=" + uri);
					byte[] bytes = HttpUtil.getBytes(uri);
					Options options = new Options();
					// Decodes at half size in ARGB_4444 to cut the bitmap's memory.
					options.inSampleSize = 2;
					options.inPreferredConfig = Bitmap.Config.ARGB_4444;
					final Bitmap bitmap = bytes != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options) : null;
					
    				// The cache is written from the worker thread, so any later call of this
    				// method reuses the bitmap.
    				myPigg = bitmap;
					
					if(bitmap != null) {
						LogUtil.d(TAG, "[LoginUserPigg] Start to obtain bytes of pigg image: url=" + uri);
						if(piggFaceView != null) {
							LogUtil.w(TAG, "[LoginUserPigg] ImageView not found.");
							// UIスレッドで画像を設定
							piggFaceView.post(new Runnable() {
								@Override
								public void run() {
									piggNoImageView.setVisibility(View.INVISIBLE);
									piggFaceView.setImageBitmap(bitmap);
									// Unlike the cached path, a negative gender also maps to slot
									// 0 here.
									int i = piggFace.getGender() < 0 || piggFace.getGender() > 2 ? 0 : piggFace.getGender(); 
									piggBodyView.setImageResource(PIGG_BODY_RESOURCE_ID[i]);
									piggAcceView.setImageResource(PIGG_ACCE_RESOURCE_ID[i]);
								}
							});
						}
					} else {
						LogUtil.w(TAG, "[LoginUserPigg] Failed to create pigg bitmap.");
					}
				}
	    	}).start();
		} else {
			LogUtil.w(TAG, "[LoginUserPigg] No Pigg image.");
			piggNoImageView.setVisibility(View.VISIBLE);
			piggFaceView.setImageResource(NO_FACE_RESOURCE);
			piggBtn.setVisibility(View.VISIBLE);
		}
		// 背景画像を設定
		ImageView bgView = (ImageView)iconView.findViewById(R.id.mypage_ranking_icon_bg);
		// Any gender outside 0..2 uses the plain background in slot 0.
		int i = 0;
		// Example: gender 2 selects USER_ICON_BG_RESOURCE_ID[2]; gender -1 or 3 selects slot 0.
		if ( piggFace.getGender() < 0 || piggFace.getGender() > 2 ){
			i = 0;
		}else{
			i = piggFace.getGender();
		}
		bgView.setImageResource(USER_ICON_BG_RESOURCE_ID[i]);
    }
    
    /**
     * ランキング情報をDLしたときの処理
     */
	@Override
	public void onReceivedRankingResult(RankingRequest request, RankingResult result) {
		// Results with a null request or result are dropped and leave the spinner showing.
		if ( request == null || result == null) return;
		// Any result closes the spinner, whether it succeeded or failed and whichever page it is
		// for.
		progressDialog.dismiss();
		
		final int rankingId = request.getRankingId();
		// The page is found by the ranking id set on the request, so results for different pages
		// may come in any order.
		View view = pageViewMap.get(rankingId);
		View dialog = view.findViewById(R.id.mypage_dialog_nodata);
		final ListView listView = listViewMap.get(rankingId);
    	if ( !result.isSuccess() ) {
    		// A failed "more" request lets go of the shared lock its button took.
    		((CustomImageButton) footerViewMap.get(rankingId).findViewById(R.id.mypage_ranking_btn_more)).releaseKeyLock();
    		if ( dialog != null ) {
    			// On failure the no-data dialog takes the full height and the list collapses to
    			// height 0; a success below reverses this.
    			dialog.post(new Runnable(){
					@Override
					public void run() {
						dialog.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
						listView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0));
					}
				});
    		}
    	} else {
    		if(dialog != null) {
				dialog.post(new Runnable() {
					@Override
					public void run() {
						dialog.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0));
						listView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
					}
				});
			}
    		
			// ログインユーザーの情報をタブに表示.
			RankData loginUserRank = result.getLoginUserRank();
			// The login user's row is updated only when the result carries that user's rank.
			if ( loginUserRank != null ) onDownloadedLoginUserRank(request.getRankingId(), loginUserRank);

    		RankListData data = result.getData();
    		long offset = data.getOffset();
    		List<RankData> list = data.getList();
    		
    		View footer = footerViewMap.get(rankingId);
    		final CustomImageButton btn = (CustomImageButton) footer.findViewById(R.id.mypage_ranking_btn_more);
    		btn.setSoundManager(soundManager);
    		btn.setKeyLock(lock);
    		// The "more" button joins the shared lock and is released here, so the press that
    		// requested this page is done once its result arrives.
    		btn.releaseKeyLock();
    		
    		final View nowCountingView = view.findViewById(R.id.mypage_ranking_now_counting);
    		
    		int cutRankNum = 0;
    		LogUtil.d(TAG, "rankingId: " + rankingId);
    		// For the delta ranking, rows with a score of zero or less are gathered first and
    		// removed afterwards, so the index loop never runs over a list that is shrinking.
    		// Example: 10 rows with 3 at score 0 leave 7 rows and cutRankNum 3. Rows with a null
    		// score stay.
    		if(rankingId == RANKING_DAILY_DELTA) {
    			List<RankData> notLankList = new ArrayList<RankData>();
    			for(int i=0;i<list.size();i++) {
    				RankData rank = list.get(i);
	    			if(rank.getScore() != null) {
	    				if(rank.getScore() <= 0) {
	    					LogUtil.d(TAG, "[" + rankingId + "] remove rank:" + rank.getMelvozaId() + " - score:" + rank.getScore());
	    					notLankList.add(rank);
	    					cutRankNum++;
	    				}
	    			}
				}
    			Iterator<RankData> itr = notLankList.iterator();
    			while(itr.hasNext()) {
    				RankData rank = itr.next();
	    			list.remove(rank);
				}
        	}
    		
            if(nowCountingView != null) {
				nowCountingView.post(new Runnable() {
					@Override
					public void run() {
						// Example: a total count of 40 is below 100, so the counting view wraps
						// its content; a total of 250 collapses it to height 0.
						nowCountingView.setLayoutParams(new LinearLayout.LayoutParams(
			    				LayoutParams.FILL_PARENT, 
			    				data.getTotalCount() < MIN_RANKING_VALUES.get(request.getRankingId()) ? LayoutParams.WRAP_CONTENT : 0));
					}
				});
            }

            // An offset of zero or less means a first page, so the list gets a new adapter; a
            // later page appends its rows to the adapter already stored for this id.
            if(offset <= 0) {
            	// The footer is added before setAdapter because older ListView versions reject
            	// addFooterView once an adapter is set. A reload takes off the footer it still has.
            	listView.removeFooterView(footer);
            	listView.addFooterView(footer);
            	RankingListAdapter listAdapter = new RankingListAdapter(context, rankingId, list);
            	listView.setAdapter(listAdapter);
            	listView.setDivider(null);
            	listAdapterMap.put(rankingId, listAdapter);
            	
            } else {
            	RankingListAdapter listAdapter = listAdapterMap.get(rankingId);
            	listAdapter.addItem(data.getList());
            	listAdapter.notifyDataSetChanged();
            }
            
            // Asks for a new layout so the list picks up the new rows and the footer change.
            listView.requestLayout();
            
    		// 全てのリストを表示したら次のリクエストは出さない
    		if((data.getList().size() + offset < data.getTotalCount())
    				&& (cutRankNum <= 0)) {
    			btn.setOnButtonClickListener(new OnButtonClickListener() {
    				@Override
    				public void onClick(final CustomImageButton button) {
    	    			// With no network an error animation plays and the button's lock is freed
    	    			// 3500 ms later; otherwise the request built by next(10) is sent and its
    	    			// result frees the lock.
    	    			if(!NetworkUtil.isConnected(context)) {
    						eventHandler.onGameEvent(new GameEvent(GameEvent.EVENT_NETWORK_ERROR_ANIM));
    						handler.postDelayed(new Runnable() {
    							@Override
								public void run() {
    								btn.releaseKeyLock();
    							}
    						}, 3500);
    					} else {
    						progressDialog.show();
    						final RankingRequest nextReq = request.next(10);
    						client.requestRanking(nextReq);
    					}
    				}
    			});
    		} else {
    			listView.removeFooterView(footer);
    		}
		}
	}

	@Override
	public void onReceivedRankingResultAll(int requestId, List<RankingResult> results) {
	}
	
	/**
	 * ランキングのリストを作る.
	 */
	class RankingListAdapter extends BaseAdapter {
	    /**
	     * Holds the list it was given, not a copy, so addItem grows that same list.
	     */
	    private List<RankData> list;
	    private Context context;
	    
	    private final int rankingType;
	    
	    /**
	     * Face bitmaps keyed by image uri, shared by all rows of this adapter.
	     */
	    private ImageQueue imageQueue = new ImageQueue(100);
	    /**
	     * The download thread started for each row view, so a recycled view can stop the thread
	     * that was meant for its previous row.
	     */
	    private Map<View, Thread> threads = new HashMap<View, Thread>();
	    
	    /**
	     * コンストラクタ. 
	     * 
	     * @param	context	コンテキスト
	     * @param	rankingType	ランキングの種類
	     * @param	list	表示するリストのデータ
	     */
	    public RankingListAdapter(final Context context, final int rankingType, final List<RankData> list) {
	        // A null list becomes an empty one, so getCount returns 0 instead of failing.
	        this.list = (list == null) ? new ArrayList<RankData>() : list;
	        this.context = context;
	        this.rankingType = rankingType;
	    }
	    
	    /**
	     * アイテムを追加. 
	     * 
	     * @param	data	追加するデータ
	     */
	    public void addItem(final RankData data) {
	        list.add(data);
	    }

	    /**
	     * アイテムを追加. 
	     * 
	     * @param	lists	追加するデータのリスト
	     */
		public void addItem(final List<RankData> lists) {
			if(lists != null) {
				list.addAll(lists);
			}
		}
	    
	    @Override
	    public int getCount() {
	        return list.size();
	    }

	    @Override
	    public Object getItem(final int position) {
	        return list.get(position);
	    }

	    @Override
	    public long getItemId(final int position) {
	        return position;
	    }

	    @Override
		public View getView(final int position, View convertView, ViewGroup parent) {
	        final RankData data = (RankData) getItem(position);
	        final long rank = data.getRank();
	        // Ranks 1 to 3 keep their own index for the icon background and frame; every lower
	        // rank uses index 0.
	        final int index = rank > 3 ? 0 : (int)rank;
	        
	        // convertViewがない場合のみレイアウトを生成する
	        if (convertView == null) {
	            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = inflater.inflate(R.layout.mypage_ranking_rank, null);
	        }
	        
	        // アイコン
	        final View iconView = convertView.findViewById(R.id.rank_icon_face);
	        ImageView piggNoImageView = (ImageView)iconView.findViewById(R.id.mypage_ranking_text_noimage);
	        ImageView piggFaceView = (ImageView)iconView.findViewById(R.id.mypage_ranking_icon_pigg_face);
	        ImageView piggBodyView = (ImageView)iconView.findViewById(R.id.mypage_ranking_icon_pigg_body);
	        ImageView piggAcceView = (ImageView)iconView.findViewById(R.id.mypage_ranking_icon_pigg_acce);
	        ImageView frameView = (ImageView)iconView.findViewById(R.id.mypage_ranking_icon_frame);
	        ImageView effectView = (ImageView)iconView.findViewById(R.id.mypage_ranking_icon_effect);
	        ImageView coinView = (ImageView)iconView.findViewById(R.id.mypage_ranking_icon_coin);
	        
	        // 画像を非表示設定
	        piggNoImageView.setVisibility(View.VISIBLE);
	        piggFaceView.setImageResource(NO_FACE_RESOURCE);
	        piggBodyView.setImageBitmap(null);
	    	piggAcceView.setImageBitmap(null);
	    	frameView.setImageBitmap(null);
	    	effectView.setImageBitmap(null);
	    	coinView.setImageBitmap(null);
	    	
	    	// タッチリスナーを登録
	        setListener(iconView);
			// openEventWindow reads this tag to know whose stamp list to open.
			iconView.setTag(R.id.icon_melvoza_id, new String(data.getMelvozaId()));
	        
			// リストの背景を設定
			int color = position % 2 == 0 ? Color.parseColor("#FFFFFF") : Color.parseColor("#CCCCCC");
			convertView.setBackgroundColor(color);
	        	
			// プロフィールボタン
			final CustomImageButton profileButton = (CustomImageButton)convertView.findViewById(R.id.mypage_ranking_profile);
			profileButton.setSoundManager(soundManager);
			// The button takes the shared lock; it is released once the profile window shows, or
			// 3500 ms after a network error when an event handler is set.
			profileButton.setKeyLock(lock);
			profileButton.setOnButtonClickListener(new OnButtonClickListener() {
				@Override
				public void onClick(CustomImageButton button) {
					if(!NetworkUtil.isConnected(context)) {
						if(eventHandler != null) {
							eventHandler.onGameEvent(new GameEvent(GameEvent.EVENT_NETWORK_ERROR_ANIM));
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									profileButton.releaseKeyLock();
								}
							}, 3500);
						}
					} else {
						// Replaces the field so pressBackKey and cancel act on the latest profile
						// window.
						profileWindow = new ProfileWindow(root, data.getMelvozaId());
						profileWindow.setOnShowListener(new ProfileWindow.OnShowListener(){
							@Override
							public void onShow() {
								profileButton.releaseKeyLock();
							}
						});
						profileWindow.show();
					}
				}
	        });
			
			// プロフィールを押しやすくする
			final View profileClickArea = convertView.findViewById(R.id.mypage_ranking_profile_area);
			// A wider tap area forwards its click to the profile button, so the lock and sound of
			// the button still apply.
			profileClickArea.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					profileButton.performClick();
				}
			});

			// 順位の画像
			final ImageView numberView = (ImageView)convertView.findViewById(R.id.rank_number);
			
	        // 1位~3位の場合用意している画像を使って表示
	        if (data.getRank() <= 3) {
				// Ranks 1, 2 and 3 map to slots 0, 1 and 2 of the prebuilt images.
				long topIndex = data.getRank() - 1;
				numberView.setImageResource(TOP_RANK_RESOURCE_ID[(int)topIndex]);
			}
	        // 4位以降の場合フォント画像で表示
	        else {
	        	// Ranks from 4 on are drawn as font bitmaps with the rank number and its suffix.
	        	Bitmap numBmp = fntConverter.createBitmapFromAssets(context, FNT_FILE_DIR, 0, String.valueOf(data.getRank()) + "位", 0);
	        	numberView.setImageBitmap(numBmp);
	        }
			
			// スコア
	        String score = String.valueOf(data.getScore()) + "枚";
			// Only positive delta scores get a plus sign; a null score prints as "null" before the
			// suffix.
			if ( (rankingType == RANKING_DAILY_DELTA) && 
				 (data.getScore() != null) && (data.getScore() > 0) )	{
				score = "+" + score;
			}
        	Bitmap scoreBmp = fntConverter.createBitmapFromAssets(context, FNT_FILE_DIR, 2, score, 0);
			final ImageView scoreView = (ImageView)convertView.findViewById(R.id.rank_score);
			scoreView.setImageBitmap(scoreBmp);
	        
			// ニックネーム
			TextView nicknameView = (TextView)convertView.findViewById(R.id.rank_nickname);
			if(data.getProfile() == null) {
				nicknameView.setText("");
			} else {
				nicknameView.setText(StringUtils.omit(data.getProfile().getNickname(), 15, "..."));
			}
			
			// 順位に応じてアイコンの大きさを設定
			if(data.getRank() <= 3) {
				iconView.setLayoutParams(new LinearLayout.LayoutParams(dip2px(65), dip2px(65)));
			} else {
				iconView.setLayoutParams(new LinearLayout.LayoutParams(dip2px(50), dip2px(50)));
			}
			
			// If this view is being rebound, its earlier download is interrupted and renamed
			// "stop"; the worker checks that name so a late image is not put on a row now showing
			// someone else.
			Thread previous = threads.get(convertView);
			if(previous != null) {
				previous.interrupt();
				previous.setName("stop");
				LogUtil.w(TAG, "Thread Canceling... : id=" + previous.getId());
				threads.remove(convertView);
			}
			
			// ピグ画像をキャッシュから、なければ非同期で取得して設定
			final String uri = data.getPiggFaceDefault().getUri();
			final Thread current = previous;
			// A cached bitmap is used only if it has not been recycled; otherwise, with a uri, a
			// download starts.
			Bitmap pigg = imageQueue.get(uri); 
			if((pigg != null) && !pigg.isRecycled()) {
				piggNoImageView.setVisibility(View.INVISIBLE);
				piggFaceView.setImageBitmap(pigg);
				int i = data.getPiggFaceDefault().getGender() < 0 || data.getPiggFaceDefault().getGender() > 2 ? 0 : data.getPiggFaceDefault().getGender(); 
				piggBodyView.setImageResource(PIGG_BODY_RESOURCE_ID[i]);
				piggAcceView.setImageResource(PIGG_ACCE_RESOURCE_ID[i]);
			}else if(uri != null) {
				final Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						byte[] bytes = HttpUtil.getBytes(uri);
						if(bytes != null) {
							// The "stop" name is checked three times: before decoding, before
							// posting, and in the posted runnable on the UI thread, since the view
							// can be rebound at any of these points.
							if (! Thread.currentThread().getName().equals("stop")) {
								Options options = new Options();
								options.inSampleSize = 2;
								options.inPreferredConfig = Bitmap.Config.ARGB_4444;
								final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
								if(bitmap != null) {
									// The decoded face is cached by uri even if the row no longer
									// wants it, so the next row with that uri skips the download.
									imageQueue.put(uri, bitmap);
									if(piggFaceView != null) {
										// スレッドが停止されていたら何もせずに終了
										// 画像が間違ったImageViewに設定されてしまうため、ここで判定している 
										if (Thread.currentThread().getName().equals("stop")) {
											if (current != null) LogUtil.w(TAG, "Thread Interrupted:2: " + current.getId());
											return;
										}
										// UIスレッドで画像を設定
										final Thread runThread = Thread.currentThread(); 
										piggFaceView.post(new Runnable() {
											@Override
											public void run() {
												if (runThread.getName().equals("stop")) {
													if (current != null) LogUtil.w(TAG, "Thread Interrupted:3: " + current.getId());
													return;
												}
												
												piggFaceView.setImageBitmap(bitmap);
												piggNoImageView.setVisibility(View.INVISIBLE);
												int i = data.getPiggFaceDefault().getGender() < 0 || data.getPiggFaceDefault().getGender() > 2 ? 0 : data.getPiggFaceDefault().getGender(); 
												piggBodyView.setImageResource(PIGG_BODY_RESOURCE_ID[i]);
												piggAcceView.setImageResource(PIGG_ACCE_RESOURCE_ID[i]);
											}
										});
									}
								}
							}
						}
					}
		    	});
				// Starts with an empty name so the "stop" checks fail until this view is rebound.
				thread.setName("");
				threads.put(convertView, thread);
				thread.start();
			}
			
			// 背景画像を設定
			ImageView bgView = (ImageView)iconView.findViewById(R.id.mypage_ranking_icon_bg);
			bgView.setImageResource(ICON_BG_RESOURCE_ID[index]);
			
			// 3位までは枠やコインなどを表示
			if(index > 0) {
				frameView.setImageResource(ICON_FRAME_RESOURCE_ID[index]);
				if(pigg != null) {
					effectView.setImageResource(R.drawable.mypage_pigg_effect_kira);
				}
				coinView.setImageResource(R.drawable.mypage_pigg_bg_coin);
			}

	        return convertView;
	    }
	}

	@Override
	public void onClick(CustomImageButton btn) {
		// Buttons are matched by identity: arrows page the scroll view, close dismisses, then pigg
		// and reload buttons are looked up in their per-page maps.
		if(btn == leftArrowBtn) {
			mPageScrollView.scrollLeftPage();
			return;
		}
		else if(btn == rightArrowBtn) {
			mPageScrollView.scrollRightPage();
			return;
		}
		else if(btn == closeBtn) {
			dismiss();
			return;
		}
		
		Iterator<CustomImageButton> itr = piggButtonMap.values().iterator();
		while(itr.hasNext()) {
			CustomImageButton piggButton = itr.next();
			if(btn == piggButton) {
				if(eventHandler != null) {
					eventHandler.onGameEvent(new GameEvent(GameEvent.EVENT_CREATE_PIG_FROM_RANKING));
				}
				return;
			}
		}
		
		itr = reloadButtonMap.values().iterator();
		while(itr.hasNext()) {
			CustomImageButton reloadButton = itr.next();
			if(btn == reloadButton) {
				if(progressDialog != null) {
					progressDialog.show();
				}
				// A reload from any page asks again for all three rankings, not just the page it
				// was pressed on.
				startRankingRequest();
				return;
			}
		}
	}
	
	@Override
	public void onPageChanged(int page) {
		// The page index is used directly on rankingIdList, so it must be below the page count set
		// in initViews.
		int id = rankingIdList.get(page);
		String title = "";
		if(id == RANKING_TOTAL_COIN) {
			title = "総合ランキング";
		} else if(id == RANKING_DAILY_COIN) {
			Date nowDate = new Date(CommonUtil.getTime(context));
			// Date.getMonth counts months from 0, so 1 is added for the title.
			int month = nowDate.getMonth() + 1;
			int day = nowDate.getDate();
			String date = String.valueOf(month) + "/" + String.valueOf(day);
			title = date + "ランキング";
		} else if(id == RANKING_DAILY_DELTA) {
			title = "荒稼ぎランキング";
		}
		
		Bitmap titleBmp = fntConverter.createBitmapFromAssets(context, FNT_FILE_DIR, 1, title, 0);
		titleView.setImageBitmap(titleBmp);
		
		if(mPageScrollView.hasLeftPage()) {
			leftArrowBtn.enable();
		} else {
			leftArrowBtn.disable();
		}
		if(mPageScrollView.hasRightPage()) {
			rightArrowBtn.enable();
		} else {
			rightArrowBtn.disable();
		}
		// Both arrow locks are released because the page change finishes the scroll that the arrow
		// press started.
		leftArrowBtn.releaseKeyLock();
		rightArrowBtn.releaseKeyLock();
		
		pageDot.setPage(page);
	}
	
	public boolean pressBackKey() {
		boolean b = false;
		
		// The back key goes first to an open profile window, then to an event window, and closes
		// this window only when it is fully open; returns whether it was handled.
		if(profileWindow != null && profileWindow.pressBackKey()) {
			b = true;
		} 
		else if(eventWindow != null && eventWindow.pressBackKey()) {
			b = true;
		} 
		else  if(isOpening()) {
			b = true;
			dismiss();
		}
		
		return b;
	}
	
	/** 
	 * タップイベント処理. 
	 * 
	 * @param	event	イベント情報
	 * @return	true: 処理を実行、false:  処理は実行していない 
	 */
    public boolean onTouchEvent(final MotionEvent event) {
    	
    	// Touches go to the profile window, then to the event window, then to this view, stopping
    	// at the first one that handles them.
    	boolean b = false;
    	
    	// 各ウィンドウ
    	if ( !b && profileWindow != null && profileWindow.isOpening() ) {
    		b = profileWindow.onTouchEvent(event);
    	}
    	if ( !b && eventWindow != null && eventWindow.isOpened() ) {
    		b = eventWindow.onTouchEvent(event);
    	}
    	
    	if( !b && view != null ) {
    		b = view.dispatchTouchEvent(event);
    	}
    	
		return b;
    }
	
	@Override
	public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItems, int total) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	/**
	 * 効果音を有効化. 
	 * 
	 * @param	soundManager
	 */
	public void setSoundManager(SoundManager soundManager) {
		this.soundManager = soundManager;
	}
	
	public SoundManager getSoundManager() {
		return soundManager;
	}
	
	// ビューにリスナーを登録する 
	private void setListener(final View view) {
		view.setOnTouchListener(this);
	}
	
	public boolean isOpening() {
		return getState() == State.OPENING;
	}
	
	private void setState(final State state) {
		this.state = state;
	}
	
	/**
	 * 現在の状態を取得
	 * 
	 * @return 状態
	 */
	public State getState() {
		return state;
	}
	
	public void setEventHandler(GameEventHandler eventHandler) {
		this.eventHandler = eventHandler;
	}
	
	public GameEventHandler getEventHandler() {
		return eventHandler;
	}
	
	/**
	 * Posted to the handler, so it may be called from any thread. Every login-user row gets the
	 * new face, gender-based images and background, and loses the register button; the myPigg
	 * cache is left as it is.
	 */
	public void setLoginUserPiggFace(final PiggFace piggFace) {
		
		// UIスレッドで処理
		handler.post(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = piggFace.getBitmap();
				
				if(bitmap != null) {
				
					Iterator<View> itr = loginUserViewMap.values().iterator();
					while(itr.hasNext()) {
						View view = itr.next();
						
						View iconView = view.findViewById(R.id.rank_icon_face);
						ImageView piggNoImageView = (ImageView)iconView.findViewById(R.id.mypage_ranking_text_noimage);
						ImageView piggFaceView = (ImageView)iconView.findViewById(R.id.mypage_ranking_icon_pigg_face);
						ImageView piggBodyView = (ImageView)iconView.findViewById(R.id.mypage_ranking_icon_pigg_body);
						ImageView piggAcceView = (ImageView)iconView.findViewById(R.id.mypage_ranking_icon_pigg_acce);
						ImageView bgView = (ImageView)iconView.findViewById(R.id.mypage_ranking_icon_bg);
						CustomImageButton piggBtn = (CustomImageButton)view.findViewById(R.id.mypage_btn_pigg_regist);
						
						piggFaceView.setImageBitmap(bitmap);
						int i = 0;
						if ( piggFace.getGender() < 0 || piggFace.getGender() > 2 ){
							i = 0;
						}else{
							i = piggFace.getGender();
						}
						piggBodyView.setImageResource(PIGG_BODY_RESOURCE_ID[i]);
						piggAcceView.setImageResource(PIGG_ACCE_RESOURCE_ID[i]);
						bgView.setImageResource(USER_ICON_BG_RESOURCE_ID[i]);
						piggNoImageView.setVisibility(View.INVISIBLE);
						piggBtn.setVisibility(View.INVISIBLE);
						
					}
				}
			}
		});
	}
	
	/* (非 Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(final View v) {
	}
	
	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		boolean b = false;
		// While the shared lock is held, taps on icons are ignored and not consumed.
		if( (lock != null) && lock.isLocked() ) {
			return b;
		}
		
		int viewId = v.getId();
		switch(event.getAction()) {
			// ボタン押下
            case MotionEvent.ACTION_DOWN :
            	// Only a press on the face icon or its face image opens the stamp list; the event
            	// is consumed so the press does not also reach other listeners.
            	if(viewId == R.id.rank_icon_face ||
            		viewId == R.id.mypage_ranking_icon_pigg_face) {
            		openEventWindow(v);
            		b = true;
            	}
            	break;
            default :
            	break;
		}
		
		return b;
	}
	
	// スタンプ帳を開く
	private void openEventWindow(final View v) {
		if(lock != null) {
			// The lock is tied to this view and held until the event window is dismissed, or 3500
			// ms after a network error when an event handler is set.
			lock.lock(v);
		}
		
		float w = v.getWidth();
		float h = v.getHeight();
		// ScaleAnimation here grows from the top-left corner, so the icon is shifted back by half
		// the growth to stay centred. Example: a 100 px wide icon scales to 110 px and moves -5
		// px.
		Animation trans1 = new TranslateAnimation(0.0f, (1.0f - 1.1f) * w / 2, 0.0f, (1.0f - 1.1f) * h / 2);
		Animation scale1 = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f);
		
		final AnimationSet largerAnim = new AnimationSet(false);
		largerAnim.addAnimation(trans1);
		largerAnim.addAnimation(scale1);
		largerAnim.setDuration(200);
		
		Animation trans2 = new TranslateAnimation((1.0f - 1.1f) * w / 2, 0.0f, (1.0f - 1.1f) * h / 2, 0.0f);
		Animation scale2 = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f);
		final AnimationSet smallerAnim = new AnimationSet(false);
		smallerAnim.addAnimation(trans2);
		smallerAnim.addAnimation(scale2);
		smallerAnim.setDuration(200);
		
		// After the shrink ends, either the error animation plays or the event window opens for
		// the id in the tag.
		smallerAnim.setAnimationListener(new AnimationAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				if(!NetworkUtil.isConnected(context)) {
					if(eventHandler != null) {
						eventHandler.onGameEvent(new GameEvent(GameEvent.EVENT_NETWORK_ERROR_ANIM));
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if(lock != null) {
									lock.unlock(v);
								}
							}
						}, 3500);
					}
				} else {
					String melvozaId = String.valueOf(v.getTag(R.id.icon_melvoza_id));
					eventWindow = new EventWindow(root, melvozaId, soundManager);
					eventWindow.setOnDismissListener(new EventWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							eventWindow = null;
							if(lock != null) {
								lock.unlock(v);
							}
						}
					});
					eventWindow.show(EventWindow.Type.STAMP_LIST);
					TrackerUtil.trackPageView(CommonConstants.ANALYTICS_STAMP_TAG);
				}
			}
    	});
		// The tap sound plays between growing and shrinking, and the shrink then starts on the
		// same view.
		largerAnim.setAnimationListener(new AnimationAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				if(soundManager != null) {
			    	SoundObject obj = soundManager.get("tap");
			    	if(obj != null) {
			    		obj.play();
			    		soundManager.playAll();
			    	}
				}
				v.startAnimation(smallerAnim);
			}
    	});

		v.startAnimation(largerAnim);
	}
}
