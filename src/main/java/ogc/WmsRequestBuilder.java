/*
 * Builds a WMS 1.1.1 GetMap URL in a single string. The separator is "?", or "&" when baseUrl
 * already has one. Fixed SERVICE, REQUEST and VERSION are followed by the caller's values, each
 * text value URL-encoded as UTF-8.
 */
package ogc;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Construye peticiones GetMap de WMS 1.1.1 (parámetro SRS, bounding-box en orden x,y).
 */
public final class WmsRequestBuilder
{
  private WmsRequestBuilder()
  {
  }

  /**
   * Devuelve la URL GetMap de la imagen indicada.
   *
   * @param exceptionsFormat Formato de las excepciones; "XML" equivale a application/vnd.ogc.se_xml.
   */
  public static String buildGetMapUrl(final String baseUrl, final String[] layers, final String[] styles,
                                      final String srs, final double[] bbox, final String format,
                                      final boolean transparent, final int width, final int height,
                                      final String exceptionsFormat)
  {
    String exceptions = "XML".equalsIgnoreCase(exceptionsFormat) ? "application/vnd.ogc.se_xml" : exceptionsFormat;

    // Layers {"a","b"} are joined to "a,b" and then encoded as one value, "a%2Cb". The BBOX
    // numbers are added with Double's own text and their commas are left unencoded.
    return baseUrl + (baseUrl.contains("?") ? "&" : "?")
           + "SERVICE=WMS&REQUEST=GetMap&VERSION=1.1.1"
           + "&LAYERS=" + encode(join(layers))
           + "&STYLES=" + encode(join(styles))
           + "&SRS=" + encode(srs)
           + "&BBOX=" + bbox[0] + "," + bbox[1] + "," + bbox[2] + "," + bbox[3]
           + "&FORMAT=" + encode(format)
           + "&TRANSPARENT=" + (transparent ? "TRUE" : "FALSE")
           + "&WIDTH=" + width + "&HEIGHT=" + height
           + "&EXCEPTIONS=" + encode(exceptions);
  }

  private static String join(final String[] values)
  {
    StringBuilder sb = new StringBuilder();
    // A null array gives an empty string and null entries give empty items, so {"a",null} becomes
    // "a,".
    for(int i = 0; values != null && i < values.length; i++)
    {
      if(i > 0)
      {
        sb.append(',');
      }
      sb.append(values[i] == null ? "" : values[i]);
    }
    return sb.toString();
  }

  private static String encode(final String value)
  {
    try
    {
      // A null value is sent as an empty parameter. UTF-8 is a charset every Java platform must
      // support.
      return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
    catch(UnsupportedEncodingException e)
    {
      return value;
    }
  }
}
