package com.zalnero.android.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.zalnero.android.views.explore.MainExploreView;
import com.zalnero.android.views.map.MapFragment;
import com.zalnero.android.views.profiles.MyUserProfileView;

/**
 * The pages of the main activity: 0 explore, 1 my profile, 2 the map. Each page's fragment is made
 * once and kept; the map is reachable from everywhere through getMapView.
 */
public class RevealFragmentPagerAdapter extends FragmentPagerAdapter {

	static final int EXPLORE = 0;
	static final int PROFILE = 1;
	static final int MAP = 2;

	private static MapFragment mapFragment;

	private final Fragment[] fragments = new Fragment[3];

	public RevealFragmentPagerAdapter(FragmentManager fragmentManager, ViewPager viewPager) {
		super(fragmentManager);
		// all pages stay alive, so the map keeps its state while another page shows
		viewPager.setOffscreenPageLimit(fragments.length - 1);
	}

	public static MapFragment getMapView() {
		return mapFragment;
	}

	/** @return the fragment of the page, made on first use */
	public Fragment getFragment(int position) {
		return getItem(position);
	}

	@Override
	public Fragment getItem(int position) {
		if (fragments[position] == null) {
			switch (position) {
			case EXPLORE:
				fragments[position] = new MainExploreView();
				break;
			case PROFILE:
				fragments[position] = new MyUserProfileView();
				break;
			default:
				mapFragment = new MapFragment();
				fragments[position] = mapFragment;
			}
		}
		return fragments[position];
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		fragments[position] = fragment;
		if (fragment instanceof MapFragment) {
			mapFragment = (MapFragment) fragment;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return fragments.length;
	}
}
