/*
 * Immutable pair holding a help question's title and its answer text.
 */
package com.nnk.ka007.entity;

/**
 * 帮助中心的一个问题及解答
 */
public class QuestionItem {
	private String title;
	private String content;

	public QuestionItem(String title, String content) {
		this.title = title;
		this.content = content;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}
}
