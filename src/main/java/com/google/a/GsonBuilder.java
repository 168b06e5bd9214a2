/*
 * Collects settings and adapter factories, and create turns them into a Gson instance. The
 * constructor sets the defaults: the default excluder and long policy, identity field naming,
 * default date and time styles, and HTML escaping on. Every other flag starts false and
 * datePattern starts null. Each call to create builds a fresh factory list from the builder's
 * current state and passes it, with every setting, to a new Gson.
 */
package com.google.a;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.LongSerializationPolicy;
import com.google.gson.internal.Excluder;
import com.google.gson.reflect.TypeToken;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GsonBuilder {
	private Excluder excluder;
	private LongSerializationPolicy longSerializationPolicy;
	private FieldNamingStrategy fieldNamingPolicy;
	private final Map instanceCreators;
	private final List factories;
	private final List hierarchyFactories;
	private int dateStyle;
	private int timeStyle;
	private boolean complexMapKeySerialization;
	private boolean serializeNulls;
	private String datePattern;
	private boolean serializeSpecialFloatingPointValues;
	private boolean prettyPrinting;
	private boolean escapeHtmlChars;
	private boolean generateNonExecutableJson;

	public GsonBuilder() {
		excluder = Excluder.DEFAULT;
		longSerializationPolicy = LongSerializationPolicy.DEFAULT;
		fieldNamingPolicy = FieldNamingPolicy.IDENTITY;
		instanceCreators = new HashMap();
		factories = new ArrayList();
		hierarchyFactories = new ArrayList();
		dateStyle = DateFormat.DEFAULT;
		timeStyle = DateFormat.DEFAULT;
		escapeHtmlChars = true;
	}

	private void addTypeAdaptersForDate(String datePattern, int dateStyle, int timeStyle, List factories) {
		DefaultDateTypeAdapter adapter;
		// A pattern that is null or only whitespace falls back to the two styles. If either style
		// is still DateFormat.DEFAULT, the method returns without adding any date factory.
		if ((datePattern == null) || "".equals(datePattern.trim())) {
			if (dateStyle == DateFormat.DEFAULT || timeStyle == DateFormat.DEFAULT) {
				return;
			}
			adapter = new DefaultDateTypeAdapter(dateStyle, timeStyle);
		} else {
			adapter = new DefaultDateTypeAdapter(datePattern);
		}
		// One adapter instance serves all three date types. Each is registered as an exact-type
		// factory, so a subclass token does not match it.
		factories.add(TreeTypeAdapter.newFactory(TypeToken.get(Date.class), adapter));
		factories.add(TreeTypeAdapter.newFactory(TypeToken.get(Timestamp.class), adapter));
		factories.add(TreeTypeAdapter.newFactory(TypeToken.get(java.sql.Date.class), adapter));
	}

	public Gson create() {
		// The registered factories are copied and reversed, so the last one added comes first.
		// Hierarchy factories follow in insertion order, and date factories go last. For example,
		// factories A then B give the order B, A, hierarchy factories, date factories.
		List factories = new ArrayList();
		factories.addAll(this.factories);
		Collections.reverse(factories);
		factories.addAll(hierarchyFactories);
		addTypeAdaptersForDate(datePattern, dateStyle, timeStyle, factories);
		return new Gson(excluder, fieldNamingPolicy, instanceCreators, serializeNulls, complexMapKeySerialization,
				generateNonExecutableJson, escapeHtmlChars, prettyPrinting, serializeSpecialFloatingPointValues,
				longSerializationPolicy, factories);
	}
}
