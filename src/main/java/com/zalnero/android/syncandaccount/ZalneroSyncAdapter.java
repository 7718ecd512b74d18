package com.zalnero.android.syncandaccount;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.zalnero.android.dataproviders.PostingService;

/**
 * The sync of the app account: each sync sends the uploads still pending (stapps, pictures, deletes).
 */
public class ZalneroSyncAdapter extends AbstractThreadedSyncAdapter {

	public ZalneroSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
			SyncResult syncResult) {
		PostingService.startSyncUpload();
	}
}
