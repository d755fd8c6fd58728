/*
 * Runs the diagnostic log upload as a WorkManager job: it passes the app context to Доступ, calls
 * ВыгрузкаЖурнала.отправить, writes the result text to logcat and turns the outcome into a work
 * result.
 */
package ru.jalsanix.app;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Фоновая выгрузка журнала диагностики. Итог выгрузки уходит в {@code logcat}.
 */
public class ВыгрузкаРабота extends Worker {
    public ВыгрузкаРабота(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Доступ.контекст(getApplicationContext());
        try {
            ВыгрузкаЖурнала.Итог разбор = ВыгрузкаЖурнала.отправить(getApplicationContext());
            Log.i("МоиКаналы", "журнал диагностики: " + разбор.текст);
            if (разбор.ок) return Result.success();
            // A failed upload is retried only when the result asks for it. Otherwise the job ends
            // as success, so WorkManager does not schedule it again.
            return разбор.повторить ? Result.retry() : Result.success();
        } catch (Throwable e) {
            Log.w("МоиКаналы", "выгрузка журнала упала: " + e);
            // Any throwable, including an Error, leads to a retry instead of a failed job.
            return Result.retry();
        }
    }
}
