package no.dalbemex.vk2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import java.util.List;

import no.dalbemex.vk2014.fragments.About;

import org.junit.Test;

/** The hub with a stored login and event: its left menu opens the screens the event allows. */
public class HubTest extends AppTestBase {

	@Test
	public void hubOpensMenuEntryOfStoredEvent() throws Exception {
		String token = storeLogin("kari@example.com", "kari2014");
		storeEvent(token, "vk");
		NewLoggedInMenu hub = start(NewLoggedInMenu.class).get();
		ListView menu = (ListView) hub.findViewById(R.id.left_drawer);
		List<String> rows = rows(menu);
		assertTrue(rows.toString(), rows.get(0).contains("Kari"));
		int about = -1;
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).startsWith("About"))
				about = i;
		menu.performItemClick(menu.getChildAt(about), about, about);
		waitFor("About", () -> hub.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof About);
		assertEquals("About", hub.getSupportActionBar().getTitle());
		Fragment shown = hub.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		waitFor("event name", () -> screenText(hub).contains("VK 2014"));
	}
}
