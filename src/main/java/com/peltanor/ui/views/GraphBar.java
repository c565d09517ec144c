/*
 * Builds a labelled bar for a graph. The constructor reads the GraphBar styled attributes for an
 * initial fill, the outer padding and the label padding. It then inflates the graph_bar layout
 * into itself and gives the fill to the inflated GraphFillView. Later calls work through the child
 * views found in the constructor: animateFill hands off to the fill view's animation, and
 * setXAxisLabel updates the label TextView.
 */
package com.peltanor.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltanor.R;

public class GraphBar extends RelativeLayout {

    private GraphFillView fillView;
    private TextView labelView;
    private FrameLayout frame;
    private String xAxisLabel;
    /**
     * Defaults to 100.
     */
    private int upperLimit = 100;

    public GraphBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.GraphBar, 0, 0);

        // Defaults to 0.5 when the attribute is absent; GraphFillView.setFill clamps the value
        // into 0..1.
        float fill = a.getFloat(R.styleable.GraphBar_fill, 0.5f);

        int padding = a.getDimensionPixelSize(R.styleable.GraphBar_padding, 0);
        // The single padding attribute is the fallback for each side, and each side attribute
        // overrides only its own side. For example, padding 8px with paddingLeft 12px gives left
        // 12 and 8 on the other three sides.
        int paddingLeft = a.getDimensionPixelSize(R.styleable.GraphBar_paddingLeft, padding);
        int paddingRight = a.getDimensionPixelSize(R.styleable.GraphBar_paddingRight, padding);

        setPadding(paddingLeft,
                a.getDimensionPixelSize(R.styleable.GraphBar_paddingTop, padding),
                paddingRight,
                a.getDimensionPixelSize(R.styleable.GraphBar_paddingBottom, padding));

        int interLabelSpace = a.getDimensionPixelSize(R.styleable.GraphBar_interLabelSpace, 0);
        int labelPaddingLeft = a.getDimensionPixelSize(R.styleable.GraphBar_labelPaddingLeft, interLabelSpace);
        int labelPaddingRight = a.getDimensionPixelSize(R.styleable.GraphBar_labelPaddingRight, interLabelSpace);
        int labelPaddingTop = a.getDimensionPixelSize(R.styleable.GraphBar_labelPaddingTop, interLabelSpace);
        int labelPaddingBottom = a.getDimensionPixelSize(R.styleable.GraphBar_labelPaddingBottom, interLabelSpace);
        // The TypedArray is recycled only after the last attribute read, so every lookup has to
        // come before this line.
        a.recycle();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's views become children of this bar, which is why
        // the findViewById calls below can find them.
        inflater.inflate(R.layout.graph_bar, this, true);

        fillView = (GraphFillView) findViewById(R.id.graph_bar_fillview);

        labelView = (TextView) findViewById(R.id.graph_bar_label);
        labelView.setText(xAxisLabel);

        frame = (FrameLayout) findViewById(R.id.graph_bar_top_frame);

        // Sets the initial fill directly, with no animation.
        fillView.setFill(fill);
    }

    public int getUpperLimit() {
        return upperLimit;
    }

    public void setUpperLimit(int upperLimit) {
        this.upperLimit = upperLimit;
    }

    public void animateFill(float fill) {
        fillView.animateTo(fill);
    }

    public void setXAxisLabel(String label) {
        // A null label is stored and shown as an empty string.
        xAxisLabel = (label == null) ? "" : label;
        try {
            labelView.setText(xAxisLabel);
        } catch (NullPointerException e) {
        }
    }
}
