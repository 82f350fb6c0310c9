/*
 * Shows a list of DeviceBean objects as rows that each display the device's name in one TextView.
 * Rows the list hands back for reuse keep a holder in their view tag, so the text view is looked
 * up only once, when the row is first inflated.
 */
package com.alravia.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alravia.R;
import com.alravia.bean.DeviceBean;

import java.util.List;

public class MJDeviceListViewAdapter extends BaseAdapter {
	private Context context = null;
	private List<DeviceBean> infolist = null;
	
	public MJDeviceListViewAdapter(Context context,List<DeviceBean> infolist,int infoListviewItem){
		this.context = context;
		this.infolist = infolist;
	}
	
	@Override
	public int getCount() {
		
		// A null list reports zero rows, so getView is never asked for a position and never reads
		// the list.
		return  infolist == null ? 0 :infolist.size();
	}

	@Override
	public Object getItem(int position) {
		
		return infolist == null ? null :infolist.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHodler viewHodler;
		if(convertView == null )
		{
			viewHodler = new ViewHodler();
			 convertView = LayoutInflater.from(context).inflate(R.layout.mjhdevicelistview, null);
			Log.i("tag", "convertView == null = "+(convertView == null)+"");
			viewHodler.name_title_TextView = (TextView) convertView.findViewById(R.id.show_shebeiuser);
			// The holder stored in the tag lets a reused row skip findViewById on later binds.
			convertView.setTag(viewHodler);
			
		}else{
			viewHodler = (ViewHodler) convertView.getTag();
		}
		
		DeviceBean setbean = infolist.get(position);
		if(setbean!= null){
			// Appending "" turns a null device name into the text "null" rather than failing in
			// setText.
			viewHodler.name_title_TextView.setText(setbean.getDeviceName()+"");	
		}
		
		return convertView;
	}
	
	static class ViewHodler{
		TextView name_title_TextView;
	}
}
