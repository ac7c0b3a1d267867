/*
 * Holds one eagerly created instance through getInstance and no other state.
 */
package br.com.velnorex.apps.manager.model;

public class GPS {
    private GPS() {
    }

    private static final GPS INSTANCE = new GPS();

    public static GPS getInstance() {
        return INSTANCE;
    }
}
