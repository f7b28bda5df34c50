/*
 * Declares an activity with no members of its own, inheriting all behavior from CoinPlazaActivity.
 */
package jp.co.cyberagent.coinplaza.coinpusher;

import jp.co.cyberagent.coinplaza.coinplaza.CoinPlazaActivity;

public class CoinPusherTitle extends CoinPlazaActivity{
}
