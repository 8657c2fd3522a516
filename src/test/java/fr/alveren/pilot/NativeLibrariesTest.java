/*
 * Calls NativeCore.call directly with JSON strings and checks the JSON it returns, and calls
 * LocalAudioModel.features on a synthetic tone. The update cases wrap a built manifest with a
 * fixed installed state and read back the update_available and compatible flags. Malformed input
 * and unknown method names must throw IllegalArgumentException. The page case checks that box
 * events become history rows that HistoryIndex can classify.
 */
package fr.alveren.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class NativeLibrariesTest {
    /**
     * Only the manifest's version code, minimum SDK and arm64 requirement vary. The phone side is
     * fixed at installed code 5, SDK 35 and no arm64. So code 6 is an update and code 4 is not,
     * min_sdk 36 is above 35, and requires_arm64 true fails on a non-arm64 phone.
     */
    private static JSONObject plan(int code, int minSdk, boolean arm64Only) throws Exception {
        String raw = new JSONObject().put("version_code", code).put("version_name", "1." + code)
                .put("apk_url", "https://mcp.acme.example/downloads/alveren.apk")
                .put("sha256", "ab".repeat(32)).put("size_bytes", 4096).put("min_sdk", minSdk)
                .put("requires_arm64", arm64Only).toString();
        return new JSONObject(NativeCore.call("update_manifest", new JSONObject()
                .put("raw_manifest", raw).put("installed_code", 5).put("installed_name", "1.5")
                .put("sdk", 35).put("arm64", false).toString()));
    }

    @Test
    public void updateManifestComparesVersionsAndCompatibility() throws Exception {
        JSONObject newer = plan(6, 26, false);
        assertTrue(newer.getBoolean("update_available"));
        assertTrue(newer.getBoolean("compatible"));
        assertEquals("https://mcp.acme.example/downloads/alveren.apk", newer.getJSONObject("manifest").getString("apk_url"));
        assertEquals(6, newer.getJSONObject("manifest").getLong("version_code"));
        assertFalse(plan(4, 26, false).getBoolean("update_available"));
        assertFalse(plan(7, 36, false).getBoolean("compatible"));
        assertFalse(plan(7, 26, true).getBoolean("compatible"));
    }

    @Test
    public void malformedManifestsAndUnknownMethodsAreRefused() {
        // The first manifest is not JSON at all. The second is valid JSON but holds only a version
        // code, so a manifest missing its other fields must be refused too.
        assertThrows(IllegalArgumentException.class, () -> NativeCore.call("update_manifest",
                "{\"raw_manifest\":\"<html>\",\"installed_code\":1,\"sdk\":35}"));
        assertThrows(IllegalArgumentException.class, () -> NativeCore.call("update_manifest",
                "{\"raw_manifest\":\"{\\\"version_code\\\":2}\",\"installed_code\":1,\"sdk\":35}"));
        assertThrows(IllegalArgumentException.class, () -> NativeCore.call("other", "{}"));
    }

    @Test
    public void pageNormalisesEventsIntoHistoryRows() throws Exception {
        JSONObject event = new JSONObject().put("id", "0f8fad5b-d9cb-469f-a165-70867728950e")
                .put("device_id", "box_" + "a".repeat(32)).put("captured_at", "2026-12-01T08:30:00Z")
                .put("duration_ms", 10000).put("audio_location", "box_sd")
                .put("result", new JSONObject().put("label", "Aboiement").put("group", "bark"));
        // Both events are identical except for their id, and both must come back as rows.
        // next_cursor passes through unchanged.
        JSONObject page = new JSONObject(NativeCore.call("page", new JSONObject()
                .put("events", new JSONArray().put(event).put(new JSONObject(event.toString())
                        .put("id", "1f8fad5b-d9cb-469f-a165-70867728950e")))
                .put("next_cursor", "c2").toString()));
        assertEquals("c2", page.getString("next_cursor"));
        JSONObject row = page.getJSONArray("events").getJSONObject(0);
        assertEquals("0f8fad5b-d9cb-469f-a165-70867728950e", row.getString("event_id"));
        assertEquals("2026-12-01T08:30:00Z", row.getString("started_at"));
        // A duration_ms of 10000 becomes a duration_seconds of 10.0.
        assertEquals(10.0, row.getDouble("duration_seconds"), 0);
        assertEquals(HistoryIndex.Kind.BARK, HistoryIndex.kind(row));
        assertEquals("box_sd", row.getString("audio_location"));
        assertEquals(2, page.getJSONArray("events").length());
    }

    @Test
    public void featuresOfAToneHaveTheModelShapeAndItsBand() {
        // Ten seconds of a 1 kHz sine sampled at 16 kHz with amplitude 8000. The result must hold
        // 1056 frames of 64 bands, and the band means are taken over the first 998 frames only.
        short[] tone = new short[160000];
        for (int i = 0; i < tone.length; i++) tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 1000 * i / 16000.0));
        float[] features = LocalAudioModel.features(tone);
        assertEquals(1056 * 64, features.length);
        double[] mean = new double[64];
        for (int frame = 0; frame < 998; frame++) for (int b = 0; b < 64; b++) mean[b] += features[frame * 64 + b];
        int loudest = 0;
        for (int b = 1; b < 64; b++) if (mean[b] > mean[loudest]) loudest = b;
        // The band whose centre is nearest 1 kHz on the mel scale.
        double low = 1127 * Math.log(1 + 125 / 700.0), high = 1127 * Math.log(1 + 7500 / 700.0);
        // The mel range from 125 Hz to 7500 Hz is split into 65 equal steps, and band b is centred
        // on step b+1. Inverting 1127·ln(1+f/700) turns that centre back into hertz, which must
        // lie within 60 Hz of 1000.
        double centre = 700 * (Math.exp((low + (high - low) * (loudest + 1) / 65) / 1127) - 1);
        assertEquals(1000, centre, 60);
    }
}
