package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startSignsInAndShowsTheRoster() throws Exception {
        ScreenManager manager = Phone.start();
        assertTrue(manager.loaded);
        assertSame(manager.getRosterForm(), manager.getCurrent());
        assertEquals("alice@home.example", AppController.getUsername());
        // twelve contacts, one pending request
        assertEquals(12, AppController.getContacts().length);
        assertEquals(1, AppController.getPendingRequests().size());
        RosterList list = Phone.paint();
        assertTrue(Phone.items(list).containsAll(AppController.getAllContactsGroup().getMembers()));
    }
}
