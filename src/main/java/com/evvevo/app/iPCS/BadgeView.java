package com.evvevo.app.iPCS;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

/**
 * A small count badge drawn over the top right corner of one tab's indicator. It sits in the tab
 * widget's overlay, so it takes no room in the tab row, and it is hidden until shown.
 */
public class BadgeView extends TextView {
    private final TabWidget tabWidget;
    private final int tabIndex;

    public BadgeView(Context context, TabWidget tabWidget, int tabIndex) {
        super(context);
        this.tabWidget = tabWidget;
        this.tabIndex = tabIndex;

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(20);
        setBackground(background);
        setTextColor(Color.WHITE);
        setTextSize(11);
        setGravity(Gravity.CENTER);
        setPadding(10, 2, 10, 2);
        setVisibility(View.GONE);

        tabWidget.getOverlay().add(this);
        tabWidget.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                place();
            }
        });
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Set during the TextView constructor, before the fields are assigned.
        if (tabWidget != null) {
            place();
        }
    }

    public void show() {
        setVisibility(View.VISIBLE);
        place();
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    /** Lays the badge out at the top right corner of its tab. */
    void place() {
        View tab = tabWidget.getChildTabViewAt(tabIndex);
        if (tab == null) {
            return;
        }
        measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int right = tab.getRight();
        layout(right - getMeasuredWidth(), tab.getTop(), right, tab.getTop() + getMeasuredHeight());
    }
}
