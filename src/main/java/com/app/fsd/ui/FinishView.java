/*
 * A LinearLayout subclass with no behaviour of its own, creatable from code or from XML layouts.
 */
package com.app.fsd.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class FinishView extends LinearLayout
{
    public FinishView(Context context)
    {
        super(context);
    }

    public FinishView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
