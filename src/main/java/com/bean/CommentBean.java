/*
 * Plain serializable value with getters and setters; valueId can be set but not read back here.
 * Being Serializable lets it travel inside a Square's comment list.
 */
package com.bean;

import java.io.Serializable;

/**
 * One comment on a Square: valueId is the id of the Square it belongs to.
 */
public class CommentBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private String userName;
	private String value;
	private int valueId;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setValueId(int valueId) {
		this.valueId = valueId;
	}
}
