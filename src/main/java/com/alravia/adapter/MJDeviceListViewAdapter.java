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

/**
 * Shows one device name per row; the list is kept by reference, so edits to it appear after
 * notifyDataSetChanged.
 */
public class MJDeviceListViewAdapter extends BaseAdapter {
	private Context context = null;
	private List<DeviceBean> infolist = null;
	
	public MJDeviceListViewAdapter(Context context,List<DeviceBean> infolist,int infoListviewItem){
		this.context = context;
		this.infolist = infolist;
	}
	
	@Override
	public int getCount() {
		
		return  infolist == null ? 0 :infolist.size();
	}

	@Override
	public Object getItem(int position) {
		
		return infolist == null ? null :(DeviceBean)infolist.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View contextView, ViewGroup parent) {
		ViewHodler viewHodler;
		// A recycled row carries its ViewHodler in its tag, so findViewById runs once per inflated
		// row.
		if(contextView == null )
		{
			viewHodler = new ViewHodler();
			 contextView = LayoutInflater.from(context).inflate(R.layout.mjhdevicelistview, null);
			Log.i("tag", "contextView == null = "+(contextView == null)+"");
			viewHodler.name_title_TextView = (TextView) contextView.findViewById(R.id.show_shebeiuser);
			contextView.setTag(viewHodler);
			
		}else{
			viewHodler = (ViewHodler) contextView.getTag();
		}
		
		DeviceBean setbean = (DeviceBean) infolist.get(position);
		if(setbean!= null){
			// Appending "" makes a null name show as "null".
			viewHodler.name_title_TextView.setText(setbean.getDeviceName()+"");	
		}
		
		return contextView;
	}
	
	static class ViewHodler{
		TextView name_title_TextView;
	}
}
