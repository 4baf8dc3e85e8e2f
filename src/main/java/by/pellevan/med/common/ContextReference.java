/*
 * Gives access to the current activity, held weakly or possibly null, and to the application
 * context.
 */
package by.pellevan.med.common;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

public interface ContextReference {
    WeakReference<Activity> getWeakActivity();
    @Nullable Activity getActivity();
    Context getAppContext();
}
