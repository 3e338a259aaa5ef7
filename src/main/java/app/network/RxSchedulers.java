/*
 * Supplies a Flowable transformer, applied with compose, that subscribes and disposes on the IO
 * scheduler and delivers items on the Android main thread.
 */
package app.network;

import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Publisher;

/**
 * 实现线程调度
 */
public class RxSchedulers {
    /**
     * A new transformer per call, typed to T so the chain keeps its element type.
     */
    public static <T> FlowableTransformer<T, T> applySchedulers() {
        return new FlowableTransformer<T, T>() {
            @Override
            public Publisher<T> apply(Flowable<T> upstream) {
                return upstream
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        };
    }
}
