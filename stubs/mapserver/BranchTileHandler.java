// Part of the stand-in for the bank server (outside server that can't be had): the branch map's tile route
// GET /ebank/get_img?bbox=minLon,minLat,maxLon,maxLat&w=&h= that LPMapViewField fetches from ConfigManager.SERVER_URI
// + ConfigManager.MAP_URI. bbox is spherical Mercator in tenths of a metre; the reply is a w x h PNG of that area,
// drawn by MapData. Register it on any com.sun.net.httpserver.HttpServer at PATH.
package mapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public final class BranchTileHandler implements HttpHandler {
    public static final String PATH = "/ebank/get_img";

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String[] bbox = MapServer.param(ex.getRequestURI().getQuery(), "bbox").split(",");
            int w = Integer.parseInt(MapServer.param(ex.getRequestURI().getQuery(), "w"));
            int h = Integer.parseInt(MapServer.param(ex.getRequestURI().getQuery(), "h"));
            double minX = Long.parseLong(bbox[0]) / 10.0, minY = Long.parseLong(bbox[1]) / 10.0;
            double maxX = Long.parseLong(bbox[2]) / 10.0, maxY = Long.parseLong(bbox[3]) / 10.0;
            if (maxX <= minX || maxY <= minY || w <= 0 || h <= 0 || w > 1024 || h > 1024) {
                throw new IllegalArgumentException();
            }
            MapServer.reply(ex, 200, "image/png", MapData.render(minX, minY, maxX, maxY, w, h, false));
        } catch (RuntimeException e) {
            MapServer.reply(ex, 400, "text/plain", "bad bbox, w or h".getBytes("UTF-8"));
        }
    }
}
