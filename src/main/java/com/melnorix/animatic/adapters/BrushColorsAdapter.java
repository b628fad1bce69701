/*
 * Supplies a fixed palette of five colours to an AdapterView, drawing each as a ColorButton;
 * getItem returns the colour as an Integer.
 */
package com.melnorix.animatic.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melnorix.sdk.toolbox.ColorButton;

public class BrushColorsAdapter extends BaseAdapter {
	private final Context mContext;

	/**
	 * Array order is the display order.
	 */
	private static final int[] sColors = {
			Color.rgb(0x8B, 0x57, 0x29),
			Color.rgb(0xF8, 0xE7, 0x1D),
			Color.rgb(0xF5, 0xA6, 0x24),
			Color.rgb(0xD0, 0x0C, 0x1A),
			Color.rgb(0xBD, 0x10, 0xE0)};

	public BrushColorsAdapter(final Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		return sColors.length;
	}

	@Override
	public Integer getItem(int position) {
		return sColors[position];
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so ids do not tell colours apart.
		return 0;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final ColorButton colorButton;
		if (convertView == null) {
			colorButton = new ColorButton(mContext);
		} else {
			// A recycled view is assumed to be the ColorButton made above.
			colorButton = (ColorButton) convertView;
		}
		colorButton.setColor(getItem(position));
		return colorButton;
	}
}
