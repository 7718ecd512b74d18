/*
 * Builds one square image button per map style inside the map holder's switch row, and sends each
 * tap either to the map fragment or to a voucher prompt. configureButtons must run after the view
 * is inflated. It clears the row, creates buttons through makeNewButton, and decides for each
 * index whether the fragment's feature set unlocks that style. Unlocked buttons switch the map by
 * passing their id to MapFragment.setMapType, so the index constants also serve as map type codes.
 * Locked buttons show a lock icon over the preview and open the voucher dialog instead.
 */
package com.zalnero.android.views.map.components;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.views.map.MapFragment;
import com.zalnero.android.views.utils.ViewHelpers;
import com.zalnero.android.views.voucher.VoucherDialog;
import com.zalnero.user.Feature;

import java.util.ArrayList;
import java.util.List;

public class MapChooser {
	/**
	 * Number of indices configureButtons walks, from 0 up to 5; an index without a matching case
	 * gets no button.
	 */
	private static final int BUTTONCOUNT = 6;
	private View V = null;
	private MapFragment mMapFragment = null;
	/**
	 * Application resources, read once per instance, supply the lock overlays drawn on locked
	 * buttons.
	 */
	Resources res = MainApplication.getAppContext().getResources();
	private List<ImageButton> mMapButtons = new ArrayList<ImageButton>();
	
	/**
	 * Style indices: each one is used as the loop index, as the button's view id and tag, and as
	 * the value handed to setMapType.
	 */
	public final static int VECTOR_DEFAULT_MAP = 0;
	public final static int VECTOR_NEWTRON_MAP = 1;
	public final static int VECTOR_OSMARENDER_MAP = 2;
	public final static int VECTOR_TRONRENDER_MAP = 3;
	public final static int STAMEN_WATERCOLOR_MAP = 4;
	public final static int STAMEN_TONER_MAP = 5;
	
	protected final static Handler mHandler = new Handler(Looper.getMainLooper());
	
	public MapChooser(View v, MapFragment mapFragment){
		V = v;
		mMapFragment = mapFragment;
	}
	
	/**
	 * The switch has only a default branch, so every tap passes the button's id, which
	 * makeNewButton set to the style index, straight to the fragment; for example the third button
	 * sends 2.
	 */
	private View.OnClickListener mapChooserListener = new View.OnClickListener() {
	    public void onClick(View v) {
	        switch (v.getId()) {
            	default:
            	mMapFragment.setMapType(v.getId());
            	break;
            }
	    }
	};    
	
	/**
	 * Attached in place of mapChooserListener for styles the user lacks the feature for, so a tap
	 * never changes the map and only prompts for a voucher.
	 */
	private View.OnClickListener lockedMapListener = new View.OnClickListener() {
	    public void onClick(View v) {
            VoucherDialog.popupVoucherDialog("enter a voucher to unlock this...");
        }
	};    
	
