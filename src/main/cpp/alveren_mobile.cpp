/*
 * alveren_mobile: the app's native core, reached through NativeCore.call(method, json), which
 * returns a JSON string. A malformed request throws IllegalArgumentException, and so does any
 * other method.
 *
 * "update_manifest"
 *   request: {raw_manifest, installed_code, installed_name, sdk, arm64}
 *   raw_manifest, the JSON the update server serves at /downloads/android-update.json:
 *     {"version_code": 2,            positive integer
 *      "version_name": "1.1",        1 to 64 characters
 *      "apk_url": "https://...",     an https URL
 *      "sha256": "<64 hex>",         lowercase SHA-256 of the APK
 *      "size_bytes": 123,            1 to 512 MiB
 *      "min_sdk": 26,                lowest Android SDK it runs on
 *      "requires_arm64": false}      whether it runs only on arm64-v8a
 *   reply: {manifest: {apk_url, sha256, version_name, size_bytes, version_code},
 *           update_available: version_code > installed_code,
 *           compatible: sdk >= min_sdk and (arm64 or not requires_arm64)}
 *
 * "page"
 *   request: {events: [event...], next_cursor}; an event, as the cloud serves it:
 *     {"id": "<uuid>", "device_id": "box_...", "captured_at": "2026-12-01T08:30:00Z",
 *      "duration_ms": 10000, "state": "succeeded",
 *      "result": {"label": "Aboiement", "group": "bark", "score": 0.91, "classes": [...]},
 *      "audio_available": true, "audio_location": "cloud" | "box_sd", "room": "Salon",
 *      "review_status", "review_revision", "selection": {"state": ...}, ...}
 *   reply: the same page, each event kept with all its fields and given the history row's:
 *     event_id (from id), started_at (from captured_at), duration_seconds (from duration_ms),
 *     label and category (from result.label), device_id; next_cursor is kept.
 */
#include <jni.h>

#include <nlohmann/json.hpp>

#include <regex>
#include <stdexcept>
#include <string>

using nlohmann::json;

namespace {

struct Invalid : std::runtime_error {
    explicit Invalid(const std::string &what) : std::runtime_error(what) {}
};

const json &field(const json &object, const char *name, json::value_t type) {
    auto found = object.find(name);
    if (found == object.end()) throw Invalid(std::string("missing ") + name);
    bool number = type == json::value_t::number_integer;
    if (number ? !found->is_number_integer() : found->type() != type)
        throw Invalid(std::string("invalid ") + name);
    return *found;
}

json update_manifest(const json &request) {
    json raw = json::parse(field(request, "raw_manifest", json::value_t::string).get<std::string>());
    if (!raw.is_object()) throw Invalid("manifest");
    long long code = field(raw, "version_code", json::value_t::number_integer).get<long long>();
    std::string name = field(raw, "version_name", json::value_t::string).get<std::string>();
    std::string url = field(raw, "apk_url", json::value_t::string).get<std::string>();
    std::string sha = field(raw, "sha256", json::value_t::string).get<std::string>();
    long long size = field(raw, "size_bytes", json::value_t::number_integer).get<long long>();
    long long min_sdk = field(raw, "min_sdk", json::value_t::number_integer).get<long long>();
    bool arm64_only = raw.value("requires_arm64", false);
    if (code < 1 || name.empty() || name.size() > 64 || url.rfind("https://", 0) != 0
        || !std::regex_match(sha, std::regex("[0-9a-f]{64}")) || size < 1
        || size > 512LL * 1024 * 1024 || min_sdk < 1)
        throw Invalid("manifest values");
    long long installed = field(request, "installed_code", json::value_t::number_integer).get<long long>();
    long long sdk = field(request, "sdk", json::value_t::number_integer).get<long long>();
    bool arm64 = request.value("arm64", false);
    return json{{"manifest", {{"apk_url", url}, {"sha256", sha}, {"version_name", name},
                              {"size_bytes", size}, {"version_code", code}}},
                {"update_available", code > installed},
                {"compatible", sdk >= min_sdk && (arm64 || !arm64_only)}};
}

json page(const json &request) {
    const json &events = field(request, "events", json::value_t::array);
    json rows = json::array();
    for (const json &event : events) {
        if (!event.is_object()) throw Invalid("event");
        json row = event;
        if (event.contains("id") && event["id"].is_string()) row["event_id"] = event["id"];
        if (event.contains("captured_at") && event["captured_at"].is_string())
            row["started_at"] = event["captured_at"];
        if (event.contains("duration_ms") && event["duration_ms"].is_number())
            row["duration_seconds"] = event["duration_ms"].get<double>() / 1000.0;
        if (event.contains("result") && event["result"].is_object()
            && event["result"].contains("label") && event["result"]["label"].is_string()) {
            row["label"] = event["result"]["label"];
            row["category"] = event["result"]["label"];
        }
        if (!row.contains("device_id")) row["device_id"] = "";
        rows.push_back(row);
    }
    auto cursor = request.find("next_cursor");
    return json{{"events", rows},
                {"next_cursor", cursor == request.end() ? json(nullptr) : *cursor}};
}

}  // namespace

extern "C" JNIEXPORT jstring JNICALL
Java_fr_alveren_pilot_NativeCore_call(JNIEnv *env, jclass, jstring method, jstring request) {
    const char *name = env->GetStringUTFChars(method, nullptr);
    const char *body = env->GetStringUTFChars(request, nullptr);
    std::string which(name), text(body);
    env->ReleaseStringUTFChars(method, name);
    env->ReleaseStringUTFChars(request, body);
    try {
        json parsed = json::parse(text);
        if (!parsed.is_object()) throw Invalid("request");
        json reply;
        if (which == "update_manifest") reply = update_manifest(parsed);
        else if (which == "page") reply = page(parsed);
        else throw Invalid("unknown method " + which);
        return env->NewStringUTF(reply.dump().c_str());
    } catch (const std::exception &failure) {
        env->ThrowNew(env->FindClass("java/lang/IllegalArgumentException"), failure.what());
        return nullptr;
    }
}
