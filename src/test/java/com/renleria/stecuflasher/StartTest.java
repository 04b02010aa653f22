/*
 * The start and the teardown: MainActivity registers its six channels, a call travels through
 * messenger and codec and comes back decoded, and onDestroy releases the three transports.
 */
package com.renleria.stecuflasher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Each test drives MainActivity under Robolectric, so channel calls and lifecycle steps run on the
 * local JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startAnswersThroughTheChannels() {
        // Screens.launch gives the running activity and a way to call its channels; each call
        // yields an Answer holding either a decoded value or the notImplemented flag.
        Screens screens = Screens.launch();
        Screens.Answer answer = screens.call("sec", "getFilesDir", null);
        assertEquals(screens.activity.getFilesDir().getAbsolutePath(), answer.value);
        // A method the sec channel does not know comes back as notImplemented, not as an error.
        assertTrue(screens.call("sec", "noSuchMethod", null).notImplemented);
        for (String channel : new String[] {"op20_strict", "ble", "ftdi", "file_dialog", "update"}) {
            // The channel name is the assertion message, so a failure names the channel that
            // answered otherwise.
            assertTrue(channel, screens.call(channel, "noSuchMethod", null).notImplemented);
        }
        // An unregistered channel also comes back notImplemented, even for a method that sec
        // knows.
        assertTrue(screens.call("no_such_channel", "getFilesDir", null).notImplemented);
    }

    @Test
    public void teardownClosesTheTransports() {
        // setup() takes the activity through create, start and resume, so the USB receiver is
        // registered before teardown begins.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(activity.usbDriver.receiverRegistered);
        controller.pause().stop().destroy();
        assertNull(activity.transport);
        assertNull(activity.usbDriver);
        assertNull(activity.bleManager);
        assertTrue(activity.ioExecutor.isShutdown());
        // This confirms the destroy is a real finish, not a configuration change.
        assertFalse(activity.isChangingConfigurations());
    }
}
