/*
 * Callback through which ConsumerService delivers a request's result map along with the tag it was
 * sent with.
 */
package br.com.velnorex.apps.manager.util;

import java.util.Map;

public interface OnTaskCompleted {
    void processFinish(Map<String, String> output, String requestCode);
}
