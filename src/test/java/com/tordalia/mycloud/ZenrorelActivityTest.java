package com.tordalia.mycloud;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZenrorelActivityTest {
    @Test
    public void builds() {
        ZenrorelActivity a = Robolectric.buildActivity(ZenrorelActivity.class, new Intent().putExtra("username", "u").putExtra("password", "p")).setup().get();
        assertNotNull(a.getSupportActionBar());
    }
}
