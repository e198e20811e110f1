// Stand-in for rambler SwipeLayout (ru.rambler.android:swipe-layout): children side by side, shifted by the offset; no swipe gesture.
package ru.rambler.libs.swipe_layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class SwipeLayout extends ViewGroup {

    int offset;

    public SwipeLayout(Context context) {
        super(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOffset(int offset) {
        this.offset = offset;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int alto = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View hijo = getChildAt(i);
            if (hijo.getVisibility() == GONE) continue;
            measureChild(hijo, widthMeasureSpec, heightMeasureSpec);
            alto = Math.max(alto, hijo.getMeasuredHeight());
        }
        alto += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(Math.max(alto, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = getPaddingLeft() + offset;
        for (int i = 0; i < getChildCount(); i++) {
            View hijo = getChildAt(i);
            if (hijo.getVisibility() == GONE) continue;
            hijo.layout(x, getPaddingTop(), x + hijo.getMeasuredWidth(), getPaddingTop() + hijo.getMeasuredHeight());
            x += hijo.getMeasuredWidth();
        }
    }
}
