/*
 * Runs each task on its own thread and delivers the outcome on the main thread: addBgTask lists
 * the task in running_ and launches a TaskThread, finishTaskOf runs it and posts callBack, which
 * calls onSuccess or onFailure unless the task was stopped, then drops it from the lists.
 * addFgTask also makes the task the current one and shows the shared progressDialog, whose text
 * getStatusText builds from that task's byte counts, refreshed through TextHandler. running_ and
 * discarded_ are guarded by the instance lock; displayTaskStatus_ is volatile so it can be read
 * without the lock.
 */
package com.zalnolia.tools.httpconnect;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;

import com.dalvanor.sme.EMPView;
import com.dalvanor.sme.LPMid;
import com.zalnolia.tools.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import unnamed.MessageUpdater;
import unnamed.ProgressDialogShower;
import unnamed.TaskThread;
import unnamed.WaitDialogCancelListener;

/**
 * 任务执行器：任务在后台线程运行，onSuccess/onFailure 在 UI 线程回调；前台任务同时显示共享的进度对话框。
 * 已停止（setStop(true)）的任务不再回调。
 */
public class WaitDialog {

    /** 共享的进度对话框，关闭后置为 null */
    public static ProgressDialog progressDialog;

    /**
     * Bound to the main looper, so posts from worker threads and from code without an Activity run
     * on the UI thread.
     */
    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    private final TaskLauncher launcher_ = new TaskLauncher(this);
    private final TextHandler textHandler_ = new TextHandler(this);
    /** 已启动、回调尚未执行完的任务 */
    private final List<Task> running_ = new ArrayList<Task>();
    /** 用户退出时仍在运行的普通任务：它们的结果被丢弃，全部结束后清除 displayTaskStatus_ */
    private final List<Task> discarded_ = new ArrayList<Task>();
    private volatile boolean displayTaskStatus_;
    /** 前台任务（进度对话框取消时停止的任务） */
    private Task currentTask_;
    private String message_;

    public WaitDialog() {
    }

    /** 后台执行任务 */
    public void addBgTask(Task task) {
        task.dlg_ = this;
        // The task is listed before its thread starts, so callBack can never try to remove it
        // before it was added.
        synchronized (this) {
            running_.add(task);
        }
        launcher_.launch(task);
    }

    /**
     * 显示进度对话框并执行任务，对话框取消（返回键）时停止该任务。
     * 三个整型参数调用方都传 0，未使用。
     */
    public void addFgTask(Activity activity, String msg, int arg1, int arg2, int arg3, Task task) {
        // Set before the dialog is shown and the task launched, so getStatusText and showProgress
        // already see this task.
        message_ = msg;
        currentTask_ = task;
        task.progressOwner_ = activity;
        activity.runOnUiThread(new ProgressDialogShower(this, activity));
        addBgTask(task);
    }

    /** 停止按名称（EMPView.taskNameList 中登记的名称）找到的未完成任务 */
    public synchronized boolean removeTask(String name) {
        for (Task task : running_) {
            // Only the first task whose registered name matches is stopped; a null name matches
            // nothing and returns false.
            if (name != null && name.equals(EMPView.taskNameList.get(task))) {
                task.setStop(true);
                return true;
            }
        }
        return false;
    }

    /** 用户已退出，正在运行的请求的结果要丢弃 */
    public boolean getDisplayTaskStatus() {
        return displayTaskStatus_;
    }

    public synchronized void setDisplayTaskStatus(boolean status) {
        displayTaskStatus_ = status;
        // Passing true snapshots the tasks running right now; false only clears the snapshot.
        // Tasks started later are never added.
        discarded_.clear();
        if (status) {
            for (Task task : running_) {
                if (task.type_ != 2) { // 图片下载不受影响
                    discarded_.add(task);
                }
            }
        }
    }

