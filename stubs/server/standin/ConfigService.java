package standin;

import java.time.OffsetDateTime;
import java.util.Map;

/**
 * Part of the stand-in server (see StandIn): the config web service. It holds a small set of
 * library configurations, each with the time it changed, and answers "androidconfigs" with those
 * changed after "modifiedSince" (all without it) as a JSON array; the header X-Page-Generated
 * carries the time of the answer.
 */
final class ConfigService implements StandIn.Site {

    private static final Map<String, String> CONFIGS = Map.of(
            "2026-12-05T10:00:00Z", "{\"_id\":\"Ketsch\",\"api\":\"koha\",\"city\":\"Ketsch\","
                    + "\"title\":\"Gemeindebibliothek\",\"displayname\":\"Gemeindebibliothek "
                    + "Ketsch\",\"geo\":[49.3667,8.5333],\"information\":\"http://koha.ketsch."
                    + "example\",\"data\":{\"baseurl\":\"http://koha.ketsch.example\"}}",
            "2026-12-08T10:00:00Z", "{\"_id\":\"Hockenheim\",\"api\":\"sisis\",\"city\":"
                    + "\"Hockenheim\",\"title\":\"Stadtbibliothek\",\"displayname\":"
                    + "\"Stadtbibliothek Hockenheim\",\"geo\":[49.3222,8.5472],\"information\":"
                    + "\"http://opac.frankenthal.example\",\"data\":{\"baseurl\":"
                    + "\"http://opac.frankenthal.example/webOPACClient\"}}");

    @Override
    public String page(StandIn.Lib lib, StandIn.Request request) {
        if (!request.path.equals("androidconfigs")) {
            return null;
        }
        OffsetDateTime since = request.params.containsKey("modifiedSince")
                ? OffsetDateTime.parse(request.params.get("modifiedSince")) : null;
        StringBuilder json = new StringBuilder("[");
        CONFIGS.forEach((changed, config) -> {
            if (since == null || OffsetDateTime.parse(changed).isAfter(since)) {
                json.append(json.length() > 1 ? "," : "").append(config);
            }
        });
        request.headers.put("X-Page-Generated", OffsetDateTime.now().toString());
        return json.append("]").toString();
    }
}
