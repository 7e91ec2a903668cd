package com.dranelix.LaguRhomaIramaOffline.host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command: opens the app from its launcher entry, with Robolectric and AppHost as its
 * Android, prints what the screen shows and writes a screenshot
 * (mvn -q test -Dtest=AppStart#open).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private final AppHost host = AppHost.start();

    private static void say(String line) {
        System.out.println(line);
    }

    @Test
    public void open() throws Exception {
        Activity screen = host.launch().get();
        System.out.print(host.describe(screen));
        File png = new File(System.getProperty("screenshot.file", "target/screen.png"));
        host.screenshot(screen, png);
        say("Screenshot: " + png.getAbsolutePath());
    }
}
