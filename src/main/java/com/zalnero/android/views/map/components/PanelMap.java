/*
 * Wires up the map screen's sliding panel: it builds the MapChooser with its buttons filled in at
 * once, then listens to panel slides to swap the drag handle's arrow icon. Both the panel and the
 * handle are looked up from the passed view, which must already contain them.
 */
package com.zalnero.android.views.map.components;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.views.map.MapFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PanelMap implements SlidingUpPanelLayout.PanelSlideListener{
	public SlidingUpPanelLayout mSlidingUpPanelLayout;
	public MapChooser mapChooser;
	private View V;
	private MapFragment parent;
	final Logger log = LoggerFactory.getLogger(PanelMap.class);
	ImageButton dragView;
	/**
	 * Both arrow drawables are loaded once per instance and reused on every slide callback, with
	 * the tint reapplied each time.
	 */
	Drawable slide_down = MainApplication.getAppContext().getResources().getDrawable(R.drawable.ic_action_slide_down);
	Drawable slide_up = MainApplication.getAppContext().getResources().getDrawable(R.drawable.ic_action_slide_up);
	
	
	public PanelMap(View view, MapFragment parentClass) {
		V = view;
		parent = parentClass;
		/**
		 * create the mapChooser which controls the maplist
		 */
		mapChooser = new MapChooser(V,parent);
		mapChooser.configureButtons();

		/**
		 * setup the sliding upper panel for mapChooser
		 */
		mSlidingUpPanelLayout = (SlidingUpPanelLayout) V.findViewById(R.id.view_maps_slidinglayoutpanel);
		mSlidingUpPanelLayout.setPanelSlideListener(this);

		dragView =(ImageButton) V.findViewById(R.id.panel_map_slideup_button);
	}

	protected SlidingUpPanelLayout getPanel() {
		return mSlidingUpPanelLayout;
	}
	
	@Override
	public void onPanelSlide(View panel, float slideOffset) {
		// Only an offset of exactly 1, the fully expanded panel, shows the down arrow; any other
		// position shows the up arrow. MULTIPLY tints the icon with MapFragment's current button
		// color.
		if (slideOffset==1) {
			slide_down.setColorFilter(MapFragment.getButtonColor(), PorterDuff.Mode.MULTIPLY);
			dragView.setImageDrawable(slide_down);
		} else {
			slide_up.setColorFilter(MapFragment.getButtonColor(), PorterDuff.Mode.MULTIPLY);
			dragView.setImageDrawable(slide_up);
		}
	}

	/**
	 * The remaining state callbacks are empty; icon updates depend only on onPanelSlide.
	 */
	@Override
	public void onPanelCollapsed(View panel) {
	}

	@Override
	public void onPanelExpanded(View panel) {
	}

	@Override
	public void onPanelAnchored(View panel) {
	}

	@Override
	public void onPanelHidden(View panel) {
	}
}