    /** 显示没有任务的进度对话框（如下载 apk） */
    public void showProgressdialog(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                progressDialog = ProgressDialog.show(activity, "提示", getStatusText(), true, true,
                        new WaitDialogCancelListener(WaitDialog.this));
            }
        });
    }

    /** 进度对话框的文字：提示信息加下载百分比 */
    public String getStatusText() {
        String text = message_ != null ? message_ : "请稍候...";
        Task task = currentTask_;
        if (task != null && task.totalSize_ > 0) {
            // The long multiply keeps large downloads from overflowing int; 1000 of 4000 bytes
            // gives " 25%", while an unknown size of -1 shows no percentage.
            text = text + " " + (task.finished_ * 100L / task.totalSize_) + "%";
        }
        return text;
    }

    /** 在 (x, y) 处画进度图标，y 为竖直中心 */
    public void drawProcessing(Canvas g, int x, int y) {
        Bitmap progress = LPMid.progress_;
        if (progress != null) {
            // A bitmap 40 pixels high drawn at y 100 has its top at 80.
            g.drawBitmap(progress, x, y - progress.getHeight() / 2, null);
        }
    }

    /** 在 UI 线程关闭共享的进度对话框 */
    public static void cancelProgressBar(Activity activity) {
        Runnable dismiss = new Runnable() {
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    // Clearing the field makes a second dismiss do nothing.
                    progressDialog = null;
                }
            }
        };
        if (activity != null) {
            activity.runOnUiThread(dismiss);
        } else {
            UI_HANDLER.post(dismiss);
        }
    }

    public static Task getCurrentTask(WaitDialog dlg) {
        return dlg.currentTask_;
    }

    /** 在工作线程执行任务，再到 UI 线程回调 */
    public static void finishTaskOf(final WaitDialog dlg, final Task task) {
        boolean ok = true;
        try {
            task.run(dlg);
        } catch (Exception e) {
            Utils.printException(e);
            // Falls back to toString when the exception has no message, so getErrMsg is not empty
            // after a failure.
            task.errMsg_ = e.getMessage() != null ? e.getMessage() : e.toString();
            ok = false;
        }
        final boolean success = ok;
        // Posted whether or not run threw, so every launched task reaches callBack and leaves
        // running_.
        UI_HANDLER.post(new Runnable() {
            public void run() {
                dlg.callBack(task, success);
            }
        });
    }

    private void callBack(Task task, boolean success) {
        try {
            if (!task.isStop()) {
                if (success) {
                    task.onSuccess(this);
                } else {
                    task.onFailure(this);
                }
            }
        } finally {
            // Reached even if a callback throws. With two tasks discarded, the first to finish
            // leaves the flag true and the second clears it; with nothing discarded, any finishing
            // task sets it to false.
            synchronized (this) {
                running_.remove(task);
                discarded_.remove(task);
                if (discarded_.isEmpty()) {
                    displayTaskStatus_ = false;
                }
            }
        }
    }

    /** 为每个任务启动一个 TaskThread */
    public static class TaskLauncher {
        private final WaitDialog owner_;

        TaskLauncher(WaitDialog owner) {
            owner_ = owner;
        }

        public static WaitDialog getOwner(TaskLauncher launcher) {
            return launcher.owner_;
        }

        void launch(Task task) {
            new TaskThread(this, task).start();
        }
    }

    /** 在 UI 线程刷新进度对话框的文字 */
    public static class TextHandler extends Handler {
        private final WaitDialog dlg_;

        TextHandler(WaitDialog dlg) {
            super(Looper.getMainLooper());
            dlg_ = dlg;
        }

        void refresh() {
            // The handler runs on the main looper, so MessageUpdater executes on the UI thread.
            post(new MessageUpdater(this, dlg_));
        }
    }

    /** 任务：type 0 普通，2 图片下载 */
    public abstract static class Task {
        /** 被停止的任务中断下载且不再回调 */
        public volatile boolean stopped;
        private final int type_;
        private String errMsg_ = "";
        WaitDialog dlg_;
        /** 前台任务显示进度对话框的 Activity */
        Activity progressOwner_;
        int totalSize_;
        int finished_;

        public Task(int type) {
            type_ = type;
        }

        public abstract void run(WaitDialog dlg) throws Exception;

        public void onSuccess(WaitDialog dlg) {
            dismissProgress();
        }

        public void onFailure(WaitDialog dlg) {
            dismissProgress();
        }

        private void dismissProgress() {
            if (progressOwner_ != null) {
                cancelProgressBar(progressOwner_);
            }
        }

        public String getErrMsg() {
            return errMsg_;
        }

        public boolean isStop() {
            return stopped;
        }

        public void setStop(boolean stop) {
            stopped = stop;
        }

        /** 下载的总长度（未知时为 -1） */
        public void setTotalSize(int size) {
            totalSize_ = size;
            // A new total restarts the count, so the percentage begins again at 0.
            finished_ = 0;
            showProgress();
        }

        /** 又收到 n 个字节 */
        public void updateFinish(int n) {
            finished_ += n;
            showProgress();
        }

        private void showProgress() {
            // Only the foreground task refreshes the dialog text; background tasks count their
            // bytes without showing them.
            if (dlg_ != null && dlg_.currentTask_ == this) {
                dlg_.textHandler_.refresh();
            }
        }
    }
}
