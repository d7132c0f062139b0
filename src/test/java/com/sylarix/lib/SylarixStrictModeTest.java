/*
 * Checks that SwitchThreadPolicy installs the new policy and returns the old one, and that after
 * Disable it leaves the policy as it is and returns the current one; policies are compared through
 * toString.
 */
package com.sylarix.lib;

import static org.junit.Assert.assertEquals;

import android.os.StrictMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SylarixStrictModeTest {

    @Test
    public void switchAppliesUntilDisabledAndAlwaysGivesTheCurrentPolicy() {
        StrictMode.ThreadPolicy permissive = SylarixStrictMode.NewPermissiveThreadPolicy();
        StrictMode.ThreadPolicy strict = SylarixStrictMode.NewStrictThreadPolicy();
        StrictMode.setThreadPolicy(permissive);
        try {
            String before = SylarixStrictMode.SwitchThreadPolicy(strict).toString();
            assertEquals(permissive.toString(), before);
            assertEquals(strict.toString(), StrictMode.getThreadPolicy().toString());

            SylarixStrictMode.Disable();
            // After Disable the permissive policy is not installed, and the strict one stays both
            // as the answer and on the thread.
            assertEquals(strict.toString(), SylarixStrictMode.SwitchThreadPolicy(permissive).toString());
            assertEquals(strict.toString(), StrictMode.getThreadPolicy().toString());
        } finally {
            // Restores the thread policy so later tests on this thread start permissive.
            StrictMode.setThreadPolicy(permissive);
        }
    }
}
