package retry;

import com.raltelio.screenrecorder.ctrl.Logger;

import function.Mapper;

import io.reactivex.m_2;
import io.reactivex.r_2;

import java.util.concurrent.TimeUnit;

/**
 * 错误重试处理
 */
public class RetryWithDelay implements Mapper<m_2<? extends Throwable>, m_2<?>> {

    private int maxRetries = 10;// 最大重试次数
    private int retryDelayMillis = 1000;// 重试间隔时间
    private int retryCount = 0;// 当前重试次数
    @Override
    public m_2<?> apply(m_2<? extends Throwable> errors) throws Exception {
        return errors.flatMap(new Mapper<Throwable, r_2<?>>() {
            @Override
            public r_2<?> apply(Throwable throwable) throws Exception {
                if (++retryCount <= maxRetries) {
                    Logger.logInfo("get error, it will try after "
                            + retryDelayMillis * retryCount
                            + " millisecond, retry count "
                            + retryCount);
                    return m_2.timer(retryDelayMillis * retryCount,
                            TimeUnit.MILLISECONDS);
                }
                return m_2.error(throwable);
            }
        });
    }
}
