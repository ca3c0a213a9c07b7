package com.mivorio.dev230101.app214381;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.*;

/**
 * The host's part (robolectric.properties, so every test has it: set per test class, it misses activity classes
 * an earlier test made): ShadowActivity's own dialog map prepares a dialog once, removeDialog leaves it showing and
 * a recreate loses it; this gives showDialog and removeDialog back to Android's Activity.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @RealObject
    private Activity real;

    @ForType(Activity.class)
    interface Real {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Real.class, real).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Real.class, real).removeDialog(id);
    }
}
