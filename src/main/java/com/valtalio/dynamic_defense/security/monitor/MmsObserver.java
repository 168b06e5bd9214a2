package com.valtalio.dynamic_defense.security.monitor;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.valtalio.dynamic_defense.security.MonitorService;

public class MmsObserver extends ContentObserver {
	
	private ContentResolver resolver;
	private MonitorService service;
	
	public MmsObserver(Handler handler, ContentResolver resolver, MonitorService service) {
		super(handler);
		this.resolver = resolver;
		this.service = service;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		
		// try to process SMS-MMS.
		Uri mmsUri = Uri.parse( "content://mms" );
		Cursor mmsQuery = resolver.query(mmsUri, null, null, null, null);
		boolean hasRow = mmsQuery.moveToNext();
		String type="";
		
		int index=-1;
		try {
			// Without a protocol column the observer closes the cursor, reports "MMS Sent" at once
			// and returns.
			index=mmsQuery.getColumnIndexOrThrow("protocol");

		} catch (IllegalArgumentException e) {
			Log.w(MonitorConstants.tag, "MMS Sent, error caught");
			mmsQuery.close();
			service.report("MMS Sent", null);
			return;
		}

		// With no rows, type stays "" and nothing is reported; only a null protocol on the first
		// row reports "MMS Received".
		if (hasRow)
			type=mmsQuery.getString(index);
		mmsQuery.close();
		
		if (type == null)  {
			service.report("MMS Received", null);
		}
	}

}
