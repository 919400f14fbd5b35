/*
 * Callback that DocumentTable invokes after its rows change or a batched update ends.
 */
package org.elvovex.interfaces;

public interface onDocDataChange {
    void onDataChange();
}
