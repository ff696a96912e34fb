/*
 * Turns a device Location into a readable street address by querying one of two web geocoding
 * services over HTTP. Each get method builds a request URL from the latitude and longitude and
 * hands it to the matching fetch method. The fetch method downloads the whole response body as
 * UTF-8 text and pulls out the formatted_address field. Errors are printed and come back as an
 * empty string, or as null on the Baidu path when JSON parsing fails.
 */
package com.gardario.android.foxshow;

import android.location.Location;

import com.gardario.android.foxshow.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ReverseGeocoder
{
  public static String getGoogleAddress(Location location)
  {
    URL serverAddress = null;
    try
    {
      // Latitude and longitude are joined with a comma as Double.toString text; for example, 31.2
      // and 121.5 give latlng=31.2,121.5.
      serverAddress = new URL("https://maps.googleapis.com/maps/api/geocode/json?latlng=" + Double.toString(location.getLatitude()) + "," + Double.toString(location.getLongitude()) + "&sensor=true");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    Logger.debug("ReverGeocoder", "serverAddress = " + serverAddress);

    return fetchGoogleAddress(serverAddress.toString());
  }

  /**
   * The response is JSON wrapped in a callback call, so the JSON has to be cut out before it can
   * be parsed.
   */
  public static String fetchBaiduAddress(String url) throws JSONException
  {
    String position = "";
    try
    {
      URL aURL = new URL(url);
      URLConnection conn = aURL.openConnection();
      // Both the connect and the read phase are bounded to 4 seconds. This is blocking network
      // I/O, which Android rejects on the main thread.
      conn.setConnectTimeout(4000);
      conn.setReadTimeout(4000);
      conn.connect();
      InputStream is = conn.getInputStream();
      BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
      StringBuffer sb = new StringBuffer();
      String line = null;
      while ((line = reader.readLine()) != null)
        sb.append(line);

      Logger.debug("ReverGeocoder", "getBaiduAddress:" + sb.toString());

      // Keeps the text after the first '(' and then cuts it at the next ')'; renderReverse({...})
      // yields {...}.
      String[] result = sb.toString().split("\\(");
      // A body with no '(' has no callback wrapper, so the empty string is returned without
      // parsing.
      if (result.length < 2)
        return position;

      String[] result2 = result[1].split("\\)");
      JSONObject json_obj = new JSONObject(result2[0]);
      // A missing result or formatted_address key throws JSONException, which is not caught here
      // and propagates to the caller.
      position = (String) json_obj.getJSONObject("result").get("formatted_address");
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return position;
  }

  public static String getBaiduAddress(Location location)
  {
    URL apiserver = null;
    try
    {
      // callback=renderReverse makes the service wrap its JSON in a renderReverse(...) call, which
      // fetchBaiduAddress unwraps.
      apiserver = new URL("http://api.map.baidu.com/geocoder/v2/?ak=YOUR_BAIDU_AK&callback=renderReverse&location=" + Double.toString(location.getLatitude()) + "," + Double.toString(location.getLongitude()) + "&mcode=YOUR_BAIDU_MCODE&output=json&pois=0");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    Logger.debug("ReverGeocoder", "apiserver = " + apiserver);

    String detailAddress = null;
    try
    {
      // JSON errors are caught here and leave detailAddress null, while network errors already
      // come back from the fetch as an empty string.
      detailAddress = fetchBaiduAddress(apiserver.toString());
      Logger.debug("ReverGeocoder", "detailAddress is " + detailAddress);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    return detailAddress;
  }

  public static String fetchGoogleAddress(String url)
  {
    try
    {
      URL aURL = new URL(url);

      URLConnection conn = aURL.openConnection();
      conn.setConnectTimeout(4000);
      conn.setReadTimeout(4000);
      conn.connect();
      InputStream is = conn.getInputStream();
      BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
      StringBuffer sb = new StringBuffer();
      String line = null;
      while ((line = reader.readLine()) != null)
        sb.append(line);

      System.out.println(sb.toString());

      JSONObject json_obj = new JSONObject(sb.toString());
      // Only the first entry of results is used. An empty array or a missing key throws
      // JSONException and falls through to the empty string.
      return json_obj.getJSONArray("results").getJSONObject(0).getString("formatted_address");
    }
    catch (JSONException ioe)
    {
      ioe.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }

    return "";
  }
}
