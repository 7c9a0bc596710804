// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

/** Grid actions sent to the client. */
public final class SITGridUtils {

    /** The client action that locks or unlocks grid cells. */
    public static final String ACTION_LOCK_CELL = "setCellLock";

    private SITGridUtils() {
    }

    /**
     * Locks (or unlocks) cells of the entry's grid: for each field key, the given row indexes.
     * Queues one "setCellLock" action with {"key": entryKey, "cells": fieldRows, "lock": lock}.
     */
    public static void lockCell(IClientViewProxy proxy, String entryKey, Map<String, int[]> fieldRows, boolean lock) {
        Map<String, Object> param = new HashMap<>(4);
        param.put("key", entryKey);
        param.put("cells", fieldRows);
        param.put("lock", lock);
        proxy.addAction(ACTION_LOCK_CELL, param);
    }
}
