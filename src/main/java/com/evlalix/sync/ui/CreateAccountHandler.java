/*
 * Passes each message this Handler receives to CreateAccount.handleMessage, after the base class's
 * empty default.
 */
package com.evlalix.sync.ui;

import android.os.Handler;
import android.os.Message;

class CreateAccountHandler extends Handler {
    final CreateAccount account;

    CreateAccountHandler(CreateAccount a) {
        account = a;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        account.handleMessage(msg);
    }
}
