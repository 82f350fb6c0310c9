/*
 * A timer task that broadcasts ACTION_SEND_COMMAND_SUCCESSFUL, scheduled by connect() one second
 * after a connection attempt.
 */
package com.renvoro.service;

import java.util.TimerTask;

class CommandSuccessTask extends TimerTask {

    final BLEService service;

    CommandSuccessTask(BLEService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Runs on the service's Timer thread, not the main thread.
        service.broadcastAction(BLEService.ACTION_SEND_COMMAND_SUCCESSFUL);
    }
}