	public void configureButtons() {			
		LinearLayout mapswitches = (LinearLayout) V.findViewById(R.id.mapholder_mapswitches_linerlayout);
		// Clearing first lets this method run again without doubling the buttons in the row.
		mapswitches.removeAllViews();
		for (int buttonId=0;buttonId<BUTTONCOUNT;buttonId++) {
			ImageButton mapButton = makeNewButton(buttonId);
			switch(buttonId) {
				case VECTOR_DEFAULT_MAP:
				mapButton.setBackgroundResource(R.drawable.vector_default);
				mapButton.setOnClickListener(mapChooserListener);
				mMapButtons.add(mapButton);
				mapswitches.addView(mapButton);
				break;
				
				case VECTOR_NEWTRON_MAP:
				mapButton.setBackgroundResource(R.drawable.vector_newtron);
				mapButton.setOnClickListener(mapChooserListener);
				mMapButtons.add(mapButton);
				mapswitches.addView(mapButton);
				break;

				case VECTOR_OSMARENDER_MAP:
					mapButton.setBackgroundResource(R.drawable.vector_osma);
					// The feature check picks between the switching listener and the voucher
					// listener; the two styles below repeat the same pattern with their own
					// feature.
					if (mMapFragment.mFeatures.contains(Feature.OSMA_MAP)) {
						mapButton.setOnClickListener(mapChooserListener);
					} else {
						mapButton.setOnClickListener(lockedMapListener);
						// LayerDrawable draws its layers in array order, so the lock icon at index
						// 1 paints over the preview taken from the background set just above.
						Drawable[] layers = new Drawable[2];
						layers[0] = mapButton.getBackground();
						layers[1] = res.getDrawable(R.drawable.ic_lock_grey);
						@SuppressWarnings("deprecation")
						LayerDrawable layerDrawable = new LayerDrawable(layers);
						mapButton.setBackgroundDrawable(layerDrawable);
					}
					mMapButtons.add(mapButton);
					mapswitches.addView(mapButton);
				break;
				
				case VECTOR_TRONRENDER_MAP:
					mapButton.setBackgroundResource(R.drawable.vector_tron);
					if (mMapFragment.mFeatures.contains(Feature.TRON_MAP)) {
						mapButton.setOnClickListener(mapChooserListener);
					} else {
						mapButton.setOnClickListener(lockedMapListener);
						Drawable[] layers = new Drawable[2];
						layers[0] = mapButton.getBackground();
						layers[1] = res.getDrawable(R.drawable.ic_lock_white);
						@SuppressWarnings("deprecation")
						LayerDrawable layerDrawable = new LayerDrawable(layers);
						mapButton.setBackgroundDrawable(layerDrawable);
					}
					mMapButtons.add(mapButton);
					mapswitches.addView(mapButton);
				break;
				
				case STAMEN_WATERCOLOR_MAP:
					mapButton.setBackgroundResource(R.drawable.watercolor);
					if (mMapFragment.mFeatures.contains(Feature.WATER_COLOR_MAP)) {
						mapButton.setOnClickListener(mapChooserListener);
					} else {
						mapButton.setOnClickListener(lockedMapListener);
						Drawable[] layers = new Drawable[2];
						layers[0] = mapButton.getBackground();
						layers[1] = res.getDrawable(R.drawable.ic_lock_grey);
						@SuppressWarnings("deprecation")
						LayerDrawable layerDrawable = new LayerDrawable(layers);
						mapButton.setBackgroundDrawable(layerDrawable);
					}
					mMapButtons.add(mapButton);
					mapswitches.addView(mapButton);
				break;
				
				case STAMEN_TONER_MAP:
					// Unlike the styles above, the toner button is added to the row and the list
					// only when TONER_MAP is held; without it, index 5 adds nothing.
					if (mMapFragment.mFeatures.contains(Feature.TONER_MAP)) { 
						mapButton.setBackgroundResource(R.drawable.toner);
						if (mMapFragment.mFeatures.contains(Feature.TONER_MAP)) {
							mapButton.setOnClickListener(mapChooserListener);
						} else {
							mapButton.setOnClickListener(lockedMapListener);
							Drawable[] layers = new Drawable[2];
							layers[0] = mapButton.getBackground();
							layers[1] = res.getDrawable(R.drawable.ic_lock_grey);
							@SuppressWarnings("deprecation")
							LayerDrawable layerDrawable = new LayerDrawable(layers);
							mapButton.setBackgroundDrawable(layerDrawable);
						}
						mMapButtons.add(mapButton);
						mapswitches.addView(mapButton);
					}
				break;
			}
		}
	}
	
	private ImageButton makeNewButton(final int id) {
		ImageButton button = new ImageButton(V.getContext());
	
		@SuppressWarnings("deprecation")
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Weight 1 shares the row's leftover width equally between the buttons.
		lp.weight=1;
		int margins = ViewHelpers.getPixelFromDp(1);
		lp.setMargins(margins, margins, margins, margins);
		
		button.setLayoutParams(lp);
		button.setBackgroundColor(Color.TRANSPARENT);
		// Tag and id both carry the style index that mapChooserListener reads back.
		button.setTag(id);
		button.setId(id);
		
		// size the buttons so that four of them fill the display width
		cropMapButtonsPicture(button, 4);
		return button;	
	}
	
	/**
	 * Must run after the button has layout params, because it edits the object from
	 * getLayoutParams in place, replacing WRAP_CONTENT with a fixed size. For a display 1081 px
	 * wide and 4 visible buttons, integer division gives 270, so each button becomes 270 by 270
	 * px. CENTER_CROP then fills that square by scaling and trimming the preview.
	 */
	private static void cropMapButtonsPicture(ImageView mapButton,int visibleButtons){
		int buttonSize = ViewHelpers.getDisplaySize().x / visibleButtons;
		ViewGroup.LayoutParams params1 = mapButton.getLayoutParams();
		params1.height = buttonSize;
		params1.width = buttonSize;
		mapButton.setLayoutParams(params1);
		mapButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}
}
