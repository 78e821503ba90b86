package com.priverex.android;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AccountJobsTest extends AppTestCase {

	@Test
	public void appStartShowsTheFirstPageOfPeopleNearby() {
		server.registerProfile("anna", "secret1", "F", "M", 25, LAT + 0.001, LON);
		server.registerProfile("bruno", "secret2", "M", "F", 30, LAT, LON + 0.001);
		MainActivity main = startApp();
		waitFor("the registered people on the grid", () -> allText(main.findViewById(R.id.ProfilesGridView)).contains("anna"));
		assertTrue(allText(main.findViewById(R.id.ProfilesGridView)).contains("bruno"));
	}
}
