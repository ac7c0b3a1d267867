/*
 * Holds one eagerly created instance, reached only through getInstance, with no other state.
 */
package br.com.velnorex.apps.manager.model;

public class Battery {
    private Battery() {
    }

    private static final Battery INSTANCE = new Battery();

    public static Battery getInstance() {
        return INSTANCE;
    }
}
