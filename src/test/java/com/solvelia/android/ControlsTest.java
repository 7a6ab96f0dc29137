/*
 * Checks two UI behaviours through real views. The about test lays out AboutActivity on a short
 * screen, drags its scroll view and expects no movement. It then taps the legal and privacy tabs
 * and checks the switcher's text and each tab's drawable. The button test sends down and up
 * touches to a WSPImageButton, and to a WSPButtonDelegate wrapping a plain ImageButton, expecting
 * a color filter while pressed and none after.
 */
package com.solvelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.ixtebex.ui.WSPButtonDelegate;
import com.ixtebex.ui.WSPImageButton;
import com.solvelia.android.about.AboutActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** The about screen, and the buttons that tint while pressed. */
public class ControlsTest extends AppTestCase {

    /** The text that the switcher's views hold (Robolectric's ViewAnimator keeps its own shown index). */
    private static String shownText(TextSwitcher switcher) {
        StringBuilder text = new StringBuilder();
        // Both children are joined, so the check finds the text whichever child holds it.
        for (int i = 0; i < switcher.getChildCount(); i++) {
            text.append(((TextView) switcher.getChildAt(i)).getText());
        }
        return text.toString();
    }

    private static int image(AboutActivity about, int button) {
        // getCreatedFromResId gives the resource a drawable was loaded from, so a tab's image is
        // compared by resource id rather than by pixels.
        return shadowOf(((ImageButton) about.findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    @Test
    @Config(qualifiers = "h280dp") // a screen on which the about text is taller than its view
    public void aboutTabsSwitchTextAndThePressedTabsImage() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextSwitcher switcher = (TextSwitcher) about.findViewById(R.id.switcher);
        assertTrue(shownText(switcher).startsWith("You know what you like. Tune Out the rest."));
        // the view, once laid out, is taller than 200dp, so a drag does not scroll it
        shadowOf(Looper.getMainLooper()).idle();
        View scroll = about.findViewById(R.id.scrollView);
        // The drag moves from y 200 to y 20 in two steps, 180 pixels in all, which would scroll a
        // view whose content overflowed it.
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 200, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 50, 120, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_MOVE, 50, 20, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, 50, 20, 0));
        assertEquals(0, scroll.getScrollY());

        about.findViewById(R.id.legalButton).performClick();
        assertTrue(shownText(switcher).contains("Legal Terms"));
        assertEquals(R.drawable.legal_button_active, image(about, R.id.legalButton));
        // The tab that is no longer selected changes image too; this is checked here for the about
        // tab and below for the legal tab.
        assertEquals(R.drawable.about_button2, image(about, R.id.aboutButton));

        about.findViewById(R.id.privacyButton).performClick();
        assertTrue(shownText(switcher).contains("Privacy Policy"));
        assertEquals(R.drawable.privacy_button_active, image(about, R.id.privacyButton));
        assertEquals(R.drawable.legal_button, image(about, R.id.legalButton));
    }

    private static MotionEvent touch(int action) {
        return MotionEvent.obtain(0, 0, action, 1, 1, 0);
    }

    @Test
    public void buttonsTintWhilePressedAndClearOnRelease() {
        WSPImageButton button = new WSPImageButton(app);
        // The button's own onTouch is called directly, with the button as the view, rather than
        // dispatching through the view tree.
        button.onTouch(button, touch(MotionEvent.ACTION_DOWN));
        assertNotNull(button.getColorFilter());
        button.onTouch(button, touch(MotionEvent.ACTION_UP));
        assertNull(button.getColorFilter());

        ImageButton delegated = new ImageButton(app);
        WSPButtonDelegate delegate = new WSPButtonDelegate(delegated);
        // The delegate receives the touch and sets the filter on the ImageButton it wraps, not on
        // itself.
        delegate.onTouchEvent(touch(MotionEvent.ACTION_DOWN));
        assertNotNull(delegated.getColorFilter());
        delegate.onTouchEvent(touch(MotionEvent.ACTION_UP));
        assertNull(delegated.getColorFilter());
    }
}
