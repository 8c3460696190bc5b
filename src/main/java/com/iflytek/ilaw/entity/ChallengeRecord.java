/*
 * Serializable result of one challenge against an Opponent: whether it succeeded, plus the voice,
 * face and combined similarity scores. Each value is stored exactly as given; the class does not
 * derive the combined similarity from the other two or check any range. User keeps a list of these
 * records and serializes it, so the Opponent field has to stay Serializable too.
 */
package com.iflytek.ilaw.entity;

import java.io.Serializable;

public class ChallengeRecord implements Serializable {
	private static final long serialVersionUID = 1L;

	private Opponent opponent;

	private boolean success;
	private double vocalSimilarity;
	private double faceSimilarity;
	private double similarity;

	public ChallengeRecord() {
	}

	public ChallengeRecord(Opponent opponent, boolean success,
			double vocalSimilarity, double faceSimilarity, double similarity) {
		super();
		this.opponent = opponent;
		this.success = success;
		this.vocalSimilarity = vocalSimilarity;
		this.faceSimilarity = faceSimilarity;
		this.similarity = similarity;
	}

	public Opponent getOpponent() {
		return opponent;
	}

	public void setOpponent(Opponent opponent) {
		this.opponent = opponent;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public double getVocalSimilarity() {
		return vocalSimilarity;
	}

	public void setVocalSimilarity(double vocalSimilarity) {
		this.vocalSimilarity = vocalSimilarity;
	}

	public double getFaceSimilarity() {
		return faceSimilarity;
	}

	public void setFaceSimilarity(double faceSimilarity) {
		this.faceSimilarity = faceSimilarity;
	}

	public double getSimilarity() {
		return similarity;
	}

	public void setSimilarity(double similarity) {
		this.similarity = similarity;
	}

}
