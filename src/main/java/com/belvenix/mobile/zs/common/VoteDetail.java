/*
 * A plain serializable bean for one vote option, so it can travel in an Intent or Bundle; its
 * getters and setters do no checking.
 */
package com.belvenix.mobile.zs.common;

import java.io.Serializable;

/**
 * 投票的一个选项：所属投票 polla_qid，选项编号 polla_aid，选项文字 polla_answers，票数 polla_votes。
 */
public class VoteDetail implements Serializable {
	/**
	 * A fixed version id keeps serialized forms compatible while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;
	private Integer polla_qid;
	private Integer polla_aid;
	private String polla_answers;
	/**
	 * The vote count is held as a String, unlike the two Integer ids.
	 */
	private String polla_votes;

	public Integer getPolla_qid() {
		return polla_qid;
	}

	public void setPolla_qid(Integer polla_qid) {
		this.polla_qid = polla_qid;
	}

	public Integer getPolla_aid() {
		return polla_aid;
	}

	public void setPolla_aid(Integer polla_aid) {
		this.polla_aid = polla_aid;
	}

	public String getPolla_answers() {
		return polla_answers;
	}

	public void setPolla_answers(String polla_answers) {
		this.polla_answers = polla_answers;
	}

	public String getPolla_votes() {
		return polla_votes;
	}

	public void setPolla_votes(String polla_votes) {
		this.polla_votes = polla_votes;
	}
}
