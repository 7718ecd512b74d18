package com.brivadex.android;

import android.content.Context;

import com.brivadex.android.impl.DefaultFuzzingConfiguration;
import com.brivadex.android.impl.BrivaDexFormatterImpl;

/**
 * Each call builds a new formatter. The default one shares the DefaultFuzzingConfiguration
 * instance.
 */
public final class BrivaDexFormat {

	/**
	 * static method for instantiating BrivaDexFormatter
	 *
	 * @param context
	 * @return the BrivaDexFormatter with the default implementation
	 */
	public static final BrivaDexFormatter getInstance(Context context) {
		return new BrivaDexFormatterImpl(DefaultFuzzingConfiguration.getInstance(),context);
	}


	/**
	 * the static method for instantiating BrivaDexFormatter with a custom
	 * FuzzingConfiguration
	 * 
	 * @param config
	 *            custom configuration
	 * @param context
	 * @return the BrivaDexFormatter
	 */
	public static final BrivaDexFormatter getInstance(FuzzingConfiguration config, Context context) {
		// config is used as given, with no null check.
		return new BrivaDexFormatterImpl(config,context);
	}


}
