/*
 * Exercises the JNI wrapper classes against a stub core, which hands out handles, counts live
 * native objects and records what a wrapper stores into each object. Each callback test wires a
 * listener, calls the wrapper's on... method as the core would, and checks what the listener got.
 * It then clears the listener, fires the event again and checks that the live count is unchanged,
 * so an event with no listener releases what it was handed. The shared events list collects every
 * delivery, and its size shows that no more arrive.
 */
package com.esri.arcgisruntime.internal.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import stubs.RuntimeCore;

/**
 * The core's side is played here: it hands objects to the wrappers' on... methods.
 */
public class CoreWrappersTest {

  // listeners are held weakly by the wrappers, so the test keeps them reachable
  private final List<Object> events = new ArrayList<>();
  /**
   * Stores each delivered language resource so the test can read its handle back.
   */
  private final CoreGetSupportedLanguagesCallbackListener languages = events::add;
  /**
   * Records the stub's text for each location, then closes it, because the listener that receives
   * a location must release it.
   */
  private final CoreOnLocationChangedCallbackListener locations = location -> {
    events.add(RuntimeCore.valueOf(location.getHandle()));
    location.close();
  };

  @Test
  public void wrapperReleasesItsObjectOnce() throws Throwable {
    // Counts are compared against this baseline rather than against zero.
    long live = RuntimeCore.liveObjects();
    // A zero handle gives no wrapper at all.
    assertNull(CoreElement.fromHandle(0));
    CoreStringDictionary dictionary = CoreStringDictionary.fromHandle(RuntimeCore.newDictionary("k", "v"));
    CoreElement element = CoreElement.fromHandle(RuntimeCore.newObject());
    assertEquals(live + 2, RuntimeCore.liveObjects());
    dictionary.close();
    element.close();
    // The second close and the finalize must not release again; a double release would drop the
    // count below the baseline.
    element.close();
    element.finalize();
    assertEquals(live, RuntimeCore.liveObjects());
  }

  @Test
  public void dictionaryGivesValuesAndKeys() {
    // The euro sign checks that multibyte text passes through the wrapper intact.
    CoreStringDictionary dictionary = CoreStringDictionary.fromHandle(RuntimeCore.newDictionary("a", "1", "b", "€"));
    assertEquals("1", dictionary.getString("a"));
    assertEquals("€", dictionary.getString("b"));
    // A missing key gives null.
    assertNull(dictionary.getString("c"));
    CoreArray keys = dictionary.getKeys();
    assertEquals(2, keys.getSize());
    // Keys come back in the order they were added.
    assertEquals("a", keys.at(0).getString());
    assertEquals("b", keys.at(1).getString());
  }

  @Test
  public void supportedLanguagesReachTheListenerOrAreReleased() {
    CoreLocalizedResources resources = new CoreLocalizedResources();
    resources.setLanguagesCallback(languages);
    long resource = RuntimeCore.newObject();
    // Plays the core delivering a resource: the wrapper wraps the handle and passes it to the
    // listener.
    resources.onGetSupportedLanguages(resource);
    CoreLocalizedResource received = (CoreLocalizedResource) events.get(0);
    assertEquals(resource, received.getHandle());
    CoreStringDictionary dictionary = CoreStringDictionary.fromHandle(RuntimeCore.newDictionary("de", "Deutsch"));
    // Setting the first key as the element makes the stub record its text, "de", for that
    // resource.
    received.setElement(dictionary.getKeys().at(0));
    assertEquals("de", RuntimeCore.valueOf(resource));

    resources.setLanguagesCallback(null);
    long live = RuntimeCore.liveObjects();
    // The live count was taken before this new object was made and still matches afterwards, so
    // the wrapper released the object.
    resources.onGetSupportedLanguages(RuntimeCore.newObject());
    assertEquals(1, events.size());
    assertEquals(live, RuntimeCore.liveObjects());
  }

  @Test
  public void nmeaSentencesBecomeLocations() {
    CoreNMEADataSource source = new CoreNMEADataSource();
    // GGA fix at 48°07.038'N 11°31.000'E: 48 + 7.038/60 = 48.117300 and 11 + 31/60 = 11.516667.
    String gga = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47";
    // RMC fix south and west, so both values turn negative: -(33 + 51.3/60) = -33.855 and -(151 +
    // 12.6/60) = -151.21.
    String rmc = "$GPRMC,123519,A,3351.300,S,15112.600,W,022.4,084.4,230394,003.1,W*60";
    // The middle copy carries an altered checksum and yields no location, so three sentences give
    // two results.
    byte[] data = (gga + "\r\n" + gga.replace("*47", "*48") + "\r\n" + rmc + "\r\n").getBytes(StandardCharsets.US_ASCII);
    source.setLocationListener(locations);
    source.parseData(data);
    // Each location is formatted as latitude,longitude with six decimals.
    assertEquals(Arrays.asList("48.117300,11.516667", "-33.855000,-151.210000"), events);

    source.setLocationListener(null);
    long live = RuntimeCore.liveObjects();
    source.parseData(data);
    // Parsing without a listener adds nothing and leaves no location objects alive.
    assertEquals(2, events.size());
    assertEquals(live, RuntimeCore.liveObjects());
  }

