package com.pridanor.selfie360.view.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;

import com.pridanor.selfie360.R;

/**
 * A login button with the app's own default style.
 */
public class SelfieLoginButton extends Button {

    /**
     * attrs must be non-null, because getStyleAttribute is called on it without a check.
     */
    public SelfieLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // If there is no custom style attribute set, then we will use our own style. Otherwise, if
        // the app passes in a style, the developer has to control the UI in its entirety.
        if (attrs.getStyleAttribute() == 0) {
            setGravity(Gravity.CENTER);
            setTextColor(getResources().getColor(R.color.selfie_loginview_text_color));
            setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.selfie_loginview_text_size));
            setTypeface(Typeface.DEFAULT_BOLD);
            // The layout editor preview gets a plain background color instead of the drawable,
            // icon and padding resources.
            if (isInEditMode()) {
                setBackgroundColor(getResources().getColor(R.color.selfie_red));
            } else {
                setBackgroundResource(R.drawable.selfie_button_red);
                setCompoundDrawablesWithIntrinsicBounds(R.drawable.selfie_inverse_icon, 0, 0, 0);
                setCompoundDrawablePadding(getResources().getDimensionPixelSize(
                        R.dimen.selfie_loginview_compound_drawable_padding));
                setPadding(
                        getResources().getDimensionPixelSize(
                                R.dimen.com_facebook_loginview_padding_left),
                        getResources().getDimensionPixelSize(
                                R.dimen.selfie_loginview_padding_top),
                        getResources().getDimensionPixelSize(
                                R.dimen.selfie_loginview_padding_right),
                        getResources().getDimensionPixelSize(
                                R.dimen.selfie_loginview_padding_bottom));
            }
        }
    }

    /**
     * This constructor applies none of the default styling, even when no style attribute is set.
     */
    public SelfieLoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
