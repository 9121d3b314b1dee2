package co.com.syriTro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DistanceAlgorithmTest {
	@Test
	public void haversineGivesKilometresTheSameBothWays() {
		// One degree along the equator is 2 * pi * 6371 / 360 km; at 60 degrees north a degree of
		// longitude is about half that.
		assertEquals(111.195, DistanceAlgorithm.calculateDistance(0, 0, 0, 1), 0.001);
		assertEquals(55.597, DistanceAlgorithm.calculateDistance(60, 0, 60, 1), 0.001);
		assertEquals(DistanceAlgorithm.calculateDistance(4.6, -74.1, 6.2, -75.6),
				DistanceAlgorithm.calculateDistance(6.2, -75.6, 4.6, -74.1), 1e-9);
	}
}
