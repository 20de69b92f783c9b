/*
 * Themes inflated layouts by building views itself: themeInflaterFactory receives each tag name
 * during inflation, constructs a matching widget with the tag's attributes, and applies the
 * ThemeColors background and text colours to many of them. A null result leaves creation to the
 * inflater's usual path; this happens for the skipped tags, unknown names and classes that fail
 * reflective construction. Classes implementing an interface whose name contains IColor are built
 * by reflection and given a darkened text colour. darkenColor and getAttributeResourceId are used
 * by the factory; tintDrawable is a standalone helper.
 */
package com.selmero.fota.utils;

import static com.selmero.fota.utils.ThemeColors.backgroundColor;
import static com.selmero.fota.utils.ThemeColors.textColor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.FloatRange;
import android.support.design.internal.NavigationMenuItemView;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.LayoutInflaterFactory;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.view.menu.ListMenuItemView;
import android.support.v7.widget.ActionBarContainer;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionBarOverlayLayout;
import android.support.v7.widget.AlertDialogLayout;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.ButtonBarLayout;
import android.support.v7.widget.ContentFrameLayout;
import android.support.v7.widget.DialogTitle;
import android.support.v7.widget.FitWindowsLinearLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.selmero.fota.data.local.CustomConfig;
import com.rp.fota.R;
import com.zhy.android.percent.support.PercentLinearLayout;
import com.zhy.android.percent.support.PercentRelativeLayout;

import java.lang.reflect.Constructor;

/**
 * 全局background colors
 *
 */

public class ThemeViewFactory {

    /**
     * 按系数调整颜色亮度
     */
    public static int darkenColor(int color, @FloatRange(from = 0.0, to = 2.0) float factor) {
        // Scales only the HSV value channel: value 0.8 with factor 0.9 becomes 0.72, and a factor
        // above 1 brightens. Factor 1 returns the input untouched; otherwise HSVToColor without an
        // alpha argument returns an opaque colour, so any alpha in color is not kept.
        if (factor == 1) return color;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = hsv[2] * factor;
        return Color.HSVToColor(hsv);
    }

    public static int darkenColor(int color) {
        // Default 10% darkening, used here for the ll_log_catch layout and for IColor views.
        return darkenColor(color, 0.9f);
    }

