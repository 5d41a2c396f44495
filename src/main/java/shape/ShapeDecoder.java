package shape;

import com.mapquest.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class that takes any polyline encoded string and decodes it based
 * off of Google's given encoding algorithm. Decoding a string returns
 * a List of k_2 points.
 */
public class ShapeDecoder
{
  /** Number of bits for a chunk. */
  private final int chunkBits = 5;

  /** The charater offset to turn the 5 bit chunks into byte values.. */
  private final int asciiOffset = 63;

  /** Precision indicator. Default is 5. */
  private int precision = 5;

  /**
   * Indicates whether decode() call should cull out redundant
   * points that might occur sequentially within the decoded
   * Polyline results.
   */
  private boolean culling;

  /** Reference offsets of results removed by culling. */
  private List<Integer> culledShapeOffsets;

  /**
   * ShapeDecoder Constructor. This constructor specifies
   * a precision of 5 places.
   */
  public ShapeDecoder()
  {
    this(5);
  }

  /**
   * ShapeDecoder Constructor. Used to specify a precision.
   *
   * @param precision Intended precision (number of decimal places)
   */
  public ShapeDecoder(int precision)
  {
    this.precision = precision;
  }

  /**
   * Decodes each 6-bit string from the encoded Polyline according to a
   * specific ASCII offset.
   *
   * @param encodedChunk The encoded string
   *
   * @param currentStringIndex The current encoded character
   *                           index we're operating on atop the
   *                           encoding
   *
   * @return The decoded or unescaped polyline point ordinate
   */
  private int decodeValue(String encodedChunk,
                          AtomicInteger currentStringIndex)
  {
    int total = 0;
    int shift = 0;
    int charValue = 0;
    int location = currentStringIndex.get();

    do
    {
      // Solve for the decimal value
      charValue = (int) encodedChunk.charAt(location++) - asciiOffset;
      total |= (charValue & 0x1F) << shift;
      shift += chunkBits;
    }
    while (charValue >= 0x20);

    // Determine if we need to invert the bits
    total = ((total & 1) > 0) ? ~(total >> 1) : (total >> 1);
    currentStringIndex.getAndSet(location);

    return total;
  }

  /**
   * Accepts a precision encoded Polyline string, uses the
   * precision to determine results, decodes the given string
   * from it's encoded or escaped state and returns instances
   * of k_2 objects representing each of the encoded
   * result points.
   *
   * This implementation has been optimized to recognize redundancies,
   * and as such, references Sequence indices indicating where redundancies
   * have been removed (if any).  ShapeDecoder may be requested to
   * cull redundant results by invoking the setCulling
   * method.
   *
   * If this class is in culling mode, each call to this method controls
   * functional state of this class clearing any current culled data and setting
   * culled data upon the completion of this method.
   *
   * @param encodedShape The encoded or escaped polyline to decode
   *
   * @return A sequence of k_2 objects, representing
   * encoded result points.
   */
  public List<GeoPoint> decode(String encodedShape)
  {
    if (encodedShape == null)
    {
      return null;
    }

    List<GeoPoint> result = new ArrayList<GeoPoint>();

    if (culling)
    {
      /*
       * Operating in "culling mode."  Instantiate a new array
       * object to track indices of culled results.  This will
       * NOT be initialized if culling is not being requested
       * as an optimization.
       */
      culledShapeOffsets = new ArrayList<Integer>();
    }

    int len = encodedShape.length();
    // Last point added to the result; starts at a sentinel value
    int currentLat = 9999;
    int currentLong = 9999;
    int latSum = 0;
    int longSum = 0;
    int resultSize = 0;
    double invertedPrecision = Math.pow(10, -precision);
    AtomicInteger currentEncodedChunkIndex = new AtomicInteger(0);

    while (currentEncodedChunkIndex.get() < len)
    {
      // Decode lat & long deltas and then use multiplier to compute location
      latSum += decodeValue(encodedShape, currentEncodedChunkIndex);
      longSum += decodeValue(encodedShape, currentEncodedChunkIndex);

      if (culling && (latSum == currentLat) && (longSum == currentLong))
      {
        /*
         * Optimization specification is to cull redundancies.
         * This is a redundancy, and so its index will not be added.
         * Add this pairs index to the list of culled results.
         */
        culledShapeOffsets.add(new Integer(resultSize));
      }
      else
      {
        /*
         * Add the result to the decoded polyline results
         * and track previous index.
         */
        result.add(new GeoPoint(((latSum * invertedPrecision)),
                              ((longSum * invertedPrecision))));

        currentLat = latSum;
        currentLong = longSum;
      }

      ++resultSize;
    }

    /*
     * Make note of the size of the result.
     * Do this within the context of the
     * culling flag state.
     */
    if (culling)
    {
      culledShapeOffsets.add(new Integer(resultSize));
    }

    return result;
  }

  /**
   * Accepts an optimization directive that will instruct calls
   * to decode() to cull redundant results caused by encoding
   * imprecisions to movement.
   * NOTE: Results are cleaned out per every call to decode().
   *
   * @param culling Indicates whether or not ShapeDecoder should
   *                cull redundant results caused by encoding after
   *                carrying out the most recent or forthcoming
   *                decode operation.
   */
  public void setCulling(boolean culling)
  {
    this.culling = culling;
  }

  /**
   * Access to the redundancy offsets culled during the most recent
   * decode operation. The last entry is the number of decoded points.
   *
   * @return A sequence of Integers indicating point locations
   * where given redundancies were found in
   * the most recent decode operation while
   * operating in culling mode.
   */
  public List<Integer> getCulledShapeOffsets()
  {
    return culledShapeOffsets;
  }
}
