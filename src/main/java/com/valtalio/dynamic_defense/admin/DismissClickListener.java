/*
 * Click handler that only dismisses the dialog it was given; the password dialog uses it for its
 * decline button.
 */
package com.valtalio.dynamic_defense.admin;

import android.app.Dialog;
import android.view.View;

final class DismissClickListener implements View.OnClickListener {
   final Dialog dialog;

   DismissClickListener(final Dialog d) {
       dialog = d;
   }

   @Override
   public void onClick(final View view) {
       dialog.dismiss();
   }
}
