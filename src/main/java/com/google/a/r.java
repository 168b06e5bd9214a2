package com.google.a;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.LongSerializationPolicy;
import com.google.gson.internal.Excluder;
import com.google.gson.reflect.TypeToken;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class r {
	private Excluder a;
	private LongSerializationPolicy b;
	private FieldNamingStrategy c;
	private final Map d;
	private final List e;
	private final List f;
	private int i;
	private int j;
	private boolean k;
	private boolean g;
	private String h;
	private boolean l;
	private boolean n;
	private boolean m;
	private boolean o;

	public r() {
		a = Excluder.DEFAULT;
		b = LongSerializationPolicy.DEFAULT;
		c = FieldNamingPolicy.IDENTITY;
		d = new HashMap();
		e = new ArrayList();
		f = new ArrayList();
		i = 2;
		j = 2;
		m = true;
	}

	private void a(String datePattern, int dateStyle, int timeStyle, List args) {
		DefaultDateTypeAdapter adapter;
		if ((datePattern == null) || "".equals(datePattern.trim())) {
			if (dateStyle == 2 || timeStyle == 2) {
				return;
			}
			adapter = new DefaultDateTypeAdapter(dateStyle, timeStyle);
		} else {
			adapter = new DefaultDateTypeAdapter(datePattern);
		}
		args.add(ai.a(TypeToken.get(Date.class), adapter));
		args.add(ai.a(TypeToken.get(Timestamp.class), adapter));
		args.add(ai.a(TypeToken.get(java.sql.Date.class), adapter));
	}

	public Gson a() {
		List factories = new ArrayList();
		factories.addAll(e);
		Collections.reverse(factories);
		factories.addAll(f);
		a(h, i, j, factories);
		return new Gson(a, c, d, g, k, o, m, n, l, b, factories);
	}
}
