package com.quanovio.filedownload.core.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalUnit;

import org.quartz.CronScheduleBuilder;

/**
 * Quartz Cron 表达式工具类
 *
 */
public class CronUtils {

    /**
     * Cron 表达式格式化器
     */
    private static final DateTimeFormatter CRON_FORMAT = DateTimeFormatter.ofPattern("ss mm HH dd MM ? yyyy");

    /**
     * 生成指定时间间隔后的 Cron 表达式
     *
     * @param amountToAdd 时间间隔
     * @param unit        时间单位
     * @return Cron 表达式
     */
    public static String generateCronExpression(long amountToAdd, TemporalUnit unit) {
        // Uses the system default clock and zone. Every field, year included, is fixed, so the
        // expression matches one single second and fires at most once.
        LocalDateTime time = LocalDateTime.now().plus(amountToAdd, unit);
        return time.format(CRON_FORMAT);
    }

    /**
     * 判断一个字符串是否是合法的 Cron 表达式
     *
     * @param cronExpression Cron 表达式
     * @return 是否合法
     */
    public static boolean isCronExpressionValid(String cronExpression) {
        boolean isCron = true;
        try {
            // Only whether building the schedule throws matters. Any exception from parsing marks
            // the expression as invalid.
            CronScheduleBuilder.cronSchedule(cronExpression);
        } catch (Exception e) {
            isCron = false;
        }
        return isCron;
    }

    /**
     * The delay counts from the moment of this call, not from when the job is scheduled.
     */
    public static String generateDelay5sCronExpression() {
        return generateCronExpression(5, ChronoUnit.SECONDS);
    }

    public static String generateDelay8sCronExpression() {
        return generateCronExpression(8, ChronoUnit.SECONDS);
    }

    public static String generateDelay10sCronExpression() {
            return generateCronExpression(10, ChronoUnit.SECONDS);
        }

    public static void main(String[] args) {
        // 生成当前时间+60 秒的 Cron 表达式
        System.out.println(generateCronExpression(60, ChronoUnit.SECONDS));
        // 判断当前时间+60 秒的 Cron 表达式是否合法
        System.out.println(isCronExpressionValid(generateCronExpression(60, ChronoUnit.SECONDS)));
    }



}
