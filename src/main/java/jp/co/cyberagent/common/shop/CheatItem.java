/*
 * Base class for a cheat item the player holds. Public fields give its type code, game, currency
 * and resource IDs, and subclasses supply pricing through getCurrentPrice and getOriginalPrice.
 * Type codes map to display names through an unmodifiable static table, and to numbers and short
 * strings through two if-chains that cover only the six types other than the cards.
 */
package jp.co.cyberagent.common.shop;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.co.cyberagent.common.CommonConstants;

/**
 * 所持チートアイテム情報を表す抽象クラス
 */
public abstract class CheatItem implements CommonConstants, Serializable {

	private static final long serialVersionUID = 5729498878390635123L;

	/** チートアイテムタイプ:磁石 */
	public static final String TYPE_MAGNET_MAGIC      = "COIN_1";

	/** チートアイテムタイプ:天使マジック */
	public static final String TYPE_ANGEL_MAGIC       = "COIN_2";

	/** チートアイテムタイプ：チャンスホール拡大 */
	public static final String TYPE_EXPAND_CHANCE_HOLE    = "AMEGOLD_1";
	
	/** チートアイテムタイプ：左右の壁 */
	public static final String TYPE_LEFT_AND_RIGHT_WALL        = "AMEGOLD_2";

	/** チートアイテムタイプ：２倍スロット */
	public static final String TYPE_DOUBLE_SLOT_CARD  = "COIN_3";

	/** チートアイテムタイプ：プッシャー長くなーれ */
	public static final String TYPE_EXTEND_PUSHER = "AMEGOLD_3";
	
	/** チートアイテムタイプ：絵柄カード（アメゴールド用）*/
	public static final String TYPE_PIC_CARD_AMEGOLD  = "PIC_CARD_AMEGOLD";

	/** チートアイテムタイプ：絵柄カード（コイン用）*/
	public static final String TYPE_PIC_CARD_COIN  = "PIC_CARD_COIN";

	/** チートアイテムタイプ：エースカード（アメゴールド用）*/
	public static final String TYPE_ACE_CARD_AMEGOLD  = "ACE_CARD_AMEGOLD";

	/** チートアイテムタイプ：エースカード（コイン用）*/
	public static final String TYPE_ACE_CARD_COIN  = "ACE_CARD_COIN";

	/** ゲーム種別:コインプッシャー */
	public static final int GAME_COINPUSHER  = 1;

	/** ゲーム種別:ブラックジャック */
	public static final int GAME_BLACKJACK  = 2;

	/** 通貨:コイン */
	public static final int MONEY_COIN = 1;

	/** 通貨:アメゴールド */
	public static final int MONEY_AMEGOLD   = 2;
	
	/** アイテム種別 */
	public String type;

	/** ゲーム種別 */
	public int    game;

	/** 購入時の通貨種別 */
	public int    money;
	
    /**アイテム名*/
    private static final Map<String,String> ITEM_NAMES;

    /** アイテム説明文*/
    public int descResourceId;

	/** アイテムアイコンリソースID */
	public int iconResourceId;

	/** アイテムアイコンフォーカスリソースID */
	public int focusedIconResourceId;
	
	/** 割合 */
	public int ratio;

    static {
        // The names cover all ten type constants, including the four card types.
        Map<String,String> tmpMap = new HashMap<String,String>();
        tmpMap.put(TYPE_ANGEL_MAGIC,    "天使マジック");
        tmpMap.put(TYPE_DOUBLE_SLOT_CARD,    "2×スロット");
        tmpMap.put(TYPE_EXPAND_CHANCE_HOLE,    "チャンスホールの口が広がる");
        tmpMap.put(TYPE_EXTEND_PUSHER,    "プッシャーが長くなる");
        tmpMap.put(TYPE_LEFT_AND_RIGHT_WALL,  "左右に壁出現");
        tmpMap.put(TYPE_MAGNET_MAGIC,    "磁石マジック");
        tmpMap.put(TYPE_PIC_CARD_COIN,    "絵柄カード（コイン用）");
        tmpMap.put(TYPE_PIC_CARD_AMEGOLD,    "絵柄カード（アメゴールド用）");
        tmpMap.put(TYPE_ACE_CARD_COIN,    "エースカード（コイン用）");
        tmpMap.put(TYPE_ACE_CARD_AMEGOLD,    "エースカード（アメゴールド用）");
        // Made read-only after filling, so the table cannot change after the class loads.
        ITEM_NAMES = Collections.unmodifiableMap(tmpMap);
    }

	/**
	 * Maps the six types other than the cards to 1 through 6; for example, "AMEGOLD_2" (left and
	 * right wall) gives 5. Card types and unknown codes give -1, and a null type throws
	 * NullPointerException.
	 */
	public int getTypeNumber() {
		int typeNumber = -1;

		if (type.equals(TYPE_DOUBLE_SLOT_CARD)) {
			typeNumber = 3;
		} else if (type.equals(TYPE_MAGNET_MAGIC)) {
			typeNumber = 1;
		} else if (type.equals(TYPE_ANGEL_MAGIC)) {
			typeNumber = 2;
		} else if (type.equals(TYPE_EXPAND_CHANCE_HOLE)) {
			typeNumber = 4;
		} else if (type.equals(TYPE_LEFT_AND_RIGHT_WALL)) {
			typeNumber = 5;
		} else if (type.equals(TYPE_EXTEND_PUSHER)) {
			typeNumber = 6;
		}
		return typeNumber;
	}
	
	/**
	 * Covers the same six types as getTypeNumber; for example, "AMEGOLD_2" gives "wall", and every
	 * other type gives an empty string.
	 */
	public String getTypeString() {
		String typeStr = "";

		if (type.equals(TYPE_DOUBLE_SLOT_CARD)) {
			typeStr = "2xslot";
		} else if (type.equals(TYPE_MAGNET_MAGIC)) {
			typeStr = "magnet";
		} else if (type.equals(TYPE_ANGEL_MAGIC)) {
			typeStr = "angel";
		} else if (type.equals(TYPE_EXPAND_CHANCE_HOLE)) {
			typeStr = "hole";
		} else if (type.equals(TYPE_LEFT_AND_RIGHT_WALL)) {
			typeStr = "wall";
		} else if (type.equals(TYPE_EXTEND_PUSHER)) {
			typeStr = "pusher";
		}

		return typeStr;
	}

	/**
	 * 現在のアイテムの価格を取得する。
	 * 
	 * @param coins 保持しているコイン数
	 * @return 現在のアイテムの値段
	 */
	public abstract int getCurrentPrice(int coins);

	/**
	 * アイテムの基本値段を取得する
	 * 
	 * @return アイテムの基本値段
	 */
	public abstract int getOriginalPrice();

	/**
	 * toString returns the stored string and not the enum name; for example, TYPE_BLACKJACK_1
	 * prints "TRIAL_TYPE_BLACKJACK_1".
	 */
	public enum Trial{
		TYPE_BLACKJACK_1("TRIAL_TYPE_BLACKJACK_1");
		private String name;
		Trial(String name){
			this.name=name;
		}
		@Override
		public String toString(){
			return name;
		}
	}

    /**
     * Returns null for a type missing from ITEM_NAMES, and also for a null type, since the backing
     * HashMap accepts null keys.
     */
    public String getItemName() {
        return ITEM_NAMES.get(type);
    }



}
