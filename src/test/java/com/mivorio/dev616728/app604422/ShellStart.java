/*
 * Has no assertions, so it passes unless building the launcher throws; the console shows the
 * application's simple class name, the launcher title and one line per row.
 */
package com.mivorio.dev616728.app604422;

import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app in Robolectric, opens the launcher and prints the rows it shows. */
@RunWith(RobolectricTestRunner.class)
public class ShellStart {
    @Test
    public void start() {
        System.out.println("Started " + RuntimeEnvironment.getApplication().getClass().getSimpleName());
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.launcher_list);
        System.out.println(launcher.getTitle() + ":");
        // Each line is the row item's toString(), indented two spaces.
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
    }
}
