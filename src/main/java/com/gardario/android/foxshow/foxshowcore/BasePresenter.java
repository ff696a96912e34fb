/*
 * Holds the presenter's view from attachView until clearView, and subclasses read it through the
 * protected field.
 */
package com.gardario.android.foxshow.foxshowcore;

public class BasePresenter<V extends FoxShowView> {

    protected V view;

    public BasePresenter() {
    }

    public void clearView() {
        this.view = null;
    }

    public void attachView(V view) {
        this.view = view;
    }
}
