/*
 * Observer base whose onSubscribe and onComplete do nothing, so subclasses need only supply onNext
 * and onError.
 */
package com.gardario.android.foxshow.foxshowcore;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public abstract class PresenterObserver<T> implements Observer<T> {

    public PresenterObserver(FoxShowView view) {
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onComplete() {

    }
}
