/*
 * Lists the activities that resolved an intent, showing each owning application's label and icon
 * in a row.
 */
package com.melnorix.animatic.adapters;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnorix.animatic.R;

import java.util.List;

public class IntentsAdapter extends ArrayAdapter<ResolveInfo> {
    private final LayoutInflater mLayoutInflater;
    private final PackageManager mPackageManager;

    public IntentsAdapter(Context context, int resource, List<ResolveInfo> objects) {
        // ArrayAdapter first writes each ResolveInfo's toString into this text view; getView then
        // overwrites it.
        super(context, resource, R.id.textView_appTitle, objects);
        mLayoutInflater = LayoutInflater.from(context);
        mPackageManager = context.getPackageManager();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates the given layout or reuses convertView.
        final View view = super.getView(position, convertView, parent);
        // Label and icon come from the application, not the activity, so two activities of one app
        // look alike.
        ActivityInfo activityInfo = getItem(position).activityInfo;
        ((TextView) view.findViewById(R.id.textView_appTitle)).setText(activityInfo.applicationInfo.loadLabel(mPackageManager));
        ((ImageView) view.findViewById(R.id.imageView_icon)).setImageDrawable(activityInfo.applicationInfo.loadIcon(mPackageManager));
        return view;
    }
}
