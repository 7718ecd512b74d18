/*
 * Holds notification preferences and maps the range between metres and localized label strings.
 * The three getters return null or 0 when their flag is off, so callers can pass the result
 * straight into a notification. GcmRegistration reads and persists the public flags and the range.
 */
package com.zalnero.android.gcm;

import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;

import com.zalnero.android.MainApplication;
import com.zalnero.android.R;

public class NotificationSettings {
	public boolean vibrate=false;
	public boolean light=true;
	public boolean sound=false;
	/**
	 * In metres; 20000 is also the fallback for labels and values that are not listed.
	 */
	protected int notificationRange=20000;
	private long[] vibrateType=new long[] {100, 200, 100, 500};
	private Uri soundType=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	private int lightColor=0xffc91339;
	
	/**
	 * Labels are loaded from resources in each instance's field initializers, so creating one
	 * needs the application context.
	 */
	Resources res=MainApplication.getAppContext().getResources();
	String NOTIFY_100M=res.getString(R.string.notifications100m);
	String NOTIFY_1000M=res.getString(R.string.notifications1000m);
	String NOTIFY_5000M=res.getString(R.string.notifications5000m);
	String NOTIFY_10000M=res.getString(R.string.notifications10000m);
	String NOTIFY_200000M=res.getString(R.string.notifications20000m);
	String NOTIFY_300000M=res.getString(R.string.notifications30000m);
	
	public long[] getVibrateType() {
		return vibrate?vibrateType:null;
	}
	
	public Uri getSoundType() {
		return sound?soundType:null;
	}
	
	public int getLightColor() {
		return light?lightColor:0;
	}
	/**
	 * Matches the label exactly against the six resource strings; any other string sets 20000.
	 */
	public void setNotificationRange(String rangeString) {
		if (rangeString.equals(NOTIFY_100M))
			notificationRange=100;
		else
			if (rangeString.equals(NOTIFY_1000M))
				notificationRange=1000;
			else
				if (rangeString.equals(NOTIFY_5000M))
					notificationRange=5000;
				else
					if (rangeString.equals(NOTIFY_10000M))
						notificationRange=10000;
					else
						if (rangeString.equals(NOTIFY_200000M))
							notificationRange=20000;
						else	
							if (rangeString.equals(NOTIFY_300000M))
								notificationRange=30000;
							else
								notificationRange=20000;
	}
	
	/**
	 * Inverse of setNotificationRange; an unlisted value such as 2500 returns the 20000 label.
	 */
	public String getNotificationRangeString() {
		return notificationRange==100?
				NOTIFY_100M
				:
				notificationRange==1000?
						NOTIFY_1000M
						:
						notificationRange==5000?
								NOTIFY_5000M
								:
								notificationRange==10000?
										NOTIFY_10000M
										:
										notificationRange==20000?
												NOTIFY_200000M
												:
												notificationRange==30000?
														NOTIFY_300000M
														:
														NOTIFY_200000M;
	}
}
