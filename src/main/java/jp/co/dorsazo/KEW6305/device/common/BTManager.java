/*
 * Declares a type code query, a discovering flag, and detect and cancel calls that take an Android
 * Context.
 */
package jp.co.dorsazo.KEW6305.device.common;

import android.content.Context;

public interface BTManager {
    int Type();
    boolean isDiscovering();
    boolean detect(Context ctx);
    boolean cancel(Context ctx);
}
