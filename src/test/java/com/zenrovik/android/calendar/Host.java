package com.zenrovik.android.calendar;

import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import app.calendar.view.BaseCalendarFragment;

import java.util.Collections;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests, which Robolectric lacks: a new process for each test (fresh
 * WorkManager and month page cache), AsyncTasks run in order, and workers run when a test says.
 */
public final class Host {

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** As at process start; enqueued work waits for {@link #runWorker}. */
    public static void start() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BaseCalendarFragment.pageCache.clear();
        Configuration configuration = new Configuration.Builder().setExecutor(work -> { }).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context(), configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** Runs a worker as WorkManager would, through its default factory. */
    public static ListenableWorker.Result runWorker(Class<? extends Worker> type) {
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, Runnable::run,
                null, WorkerFactory.getDefaultWorkerFactory(), null, null);
        Worker worker = (Worker) WorkerFactory.getDefaultWorkerFactory()
                .createWorkerWithDefaultFallback(context(), type.getName(), parameters);
        return worker.doWork();
    }
}