    public static int getAttributeResourceId(Context context, AttributeSet attrs, int attribute) {
        // Reads a single attribute from the tag's attribute set; getResourceId returns the default
        // 0 when the attribute is absent or not a resource reference. The TypedArray has to be
        // recycled after use, which is done before returning.
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{attribute});
        int idRes = array.getResourceId(0, 0);
        array.recycle();
        return idRes;
    }

    /**
     * 着色代码
     */
    public static Drawable tintDrawable(Drawable drawable, ColorStateList colorStateList) {
        // wrap may return a different Drawable so tinting works on older API levels; callers must
        // use the returned object, not the one passed in.
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(drawable, colorStateList);
        return drawable;
    }

    /**
     * 主题viewFactory
     */
    public static LayoutInflaterFactory themeInflaterFactory = new LayoutInflaterFactory() {

        String[] colorConfigs = CustomConfig.getInstance().colorConfig.split(",");

        @SuppressLint("RestrictedApi")
        @Override
        public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
            View view = null;
            // Read from the raw attributes before any view exists, because the TextView case
            // compares it with R.id.snackbar_text.
            int idRes = getAttributeResourceId(context, attrs, android.R.attr.id);
            // Matching is on the exact tag string, so framework short names and fully qualified
            // support class names need separate cases; any name not listed falls to default.
            switch (name) {
                //ImageButton
                case "ImageButton":
                case "android.support.v7.widget.AppCompatImageButton":
                    ImageButton imageButton = new ImageButton(context, attrs);
                    // ImageButton tags get the theme background behind their image.
                    imageButton.setBackgroundColor(backgroundColor);
                    view = imageButton;
                    break;
                case "android.support.v4.widget.DrawerLayout":
                    DrawerLayout drawerLayout = new DrawerLayout(context, attrs);
                    drawerLayout.setBackgroundColor(backgroundColor);
                    view = drawerLayout;
                    break;
                case "ImageView":
                case "android.support.v7.widget.AppCompatImageView":
                    ImageView imageView = new ImageView(context, attrs);
                    // ImageViews get a transparent background and a textColor colour filter,
                    // except the one with id file_iv, which keeps its own colours. getId() already
                    // holds the android:id from attrs because the View constructor reads it.
                    imageView.setBackgroundResource(R.color.transparent);
                    if (imageView.getId() != R.id.file_iv) {
                        imageView.setColorFilter(textColor);
                    }
                    view = imageView;
                    break;
                case "Toolbar":
                case "android.support.v7.widget.Toolbar":
                    Toolbar toolbar = new Toolbar(context, attrs);
                    toolbar.setBackgroundColor(backgroundColor);
                    view = toolbar;
                    break;
                case "TextView":
                case "android.support.v7.widget.AppCompatTextView":
                    // Compared by simple class name, so only a parent class named exactly
                    // RelativeLayout matches, and its TextViews keep their XML colours. A
                    // PercentRelativeLayout parent does not match, so its TextViews take the
                    // themed path.
                    if (parent != null && "RelativeLayout".equals(parent.getClass().getSimpleName())) {
                        view = new TextView(context, attrs);
                    } else if (idRes == R.id.snackbar_text) {
                        // The snackbar text keeps the snackbar's own styling.
                        view = new TextView(context, attrs);
                    } else {
                        TextView textView = new TextView(context, attrs);
                        textView.setTextColor(textColor);
                        textView.setBackgroundResource(R.color.transparent);
                        // For the android.R.id.message TextView inside a LinearLayout, the
                        // parent's background is cleared too, so the themed text sits over a
                        // transparent container.
                        if (parent instanceof LinearLayout && textView.getId() == android.R.id.message) {
                            parent.setBackgroundResource(R.color.transparent);
                        }
                        view = textView;
                    }
                    break;
                case "LinearLayout":
                    LinearLayout linearLayout = new LinearLayout(context, attrs);
                    linearLayout.setBackgroundColor(backgroundColor);
                    if (linearLayout.getId() == R.id.ll_log_catch) {
                        // The second call wins for ll_log_catch, giving it the background darkened
                        // by 0.9, slightly darker than other linear layouts.
                        linearLayout.setBackgroundColor(darkenColor(backgroundColor));
                    }
                    view = linearLayout;
                    break;
                case "RelativeLayout":
                    RelativeLayout relativeLayout = new RelativeLayout(context, attrs);
                    view = relativeLayout;
                    // RelativeLayouts with no parent or under a parent without an id (-1) keep their
                    // XML background.
                    if (parent == null || parent.getId() == -1) {
                        //父view无id时不设置背景
                        break;
                    }
                    relativeLayout.setBackgroundColor(backgroundColor);
                    break;
                case "FrameLayout":
                    FrameLayout frameLayout = new FrameLayout(context, attrs);
                    frameLayout.setBackgroundColor(backgroundColor);
                    view = frameLayout;
                    break;
                case "android.support.v7.widget.FitWindowsLinearLayout":
                    FitWindowsLinearLayout fitWindowsLinearLayout = new FitWindowsLinearLayout(context, attrs);
                    fitWindowsLinearLayout.setBackgroundColor(backgroundColor);
                    view = fitWindowsLinearLayout;
                    break;
                case "android.support.v7.widget.ContentFrameLayout":
                    ContentFrameLayout contentFrameLayout = new ContentFrameLayout(context, attrs);
                    contentFrameLayout.setBackgroundColor(backgroundColor);
                    view = contentFrameLayout;
                    break;
                case "android.support.design.widget.NavigationView":
                    NavigationView navigationView = new NavigationView(context, attrs);
                    // NavigationView swaps the pair: textColor as background and backgroundColor
                    // for item text.
                    navigationView.setBackgroundColor(textColor);
                    navigationView.setItemTextColor(ColorStateList.valueOf(backgroundColor));
                    view = navigationView;
                    break;
                case "android.support.design.widget.BottomNavigationView":
                    // Built with no colour change; returning it still means the inflater uses this
                    // instance instead of creating its own.
                    view = new BottomNavigationView(context, attrs);
                    break;
                case "android.support.design.widget.FloatingActionButton":
                    view = new FloatingActionButton(context, attrs);
                    break;
                case "android.support.design.widget.CoordinatorLayout":
                    view = new CoordinatorLayout(context, attrs);
                    break;
                case "android.support.design.widget.AppBarLayout":
                    AppBarLayout appBarLayout = new AppBarLayout(context, attrs);
                    appBarLayout.setBackgroundColor(backgroundColor);
                    view = appBarLayout;
                    break;
                case "com.zhy.android.percent.support.PercentRelativeLayout":
                    PercentRelativeLayout percentRelativeLayout = new PercentRelativeLayout(context, attrs);
                    percentRelativeLayout.setBackgroundColor(backgroundColor);
                    view = percentRelativeLayout;
                    break;
                case "com.zhy.android.percent.support.PercentLinearLayout":
                    PercentLinearLayout percentLinearLayout = new PercentLinearLayout(context, attrs);
                    percentLinearLayout.setBackgroundColor(backgroundColor);
                    view = percentLinearLayout;
                    break;
                case "android.support.v7.widget.AlertDialogLayout":
                    AlertDialogLayout alertDialogLayout = new AlertDialogLayout(context, attrs);
                    alertDialogLayout.setBackgroundColor(backgroundColor);
                    view = alertDialogLayout;
                    break;
                case "android.support.v7.widget.DialogTitle":
                    DialogTitle dialogTitle = new DialogTitle(context, attrs);
                    dialogTitle.setTextColor(textColor);
                    view = dialogTitle;
                    break;
                //actionMenuItemView
                case "android.support.v7.view.menu.ActionMenuItemView":
                    ActionMenuItemView actionMenuItemView = new ActionMenuItemView(context, attrs);
                    actionMenuItemView.setTextColor(textColor);
                    view = actionMenuItemView;
                    break;
                case "android.support.v7.view.menu.ListMenuItemView":
                    view = new ListMenuItemView(context, attrs);
                    break;
                case "android.support.v7.widget.ActionBarContextView":
                    ActionBarContextView actionBarContextView = new ActionBarContextView(context, attrs);
                    actionBarContextView.setBackgroundColor(backgroundColor);
                    view = actionBarContextView;
                    break;
                case "android.support.v7.widget.ActionBarOverlayLayout":
                    ActionBarOverlayLayout actionBarOverlayLayout = new ActionBarOverlayLayout(context, attrs);
                    actionBarOverlayLayout.setBackgroundColor(backgroundColor);
                    view = actionBarOverlayLayout;
                    break;
                case "android.support.v7.widget.ActionBarContainer":
                    ActionBarContainer actionBarContainer = new ActionBarContainer(context, attrs);
                    actionBarContainer.setBackgroundColor(backgroundColor);
                    view = actionBarContainer;
                    break;
                case "com.android.internal.widget.ButtonBarLayout":
                    // The internal framework tag is built as the support ButtonBarLayout class.
                    view = new ButtonBarLayout(context, attrs);
                    break;
                case "ListView":
                    view = new ListView(context, attrs);
                    break;
                case "android.support.design.internal.NavigationMenuItemView":
                    view = new NavigationMenuItemView(context, attrs);
                    break;
                case "Button":
                    Button button = new Button(context, attrs);
                    // Buttons swap the pair as NavigationView does: backgroundColor text on a
                    // textColor background.
                    button.setTextColor(backgroundColor);
                    button.setBackgroundColor(textColor);
                    view = button;
                    break;
                case "CheckedTextView":
                    CheckedTextView checkedTextView = new CheckedTextView(context, attrs);
                    checkedTextView.setTextColor(textColor);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // setCheckMarkTintList exists from API 21; below that only the text colour
                        // is themed.
                        checkedTextView.setCheckMarkTintList(ColorStateList.valueOf(textColor));
                    }
                    view = checkedTextView;
                    break;
                case "EditText":
                case "android.support.v7.widget.AppCompatEditText":
                    // Both tags yield a framework EditText. The CheckBox, RadioButton, SeekBar,
                    // ImageView and TextView pairs likewise yield framework widgets, while both
                    // Spinner tags yield AppCompatSpinner.
                    view = new EditText(context, attrs);
                    break;
                case "ScrollView":
                    ScrollView scrollView = new ScrollView(context, attrs);
                    scrollView.setBackgroundColor(backgroundColor);
                    view = scrollView;
                    break;
                case "android.support.v4.widget.NestedScrollView":
                    view = new NestedScrollView(context, attrs);
                    break;
                case "View":
                    View v = new View(context, attrs);
                    // A plain View tag takes textColor as its background, contrasting with the
                    // backgroundColor around it.
                    v.setBackgroundColor(textColor);
                    view = v;
                    break;
                case "ViewStub":
                case "fragment":
                case "include":
                case "Space":
                    // These tags leave view null so the inflater handles them by its own rules.
                    break;
                case "Spinner":
                case "android.support.v7.widget.AppCompatSpinner":
                    view = new AppCompatSpinner(context, attrs);
                    break;
                case "CheckBox":
                case "android.support.v7.widget.AppCompatCheckBox":
                    view = new CheckBox(context, attrs);
                    break;
                case "RadioButton":
                case "android.support.v7.widget.AppCompatRadioButton":
                    view = new RadioButton(context, attrs);
                    break;
                case "android.support.v4.view.ViewPager":
                    view = new ViewPager(context, attrs);
                    break;
                case "android.support.design.widget.TextInputLayout":
                    view = new TextInputLayout(context, attrs);
                    break;
                case "android.support.design.widget.TextInputEditText":
                    view = new TextInputEditText(context, attrs);
                    break;
                case "android.support.v7.widget.RecyclerView":
                    RecyclerView recyclerView = new RecyclerView(context, attrs);
                    recyclerView.setBackgroundColor(backgroundColor);
                    view = recyclerView;
                    break;
                case "android.support.design.widget.TabLayout":
                    view = new TabLayout(context, attrs);
                    break;
                case "ProgressBar":
                case "me.zhanghai.android.materialprogressbar.MaterialProgressBar":
                    // A MaterialProgressBar tag is built as a framework ProgressBar with the same
                    // attributes.
                    view = new ProgressBar(context, attrs);
                    break;
                case "SeekBar":
                case "android.support.v7.widget.AppCompatSeekBar":
                    view = new SeekBar(context, attrs);
                    break;
                case "Switch":
                    view = new Switch(context, attrs);
                    break;
                case "android.support.v7.widget.SwitchCompat":
                    view = new SwitchCompat(context, attrs);
                    break;
                default:
                    try {
                        // name is used as a full class name; an unlisted short framework name has
                        // no package, so lookup fails here, the exception is printed and view
                        // stays null.
                        Class clazz = Class.forName(name);
                        Class[] interfaces = clazz.getInterfaces();
                        for (int i = 0; interfaces.length > 0 && i < interfaces.length; i++) {
                            // Matched by substring of the interface's fully qualified name.
                            if (interfaces[i].getName().contains("IColor")) {
                                try {
                                    Constructor constructor = clazz.getDeclaredConstructor(Context.class, AttributeSet.class);
                                    // setAccessible lets a non-public (Context, AttributeSet)
                                    // constructor be used.
                                    constructor.setAccessible(true);
                                    view = (View) constructor.newInstance(context, attrs);
                                    IColor color = (IColor) view;
                                    // Such views get textColor darkened by 10% through setColor.
                                    color.setColor(darkenColor(textColor));

                                } catch (Exception e) {
                                    // A failure is printed rather than thrown, so inflation goes
                                    // on.
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            return view;
        }
    };

}
