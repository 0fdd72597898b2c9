/*
 * Both methods walk the public fields of P2PDataAlarmConfig by reflection and skip static ones, so
 * a field added to the config is copied and compared without touching this code.
 */
package com.zenvonia.p2pComm.tools;

import com.zenvonia.p2pComm.P2PDataAlarmConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Copies and compares alarm configs field by field (used to back up the loaded settings and to
 * tell whether the user changed them).
 */
public class AlarmConfigHelper {

	/** Copies every field of src into dst; false when either is missing. */
	public boolean copy(P2PDataAlarmConfig src, P2PDataAlarmConfig dst) {
		if (src == null || dst == null)
			return false;
		try {
			for (Field f : P2PDataAlarmConfig.class.getFields()) {
				// Assigns references, so object-typed fields end up shared between src and dst
				// rather than duplicated.
				if (!Modifier.isStatic(f.getModifiers()))
					f.set(dst, f.get(src));
			}
		} catch (IllegalAccessException e) {
			return false;
		}
		return true;
	}

	public boolean isSame(P2PDataAlarmConfig a, P2PDataAlarmConfig b) {
		if (a == null || b == null)
			return a == b;
		try {
			for (Field f : P2PDataAlarmConfig.class.getFields()) {
				if (!Modifier.isStatic(f.getModifiers()) && !f.get(a).equals(f.get(b)))
					return false;
			}
		} catch (IllegalAccessException e) {
			return false;
		}
		return true;
	}
}
