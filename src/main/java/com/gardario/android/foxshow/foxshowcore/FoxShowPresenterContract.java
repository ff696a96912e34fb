package com.gardario.android.foxshow.foxshowcore;

/**
 * This specifies the contract between the view and the presenter.
 */
public interface FoxShowPresenterContract {
}
