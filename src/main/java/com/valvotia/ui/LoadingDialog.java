/*
 * A progress dialog that shows the app's loadingbar layout as its content.
 */
package com.valvotia.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import wp.midlet.MR_HLLTower.MM.R;

public final class LoadingDialog extends ProgressDialog
{
    public LoadingDialog(Context paramContext)
    {
        super(paramContext);
    }

    @Override
    protected final void onCreate(Bundle paramBundle)
    {
        super.onCreate(paramBundle);
        setContentView(R.layout.loadingbar);
    }
}
