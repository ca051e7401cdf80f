/*
 * Base for notification styles. Each style is linked both ways with one NotificationCompat.Builder
 * and is handed a CompatBuilder to decorate the platform builder.
 */
package common;

import androidx.core.app.NotificationCompat;

import android.os.Bundle;

/**
 * A notification style: it joins one builder and applies itself to the platform builder.
 */
public abstract class NotificationStyle {
    public NotificationCompat.Builder builder;

    public abstract void applyToBuilder(CompatBuilder builder);

    /**
     * Joins the builder and makes this its style.
     */
    public void setBuilder(NotificationCompat.Builder builder) {
        // Both checks stop the two-way link from being rewritten when it is already in place.
        // Passing null clears only this side of the link.
        if (this.builder != builder) {
            this.builder = builder;
            if (builder != null && builder.mStyle != this) {
                builder.mStyle = this;
            }
        }
    }

    /**
     * Names the style's class in the built notification's extras.
     */
    public void addCompatExtras(Bundle extras) {
        extras.putString("androidx.core.app.extra.COMPAT_TEMPLATE", getClass().getName());
    }
}
