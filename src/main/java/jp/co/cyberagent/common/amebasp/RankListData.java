/*
 * Holds one page of ranking entries along with the total number of participants, the page's
 * offset, and an optional type and name. Each constructor takes more of these values; the rest
 * stay zero or null until set.
 */
package jp.co.cyberagent.common.amebasp;

import java.util.List;

public class RankListData {

	private long totalCount; // ランキング参加者の合計数
	private List<RankData> list; // ランキング
	private long offset; // ランキングのオフセット値
	private int type; // ランキングの種別
	private String name; // ランキング名

	// ランキングリスト
	public RankListData(long totalCount, List<RankData> list) {
		this.totalCount = totalCount;
		this.list = list;
	}
	
	// ランキングリスト
	public RankListData(long totalCount, long offset, List<RankData> list) {
		this.totalCount = totalCount;
		this.list = list;
		this.offset = offset;
	}

	// ランキングリスト
	public RankListData(int type, long totalCount, long offset, List<RankData> list) {
		this.type = type;
		this.totalCount = totalCount;
		this.list = list;
		this.offset = offset;
	}
	
	// ランキングリスト
	public RankListData(String name, int type, long totalCount, long offset, List<RankData> list) {
		this.name = name;
		this.type = type;
		this.totalCount = totalCount;
		this.list = list;
		this.offset = offset;
	}

	public long getTotalCount() {
		return totalCount;
	}

	public List<RankData> getList() {
		return list;
	}
	
	public void setList(List<RankData> list) {
		this.list = list;
	}

	public long getOffset() {
		return offset;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Returns true at the first entry whose score is present and at most zero, skipping null
	 * scores; a null or empty list gives false. For scores 120, null, 0, the third entry makes it
	 * return true.
	 */
	public boolean containsLowScore() {
		// ランキングにスコア0以下が含まれているかチェック
		if (list != null) {
			for (int i=0; i<list.size(); i++) {
				if (list.get(i).getScore() != null && list.get(i).getScore() <= 0) {
					return true;
				}
			}
		}
		return false;
	}
	
}
