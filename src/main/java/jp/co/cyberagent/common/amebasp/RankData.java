/*
 * Ranking entry that extends the leaderboard ranking record with an optional profile and a
 * CoinPlazaClient face value; both stay null until their setters are called. One copy constructor
 * takes ID, rank and score from a general ranking record. The other takes only rank and score from
 * the logged-in user's rank record.
 */
package jp.co.cyberagent.common.amebasp;

import jp.melvoza.amebasp.common.platform.user.ProfileDto;
import jp.melvoza.amebasp.game.leaderboard.LoginUserRankDto;
import jp.melvoza.amebasp.game.leaderboard.RankingDto;

public class RankData extends RankingDto {
	private static final long serialVersionUID = -4417420426610384417L;
	
	private ProfileDto profile;
	private CoinPlazaClient.PiggFace piggFace;
	
	
	public RankData() {}
	
	public RankData(RankingDto rank) {
		setMelvozaId(rank.getMelvozaId());
		setRank(rank.getRank());
		setScore(rank.getScore());
	}
	
	// profileとamebaIdは設定されない
	public RankData(LoginUserRankDto rank) {
		setRank(rank.getRank());
		setScore(rank.getScore());
	}
	
	public ProfileDto getProfile() {
		return profile;
	}

	public void setProfile(ProfileDto profile) {
		this.profile = profile;
	}
	
	public void setPiggFaceDefault(CoinPlazaClient.PiggFace rank) {
		this.piggFace = rank;
	}
	
	public CoinPlazaClient.PiggFace getPiggFaceDefault() {
		return piggFace;
	}

	public String getMelvozaId() {
		// Once a profile is set, its Melvoza ID takes precedence. For entries built from
		// LoginUserRankDto, it is the only source.
		return profile != null ? profile.getMelvozaId() : super.getMelvozaId();
	}
}
