package com.pelbetia.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A text that shows its first few lines with a "展开" toggle under it; the toggle opens the whole text
 * and then reads "收起". A text that fits in those lines shows no toggle.
 */
public class CollapsibleTextView extends LinearLayout implements View.OnClickListener {

	private static final int COLLAPSED_LINES = 3;

	private final TextView tv_content;
	private final TextView tv_toggle;
	private boolean expanded = false;
	/** The line count must be measured again (new text or new width). */
	private boolean needCheck = true;
	private int lastWidth = -1;

	public CollapsibleTextView(Context context) {
		this(context, null);
	}

	public CollapsibleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		tv_content = new TextView(context);
		tv_content.setTextColor(Color.DKGRAY);
		tv_content.setEllipsize(TextUtils.TruncateAt.END);
		addView(tv_content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		tv_toggle = new TextView(context);
		tv_toggle.setTextColor(Color.rgb(0x2E, 0x7D, 0x32));
		tv_toggle.setGravity(Gravity.RIGHT);
		tv_toggle.setText("展开");
		tv_toggle.setVisibility(View.GONE);
		tv_toggle.setOnClickListener(this);
		addView(tv_toggle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/** Shows a new text, collapsed. */
	public void setContent(String content) {
		tv_content.setText(content == null ? "" : content);
		expanded = false;
		needCheck = true;
		requestLayout();
	}

	@Override
	public void onClick(View v) {
		expanded = !expanded;
		tv_content.setMaxLines(expanded ? Integer.MAX_VALUE : COLLAPSED_LINES);
		tv_toggle.setText(expanded ? "收起" : "展开");
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (width != lastWidth) {
			lastWidth = width;
			needCheck = true;
		}
		if (needCheck) {
			needCheck = false;
			// measure the whole text once to learn whether it needs the toggle
			tv_toggle.setVisibility(View.GONE);
			tv_content.setMaxLines(Integer.MAX_VALUE);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			if (tv_content.getLineCount() > COLLAPSED_LINES) {
				tv_toggle.setVisibility(View.VISIBLE);
				tv_content.setMaxLines(expanded ? Integer.MAX_VALUE : COLLAPSED_LINES);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
