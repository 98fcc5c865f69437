package uk.co.elvilia.androidapp.custom;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Easy to use Image ActionbarCustomView used to display a single image such as
 * the logo.
 */

public class ActionbarCustomView extends ImageView {

	/**
	 * Builds a centred logo image for a custom action bar view; the layout params only take effect
	 * when the view is added through ActionBar.setCustomView.
	 */
	public ActionbarCustomView(Context context, int res) {
		super(context);
		
		this.setScaleType(ImageView.ScaleType.CENTER);

		this.setImageResource(res);

		this.setLayoutParams(new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_VERTICAL | Gravity.RIGHT));

	}

}
