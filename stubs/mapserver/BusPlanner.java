// Part of the stand-in for the map vendor's bus server (outside server that can't be had, see MapServer): plans bus
// trips over MapData's lines (direct, or with one transfer at a station two lines share, walking up to 1500 m at
// either end) and returns the shape of one ridden stretch of a line.
package mapserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class BusPlanner {
    /** Farthest walk to or from a stop, metres */
    private static final double WALK = 1500;
    /** Shape points per stretch between two stops */
    private static final int STEPS = 4;

    /** One ride: line l from stop index from to stop index to (either direction) */
    private static final class Leg {
        final MapData.Line l;
        final int from, to;

        Leg(MapData.Line l, int from, int to) {
            this.l = l;
            this.from = from;
            this.to = to;
        }

        MapData.Stop on() {
            return l.stops.get(from);
        }

        MapData.Stop off() {
            return l.stops.get(to);
        }

        double length() {
            double d = 0;
            for (int i = Math.min(from, to); i < Math.max(from, to); i++) {
                MapData.Stop a = l.stops.get(i), b = l.stops.get(i + 1);
                d += MapData.distance(a.lon, a.lat, b.lon, b.lat);
            }
            return d;
        }

        /** Index of stop k in the shape of this leg's direction */
        int node(int k) {
            return STEPS * (from <= to ? k : l.stops.size() - 1 - k);
        }
    }

    private BusPlanner() {
    }

    private static double num(String q, String key) {
        return Double.parseDouble(MapServer.param(q, key));
    }

    /** tp=bc&cy=&slo=&sla=&elo=&ela=&mn=&st=: up to mn plans, fewest transfers and shortest first */
    static String plans(String q) {
        double slo = num(q, "slo"), sla = num(q, "sla"), elo = num(q, "elo"), ela = num(q, "ela");
        MapData.City city = MapData.city(MapServer.param(q, "cy"));
        if (MapData.distance(slo, sla, elo, ela) < 500) {
            return "<bus type=\"1\" count=\"0\"/>"; // near enough to walk
        }
        Map<String, List<Leg>> best = new LinkedHashMap<String, List<Leg>>();
        Map<String, Double> weights = new LinkedHashMap<String, Double>();
        for (MapData.Line a : MapData.LINES) {
            if (city == null || !city.name.equals(a.city)) {
                continue;
            }
            for (int i = 0; i < a.stops.size(); i++) {
                if (MapData.distance(slo, sla, a.stops.get(i).lon, a.stops.get(i).lat) > WALK) {
                    continue;
                }
                offer(best, weights, "" + a.rid, slo, sla, elo, ela, new Leg(a, i, -1));
                for (int t = 0; t < a.stops.size(); t++) {
                    for (MapData.Line b : MapData.LINES) {
                        int u = b.indexOf(a.stops.get(t).name);
                        if (b != a && t != i && u >= 0) {
                            offer(best, weights, a.rid + ">" + a.stops.get(t).name + ">" + b.rid, slo, sla, elo, ela,
                                    new Leg(a, i, t), new Leg(b, u, -1));
                        }
                    }
                }
            }
        }
        List<String> keys = new ArrayList<String>(best.keySet());
        Collections.sort(keys, Comparator.comparing(weights::get));
        int mn = (int) num(q, "mn");
        StringBuilder out = new StringBuilder();
        int count = 0;
        for (String k : keys.subList(0, Math.min(mn, keys.size()))) {
            List<Leg> legs = best.get(k);
            MapData.Stop last = legs.get(legs.size() - 1).off();
            double end = MapData.distance(last.lon, last.lat, elo, ela);
            double length = MapData.distance(slo, sla, legs.get(0).on().lon, legs.get(0).on().lat) + end;
            for (Leg leg : legs) {
                length += leg.length();
            }
            out.append(String.format(Locale.US, "<changeroute times=\"%d\" weight=\"%d\" distance=\"%d\">",
                    legs.size() - 1, Math.round(weights.get(k)), Math.round(length)));
            double fromLon = slo, fromLat = sla;
            for (Leg leg : legs) {
                out.append(String.format(Locale.US, "<line rid=\"%d\" rsid=\"%d\" name=\"%s\" viaStopNum=\"%d\""
                        + " viaDistance=\"%d\"><walk distance=\"%d\" direction=\"%s\"/>%s%s</line>", leg.l.rid,
                        leg.l.rid * 10 + (leg.from <= leg.to ? 0 : 1), leg.l.name, Math.abs(leg.to - leg.from),
                        Math.round(leg.length()), Math.round(MapData.distance(fromLon, fromLat, leg.on().lon,
                        leg.on().lat)), MapData.direction(fromLon, fromLat, leg.on().lon, leg.on().lat),
                        stop("startStop", leg, leg.from), stop("endStop", leg, leg.to)));
                fromLon = leg.off().lon;
                fromLat = leg.off().lat;
            }
            out.append(String.format(Locale.US, "<endToDes distance=\"%d\" direction=\"%s\"/></changeroute>",
                    Math.round(end), MapData.direction(last.lon, last.lat, elo, ela)));
            count++;
        }
        return "<bus type=\"0\" count=\"" + count + "\">" + out + "</bus>";
    }

    /**
     * Completes the last leg (to == -1) at each stop of its line near the end, and keeps the shortest plan per
     * sequence of lines and transfer stations; walking weighs three times riding, each transfer as 2000 m.
     */
    private static void offer(Map<String, List<Leg>> best, Map<String, Double> weights, String key, double slo,
            double sla, double elo, double ela, Leg... legs) {
        Leg open = legs[legs.length - 1];
        for (int j = 0; j < open.l.stops.size(); j++) {
            MapData.Stop s = open.l.stops.get(j);
            double end = MapData.distance(s.lon, s.lat, elo, ela);
            if (j == open.from || end > WALK) {
                continue;
            }
            List<Leg> plan = new ArrayList<Leg>();
            for (int i = 0; i < legs.length - 1; i++) {
                plan.add(legs[i]);
            }
            plan.add(new Leg(open.l, open.from, j));
            double w = 3 * (MapData.distance(slo, sla, plan.get(0).on().lon, plan.get(0).on().lat) + end)
                    + 2000 * (plan.size() - 1);
            for (Leg leg : plan) {
                w += leg.length();
            }
            if (!weights.containsKey(key) || w < weights.get(key)) {
                weights.put(key, w);
                best.put(key, plan);
            }
        }
    }

    private static String stop(String tag, Leg leg, int k) {
        MapData.Stop s = leg.l.stops.get(k);
        return String.format(Locale.US, "<%s sid=\"%d\" ssid=\"%d\" name=\"%s\" nodeNum=\"%d\" lo=\"%.4f\" la=\"%.4f\"/>",
                tag, leg.l.rid * 100 + k, MapData.STATIONS.get(s.name), s.name, leg.node(k), s.lon, s.lat);
    }

    /**
     * tp=bcl&cy=&id=<rsid>,<start station>,<start node>,<end node>,<end station>: the stations and the shape points
     * (each stretch between stops in STEPS parts) from the start node to the end node, in the direction of rsid.
     */
    static String lineShape(String q) {
        String[] id = MapServer.param(q, "id").split(",");
        int rsid = Integer.parseInt(id[0]), from = Integer.parseInt(id[2]), to = Integer.parseInt(id[3]);
        MapData.Line line = null;
        for (MapData.Line l : MapData.LINES) {
            if (l.rid == rsid / 10) {
                line = l;
            }
        }
        List<MapData.Stop> stops = new ArrayList<MapData.Stop>(line.stops);
        if (rsid % 10 == 1) {
            Collections.reverse(stops);
        }
        StringBuilder st = new StringBuilder(), pt = new StringBuilder();
        for (int n = from; n <= to; n++) {
            MapData.Stop a = stops.get(n / STEPS), b = stops.get(Math.min(n / STEPS + 1, stops.size() - 1));
            double f = (n % STEPS) / (double) STEPS;
            pt.append(String.format(Locale.US, "<point lo=\"%.5f\" la=\"%.5f\"/>", a.lon + (b.lon - a.lon) * f,
                    a.lat + (b.lat - a.lat) * f));
            if (n % STEPS == 0) {
                st.append(String.format(Locale.US, "<station name=\"%s\" lo=\"%.4f\" la=\"%.4f\" sid=\"%d\"/>", a.name,
                        a.lon, a.lat, MapData.STATIONS.get(a.name)));
            }
        }
        return "<bus type=\"0\" count=\"1\">" + st + pt + "</bus>";
    }
}
