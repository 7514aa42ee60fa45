/*
 * Tests three FLUUtils helpers: getLastFix choosing between the last GPS and network fixes,
 * getLocName building a place name from a geocoder address, and getGoogleMapUrl rounding
 * coordinates. Fixes go through Robolectric's LocationManager shadow, and addresses go through
 * TestSupport.Geocoding.
 */
package com.cyvoria.flu2;

import static com.cyvoria.flu2.TestSupport.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FLUUtilsTest {
	private static final long STALE = 6 * 60 * 1000;

	private static Location fix(String provider, long age, float accuracy) {
		Location l = new Location(provider);
		// age counts back from now, so 0 is a fix taken this instant.
		l.setTime(new Date().getTime() - age);
		l.setAccuracy(accuracy);
		return l;
	}

	/** The provider of the fix getLastFix picks between a GPS and a network fix. */
	private static String best(Location gps, Location network) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
		Location best = FLUUtils.getLastFix(lm);
		return best == null ? null : best.getProvider();
	}

	@Test
	public void lastFixPrefersFreshThenMoreAccurateFixes() {
		assertNull(best(null, null));
		// With both fixes fresh, the smaller accuracy radius wins, 10 over 50. With one fix stale,
		// the fresh one wins even at 50 against 10, and a fresh GPS fix beats a stale network fix
		// of 5. With both fixes stale, GPS is chosen despite its worse 50.
		assertEquals("network", best(fix("gps", 0, 50), fix("network", 0, 10)));
		assertEquals("gps", best(fix("gps", 0, 10), fix("network", 0, 50)));
		assertEquals("network", best(fix("gps", STALE, 10), fix("network", 0, 50)));
		assertEquals("gps", best(fix("gps", STALE, 50), fix("network", STALE, 10)));
		assertEquals("gps", best(fix("gps", 0, 10), fix("network", STALE, 5)));
	}

	private static String name(Address address) {
		// Every lookup now returns this one address, so the Location needs no coordinates.
		TestSupport.Geocoding.sAddresses = Arrays.asList(address);
		return FLUUtils.getLocName(app(), new Location("gps"), Locale.US);
	}

	@Test
	public void locNameJoinsTheAddressLinesOrFallsBackAndAddsTheCountry() {
		Address a = new Address(Locale.US);
		a.setAddressLine(0, "1 Main St");
		a.setAddressLine(1, "Springfield");
		a.setCountryName("USA");
		// Address lines are joined with ", " and the country is added. With no lines, the feature
		// name wins over the thoroughfare, and the thoroughfare is used when no feature is set. A
		// country alone follows the text Unkown Location.
		assertEquals("1 Main St, Springfield, USA", name(a));
		Address feature = new Address(Locale.FRANCE);
		feature.setFeatureName("Tour Eiffel");
		feature.setThoroughfare("Avenue Anatole France");
		assertEquals("Tour Eiffel", name(feature));
		Address street = new Address(Locale.FRANCE);
		street.setThoroughfare("Avenue Anatole France");
		street.setCountryName("France");
		assertEquals("Avenue Anatole France, France", name(street));
		Address country = new Address(Locale.US);
		country.setCountryName("Chile");
		assertEquals("Unkown Location, Chile", name(country));
	}

	@Test
	public void mapUrlRoundsToSixDecimals() {
		Location l = new Location("gps");
		l.setLatitude(48.8583701);
		l.setLongitude(2.2944813);
		// The coordinates keep six decimals with trailing zeros dropped: 48.8583701 gives 48.85837
		// and 2.2944813 gives 2.294481. The locale becomes hl.
		assertEquals("http://maps.google.com/maps?q=48.85837,2.294481&hl=fr_FR", FLUUtils.getGoogleMapUrl(l, "fr_FR"));
	}
}
