package com.valtalio.dynamic_defense.mvc.views;

import android.content.DialogInterface;

class FinishClickListener implements DialogInterface.OnClickListener {
    final AdminActivity activity;

    FinishClickListener(AdminActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, int whichButton) {
        // This finishes the activity regardless of which button was pressed.
        activity.finish();
    }
}
