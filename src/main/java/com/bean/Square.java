/*
 * Value object filled in full by its constructor; afterwards only the like, unlike and comment
 * counts and the comment list can change, so a screen can update them in place. Everything it
 * holds, including the ArrayList of CommentBean, is Serializable, which lets the whole object go
 * into an intent extra.
 */
package com.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One row of the square: a shared image with its counts, the app it came from and, once Comment
 * has loaded them, its comments. Passed to Comment as the "value" extra.
 */
public class Square implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private String imageUrl;
	private int zan;
	private int cai;
	private String downLoadUrl;
	private String productSrc;
	private String userName;
	private int hot;
	private String shareValue;
	private int comment_count;
	private int state;
	/**
	 * Starts as an empty list and is only null if setComment is given null, so callers can add to
	 * it or read its size at once.
	 */
	private ArrayList<CommentBean> comment = new ArrayList<CommentBean>();

	/**
	 * hot and state are stored but have no getters here.
	 */
	public Square(int id, String imageUrl, int zan, int cai, String downLoadUrl,
			String productSrc, String userName, int hot, String shareValue,
			int comment_count, int state) {
		this.id = id;
		this.imageUrl = imageUrl;
		this.zan = zan;
		this.cai = cai;
		this.downLoadUrl = downLoadUrl;
		this.productSrc = productSrc;
		this.userName = userName;
		this.hot = hot;
		this.shareValue = shareValue;
		this.comment_count = comment_count;
		this.state = state;
	}

	public int getId() {
		return id;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public int getZan() {
		return zan;
	}

	public void setZan(int zan) {
		this.zan = zan;
	}

	public int getCai() {
		return cai;
	}

	public void setCai(int cai) {
		this.cai = cai;
	}

	public String getDownLoadUrl() {
		return downLoadUrl;
	}

	public String getProductSrc() {
		return productSrc;
	}

	public String getUserName() {
		return userName;
	}

	public String getShareValue() {
		return shareValue;
	}

	public int getComment_count() {
		return comment_count;
	}

	public void setComment_count(int comment_count) {
		this.comment_count = comment_count;
	}

	public ArrayList<CommentBean> getComment() {
		return comment;
	}

	public void setComment(ArrayList<CommentBean> comment) {
		this.comment = comment;
	}
}
