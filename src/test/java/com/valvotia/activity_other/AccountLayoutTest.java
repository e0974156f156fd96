/*
 * Inflates the account input layout with the application context and checks that the two buttons
 * have their labels and the nickname field starts empty.
 */
package com.valvotia.activity_other;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wp.midlet.MR_HLLTower.MM.R;

@RunWith(RobolectricTestRunner.class)
public class AccountLayoutTest {
    @Test
    public void accountLayoutInflatesWithItsThreeViews() {
        Application app = RuntimeEnvironment.getApplication();
        // The layout is inflated without a parent, which is enough to find its views by id.
        View root = LayoutInflater.from(app).inflate(R.layout.get_input_account, null);
        EditText nickname = (EditText) root.findViewById(R.id.editText1);
        assertEquals("login", ((Button) root.findViewById(R.id.button1)).getText().toString());
        assertEquals("cancel", ((Button) root.findViewById(R.id.button2)).getText().toString());
        assertEquals("", nickname.getText().toString());
    }
}
