package com.solvelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.ixtebex.ui.WSPButtonDelegate;
import com.ixtebex.ui.WSPImageButton;
import com.solvelia.android.about.AboutActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 16 and 21: the about screen, and the buttons that tint while pressed. */
public class ControlsTest extends AppTestCase {

    /** The text that the switcher's views hold (Robolectric's ViewAnimator keeps its own shown index). */
    private static String shownText(TextSwitcher switcher) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < switcher.getChildCount(); i++) {
            text.append(((TextView) switcher.getChildAt(i)).getText());
        }
        return text.toString();
    }

    private static int image(AboutActivity about, int button) {
        return shadowOf(((ImageButton) about.findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aboutTabsSwitchTextAndThePressedTabsImage() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextSwitcher switcher = (TextSwitcher) about.findViewById(R.id.switcher);
        assertTrue(shownText(switcher).startsWith("You know what you like. Tune Out the rest."));

        about.findViewById(R.id.legalButton).performClick();
        assertTrue(shownText(switcher).contains("Legal Terms"));
        assertEquals(R.drawable.legal_button_active, image(about, R.id.legalButton));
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
        button.onTouch(button, touch(MotionEvent.ACTION_DOWN));
        assertNotNull(button.getColorFilter());
        button.onTouch(button, touch(MotionEvent.ACTION_UP));
        assertNull(button.getColorFilter());

        ImageButton delegated = new ImageButton(app);
        WSPButtonDelegate delegate = new WSPButtonDelegate(delegated);
        delegate.onTouchEvent(touch(MotionEvent.ACTION_DOWN));
        assertNotNull(delegated.getColorFilter());
        delegate.onTouchEvent(touch(MotionEvent.ACTION_UP));
        assertNull(delegated.getColorFilter());
    }
}
