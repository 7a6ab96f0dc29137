package com.solvelia.android;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void startActivityOpensOnItsSignInButton() {
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(start.findViewById(R.id.loginButton).isShown());
    }
}
