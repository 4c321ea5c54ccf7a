/*
 * Checks three helpers on their own: a ClockEntry is written to JSON text and read back,
 * HTTPMessage reads three responses one after another from a single stream, and SubtitlesHelper
 * parses WebVTT text into cues and picks the cue for a position. The HTTP test needs each
 * HTTPMessage to stop right at the end of its own message.
 */
package ro.garnerio.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ro.garnerio.android.player.proxy.HTTPMessage;

@RunWith(RobolectricTestRunner.class)
public class PlayerHelpersTest {

	@Test
	public void clockEntrySurvivesItsStoredForm() throws Exception {
		ClockEntry entry = new ClockEntry(754000);
		// Going through toString and a new JSONObject tests the stored text form, not the same
		// object.
		ClockEntry restored = new ClockEntry(new JSONObject(entry.toJSON().toString()));
		assertEquals(754000, restored.getClockValue());
		assertTrue(entry.getLastChangedTS() > 0);
		assertEquals(entry.getLastChangedTS(), restored.getLastChangedTS());
	}

	@Test
	public void httpMessageReadsOneMessageAndNoFurther() throws Exception {
		// The three responses end by Content-Length (5 bytes), by a zero-size chunk after chunks
		// of 7 and 3 bytes plus a trailer, and by end of stream.
		String answers = "HTTP/1.1 200 OK\r\nContent-Length: 5\r\nConnection: keep-alive\r\n\r\nab12f"
				+ "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n7\r\nserver=\r\n3;ext=1\r\nabc\r\n0\r\nX-Trailer: 1\r\n\r\n"
				+ "HTTP/1.1 200 OK\r\nConnection: close\r\n\r\ncountry=RO";
		InputStream in = new ByteArrayInputStream(answers.getBytes("US-ASCII"));
		assertEquals("ab12f", new String(new HTTPMessage(in, false, false).data, "US-ASCII"));
		assertEquals("server=abc", new String(new HTTPMessage(in, false, false).data, "US-ASCII"));
		// without a length, a response runs to the end of the stream
		assertEquals("country=RO", new String(new HTTPMessage(in, false, false).data, "US-ASCII"));
	}

	@Test
	public void subtitlesPickTheCueCoveringThePosition() {
		List<SubtitlesHelper.Cue> cues = SubtitlesHelper.parseWebVTT("WEBVTT\r\n\r\nNOTE made by hand\r\n\r\n"
				+ "1\r\n00:00:01.000 --> 00:00:03.500 align:start\r\n<i>Bună</i> ziua\r\ntuturor\r\n\r\n"
				+ "00:03.000 --> 00:05.000\r\nA &amp; B\r\n\r\n"
				+ "01:00:00.000 --> 01:00:02.000\r\nLast\r\n");
		// 999 ms is just before the first cue starts at 1 s.
		assertNull(SubtitlesHelper.findCue(cues, 999));
		assertEquals("Bună ziua\ntuturor", SubtitlesHelper.findCue(cues, 1000).text);
		// of two cues covering the position, the one that started last
		assertEquals("A & B", SubtitlesHelper.findCue(cues, 3200).text);
		// 5000 ms is where the second cue ends, and no cue is expected there.
		assertNull(SubtitlesHelper.findCue(cues, 5000));
		// 01:00:00.000 is 3600000 ms, so 500 ms into the last cue checks that the hour field is
		// read.
		assertEquals("Last", SubtitlesHelper.findCue(cues, 3600500).text);
	}
}
