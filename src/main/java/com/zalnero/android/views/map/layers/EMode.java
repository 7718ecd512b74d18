package com.zalnero.android.views.map.layers;

/**
 * These modes determine how zalnero appear on the map
 */
public enum EMode {
	/** Only your own zalnero and clusters are displayed, not pinned ones from others */
	ONLY_MY_ZALNERO,
	/** your own zalnero and pinned zalnero of others are displayed */
	MY_PINNED_ZALNERO,
	/** All visible clusters and zalnero are displayed */
	EXPLORE, 
	/** Only zalnero that are tapped on on the map are displayed as reduced icons */
	SELECTION,
	/** no zalnero are displayed */
	OFF
}
