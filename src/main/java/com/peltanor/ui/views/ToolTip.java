/*
 * Builds a tooltip view with text, an optional icon and an arrow, adds it to a FrameLayout and
 * places it by margins. The constructor inflates and attaches the view at once. positionAt then
 * sets the frame margins for the whole tooltip and the arrow's margins inside it, pinning the
 * tooltip to a side when the anchor is near that edge. The same two layout-param objects are
 * reused on every move.
 */
package com.peltanor.ui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltanor.AutomaticApplication;
import com.peltanor.R;

public class ToolTip {

    private FrameLayout parentLayout;
    private View tooltipView;
    private ImageView iconView;

    private Integer iconRes;

    private String text;

    private int anchorX;
    private int anchorY;
    private TextView textView;

    private FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
	    ViewGroup.LayoutParams.WRAP_CONTENT);

    private LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
	    ViewGroup.LayoutParams.WRAP_CONTENT);

    private int visibility = View.GONE;

    private View arrowView;
    private ViewGroup contentContainer;

    public ToolTip(final FrameLayout parentLayout, final String text, final Integer iconRes, final int anchorX, final int anchorY,
	    final int visibility) {
	this.parentLayout = parentLayout;
	this.iconRes = iconRes;
	this.text = text;
	this.anchorX = anchorX;
	this.anchorY = anchorY;
	this.visibility = visibility;

	buildView();
    }

    private void buildView() {
	final LayoutInflater inflater = (LayoutInflater) AutomaticApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	// Both fields are null on the single call from the constructor, so the layout is inflated
	// then.
	if (contentContainer == null && arrowView == null) {
	    tooltipView = inflater.inflate(R.layout.view_tooltip, null);
	    tooltipView.setVisibility(visibility);
	}

	textView = (TextView) tooltipView.findViewById(android.support.v7.appcompat.R.id.text);
	textView.setText(text);

	iconView = (ImageView) tooltipView.findViewById(R.id.view);
	// iconRes is unboxed here, so callers pass 0 rather than null when there is no icon.
	if (iconRes == 0) {
	    iconView.setVisibility(View.GONE);
	} else {
	    iconView.setImageResource(iconRes);
	}

	arrowView = tooltipView.findViewById(R.id.arrow_view);
	contentContainer = (ViewGroup) tooltipView.findViewById(R.id.content_container);

	tooltipView.setLayoutParams(frameParams);
	arrowView.setLayoutParams(linearParams);

	parentLayout.addView(tooltipView);
	parentLayout.postInvalidate();
    }

    public void setText(final String text) {
	textView.setText(text);
    }

    /**
     * Reads the laid-out widths of the parent and the content, so it needs to run after layout; y
     * is used as the top margin unchanged.
     */
    public void positionAt(final int x, final int y) {
	int arrowSide = getArrowSide(x, y);

	// With a 1000-pixel parent and 200-pixel content, x at 950 pins the tooltip at 800 with the
	// arrow 50 into it. x at 40 pins it at 0 with an arrow right margin of 60. x at 500 centers it
	// at 400.
	if (arrowSide == 1) {
	    frameParams.leftMargin = parentLayout.getWidth() - contentContainer.getWidth();
	    frameParams.topMargin = y;
	    linearParams.leftMargin = Math.round(x - (parentLayout.getWidth() - contentContainer.getWidth()) - (contentContainer.getWidth()) / 2f);
	    linearParams.rightMargin = 0;
	} else if (arrowSide == -1) {
	    frameParams.leftMargin = 0;
	    frameParams.topMargin = y;
	    linearParams.rightMargin = Math.round((contentContainer.getWidth()) / 2f - x);
	    linearParams.leftMargin = 0;
	} else {
	    frameParams.leftMargin = Math.round(x - contentContainer.getWidth() / 2f);
	    frameParams.topMargin = y;
	    linearParams.leftMargin = 0;
	    linearParams.rightMargin = 0;
	}

	tooltipView.setLayoutParams(frameParams);
	arrowView.setLayoutParams(linearParams);
    }

    /**
     * Returns 1 when x is within half the content width plus 5 pixels of the right edge, -1 when x
     * is within half the content width of the left edge, and 0 otherwise; y is not used.
     */
    private int getArrowSide(final int x, final int y) {
	return x > (parentLayout.getWidth() - (contentContainer.getWidth() / 2f) - 5) ? 1 : x < (contentContainer.getWidth() / 2f) ? -1 : 0;
    }

    public void hide() {
	setVisibility(View.GONE);
    }

    public void setVisibility(final int visibility) {
	tooltipView.setVisibility(visibility);
	tooltipView.postInvalidate();
    }

    public View getView() {
	return tooltipView;
    }

    public int getParentWidth() {
	return parentLayout.getWidth();
    }
}
