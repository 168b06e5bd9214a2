package com.valtalio.dynamic_defense.security.monitor;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.valtalio.dynamic_defense.security.MonitorService;

public class SmsObserver extends ContentObserver {
	
	private ContentResolver resolver;
	private MonitorService service;
	
	public SmsObserver(Handler handler, ContentResolver resolver, MonitorService service) {
		super(handler);
		this.resolver = resolver;
		this.service = service;
	}
	
	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		// try to process SMS-MMS.
		Uri smsUri = Uri.parse("content://sms");
		Cursor sms = resolver.query(smsUri , null, null, null, null);
		// An empty provider leaves no row to inspect, so the cursor is closed and nothing is
		// reported.
		if (!sms.moveToNext()) {
			sms.close();
			return;
		}
		String type="";
		int index=-1;
		try {
			// A provider without a protocol column is logged and skipped without reporting.
			index=sms.getColumnIndexOrThrow("protocol");

		} catch (IllegalArgumentException ex) {
			Log.e(MonitorConstants.tag, "Could not find protocol column in SMS Monitor.");
			sms.close();
			return;
		}

		// The type comes from the first row only, so each change reports exactly one event.
		type=sms.getString(index);
		sms.close();
		
		// Only received messages carry a protocol, so a null protocol is a sent message
		if (type == null) {
			service.report("SMS Sent", null);
		} else {
			service.report("SMS Received", null); 
		}
	}
}
