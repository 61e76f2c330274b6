// Stand-in for SwipeMenuItem of com.yanzhenjie:recyclerview-swipe 1.0 (not served by any registry): one menu button, built by chained setters.
package com.yanzhenjie.recyclerview.swipe;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SwipeMenuItem {

    private final Context mContext;
    private int mBackgroundColor;
    private String mText;
    private int mTextColor;
    private int mTextSize;
    private int mWidth;
    private int mHeight;
    private int mImage;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public SwipeMenuItem setBackgroundColor(int color) {
        mBackgroundColor = color;
        return this;
    }

    public SwipeMenuItem setText(String text) {
        mText = text;
        return this;
    }

    public SwipeMenuItem setTextColor(int color) {
        mTextColor = color;
        return this;
    }

    /** In sp. */
    public SwipeMenuItem setTextSize(int size) {
        mTextSize = size;
        return this;
    }

    /** In px. */
    public SwipeMenuItem setWidth(int width) {
        mWidth = width;
        return this;
    }

    /** In px, or a LayoutParams constant such as MATCH_PARENT. */
    public SwipeMenuItem setHeight(int height) {
        mHeight = height;
        return this;
    }

    public SwipeMenuItem setImage(int resId) {
        mImage = resId;
        return this;
    }

    /** The button: the image above the text on the background colour. */
    View makeView() {
        LinearLayout view = new LinearLayout(mContext);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(mBackgroundColor);
        view.setLayoutParams(new LinearLayout.LayoutParams(mWidth, mHeight));
        if (mImage != 0) {
            ImageView image = new ImageView(mContext);
            image.setImageResource(mImage);
            view.addView(image);
        }
        if (mText != null) {
            TextView text = new TextView(mContext);
            text.setText(mText);
            text.setTextColor(mTextColor);
            if (mTextSize > 0) text.setTextSize(mTextSize);
            view.addView(text);
        }
        return view;
    }
}
