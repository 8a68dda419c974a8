/*
 * Feeds a grid of the user's selfies: the constructor takes the first URL of each selfie into a
 * list parallel to selfies, and getView shows that image and the selfie's like count in a cell
 * that is reused when possible. The count and items come from urls, so removeAllItems empties the
 * grid while selfies stays as it was.
 */
package com.pridanor.selfie360.view.main.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pridanor.selfie360.R;
import com.pridanor.selfie360.model.Selfie;
import com.pridanor.selfie360.model.VolleySingleton;

import java.util.ArrayList;
import java.util.List;

public class ProfileGridViewAdapter extends BaseAdapter {
	/**
	 * Holds one URL per selfie, at the same index as in selfies.
	 */
	List<String> urls = new ArrayList<String>();
	List<Selfie> selfies;
	Context context;
	LayoutInflater inflater;
	ImageLoader imageLoader;

	public ProfileGridViewAdapter(Context context, List<Selfie> selfies) {

		for (Selfie selfie : selfies) {
			// Only the first URL is used, so each selfie must have at least one URL.
			urls.add(selfie.getUrls().getUrls().get(0));
		}
		this.selfies = selfies;
		this.context = context;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = VolleySingleton.getInstance(context).getImageLoader();

	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public Object getItem(int position) {
		return urls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a cell only when there is no recycled view; otherwise the recycled view is
		// refilled for this position.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.user_profile_grid_cell,
					null);
		}
		NetworkImageView image = ((NetworkImageView) convertView
				.findViewById(R.id.selfie_image));
		image.setImageUrl(urls.get(position), imageLoader);
		TextView numberLikesTextView = (TextView) convertView
				.findViewById(R.id.numberLikesTextView);
		// The like count and the button state come from selfies at the same index as the image
		// URL.
		int numberLikes = selfies.get(position).getLikes().size();
		numberLikesTextView.setText(Integer.toString(numberLikes));
		Button likeButton = ((Button) convertView.findViewById(R.id.likeButton));
		// The like button looks selected when the selfie has at least one like, for example 3
		// likes shows "3" and selected.
		likeButton.setSelected(numberLikes > 0);
		return convertView;
	}

	/**
	 * Only urls is cleared, so getCount becomes 0 while selfies keeps its items.
	 */
	public void removeAllItems() {
		urls.clear();
	}

}
