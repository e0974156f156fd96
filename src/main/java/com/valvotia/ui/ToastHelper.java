/*
 * Shows multi-line Android toasts built from one message string. showAsync cancels the current
 * toast, stores the message statically and starts a Background thread whose PostRunnable posts
 * ShowRunnable to the activity's UI thread, which calls showToast. showToast splits the message on
 * '|' into centred rows: '#name' rows load an image, other rows become single-line text, coloured
 * when they start with '&RRGGBB'.
 */
package com.valvotia.ui;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

import app.game.MathUtil;
import wp.display.RenderTarget;
import wp.display.view.GameView;
import wp.midlet.MR_HLLTower.MM.R;

public final class ToastHelper {
    private static Runnable postTask = new PostRunnable();
    public static Toast toast;
    public static Vector pending = new Vector();
    /**
     * Images loaded by showToast; kept until the next showAsync clears them.
     */
    public static Vector bitmaps = new Vector();
    static Runnable showTask = new ShowRunnable();
    static String message;

    public static void showAsync(String msg) {
        dismiss();
        pending.clear();
        bitmaps.clear();
        // Read later by ShowRunnable, so a second call before it runs replaces the text for both.
        message = msg;
        new Thread(null, postTask, "Background").start();
    }

    private static void dismiss() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    public static void showToast(String msg) {
        dismiss();
        Context ctx = GameView.context.getApplicationContext();
        // Content comes from the custom view set below; gravity 17 centres the toast on screen.
        toast = Toast.makeText(ctx, "", 0);
        toast.setGravity(17, 0, 0);
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(1);
        root.setBackgroundResource(R.drawable.boder);

        // Split into '|'-separated lines
        String[] parts = MathUtil.split(msg, "|");
        String[] lines = new String[parts.length + 1];
        int maxLen = 0;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() > maxLen) {
                maxLen = parts[i].length();
            }
            lines[i] = parts[i];
        }
        String pad = "";
        for (int i = 0; i < maxLen << 1; i++) {
            pad = pad + " ";
        }
        lines[lines.length - 1] = pad;

        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("#")) {
                // '#' prefix: the rest names an image to show
                String resId = lines[i].substring(1);
                // A missing image adds no row.
                RenderTarget bm = MathUtil.loadImage(resId);
                if (bm != null) {
                    bitmaps.add(bm);
                    ImageView iv = new ImageView(ctx);
                    iv.setImageBitmap(bm.getBitmap());
                    LinearLayout row = new LinearLayout(ctx);
                    row.addView(iv, -1);
                    row.setGravity(17);
                    root.addView(row);
                }
            } else if (lines[i] != null && lines[i].length() > 0 && i != lines.length - 1) {
                String line = lines[i];
                int color = -1;
                if (line.startsWith("&")) {
                    // '&' must be followed by six hex digits or this throws; subtracting 0x1000000
                    // makes the colour opaque, e.g. &FF0000 gives 0xFFFF0000, while &FFFFFF gives
                    // -1 and is handled like an uncoloured row.
                    color = Integer.valueOf(line.substring(1, 7), 16).intValue() - 16777216;
                }
                TextView tv = new TextView(ctx);
                tv.setGravity(17);
                tv.setSingleLine(true);
                if (color != -1) {
                    // '&RRGGBB' prefix sets the text colour
                    tv.setTextColor(color);
                    tv.setText(lines[i].substring(7, lines[i].length()));
                    float w = tv.getPaint().measureText(lines[i].substring(7, lines[i].length()));
                    if (w > 0.0F) {
                        // Fixes the view width to the measured text width in pixels.
                        tv.setWidth((int) w);
                    }
                } else {
                    // -2 is opaque near-white (0xFFFFFFFE), since -1 marks an uncoloured row
                    // above.
                    tv.setTextColor(-2);
                    tv.setText(lines[i]);
                    float w = tv.getPaint().measureText(lines[i]);
                    if (w > 0.0F) {
                        tv.setWidth((int) w);
                    }
                }
                LinearLayout row = new LinearLayout(ctx);
                row.addView(tv, -1);
                row.setGravity(17);
                root.addView(row);
            }
        }
        toast.setView(root);
        toast.show();
    }
}
