/*
 * Runs one update check with force set to true, skipping the interval limit; start() queues it
 * once when the manager starts.
 */
package com.evleren.panel.server.framework;

/**
 * 更新检查任务
 */
final class UpdateCheckTask implements Runnable {

    /**
     * 更新管理者
     */
    private SystemUpdateManager updateManager = null;

    /**
     * 构造器
     */
    UpdateCheckTask(SystemUpdateManager updateManager) {
        this.updateManager = updateManager;
    }

    /**
     * 更新检查
     */
    @Override
    public final void run() {
        updateManager.checkForUpdates(true);
    }

}
