package jp.co.cyberagent.common.shop;

/**
 * アメゴールドで購入可能なチートアイテム情報
 */
public class AmeGoldCheatItem extends CheatItem {

	private static final long serialVersionUID = -6526952967701819604L;
	
	/** 購入時の値段 */
	private int price;

	/** インセン数 */
	public int insen;


	/**
	 * 
	 * 
	 * @param type タイプ
	 * @param game ゲームの種類
	 * @param price 値段
	 * @param insen インセン数
	 * @param iconResourceId アイコン画像リソースID
	 * @param focusedIconResourceId    アイコン画像フォーカスリソースID
	 * @param descResourceId 説明文リソースID
	 */

	public AmeGoldCheatItem(String type, int game, int price, int insen, int iconResourceId,
			int focusedIconResourceId, int descResourceId) {
		this.type     = type;
		this.game     = game;
		this.money    = MONEY_AMEGOLD;
		this.price    = price;
		this.insen   = insen;
		this.iconResourceId = iconResourceId;
		this.focusedIconResourceId = focusedIconResourceId;
		this.descResourceId = descResourceId;
		

	}



	/**
	 * 
	 * 
	 * @param type タイプ
	 * @param game ゲームの種類
	 * @param price 値段
	 * @param insen インセン数
	 * @param ratio 割合
	 */
	public AmeGoldCheatItem(String type, int game, int price, int insen, int ratio) {
		this.type     = type;
		this.game     = game;
		this.money    = MONEY_AMEGOLD;
		this.price    = price;
		this.insen    = insen;
		this.ratio    = ratio;
	}




	/**
	 * 現在の価格を取得する。保持コイン数に関わらず固定の値段を返す。
	 * 
	 * @param coins 保持しているコイン数
	 * @return 値段
	 */
	@Override
	public int getCurrentPrice(int coins) {
		return price;
	}

	/**
	 * 基本値段を取得する
	 * 
	 * @return 基本値段
	 */
	@Override
	public int getOriginalPrice() {
		return price;
	}





}
