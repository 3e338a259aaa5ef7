/*
 * Used as an RxJava retryWhen handler: each error either becomes a timer that triggers a
 * resubscription or is passed on to end the stream.
 */
package retry;

import com.raltelio.screenrecorder.ctrl.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;

/**
 * 错误重试处理
 */
public class RetryWithDelay implements Function<Observable<? extends Throwable>, Observable<?>> {

    private int maxRetries = 10;// 最大重试次数
    private int retryDelayMillis = 1000;// 重试间隔时间
    /**
     * The count lives on the instance and is never reset, so errors keep adding to it for as long
     * as the instance is reused.
     */
    private int retryCount = 0;// 当前重试次数
    @Override
    public Observable<?> apply(Observable<? extends Throwable> errors) throws Exception {
        return errors.flatMap(new Function<Throwable, ObservableSource<?>>() {
            @Override
            public ObservableSource<?> apply(Throwable throwable) throws Exception {
                // Each delay grows with the count: 1000 ms, 2000 ms and so on up to 10000 ms,
                // about 55 seconds in total. The eleventh error is passed on.
                if (++retryCount <= maxRetries) {
                    Logger.logInfo("get error, it will try after "
                            + retryDelayMillis * retryCount
                            + " millisecond, retry count "
                            + retryCount);
                    return Observable.timer(retryDelayMillis * retryCount,
                            TimeUnit.MILLISECONDS);
                }
                return Observable.error(throwable);
            }
        });
    }
}
