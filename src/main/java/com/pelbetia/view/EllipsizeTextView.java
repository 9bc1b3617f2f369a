package com.pelbetia.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows a question in a few lines, cut with "..." at the end; a question with attached pictures is
 * marked at the front, so the mark stays visible however long the text is.
 */
public class EllipsizeTextView extends TextView {

	private static final int DEFAULT_LINES = 2;

	public EllipsizeTextView(Context context) {
		this(context, null);
	}

	public EllipsizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getMaxLines() <= 0 || getMaxLines() == Integer.MAX_VALUE) {
			setMaxLines(DEFAULT_LINES);
		}
		setEllipsize(TextUtils.TruncateAt.END);
	}

	public void setContent(String content, boolean hasFiles) {
		String text = content == null ? "" : content;
		if (hasFiles) {
			text = "[附图] " + text;
		}
		setText(text);
	}
}
