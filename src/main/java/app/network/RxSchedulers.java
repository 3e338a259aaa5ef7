package app.network;

import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;

import mainthread.MainThreadSchedulers;

import schedulers.IoSchedulers;

import streams.Publisher;

/**
 * 实现线程调度
 */
public class RxSchedulers {
    public static <T> FlowableTransformer<T, T> applySchedulers() {
        // A new transformer is built on each call, so the same helper works for any element type
        // T, such as Flowable<ResponseBean>.
        return new FlowableTransformer<T, T>() {
            @Override
            public Publisher<T> apply(Flowable<T> upstream) {
                return upstream
                        .o(IoSchedulers.get())
                        .q(IoSchedulers.get())
                        .e(MainThreadSchedulers.get());
            }
        };
    }
}
