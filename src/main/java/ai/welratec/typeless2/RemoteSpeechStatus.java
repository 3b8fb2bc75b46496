/*
 * Holds the status of a remote speech connection: the route in use plus host and model names read
 * from JSON, with blank meaning unknown. update makes a new status and keeps previously known
 * fields when the route is unchanged and the new values are blank. label turns the status into
 * user-facing text through a Strings lookup.
 */
package ai.welratec.typeless2;

import org.json.JSONObject;

final class RemoteSpeechStatus {
    final SpeechEndpoints.Route route;
    final Fields fields;

    public RemoteSpeechStatus() {
        this(null, new Fields(null));
    }

    public RemoteSpeechStatus(SpeechEndpoints.Route route, Fields fields) {
        this.route = route;
        this.fields = fields;
    }

    public static final class Fields {
        final String host;
        final String asrModel;
        final String editorModel;

        public Fields(JSONObject json) {
            host = read("host", json);
            asrModel = read("asr_model", json);
            editorModel = read("editor_model", json);
        }

        public Fields(String host, String asrModel, String editorModel) {
            this.host = host;
            this.asrModel = asrModel;
            this.editorModel = editorModel;
        }

        /**
         * A null json, a missing key or a non-string value gives an empty string; strings are
         * trimmed.
         */
        public static String read(String name, JSONObject json) {
            Object value = json == null ? null : json.opt(name);
            return value instanceof String ? ((String) value).trim() : "";
        }

        /**
         * Each field of later wins unless it is empty. Example: host "a" merged with a later host
         * "" and asrModel "x" keeps host "a" and takes "x".
         */
        public Fields merge(Fields later) {
            return new Fields(
                    later.host.isEmpty() ? host : later.host,
                    later.asrModel.isEmpty() ? asrModel : later.asrModel,
                    later.editorModel.isEmpty() ? editorModel : later.editorModel
            );
        }
    }

    public interface Strings {
        String get(int id, Object... arguments);
    }

    public String label(Strings strings) {
        // No route yet is shown as still connecting.
        if (route == null) return strings.get(R.string.ime_remote_connecting);
        // With no reported host, the device name falls back to a default string chosen by route.
        // The TUNNEL route then wraps that name in a fallback wording.
        String device = fields.host.isEmpty()
                ? strings.get(route == SpeechEndpoints.Route.RELAY
                        ? R.string.ime_remote_mac : R.string.ime_remote_raz)
                : fields.host;
        if (route == SpeechEndpoints.Route.TUNNEL) {
            device = strings.get(R.string.ime_remote_fallback_device, device);
        }
        // Model text is the ASR model alone, the editor model alone, or both combined through a
        // format string. When both are empty, the label leaves models out.
        String models = fields.asrModel;
        if (!fields.editorModel.isEmpty()) {
            models = models.isEmpty()
                    ? fields.editorModel
                    : strings.get(R.string.ime_remote_editing_model,
                            models, fields.editorModel);
        }
        return models.isEmpty()
                ? strings.get(R.string.ime_remote_recognising, device)
                : strings.get(R.string.ime_remote_recognising_model, device, models);
    }

    public RemoteSpeechStatus update(SpeechEndpoints.Route nextRoute, Fields nextFields) {
        // A route change starts from empty fields, so a host or model learned on the previous
        // route is not shown under the new one.
        Fields base = nextRoute == route ? fields : new Fields(null);
        return new RemoteSpeechStatus(nextRoute, base.merge(nextFields));
    }
}
