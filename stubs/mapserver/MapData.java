// Part of the stand-in for the map vendor's servers (outside servers that can't be had, see MapServer): the small
// city data set they answer from (places, bus lines, city bounds), distances and bearings, spherical Mercator, and the
// drawing of map images for a Mercator rectangle (base map or traffic layer) as PNG.
package mapserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

final class MapData {
    /** Half the equator of the spherical Mercator projection, in metres */
    static final double HALF_WORLD = Math.PI * 6378137;

    static final class City {
        final String name;
        final double minLon, minLat, maxLon, maxLat;

        City(String name, double minLon, double minLat, double maxLon, double maxLat) {
            this.name = name;
            this.minLon = minLon;
            this.minLat = minLat;
            this.maxLon = maxLon;
            this.maxLat = maxLat;
        }

        boolean contains(double lon, double lat) {
            return lon >= minLon && lon <= maxLon && lat >= minLat && lat <= maxLat;
        }
    }

    static final class Place {
        final int id;
        final String name, city, district, street, tel, kind;
        final double lon, lat;

        Place(int id, String row) {
            String[] f = row.split("\\|");
            this.id = id;
            name = f[0];
            city = f[1];
            district = f[2];
            street = f[3];
            tel = f[4];
            kind = f[5];
            lon = Double.parseDouble(f[6]);
            lat = Double.parseDouble(f[7]);
        }
    }

    /** A bus stop; stops of the same name on different lines are one station (transfer point). */
    static final class Stop {
        final String name;
        final double lon, lat;

        Stop(String name, double lon, double lat) {
            this.name = name;
            this.lon = lon;
            this.lat = lat;
        }
    }

    static final class Line {
        final int rid;
        final String name, city;
        final List<Stop> stops = new ArrayList<Stop>();

        Line(int rid, String name, String city, String stops) {
            this.rid = rid;
            this.name = name;
            this.city = city;
            for (String s : stops.split(";")) {
                String[] f = s.split(",");
                this.stops.add(new Stop(f[0], Double.parseDouble(f[1]), Double.parseDouble(f[2])));
            }
        }

        int indexOf(String stopName) {
            for (int i = 0; i < stops.size(); i++) {
                if (stops.get(i).name.equals(stopName)) {
                    return i;
                }
            }
            return -1;
        }
    }

    static final List<City> CITIES = new ArrayList<City>();
    static final List<Place> PLACES = new ArrayList<Place>();
    static final List<Line> LINES = new ArrayList<Line>();
    /** Station ids by stop name, in order of first appearance */
    static final Map<String, Integer> STATIONS = new LinkedHashMap<String, Integer>();

    static {
        System.setProperty("java.awt.headless", "true");
        CITIES.add(new City("北京市", 115.4, 39.4, 117.5, 41.1));
        CITIES.add(new City("上海市", 120.8, 30.6, 122.2, 31.9));
        String[] places = {
            "示例银行北京分行营业部|北京市|东城区|东长安街1号|010-65180001|银行|116.4102|39.9088",
            "示例银行王府井支行|北京市|东城区|王府井大街138号|010-65180002|银行|116.4110|39.9150",
            "示例银行东单支行|北京市|东城区|东单北大街68号|010-65180003|银行|116.4180|39.9135",
            "示例银行建国门支行|北京市|东城区|建国门内大街18号|010-65180004|银行|116.4310|39.9070",
            "示例银行西单支行|北京市|西城区|西单北大街120号|010-66050005|银行|116.3740|39.9110",
            "示例银行复兴门支行|北京市|西城区|复兴门内大街55号|010-66050006|银行|116.3560|39.9080",
            "示例银行金融街支行|北京市|西城区|金融大街9号|010-66050007|银行|116.3590|39.9160",
            "示例银行西直门支行|北京市|西城区|西直门外大街1号|010-66050008|银行|116.3530|39.9410",
            "示例银行朝阳门支行|北京市|朝阳区|朝阳门外大街16号|010-85650009|银行|116.4350|39.9240",
            "示例银行国贸支行|北京市|朝阳区|建国门外大街1号|010-85650010|银行|116.4590|39.9090",
            "示例银行前门支行|北京市|东城区|前门大街2号|010-65180011|银行|116.3980|39.8980",
            "示例银行崇文门支行|北京市|东城区|崇文门外大街3号|010-65180012|银行|116.4175|39.8980",
            "示例银行安定门支行|北京市|东城区|安定门内大街8号|010-65180013|银行|116.4085|39.9470",
            "全聚德前门店|北京市|东城区|前门大街30号|010-65112418|餐饮|116.3975|39.8970",
            "东来顺王府井店|北京市|东城区|王府井大街198号|010-65139661|餐饮|116.4105|39.9170",
            "北京饭店|北京市|东城区|东长安街33号|010-65137766|酒店|116.4105|39.9075",
            "民族饭店|北京市|西城区|复兴门内大街51号|010-66014466|酒店|116.3580|39.9060",
            "天安门广场|北京市|东城区|东长安街|无|景点|116.3975|39.9055",
            "示例银行外滩支行|上海市|黄浦区|中山东一路12号|021-63210001|银行|121.4900|31.2400",
            "示例银行陆家嘴支行|上海市|浦东新区|陆家嘴环路1000号|021-68880002|银行|121.5050|31.2400",
        };
        for (int i = 0; i < places.length; i++) {
            PLACES.add(new Place(1001 + i, places[i]));
        }
        LINES.add(new Line(1, "1路", "北京市", "公主坟,116.3210,39.9075;木樨地,116.3380,39.9070;复兴门,116.3560,39.9068;"
                + "西单,116.3740,39.9075;天安门西,116.3910,39.9078;天安门东,116.4010,39.9080;王府井,116.4110,39.9085;"
                + "东单,116.4180,39.9085;建国门,116.4340,39.9080"));
        LINES.add(new Line(2, "2路", "北京市", "安定门,116.4080,39.9480;北新桥,116.4170,39.9400;东四,116.4170,39.9260;"
                + "灯市口,116.4170,39.9170;东单,116.4180,39.9085;崇文门,116.4170,39.8990;天坛北门,116.4110,39.8860"));
        LINES.add(new Line(3, "3路", "北京市", "西直门,116.3530,39.9400;车公庄,116.3540,39.9320;阜成门,116.3560,39.9230;"
                + "复兴门,116.3560,39.9068;长椿街,116.3620,39.8990;宣武门,116.3740,39.8990;前门,116.3980,39.8990;"
                + "崇文门,116.4170,39.8990"));
        for (Line l : LINES) {
            for (Stop s : l.stops) {
                if (!STATIONS.containsKey(s.name)) {
                    STATIONS.put(s.name, 501 + STATIONS.size());
                }
            }
        }
    }

