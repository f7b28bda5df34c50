/*
 * Coin-priced shop item whose price is either fixed or scaled from a price the caller passes in,
 * then clamped between a floor and a ceiling. The second constructor sets both bounds to one price
 * and leaves value at zero, so that item always costs that price.
 */
package jp.co.cyberagent.common.shop;

public class CoinCheatItem extends CheatItem {
	private static final long serialVersionUID = 6805857858160158075L;
	private int max;
	private int min;
	private float value;

	public CoinCheatItem(String type, int game, int min, int max, float value,
			int iconResourceId, int focusedIconResourceId, int descResourceId) {
		this.type = type;

		this.game = game;
		this.max = max;
		this.min = min;
		this.money = MONEY_COIN;
		this.value = value;
		this.iconResourceId = iconResourceId;
		this.focusedIconResourceId = focusedIconResourceId;
		this.descResourceId = descResourceId;
	}

	public CoinCheatItem(String type, int game, int price, int ratio) {
		this.type = type;

		this.game = game;
		this.max = price;
		this.min = price;
		this.money = MONEY_COIN;
		this.ratio = ratio;
	}

	@Override
	public int getOriginalPrice() {
		return min;
	}

	@Override
	public int getCurrentPrice(int currentPrice) {
		int price;
		// Example: currentPrice 1000, value 0.1, min 50, max 80 gives 100, which is clamped down
		// to 80. A value of zero or below skips scaling and returns min.
		if (value > 0) {
			// currentPriceを基準に価格を振る
			price = (int) (currentPrice * value);
			if (price > max) {
				price = max;
			} else if (price < min) {
				price = min;
			}
		} else {
			price = min;
		}
		return price;
	}

}
