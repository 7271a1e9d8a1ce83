package app.quadetix.stubs;

import app.quadetix.sdk.Geo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the online weather service of the map screen's weather widget
 * (app.quadetix.routing.RouteWeatherController), whose protocol the app's sources don't give.
 * Serves on the loopback address only. GET /weather?lat=..&lon=.. answers the latest observation of
 * the station nearest to that point, read from a CSV file of observations on each request
 * (columns: station,lat,lon,observed_utc,temp_c,condition,wind_kmh), as
 * {"station":..,"observedUtc":..,"tempC":..,"condition":..,"windKmh":..,"distanceKm":..}.
 * By hand: java -cp target/classes app.quadetix.stubs.WeatherService stubs/weather-observations.csv 8790
 */
public final class WeatherService
{
  private final HttpServer mServer;
  private final File mObservations;

  private WeatherService(HttpServer server, File observations)
  {
    mServer = server;
    mObservations = observations;
  }

  /** Starts serving; port 0 takes a free one (see getPort). */
  public static WeatherService start(int port, File observations) throws IOException
  {
    final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    final WeatherService service = new WeatherService(server, observations);
    server.createContext("/weather", service::answer);
    server.start();
    return service;
  }

  public int getPort()
  {
    return mServer.getAddress().getPort();
  }

  public void stop()
  {
    mServer.stop(0);
  }

  private void answer(HttpExchange exchange) throws IOException
  {
    final Map<String, String> query = new HashMap<>();
    final String raw = exchange.getRequestURI().getRawQuery();
    if (raw != null)
      for (String pair : raw.split("&"))
      {
        final int eq = pair.indexOf('=');
        if (eq > 0)
          query.put(pair.substring(0, eq), pair.substring(eq + 1));
      }
    int code = 200;
    String body;
    try
    {
      body = nearestLatest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
      if (body == null)
      {
        code = 404;
        body = "{\"error\":\"no observations\"}";
      }
    }
    catch (NullPointerException | NumberFormatException e)
    {
      code = 400;
      body = "{\"error\":\"lat and lon are required\"}";
    }
    final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(bytes);
    }
  }

  /** The JSON of the nearest station's latest observation, or null when the file has none. */
  private String nearestLatest(double lat, double lon) throws IOException
  {
    final List<String> lines = Files.readAllLines(mObservations.toPath(), StandardCharsets.UTF_8);
    String[] best = null;
    double bestKm = Double.MAX_VALUE;
    for (String line : lines.subList(Math.min(1, lines.size()), lines.size()))
    {
      final String[] f = line.trim().split(",");
      if (f.length < 7)
        continue;
      final double km = Geo.distance(lat, lon, Double.parseDouble(f[1]), Double.parseDouble(f[2])) / 1000;
      // Nearest station first; for the same station, the latest time (ISO times sort as text).
      if (best == null || km < bestKm - 1e-9
          || (f[0].equals(best[0]) && f[3].compareTo(best[3]) > 0))
      {
        best = f;
        bestKm = km;
      }
    }
    if (best == null)
      return null;
    return String.format(Locale.US,
        "{\"station\":\"%s\",\"observedUtc\":\"%s\",\"tempC\":%s,\"condition\":\"%s\",\"windKmh\":%s,\"distanceKm\":%.1f}",
        best[0].replace("\"", ""), best[3], Double.parseDouble(best[4]), best[5].replace("\"", ""),
        Double.parseDouble(best[6]), bestKm);
  }

  public static void main(String[] args) throws IOException
  {
    final WeatherService service = start(args.length > 1 ? Integer.parseInt(args[1]) : 8790, new File(args[0]));
    System.out.println("weather service on http://127.0.0.1:" + service.getPort() + "/weather");
  }
}