    private MapData() {
    }

    static City city(String name) {
        for (City c : CITIES) {
            if (c.name.startsWith(name) || name.startsWith(c.name)) {
                return c;
            }
        }
        return null;
    }

    static City cityAt(double lon, double lat) {
        for (City c : CITIES) {
            if (c.contains(lon, lat)) {
                return c;
            }
        }
        return null;
    }

    /** Great-circle distance in metres */
    static double distance(double lon1, double lat1, double lon2, double lat2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** The compass direction from the first point to the second (东, 东北, ...) */
    static String direction(double lon1, double lat1, double lon2, double lat2) {
        double dx = (lon2 - lon1) * Math.cos(Math.toRadians(lat1)), dy = lat2 - lat1;
        String[] names = { "东", "东北", "北", "西北", "西", "西南", "南", "东南" };
        int sector = (int) Math.round(Math.toDegrees(Math.atan2(dy, dx)) / 45);
        return names[(sector + 8) % 8];
    }

    static double mercX(double lon) {
        return lon * HALF_WORLD / 180;
    }

    static double mercY(double lat) {
        return Math.log(Math.tan((90 + lat) * Math.PI / 360)) * HALF_WORLD / Math.PI;
    }

    /**
     * A w x h PNG of the Mercator rectangle (metres, north up): the base map (land, grid, bus lines as roads,
     * places as dots) or, for traffic, only the bus lines coloured by how busy each stretch is at this hour.
     */
    static byte[] render(double minX, double minY, double maxX, double maxY, int w, int h, boolean traffic)
            throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        double sx = w / (maxX - minX), sy = h / (maxY - minY);
        if (!traffic) {
            g.setColor(new Color(0xF2EFE9));
            g.fillRect(0, 0, w, h);
            g.setColor(new Color(0xDDD8CF));
            for (int i = 0; i <= 8; i++) {
                g.drawLine(i * w / 8, 0, i * w / 8, h);
                g.drawLine(0, i * h / 8, w, i * h / 8);
            }
        }
        float width = (float) Math.max(2, Math.min(12, 30 * sx));
        long slot = System.currentTimeMillis() / (5 * 60 * 1000);
        for (Line l : LINES) {
            for (int i = 1; i < l.stops.size(); i++) {
                Stop a = l.stops.get(i - 1), b = l.stops.get(i);
                int x1 = (int) ((mercX(a.lon) - minX) * sx), y1 = (int) ((maxY - mercY(a.lat)) * sy);
                int x2 = (int) ((mercX(b.lon) - minX) * sx), y2 = (int) ((maxY - mercY(b.lat)) * sy);
                if (traffic) {
                    int level = (int) ((slot + l.rid + i) % 3);
                    g.setColor(new Color[] { new Color(0x30C030), new Color(0xF0C020), new Color(0xE03020) }[level]);
                    g.setStroke(new BasicStroke(width / 2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                } else {
                    g.setColor(Color.WHITE);
                    g.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                }
                g.drawLine(x1, y1, x2, y2);
            }
        }
        if (!traffic) {
            for (Place p : PLACES) {
                int x = (int) ((mercX(p.lon) - minX) * sx), y = (int) ((maxY - mercY(p.lat)) * sy);
                g.setColor("银行".equals(p.kind) ? new Color(0xC03030) : new Color(0xE08020));
                g.fillOval(x - 3, y - 3, 7, 7);
            }
            g.setColor(new Color(0xB0A898));
            g.drawRect(0, 0, w - 1, h - 1);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
