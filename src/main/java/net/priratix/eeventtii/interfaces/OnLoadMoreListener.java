/*
 * Callback contract with one no-argument method for requesting more items.
 */
package net.priratix.eeventtii.interfaces;

public interface OnLoadMoreListener {
    void onLoadMore();

}
