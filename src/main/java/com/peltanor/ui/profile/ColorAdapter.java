/*
 * Supplies a list of ten named car colours; each row shows a colour swatch with rounded top
 * corners and the colour's name. The constructor parses hexColors into ARGB ints once, and
 * getView, getColorValue and indexOfColor all index that parsed array. getView also reads
 * colorNames at the same position, so the two string arrays must keep the same length and order.
 * Items are identified by position: getItem and getItemId both return the position itself.
 */
package com.peltanor.ui.profile;

import com.peltanor.R;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class ColorAdapter extends BaseAdapter {

    private Context context;
    private int[] colors;

    /**
     * Runs parallel to colorNames: entry i here is the colour shown next to name i.
     */
    private String[] hexColors = {
	    "#D9DADE",
	    "#72777D",
	    "#404347", 
	    "#CCCCA6",
	    "#F7F7F7",
	    "#FFDF60",
		"#E74C3C",
	    "#8C5F31",
	    "#75B251",
	    "#3782E7"
    };
    
    private String[] colorNames = {
    		"Silver",
    		"Charcoal",
    		"Black",
    		"Bronzit",
    		"White",
    		"Gold",
    		"Red",
    		"Cocoa",
    		"Green",
    		"Blue"
    };
    
    public ColorAdapter (Context context) {
	    this.context = context;
	    
	    // Color.parseColor throws IllegalArgumentException on a malformed entry, so one bad string
	    // makes the constructor fail.
	    int[] c = new int[hexColors.length];
	    for (int i = 0; i < c.length; i++) {
	        c[i] = Color.parseColor(hexColors[i]);
	    }

	    colors = c;
    }

    @Override
    public int getCount() {
	    return colors.length;
    }

    @Override
    public Object getItem(int position) {
	    return getItemValue(position);
    }
    
    @Override
    public long getItemId(int position) {
	    return position;
    }
    
    static class ViewHolder 
    {
    	TextView label;
    	View swatch;
    }

	@Override public View getView(int position, View row, ViewGroup parent) {
	    ViewHolder holder;
	    // Rows are recycled. A new row is inflated, and its child views cached in a ViewHolder
	    // tag, only when no row is passed in; a passed-in row reuses its cached holder.
	    if (row == null) {
	    	LayoutInflater inflater = LayoutInflater.from(this.context);
	       	row = inflater.inflate( R.layout.row_color, parent, false );
    		holder = new ViewHolder();
    		holder.label = (TextView)row.findViewById( R.id.color_label );
    		holder.swatch = row.findViewById(R.id.color_swatch);
            row.setTag(holder);
	    } else{
	    	holder = (ViewHolder) row.getTag();
	    }
	    
	    // A new drawable is built on every bind, because the ViewHolder caches views, not
	    // swatches.
	    holder.swatch.setBackgroundDrawable(createSwatch(this.colors[position]));
	    holder.label.setText(this.colorNames[position]);
	    return row;
    }

	public Integer getItemValue(int position) {
		return position;
	}
	
	public int getColorValue(int position) {
		return colors[position];
	}
	




	/**
	 * Compares exact ARGB ints, so alpha must match too. For example, Color.parseColor("#F7F7F7")
	 * gives 4. An unknown colour also returns 0, the same result as Silver.
	 */
	public int indexOfColor(int color)
	{
		int ret = 0;
		for (int i = 0; i < colors.length; i++)
		{
			if (colors[i] == color)
			{
				ret = i;
				break;
			}
		}
		return ret;
	}
	
	private ShapeDrawable createSwatch(int color) {
		// only the top corners are rounded
		float[] outerRadius = new float[8];
		float radius = context.getResources().getDimension(R.dimen.color_swatch_corner_radius);
		outerRadius[0] = radius;
		outerRadius[1] = radius;
		outerRadius[2] = radius;
		outerRadius[3] = radius;

        ShapeDrawable d = new ShapeDrawable(new RectShape());
        Paint p = d.getPaint();
        p.setAntiAlias(true);
        p.setColor(color);
        d.setShape(new RoundRectShape(outerRadius,null, null));

        return d;
	}

}
