/*
 * Shows a LoadingDialog on the game activity only when the owner has none, so repeated posts leave
 * a single dialog until dismissProgressDialog clears it.
 */
package com.valvotia.activity_other;

import com.valvotia.ui.LoadingDialog;

import wp.midlet.MR_HLLTower.ui.MR_GL_Activity;

/**显示进度框*/
final class ProgressDialogRunnable implements Runnable {
    ProgressDialogRunnable(Activity_GetAccount owner){
        this.owner = owner;
    }

    final Activity_GetAccount owner;
  @Override
  public final void run()
  {
    if (owner.progressDialog == null)
    {
      owner.progressDialog = new LoadingDialog(MR_GL_Activity.instance);
      owner.progressDialog.show();
    }
  }
}
