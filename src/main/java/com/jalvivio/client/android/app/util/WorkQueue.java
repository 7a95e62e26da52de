package com.jalvivio.client.android.app.util;

/**
 * A queue of pending work. DashboardScreen declares one and puts nothing on it.
 */
public class WorkQueue<T> {
}
