/*
 * Checks the identification form. A tap on identify with the last name empty puts an error on that
 * field, leaves the visitor unidentified and keeps the screen open. Once the field is filled, the
 * same tap stores the visitor in the application's Identification. Identification then reports
 * them authenticated, with the first and last name joined by a space, and the screen finishes with
 * RESULT_OK.
 */
package com.zenmebex.android.activities;

import android.app.Activity;

import com.zenmebex.android.Application;
import com.zenmebex.android.data.Identification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VisitorIdentificationActivityTest {

    @Test
    public void refusesAnEmptyFieldThenIdentifies() {
        Identification identification = ((Application) RuntimeEnvironment.getApplication()).getIdentification();
        VisitorIdentificationActivity activity =
                Robolectric.buildActivity(VisitorIdentificationActivity.class).setup().get();

        activity.firstNameText.setText("Ada");
        activity.emailText.setText("ada@example.org");
        activity.identifyButton.performClick();
        // The error is set on the empty field itself.
        assertNotNull(activity.lastNameText.getError());
        assertFalse(identification.isAuthenticated());
        assertFalse(activity.isFinishing());

        activity.lastNameText.setText("Lovelace");
        activity.identifyButton.performClick();
        assertTrue(identification.isAuthenticated());
        assertEquals("Ada Lovelace", identification.getName());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
