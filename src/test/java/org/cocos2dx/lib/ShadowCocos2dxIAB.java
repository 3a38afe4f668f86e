/*
 * Replaces Cocos2dxIAB's two native callbacks with recorders that each append one string to a
 * shared list, so tests can compare the calls as text.
 */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Records the callbacks that Cocos2dxIAB makes into the engine's native side. */
@Implements(Cocos2dxIAB.class)
public class ShadowCocos2dxIAB {
    /**
     * Static and shared by every test in the JVM; tests clear it themselves.
     */
    static final List<String> events = new ArrayList<String>();

    @Implementation
    protected static void nativeOnRequestProductFinish(boolean success, int responseCode) {
        events.add("products " + success + " " + responseCode);
    }

    @Implementation
    protected static void nativeOnStorePurchaseEvent(String productId, int event, int quantity, String receipt, String signature, String orderId) {
        // Fields are comma-joined in parameter order; a null receipt, signature or order ID is
        // written as "null".
        events.add(String.join(",", productId, "" + event, "" + quantity, receipt, signature, orderId));
    }
}
