package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Twitter's old search API (search.example/search.json, read by twitter4j 2.2.6): answers from
 * stubs/tweets.json. q: terms separated by spaces must all match, "OR" joins its two neighbours;
 * a term is "from:user", "#hashtag" (whole tag in the text) or a word in the text; no case.
 * Newest (highest id) first, rpp per page (default 15), page from 1.
 */
class TwitterSearch {
    private final ObjectMapper json = new ObjectMapper();
    private final Path tweets;

    TwitterSearch(Path tweets) {
        this.tweets = tweets;
    }

    Hosts.Answer search(Map<String, String> params) throws IOException {
        String q = params.getOrDefault("q", "");
        // rpp up to 9999 is accepted as given here, whereas Twitter's search API returned at most
        // 100 results per page.
        int rpp = number(params.get("rpp"), 15);
        int page = number(params.get("page"), 1);
        List<List<String>> groups = parse(q);

        List<JsonNode> hits = new ArrayList<>();
        for (JsonNode t : json.readTree(tweets.toFile()).get("results")) {
            if (matches(t, groups)) {
                hits.add(t);
            }
        }
        hits.sort((a, b) -> Long.compare(b.get("id").asLong(), a.get("id").asLong()));

        ObjectNode answer = json.createObjectNode();
        ArrayNode results = answer.putArray("results");
        for (int i = (page - 1) * rpp; i < Math.min(hits.size(), page * rpp); i++) {
            results.add(hits.get(i));
        }
        long maxId = hits.isEmpty() ? 0 : hits.get(0).get("id").asLong();
        String encoded = URLEncoder.encode(q, StandardCharsets.UTF_8);
        // since_id is always 0 and a since_id parameter is ignored, unlike Twitter's search API,
        // which returned only tweets newer than the since_id it was given.
        answer.put("since_id", 0);
        answer.put("max_id", maxId);
        answer.put("refresh_url", "?since_id=" + maxId + "&q=" + encoded);
        answer.put("results_per_page", rpp);
        answer.put("page", page);
        // A fixed value, whereas Twitter reported how long the search actually took.
        answer.put("completed_in", 0.01);
        answer.put("query", encoded);
        return new Hosts.Answer(200, "application/json; charset=utf-8", json.writeValueAsBytes(answer));
    }

    /** "a OR b c" gives [[a, b], [c]]. */
    static List<List<String>> parse(String q) {
        List<List<String>> groups = new ArrayList<>();
        boolean or = false;
        for (String term : q.trim().split("\\s+")) {
            if (term.isEmpty()) {
                continue;
            }
            if (term.equals("OR")) {
                or = !groups.isEmpty();
                continue;
            }
            if (or) {
                groups.get(groups.size() - 1).add(term);
            } else {
                List<String> g = new ArrayList<>();
                g.add(term);
                groups.add(g);
            }
            or = false;
        }
        return groups;
    }

    static boolean matches(JsonNode tweet, List<List<String>> groups) {
        String text = tweet.path("text").asText();
        String from = tweet.path("from_user").asText();
        for (List<String> group : groups) {
            boolean any = false;
            for (String term : group) {
                if (term.toLowerCase(Locale.ROOT).startsWith("from:")) {
                    any = from.equalsIgnoreCase(term.substring(5));
                } else {
                    // A hashtag or word counts only whole: #aubg_item_9B2951 does not match #aubg_item_9B2.
                    any = Pattern.compile("(?<![\\w#])" + Pattern.quote(term) + "(?!\\w)",
                            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text).find();
                }
                if (any) {
                    break;
                }
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    private static int number(String s, int dflt) {
        return s != null && s.matches("\\d{1,4}") && Integer.parseInt(s) > 0 ? Integer.parseInt(s) : dflt;
    }
}
