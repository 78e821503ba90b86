package com.priverex.android;

import org.junit.Test;

/** The start runner (not part of the suite): starts the backend stand-in, launches the app and prints its screen. */
public class AppStart extends AppTestCase {

	@Test
	public void start() {
		MainActivity main = startApp();
		System.out.println("== " + main.getClass().getName() + " ==");
		System.out.println(allText(main.getWindow().getDecorView()));
	}
}
