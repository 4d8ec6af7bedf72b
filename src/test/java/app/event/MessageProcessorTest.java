/*
 * Registers a subscriber on the shared event bus, feeds processButtonData one report byte holding
 * two one-bit button fields, and counts the nav-bar events it posts.
 */
package app.event;

import com.alvanor.lanberex.MainApplication;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.iap.NavBarActionEvent;
import app.iap.NavBarToggleEvent;
import app.pc.SessionState;

import static org.junit.Assert.assertEquals;

/** The car's buttons: bit fields of a HID report, each read on its own. */
@RunWith(RobolectricTestRunner.class)
public class MessageProcessorTest {
    /**
     * Records every NavBarActionEvent and NavBarToggleEvent posted while it is registered.
     */
    public static class Seen {
        final List<Object> events = new ArrayList<>();

        @Subscribe
        public void onNavBar(NavBarActionEvent event) {
            events.add(event);
        }

        @Subscribe
        public void onToggle(NavBarToggleEvent event) {
            events.add(event);
        }
    }

    @Test
    public void twoButtonsPressedInOneByteEachFire() {
        MessageProcessor processor = new MessageProcessor();
        processor.session = new SessionState();
        Seen seen = new Seen();
        MainApplication.eventBus.register(seen);
        try {
            // bit 0: the nav bar action, bit 1: the nav bar toggle, both pressed
            processor.processButtonData(new byte[] {3}, new ButtonActionData[] {button(10, 0), button(11, 1)});
        } finally {
            // Unregistered in finally, so a failing call leaves no subscriber on the app-wide bus
            // for later tests.
            MainApplication.eventBus.unregister(seen);
        }
        // 3 is binary 11, so both bits are set and each button posts once.
        assertEquals(2, seen.events.size());
    }

    /**
     * A one-bit field at bit start, with values up to 1, tied to action.
     */
    private static ButtonActionData button(int action, int start) {
        ButtonActionData button = new ButtonActionData();
        button.action = action;
        button.start = start;
        button.length = 1;
        button.max = 1;
        return button;
    }
}
