/*
 * Receives transfer-completion messages for Main. A what of 1 carries a finished path as a URL
 * string in obj, and an arg1 of 1 adds the upload toast. A what of 2 only shows the download
 * toast. Finished paths gather in Main's finishedPaths and are used up once they match the folder
 * on screen.
 */
package com.evlalix.sync.ui;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.evlalix.sync.R;

class MainTransferHandler extends Handler {
    final Main main;

    MainTransferHandler(Main main) {
        super();
        this.main = main;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
        // obj must contain "/api". Otherwise indexOf gives -1 and substring throws.
        case 1:
            String s = (String)msg.obj;
            // Keeps the URL from "/api" onward, so a URL ending in "/api/v1/x/" leaves just
            // "/api/v1/x/".
            s = s.substring(s.indexOf("/api"));
            // The root folder is stored without its trailing slash, for example
            // "…/api/v1/:home:rootfolder/" becomes "/api/v1/:home:rootfolder".
            if (s.endsWith("/api/v1/:home:rootfolder/"))
            {
                s = "/api/v1/:home:rootfolder";
            }
            // The path is recorded before the check, so a folder finished while another one is
            // shown still reloads later, once it becomes current.
            main.finishedPaths.add(s);
            if (msg.arg1 == 1)
            {
                Toast.makeText(main, main.getString(R.string.upload_finish), Toast.LENGTH_SHORT).show();
            }
            // The list reloads only when the finished path is the folder on screen and no action
            // is running. In any other case the path stays in finishedPaths for later.
            if (main.finishedPaths.contains(main.currentPath) && main.currentAction == Main.ActionType.NULL)
            {
                main.reloadList(1);
                // The path is removed right after the reload, so a later message for another
                // folder does not reload this one again while it is still current.
                main.finishedPaths.remove(main.currentPath);
            }
            return;

        case 2:
            Toast.makeText(main, main.getString(R.string.download_finish), Toast.LENGTH_SHORT).show();
            return;
        }
        // Any other what value falls through to the base Handler.
        super.handleMessage(msg);
    }
}
