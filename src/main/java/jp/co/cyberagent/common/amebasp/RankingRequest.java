/*
 * Describes one ranking fetch: which ranking it is (name, type, period, and separate request and
 * ranking IDs), whether it is limited to friends, whether face data is needed, and the page window
 * given by offset and limit. It is mutable, so one object can be moved forward page by page with
 * next.
 */
package jp.co.cyberagent.common.amebasp;

public class RankingRequest {
	/**
	 * Page size in use until setLimit or next changes it.
	 */
	public final static int LIMIT_DEFAULT = 10;
	
	// ランキング取得に使う
	private int requestId; // ID
	private String name; // ランキング名
	private int type; // ランキングタイプ
	private int period; // 期間
	private long offset; // オフセット
	private boolean isAmongFriend; // フレンド内ランキングか

	/**
	 * Separate from requestId; it is only set through setRankingId and stays 0 otherwise.
	 */
	private int rankingId;
	private int limit = LIMIT_DEFAULT; // 取得件数

	private boolean neededPigg = false; // ピグ情報が必要か

	// リクエストID指定
	public RankingRequest(int id, String name, int type, int period, long offset, boolean isAmongFriend) {
		requestId = id;
		this.name = name;
		this.type = type;
		this.period = period;
		this.offset = offset;
		this.isAmongFriend = isAmongFriend;
	}

	// ランキング名
	public RankingRequest(String name, int type, int period, long offset, boolean isAmongFriend) {
		this.name = name;
		this.type = type;
		this.period = period;
		this.offset = offset;
		this.isAmongFriend = isAmongFriend;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}
	
	/**
	 * 次のオフセットを取得
	 * <p>現在のlimit数だけオフセットを加算し、limitを指定した値にする
	 * <p>現在のlimitが0だとオフセットが加算されないので注意する
	 * @param limit 1ページに表示する件数
	 */
	public RankingRequest next(int limit) {
		// The offset moves forward by the old limit before the new limit is stored. For example,
		// offset 0 and limit 10 with next(20) give offset 10 and limit 20; a second next(20) gives
		// offset 30.
		offset = offset + this.limit;
		this.limit = limit;
		return this;
	}
	
	public boolean isAmongFriend() {
		return isAmongFriend;
	}

	public void setAmongFriend(boolean isAmongFriend) {
		this.isAmongFriend = isAmongFriend;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setId(int id) {
		this.requestId = id;
	}

	public int getId() {
		return requestId;
	}

	public void setNeedPigg(boolean isNeeded) {
		this.neededPigg = isNeeded;
	}

	public boolean isNeededPigg() {
		return neededPigg;
	}

	public void setRankingId(int rankingId) {
		this.rankingId = rankingId;
	}

	public int getRankingId() {
		return rankingId;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public int getLimit() {
		return limit;
	}

}
