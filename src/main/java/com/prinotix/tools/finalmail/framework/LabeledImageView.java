package com.prinotix.tools.finalmail.framework;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.prinotix.tools.finalmail.R;

/**
 * An icon button that writes its content description under the image, for buttons whose icons
 * alone do not tell them apart (the mail list's multi-select actions, the share button of a
 * mail). Leave room for the word with paddingBottom. It is hidden and shown with the view itself.
 */
public class LabeledImageView extends ImageView {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mMargin;

	public LabeledImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float scaled = getResources().getDisplayMetrics().scaledDensity;
		mMargin = 3 * getResources().getDisplayMetrics().density;
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(11 * scaled);
		mPaint.setColor(getResources().getColor(R.color.main_top_text));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		CharSequence label = getContentDescription();
		if (label != null && label.length() > 0) {
			canvas.drawText(label.toString(), getWidth() / 2f, getHeight() - mMargin - mPaint.descent(), mPaint);
		}
	}
}
