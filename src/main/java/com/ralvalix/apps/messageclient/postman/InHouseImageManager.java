/*
 * Shows a randomly chosen upgrade banner in an ImageView and, when it is tapped, opens the store
 * page of the premium key package. The constructor decides once whether banners apply: the key
 * package must be absent, the API level must be Froyo or higher, and at least 10 SMS must have
 * been blocked. Only when all three hold does it look up the container and attach the click
 * listener. showImage depends on that lookup and does nothing while imageContainer is still null.
 * Each shown image's name is stored in the view's tag, so the click handler can report which
 * banner was tapped to analytics.
 */
package com.ralvalix.apps.messageclient.postman;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.ralvalix.apps.messageclient.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class InHouseImageManager {
	private final Activity activity;

	public InHouseImageManager(Activity activity) {
		this.activity = activity;
		try {
			// If any condition fails, or the lookup throws, imageContainer stays null and the
			// manager stays inert for its whole lifetime.
			if (!PostmanPremium.isInstalled(activity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && StatsDialog.getTotalSMSBlocked(activity) >= 10) {
				imageContainer = (ImageView) activity.findViewById(R.id.in_house_images_container);
				imageContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// The tag read here is the name set by showImage, so a tap before any
							// showImage call logs the text null.
							PostmanApplication.sendScreenViewToAnalytics(activity, "InHouse Image Clicked: "+ v.getTag());
						}catch (Throwable e) {
							e.printStackTrace();
						}
						openPostmanPremiumOnGooglePlay();
					}
				});
			}
		}catch(Exception e) {
		}
	}

	/**
	 * Set only by the constructor; null means banners are disabled for this manager.
	 */
	private ImageView imageContainer;

	private static class Image {
		private final String imageName;
		private final int resId;

		private Image(String imageName, int resId) {
			this.imageName = imageName;
			this.resId = resId;
		}

		public String getImageName() {
			return imageName;
		}

		public int getResId() {
			return resId;
		}
	}

	/**
	 * Fixed pool of six banners; the name is what analytics receive and what goes into the view's
	 * tag.
	 */
	private static List<Image> imageNames = new ArrayList<Image>() {
		{
			add(new Image("upgrade_1", R.drawable.upgrade_1));
			add(new Image("upgrade_2", R.drawable.upgrade_2));
			add(new Image("upgrade_3", R.drawable.upgrade_3));
			add(new Image("upgrade_4", R.drawable.upgrade_4));
			add(new Image("upgrade_5", R.drawable.upgrade_5));
			add(new Image("upgrade_6", R.drawable.upgrade_6));
		}
	};

	public void showImage() {
		try {
			if (imageContainer != null) {
				// nextInt(6) yields 0 to 5, so every entry can be picked; a new Random is created
				// on each call.
				Image image = imageNames.get(new Random().nextInt(imageNames.size()));
				try {
					PostmanApplication.sendScreenViewToAnalytics(activity, "InHouse Image Shown: "+ image.getImageName());
				}catch (Throwable e) {
					e.printStackTrace();
				}
				imageContainer.setVisibility(View.VISIBLE);
				imageContainer.setTag(image.getImageName());
				imageContainer.setImageResource(image.getResId());
			}
		} catch (Exception e) {
		}
	}

	private void openPostmanPremiumOnGooglePlay() {
		try {
			// If no app handles the store scheme, startActivity throws and the web page is opened
			// instead.
			openMarketPlaceApp("market://details?id=com.ralvalix.apps.messageclient.postmanpremiumkey");
		} catch (Exception e) {
			openMarketPlaceInBrowser("http://market.android.com/details?id=com.ralvalix.apps.messageclient.postmanpremiumkey");
		}
	}

	protected void openMarketPlaceApp(String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	protected void openMarketPlaceInBrowser(String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
