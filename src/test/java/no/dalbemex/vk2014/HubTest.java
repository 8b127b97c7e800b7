package no.dalbemex.vk2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import no.dalbemex.vk2014.fragments.About;

import org.junit.Test;

/** The hub with a stored login and event: its left menu opens the screens the event allows. */
public class HubTest extends AppTestBase {

	@Test
	public void hubOpensMenuEntryOfStoredEvent() throws Exception {
		NewLoggedInMenu hub = startHub("kari@example.com", "kari2014").get();
		List<String> rows = menuRows(hub);
		assertTrue(rows.toString(), rows.get(0).contains("Kari"));
		tapMenuRow(hub, "About");
		waitFor("About", () -> shown(hub) instanceof About);
		assertEquals("About", hub.getSupportActionBar().getTitle());
		waitFor("event name", () -> screenText(hub).contains("VK 2014"));
	}
}
