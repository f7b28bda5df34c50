/*
 * Tracks one ranking fetch, named by ID and name, from waiting to finished; storing either data or
 * an error marks it finished. It also carries the logged-in user's own rank entry.
 */
package jp.co.cyberagent.common.amebasp;

public class RankingResult {
	private final static int WAITING = 0;
	private final static int FINISHED = 1;
	
	private CoinPlazaClient.SPError error;
	private RankListData data;
	
	private int id;
	private String name;
	private int status;
	
	private RankData loginUserRank;
	
	/**
	 * Leaves status at 0, which is WAITING.
	 */
	public RankingResult() {}
	
	public RankingResult(int id, String name) {
		this.id = id;
		this.name = name;
		this.status = WAITING;
	}
	
	public void setError(CoinPlazaClient.SPError error) {
		finish();
		this.error = error;
	}
	
	public CoinPlazaClient.SPError getError() {
		return error;
	}
	
	public void setData(RankListData data) {
		finish();
		this.data = data;
	}

	public RankListData getData() {
		return data;
	}
	
	/**
	 * Checks data, not error, so a result holding both still counts as success.
	 */
	public boolean isSuccess() {
		return data != null && isFinished();
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public int getId() {
		return id;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void finish() {
		status = FINISHED;
	}
	
	public boolean isWaiting() {
		return status == WAITING;
	}
	
	public boolean isFinished() {
		return status == FINISHED;
	}
	
	public void setLoginUserRank(RankData rank) {
		loginUserRank = rank;
	}
	
	public RankData getLoginUserRank() {
		return loginUserRank;
	}
	
}
