/*
 * Covers the inflater factory from ThemeViewFactory, which builds views with no parent and the
 * snackbar text view. Also covers SimpleViewBehavior: follow() builds a behavior from attributes,
 * moves an anchor, and returns the child as the behavior left it. The test application is the
 * plain Application, so no app start-up runs.
 */
package com.selmero.fota.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.LayoutInflaterFactory;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmero.fota.ui.view.SimpleViewBehavior;
import com.selmero.fota.utils.ThemeViewFactory;
import com.rp.fota.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The themed view factory and the coordinator behaviour, on plain layouts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void themeFactoryBuildsRootsWithoutParentAndTheSnackbarText() {
        // A static factory, used here directly without any inflater.
        LayoutInflaterFactory factory = ThemeViewFactory.themeInflaterFactory;
        AttributeSet none = Robolectric.buildAttributeSet().build();
        // A null parent: roots are still built as the named widget types.
        assertTrue(factory.onCreateView(null, "TextView", app, none) instanceof TextView);
        assertTrue(factory.onCreateView(null, "RelativeLayout", app, none) instanceof RelativeLayout);
        // A TextView carrying the snackbar_text id, built inside a parent.
        AttributeSet snackbarText = Robolectric.buildAttributeSet().addAttribute(android.R.attr.id, "@id/snackbar_text").build();
        assertTrue(factory.onCreateView(new LinearLayout(app), "TextView", app, snackbarText) instanceof TextView);
    }

    /** The child (100x40) after its anchor has moved from Y 0 to anchorY. */
    private View follow(int attr, String value, int targetY, float anchorY) {
        // Sets one target attribute plus the anchor Y at which the target is reached, in px.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(attr, value)
                .addAttribute(R.attr.svb_dependTargetY, targetY + "px").build();
        SimpleViewBehavior behavior = new SimpleViewBehavior(app, attrs);
        // CoordinatorLayout needs an AppCompat theme, hence the wrapper.
        CoordinatorLayout parent = new CoordinatorLayout(new ContextThemeWrapper(app, R.style.Theme_AppCompat));
        View child = new View(app);
        View anchor = new View(app);
        child.layout(0, 0, 100, 40);
        // The first call, with the anchor at Y 0, gives the starting point.
        behavior.onDependentViewChanged(parent, child, anchor);
        anchor.setY(anchorY);
        // The second call applies the scale or alpha for the moved anchor.
        behavior.onDependentViewChanged(parent, child, anchor);
        return child;
    }

    @Test
    public void behaviorScalesOnlyTheSetSideAndStaysWithNoRange() {
        // Width 100 to a target of 50, with the anchor half way from 0 to 100: scaleX = 1 +
        // (50/100 − 1) × 0.5 = 0.75. Height was not set, so scaleY stays 1, and no Y target keeps
        // the translation at 0.
        View halfWay = follow(R.attr.svb_targetWidth, "50px", 100, 50);
        assertEquals(0.75f, halfWay.getScaleX(), 0.001f);
        assertEquals(1f, halfWay.getScaleY(), 0.001f);
        assertEquals(0f, halfWay.getTranslationY(), 0.001f);
        // With a target Y of 0 and the anchor still at 0 there is no range, so alpha stays at 1
        // instead of reaching 0.5.
        assertEquals(1f, follow(R.attr.svb_targetAlpha, "0.5", 0, 0).getAlpha(), 0.001f);
    }
}
