package com.telvizo.cgh.application.framework;

import java.util.HashMap;

/**
 * The running program's shared store: values kept under int keys (see CytoWorkspaceKeys).
 */
public class WorkSpace {
	private static final WorkSpace instance = new WorkSpace();

	private final HashMap<Integer, Object> values = new HashMap<>();

	public static WorkSpace getInstance() {
		return instance;
	}

	public synchronized Object get(int key) {
		return values.get(key);
	}

	public synchronized void set(int key, Object value) {
		values.put(key, value);
	}

	public synchronized void remove(int key) {
		values.remove(key);
	}
}