  @Test
  public void abbreviationDictionaryArrivesDecoded() {
    CoreNavigationResources resources = new CoreNavigationResources();
    // Joins the decoded text and the table handle so both can be checked in one string.
    CoreLoadAbbreviationDictionaryCallbackListener listener = (text, table) -> events.add(text + "|" + table.getHandle());
    resources.setDictionaryCallback(listener);
    long table = RuntimeCore.newObject();
    // The UTF-8 bytes, where ß takes two bytes, must reach the listener as decoded text.
    resources.onLoadAbbreviationDictionary("Straße=Str.".getBytes(StandardCharsets.UTF_8), table);
    assertEquals("Straße=Str.|" + table, events.get(0));

    resources.setDictionaryCallback(null);
    long live = RuntimeCore.liveObjects();
    // Even empty data with no listener must release the table object.
    resources.onLoadAbbreviationDictionary(new byte[0], RuntimeCore.newObject());
    assertEquals(1, events.size());
    assertEquals(live, RuntimeCore.liveObjects());
  }

  @Test
  public void routeTrackingEventsReachTheirListeners() {
    CoreRouteTrackerListener tracker = new CoreRouteTrackerListener();
    CoreOnDestinationStatusChangedCallbackListener destination = events::add;
    CoreOnNewTextGuidanceCallbackListener guidance = events::add;
    CoreOnRerouteFailedCallbackListener failed = events::add;
    CoreOnRerouteFinishedCallbackListener finished = events::add;
    CoreOnRerouteStartedCallbackListener started = () -> events.add("started");
    CoreOnTrackingStatusChangedCallbackListener tracking = events::add;
    tracker.setDestinationCallback(destination);
    tracker.setTextGuidanceCallback(guidance);
    tracker.setRerouteFailedCallback(failed);
    tracker.setRerouteFinishedCallback(finished);
    tracker.setRerouteStartedCallback(started);
    tracker.setTrackingCallback(tracking);
    long notification = RuntimeCore.newObject();
    long route = RuntimeCore.newObject();
    // Status codes arrive as ints: 1 must become APPROACHING here, and 2 OFFROUTE below.
    tracker.onOnDestinationStatusChanged(1);
    tracker.onOnNewTextGuidance(notification);
    // Failure text arrives as UTF-8 bytes and must reach the listener as a decoded string.
    tracker.onOnRerouteFailed("no route to Málaga".getBytes(StandardCharsets.UTF_8));
    tracker.onOnRerouteFinished(route);
    tracker.onOnRerouteStarted();
    tracker.onOnTrackingStatusChanged(2);
    assertEquals(CoreDestinationStatus.APPROACHING, events.get(0));
    assertEquals(notification, ((CoreTextGuidanceNotification) events.get(1)).getHandle());
    assertEquals("no route to Málaga", events.get(2));
    assertEquals(route, ((CoreRouteResult) events.get(3)).getHandle());
    // Events are recorded in call order, so indexes 4 and 5 hold the last two.
    assertEquals(Arrays.asList("started", CoreTrackingStatus.OFFROUTE), events.subList(4, 6));

    tracker.setDestinationCallback(null);
    tracker.setTextGuidanceCallback(null);
    tracker.setRerouteFailedCallback(null);
    tracker.setRerouteFinishedCallback(null);
    tracker.setRerouteStartedCallback(null);
    tracker.setTrackingCallback(null);
    long live = RuntimeCore.liveObjects();
    // With every callback cleared, each event is dropped and the objects handed in are released;
    // the count of six and the unchanged live count prove both.
    tracker.onOnDestinationStatusChanged(0);
    tracker.onOnNewTextGuidance(RuntimeCore.newObject());
    tracker.onOnRerouteFailed(new byte[0]);
    tracker.onOnRerouteFinished(RuntimeCore.newObject());
    tracker.onOnRerouteStarted();
    tracker.onOnTrackingStatusChanged(0);
    assertEquals(6, events.size());
    assertEquals(live, RuntimeCore.liveObjects());
  }
}
