/*
 * Supplies pages for a banner pager that loops over its items: getCount reports Integer.MAX_VALUE
 * and a maps each pager position onto the list by modulo. Each page reuses the recycled view when
 * one is given, loads its picture through the shared ImageLoader and passes taps to the listener.
 */
package com.rd.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.rd.config.DeviceInfo;
import com.rd.image.ImageLoader;
import com.jakewharton.salvage.RecyclingPagerAdapter;
import com.rd.model.VideoTypeAdvertisItem;
import com.rd.kx.ui.RotateImageView;
import com.landerix.lib.R;

import java.util.ArrayList;

public class ClassifyAdvertisAdapter extends RecyclingPagerAdapter
{
	private Context context;
	private ArrayList<VideoTypeAdvertisItem> items;
	private ImageLoader imageLoader;
	private OnItemClickListener listener;
	private boolean useHdImage;
	
	public interface OnItemClickListener
	{
		public void onClick(VideoTypeAdvertisItem item, int position);
	}

	/** The banner's items, their pictures (HD ones on a screen that is not low resolution) and what a tap does. */
	public ClassifyAdvertisAdapter(Context context, ArrayList<VideoTypeAdvertisItem> items, ImageLoader imageLoader,
			OnItemClickListener listener)
	{
		this.context = context;
		this.items = items;
		this.imageLoader = imageLoader;
		this.listener = listener;
		useHdImage = !DeviceInfo.lowResolution;
	}
	
	@Override
	public int getCount() 
	{
		return Integer.MAX_VALUE;
	}

	@Override
	public final View a(final int position, View convertView) 
	{
		// With 3 items, position 7 shows item 1; an empty list gives null, so the page is inflated
		// without a picture and a tap reports null.
		VideoTypeAdvertisItem item = items.size() > 0 ? items.get(position % items.size()) : null;
		
		final VideoTypeAdvertisItem clickedItem = item;
		
		if(convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.item_classify_advertis, null);
		}
		
		if(item != null)
		{
			RotateImageView imageView = (RotateImageView)convertView.findViewById(R.id.advertis_image);
			
			String imgUrl = item.getImgUrl();
			
			// The HD link is used only when the flag is set and that link is not empty; otherwise
			// the plain link stays.
			if(useHdImage && !TextUtils.isEmpty(item.getImgUrlHd()))
			{
				imgUrl = item.getImgUrlHd();
			}
			
			if(!TextUtils.isEmpty(imgUrl))
			{
				imageLoader.loadImage(imgUrl, imageView);
			}
			else
			{
				// With no link at all, the loader receives the item itself.
				imageLoader.loadImage(item, imageView);
			}
		}
		
		// The listener is set again on each bind so a reused view reports its current item, with
		// the raw position, such as 7 rather than 1.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				listener.onClick(clickedItem, position);
			}
		});
		
		return convertView;
	}

}
