/*
 * Wraps an integer event code passed to GameEventHandler.onGameEvent, and lists the known codes as
 * constants. Receivers tell events apart only by the number that getType returns. The type can
 * still be changed through setType after construction.
 */
package jp.co.cyberagent.common;

public class GameEvent {
	/**
	 * The codes do not follow declaration order and leave gaps, but every constant here has a
	 * distinct value. A new event needs a number not already in use, or receivers could not tell
	 * the two apart.
	 */
	public final static int EVENT_BINGO = 1;
	public final static int EVENT_BUY_ITEM = 9;
	public final static int EVENT_BUY_ITEM_END = 10;
	public final static int EVENT_ADD_COIN = 18;
	public final static int EVENT_SAVE_DATA = 11;
	public final static int EVENT_SAVE_DATA_END = 12;
	public final static int EVENT_FINALIZE_GAME = 13;
	public final static int EVENT_USE_ITEM = 14;
	public final static int EVENT_FINISHED_LOAD = 17;
	public final static int EVENT_FINISHED_TWEET = 15;
	public final static int EVENT_CANCELED_TWEET = 23;
	public final static int EVENT_CANCELED_FINALIZE_GAME = 16;
	public final static int EVENT_WIN_STREAK = 20;
	public final static int EVENT_LEVELUP = 19;
	public final static int EVENT_LOGIN = 25;
	public final static int EVENT_CREATE_PIG = 70;
	public final static int EVENT_CREATE_PIG_FROM_RANKING = 71;
	public final static int EVENT_CREATE_ACCOUNT = 75;

	public final static int EVENT_ADD_ITEM = 76;
	public final static int EVENT_GET_TRIAL_FLAG = 77;

	public final static int EVENT_GET_NETWORK_STATUS = 29;
	public final static int EVENT_GET_AMEGOLD = 24;
    public final static int EVENT_BUY_AMEGOLD = 28;
	public final static int EVENT_LOGIN_SUCCESS = 26;
	public final static int EVENT_LOGIN_ERROR = 27;

	public final static int EVENT_NETWORK_ERROR_ANIM = 30;

	public final static int EVENT_FACE_IMAGE = 31;
	public final static int EVENT_END_PAUSE = 32;
	
	public final static int EVENT_PAUSE_MODE = 80;
	/**
	 * The tracker and point codes sit in the 900s, apart from the two-digit codes the other events
	 * use.
	 */
	public final static int EVENT_GOOGLE_TRACKER = 999;

	public final static int EVENT_PATRIOT_USE_POINT = 901;
	public final static int EVENT_PATRIOT_GET_POINT = 900;

	public final static int EVENT_DELETE_PIGG_TEXTURE = 81;
	public final static int EVENT_CURRENT_EVENT_COUNT = 82;


	
	public final static int EVENT_GET_ITEM_COUNT = 8;
	public final static int EVENT_INIT = 22;
	public final static int EVENT_GET_LOGIN_FLAG = 21;
    public final static int EVENT_FIRST_LAUNCH_COIN = 54;
    public final static int EVENT_FINISHED_NICKNAME = 53;
    public final static int EVENT_CURRENT_COIN = 52;
    public final static int EVENT_FINISHED_PROFILE = 50;
    public final static int EVENT_FINISHED_PIGG = 51;
	public final static int EVENT_REFRESH_PIGG = 92;
	public final static int EVENT_OPEN_EVENT_WINDOW = 94;
	public final static int EVENT_OPEN_STUFF_BLOG = 93;
	public final static int EVENT_OPEN_TWITTER_AUTH = 91;
	public final static int EVENT_OPEN_APPLICATION_INFO = 90;
    public static final int EVENT_FIRST_LOGIN_COIN = 60;
    public static final int EVENT_PIGG_FLAG = 62;


    public final static int EVENT_RANKING_REFRESH = 40;
    public final static int EVENT_SHOW_RANKING_WINDOW = 41;
    public final static int EVENT_FINISHED_SHOW_RANKING_WINDOW = 42;
    public final static int EVENT_BROWSE = 95;
    public final static int EVENT_REWARD_AMEGOLD = 96;

    /**
     * The type is not checked against the constants, so any int is accepted, including one with no
     * matching constant.
     */
    private int type;
    
    /**
     * Assigns the type through setType, so construction and later changes store the value the same
     * way.
     */
    public GameEvent(int type){
    	setType(type);
    }
    
    public void setType(int type){
    	this.type = type;
    }
    
    public int getType(){
    	return this.type;
    }
}
