package com.zalnero.android.activity;

import android.os.Bundle;

/**
 * Adds nothing yet, so it behaves exactly like ZalneroMainActivity and inherits all its setup.
 */
public class ZalneroDevelopmentActivity extends ZalneroMainActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
