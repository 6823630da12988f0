package com.quanovio.filedownload.core.util;

/**
 * 线程内计时器：begin() 记下当前线程的起始时间，end() 返回从起始时间到现在经过的毫秒数。
 * end() 不会清除起始时间，同一线程可以多次调用以得到累计耗时。
 */
public final class Profiler {

    private static final ThreadLocal<Long> START_TIME = new ThreadLocal<>();

    private Profiler() {
    }

    /**
     * 开始计时（重新开始）
     */
    public static void begin() {
        START_TIME.set(System.currentTimeMillis());
    }

    /**
     * 结束计时
     *
     * @return 自 begin() 起经过的毫秒数；当前线程未调用 begin() 时返回 0
     */
    public static long end() {
        Long start = START_TIME.get();
        if (start == null) {
            return 0L;
        }
        return System.currentTimeMillis() - start;
    }
}
